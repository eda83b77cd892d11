package MyShapes;

import java.awt.Graphics2D;

/**
 * A shape that paints itself in its own colour.
 */
public interface Drawable
{
	/** Draws the outline (a line is drawn with its stroke). */
	void draw(Graphics2D g);

	/** Fills the shape and draws its outline (a line also gets its arrow head). */
	void drawAndFill(Graphics2D g);
}
