/*
 * Presses each segmentation and mask job of the window by name on synthetic images, then checks
 * the files written in the folder named after each image, or the viewer. cells() and
 * segmentation() both draw membrane(), so a picture and its expected segmentation agree; voronoi()
 * gives a larger 64-cell picture. MacroTest reuses cells() and segmentation(). A few image
 * routines are also called directly, without a window.
 */
package GUIs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Commons.ImageLoader;
import Commons.MyBufferedImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The segmentation and mask jobs, each pressed through the window's dispatcher on generated images. */
public class SegmentationJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TissueAnalyzer w;

    @After
    public void close() throws Exception {
        if (w != null) WindowFixture.dispose(w);
    }

    /** The membranes of the generated images: 7 cells, the middle one enclosed. */
    static boolean membrane(int x, int y) {
        // x=20 and x=41 split the image into three columns. y=18 splits the left column and y=22
        // the right one, while y=12 and y=28 split the middle column into three. That gives 2 + 3
        // + 2 = 7 cells, and the middle one touches no frame.
        return x == 20 || x == 41 || (y == 18 && x < 20) || (y == 22 && x > 41) || ((y == 12 || y == 28) && x > 20 && x < 41);
    }

    /** A 60x40 grey image: bright (200) 1-px membranes on a dark textured background (20 to 29). */
    static BufferedImage cells(long seed) {
        // The generator is seeded, so the same seed always gives the same texture; MacroTest
        // relies on this to compare outputs.
        Random r = new Random(seed);
        MyBufferedImage img = WindowFixture.image(60, 40, 0);
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 40; y++) {
                int v = membrane(x, y) ? 200 : 20 + r.nextInt(10);
                img.setRGB(x, y, v << 16 | v << 8 | v);
            }
        return img;
    }

    /** The segmentation of the generated images: white frame and membranes, black cells. */
    static BufferedImage segmentation() {
        MyBufferedImage m = WindowFixture.image(60, 40, 0);
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 40; y++)
                if (x == 0 || y == 0 || x == 59 || y == 39 || membrane(x, y)) m.setRGB(x, y, 0xFFFFFF);
        return m;
    }

    /** n generated images in the temporary folder, with the window over their list. */
    private ArrayList<String> images(int n) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            File f = new File(tmp.getRoot(), "img" + i + ".tif");
            WindowFixture.save(cells(i), f);
            paths.add(f.getPath());
        }
        // The window is opened over the written list.
        w = WindowFixture.window(paths);
        return paths;
    }

    private File out(int i, String name) {
        // Outputs of imgN.tif go to the folder imgN beside it.
        return new File(tmp.getRoot(), "img" + i + "/" + name);
    }

    private static BufferedImage load(File f) {
        return new ImageLoader().load(f.getPath());
    }

    private static boolean white(BufferedImage b, int x, int y) {
        return (b.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
    }

    /** Nearly every membrane pixel has a bond pixel at most one pixel away, the frame is white and most of the rest is black. */
    private static void assertBondsOnMembranes(BufferedImage seg) {
        int black = 0, missed = 0;
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 40; y++) {
                // Frame pixels must be white; black interior pixels are counted.
                if (x == 0 || y == 0 || x == 59 || y == 39) assertTrue(white(seg, x, y));
                else if ((seg.getRGB(x, y) & 0xFFFFFF) == 0) black++;
                // Only interior membrane pixels are checked for a nearby bond.
                if (!membrane(x, y) || x == 0 || y == 0 || x == 59 || y == 39) continue;
                boolean near = false;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        near |= white(seg, x + dx, y + dy);
                if (!near) missed++;
            }
        // Fewer than 8 misses are allowed, and more than 58*38/2 = 1102 black pixels are needed,
        // half the interior.
        assertTrue(missed + " membrane pixels without a bond", missed < 8);
        assertTrue(black > 58 * 38 / 2);
    }

    /**
     * A 200x200 image of 64 Voronoi cells about 25 px across: membranes (200) about 2.5 px wide with
     * a softer rim, interiors 50, in the channels of channelMask (0x010101 grey, 0x000100 green).
     */
    static BufferedImage voronoi(int channelMask) {
        Random r = new Random(3);
        double[][] seeds = new double[64][];
        for (int i = 0; i < 64; i++)
            seeds[i] = new double[] {12.5 + 25 * (i % 8) + r.nextDouble() * 12 - 6, 12.5 + 25 * (i / 8) + r.nextDouble() * 12 - 6};
        MyBufferedImage img = WindowFixture.image(200, 200, 0);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) {
                double d1 = 1e9, d2 = 1e9;
                for (double[] s : seeds) {
                    // d1 is the distance from the pixel centre to the nearest seed, and d2 the
                    // distance to the second nearest.
                    double d = Math.hypot(x + 0.5 - s[0], y + 0.5 - s[1]);
                    if (d < d1) {
                        d2 = d1;
                        d1 = d;
                    } else if (d < d2) d2 = d;
                }
                // d2 - d1 is small near a border between two seeds: under 2.5 gives 200, under 4.5
                // gives 120, and otherwise 50. The multiplication places the value in channels, so
                // 200 * 0x010101 = 0xC8C8C8 and 200 * 0x000100 = 0x00C800.
                img.setRGB(x, y, (d2 - d1 < 2.5 ? 200 : d2 - d1 < 4.5 ? 120 : 50) * channelMask);
            }
        return img;
    }

    /** The black regions of a segmentation, but the few pixels a junction may enclose. */
    private static int regions(BufferedImage seg) {
        obfuscated.ColorPainter p = new obfuscated.ColorPainter();
        int n = 0;
        for (int x = 0; x < seg.getWidth(); x++)
            for (int y = 0; y < seg.getHeight(); y++)
                if ((seg.getRGB(x, y) & 0xFFFFFF) == 0) {
                    // The fill recolours the region, so its pixels are no longer black and it is
                    // counted once. Only fills of more than 10 pixels count.
                    p.floodFill(seg, x, y, 0x123456);
                    if (p.getFilledCount() > 10) n++;
                }
        return n;
    }

    @Test
    public void watershedWritesTheBondsOfEveryImage() throws Exception {
        images(2);
        // ties on flat areas settled the same way on each run
        WindowFixture.set(w, "watershed", 5, false);
        WindowFixture.press(w, "watershed");
        assertBondsOnMembranes(load(out(0, "handCorrection.tif")));
        assertBondsOnMembranes(load(out(1, "handCorrection.tif")));
        // The viewer's mask shows the white frame at (0,0).
        assertEquals(0xFFFFFF, TissueAnalyzer.IP.getMask().getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    public void watershedWithItsDefaultsGivesOneRegionPerCell() throws Exception {
        File grey = new File(tmp.getRoot(), "img0.tif"), green = new File(tmp.getRoot(), "img1.tif");
        WindowFixture.save(voronoi(0x010101), grey);
        WindowFixture.save(voronoi(0x000100), green);
        w = WindowFixture.window(Arrays.asList(grey.getPath(), green.getPath()));
        WindowFixture.press(w, "watershed");
        // The grey and the green picture must each give exactly 64 regions.
        assertEquals(64, regions(load(out(0, "handCorrection.tif"))));
        assertEquals(64, regions(load(out(1, "handCorrection.tif"))));
    }

    @Test
    public void watershedWithThresholdWritesTheBonds() throws Exception {
        images(1);
        WindowFixture.press(w, "watershedThreshold");
        assertBondsOnMembranes(load(out(0, "handCorrection.tif")));
    }

    @Test
    public void seededWatershedMovesTheBondsOfTheMaskOntoTheMembranes() throws Exception {
        images(1);
        // the mask has the right cells, but its bond at x=20 is drawn at x=17
        BufferedImage mask = segmentation();
        // The bond at x=20 is moved to x=17.
        for (int y = 1; y < 39; y++) {
            mask.setRGB(20, y, 0);
            mask.setRGB(17, y, 0xFFFFFF);
        }
        // The moved bond is joined to the middle column's bonds at y=12 and y=28, and the left
        // bond at y=18 is cut back so that it ends at x=17.
        for (int x = 18; x < 21; x++) {
            mask.setRGB(x, 18, 0);
            mask.setRGB(x, 12, 0xFFFFFF);
            mask.setRGB(x, 28, 0xFFFFFF);
        }
        WindowFixture.save(mask, out(0, "handCorrection.tif"));
        WindowFixture.press(w, "seededWatershed");
        BufferedImage seg = load(out(0, "handCorrection.tif"));
        for (int y = 3; y < 37; y++) {
            // Rows near the y=18 junction are skipped.
            if (y > 15 && y < 21) continue;
            // In each checked row, a bond lies within x=19..22, and none is left at x=16 or 17.
            assertTrue(white(seg, 19, y) || white(seg, 20, y) || white(seg, 21, y) || white(seg, 22, y));
            assertFalse(white(seg, 16, y) || white(seg, 17, y));
        }
    }

    @Test
    public void thresholdWritesMasksWithTheEnclosedCellFilled() throws Exception {
        images(2);
        WindowFixture.press(w, "thresholdMask");
        for (int i = 0; i < 2; i++) {
            BufferedImage m = load(out(i, "mask.tif"));
            // Membranes are white, and so is (30,20) inside the enclosed middle cell; (10,5) and
            // (30,5) in cells that touch the frame stay black.
            assertTrue(white(m, 20, 5) && white(m, 30, 12));
            assertTrue(white(m, 30, 20));
            assertEquals(0, m.getRGB(10, 5) & 0xFFFFFF);
            assertEquals(0, m.getRGB(30, 5) & 0xFFFFFF);
        }
    }

    @Test
    public void rebuildingTheMasksClearsTheSmallRegions() throws Exception {
        images(1);
        // A 20x20 region of 400 pixels and a 5x5 region of 25 pixels are drawn.
        MyBufferedImage m = WindowFixture.image(60, 40, 0);
        for (int x = 5; x < 25; x++)
            for (int y = 5; y < 25; y++)
                m.setRGB(x, y, 0xFFFFFF);
        for (int x = 40; x < 45; x++)
            for (int y = 30; y < 35; y++)
                m.setRGB(x, y, 0xFFFFFF);
        WindowFixture.save(m, out(0, "mask.tif"));
        WindowFixture.press(w, "rebuildMasks");
        BufferedImage r = load(out(0, "mask.tif"));
        assertTrue(white(r, 10, 10));
        // The large region stays white and the small one is cleared.
        assertEquals(0, r.getRGB(42, 32) & 0xFFFFFF);
    }

    @Test
    public void imagejMacroFiltersTheCurrentImageIntoTheViewer() throws Exception {
        images(1);
        WindowFixture.press(w, "imagejMacro");
        BufferedImage shown = TissueAnalyzer.IP.getImage();
        // The blue channel reads 0 on the dark background at (5,5) and more than 60 on the
        // membrane at (20,5).
        assertEquals(0, shown.getRGB(5, 5) & 0xFF);
        assertTrue((shown.getRGB(20, 5) & 0xFF) > 60);
    }

    @Test
    public void cleaningJunctionsRewritesThePatterns() throws Exception {
        images(1);
        // two bonds meeting in the pattern 000/010/101 at (30,33)
        BufferedImage m = segmentation();
        for (int d = 0; d < 4; d++) {
            m.setRGB(30 - d, 33 + d, 0xFFFFFF);
            m.setRGB(30 + d, 33 + d, 0xFFFFFF);
        }
        WindowFixture.save(m, out(0, "handCorrection.tif"));
        WindowFixture.press(w, "cleanJunctions");
        BufferedImage c = load(out(0, "handCorrection.tif"));
        // The top of the junction at (30,33) is emptied, row 34 is white at x=29..31, and (27,36)
        // on the left bond stays white.
        assertEquals(0, c.getRGB(30, 33) & 0xFFFFFF);
        assertTrue(white(c, 29, 34) && white(c, 30, 34) && white(c, 31, 34) && white(c, 27, 36));
    }

    @Test
    public void removingWeakBondsKeepsOnlyTheMembranes() throws Exception {
        images(1);
        // extra bonds over the dark background of the upper left cell and, to the right frame, of the lower right one
        BufferedImage m = segmentation();
        // An extra bond at x=10, y=1..17, and one at y=30, x=42..58, both lie over dark
        // background.
        for (int y = 1; y < 18; y++) m.setRGB(10, y, 0xFFFFFF);
        for (int x = 42; x < 59; x++) m.setRGB(x, 30, 0xFFFFFF);
        WindowFixture.save(m, out(0, "handCorrection.tif"));
        WindowFixture.press(w, "removeWeakBonds");
        BufferedImage c = load(out(0, "handCorrection.tif"));
        // Interior points of the extra bonds must be gone; their end pixels next to the kept bonds
        // are not checked.
        for (int y = 2; y < 17; y++) assertEquals(0, c.getRGB(10, y) & 0xFFFFFF);
        for (int x = 43; x < 59; x++) assertEquals(0, c.getRGB(x, 30) & 0xFFFFFF);
        // The real membranes at x=20 and x=41, and the cross bonds, stay white.
        for (int y = 1; y < 38; y++) assertTrue(white(c, 20, y) && white(c, 41, y));
        assertTrue(white(c, 30, 12) && white(c, 30, 28) && white(c, 10, 18) && white(c, 50, 22));
    }

    /** The segmentation with each cell filled with its own track colour, as the tracking writes it. */
    private static BufferedImage tracked(BufferedImage seg) {
        BufferedImage t = WindowFixture.image(60, 40, 0);
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 40; y++)
                t.setRGB(x, y, white(seg, x, y) ? 0xFFFFFF : x < 20 ? (y < 18 ? 0x112233 : 0x223344)
                        : x < 41 ? (y < 12 ? 0x334455 : y < 28 ? 0x445566 : 0x556677) : y < 22 ? 0x667788 : 0x778899);
        return t;
    }

    @Test
    public void comparisonTellsWhichImagesAreOutOfDate() throws Exception {
        ArrayList<String> paths = images(2);
        for (int i = 0; i < 2; i++) {
            WindowFixture.save(segmentation(), out(i, "handCorrection.tif"));
            WindowFixture.save(tracked(segmentation()), out(i, "tracked_cells_resized.tif"));
        }
        // the second image's segmentation was edited after the tracking
        BufferedImage edited = segmentation();
        // Blackening (41,10) leaves a gap in the membrane at x=41 of the second image only.
        edited.setRGB(41, 10, 0);
        WindowFixture.save(edited, out(1, "handCorrection.tif"));
        String said = WindowFixture.pressAndRead(w, "compareMasks");
        // The report gives the count of up-to-date images and lists only the second image's path.
        assertTrue(said, said.contains("1 of 2 images are up to date"));
        assertTrue(said.contains(paths.get(1)));
        assertFalse(said.contains(paths.get(0)));
    }

    @Test
    public void trackingColoursAreCarriedOntoTheEditedSegmentation() throws Exception {
        images(1);
        WindowFixture.save(tracked(segmentation()), out(0, "tracked_cells_resized.tif"));
        // a bond added to the upper middle cell
        BufferedImage edited = segmentation();
        // A bond at x=35 from y=1 to 11 splits the upper middle cell.
        for (int y = 1; y < 12; y++) edited.setRGB(35, y, 0xFFFFFF);
        WindowFixture.save(edited, out(0, "handCorrection.tif"));
        WindowFixture.press(w, "carryColours");
        BufferedImage t = load(out(0, "tracked_cells_resized.tif"));
        // The new bond is white; the part left of it keeps 0x334455, and the other cells keep
        // their colours.
        assertTrue(white(t, 35, 5));
        assertEquals(0x334455, t.getRGB(28, 5) & 0xFFFFFF);
        assertEquals(0x112233, t.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0x445566, t.getRGB(30, 20) & 0xFFFFFF);
    }

    @Test
    public void withAnEmptyListTheButtonWarnsAndDoesNothing() throws Exception {
        w = WindowFixture.window(Arrays.<String>asList());
        String said = WindowFixture.pressAndRead(w, "thresholdMask");
        assertTrue(said, said.contains("Please add images to the list first"));
        // Nothing was written into the temporary folder.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void combinedSegmentationIsSeededByWhatItsTwoSegmentationsAgreeOn() throws Exception {
        BufferedImage seg = new obfuscated.WatershedSegmenter().segmentCombined(cells(0), 1, 6.6, 1.7, 6);
        // it shows the vote with its seeds painted
        ij.WindowManager.closeAllWindows();
        // one region per cell (the wide blur may cut the middle one); without seeds the noise makes many more
        int n = regions(seg);
        // Between 7 and 8 regions are expected.
        assertTrue(n + " regions", n >= 7 && n <= 8);
    }

    @Test
    public void removingWeakBondsKeepsTheCellsApartUnderAThickBond() throws Exception {
        // a bright membrane four pixels thick along the top, as thick in the segmentation
        BufferedImage img = cells(0), m = segmentation();
        for (int x = 0; x < 60; x++)
            for (int y = 1; y < 4; y++) {
                // Rows y=1..3 are set to 200 in the image and white in the segmentation.
                img.setRGB(x, y, 0xC8C8C8);
                m.setRGB(x, y, 0xFFFFFF);
            }
        File f = new File(tmp.getRoot(), "img0.tif");
        WindowFixture.save(img, f);
        w = WindowFixture.window(Arrays.asList(f.getPath()));
        WindowFixture.save(m, out(0, "handCorrection.tif"));
        WindowFixture.press(w, "removeWeakBonds");
        BufferedImage c = load(out(0, "handCorrection.tif"));
        // Both vertical membranes must stay white in every row below the thick band down to y=37.
        for (int y = 4; y < 38; y++) assertTrue("y=" + y, white(c, 20, y) && white(c, 41, y));
    }

    /** No job calls these yet: xor of two images, a null entry among them, and the mask task as a Callable. */
    @Test
    public void imagesCombineAndMaskOutsideTheJobs() throws Exception {
        BufferedImage a = WindowFixture.image(4, 4, 0x0F0F0F), b = WindowFixture.image(4, 4, 0x00FFFF);
        // 0x0F0F0F ^ 0x00FFFF = 0x0FF0F0, and the or, skipping the null, gives 0x0F0F0F | 0x00FFFF
        // = 0x0FFFFF.
        assertEquals(0x0FF0F0, obfuscated.ImageCombiner.xor(a, b).getRGB(1, 1));
        assertEquals(0x0FFFFF, obfuscated.ImageCombiner.or(a, null, b).getRGB(1, 1));
        BufferedImage img = WindowFixture.image(4, 4, 0);
        // A red 200 pixel is set at (0,0) and a blue 200 pixel at (3,3), on black.
        img.setRGB(0, 0, 0xC80000);
        img.setRGB(3, 3, 0x0000C8);
        BufferedImage m = new obfuscated.ImageMaskTask().thresholdMask(img, 100, true, false, true);
        // At threshold 100 with these flags, both coloured pixels become white.
        assertEquals(0xFFFFFF, m.getRGB(0, 0));
        assertEquals(0xFFFFFF, m.getRGB(3, 3));
        // The task form built with 0xFF makes the red pixel white and leaves the blue one at 0.
        Object mask = new obfuscated.ImageMaskTask(img, 100, 0xFF, 16, false, 0, null).call();
        assertEquals(0xFFFFFF, ((BufferedImage) mask).getRGB(0, 0));
        assertEquals(0, ((BufferedImage) mask).getRGB(3, 3));
    }
}
