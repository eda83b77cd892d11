package obfuscated;

import Commons.GenericFunctionTools;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Block matching between two frames of the same size. The source frame is cut into templates;
 * each template is looked for in the target frame at the displacement with the smallest mean
 * absolute difference of the pixel intensities (the largest of the R, G and B bytes). A vector
 * (dx,dy) means that the content at (x,y) in the source is found at (x+dx,y+dy) in the target.
 */
class TemplateMatcher extends GenericFunctionTools {

	private final int[] source;
	private final int width, height, templateW, templateH, sampling;
	private Rectangle[][] sites;

	/** sampling: only every sampling-th pixel of a template, in x and in y, is compared. */
	public TemplateMatcher(BufferedImage source, int templateW, int templateH, int sampling) {
		width = source.getWidth();
		height = source.getHeight();
		// Source intensities are computed once here, while the target is converted again on each
		// call.
		this.source = intensities(source.getRGB(0, 0, width, height, null, 0, width));
		this.templateW = templateW;
		this.templateH = templateH;
		// Values below 1 become 1, so the sampling loops always advance.
		this.sampling = Math.max(1, sampling);
	}

	/**
	 * Parameters (int[] target, int hRange, int vRange, int step, int minShift, int maxShift), as
	 * for match. Returns {Point2D.Double[][] field, Rectangle[][] sites}, both indexed
	 * [column][row] of the templates tiling the frame.
	 */
	@Override
	public Object call() {
		// Any other parameter count is handed to the superclass.
		if (callableParameters == null || callableParameters.length != 6) return super.call();
		Object[] p = callableParameters;
		// The whole frame is tiled. The five numeric parameters must be Integer objects for the
		// unboxing casts.
		Point2D.Double[][] field = field((int[]) p[0], (Integer) p[1], (Integer) p[2], (Integer) p[3], new Rectangle(0, 0, width, height), (Integer) p[4], (Integer) p[5]);
		// FlowFieldAnalyzer reads every vector, so templates without one get (0,0)
		for (Point2D.Double[] column : field) {
			for (int j = 0; j < column.length; j++) {
				if (column[j] == null) column[j] = new Point2D.Double();
			}
		}
		return new Object[]{field, sites};
	}

	/**
	 * The displacement of the whole area: the median of the template vectors. Displacements up to
	 * hRange/vRange are searched every step pixels, then refined pixel by pixel around the best
	 * (so step should stay below the size of the image features); only those whose larger
	 * component lies in [minShift, maxShift] are tried. Flat templates give no vector; if none
	 * gives one the result is (0,0).
	 */
	public Point2D.Double match(int[] target, int hRange, int vRange, int step, Rectangle area, int minShift, int maxShift) {
		Point2D.Double[][] field = field(target, hRange, vRange, step, area, minShift, maxShift);
		ArrayList<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>();
		for (Point2D.Double[] column : field) {
			for (Point2D.Double v : column) {
				if (v == null) continue;
				xs.add(v.x);
				ys.add(v.y);
			}
		}
		if (xs.isEmpty()) return new Point2D.Double();
		Collections.sort(xs);
		Collections.sort(ys);
		// x and y are sorted separately, so the result need not be one of the vectors. (size-1)/2
		// takes the lower middle on even counts, so four values give index 1.
		return new Point2D.Double(xs.get((xs.size() - 1) / 2), ys.get((ys.size() - 1) / 2));
	}

	private Point2D.Double[][] field(int[] target, int hRange, int vRange, int step, Rectangle area, int minShift, int maxShift) {
		int[] t = intensities(target);
		area = area.intersection(new Rectangle(0, 0, width, height));
		// Templates that do not fit fully are dropped: an area from x 0, 100 wide, with templateW
		// 30 gives 3 columns covering x 0 to 89.
		int nx = Math.max(0, area.width / templateW), ny = Math.max(0, area.height / templateH);
		Point2D.Double[][] field = new Point2D.Double[nx][ny];
		// sites is replaced on every call, so call returns the sites of the field it has just
		// computed.
		sites = new Rectangle[nx][ny];
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				sites[i][j] = new Rectangle(area.x + i * templateW, area.y + j * templateH, templateW, templateH);
				field[i][j] = matchTemplate(t, sites[i][j], hRange, vRange, Math.max(1, step), minShift, maxShift);
			}
		}
		return field;
	}

	private Point2D.Double matchTemplate(int[] t, Rectangle r, int hRange, int vRange, int step, int minShift, int maxShift) {
		int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
		for (int y = r.y; y < r.y + r.height; y += sampling) {
			for (int x = r.x; x < r.x + r.width; x += sampling) {
				lo = Math.min(lo, source[y * width + x]);
				hi = Math.max(hi, source[y * width + x]);
			}
		}
		// A template whose sampled pixels all share one intensity cannot be located, so it yields
		// no vector.
		if (lo == hi) return null;
		int[] best = {0, 0};
		double[] bestScore = {Double.MAX_VALUE};
		// The coarse grid holds the multiples of step within the range: vRange 10 with step 4
		// gives -8, -4, 0, 4, 8.
		for (int dy = -(vRange / step) * step; dy <= vRange; dy += step) {
			for (int dx = -(hRange / step) * step; dx <= hRange; dx += step) {
				tryShift(t, r, dx, dy, minShift, maxShift, best, bestScore);
			}
		}
		int cx = best[0], cy = best[1];
		// The fine pass covers every shift closer than step to the coarse best, clamped to the
		// range. If no coarse shift was accepted, it searches around (0,0).
		for (int dy = Math.max(-vRange, cy - step + 1); dy <= Math.min(vRange, cy + step - 1); dy++) {
			for (int dx = Math.max(-hRange, cx - step + 1); dx <= Math.min(hRange, cx + step - 1); dx++) {
				tryShift(t, r, dx, dy, minShift, maxShift, best, bestScore);
			}
		}
		// MAX_VALUE remains only when no shift passed both the shift limits and the overlap test.
		return bestScore[0] == Double.MAX_VALUE ? null : new Point2D.Double(best[0], best[1]);
	}

	/**
	 * Keeps (dx,dy) in best when it scores lower, or equal and shorter. Only the template pixels
	 * that land inside the target are compared, and at least half of them must.
	 */
	private void tryShift(int[] t, Rectangle r, int dx, int dy, int minShift, int maxShift, int[] best, double[] bestScore) {
		int shift = Math.max(Math.abs(dx), Math.abs(dy));
		if (shift < minShift || shift > maxShift) return;
		double sum = 0;
		int n = 0, total = 0;
		for (int y = r.y; y < r.y + r.height; y += sampling) {
			for (int x = r.x; x < r.x + r.width; x += sampling) {
				total++;
				// The lower limit comes from t's length, so t must have the source's width for the
				// index to line up.
				if (x + dx < 0 || x + dx >= width || y + dy < 0 || (y + dy) * width >= t.length) continue;
				sum += Math.abs(source[y * width + x] - t[(y + dy) * width + x + dx]);
				n++;
			}
		}
		// At least half the sampled pixels must overlap, so shifts near the frame edge are not
		// judged on a sliver.
		if (2 * n < total) return;
		double score = sum / n;
		// On a tie the first shift found is kept, unless a later one is strictly shorter in its
		// larger component.
		if (score < bestScore[0] || (score == bestScore[0] && shift < Math.max(Math.abs(best[0]), Math.abs(best[1])))) {
			bestScore[0] = score;
			best[0] = dx;
			best[1] = dy;
		}
	}

	private static int[] intensities(int[] rgb) {
		int[] v = new int[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is ignored: 0xFF103080 gives max(0x10, 0x30, 0x80) = 128.
			v[i] = Math.max((rgb[i] >> 16) & 0xFF, Math.max((rgb[i] >> 8) & 0xFF, rgb[i] & 0xFF));
		}
		return v;
	}
}
