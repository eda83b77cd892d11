package obfuscated;

import Commons.CommonUtils;
import Commons.MyBufferedImage;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The recorded flood fill, with the region published as filledX/filledY, plus what is measured on
 * that region: its pixels, its outline, its mean values and its neighbours.
 */
public class ColorMarker extends ColorMarkerBase
{
	/** Clockwise directions from east, for the outline walk. */
	private static final int[] CX = {1, 1, 0, -1, -1, -1, 0, 1};
	private static final int[] CY = {0, 1, 1, 1, 0, -1, -1, -1};

	/** The pixels of the last fill; indices 0 to getFilledPixelCount()-1 are valid. */
	public int[] filledX = xs, filledY = ys;

	@Override
	void keep(int[] x, int[] y, int n)
	{
		super.keep(x, y, n);
		// Every record brings arrays of its own, so an array read from filledX earlier is not
		// changed by later fills.
		filledX = x;
		filledY = y;
	}

	/**
	 * Fills the region of the seed colour with newColor and returns its pixels as a new list. A
	 * seed of stopColor fills nothing; otherwise stopColor, being another colour, bounds the fill.
	 */
	public ArrayList<Point> collectRegion(BufferedImage img, int x, int y, int newColor, int stopColor)
	{
		// Nothing is painted in this case. A seed that already has newColor also gives an empty
		// list, since floodFill records nothing then.
		if (img.getRGB(x, y) == stopColor)
			keep(new int[0], new int[0], 0);
		else
			floodFill(img, x, y, newColor);
		return points();
	}

	/**
	 * The outer border of the region made of the given Points, as border pixels in walking order
	 * (clockwise, the last one next to the first): the vertices of a closed polygon. The region is
	 * drawn into the blank scratch image and erased from it again afterwards.
	 */
	public ArrayList traceContour(BufferedImage scratch, ArrayList regionPoints)
	{
		ArrayList<Point> contour = new ArrayList<Point>();
		Point start = null;
		for (Object o : regionPoints)
		{
			Point p = (Point) o;
			// The scratch image must be black apart from this region: any other set pixel
			// 8-adjacent to the border would be walked as part of it.
			scratch.setRGB(p.x, p.y, 0xFFFFFF);
			// Topmost, then leftmost, so the west neighbour of start is outside and back can start
			// at 4.
			if (start == null || p.y < start.y || (p.y == start.y && p.x < start.x))
				start = p;
		}
		if (start == null)
			return contour;
		// Moore-neighbour tracing: from the topmost-leftmost pixel, whose west neighbour is
		// outside, turn clockwise around the current pixel from the last outside pixel seen, until
		// the first step is about to be repeated
		Point c = start, second = null;
		// Direction 4 is west, the outside pixel the first scan turns from.
		int back = 4;
		contour.add(start);
		// The cap ends the walk even if the first step never comes round again.
		for (int steps = 0; steps <= 4 * regionPoints.size() + 4; steps++)
		{
			int d = -1;
			// Scanning clockwise from the pixel after back. No set neighbour means a one-pixel
			// region, whose contour is start alone.
			for (int k = 1; k <= 8 && d < 0; k++)
				if (isSet(scratch, c.x + CX[(back + k) % 8], c.y + CY[(back + k) % 8]))
					d = (back + k) % 8;
			if (d < 0)
				break;
			Point next = new Point(c.x + CX[d], c.y + CY[d]);
			// Back at start about to repeat the first step, so the walk is closed. The last entry
			// is start again and is dropped so it is not listed twice. For the two pixels
			// (0,0),(1,0) the walk goes (0,0),(1,0),(0,0) and returns [(0,0),(1,0)].
			if (c.equals(start) && next.equals(second))
			{
				contour.remove(contour.size() - 1);
				break;
			}
			if (second == null)
				second = next;
			// the outside pixel checked just before next, seen from next
			int bx = c.x + CX[(d + 7) % 8] - next.x, by = c.y + CY[(d + 7) % 8] - next.y;
			for (back = 0; CX[back] != bx || CY[back] != by; back++)
				;
			c = next;
			contour.add(c);
		}
		for (Object o : regionPoints)
			scratch.setRGB(((Point) o).x, ((Point) o).y, 0);
		return contour;
	}

	public void fillComponent(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	/** Fills a bond: 8-connected. */
	public void floodFillBoundary(BufferedImage img, int x, int y, int newColor)
	{
		floodFillEightConnected(img, x, y, newColor);
	}

	public int getFilledPixelCount()
	{
		return count;
	}

	public ArrayList<Point> getFilledPixels()
	{
		return points();
	}

	/** A copy of the x coordinates of the last fill, exactly getFilledPixelCount() long. */
	public int[] getXCoordinates()
	{
		return Arrays.copyOf(xs, count);
	}

	public int[] getYCoordinates()
	{
		return Arrays.copyOf(ys, count);
	}

	/** The centroid of all the coordinates of the lists, which hold int[] arrays of x and of y. */
	public Point2D.Double getCenterOfPoints(ArrayList xLists, ArrayList yLists)
	{
		double sx = 0, sy = 0;
		int n = 0;
		for (int i = 0; i < xLists.size(); i++)
		{
			int[] x = (int[]) xLists.get(i), y = (int[]) yLists.get(i);
			for (int j = 0; j < x.length; j++)
			{
				sx += x[j];
				sy += y[j];
				n++;
			}
		}
		// With no coordinates at all n is 0 and both coordinates come out NaN. Each y array must
		// be at least as long as its x array.
		return new Point2D.Double(sx / n, sy / n);
	}

	public void paintFilledPixels(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	public void fillLastRegion(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	/** Makes the given Points the current region, for measure. */
	public void setRegion(ArrayList points)
	{
		setPoints(points, false);
	}

	/**
	 * Sums over the current region: [0], [1], [2] the red, green and blue values (the 16-bit
	 * bands of a 48-bit image), [3] unused (0), [4] the pixel count.
	 */
	public double[] measure(BufferedImage img)
	{
		double[] m = new double[5];
		boolean bands = img instanceof MyBufferedImage && ((MyBufferedImage) img).is48Bits();
		// Sums are doubles, so large regions of 16-bit values do not overflow.
		for (int i = 0; i < count; i++)
		{
			int rgb = img.getRGB(xs[i], ys[i]);
			for (int b = 0; b < 3; b++)
				m[b] += bands ? ((MyBufferedImage) img).getRGB(xs[i], ys[i], b + 1) : (rgb >> (16 - 8 * b)) & 0xFF;
		}
		m[4] = count;
		return m;
	}

	/** The mean over the last region of the value that depth selects ((rgb >> shift) & mask). */
	public double getMeanValue(BufferedImage img, int depth)
	{
		int shift = CommonUtils.getShift(depth), mask = CommonUtils.getMask(depth);
		double sum = 0;
		for (int i = 0; i < count; i++)
			sum += (img.getRGB(xs[i], ys[i]) >> shift) & mask;
		// An empty region gives 0/0, so NaN.
		return sum / count;
	}

	public int[] getNeighborhood(BufferedImage img, int x, int y, boolean eight)
	{
		return neighbours(img, x, y, eight);
	}

	public int[] getNeighbourValues(BufferedImage img, int x, int y, boolean eight)
	{
		return neighbours(img, x, y, eight);
	}

	/**
	 * The distinct colours of the cells across the bonds (pixels of colour bond) that touch the
	 * cell at (x,y): the values next to those bond pixels, other than the cell's own colour,
	 * exclude and bond. img is left as it is; the cell becomes the current region.
	 */
	public ArrayList<Integer> getUniqueNeighbors(BufferedImage img, int x, int y, int exclude, int bond)
	{
		int own = img.getRGB(x, y);
		// Records the cell without painting and sets its visit marks, which adjacentPixels uses to
		// leave the cell's own pixels out.
		flood(img, x, y, 0, 4, false);
		LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
		// Off-image neighbours read as 0, so 0 is kept unless it equals own, exclude or bond.
		for (Point p : adjacentPixels(img, bond, true))
			for (int v : neighbours(img, p.x, p.y, true))
				ids.add(v);
		// On a Set, remove(int) removes the value. On the ArrayList returned, remove(int) would
		// remove by index.
		ids.remove(own);
		ids.remove(exclude);
		ids.remove(bond);
		return new ArrayList<Integer>(ids);
	}

	public ArrayList<Integer> getNeighbourRegionIds(BufferedImage img, int x, int y, int exclude, int bond)
	{
		return getUniqueNeighbors(img, x, y, exclude, bond);
	}

	/** Fills the cell at (x,y) with newColor and returns the pixels of colour border that touch it. */
	public ArrayList<Point> getBorderPoints(BufferedImage img, int x, int y, int newColor, int border)
	{
		floodFill(img, x, y, newColor);
		// If the seed already had newColor the record is empty and so is this list.
		return adjacentPixels(img, border, true);
	}

	/**
	 * Fills the component at (x,y) of bin with newColor and returns the colours of bd (other than
	 * 0 and 0xFFFFFF) on it or next to it.
	 */
	public ArrayList<Integer> getBoundaryColors(BufferedImage bin, BufferedImage bd, int x, int y, int newColor)
	{
		floodFill(bin, x, y, newColor);
		// bd is read at bin's coordinates, so both images must be the same size.
		return colorsUnder(bd, true);
	}

	public Point2D.Double getRegionCenter()
	{
		return centroid();
	}
}
