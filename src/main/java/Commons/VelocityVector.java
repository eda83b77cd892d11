package Commons;

import java.awt.geom.Point2D;

/**
 * A velocity (displacement per time unit) at a position, e.g. of a cell centre.
 */
public class VelocityVector {

    private final Point2D.Double position;
    private final Point2D.Double velocity;

    public VelocityVector(Point2D.Double position, Point2D.Double velocity) {
        // Both points are stored as given, not copied, so later changes by the caller show through
        // the getters.
        this.position = position;
        this.velocity = velocity;
    }

    public Point2D.Double getPosition() {
        return position;
    }

    public Point2D.Double getVelocity() {
        return velocity;
    }
}
