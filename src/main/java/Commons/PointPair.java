/*
 * Holds two points as an ordered pair whose equality and hash compare first with first and second
 * with second, so pairs can key hash maps and sets.
 */
package Commons;

import java.awt.Point;

/**
 * An ordered pair of points: (a,b) and (b,a) are different pairs.
 */
public class PointPair {

    private final Point first;
    private final Point second;

    public PointPair(Point first, Point second) {
        this.first = first;
        this.second = second;
    }

    public Point getFirst() {
        return first;
    }

    public Point getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PointPair)) {
            return false;
        }
        PointPair p = (PointPair) o;
        return first.equals(p.first) && second.equals(p.second);
    }

    @Override
    public int hashCode() {
        // Weighting the first hash by 31 keeps swapped pairs apart in most cases: for example,
        // point hashes 1 and 2 give 33, while 2 and 1 give 63.
        return first.hashCode() * 31 + second.hashCode();
    }
}
