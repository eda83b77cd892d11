/*
 * Turns a mask into polygon ROIs. extractRois normalises the image so that regions differ from the
 * background colours, gathers each region, traces its outline and stores it as a polygon coloured
 * with the region's value. processImage runs this on one folder's mask and writes the list to an
 * ROI file, optionally after the ROIs already stored there. processAll queues one task per folder
 * in processor-sized batches, and call() unpacks the four parameters. smooth redraws the polygons
 * filled white on a new image.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.MyBufferedImage;

import MyShapes.MyPolygon2D;
import MyShapes.PARoi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class MaskSmoother extends GenericFunctionTools{
   
    public MaskSmoother(Object... calParam) {
	setCallableParameters(calParam);
    }
    public MaskSmoother(){
    }
    
    public Object call(){		
	if(callableParameters.length==4){
	    processImage(
		callableParameters[0].toString(), 
		callableParameters[1].toString(), 
		callableParameters[2].toString(),
		CommonUtils.String2Boolean(callableParameters[3])
	    );
	}
	return super.call();
    }
    
    /**
     * Queues one MaskSmoother per entry; the boolean is boxed to fit the Object parameters, and
     * call turns it back with String2Boolean.
     */
    public void processAll(ArrayList _imgList, String _inputMask,String _outputRois, boolean _addRois) {
	Callable[] _callableTasks = new Callable[CommonUtils.nb_of_processors_to_use];	
	for(int k=0;k<_imgList.size();k++){
	    // Same progress rule as the other batch tasks, e.g. entry 2 of 8 reports 25.
	    fireProgress(k*100/_imgList.size());
	    if(cancel)return;
	    _callableTasks = addCallableAndExecuteIfFull(_callableTasks, 
		new MaskSmoother(
		    _imgList.get(k),
		    _inputMask,
		    _outputRois,
		    Boolean.valueOf(_addRois)
		)
	    );
	}
	finalize(_callableTasks);	
    }
   
    /**
     * Appends one polygon per coloured region to _PAList_in itself when one is given, or to a new
     * list when it is null, and returns that list.
     */
    public ArrayList extractRois(BufferedImage _mask, ArrayList _PAList_in){
	ArrayList _paList = null;
	if(_PAList_in==null){
	    _paList = new ArrayList();
	}else{
	    _paList = _PAList_in;
	}
	BufferedImage _wk = CommonUtils.convertImage(_mask,0,2);		
	// Copy taken before any recolouring; it supplies each polygon's colour later.
	BufferedImage _inMask = CommonUtils.copyImg(_wk);
	// Stays true only while every pixel seen is pure black or white; the inner break plus the
	// check after it stop both loops at the first other value.
	boolean wkIsInv = true;
	int w = _wk.getWidth();
	int h = _wk.getHeight();

	// the image is considered inverted when it only contains black and white pixels
	for(int i=0;i<w;i++){
	    for(int j=0;j<h;j++){
		int gray = _wk.getRGB(i,j)&0x00ffffff;			
		if(gray==0xFFFFFF ||gray==0){									
		}else{
		    wkIsInv = false;
		    break;
		}
	    }
	    if(!wkIsInv)break;		
	}

	// Grey-level image: black turns white, so only intermediate values count as regions in the
	// scan below.
	if(!wkIsInv){
	    for(int i=0;i<w;i++){
		for(int j=0;j<h;j++){
		    int gray = _wk.getRGB(i,j)&0x00ffffff;			
		    if(gray==0){
			_wk.setRGB(i, j, 0x00FFFFFF);
		    }				
		}
	    }
	}else{
	    // Binary image: black turns white and white turns red, so each white area becomes a region
	    // of the one non-background colour; e.g. a white cell on black becomes a red patch on
	    // white.
	    for(int i=0;i<w;i++){
		for(int j=0;j<h;j++){
		    int gray = _wk.getRGB(i,j)&0x00ffffff;			
		    if(gray==0){
			_wk.setRGB(i, j, 0x00FFFFFF);
		    }else if(gray==0xFFFFFF){
			_wk.setRGB(i, j, 0x00FF0000);
		    }				
		}
	    }
	}	
	
	MyBufferedImage cl_bi = new MyBufferedImage(w,h);	
	try{			
	    ColorMarker ctl = new ColorMarker();			
	    BufferedImage proc = _wk; 		
	    for(int i=0;i<w;i++){
		for(int j=0;j<h;j++){							
		    int c = proc.getRGB(i, j);
		    if(c!=0 && c!=0x00ffffff){									
			// The region is collected from (i,j) using the same two values the scan treats as
			// background, then its outline is traced on the empty cl_bi.
			ArrayList clouds=ctl.collectRegion(proc, i,j, 0, 0x00ffffff);
			ArrayList _newRoiList = ctl.traceContour(cl_bi, clouds);
			// A binary region thus keeps white and a grey region keeps its grey value, alpha byte
			// included.
			int gray = _inMask.getRGB(i,j);
			MyPolygon2D.Double pDouble = new MyPolygon2D.Double(_newRoiList);
			pDouble.setDrawColor(gray);
			_paList.add(pDouble);
		    }					
		}
	    }		
	}catch(Exception ex) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    ex.printStackTrace(pw);
	    String sStackTrace = sw.toString(); // stack trace as a string	    
	    pw.close();
	    fireError("\nError:\n"+sStackTrace);
	}		
	return _paList;
    }

    // the mask redrawn white from its polygon ROIs (extractRois), which fills holes and smooths the outlines
    public BufferedImage smooth(BufferedImage _mask, ArrayList _PAList_in){
	BufferedImage out = new MyBufferedImage(_mask.getWidth(), _mask.getHeight());
	java.awt.Graphics2D g = out.createGraphics();
	// Polygons already in _PAList_in are drawn too; each element is cast to MyPolygon2D.Double and
	// recoloured white before it is filled.
	for(Object roi : extractRois(_mask, _PAList_in)){
	    ((MyPolygon2D.Double)roi).setDrawColor(0xFFFFFF);
	    ((MyPolygon2D.Double)roi).drawAndFill(g);
	}
	g.dispose();
	return out;
    }
   
    public void processImage(String _FolderPath,String _mask,String RoiOut, boolean addRoi){
	try{			
	    // All files are read from and written to the folder named by getName.
	    String imgPath=CommonUtils.getName(_FolderPath);
	    BufferedImage _img = new ImageLoader().load(imgPath+"/"+_mask);
	    ArrayList _paList=new ArrayList();
	    // Existing ROIs are kept only if the file exists and holds a non-empty ArrayList that is
	    // of PARoi shapes. Otherwise the output holds only the new polygons.
	    if(addRoi && new File(imgPath+"/"+RoiOut).exists()){
		Object o = new ImageLoader().loadObject(imgPath+"/"+RoiOut);
		if(o!=null){
		    if(o instanceof ArrayList){
			if(!((ArrayList)o).isEmpty()){
			    if(((ArrayList)o).get(0) instanceof PARoi){
				_paList.addAll((ArrayList)o);
			    }
			}
		    }
		}
	    }	    	    
	    // Kept ROIs come first and the new polygons follow; the whole list then replaces the
	    // RoiOut file.
	    _paList=extractRois(_img,_paList);
	    ImageSaver.saveObject(_paList,imgPath+"/"+RoiOut);
	}
	catch(Exception ex) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    ex.printStackTrace(pw);
	    String sStackTrace = sw.toString(); // stack trace as a string
	    
	    pw.close();
	    fireError("\nError:\n"+sStackTrace);
	}	
    }
	
    /**
     * Batch run over a list file using all processors, printing the elapsed seconds; System.exit
     * ends the JVM even if worker threads remain.
     */
    public static void main(String[] args) {		
	CommonUtils.setMaxNbOfProcessorsToMaxPossible();
	ContentReader o = new ContentReader();
	ArrayList _list = o.readList("/D/sample_images_PA/egg_chambers/list.lst");
	long start = System.currentTimeMillis();
	new MaskSmoother().processAll(
	    _list,
	    "mask.tif", 
	    "ROIs_100.roi",
	    false
	    );	
	long stop = System.currentTimeMillis();
	System.out.println("ellapsed time --> "+(stop-start)/1000d+"s");
	System.exit(0);
    }
	
}
