/*
 * Builds polygons that join the centres of cells meeting at a vertex pixel, draws them in red on
 * the cell identity image and shows that image; when verbose is true it also adds each polygon to
 * the ImageJ ROI manager. It reads cell_identity.tif and vertices.tif from the folder derived from
 * the image path. It first maps each non-zero id of a copy of the identity image to a region
 * centre. Then, for each white pixel of the vertices image inside the one-pixel border, it
 * collects the cell ids around that pixel and links their centres.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.ImageLoader;
import MyShapes.MyPolygon2D;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Export cellular poligons into roi list
 */
public class CellRoiExporter {

	public CellRoiExporter() {
		
	}
	
	public void exportRois(String imagePath, boolean verbose) {
		RoiManager rm = null;
		// rm starts null, so the ROI manager is only obtained when verbose is true; the later
		// addRoi call is guarded by the same flag.
		if (rm == null && verbose) {
			CommonUtils.openImageJ();
			rm = RoiManager.getInstance();
			if (rm == null) rm = new RoiManager();
		}

		ArrayList<MyPolygon2D.Double> polys = new ArrayList<MyPolygon2D.Double>();
		ColorMarker cmarker = new ColorMarker();
		
		BufferedImage cellIdentity = new ImageLoader().load(CommonUtils.getName(imagePath) + "/cell_identity.tif");
		BufferedImage vertices = new ImageLoader().load(CommonUtils.getName(imagePath) + "/vertices.tif");
		
		int width = cellIdentity.getWidth();
		int height = cellIdentity.getHeight();
		
		HashMap<Integer, Object> cellCenters = new HashMap<Integer, Object>();
		BufferedImage cellIdentityCopy = CommonUtils.copyImg(cellIdentity);
		// Both images get the same floodFill from pixel (2, 2) with 0, so the copy scanned for
		// centres and the image used for neighbour lookups stay consistent.
		cmarker.floodFill(cellIdentityCopy, 2, 2, 0);
		
		cmarker.floodFill(cellIdentity, 2, 2, 0);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int id = cellIdentityCopy.getRGB(x, y);
				if (id != 0) {
					// The region is filled with 0 in the copy, so its other pixels read 0 and are
					// not visited again; a second region carrying the same id would overwrite the
					// earlier centre.
					cmarker.fillRegion(cellIdentityCopy, x, y, 0);
					cellCenters.put(id, cmarker.getRegionCenter());
				}
			}
		}
		
		HashMap<Point, HashSet<Integer>> cellNeighBourToLink = new HashMap<Point, HashSet<Integer>>();
		for (int x = 1; x < width - 1; x++) {
			for (int y = 1; y < height - 1; y++) {
				// The loops start at 1 and stop one pixel early so that every neighbour lookup
				// around a vertex stays inside the image.
				if (vertices.getRGB(x, y) == 0xFFFFFF) {
					int[] neighbours = cmarker.getNeighbourValues(cellIdentity, x, y, true);
					
					HashSet<Integer> neighbourSet = new HashSet<Integer>();
					for (int id : neighbours) neighbourSet.add(id);
					// Ids 0 and 0xFFFFFF are not cells, so they are removed and only cell ids are
					// linked.
					neighbourSet.remove(0);
					neighbourSet.remove(0xFFFFFF);
					
					cellNeighBourToLink.put(new Point(x, y), neighbourSet);
				}
			}
		}
		
		for (Map.Entry<Point, HashSet<Integer>> entry : cellNeighBourToLink.entrySet()) {
			Point p = entry.getKey();
			HashSet<Integer> ids = entry.getValue();
			
			ArrayList linkedCenters = new ArrayList();
			
			for (Integer id : ids) {
				Object center = cellCenters.get(id);
				linkedCenters.add(center);
			}
			
			// At least three distinct cell ids are needed for a polygon; for example, a vertex
			// between only two cells gives two centres and is skipped.
			if (linkedCenters.size() < 3) continue;
			MyPolygon2D.Double allLinkedCells = new MyPolygon2D.Double(linkedCenters);
			
			polys.add(allLinkedCells);
		}
		
		int i = 0;
		
		Graphics2D g = cellIdentity.createGraphics();
		for (MyPolygon2D.Double p : polys)   {			
			p.drawOutline(g, 0xFF0000);
			
			if (verbose) {
				Roi roi = p.getIJRoi();
				// ROIs are named 0, 1, 2… in polygon order, and i only advances when a ROI is
				// added.
				roi.setName(i++ +"");
				rm.addRoi(roi);
			}
		}
		g.dispose();

		// The outlined identity image is shown whether or not verbose is set.
		ImagePlus ip = new ImagePlus(null, cellIdentity);
		ip.show();
		
		try { this.wait(3000); } catch (Exception e) {}
	}
	
	public static void main(String args[]) {
		new CellRoiExporter().exportRois("/home/someuser/Bureau/Images/TA/StackFocused_Ecad_068.tif", true);
	}
	
}
