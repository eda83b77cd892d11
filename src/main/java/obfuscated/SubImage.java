package obfuscated;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A piece cut out of an image, which remembers where it came from so that it can be pasted back.
 * Pasting replaces the pixels (transparent ones included).
 */
public class SubImage
{
	private BufferedImage image;
	private Rectangle bounds;

	/** Keeps an ARGB copy of the part of img inside r. */
	public void cut(BufferedImage img, Rectangle r)
	{
		// A rectangle partly outside img is clipped to it. One wholly outside leaves bounds empty.
		bounds = r.intersection(new Rectangle(img.getWidth(), img.getHeight()));
		// A BufferedImage cannot have a zero or negative size, so an empty cut still gets a 1x1
		// image and copies nothing into it.
		image = new BufferedImage(Math.max(1, bounds.width), Math.max(1, bounds.height), BufferedImage.TYPE_INT_ARGB);
		if (!bounds.isEmpty())
			image.setRGB(0, 0, bounds.width, bounds.height, img.getRGB(bounds.x, bounds.y, bounds.width, bounds.height, null, 0, bounds.width), 0, bounds.width);
	}

	public BufferedImage getImage()
	{
		return image;
	}

	/** Replaces the piece by an image of the same size. */
	public void setImage(BufferedImage img)
	{
		image = img;
	}

	/** Writes the piece back into img at the place it was cut from. */
	public void pasteInto(BufferedImage img)
	{
		paste(img, bounds);
	}

	/** Writes back only the squares of side pointSize centred on the given Points (image coordinates). */
	public void pasteAtPoints(BufferedImage img, ArrayList points, int pointSize)
	{
		for (Object o : points)
		{
			Point p = (Point) o;
			// Integer halving centres odd sizes exactly: pointSize 5 at (10,10) covers 8 to 12,
			// while an even size 4 covers 8 to 11.
			paste(img, new Rectangle(p.x - pointSize / 2, p.y - pointSize / 2, pointSize, pointSize));
		}
	}

	private void paste(BufferedImage img, Rectangle area)
	{
		// Clipping to bounds keeps x - bounds.x and y - bounds.y inside the stored piece. Clipping
		// to img keeps every write inside the target.
		Rectangle r = area.intersection(bounds).intersection(new Rectangle(img.getWidth(), img.getHeight()));
		for (int x = r.x; x < r.x + r.width; x++)
			for (int y = r.y; y < r.y + r.height; y++)
				img.setRGB(x, y, image.getRGB(x - bounds.x, y - bounds.y));
	}
}
