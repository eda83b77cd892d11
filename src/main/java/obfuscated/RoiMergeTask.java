/*
 * Concatenates stored ROI lists within each folder into one output file. mergeRoiFiles optionally
 * starts from the output file's current list, appends each named file's list in the order given,
 * skips loads that return null, and saves the result. mergeAll queues one task per folder in
 * processor-sized batches, and call() unpacks the four parameters.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class RoiMergeTask extends GenericFunctionTools{
   
    public RoiMergeTask(Object... calParam) {
	setCallableParameters(calParam);
    }
    public RoiMergeTask(){
    }
    
    public Object call(){		
	if(callableParameters.length==4){
	    mergeRoiFiles(
		callableParameters[0].toString(), 
		callableParameters[1].toString(), 
		CommonUtils.String2Boolean(callableParameters[2]),
		CommonUtils.toStringArray(callableParameters[3])
	    );
	}
	return super.call();
    }
    
    public void mergeAll(ArrayList _imgList,String _outRoi, boolean _addRois,String... _roisToMerge) {
	Callable[] _callableTasks = new Callable[CommonUtils.nb_of_processors_to_use];	
	for(int k=0;k<_imgList.size();k++){
	    fireProgress(k*100/_imgList.size());
	    if(cancel)return;
	    _callableTasks = addCallableAndExecuteIfFull(_callableTasks, 
		new RoiMergeTask(
		    _imgList.get(k),
		    _outRoi,
		    Boolean.valueOf(_addRois),
		    _roisToMerge
		    
		)
	    );
	}
	finalize(_callableTasks);	
    }   
      
    public void mergeRoiFiles(String _FolderPath,String _outRoi, boolean _addRois,String... _roisToMerge){
	try{			
	    String imgPath=CommonUtils.getName(_FolderPath);	    
	    ArrayList _paList=new ArrayList();	    	    
	    // With _addRois the output file's current list comes first; a duplicate name is not
	    // detected, so naming the output among the inputs as well adds its content twice.
	    if(_addRois){
		Object _currentRois=new ImageLoader().loadObject(imgPath+"/"+_outRoi);
		if(_currentRois!=null){
		    _paList.addAll((ArrayList)_currentRois);
		}
	    }
	    // Lists are appended in argument order; a loaded object that is not an ArrayList throws,
	    // the catch reports it, and nothing is saved.
	    for(int i=0;i<_roisToMerge.length;i++){
		Object _inRoi=new ImageLoader().loadObject(imgPath+"/"+_roisToMerge[i]);
		if(_inRoi!=null){
		    _paList.addAll((ArrayList)_inRoi);
		}
	    }
	    ImageSaver.saveObject(_paList, imgPath+"/"+_outRoi);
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
     * With _addRois false and ROIs_002.roi also given as the last input, the saved file holds
     * ROIs_100, then the manual divisions, then the old ROIs_002 content, once.
     */
    public static void main(String[] args) {		
	CommonUtils.setMaxNbOfProcessorsToMaxPossible();
	ContentReader o = new ContentReader();
	ArrayList _list = o.readList("/D/sample_images_PA/egg_chambers/list.lst");
	long start = System.currentTimeMillis();
	new RoiMergeTask().mergeAll(
	    _list,
	    "ROIs_002.roi",
	    false,
	    "ROIs_100.roi",
	    "manually_drawn_cell_divisions.roi",
	    "ROIs_002.roi"
	    );	
	long stop = System.currentTimeMillis();
	System.out.println("ellapsed time --> "+(stop-start)/1000d+"s");
	System.exit(0);
    }   
}
