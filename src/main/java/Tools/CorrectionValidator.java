/*
 * Checks per-folder segmentation results in parallel and summarises which folders pass. Each
 * CorrectionValidator doubles as a task: the varargs constructor stores its parameters, and call
 * runs compareMaskPair for four parameters or verifyHandCorrections for two. compareMasksBatch and
 * loadCellMaps build one task per path and hand them to the inherited batching helpers. They then
 * reduce the collected outputs with countPassed and buildUpdateReport into a two-element array of
 * pass count and report. loadCellMaps first reads each folder's TA.db cells table into a
 * position-to-area map, and only then starts the checks.
 */
package Tools;

import Commons.GenericFunctionTools;
import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.ImageLoader;

import DB.MySQLDatabseHandler;

import obfuscated.ColorPainter;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class CorrectionValidator extends GenericFunctionTools
{

    /**
     * These values are matched by the switch in compareMaskPair; any other value, such as 2, makes
     * it return true without comparing.
     */
    public final static int MODE_PLAIN = 0;
    public final static int MODE_INVERT = 3;//the second mask is inverted before comparing
    public final static int MODE_OVERLAP = 1;//only compares foreground/background inside the image border
    
    public CorrectionValidator(){}
    
    /**
     * Stores the arguments later read by call; their count decides which check runs.
     */
    public CorrectionValidator(Object ... o)
    {
	setCallableParameters(o);
    }

    @Override
    public Object call()
    {
	// The fourth parameter is parsed from its string form as the compare mode, so the int boxed by
	// compareMasksBatch works here.
	if (callableParameters.length==4) return compareMaskPair(callableParameters[0].toString(),callableParameters[1].toString(),callableParameters[2].toString(),CommonUtils.String2Int(callableParameters[3].toString()));
	if (callableParameters.length==2) return verifyHandCorrections(callableParameters[0].toString(),(HashMap<Point2D.Double,Double>)callableParameters[1]);
	// Any other parameter count falls back to the inherited call.
	return super.call();
    }

    /*
     * compareMasksBatch : receives a list of folders and compares the given masks against the gt masks
     */
    public Object[] compareMasksBatch(ArrayList paths,String gt_mask_name,String auto_mask_name,int compare_mode)
    {
	// The array is passed to the inherited helper with each new task and replaced by the array it
	// returns.
	Callable [] cal = new Callable[CommonUtils.nb_of_processors_to_use];
	for (int i = 0; i < paths.size(); i++) 
	{
	    fireProgress(100 * i / paths.size());
	    // On cancel, no summary is built and the caller gets null instead of the two-element
	    // array.
	    if (cancel)return null;
	    cal = addCallableOrExecuteIfFullAndSaveOutput(cal, new CorrectionValidator(paths.get(i),gt_mask_name,auto_mask_name,compare_mode));
	}
	finalizeAndGetOutPut(cal);
	Object [] out=new Object[2];
	ArrayList corrects = getCallableOutputs();
	out[0]=countPassed(corrects);
	// buildUpdateReport pairs the i-th output with paths.get(i), and it returns null when no
	// output is false.
	out[1]=buildUpdateReport(paths, corrects);
	return out;
    }
    
    /**
     * Checks each stored cell seed against handCorrection.tif in the folder given by
     * CommonUtils.getName(path). An empty map, or one whose seeds all lie outside the image,
     * returns true.
     */
    public boolean verifyHandCorrections(String path,HashMap<Point2D.Double,Double> pos_2_area)
    {
	try
	{
	    ColorPainter cp=new ColorPainter();
	    String results_folder=CommonUtils.getName(path);
	    BufferedImage handcor=new ImageLoader().load(results_folder+"/handCorrection.tif");
	    int w=handcor.getWidth(),h=handcor.getHeight();
	    for (Point2D.Double pos:pos_2_area.keySet())
	    {
		// Seeds outside the image are skipped rather than failing; for example, an x equal to the
		// width is skipped.
		if (pos.x<0 || pos.x>=w || pos.y<0 || pos.y>=h) continue;
		if (handcor.getRGB( (int)pos.x, (int)pos.y )!=0)return false;//the first pixel of a cell must not be on a bond
		// The fill from the seed in red must report a filled area equal to the stored area; a
		// stored 120.0 against a reported 119 returns false.
		cp.fill(handcor, (int)pos.x, (int)pos.y, (255<<16)+(0<<8)+0);
		if (cp.getFilledArea()!=pos_2_area.get(pos)) return false;
	    }	    
	    return true;
	}catch(Exception e)
	{
	    // Any exception, such as a missing image leaving handcor null, is reported and counts as a
	    // failed check.
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    String sStackTrace = sw.toString(); // stack trace as a string
	    pw.close();
	    fireError("\nError:\n" + sStackTrace);
	    return false;
	}
    }

    /**
     * Reads each folder's cell seeds and areas, then checks them all. It returns null on a
     * database error or on cancel; otherwise it returns the pass count and report, like
     * compareMasksBatch.
     */
    public Object[] loadCellMaps(ArrayList paths)
    {
	Object [] result=null;
	ArrayList cellMaps=new ArrayList();
	MySQLDatabseHandler db=null;
	try
	{
	    for (int i=0;i<paths.size();i++)
	    {
		String results_folder=CommonUtils.getName((String)paths.get(i));
		db = new MySQLDatabseHandler(results_folder+"/TA.db");
		ResultSet rs = db.executeQueryAndGetResultset("SELECT * FROM cells;");
		int [] columns=db.getPosOfCols(rs, "first_pixel_x_cells","first_pixel_y_cells","area_cells");
		ArrayList res=db.getColumnsAsCastedArray(rs, columns);//x positions, y positions, areas
		// The columns are read in the order x, y, area, so the x and y lists pair into seed points
		// by index.
		ArrayList<Point2D.Double> pos_cells=db.convertDoubleToPoint2D((ArrayList<Double>)res.get(0), (ArrayList<Double>)res.get(1));
		ArrayList pixAreaOfEachCells=(ArrayList)res.get(2);
		HashMap pos_2_area=new HashMap();
		int cpt=0;
		for (Point2D.Double pos:pos_cells)
		{
		    // Point2D.Double compares by coordinates, so if two cells share the same first pixel,
		    // only the later area is kept.
		    pos_2_area.put(pos, pixAreaOfEachCells.get(cpt++));
		}
		cellMaps.add(pos_2_area);
		db.closeDb();
	    }
	}catch(SQLException e)
	{
	    // Any SQLException is reported and returns null before any check is run.
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    String sStackTrace = sw.toString(); // stack trace as a string
	    pw.close();
	    fireError("\nError:\n" + sStackTrace);
	    return result;
	}
	finally
	{
	    // The database that was open when a query failed is closed too.
	    try{if (db!=null) db.closeDb();}catch (SQLException e) {}
	}
	
	Callable [] cal = new Callable[CommonUtils.nb_of_processors_to_use];
	for (int i = 0; i < paths.size(); i++) 
	{
	    fireProgress(100 * i / paths.size());
	    if (cancel)return null;
	    // cellMaps.get(i) matches paths.get(i) because each path added exactly one map above.
	    cal = addCallableOrExecuteIfFullAndSaveOutput(cal, new CorrectionValidator(paths.get(i),cellMaps.get(i)));
	}
	finalizeAndGetOutPut(cal);
	result=new Object[2];
	ArrayList corrects = getCallableOutputs();
	result[0]=countPassed(corrects);
	result[1]=buildUpdateReport(paths, corrects);
	return result;
    }
    
    /**
     * Returns false on a missing image, a size mismatch, a mismatch under the chosen mode, or any
     * exception.
     */
    public boolean compareMaskPair(String path, String gt_mask_name, String auto_mask_name,int compare_mode) 
    {
	try
	{
	    String results_folder=CommonUtils.getName(path);
	    BufferedImage gt=new ImageLoader().load(results_folder+"/"+gt_mask_name);
	    BufferedImage auto=new ImageLoader().load(results_folder+"/"+auto_mask_name);
	    if (gt==null || auto==null)return false;
	    //both images must be same size
	    int w = gt.getWidth(), h = gt.getHeight();
	    if (gt.getWidth()!=auto.getWidth() || gt.getHeight()!=auto.getHeight()) return false;
	    switch (compare_mode)
	    {
		// Plain mode goes straight to the white-pixel comparison over the whole image.
		case MODE_PLAIN:
	        break;
		case MODE_OVERLAP:
		// Only zero versus non-zero matters here: a pixel passes when both masks are 0 or both are
		// non-zero, so gt 0 with auto 5 fails. Images under 3 pixels wide or high have no inner
		// pixels and pass.
		for (int x = 1; x < w-1; x++)//skip the image border
		{
		    for (int y = 1; y < h-1; y++)
		    {
			if (!((x == 1 && y == 1) || (x == w-2 && y == 1) || (x == 1 && y == h-2)|| (x == w-2 && y == h-2)))//skip the four inner corners
			{
			    int gtColor = gt.getRGB(x, y);
			    int autoColor = auto.getRGB(x, y);
			    if ((gtColor == 0 && autoColor == 0) || (gtColor != 0 && autoColor != 0)) continue;
			    else
			    {
				System.out.println("in " + gtColor + " " + autoColor + " " + x + " " + y);
				return false;
			    }
			}
		    }
		}
		// Overlap mode returns here and never runs the white-pixel comparison below.
		return true;
		case MODE_INVERT:
		for (int x = 1; x < w-1; x++)
		{
		    for (int y = 1; y < h-1; y++)
		    {
			// Inverts auto only inside the one-pixel border: non-zero becomes 0 and 0 becomes
			// white. Border pixels stay as loaded and are still compared below, and only this
			// loaded copy changes.
			if (auto.getRGB(x, y) != 0) auto.setRGB(x, y, (0 << 16 ) + (0 << 8) + 0);
			else auto.setRGB(x, y, (255 << 16) + (255 << 8) + 255);
		    }
		}
	        break;
		default:
		return true;
	    }
	    // Pixels where either mask equals (255<<16)+(255<<8)+255 must match exactly, and all other
	    // pixels are ignored. So gt 0 with auto 7 passes, but gt white with auto 0 fails.
	    for (int x = 0; x < w; x++)
	    {
		for (int y = 0; y < h; y++)
		{
		    	int gtColor = gt.getRGB(x, y);
			int autoColor = auto.getRGB(x, y);
			if ( (gtColor==((255<<16)+(255<<8)+255)) || (autoColor==((255<<16)+(255<<8)+255)))
			{
			    if (gtColor!=autoColor)
			    {
				return false;
			    }
			}
		}
	    }
	}catch(Exception e)
	{
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    String sStackTrace = sw.toString(); // stack trace as a string
	    pw.close();
	    fireError("\nError:\n" + sStackTrace);
	    return false;
	}
	return true;
    }

    /**
     * Counts true Booleans only; false, null and non-Boolean outputs are not counted, so [true,
     * false, null, true] gives 2.
     */
    public int countPassed(ArrayList corrects)
    {
	if (corrects==null) return 0;
	int cpt=0;
	for (Object o:corrects)
	{
	    if (o instanceof Boolean)
	    {
		if ((boolean)o)
		{
		    cpt++;
		}
	    }
	}
	return cpt;
    }
    
    public String buildUpdateReport(ArrayList paths,ArrayList corrects)
    {
	boolean someToUpdate=false;
	String toUpdate="Files that need to be updated";
	// With no outputs at all, every path is listed as needing an update.
	if (corrects==null)
	{
	    for (String s:(ArrayList<String>)paths)
	    {
		toUpdate+="\n"+s;
	    }
	    return toUpdate;
	}
	int cpt = 0;
	for (Object o : corrects)
	{
	    if (o instanceof Boolean)
	    {
		if (!(boolean) o)
		{
		    if (cpt<paths.size())
		    {
			toUpdate += "\n"+(String)paths.get(cpt);
			someToUpdate=true;
		    }
		}
	    }
	    // cpt advances for every output, Boolean or not, so each output stays aligned with its
	    // path; outputs beyond the path list are ignored.
	    cpt++;
	}
	// null, rather than the header alone, means nothing failed. For example, paths a, b, c with
	// outputs true, false, true give the header plus one line with b.
	if (someToUpdate==false) return null;
	return toUpdate;
    }
    
    /**
     * Runs the four mask comparisons over one list using all processors; only the elapsed time is
     * printed, not the results.
     */
    public static void main(final String[] args)
    {
        CommonUtils.setMaxNbOfProcessorsToMaxPossible();
	ArrayList list=new ContentReader().readList("D:/sample_images_PA/trash_test_mem/mini/list.lst");
	

	long t=System.currentTimeMillis();

	CorrectionValidator cv=new CorrectionValidator();	
	cv.compareMasksBatch(list, "handCorrection.tif", "flood_area.tif", cv.MODE_PLAIN);
	cv.compareMasksBatch(list, "handCorrection.tif", "tracked_cells_resized.tif", cv.MODE_PLAIN);
	cv.compareMasksBatch(list, "handCorrection.tif", "polarity_mask.tif", cv.MODE_OVERLAP);
	cv.compareMasksBatch(list, "handCorrection.tif", "bd_fate.tif", cv.MODE_OVERLAP);
	
	System.out.println("ellapsed time --> "+ ((double)(System.currentTimeMillis() - t))/1000+"s");
	System.exit(0);
    }
}
