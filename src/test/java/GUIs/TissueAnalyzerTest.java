/*
 * Tests the tissue-analysis window in two ways. The first runs it in-process on the Swing event
 * thread and shows a saved image together with a mask stored in a folder named after that image.
 * The second runs it as a separate headless JVM, given a command name, a size and two paths, which
 * must write a corrected mask. Both tests use the synthetic mask built below, and a JUnit rule
 * gives each test a fresh temporary folder.
 */
package GUIs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.MyBufferedImage;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TissueAnalyzerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A mask: white frame, a bond at x=15, and a 12-pixel cell cut off in the upper right part. */
    static BufferedImage maskWithSmallCell() {
        // The region x 16..19, y 1..3 is closed off by the line at y=4 and the line at x=20, so
        // that cell has 4 x 3 = 12 pixels.
        MyBufferedImage m = new MyBufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 30; x++)
            for (int y = 0; y < 20; y++)
                if (x == 0 || y == 0 || x == 29 || y == 19 || x == 15 || (x > 15 && x < 20 && y == 4) || (x == 20 && y < 4))
                    m.setRGB(x, y, 0xFFFFFF);
        return m;
    }

    @Test
    public void windowShowsTheSelectedImageWithItsMaskInTheViewer() throws Exception {
        // Skipped on machines without a display, because the window is made visible.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File img = new File(tmp.getRoot(), "a.tif");
        ImageSaver.save(new MyBufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), img.getPath());
        // The mask goes into "a/", the image name without its extension; the assertions below
        // check that the window finds it there.
        ImageSaver.save(maskWithSmallCell(), new File(tmp.getRoot(), "a/handCorrection.tif").getPath());
        // A one-element array lets the event-thread lambda hand the window back to the test
        // thread.
        final TissueAnalyzer[] w = new TissueAnalyzer[1];
        SwingUtilities.invokeAndWait(() -> {
            w[0] = new TissueAnalyzer();
            w[0].setVisible(true);
            TissueAnalyzer.imgList.acceptdata(img.getPath());
            TissueAnalyzer.imgList.addAllToList();
            TissueAnalyzer.imgList.setSelectedIndex(0);
        });
        // An empty task queued after the first one returns only once the events raised by the
        // selection have run.
        SwingUtilities.invokeAndWait(() -> { });
        try {
            assertTrue(w[0].tabbed_pane.indexOfTab("Viewer") >= 0);
            assertTrue(w[0].listPanel.isShowing());
            assertEquals(30, TissueAnalyzer.IP.getImage().getWidth());
            // The bond at x=15 is white in the mask, while (5,10) inside the large left cell stays
            // black.
            assertEquals(0xFFFFFF, TissueAnalyzer.IP.getMask().getRGB(15, 10));
            assertEquals(0, TissueAnalyzer.IP.getMask().getRGB(5, 10));
        } finally {
            // Disposal runs on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(() -> w[0].dispose());
        }
    }

    @Test
    public void smallCellRemovalCommandWritesTheCorrectedMask() throws Exception {
        File in = new File(tmp.getRoot(), "in.tif"), out = new File(tmp.getRoot(), "out.tif");
        ImageSaver.save(maskWithSmallCell(), in.getPath());
        // The child JVM is the running one, and it gets the same class path.
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "GUIs.TissueAnalyzer", "Remove small cells and apply correction", "20", in.getPath(), out.getPath())
                .redirectErrorStream(true).start();
        // The output is read before waitFor, so the child cannot stall on a full pipe; stderr is
        // merged into it.
        String printed = new String(readAll(p), "UTF-8");
        assertEquals(0, p.waitFor());
        BufferedImage result = new ImageLoader().load(out.getPath());
        // The 12-pixel cell is under the size 20, so its enclosing bond pixel (18,4) is cleared
        // while the long bond at x=15 stays.
        assertEquals(0, result.getRGB(18, 4));
        assertEquals(0xFFFFFF, result.getRGB(15, 10));
        assertTrue(printed.contains("Example"));

        // With the output path left out, only three arguments follow the command name, so a usage
        // message is expected.
        Process usage = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "GUIs.TissueAnalyzer", "Remove small cells and apply correction", "20", in.getPath())
                .redirectErrorStream(true).start();
        assertTrue(new String(readAll(usage), "UTF-8").contains("at least 4 arguments"));
        assertNotEquals(0, Files.size(out.toPath()));
    }

    static byte[] readAll(Process p) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until end of stream, so it returns only after the child has closed its output.
        for (int n; (n = p.getInputStream().read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }
}
