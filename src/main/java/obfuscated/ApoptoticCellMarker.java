/*
 * Sorts the tracked cells of one frame into two id lists and applies that choice to every frame.
 * White regions of inputPreprocessBd are looked up in the frame's apoptotic_cells.tif. Where a
 * region pixel there is black, the tracking colour from tracked_cells_resized.tif goes into
 * apoptoticIds; where it is neither black nor white, it goes into nonApoptoticIds. Each frame's
 * apoptotic_cells.tif is then repainted cell by cell from those lists. If anything was painted,
 * the frame is saved and passed to PositionTracker.
 */
package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ApoptoticCellMarker extends GenericFunctionTools{
    
    public void markApoptotic(ArrayList myFolders, BufferedImage inputPreprocessBd, int folderPos){
        ColorMarkerBase cmb = new ColorMarkerBase();
        BufferedImage previous = CommonTools.copyImg(inputPreprocessBd);
        
        String cut = CommonTools.strCutLeftLast((String)myFolders.get(folderPos), ".");
        BufferedImage sample = new ImageLoader().load(cut+"/apoptotic_cells.tif");
        BufferedImage previousTracking = new ImageLoader().load(cut+"/tracked_cells_resized.tif");
        
        int w = sample.getWidth();
        int h = sample.getHeight();
        
        ArrayList apoptoticIds = new ArrayList();
        ArrayList nonApoptoticIds = new ArrayList();
        
        // The scan size is taken from sample, so previous and previousTracking must be at least as
        // large as that frame's apoptotic_cells.tif.
        for(int x=0; x<w; x++){
            for(int y=0; y<h; y++){
                // The alpha byte is masked off so a white pixel matches whatever alpha getRGB
                // reports. Each such pixel starts a region, and its recorded pixels (regionX and
                // regionY, up to getRegionSize) are sorted next.
                int color = previous.getRGB(x, y)&0x00FFFFFF;
                if(color == 0x00FFFFFF){
//color was white, i.e. identified as non surrounded
                    cmb.markRegion(previous, x, y, 0x000000);
//now we go through cell connected positions
                    for(int i=0; i<cmb.getRegionSize(); i++){
//if it is marked as apoptotic
                        if(sample.getRGB(cmb.regionX[i], cmb.regionY[i]) == 0x00000000){
                            // The tracking image is read with its alpha byte, and that full value
                            // is the cell id; each id is stored once, so the list works as a set.
                            int cellcolor = previousTracking.getRGB(cmb.regionX[i], cmb.regionY[i]);
                            if(!apoptoticIds.contains(cellcolor)){
//add tracking id to apoptoticIds
                                apoptoticIds.add(cellcolor);
                            }
                        } else if(sample.getRGB(cmb.regionX[i], cmb.regionY[i]) == 0x00FFFFFF){
//color was white
                            
                        } else {
//if is was not marked as apoptotic
                            int cellcolor = previousTracking.getRGB(cmb.regionX[i], cmb.regionY[i]);
                            if(!nonApoptoticIds.contains(cellcolor)){
//add tracking id to nonApoptoticIds
                                nonApoptoticIds.add(cellcolor);
                            }
                        }
                    }
                }
            }
        }
        
        for(int p=0; p<myFolders.size(); p++){
            // Progress is the share of frames started; for example, frame 3 of 10 gives 30.
            int pc = (p*100)/(myFolders.size());
            fireProgress(pc);
            if(cancel) return;
            
            String cut2 = CommonTools.getName((String)myFolders.get(p));
            
            sample = new ImageLoader().load(cut2+"/apoptotic_cells.tif");
            BufferedImage t = new ImageLoader().load(cut2+"/tracked_cells_resized.tif");
            // a frame without its apoptotic cells or tracked cells is left as it is
            if(sample == null || t == null) continue;
            
            w = sample.getWidth();
            h = sample.getHeight();
            
            boolean changesToSave = false;
            
            for(int x=0; x<w; x++){
                for(int y=0; y<h; y++){
                    int col = t.getRGB(x, y);
                    if((col != 0x00000000)&&(col != 0x00FFFFFF)){
                        // fillRegion is given black, a colour this scan skips. The region it
                        // records is what paintRegion then repaints in sample.
                        cmb.fillRegion(t, x, y, 0x00000000);
                        if(nonApoptoticIds.contains(col)){
                            cmb.paintRegion(sample, 0x00000000);
                            changesToSave = true;
                        }
                        // This test comes after the non-apoptotic one, so an id found in both
                        // lists ends up painted 0x0000FF.
                        if(apoptoticIds.contains(col)){
                            cmb.paintRegion(sample, 0x000000FF);
                            changesToSave = true;
                        }
                    }
                }
            }
            
            // PositionTracker is given the full folder entry, not the name from getName, and only
            // for frames whose image was saved.
            if(changesToSave){
                ImageSaver.save(sample, cut2+"/apoptotic_cells.tif");
                new PositionTracker().run(new String[]{(String)myFolders.get(p)});
            }
        }
    }
    
    public static void main(String[] args){
        System.exit(0);
    }
}
