/*
 * Looks through the frame folders in order for the first pixel of a given colour. It searches
 * tracked_bd.tif when mode is MODE_BD and tracked_cells_resized.tif for any other mode, and
 * reports the frame and a point of the matching region as text. Progress and cancel are checked
 * once per frame. Any exception is sent to fireError and the default text is returned.
 */
package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ColorFrameFinder
        extends GenericFunctionTools{
    
    public ColorFrameFinder(){
        
    }
    
    public static final int MODE_CELLS = 0;
    public static final int MODE_BD = 1;
    
    public String findFirstPixel(ArrayList myFolders, int myColor, int mode){
        ColorMarkerBase cmt = new ColorMarkerBase();
        String answer = "Not Found/Not Valid";
        
        try{
            for(int p=0; p<myFolders.size(); p++){
//proceed each folder
                int pc = (p*100)/(myFolders.size());
                fireProgress(pc);
                // A cancel returns the default text, not a partial result.
                if(cancel) return answer;
                
                String cut = CommonTools.getName((String)myFolders.get(p));
                
                BufferedImage mask;
                if(mode == MODE_BD){
                    mask = new ImageLoader().load(cut+"/tracked_bd.tif");
                } else {
                    mask = new ImageLoader().load(cut+"/tracked_cells_resized.tif");
                }
                int w = mask.getWidth();
                int h = mask.getHeight();
                
                for(int x=0; x<w; x++){
                    for(int y=0; y<h; y++){
                        int col = mask.getRGB(x, y);
                        // Matching either the full ARGB value or only its RGB part lets myColor be
                        // given with or without alpha; a pixel 0xFF123456 matches both 0xFF123456
                        // and 0x123456.
                        if((col == myColor)||((col&0x00FFFFFF)==myColor)){
                            cmt.markRegion(mask, x, y, 0x00000000);
                            Point myPoint = cmt.getRegionPoint();
                            // Frames are numbered from 1, so a hit in the first folder gives text
                            // such as Frame#: 1 Coords: 12;40.
                            answer = "Frame#: "+(p+1)+" ";
                            answer += "Coords: "+myPoint.x+";";
                            answer += myPoint.y;
                            return answer;
                        }
                    }
                }
            }
            return answer;
        } catch(Exception e){
            StringWriter errors = new StringWriter();
            PrintWriter myWriter = new PrintWriter(errors);
            e.printStackTrace(myWriter);
            String myException = errors.toString();
            myWriter.close();
            fireError("\nError:\n"+myException);
        }
        return answer;
    }
    
    public static void main(String[] args){
        
    }
}
