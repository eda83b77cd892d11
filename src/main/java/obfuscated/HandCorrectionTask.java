/*
 * Straightens small white pixel configurations in a binary mask. For every interior white pixel,
 * its 3x3 neighbourhood is compared with the input patterns in patternMap, and on a match the
 * paired output pattern is written over that window. The map holds four pairs: A and B, plus a
 * flipped A and a mirrored B, filled once when the class loads. correctAll loads each folder's
 * handCorrection.tif, corrects it on the calling thread while building the save task, and queues
 * that task to overwrite the same file.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaveTask;
import Commons.ImageSaver;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class HandCorrectionTask extends GenericFunctionTools{
    
    
    // patterns below: 1 = white (0xFFFFFF), 0 = black
    
    // 0 0 0
    // 0 1 0
    // 1 0 1
    private static final int[] patternInputA=new int[]{
	0,0,0,
	0,0x00FFFFFF,0,
	0x00FFFFFF,0,0x00FFFFFF
    };
    
    // 0 0 0
    // 0 0 0
    // 1 1 1
    private static final int[] patternOutputA=new int[]{
	0,0,0,
	0,0,0,
	0x00FFFFFF,0x00FFFFFF,0x00FFFFFF
    };
    
    // 1 0 0
    // 0 1 0
    // 1 0 0
    private static final int[] patternInputB=new int[]{
	0x00FFFFFF,0,0,
	0,0x00FFFFFF,0,
	0x00FFFFFF,0,0
    };
    
    // 1 0 0
    // 1 0 0
    // 1 0 0
    private static final int[] patternOutputB=new int[]{
	0x00FFFFFF,0,0,
	0x00FFFFFF,0,0,
	0x00FFFFFF,0,0
    };
    
    
    
    public HandCorrectionTask(Object... callParam) {
	setCallableParameters(callParam);      
    }       
    
    public HandCorrectionTask(){
	
    }
    
    /**
     * Folders are processed one after another here; only the save tasks are batched in an array
     * sized to the processor count.
     */
    public void correctAll(ArrayList folders) {
	Callable[] _callableTasks = new Callable[CommonUtils.nb_of_processors_to_use];	
	for(int k=0;k<folders.size();k++){
	    // Progress is the share of folders already started, e.g. k=3 of 4 gives 75; 100 is never
	    // reached inside the loop.
	    fireProgress(k*100/folders.size());
	    // Cancelling returns before finalize, so tasks still held in the array are not passed on.
	    if(cancel)return;
	    String _img = CommonUtils.getName((String)folders.get(k));
	    _callableTasks = addCallableAndExecuteIfFull(_callableTasks,
		new ImageSaveTask(
		    new HandCorrectionTask().applyHandCorrections(
			new ImageLoader().load(_img+"/handCorrection.tif")
		    ),
		    _img+"/handCorrection.tif"
		)
	    );
	}
	finalize(_callableTasks);
    }
    
    /**
     * Keys are int[] and so hash by identity: equal arrays would stay separate entries, and entry
     * order is not fixed.
     */
    public static HashMap patternMap=new HashMap();
    static{
	patternMap.put(patternInputA, patternOutputA);
	patternMap.put(PatternUtils.flipPattern(patternInputA), PatternUtils.flipPattern(patternOutputA));
	patternMap.put(patternInputB, patternOutputB);
	patternMap.put(PatternUtils.mirrorPattern(patternInputB), PatternUtils.mirrorPattern(patternOutputB));     
    }
    
    /**
     * Only a one-element parameter array triggers a correction; any other count goes straight to
     * super.call().
     */
    public Object call(){    
	if(callableParameters.length==1){
	    applyHandCorrections((BufferedImage)callableParameters[0]);
	}
	return super.call();
    }
    
    public BufferedImage applyHandCorrections(BufferedImage mask){	
	if(mask==null)return mask;
	int w=mask.getWidth();
	int h=mask.getHeight();
	// Starting at 1 and stopping before w-1 and h-1 keeps the whole 3x3 window inside the image,
	// so border pixels are never window centres.
	for(int x=1;x<w-1;x++){
	    for(int y=1;y<h-1;y++){
		// Masking drops the alpha byte, so only pure white pixels are examined.
		int pxl = mask.getRGB(x, y)&0x00FFFFFF;
		if(pxl==0x00FFFFFF){
		    int[] environement3x3 = CommonUtils.get3x3Neighborhood(mask, x, y, 0x00FFFFFF);
		    // The neighbourhood is read once per pixel, so every pattern is matched against it as
		    // it was before any output pattern was applied in this loop.
		    Set entrySet = patternMap.entrySet();
		    for(Object entry:entrySet){
			if(PatternUtils.patternsMatch(environement3x3, (int[])((Map.Entry)entry).getKey())){
			    mask = CommonUtils.apply3x3Pattern(mask, x, y, (int[])((Map.Entry)entry).getValue());
			}		    
		    }		    
		}
	    }
	}           
	return mask;
    }
    
    /**
     * Shows a fresh load of the mask beside the corrected result, so the original shown is not the
     * object passed to applyHandCorrections.
     */
    public static void main(String[] args) {
	String defaultMask="/home/user/ownCloud/neuron_segmentation_test/test_mask.png";
	// test code
	BufferedImage mask = new ImageLoader().load(defaultMask);
	CommonUtils.openImageJ();
	ImageSaver.popJ(
	    new BufferedImage[]{
		new ImageLoader().load(defaultMask),
		new HandCorrectionTask().applyHandCorrections(mask)
	    }
	);
    }
       
}
