package obfuscated;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Arrow outlines for Graphics2D.draw.
 */
class ArrowBuilder {

    /**
     * A line from (x1,y1) to (x2,y2) with a two-stroke head at (x2,y2). The head is a quarter of
     * the arrow long (at least 2 px), times headScale; both call sites pass 1.
     */
    Shape createArrow(int x1, int y1, int x2, int y2, int headScale) {
        // For a zero-length arrow, atan2(0,0) is 0, so both head strokes point left of the point.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // Example: a 20 px arrow gets a 5 px head; a 4 px arrow would get 1 px, raised to 2.
        double head = headScale * Math.max(2.0, Math.hypot(x2 - x1, y2 - y1) / 4.0);
        GeneralPath arrow = new GeneralPath();
        arrow.moveTo(x1, y1);
        arrow.lineTo(x2, y2);
        for (int side = -1; side <= 1; side += 2) {
            // angle + PI points back along the line; plus or minus PI/6 puts the two strokes 30
            // degrees either side of it.
            double a = angle + Math.PI + side * Math.PI / 6;
            arrow.moveTo(x2, y2);
            arrow.lineTo(x2 + head * Math.cos(a), y2 + head * Math.sin(a));
        }
        return arrow;
    }
}
