package obfuscated;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The recorded flood fill of ColorPainter, plus contour and bond helpers: thin contour lines
 * collected and put in order, the 8-neighbourhood and its offsets, the bond pixels around a cell,
 * and the values another image holds under the last region.
 */
public class ContourTracer extends ColorPainter
{
	/**
	 * The number of pixels in the current region. It is the same count that getCentroids and
	 * largestOverlap loop over in xs and ys.
	 */
	public int getPixelCount()
	{
		return count;
	}

	/** The pixels of the last fill (or of setTrackedIds), as a new list. */
	public ArrayList<Point> getPoints()
	{
		return points();
	}

	/**
	 * Returns the same list as getPoints.
	 */
	public ArrayList<Point> getCollectedPixels()
	{
		return points();
	}

	/** Fill along a contour line: 8-connected; the pixels are recorded in walking order. */
	public void collectConnectedPixels(BufferedImage img, int x, int y, int newColor)
	{
		floodFillEightConnected(img, x, y, newColor);
	}

	/** Fill with connectivity 8, or 4 for any other value. */
	public void collectRegionWithConnectivity(BufferedImage img, int x, int y, int newColor, int connectivity)
	{
		flood(img, x, y, newColor, connectivity == 8 ? 8 : 4, true);
	}

	public void drawCollectedPixels(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	/**
	 * getNeighbourColors and getSurroundingColors make the same call. Entry k of the result
	 * belongs to the offset getNeighborOffset(k).
	 */
	public int[] getNeighborValues(BufferedImage img, int x, int y, boolean eight)
	{
		return neighbours(img, x, y, eight);
	}

	public int[] getNeighbourColors(BufferedImage img, int x, int y, boolean eight)
	{
		return neighbours(img, x, y, eight);
	}

	public int[] getSurroundingColors(BufferedImage img, int x, int y, boolean eight)
	{
		return neighbours(img, x, y, eight);
	}

	/** The (dx,dy) offset of neighbour index, in the order of getNeighborValues. */
	public Point getNeighborOffset(int index)
	{
		// orderPixels reads indexes 0 to 7. An index outside DX throws
		// ArrayIndexOutOfBoundsException.
		return new Point(DX[index], DY[index]);
	}

	/**
	 * Orders the pixels of a thin contour by walking along it from one of its ends (from the
	 * first pixel when it is closed), through the blank scratch image. The walk stops where the
	 * line branches or is broken, so the result may hold fewer pixels.
	 */
	public ArrayList<Point> orderPixels(BufferedImage scratch, ArrayList points)
	{
		ArrayList<Point> ordered = new ArrayList<Point>();
		// An empty input returns an empty list and leaves scratch untouched.
		if (points.isEmpty())
			return ordered;
		// Marks every contour pixel white so that isSet finds them. scratch must be blank
		// beforehand, or stray pixels join the walk.
		for (Object o : points)
			scratch.setRGB(((Point) o).x, ((Point) o).y, 0xFFFFFF);
		// The first pixel is the fallback start, kept when no pixel has exactly one marked
		// neighbour (a closed loop).
		Point c = (Point) points.get(0);
		for (Object o : points)
		{
			Point p = (Point) o;
			int n = 0;
			for (int k = 0; k < 8; k++)
				if (isSet(scratch, p.x + DX[k], p.y + DY[k]))
					n++;
			// An end of the line has exactly one marked neighbour. The first end found starts the
			// walk.
			if (n == 1)
			{
				c = p;
				break;
			}
		}
		while (c != null)
		{
			ordered.add(c);
			// Clearing the visited pixel keeps the walk from stepping back onto it.
			scratch.setRGB(c.x, c.y, 0);
			Point next = null;
			// Takes the first marked neighbour in DX/DY order. At a branch the other arms stay
			// unvisited.
			for (int k = 0; k < 8 && next == null; k++)
				if (isSet(scratch, c.x + DX[k], c.y + DY[k]))
					next = new Point(c.x + DX[k], c.y + DY[k]);
			c = next;
		}
		// Clears every mark, including pixels the walk never reached, so scratch is blank again
		// for the next call.
		for (Object o : points)
			scratch.setRGB(((Point) o).x, ((Point) o).y, 0);
		return ordered;
	}

	/** The distinct values of ids (other than 0 and 0xFFFFFF) under the last region. */
	public ArrayList<Integer> collectIds(BufferedImage ids)
	{
		return colorsUnder(ids, false);
	}

	/** Fills the cell at (x,y) with newColor and records its pixels. */
	public void traceBoundary(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	/**
	 * Fills the cell at (x,y) of seg with mark and returns the bond pixels around it: the pixels
	 * 8-adjacent to the cell that are not 0 in the bond image bd.
	 */
	public ArrayList<Point> traceBoundary(BufferedImage seg, BufferedImage bd, int x, int y, int mark)
	{
		floodFill(seg, x, y, mark);
		return adjacentPixels(bd, 0, false);
	}

	/** Makes the given Points the current region. */
	public void setTrackedIds(ArrayList points)
	{
		setPoints(points, false);
	}

	/**
	 * The bounds and centroid of the current region, times scale: [0] the smallest x and y, [1]
	 * the largest x and y, [2] the centroid. Null entries when the region is empty.
	 */
	public Point2D.Double[] getCentroids(double scale)
	{
		Point2D.Double[] r = new Point2D.Double[3];
		Point2D.Double c = centroid();
		// The early return is needed because the scaling loop below would throw on the null
		// entries.
		if (c == null)
			return r;
		// Both corners start at the first pixel and the loop widens them.
		r[0] = new Point2D.Double(xs[0], ys[0]);
		r[1] = new Point2D.Double(xs[0], ys[0]);
		for (int i = 1; i < count; i++)
		{
			r[0].setLocation(Math.min(r[0].x, xs[i]), Math.min(r[0].y, ys[i]));
			r[1].setLocation(Math.max(r[1].x, xs[i]), Math.max(r[1].y, ys[i]));
		}
		r[2] = c;
		// The corners and the centroid are all scaled. Bounds (2,3)-(10,7) at scale 0.5 give
		// (1,1.5)-(5,3.5).
		for (Point2D.Double p : r)
			p.setLocation(p.x * scale, p.y * scale);
		return r;
	}

	/**
	 * Fills the region at (x,y) of a with newColor (it stays painted) and returns the value of b
	 * found on most of its pixels (any value, 0 and white included).
	 */
	public int largestOverlap(BufferedImage a, BufferedImage b, int x, int y, int newColor)
	{
		floodFill(a, x, y, newColor);
		HashMap<Integer, Integer> n = new HashMap<Integer, Integer>();
		// With strict > on ties, the value that first reached the top count wins. Values 5,7,7,5
		// give 7. An empty region gives 0.
		int best = 0, bestN = 0;
		for (int i = 0; i < count; i++)
		{
			int v = b.getRGB(xs[i], ys[i]);
			Integer k = n.get(v);
			n.put(v, k = (k == null ? 1 : k + 1));
			if (k > bestN)
			{
				best = v;
				bestN = k;
			}
		}
		return best;
	}

	/**
	 * Fills the region at (x,y) of a with newColor and returns the values of b under it and
	 * 8-adjacent to it (DivisionTracker gives a cell and a bond image: the bonds around the cell).
	 */
	public ArrayList<Integer> coveredColors(BufferedImage a, BufferedImage b, int x, int y, int newColor)
	{
		floodFill(a, x, y, newColor);
		return colorsUnder(b, true);
	}
}
