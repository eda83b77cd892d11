/*
 * Measures motion between consecutive images of a sequence and turns it into velocity, shear,
 * vorticity and compression images and tables. A first pass queues one TemplateMatcher per
 * neighbouring image pair on the inherited callable pool and collects a displacement field plus
 * the rectangle site of each vector. Each field is then summed with its neighbours in a window and
 * divided either by the field count or, when one time is given per image, by the elapsed time. A
 * second pass masks each averaged field, derives strain rates from it, queues ImageSaver tasks for
 * rendered images and gathers CSV rows, which are written once all tasks finish. Cancelling at the
 * top of either loop returns at once and skips every later output.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.GenericFunctionTools;
import Commons.ImageColors;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.MyWriter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class FlowFieldAnalyzer extends GenericFunctionTools {

    /**
     * Runs computeAllFields only when exactly 24 parameters were stored, read in the same order as
     * its argument list; any other count falls through to the inherited call.
     */
    @Override
    public Object call() {
        if (callableParameters.length == 24) {
            computeAllFields((ArrayList<String>) callableParameters[0], CommonUtils.String2Int(callableParameters[1]), CommonUtils.String2Int(callableParameters[2]), CommonUtils.String2Double(callableParameters[3]), CommonUtils.String2Double(callableParameters[4]), CommonUtils.String2Double(callableParameters[5]), CommonUtils.String2Double(callableParameters[6]), CommonUtils.String2Int(callableParameters[7]), CommonUtils.String2Int(callableParameters[8]), CommonUtils.String2Int(callableParameters[9]), CommonUtils.String2Int(callableParameters[10]), (ArrayList<Double>) callableParameters[11], CommonUtils.String2Boolean(callableParameters[12]), CommonUtils.String2String(callableParameters[13]), CommonUtils.String2Int(callableParameters[14]), CommonUtils.String2Int(callableParameters[15]), CommonUtils.String2Int(callableParameters[16]), CommonUtils.String2Int(callableParameters[17]), (Point) callableParameters[18], (Point) callableParameters[19], CommonUtils.String2Boolean(callableParameters[20]), CommonUtils.String2Boolean(callableParameters[21]), CommonUtils.String2Boolean(callableParameters[22]), CommonUtils.String2Boolean(callableParameters[23]));
        }
        return super.call();
    }

    public FlowFieldAnalyzer() {
        super();
    }

    /**
     * Stores the arguments so that a later call() can unpack them into computeAllFields.
     */
    public FlowFieldAnalyzer(Object... callableParameters) {
        super();
        this.setCallableParameters(callableParameters);
    }

    /**
     * minus_image and plus_image set the averaging window around each field, and each *_norm value
     * scales the drawing and CSV rows of its quantity. The four save flags choose which TIF and
     * CSV outputs are produced.
     */
    public void computeAllFields(final ArrayList<String> imagesPaths, final int minus_image, final int plus_image, final double vector_norm, final double vorticitys_norm, final double shears_norm, final double compressions_norm, final int templateWidth, final int templateHeight, final int horizontalSearchRange, final int verticalSearchRange, final ArrayList<Double> timePointsInSec, final boolean timePointUseMilliSec, final String colorOfDots, final int defaultEROD, final int spaceCircle0, final int sizeCircle0, int n_subdivisionX, Point startArrow, Point endArrow, boolean saveVelocity, boolean saveShear, boolean saveVorticity, boolean saveCompression) {

        // Both lists are filled in step from the matcher outputs, so entry k of the fields list
        // and entry k of the sites list describe the same image pair.
        final ArrayList<Point2D.Double[][]> computedFlowFields = new ArrayList<Point2D.Double[][]>();
        final ArrayList<Rectangle[][]> computedFlowFieldsSites = new ArrayList<Rectangle[][]>();

        // The divisor choice below makes the same test: only one time per image is used.
        if ((timePointsInSec == null) || (timePointsInSec.isEmpty()) || (timePointsInSec.size() != imagesPaths.size())) {
            System.err.println("invalid time data --> will calculate average displacement instead");
        } else {
            System.out.println("correct time data --> using real time");
        }

        // One pool slot per processor; matchers beyond that count make the pool run and save its
        // outputs before more are added.
        Callable<Object>[] callables = createEmptyCallable(CommonUtils.nb_of_processors_to_use);
        for(int i=0; i<imagesPaths.size()-1; i++) {
            // Only size-1 pairs exist, so with 5 images progress reports 0, 25, 50 and 75.
            fireProgress(i * 100/(imagesPaths.size()-1));
            if (cancel) return;
            
            BufferedImage image0 = null;
            BufferedImage image1 = null;
            // The colour is matched by substring, so the value "blue" used in main falls to the
            // last branch. Each branch applies a different channel reordering, or none, before the
            // same RGB2B step, so the dot colour decides which channel the matcher sees.
            if (colorOfDots.contains("ed")) {
                image0 = ImageColors.RGB2B(ImageColors.RGB2BGR(new ImageLoader().load(imagesPaths.get(i))));
                image1 = ImageColors.RGB2B(ImageColors.RGB2BGR(new ImageLoader().load(imagesPaths.get(i+1))));
            }else if (colorOfDots.contains("een")) {
                image0 = ImageColors.RGB2B(ImageColors.RGB2RBG(new ImageLoader().load(imagesPaths.get(i))));
                image1 = ImageColors.RGB2B(ImageColors.RGB2RBG(new ImageLoader().load(imagesPaths.get(i+1))));
            }else if (colorOfDots.contains("ue")) {
                image0 = ImageColors.RGB2B(new ImageLoader().load(imagesPaths.get(i)));
                image1 = ImageColors.RGB2B(new ImageLoader().load(imagesPaths.get(i+1)));
            }
            // The second image is handed over as a flat pixel array, row by row, while the first
            // is given to the matcher as an image to cut templates from.
            int[] image1D = image1.getRGB(0, 0, image1.getWidth(), image1.getHeight(), null, 0, image1.getWidth());
            TemplateMatcher matcher = new TemplateMatcher(image0, templateWidth, templateHeight, 2);
            matcher.setCallableParameters(image1D, horizontalSearchRange, verticalSearchRange, defaultEROD, 0, 255);
            callables = addCallableOrExecuteIfFullAndSaveOutput(callables, matcher);
        }
        finalizeAndGetOutPut(callables);
        ArrayList<Object[]> outputs = getCallableOutputs();
        // Each output holds the displacement field at index 0 and the grid of matching sites at
        // index 1.
        if (outputs != null) {
            for(int i=0; i<outputs.size(); i++) {
                Object[] oo = outputs.get(i);
                Point2D.Double[][] computedFlowField = (Point2D.Double[][]) oo[0];
                Rectangle[][] computedFlowFieldSites = (Rectangle[][]) oo[1];
                computedFlowFields.add(computedFlowField);
                computedFlowFieldsSites.add(computedFlowFieldSites);
            }
        }

        // Field k describes images k and k+1; the second pass reads entry i-1 for image i.
        ArrayList<Point2D.Double[][]> timedComputedFlowFields = new ArrayList<Point2D.Double[][]>();
        for(int i=0; i<computedFlowFields.size(); i++) {
            Point2D.Double[][] computedField = computedFlowFields.get(i);
            // A fresh copy is summed into, so the raw fields stay unchanged while they are read
            // again as neighbours of other indices.
            Point2D.Double[][] averagedField = new Point2D.Double[computedField.length][computedField[0].length];

            for (int m=0; m<computedField.length; m++) {
                for (int n=0; n<computedField[0].length; n++) {
                    averagedField[m][n] = new Point2D.Double(computedField[m][n].x, computedField[m][n].y);
                }
            }

            // sum the neighbouring fields in the averaging window
            double divisor = 1;
            // The window runs from i - minus_image up to i + plus_image, excluding the upper end,
            // and skips i itself. With minus_image=2, plus_image=2 and i=5, it adds fields 3, 4
            // and 6, so divisor becomes 4.
            for (int mm = (i - minus_image); mm<(i + plus_image); mm++) {
                // Indices outside the list are skipped, so near either end fewer fields are summed
                // and the divisor stays smaller.
                if (mm < computedFlowFields.size() && mm >= 0 && mm != i) {
                    divisor++;
                    Point2D.Double[][] computedField1 = computedFlowFields.get(mm);
                    for (int m=0; m<computedField1.length; m++) {
                        for (int n=0; n<computedField1[0].length; n++) {
                            Point2D.Double p1 = computedField1[m][n];
                            Point2D.Double p0 = averagedField[m][n];
                            p0.x += p1.x;
                            p0.y += p1.y;
                            averagedField[m][n] = p0;
                        }
                    }
                }
            }

            // A time list with one time per image replaces the field count as the divisor. The
            // summed displacement is divided by the time span between the clamped window ends,
            // giving a velocity rather than a mean displacement.
            if ((timePointsInSec != null) && (timePointsInSec.size() == imagesPaths.size())) {
                // timeSpan clamps both ends to the time list. With 10 images timed 0 to 9 seconds
                // and minus_image=plus_image=2, field 0 spans times 0 to 2 and is divided by 2.
                double timeDifference = timeSpan(timePointsInSec, (i - minus_image), (i + plus_image));
                // A zero span keeps the field count as divisor instead of dividing by zero.
                if (timeDifference != 0) {
                    divisor = timeDifference;
                }else{
                    System.err.println("real time difference = 0 --> will calculate average displacement instead");
                }
            }

            for (int m=0; m<averagedField.length; m++) {
                for (int n=0; n<averagedField[0].length; n++) {
                    Point2D.Double p = averagedField[m][n];
                    // The null check lets vectors that are already null pass through unchanged.
                    if (p!=null) {
                        p.x /= divisor;
                        p.y /= divisor;
                    }
                    averagedField[m][n] = p;
                }
            }
            timedComputedFlowFields.add(averagedField);
        }

        int nb_of_threads = CommonUtils.nb_of_processors_to_use;
        callables = createEmptyCallable(callables, nb_of_threads);
        
        // The first image has no field of its own, so its outputs are the image itself saved under
        // every chosen name.
        final BufferedImage overlay = new ImageLoader().load(imagesPaths.get(0));
        resetCallable(callables);
        if (saveVelocity) {
            callables = addCallableAndExecuteIfFull(callables, new ImageSaver(overlay, CommonUtils.getName(imagesPaths.get(0)) + "/velocity.tif"));
        }

        if (saveShear) {
            callables = addCallableAndExecuteIfFull(callables, new ImageSaver(overlay, CommonUtils.getName(imagesPaths.get(0)) + "/shear.tif"));
        }

        if (saveVorticity) {
            callables = addCallableAndExecuteIfFull(callables, new ImageSaver(overlay, CommonUtils.getName(imagesPaths.get(0)) + "/vorticity.tif"));
        }

        if (saveCompression) {
            callables = addCallableAndExecuteIfFull(callables, new ImageSaver(overlay, CommonUtils.getName(imagesPaths.get(0)) + "/compression.tif"));
        }

        // Header indices are the mode numbers also passed to getCsvRows and drawField: 0 velocity,
        // 1 vorticity, 2 compression, 3 shear.
        ArrayList<String> dataToWriteVelocity = new ArrayList<String>();
        dataToWriteVelocity.add(new FlowFieldRenderer().getCsvHeader(0));

        ArrayList<String> dataToWriteVorticity = new ArrayList<String>();
        dataToWriteVorticity.add(new FlowFieldRenderer().getCsvHeader(1));

        ArrayList<String> dataToWriteShear = new ArrayList<String>();
        dataToWriteShear.add(new FlowFieldRenderer().getCsvHeader(3));

        ArrayList<String> dataToWriteCompression = new ArrayList<String>();
        dataToWriteCompression.add(new FlowFieldRenderer().getCsvHeader(2));
        
        // Starts at 1 because image i is drawn with field i-1, the motion from the previous image
        // to image i.
        for(int i=1; i<imagesPaths.size(); i++) {
            fireProgress(i * 100 / imagesPaths.size());
            if (cancel) return;
            
            BufferedImage image1 = new ImageLoader().load(imagesPaths.get(i));
            BufferedImage mask = null;
            // Mask loading runs with loaderCanCancel off and restores it afterwards; wing_mask.tif
            // is preferred over mask.tif when it exists.
            ImageLoader.loaderCanCancel = false;
            if (new File(CommonUtils.getName(imagesPaths.get(i)) + "/wing_mask.tif").exists()) {
                mask = new ImageLoader().load(CommonUtils.getName(imagesPaths.get(i)) + "/wing_mask.tif");
            }
            else{
                mask = new ImageLoader().load(CommonUtils.getName(imagesPaths.get(i)) + "/mask.tif");
            }
            ImageLoader.loaderCanCancel = true;
            
            Point2D.Double[][] computedFlowField = timedComputedFlowFields.get(i - 1);
            Rectangle[][] computedFlowFieldSites = computedFlowFieldsSites.get(i - 1);

            // The averaged field is masked in place, so the same array is both stored in the timed
            // list and passed on here.
            Point2D.Double[][] computedFlowFieldMasked = applyImageMask(computedFlowField, computedFlowFieldSites, mask);
            // The result holds shears at 0, vorticities at 1 and compressions at 2, matching the
            // casts below.
            ArrayList<Object> strainRates = computeStrainRates(computedFlowFieldMasked, computedFlowFieldSites);

            if (saveVelocity) {
                // Velocity passes no scalar or shear grid, only the masked vectors with mode 0.
                dataToWriteVelocity.addAll(new FlowFieldRenderer().getCsvRows(i, image1.getWidth(), image1.getHeight(), computedFlowFieldMasked, null, null, vector_norm, 0, computedFlowFieldSites));
                callables = addCallableAndExecuteIfFull(callables, new ImageSaver(new FlowFieldRenderer().drawField(image1, computedFlowFieldMasked, null, null, vector_norm, 0, spaceCircle0, sizeCircle0, n_subdivisionX, startArrow, endArrow, computedFlowFieldSites), CommonUtils.getName(imagesPaths.get(i)) + "/velocity.tif"));
            }

            if (saveShear) {
                dataToWriteShear.addAll(new FlowFieldRenderer().getCsvRows(i, image1.getWidth(), image1.getHeight(), computedFlowFieldMasked, null, (Point2D.Double[][]) strainRates.get(0), shears_norm, 3, computedFlowFieldSites));
                callables = addCallableAndExecuteIfFull(callables, new ImageSaver(new FlowFieldRenderer().drawField(image1, computedFlowFieldMasked, null, (Point2D.Double[][]) strainRates.get(0), shears_norm, 3, spaceCircle0, sizeCircle0, n_subdivisionX, startArrow, endArrow, computedFlowFieldSites), CommonUtils.getName(imagesPaths.get(i)) + "/shear.tif"));
            }

            if (saveVorticity) {
                dataToWriteVorticity.addAll(new FlowFieldRenderer().getCsvRows(i, image1.getWidth(), image1.getHeight(), computedFlowFieldMasked, (double[][]) strainRates.get(1), null, vorticitys_norm, 1, computedFlowFieldSites));
                callables = addCallableAndExecuteIfFull(callables, new ImageSaver(new FlowFieldRenderer().drawField(image1, computedFlowFieldMasked, (double[][]) strainRates.get(1), null, vorticitys_norm, 1, spaceCircle0, sizeCircle0, n_subdivisionX, startArrow, endArrow, computedFlowFieldSites), CommonUtils.getName(imagesPaths.get(i)) + "/vorticity.tif"));
            }

            if (saveCompression) {
                dataToWriteCompression.addAll(new FlowFieldRenderer().getCsvRows(i, image1.getWidth(), image1.getHeight(), computedFlowFieldMasked, (double[][]) strainRates.get(2), null, compressions_norm, 2, computedFlowFieldSites));
                callables = addCallableAndExecuteIfFull(callables, new ImageSaver(new FlowFieldRenderer().drawField(image1, computedFlowFieldMasked, (double[][]) strainRates.get(2), null, compressions_norm, 2, spaceCircle0, sizeCircle0, n_subdivisionX, startArrow, endArrow, computedFlowFieldSites), CommonUtils.getName(imagesPaths.get(i)) + "/compression.tif"));
            }
        }
        // All queued image saves are run before the CSV files are written.
        finalize(callables);
        
        if (saveVelocity) {
            // A list of size 1 holds only its header, so no CSV is written when no rows were
            // added.
            if (dataToWriteVelocity.size() == 1) {}
            else {
                MyWriter c = new MyWriter();
                c.apply(CommonUtils.getName(imagesPaths.get(0)) + "/velocity.csv", dataToWriteVelocity);
            }
        }
        
        if (saveShear) {
            if (dataToWriteShear.size() == 1) {}
            else {
                MyWriter c = new MyWriter();
                c.apply(CommonUtils.getName(imagesPaths.get(0)) + "/shear.csv", dataToWriteShear);
            }
        }
        
        if (saveVorticity) {
            if (dataToWriteVorticity.size() == 1) {}
            else {
                MyWriter c = new MyWriter();
                c.apply(CommonUtils.getName(imagesPaths.get(0)) + "/vorticity.csv", dataToWriteVorticity);
            }
        }
        
        if (saveCompression) {
            if (dataToWriteCompression.size() == 1) {}
            else {
                MyWriter c = new MyWriter();
                c.apply(CommonUtils.getName(imagesPaths.get(0)) + "/compression.csv", dataToWriteCompression);
            }
        }
    }

    // keeps only vectors whose site center lies on a white (0xFFFFFF) mask pixel
    public Point2D.Double[][] applyImageMask(Point2D.Double[][] input, Rectangle[][] tiles, BufferedImage mask) {
        // A null mask returns the input untouched.
        if (mask == null) {
            return input;
        }
        int maskWidth = mask.getWidth();
        int maskHeight = mask.getHeight();
        int n0 = input.length;
        int n1 = input[0].length;
        for (int x=0; x<n0; x++) {
            for (int y=0; y<n1; y++) {
                Rectangle tile = tiles[x][y];
                // Sites with no rectangle or a centre outside the mask lose their vector too.
                if (tile == null || (int) tile.getCenterX() < 0 || (int) tile.getCenterX() >= maskWidth || (int) tile.getCenterY() < 0 || (int) tile.getCenterY() >= maskHeight) {
                    input[x][y] = null;
                } else {
                    if (mask.getRGB((int) tile.getCenterX(), (int) tile.getCenterY()) != 0xFFFFFF) {
                        input[x][y] = null;
                    }
                }
            }
        }
        // The input array is changed in place and returned, so caller and result share it.
        return input;
    }

    /**
     * Clamps the window ends to valid indices and returns the time at the upper end minus the time
     * at the lower. With times [0, 0.5, 1.0] and im=-2, ip=2, it returns 1.0 - 0.
     */
    public double timeSpan(ArrayList<Double> timePointsInSec, int im, int ip) {
        if (im < 0) {
            im = 0;
        }
        if (ip >= timePointsInSec.size()) {
            ip = timePointsInSec.size() - 1;
        }
        return timePointsInSec.get(ip) - timePointsInSec.get(im);
    }

    // returns [shears, vorticities, compressions] from central differences of the flow field
    public ArrayList<Object> computeStrainRates(Point2D.Double[][] flowField, Rectangle[][] sites) {
        // If anything throws, the error is reported and the list is returned empty or partly
        // filled.
        ArrayList<Object> output = new ArrayList<Object>();
        try {
            int n0 = flowField.length;
            int n1 = flowField[0].length;
            double[][] computedCompressions = new double[n0][n1];
            double[][] computedVorticitys = new double[n0][n1];
            Point2D.Double[][] computedShears = new Point2D.Double[n0][n1];
            for (int x=0; x<n0; x++) {
                for (int y=0; y<n1; y++) {
                    Point2D.Double Vyp1;
                    // The first array index is taken as the y direction and the second as the x
                    // direction.
                    if (x + 1 < n0) {
                        Vyp1 = flowField[x + 1][y];
                    } else {
                        Vyp1 = null;
                    }
                    Point2D.Double Vym1;
                    if ((x - 1) >= 0) {
                        Vym1 = flowField[x - 1][y];
                    } else {
                        Vym1 = null;
                    }
                    Point2D.Double Vxp1;
                    if (y + 1 < n1) {
                        Vxp1 = flowField[x][y + 1];
                    } else {
                        Vxp1 = null;
                    }
                    Point2D.Double Vxm1;
                    if ((y - 1) >= 0) {
                        Vxm1 = flowField[x][y - 1];
                    } else {
                        Vxm1 = null;
                    }
                    Point2D.Double Vxy = flowField[x][y];
                    Point2D.Double Vyp, Vym, Vxp, Vxm;
                    // A missing neighbour, at the grid edge or masked to null, is replaced by the
                    // centre vector and lowers count by one.
                    int count = 4;
                    if (Vyp1 == null) {
                        Vyp = Vxy;
                        count--;
                    } else {
                        Vyp = Vyp1;
                    }
                    if (Vym1 == null) {
                        Vym = Vxy;
                        count--;
                    } else {
                        Vym = Vym1;
                    }
                    if (Vxm1 == null) {
                        Vxm = Vxy;
                        count--;
                    } else {
                        Vxm = Vxm1;
                    }
                    if (Vxp1 == null) {
                        Vxp = Vxy;
                        count--;
                    } else {
                        Vxp = Vxp1;
                    }
                    // Sites with fewer than two real neighbours are skipped, leaving a null shear
                    // and zero vorticity and compression there.
                    if (count < 2) {
                        continue;
                    }
                    if (Vyp == null || Vym == null || Vxm == null || Vxp == null) {
                        continue;
                    }
                    // Central differences over two steps, halved. With Vyp.x=4 and Vym.x=2, xp1 is
                    // 1, and a site 16 wide turns it into 0.0625.
                    double xp1 = 0.5 * (Vyp.x - Vym.x);
                    double yp2 = 0.5 * (Vxp.y - Vxm.y);
                    double yp1 = 0.5 * (Vyp.y - Vym.y);
                    double xp2 = 0.5 * (Vxp.x - Vxm.x);
                    Rectangle r0 = sites[x][y];
                    double dx, dy;
                    dx = r0.width;
                    dy = r0.height;
                    // Divides by the site width for differences along the first index and by its
                    // height along the second, as the code pairs them.
                    xp1 = xp1/dx;
                    xp2 = xp2/dy;
                    yp1 = yp1/dx;
                    yp2 = yp2/dy;
                    // Shear keeps two components, the half-difference and the half-sum of the
                    // cross terms, while compression and vorticity are single values.
                    double shearX = 0.5 * (xp1 - yp2);
                    double shearY = 0.5 * (yp1 + xp2);
                    computedShears[x][y] = new Point2D.Double(shearX, shearY);
                    computedCompressions[x][y] = 0.5 * (xp1 + yp2);
                    computedVorticitys[x][y] = 0.5 * (yp1 - xp2);
                }
            }
            output.add(computedShears);
            output.add(computedVorticitys);
            output.add(computedCompressions);
        } catch (Exception exp) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exp.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();
            fireError("\nError:\n" + sStackTrace);
        }
        return output;
    }

    /**
     * Sample run: averaging window of 2 before and 2 after, 16 by 16 templates, search range 10,
     * no time list so displacements are averaged, and all four outputs saved.
     */
    public static void main(String[] args) {
        ArrayList<String> images = new ContentReader().readList("/home/user/Bureau/test3/list.lst");
        FlowFieldAnalyzer analyzer = new FlowFieldAnalyzer();
        analyzer.show_time = true;
        CommonUtils.setMaxNbOfProcessorsToMaxPossible();
        analyzer.computeAllFields(images, 2, 2, 80, 90, 70, 36, 16, 16, 10, 10, null, true, "blue", 1, 1, 0x00FF0000, 0x00FF0000, new Point(0x00FF0000, 0x0000FF00), new Point(0x00FF0000, 0x0000FF00), true, true, true, true);
        System.exit(0);
    }

}
