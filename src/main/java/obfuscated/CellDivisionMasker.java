package obfuscated;

import Commons.CommonUtils;
import Commons.FileLoader;
import Commons.GenericFunctionTools;
import Commons.ImageSaver;
import Commons.ListReader;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * this class computes dividing cells mask
 */

public class CellDivisionMasker extends GenericFunctionTools {

    public CellDivisionMasker(){}

    public CellDivisionMasker(Object...parameters){
        setCallableParameters(parameters);
    }

    public Object call(){
        if (callableParameters.length==2){
            computeDividingCells(callableParameters[0].toString(), CommonUtils.String2Int(callableParameters[1].toString()));
        }
        return super.call();
    }

    /**
     * Process every images specified by paths contained in the list passed in parameter
     * @param paths --> list of image paths to process
     * @param timeFrameMin
     */

    public void processAll(ArrayList paths, int timeFrameMin) {

        // One slot per processor; addCallableAndExecuteIfFull runs the batch once every slot is
        // filled, so at most this many images are processed at a time.
        int nb_of_processors_to_use = CommonUtils.nb_of_processors_to_use;
        Callable[] callable_array = new Callable[nb_of_processors_to_use];

        // Progress uses integer division, so with 3 paths it reports 0, 33 and 66 and never
        // reaches 100 here.
        for (int i = 0; i < paths.size(); i++) {
            //notify GUI
            fireProgress(i * 100 / paths.size());
            //end if cancel is hit
            if (cancel) return;
            //build callable & execute
            callable_array = addCallableAndExecuteIfFull(callable_array, new CellDivisionMasker(paths.get(i), timeFrameMin));
        }

        //wait for the last callables to complete
        finalize(callable_array);


    }

    /**
     * see method name
     * @param path
     */

    private void computeDividingCells(String path, int timeFrameMin) {

        // Any failure is reported through fireError and the method returns, so no output files are
        // written for that image.
        try {

            //init object
            ContourTracer ct = new ContourTracer();

            //init paths, images
            String resizedImageStorageFolder = CommonUtils.getName(path);
            BufferedImage img = new FileLoader().load(resizedImageStorageFolder + "/" + CommonUtils.getImageFileName(timeFrameMin));

            //init list to ignore noise --> the giant cell and the rest of the world
            ArrayList colorsToIgnore = new ArrayList();
            // Colors dropped before counting ids: zero, opaque white without alpha (16777215),
            // opaque black (-16777216) and opaque white (-1), so only real cell ids are counted.
            colorsToIgnore.add(0);
            colorsToIgnore.add(16777215);
            colorsToIgnore.add(-16777216);
            colorsToIgnore.add(-1);

            //get background (bg), boundaries (bd) and fill it with 0
            BufferedImage[] set = new CellImageSplitter().split(path, ct, timeFrameMin);
            // set[0] is the background, scanned to find cells; set[1] holds the boundaries that
            // the flood fill traces.
            BufferedImage bg = set[0];
            BufferedImage bd = set[1];

            //get cell identity
            BufferedImage cell_identity_img = new FileLoader().load(resizedImageStorageFolder + "/" + "cell_identity.tif");

            BufferedImage dividingCellsImg = new FileLoader().load(resizedImageStorageFolder + "/" + "handCorrection.tif");
            // The copy gets the numbered division ids, while the original gets the fixed value
            // 255, so the two output images stay independent.
            BufferedImage dividingCellsComputerModeImg = CommonUtils.copyImg(dividingCellsImg);

            //init division id --> each new divided cell will be identified with a unique id
            int divisionId = 1;

            ColorPainter fillOb = new ColorPainter();

            //start to count cell divisions
            int width = img.getWidth();
            int height = img.getHeight();

            // Scans in column order (x outer), so division ids are given left to right, then top
            // to bottom.
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {

                    // A nonzero background pixel starts a cell; the flood fill is expected to mark
                    // it so the same cell is not counted again later.
                    if (bg.getRGB(i, j) != 0) {

                        //trace the cell boundary to get cell pixels
                        ct.floodFill(bd, i, j, 0);

                        //collect the id(s) included within the cell
                        Set<Integer> ids = new HashSet<Integer>();
                        for (int k = 0; k < ct.getPixelCount(); k++) {
                            ids.add(cell_identity_img.getRGB(ct.xs[k], ct.ys[k]));
                        }

                        //discard the unwanted ids
                        ids.removeAll(colorsToIgnore);

                        // The count is taken before the set is cleared, and the set is rebuilt for
                        // every cell.
                        int identify_count = ids.size();
                        ids.clear();
                        //erase the cell id only if exactly 2 ids are in the newly formed mask (to do only once per cell)
                        if (identify_count == 2) {
                            for (int k = 0; k < ct.getPixelCount(); k++) {
                                // Erasing the id pixels here means a later overlapping region can
                                // no longer reach two ids, so each division is marked only once.
                                if (!colorsToIgnore.contains(cell_identity_img.getRGB(ct.xs[k], ct.ys[k]))) {
                                    fillOb.clearPixel(cell_identity_img, ct.xs[k], ct.ys[k], 0);
                                    fillOb.fillMask(dividingCellsImg,255);
                                    fillOb.fillMask(dividingCellsComputerModeImg,divisionId);
                                }
                            }
                            // Increments once per division, not per pixel, so the computer-mode
                            // image numbers divisions 1, 2, 3 and so on.
                            divisionId++;
                        }

                    }
                }
            }

            //save the image
            ImageSaver.save(dividingCellsImg, resizedImageStorageFolder + "/" + "dividing_cells.tif");

            //save the image
            ImageSaver.save(dividingCellsComputerModeImg, resizedImageStorageFolder + "/" + "dividing_cells_computer_mode.tif");



        } catch (Exception e){

            //my personal error handling method
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String errorInString = sw.toString();
            pw.close();

            fireError("\nError:\n" + errorInString);
        }

    }

    /**
     * dummy test
     * @param args
     */

    public static void main(String[] args) {

        // Lets processAll use every available processor in this test run.
        CommonUtils.setMaxNbOfProcessorsToMaxPossible();

        String dir = "/D/trash_data_from_CD/120303_twinspot_3min/120303_twinspot_3min_02/list.lst";
        ArrayList paths = new ListReader().readList(dir);

        long startTime = System.currentTimeMillis();
        new CellDivisionMasker().processAll(paths, 2);
        System.out.println("ellapsed time --> " + (System.currentTimeMillis() - startTime) / 1000. + "s");

        System.exit(0);
    }

}
