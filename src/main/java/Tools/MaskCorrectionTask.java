/*
 * Merges labelled cells from a frame image into the hand-correction mask stored in the same
 * results folder, then writes the merged mask back under the frame's own file name. Each task
 * carries a folder, an image name and an error flag. call runs correctMask on those values.
 * processFileList and processAllFiles build one task per input and pass them, in batches sized to
 * the processor count, to the inherited executor helpers. reportMissingCells is only reached from
 * correctMask, after the save.
 */
package Tools;

import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import obfuscated.ColorPainter;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class MaskCorrectionTask extends GenericFunctionTools{
    public MaskCorrectionTask(){
        
    }
    /**
     * Parameters are stored for call, which expects exactly three: folder, image name, and a value
     * that CommonUtils.String2Boolean turns into the error flag.
     */
    public MaskCorrectionTask(Object... params){
        setCallableParameters(params);
    }
    @Override
    public Object call(){
        // Any other parameter count silently skips the correction, and only the inherited result
        // is returned.
        if(callableParameters.length==3)correctMask(callableParameters[0].toString(),callableParameters[1].toString(),CommonUtils.String2Boolean(callableParameters[2]));
        return super.call();
    }
    public void processFileList(ArrayList folders,String first_frame,boolean display_errors){
        // The array holds one batch; addCallableAndExecuteIfFull returns the array to keep using,
        // so its result must be reassigned on every add.
        Callable[] callables=new Callable[CommonUtils.nb_of_processors_to_use];
        for(int i=0;i<folders.size();i++){
            // Integer percentage of folders already queued: with 3 folders it reports 0, 33 and
            // 66, never 100 from here.
            fireProgress(i*100/folders.size());
            // Returning on cancel also skips finalize and purgeCallableOutputs for the tasks
            // already in the batch.
            if(cancel)return;
            callables=addCallableAndExecuteIfFull(callables,new MaskCorrectionTask(folders.get(i),first_frame,display_errors));
        }
        // Hands over the last, possibly partial batch, then clears the stored outputs.
        finalize(callables);
        purgeCallableOutputs();
    }
    public void processAllFiles(ArrayList folders){
        Callable[] callables=new Callable[CommonUtils.nb_of_processors_to_use];
        String folder;
        ArrayList pictures;
        for(int i=0;i<folders.size();i++){
            fireProgress(i*100/folders.size());
            if(cancel)return;
            
            // Each list entry is resolved to a folder, and each file name in it becomes a task;
            // the task still receives the original entry, which correctMask resolves itself with
            // CommonUtils.getName.
            folder = CommonUtils.getFolder((String)folders.get(i));
            pictures=CommonUtils.getFileNames(folder);
            for(String fname:(ArrayList<String>)pictures){
                // Error reporting is off for this bulk pass.
                callables=addCallableAndExecuteIfFull(callables,new MaskCorrectionTask(folders.get(i),fname,false));
            }
        }
        finalize(callables);
        purgeCallableOutputs();
    }
    
    public void correctMask(String s_folder,String image_tag,boolean display_errors){
        try {
            ColorPainter cp = new ColorPainter();
            String results_folder = CommonUtils.getName(s_folder);
            
            // Both images are read from the folder derived from s_folder, and the frame's name is
            // reused for the output, so the frame file is overwritten by the merged mask.
            BufferedImage frame = new ImageLoader().load(results_folder+"/"+image_tag);
            BufferedImage handcorr = new ImageLoader().load(results_folder+"/"+"handCorrection.tif");
            // Without a frame nothing is written; only the frame is checked for null here.
            if(frame==null){
                return;
            }
            int width = frame.getWidth();
            int height = frame.getHeight();
            int frameColor;
            int maskColor;
            for(int x=0;x<width;x++){
                for(int y=0;y<height;y++){
                    frameColor=frame.getRGB(x, y);
                    // Pixels whose raw getRGB value is 0 or 0xffffff are skipped; any other value
                    // starts a merge.
                    if(frameColor!=0&&frameColor!=0xffffff){//not background and in a cell
                        // paint is called on the frame at the current pixel with color 0, and the
                        // position it reports afterwards is where the mask is read.
                        cp.paint(frame,x, y, 0);
                        Point p = cp.getPosition();
                        maskColor=handcorr.getRGB(p.x,p.y);
                        // Alpha is dropped before the test, so a mask pixel counts as free when
                        // its RGB is black, whatever its alpha.
                        maskColor=maskColor&0xffffff;

                        if(maskColor==0){
                            // The mask region is painted with the frame's full ARGB color; a
                            // non-black mask pixel is reported instead and left unchanged.
                            cp.paint(handcorr,p.x, p.y, frameColor);
                        }
                        else System.err.println("error in frame "+results_folder+"/"+image_tag+" a cell could not be added to the mask around position "+p);
                    }
                }
            }
            // Saving comes before reportMissingCells, so anything that pass paints stays in memory
            // and never reaches the file.
            ImageSaver.save(handcorr, results_folder+"/"+image_tag);
            if(display_errors)reportMissingCells(s_folder,image_tag,handcorr);
        } catch (Exception ex) {
           // Any failure, including a missing mask image, is turned into its stack trace text and
           // passed to fireError instead of being thrown.
           StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);//print error string to StringWriter
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            fireError("\nError:\n"+sStackTrace);
        }
    }
    public void reportMissingCells(String s_folder,String image_tag,BufferedImage handcorr){
        try {
            ColorPainter cp = new ColorPainter();
            String results_folder = CommonUtils.getName(s_folder);
            
            int width = handcorr.getWidth();
            int height = handcorr.getHeight();
            int maskColor;
            for(int x=0;x<width;x++){
                for(int y=0;y<height;y++){
                    maskColor=handcorr.getRGB(x, y);
                    // Unlike correctMask, this compares the full ARGB value with 0, alpha
                    // included; each hit is painted 0xffffff before its position is printed.
                    if(maskColor==0){
                        cp.paint(handcorr,x, y, 0xffffff);
                        Point p = cp.getPosition();
                        System.err.println("error in frame "+results_folder+"/"+image_tag+" a cell is missing at position "+p+" please add it manually");

                    }
                }
            }
        } catch (Exception ex) {
           StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);//print error string to StringWriter
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            fireError("\nError:\n"+sStackTrace);
        }
    }
    
    public static void main(String args[]){
        CommonUtils.setMaxNbOfProcessorsToMaxPossible();
        ArrayList liste2 = new ContentReader().readList("D:/sample_images_PA/trash_test_mem/mini/list.lst");
        
        // Runs two passes over the same folder list: the tracked image with error reporting, then
        // the first numbered image without it, timing both together.
        long start=System.currentTimeMillis();
        MaskCorrectionTask mct = new MaskCorrectionTask();
        mct.processFileList(liste2,"tracked_cells_resized.tif",true);
        mct.processFileList(liste2,CommonUtils.getImageName(1),false);
        double d=(System.currentTimeMillis()-start)/1000.0;
        System.out.println("ellapsed time --> "+d+"s");
        System.exit(0);
    }
}
