/*
 * Runs each job of the clones and flows tab in a hidden TissueAnalyzer over tiny frames written to
 * a temporary folder, then inspects the files and TA.db tables that the job writes. Each frame
 * X.tif has a result folder X holding its hand-correction, tracked cells, clone and other inputs.
 * The helpers build these, set job parameters by index with set, and press the job. Results are
 * read back through ImageLoader or as UTF-8 text, and the window is disposed after every test that
 * opened one.
 */
package GUIs;

import static GUIs.WindowFixture.image;
import static GUIs.WindowFixture.press;
import static GUIs.WindowFixture.save;
import static GUIs.WindowFixture.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Commons.ImageLoader;
import Commons.MyBufferedImage;
import DB.MySQLDatabseHandler;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the "Clones and flows" tab, each pressed in a hidden window over generated frames. */
public class ClonesAndFlowsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TissueAnalyzer w;

    @After
    public void close() throws Exception {
        // A test that fails before opening a window leaves w null.
        if (w != null) WindowFixture.dispose(w);
    }

    /** Two frames of two 20x20 cells split at x=10: left cell colour 0x112233, right 0x445566; clone 0 = the left cell. */
    private List<String> twoCells() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            File f = new File(tmp.getRoot(), "f" + i + ".tif");
            // The frame image itself is flat grey, and the jobs read their inputs from the result
            // folder.
            save(image(20, 20, 0x404040), f);
            // All cells are black with white walls, which is the segmentation for both frames.
            save(cells(0, 0), folder(f, "handCorrection.tif"));
            save(cells(0x112233, 0x445566), folder(f, "tracked_cells_resized.tif"));
            // Clone value 255 marks the left cell only.
            save(cells(255, 0), folder(f, "tracked_clone.tif"));
            list.add(f.getPath());
        }
        return list;
    }

    private static MyBufferedImage cells(int left, int right) {
        // Starts all white, then fills x and y from 1 to 18 except x = 10, leaving a one-pixel
        // white border and a white wall between the two cells.
        MyBufferedImage m = image(20, 20, 0xFFFFFF);
        for (int x = 1; x < 19; x++)
            for (int y = 1; y < 19; y++)
                if (x != 10) m.setRGB(x, y, x < 10 ? left : right);
        return m;
    }

    private static File folder(File image, String name) {
        // Maps an image path to a file in its result folder by dropping the .tif suffix.
        return new File(image.getPath().replace(".tif", ""), name);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Clone cell values of the left and right cell of a frame's clone image. */
    private String clone(String image, String name) {
        MyBufferedImage c = (MyBufferedImage) new ImageLoader().load(folder(new File(image), name).getPath());
        // Samples (5,5) in the left cell and (15,5) in the right one, masked to 24 bits, so "0
        // 255" means only the right cell is in the clone.
        return (c.getRGB(5, 5) & 0xFFFFFF) + " " + (c.getRGB(15, 5) & 0xFFFFFF);
    }

    @Test
    public void aCloneFollowsTheCellsOfTheChosenColours() throws Exception {
        List<String> list = twoCells();
        w = WindowFixture.window(list);
        set(w, "defineClone", 0, 3);
        set(w, "defineClone", 1, "#445566");
        // The output file number 3 matches parameter 0, and only the cell tracked as 0x445566 ends
        // up in it.
        press(w, "defineClone");
        assertEquals("0 255", clone(list.get(1), "tracked_clone_003.tif"));
    }

    @Test
    public void aOneCellCloneCountsOneCellPerFrame() throws Exception {
        List<String> list = twoCells();
        w = WindowFixture.window(list);
        press(w, "cloneCellCount");
        // trim drops the trailing newline, and each of the two frames holds the single left cell.
        assertEquals("frame_nb\tnb_of_cells_in_the_clone\n0\t1\n1\t1", read(folder(new File(list.get(0)), "nb_of_cells_in_da_clone.csv")).trim());
    }

    @Test
    public void theComplementHoldsTheOtherCells() throws Exception {
        List<String> list = twoCells();
        w = WindowFixture.window(list);
        press(w, "cloneComplement");
        // The complement of the left-cell clone is the right cell alone.
        assertEquals("0 255", clone(list.get(0), "tracked_clone_001.tif"));
    }

    @Test
    public void theNextRowToTheRightIsSavedAsANewClone() throws Exception {
        List<String> list = twoCells();
        w = WindowFixture.window(list);
        set(w, "nextRow", 1, 3);
        set(w, "nextRow", 2, 4);
        press(w, "nextRow");
        // The right cell, the neighbour to the right of the left-cell clone, is saved under the
        // number set as parameter 2.
        assertEquals("0 255", clone(list.get(1), "tracked_clone_004.tif"));
    }

    @Test
    public void aClickedCellJoinsTheCloneInEveryFrame() throws Exception {
        List<String> list = twoCells();
        w = WindowFixture.window(list);
        set(w, "editClone", 2, "15,5");
        // The point 15,5 lies inside the right cell, which then shows as 255 beside the left cell
        // in frame 1's clone image.
        press(w, "editClone");
        assertEquals("255 255", clone(list.get(1), "tracked_clone.tif"));
    }

    @Test
    public void theCellsCommonToTwoClonesMakeAThirdOne() throws Exception {
        List<String> list = twoCells();
        for (String f : list) save(cells(255, 255), folder(new File(f), "tracked_clone_001.tif"));
        w = WindowFixture.window(list);
        press(w, "combineClones");
        // Clone 0 holds the left cell and clone 1 holds both cells, so their intersection is the
        // left cell.
        assertEquals("255 0", clone(list.get(0), "tracked_clone_002.tif"));
        set(w, "combineClones", 2, "in only one");
        // With the in only one option, the result is written to the same file and is the right
        // cell, which is in clone 1 but not in clone 0.
        press(w, "combineClones");
        assertEquals("0 255", clone(list.get(0), "tracked_clone_002.tif"));
    }

    /** One 31x31 frame of 3x3 cells (walls at 0, 10, 20, 30) whose centre cell is clone 0 and clone 1. */
    private List<String> grid() {
        File f = new File(tmp.getRoot(), "g.tif");
        save(image(31, 31, 0x404040), f);
        MyBufferedImage ids = image(31, 31, 0xFFFFFF), vertices = image(31, 31, 0), clone = image(31, 31, 0xFFFFFF);
        for (int x = 0; x < 31; x++)
            for (int y = 0; y < 31; y++) {
                // The 16 wall crossings, at x and y in 0, 10, 20 and 30, are the vertices.
                if (x % 10 == 0 && y % 10 == 0) vertices.setRGB(x, y, 0xFFFFFF);
                if (x % 10 == 0 || y % 10 == 0) continue;
                // Cells are numbered 1 to 9 row by row; for example, (15,15) gives 1 + 1 + 3 * 1 =
                // 5, the centre cell.
                ids.setRGB(x, y, 1 + x / 10 + 3 * (y / 10));
                // Only the centre cell is in the clone, and the same image serves as clone 0 and
                // clone 1.
                clone.setRGB(x, y, x / 10 == 1 && y / 10 == 1 ? 255 : 0);
            }
        MyBufferedImage seg = image(31, 31, 0);
        for (int x = 0; x < 31; x++)
            for (int y = 0; y < 31; y++)
                if (x % 10 == 0 || y % 10 == 0) seg.setRGB(x, y, 0xFFFFFF);
        save(seg, folder(f, "handCorrection.tif"));
        save(ids, folder(f, "cell_identity.tif"));
        save(vertices, folder(f, "vertices.tif"));
        save(clone, folder(f, "tracked_clone.tif"));
        save(clone, folder(f, "tracked_clone_001.tif"));
        List<String> list = new ArrayList<String>();
        list.add(f.getPath());
        return list;
    }

    private static List<String> rows(File db, String sql) throws Exception {
        MySQLDatabseHandler h = new MySQLDatabseHandler(db.getPath());
        List<String> rows = new ArrayList<String>();
        try {
            ResultSet rs = h.executeQueryAndGetResultset(sql);
            while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2));
        } finally {
            // Closed in finally, so a failed query still releases the database.
            h.closeDb();
        }
        return rows;
    }

    @Test
    public void roughnessWritesTheCloneContourAndTheCellsOfTheClone() throws Exception {
        List<String> list = grid();
        w = WindowFixture.window(list);
        press(w, "cloneRoughness");
        File f = new File(list.get(0));
        // x = 20, y = 15 is the middle of the centre cell's right wall.
        assertTrue(read(folder(f, "cloneRoughness_coords_000.csv")).contains("1\t20\t15"));
        assertTrue(folder(f, "cloneRoughnessPreview.tif").exists());
        // The clone table lists the centre cell, id 5 from cell_identity.tif, with the value 1.
        assertEquals("[5 1]", rows(folder(f, "TA.db"), "SELECT * FROM local_clone_id_000").toString());
    }

    @Test
    public void wigglinessMeasuresTheAnglesAtTheVerticesOfTheInterface() throws Exception {
        List<String> list = grid();
        w = WindowFixture.window(list);
        set(w, "cloneWiggliness", 1, 0);
        press(w, "cloneWiggliness");
        File f = new File(list.get(0));
        assertTrue(folder(f, "interface_clone1.tif").exists());
        List<String> angles = rows(folder(f, "TA.db"), "SELECT angle_between_vectors, contour_length FROM wiggliness_clone1");
        assertEquals(2, angles.size());
        // Only the first of the two angles is checked, against a right angle within 1e-9.
        assertEquals(Math.PI / 2, Double.parseDouble(angles.get(0).split(" ")[0]), 1e-9);
    }

    /** Three 120x40 frames in which one 5x5 cell moves 2 px right per frame and, if asked, a second one 1 px. */
    private List<String> movingCell(boolean second) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            File f = new File(tmp.getRoot(), "m" + i + ".tif");
            save(image(120, 40, 0x404040), f);
            MyBufferedImage t = image(120, 40, 0);
            for (int x = 0; x < 5; x++)
                for (int y = 5; y < 10; y++) {
                    // The first cell covers x 50 to 54 in frame 0, 52 to 56 in frame 1 and 54 to
                    // 58 in frame 2. The second moves 1 px per frame, 20 rows lower.
                    t.setRGB(50 + 2 * i + x, y, 0x123456);
                    if (second) t.setRGB(50 + i + x, y + 20, 0x654321);
                }
            save(t, folder(f, "tracked_cells_resized.tif"));
            // An all-black hand-correction is still written for every frame.
            save(image(120, 40, 0), folder(f, "handCorrection.tif"));
            list.add(f.getPath());
        }
        return list;
    }

    @Test
    public void aCellMovingTwoPixelsAFrameHasVelocityTwoZero() throws Exception {
        List<String> list = movingCell(false);
        w = WindowFixture.window(list);
        set(w, "trackFlowField", 3, 1);
        set(w, "trackFlowField", 4, 1);
        press(w, "trackFlowField");
        String[] lines = read(folder(new File(list.get(0)), "flow_field_based_on_cell_tracks.csv")).trim().split("\n");
        // A header and one row per frame, each row ending in velocity 2.0, 0.0.
        assertEquals(4, lines.length);
        for (int i = 1; i < 4; i++) assertTrue(lines[i], lines[i].endsWith("\t2.0\t0.0"));
        // The image goes to the last frame's folder, while the CSV goes to the first frame's
        // folder.
        assertTrue(folder(new File(list.get(2)), "flow_field_based_on_cell_tracks.tif").exists());
    }

    /** Of the lit pixels two or three rows off the row y of an arrow centred near x, those right of x less those left: the side of its head. */
    private static int headSide(File image, int x, int y) {
        MyBufferedImage img = (MyBufferedImage) new ImageLoader().load(image.getPath());
        int side = 0;
        for (int i = 0; i < img.getWidth(); i++)
            for (int j = y - 3; j <= y + 3; j++)
                if (Math.abs(j - y) > 1 && (img.getRGB(i, j) & 0xFFFFFF) != 0) side += Integer.signum(i - x);
        return side;
    }

    @Test
    public void theHighMagnificationFieldsDrawTheMotionAndItsDifferenceToTheMean() throws Exception {
        List<String> list = movingCell(true);
        w = WindowFixture.window(list);
        set(w, "highMagFlowField", 0, 60.0);
        press(w, "highMagFlowField");
        File f = new File(list.get(1));
        // In frame 1 the fast cell spans x 52 to 56 and y 5 to 9, centred at (54,7). The slow one
        // spans x 51 to 55 and y 25 to 29, centred at (53,27).
        assertTrue(headSide(folder(f, "flow_field_high_mag.tif"), 54, 7) > 0);
        assertTrue(headSide(folder(f, "flow_field_high_mag.tif"), 53, 27) > 0);
        // relative to the mean motion the fast cell moves right, the slow one left
        assertTrue(headSide(folder(f, "flow_field_high_mag_relative.tif"), 54, 7) > 0);
        // The cells move 2 and 1 px per frame, so any mean of the two lies above the slow cell's
        // speed and below the fast one's.
        assertTrue(headSide(folder(f, "flow_field_high_mag_relative.tif"), 53, 27) < 0);
    }

    @Test
    public void dotsShiftedByThreePixelsGiveVelocityThreeZero() throws Exception {
        MyBufferedImage a = image(64, 64, 0), b = image(64, 64, 0);
        Random r = new Random(1);
        for (int k = 0; k < 60; k++) {
            // Coordinates below 62 keep each 3x3 dot inside the 64 px image, and the fixed seed
            // makes the pattern the same on every run.
            int x = r.nextInt(62), y = r.nextInt(62);
            for (int u = 0; u < 3; u++)
                for (int v = 0; v < 3; v++)
                    a.setRGB(x + u, y + v, 0xFF);
        }
        for (int x = 3; x < 64; x++)
            for (int y = 0; y < 64; y++)
                b.setRGB(x, y, a.getRGB(x - 3, y));
        File f0 = new File(tmp.getRoot(), "p0.tif"), f1 = new File(tmp.getRoot(), "p1.tif");
        save(a, f0);
        save(b, f1);
        List<String> list = new ArrayList<String>();
        list.add(f0.getPath());
        list.add(f1.getPath());
        w = WindowFixture.window(list);
        press(w, "pivFlowField");
        String[] lines = read(folder(f0, "velocity.csv")).trim().split("\n");
        // A header and 16 rows for the one frame pair.
        assertEquals(17, lines.length);
        for (int i = 1; i < lines.length; i++) assertTrue(lines[i], lines[i].endsWith("\t3.0\t0.0"));
        // vorticity goes to the second frame's folder and shear to the first frame's.
        assertTrue(folder(f1, "vorticity.tif").exists() && folder(f0, "shear.csv").exists());
    }

    @Test
    public void underAnOverviewFolderAutoSavesTheNextRowAfterTheHighestClone() throws Exception {
        File f = new File(tmp.newFolder("overview"), "f0.tif");
        save(image(20, 20, 0x404040), f);
        save(cells(255, 0), folder(f, "tracked_clone_003.tif"));
        List<String> list = new ArrayList<String>();
        list.add(f.getPath());
        w = WindowFixture.window(list);
        final TissueAnalyzer.Job job = w.jobsById.get("nextRow");
        // invokeLater returns at once, which leaves the test thread free to find the dialog's OK
        // button while ask runs on the event thread.
        SwingUtilities.invokeLater(() -> job.dialog.ask(job));
        // The button is found by the look and feel's OK label.
        final AbstractButton ok = ViewerTest.find(ViewerTest.dialog(), AbstractButton.class, UIManager.getString("OptionPane.okButtonText"));
        SwingUtilities.invokeAndWait(() -> ok.doClick());
        ViewerTest.flush();
        // The highest clone on disk is 3, so parameter 2 becomes 4.
        assertEquals(4, job.i(2));
    }

    @Test
    public void aTimeListShorterThanTheFramesGivesTheMeanDisplacement() throws Exception {
        MyBufferedImage a = image(64, 64, 0);
        Random r = new Random(1);
        for (int k = 0; k < 60; k++) {
            // x runs from 6 to 55, so each dot, shifted by up to 6 px in the last frame, ends at x
            // 63 at most and stays within 64 px.
            int x = 6 + r.nextInt(50), y = r.nextInt(62);
            for (int u = 0; u < 9; u++) a.setRGB(x + u % 3, y + u / 3, 0xFF);
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            MyBufferedImage b = image(64, 64, 0);
            for (int x = 3 * i; x < 64; x++)
                for (int y = 0; y < 64; y++) b.setRGB(x, y, a.getRGB(x - 3 * i, y));
            File f = new File(tmp.getRoot(), "s" + i + ".tif");
            save(b, f);
            list.add(f.getPath());
        }
        w = WindowFixture.window(list);
        set(w, "pivFlowField", 0, 0);
        set(w, "pivFlowField", 10, "0");
        press(w, "pivFlowField");
        String csv = read(folder(new File(list.get(0)), "velocity.csv"));
        // A header and 16 rows for each of the two frame pairs.
        assertEquals(33, csv.trim().split("\n").length);
        // frames 0-1 and 1-2 averaged, in pixels per frame as with no time list
        assertTrue(csv, csv.contains("1\t24.0\t24.0\t3.0\t0.0") && csv.contains("2\t24.0\t24.0\t3.0\t0.0"));
    }

    @Test
    public void aDivisionWithOneDaughterInSightKeepsTheTrackFlowField() throws Exception {
        List<String> list = movingCell(false);
        MyBufferedImage d = image(120, 40, 0);
        // Marks the cell's exact frame 1 position, x 52 to 56 and y 5 to 9, as dividing.
        for (int x = 52; x < 57; x++)
            for (int y = 5; y < 10; y++) d.setRGB(x, y, 1);
        save(d, folder(new File(list.get(1)), "dividing_cells_computer_mode.tif"));
        w = WindowFixture.window(list);
        press(w, "trackFlowField");
        // Still a header and three rows, as without the division file.
        assertEquals(4, read(folder(new File(list.get(0)), "flow_field_based_on_cell_tracks.csv")).trim().split("\n").length);
    }

    @Test
    public void withoutVerticesTheCloneContoursAreReportedUnmeasured() throws Exception {
        List<String> list = grid();
        // The delete must succeed, or the test would not reach the missing-file path.
        assertTrue(folder(new File(list.get(0)), "vertices.tif").delete());
        w = WindowFixture.window(list);
        set(w, "cloneWiggliness", 1, 0);
        for (String job : new String[]{"cloneWiggliness", "cloneRoughness"}) {
            String out = WindowFixture.pressAndRead(w, job);
            // Both jobs must name the missing file and must not report a failure.
            assertTrue(out, out.contains("No vertices.tif in ") && !out.contains("failed"));
        }
    }
}
