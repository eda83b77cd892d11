/*
 * Turns traced-cell images into labeled images. labelBlackPixels gives each connected black region
 * its own small integer color. assignJunctionIds then builds a new image in which each white
 * boundary pixel touching exactly two labeled regions carries an id shared by every pixel between
 * that same pair of regions. recolorSegments works in place in three passes: it colors each black
 * region, lets white pixels bordered by a single region join it, then paints every region back to
 * black.
 */
package obfuscated;

import Commons.MyBufferedImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ColorMapLabeler {
	/**
	 * Colors that findJunctionPoint never counts as a region.
	 */
	private static final ArrayList backgroundColors;
	static {
		backgroundColors = new ArrayList();
		backgroundColors.add(0);
		backgroundColors.add(0xFFFFFF);
	}

	public static BufferedImage labelBlackPixels(BufferedImage img, boolean keepImageUnchanged) {
		ColorPainter painter = new ColorPainter();
		img = (keepImageUnchanged) ? Commons.CommonTools.copyImg(img) : img;
		int w = img.getWidth(), h = img.getHeight();
		// first assign a different color to each traced cell
		int colorIndicator = 1;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int rgb = img.getRGB(x, y);
				if (rgb == 0) {
					// The fill turns the whole region nonzero, so later pixels of it are skipped;
					// two separate black regions become colors 1 and 2.
					painter.floodFill(img, x, y, colorIndicator++);
				}
			}
		}
		return img;
	}

	public static BufferedImage labelCells(BufferedImage img) {
		img = labelBlackPixels(img, true);
		img = assignJunctionIds(img, false);
		return img;
	}

	public static BufferedImage assignJunctionIds(BufferedImage img, boolean keepImageUnchanged) {
		img = (keepImageUnchanged) ? Commons.CommonTools.copyImg(img) : img;
		int width = img.getWidth(), height = img.getHeight();
		int counter = 1;
		HashMap<Point, Integer> junctionIdsPerPair = new HashMap<>();
		BufferedImage out = new MyBufferedImage(img.getWidth(), img.getHeight());
		// The scan skips the one-pixel border so that all eight neighbour reads stay inside the
		// image.
		for (int x = 1; x < width - 1; x++) {
			for (int y = 1; y < height - 1; y++) {
				int rgb = img.getRGB(x, y);
				if (rgb == 0xFFFFFF) {
					int nC[] = getNeighbourColors(img, x, y);
					Point p = findJunctionPoint(nC);
					if (p != null) {
						Integer val = junctionIdsPerPair.get(p);
						// The first time a region pair is seen it takes the next id, so pairs are
						// numbered 1, 2, 3… in scan order.
						if (val == null) {
							junctionIdsPerPair.put(p, counter);
							val = counter;
							counter++;
						}

						out.setRGB(x, y, val);
					} else {
						// if no unique matching junction point could be
						// found, then set this pixel to white
						out.setRGB(x, y, 0xFFFFFF);
					}
				}
			}
		}

		return out;
	}

	/**
	 * Slots 0 to 3 hold the up, left, right and down neighbours and slots 4 to 7 the diagonals; x
	 * and y must be at least one pixel from every edge.
	 */
	private static int[] getNeighbourColors(BufferedImage img, int x, int y) {
		int ret[];
		ret = new int[8];
		ret[0] = img.getRGB(x, y - 1);
		ret[1] = img.getRGB(x - 1, y);
		ret[2] = img.getRGB(x + 1, y);
		ret[3] = img.getRGB(x, y + 1);

		ret[4] = img.getRGB(x - 1, y - 1);
		ret[5] = img.getRGB(x - 1, y + 1);
		ret[6] = img.getRGB(x + 1, y + 1);
		ret[7] = img.getRGB(x + 1, y - 1);
		return ret;
	}

	public static BufferedImage recolorSegments(BufferedImage img) {
		int width = img.getWidth(), height = img.getHeight();

		ArrayList forbidden = Commons.CommonTools.createArrayListWithForbiddenColors();
		ContourTracer dc = new ContourTracer();
		for (int x = 1; x < width - 1; x++) {
			for (int y = 1; y < height - 1; y++) {
				if (img.getRGB(x, y) != 0) {
					continue;
				}

				// Adding each color to forbidden keeps every region's color distinct from the
				// others and from the forbidden colors.
				int rndColor = Commons.CommonTools.new_unique_random_color(forbidden);
				forbidden.add(rndColor);
				dc.floodFill(img, x, y, rndColor);
			}
		}

		// This pass writes into img while scanning, so a white pixel recolored here already counts
		// as colored when its later neighbours are checked.
		for (int x = 1; x < width - 1; x++) {
			for (int y = 1; y < height - 1; y++) {
				if (img.getRGB(x, y) != 0xFFFFFF) {
					continue;
				}

				// a white pixel surrounded by a single color takes that color; one with no colored
				// neighbour stays white
				boolean ok = true;
				int[] nC = dc.getSurroundingColors(img, x, y, true);
				int color = 0;
				for (Integer rgb : nC) {
					if (rgb == 0xFFFFFF) {
						continue;
					}

					// Because 0 marks that no color is held yet, a black neighbour met before any
					// color is passed over.
					if (color == 0) {
						color = rgb;
						continue;
					}

					if (color != rgb) {
						ok = false;
						break;
					}
				}

				if (ok && color != 0) {
					img.setRGB(x, y, color);
				}
			}
		}

		// Each fill paints a colored region, including any white pixels it absorbed, back to 0, so
		// those absorbed pixels end up black.
		for (int x = 1; x < width - 1; x++) {
			for (int y = 1; y < height - 1; y++) {
				int color = img.getRGB(x, y);
				if (color == 0 || color == 0xFFFFFF) {
					continue;
				}

				dc.floodFill(img, x, y, 0);
			}
		}

		return img;
	}

	private static Point findJunctionPoint(int nC[]) {
		HashSet set = new HashSet();
		for (Integer color : nC) {
			if (color != 0xFFFFFF) {
				set.add(color);
			}
		}

		// The list holds boxed Integers, so 0 and 0xFFFFFF are removed by value.
		set.removeAll(backgroundColors);

		// Exactly two regions are required; the smaller id always goes first, so neighbours 5 and
		// 3 give the same key (3, 5) as 3 and 5.
		if (set.size() == 2) {
			boolean isFirst = true;
			int one = 0;
			for (Integer val : (HashSet<Integer>) set) {
				if (isFirst) {
					isFirst = false;
					one = val;
				} else {
					if (val < one) {
						return new Point(val, one);
					} else {
						return new Point(one, val);
					}
				}
			}
		}

		return null;
	}

	public static void main(String[] args) {
		long t0 = System.currentTimeMillis();

		BufferedImage img = Commons.CommonTools.getImageResource(ColorMapLabeler.class, "handCorrection.png", true);

		BufferedImage tracedCellsDebug = labelBlackPixels(img, true);
		BufferedImage tracedCellsAndJunctionsDebug = assignJunctionIds(tracedCellsDebug, true);

		Commons.CommonTools.openImageJ();
		Commons.ImageDisplay.popJ(new BufferedImage[] { tracedCellsDebug, tracedCellsAndJunctionsDebug, img });

		long t1 = System.currentTimeMillis();
		System.out.println("ellapsed time --> " + (t1 - t0) / 1000.0 + "s");

		try
			{
			// Waits 15 seconds so the displayed images stay open before System.exit ends the
			// program.
			Thread.sleep(15000);
			} catch (InterruptedException e)
			{
			e.printStackTrace();
			}

		System.exit(0);
		}

}
