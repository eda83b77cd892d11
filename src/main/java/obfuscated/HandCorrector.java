/*
 * Refines a hand-corrected segmentation over several passes by clearing the first pixel of each
 * cell whose grey level is low compared with the cells around it. correctAll corrects each path
 * against the handCorrection.tif in its folder, hands the saving to an ImageSaveTask, reports
 * progress and stops on cancel. correctAndSave does the same for one image on the calling thread.
 * In each pass, correctImage labels cells, computes a median or mean grey level per cell, numbers
 * the connected regions of the current correction and gathers a neighbourhood of cells for each
 * region. It then tests each cell bordering that region against a threshold taken over the
 * neighbourhood and scaled by deltaThreshold. If any exception occurs, it is passed to fireError
 * and the image reference given as input is returned.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageOutput;
import Commons.ImageSaveTask;
import Commons.MyBufferedImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

public class HandCorrector extends GenericFunctionTools {
	
	/**
	 * Per-cell values use the median only for MODE_MEDIAN, and every other mode uses the mean. The
	 * neighbourhood threshold uses the median for MODE_MEDIAN and MODE_MEDIAN_BY_RANK, and the
	 * mean for all other modes.
	 */
	public static final int MODE_MEDIAN = 0;
	public static final int MODE_MEAN = 1;
	public static final int MODE_MEDIAN_BY_RANK = 2;
	
	public HandCorrector() { }
	
	public HandCorrector(Object... parameters) {
		setCallableParameters(parameters);
	}
	
	@Override
	public Object call() {
		
		if (callableParameters.length == 1){
		}
		
		return super.call();
	}
	
	public void correctAll(ArrayList<String> pathList, int imDepth, double deltaThreshold, int nbOfNeighbours, int handCorrectionMode, int nbOfPass, double alterationfactorCoeffPerPass) {
		Callable[] callables = new Callable[CommonUtils.nb_of_processors_to_use];
		
		for (int i = 0; i < pathList.size(); i++) {
			
			// Progress uses integer division; for example, i = 2 of 8 paths reports 25.
			fireProgress(i*100/pathList.size());
			if (cancel) return;
			
			String name = CommonUtils.getName(pathList.get(i));
			
			// correctFromPaths is evaluated here on the calling thread as a constructor argument,
			// so only the save is given to the task.
			callables = addCallableAndExecuteIfFull(callables, new ImageSaveTask(
														correctFromPaths(pathList.get(i), name + "/handCorrection.tif", imDepth, deltaThreshold, nbOfNeighbours, handCorrectionMode, nbOfPass, alterationfactorCoeffPerPass), 
														name + "/handCorrection.tif"));
		}
		finalize(callables);
	}
	
	public BufferedImage correctFromPaths(String pathImg, String pathSegment, int imDepth, double deltaThreshold, int nbOfNeighbours, int handCorrectionMode, int nbOfPass, double alterationFactorCoeffPerPass) {
		BufferedImage original = new ImageLoader().load(pathImg);
		BufferedImage segment = new ImageLoader().load(pathSegment);
		
		return correctImage(original, segment, imDepth, deltaThreshold, nbOfNeighbours, handCorrectionMode, nbOfPass, alterationFactorCoeffPerPass);
	}
	
	public BufferedImage correctImage(BufferedImage image, BufferedImage handCorrection, int imDepth, double deltaThreshold, int nbOfNeighbours, int handCorrectionMode, int nbOfPass, double alterationFactorCoeffPerPass) {
		
		// This is the same object, not a copy, and the fillRegion calls below write into it, so
		// the error path returns the input in whatever state the pass left it.
		BufferedImage handCorrectionCopy = handCorrection;
		
		try {
		
			BufferedImage sourceImage = WatershedSegmenter.prepareImage(image, imDepth);
			if (sourceImage instanceof MyBufferedImage) {
				// A 16-bit source forces depth 3, and that depth then selects the shift and mask
				// used to read grey levels.
				if (((MyBufferedImage) sourceImage).is16Bits()) {
					imDepth = 3;
				}
			}
			
			int shift = CommonUtils.getShift(imDepth);
			int mask = CommonUtils.getMask(imDepth);
			
			//set labels
			ColorMarker cmarker = new ColorMarker();
			for (int j = 0; j < nbOfPass; j++) {
				
				// The factor grows before every pass, including the first, and is capped at 1; for
				// example, 0.35 with 0.05 per pass gives 0.40, 0.45 and 0.50 over three passes.
				deltaThreshold += alterationFactorCoeffPerPass;
				if (deltaThreshold > 1) deltaThreshold = 1;
				
				BufferedImage cellLabels = ColorMapLabeler.labelCells(handCorrection);
				// An unfilled copy is kept because the scan below floods cellLabels to 0 cell by
				// cell, while the border lookups later still need the labels.
				BufferedImage cellLabels_noAltered = CommonUtils.copyImg(cellLabels);
				
				HashMap<Integer, Integer> idToMedianValue = new HashMap<Integer, Integer>();
				HashMap<Integer, Point> idToPoint = new HashMap<Integer, Point>();
				
				int width = cellLabels.getWidth();
				int height = cellLabels.getHeight();
				
				for (int x = 1; x < width - 1; x++) {
					for (int y = 1; y < height - 1; y++) {
						int id = cellLabels.getRGB(x, y);
						if (id == 0 || id == 0x00FFFFFF)	continue;
						
						// Flooding the cell with 0 ensures each label is met once in the scan; its
						// pixels are then read back from cmarker for the statistic.
						cmarker.floodFill(cellLabels, x, y, 0);
						
						switch(handCorrectionMode) {
						
							case MODE_MEDIAN:
								ArrayList<Point> cellPixels = cmarker.getFilledPixels();
								ArrayList<Integer> cellPixelGreyLevels = new ArrayList<Integer>();
								if (cellPixels != null) {
									for (Point p : cellPixels) {
										cellPixelGreyLevels.add((sourceImage.getRGB(p.x, p.y) >> shift) & mask);
									}
								}
								Collections.sort(cellPixelGreyLevels);
								// This is the upper median: 4 values take index 2, and 5 values
								// also take index 2.
								idToMedianValue.put(id, cellPixelGreyLevels.get(cellPixelGreyLevels.size()/2));
								break;
							
							case MODE_MEAN:
							default:
								idToMedianValue.put(id, (int) cmarker.getMeanValue(sourceImage, imDepth));
							
						}
						
						// The first scanned pixel of each cell is recorded, and it is the pixel
						// set to 0 when the cell is rejected.
						idToPoint.put(id, new Point(x, y));
					}
				}
				
				//Set individual segmentation of whole cells (beware : the cells cannot be split into multiples parts ...) 
				
				HashMap<Integer, ArrayList<Integer>> alteredCellsArray = new HashMap<Integer, ArrayList<Integer>>();
				
				BufferedImage alteredImage = CommonUtils.copyImg(handCorrection);
				
				// Each pixel still at 0 in the correction starts a region numbered 1, 2, 3… in
				// column-major scan order.
				int id = 1;
				for (int x = 1; x < width - 1; x++) {
					for (int y = 1; y < height - 1; y++) {
						if (handCorrection.getRGB(x, y) != 0) continue;
						
						cmarker.fillRegion(handCorrection, x, y, id);
						id++;
					}
				}
				
				// A snapshot of the numbered regions is taken because the next loop fills
				// handCorrection back to 0 region by region.
				BufferedImage individualSegmentedCells = CommonUtils.copyImg(handCorrection);
				HashMap<Integer, HashSet<Integer>> individualIdToNeighbours = new HashMap<Integer, HashSet<Integer>>();
				
				for (int x = 1; x < width - 1; x++) {
					for (int y = 1; y < height - 1; y++) {
						int segmentIsolatedId = handCorrection.getRGB(x, y);
						if (segmentIsolatedId == 0 || segmentIsolatedId == 0x00FFFFFF)	continue;
						
						// The region ids returned for this region from the snapshot are stored as
						// its adjacency. The region is then cleared in handCorrection so that each
						// region is recorded once.
						ArrayList<Integer> segmentedCell = cmarker.getNeighbourRegionIds(individualSegmentedCells, x, y, 0, 0x00FFFFFF);
						cmarker.fillLastRegion(handCorrection, 0);
						
						alteredCellsArray.put(segmentIsolatedId, segmentedCell);
					}
				}
				
				for (int x = 1; x < width - 1; x++) {
					for (int y = 1; y < height - 1; y++) {
						int idSegments = individualSegmentedCells.getRGB(x, y);
						if (idSegments == 0 || idSegments == 0x00FFFFFF)	continue;
						
						// Each numbered region is mapped to the colour labels found at its border
						// points in the unaltered labels, which are the cells it touches.
						ArrayList<Point> cellNeighbours = cmarker.getBorderPoints(individualSegmentedCells, x, y, 0x00000000, 0x00FFFFFF);
						HashSet<Integer> neighbourIds = new HashSet<Integer>();
						for (Point p : cellNeighbours) {
							int segmentedIdNeighbours = cellLabels_noAltered.getRGB(p.x, p.y);
							if (segmentedIdNeighbours == 0 || segmentedIdNeighbours == 0x00FFFFFF) continue;
							
							neighbourIds.add(segmentedIdNeighbours);
						}
						individualIdToNeighbours.put(idSegments, neighbourIds);
					}
				}
				
				for (Map.Entry<Integer, HashSet<Integer>> entry : individualIdToNeighbours.entrySet()) {
					int alteredId = entry.getKey();
					//================================
					//Get segment
					HashSet<Integer> alteredNeighBours = new HashSet<Integer>(alteredCellsArray.get(alteredId));
					// The region set grows nbOfNeighbours - 1 times; with 3, it reaches regions up
					// to three steps away, and with 1 or less it stays at the direct neighbours.
					for (int i = 1; i < nbOfNeighbours; i++) {
						HashSet<Integer> tempArray = new HashSet<Integer>();
						for (Integer alteredIdNeighbours : alteredNeighBours) {
							tempArray.addAll(alteredCellsArray.get(alteredIdNeighbours));
						}
						alteredNeighBours.addAll(tempArray);
					}
					alteredNeighBours.add(alteredId);
					
					ArrayList<Integer> segmentedCellNeighbours = new ArrayList<Integer>();
					for (Integer alteredIdNeighbours : alteredNeighBours) {
						segmentedCellNeighbours.addAll(individualIdToNeighbours.get(alteredIdNeighbours));
					}

					ArrayList<Integer> pixelValues = new ArrayList<Integer>();
					// Cells without a value are skipped. A cell reached through several regions is
					// added once per region, which gives it more weight in the threshold.
					for (Integer neighbour : segmentedCellNeighbours) {
						Integer medianValue_neighbour = idToMedianValue.get(neighbour);
						if (medianValue_neighbour != null)	pixelValues.add(medianValue_neighbour);
					}
					
					// sorted, so that the upper median below is one
					Collections.sort(pixelValues);
					int threshold = 0;
					switch (handCorrectionMode) {
						case MODE_MEDIAN :
						case MODE_MEDIAN_BY_RANK :
							// This is the upper median of the pooled values: 5 values take index
							// 2, and 6 take index 3.
							threshold = pixelValues.get(pixelValues.size()/2);
							break;
					
						case MODE_MEAN :
						default:
							double mean = 0;
							for (Integer imageValue : pixelValues) {
								mean += imageValue;
							}
							// An empty list leaves the mean, and so the threshold, at 0.
							if (!pixelValues.isEmpty())	mean /= pixelValues.size();
							threshold = (int) mean;
					}
					
					for (Integer alteredId_i : entry.getValue()) {
						Integer median_i = idToMedianValue.get(alteredId_i);
						if (median_i == null)	continue;
						
						// For example, with threshold 100 and factor 0.4, a cell touching this
						// region is cleared if its own value is below 40.
						if (median_i < (threshold * deltaThreshold)) {			
							Point p = idToPoint.get(alteredId_i);
							alteredImage.setRGB(p.x, p.y, 0);
						}
					}
				}
				
				//Prepare loop
				handCorrection = ColorMapLabeler.recolorSegments(alteredImage);
			}
			return handCorrection;
			
		} 
		catch (Exception e) {
			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			e.printStackTrace(pw);
			String eee = w.toString();
			pw.close();
			
			fireError("\nError:\n" + eee);
			return handCorrectionCopy; 
		}
	}
	
	public void correctAndSave(String pathImg, int imDepth, double deltaThreshold, int nbOfNeighbours, int handCorrectionMode, int nbOfPass, double alterationFactorCoeffPerPass) {
		String name = CommonUtils.getName(pathImg);
		
		ImageOutput.save(
			 correctImage(
					 		new ImageLoader().load(pathImg), 
					 		new ImageLoader().load(name + "/handCorrection.tif"),
					 		imDepth, deltaThreshold, nbOfNeighbours, handCorrectionMode, nbOfPass, alterationFactorCoeffPerPass)
				
			, name + "/handCorrection.tif"
		);
	}
	
	public static void main(String[] args){
		// Example run: depth 1, starting factor 0.35, 3 neighbour steps, median mode, 3 passes and
		// +0.05 per pass.
		new HandCorrector().correctAndSave(
				"/E/sample_images_PA/trash_test_mem/mini_vide/focused_Series019.png", 1, 0.35, 3, MODE_MEDIAN, 3, 0.05);
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
			
	}
}
