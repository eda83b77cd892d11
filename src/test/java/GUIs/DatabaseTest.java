/*
 * Checks the TA.db tools. These are the database window that browses, queries, imports, exports
 * and drops tables, the job that imports a CSV into every image's TA.db, the colour pick that
 * fills and clears the results table, and the tip button. Fixture images get an empty result
 * folder for their TA.db, and tables are written with MySQLDatabseHandler before a window opens.
 */
package GUIs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import DB.MySQLDatabseHandler;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import javax.swing.SwingUtilities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The quoted "y,z" field checks that a comma inside quotes stays in one cell on import and is
     * quoted again on export.
     */
    private static final String CSV = "name,value\nx,1\n\"y,z\",2.5\n";

    /** A list image NAME.tif and its result folder; returns the image's path. */
    private String image(String name) {
        File f = new File(tmp.getRoot(), name + ".tif");
        WindowFixture.save(WindowFixture.image(20, 20, 0x202020), f);
        new File(tmp.getRoot(), name).mkdirs();
        return f.getPath();
    }

    /** Writes a table of integer rows (two columns) into the TA.db. */
    private static void table(String db, String table, String col1, String col2, int[][] rows) throws Exception {
        // LinkedHashMap keeps the column order col1, col2 for the table.
        LinkedHashMap<String, Integer> cols = new LinkedHashMap<String, Integer>();
        cols.put(col1, 0);
        cols.put(col2, 0);
        ArrayList<ArrayList<Integer>> list = new ArrayList<ArrayList<Integer>>();
        for (int[] r : rows) list.add(new ArrayList<Integer>(Arrays.asList(r[0], r[1])));
        MySQLDatabseHandler h = new MySQLDatabseHandler(db);
        h.arrayListObjects2SQLWithType2(table, list, cols);
        h.closeDb();
    }

    private File csv() throws Exception {
        File f = tmp.newFile("extra.csv");
        Files.write(f.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void theTADbWindowShowsQueriesImportsExportsAndDropsTables() throws Exception {
        image("a");
        final String db = tmp.getRoot() + "/a/TA.db";
        table(db, "cells", "local_id_cells", "area_cells", new int[][]{{1, 4}, {2, 9}});
        final File in = csv(), out = new File(tmp.getRoot(), "out.csv");
        final DbActionHandler[] w = new DbActionHandler[1];
        // The window is built and driven on the event thread, and the one-element array lets the
        // lambda hand it back.
        SwingUtilities.invokeAndWait(() -> {
            w[0] = new DbActionHandler(db);
            assertEquals("cells", w[0].tables.getSelectedItem());
            assertEquals(2, w[0].rows.getRowCount());
            w[0].query.setText("SELECT local_id_cells FROM cells WHERE area_cells > 5");
            // Fires the field's action, as pressing Enter would, to run the query.
            w[0].query.postActionEvent();
            assertEquals(1, w[0].rows.getRowCount());
            // Only id 2 has an area above 5, namely 9.
            assertEquals(2, ((Number) w[0].rows.getValueAt(0, 0)).intValue());
            w[0].file.setText(in.getPath());
            w[0].importTable.doClick();
            // The imported table takes the CSV's file name without its extension and becomes the
            // selected table.
            assertEquals("extra", w[0].tables.getSelectedItem());
            assertEquals("y,z", w[0].rows.getValueAt(1, 0));
            assertEquals(2.5, ((Number) w[0].rows.getValueAt(1, 1)).doubleValue(), 0);
            w[0].file.setText(out.getPath());
            // Export writes the selected extra table before the drop removes it, leaving only
            // cells.
            w[0].export.doClick();
            w[0].drop.doClick();
            assertEquals(1, w[0].tables.getItemCount());
            w[0].dispose();
        });
        // The export must match the imported text byte for byte, header and quotes included.
        assertEquals(CSV, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void importAddsTheTableToEveryImagesTADb() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a"), image("b")));
        try {
            WindowFixture.set(w, "importInTADB", 0, csv().getPath());
            WindowFixture.press(w, "importInTADB");
        } finally {
            // The window is disposed before the databases are reopened.
            WindowFixture.dispose(w);
        }
        for (String name : new String[]{"a", "b"}) {
            MySQLDatabseHandler h = new MySQLDatabseHandler(tmp.getRoot() + "/" + name + "/TA.db");
            ArrayList[] cols = h.getColumns("extra", "name", "value");
            h.closeDb();
            assertEquals(Arrays.asList("x", "y,z"), cols[0]);
        }
    }

    @Test
    public void theIdsOfThePickedColourFillTheResultsTableWhichExportsAndClears() throws Exception {
        String a = image("a");
        table(tmp.getRoot() + "/a/TA.db", "tracked_cells", "track_id", "colour", new int[][]{{1, 0xFF0000}, {2, 0x00FF00}, {3, 0xFF0000}});
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(a));
        File out = new File(tmp.getRoot(), "ids.csv");
        try {
            // The colour is given as a decimal string, and only ids 1 and 3 carry it.
            WindowFixture.set(w, "cellIds", 3, "" + 0xFF0000);
            WindowFixture.press(w, "cellIds");
            WindowFixture.set(w, "exportResults", 0, out.getPath());
            WindowFixture.press(w, "exportResults");
            // One row per matching id, with the image's file name.
            assertEquals("image,id\na.tif,1\na.tif,3\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
            WindowFixture.press(w, "clearResults");
            assertEquals(0, w.resultsTable.getRowCount());
        } finally {
            WindowFixture.dispose(w);
        }
    }

    @Test
    public void nextTipShowsAnotherTipOfTheShippedFile() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a")));
        try {
            final String first = w.tipArea.getText();
            // The listener is called with a null event on the event thread.
            SwingUtilities.invokeAndWait(() -> new NextTipButtonListener(w).actionPerformed(null));
            assertNotEquals("", first);
            assertNotEquals(first, w.tipArea.getText());
        } finally {
            WindowFixture.dispose(w);
        }
    }
}
