package obfuscated;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * The recorded flood fill of ColorPainter, with the region published as regionX/regionY.
 */
public class ColorMarkerBase extends ColorPainter
{
	/** The pixels of the last region; indices 0 to getRegionSize()-1 are valid. */
	public int[] regionX = xs, regionY = ys;
	/**
	 * keep resets this on every new record, so a cap only applies to the fill of fillRegionUpTo.
	 */
	private int sizeCap = Integer.MAX_VALUE;

	@Override
	void keep(int[] x, int[] y, int n)
	{
		super.keep(x, y, n);
		regionX = x;
		regionY = y;
		sizeCap = Integer.MAX_VALUE;
	}

	/** The pixel count of the last region (capped after fillRegionUpTo). */
	public int getRegionSize()
	{
		return Math.min(count, sizeCap);
	}

	public void markRegion(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void fillRegion(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	public void traceRegion(BufferedImage img, int x, int y, int newColor)
	{
		floodFill(img, x, y, newColor);
	}

	/** Fills a bond: 8-connected. It paints, like every fill. */
	public void selectRegion(BufferedImage img, int x, int y, int newColor)
	{
		floodFillEightConnected(img, x, y, newColor);
	}

	/**
	 * Fills the whole region, so that it is blanked once, but reports its size capped at max:
	 * getRegionSize() gives min(size, max) until the next fill.
	 */
	public void fillRegionUpTo(BufferedImage img, int x, int y, int newColor, int max)
	{
		floodFill(img, x, y, newColor);
		// Set after the fill, because the fill's keep resets it.
		sizeCap = max;
	}

	public void paintFilled(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	public void fillCollectedPoints(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	public void fillRegion(BufferedImage img, int color)
	{
		paintRegion(img, color);
	}

	/** Appends the given Points to the region. */
	public void addPoints(ArrayList points)
	{
		// The record gets new arrays, so arrays read from regionX before are left as they were.
		setPoints(points, true);
	}

	public ArrayList<Point> getRegionPoints()
	{
		return points();
	}

	/** A pixel inside the region. */
	public Point getRegionPoint()
	{
		return getPosition();
	}

	/** The centroid of the region, or null when it is empty. */
	public Point2D.Double getCenterOfGravity()
	{
		return centroid();
	}

	public Point2D.Double getCentroid()
	{
		return centroid();
	}
}
