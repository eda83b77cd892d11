/*
 * Builds one frame with its segmentation, a bond image and a TA.db holding two cell rows, then
 * presses each map job of the Measures tab. The tests read the viewer's image at fixed pixels in
 * the left and right cell. The expected colours follow from the values written into the table, so
 * changing a row changes what the maps must show.
 */
package GUIs;

import static GUIs.WindowFixture.image;
import static GUIs.WindowFixture.press;
import static GUIs.WindowFixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Commons.MyBufferedImage;
import DB.MySQLDatabseHandler;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the "Measures" tab on one 20x20 frame of two cells split at x=10, with a TA.db made here. */
public class MeasuresTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TissueAnalyzer w;

    @Before
    public void frame() throws Exception {
        File f = new File(tmp.getRoot(), "f.tif"), dir = new File(tmp.getRoot(), "f");
        // red 120, green 60, blue 48 everywhere
        save(image(20, 20, 0x783C30), f);
        // In seg, the frame and the column x=10 are white and the rest is black. In bonds, only
        // the column x=10 is green 0x00AA00.
        MyBufferedImage seg = image(20, 20, 0xFFFFFF), bonds = image(20, 20, 0);
        for (int x = 1; x < 19; x++)
            for (int y = 1; y < 19; y++)
                if (x != 10) seg.setRGB(x, y, 0);
                else bonds.setRGB(x, y, 0x00AA00);
        save(seg, new File(dir, "handCorrection.tif"));
        save(bonds, new File(dir, "boundaryPlotter.tif"));
        MySQLDatabseHandler db = new MySQLDatabseHandler(new File(dir, "TA.db").getPath());
        db.execute("CREATE TABLE cells (first_pixel_x_cells INTEGER, first_pixel_y_cells INTEGER, center_x_cells DOUBLE, center_y_cells DOUBLE,"
                + " area_cells INTEGER, perimeter_length DOUBLE, nb_of_vertices_cut_off INTEGER, nb_of_vertices_no_cut_off INTEGER, is_border_cell TEXT,"
                + " is_border_cell_plus_one TEXT, S1_stretch_cells DOUBLE, S2_stretch_cells DOUBLE, P1_polarity_ch2 DOUBLE, P2_polarity_ch2 DOUBLE)");
        // The left cell (first pixel 3,3): area 162, perimeter 40, 4 vertices, a border cell, with
        // S1 0.5 and P2 0.5.
        db.execute("INSERT INTO cells VALUES (3, 3, 5, 9, 162, 40, 4, 4, 'true', 'false', 0.5, 0, 0, 0.5)");
        // The right cell (first pixel 14,3): area 150, perimeter 38, 6 vertices, not a border
        // cell, with S2 0.5 and P1 0.5.
        db.execute("INSERT INTO cells VALUES (14, 3, 14, 9, 150, 38, 6, 6, 'false', 'true', 0, 0.5, 0.5, 0)");
        db.closeDb();
        // The window is opened after the database is closed, so the jobs read the committed rows.
        w = WindowFixture.window(Collections.singletonList(f.getPath()));
    }

    @After
    public void close() throws Exception {
        WindowFixture.dispose(w);
    }

    /** The left and right cell of the image shown in the Viewer. */
    private static String shown() {
        BufferedImage img = TissueAnalyzer.IP.getImage();
        // The result is the colours at (5,5) and (15,5) as lower-case hex without leading zeros,
        // for example "a2 96" for the area map.
        return Integer.toHexString(img.getRGB(5, 5) & 0xFFFFFF) + " " + Integer.toHexString(img.getRGB(15, 5) & 0xFFFFFF);
    }

    private static int count(int colour) {
        BufferedImage img = TissueAnalyzer.IP.getImage();
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == colour) n++;
        return n;
    }

    @Test
    public void theAreaMapFillsEachCellWithItsArea() throws Exception {
        press(w, "areaMap");
        // The map writes the value itself as the RGB: 162 gives a2 and 150 gives 96.
        assertEquals(Integer.toHexString(162) + " " + Integer.toHexString(150), shown());
    }

    @Test
    public void thePerimeterMapFillsEachCellWithItsPerimeter() throws Exception {
        press(w, "perimeterMap");
        assertEquals(Integer.toHexString(40) + " " + Integer.toHexString(38), shown());
    }

    @Test
    public void theVerticesMapColoursEachCellByItsVertexCount() throws Exception {
        press(w, "verticesMap");
        // The expected colours are 64be28 for 4 vertices and 808080 for 6.
        assertEquals("64be28 808080", shown());
    }

    @Test
    public void theBorderMapShowsTheBorderCellsInRed() throws Exception {
        press(w, "borderMap");
        // Only the left row has is_border_cell 'true', so only the left cell is red.
        assertEquals("ff0000 0", shown());
    }

    @Test
    public void theStretchMapDrawsALinePerCell() throws Exception {
        press(w, "stretchMap");
        // (5,9) and (14,9) are the centres in the table; a red line passes through each of them.
        assertEquals(0xFF0000, TissueAnalyzer.IP.getImage().getRGB(5, 9) & 0xFFFFFF);
        assertEquals(0xFF0000, TissueAnalyzer.IP.getImage().getRGB(14, 9) & 0xFFFFFF);
    }

    @Test
    public void thePolarityMapDrawsTheChosenChannelsPolarityOnThatChannel() throws Exception {
        SwingUtilities.invokeAndWait(() -> w.polarityChannels[1].doClick());
        press(w, "polarityMap");
        assertTrue(count(0xFF0000) > 10);
        // The background at (1,1) reads 0x3C3C3C, the green value 60 repeated in all three
        // channels.
        assertEquals(0x3C3C3C, TissueAnalyzer.IP.getImage().getRGB(1, 1) & 0xFFFFFF);
    }

    @Test
    public void theBondRatioOfTwoChannelsIsShownTimesAThousand() throws Exception {
        press(w, "bondRatios");
        // On the bond at x=10, 120/60 = 2, times 1000 gives 2000. Off the bond, (5,5) reads 0.
        assertEquals(2000, TissueAnalyzer.IP.getImage().getRGB(10, 5) & 0xFFFFFF);
        assertEquals(0, TissueAnalyzer.IP.getImage().getRGB(5, 5) & 0xFFFFFF);
    }

    @Test
    public void theVerticesMapColoursACountOutsideItsTableAndWarnsWithoutCells() throws Exception {
        File db = new File(tmp.getRoot(), "f/TA.db");
        MySQLDatabseHandler h = new MySQLDatabseHandler(db.getPath());
        // The right cell's count is set to 120.
        h.execute("UPDATE cells SET nb_of_vertices_no_cut_off = 120 WHERE first_pixel_x_cells = 14");
        h.closeDb();
        press(w, "verticesMap");
        // the left cell keeps its own colour, the right one (no table entry) is brown
        assertEquals("64be28 964b00", shown());
        h = new MySQLDatabseHandler(db.getPath());
        h.execute("DELETE FROM cells");
        h.closeDb();
        // With no rows left, the job shows a message containing "No map:".
        assertTrue(WindowFixture.pressAndRead(w, "verticesMap").contains("No map:"));
    }
}
