/*
 * Carries bond fate colours from one frame to all frames. Each region of previousProj that is
 * non-white and differs from that frame's bd_fate.tif supplies a fate colour. That colour is
 * paired with every tracked_bd.tif id found in the region, using the parallel lists myIds and
 * myColors. Each frame's bd_fate.tif then has every tracked bond with a listed id repainted in its
 * paired colour, and is saved.
 */
package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class FateTrackingTask extends GenericFunctionTools{
    
    public void trackFates(ArrayList myFolders, BufferedImage previousProj, int folderPos){
        ColorMarkerBase cmb = new ColorMarkerBase();
        BufferedImage previous = CommonTools.copyImg(previousProj);
        
        String cut = CommonTools.getName((String)myFolders.get(folderPos));
        BufferedImage sample = new ImageLoader().load(cut+"/bd_fate.tif");
        BufferedImage previousTracking = new ImageLoader().load(cut+"/tracked_bd.tif");
        
        // Without the starting frame's images, nothing is collected and no frame is changed.
        if(sample == null || previousTracking == null) return;
        
        int w = sample.getWidth();
        int h = sample.getHeight();
        
        ArrayList myIds = new ArrayList();
        ArrayList myColors = new ArrayList();
        
        for(int x=0; x<w; x++){
            for(int y=0; y<h; y++){
                int color = previous.getRGB(x, y);
                // Both sides are compared with alpha, so a pixel counts as changed only if its
                // full ARGB value differs from the fate image.
                if((color != 0x00FFFFFF)&&(color != sample.getRGB(x, y))){
                    cmb.markRegion(previous, x, y, 0x000000);
                    // A black start pixel has the same colour markRegion is given, so it is added
                    // to the region by hand with addPoints.
                    if(color == 0x00000000){
                        ArrayList tmp = new ArrayList();
                        tmp.add(new Point(x, y));
                        cmb.addPoints(tmp);
                    }
                    
                    //here we collect the colors :
                    for(int i=0; i<cmb.getRegionSize(); i++){
                        int col = previousTracking.getRGB(cmb.regionX[i], cmb.regionY[i]);
                        // An id keeps the first colour it meets, since later regions sharing it
                        // are skipped. myIds and myColors grow together, so their indexes stay
                        // paired.
                        if(!myIds.contains(col)){
                            myIds.add(col);
                            myColors.add(color);
                        }
                    }
                }
            }
        }
        
        for(int p=0; p<myFolders.size(); p++){
            int pc = (p*100)/(myFolders.size());
            fireProgress(pc);
            if(cancel) return;
            
            String cut2 = CommonTools.getName((String)myFolders.get(p));
            
            sample = new ImageLoader().load(cut2+"/bd_fate.tif");
            BufferedImage t = new ImageLoader().load(cut2+"/tracked_bd.tif");
            // a frame without its bond fates or tracked bonds is left as it is
            if(sample == null || t == null) continue;
            
            w = sample.getWidth();
            h = sample.getHeight();
            
            for(int x=0; x<w; x++){
                for(int y=0; y<h; y++){
                    int col = t.getRGB(x, y);
                    if((col != 0x00000000)&&(col != 0x00FFFFFF)){
                        cmb.markRegion(t, x, y, 0x00000000);
                        // indexOf finds the id's slot in myIds, which is also the slot of its
                        // colour in myColors; -1 means the bond keeps its fate.
                        int posidx = myIds.indexOf(col);
                        if(posidx != -1){
                            cmb.paintRegion(sample, (Integer)myColors.get(posidx));
                        }
                    }
                }
            }
            // The file is rewritten for each frame reached, whether it changed or not.
            ImageSaver.save(sample, cut2+"/bd_fate.tif");
        }
    }
    
    public static void main(String[] args){
        
    }
}
