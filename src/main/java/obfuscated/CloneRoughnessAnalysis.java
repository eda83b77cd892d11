package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.ListFileReader;
import Commons.MyBufferedImage;
import Commons.MyWriter;

import DB.MySQLDatabseHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Roughness analysis of clone contours, writing csv files, a database table and a preview image
 */
public class CloneRoughnessAnalysis extends GenericFunctionTools implements ToolPlugin {

	String virtualCloningLabel="Virtual cloning";
	String roughnessTitle="Clone Roughness continuous";
	String roughnessDescription="Clone Roughness continuous";
	int threshold=0;

	final static LinkedHashMap sqlColumnTypes=new LinkedHashMap();
	static{
		sqlColumnTypes.put("local_id_cells", 0);
		sqlColumnTypes.put("local_clone_id", 0);
	}

	@Override
	public boolean isCancellable() {
		return false;
	}
	
	
	@Override
	/**return the threshold*/
	public int getThreshold() {
		return this.threshold;
	}

	@Override
	public Object call() {
		// Parameters are used only when exactly five are supplied: folder list, clone number,
		// threshold, save-image flag and save-to-database flag. With any other count nothing is
		// computed and only the parent result is returned.
		if(callableParameters.length==5)
			computeRoughness((ArrayList)callableParameters[0], CommonTools.String2Int(callableParameters[1]),CommonTools.String2Double(callableParameters[2]), CommonTools.String2Boolean(callableParameters[3]), CommonTools.String2Boolean(callableParameters[4]));
		return super.call();
	}

	/**empty constructor*/
	public CloneRoughnessAnalysis(){ }

	/**constructor*/
	public CloneRoughnessAnalysis(Object... callableParameters){
		setCallableParameters(callableParameters);
	}

	@Override
	/**return the class associated with the results*/
	public Class getResultClass() {
		return RoughnessWorker.class;
	}

	@Override
	public void execute(Object... functionParameters) {
		this.setCallableParameters(functionParameters);
		// Any exception from the computation is printed to standard error and not rethrown, so
		// callers of execute never see a failure.
		try {
			call();
		} catch (Exception e) {
			StringWriter errors = new StringWriter();
			PrintWriter pw=new PrintWriter(errors);
			e.printStackTrace(pw);
			String erreurTxt = errors.toString();
			pw.close();
			System.err.println(erreurTxt);
		}

	}

	@Override
	/**return the title of the job*/
	public String getTitle() {
		return this.roughnessTitle;
	}

	@Override
	/**return the description of the job*/
	public String getDescription() {
		return this.roughnessDescription;
	}

	@Override
	/**get the label (eg in order to classify the tool according to its type*/
	public String getLabel() {
		return this.virtualCloningLabel;
	}

	/**compute roughness on each clone
	 * @param folders list of input files
	 * @param cloneNb clone number
	 * @param threshold threshold for clone
	 * */
	public void computeRoughness(ArrayList folders, int cloneNb,double threshold, final boolean saveImage, boolean saveToDB){
		// One tracer is shared across all folders; its collected-pixel list is read right after
		// each collect call, before the next call can change it.
		ContourTracer processor=new ContourTracer();
		for(int i=0; i<folders.size();i++){
			String outPutFolder=CommonTools.getName((String)folders.get(i));
			/**get clone image and its associated contours*/
			BufferedImage [] initialCloneBinary=new CellImageSplitter().getCloneImages((String)folders.get(i),processor, cloneNb); 
			// Index 0 is the clone image used for contour tracing; index 1 is copied and used only
			// for the neighbour table.
			BufferedImage cloneBinaryInit=initialCloneBinary[0];
			
			int width=cloneBinaryInit.getWidth(); int height=cloneBinaryInit.getHeight();
			/**get vertices location*/
			BufferedImage vertices= new ImageLoader().load(outPutFolder+ "/vertices.tif"); 
			BufferedImage cloneImage=new ImageLoader().load(outPutFolder+"/"+CommonTools.getCloneFileName(cloneNb)); 
			/**save neighbors*/
			if(saveToDB){
				ArrayList local_clone_ids= new ArrayList();
				/**load cellid image*/
				BufferedImage cellIdentity=new ImageLoader().load(outPutFolder+"/cell_identity.tif");
				BufferedImage cloneBinary=CommonTools.copyImg(initialCloneBinary[1]);
				// The one-pixel image frame is skipped here and in every later scan, so neighbour
				// lookups never leave the image.
				for(int u=1;u<width-1;u++)
					for(int v=1;v<height-1;v++){
						int adjacent_clone_id=cloneBinary.getRGB(u,v)&0xffffff;
						int cellNb=cellIdentity.getRGB(u,v)&0xffffff;
						if(adjacent_clone_id!=0 && cellNb!=0){
							/**process the cell region so that each cell is recorded once*/ 
							processor.collectRegion(cellIdentity, u, v, 0);
							ArrayList cellAndClone=new ArrayList();
							cellAndClone.add(Integer.valueOf(cellNb));cellAndClone.add(Integer.valueOf(adjacent_clone_id));
							local_clone_ids.add(cellAndClone);
						}
					}
				MySQLDatabseHandler dbHandler=null;
				try {
					File fileDir=new File(outPutFolder);
					// The output folder is created before the database file inside it is opened.
					if (!fileDir.exists())fileDir.mkdirs();
					dbHandler=new MySQLDatabseHandler(outPutFolder+"/TA.db");
					// The table name carries the clone number padded to three digits, so each
					// clone number gets its own table in TA.db.
					dbHandler.arrayListObjects2SQLWithType2(
							"local_clone_id_"+CommonTools.create_number_of_the_appropriate_size(cloneNb,  3),
							local_clone_ids ,sqlColumnTypes);
				}catch(SQLException e) {
					StringWriter errors = new StringWriter();
					PrintWriter pw=new PrintWriter(errors);
					e.printStackTrace(pw);
					String erreurTxt = errors.toString();
					pw.close();
					System.err.println(erreurTxt);
				}finally{
					if(dbHandler!=null){
						try{
							dbHandler.closeDb();
						}catch(Exception e) {
							StringWriter errors = new StringWriter();
							PrintWriter pw=new PrintWriter(errors);
							e.printStackTrace(pw);
							String erreurTxt = errors.toString();
							pw.close();
							System.err.println(erreurTxt);
						}
					}
				}
			}
			if(vertices==null){System.out.println("No vertices.tif in "+outPutFolder+", its clone contours are not measured");continue;}
			/**contour pixels of each clone, without the image border points*/
			HashMap<Integer,ArrayList<Point>> contourPixels = new HashMap<Integer,ArrayList<Point>>();
			HashMap<Integer,ArrayList<Point>> boundaryPixels = new HashMap<Integer,ArrayList<Point>>();
			/**image receiving the traced contours*/
			BufferedImage contoursImage=new MyBufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			/**record clones touching the image border*/
			HashSet<Integer> cloneAreaTouchingBorder= new HashSet<Integer>();
			ArrayList<Point> firstPointTouchingBackgroundArea= new ArrayList<Point>();
			// The second ring in from the image edge (rows 1 and height-2, columns 1 and width-2)
			// is used as the border, matching the skipped outer frame.
			for (int u=1; u<width-1; u++){
				int pix=cloneBinaryInit.getRGB(u,1);
				if (pix!=0 ){
					// The raw RGB value, alpha bits included, is stored here, while later loops
					// key by the masked value; the lookup further down only matches when the two
					// agree.
					cloneAreaTouchingBorder.add(pix);
					firstPointTouchingBackgroundArea.add(new Point(u,1));
				}
				pix=cloneBinaryInit.getRGB(u,height-2);
				if (pix!=0 ){
					cloneAreaTouchingBorder.add(pix);
					firstPointTouchingBackgroundArea.add(new Point(u,height-2));
				}
			}
			for (int v=1; v<height-1; v++){
				int pix=cloneBinaryInit.getRGB(1,v);
				if (pix!=0 ){
					cloneAreaTouchingBorder.add(pix);
					firstPointTouchingBackgroundArea.add(new Point(1,v));
				}
				pix=cloneBinaryInit.getRGB(width-2,v);
				if (pix!=0 ){
					cloneAreaTouchingBorder.add(pix);
					firstPointTouchingBackgroundArea.add(new Point(width-2,v));
				}
			}
			/**trace the contours of clones touching the image border*/
			for (int u=1; u<width-1; u++){
				int pix=cloneBinaryInit.getRGB(u,1);
				if (pix!=0 ){
					/**add clone pixels to arraylist*/
					firstPointTouchingBackgroundArea.add(new Point(u,1));
					/**get connexity of a point*/
					processor.collectConnectedPixels(cloneBinaryInit, u, 1, 0);
					boundaryPixels.put(pix,processor.getCollectedPixels());
				}
				pix=cloneBinaryInit.getRGB(u,height-2);
				if (pix!=0 ){
					/**add clone pixels to arraylist*/
					firstPointTouchingBackgroundArea.add(new Point(u,height-2));
					/**get connexity of a point*/
					processor.collectConnectedPixels(cloneBinaryInit, u, height - 2, 0);
					boundaryPixels.put(pix,processor.getCollectedPixels());
				}
			}
			for (int v=1; v<height-1; v++){
				int pix=cloneBinaryInit.getRGB(1,v);
				if (pix!=0 ){
					/**add clone pixels to arraylist*/
					firstPointTouchingBackgroundArea.add(new Point(1,v));
					/**get connexity of a point*/
					processor.collectConnectedPixels(cloneBinaryInit, 1, v, 0);
					boundaryPixels.put(pix,processor.getCollectedPixels());
				}
				pix=cloneBinaryInit.getRGB(width-2,v);
				if (pix!=0 ){
					/**add clone pixels to arraylist*/
					firstPointTouchingBackgroundArea.add(new Point(width-2,v));
					/**get connexity of a point*/
					processor.collectConnectedPixels(cloneBinaryInit, width - 2, v, 0);
					boundaryPixels.put(pix,processor.getCollectedPixels());
				}
			}
			/**remove the image border points from the contours*/
			for(Map.Entry<Integer, ArrayList<Point>> entry : boundaryPixels.entrySet()) {
				int id=entry.getKey();
				ArrayList<Point> allContourPoints=boundaryPixels.get(id);
				// Points on the inner border ring are dropped, so a border-touching clone's
				// contour stays open where it meets the image edge.
				allContourPoints.removeAll(firstPointTouchingBackgroundArea);
				contourPixels.put(id, allContourPoints);
			}
			/**get contour of unique pixels in the clone*/
			ArrayList<Point> close_point_contour= new ArrayList<Point>();
			for(int u=1;u<width-1;u++)
				for(int v=1;v<height-1;v++){
					int pix=cloneBinaryInit.getRGB(u,v)&0xffffff;
					if(pix!=0){
						// This clears the connected area from the clone image, so the scan
						// processes each area once and these pixels are skipped afterwards.
						processor.collectConnectedPixels(cloneBinaryInit, u, v, 0);
						ArrayList allContourPoints=processor.getCollectedPixels();
						/**draw the connex area in the contours image*/
						processor.drawCollectedPixels(contoursImage, pix);
						for(int k=0;k<allContourPoints.size();k++){
							Point currentPoint=(Point)allContourPoints.get(k);
							/**skip points lying on white pixels of the vertex image*/
							if(vertices.getRGB(currentPoint.x, currentPoint.y)==0xffffff)continue;
							/**get adjacent pixels of the current point*/
							int [] adjacent_pixels=processor.getNeighborValues(contoursImage, currentPoint.x, currentPoint.y, true);
							int compt_adjacent_pixels=0;
							Point point_close_to_vertex=null;
							/**adjacent pixels not taking into account the last index*/
							for(int r=0;r<adjacent_pixels.length-1;r++)
								if(adjacent_pixels[r]!=0){
									compt_adjacent_pixels++;
									// The offset of the second non-zero neighbour is kept as the
									// place to restart tracing.
									if(compt_adjacent_pixels==2){
										Point r_orientation=processor.getNeighborOffset(r);
										point_close_to_vertex=new Point(currentPoint.x+r_orientation.x,currentPoint.y+r_orientation.y);
									}
								}
							// A point with exactly two contour neighbours is erased to open the
							// loop, and only the first such point per area is used.
							if(compt_adjacent_pixels==2){
								/**remove this point from the image*/
								contoursImage.setRGB(currentPoint.x,currentPoint.y,0);
								close_point_contour.add(point_close_to_vertex);
								break;
							}
						}
					}
				}
			/**trace each contour starting next to the removed point*/
			for(int k=0;k<close_point_contour.size();k++){
				Point currentPoint=close_point_contour.get(k);
				// The contour id is read back from the drawn contours image, so it holds whatever
				// value drawCollectedPixels wrote for the area.
				int id=contoursImage.getRGB(currentPoint.x,currentPoint.y);
				processor.collectConnectedPixels(contoursImage, currentPoint.x, currentPoint.y, 0);
				ArrayList<Point> allContourPoints=processor.getCollectedPixels();
				// Traced contours are stored under the drawn id; an id equal to a border clone's
				// key replaces the earlier entry.
				boundaryPixels.put(id, allContourPoints);
			}
			/**copy the contour pixels of each clone*/
			for(Map.Entry<Integer, ArrayList<Point>> entry : boundaryPixels.entrySet()) {
				int id=entry.getKey();
				ArrayList<Point> allContourPoints=boundaryPixels.get(id);
				ArrayList<Point> boundarySimplifiedPixels= new ArrayList<Point>();
				for(int k=0;k<allContourPoints.size();k++){
					// The list is copied so that contourPixels does not share lists with
					// boundaryPixels.
					boundarySimplifiedPixels.add(allContourPoints.get(k));
				}
				contourPixels.put(id, boundarySimplifiedPixels);
			}
			/**get centroid of each cell*/
			HashMap<Integer,Point2D> centroid=new HashMap<Integer,Point2D>();
			for(Map.Entry<Integer, ArrayList<Point>> entry : boundaryPixels.entrySet()) {
				int id=entry.getKey();
				ArrayList<Point> allContourPoints=boundaryPixels.get(id);
				double x_coord=0D;
				double y_coord=0D;
				for(int k=0;k<allContourPoints.size();k++){
					Point currentPoint=allContourPoints.get(k);
					x_coord+=currentPoint.x;
					y_coord+=currentPoint.y;
				}
				// An empty contour keeps the centroid at (0,0) rather than dividing by zero.
				if(allContourPoints.size()!=0){
					x_coord/=allContourPoints.size();
					y_coord/=allContourPoints.size();
				}
				centroid.put(id,new Point2D.Double(x_coord,y_coord));
			}
			// The first clone starts a new csv file and every later clone appends to it.
			boolean isFirstTime=true;
			ArrayList<String>coords=new ArrayList<String>();
			ArrayList<String>coords_of_vx_only=new ArrayList<String>();
			coords.add("clone_id"+"\t"+"x_coord"+"\t"+"y_coord");
			coords_of_vx_only.add("clone_id"+"\t"+"x_coord"+"\t"+"y_coord");
			for(Map.Entry<Integer, ArrayList<Point>> entry : contourPixels.entrySet()) {
				int id=entry.getKey();
				ArrayList<Point> allContourPoints=entry.getValue();
				ArrayList<Point> allContourPointsVertexOnly= new ArrayList<Point>();
				/**for each point*/
				for(int k=0;k<allContourPoints.size();k++){
					Point currentPoint=allContourPoints.get(k);
					/**coordinate*/
					coords.add(id+"\t"+currentPoint.x+"\t"+currentPoint.y);
					/**keep only points lying on white pixels of the vertex image*/
					if(vertices.getRGB(currentPoint.x, currentPoint.y)!=0xffffff)continue;
					/**add coordinate to the list*/
					coords_of_vx_only.add(id+"\t"+currentPoint.x+"\t"+currentPoint.y);
					/**add the point*/
					allContourPointsVertexOnly.add(currentPoint);
				}
				/**write roughness of all contour points*/
				RoughnessCsvWriter.write(allContourPoints, threshold, outPutFolder+"/cloneRoughness_"+CommonTools.create_number_of_the_appropriate_size(cloneNb,  3)+".csv", cloneAreaTouchingBorder.contains(Integer.valueOf(id))?0:1, !isFirstTime);
				
				/**write roughness of the vertex points only*/
				RoughnessCsvWriter.write(allContourPointsVertexOnly, threshold, outPutFolder+"/cloneRoughness_vx_only_"+CommonTools.create_number_of_the_appropriate_size(cloneNb,  3)+".csv", cloneAreaTouchingBorder.contains(Integer.valueOf(id))?0:1, !isFirstTime);
				// This flips only after both csv files have been written for the first clone, so
				// both start fresh.
				isFirstTime=false;
			}
			// Coordinate files are rewritten for each folder and are not appended.
			new MyWriter().apply(outPutFolder+"/cloneRoughness_coords_"+CommonTools.create_number_of_the_appropriate_size(cloneNb,  3)+".csv", coords, false);
			new MyWriter().apply(outPutFolder+"/cloneRoughness_vx_coords_"+CommonTools.create_number_of_the_appropriate_size(cloneNb,  3)+".csv", coords_of_vx_only, false);
			if(saveImage){
				for(int u=1;u<width-1;u++)
					for(int v=1;v<height-1;v++){
						int pix=cloneImage.getRGB(u, v);
						// Every pixel that is neither 0 nor white is repainted as pure blue (value
						// 255) before the contours are drawn on top.
						if(pix!=0 && pix!=0xffffff){
							cloneImage.setRGB(u, v, 255);
						}
					}
				int cpt=0;Graphics2D g=cloneImage.createGraphics();
				for(Map.Entry<Integer, ArrayList<Point>> entry : contourPixels.entrySet())
					for(Point point:entry.getValue()){
						cpt++;
						// Every hundredth contour pixel gets its running count drawn, as a
						// sampling guide along the contours.
						if(cpt%100==0)g.drawString(cpt+"", point.x,point.y);
						cloneImage.setRGB(point.x, point.y, 0xff00ff);
					}
				g.setStroke(new BasicStroke(3));
				g.setColor(Color.RED);
				
				for(Map.Entry<Integer, Point2D> entry : centroid.entrySet()){
					 Point2D.Double center = (Point2D.Double)entry.getValue();
					// Centroids are marked "O" for clones touching the border and "C" for the
					// rest.
					if(cloneAreaTouchingBorder.contains(entry.getKey())) g.drawString("O", (float)center.x, (float)center.y);
					else  g.drawString("C", (float)center.x, (float)center.y);
				}
				g.dispose();
				/**save preview image*/
				ImageSaver.save(cloneImage, outPutFolder+"/cloneRoughnessPreview.tif");
			}
		}
	}
	
	public static void main(String[]args){
		double threshold=0.45449;
		
		ArrayList folders=new ListFileReader().readList("/home/researcher/Bureau/mini/list.lst");
		new CloneRoughnessAnalysis().computeRoughness(folders,0,threshold,true,true);
	}
}
