package MyShapes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Holder of the line shape, like java.awt.geom.Line2D.
 */
public abstract class MyLine2D
{
	/**
	 * A line with a stroke width and a colour, drawn with round ends (a zero-length line paints a
	 * dot), optionally with an arrow head at its second point.
	 */
	public static class Double extends java.awt.geom.Line2D.Double implements Drawable, Contourable, PARoi
	{
		private static final long serialVersionUID = 1L;
		float strokeSize = 1f;
		int drawColor;
		boolean isArrow;
		int arrowHeadType;
		double arrowHeadWidth = 4, arrowHeadHeight = 6;

		public Double(double x1, double y1, double x2, double y2)
		{
			super(x1, y1, x2, y2);
		}

		/** p1 is the tail, p2 the head. */
		public Double(Point2D p1, Point2D p2)
		{
			super(p1, p2);
		}

		public void setStrokeSize(float size)
		{
			strokeSize = size;
		}

		public void setDrawColor(int argb)
		{
			drawColor = argb;
		}

		public int getDrawColor()
		{
			return drawColor;
		}

		public void setIsArrow(boolean arrow)
		{
			isArrow = arrow;
		}

		/** 0 (the only type used) fills the head; any other type only outlines it. */
		public void setArrowHeadType(int type)
		{
			arrowHeadType = type;
		}

		public void setArrowHeadWidth(double width)
		{
			arrowHeadWidth = width;
		}

		public void setArrowHeadHeight(double height)
		{
			arrowHeadHeight = height;
		}

		/** The colour is used without its alpha byte, so 0xFFFFFF draws opaque white. */
		public void draw(Graphics2D g)
		{
			// The caller's colour and stroke are saved here and restored at the end, so shapes
			// painted after this one on the same Graphics2D are not drawn in this line's colour or
			// width.
			Color oldColor = g.getColor();
			Stroke oldStroke = g.getStroke();
			// new Color(int) drops the alpha byte, so a colour stored with alpha 0 still paints
			// opaque.
			g.setColor(new Color(drawColor));
			g.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(this);
			double len = getP1().distance(getP2());
			// The len > 0 test guards the division below; a zero-length line gets its round dot
			// but no head.
			if (isArrow && len > 0)
			{
				// head: a triangle with its tip on p2, arrowHeadHeight long and arrowHeadWidth wide
				double ux = (x2 - x1) / len, uy = (y2 - y1) / len;
				// Example: a line from (0,0) to (10,0) with height 6 and width 4 gives u = (1,0),
				// a base at (4,0), n = (0,2), and corners (4,2) and (4,-2).
				double bx = x2 - ux * arrowHeadHeight, by = y2 - uy * arrowHeadHeight;
				double nx = -uy * arrowHeadWidth / 2, ny = ux * arrowHeadWidth / 2;
				Path2D.Double head = new Path2D.Double();
				head.moveTo(x2, y2);
				head.lineTo(bx + nx, by + ny);
				head.lineTo(bx - nx, by - ny);
				head.closePath();
				// The head is outlined for every type, so a filled head also has the line's stroke
				// width and round joins.
				if (arrowHeadType == 0)
					g.fill(head);
				g.draw(head);
			}
			g.setColor(oldColor);
			g.setStroke(oldStroke);
		}

		/** A line has no inside: this is draw, arrow head included. */
		public void drawAndFill(Graphics2D g)
		{
			draw(g);
		}
	}
}
