/*
 * Combines images pixel by pixel with OR, XOR or AND, and builds masks from two clone
 * segmentations that keep either the cells overlapping the other segmentation or the cells not
 * overlapping it. All public operator overloads go through combineImages, and the overloads
 * without a flag ask for a canvas as large as the largest image. extractCommonRegions and
 * extractExclusiveRegions follow the same steps. They clear value 255 in a copy of the first image
 * and label the clone cells at two depths with cloneCells. Then they mark the cells of each
 * labelling that share a pixel with a labelled cell of the other, and fill with 255 the marked or
 * unmarked cells where the copy is 0. The inherited cancel flag, read from static code, ends the
 * column scans early.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageOutput;
import Commons.MyBufferedImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;

public class ImageCombiner extends GenericFunctionTools {

	/**
	 * These codes are passed only by the overloads below; any other code leaves each pixel as
	 * drawn, with only the alpha byte removed.
	 */
	private static final int OP_OR = 0;
	private static final int OP_XOR = 1;
	private static final int OP_AND = 2;

	/**
	 * Combines all images pixel by pixel with one bitwise operator. Null entries are skipped.
	 * Returns null when the array is empty or every image is null.
	 */
	private static BufferedImage combineImages(int operator, boolean wantMaxSize, BufferedImage... images) {
		int widthMax = 0;
		int widthMin = Integer.MAX_VALUE;
		int heightMax = 0;
		int heightMin = Integer.MAX_VALUE;
		
		if (images==null || images.length==0) return null;
		
		// Sizes are taken over non-null images only. If all images are null, the minimums stay at
		// Integer.MAX_VALUE and the maximums stay at 0, and the checks below return null.
		for (BufferedImage image : images) {
			if (image !=null) {
				heightMin = (heightMin > image.getHeight()) ? image.getHeight() : heightMin;
				heightMax = (heightMax < image.getHeight()) ? image.getHeight() : heightMax;
				widthMin = (widthMin > image.getWidth()) ? image.getWidth() : widthMin;
				widthMax = (widthMax < image.getWidth()) ? image.getWidth() : widthMax;
			}
		}
		if (widthMax == 0 || heightMax == 0)	return null;
		if (widthMin == Integer.MAX_VALUE || heightMin == Integer.MAX_VALUE)	return null;

		BufferedImage finalImage = null;
		// For example, images of 100x80 and 120x60 give a 120x80 canvas with wantMaxSize, or
		// 100x60 without it. The bitwise pass below still covers only 100x60.
		if (wantMaxSize)	finalImage = new MyBufferedImage(widthMax, heightMax, BufferedImage.TYPE_INT_RGB);
		else	finalImage = new MyBufferedImage(widthMin, heightMin, BufferedImage.TYPE_INT_RGB);
		
		// Every image is first painted over the canvas at the origin, so before the bitwise pass
		// each pixel holds the last image that covers it; for XOR the common region starts black,
		// so that each image counts once.
		Graphics2D g = finalImage.createGraphics();
		for (BufferedImage im : images) {
			g.drawImage(im, 0, 0, null);
		}
		if (operator == OP_XOR) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, widthMin, heightMin);
		}
		g.dispose();
		
		// The bitwise pass only covers the region common to all images (widthMin x heightMin);
		// outside it the result keeps the drawn pixels of the max-size canvas. Each image is
		// combined into the running result in array order.
		for (BufferedImage im : images) {
			if (im == null)	continue;
			for (int x = 0; x < widthMin && !cancel; x++) {
				for (int y = 0; y < heightMin; y++) {
					int frontPix = finalImage.getRGB(x, y);
					int backPix = im.getRGB(x, y);
					// Because the running result is the seed, OR and AND leave the last drawn
					// image unchanged when it meets itself again, so the common region ends as the
					// OR or AND of every non-null image.
					int newPix = frontPix;
					switch(operator) {
						case OP_OR :
							newPix = frontPix | backPix;
							break;
						case OP_XOR :
							newPix = frontPix ^ backPix;
							break;
						case OP_AND :
							newPix = frontPix & backPix;
							break;
						default:
							break;
					}
					// The result is masked to its 24 colour bits before it is stored.
					newPix = newPix & 0xFFFFFF;
				
					finalImage.setRGB(x, y, newPix);
				}
			}
		}
		
		return finalImage;		
	}
	
	/**
	 * =================================================
	 * OR PART
	 * =================================================
	 */
	
	public static BufferedImage or(BufferedImage... images) {
		// These defaults use the largest canvas, so areas outside the common region keep the drawn
		// pixels.
		return or(true, images);
	}
	
	public static BufferedImage or(boolean wantMaxSize, BufferedImage... images) {
		return combineImages(OP_OR, wantMaxSize, images);
	}
	
	/**
	 * =================================================
	 * XOR PART
	 * =================================================
	 */
	
	public static BufferedImage xor(BufferedImage... images) {
		return xor(true, images);
	}
	
	public static BufferedImage xor(boolean wantMaxSize, BufferedImage... images) {
		return combineImages(OP_XOR, wantMaxSize, images);
	}
	
	/**
	 * =================================================
	 * AND PART
	 * =================================================
	 */
	
	public static BufferedImage and(BufferedImage... images) {
		return and(true, images);
	}
	
	public static BufferedImage and(boolean wantMaxSize, BufferedImage... images) {
		return combineImages(OP_AND, wantMaxSize, images);
	}
	
	/**
	 * Take commun part of cells from both image
	 */
	public static BufferedImage extractCommonRegions(BufferedImage image, BufferedImage image2, String imagePath, int depth1, int depth2) {
		int width = image.getWidth();
		int height = image.getHeight();
		
		// The output starts as a copy of image with each 255 pixel set to 0, so only the cells
		// chosen below come out as 255.
		BufferedImage finalImage = CommonUtils.copyImg(image);
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				if (finalImage.getRGB(x, y) == 255) finalImage.setRGB(x, y, 0);
			}
		}
		
		ColorMarker cmarker = new ColorMarker();
		
		BufferedImage cellIdentity_1 = cloneCells(imagePath, cmarker, depth1);
		BufferedImage cellIdentity_2 = cloneCells(imagePath, cmarker, depth2);
		// This copy is taken before the marking scan floods cellIdentity_1 to 0, so the second
		// scan can still read labels 1, 2, 3….
		BufferedImage cellIdentity_1_Copy = CommonUtils.copyImg(cellIdentity_1);
		
		HashSet<Integer> cellsMarked_1 = new HashSet<Integer>();
		HashSet<Integer> cellsMarked_2 = new HashSet<Integer>();
		
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				int id = cellIdentity_1.getRGB(x, y);
				if (id != 0) {
					// Each cell is flooded to 0 once it is visited, so it is processed once. Any
					// of its pixels that lands on a non-zero label of the other labelling marks
					// both labels.
					cmarker.floodFill(cellIdentity_1, x, y, 0);
					ArrayList<Point> cellPixels_1 = cmarker.getFilledPixels();
					for  (int i = 0; i < cellPixels_1.size(); i++) {
						Point p = cellPixels_1.get(i);
						
						int id2 = cellIdentity_2.getRGB(p.x, p.y);
						if (id2 != 0) {
							// For example, cell 3 of depth1 overlapping cells 5 and 7 of depth2
							// marks 3 once, and marks both 5 and 7.
							cellsMarked_1.add(id);
							cellsMarked_2.add(id2);
						}
					}
				}
			}
		}
		
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				int id = cellIdentity_1_Copy.getRGB(x, y);
				if (id == 0) continue;
				cmarker.floodFill(cellIdentity_1_Copy, x, y, 0);
				
				if (cellsMarked_1.contains(id)) {
					ArrayList<Point> cellPixels_1 = cmarker.getFilledPixels();
					for (int i = 0; i < cellPixels_1.size(); i++) {
						Point p = cellPixels_1.get(i);
						// Only pixels still at 0 start a fill with 255, so areas that are already
						// filled do not start another fill.
						if (finalImage.getRGB(p.x, p.y) == 0) cmarker.fillRegion(finalImage, p.x, p.y, 255);
					}
				}
			}
		}
		
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				int id = cellIdentity_2.getRGB(x, y);
				if (id == 0) continue;
				// The same pass runs for the second labelling, flooding that image itself because
				// it is not read afterwards.
				cmarker.floodFill(cellIdentity_2, x, y, 0);
				
				if (cellsMarked_2.contains(id)) {
					ArrayList<Point> cellPixels_2 = cmarker.getFilledPixels();
					for (int i = 0; i < cellPixels_2.size(); i++) {
						Point p = cellPixels_2.get(i);
						if (finalImage.getRGB(p.x, p.y) == 0) cmarker.fillRegion(finalImage, p.x, p.y, 255);
					}
				}
			}
		}
		
		return finalImage;
	}
	
	/**
	 * Take part of cells from both image which is not on the other
	 */
	public static BufferedImage extractExclusiveRegions (BufferedImage image, BufferedImage image2, String imagePath, int depth1, int depth2) {
		int width = image.getWidth();
		int height = image.getHeight();
		
		BufferedImage finalImage = CommonUtils.copyImg(image);
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				if (finalImage.getRGB(x, y) == 255) finalImage.setRGB(x, y, 0);
			}
		}
		
		ColorMarker cmarker = new ColorMarker();
		
		BufferedImage cellIdentity_1 = cloneCells(imagePath, cmarker, depth1);
		BufferedImage cellIdentity_2 = cloneCells(imagePath, cmarker, depth2);
		BufferedImage cellIdentity_1_Copy = CommonUtils.copyImg(cellIdentity_1);
		
		HashSet<Integer> cellsMarked_1 = new HashSet<Integer>();
		HashSet<Integer> cellsMarked_2 = new HashSet<Integer>();
		
		// The marking step is the same as in extractCommonRegions: both labels are marked as soon
		// as any pixel of a depth1 cell falls on a depth2 cell.
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				int id = cellIdentity_1.getRGB(x, y);
				if (id != 0) {
					cmarker.floodFill(cellIdentity_1, x, y, 0);
					ArrayList<Point> cellPixels_1 = cmarker.getFilledPixels();
					for  (int i = 0; i < cellPixels_1.size(); i++) {
						Point p = cellPixels_1.get(i);
						
						int id2 = cellIdentity_2.getRGB(p.x, p.y);
						if (id2 != 0) {
							cellsMarked_1.add(id);
							cellsMarked_2.add(id2);
						}
					}
				}
			}
		}
		
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				int id = cellIdentity_1_Copy.getRGB(x, y);
				if (id == 0) continue;
				cmarker.floodFill(cellIdentity_1_Copy, x, y, 0);
				
				// This is the inverse test: only cells that never met a labelled cell of the other
				// depth are filled.
				if (!cellsMarked_1.contains(id)) {
					ArrayList<Point> cellPixels_1 = cmarker.getFilledPixels();
					for (int i = 0; i < cellPixels_1.size(); i++) {
						Point p = cellPixels_1.get(i);
						if (finalImage.getRGB(p.x, p.y) == 0) cmarker.fillRegion(finalImage, p.x, p.y, 255);
					}
				}
			}
		}
		
		for (int x = 0; x < width && !cancel; x++) {
			for (int y = 0; y < height; y++) {
				int id = cellIdentity_2.getRGB(x, y);
				if (id == 0) continue;
				cmarker.floodFill(cellIdentity_2, x, y, 0);
				
				// Here too, only depth2 cells with no overlap at all are filled, where the output
				// is still 0.
				if (!cellsMarked_2.contains(id)) {
					ArrayList<Point> cellPixels_2 = cmarker.getFilledPixels();
					for (int i = 0; i < cellPixels_2.size(); i++) {
						Point p = cellPixels_2.get(i);
						if (finalImage.getRGB(p.x, p.y) == 0) cmarker.fillRegion(finalImage, p.x, p.y, 255);
					}
				}
			}
		}
		
		return finalImage;
	}
	
	/**
	 * The cells of clone image depth (CommonUtils.binaryImageName) of the image's folder, each
	 * labelled 1, 2, 3...; other cells and membranes 0. (CellImageSplitter.split reads a
	 * channel's segmentation, where every cell would count.)
	 */
	private static BufferedImage cloneCells(String imagePath, ColorMarker marker, int depth) {
		BufferedImage cells = new ImageLoader().load(CommonUtils.getName(imagePath) + "/" + CommonUtils.binaryImageName(depth));
		// The image is binarised: pixels whose colour bits equal 255 become 0xFFFFFE, and all
		// others become 0.
		for (int x = 0; x < cells.getWidth(); x++)
			for (int y = 0; y < cells.getHeight(); y++)
				cells.setRGB(x, y, (cells.getRGB(x, y) & 0xFFFFFF) == 255 ? 0xFFFFFE : 0);
		// Each region still at 0xFFFFFE is flooded with the next label, so three separate cells
		// become 1, 2 and 3 in column-major scan order.
		int next = 0;
		for (int x = 0; x < cells.getWidth(); x++)
			for (int y = 0; y < cells.getHeight(); y++)
				if ((cells.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFE) marker.floodFill(cells, x, y, ++next);
		return cells;
	}

	public static void main(String[] args) {
		
		BufferedImage image1 = new ImageLoader().load("/D/sample_images_PA/trash_test_mem/mini_vide/focused_Series012/tracked_clone.png");
		BufferedImage image2 = new ImageLoader().load("/D/sample_images_PA/trash_test_mem/mini_vide/focused_Series012/tracked_clone_002.tif");
		
		// Depths 0 and 2 choose which clone images of the folder are compared, and the result is
		// shown next to both inputs.
		BufferedImage finalImage = extractCommonRegions(image1, image2, "/D/sample_images_PA/trash_test_mem/mini_vide/focused_Series012/", 0, 2);
		ImageOutput.popJ(new BufferedImage[] {image1, image2, finalImage});
		
		try { Thread.sleep(3000); } catch (InterruptedException e) { e.printStackTrace(); }
		
		System.exit(0);
	}
	
}
