package GUIs;

import Commons.ImageSaver;
import Commons.MyBufferedImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import javax.swing.SwingUtilities;

/** Test helper: a hidden main window over a list of images, and its job buttons pressed as a user would. */
final class WindowFixture {

    private WindowFixture() {
    }

    /** A new window (not shown, so messages go to the console) whose list holds the given images. */
    static TissueAnalyzer window(final List<String> images) throws Exception {
        // Deleted so each window starts without settings saved by an earlier window.
        new File(System.getProperty("user.home"), ".TissueAnalyzer/settings.txt").delete();
        // A one-element array lets the lambda hand the window back out.
        final TissueAnalyzer[] w = new TissueAnalyzer[1];
        SwingUtilities.invokeAndWait(() -> {
            w[0] = new TissueAnalyzer();
            // The window is given a copy, never the caller's list.
            TissueAnalyzer.imgList.loadList(new java.util.ArrayList<String>(images));
            TissueAnalyzer.imgList.setSelectedIndex(0);
        });
        // Waits for the events queued by the constructor and the selection.
        SwingUtilities.invokeAndWait(() -> { });
        return w[0];
    }

    /** Presses the job's button and waits until its work and the viewer's refresh are done. */
    static void press(final TissueAnalyzer w, String jobId) throws Exception {
        final TissueAnalyzer.Job job = w.jobsById.get(jobId);
        // Cleared first, so a non-null worker after the click can only come from this press; jobs
        // that start no thread leave it null and are not joined.
        w.worker = null;
        SwingUtilities.invokeAndWait(() -> job.button.doClick());
        if (w.worker != null) w.worker.join();
        // Two runs: the first lets the worker's posted results land, the second the refresh those
        // results queue.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Presses the job's button and returns what it printed (say() prints while the window is hidden). */
    static String pressAndRead(TissueAnalyzer w, String jobId) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Autoflush, so every println is in the buffer before the stream is read.
        System.setOut(new PrintStream(b, true));
        try {
            press(w, jobId);
        } finally {
            // Restored even if the press throws, so later tests print to the console again.
            System.setOut(old);
        }
        return b.toString();
    }

    /** Sets the job's i-th parameter as a user would type it. */
    static void set(final TissueAnalyzer w, String jobId, final int i, final Object value) throws Exception {
        final TissueAnalyzer.Job job = w.jobsById.get(jobId);
        SwingUtilities.invokeAndWait(() -> job.set(i, value));
    }

    static void dispose(final TissueAnalyzer w) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.dispose());
    }

    /** An RGB image whose getRGB has no alpha, filled with the given value. */
    static MyBufferedImage image(int width, int height, int value) {
        MyBufferedImage img = new MyBufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                img.setRGB(x, y, value);
        return img;
    }

    static void save(BufferedImage img, File file) {
        ImageSaver.save(img, file.getPath());
    }
}
