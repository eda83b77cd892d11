/*
 * Builds a movie, or a single picture, from a list of stack folders by loading one image per
 * folder and passing it through optional realignment, flipping, rotation and scaling. Realignment
 * finds the first pixel of a tracked-cells mask that matches the value in white, then redraws the
 * image at that offset on a canvas of the mask's size. saveStack writes each processed image as a
 * frame through AviMovieWriter and reports progress, cancellation and errors through fireProgress,
 * the cancel field and fireError. renderStackImage runs much the same pipeline on the first stack
 * only, then overlays a timer and a scale bar and returns the picture.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageTransformations;
import Commons.MyBufferedImage;

import GUIs.TissueAnalyzer;

import Tools.AviMovieWriter;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

// saves a tracked stack as a movie view
public class TrackedStackExporter extends GenericFunctionTools {

	public void saveStack(ArrayList stacks, String dir_ori, int angle,
			String imageName, double scale, int fps, String saveAs,
			boolean alignZero, boolean createImage,
			int indexForReferenceFrame) {
		AviMovieWriter mov = new AviMovieWriter();
		try {
			PositionTracker tracker = new PositionTracker();

			// positions holds one Point per stack, in the same order as stacks, and bounds holds
			// the four ints that cropAround needs; both are computed once and shared by every
			// iteration.
			ArrayList positions = tracker.getPositions(stacks);
			int[] bounds = tracker.getBounds(positions);

			// The temp file supplies only a unique name, which is appended to the base name of
			// saveAs to name each stack's aligned image, for example "movie.avi" plus "abc.tif"
			// gives "movie.aviabc.tif".
			File f = new CommonUtils().CreateTempFile(".tif");
			String tmpName = f.getName();
			// The aligned images are written before the loop so that the non-aligned branch below
			// can load them from each stack folder.
			if ((createImage == true)) {
				new AlignedImageWriter().writeAlignedImages(stacks,
						indexForReferenceFrame, imageName,
						new File(saveAs).getName() + tmpName);
			}

			for (int i = 0; i < stacks.size(); i++) {
				// Progress is an integer percentage from integer division, so the 4th of 8 stacks
				// (i = 3) reports 37.
				fireProgress((100 * i) / stacks.size());
				// Cancelling returns from inside the loop, so finishMovie is not reached.
				if (cancel == true) {
					return;
				}
				String stackName = CommonUtils
						.getName((String) stacks.get((i)));
				Point p = (Point) positions.get(i);
				BufferedImage image = new ImageLoader().loadFromFolder(
						(String) stacks.get((i)), stackName + "/" + imageName);
				// The existence of this reference-series path decides whether the previously
				// written aligned image replaces the loaded one.
				File tmp = new File(stackName + "/" + CommonUtils
						.getSeriesName(indexForReferenceFrame));
				if (alignZero == true) {
					BufferedImage tracked_cells = new ImageLoader()
							.load(stackName + "/tracked_cells_resized.tif");
					// crops images around the tracked point global coordinates
					tracked_cells = PositionTracker.cropAround(bounds[0],
							bounds[1], bounds[2], bounds[3], tracked_cells,
							p.x, p.y);

					int white = 16777215;
					int iOffset = 0;
					int jOffset = 0;
					int maxHeightIm = tracked_cells.getHeight();
					int maxWidthIm = tracked_cells.getWidth();
					boolean flag = false;

					// The scan runs row by row and stops at the first matching pixel, so a first
					// match at row 4, column 10 gives iOffset 10 and jOffset 4; with no match both
					// offsets stay 0.
					for (int j = 0; j < maxHeightIm; j++) {
						if (flag == true) {
							break;
						}
						for (int k = 0; k < maxWidthIm; k++) {
							if (flag == true) {
								break;
							}
							if (tracked_cells.getRGB(k, j) == white) {
								if (flag == false) {
									iOffset = k;
									jOffset = j;
									flag = true;
									continue;
								}
							}
						}
					}

					// The canvas takes the mask's size rather than the image's, so any part of the
					// image pushed past its edge by the offset is clipped.
					BufferedImage shifted = new MyBufferedImage(maxWidthIm,
							maxHeightIm, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = shifted.createGraphics();
					g.drawImage(image, iOffset, jOffset, null);
					g.dispose();
					image = shifted;
				} else {
					if ((createImage == true) && (tmp.exists())) {
						image = new ImageLoader().loadFromFolder(
								(String) stacks.get((i)), stackName + "/"
										+ new File(saveAs).getName() + tmpName);
					}
				}
				// first flips horizontally and vertically
				if (dir_ori.contains("ori") && !dir_ori.contains("+")) {
					// "ori" selects a horizontal flip, "ertic" a vertical flip, and "+" both; the
					// first two checks exclude "+" so that a combined request reaches the third
					// branch.
					image = new ImageTransformations()
							.horizontalFlip(image);
				} else if (dir_ori.contains("ertic") && !dir_ori.contains("+")) {
					image = new ImageTransformations()
							.verticalFlip(image);
				} else if (dir_ori.contains("+")) {
					image = new ImageTransformations()
							.flipHorizontallyAndVertically(image);
				} // for both axis

				// then rotates as requested
				if (angle != 0) {
					image = new ImageTransformations().rotate(image,
							angle, 1, true);
				}
				BufferedImage init_image;
				if (scale != 1) {
					// to allow for rescaling
					BufferedImage sourceImage = image;
					AffineTransform at = new AffineTransform();
					at.scale(scale, scale);
					AffineTransformOp scaleOp = new AffineTransformOp(at,
							AffineTransformOp.TYPE_BICUBIC);

					int maxWidth = sourceImage.getWidth();
					int maxHeight = sourceImage.getHeight();

					// The target size is truncated by the int cast, so a 333-pixel width at scale
					// 0.5 gives 166, and filter draws the scaled image into this target.
					init_image = new MyBufferedImage((int) (maxWidth * scale),
							(int) (maxHeight * scale),
							BufferedImage.TYPE_INT_RGB);
					init_image = scaleOp.filter(sourceImage, init_image);
				} else {
					init_image = image;
				}
				// initiate at the first step
				if (i == 0) {
					// The movie is opened with the first processed frame, after all
					// transformations, before that frame is added.
					mov.openMovie(
							init_image,
							saveAs,
							fps,
							"PackingAnalyzer v2.3 2007-"
									+ TissueAnalyzer.CURRENT_YEAR
									+ " Created by Sample Maker contact: maker@mail.example");
				}
				mov.addFrame(init_image);
				// The per-stack aligned temp image is deleted after its frame is added, whether or
				// not it was created.
				new File(stackName + "/" + new File(saveAs).getName() + tmpName)
						.delete();
			}
			mov.finishMovie();
		} catch (Exception e) {
			// The stack trace is turned into text and passed to fireError instead of being thrown,
			// so the caller sees no exception.
			StringWriter ert = new StringWriter();
			PrintWriter ert_e = new PrintWriter(ert);
			e.printStackTrace(ert_e);
			String erm = ert.toString();
			ert_e.close();
			fireError("\nError:\n" + erm);
		}

		return;
	}

	/**
	 * Only the first entry of stacks is processed, and null is returned for an empty list; fps,
	 * saveAs, createImage and indexForReferenceFrame are not read here.
	 */
	public BufferedImage renderStackImage(ArrayList stacks, String dir_ori, int angle,
			String imageName, double scale, int fps, String saveAs,
			boolean alignZero, boolean createImage,
			int indexForReferenceFrame, boolean displayTimer, boolean displayScale10um5um) {
		// directly returns the image of the first stack

		PositionTracker tracker = new PositionTracker();

		ArrayList positions = tracker.getPositions(stacks);
		int[] bounds = tracker.getBounds(positions);
int j=0;
			if (j < stacks.size()) {
				BufferedImage image = null;
				// The stack name here is the path with the text after its last "." removed, unlike
				// the getName call in saveStack.
				String stackName = CommonUtils.strCutLeftLast(
						(String) stacks.get((j)), ".");

				image = new ImageLoader().load(stackName + "/" + imageName);
				File timeBarF = null;
				File scalebarF = null;
				boolean timeBarFOk = false;
				boolean barFOk = false;
				File tmpF = null;
				File rawImg = null;
				// prefers original_raw_recentered over tracked_cells_resized
				tmpF = new File(stackName + "/original_raw_recentered.tif");
				boolean existsTrackedCellsResized = false;
				// When original_raw_recentered.tif exists it becomes rawImg, and
				// existsTrackedCellsResized is set to true without checking that
				// tracked_cells_resized.tif exists.
				if (tmpF.exists()) {
					rawImg = tmpF;
					tmpF = new File(stackName + "/tracked_cells_resized.tif");
					existsTrackedCellsResized = true;
				} else {// just realigns with the other one
					tmpF = new File(stackName + "/tracked_cells_resized.tif");
					rawImg = tmpF;
					existsTrackedCellsResized = tmpF.exists();
				}
				tmpF = new File(stackName + "/" + imageName);
				boolean existsTrackedImageResized = false;
				if (tmpF.exists()) {
					existsTrackedImageResized = true;
				}

				// if tracked images exist the image is realigned on them
				if ((alignZero == true)
						&& (existsTrackedCellsResized == true)
						&& (existsTrackedImageResized == true)) {
					BufferedImage tracked_cells = null;
					// The recentered image is used as the mask without cropping, while the resized
					// mask is cropped around this stack's position.
					if (rawImg.getName().endsWith("original_raw_recentered.tif")) {
						tracked_cells = new ImageLoader()
								.load(stackName
										+ "/original_raw_recentered.tif");
					} else {
						Point p = (Point) positions.get(j);
						tracked_cells = new ImageLoader()
								.load(stackName
										+ "/tracked_cells_resized.tif");
						tracked_cells = PositionTracker.cropAround(bounds[0],
								bounds[1], bounds[2], bounds[3], tracked_cells,
								p.x, p.y);
					}

					int white = 16777215;
					int iOffset = 0;
					int jOffset = 0;
					int maxHeightIm = tracked_cells.getHeight();
					int maxWidthIm = tracked_cells.getWidth();
					boolean flag = false;

					for (int n = 0; n < maxHeightIm; n++) {
						if (flag == true) {
							break;
						}
						for (int k = 0; k < maxWidthIm; k++) {
							if (flag == true) {
								break;
							}
							if (tracked_cells.getRGB(k, n) == white) {
								if (flag == false) {
									iOffset = k;
									jOffset = n;
									flag = true;
									continue;
								}
							}
						}
					}

					BufferedImage shifted = new MyBufferedImage(maxWidthIm,
							maxHeightIm, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = shifted.createGraphics();
					g.drawImage(image, iOffset, jOffset, null);
					g.dispose();
					image = shifted;
				} 

				// first flips horizontally and vertically
				if (dir_ori.contains("ori")) {
					// Here the checks do not exclude "+", so a dir_ori that contains both "ori"
					// and "+" gets only the horizontal flip.
					image = new ImageTransformations()
							.horizontalFlip(image);
				} else if (dir_ori.contains("ertic")) {
					image = new ImageTransformations()
							.verticalFlip(image);
				} else if (dir_ori.contains("+")) {
					image = new ImageTransformations()
							.flipHorizontallyAndVertically(image);
				} // for both axis

				// then rotates as requested
				if (angle != 0) {
					image = new ImageTransformations().rotate(image,
							angle, 0, true);
				}
				BufferedImage init_image;
				if (scale != 1) {
					// to allow for rescaling
					BufferedImage sourceImage = image;
					AffineTransform at = new AffineTransform();
					at.scale(scale, scale);
					// Nearest-neighbour interpolation is used here, while saveStack uses bicubic.
					AffineTransformOp scaleOp = new AffineTransformOp(at,
							AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

					int maxWidth = sourceImage.getWidth();
					int maxHeight = sourceImage.getHeight();

					init_image = new MyBufferedImage((int) (maxWidth * scale),
							(int) (maxHeight * scale),
							BufferedImage.TYPE_INT_RGB);

					init_image = scaleOp.filter(sourceImage, init_image);
				} else {
					init_image = image;
				}

				// superimpose the timer
				timeBarF = new File(stackName + "/time_bar.tif");
				if (timeBarF.exists()) {
					timeBarFOk = true;
				}
				if ((displayTimer) && (timeBarFOk)) {
					BufferedImage timeBar = new ImageLoader()
							.load(stackName + "/time_bar.tif");
					int width = timeBar.getWidth();
					// maxX becomes the rightmost column in the top row of the timer image whose
					// value equals 16777215, and columns 0 to maxX - 1 of the bar are copied into
					// the bottom-right corner.
					int maxX = 0;
					for (int x = 0; x < width; x++) {
						// looks at upper part
						if (timeBar.getRGB(x, 0) == 16777215) {
							if (x > maxX) {
								maxX = x;
							}
						}
					}
					for (int x = 0; x < maxX; x++) {
						for (int y = 0; y < timeBar.getHeight(); y++) {
							// Pixels that would fall outside the image are skipped, for example
							// when maxX is wider than the image; with a 400x300 image, a
							// 20-pixel-high bar and maxX 120, bar pixel (0,0) lands at (280,280).
							if ((init_image.getWidth() - maxX + x < 0)
									|| (init_image.getWidth() - maxX + x >= init_image
											.getWidth())
									|| (init_image.getHeight()
											- timeBar.getHeight() + y < 0)
									|| (init_image.getHeight()
											- timeBar.getHeight() + y >= init_image
											.getHeight())) {
								continue;
							}
							init_image.setRGB(init_image.getWidth() - maxX + x,
									init_image.getHeight()
											- timeBar.getHeight() + y,
									timeBar.getRGB(x, y));
						}
					}
				}

				barFOk = false;
				scalebarF = new File(stackName + "/scaleBar.tif");
				if (scalebarF.exists()) {
					barFOk = true;
				}

				if ((displayScale10um5um) && (barFOk)) {
					BufferedImage scaleBarImage = new ImageLoader()
							.load(stackName + "/scaleBar.tif");
					// The scale bar is combined with the image through SvgImageComposer, and the
					// result replaces init_image.
					init_image = new SvgImageComposer()
							.overlayAligned(init_image, scaleBarImage,
									true, 1);
				}
				return init_image;
			}

		// This line is reached only when stacks is empty.
		return null;
	}

	public static void main(String[] arg) {

	}

}
