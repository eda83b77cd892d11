package MyShapes;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Holder of the polygon shape, like java.awt.geom.Path2D.
 */
public abstract class MyPolygon2D
{
	/**
	 * A closed polygon (or any outline, see MyShapeTools) with a draw colour; ROI lists hold
	 * these. The outline is a field, not the superclass: a subclass of Path2D.Double cannot be
	 * deserialized outside java.awt.geom.
	 */
	public static class Double implements Drawable, Contourable, PARoi
	{
		private static final long serialVersionUID = 1L;
		Path2D.Double path = new Path2D.Double();
		int drawColor;

		/** The closed polygon through the given points (any java.awt.geom.Point2D, in order). */
		public Double(ArrayList points)
		{
			for (int i = 0; i < points.size(); i++)
			{
				// The list is raw; an element that is not a Point2D throws ClassCastException.
				Point2D p = (Point2D) points.get(i);
				if (i == 0)
					path.moveTo(p.getX(), p.getY());
				else
					path.lineTo(p.getX(), p.getY());
			}
			// An empty list leaves an empty path, because closePath with no moveTo throws
			// IllegalPathStateException.
			if (!points.isEmpty())
				path.closePath();
		}

		public Double(Shape shape)
		{
			// Copies the outline, so later changes to the given shape do not reach this polygon.
			path = new Path2D.Double(shape);
		}

		public void setDrawColor(int argb)
		{
			drawColor = argb;
		}

		public int getDrawColor()
		{
			return drawColor;
		}

		/** Draws the outline in the colour rgb (alpha ignored). */
		public void drawOutline(Graphics2D g, int rgb)
		{
			Color oldColor = g.getColor();
			g.setColor(new Color(rgb));
			g.draw(path);
			g.setColor(oldColor);
		}

		public void draw(Graphics2D g)
		{
			drawOutline(g, drawColor);
		}

		/**
		 * Fills with the draw colour, then draws the outline, so that the pixels the vertices lie
		 * on are painted too.
		 */
		public void drawAndFill(Graphics2D g)
		{
			// Fill comes first and the outline is drawn last; the outline covers the right and
			// bottom edge pixels that fill alone leaves out.
			Color oldColor = g.getColor();
			g.setColor(new Color(drawColor));
			g.fill(path);
			g.setColor(oldColor);
			draw(g);
		}

		/** The vertices as an ImageJ polygon ROI. */
		public Roi getIJRoi()
		{
			FloatPolygon polygon = new FloatPolygon();
			double[] coords = new double[6];
			// Only coords[0..1] are read. This is the end point of MOVETO and LINETO segments,
			// which are the kinds that point lists and Areas of rectangles produce.
			for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next())
				if (it.currentSegment(coords) != PathIterator.SEG_CLOSE)
					polygon.addPoint(coords[0], coords[1]);
			return new PolygonRoi(polygon, Roi.POLYGON);
		}
	}
}
