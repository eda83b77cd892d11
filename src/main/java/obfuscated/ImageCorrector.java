package obfuscated;

import Commons.CommonUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Removes small cells from a segmentation mask (black 0 cells, white 0xFFFFFF 1-pixel bonds).
 */
public class ImageCorrector {

	private static final int WHITE = 0xFFFFFF;

	/**
	 * Returns a copy of mask in which every cell (4-connected black region) smaller than size
	 * pixels is merged into the neighbour it shares the longest bond with: the bond pixels whose
	 * 3x3 neighbourhood holds only these two cells are made black. A merged cell still under size
	 * is merged again. Bonds touching a third cell, and the image frame, are kept, so the other
	 * cells stay closed.
	 */
	public BufferedImage correct(BufferedImage mask, int size) {
		BufferedImage out = CommonUtils.copyImg(mask);
		int w = out.getWidth(), h = out.getHeight();
		// label of each pixel: 0 for bonds, 1..n for cells; pixels[l] lists the pixels of cell l
		int[] label = new int[w * h];
		ArrayList<ArrayList<Integer>> pixels = new ArrayList<ArrayList<Integer>>();
		pixels.add(null);
		for (int start = 0; start < w * h; start++) {
			// Any pixel with a non-zero colour counts as a bond, not just white ones. Alpha is
			// masked off.
			if (label[start] != 0 || (out.getRGB(start % w, start / w) & WHITE) != 0) continue;
			ArrayList<Integer> cell = new ArrayList<Integer>();
			cell.add(start);
			// A label is the cell's index in pixels. Entry 0 is null so that label 0 can mean
			// bond.
			label[start] = pixels.size();
			// Breadth-first search over a list that grows while it is read. Labelling pixels as
			// they are queued adds each one once.
			for (int k = 0; k < cell.size(); k++) {
				int p = cell.get(k), x = p % w, y = p / w;
				// -1 stands for a neighbour beyond the edge, so p-1 and p+1 never wrap to another
				// row.
				int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
				for (int q : next) {
					if (q >= 0 && label[q] == 0 && (out.getRGB(q % w, q / w) & WHITE) == 0) {
						label[q] = pixels.size();
						cell.add(q);
					}
				}
			}
			pixels.add(cell);
		}
		boolean merged = true;
		while (merged) {
			merged = false;
			for (int id = 1; id < pixels.size(); id++) {
				ArrayList<Integer> cell = pixels.get(id);
				if (cell == null || cell.size() >= size) continue;
				// bond pixels next to cell id whose neighbourhood holds id and exactly one other cell
				HashMap<Integer, ArrayList<Integer>> bonds = new HashMap<Integer, ArrayList<Integer>>();
				for (int p : cell) {
					for (int q : neighbours(p, w, h)) {
						if (q < 0 || label[q] != 0 || q % w == 0 || q / w == 0 || q % w == w - 1 || q / w == h - 1) continue;
						int other = 0;
						for (int r : neighbours(q, w, h)) {
							int l = r < 0 ? 0 : label[r];
							// other becomes -1 once a second distinct cell appears, and stays -1
							// after that.
							if (l != 0 && l != id) other = (other == 0 || other == l) ? l : -1;
						}
						if (other > 0) {
							if (!bonds.containsKey(other)) bonds.put(other, new ArrayList<Integer>());
							// A bond pixel can border several pixels of the cell, so duplicates
							// are skipped.
							if (!bonds.get(other).contains(q)) bonds.get(other).add(q);
						}
					}
				}
				int target = 0;
				for (int other : bonds.keySet()) {
					// On equal bond counts, the key that comes first in the HashMap's iteration
					// order wins.
					if (target == 0 || bonds.get(other).size() > bonds.get(target).size()) target = other;
				}
				// A cell with no bond to exactly one neighbour is left unmerged.
				if (target == 0) continue;
				ArrayList<Integer> joined = bonds.get(target);
				joined.addAll(cell);
				for (int p : joined) {
					label[p] = target;
					out.setRGB(p % w, p / w, 0);
				}
				pixels.get(target).addAll(joined);
				pixels.set(id, null);
				// Passes repeat until one merges nothing. A grown target may still be under size
				// and lie at an id already passed. A size of 1 or less never merges.
				merged = true;
			}
		}
		return out;
	}

	/** The 8 neighbours of pixel p, -1 outside the image. */
	private static int[] neighbours(int p, int w, int h) {
		int x = p % w, y = p / w;
		int[] n = new int[8];
		int k = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx == 0 && dy == 0) continue;
				n[k++] = (x + dx < 0 || x + dx >= w || y + dy < 0 || y + dy >= h) ? -1 : p + dy * w + dx;
			}
		}
		return n;
	}
}
