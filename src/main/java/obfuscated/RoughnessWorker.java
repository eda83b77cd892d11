package obfuscated;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Roughness of a contour: 1 - (smooth length / contour length), where the smooth length is the
 * length of the contour's convex hull boundary (for an open contour, without the segment joining
 * its ends). A straight or convex contour gives 0; the more it zigzags, the closer to 1.
 */
class RoughnessWorker {

    /**
     * Returns {contour length, smooth length, roughness}. The points (in any order, e.g.
     * flood-fill order of a 1-px contour) are first ordered by walking from the first one to the
     * nearest unvisited one; a closed contour also counts the segment from its last point back
     * to its first.
     */
    double[] measure(ArrayList<Point> contour, boolean closed) {
        ArrayList<Point> path = order(contour);
        double length = 0;
        for (int i = 1; i < path.size(); i++) {
            length += path.get(i - 1).distance(path.get(i));
        }
        ArrayList<Point> hull = convexHull(path);
        double smooth = 0;
        for (int i = 0; i < hull.size(); i++) {
            smooth += hull.get(i).distance(hull.get((i + 1) % hull.size()));
        }
        if (!path.isEmpty()) {
            // Open (0,0),(1,0),(2,0): length 2, hull perimeter 4, minus the end chord 2, gives
            // smooth 2 and roughness 0.
            double ends = path.get(0).distance(path.get(path.size() - 1));
            if (closed) {
                length += ends;
            } else {
                smooth -= ends;
            }
        }
        // A single point or an empty contour has length 0, so the roughness is NaN.
        return new double[]{length, smooth, 1 - smooth / length};
    }

    private static ArrayList<Point> order(ArrayList<Point> points) {
        ArrayList<Point> left = new ArrayList<Point>(points);
        ArrayList<Point> path = new ArrayList<Point>();
        while (!left.isEmpty()) {
            int nearest = 0;
            if (!path.isEmpty()) {
                Point current = path.get(path.size() - 1);
                for (int i = 1; i < left.size(); i++) {
                    // The walk always starts at contour[0], and ties keep the earlier point. The
                    // cost is O(n²) in points.
                    if (current.distanceSq(left.get(i)) < current.distanceSq(left.get(nearest))) {
                        nearest = i;
                    }
                }
            }
            path.add(left.remove(nearest));
        }
        return path;
    }

    /** Convex hull (monotone chain), counter-clockwise without repeating the first point. */
    private static ArrayList<Point> convexHull(ArrayList<Point> points) {
        ArrayList<Point> sorted = new ArrayList<Point>(points);
        Collections.sort(sorted, new Comparator<Point>() {
            public int compare(Point a, Point b) {
                // Subtracting is safe for pixel coordinates, far from int overflow.
                return a.x != b.x ? a.x - b.x : a.y - b.y;
            }
        });
        ArrayList<Point> hull = new ArrayList<Point>();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (Point p : sorted) {
                // <= 0 also removes collinear points, so the hull keeps only corners.
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(p);
            }
            // The last point of each pass is the first of the next, so it is dropped here to avoid
            // a repeat.
            hull.remove(hull.size() - 1);
            Collections.reverse(sorted);
        }
        return hull;
    }

    private static long cross(Point o, Point a, Point b) {
        // The products are taken as long so that large coordinates cannot overflow int.
        return (long) (a.x - o.x) * (b.y - o.y) - (long) (a.y - o.y) * (b.x - o.x);
    }
}
