package MyShapes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a coloured image into shapes and paints shapes back, each in its exact colour and without
 * antialiasing, because callers read the painted colours back.
 */
public class MyShapeTools
{
	/**
	 * One shape per colour of img, covering exactly the pixels of that colour (holes and separate
	 * parts included), with that colour as draw colour. Pixels of value 0 and of the ignored
	 * colours (compared without alpha; null ignores none) are left out.
	 */
	public ArrayList findFilledShapes(BufferedImage img, int[] ignoredColors)
	{
		// LinkedHashMap keeps colours in first-seen order, row by row from the top left, so the
		// returned list order follows the image.
		LinkedHashMap<Integer, Path2D.Double> runs = new LinkedHashMap<Integer, Path2D.Double>();
		for (int y = 0; y < img.getHeight(); y++)
		{
			int x = 0;
			while (x < img.getWidth())
			{
				// The first pixel always matches its own colour, so x advances at least 1 per run
				// and the loop ends.
				int color = img.getRGB(x, y);
				int start = x;
				while (x < img.getWidth() && img.getRGB(x, y) == color)
					x++;
				// The full ARGB is compared with 0: getRGB on an opaque image returns black as
				// 0xFF000000, so only a fully transparent black pixel is skipped here.
				if (color == 0 || isIgnored(color, ignoredColors))
					continue;
				Path2D.Double path = runs.get(color);
				if (path == null)
					runs.put(color, path = new Path2D.Double());
				// One 1-px-high rectangle per run. Example: a run of x 3..7 on row 2 gives
				// Rectangle(3, 2, 5, 1).
				path.append(new Rectangle(start, y, x - start, 1), false);
			}
		}
		ArrayList shapes = new ArrayList();
		for (Map.Entry<Integer, Path2D.Double> e : runs.entrySet())
		{
			// Area merges the touching rectangles into one exact outline, with holes and separate
			// parts.
			MyPolygon2D.Double shape = new MyPolygon2D.Double(new Area(e.getValue()));
			shape.setDrawColor(e.getKey());
			shapes.add(shape);
		}
		return shapes;
	}

	/** The same shapes as findFilledShapes; drawOutlines strokes their borders. */
	public ArrayList findOutlineShapes(BufferedImage img, int[] ignoredColors)
	{
		return findFilledShapes(img, ignoredColors);
	}

	public void fillShapes(ArrayList shapes, Graphics2D g)
	{
		paint(shapes, g, true);
	}

	public void drawOutlines(ArrayList shapes, Graphics2D g)
	{
		paint(shapes, g, false);
	}

	/** Fills and outlines every Drawable of the list (e.g. a ROI list) in its draw colour. */
	public void drawShapes(ArrayList shapes, Graphics2D g)
	{
		// Antialiasing is off so every painted pixel holds exactly a draw colour; blended edge
		// pixels would read back as colours of no shape.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		for (Object o : shapes)
			if (o instanceof Drawable)
				((Drawable) o).drawAndFill(g);
	}

	private void paint(ArrayList shapes, Graphics2D g, boolean fill)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		for (Object o : shapes)
		{
			// Every element must be a MyPolygon2D.Double, or ClassCastException is thrown.
			// drawShapes, by contrast, skips elements that are not Drawable.
			MyPolygon2D.Double shape = (MyPolygon2D.Double) o;
			g.setColor(new Color(shape.getDrawColor()));
			if (fill)
				g.fill(shape.path);
			else
				g.draw(shape.path);
		}
	}

	private static boolean isIgnored(int color, int[] ignoredColors)
	{
		if (ignoredColors != null)
			for (int ignored : ignoredColors)
				if ((ignored & 0xFFFFFF) == (color & 0xFFFFFF))
					return true;
		return false;
	}
}
