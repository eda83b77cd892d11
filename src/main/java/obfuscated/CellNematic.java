package obfuscated;

import MyShapes.MyLine2D;

import java.awt.geom.Point2D;

/**
 * A cell's orientation (polarity or stretch nematic) at its centre: (dx, dy) is the axis, as long
 * as the nematic is strong. Built by MySQLDatabseHandler.toArrayListNematic.
 */
public class CellNematic
{
	double x, y;
	public double dx, dy;

	public CellNematic(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * The mean of the given cells: mean centre, and the mean of their nematics, so that the
	 * axes (dx, dy) and (-dx, -dy) count as the same orientation.
	 */
	public CellNematic(CellNematic[] nematics)
	{
		double c1 = 0, c2 = 0;
		for (CellNematic o : nematics)
		{
			x += o.x;
			y += o.y;
			double length = Math.hypot(o.dx, o.dy);
			if (length > 0)
			{
				// Each term is length·cos 2θ or length·sin 2θ, so opposite axes add up instead of
				// cancelling: (1, 0) and (-1, 0) both give c1 1, c2 0. Zero-length entries add
				// nothing but still count in n.
				c1 += (o.dx * o.dx - o.dy * o.dy) / length;
				c2 += 2 * o.dx * o.dy / length;
			}
		}
		// An empty array divides by zero, so the centre and the axis come out NaN.
		int n = nematics.length;
		x /= n;
		y /= n;
		setNematic(c1 / n, c2 / n);
	}

	/**
	 * Sets the axis from the nematic components: angle atan2(c2, c1)/2, length sqrt(c1²+c2²).
	 */
	public void setNematic(double c1, double c2)
	{
		// The angle is halved back and the length is kept: c1 0 and c2 1 give 45 degrees, dx = dy
		// ≈ 0.707.
		double length = Math.hypot(c1, c2), angle = Math.atan2(c2, c1) / 2;
		dx = length * Math.cos(angle);
		dy = length * Math.sin(angle);
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public Point2D.Double getCenter()
	{
		return new Point2D.Double(x, y);
	}

	public void setCenter(Point2D.Double center)
	{
		x = center.x;
		y = center.y;
	}

	/**
	 * The axis as a line centred on the cell (a nematic has no head), multiplier times (dx, dy) long.
	 */
	public MyLine2D.Double toLine(double multiplier)
	{
		double hx = dx * multiplier / 2, hy = dy * multiplier / 2;
		return new MyLine2D.Double(x - hx, y - hy, x + hx, y + hy);
	}
}
