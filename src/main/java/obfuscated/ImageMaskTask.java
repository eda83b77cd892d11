/*
 * Turns images into binary signal masks and cleans existing masks. buildCellMask thresholds one
 * channel with applyThreshold, fills dark holes not reachable from the border, optionally drops
 * small regions, and optionally passes the result to MaskSmoother. runBatchOnFiles and
 * buildMasksForFolder build one mask per file or folder on the calling thread. They queue only the
 * saving, as SaveImageTask callables in processor-sized batches. The object can also run as a
 * callable, with buildCellMask's arguments passed to the varargs constructor.
 */
package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.MyBufferedImage;
import Commons.SaveImageTask;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ImageMaskTask extends GenericFunctionTools{
    
    public ImageMaskTask(){
        
    }
    
    /**
     * Stores the arguments for call, which reads them in buildCellMask's parameter order.
     */
    public ImageMaskTask(Object... args){
        setCallableParameters(args);
    }
    
    @Override
    public Object call(){
        // Only the seven-argument form runs and returns the mask; any other count falls through to
        // the superclass call without building a mask, and the seventh argument is never read.
        if(callableParameters.length == 7){
            return buildCellMask((BufferedImage)callableParameters[0],
                          CommonTools.String2Int(callableParameters[1]),
                          CommonTools.String2Int(callableParameters[2]),
                          CommonTools.String2Int(callableParameters[3]),
                          CommonTools.String2Boolean(callableParameters[4]),
                          CommonTools.String2Int(callableParameters[5]));
        }
        return super.call();
    }
    
    public BufferedImage thresholdMask(BufferedImage myInput, double threshold, boolean doRed, boolean doGreen, boolean doBlue){
        BufferedImage output = null;
        
        // For 16-bit input the channel flags are ignored, and the whole unshifted low 24 bits are
        // compared with threshold.
        if(CommonTools.is16Bits(myInput)){
            output = applyThreshold(myInput, output, threshold, 0, 0x00FFFFFF);
        } else {
            // Each enabled channel adds its white pixels to the same output, so a pixel is white
            // when any enabled channel reaches the threshold.
            if(doRed){
                // Red is bits 16 to 23. For example, with 0x00C81E0A and threshold 100, red 200
                // passes while green 30 and blue 10 do not, so the pixel is white if red is
                // enabled.
                output = applyThreshold(myInput, output, threshold, 16, 0x000000FF);
            }
            if(doGreen){
                output = applyThreshold(myInput, output, threshold, 8, 0x000000FF);
            }
            if(doBlue){
                output = applyThreshold(myInput, output, threshold, 0, 0x000000FF);
            }
        }
        
        // For 8-bit input with no channel enabled, no image is built and null is returned.
        return output;
    }
    
    /**
     * Writes white where the shifted and masked value is at least threshold, black otherwise; a
     * given outputImg is reused and only gets the white, so it must be at least as large as
     * inputImg.
     */
    public BufferedImage applyThreshold(BufferedImage inputImg, BufferedImage outputImg, double threshold, int rightShift, int andFF){
        int w = inputImg.getWidth();
        int h = inputImg.getHeight();
        
        boolean reused = outputImg != null;
        if(outputImg == null){
            outputImg = new MyBufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
        
        for(int x=0; x<w; x++){
            for(int y=0; y<h; y++){
                // The shift is arithmetic, so andFF must cut off the sign-extended alpha bits;
                // with shift 16 and mask 0xFF, only the red byte remains.
                int color = (inputImg.getRGB(x, y)>>rightShift) & andFF;
                // A threshold of 30 makes values of 30 and above white.
                if(color >= threshold) outputImg.setRGB(x, y, 0x00FFFFFF);
                else if(!reused) outputImg.setRGB(x, y, 0x00000000);
            }
        }
        
        return outputImg;
    }
    
    public void runBatchOnFiles(ArrayList myFiles, int myThreshold, int myRightShift, int myBitsMask, boolean doFillHoles, String output_img_folder, int minRegionSize){
        // callables is a batch sized to the processor count, and it is reassigned from
        // addCallableAndExecuteIfFull each time a task is added.
        Callable[] callables = new Callable[CommonTools.nb_of_processors_to_use];
        
        for(int i=0; i<myFiles.size(); i++){
            int pc = (i*100)/(myFiles.size());
            fireProgress(pc);
            if(cancel) return;
            
            String cut = CommonTools.getName((String)myFiles.get(i));
            
            // The mask is built here on the calling thread; only its saving to
            // cut/output_img_folder is queued.
            callables = addCallableAndExecuteIfFull(callables, new SaveImageTask(new ImageMaskTask().buildCellMask(new ImageLoader().load((String)myFiles.get(i)), myThreshold, myBitsMask, myRightShift, doFillHoles, minRegionSize), cut+"/"+output_img_folder));
        }
        
        // finalize is called once, after every file's task has been queued.
        finalize(callables);
    }
    
    /**
     * Builds a mask of thresholded signal with enclosed dark holes filled, then optionally drops
     * regions smaller than minRegionSize pixels.
     */
    public Object buildCellMask(BufferedImage myInputImage, int myThreshold, int myRGBbitsMask, int myRightShift, boolean doFillHoles, int minRegionSize){
        int w = myInputImage.getWidth();
        int h = myInputImage.getHeight();
        
        ColorMarkerBase myCMT = new ColorMarkerBase();
        
        // After thresholding, signal is white and background is black.
        BufferedImage output = applyThreshold(myInputImage, null, myThreshold, myRightShift, myRGBbitsMask);
        
        // Black pixels on the top and bottom rows, and below on the left and right columns, start
        // fills with red. Red thus marks background connected to the border.
        for(int x=0; x<w; x++){
            if(output.getRGB(x, 0) == 0x0000000){
                myCMT.fillRegion(output, x, 0, 0x00FF0000);
            }
            if(output.getRGB(x, h-1) == 0x0000000){
                myCMT.fillRegion(output, x, h-1, 0x00FF0000);
            }
        }
        for(int y=0; y<h; y++){
            if(output.getRGB(0, y) == 0x0000000){
                myCMT.fillRegion(output, 0, y, 0x00FF0000);
            }
            if(output.getRGB(w-1, y) == 0x0000000){
                myCMT.fillRegion(output, w-1, y, 0x00FF0000);
            }
        }
        
        // Black pixels left after the border fills are not connected to the border, so they are
        // holes and become white. For example, the dark centre of a closed ring of signal is
        // filled.
        for(int x=0; x<w; x++){
            for(int y=0; y<h; y++){
                if(output.getRGB(x, y) == 0x0000000){
                    myCMT.markRegion(output, x, y, 0x00FFFFFF);
                }
            }
        }
        // The border-connected background is then turned from red back to black, leaving only
        // white and black.
        for(int x=0; x<w; x++){
            for(int y=0; y<h; y++){
                if(output.getRGB(x, y) == 0x00FF0000){
                    myCMT.markRegion(output, x, y, 0x00000000);
                }
            }
        }
        
        //now remove small signal areas
        if(minRegionSize > 0){
            // Only regions of at least minRegionSize pixels are painted white into out_bis.
            BufferedImage out_bis = new MyBufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for(int x=0; x<w; x++){
                for(int y=0; y<h; y++){
                    if(output.getRGB(x, y) != 0){
                        // Blanking each region in output as it is visited means it is counted only
                        // once; the fill stops at minRegionSize pixels, which is enough for
                        // the size test.
                        myCMT.fillRegionUpTo(output, x, y, 0x00000000, minRegionSize);
                        if(myCMT.getRegionSize() >= minRegionSize){
                            myCMT.paintRegion(out_bis, 0x00FFFFFF);
                        }
                    }
                }
            }
            output = out_bis;
        }
        
        if(doFillHoles){
            // With doFillHoles set, the method returns the result of MaskSmoother.smooth on output
            // with a null second argument.
            return new MaskSmoother().smooth(output, null);
        }
        return output;
    }
    
    public void buildMasksForFolder(ArrayList myFolders, int countCap, int minSize){
        Callable[] callables = new Callable[CommonTools.nb_of_processors_to_use];
        
        for(int i=0; i<myFolders.size(); i++){
            int pc = (i*100)/(myFolders.size());
            fireProgress(pc);
            if(cancel) return;
            
            String cut = CommonTools.getName((String)myFolders.get(i));
            
            // Each folder's mask.tif is loaded, converted with convertImage, cleared of small
            // regions and saved back to the same path.
            callables = addCallableAndExecuteIfFull(callables, new SaveImageTask(new ImageMaskTask().removeSmallRegions(CommonTools.convertImage(new ImageLoader().load(CommonTools.getName((String)myFolders.get(i)) + "/mask.tif"), 0), countCap, minSize), cut+"/mask.tif"));
        }
        
        finalize(callables);
    }
    
    /**
     * Clears every connected non-black region whose counted size, capped at countCap, is below
     * minSize; if minSize exceeds countCap, every region is cleared.
     */
    private BufferedImage removeSmallRegions(BufferedImage myInputMask, int countCap, int minSize) {
        ColorMarkerBase cmt = new ColorMarkerBase();
        int w = myInputMask.getWidth();
        int h = myInputMask.getHeight();
        // Regions are found in myInputMask, which fillRegionUpTo blacks out as it goes, while
        // clearing is done in output, so the scan sees each counted part once.
        BufferedImage output = CommonTools.copyImg(myInputMask);
        
        for(int x=0; x<w; x++){
            for(int y=0; y<h; y++){
                if(myInputMask.getRGB(x, y) != 0){
                    cmt.fillRegionUpTo(myInputMask, x, y, 0x0, countCap);
                    // For example, with countCap 500 and minSize 20, a 12-pixel region is cleared
                    // and a 30-pixel one is kept. A region counted up to the cap is kept whenever
                    // minSize is at most countCap.
                    if(cmt.getRegionSize() < minSize){
                        cmt.paintRegion(output, 0x0);
                    }
                }
            }
        }
        
        return output;
    }
    
    public BufferedImage unimplementedFilter(BufferedImage myImg, int a ,int b){
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public static void main(String[] args) {
        ImageLoader l = new ImageLoader();
        BufferedImage img = l.load("/home/user/Bureau/190319_ON_TILA_EcadKI_female_temp_control/proj/MAX_Image60.tif");
        String column = "ch2";
        int column_int = CommonTools.getChannelIndex(column);
        int right_shift = CommonTools.getRightShift(column_int);
        int bits_mask = CommonTools.getBitsMask(column_int);
        // Builds a mask of channel ch2 at threshold 30, passing the channel index as
        // minRegionSize. It then discards the mask and prints the parameters.
        new ImageMaskTask().buildCellMask(img, 30, bits_mask, right_shift, false, column_int);
        System.out.println(right_shift+" "+bits_mask+" "+30+" "+column_int);
    }
}
