package obfuscated;

import Commons.CommonUtils;
import Commons.ImageLoader;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Follows the tracked tissue through a series: the position of a frame is the centroid of the
 * cells of its tracked_cells_resized.tif whose track colour is present in every frame of the
 * series, so cells that appear, divide or vanish do not move it. Cropping each frame around its
 * position with common bounds gives images of equal size in which the tissue stays in place.
 */
class PositionTracker {

	/** The position (rounded centroid) of each frame; (0,0) when no track runs through the whole series. */
	public ArrayList<Point> getPositions(ArrayList stacks) {
		ArrayList<HashMap<Integer, long[]>> sums = new ArrayList<HashMap<Integer, long[]>>();
		HashSet<Integer> common = null;
		for (Object stack : stacks) {
			// A frame whose image does not load gives an empty sum. That empties common and puts
			// every position at (0,0).
			BufferedImage cells = new ImageLoader().load(CommonUtils.getName((String) stack) + "/tracked_cells_resized.tif");
			HashMap<Integer, long[]> sum = new HashMap<Integer, long[]>();
			// a frame without tracked cells has no cell in common with the others
			for (int x = 0; cells != null && x < cells.getWidth(); x++) {
				for (int y = 0; y < cells.getHeight(); y++) {
					// Alpha is masked off so that track colours compare by RGB alone.
					int c = cells.getRGB(x, y) & 0xFFFFFF;
					if (c == 0 || c == 0xFFFFFF) continue;
					if (!sum.containsKey(c)) sum.put(c, new long[3]);
					long[] s = sum.get(c);
					s[0] += x;
					s[1] += y;
					s[2]++;
				}
			}
			sums.add(sum);
			// The first frame seeds the common set and each later frame intersects it.
			if (common == null) common = new HashSet<Integer>(sum.keySet());
			else common.retainAll(sum.keySet());
		}
		ArrayList<Point> positions = new ArrayList<Point>();
		for (HashMap<Integer, long[]> sum : sums) {
			long x = 0, y = 0, n = 0;
			for (Integer c : common) {
				// Pixel sums are pooled over all common cells, so larger cells weigh more in the
				// centroid.
				x += sum.get(c)[0];
				y += sum.get(c)[1];
				n += sum.get(c)[2];
			}
			positions.add(n == 0 ? new Point() : new Point((int) Math.round((double) x / n), (int) Math.round((double) y / n)));
		}
		return positions;
	}

	/** {minX, minY, maxX, maxY} of the positions: how far the tissue moves, the margin each crop loses. */
	public int[] getBounds(ArrayList positions) {
		// An empty list returns {MAX_VALUE, MAX_VALUE, 0, 0}.
		int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
		for (Object o : positions) {
			Point p = (Point) o;
			b[0] = Math.min(b[0], p.x);
			b[1] = Math.min(b[1], p.y);
			b[2] = Math.max(b[2], p.x);
			b[3] = Math.max(b[3], p.y);
		}
		return b;
	}

	/**
	 * The part of img that puts the position (px,py) at (minX,minY), of size
	 * (width-(maxX-minX)) x (height-(maxY-minY)); it fits in img for every position within the
	 * bounds, so all frames of a series give crops of one size.
	 */
	public static BufferedImage cropAround(int minX, int minY, int maxX, int maxY, BufferedImage img, int px, int py) {
		// With x positions 10..14 and width 100, crops are 96 wide. px=14 starts at 4 and ends at
		// 100.
		return CommonUtils.copyImg(img.getSubimage(px - minX, py - minY, img.getWidth() - (maxX - minX), img.getHeight() - (maxY - minY)));
	}

	/** Recomputes and prints the positions of the given images (ApoptoticCellMarker calls it for a frame it changed). */
	public void run(String[] args) {
		System.out.println(getPositions(new ArrayList<String>(Arrays.asList(args))));
	}
}
