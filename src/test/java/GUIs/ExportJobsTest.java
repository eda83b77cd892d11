/*
 * Runs the export jobs of the window by their button names and checks the files they write and
 * ImageJ's ROI Manager. Each test builds a TissueAnalyzer window over images in a temporary
 * folder, and keeps every output in a folder named after the image. The jobs covered are ROIs from
 * a mask, the two-way ROI exchange with the ROI Manager, merging ROI files, the listing of ROI
 * colours, the ROI-coded image, the AVI movie, the SVG composite and the CSV export of TA.db.
 * Tests that open ImageJ windows are skipped when no display is present.
 */
package GUIs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Commons.ImageLoader;
import Commons.ImageSaver;
import DB.MySQLDatabseHandler;
import Dialogs.ImagePane;
import MyShapes.MyPolygon2D;
import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import javax.swing.SwingUtilities;
import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ExportJobsTest {

    /**
     * Each test gets a fresh folder that JUnit deletes afterwards. Every image, ROI file, database
     * and output of the test lives under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 20x20 list image NAME.tif of the given grey; returns its path. */
    private String image(String name, int value) {
        // The folder NAME beside NAME.tif is made as well, because the jobs read and write that
        // image's files there, such as a/mask.tif, a/ROIs_100.roi and a/coded_by_rois.tif.
        File f = new File(tmp.getRoot(), name + ".tif");
        WindowFixture.save(WindowFixture.image(20, 20, value), f);
        new File(tmp.getRoot(), name).mkdirs();
        return f.getPath();
    }

    /** A ROI file of rectangles drawn in the given colour. */
    private void rois(String file, int color, Rectangle... rects) {
        // One MyPolygon2D.Double is made per rectangle, each with the given draw colour. The list
        // is saved as a single serialised object, the form that loadRois and the jobs read back.
        ArrayList list = new ArrayList();
        for (Rectangle r : rects) {
            MyPolygon2D.Double p = new MyPolygon2D.Double(r);
            p.setDrawColor(color);
            list.add(p);
        }
        ImageSaver.saveObject(list, new File(tmp.getRoot(), file).getPath());
    }

    private ArrayList loadRois(String file) {
        return (ArrayList) new ImageLoader().loadObject(new File(tmp.getRoot(), file).getPath());
    }

    /** ImageJ's ROI Manager, emptied. */
    private static RoiManager roiManager() throws Exception {
        // A one-element array is used because the lambda may assign into it but not into a local
        // variable. invokeAndWait blocks until the event thread has fetched and reset the manager,
        // so rm[0] is set when it is returned.
        final RoiManager[] rm = new RoiManager[1];
        SwingUtilities.invokeAndWait(() -> {
            rm[0] = RoiManager.getRoiManager();
            rm[0].reset();
        });
        return rm[0];
    }

    @Test
    public void aMaskOfTwoBlobsGivesTwoPolygonsThatTheRoiManagerReceives() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String a = image("a", 0x303030);
        // The mask holds two 4x4 white squares, at x and y 3..6 and 12..15, kept apart so that
        // they form two separate blobs.
        BufferedImage mask = WindowFixture.image(20, 20, 0);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++) {
                mask.setRGB(3 + x, 3 + y, 0xFFFFFF);
                mask.setRGB(12 + x, 12 + y, 0xFFFFFF);
            }
        WindowFixture.save(mask, new File(tmp.getRoot(), "a/mask.tif"));
        final TissueAnalyzer w = WindowFixture.window(Arrays.asList(a));
        WindowFixture.press(w, "maskToRois");
        // maskToRois writes one polygon per blob into the image's ROIs_100.roi.
        assertEquals(2, loadRois("a/ROIs_100.roi").size());
        final RoiManager rm = roiManager();
        // The listener is called directly with a null event, on the event thread as a menu click
        // would run it.
        SwingUtilities.invokeAndWait(() -> new SendToIjRoiManagerListener(w).actionPerformed(null));
        assertEquals(2, rm.getCount());
        // The first ROI in the manager is the polygon of the upper-left blob.
        assertEquals(new Rectangle(3, 3, 3, 3), rm.getRoisAsArray()[0].getBounds());
        SwingUtilities.invokeAndWait(() -> rm.close());
        WindowFixture.dispose(w);
    }

    @Test
    public void roisOfImageJComeBackToTheViewerAndTheRoiFile() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a", 0)));
        final RoiManager rm = roiManager();
        SwingUtilities.invokeAndWait(() -> {
            // Two rectangles are put into the manager, and the import runs in the same
            // event-thread block, before the manager is closed.
            rm.addRoi(new Roi(2, 3, 5, 4));
            rm.addRoi(new Roi(10, 10, 3, 3));
            new ImportRoiFromImageJListener(w).actionPerformed(null);
            rm.close();
        });
        // ImagePane.ROIS is static, so the imported ROIs are read from shared viewer state rather
        // than from the window object.
        assertEquals(2, ImagePane.ROIS.rois.size());
        assertTrue(ImagePane.ROIS.isVisible());
        ArrayList saved = loadRois("a/ROIs_100.roi");
        assertEquals(2, saved.size());
        // The saved order follows the manager's order, and the first polygon gives back the same
        // bounds through getIJRoi.
        assertEquals(new Rectangle(2, 3, 5, 4), ((MyPolygon2D.Double) saved.get(0)).getIJRoi().getBounds());
        WindowFixture.dispose(w);
    }

    @Test
    public void mergeConcatenatesTheChosenRoiFiles() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a", 0)));
        rois("a/ROIs_100.roi", 0xFF0000, new Rectangle(1, 1, 3, 3), new Rectangle(8, 8, 3, 3));
        rois("a/ROIs_101.roi", 0x00FF00, new Rectangle(14, 1, 3, 3));
        // Field 0 of the merge job is the name of the output file, and field 2 is the
        // comma-separated list of source files.
        WindowFixture.set(w, "mergeRois", 0, "ROIs_002.roi");
        WindowFixture.set(w, "mergeRois", 2, "ROIs_100.roi,ROIs_101.roi");
        WindowFixture.press(w, "mergeRois");
        ArrayList merged = loadRois("a/ROIs_002.roi");
        // Two polygons from ROIs_100 and one from ROIs_101 make 3. They are concatenated in the
        // listed order, so index 2 is the single green polygon, which keeps its colour.
        assertEquals(3, merged.size());
        assertEquals(0x00FF00, ((MyPolygon2D.Double) merged.get(2)).getDrawColor());
        WindowFixture.dispose(w);
    }

    @Test
    public void theColoursOfTheRoisAreShown() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a", 0), image("b", 0)));
        rois("a/ROIs_000.roi", 0xFF0000, new Rectangle(1, 1, 3, 3), new Rectangle(8, 8, 3, 3));
        rois("b/ROIs_000.roi", 0x0000FF, new Rectangle(1, 1, 3, 3));
        String shown = WindowFixture.pressAndRead(w, "roiColours");
        // The report counts the colours over the files of that name in all listed images: red in a
        // (two polygons, one colour) and blue in b make 2.
        assertTrue(shown, shown.contains("2 colours in ROIs_000.roi:") && shown.contains("#FF0000") && shown.contains("#0000FF"));
        WindowFixture.dispose(w);
    }

    @Test
    public void theImageIsCodedByTheColoursOfItsRois() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a", 0x101010)));
        rois("a/ROIs_100.roi", 0x430ee9, new Rectangle(2, 2, 6, 6));
        WindowFixture.press(w, "roiCodedImage");
        BufferedImage coded = new ImageLoader().load(new File(tmp.getRoot(), "a/coded_by_rois.tif").getPath());
        // The low 24 bits are compared so that alpha is ignored. The pixel (5,5) inside the ROI
        // reads 0x303030 and the pixel (15,15) outside reads 0.
        assertEquals(0x303030, coded.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0, coded.getRGB(15, 15) & 0xFFFFFF);
        WindowFixture.dispose(w);
    }

    @Test
    public void twoFramesGiveAnAviOfTwoFrames() throws Exception {
        File a = new File(tmp.getRoot(), "a.tif"), b = new File(tmp.getRoot(), "b.tif");
        WindowFixture.save(WindowFixture.image(6, 5, 0x102030), a);
        WindowFixture.save(WindowFixture.image(6, 5, 0x405060), b);
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(a.getPath(), b.getPath()));
        WindowFixture.press(w, "movie");
        File avi = new File(tmp.getRoot(), "handCorrection.avi");
        // The expected length grows by 8 + 3*8*8 = 200 bytes for each of the two frames, so the
        // sum is 4096 + 400 + 8 + 32 = 4536 bytes.
        assertEquals(4096 + 2 * (8 + 3 * 8 * 8) + 8 + 16 * 2, avi.length());
        ImagePlus movie = IJ.openImage(avi.getPath());
        assertEquals(2, movie.getStackSize());
        // The second slice carries b.tif's colour, so the frames keep the list order.
        assertEquals(0x405060, movie.getStack().getProcessor(2).getPixel(4, 4) & 0xFFFFFF);
        // centred on tracked cells that are not there, no movie is made, and the earlier one is not taken for it
        WindowFixture.set(w, "movie", 1, true);
        String said = WindowFixture.pressAndRead(w, "movie");
        assertTrue(said, said.contains("No movie was written"));
        WindowFixture.dispose(w);
    }

    @Test
    public void theCompositeIsAnSvgHoldingTheImage() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a", 0x404040)));
        BufferedImage mask = WindowFixture.image(20, 20, 0);
        for (int y = 0; y < 20; y++) mask.setRGB(10, y, 0xFFFFFF);
        WindowFixture.save(mask, new File(tmp.getRoot(), "a/handCorrection.tif"));
        WindowFixture.press(w, "composite");
        File svg = new File(tmp.getRoot(), "a/composite.svg");
        Document doc = new SAXSVGDocumentFactory(null).createDocument(svg.toURI().toString());
        assertEquals("svg", doc.getDocumentElement().getLocalName());
        assertEquals("20", doc.getDocumentElement().getAttribute("width"));
        assertTrue(doc.getElementsByTagNameNS("http://www.w3.org/2000/svg", "image").getLength() >= 1);
        WindowFixture.dispose(w);
    }

    @Test
    public void theCellsTableOfTADbBecomesACsvOfItsRows() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a", 0)));
        LinkedHashMap<String, Integer> cols = new LinkedHashMap<String, Integer>();
        cols.put("local_id_cells", 0);
        cols.put("area_cells", 0);
        ArrayList rows = new ArrayList();
        for (int i = 1; i <= 3; i++) rows.add(new ArrayList<Integer>(Arrays.asList(i, 10 * i)));
        MySQLDatabseHandler db = new MySQLDatabseHandler(tmp.getRoot() + "/a/TA.db");
        db.arrayListObjects2SQLWithType2("cells", rows, cols);
        db.arrayListObjects2SQLWithType2("bonds", new ArrayList(rows.subList(0, 2)), cols);
        db.closeDb();
        WindowFixture.save(WindowFixture.image(20, 20, 0xFFFFFF), new File(tmp.getRoot(), "a/handCorrection.tif"));
        WindowFixture.press(w, "tablesToCsv");
        File out = new File(tmp.getRoot(), "csv/a");
        assertEquals(Arrays.asList("local_id_cells,area_cells", "1,10", "2,20", "3,30"), Files.readAllLines(new File(out, "cells.csv").toPath()));
        assertEquals(3, Files.readAllLines(new File(out, "bonds.csv").toPath()).size());
        assertTrue(new File(out, "handCorrection.tif").exists());
        WindowFixture.dispose(w);
    }

    /** The little-endian int at offset o of the file. */
    private static int int32(byte[] d, int o) {
        // Each byte is masked with 255 before shifting, because Java bytes are signed and 0xFF
        // would otherwise widen to -1 and set every higher bit. For example, the bytes 10 00 00 00
        // give 16, and 00 01 00 00 give 256.
        return (d[o] & 255) | (d[o + 1] & 255) << 8 | (d[o + 2] & 255) << 16 | (d[o + 3] & 255) << 24;
    }

    @Test
    public void aMovieOf640x480FramesAt25FpsHasItsSizesRateAndMark() throws Exception {
        File a = new File(tmp.getRoot(), "a.tif"), b = new File(tmp.getRoot(), "b.tif");
        WindowFixture.save(WindowFixture.image(640, 480, 0x102030), a);
        WindowFixture.save(WindowFixture.image(640, 480, 0x405060), b);
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(a.getPath(), b.getPath()));
        // Field 5 of the movie job is set to 25, the frame rate named in the test.
        WindowFixture.set(w, "movie", 5, 25);
        WindowFixture.press(w, "movie");
        File avi = new File(tmp.getRoot(), "handCorrection.avi");
        byte[] d = Files.readAllBytes(avi.toPath());
        // The word at offset 4 must equal the file length minus the 8 bytes taken by the tag and
        // that word.
        assertEquals("RIFF size", d.length - 8, int32(d, 4));
        // 640 * 480 * 3 * 25 = 23,040,000 is expected in the word at offset 36.
        assertEquals("max bytes per second", 640 * 480 * 3 * 25, int32(d, 36));
        assertEquals("BIP", new String(d, 220, 3, "US-ASCII"));
        assertEquals("JUNK", new String(d, 236, 4, "US-ASCII"));
        // the mark lets the frame rate be changed afterwards
        new Tools.AviMovieWriter().patchFrameRate(avi.getPath(), 10);
        // After the rate is patched to 10, the int at offset 132 reads 1000.
        assertEquals(1000, int32(Files.readAllBytes(avi.toPath()), 132));
        WindowFixture.dispose(w);
    }

    @Test
    public void aRoiInAColourWithoutCodeIsCodedAsElsewhere() throws Exception {
        TissueAnalyzer w = WindowFixture.window(Arrays.asList(image("a", 0x101010)));
        // With field 2 set to 2, a ROI in 0x123456 makes both the pixel inside (5,5) and the pixel
        // outside (15,15) read 0x202020. The ROI's area is therefore coded the same as the rest of
        // the image.
        rois("a/ROIs_100.roi", 0x123456, new Rectangle(2, 2, 6, 6));
        WindowFixture.set(w, "roiCodedImage", 2, 2);
        WindowFixture.press(w, "roiCodedImage");
        BufferedImage coded = new ImageLoader().load(new File(tmp.getRoot(), "a/coded_by_rois.tif").getPath());
        assertEquals(0x202020, coded.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0x202020, coded.getRGB(15, 15) & 0xFFFFFF);
        // back to the default, which the window keeps for the next one
        WindowFixture.set(w, "roiCodedImage", 2, 0);
        WindowFixture.dispose(w);
    }
}
