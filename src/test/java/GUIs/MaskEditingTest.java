/*
 * Drives the mask editing actions of the window on two 30x20 frames and reads back the saved files
 * or the viewer's mask. Mouse clicks are dispatched to the static viewer TissueAnalyzer.IP at
 * image coordinates scaled by its zoom. Actions are constructed and run directly, or buttons are
 * found in the content pane by their text and clicked. The viewer is shared static state, so a
 * test that changes its zoom or translation restores them.
 */
package GUIs;

import static GUIs.ViewerTest.dialog;
import static GUIs.ViewerTest.find;
import static GUIs.ViewerTest.flush;
import static GUIs.WindowFixture.image;
import static GUIs.WindowFixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Commons.ImageLoader;
import Dialogs.ImagePane;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Hand correction of the current mask and fixing of tracked cells, through the window's own actions. */
public class MaskEditingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The window is built before each test and disposed after it; it stays null when the display
     * check skips the test.
     */
    private TissueAnalyzer w;

    /**
     * Two frames a and b; a's mask is TissueAnalyzerTest's (a bond at x=15, a 12-pixel cell at the
     * top right). Their tracked cells are 0x336699 left and 0x996633 right of x=15, except that b
     * has a 0x123456 cell beyond x=24.
     */
    @Before
    public void twoFrames() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ArrayList<String> list = new ArrayList<String>();
        for (String f : new String[]{"a", "b"}) {
            save(image(30, 20, 0x404040), new File(tmp.getRoot(), f + ".tif"));
            save(TissueAnalyzerTest.maskWithSmallCell(), new File(tmp.getRoot(), f + "/handCorrection.tif"));
            // The tracked image keeps a white 1-pixel frame and a white column at x=15; every
            // other pixel gets a cell colour.
            BufferedImage t = image(30, 20, 0xFFFFFF);
            for (int x = 1; x < 29; x++)
                for (int y = 1; y < 19; y++)
                    if (x != 15) t.setRGB(x, y, x < 15 ? 0x336699 : x > 24 && f.equals("b") ? 0x123456 : 0x996633);
            save(t, new File(tmp.getRoot(), f + "/tracked_cells_resized.tif"));
            list.add(new File(tmp.getRoot(), f + ".tif").getPath());
        }
        w = WindowFixture.window(list);
    }

    @After
    public void close() throws Exception {
        if (w != null) WindowFixture.dispose(w);
    }

    private BufferedImage saved(String file) {
        // Saved files are read from disk, so the tests check what the actions wrote and not only
        // what the viewer holds.
        return new ImageLoader().load(new File(tmp.getRoot(), file).getPath());
    }

    @Test
    public void aBondBetweenTheLastTwoClicksSplitsTheCellAndIsSaved() throws Exception {
        // The last two clicks give the ends of the new bond: the top and the bottom row at x=7,
        // which lies in the left cell.
        click(7, 0);
        click(7, 19);
        new WatershedLineAction(w, "line").actionPerformed(null);
        new SaveWatershedMaskAction(w, "save").actionPerformed(null);
        flush();
        // Every row of x=7 is white after saving, while (3,10) to the left stays black, so the
        // left cell is cut in two.
        for (int y = 0; y < 20; y++) assertEquals(0xFFFFFF, saved("a/handCorrection.tif").getRGB(7, y) & 0xFFFFFF);
        assertEquals(0, saved("a/handCorrection.tif").getRGB(3, 10) & 0xFFFFFF);
    }

    /** A left click on the viewer at this pixel of the image. */
    private static void click(final int x, final int y) throws Exception {
        final ImagePane ip = TissueAnalyzer.IP;
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // Image coordinates become screen coordinates through zoom_factor; at zoom 2,
                // pixel (7,19) is sent at (14,38). Press, release and click are sent in the order
                // a real click produces.
                ip.dispatchEvent(new MouseEvent(ip, id, 0, 0, (int) (x * ImagePane.zoom_factor), (int) (y * ImagePane.zoom_factor), 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test
    public void cellsUnderTheSizeAreRemovedBeforeSaving() throws Exception {
        // The size 20 is above the 12 pixels of the top-right cell, so that cell falls under the
        // limit.
        smallCellSize(20);
        new ApplyAndSaveAction(w, "apply and save").actionPerformed(null);
        flush();
        // (18,4), white in the mask before the action, is black in the saved file, while the bond
        // pixel (15,10) stays white.
        assertEquals(0, saved("a/handCorrection.tif").getRGB(18, 4) & 0xFFFFFF);
        assertEquals(0xFFFFFF, saved("a/handCorrection.tif").getRGB(15, 10) & 0xFFFFFF);
    }

    /** Sets the size under which cells are removed, in the spinner beside the button. */
    private void smallCellSize(final int size) throws Exception {
        // The spinner is looked for in the same container as the button.
        final JButton remove = find(w.getContentPane(), JButton.class, "Remove cells under");
        SwingUtilities.invokeAndWait(() -> find(remove.getParent(), JSpinner.class, null).setValue(size));
    }

    @Test
    public void undoBringsBackTheMaskBeforeTheLastEdit() throws Exception {
        smallCellSize(20);
        new ApplySmallCellRemoverAction(w, "remove").actionPerformed(null);
        flush();
        // The check reads the viewer's mask in memory, not a file.
        assertEquals(0, TissueAnalyzer.IP.getMask().getRGB(18, 4));
        new UndoAction(w, "undo").actionPerformed(null);
        flush();
        // After undo, (18,4) is white again.
        assertEquals(0xFFFFFF, TissueAnalyzer.IP.getMask().getRGB(18, 4));
    }

    @Test
    public void aSearchedColourJumpsToTheFrameThatHoldsIt() throws Exception {
        // #123456 exists only in frame b, so the message names frame 2, and the list selection
        // moves to index 1 (zero-based).
        assertTrue(search("#123456").startsWith("Frame#: 2 "));
        assertEquals(1, TissueAnalyzer.imgList.getSelectedListIndex());
        // An unknown colour leaves the selection where the previous search put it.
        assertEquals("Not Found/Not Valid", search("#654321"));
        assertEquals(1, TissueAnalyzer.imgList.getSelectedListIndex());
    }

    /** Types the colour and presses Search; returns the message shown, once the search has ended. */
    private String search(final String colour) throws Exception {
        final JButton button = find(w.getContentPane(), JButton.class, "Search");
        final JTextField field = find(button.getParent(), JTextField.class, null);
        SwingUtilities.invokeAndWait(() -> {
            field.setText(colour);
            button.doClick();
        });
        JDialog d = dialog();
        // The message is read from the option pane of the shown dialog, and the dialog is then
        // disposed so the search can end.
        String message = String.valueOf(find(d, JOptionPane.class, null).getMessage());
        SwingUtilities.invokeAndWait(() -> d.dispose());
        // The loop waits at most 100 * 50 ms = 5 s for w.pr to become null before returning.
        for (int i = 0; i < 100 && w.pr != null; i++) Thread.sleep(50);
        flush();
        return message;
    }

    @Test
    public void aRecolouredCellKeepsItsNewColourInLaterFrames() throws Exception {
        // (20,10) lies in the right cell, coloured 0x996633 in both frames, since 15 < 20 <= 24.
        TissueAnalyzer.IP.clickPoint = new Point(20, 10);
        w.color_picker_color = new Color(0x0A0B0C);
        SwingUtilities.invokeAndWait(() -> find(w.getContentPane(), JButton.class, "Recolour it in this and later frames").doClick());
        flush();
        assertEquals(0x0A0B0C, saved("a/tracked_cells_resized.tif").getRGB(20, 10) & 0xFFFFFF);
        assertEquals(0x0A0B0C, saved("b/tracked_cells_resized.tif").getRGB(20, 10) & 0xFFFFFF);
        // Only the cell under the click changes in the later frame; b's left cell keeps 0x336699.
        assertEquals(0x336699, saved("b/tracked_cells_resized.tif").getRGB(5, 10) & 0xFFFFFF);
    }

    /**
     * On a viewer zoomed 2x and shifted by (5,3), image pixel (x,y) is on screen at ((x+5)*2, (y+3)*2):
     * there the glass overlay of (25,15), and the cursor ring and the stroke of a press on (7,10) are drawn.
     */
    @Test
    public void glassCursorAndStrokeSitUnderTheMouseOnAZoomedShiftedViewer() throws Exception {
        final ImagePane ip = TissueAnalyzer.IP;
        // The capture is 70x46 = (30+5)*2 by (20+3)*2 pixels, so it covers the whole zoomed,
        // shifted image.
        final BufferedImage glass = image(30, 20, 0), pane = new BufferedImage(70, 46, BufferedImage.TYPE_INT_ARGB);
        final BufferedImage strokes = new BufferedImage(70, 46, BufferedImage.TYPE_INT_ARGB);
        glass.setRGB(25, 15, 0x00FF00);
        try {
            SwingUtilities.invokeAndWait(() -> {
                ip.setZoom(2);
                ip.translate(5, 3);
                ip.setGlassPane(glass);
                // The screen point (24,26) is the image pixel (24/2-5, 26/2-3) = (7,10).
                MouseEvent at = new MouseEvent(ip, MouseEvent.MOUSE_MOVED, 0, 0, 24, 26, 0, false);
                ip.mouseEntered(at);
                ip.mouseMoved(at);
                Graphics2D g = pane.createGraphics();
                ip.paint(g);
                g.dispose();
                ip.mousePressed(new MouseEvent(ip, MouseEvent.MOUSE_PRESSED, 0, 0, 24, 26, 1, false, MouseEvent.BUTTON1));
                g = strokes.createGraphics();
                // The mask pane is painted on its own after the press, so the stroke is checked
                // apart from the rest of the viewer.
                ip.maskPane.paint(g);
                g.dispose();
            });
        } finally {
            // Zoom and translation are restored even if painting fails, because IP is static and
            // used by later tests.
            SwingUtilities.invokeAndWait(() -> {
                ip.setZoom(1);
                ip.reset_translation();
            });
        }
        // (60,36) = ((25+5)*2, (15+3)*2), the screen position of the green glass pixel.
        Color c = new Color(pane.getRGB(60, 36));
        assertTrue(c.toString(), c.getGreen() > c.getRed() + 40);
        // the ring, in the mask colour, is centred on the mouse
        int x0 = 70, x1 = -1, y0 = 46, y1 = -1;
        for (int x = 0; x < 70; x++)
            for (int y = 0; y < 46; y++)
                if (pane.getRGB(x, y) == ip.leftClickColor.getRGB()) {
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
        // The centre of the ring's bounding box, (x0+x1)/2 and (y0+y1)/2, must lie within one
        // pixel of the mouse at (24,26).
        assertTrue(x0 + "-" + x1 + ", " + y0 + "-" + y1, Math.abs(x0 + x1 - 48) <= 2 && Math.abs(y0 + y1 - 52) <= 2);
        // A non-zero alpha under the mouse shows that the press drew a stroke there.
        assertTrue((strokes.getRGB(24, 26) >>> 24) > 0);
    }
}
