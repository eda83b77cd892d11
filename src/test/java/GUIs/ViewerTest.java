/*
 * Drives the main window's image list and viewer through the window's own actions, on the Swing
 * event thread, and checks what the list and the viewer then hold. The setup writes two grey 20x20
 * TIFFs, and for each one a result folder that holds a white mask and a tracked image. The tests
 * load a list file through the file chooser, step to the next image and pick its outputs from the
 * combo, drop a file on the window, and rename an image. TissueAnalyzer.imgList and
 * TissueAnalyzer.IP are static, so each test builds a fresh window and disposes of it in finally.
 * The helpers flush, dialog and find let the test thread wait for queued events and modal dialogs
 * and find components inside them.
 */
package GUIs;

import static GUIs.WindowFixture.image;
import static GUIs.WindowFixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The image list and the Viewer of the main window, driven through its own actions. */
public class ViewerTest {

    /**
     * Each test gets a fresh root directory, which JUnit deletes afterwards; every image and
     * result folder is written under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each image's result folder is the sibling directory named after the file without ".tif", so
     * a.tif pairs with tmp/a.
     */
    private File a, b;

    /** a.tif (grey 0x10) and b.tif (0x20), each with a mask and a tracked image in its result folder. */
    @Before
    public void twoImages() {
        // Skips each test instead of failing it when there is no display, because every test
        // builds a real Swing window.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        a = new File(tmp.getRoot(), "a.tif");
        b = new File(tmp.getRoot(), "b.tif");
        save(image(20, 20, 0x101010), a);
        save(image(20, 20, 0x202020), b);
        for (String f : new String[]{"a", "b"}) {
            // The white mask is what IP.getMask() returns for the selected image, and the 0x336699
            // fill tells the tracked output apart from both greys.
            save(image(20, 20, 0xFFFFFF), new File(tmp.getRoot(), f + "/handCorrection.tif"));
            save(image(20, 20, 0x336699), new File(tmp.getRoot(), f + "/tracked_cells_resized.tif"));
        }
    }

    @Test
    public void aLoadedListStepsThroughItsImagesAndTheComboShowsTheirOutputs() throws Exception {
        // The list file holds one image path per line, in the order the list is expected to show
        // them.
        File lst = tmp.newFile("list.lst");
        PrintWriter p = new PrintWriter(lst);
        p.println(a.getPath());
        p.println(b.getPath());
        p.close();
        // The window starts with an empty list, so both entries asserted below can only come from
        // the loaded file.
        final TissueAnalyzer w = WindowFixture.window(new ArrayList<String>());
        try {
            // invokeLater rather than invokeAndWait: the action opens a modal chooser and does not
            // return until it closes, so waiting here would block the test thread forever.
            SwingUtilities.invokeLater(() -> new LoadButtonAction(w, "Load").actionPerformed(null));
            final JFileChooser fc = find(dialog(), JFileChooser.class, null);
            // Approving on the event thread closes the modal chooser, and the Load action then
            // resumes with the list file.
            SwingUtilities.invokeAndWait(() -> {
                fc.setSelectedFiles(new File[]{lst});
                fc.approveSelection();
            });
            // Lets the events that the Load action queued run before the list is read.
            flush();
            assertEquals(Arrays.asList(a.getPath(), b.getPath()), TissueAnalyzer.imgList.getFullList());
            SwingUtilities.invokeAndWait(() -> TissueAnalyzer.imgList.setSelectedIndex(0));
            flush();
            // The & 0xFFFFFF drops alpha bits so that only the grey written in setup is compared;
            // (5,5) lies inside the 20x20 fill.
            assertEquals(0x101010, TissueAnalyzer.IP.getImage().getRGB(5, 5) & 0xFFFFFF);
            assertEquals(0xFFFFFF, TissueAnalyzer.IP.getMask().getRGB(5, 5));

            // Next moves the selection from index 0 to index 1, which loads b.tif and refills the
            // combo with its outputs.
            new MoveNextAction(w, "next").actionPerformed(null);
            flush();
            assertEquals(b.getPath(), TissueAnalyzer.imgList.getSelectedValue());
            assertEquals(0x202020, TissueAnalyzer.IP.getImage().getRGB(5, 5) & 0xFFFFFF);
            // The combo lists the image itself first and then the two files from b's result
            // folder, three entries in all.
            assertEquals(3, w.combo.getItemCount());
            assertEquals("b.tif", w.combo.getItemAt(0));
            assertEquals("handCorrection.tif", w.combo.getItemAt(1));
            assertEquals("tracked_cells_resized.tif", w.combo.getItemAt(2));
            // Index 2 is tracked_cells_resized.tif, so the viewer now shows 0x336699 in place of
            // b's grey.
            SwingUtilities.invokeAndWait(() -> w.combo.setSelectedIndex(2));
            flush();
            assertEquals(0x336699, TissueAnalyzer.IP.getImage().getRGB(5, 5) & 0xFFFFFF);
        } finally {
            // Disposing in finally closes the window even when an assertion fails.
            WindowFixture.dispose(w);
        }
    }

    @Test
    public void filesDroppedOnTheWindowJoinTheList() throws Exception {
        // Starts with only a, so after the drop the list must read a then b.
        final TissueAnalyzer w = WindowFixture.window(new ArrayList<String>(Arrays.asList(a.getPath())));
        try {
            // Offers only the file-list flavor and always answers with a list holding b.
            final Transferable files = new Transferable() {
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[]{DataFlavor.javaFileListFlavor};
                }

                public boolean isDataFlavorSupported(DataFlavor f) {
                    return DataFlavor.javaFileListFlavor.equals(f);
                }

                public Object getTransferData(DataFlavor f) {
                    return Arrays.asList(b);
                }
            };
            // Calls the window's drop target directly with a synthetic copy drop at the origin, on
            // the event thread, with no real drag.
            SwingUtilities.invokeAndWait(() -> w.getDropTarget().drop(new DropTargetDropEvent(w.getDropTarget().getDropTargetContext(),
                    new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                @Override
                public Transferable getTransferable() {
                    return files;
                }

                // acceptDrop and dropComplete do nothing here, so the handler's calls to them
                // never reach a drop target context that has no native drag behind it.
                @Override
                public void acceptDrop(int action) {
                }

                @Override
                public void dropComplete(boolean success) {
                }
            }));
            assertEquals(Arrays.asList(a.getPath(), b.getPath()), TissueAnalyzer.imgList.getFullList());
        } finally {
            WindowFixture.dispose(w);
        }
    }

    @Test
    public void renamingAnImageRenamesItsResultFolder() throws Exception {
        // The selection lands on index 0, so the rename acts on a.tif.
        final TissueAnalyzer w = WindowFixture.window(new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath())));
        try {
            SwingUtilities.invokeLater(() -> new FileRenameAction(w, "Rename").actionPerformed(null));
            JDialog d = dialog();
            final JTextField name = find(d, JTextField.class, null);
            // The OK button is found by the look and feel's own OK text, so the lookup does not
            // depend on the locale.
            final AbstractButton ok = find(d, AbstractButton.class, UIManager.getString("OptionPane.okButtonText"));
            SwingUtilities.invokeAndWait(() -> {
                name.setText("c.tif");
                ok.doClick();
            });
            flush();
            // Renaming a.tif to c.tif must move both the image and its result folder, from a to c.
            assertTrue(new File(tmp.getRoot(), "c.tif").exists());
            assertTrue(new File(tmp.getRoot(), "c/handCorrection.tif").exists());
            assertFalse(a.exists());
            assertFalse(new File(tmp.getRoot(), "a").exists());
            // The renamed path replaces the first entry in place instead of being added.
            assertEquals(new File(tmp.getRoot(), "c.tif").getPath(), TissueAnalyzer.imgList.getFullList().get(0));
        } finally {
            WindowFixture.dispose(w);
        }
    }

    /**
     * The first empty task waits for every event queued before it; the second waits for events
     * that those events queued in turn.
     */
    static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Waits for the dialog the window opens (file chooser, option pane). */
    static JDialog dialog() throws Exception {
        // Polls 200 times at 50 ms, about ten seconds, and returns the first showing JDialog in
        // Window.getWindows() order.
        for (int i = 0; i < 200; i++) {
            for (Window win : Window.getWindows()) {
                if (win instanceof JDialog && win.isShowing()) return (JDialog) win;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog opened");
    }

    /** The first component of the type (with this text, if given) in the container. */
    static <T> T find(Container c, Class<T> type, String text) {
        // Depth-first over the child components; the first match in that order wins, and null
        // comes back when nothing matches.
        for (Component k : c.getComponents()) {
            // A non-null text casts the match to AbstractButton, so text may only be given for
            // button types.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
