package obfuscated;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Flood fill that remembers its last region. A fill takes the connected pixels that have exactly
 * the seed pixel's getRGB value (4-neighbours for cells, 8-neighbours along 1-pixel bond lines),
 * paints them and records them; the other calls read that record (count, pixels, centroid) or
 * repaint it into any image of the same size. Many names are other names of these few
 * operations.
 */
public class ColorPainter
{
	/** Neighbour offsets: 0 up, 1 left, 2 right, 3 down, 4 upper right, 5 lower left, 6 lower right, 7 upper left. */
	static final int[] DX = {0, -1, 1, 0, 1, -1, 1, -1};
	static final int[] DY = {-1, 0, 0, 1, -1, 1, 1, -1};
	/**
	 * The one empty array shared by all empty records. Being empty, it is never written.
	 */
	private static final int[] NONE = new int[0];

	/** The pixels of the last region; indices 0 to count-1 are valid. */
	public int[] xs = NONE, ys = NONE;
	int count;
	// visit marks, reused by all fills on images of the same size: a pixel is in the last fill
	// when its mark equals gen
	private int[] mark;
	private int gen;
	private Point position;

	/**
	 * The core fill. A painting fill whose seed already has newColor fills nothing and leaves an
	 * empty record (so callers may fill every pixel of an image); without painting, img is left
	 * as it is.
	 */
	void flood(BufferedImage img, int x, int y, int newColor, int connectivity, boolean paint)
	{
		int w = img.getWidth(), h = img.getHeight();
		int target = img.getRGB(x, y);
		// A fill without painting goes on even when the seed has newColor.
		if (paint && target == newColor)
		{
			keep(NONE, NONE, 0);
			return;
		}
		if (mark == null || mark.length != w * h)
			mark = new int[w * h];
		gen++;
		// Stack and record start at 64 entries and double when full.
		int[] px = new int[64], py = new int[64], sx = new int[64], sy = new int[64];
		int n = 0, top = 1;
		sx[0] = x;
		sy[0] = y;
		// Pixels are marked when pushed, not when popped, so each is pushed once and the record
		// holds no duplicates.
		mark[y * w + x] = gen;
		// depth first, with the 4-neighbours taken before the diagonals, so that a thin line filled
		// from one of its ends is recorded in the order of a walk along it
		while (top > 0)
		{
			top--;
			int cx = sx[top], cy = sy[top];
			if (n == px.length)
			{
				px = Arrays.copyOf(px, 2 * n);
				py = Arrays.copyOf(py, 2 * n);
			}
			px[n] = cx;
			py[n++] = cy;
			// Pushed from the last index down, so they pop in DX/DY order: up, left, right, down
			// before the diagonals.
			for (int k = connectivity - 1; k >= 0; k--)
			{
				int nx = cx + DX[k], ny = cy + DY[k];
				if (nx < 0 || ny < 0 || nx >= w || ny >= h || mark[ny * w + nx] == gen || img.getRGB(nx, ny) != target)
					continue;
				mark[ny * w + nx] = gen;
				if (top == sx.length)
				{
					sx = Arrays.copyOf(sx, 2 * top);
					sy = Arrays.copyOf(sy, 2 * top);
				}
				sx[top] = nx;
				sy[top++] = ny;
			}
		}
		// Trimmed to n. It must be recorded before painting, since paintRegion reads the record.
		keep(Arrays.copyOf(px, n), Arrays.copyOf(py, n), n);
		if (paint)
			paintRegion(img, newColor);
	}

	/** Stores a new record; subclasses also publish it under their own field names. */
	void keep(int[] x, int[] y, int n)
	{
		xs = x;
		ys = y;
		count = n;
		// The cached position belongs to the previous record.
		position = null;
	}

	/** Replaces the record by the given points (append false) or adds them to it. */
	void setPoints(ArrayList points, boolean append)
	{
		int n = append ? count : 0;
		// Appending keeps the first count old pixels. Replacing copies old values only to
		// overwrite them. Elements that are not Points throw ClassCastException.
		int[] x = Arrays.copyOf(xs, n + points.size()), y = Arrays.copyOf(ys, n + points.size());
		for (Object o : points)
		{
			Point p = (Point) o;
			x[n] = p.x;
			y[n++] = p.y;
		}
		keep(x, y, n);
	}

	/** 4-connected fill of the cell at (x,y) with newColor. */
	public void floodFill(BufferedImage img, int x, int y, int newColor)
	{
		flood(img, x, y, newColor, 4, true);
	}

	public void floodFillFourConnected(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void floodFillEightConnected(BufferedImage img, int x, int y, int newColor)
	{
		flood(img, x, y, newColor, 8, true);
	}

	/** 8-connected fill, which follows a 1-pixel bond line. */
	public void fillBoundary(BufferedImage img, int x, int y, int newColor)
	{
		floodFillEightConnected(img, x, y, newColor);
	}

	public void collectRegion(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void fillCell(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void floodRegion(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void clearPixel(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void fill(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void paint(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void paintAt(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	/** Paints the pixels of the last region, with color, into img (which may be another image). */
	public void paintRegion(BufferedImage img, int color)
	{
		// Every recorded pixel must lie inside img, or setRGB throws.
		for (int i = 0; i < count; i++)
			img.setRGB(xs[i], ys[i], color);
	}

	public void repaint(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	public void paintLastCell(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	public void recolorLastFill(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	public void fillMask(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	/** Copies the pixels of src that lie on the last region into dst. */
	public void overlay(BufferedImage dst, BufferedImage src)
	{
		for (int i = 0; i < count; i++)
			dst.setRGB(xs[i], ys[i], src.getRGB(xs[i], ys[i]));
	}

	/**
	 * Pixel count of the last region. It is kept until the next fill (reading it does not reset
	 * it), and is 0 after a fill that found its seed already at the new colour.
	 */
	public int getFilledCount()
	{
		return count;
	}

	public int getFillArea()
	{
		return count;
	}

	public int getFilledArea()
	{
		return count;
	}

	/** The mean position of the last region, or null when it is empty. */
	Point2D.Double centroid()
	{
		if (count == 0)
			return null;
		double sx = 0, sy = 0;
		for (int i = 0; i < count; i++)
		{
			sx += xs[i];
			sy += ys[i];
		}
		// For (0,0), (2,0), (1,3) this gives (1.0, 1.0).
		return new Point2D.Double(sx / count, sy / count);
	}

	/** The rounded centroid of the last region (it may lie outside a curved region), or null. */
	public Point getFillCentroid()
	{
		Point2D.Double c = centroid();
		// Math.round rounds halves up: 2.5 becomes 3, -2.5 becomes -2.
		return c == null ? null : new Point((int) Math.round(c.x), (int) Math.round(c.y));
	}

	public Point getCenter()
	{
		return getFillCentroid();
	}

	/**
	 * The pixel of the last region nearest to its centroid, so a point inside it; null when empty.
	 * It is computed once per region, since callers may read it at every pixel of an image.
	 */
	public Point getPosition()
	{
		if (position == null && count > 0)
		{
			Point2D.Double c = centroid();
			int best = 0;
			for (int i = 1; i < count; i++)
				if (c.distanceSq(xs[i], ys[i]) < c.distanceSq(xs[best], ys[best]))
					best = i;
			position = new Point(xs[best], ys[best]);
		}
		// A copy, so callers cannot alter the cached pixel.
		return position == null ? null : new Point(position);
	}

	/** A pixel inside the last region, used as a watershed seed. */
	public Point getSeedPoint()
	{
		return getPosition();
	}

	/** The pixels of the last region, as a new list. */
	ArrayList<Point> points()
	{
		ArrayList<Point> l = new ArrayList<Point>(count);
		for (int i = 0; i < count; i++)
			l.add(new Point(xs[i], ys[i]));
		return l;
	}

	/** The 8 (eight true) or 4 neighbour values of (x,y), in the order of DX/DY; 0 outside the image. */
	int[] neighbours(BufferedImage img, int x, int y, boolean eight)
	{
		int[] v = new int[eight ? 8 : 4];
		for (int k = 0; k < v.length; k++)
		{
			int nx = x + DX[k], ny = y + DY[k];
			if (nx >= 0 && ny >= 0 && nx < img.getWidth() && ny < img.getHeight())
				v[k] = img.getRGB(nx, ny);
		}
		return v;
	}

	/**
	 * The distinct values of img (other than 0 and 0xFFFFFF) under the last region, and with
	 * around true also on the 8-neighbours of its pixels, in first-seen order.
	 */
	ArrayList<Integer> colorsUnder(BufferedImage img, boolean around)
	{
		LinkedHashSet<Integer> colors = new LinkedHashSet<Integer>();
		for (int i = 0; i < count; i++)
		{
			colors.add(img.getRGB(xs[i], ys[i]));
			if (around)
				for (int v : neighbours(img, xs[i], ys[i], true))
					colors.add(v);
		}
		// Removes the values 0 and 0xFFFFFF, not indices, since colors is a Set.
		colors.remove(0);
		colors.remove(0xFFFFFF);
		return new ArrayList<Integer>(colors);
	}

	/**
	 * The pixels outside the last fill and 8-adjacent to it whose value in img is color (match
	 * true) or is not color (match false). Valid right after a fill.
	 */
	ArrayList<Point> adjacentPixels(BufferedImage img, int color, boolean match)
	{
		int w = img.getWidth();
		LinkedHashSet<Point> found = new LinkedHashSet<Point>();
		for (int i = 0; i < count; i++)
			for (int k = 0; k < 8; k++)
			{
				int nx = xs[i] + DX[k], ny = ys[i] + DY[k];
				// Marks index by img's width, so img must be the size of the filled image, and the
				// marks must be from this record's fill, not an older one.
				if (nx >= 0 && ny >= 0 && nx < w && ny < img.getHeight() && mark[ny * w + nx] != gen
						&& (img.getRGB(nx, ny) == color) == match)
					found.add(new Point(nx, ny));
			}
		return new ArrayList<Point>(found);
	}

	/** True when (x,y) lies in img and is not black (alpha ignored); used on scratch images. */
	static boolean isSet(BufferedImage img, int x, int y)
	{
		// Masking with 0xFFFFFF ignores alpha, so transparent and opaque black both count as
		// unset.
		return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && (img.getRGB(x, y) & 0xFFFFFF) != 0;
	}
}
