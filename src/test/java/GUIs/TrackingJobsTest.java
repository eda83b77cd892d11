/*
 * Exercises the jobs of the Tracking tab. Each test draws tiny frame series as int arrays indexed
 * [x][y], where W marks membrane and every other colour is a cell. frame() turns each array into
 * the raw image plus the per-frame folder the jobs read. A test opens a window over the series,
 * presses named jobs in order (later jobs read files the earlier ones wrote, e.g. trackBonds
 * before bondFates), then checks pixels of the written TIFFs or rows in each frame's TA.db. The
 * window is disposed after each test.
 */
package GUIs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Commons.ImageLoader;
import Commons.MyBufferedImage;
import DB.MySQLDatabseHandler;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the Tracking tab, pressed in a window over generated 20x20 series. */
public class TrackingJobsTest {

    /**
     * Apart from W, these colours act as cell track ids; database rows are compared against them
     * directly.
     */
    static final int W = 0xFFFFFF, M = 0x112233, R = 0x445566, N = 0x778899;
    static final int A = 0x111111, B = 0x222222, C = 0x333333, D = 0x444444;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by division(), t1() or a test's own WindowFixture.window call, and disposed in close().
     */
    private TissueAnalyzer w;

    @After
    public void close() throws Exception {
        // Stays null when a test failed before any window was opened.
        if (w != null) WindowFixture.dispose(w);
    }

    /**
     * Width is v.length and height v[0].length, matching the [x][y] indexing.
     */
    static MyBufferedImage image(int[][] v) {
        MyBufferedImage m = WindowFixture.image(v.length, v[0].length, 0);
        for (int x = 0; x < v.length; x++) for (int y = 0; y < v[0].length; y++) m.setRGB(x, y, v[x][y]);
        return m;
    }

    /**
     * Writes frame NAME.tif (membranes 200, cells 10) and NAME/ with handCorrection.tif, the tracked
     * cells and boundaryPlotter.tif: a white pixel touching exactly two cells gets its pair's colour.
     */
    String frame(String name, int[][] cells) {
        // The grid is taken as square: every array is n x n, and n bounds both axes.
        int n = cells.length;
        int[][] raw = new int[n][n], hc = new int[n][n], bp = new int[n][n];
        HashMap<String, Integer> pairs = new HashMap<String, Integer>();
        for (int x = 0; x < n; x++) for (int y = 0; y < n; y++) {
            boolean membrane = cells[x][y] == W;
            // Raw membranes get grey level 200 and cells grey level 10 in all three channels.
            raw[x][y] = membrane ? 0xC8C8C8 : 0x0A0A0A;
            hc[x][y] = membrane ? W : 0;
            // Collects the distinct cell colours in the 3x3 neighbourhood, clamped at the image
            // edges.
            TreeSet<Integer> around = new TreeSet<Integer>();
            for (int i = Math.max(0, x - 1); i <= Math.min(n - 1, x + 1); i++)
                for (int j = Math.max(0, y - 1); j <= Math.min(n - 1, y + 1); j++)
                    if (cells[i][j] != W) around.add(cells[i][j]);
            // Only membrane pixels touching exactly two cells are plotted; junctions touching
            // three cells and border pixels touching one stay 0.
            if (!membrane || around.size() != 2) continue;
            // The sorted TreeSet text is the key, so a pair gets the same colour whichever cell
            // comes first; colours go by first appearance: 0x00AA00, then 0x00AA10, and so on.
            if (!pairs.containsKey(around.toString())) pairs.put(around.toString(), 0x00AA00 + 16 * pairs.size());
            bp[x][y] = pairs.get(around.toString());
        }
        save(raw, name + ".tif");
        save(hc, name + "/handCorrection.tif");
        save(cells, name + "/tracked_cells_resized.tif");
        save(bp, name + "/boundaryPlotter.tif");
        // The raw image path is what the window lists as the frame.
        return new File(tmp.getRoot(), name + ".tif").getPath();
    }

    void save(int[][] v, String name) {
        WindowFixture.save(image(v), new File(tmp.getRoot(), name));
    }

    int at(String file, int x, int y) {
        // Masked to 24 bits so that alpha never affects comparisons.
        return new ImageLoader().load(new File(tmp.getRoot(), file).getPath()).getRGB(x, y) & W;
    }

    static int[][] grid(int c) {
        int[][] v = new int[20][20];
        // A 20x20 cell of colour c inside a one-pixel white border.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) v[x][y] = x == 0 || y == 0 || x == 19 || y == 19 ? W : c;
        return v;
    }

    static int[][] fill(int[][] v, int x0, int y0, int x1, int y1, int c) {
        // Bounds are inclusive; v is changed in place and returned so calls can be nested.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) v[x][y] = c;
        return v;
    }

    static int[][] twoCells() {
        // M fills x 1..9, a membrane runs down x=10, and R fills x 11..18.
        return fill(fill(grid(M), 10, 1, 10, 18, W), 11, 1, 18, 18, R);
    }

    /** Frame 0: cells M | R; frame 1: M has divided into M (top) and N (bottom). */
    List<String> division() throws Exception {
        // In frame 1 a membrane at y=10 across x 1..9 splits M; N takes y 11..18 and M keeps y
        // 1..9.
        List<String> l = Arrays.asList(frame("f0", twoCells()), frame("f1", fill(fill(twoCells(), 1, 10, 9, 10, W), 1, 11, 9, 18, N)));
        w = WindowFixture.window(l);
        return l;
    }

    /** Frame 0: C top, D bottom, A | B between them; frame 1: A left, B right, C over D between them. */
    void t1() throws Exception {
        // f0: C over y 1..5, A (x 1..9) and B (x 11..18) over y 7..12 sharing the bond at x=10, D
        // over y 14..18; f1 is the same layout transposed, so A and B lose contact while C and D
        // gain it at y=10.
        int[][] f0 = fill(fill(fill(fill(fill(fill(grid(C), 1, 6, 18, 6, W), 1, 13, 18, 13, W), 1, 14, 18, 18, D), 1, 7, 9, 12, A), 10, 7, 10, 12, W), 11, 7, 18, 12, B);
        int[][] f1 = fill(fill(fill(fill(fill(fill(grid(A), 6, 1, 6, 18, W), 13, 1, 13, 18, W), 14, 1, 18, 18, B), 7, 1, 12, 9, C), 7, 10, 12, 10, W), 7, 11, 12, 18, D);
        w = WindowFixture.window(Arrays.asList(frame("f0", f0), frame("f1", f1)));
    }

    ArrayList[] table(String frame, String table, String... columns) throws Exception {
        // Each frame has its own database in its folder; it is closed even when the read throws.
        MySQLDatabseHandler db = new MySQLDatabseHandler(new File(tmp.getRoot(), frame + "/TA.db").getPath());
        try {
            // Gives one list per requested column, in that order; the tests expect null for a
            // frame that has no such table.
            return db.getColumns(table, columns);
        } finally {
            db.closeDb();
        }
    }

    /** Draws on the Viewer's mask of the selected frame, as the pen would. */
    void draw(final int x0, final int y0, final int x1, final int y1) throws Exception {
        // Runs on the event thread and sets the changed mask back so the Viewer takes it up.
        SwingUtilities.invokeAndWait(() -> {
            BufferedImage m = TissueAnalyzer.IP.getMask();
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) m.setRGB(x, y, W);
            TissueAnalyzer.IP.setMask(m, true, true);
        });
    }

    @Test
    public void bondBetweenTheSameTwoCellsKeepsItsColourAcrossFrames() throws Exception {
        division();
        WindowFixture.press(w, "trackBonds");
        // (10,5) lies on the M-R bond in both frames, so the tracked colour must match; at (10,15)
        // frame 1 has an N-R bond instead, a different pair.
        assertNotEquals(0, at("f0/tracked_bd.tif", 10, 5));
        assertEquals(at("f0/tracked_bd.tif", 10, 5), at("f1/tracked_bd.tif", 10, 5));
        assertNotEquals(at("f0/tracked_bd.tif", 10, 15), at("f1/tracked_bd.tif", 10, 15));
    }

    @Test
    public void divisionFromTheTracksGivesTheDivisionMaps() throws Exception {
        division();
        WindowFixture.press(w, "detectDivisions");
        // Both daughters fall in division region 1, while R is 0.
        assertEquals(1, at("f1/dividing_cells_computer_mode.tif", 5, 5));
        assertEquals(1, at("f1/dividing_cells_computer_mode.tif", 5, 15));
        assertEquals(0, at("f1/dividing_cells_computer_mode.tif", 15, 5));
        // Only the new daughter N is marked 0xFF, and only in frame 1.
        assertEquals(0xFF, at("f1/dividing_cells.tif", 5, 15));
        assertEquals(0, at("f0/dividing_cells.tif", 5, 5));
    }

    @Test
    public void divisionFromCellIdentitiesGivesTheDivisionMaps() throws Exception {
        division();
        for (String f : new String[]{"f0", "f1"}) {
            // the undivided segmentation nb 2, and the cells of each frame as their identities
            save(twoCells(), f + "/handCorrection_002.tif");
            WindowFixture.save(new ImageLoader().load(new File(tmp.getRoot(), f + "/tracked_cells_resized.tif").getPath()), new File(tmp.getRoot(), f + "/cell_identity.tif"));
        }
        // Field 0 selects segmentation number 2, the handCorrection_002.tif files saved above.
        WindowFixture.set(w, "divisionsFromIdentities", 0, 2);
        WindowFixture.press(w, "divisionsFromIdentities");
        assertEquals(1, at("f1/dividing_cells_computer_mode.tif", 5, 5));
        assertEquals(1, at("f1/dividing_cells_computer_mode.tif", 5, 15));
        assertEquals(0, at("f1/dividing_cells_computer_mode.tif", 15, 5));
        // The new division membrane stays white in the region map.
        assertEquals(W, at("f1/dividing_cells_computer_mode.tif", 5, 10));
        assertEquals(0xFF, at("f1/dividing_cells.tif", 5, 15));
    }

    @Test
    public void bondFatesMarkTheDivisionBond() throws Exception {
        division();
        WindowFixture.press(w, "trackBonds");
        WindowFixture.press(w, "detectDivisions");
        WindowFixture.press(w, "bondFates");
        // (5,10) lies on the new M-N division bond.
        assertNotEquals(0, at("f1/division_bd.tif", 5, 10));
        assertEquals(0x6666FF, at("f1/bd_fate.tif", 5, 10));
        assertEquals(0xFF0000, at("f1/bd_fate.tif", 10, 5));
        // At (10,5) in frame 1 and (10,15) in frame 0 lie M-R bond pixels.
        assertEquals(0xFF0000, at("f0/bd_fate.tif", 10, 15));
    }

    @Test
    public void lineagesGiveTheBondsOfTheDaughtersNewIds() throws Exception {
        division();
        WindowFixture.press(w, "trackBonds");
        WindowFixture.press(w, "detectDivisions");
        WindowFixture.press(w, "bondFates");
        WindowFixture.press(w, "divisionLineages");
        // Frame 0 ids are unchanged, but in frame 1 the M-R bond gets a new id because M is now a
        // daughter.
        assertEquals(at("f0/tracked_bd.tif", 10, 5), at("f0/tracked_bd_including_divisions.tif", 10, 5));
        assertNotEquals(at("f1/tracked_bd.tif", 10, 5), at("f1/tracked_bd_including_divisions.tif", 10, 5));
        assertEquals(0x6666FF, at("f1/bd_fate.tif", 5, 10));
    }

    @Test
    public void fateDrawnOverABondInTheViewerGoesToEveryFrame() throws Exception {
        division();
        WindowFixture.press(w, "trackBonds");
        WindowFixture.press(w, "detectDivisions");
        WindowFixture.press(w, "bondFates");
        // Frame 1 is selected so the Viewer mask being drawn on is that frame's.
        SwingUtilities.invokeAndWait(() -> TissueAnalyzer.imgList.setSelectedIndex(1));
        // The strip x 9..11, y 4..5 crosses the M-R bond at x=10.
        draw(9, 4, 11, 5);
        WindowFixture.set(w, "correctFates", 0, "disappearing");
        WindowFixture.press(w, "correctFates");
        // The whole tracked bond is recoloured in both frames, e.g. at (10,2), while the N-R bond
        // at (10,15) keeps its fate.
        assertEquals(0xFFCC00, at("f1/bd_fate.tif", 10, 2));
        assertEquals(0xFFCC00, at("f0/bd_fate.tif", 10, 2));
        assertEquals(0xFF0000, at("f1/bd_fate.tif", 10, 15));
        // The job clears the drawn strip from the mask again.
        assertEquals(0, TissueAnalyzer.IP.getMask().getRGB(9, 4));
    }

    @Test
    public void cellDrawnOnInTheViewerIsApoptoticInEveryFrame() throws Exception {
        division();
        // The strip x 3..6 at y=5 lies inside M.
        draw(3, 5, 6, 5);
        WindowFixture.press(w, "markApoptotic");
        // The mark follows M's track: all of M in frame 0, and only the top daughter in frame 1,
        // not N or R.
        assertEquals(0xFF, at("f0/apoptotic_cells.tif", 5, 15));
        assertEquals(0xFF, at("f1/apoptotic_cells.tif", 5, 5));
        assertEquals(0, at("f1/apoptotic_cells.tif", 5, 15));
        assertEquals(0, at("f1/apoptotic_cells.tif", 15, 5));
    }

    @Test
    public void divisionDataGoesIntoEachFramesDatabase() throws Exception {
        division();
        WindowFixture.press(w, "trackBonds");
        WindowFixture.press(w, "detectDivisions");
        WindowFixture.press(w, "divisionsToDb");
        String[] cols = {"daughter1_track_id", "daughter2_track_id", "division_center_x", "division_center_y", "division_bond_track_id"};
        ArrayList[] row = table("f1", "cell_divisions_data", cols);
        assertEquals(M, ((Number) row[0].get(0)).intValue());
        assertEquals(N, ((Number) row[1].get(0)).intValue());
        // The centre is the area-weighted mean of the daughter centroids: M covers 9x9=81 pixels
        // centred at (5,5) and N covers 9x8=72 centred at (5,14.5), so y = (81*5 + 72*14.5)/153
        // and x = 5.
        assertEquals(5.0, ((Number) row[2].get(0)).doubleValue(), 1e-9);
        assertEquals((81 * 5 + 72 * 14.5) / 153, ((Number) row[3].get(0)).doubleValue(), 1e-9);
        assertEquals(at("f1/tracked_bd.tif", 5, 10), ((Number) row[4].get(0)).intValue());
        // Frame 0 has no division, so no table is created in its database.
        assertNull(table("f0", "cell_divisions_data", cols));
    }

    @Test
    public void dividingCellsBecomeAClone() throws Exception {
        division();
        WindowFixture.press(w, "detectDivisions");
        // Field 0 is the clone number, which shows up as _001 in the output name.
        WindowFixture.set(w, "dividingCellsClone", 0, 1);
        WindowFixture.press(w, "dividingCellsClone");
        assertEquals(0xFF, at("f1/tracked_clone_001.tif", 5, 15));
        assertEquals(0, at("f1/tracked_clone_001.tif", 15, 5));
    }

    @Test
    public void neighbourExchangeGivesTheT1Row() throws Exception {
        t1();
        WindowFixture.press(w, "t1s");
        ArrayList[] t = table("f1", "T1s", "losing_pair_cell1_track_pair_still_in_contact", "losing_pair_cell1_track_id", "losing_pair_cell2_track_id",
                "gaining_pair_cell1_track_id_in_contact", "gaining_pair_cell1_track_id", "gaining_pair_cell2_track_id");
        // Expected row: A and B are not in contact in frame 1 (0), while C and D are in contact
        // (1).
        for (int i = 0; i < 6; i++) assertEquals(new int[]{0, A, B, 1, C, D}[i], ((Number) t[i].get(0)).intValue());
        // In frame 1, (3,3) lies in A, a losing-pair cell, and (9,3) lies in C, a gaining-pair
        // cell.
        assertEquals(0xFF0000, at("f1/T1s.tif", 3, 3));
        assertEquals(0x00FF00, at("f1/T1s.tif", 9, 3));
        assertNull(table("f0", "T1s", "losing_pair_cell1_track_id"));
    }

    @Test
    public void t1sWithAppearingAndDisappearingBonds() throws Exception {
        t1();
        WindowFixture.press(w, "trackBonds");
        for (String f : new String[]{"f0", "f1"}) {
            BufferedImage a = new ImageLoader().load(new File(tmp.getRoot(), f + "/boundaryPlotter.tif").getPath());
            // Fakes a bond-angle map: membrane on x=10 gets 90, on y=10 gets 0, any other membrane
            // 45; the angle sits in the low byte.
            for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) if ((a.getRGB(x, y) & W) != 0) a.setRGB(x, y, x == 10 ? 90 : y == 10 ? 0 : 45);
            WindowFixture.save(a, new File(tmp.getRoot(), f + "/bd_angles.tif"));
        }
        WindowFixture.press(w, "t1sAndBonds");
        // (9,10) lies on the new C-D bond in frame 1, and (10,9) on the A-B bond in frame 0.
        assertEquals(0x00FF00, at("f1/appearing_n_disappearing_bonds.tif", 9, 10));
        assertEquals(0xFF0000, at("f0/appearing_n_disappearing_bonds.tif", 10, 9));
        List<String> csv = java.nio.file.Files.readAllLines(new File(tmp.getRoot(), "f0/current_appearing_n_disappearing_bds.csv").toPath());
        // The header line is followed by one line per bond, giving the frame, a signed ARGB colour
        // with alpha set (hence negative) and the angle from the faked map.
        assertEquals(Arrays.asList("frame_nb\tcurrent_appearing_n_disappearing_bds", "1\t-13312\t90", "1\t-16711885\t0"), csv);
    }

    @Test
    public void bondReplacedByItsInversePairIsAT1() throws Exception {
        t1();
        WindowFixture.press(w, "t1sByReplacement");
        ArrayList[] t = table("f1", "T1s", "losing_pair_cell1_track_id", "losing_pair_cell2_track_id", "gaining_pair_cell1_track_id", "gaining_pair_cell2_track_id");
        // The same A,B and C,D row as the contact-based detection, found by bond replacement
        // instead.
        for (int i = 0; i < 4; i++) assertEquals(new int[]{A, B, C, D}[i], ((Number) t[i].get(0)).intValue());
    }

    @Test
    public void t1ThatDoesNotRevertIsStable() throws Exception {
        t1();
        WindowFixture.press(w, "t1s");
        WindowFixture.press(w, "stableT1s");
        ArrayList[] t = table("f1", "stable_T1s", "losing_pair_cell1_track_id", "losing_pair_cell2_track_id", "gaining_pair_cell1_track_id", "gaining_pair_cell2_track_id");
        // Needs the T1s rows from the previous job, and the T1 in frame 1 is stable because it
        // never reverts.
        for (int i = 0; i < 4; i++) assertEquals(new int[]{A, B, C, D}[i], ((Number) t[i].get(0)).intValue());
        assertEquals(0xFF0000, at("f1/stable_T1s.tif", 3, 3));
        assertNull(table("f0", "stable_T1s", "losing_pair_cell1_track_id"));
    }

    @Test
    public void driftOfAShiftedFrameIsShown() throws Exception {
        // A fixed seed keeps the dot layout, and so the expected shift, the same on every run.
        Random r = new Random(1);
        int[][] dots = new int[120][120], f0 = new int[100][100], f1 = new int[100][100];
        for (int i = 0; i < 400; i++) {
            // Dots stay within 5..116, inside the 120x120 canvas.
            int x = r.nextInt(110) + 5, y = r.nextInt(110) + 5;
            fill(dots, x, y, x + 2, y + 2, W);
        }
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) {
            // f0 is cut at offset (10,10) and f1 at (7,8), so the content of f1 is shifted by 3 in
            // x and 2 in y, which is the expected "3;2".
            f0[x][y] = dots[x + 10][y + 10];
            f1[x][y] = dots[x + 7][y + 8];
        }
        save(f0, "s0.tif");
        save(f1, "s1.tif");
        w = WindowFixture.window(Arrays.asList(new File(tmp.getRoot(), "s0.tif").getPath(), new File(tmp.getRoot(), "s1.tif").getPath()));
        String printed = WindowFixture.pressAndRead(w, "drift");
        assertTrue(printed, printed.contains("s1.tif: 3;2"));
    }

    @Test
    public void bondChangesWithNoMinimumLengthAreReported() throws Exception {
        t1();
        WindowFixture.press(w, "trackBonds");
        for (String f : new String[]{"f0", "f1"}) {
            BufferedImage a = new ImageLoader().load(new File(tmp.getRoot(), f + "/boundaryPlotter.tif").getPath());
            // Every membrane pixel gets angle 45, so angles cannot tell bonds apart.
            for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) if ((a.getRGB(x, y) & W) != 0) a.setRGB(x, y, 45);
            WindowFixture.save(a, new File(tmp.getRoot(), f + "/bd_angles.tif"));
        }
        // a minimum length of 0: no minimum, as -1
        WindowFixture.set(w, "t1sAndBonds", 3, 0);
        WindowFixture.press(w, "t1sAndBonds");
        assertEquals(0x00FF00, at("f1/appearing_n_disappearing_bonds.tif", 9, 10));
        assertEquals(0xFF0000, at("f0/appearing_n_disappearing_bonds.tif", 10, 9));
    }

    @Test
    public void stableT1sStayInTheirFrameWhenAnEarlierFrameHasNoDatabase() throws Exception {
        t1();
        WindowFixture.press(w, "t1s");
        // The earlier frame's database is removed before stableT1s runs; frame 1 must still get
        // its row.
        assertTrue(new File(tmp.getRoot(), "f0/TA.db").delete());
        WindowFixture.press(w, "stableT1s");
        ArrayList[] t = table("f1", "stable_T1s", "losing_pair_cell1_track_id", "losing_pair_cell2_track_id", "gaining_pair_cell1_track_id", "gaining_pair_cell2_track_id");
        for (int i = 0; i < 4; i++) assertEquals(new int[]{A, B, C, D}[i], ((Number) t[i].get(0)).intValue());
    }

    @Test
    public void cellsOfARejectedDivisionRegionAreNoDivision() throws Exception {
        // frame 1: M has divided into M over N; R is gone and two new cells, P over Q, share a second division region
        int p = 0x5A5A5A, q = 0x6B6B6B;
        // The right side now holds two new cells: p over y 1..9 and q over y 11..18, split by a
        // membrane at y=10.
        int[][] f1 = fill(fill(fill(fill(fill(twoCells(), 1, 10, 9, 10, W), 1, 11, 9, 18, N), 11, 1, 18, 9, p), 11, 10, 18, 10, W), 11, 11, 18, 18, q);
        w = WindowFixture.window(Arrays.asList(frame("f0", twoCells()), frame("f1", f1)));
        int[][] div = new int[20][20];
        // Left-side cells become region 1 and right-side cells region 2, with membrane kept white.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) div[x][y] = f1[x][y] == W ? W : x < 10 ? 1 : 2;
        // The region map is written directly instead of running detectDivisions.
        save(div, "f1/dividing_cells_computer_mode.tif");
        WindowFixture.press(w, "trackBonds");
        WindowFixture.press(w, "divisionsToDb");
        ArrayList[] rows = table("f1", "cell_divisions_data", "daughter1_track_id", "daughter2_track_id");
        // Only one row is expected, the M/N division; the p/q region contributes none.
        assertEquals(1, rows[0].size());
        assertEquals(M, ((Number) rows[0].get(0)).intValue());
        assertEquals(N, ((Number) rows[1].get(0)).intValue());
    }
}
