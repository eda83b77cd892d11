package obfuscated;

import MyShapes.MyLine2D;

/**
 * A segment from (x1, y1) to (x2, y2) whose length is scaled from its first point.
 */
public class ScaledSegment
{
	double x1, y1, x2, y2;

	public ScaledSegment(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * The line from the first point, factor times as long as the segment.
	 */
	public MyLine2D.Double scale(double factor)
	{
		// The second point moves along the segment's direction: (0,0)-(3,4) with factor 2 gives
		// (0,0)-(6,8). Factor 0 collapses the line onto the first point, and a negative factor
		// points it backwards.
		return new MyLine2D.Double(x1, y1, x1 + (x2 - x1) * factor, y1 + (y2 - y1) * factor);
	}
}
