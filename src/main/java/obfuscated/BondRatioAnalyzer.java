package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.Morphology;
import Commons.MyBufferedImage;

import MyShapes.MyLine2D;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Channel ratio analysis along cell bonds.
 *
 * Builds boundary masks from per-channel masks, computes ratio maps,
 * fits linear ratio models and classifies bonds against them.
 */
public class BondRatioAnalyzer extends GenericFunctionTools {

    private final static int RED = 0xFF0000;
    private final static int YELLOW = 0xFFFF00;
    private final static int GREEN = 0x00FF00;
    private final static int GREEN_ALT = 0x00FF00;
    private final static int CYAN = 0x00FFFF;
    private final static int BLUE = 0x0000FF;

    private static final HashMap COLOR_WEIGHTS = new HashMap();

    static {
        // Maps a label colour to its weight, the x value of the linear ratio model. The keys are
        // autoboxed Integers, so lookups must pass an int colour, not a long.
        COLOR_WEIGHTS.put(RED, 1.0);
        COLOR_WEIGHTS.put(YELLOW, 0.75);
        COLOR_WEIGHTS.put(GREEN, 0.5);
        // GREEN_ALT has the same value as GREEN, so this put replaces that entry with the same
        // weight. The map ends up with five entries.
        COLOR_WEIGHTS.put(GREEN_ALT, 0.5);
        COLOR_WEIGHTS.put(CYAN, 0.25);
        COLOR_WEIGHTS.put(BLUE, 0.0);

    }

    /**
     * indexes of the image channel (assuming 3 channels)
     */
    private static final int ONE = 1;
    private static final int ZERO = 0;
    /**
     * bit shift of the red, green or blue channel in a 24 bits integer (byte type image)
     */
    private final static int RED_SHIFT = CommonUtils.getShift(ZERO);
    private final static int GREEN_SHIFT = CommonUtils.getShift(ONE);
    private final static int BLUE_SHIFT = CommonUtils.getShift(2);
    /**
     * bit mask of the red, green or blue channel in a 24 bits integer (byte type image)
     */
    private final static int RED_MASK = CommonUtils.getMask(ZERO);
    private final static int GREEN_MASK = CommonUtils.getMask(ONE);
    private final static int BLUE_MASK = CommonUtils.getMask(2);

    public BondRatioAnalyzer() {
    }

    public BondRatioAnalyzer(Object... callableParameters) {
        setCallableParameters(callableParameters);
    }

    /**
     * no parameter set is handled here yet, falls back to the default behaviour
     */
    @Override
    public Object call() {

        if (callableParameters.length == 5) {
        }

        if (callableParameters.length == 1) {
        }

        return super.call();
    }

    public void processList(ArrayList<String> folderNamesList) {

        Callable[] callableList = new Callable[CommonUtils.nb_of_processors_to_use];

        for (int idx = 0; idx < folderNamesList.size(); idx++) {

            // Integer division: item 1 of 3 reports 33, and 100 is never reported from inside the
            // loop.
            fireProgress(100 * idx / folderNamesList.size());

            // Cancel returns at once, and callables already queued are not passed to
            // finalizeAndGetOutPut.
            if (cancel) {
                return;
            }

            /**
             * here adds the files to the list of files to process
             */

            callableList = addCallableOrExecuteIfFullAndSaveOutput(callableList,
                    new BondRatioAnalyzer(folderNamesList.get(idx)));
        }

        finalizeAndGetOutPut(callableList);
        getCallableOutputs();
    }

    public void prepareNames(ArrayList<String> folderNamesList) {

        Callable[] callableList = new Callable[CommonUtils.nb_of_processors_to_use];

        for (int idx = 0; idx < folderNamesList.size(); idx++) {

            fireProgress(100 * idx / folderNamesList.size());

            if (cancel) {
                return;
            }

            CommonUtils.getName(folderNamesList.get(idx));
        }

        finalize(callableList);
    }

    /**
     * loads the image of the output directory, scans its pixels and saves it back as a tif
     *
     * @param imagePathName path of the original image
     */
    public void scanImage(String imagePathName) {

        try {

            ColorMarkerBase colorMarker = new ColorMarkerBase();

            /**
             * loads the reference image
             */
            String outDirectory = CommonUtils.getName(imagePathName);
            BufferedImage image = new ImageLoader().load(outDirectory + "/...");

            int w = image.getWidth();
            int h = image.getHeight();

            /**
             * scan the image
             */
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {

                    /**
                     * gets the pixel color
                     */
                    int originalColor = image.getRGB(x, y);

                }
            }

            ImageSaver.save(image, outDirectory + "/....tif");

        } catch (Exception e) {

            // Errors are reported through fireError as a stack trace, and nothing is rethrown to
            // the caller.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            pw.close();

            fireError("\nError:\n" + sStackTrace);
        }
    }

    /**
     * same as scanImage for a list of images
     *
     * @param files paths of the original images
     */
    public void scanImages(ArrayList<String> files) {

        // One try covers the whole loop, so an exception on one file stops the remaining files.
        try {

            ColorMarkerBase colorMarker = new ColorMarkerBase();

            for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {

                fireProgress(100 * fileIndex / files.size());

                if (cancel) {
                    return;
                }

                /**
                 * obtains the output directory name
                 */
                String outDirectory = CommonUtils.getName(files.get(fileIndex));

                /**
                 * loads the reference image
                 */
                BufferedImage image = new ImageLoader().load(outDirectory + "/...");

                int w = image.getWidth();
                int h = image.getHeight();

                /**
                 * scan the image
                 */
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {

                        /**
                         * gets the pixel color
                         */
                        int originalColor = image.getRGB(x, y);

                    }
                }

                ImageSaver.save(image, outDirectory + "/....tif");
            }

        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            pw.close();

            fireError("\nError:\n" + sStackTrace);
        }
    }

    /**
     * @param p            the pixel whose 8 neighbours are checked
     * @param dotsBoundary the image to check
     * @return the first white neighbour, or null if there is none
     */
    public Point findWhiteNeighbour(Point p, BufferedImage dotsBoundary) {
        // No bounds check is made: p must lie at least one pixel inside the image, or getRGB
        // throws ArrayIndexOutOfBoundsException.
        final int nbComponents = 8;
        int[] pxComp = new int[nbComponents];
        int x = p.x;
        int y = p.y;

        /**
         * note : the following numbering is consistent with the neighbourOffset function
         * !!   1 0 7   !!
         * !!   2 . 6   !!   . is xy.
         * !!   3 4 5   !!
         */
        pxComp[0] = dotsBoundary.getRGB(x, y - 1);
        pxComp[1] = dotsBoundary.getRGB(x - 1, y - 1);
        pxComp[2] = dotsBoundary.getRGB(x - 1, y);
        pxComp[3] = dotsBoundary.getRGB(x - 1, y + 1);
        pxComp[4] = dotsBoundary.getRGB(x, y + 1);
        pxComp[5] = dotsBoundary.getRGB(x + 1, y + 1);
        pxComp[6] = dotsBoundary.getRGB(x + 1, y);
        pxComp[7] = dotsBoundary.getRGB(x + 1, y - 1);

        int i = 0;
        // The first white neighbour in index order wins, so the pixel above takes precedence over
        // the upper-left one, and so on round the ring.
        for (i = 0; i < pxComp.length; i++) {
            if (pxComp[i] == 0xffffff) {
                //got one
                Point p2 = neighbourOffset(i);
                return new Point(x + p2.x, y + p2.y);
            }
        }
        return null;
    }

    /**
     * return a Point that describes the offset of the 8 way neigbour identified by slice.
     *
     * @param slice a number from 0 to 7 inclusive.
     * @return Point object with x and y coordinates representing the neigbour offset in 2D
     */
    private Point neighbourOffset(int slice) {
        int x = 0;
        int y = 0;
        switch (slice) {
            case 0:
                y = -1;
                break;
            case 1:
                y = -1;
                x = -1;
                break;
            case 2:
                x = -1;
                break;
            case 3:
                y = 1;
                x = -1;
                break;
            case 4:
                y = 1;
                break;
            case 5:
                x = 1;
                y = 1;
                break;
            case 6:
                x = 1;
                break;
            case 7:
                x = 1;
                y = -1;
                break;
            // Any slice outside 0..7 yields (0,0), the pixel itself.
            default:
                break;
        }
        return new Point(x, y);
    }


    public void plotBoundaryArrows(String imagePathName) {
        ColorMarkerBase colorMarker = new ColorMarker();
        BufferedImage dotsBoundary =
                new ImageLoader().load(CommonUtils.getName(imagePathName) + "/boundaryPlotter.tif");

        BufferedImage destImg = new ImageLoader().load(imagePathName);
        Graphics2D g2d = destImg.createGraphics();
        int w = dotsBoundary.getWidth();
        int h = dotsBoundary.getHeight();

        // Border pixels are never used as seeds.
        for (int x = 1; x < w - 1; x++) {
            for (int y = 1; y < h - 1; y++) {
                if (dotsBoundary.getRGB(x, y) != 0xffffff && dotsBoundary.getRGB(x, y) != 0x000000) {
                    /**
                     * finds the region of pixels with this particular color
                     */
                    colorMarker.selectRegion(dotsBoundary, x, y, 0);
                    ArrayList dotsCoords = colorMarker.getRegionPoints();

                    ArrayList boundaryCoords = new ArrayList();
                    // The arrow is lineSpan long and centred on the region centroid: head and tail
                    // lie lineSpan/2 on either side.
                    int lineSpan = 50;

                    /**
                     * goes through all pixels and keeps those touching a white pixel
                     */
                    Point2D.Double dotsCenter = colorMarker.getCentroid();
                    for (int i = 0; i < dotsCoords.size(); i++) {

                        Point p = (Point) dotsCoords.get(i);

                        /**
                         * checks whether or not the current dot is on the boundary or not
                         * (a dot on the image edge has no full ring of neighbours and is not checked)
                         */
                        if (p.x > 0 && p.y > 0 && p.x < w - 1 && p.y < h - 1 && findWhiteNeighbour(p, dotsBoundary) != null) {
                            boundaryCoords.add(p);
                        }
                    }
                    /**
                     * means there are only 2 boundary pixels, so draws a perpendicular arrow.
                     */
                    if (boundaryCoords.size() == 2) {
                        // An arrow is drawn only when the region has exactly two pixels touching
                        // white. Any other count draws nothing.
                        Point2D.Double[] p = new Point2D.Double[2];
                        Point p0 = (Point) boundaryCoords.get(0);
                        Point p1 = (Point) boundaryCoords.get(1);

                        // Rotating the p0 to p1 vector by 90 degrees gives (-vy, vx). Worked:
                        // (3,4) gives (-4,3); its length 5 gives the unit vector (-0.8,0.6), and
                        // the head lands at centre + (-20,15).
                        Point vector = new Point(p1.x - p0.x, p1.y - p0.y);
                        p[0] = new Point2D.Double(-vector.y, vector.x);

                        double length = p[0].distance(new Point2D.Double(0, 0));
                        double SPAN = 10.0;

                        if (length != SPAN) {
                            p[0].x *= SPAN / length;
                            p[0].y *= SPAN / length;
                        }

                        // the scaled vector is replaced by the unit perpendicular vector
                        p[0] = new Point2D.Double(-vector.y, vector.x);
                        // If both boundary points coincide, the zero vector is kept and the head
                        // equals the tail.
                        if (length != 0) {
                            p[0].x /= length;
                            p[0].y /= length;
                        }

                        //translate the unit vector along the point.
                        Point2D.Double pointOfTip = new Point2D.Double(p[0].x, p[0].y);

                        // Only the head is rounded to whole pixels; the tail keeps its fractional
                        // position.
                        Point2D.Double headPt = new Point2D.Double(
                               Math.rint( dotsCenter.x
                                        + (pointOfTip.x / 2.0) * lineSpan),
                               Math.rint( dotsCenter.y
                                        + (pointOfTip.y / 2.0) * lineSpan));

                        Point2D.Double tailPt = new Point2D.Double(
                                 dotsCenter.x
                                        - (pointOfTip.x / 2.0) * lineSpan,
                                 dotsCenter.y
                                        - (pointOfTip.y / 2.0) * lineSpan);

                        MyLine2D.Double arrow = new MyLine2D.Double(tailPt, headPt);
                        arrow.setIsArrow(true);
                        arrow.setStrokeSize(3);
                        arrow.setDrawColor(0xffffff);
                        arrow.setArrowHeadType(0);
                        arrow.setArrowHeadWidth(4.0);
                        arrow.setArrowHeadHeight(6.0);
                        arrow.drawAndFill(g2d);

                    }
                }
            }
        }
        g2d.dispose();
        ImageSaver.popJ(new BufferedImage[]{destImg});
    }


    public BufferedImage intersectRedMasks(String imagePath, int channel1, int channel2) {

        /**
         * loads the image
         */
        String outDirectory = CommonUtils.getName(imagePath);
        BufferedImage original = new ImageLoader().load(outDirectory + "/" + CommonUtils.getChannelName(channel1));//gets the reference images.

        BufferedImage originalChannel2 = new ImageLoader().load(outDirectory + "/" + CommonUtils.getChannelName(channel2));//gets the reference images.
        BufferedImage maskedOriginalC1 = new ChannelImageMaker().makeChannelMask(imagePath, channel1);
        BufferedImage maskedOriginalC2 = new ChannelImageMaker().makeChannelMask(imagePath, channel2);

        // The size comes from the channel1 image, so both channel masks must be at least this
        // large.
        int w = original.getWidth();
        int h = original.getHeight();

        BufferedImage combinedMaskImg = new MyBufferedImage(w, h, 1);

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pxVal1 = maskedOriginalC1.getRGB(i, j);
                int pxVal2 = maskedOriginalC2.getRGB(i, j);
                /**
                 * so that combined image has pixels that fall on the red channels
                 * on both images
                 */
                if ((pxVal1 == RED) &&
                        (pxVal1 == pxVal2)) {
                    // A pixel is kept only where both channel masks hold exactly RED.
                    combinedMaskImg.setRGB(i, j, 0xffffff);
                }
            }
        }
        return combinedMaskImg;
    }

    /**
     * produces a full color mask.
     *
     * @param imagePath
     * @param channel1
     * @param channel2
     * @param channel3
     * @return red, green and blue where the boundary mask of the respective channel is set
     */
    public BufferedImage buildColorMask(String imagePath, int channel1, int channel2, int channel3) {

        // Each call reloads boundaryPlotter.tif and splits the cells again, so this costs three
        // full passes.
        BufferedImage mask1 = buildBoundaryMask(imagePath, channel1, 0);
        BufferedImage mask2 = buildBoundaryMask(imagePath, channel2, 0);
        BufferedImage mask3 = buildBoundaryMask(imagePath, channel3, 0);

        int w = mask3.getWidth();
        int h = mask3.getHeight();

        BufferedImage combinedMaskImg = new MyBufferedImage(w, h, 1);

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pxVal1 = mask1.getRGB(i, j);
                int pxVal2 = mask2.getRGB(i, j);
                int pxVal3 = mask3.getRGB(i, j);

                /**
                 * later masks overwrite earlier ones
                 */
                if (pxVal1 != 0) {
                    // Channel3 has the highest priority: a pixel set in both mask1 and mask3 ends
                    // up BLUE.
                    combinedMaskImg.setRGB(i, j, RED);
                }
                if (pxVal2 != 0) {
                    combinedMaskImg.setRGB(i, j, GREEN);
                }
                if (pxVal3 != 0) {
                    combinedMaskImg.setRGB(i, j, BLUE);
                }
            }
        }

        return combinedMaskImg;
    }

    /**
     * produces a full color mask.
     *
     * @param imagePath
     * @param channel1
     * @param channel2
     * @param channel3
     * @return the pairwise intersections, overlaid by the color mask
     */
    public BufferedImage buildCombinedMask(String imagePath, int channel1, int channel2, int channel3) {

        // mask1 pairs channel1 with channel3 (GREEN below), mask2 pairs channel2 with channel3
        // (CYAN), and mask3 pairs channel1 with channel2 (YELLOW).
        BufferedImage mask1 = intersectRedMasks(imagePath, channel1, channel3);
        BufferedImage mask2 = intersectRedMasks(imagePath, channel2, channel3);
        BufferedImage mask3 = intersectRedMasks(imagePath, channel1, channel2);

        int w = mask1.getWidth();
        int h = mask1.getHeight();

        BufferedImage combinedMaskImg = new MyBufferedImage(w, h, 1);

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pxVal1 = mask1.getRGB(i, j);
                int pxVal2 = mask2.getRGB(i, j);
                int pxVal3 = mask3.getRGB(i, j);

                /**
                 * one color per pair of channels, later pairs overwrite earlier ones
                 */
                if (pxVal1 != 0) {
                    combinedMaskImg.setRGB(i, j, GREEN);
                }
                if (pxVal2 != 0) {
                    combinedMaskImg.setRGB(i, j, CYAN);
                }
                if (pxVal3 != 0) {
                    combinedMaskImg.setRGB(i, j, YELLOW);
                }
            }
        }

        // This pass runs after the pair colours, so any pixel set in a single-channel boundary
        // mask shows RED, GREEN or BLUE instead. GREEN can come from either the channel2 boundary
        // or the channel1/channel3 pair, and the two cannot be told apart afterwards.
        // COLOR_WEIGHTS gives both 0.5.
        BufferedImage boundaryMask = buildColorMask(imagePath, channel1, channel2, channel3);

        //now use the color mask to add whatever color the
        //mask has.

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pxVal = boundaryMask.getRGB(i, j);

                if (pxVal != 0) {
                    combinedMaskImg.setRGB(i, j, pxVal);
                }
            }
        }


        return combinedMaskImg;
    }

    /**
     * erode at the end.
     *
     * @param img
     * @param combinedMaskImg
     * @param erosionCount
     * @return
     */
    public BufferedImage maskAndErode(BufferedImage img, BufferedImage combinedMaskImg,
                               int erosionCount) {

        int w = img.getWidth();
        int h = img.getHeight();

        /**
         * clears portions outside the mask
         */
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pxVal = combinedMaskImg.getRGB(i, j);
                if (pxVal == 0) {
                    // img is modified in place before erosion, so the caller's image loses every
                    // pixel outside the mask. The mask must be at least as large as img.
                    img.setRGB(i, j, 0);
                }
            }
        }

        if (erosionCount > 0) { //if 0, nothing to do.
            for (int er = 0; er < erosionCount; er++) {
                img = Morphology.erode(img);
            }
        }
        return img;
    }

    /**
     * builds a mask of the boundary, can separate edge masks
     *
     * @param imagePath
     * @param intersectingChannel
     * @param erodeCount number of erosions applied to the result
     * @return
     */
    public BufferedImage buildBoundaryMask(String imagePath, int intersectingChannel, int erodeCount) {

        String outDirectory = CommonUtils.getName(imagePath);
        // Pixels are cleared in this freshly loaded copy. Nothing is written back to
        // boundaryPlotter.tif here.
        BufferedImage dotsBoundary =
                new ImageLoader().load(outDirectory + "/boundaryPlotter.tif");

        ColorMarker colorMarker = new ColorMarker();

        CellImageSplitter splitter = new CellImageSplitter();
        BufferedImage[] cellAndMarkedCell = splitter.split(imagePath, colorMarker, intersectingChannel);

        int w = dotsBoundary.getWidth();
        int h = dotsBoundary.getHeight();

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // Both split images must be at least as large as boundaryPlotter.tif, since its
                // size bounds the loop.
                int pxVal = cellAndMarkedCell[1].getRGB(i, j);
                int pxVal2 = cellAndMarkedCell[0].getRGB(i, j);
                //if it's 0, or its inside another cell, them dismiss it.
                if (pxVal == 0 || pxVal2 != 0) {
                    dotsBoundary.setRGB(i, j, 0);
                }
            }
        }

        if (erodeCount > 0) {
            for (int er = 0; er < erodeCount; er++) {
                dotsBoundary = Morphology.erode(dotsBoundary);
            }
        }

        return dotsBoundary;
    }

    /**
     * prints the average ratio of channel 0 over channel 1 on the colored pixels of the boundary mask
     * (iA and iB are not used)
     *
     * @param img          the intensity image
     * @param boundaryMask the mask of the bonds
     * @param iA
     * @param iB
     * @param mode         1 to average over whole regions, else per pixel
     */
    public void printAverageRatio(BufferedImage img, BufferedImage boundaryMask, int iA, int iB, int mode) {

        ColorMarker colorMarker = new ColorMarker();

        int w = img.getWidth();
        int h = img.getHeight();

        double sum = 0.0;
        double count = 0.0;

        if (img instanceof MyBufferedImage && ((MyBufferedImage) img).is48Bits()) {

            MyBufferedImage im = (MyBufferedImage) img;

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {

                    int color = boundaryMask.getRGB(x, y);

                    if (color != 0 && color != 0xffffff) {

                        double[] I;
                        switch (mode) {
                            case 1:
                                // In mode 1 every pixel of a region adds the same region ratio, so
                                // larger regions weigh more in the average.
                                colorMarker.selectRegion(boundaryMask, x, y, 0);
                                I = colorMarker.measure(img);
                                I[0] /= I[4];
                                I[1] /= I[4];
                                I[2] /= I[4];
                                break;
                            default:
                                I = getChannels48(x, y, im);
                                break;
                        }

                        double ratio = I[0] / I[1];

                        if (Double.isFinite(ratio)) {
                            sum += ratio;
                            count++;
                        }
                    }
                }
            }

        } else {

            // This only warns: the ratio is still computed from the packed RGB value.
            if (CommonUtils.is16Bits(img)) {
                System.err.println("16bits image no ratio can be computed");
            }

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {

                    int color = boundaryMask.getRGB(x, y);

                    if (color != 0 && color != 0xffffff) {

                        double[] I;
                        switch (mode) {
                            case 1:
                                colorMarker.selectRegion(boundaryMask, x, y, 0);
                                I = colorMarker.measure(img);
                                I[0] /= I[4];
                                I[1] /= I[4];
                                I[2] /= I[4];
                                break;
                            default:
                                I = getChannels(x, y, img);
                                break;
                        }

                        double ratio = I[0] / I[1];

                        if (Double.isFinite(ratio)) {
                            sum += ratio;
                            count++;
                        }
                    }
                }
            }
        }

        // With no coloured pixel of a finite ratio, count stays 0 and sum/count prints NaN.
        System.out.println(sum / count + " " + count);
    }

    /**
     * Computes a pixel-wise ratio map I_A / I_B.
     *
     * @param img the input image, 48 bits images are read channel by channel, others as packed RGB
     * @param iA  the index of the numerator channel
     * @param iB  the index of the denominator channel
     * @return an image where each pixel equals (int) (1000 * I_A / I_B), 0 where the ratio is infinite
     */
    public BufferedImage computeRatioImage(BufferedImage img, int iA, int iB) {

        double scaling = 1000.0;

        int w = img.getWidth();
        int h = img.getHeight();

        BufferedImage ratioMap = new MyBufferedImage(w, h, 1);

        double nFinite = 0.0;
        double nInt = 0.0;

        if (img instanceof MyBufferedImage && ((MyBufferedImage) img).is48Bits()) {

            MyBufferedImage im = (MyBufferedImage) img;

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {

                    double[] I = getChannels48(x, y, im);

                    nInt++;
                    double ratio = scaling * I[iA] / I[iB];

                    // A division by zero gives an infinite ratio, and (int) of +Infinity would be
                    // Integer.MAX_VALUE, so such a ratio is set to 0 instead. 0/0 gives NaN, which
                    // isInfinite does not catch, but (int) NaN is 0 in Java. So 0 in the map
                    // always marks an undefined ratio. Worked: I[iA]=120, I[iB]=80 gives 1000*1.5
                    // = 1500; I[iB]=0 gives 0.
                    if (Double.isInfinite(ratio)) {
                        ratio = 0.0;
                    }

                    ratioMap.setRGB(x, y, (int) ratio);
                }
            }

        } else {

            if (CommonUtils.is16Bits(img)) {
                System.err.println("16bits image no ratio can be computed");
            }

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {

                    double[] I = getChannels(x, y, img);

                    nInt++;
                    double ratio = scaling * I[iA] / I[iB];

                    // Same rule as the 48-bit branch: an infinite or NaN ratio is stored as 0, the
                    // value renderRatioMap ignores.
                    if (Double.isInfinite(ratio)) {
                        ratio = 0.0;
                    }

                    ratioMap.setRGB(x, y, (int) ratio);
                }
            }
        }

        return ratioMap;
    }

    /**
     * displays the raw ratio map
     *
     * @param ratioMap the raw ratio map
     */
    public void renderRatioMap(BufferedImage ratioMap) {

        int minVal, maxVal;

        minVal = Integer.MAX_VALUE;
        maxVal = 0;

        int w = ratioMap.getWidth();
        int h = ratioMap.getHeight();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {

                // Only the low 24 bits are read back. Stored ratios up to 0xFFFFFF survive, which
                // is a ratio of 16777.215 at the 1000 scaling.
                int pxVal = ratioMap.getRGB(x, y) & 0x00ffffff;
                maxVal = (pxVal > maxVal) ? pxVal : maxVal;
                // 0 is left out of the minimum because it marks an undefined ratio. In a map with
                // only zeros, minVal stays Integer.MAX_VALUE and maxVal stays 0.
                minVal = (pxVal != 0 && pxVal < minVal) ? pxVal : minVal;
            }
        }

        System.out.println(minVal + " " + maxVal);

        ArrayList<Integer> ignoredValues = new ArrayList<>();
        // Excluding 0 from quantization matches the no-data value the ratio methods write.
        ignoredValues.add(0);
        ImageSaver.popJ(new BufferedImage[]{new ColorQuantizer().quantize(ratioMap, null, ignoredValues, maxVal, minVal)});
    }

    private double[] getChannels48(int x, int y, MyBufferedImage img) {

        double[] I = new double[3];

        // Bands are requested as 1, 2 and 3 and stored at indices 0, 1 and 2.
        int r = img.getRGB(x, y, 1);
        int g = img.getRGB(x, y, 2);
        int b = img.getRGB(x, y, 3);

        I[0] = r;
        I[1] = g;
        I[2] = b;

        return I;
    }

    private double[] getChannels(int x, int y, BufferedImage img) {

        double[] I = new double[3];

        int rgb = img.getRGB(x, y);

        int r = (rgb >> RED_SHIFT) & RED_MASK;
        int g = (rgb >> GREEN_SHIFT) & GREEN_MASK;
        int b = (rgb >> BLUE_SHIFT) & BLUE_MASK;

        I[0] = r;
        I[1] = g;
        I[2] = b;

        return I;
    }

    private BufferedImage applyMaskAndErode(BufferedImage img, BufferedImage combinedMaskImg, int erosionCount) {

        // A null mask returns img as given and also skips the erosion.
        if (combinedMaskImg == null) {
            return img;
        }

        // The loop runs over the size of the mask, so img must be at least that large.
        int w = combinedMaskImg.getWidth();
        int h = combinedMaskImg.getHeight();

        /**
         * clears portions outside the mask
         */
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pxVal = combinedMaskImg.getRGB(i, j);
                if (pxVal == 0) {
                    img.setRGB(i, j, 0);
                }
            }
        }

        if (erosionCount > 0) { //if 0, nothing to do.
            for (int it = 0; it < erosionCount; it++) {
                img = Morphology.erode(img);
            }
        }

        return img;
    }

    public BufferedImage computeRatioMap(String imagePath, BufferedImage erodedBoundaryMask,
                                         int iA, int iB, boolean regularizedInverseRatio) {

        ColorMarker cm = new ColorMarker();

        /**
         * loads the reference image
         */
        BufferedImage I = new ImageLoader().load(imagePath);

        int w = I.getWidth();
        int h = I.getHeight();

        MyBufferedImage ratioMap = new MyBufferedImage(w, h, 1);

        double scaling = 1000.0;

        double nFinite = 0.0;
        double nTot = 0.0;

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                /**
                 * gets the pixel color
                 */
                int originalColor = erodedBoundaryMask.getRGB(i, j);

                // Black and white pixels are skipped, so only label colours are measured. A region
                // is selected, measured and filled again for each of its pixels, and the value is
                // the same each time.
                if (originalColor == 0x000000) {
                    continue;
                }

                if (originalColor != 0x000000 && originalColor != 0xffffff) {

                    /**
                     * finds the region of pixels with this particular color
                     */
                    cm.selectRegion(erodedBoundaryMask, i, j, 0x000000);

                    /**
                     * measures that region in the reference image
                     */
                    double[] m = cm.measure(I);

                    /**
                     * normalizes by area
                     */
                    m[0] /= m[4];
                    m[1] /= m[4];
                    m[2] /= m[4];

                    /**
                     * computes ratios
                     */
                    double ratio = m[iA] / m[iB];

                    // A zero ratio marks no data, so the inversion below skips it. A NaN ratio
                    // passes through 1/NaN unchanged and (int) turns it into 0 when the region is
                    // filled. Worked: m[iA]=40, m[iB]=80 gives 0.5; inverted it is 2.0 and the
                    // region is painted 2000.
                    if (Double.isInfinite(ratio)) {
                        ratio = 0.0;
                    }

                    if (regularizedInverseRatio && ratio != 0) {
                        ratio = 1.0 / ratio;
                    }

                    /**
                     * paints the region with the scaled ratio
                     */
                    cm.fillRegion(ratioMap, (int) (scaling * ratio));

                    nTot++;
                }
            }
        }

        return ratioMap;
    }

    public LinearRatioModel defaultRatioModel() {

        double[] w = {1.0, 0.5, 0.0};
        double[] R = {1.06, 0.75, 0.26};

        return new LinearRatioModel(w, R);
    }

    public LinearRatioModel fitRatioModel(String imagePath, BufferedImage labeledMask, BufferedImage ratioMap) {

        /**
         * loads the image
         */
        String outDirectory = CommonUtils.getName(imagePath);
        BufferedImage erodedBoundaryMask =
                new ImageLoader().load(outDirectory + "/boundaryPlotter.tif");

        /**
         * sum of ratios (x) and pixel count (y) per label color
         */
        HashMap ratios = new HashMap();

        int w = erodedBoundaryMask.getWidth();
        int h = erodedBoundaryMask.getHeight();

        ColorMarkerBase colorMarker = new ColorMarkerBase();
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {

                /**
                 * gets the pixel color
                 */
                int originalColor = erodedBoundaryMask.getRGB(i, j);

                if (originalColor == 0x000000) {
                    continue;
                }

                if (originalColor != 0x000000 && originalColor != 0xffffff) {
                    /**
                     * finds the region of pixels with this particular color
                     */
                    colorMarker.selectRegion(erodedBoundaryMask, i, j, 0x000000);

                    int color = labeledMask.getRGB(i, j);

                    if (color != 0x000000) {

                        Point2D.Double r;

                        if (ratios.containsKey(color)) {
                            r = (Point2D.Double) ratios.get(color);

                        } else {
                            r = new Point2D.Double();
                        }

                        // The stored value at each labelled pixel is added, so R becomes the mean
                        // per label weighted by pixel count. Worked: two pixels with values 1000
                        // and 1200 give 1100.
                        r.x += ratioMap.getRGB(i, j);
                        r.y++;
                        ratios.put(color, r);
                    }

                }
            }
        }

        // With no labelled pixel, the model receives zero-length arrays.
        ArrayList labels = new ArrayList(ratios.keySet());

        double[] weights = new double[labels.size()];
        double[] R = new double[labels.size()];

        int i = 0;
        for (Object o : labels) {
            int label = (Integer) o;

            // Every label colour must be a key of COLOR_WEIGHTS. For a missing key get returns
            // null, and unboxing it to double throws NullPointerException.
            weights[i] = (Double) COLOR_WEIGHTS.get(label);

            Point2D.Double r = (Point2D.Double) ratios.get(label);
            R[i] = r.x / r.y;
            i++;
        }

        return new LinearRatioModel(weights, R);
    }

    public void classifyBonds(String imagePath, BufferedImage labeledMask, BufferedImage ratioMap, LinearRatioModel model) {

        /**
         * loads the image
         */
        String outDirectory = CommonUtils.getName(imagePath);
        BufferedImage erodedBoundaryMask =
                new ImageLoader().load(outDirectory + "/boundaryPlotter.tif");

        int w = erodedBoundaryMask.getWidth();
        int h = erodedBoundaryMask.getHeight();

        BufferedImage error = new MyBufferedImage(w, h, 1);
        BufferedImage severError = new MyBufferedImage(w, h, 1);

        /**
         * relative deviation from the model below which a pixel is not flagged
         */
        double errorThreshold = 0.25;

        ColorMarkerBase colorMarker = new ColorMarkerBase();
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {

                /**
                 * gets the pixel color
                 */
                int originalColor = erodedBoundaryMask.getRGB(i, j);

                if (originalColor == 0x000000) {
                    continue;
                }

                if (originalColor != 0x000000 && originalColor != 0xffffff) {
                    int color = labeledMask.getRGB(i, j);

                    if (color == 0x000000) {
                        continue;
                    }

                    /**
                     * finds the region of pixels with this particular color
                     */
                    colorMarker.selectRegion(erodedBoundaryMask, i, j, 0x000000);

                    // Same precondition as fitRatioModel: labeledMask may only hold black or
                    // colours that are keys of COLOR_WEIGHTS.
                    double r = model.evaluate((Double) COLOR_WEIGHTS.get(color));
                    double delta = ratioMap.getRGB(i, j) - r;

                    // The deviation is taken relative to the stored map value. Worked: stored 1000
                    // against model 700 gives 300/1000 = 0.3, which is flagged. Stored 1000
                    // against model 1200 gives 0.2, which is skipped. A stored 0 against a nonzero
                    // model gives an infinite quotient, so such a pixel is never skipped here.
                    if (Math.abs(delta / ratioMap.getRGB(i, j)) < errorThreshold) {
                        continue;
                    }

                    // Values above the model fill the region RED in error. Values below fill it
                    // CYAN in severError. A delta of exactly 0 paints nothing.
                    if (delta > 0) {
                        colorMarker.fillRegion(error, RED);
                    } else if (delta < 0) {
                        colorMarker.fillRegion(severError, CYAN);
                    }
                }
            }
        }

        ImageSaver.popJ(new BufferedImage[]{

                new ImageLoader().load(outDirectory + "/boundaryPlotter.tif"),
                error,
                severError,
                labeledMask
        });
    }

    /**
     * main methods to analyze bonds
     *
     * @param imagePath
     * @param sulfation channel used for the reference image and the cell split
     * @param iA        index of the numerator
     * @param iB        index of the denominator
     * @param erodeCount
     */
    public void analyzeBonds(String imagePath, int sulfation, int iA, int iB, int erodeCount) {

        /**
         * loads the image
         */
        BufferedImage I = new ImageLoader().load(imagePath);

        String outDirectory = CommonUtils.getName(imagePath);
        BufferedImage mCI
                = new ImageLoader().load(outDirectory + "/" + CommonUtils.getChannelName(sulfation));//gets the reference images.

        int w = mCI.getWidth();
        int h = mCI.getHeight();

        BufferedImage bondColorMasks = new MyBufferedImage(w, h, 1);

        /**
         * erodes the boundary image
         */
        BufferedImage erodedBoundaryMask =
                new ImageLoader().load(outDirectory + "/boundaryPlotter.tif");

        if (erodeCount > 0) {
            for (int er = 0; er < erodeCount; er++) {
                erodedBoundaryMask = Morphology.erode(erodedBoundaryMask);
            }
        }

        ColorMarker colorMarker = new ColorMarker();

        CellImageSplitter splitter = new CellImageSplitter();
        BufferedImage[] cellAndMarkedCell = splitter.split(imagePath, colorMarker, sulfation);

        BufferedImage mask = CommonUtils.toMask(mCI, 255, 1);

        BufferedImage blurredMask = new ImageDilator().dilate(outDirectory, mask, 1);

        /**
         * marks the cell pixels in red
         */
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pxVal = cellAndMarkedCell[0].getRGB(i, j);
                if (pxVal != 0) {
                    // Cell pixels are recoloured to exactly RED because the interface test in the
                    // region loop below compares against RED. This pass has to finish before that
                    // loop starts.
                    cellAndMarkedCell[0].setRGB(i, j, RED);
                }
            }
        }

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {


                int pxC = blurredMask.getRGB(x, y);
                // Only pixels of value 0x02 in the dilated mask start a region.
                if (pxC == 0x02) {

                    HashSet allBonds = new HashSet();
                    HashMap paBonds = new HashMap();
                    HashMap goodBonds = new HashMap();

                    ArrayList arrPx = colorMarker.collectRegion(blurredMask, x, y, 0xff0000, 0xffffff);

                    /**
                     * pixels of the region that lie on a marked cell
                     */
                    ArrayList interfaces = new ArrayList();

                    /**
                     * moves the pixels lying on a marked cell from the region to the interfaces
                     */
                    for (int i = arrPx.size() - 1; i >= 0; i--) {
                        Point p = (Point) arrPx.get(i);
                        if (cellAndMarkedCell[0].getRGB(p.x, p.y) == RED) {
                            interfaces.add(p);
                            // The loop walks the list backwards so that remove(i) only shifts
                            // elements already visited. A forward walk would skip the element that
                            // follows each removed point.
                            arrPx.remove(i);
                        }
                    }
                    
                    System.out.println("-------------------bond_ratios----------"
                            + x + ";" + y + "---------------");
                    /**
                     * find bonds
                     */
                    for (int i = 0; i < arrPx.size(); i++) {
                        Point p = (Point) arrPx.get(i);

                        int color = erodedBoundaryMask.getRGB(p.x, p.y);

                        if (color != 0x000000 && color != 0xffffff) {

                            /**
                             * each bond is measured only once
                             */
                            if (!allBonds.contains(color)) {
                                /**
                                 * finds the region of pixels with this particular color
                                 */
                                colorMarker.selectRegion(erodedBoundaryMask, p.x, p.y, 0x000000);

                                /**
                                 * measures that region in the image
                                 */
                                double[] m = colorMarker.measure(I);

                                System.out.println(m[iA] / m[4] + "\t"
                                        + m[iB] / m[4]);

                                colorMarker.fillRegion(bondColorMasks, GREEN);
                                // allBonds is created anew for each seed pixel. A bond is
                                // therefore measured once per region, but it can be measured again
                                // from another region.
                                allBonds.add(color);

                                colorMarker.fillRegion(erodedBoundaryMask, color);

                                // Both values are means per pixel, since m[4] is the divisor used
                                // for area throughout.
                                Double[] bValues = {m[iA] / m[4], m[iB] / m[4]};
                                paBonds.put(color, bValues);
                            }
                        }
                    }

                    //regression, then compare interface bonds to the expected values.
                    double[] valuesA = new double[paBonds.size()];
                    // The fit uses only bonds reached from non-interface pixels: x is the iA mean
                    // and y the iB mean of each bond.
                    double[] R = new double[paBonds.size()];

                    ArrayList labelList = new ArrayList(paBonds.keySet());
                    int i = 0;
                    // HashMap key order is arbitrary, but valuesA and R are filled in the same
                    // pass, so each pair stays aligned.
                    for (Object o : labelList) {
                        int label = (Integer) o;
                        Double[] colorValues = (Double[]) paBonds.get(label);

                        valuesA[i] = colorValues[0];
                        R[i] = colorValues[1];
                        i++;
                    }
                    LinearRatioModel fit = new LinearRatioModel(valuesA, R);
                    System.out.println(fit);

                    System.out.println("-------------------interface bonds------------");
                    for (Object o : interfaces) {                        
                        Point p;
                        p = (Point) o;

                        int color = erodedBoundaryMask.getRGB(p.x, p.y);

                        // A colour already measured as an ordinary bond of this region is skipped,
                        // so a bond reaching both interface and non-interface pixels counts only
                        // as ordinary.
                        if (color != 0x000000 && color != 0xffffff && !allBonds.contains(color)) {

                            /**
                             * finds the region of pixels with this particular color
                             */
                            colorMarker.selectRegion(erodedBoundaryMask, p.x, p.y, 0x000000);

                            /**
                             * measures that region in the image, values are divided by the area below
                             */
                            double[] m = colorMarker.measure(I);

                            System.out.println(m[iA] / m[4] + "\t"
                                    + m[iB] / m[4]);

                            colorMarker.fillRegion(bondColorMasks, RED);

                            allBonds.add(color); //for nb of bonds.
                            Double[] bValues = {m[iA] / m[4], m[iB] / m[4]};
                            colorMarker.fillRegion(erodedBoundaryMask, color);
                            goodBonds.put(color, bValues);

                            // fit.invert maps the iB mean of the bond back to the iA mean the
                            // fitted line predicts, and the measured iA mean is compared to it.
                            // Worked with prediction 200: measured 160 gives 0.8 (yellow), 100
                            // gives 0.5 (black), 40 gives 0.2 (cyan). The printed "> 0.5" test is
                            // output only and does not affect the colour.
                            double prediction = fit.invert(m[iB] / m[4]);
                            System.out.println("--> prediction " + prediction + " " + m[iA]
                                    / m[4] + " " + (m[iA] / m[4]) / prediction
                                    + " " + (((m[iA] / m[4]) / prediction) > 0.5));

                            /**
                             * yellow above 75% of the prediction, cyan below 25%, black otherwise.
                             */
                            if (((m[iA] / m[4]) / prediction) > 0.75) {
                                colorMarker.fillRegion(bondColorMasks, YELLOW);
                            } else {
                                if (((m[iA] / m[4]) / prediction) < 0.25) {
                                    colorMarker.fillRegion(bondColorMasks, CYAN);
                                } else {
                                    colorMarker.fillRegion(bondColorMasks, 0x000000);
                                }
                            }
                        }

                    }
                    System.out.println("------------------------------------");

                    /**
                     * gets ratios for the non interface pixels of the region
                     */
                    colorMarker.setRegion(arrPx);
                    // arrPx holds only non-interface pixels here, because the interface points
                    // were removed from it above.
                    double[] mNonInterface = colorMarker.measure(I);

                    double ratio1 = mNonInterface[iA] / mNonInterface[4];
                    double ratio2 = mNonInterface[iB] / mNonInterface[4];
                    double ratios = ratio1 / ratio2;

                    /**
                     * gets ratios for the interface pixels
                     */
                    colorMarker.setRegion(interfaces);
                    double[] mInterface = colorMarker.measure(I);

                    double ratio1a = mInterface[iA] / mInterface[4];
                    double ratio2a = mInterface[iB] / mInterface[4];
                    double ratiosa = ratio1a / ratio2a;

                    // ratioCorr compares the iB mean on interface pixels with the iB mean on the
                    // rest of the region. It is printed only.
                    double ratioCorr = ratio2a / ratio2;
                    System.out.println(ratio2 + " " + ratio2a);
                    System.out.println(ratios + " " + ratiosa + " "
                            + ratios / ratiosa + " " + ratioCorr + " "
                            + (ratioCorr * ratios) + " --> "
                            + (ratioCorr * ratios) + " " + ratiosa
                            + " " + ((ratioCorr * ratios) / ratiosa));
                }
            }
        }

        ImageSaver.popJ(new BufferedImage[]{
                mCI
                ,cellAndMarkedCell[0]
                ,blurredMask
                ,bondColorMasks
                ,I
        });
    }

    /**
     * main method : use that for debugging
     *
     * @param args
     */
    public static void main(String[] args) {

        String imagePath = "/home/sample_user/Bureau/test_dlg";
        CommonUtils.setMaxNbOfProcessorsToMaxPossible();
        long starttime = System.currentTimeMillis();
        CommonUtils.openImageJ();

        BondRatioAnalyzer analyzer = new BondRatioAnalyzer();

        // Channel 0 is used for the reference image and the cell split, the ratio is channel 0
        // over channel 1, and the boundary is not eroded.
        analyzer.analyzeBonds(imagePath + ".tif", 0, 0, 1, 0);

        try {
            Thread.sleep(12000);
        } catch (InterruptedException e) {
        }

        analyzer.defaultRatioModel();

        // buildCombinedMask and buildColorMask write only colours that are keys of COLOR_WEIGHTS.
        // This is what fitRatioModel and classifyBonds need from their mask.
        BufferedImage labeledMask = analyzer.buildCombinedMask(imagePath + ".tif", 2, 1, 0);
        BufferedImage marks = analyzer.buildColorMask(imagePath + ".tif", 2, 1, 0);

        ImageSaver.popJ(new BufferedImage[]{labeledMask, marks});

        // classic ratio
        BufferedImage classicRatio = analyzer.computeRatioImage(new ImageLoader().load(imagePath + ".tif"), 0, 1);
        // An erosion count of 0 only clears the pixels outside labeledMask.
        classicRatio = analyzer.applyMaskAndErode(classicRatio, labeledMask, 0);
        analyzer.renderRatioMap(classicRatio);

        //texture aware ratio
        BufferedImage boundariesMask = analyzer.applyMaskAndErode(
                new ImageLoader().load(imagePath + "/boundaryPlotter.tif"), marks, 1);

        // With iA=1, iB=0 and inversion on, a nonzero stored ratio is the channel 0 mean over the
        // channel 1 mean, times 1000.
        BufferedImage textureAwareRatio = analyzer.computeRatioMap(imagePath + ".tif", boundariesMask, 1, 0, true);
        analyzer.renderRatioMap(textureAwareRatio);
        LinearRatioModel fit = analyzer.fitRatioModel(imagePath + ".tif", marks, textureAwareRatio);

        BufferedImage erBeforeEr = analyzer.applyMaskAndErode(
                new ImageLoader().load(imagePath + "/boundaryPlotter.tif"), labeledMask, 1);

        BufferedImage textureAwareRatio2 = analyzer.computeRatioMap(imagePath + ".tif", erBeforeEr, 1, 0, true);
        analyzer.renderRatioMap(textureAwareRatio2);

        analyzer.classifyBonds(imagePath + ".tif", labeledMask, textureAwareRatio2, fit);

        System.out.println("ellapsed time --> " + (System.currentTimeMillis() - starttime) / 1000.0 + "s");

        try {
            Thread.sleep(12000);
        } catch (InterruptedException e) {
        }
    }
}
