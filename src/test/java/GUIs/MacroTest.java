/*
 * Checks the macro recorder of the window and its Save as and New buttons. One test records two
 * jobs over one image list, reads the tab-separated macro lines, and replays the file on a second
 * list made from the same generated images. It then compares the outputs pixel for pixel. The
 * other test saves the recorded macro through the file dialog, presses New, and checks that only
 * the window's own macro file was emptied.
 */
package GUIs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Commons.ImageLoader;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A macro recorded from two job buttons, replayed on another list; the macro files of Save as and New. */
public class MacroTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Folders dir0 and dir1 each get an img.tif from SegmentationJobsTest.cells with seeds 0 and
     * 1. Because of this, list("a") and list("b") hold identical pixels, which is what lets the
     * replayed outputs be compared with the recorded ones.
     */
    private List<String> list(String dir) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            File f = new File(tmp.newFolder(dir + i), "img.tif");
            WindowFixture.save(SegmentationJobsTest.cells(i), f);
            paths.add(f.getPath());
        }
        return paths;
    }

    /** The component of the given type in c, and if text is given, the button of that text. */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        // The search is depth-first over the children. With a text, the component is cast to
        // AbstractButton, so a text can only be given for button types. With a null text, the
        // first component of the type that is found wins.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
            T b = k instanceof Container ? find((Container) k, type, text) : null;
            if (b != null) return b;
        }
        return null;
    }

    private static void assertSameImage(String a, String b) {
        // The comparison runs over a's width and height, and each failure message names b's path
        // and the pixel.
        BufferedImage x = new ImageLoader().load(a), y = new ImageLoader().load(b);
        for (int i = 0; i < x.getWidth(); i++)
            for (int j = 0; j < x.getHeight(); j++)
                assertEquals(b + " at " + i + "," + j, x.getRGB(i, j), y.getRGB(i, j));
    }

    @Test
    public void recordedJobsReplayTheSameOutputsOnAnotherList() throws Exception {
        File macro = new File(tmp.getRoot(), "macro.txt");
        List<String> first = list("a"), second = list("b");
        final TissueAnalyzer w = WindowFixture.window(first);
        // macroFile is set before recording starts, so the recorded lines go into the temporary
        // file.
        w.macroFile = macro;
        final JToggleButton record = find(w.getContentPane(), JToggleButton.class, "Record");
        // The first click on Record starts recording; the second click, after the two jobs, stops
        // it.
        SwingUtilities.invokeAndWait(() -> record.doClick());
        // parameters other than the defaults, so that the replay must restore them
        WindowFixture.set(w, "watershed", 3, 0);
        WindowFixture.set(w, "watershed", 5, false);
        WindowFixture.press(w, "watershed");
        WindowFixture.set(w, "thresholdMask", 0, 25);
        WindowFixture.press(w, "thresholdMask");
        SwingUtilities.invokeAndWait(() -> record.doClick());
        WindowFixture.dispose(w);
        // The file holds one line per pressed job: the button name, then its parameters separated
        // by tabs. For example, the threshold 25 is the first value after JbuttonthresholdMask.
        List<String> lines = Files.readAllLines(macro.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Jbuttonwatershed\t"));
        assertTrue(lines.get(1), lines.get(1).startsWith("JbuttonthresholdMask\t25\t"));

        final TissueAnalyzer v = WindowFixture.window(second);
        v.macroFile = macro;
        // The replay reads v.macroFile and runs the recorded jobs, with their parameters, over the
        // second list.
        SwingUtilities.invokeAndWait(() -> v.macroActionPerformed(null));
        WindowFixture.dispose(v);
        for (int i = 0; i < 2; i++) {
            // The outputs of each image lie in a folder named after the image file, here img/ next
            // to img.tif.
            String a = new File(first.get(i)).getParent() + "/img/", b = new File(second.get(i)).getParent() + "/img/";
            assertSameImage(a + "handCorrection.tif", b + "handCorrection.tif");
            assertSameImage(a + "mask.tif", b + "mask.tif");
        }
    }

    @Test
    public void newAfterSaveAsEmptiesTheWindowsOwnMacroAndKeepsTheSavedOne() throws Exception {
        final TissueAnalyzer w = WindowFixture.window(list("a"));
        final File own = w.macroFile, saved = new File(tmp.getRoot(), "saved.txt");
        final JToggleButton record = find(w.getContentPane(), JToggleButton.class, "Record");
        SwingUtilities.invokeAndWait(() -> record.doClick());
        WindowFixture.press(w, "thresholdMask");
        SwingUtilities.invokeAndWait(() -> record.doClick());
        // Save as..., the file chosen in its dialog
        SwingUtilities.invokeLater(() -> find(w.getContentPane(), JButton.class, "Save as...").doClick());
        JFileChooser chooser = null;
        // The test polls every 20 ms over all windows until a showing one contains a JFileChooser.
        while (chooser == null) {
            Thread.sleep(20);
            for (Window d : Window.getWindows())
                if (chooser == null && d.isShowing()) chooser = find(d, JFileChooser.class, null);
        }
        final JFileChooser c = chooser;
        SwingUtilities.invokeAndWait(() -> {
            // approveSelection closes the dialog, and the button's action then writes the macro
            // into saved.
            c.setSelectedFile(saved);
            c.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> find(w.getContentPane(), JButton.class, "New").doClick());
        WindowFixture.dispose(w);
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("JbuttonthresholdMask\t"));
        // New truncates the window's own macro file to 0 bytes, while the file chosen in Save as
        // keeps the recorded line.
        assertEquals(0, own.length());
    }
}
