/*
 * Detects cell divisions in a time series of segmented frames and gives cell boundaries colors
 * that stay the same from one frame to the next, writing each result as a TIFF in a folder derived
 * from each input name. Cells and boundary segments are identified by their RGB value, and pixels
 * equal to 0 or 0xFFFFFF are skipped as background throughout. trackSequence writes the per-frame
 * dividing_cells maps, assignBoundaryColors writes tracked_bd.tif, computeDivisions builds
 * division_bd.tif and bd_fate.tif, findDividingLineages writes the including-divisions images, and
 * linkDivisions reads those to build lineages and recolor bd_fate.tif. Later steps read files
 * written by earlier ones, so they must run in that order. The serial loops share the pixelOps
 * painter, report through fireProgress and fireError, and stop when the inherited cancel flag is
 * set.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.ListReader;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Every long-running public step reports a percentage through fireProgress, checks the inherited
 * cancel flag between frames, and turns exceptions into stack-trace text passed to fireError
 * instead of throwing.
 */
public class DivisionTracker extends GenericFunctionTools {
	
	/**
	 * MODE_THIRD is written as the third entry of the int arrays that recordPixelIds and
	 * assignNewColors store per color.
	 */
	static final int MODE_FIRST = 1, MODE_SECOND = 2, MODE_THIRD = 3;
	/**
	 * Shared painter used by the serial code paths; it is also passed to helpers typed as
	 * ColorPainter. recolorLastFill acts on the region of the most recent fill, so calls on this
	 * object must keep their order: a fill, then the matching recolor, with no other fill in
	 * between.
	 */
	ContourTracer pixelOps = new ContourTracer();
	
	/**
	 * Pairs each frame with the one before it and, for every pair, marks cells that look like a
	 * division in that frame's dividing_cells images. A frame count of n gives n-1 pairs; with one
	 * or no input file nothing is tracked beyond seeding the first frame's outputs.
	 */
	public void trackSequence (ArrayList inputFiles) {
		try {
			// Only the first frame's folder is seeded here; trackPair saves into the folder of the
			// later frame of each pair, so frame 0's dividing_cells files come from this copy
			// alone.
			String wellPath = CommonUtils.getName((String)inputFiles.get(0));
			BufferedImage handCorrection = new ImageLoader().load(wellPath + "/handCorrection.tif");
			BufferedImage handCorrectionComputerMode = new ImageLoader().load(wellPath + "/handCorrection.tif");
			ImageSaver.save(handCorrection, wellPath + "/dividing_cells.tif");
			ImageSaver.save(handCorrectionComputerMode, wellPath + "/dividing_cells_computer_mode.tif");
			
			ColumnSpec cc = new ColumnSpec();
			// Positions are indexed in step with inputFiles, so p.get(i) must exist for every file
			// index.
			ArrayList <Point> p = cc.cellPositions(inputFiles);
			// One set of crop bounds is computed for the whole sequence and reused for every pair,
			// so all cropped frames share the same size.
			int[] crop = cc.cropBounds(p);
			
			// The pooled path runs only when threading is allowed and at least two processors are
			// configured; otherwise control falls through to the serial loop below.
			if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use >= 2) {
				int numberOfProcessors = CommonUtils.nb_of_processors_to_use;
				
				ArrayList <String[]> filePairs = new ArrayList <String[]> ();
				ArrayList <Point[]> positionPairs = new ArrayList <Point[]> ();
				
				// Each entry holds the later frame first, matching trackPair's argument order.
				// Example: files f0..f3 give pairs (f1,f0), (f2,f1), (f3,f2).
				for (int i = 1; i < inputFiles.size(); i++) {
					filePairs.add(new String[] { (String)inputFiles.get(i), (String)inputFiles.get(i-1) });
					positionPairs.add(new Point[] { p.get(i), p.get(i-1) });
				}
				
				int completedTasks = 0;
				ExecutorService pool = Executors.newFixedThreadPool(numberOfProcessors);
				// Pairs are submitted in batches of numberOfProcessors and the whole batch is
				// awaited before the next one starts. Example: 5 pairs with 2 processors run as
				// indices 0-1, then 2-3, then 4.
				for (int i = 0; i < filePairs.size() && completedTasks < filePairs.size(); i+=numberOfProcessors) {
					
					ArrayList<Future> aa = new ArrayList<Future> ();
					for (int j = 0; j < numberOfProcessors && i+j < filePairs.size(); j++) {
						
						String[] files = filePairs.get(i+j);
						Point[] positions = positionPairs.get(i+j);
						Future f = pool.submit(new RegionTask (files[0],files[1],positions[0],positions[1],crop));
						aa.add(f);
					}
					
					for (int j = 0; j < aa.size(); j++) {
						
						// Progress is computed from tasks finished so far, before waiting on the
						// next one. Example: 3 of 10 pairs done reports 30.
						int dd = ((completedTasks)*100)/filePairs.size();
						fireProgress(dd);
						// Cancelling interrupts the pool and returns at once, so pairs still
						// queued or running may leave their output files unwritten.
						if (this.cancel == true) {
							pool.shutdownNow();
							return;
						}
						try {
							Future tt = aa.get(j);
							tt.get();
							// Only successful tasks are counted; a failure is reported through
							// fireError and the batch loop carries on.
							completedTasks++;
						}
						catch (Exception e) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							String sStackTrace = sw.toString(); // stack trace as a string
							pw.close();
							fireError("\nError:\n" + sStackTrace);
						}
					}
				}
				
				{
					// Submits every pair from index completedTasks to the end; when all tasks
					// succeeded this range is empty. Example: 5 pairs with one failure leave
					// completedTasks at 4, so the pair at index 4 is submitted here.
					ArrayList<Future> aa = new ArrayList<> ();
					for (int j = completedTasks; j < filePairs.size(); j++) {
						String[] files = filePairs.get(j);
						Point[] positions = positionPairs.get(j);
						Future f = pool.submit(new RegionTask (files[0],files[1],positions[0],positions[1],crop));
						aa.add(f);
					}
					
					for (int j = 0; j < aa.size(); j++) {
						int dd = ((completedTasks+j)*100)/filePairs.size();
						fireProgress(dd);
						if (this.cancel == true) {
							pool.shutdownNow();
							return;
						}
						try {
							Future tt = aa.get(j);
							tt.get();
						} catch (Exception e) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							String sStackTrace = sw.toString(); // stack trace as a string
							pw.close();
							fireError("\nError:\n" + sStackTrace);
						}
					}
				}
				// Waits have already been done above, so shutdown only releases the threads; the
				// return keeps the serial loop from running the same pairs again.
				pool.shutdown();
				return;
			}

			for (int i = 1; i < inputFiles.size(); i++) {
				
				// Serial progress uses the frame index. Example: 4 files report 25, 50 and 75 for
				// i = 1, 2, 3.
				int dd = (100*i)/inputFiles.size();
				fireProgress(dd);
				if (this.cancel == true)
					return;
				
				trackPair((String)inputFiles.get(i),
							(String)inputFiles.get(i-1),
							p.get(i),
							p.get(i-1),
							crop);
			}
			return;
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			pw.close();
			fireError("\nError:\n" + sStackTrace);
			return;
		}
	}
	/**
	 * Marks dividing cells in the frame of file_one by comparing it with the earlier frame
	 * file_two. A color that exists in the cropped current frame but not in the cropped earlier
	 * frame is a candidate daughter; its partner is the current cell that overlaps it most in the
	 * earlier frame, accepted only when the two are neighbours and their areas are close. Both
	 * cells of each accepted pair are painted 0xff in dividing_cells.tif and with a shared label
	 * in dividing_cells_computer_mode.tif.
	 */
	public void trackPair (String file_one, String file_two, Point point_one, Point point_two, int[] crop) {
		HashMap <Integer,ArrayList<Integer>> hash_ids = new HashMap <Integer,ArrayList<Integer>> ();
		String wellPath = CommonUtils.getName(file_one);
		BufferedImage cells_one = new ImageLoader().load(wellPath + "/tracked_cells_resized.tif");
		// Both frames are cut with the same crop bounds, each around its own reference point, so
		// pixel (x,y) in the two cropped images is compared directly.
		BufferedImage cells_one_cropped = ColumnSpec.cropRegion(crop[0], crop[1], crop[2], crop[3], cells_one, point_one.x, point_one.y);
		
		// Working copy that is erased region by region while recording one position per color,
		// leaving cells_one_cropped untouched for the overlap test.
		BufferedImage cells_one_draw = CommonUtils.copyImg(cells_one_cropped);
		
		BufferedImage ct_boundary = new ImageLoader().load(wellPath + "/boundaryPlotter.tif");

		
		// Neighbour lists are built on the full, uncropped frame; the lookup below expects every
		// accepted partner color to have an entry here.
		collectNeighbourLists(cells_one, ct_boundary, pixelOps, hash_ids);
		
		
		String wellPath2 = CommonUtils.getName(file_two);
		BufferedImage cells_two = new ImageLoader().load(wellPath2 + "/tracked_cells_resized.tif");
		cells_two = ColumnSpec.cropRegion(crop[0], crop[1], crop[2], crop[3], cells_two, point_two.x, point_two.y);
		
		// Both outputs start from a fresh load of handCorrection.tif, so each call replaces the
		// saved dividing_cells images of this frame instead of adding to them.
		BufferedImage manual_divisions = new ImageLoader().load(wellPath + "/handCorrection.tif");
		BufferedImage manual_divisions_computer_mode = new ImageLoader().load(wellPath + "/handCorrection.tif");
		
		int width = cells_one_cropped.getWidth();
		int height = cells_one_cropped.getHeight();
		
		// get division line cells --> get all colors in \cells_one and remove the colors common to both images
		ArrayList <Integer> ocl1 = collectColors(cells_one_cropped, pixelOps);
		// removeAll drops every occurrence of each color of the earlier frame, leaving colors
		// present only in the current frame.
		ocl1.removeAll(collectColors(cells_two, pixelOps));
		ArrayList <Integer> cl = ocl1;
		
		// Areas come from the cropped frame, so a cell cut by the crop is measured only inside the
		// crop.
		HashMap <Integer,Integer> aa_areas = this.mapColorAreas(cells_one_cropped, pixelOps);
		
		// map color positions in image
		HashMap <Integer,Point> colorPositions = new HashMap <Integer,Point> ();
		// The scan goes column by column; each region is erased in the copy once seen, so the
		// stored point is the first pixel reached of that color. A color split into separate
		// regions keeps the point of its last region.
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				int cA = cells_one_draw.getRGB(i, j);
				if (cA != 0 && cA != 0xFFFFFF) {
					pixelOps.floodFill(cells_one_draw, i, j, 0);
					colorPositions.put(cA, new Point (i, j));
				}
			}
		}
		
		// find in image one where is the biggest overlapping part of a color
		HashMap <Integer,Integer> inter_hash = new HashMap <Integer,Integer> ();
		for (int i = 0; i < cl.size(); i++) {
			
			int cA = cl.get(i);
			Point ppp = colorPositions.get(cA);
			
			// Returns the color of the current frame that covers most of this candidate's area in
			// the earlier frame; that color is then looked up among the current frame's areas.
			int biggest_inter_id = pixelOps.largestOverlap(cells_one_cropped, cells_two, ppp.x, ppp.y, 0);
			// Puts the candidate's own color back on the region filled by the overlap call, so
			// later candidates still see this cell in cells_one_cropped.
			pixelOps.recolorLastFill(cells_one_cropped, cA);
			// check if area is not too different
			double area_ratio = 0d;
			if (aa_areas.containsKey(biggest_inter_id)) {
				double biggest_area = aa_areas.get(biggest_inter_id);
				double car = aa_areas.get(cA);
				if (biggest_area > car)
					area_ratio = car / biggest_area;
				else
					area_ratio = biggest_area / car;

				// The ratio is always the smaller area over the larger, so it lies in (0,1].
				// Example: areas 300 and 900 give 0.33 and are accepted; 200 and 1000 give 0.2 and
				// are rejected.
				if (area_ratio > 0.25d) {
					// if both cells are neighbours
					if (hash_ids.get(biggest_inter_id).contains((Integer)cA))
						inter_hash.put(biggest_inter_id, cA);
				}
			}
		}
		// The three steps leave the keys of inter_hash without repeats, since everything not a key
		// is removed again.
		ArrayList <Integer> before = new ArrayList <Integer> (inter_hash.keySet());
		before.addAll(inter_hash.values());
		before = CommonUtils.uniqueElements(before);
		before.retainAll(new ArrayList <Integer> (inter_hash.keySet())); // before
		ArrayList <Integer> after = new ArrayList <Integer> ();
		// before and after are parallel lists: index k holds a partner cell and the candidate it
		// was matched with, and both get label k+1 below. Example: before [A,B], after [C,D]
		// labels A and C with 1, B and D with 2.
		for (int i : before) {
			after.add(inter_hash.get(i));
		}
		
		width = cells_one.getWidth();
		height = cells_one.getHeight();
		// Painting is done on the full frame, so the colors chosen from the cropped images are
		// drawn at their full-image positions.
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				int cA = cells_one.getRGB(i, j);
				if (cA != 0 && cA != 0xFFFFFF) {
					
					// if the current color is in the list of dividing cells, draw its position in the
					// manual_divisions image
					if (before.contains(cA) || after.contains(cA)) {
						pixelOps.floodFill(manual_divisions, i, j, 0xff);
						
						// write also a colored version of the division in the manual_divisions_computer_mode image
						if (before.contains(cA)) {
							// Labels start at 1 so that a pair never gets the value 0, which later
							// readers skip as background.
							pixelOps.floodFill(manual_divisions_computer_mode, i, j, before.indexOf(cA)+1);
						}
						else {
							pixelOps.floodFill(manual_divisions_computer_mode, i, j, after.indexOf(cA)+1);
						}
					}
								
					// Erasing the cell in cells_one makes the scan handle each region once,
					// whether or not it was marked.
					pixelOps.floodFill(cells_one, i, j, 0);	// erase cell
				}
			}
		}

		ImageSaver.save(manual_divisions, wellPath + "/dividing_cells.tif");
		ImageSaver.save(manual_divisions_computer_mode, wellPath + "/dividing_cells_computer_mode.tif");
	}
	
	/**
	 * Returns one entry per region met in a scan of a copy, so the caller's image is not changed.
	 * The fill runs at every pixel, including background, and a color split into separate regions
	 * is listed once per region.
	 */
	private ArrayList <Integer> collectColors(BufferedImage cells_one, ColorPainter pixelOps) {
		BufferedImage cells = CommonUtils.copyImg(cells_one);
		ArrayList <Integer> ocl = new ArrayList <Integer> ();
		int width = cells.getWidth();
		int height = cells.getHeight();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				int cA = cells.getRGB(i, j);
				pixelOps.floodFill(cells, i, j, 0);
				if (cA != 0 && cA != 0xFFFFFF) {
					ocl.add(cA);
				}
			}
		}
		return ocl;
	}
	
	/**
	 * Maps each color to the area reported by the painter after filling that color's region with 0
	 * on a copy. Pixels 0, 0xFFFFFF and 0xFF are skipped; if a color has several regions, the area
	 * of the last one reached is kept.
	 */
	public HashMap <Integer,Integer> mapColorAreas (BufferedImage cells, ColorPainter p) {
		HashMap <Integer, Integer> hash = new HashMap <Integer, Integer> ();
		BufferedImage cellsc = CommonUtils.copyImg(cells);
		int width = cells.getWidth();
		int height = cells.getHeight();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				int cA = cellsc.getRGB(i, j);
				if (cA != 0 && cA != 0xFFFFFF && cA != 0xFF) {
					p.floodFill(cellsc, i, j, 0);
					hash.put(cA, p.getFillArea());
				}
			}
		}
		return hash;
	}
	/**
	 * Collects the 8-neighbour values around every given point, excluding 0xFFFFFF and skip_color.
	 * Points on the outer row or column are skipped so that no neighbour falls outside the image;
	 * 0 is not excluded and can appear in the result. Order follows the HashSet and is not fixed.
	 */
	public ArrayList <Integer> neighbourColors (ArrayList <Point> p, BufferedImage a, int skip_color) {
		HashSet <Integer> hs = new HashSet <Integer> ();
		int width = a.getWidth();
		int height = a.getHeight();
		int[] b = new int[8];
		for (int i = 0; i < p.size(); i++) {
			Point cp = p.get(i);
			if (cp.x <= 0 || cp.y <= 0 || cp.x >= width - 1 || cp.y >= height - 1)
				continue;
			b[0] = a.getRGB(cp.x, cp.y - 1);
			b[1] = a.getRGB(cp.x - 1, cp.y);
			b[2] = a.getRGB(cp.x + 1, cp.y);
			b[3] = a.getRGB(cp.x, cp.y + 1);
			b[4] = a.getRGB(cp.x + 1, cp.y - 1);
			b[5] = a.getRGB(cp.x - 1, cp.y + 1);
			b[6] = a.getRGB(cp.x + 1, cp.y + 1);
			b[7] = a.getRGB(cp.x - 1, cp.y - 1);
			for (int j = 0; j < 8; j++) {
				if (b[j] != 0xFFFFFF)
					hs.add(b[j]);
			}
		}
		hs.remove(skip_color);
		return new ArrayList <Integer> (hs);
	}
	// when cells were not tracked on some pixels (black), recolour those positions.
	public void recolorBlanks (BufferedImage ar, ColorPainter p) {
		int width = ar.getWidth();
		int height = ar.getHeight();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (ar.getRGB(i, j) == 0) {
					p.floodFill(ar, i, j, 0xEFFFFF);
					p.floodFill(ar, i, j, p.getFillArea());
				}
			}
		}
	}
	
	// detect borders where segmented cells meet. Borders ids are then reported on
	// the boundary image.
	public void assignBoundaryColors (ArrayList <String> inputfiles) {
		try {
		// Called before any color is drawn by new_unique_random_color below.
		CommonUtils.reinitRandom();
		HashMap <Point,Integer> a_points = new HashMap <Point,Integer> ();
		// Holds every boundary color handed out so far across all frames, so each new color
		// differs from all earlier ones.
		ArrayList <Integer> ocl = new ArrayList <Integer> ();
		for (int i = 0; i < inputfiles.size(); i++) {
			int dd = (100*i)/inputfiles.size();
			fireProgress(dd);
			if (this.cancel == true)
				return;
			
			String wellPath = CommonUtils.getName(inputfiles.get(i));
			BufferedImage tracked_cells = new ImageLoader().load(wellPath + "/tracked_cells_resized.tif");
			BufferedImage ct_boundary = new ImageLoader().load(wellPath + "/boundaryPlotter.tif");
			int width = tracked_cells.getWidth();
			int height = tracked_cells.getHeight();
			
			// The copy serves as a visited mask: each segment is erased from it once reached,
			// while the colors are painted on ct_boundary itself.
			BufferedImage ct_boundary2 = CommonUtils.copyImg(ct_boundary);
			
			// The scan stays one pixel inside the border because boundaryPairAt reads all 8
			// neighbours.
			for (int j = 1; j < width - 1; j++) {
				for (int k = 1; k < height - 1; k++) {
					int cA = ct_boundary2.getRGB(j, k);
					if (cA != 0 && cA != 0xFFFFFF) {
						pixelOps.fillBoundary(ct_boundary2, j, k, 0);
						// The key is the sorted pair of cell colors beside this pixel, or (0,0)
						// when not exactly two cell colors touch it; all such segments share the
						// key (0,0) and so share one color.
						Point pA = boundaryPairAt(tracked_cells, new Point (j,k));
						
						if (a_points.containsKey(pA)) {
							pixelOps.fillBoundary(ct_boundary, j, k, a_points.get(pA));	// if the position is already referenced in the boundaries list
																				// give the same color as it has already been given to the other boundary
						}
						else {	// if this particular boundary has not been already
								// referenced, assign it a new color
							int new_color = CommonUtils.new_unique_random_color(ocl);
							// New pairs are also stored in a_points, so a second segment between
							// the same two cells in this frame gets the same color.
							ocl.add(new_color);
							a_points.put(pA, new_color);	// take note of the new attribution
							pixelOps.fillBoundary(ct_boundary, j, k, new_color);
						}
					}
				}
			}
			
			// Saving must come before collectBoundaryPairs, which erases the segments of
			// ct_boundary while it reads them.
			ImageSaver.save(ct_boundary, wellPath + "/tracked_bd.tif");
			
			a_points.clear();
			// a_points is rebuilt from this frame alone, so the next frame is matched only against
			// this one.
			collectBoundaryPairs(tracked_cells, ct_boundary, a_points, pixelOps);
		}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			pw.close();
			fireError("\nError:\n" + sStackTrace);
			return;
		}
	}

	/**
	 * Classifies every boundary color of the sequence and writes a colored bd_fate.tif per frame.
	 * The first pass walks frames in order, compares each frame's boundaries with the version from
	 * loadIgnoringDivisions and sorts colors into cumulative lists; the second pass colors each
	 * frame from those lists. Progress runs 0 to 50 in the first pass and 50 to 100 in the second.
	 */
	public void computeDivisions (final ArrayList <String> names) {
		try {
		// Writes division_bd.tif for every frame, which the first pass below reads.
		buildAllDivisionMaps(names);
		ArrayList <Integer> ids_current_list = new ArrayList <Integer> ();
		ArrayList <Integer> bds_gone_list = new ArrayList <Integer> ();
		ArrayList <Integer> ids_all_list = new ArrayList <Integer> ();
		ArrayList <Integer> bds_arrived_list = new ArrayList <Integer> ();
		ArrayList <Integer> bds_dividing_list = new ArrayList <Integer> ();
		
		for (int i = 0; i < names.size(); i++) {
			
			int dd = (50*i)/names.size();
			fireProgress(dd);
			if (this.cancel == true)
				return;
			
			ArrayList <Integer> ids_current = new ArrayList <Integer> ();
			
			String file = names.get(i);
			// Here the folder name is derived with strCutLeftLast on the last dot, as in
			// loadIgnoringDivisions.
			String wellPath = CommonUtils.strCutLeftLast(file, ".");
			BufferedImage tracked_bd = new ImageLoader().load(wellPath + "/tracked_bd.tif");

			BufferedImage dividing_line = new ImageLoader().load(wellPath + "/division_bd.tif");
			
			BufferedImage tracked_bd_l = CommonUtils.copyImg(tracked_bd);
			
			BufferedImage tracked_bd_greyscaled = CommonUtils.copyImg(tracked_bd);
			int width = tracked_bd.getWidth();
			int height = tracked_bd.getHeight();
			
			ArrayList <Integer> line_list = new ArrayList <Integer> ();
			
			// Each segment is handled at the first pixel the scan reaches; the greyscaled copy is
			// erased as it goes so that segment is not counted twice.
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < height; k++) {
					int cA = tracked_bd_greyscaled.getRGB(j, k);
					if (cA != 0 && cA != 0xFFFFFF) {
						pixelOps.fillBoundary(tracked_bd_greyscaled, j, k, 0);
						
						if (ids_current.contains(cA) == false) {
							ids_current.add((Integer)cA);
						}
						
						// if dividing line
						int line_curr = dividing_line.getRGB(j, k);
						// Only that first pixel is tested against division_bd.tif, so a segment
						// counts as a dividing line when its first-reached pixel is marked there.
						if (line_curr != 0 && line_curr != 0xFFFFFF) {
							if (line_list.contains(cA) == false)
								line_list.add(cA);
						}
					}
				}
			}
			// bds_dividing_list grows over all frames and is also extended in the comparison loop
			// below.
			bds_dividing_list.addAll(line_list);
			
			// The first frame seeds the list of previous ids and the gone list, since it has no
			// earlier frame to compare with.
			if (i == 0) {
				ids_current_list.addAll(ids_current);
				bds_gone_list.addAll(ids_current);
			}
			
			// The saved image is the same one compared against in the loop below.
			BufferedImage tracked_bd_previous = loadIgnoringDivisions (names, i, pixelOps);
			ImageSaver.save(tracked_bd_previous, wellPath + "/tracked_bd_ignoring_current_divisions.tif");
			
			ArrayList <Integer> gone_dividing = new ArrayList <Integer> ();
			ArrayList <Integer> arrived_dividing = new ArrayList <Integer> ();
			ArrayList <Integer> gone = new ArrayList <Integer> ();
			ArrayList <Integer> arrived = new ArrayList <Integer> ();
			
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < height; k++) {
					int cA = tracked_bd_l.getRGB(j, k);
					if (cA != 0 && cA != 0xFFFFFF) {
						pixelOps.fillBoundary(tracked_bd_l, j, k, 0);
						// cB is the color the same segment gets when this frame's divisions are
						// ignored; a difference means the segment's color depends on a division.
						int cB = tracked_bd_previous.getRGB(j, k);
						if (cA != cB) {
							if (gone.contains(cA) == false) {
								gone.add(cA);
								// A color is tested against the lists only the first time it
								// differs in this frame. Membership of cB in ids_all_list puts cA
								// in gone_dividing; otherwise membership in bds_dividing_list puts
								// cA in arrived_dividing and adds cA to bds_dividing_list for
								// later frames.
								if (ids_all_list.contains(cB) == true) {
									gone_dividing.add(cA);
								}
								else {
									if (bds_dividing_list.contains(cB) == true) {
										arrived_dividing.add(cA);
										bds_dividing_list.add(cA);
									}
								}
							}
							if (arrived.contains(cB) == false) {
								arrived.add(cB);
							}
						}
					}
				}
			}
			
			// Colors present now but not in the previous frame. Example: previous {1,2,3} and
			// current {2,3,4} give big_gone {4} and big_arrived {1}.
			ArrayList <Integer> big_gone = new ArrayList <Integer> (ids_current);
			big_gone.removeAll(ids_current_list);
			
			ArrayList <Integer> big_arrived = new ArrayList <Integer> (ids_current_list);
			big_arrived.removeAll(ids_current);
			
			// Colors already explained by the comparison with the division-free image are removed
			// from both lists.
			big_arrived.removeAll(arrived);
			big_gone.removeAll(gone);
			
			bds_gone_list.addAll(gone);
			ids_all_list.addAll(big_gone);
			ids_all_list.addAll(gone_dividing);
			bds_arrived_list.addAll(big_arrived);
			
			// The current ids become the previous ids for the next frame.
			ids_current_list.clear();
			ids_current_list.addAll(ids_current);
		}
		// Final lists: gone colors that reached neither ids_all_list nor bds_arrived_list, and
		// ids_all_list without any color marked as a dividing line.
		bds_gone_list.removeAll(ids_all_list);
		bds_gone_list.removeAll(bds_arrived_list);
		ids_all_list.removeAll(bds_dividing_list);
		
		
		// refresh images with family colors
		if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use >= 2) {
			
			// Same batching as in trackSequence: each batch is awaited before the next is
			// submitted.
			ExecutorService pool = Executors.newFixedThreadPool(CommonUtils.nb_of_processors_to_use);
			int numberOfProcessors = CommonUtils.nb_of_processors_to_use;
			
			int completedTasks = 0;
			for (int i = 0; i < names.size() && completedTasks < names.size(); i+=numberOfProcessors) {
				
				ArrayList<Future> aa = new ArrayList<Future> ();
				for (int j = 0; j < numberOfProcessors && i+j < names.size(); j++) {
					Future f;
					// Only the task for the first name is built with the three lists and the flag;
					// every other task is built from its name alone.
					if (i + j == 0) {
						f = pool.submit(new FateTask (names.get(i+j), ids_all_list, bds_arrived_list, bds_dividing_list, false, null));
					}
					else {
						f = pool.submit(new FateTask (names.get(i+j)));
					}
					aa.add(f);
				}

				for (int j = 0; j < aa.size(); j++) {
					
					int dd = 50 + ((completedTasks)*50)/names.size();
					fireProgress(dd);
					if (this.cancel == true) {
						pool.shutdownNow();
						return;
					}
					try {
						Future tt = aa.get(j);
						tt.get();
					} catch (Exception e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString(); // stack trace as a string
						pw.close();
						fireError("\nError:\n" + sStackTrace);
					}
					// Counted whether the task succeeded or failed, so a failed frame is reported
					// and skipped rather than retried.
					completedTasks++;
				}
			}
			{
				ArrayList<Future> aa = new ArrayList<> ();
				for (int j = completedTasks; j < names.size(); j++) {
					Future f = pool.submit(new FateTask (names.get(j)));
					aa.add(f);
				}
				
				for (int j = 0; j < aa.size(); j++) {
					
					int dd = 50 + ((completedTasks+j)*50)/names.size();
					fireProgress(dd);
					if (this.cancel == true) {
						pool.shutdownNow();
						return;
					}
					try {
						Future tt = aa.get(j);
						tt.get();
					} catch (Exception e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString(); // stack trace as a string
						pw.close();
						fireError("\nError:\n" + sStackTrace);
					}
				}
			}
			pool.shutdown();
			return;
		}
		
		for (int i = 0; i < names.size(); i++) {
			int dd = 50 + (50*i)/names.size();
			fireProgress(dd);
			if (this.cancel == true)
				return;
			// The serial path colors every frame directly with the final lists and
			// blankNonAssigned false.
			colorFates(names.get(i), ids_all_list, bds_arrived_list, bds_dividing_list, false, null);
		}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			pw.close();
			fireError("\nError:\n" + sStackTrace);
			return;
		}
	}
	/**
	 * Repaints every boundary segment with a color chosen from list membership and saves
	 * bd_fate.tif. Later checks override earlier ones: default 0xFF0000, 0x00FF33 for
	 * ids_all_list, 0xFFCC00 for bds_arrived_list, 0xFF99CC when in both, and 0x6666FF whenever it
	 * is in bds_dividing_list. Example: a color in ids_all_list and bds_dividing_list ends as
	 * 0x6666FF.
	 */
	public void colorFates (String ff, ArrayList <Integer> ids_all_list, ArrayList <Integer> bds_arrived_list, ArrayList <Integer> bds_dividing_list, boolean blankNonAssigned, ArrayList <Integer> uniqueIds) {
		String wellPath = CommonUtils.getName(ff);
		
		BufferedImage tracked_bd;
		BufferedImage tracked_bd_l;
		// With false, segments come from tracked_bd.tif and every one is recolored; with true,
		// segments come from tracked_bd_including_divisions.tif, painting starts from the existing
		// bd_fate.tif, and uniqueIds must be non-null.
		if (blankNonAssigned == false) {
			tracked_bd = new ImageLoader().load(wellPath + "/tracked_bd.tif");
			tracked_bd_l = CommonUtils.copyImg(tracked_bd);
		}
		else {
			tracked_bd = new ImageLoader().load(wellPath + "/tracked_bd_including_divisions.tif");
			tracked_bd_l = new ImageLoader().load(wellPath + "/bd_fate.tif");
		}
		
		int width = tracked_bd.getWidth();
		int height = tracked_bd.getHeight();
		
		for (int j = 0; j < width; j++) {
			for (int k = 0; k < height; k++) {
				int cA = tracked_bd.getRGB(j, k);
				if (cA != 0 && cA != 0xFFFFFF) {
					// The fill erases the segment in tracked_bd so the scan handles it once;
					// recolorLastFill then paints the same pixels in tracked_bd_l, which must have
					// the same geometry.
					pixelOps.fillBoundary(tracked_bd, j, k, 0);
					if (blankNonAssigned == true) {
						// In this mode, colors not in uniqueIds keep whatever bd_fate.tif already
						// held.
						if (uniqueIds.contains(cA) == true) {
							int new_color = 0xFF0000;
							if (ids_all_list.contains(cA) == true)
								new_color = 0x00FF33;
							if (bds_arrived_list.contains(cA) == true)
								new_color = 0xFFCC00;
							if (ids_all_list.contains(cA) == true && bds_arrived_list.contains(cA) == true)
								new_color = 0xFF99CC;
							if (bds_dividing_list.contains(cA) == true)
								new_color = 0x6666FF;

							pixelOps.recolorLastFill(tracked_bd_l, new_color);
						}
					}
					else {
						int new_color = 0xFF0000;
						if (ids_all_list.contains(cA) == true)
							new_color = 0x00FF33;
						if (bds_arrived_list.contains(cA) == true)
							new_color = 0xFFCC00;
						if (ids_all_list.contains(cA) == true && bds_arrived_list.contains(cA) == true)
							new_color = 0xFF99CC;
						if (bds_dividing_list.contains(cA) == true)
							new_color = 0x6666FF;

						pixelOps.recolorLastFill(tracked_bd_l, new_color);
					}
				}
			}
		}
		// In the blankNonAssigned mode this overwrites the same file that was read as the starting
		// image.
		ImageSaver.save(tracked_bd_l,wellPath + "/bd_fate.tif");
	}
	
	/**
	 * Finds boundary colors covered by labelled division cells, gives each of them one fresh color
	 * per frame in which it is marked, and lets propagateDivisions switch to the newest of those
	 * colors from that frame on. Files must be in time order because frame indices decide which
	 * color applies.
	 */
	public void findDividingLineages (ArrayList <String> files) {
		HashMap <Integer,ArrayList<Integer>> drag_list = new HashMap <Integer,ArrayList<Integer>> ();
		ArrayList <Integer> ocl = new ArrayList <Integer> ();
		for (int i = 0; i < files.size(); i++) {
			int dd = (100*i)/files.size();
			fireProgress(dd);
			if (this.cancel == true)
				return;
			String wellPath = CommonUtils.getName(files.get(i));
			BufferedImage tracked_bd = new ImageLoader().load(wellPath +"/tracked_bd.tif");
			BufferedImage manual_dividing_line_computer_mode = new ImageLoader().load(wellPath + "/dividing_cells_computer_mode.tif");
			int width = tracked_bd.getWidth();
			int height = tracked_bd.getHeight();
			
			// Boundary colors of tracked_bd that lie under the labelled regions of the
			// computer-mode division image of this frame.
			ArrayList <Integer> mdl_list = new ArrayList <Integer> ();
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < height; k++) {
					int cA = manual_dividing_line_computer_mode.getRGB(j, k);
					if (cA != 0 && cA != 0xFFFFFF) {
						mdl_list.addAll(pixelOps.coveredColors(manual_dividing_line_computer_mode, tracked_bd, j, k, 0));
					}
				}
			}
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < height; k++) {
					int cA = tracked_bd.getRGB(j, k);
					if (cA != 0 && cA != 0xFFFFFF) {
						pixelOps.fillBoundary(tracked_bd, j, k, 0);

						// ocl collects every boundary color of every frame, so the new colors
						// generated below avoid all of them.
						ocl.add((Integer)cA);
						// drag_list maps a marked color to the frame indices where it was marked,
						// in increasing order; a color reached as two segments in one frame gets
						// that frame twice.
						if (mdl_list.contains(cA)) {
							if (drag_list.get(cA) == null) {
								ArrayList <Integer>al = new ArrayList <Integer> ();
								al.add(i);
								drag_list.put(cA, al);
							}
							else {
								ArrayList <Integer> al = drag_list.get(cA);
								al.add(i);
								drag_list.put(cA, al);
							}
						}
					}
				}
			}
		}
		ArrayList <Integer> a = new ArrayList <Integer> (ocl);
		// kk and vv are read from drag_list with nothing changing it in between, and
		// propagateDivisions pairs them by index.
		ArrayList <Integer> kk = new ArrayList <Integer> (drag_list.keySet());
		ArrayList <ArrayList<Integer>> vv = new ArrayList <ArrayList<Integer>> (drag_list.values());
		ArrayList <ArrayList<Integer>> new_int_col_list = new ArrayList <ArrayList<Integer>> ();
		// One fresh color per listed frame, each added to a so it differs from all boundary colors
		// and from the other new colors.
		for (int i = 0; i < vv.size(); i++) {
			ArrayList <Integer> l = vv.get(i);
			ArrayList <Integer> new_int_col = new ArrayList <Integer> ();
			for (int j = 0; j < l.size(); j++) {
				int nc = CommonUtils.new_unique_random_color(a);
				a.add(nc);	// add new color to list
				new_int_col.add(nc);
			}
			new_int_col_list.add(new_int_col);
		}

		for (int i = 0; i < files.size(); i++) {
			int dd = (100*i)/files.size();
			fireProgress(dd);
			if (this.cancel == true)
				return;
			// Frames are processed in increasing order, which propagateDivisions relies on when it
			// reads the previous frame's output.
			propagateDivisions(files.get(i), files, kk, vv, new_int_col_list, i);
		}
	}
	/**
	 * Writes tracked_bd_including_divisions.tif for frame i, replacing each marked color by the
	 * new color of the latest listed frame not after i. Example: frames [3,7] with colors [X,Y]
	 * keep the color at i=2, use X for i=3..6 and Y from i=7.
	 */
	public void propagateDivisions (String ff, ArrayList <String> files, ArrayList <Integer> kk, ArrayList <ArrayList<Integer>> vv, ArrayList <ArrayList<Integer>> new_int_col_list, int i) {
		String wellPath = CommonUtils.getName(ff);
		BufferedImage tracked_bd = new ImageLoader().load(wellPath + "/tracked_bd.tif");
		BufferedImage tracked_bd_l = CommonUtils.copyImg(tracked_bd);
		int width = tracked_bd.getWidth();
		int height = tracked_bd.getHeight();
		for (int j = 0; j < width; j++) {
			for (int k = 0; k < height; k++) {
				int cA = tracked_bd.getRGB(j, k);
				if (cA != 0 && cA != 0xFFFFFF) {
					pixelOps.fillBoundary(tracked_bd, j, k, 0);
					
					// Only colors that are keys of the division map are repainted; the others are
					// copied unchanged from tracked_bd.
					int index = kk.indexOf((Integer)cA);
					if (index != -1) {
						ArrayList frames = vv.get(index);
						ArrayList new_int_col = new_int_col_list.get(index);
						int chosen_color = cA;
						for (int k1 = 0; k1 < frames.size(); k1++) {
							// The frame lists are increasing, so the last match is the latest
							// division up to frame i.
							if (i >= (int)frames.get(k1)) {
								chosen_color = (int)new_int_col.get(k1);
							}
						}
						pixelOps.recolorLastFill(tracked_bd_l, chosen_color);
					}
				}
			}
		}
		ImageSaver.save(tracked_bd_l, wellPath + "/tracked_bd_including_divisions.tif");
		// loadIncludingDivisions reads this frame's file saved just above and the previous frame's
		// file saved by the previous call, so frames must be handled in increasing order.
		ImageSaver.save(loadIncludingDivisions(files, i, pixelOps), wellPath + "/tracked_bd_ignoring_current_divisions.tif");
	}

	
	/**
	 * Builds mother-to-descendant links from the boundary images with and without divisions, sorts
	 * the root lineages into groups by presence in the first and last frames, and recolors
	 * bd_fate.tif for the cells involved. It reads files written by computeDivisions and
	 * findDividingLineages.
	 */
	public void linkDivisions (ArrayList <String> names) {
		
		// first find divisions and build an hashmap with each divided cell id as key and the ids it gets
		// divided into as values. If a divided cell id becomes divided again to id "Z" and "Y", then \Z and \Y
		// are added as values to the divided cell id key.
		ArrayList <Integer> first_i = new ArrayList <Integer> ();
		// Boundary colors seen in the first frame and in the last frame, used to test whether a
		// lineage spans the whole sequence.
		ArrayList <Integer> last_i = new ArrayList <Integer> ();
		HashMap <Integer,ArrayList <Integer>> division_hash = new HashMap <Integer,ArrayList <Integer>> ();
		HashMap <Integer,ArrayList <Integer>> division_hash_frames = new HashMap <Integer,ArrayList <Integer>> ();
		// First frame in which each son color differs from its division-free color.
		HashMap <Integer,Integer> father_frame_list = new HashMap <Integer,Integer> ();
		for (int i = 0; i < names.size(); i++) {
			int dd = (100*i)/names.size();
			fireProgress(dd);
			if (this.cancel == true)
				return;
			String wellPath = CommonUtils.getName(names.get(i));
			BufferedImage bd = new ImageLoader().load(wellPath + "/tracked_bd_ignoring_current_divisions.tif");
			BufferedImage bd_with_div = new ImageLoader().load(wellPath + "/tracked_bd_including_divisions.tif");

			BufferedImage dividing_cells_computer_mode = new ImageLoader().load(wellPath + "/dividing_cells_computer_mode.tif");

			int width = bd_with_div.getWidth();
			int height = bd_with_div.getHeight();
			
			ArrayList <Integer> dividing_marked_cell = new ArrayList <Integer> ();
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < height; k++) {
					int cA = dividing_cells_computer_mode.getRGB(j, k);
					if (cA == 0 || cA == 0xFFFFFF)
						continue;
					dividing_marked_cell.addAll(pixelOps.coveredColors(dividing_cells_computer_mode, bd_with_div, j, k, 0));
				}
			}
			
			// Each segment is handled at the first pixel reached, and bd_with_div is erased as it
			// goes so each segment is handled once.
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < height; k++) {
					int c = bd_with_div.getRGB(j, k);
					if (c == 0 || c == 0xFFFFFF)
						continue;
					
					pixelOps.fillBoundary(bd_with_div, j, k, 0);
					
					if (i == 0)
						first_i.add(c);
					if (i == names.size() - 1)
						last_i.add(c);
					
					
					// A different color at the same pixel in the division-free image means c came
					// from a division of that color, taken as the mother.
					if (c != bd.getRGB(j, k)) {
						
						int c_mother = bd.getRGB(j, k);
						
						if (father_frame_list.get((Integer)c) == null)
							father_frame_list.put((Integer)c, i);	// register the c son first frame appearance time
						// A son is appended to its mother's list in every frame where the
						// difference is seen, so lists can repeat a son; the frame stored
						// alongside is always its first appearance.
						if (division_hash.get((Integer)c_mother) == null) {
							ArrayList <Integer> ar = new ArrayList <Integer> ();
							ar.add((Integer)c);
							division_hash.put((Integer)c_mother, ar);
							
							ArrayList <Integer> arf = new ArrayList <Integer> ();
							// Never null here, since the son's first frame was stored just above
							// if missing.
							arf.add(father_frame_list.get(c));
							division_hash_frames.put((Integer)c_mother, arf);
						}
						else {
							ArrayList <Integer> ar = division_hash.get(c_mother);
							ar.add((Integer)c);
							division_hash.put((Integer)c_mother, ar);
							
							ArrayList <Integer> arf = division_hash_frames.get(c_mother);
							arf.add(father_frame_list.get(c));
							division_hash_frames.put((Integer)c_mother, arf);
						}
					}
				}
			}
		}
		ArrayList <Integer> kk = new ArrayList <Integer> (division_hash.keySet());
		// add the descendants of each son (and their division frames) to the parent's lists
		for (int i = 0; i < kk.size(); i++) {
			int div_parent = kk.get(i);
			ArrayList <Integer> ar_sons = division_hash.get(div_parent);
			ArrayList <Integer> ar_ff_sons = division_hash_frames.get(div_parent);
			
			// ar_sons and ar_sons2 are the same list object, so descendants appended here are also
			// reached by the outer j loop.
			ArrayList <Integer> ar_sons2 = division_hash.get(div_parent);
			for (int j = 0; j < ar_sons2.size(); j++) {
				ArrayList <Integer> ar_sons3 = new ArrayList <Integer> (5000);
				int sons = ar_sons2.get(j);

				ar_sons3.add((Integer)sons);
			
				// Breadth-first walk over the son's descendants: each visited color appends its
				// own sons and their frames to the parent's lists and queues the sons.
				while (ar_sons3.isEmpty() == false) {
					if (ar_sons3.isEmpty() == false)
						sons = ar_sons3.get(0);
				
					ArrayList <Integer> asar = division_hash.get(sons);
					
					if (asar == null || asar.isEmpty() == true)
						;
					else {
						ar_sons.addAll(division_hash.get(sons));
						ar_ff_sons.addAll(division_hash_frames.get(sons));
						ar_sons3.addAll(division_hash.get(sons));
					}

					if (ar_sons3.isEmpty() == false)
						ar_sons3.remove(0);
				}
			}
			// The lists were changed in place; the puts store the same objects again.
			division_hash.put((Integer)div_parent, ar_sons);
			division_hash_frames.put((Integer)div_parent, ar_ff_sons);
		}


		// ar gathers every color that appears as some parent's descendant.
		ArrayList <Integer> ar = new ArrayList <Integer> ();
		for (int i = 0; i < kk.size(); i++) {
			ar.addAll(division_hash.get(kk.get(i)));
		}
		// Roots: parents that are no one's descendant.
		ArrayList <Integer> unique_cells_list = new ArrayList <Integer> (kk);
		unique_cells_list.removeAll(ar);
		for (int i = 0; i < unique_cells_list.size(); i++) {
			int current_cell = unique_cells_list.get(i);
			// Removes repeated sons by pairing each with its first-appearance frame and ordering
			// by that frame.
			ArrayList <Integer> value = uniqueKeys(division_hash.get(current_cell), division_hash_frames.get(current_cell));
			division_hash.put((Integer)current_cell, value);
		}
		
		// Boundary colors whose first-reached pixel is marked in division_bd.tif, over all frames.
		ArrayList <Integer> end_list = new ArrayList <Integer> ();
		for (int i = 0; i < names.size(); i++) {
			int dd = 50*i/names.size();
			fireProgress(dd);
			if (this.cancel == true)
				return;
			String wellPath = CommonUtils.getName(names.get(i));
			BufferedImage bd_with_div = new ImageLoader().load(wellPath + "/tracked_bd_including_divisions.tif");
			BufferedImage div_line_marked = new ImageLoader().load(wellPath + "/division_bd.tif");
			
			int width = bd_with_div.getWidth();
			int height = bd_with_div.getHeight();

			ArrayList <Integer> line_list = new ArrayList <Integer> ();
			
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < height; k++) {
					int c = bd_with_div.getRGB(j, k);
					if (c == 0 || c == 0xFFFFFF)
						continue;
					
					pixelOps.fillBoundary(bd_with_div, j, k, 0);
					
					// if dividing line
					int line_curr = div_line_marked.getRGB(j, k);
					if (line_curr != 0 && line_curr != 0xFFFFFF && line_list.contains((Integer)c) == false)
						line_list.add(c);
				}
			}
			end_list.addAll(line_list);
		}

		
		ArrayList <Integer> big_list_fathers = new ArrayList <Integer> ();
		ArrayList <Integer> big_list_sons = new ArrayList <Integer> ();
		ArrayList <Integer> big_list_greeters = new ArrayList <Integer> ();

		for (int i = 0; i < unique_cells_list.size(); i++) {
			
			int greater = unique_cells_list.get(i);
			
			// ar_sons is the map's own list and is narrowed below, so the copy keeps the root's
			// full set of descendants.
			ArrayList <Integer> ar_sons = division_hash.get(greater);
			ArrayList <Integer> ar_sons2 = new ArrayList <Integer> (ar_sons);
			
			// The root counts as part of its own lineage for the first-frame and last-frame tests.
			ar_sons.add(greater);
			ArrayList <Integer> skip_empty_list = new ArrayList <Integer> (ar_sons);
			
			ar_sons.retainAll(first_i);
			skip_empty_list.retainAll(last_i);
			
			// A root lineage with members in both the first and last frame goes to fathers; none
			// in the last frame goes to sons; none in the first frame goes to greeters. A lineage
			// can land in more than one list.
			if (ar_sons.isEmpty() == false && skip_empty_list.isEmpty() == false)
				big_list_fathers.add(greater);

			if (skip_empty_list.isEmpty() == true)
				big_list_sons.add(greater);
			
			if (ar_sons.isEmpty() == true) {
				big_list_greeters.add(greater);
			}
			
			// Each son inherits group membership from highest_frame_cell, which starts at the root
			// and moves to the son with the latest first-appearance frame so far. Example: sons S1
			// at frame 3 and S2 at frame 5: S1 is tested against the root, then S2 against S1.
			int highest_frame = 0;
			int highest_frame_cell = greater;
			
			if (ar_sons2.isEmpty() == false) {
				for (int j = 0; j < ar_sons2.size(); j++) {
					int sons = ar_sons2.get(j);
					
					ArrayList <Integer> itd = division_hash.get(sons);
					// itd is the son's own list from the map when it has one, changed in place;
					// otherwise a new list holding just the son.
					if (itd != null && itd.isEmpty() == false) {
						itd.add(sons);
					}
					else {
						itd = new ArrayList <Integer> ();
						itd.add(sons);
					}
					// keep the son's lineage ids that are present in the last frame
					itd.retainAll(last_i);
					
					if (end_list.contains((Integer)highest_frame_cell))
						end_list.add(sons);
					
					// A son joins fathers only when its inherited cell is a father and the son's
					// own lineage reaches the last frame.
					if (big_list_fathers.contains((Integer)highest_frame_cell) == true && itd.isEmpty() == false)
						big_list_fathers.add(sons);
					
					if (itd.isEmpty() == true)
						big_list_sons.add(sons);
					
					if (big_list_greeters.contains((Integer)highest_frame_cell))
						big_list_greeters.add(sons);
					
					// This unboxing cannot be null: every son in division_hash was registered in
					// father_frame_list in the frame scan above before being added.
					int father_frame = father_frame_list.get((Integer)sons);
					// A strict comparison means sons first seen in frame 0 never replace the root
					// as highest_frame_cell.
					if (father_frame > highest_frame) {
						highest_frame = father_frame;
						highest_frame_cell = sons;
					}
				}
			}
		}
		// ar now holds every descendant and every root; only these colors are repainted in
		// bd_fate.tif.
		ar.addAll(unique_cells_list);
		
		// refresh images with fate colors
		if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use >= 2) {
			
			ExecutorService pool = Executors.newFixedThreadPool(CommonUtils.nb_of_processors_to_use);
			int numberOfProcessors = CommonUtils.nb_of_processors_to_use;
			
			int completedTasks = 0;
			for (int i = 0; i < names.size() && completedTasks < names.size(); i+=numberOfProcessors) {
				
				ArrayList<Future> aa = new ArrayList<Future> ();
				for (int j = 0; j < numberOfProcessors && i+j < names.size(); j++) {
					Future f;
					if (i + j == 0) {
						// Passed in colorFates order, greeters take 0x00FF33, sons 0xFFCC00, both
						// 0xFF99CC, and end_list 0x6666FF; other listed colors take 0xFF0000.
						f = pool.submit(new FateTask (names.get(i+j), big_list_greeters, big_list_sons, end_list, true, ar));
					}
					else {
						f = pool.submit(new FateTask (names.get(i+j)));
					}
					aa.add(f);
				}

				for (int j = 0; j < aa.size(); j++) {
					
					int dd = 50 + ((completedTasks)*50)/names.size();
					fireProgress(dd);
					if (this.cancel == true) {
						pool.shutdownNow();
						return;
					}
					try {
						Future tt = aa.get(j);
						tt.get();
					} catch (Exception e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString(); // stack trace as a string
						pw.close();
						fireError("\nError:\n" + sStackTrace);
					}
					completedTasks++;
				}
			}
			{
				ArrayList<Future> aa = new ArrayList<> ();
				for (int j = completedTasks; j < names.size(); j++) {
					Future f = pool.submit(new FateTask (names.get(j)));
					aa.add(f);
				}
				
				for (int j = 0; j < aa.size(); j++) {
					
					int dd = 50 + ((completedTasks+j)*50)/names.size();
					fireProgress(dd);
					if (this.cancel == true) {
						pool.shutdownNow();
						return;
					}
					try {
						Future tt = aa.get(j);
						tt.get();
					} catch (Exception e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString(); // stack trace as a string
						pw.close();
						fireError("\nError:\n" + sStackTrace);
					}
				}
			}
			pool.shutdown();
		}
		else {
			for (int i = 0; i < names.size(); i++) {
				int dd = 50 + (50*i)/names.size();
				fireProgress(dd);
				if (this.cancel == true)
					return;
				// Uses blankNonAssigned true, so bd_fate.tif from computeDivisions must already
				// exist for every frame.
				colorFates(names.get(i), big_list_greeters, big_list_sons, end_list, true, ar);
			}
		}
	}
	/**
	 * Pairs keys[i] with values[i]; values must be at least as long as keys. A repeated key keeps
	 * its last value, and the result lists the keys in the order given by CommonUtils.sortByValue
	 * with the false flag.
	 */
	public static ArrayList <Integer> uniqueKeys(ArrayList <Integer> keys, ArrayList <Integer> values) {
		HashMap <Integer,Integer> hm = new HashMap <Integer,Integer> ();
		for (int i = 0; i < keys.size(); i++) {
			hm.put(keys.get(i), values.get(i));
		}
		Map hm1 = CommonUtils.sortByValue(hm, false);
		return new ArrayList <Integer> (hm1.keySet());
	}


	/**
	 * Returns this frame's tracked_bd image with boundaries recolored as if the cells that
	 * appeared by division still had the color of their partner. For frame 0 the saved
	 * tracked_bd.tif is returned as is.
	 */
	public BufferedImage loadIgnoringDivisions (ArrayList <String> inputFiles, int i, ColorPainter p) {
		// compare each cell shape to the previous cell shape, detect which
		// ones divided and replace the daughter cells with the mother color.
		if (i == 0) {
			String wellPath = CommonUtils.strCutLeftLast(inputFiles.get(0), ".");
			return new ImageLoader().load(wellPath + "/tracked_bd.tif");
		}
		else {
	        String wellPath = CommonUtils.strCutLeftLast(inputFiles.get(i), ".");
	        String wellPathOld = CommonUtils.strCutLeftLast(inputFiles.get(i-1), ".");
	        BufferedImage cells_one = new ImageLoader().load(wellPath + "/tracked_cells_resized.tif");
	        BufferedImage cells_one_out = CommonUtils.copyImg(cells_one);
	        BufferedImage cells_two = new ImageLoader().load(wellPathOld + "/tracked_cells_resized.tif");

	        BufferedImage ct_boundary2 = new ImageLoader().load(wellPathOld + "/tracked_bd.tif");
	        BufferedImage current_bd = new ImageLoader().load(wellPath + "/tracked_bd.tif");
	        BufferedImage old_bd = new ImageLoader().load(wellPath + "/boundaryPlotter.tif");
	        int width = cells_one.getWidth();
	        int height = cells_one.getHeight();
	        HashMap <Integer,Point> colorPositionsOld = new HashMap <Integer,Point> ();
	        HashMap <Integer,Point> colorPositions = new HashMap <Integer,Point> ();
	        HashMap <Point,Integer> a_points = new HashMap <Point,Integer> ();
	        
	        recordColorPositions(colorPositionsOld, p, cells_two);
	        recordColorPositions(colorPositions, p, cells_one);
	        
	        // colors that only exist in the current image
	        ArrayList <Integer> keys_current = new ArrayList <Integer> (colorPositions.keySet());
	        // Colors new in this frame; only these can be replaced by a partner's color.
	        keys_current.removeAll(colorPositionsOld.keySet());
	        
	        // Maps the first cell of each division label to the second, so either cell may be the
	        // one that is new here.
	        HashMap motherCells = matchDivisionPairs (inputFiles, p, i);
	        
	        ArrayList motherKeys = new ArrayList (motherCells.keySet());
	        motherKeys.addAll(motherCells.values());
	        
	        ArrayList motherValues = new ArrayList (motherCells.values());
	        ArrayList motherKeysOnly = new ArrayList (motherCells.keySet());
	        ArrayList newDivisionCells = new ArrayList (motherKeys);
	        newDivisionCells.retainAll(keys_current);
	        // Adding the reverse entries lets the lookup below work from either cell. Example:
	        // {A→B} becomes {A→B, B→A}; if B is new it is painted A, and if A is new it is painted
	        // B.
	        for (int j = 0; j < motherValues.size(); j++) {
	        	motherCells.put(motherValues.get(j), motherKeysOnly.get(j));
	        }
	        
	        for (int j = 0; j < width; j++) {
	        	for (int k = 0; k < height; k++) {
	        		int cA = cells_one.getRGB(j, k);
	        		if (cA != 0 && cA != 0xFFFFFF) {
	        			// The fill erases the region in cells_one so the scan handles it once;
	        			// recolorLastFill then paints the same pixels in cells_one_out.
	        			p.floodFill(cells_one, j, k, 0);
	        			
	        			if (newDivisionCells.contains(cA)) {
	        				p.recolorLastFill(cells_one_out, (int)motherCells.get((Integer)cA));	// replace daughter with mother cell color
	        			}
	        		}
	        	}
	        }
	        
	        // Maps each sorted cell pair of the previous frame to the color of the boundary
	        // between them.
	        collectBoundaryPairs(cells_two, ct_boundary2, a_points, p);	// get boundary in the previous image
	        
	        for (int j = 1; j < width - 1; j++) {
				for (int k = 1; k < height - 1; k++) {
					int cA = old_bd.getRGB(j, k);
					// The fill runs before the background test so that recolorLastFill below acts
					// on this segment's pixels.
					p.fillBoundary(old_bd, j, k, 0);
					if (cA != 0 && cA != 0xFFFFFF) {
						// The pair is read from the image with daughters merged into partners, so
						// a boundary between daughter D and neighbour N is looked up as the
						// partner's pair with N.
						Point pA = boundaryPairAt(cells_one_out, new Point (j,k));
						
						if (a_points.containsKey(pA)) {
							p.recolorLastFill(current_bd, a_points.get(pA));	// if the position is already referenced in the boundaries list
																				// use the same color as the previous boundary.
						}
					}
				}
			}
	        return current_bd;
		}
	}
	/**
	 * Same steps as loadIgnoringDivisions, but the previous and current boundary colors are read
	 * from tracked_bd_including_divisions.tif instead of tracked_bd.tif.
	 */
	public BufferedImage loadIncludingDivisions (ArrayList <String> inputFiles, int i, ColorPainter p) {
		// compare each cell shape to the previous cell shape, detect which
		// ones divided and replace the daughter cells with the mother color.
		if (i == 0) {
			String wellPath = CommonUtils.strCutLeftLast(inputFiles.get(0), ".");
			return new ImageLoader().load(wellPath + "/tracked_bd_including_divisions.tif");
		}
		else {
	        String wellPath = CommonUtils.strCutLeftLast(inputFiles.get(i), ".");
	        String wellPathOld = CommonUtils.strCutLeftLast(inputFiles.get(i-1), ".");
	        BufferedImage cells_one = new ImageLoader().load(wellPath + "/tracked_cells_resized.tif");
	        BufferedImage cells_one_out = CommonUtils.copyImg(cells_one);
	        BufferedImage cells_two = new ImageLoader().load(wellPathOld + "/tracked_cells_resized.tif");

	        BufferedImage ct_boundary2 = new ImageLoader().load(wellPathOld + "/tracked_bd_including_divisions.tif");
	        BufferedImage current_bd = new ImageLoader().load(wellPath + "/tracked_bd_including_divisions.tif");
	        BufferedImage old_bd = new ImageLoader().load(wellPath + "/boundaryPlotter.tif");
	        int width = cells_one.getWidth();
	        int height = cells_one.getHeight();
	        HashMap <Integer,Point> colorPositionsOld = new HashMap <Integer,Point> ();
	        HashMap <Integer,Point> colorPositions = new HashMap <Integer,Point> ();
	        HashMap <Point,Integer> a_points = new HashMap <Point,Integer> ();
	        
	        recordColorPositions(colorPositionsOld, p, cells_two);
	        recordColorPositions(colorPositions, p, cells_one);
	        
	        // colors that only exist in the current image
	        ArrayList <Integer> keys_current = new ArrayList <Integer> (colorPositions.keySet());
	        keys_current.removeAll(colorPositionsOld.keySet());
	        
	        HashMap motherCells = matchDivisionPairs (inputFiles, p, i);
	        
	        ArrayList motherKeys = new ArrayList (motherCells.keySet());
	        motherKeys.addAll(motherCells.values());
	        
	        ArrayList motherValues = new ArrayList (motherCells.values());
	        ArrayList motherKeysOnly = new ArrayList (motherCells.keySet());
	        ArrayList newDivisionCells = new ArrayList (motherKeys);
	        newDivisionCells.retainAll(keys_current);
	        for (int j = 0; j < motherValues.size(); j++) {
	        	motherCells.put(motherValues.get(j), motherKeysOnly.get(j));
	        }
	        
	        for (int j = 0; j < width; j++) {
	        	for (int k = 0; k < height; k++) {
	        		int cA = cells_one.getRGB(j, k);
	        		if (cA != 0 && cA != 0xFFFFFF) {
	        			p.floodFill(cells_one, j, k, 0);
	        			
	        			if (newDivisionCells.contains(cA)) {
	        				p.recolorLastFill(cells_one_out, (int)motherCells.get((Integer)cA));	// replace daughter with mother cell color
	        			}
	        		}
	        	}
	        }
	        
	        collectBoundaryPairs(cells_two, ct_boundary2, a_points, p);	// get boundary in the previous image
	        
	        for (int j = 1; j < width - 1; j++) {
				for (int k = 1; k < height - 1; k++) {
					int cA = old_bd.getRGB(j, k);
					p.fillBoundary(old_bd, j, k, 0);
					if (cA != 0 && cA != 0xFFFFFF) {
						Point pA = boundaryPairAt(cells_one_out, new Point (j,k));
						
						if (a_points.containsKey(pA)) {
							p.recolorLastFill(current_bd, a_points.get(pA));	// if the position is already referenced in the boundaries list
																				// use the same color as the previous boundary.
						}
					}
				}
			}
	        return current_bd;
		}
	}
	/**
	 * Pairs the cells that share a label in this frame's dividing_cells_computer_mode.tif: the
	 * first cell reached with a label becomes the key, the next one its value. Example: label 1
	 * over cells A then B gives A→B. On failure the error is reported and the pairs found so far
	 * are returned.
	 */
	public HashMap matchDivisionPairs (ArrayList <String> inputFiles, ColorPainter p, int i) {
		HashMap <Integer,Integer> chosenCells = new HashMap <Integer,Integer> ();
		try {
			String currentWellPath = CommonUtils.strCutLeftLast(inputFiles.get(i), ".");
			BufferedImage cells = new ImageLoader().load(currentWellPath + "/tracked_cells_resized.tif");
			BufferedImage cells_original = CommonUtils.copyImg(cells);
			
			BufferedImage handCorrectionComputerMode = new ImageLoader().load(currentWellPath + "/dividing_cells_computer_mode.tif");
			int width = cells.getWidth();
			int height = cells.getHeight();
			
			HashMap <Integer,Integer> ar_d = new HashMap <Integer,Integer> ();
			
			BufferedImage copy = CommonUtils.copyImg(cells_original);
			for (int j = 0; j < width; j++) {
				
				for (int k = 0; k < height; k++) {
					int c = copy.getRGB(j, k);
					if (c == 0 || c == 0xFFFFFF)
						continue;
					
					// The label is read at the first pixel reached of each cell, so a cell counts
					// as labelled only if that pixel lies in a labelled region.
					int dd = handCorrectionComputerMode.getRGB(j, k);
					if (dd != 0 && dd != 0xFFFFFF) {
						// The first cell seen with a given label is stored. The next distinct cell
						// with that label is paired with it as mother and daughter. The copy is
						// flood-erased after each pixel is read, so each cell is read only once.
						if (ar_d.get((Integer)dd) == null) {
							ar_d.put((Integer)dd, c);
						}
						else {	// found a cell that has divided
							// A third cell with the same label replaces the value stored for the
							// first cell.
							chosenCells.put(ar_d.get(dd), c);
						}
					}
					p.floodFill(copy, j, k, 0);
				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			pw.close();
			fireError("\nError:\n" + sStackTrace);
		}
		return chosenCells;
	}

	/**
	 * Stores, for each color of cells_one, the first pixel reached in a column-by-column scan of a
	 * copy; a color split into separate regions keeps the point of the last region reached.
	 */
	public void recordColorPositions (HashMap colorPositions, ColorPainter p, BufferedImage cells_one) {
		int width = cells_one.getWidth();
		int height = cells_one.getHeight();
		BufferedImage cells_one2 = CommonUtils.copyImg(cells_one);
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (cells_one2.getRGB(i, j) != 0 && cells_one2.getRGB(i, j) != 0xFFFFFF) {
					colorPositions.put(cells_one2.getRGB(i, j), new Point (i, j));
					p.floodFill(cells_one2, i, j, 0);
				}
			}
		}
	}
	
	/**
	 * Writes division_bd.tif for one frame: boundary segments that separate the two cells of a
	 * division label are painted 0xFF and all other segments 0. Needs
	 * dividing_cells_computer_mode.tif for that frame.
	 */
	public void buildDivisionMap (String wellPathA) {
		String wellPath = CommonUtils.getName(wellPathA);
		
		BufferedImage handCorrComp = new ImageLoader().load(wellPath + "/dividing_cells_computer_mode.tif");
		BufferedImage cells_one = new ImageLoader().load(wellPath + "/tracked_cells_resized.tif");
		BufferedImage ct_boundary2 = new ImageLoader().load(wellPath + "/boundaryPlotter.tif");
		// ct_boundary2 is erased by collectBoundaryPairs, so the two copies are taken first:
		// ct_boundary as a visited mask and ct_boundary3 as the output.
		BufferedImage ct_boundary = CommonUtils.copyImg(ct_boundary2);
		BufferedImage ct_boundary3 = CommonUtils.copyImg(ct_boundary2);
		int width = cells_one.getWidth();
		int height = cells_one.getHeight();
		
		HashMap <Point,Integer> hash_ids = new HashMap <Point,Integer> ();
		collectBoundaryPairs(cells_one, ct_boundary2, hash_ids, pixelOps);
		
		HashMap <Integer,Point> mc = new HashMap <Integer,Point> ();
		ArrayList <Integer> ancestors = new ArrayList <Integer> ();
		
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (handCorrComp.getRGB(i, j) == 0 || handCorrComp.getRGB(i, j) == 0xFFFFFF) {
					continue;
				}
				
				// The label is masked to its low 24 bits before being used as a key.
				int ancestor = handCorrComp.getRGB(i, j) & 0xFFFFFF;
				pixelOps.floodFill(handCorrComp, i, j, 0);
				// The first region of a label stores its cell color with -1; the second completes
				// the pair and sorts it into (min,max), the same key form collectBoundaryPairs
				// uses.
				if (mc.containsKey(ancestor)) {
					Point p = mc.get(ancestor);
					p.y = cells_one.getRGB(i, j);
					Point p2 = new Point (p.x, p.y);
					p.x = Math.min(p2.x, p2.y);
					p.y = Math.max(p2.x, p2.y);
					mc.put(ancestor, p);
					
					// get manual dividing cell points and test if those points are registered as
					// boundaries in the boundary hash table
					if (hash_ids.containsKey(p)) {
						ancestors.add(hash_ids.get(p));		// dividing cells
					}
				}
				else {
					mc.put(ancestor, new Point (cells_one.getRGB(i, j), -1));
				}
			}
		}
		// The scan stays inside the border to match the range used by collectBoundaryPairs.
		for (int i = 1; i < width - 1; i++) {
			for (int j = 1; j < height - 1; j++) {
				
				int c = ct_boundary.getRGB(i, j);
				if (c == 0 || c == 0xFFFFFF)
					continue;
				if (ancestors.contains(ct_boundary.getRGB(i, j))) {
					pixelOps.fillBoundary(ct_boundary, i, j, 0);
					pixelOps.fillBoundary(ct_boundary3, i, j, 0xFF);
				}
				else {
					pixelOps.fillBoundary(ct_boundary, i, j, 0);
					pixelOps.fillBoundary(ct_boundary3, i, j, 0);
				}
			}
		}
		ImageSaver.save(ct_boundary3, wellPath + "/division_bd.tif");
	}
	/**
	 * Runs buildDivisionMap for every file, in batches on a pool when threading is allowed and at
	 * least two processors are set, otherwise one after another in order.
	 */
	public void buildAllDivisionMaps (final ArrayList <String> files) {
		
		if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use >= 2) {
			
			ExecutorService pool = Executors.newFixedThreadPool(CommonUtils.nb_of_processors_to_use);
			int numberOfProcessors = CommonUtils.nb_of_processors_to_use;
			
			int completedTasks = 0;
			for (int i = 0; i < files.size() && completedTasks < files.size(); i+=numberOfProcessors) {
				
				ArrayList<Future> aa = new ArrayList<Future> ();
				for (int j = 0; j < numberOfProcessors && i+j < files.size(); j++) {
					Future f = pool.submit(new DivisionMapTask(files.get(i+j)));
					aa.add(f);
				}

				for (int j = 0; j < aa.size(); j++) {
					
					int dd = (completedTasks*100)/files.size();
					fireProgress(dd);
					if (this.cancel == true) {
						pool.shutdownNow();
						return;
					}
					try {
						Future tt = aa.get(j);
						tt.get();
					} catch (Exception e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString(); // stack trace as a string
						pw.close();
						fireError("\nError:\n" + sStackTrace);
					}
					// Counted whether the task succeeded or failed, so a failed file is reported
					// and not retried.
					completedTasks++;
				}
			}
			{
				ArrayList<Future> aa = new ArrayList<> ();
				for (int j = completedTasks; j < files.size(); j++) {
					Future f = pool.submit(new DivisionMapTask(files.get(j)));
					aa.add(f);
				}
				
				for (int j = 0; j < aa.size(); j++) {
					
					int dd = ((completedTasks+j)*100)/files.size();
					fireProgress(dd);
					if (this.cancel == true) {
						pool.shutdownNow();
						return;
					}
					try {
						Future tt = aa.get(j);
						tt.get();
					} catch (Exception e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString(); // stack trace as a string
						pw.close();
						fireError("\nError:\n" + sStackTrace);
					}
				}
			}
			pool.shutdown();
			return;
		}
		
		for (int i = 0; i < files.size(); i++) {
			buildDivisionMap(files.get(i));
		}
	}
	/**
	 * Returns the sorted pair (min,max) of the two distinct cell colors among the 8 neighbours of
	 * p, ignoring 0 and 0xFFFFFF, or (0,0) when there are not exactly two. Sorting makes the key
	 * the same whichever side is read first. p must be at least one pixel inside the border.
	 */
	public Point boundaryPairAt(BufferedImage cells_one, Point p) {
		ArrayList <Integer> ol = new ArrayList <Integer> ();

		int i = p.x;
		int j = p.y;
		int[] b = new int[8];
		b[0] = cells_one.getRGB(i, j - 1);
		b[1] = cells_one.getRGB(i - 1, j);
		b[2] = cells_one.getRGB(i + 1, j);
		b[3] = cells_one.getRGB(i, j + 1);
		b[4] = cells_one.getRGB(i + 1, j - 1);
		b[5] = cells_one.getRGB(i - 1, j + 1);
		b[6] = cells_one.getRGB(i + 1, j + 1);
		b[7] = cells_one.getRGB(i - 1, j - 1);
		for (int k = 0; k < 8; k++) {
			if (b[k] == 0 || b[k] == 0xFFFFFF)
				continue;
			if (ol.contains((Integer)b[k]) == false)
				ol.add((Integer)b[k]);
		}
		Point p2 = new Point ();
		if (ol.size() == 2) {
			p2.x = Math.min(ol.get(0), ol.get(1));
			p2.y = Math.max(ol.get(0), ol.get(1));
		}
		return p2;
	}
	/**
	 * Fills a_points with sorted cell pair to boundary color, one entry per segment, read at the
	 * first pixel reached of each segment. ct_boundary2 is erased in the process, so callers pass
	 * a copy or an image they no longer need. Later segments with the same pair overwrite earlier
	 * ones.
	 */
	public void collectBoundaryPairs (BufferedImage cells_two, BufferedImage ct_boundary2, HashMap a_points, ColorPainter p) {
		int width = cells_two.getWidth();
		int height = cells_two.getHeight();
		int[] b = new int[8];
		
		for (int i = 1; i < width - 1; i++) {
			for (int j = 1; j < height - 1; j++) {
				int c = ct_boundary2.getRGB(i, j);
				if (c == 0 || c == 0xFFFFFF)
					continue;
				
				ArrayList <Integer> ol = new ArrayList <Integer> ();
				p.fillBoundary(ct_boundary2, i, j, 0);
				b[0] = cells_two.getRGB(i, j - 1);
				b[1] = cells_two.getRGB(i - 1, j);
				b[2] = cells_two.getRGB(i + 1, j);
				b[3] = cells_two.getRGB(i, j + 1);
				b[4] = cells_two.getRGB(i + 1, j - 1);
				b[5] = cells_two.getRGB(i - 1, j + 1);
				b[6] = cells_two.getRGB(i + 1, j + 1);
				b[7] = cells_two.getRGB(i - 1, j - 1);
				for (int k = 0; k < 8; k++) {
					if (b[k] == 0 || b[k] == 0xFFFFFF)
						continue;
					if (ol.contains((Integer)b[k]) == false)
						ol.add((Integer)b[k]);
				}
				Point p2 = new Point ();
				// Segments touching one cell color, or three or more, are left out of the map.
				if (ol.size() == 2) {
					p2.x = Math.min(ol.get(0), ol.get(1));
					p2.y = Math.max(ol.get(0), ol.get(1));
					a_points.put(p2, c);
				}
			}
		}
	}
	/**
	 * Records for each region of a its color in ocl and, in a_ids, the region's fill centroid,
	 * MODE_THIRD and the color of b_bd at the first pixel reached. The fill to 0 is needed to get
	 * the centroid; the second fill puts cA back on that region.
	 */
	public void recordPixelIds (BufferedImage a, BufferedImage b_bd, ColorPainter p, HashMap a_ids, ArrayList ocl) {
		int width = a.getWidth();
		int height = a.getHeight();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (a.getRGB(i, j) == 0 || a.getRGB(i, j) == 0xFFFFFF)
					continue;
				
				int cA = a.getRGB(i, j);
				ocl.add(cA);
				
				p.floodFill(a, i, j, 0);						// erase colour in a
				
				int cb = b_bd.getRGB(i, j) & 0x00FFFFFF;			// get colour of b
				
				Point p2 = p.getFillCentroid();
				a_ids.put(cA, new int[] { p2.x, p2.y, MODE_THIRD, cb });
				
				p.floodFill(a, i, j, cA);						// replace original colour in a
			}
		}
	}	
	/**
	 * Gives each black region of cells_one a new color not in occurred_list and records its
	 * centroid and the boundary color at its first pixel in the three maps. Once painted, the
	 * region no longer matches 0, so the scan does not revisit it.
	 */
	public void assignNewColors(BufferedImage cells_one, BufferedImage ct_boundary, ColorPainter p, HashMap a_ids, HashMap a_points, HashMap a_points_col, ArrayList occurred_list) {
		int width = cells_one.getWidth();
		int height = cells_one.getHeight();
		
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (cells_one.getRGB(i, j) != 0)
					continue;
				
				int new_color = CommonUtils.new_unique_random_color(occurred_list);
				occurred_list.add((Integer)new_color);
				p.floodFill(cells_one, i, j, new_color);		// give the black area a new colour
				
				int cb = ct_boundary.getRGB(i, j) & 0x00FFFFFF;			// get colour of b
				
				Point p2 = p.getFillCentroid();
				a_ids.put(new_color, new int[] { p2.x, p2.y, MODE_THIRD, cb });
				
				a_points.put(p2, cb);
				a_points_col.put(p2, new_color);
			}
		}
	}
	/**
	 * Mark black corner pixels with blue.
	 */
	public void markBlackCornersBlue (BufferedImage ar, ColorPainter p) {
		int width = ar.getWidth();
		int height = ar.getHeight();
		if (ar.getRGB(0, 0) == 0) {
			p.floodFill(ar, 0, 0, 0xFF);
		}
		if (ar.getRGB(0, height - 1) == 0) {
			p.floodFill(ar, 0, height - 1, 0xFF);
		}
		if (ar.getRGB(width - 1, 0) == 0) {
			p.floodFill(ar, width - 1, 0, 0xFF);
		}
		if (ar.getRGB(width - 1, height - 1) == 0) {
			p.floodFill(ar, width - 1, height - 1, 0xFF);
		}
	}
	
	/**
	 * Paint non-white corners black.
	 */
	public void clearCorners (BufferedImage ar, ColorPainter p) {
		int width = ar.getWidth();
		int height = ar.getHeight();
		if (ar.getRGB(0, 0) != 0xFFFFFF) {
			p.floodFill(ar, 0, 0, 0);
		}
		if (ar.getRGB(0, height - 1) != 0xFFFFFF) {
			p.floodFill(ar, 0, height - 1, 0);
		}
		if (ar.getRGB(width - 1, 0) != 0xFFFFFF) {
			p.floodFill(ar, width - 1, 0, 0);
		}
		if (ar.getRGB(width - 1, height - 1) != 0xFFFFFF) {
			p.floodFill(ar, width - 1, height - 1, 0);
		}
	}
	
	/**
	 * Maps each cell color to the colors beside its traced outline, excluding 0xFF. The copy is
	 * used as a visited mask, and the hash_ids check keeps a color that has been handled from
	 * being traced again.
	 */
	public void collectNeighbourLists(BufferedImage ctt_segmented, BufferedImage ctt_boundary, ContourTracer p, HashMap hash_ids) {
		ArrayList <Point> boundary_list;
		ArrayList <Integer> neighbour_list;
		int c;
		int width = ctt_segmented.getWidth();
		int height = ctt_segmented.getHeight();
		
		BufferedImage ctt_segmented_copy = CommonUtils.copyImg(ctt_segmented);
		
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				
				c = ctt_segmented_copy.getRGB(i, j);
				if (c == 0 || c == 0xFFFFFF || c == 0xFF)	// skip white, black and blue pixels
					continue;
				if (hash_ids.containsKey(c))
					continue;
				
				// 0xFF is passed to the trace and is also the value dropped from the neighbour
				// list and skipped in the scan, so the trace mark never counts as a neighbour.
				boundary_list = p.traceBoundary(ctt_segmented, ctt_boundary, i, j, 0xFF);

				neighbour_list = this.neighbourColors(boundary_list, ctt_segmented, 0xFF);
				hash_ids.put(c, neighbour_list);
				// Restores the cell's color over the traced pixels in the working image, and sets
				// them to 0 in the copy so the scan skips them.
				p.recolorLastFill(ctt_segmented, c);	// clean boundary in ctt_segmented
				p.recolorLastFill(ctt_segmented_copy, 0);	// clean boundary in ctt_segmented_copy
			}
		}
	}
	/**
	 * Same as collectNeighbourLists without the copy: the region is filled back with its own
	 * color, and the hash_ids check alone keeps its later pixels from being traced again.
	 */
	public void collectNeighbourListsDirect(BufferedImage ctt_segmented, BufferedImage ctt_boundary, ContourTracer p, HashMap hash_ids) {
		int c;
		int width = ctt_segmented.getWidth();
		int height = ctt_segmented.getHeight();
		ArrayList <Point> boundary_list;
		ArrayList <Integer> neighbour_list;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				c = ctt_segmented.getRGB(i, j);
				if (c == 0 || c == 0xFFFFFF || c == 0xFF)	// skip white, black and blue pixels
					continue;
				if (hash_ids.containsKey(c))
					continue;
				boundary_list = p.traceBoundary(ctt_segmented, ctt_boundary, i, j, 0xFF);
				neighbour_list = neighbourColors(boundary_list, ctt_segmented, 0xFF);
				hash_ids.put(c, neighbour_list);
				p.floodFill(ctt_segmented, i, j, c);
			}
		}
	}
	/**
	 * Runs linkDivisions on a fixed list file with two processors, prints the elapsed seconds and
	 * exits the JVM.
	 */
	public static void main (String[] args) {
		ArrayList <String> ar = new ListReader().readList("/home/user/Bureau/trash/trash_test_mem/long/list.lst");
		CommonUtils.nb_of_processors_to_use = 2;
		
		long time = System.currentTimeMillis();
		new DivisionTracker ().linkDivisions(ar);
		
		System.out.println("ellapsed time --> " + ((System.currentTimeMillis() - time) / 1000d) + "s");
		System.exit(0);
	}
}
