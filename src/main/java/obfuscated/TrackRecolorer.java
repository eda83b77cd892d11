/*
 * Recolours one tracked cell across frames. The tracking colour at p in frame firstFrame's
 * tracked_cells_resized.tif is replaced by newColor in that frame and every later one. Frames are
 * handled one after another with fillRegion when multithreading is off or fewer than two
 * processors are set. Otherwise they run as ColorFrameTask jobs on a fixed pool, submitted in
 * groups of the processor count and awaited group by group. The result is false when p lies on
 * black or white or the run is cancelled, and true otherwise, including when tasks failed and were
 * only reported through fireError.
 */
package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TrackRecolorer extends GenericFunctionTools{
    
    public boolean recolorTrack(ArrayList myFolders, int firstFrame, Point p, int newColor){
        ImageLoader l = new ImageLoader();
        String folder = CommonTools.getName((String)myFolders.get(firstFrame));
        BufferedImage previmg = l.load(folder+"/tracked_cells_resized.tif");
        int b = previmg.getRGB(p.x, p.y);
        // Black and white are background, so a point there has no track to recolour and nothing is
        // written. The comparison includes the alpha byte.
        if((b == 0x00FFFFFF)||(b == 0x00000000)) return false;
        
        if(!CommonTools.isMultiThreadable() || (CommonTools.nb_of_processors_to_use < 2)){
            ColorMarkerBase myCMT = new ColorMarkerBase();
            for(int i=firstFrame; i<myFolders.size(); i++){
                int pc = (i*100)/(myFolders.size());
                fireProgress(pc);
                if(cancel) return false;
                // One ColorMarkerBase is shared by all frames in this sequential path.
                fillRegion((String)myFolders.get(i), b, newColor, myCMT);
            }
            return true;
        }
        ExecutorService pool = Executors.newFixedThreadPool(CommonTools.nb_of_processors_to_use);
        
        int taskStep = CommonTools.nb_of_processors_to_use;
        int count = firstFrame;
        
        //Multi-threadable code
        int i = firstFrame;
        // count grows by one per awaited task and so keeps pace with i. For example, firstFrame 2,
        // 7 folders and 4 threads give a group of frames 2 to 5, then frame 6, and count ends at
        // 7.
        while((i<myFolders.size())&&(count<myFolders.size())){//regularly issue groups of tasks, if the index is within the list...
            ArrayList localFutures = new ArrayList();
            Future f;
            
            for(int j=0; (j<taskStep)&&(i+j<myFolders.size()); j++){
                f = pool.submit(new ColorFrameTask((String)myFolders.get(i+j), b, newColor));
                localFutures.add(f);
            }
            
            for(int j=0; j<localFutures.size(); j++){//check the results...
                int pc = (count*100)/(myFolders.size());
                fireProgress(pc);
                // Cancel is checked before each wait; shutdownNow stops the pool, while frames
                // already written keep their new colour.
                if(cancel){
                    pool.shutdownNow();
                    return false;
                }
                
                try {
                    f = (Future) localFutures.get(j);
                    // get blocks until the frame's task ends; a failure is reported and the next
                    // frame is still awaited.
                    f.get();
                } catch (Exception ex) {
                    StringWriter errors = new StringWriter();
                    PrintWriter myWriter = new PrintWriter(errors);
                    ex.printStackTrace(myWriter);
                    String myException = errors.toString();
                    myWriter.close();
                    fireError("\nError:\n"+myException);
                }
                
                count++;
            }
            
            i += taskStep;
        }
        
        ArrayList localFutures = new ArrayList();
        for(int n=count; n<myFolders.size(); n++){
            Future f = pool.submit(new ColorFrameTask((String)myFolders.get(n), b, newColor));
            localFutures.add(f);
        }
        
        for(int j=0; j<localFutures.size(); j++){//check the results...
            int pc = ((count+j)*100)/(myFolders.size());
            fireProgress(pc);
            if(cancel){
                pool.shutdownNow();
                return false;
            }
            
            try {
                Future f = (Future) localFutures.get(j);
                f.get();
            } catch (Exception ex) {
                StringWriter errors = new StringWriter();
                PrintWriter myWriter = new PrintWriter(errors);
                ex.printStackTrace(myWriter);
                String myException = errors.toString();
                myWriter.close();
                fireError("\nError:\n"+myException);
            }
        }
        // The pool is shut down only once every result has been awaited.
        pool.shutdown();
        
        return true;
    }
    
    /**
     * Scans only interior pixels, column by column, and fills only the first region found with
     * colour col. The file is saved back even when no pixel matches.
     */
    public void fillRegion(String foldername, int col, int newCol, ColorMarkerBase myCMT) {
//cut folder
        String cut = CommonTools.getName(foldername);
//load image
        ImageLoader l = new ImageLoader();
        BufferedImage n = l.load(cut+"/tracked_cells_resized.tif");
//scan for first pixel, fill only that region
        int w = n.getWidth();
        int h = n.getHeight();
        scan:
        for(int x=1; x<w-1; x++){
            for(int y=1; y<h-1; y++){
                if(n.getRGB(x, y) == col){
                    myCMT.fillRegion(n, x, y, newCol);
                    break scan;
                }            
            }
        }
//save image
        ImageSaver.save(n, cut+"/tracked_cells_resized.tif");
    }
    
    public static void main(String[] args){
        
    }
}
