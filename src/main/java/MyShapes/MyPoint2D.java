package MyShapes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Holder of the point shape, like java.awt.geom.Point2D.
 */
public abstract class MyPoint2D
{
	/** A point ROI (for instance a watershed seed) with a draw colour. */
	public static class Double extends java.awt.geom.Point2D.Double implements Drawable, Contourable, PARoi
	{
		private static final long serialVersionUID = 1L;
		int drawColor;

		public Double(double x, double y)
		{
			super(x, y);
		}

		/** The pixel holding the point. */
		public Point getPixel()
		{
			// The cast truncates toward zero, so (2.7, 3.9) gives pixel (2,3), but (-0.5, 1) gives
			// (0,1), not (-1,1).
			return new Point((int) x, (int) y);
		}

		public void setDrawColor(int argb)
		{
			drawColor = argb;
		}

		public int getDrawColor()
		{
			return drawColor;
		}

		/** Paints the pixel holding the point. */
		public void draw(Graphics2D g)
		{
			// The caller's colour is restored after painting.
			Color oldColor = g.getColor();
			g.setColor(new Color(drawColor));
			g.fillRect((int) x, (int) y, 1, 1);
			g.setColor(oldColor);
		}

		public void drawAndFill(Graphics2D g)
		{
			draw(g);
		}
	}
}
