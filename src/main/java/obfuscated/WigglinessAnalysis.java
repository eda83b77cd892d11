package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageSaver;
import Commons.Loader;

import DB.MySQLDatabseHandler;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * class measuring, along the interface between clones, the angles at the vertices and the contour length, saved in the database
 */
public class WigglinessAnalysis extends GenericFunctionTools{
	
	final String[] columnNames={"central_vx_x", "central_vx_y", "angle_between_vectors", "contour_length"};
	final String[] columnTypes={"INTEGER", "INTEGER", "DOUBLE", "DOUBLE"};
		
	/**load process all the clones of the list*/
	public void processClones(ArrayList list, int clone_nb1, int clone_nb2, boolean saveImages){
		for(int i=0;i<list.size();i++){
			// Progress is reported before each folder, as a value from 0 up to less than 100.
			this.fireProgress(i*100/list.size());
			processFolder((String)list.get(i), clone_nb1, clone_nb2,saveImages);
		}
	}
	
	/**process the clone interface of one image*/
	public void processFolder(String input_folder, int clone_nb1, int clone_nb2,boolean saveImages){
		String output_folder=CommonTools.getName(input_folder);
		ContourTracer processor= new ContourTracer();
		/**load clone images*/
		BufferedImage clone1_image  =new Loader().load(output_folder+"/"+CommonTools.getCloneFileName(clone_nb1));
		/**test existence*/
		if(clone1_image==null){System.out.println("Clone1 nb not valid, please specify another one");return;}
		BufferedImage clone2_image; 
		// Without a positive second clone number, the complement of the first clone is used as the
		// other side of the interface.
		if(clone_nb2>0)clone2_image=new Loader().load(output_folder+"/"+CommonTools.getCloneFileName(clone_nb2));
		else  clone2_image=new CloneTools().fillZeroRegions(clone1_image);
		/**test existence*/
		if(clone2_image==null){System.out.println("Clone2 nb not valid, please specify another one");return;}
		BufferedImage interface_image=new CloneTools().drawCloneInterface(output_folder, clone1_image, clone2_image);
		// The file name gets "between_", "s_" and "_and_N" only for a distinct positive second
		// clone; otherwise it names the first clone alone.
		if(saveImages)ImageSaver.save(interface_image, output_folder+"/"+"interface_"+(clone_nb2>0&&clone_nb2!=clone_nb1?"between_":"")+"clone"+(clone_nb2>0&&clone_nb2!=clone_nb1?"s_":"")+clone_nb1+(clone_nb2>0&&clone_nb2!=clone_nb1?"_and_"+clone_nb2:"")+".tif");
		/**load vertex image*/
		BufferedImage vertices  =new Loader().load(output_folder+"/vertices.tif");
		if(vertices==null){System.out.println("No vertices.tif in "+output_folder+", its interface is not measured");return;}
		/**get input image dimension*/
		final int width=interface_image.getWidth(); final int height=interface_image.getHeight();
		/**measurements of all the contours*/
		ArrayList contour_measurements=new ArrayList();
		/**deal with potentially closed contour*/
		for (int u=1; u<width-1; u++)
			for (int v=1; v<height-1; v++){
				int pix=interface_image.getRGB(u,v)&0xffffff;
				// Only pure red pixels (0xff0000) belong to the interface.
				if(pix!=0xff0000)continue;
				int[]adjacentPix=processor.getNeighborValues(interface_image, u, v, true);
				int count=0;
				for(int i=0;i<adjacentPix.length;i++)
					if((adjacentPix[i]&0xffffff)==0xff0000)
						count++;
				// A pixel with exactly two red neighbours lies on a line or a loop. Tracing from
				// it clears the whole component, so the second pass sees only what is left.
				if(count!=2)
					continue;
				contour_measurements.addAll(parseContour(processor, interface_image, u, v, width, height,vertices,true));
			}
		/**deal with open contour*/
		for (int u=0; u<width; u++)
			for (int v=0; v<height; v++){
				int pix=interface_image.getRGB(u,v)&0xffffff;
				if(pix!=0xff0000)continue;
				contour_measurements.addAll(parseContour(processor, interface_image, u, v, width, height,vertices,false));
			}
		saveResults("wiggliness_"+((clone_nb2>0&&clone_nb2!=clone_nb1)?"interface_between_":"")+"clone"+(clone_nb2>0&&clone_nb2!=clone_nb1?"s_":"")+clone_nb1+(clone_nb2>0&&clone_nb2!=clone_nb1?"_and_"+clone_nb2:""), output_folder, contour_measurements);
	}
	
	
	/**traverse clone contour we display different info according to whether contour is closed or not*/
	private ArrayList parseContour(ContourTracer processor, BufferedImage interface_image,int x0, int y0, int width, int height,BufferedImage vertices,boolean closedContour){
		ArrayList contour_measurements = new ArrayList();
		/**get connected pixels*/
		processor.collectRegionWithConnectivity(interface_image, x0, y0, 0, 8);
		
		/**all the connected pixels*/
		ArrayList connectedPoints=processor.getCollectedPixels();
		
		/**for deal with connected pixels and their respective cloneId*/
		BufferedImage contourImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		/**order the contour points*/
		ArrayList allContourPoints=processor.orderPixels(contourImage, connectedPoints);
		int nbOfTotalContourPixelsInitial = connectedPoints.size();
		// When ordering lost some pixels, the missing ones are put back next to their nearest
		// consecutive pair.
		if(allContourPoints.size()!=nbOfTotalContourPixelsInitial)
			allContourPoints=orderContourPoints(connectedPoints, allContourPoints);
		
		// A contour that is still incomplete after reinsertion gives no measurements.
		if(allContourPoints.size()!=nbOfTotalContourPixelsInitial){
			System.err.println("Error sorting clone contour pixels: "+allContourPoints.size()+"!="+nbOfTotalContourPixelsInitial);
			return contour_measurements;
		}
		double contour_length=0D;
		for(int j=0;j<allContourPoints.size();j++){
			Point p0=(Point)allContourPoints.get(j);
			if(j+1<allContourPoints.size()){
				Point p1=(Point)allContourPoints.get(j+1);
				contour_length+=p0.distance(p1);
			}
		}
		/**if not flagged as closed, add the distance between the last and the first point*/
		if(!closedContour)
			contour_length+=((Point)allContourPoints.get(0)).distance(((Point)allContourPoints.get(allContourPoints.size()-1)));
	
		/**keep only contour points corresponding to vertices*/
		ArrayList vertices_pt=new ArrayList();
		for(int i=0;i<allContourPoints.size();i++){
			Point loc= (Point)allContourPoints.get(i);
			if((vertices.getRGB(loc.x, loc.y)&0xffffff)!=0)vertices_pt.add(loc);
		}
		for(int i=0;i<vertices_pt.size();i++){
			Point loc= (Point)vertices_pt.get(i);
			double theta1=0D,theta2=0D;
			Point loc_next=null,loc_prior=null;
			/**for all points except the last one if cloded contour*/
			if(i+1<vertices_pt.size()){ loc_next=(Point)vertices_pt.get(i+1);}
			else if(closedContour) continue;
			else loc_next=(Point)vertices_pt.get(0);
			
			/**for all points except the first one if cloded contour*/
			if(i-1<0){
				if(closedContour)continue;
				else loc_prior=(Point)vertices_pt.get(vertices_pt.size()-1);
			}else loc_prior=(Point)vertices_pt.get(i-1);
			
			theta1=Math.atan2(loc_next.y-loc.y, loc_next.x-loc.x);
			theta2=Math.atan2(loc_prior.y-loc.y, loc_prior.x-loc.x);
			double angle=theta1-theta2;
			// The difference of the two directions is brought into [0, 2π) and then folded into
			// [0, π]. For example, directions of 0 and 3π/2 give 3π/2, which folds to π/2.
			if(angle < 0)angle+=2*Math.PI; // (Transform to 2*pi)
			if (angle > Math.PI) angle=2*Math.PI -angle;
			// Rows are tab-separated in the order of columnNames; the contour length is repeated
			// on every vertex row of the contour.
			contour_measurements.add(loc.x+"\t"+loc.y+"\t"+angle+"\t"+contour_length);
		}
		return contour_measurements;
	}
	/**call sql interface to save result in db*/
	private void saveResults(String table_name,String output_folder,ArrayList contour_measurements){
		MySQLDatabseHandler dbHandler=null;
		try {
			ArrayList columnSpecifications=null;
			dbHandler = new MySQLDatabseHandler(output_folder+ "/TA.db");
			columnSpecifications = ColumnSpec.create(columnNames, columnTypes, null);
			dbHandler.csv2sql(table_name, columnSpecifications, contour_measurements);
			
		} catch(SQLException e) {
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
	
	/**insert the points missing from the ordered contour between the two consecutive contour points they are closest to*/
	public ArrayList orderContourPoints(ArrayList  remainingPoints,ArrayList   contourPoints){
		ArrayList contourPoints2=new ArrayList();
		if(remainingPoints.size()!=contourPoints.size()){
			// This removes the ordered points from the caller's list, so the caller's list is
			// changed.
			remainingPoints.removeAll(contourPoints);
			type1:for(int j=0;j<remainingPoints.size();j++){
				Point currentPoint=(Point)remainingPoints.get(j);
				for(int k=0;k<contourPoints.size();k++){
					Point left=(Point)contourPoints.get(k), right;
					if(k+1<contourPoints.size())right=(Point)contourPoints.get(k+1);
					else right=(Point)contourPoints.get(0);
					double distance=left.distance(right);
					// A point is inserted only if it is nearer to both ends of a consecutive pair
					// than they are to each other. A point matching no pair is dropped, which the
					// caller then reports as a size mismatch.
					if(currentPoint.distance(left)<distance && currentPoint.distance(right)<distance){
						// Inserting during the loop makes the new point part of the pairs tested
						// for the points after it.
						contourPoints.add(k+1, currentPoint);
						continue type1;
					}
				}
			}
			contourPoints2.addAll(contourPoints);

		}
		else	contourPoints2.addAll(contourPoints);
		return contourPoints2;
	}	

	public static void main(String []args){
		CommonTools.openIJ();
		String movie_path="/D/Sample_images/sample_images_PA/test_clone_roughness_sample/T8_A4_a.tif";
		new WigglinessAnalysis().processFolder(movie_path, 1, 2,true);
		CommonTools.autoCloseImageJ();
	}
}
