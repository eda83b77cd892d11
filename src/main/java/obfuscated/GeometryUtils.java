/*
 * Plane-geometry helpers in which a line is a Point2D.Double holding slope in x and intercept in
 * y, meaning y = x·slope + intercept. Lines come from point fits, point pairs, perpendiculars or
 * angles, and can be evaluated, intersected, or used to project points and measure distances.
 */
package obfuscated;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class GeometryUtils {

    // least-squares line fit, returns (slope, intercept)
    public static Point2D.Double fitLine(ArrayList<Point> pointsIn, boolean flipYAxis, int yRange) {
        // Flipping copies the points first, so the caller's list is never altered; without
        // flipping the originals are only read.
        ArrayList<Point> points;
        if (flipYAxis) {
            points = new ArrayList<Point>();
            for (int i = 0; i < pointsIn.size(); i++) {
                Point p = pointsIn.get(i);
                points.add(new Point(p));
            }
        } else {
            points = pointsIn;
        }
        double SumX = 0;
        double SumY = 0;
        double SumXSq = 0;
        double SumXY = 0;
        Point2D.Double output = new Point2D.Double();
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (flipYAxis) {
                // The flip maps y to yRange - y, turning image rows that grow downward into upward
                // coordinates.
                p.y = (yRange) - p.y;
            }
            SumX += p.x;
            SumY += p.y;
            SumXSq += (p.x * p.x);
            SumXY += (p.x * p.y);
        }
        // Points (0,1), (1,3), (2,5) give sums 3, 9, 5 and 13, denominator 6, slope 2 and
        // intercept 1. A zero denominator, such as all points sharing one x, returns slope 0 and
        // intercept 0.
        double denominator = (points.size() * SumXSq - SumX * SumX);
        double slope = 0.0;
        if (denominator != 0.0) {
            slope = (points.size() * SumXY - SumX * SumY) / denominator;
        }
        double intercept = 0.0;
        if (denominator != 0.0) {
            intercept = (SumXSq * SumY - SumX * SumXY) / denominator;
        }
        output.x = slope;
        output.y = intercept;
        return output;
    }

    public static Point2D.Double perpendicularThrough(Point2D.Double line, Point p) {
        return perpendicularLine(line, new Point2D.Double(p.x, p.y));
    }

    public static Point2D.Double perpendicularLine(Point2D.Double line, Point2D.Double p) {
        // The perpendicular slope is -1/slope, and its intercept makes it pass through p. Slope 2
        // through (1,1) gives slope -0.5 and intercept 1.5.
        double cpl = -1.0 / line.x;
        double cpp = p.y - cpl * p.x;
        Point2D.Double line2 = new Point2D.Double(cpl, cpp);
        return line2;
    }

    public static Point2D.Double pointAtX(Point2D.Double line, int xi) {
        return linePointAtX(line.x, line.y, xi);
    }

    /**
     * Returns the point (x, cp0·x + cp1) on the line.
     */
    public static Point2D.Double linePointAtX(double cp0, double cp1, int x) {
        Point2D.Double output = new Point2D.Double(x, 0.0);
        output.y = cp0 * x + cp1;
        return output;
    }

    /**
     * Turning the slope into an angle with atan and back with tan recovers it, then the intercept
     * is fitted through p.
     */
    public static Point2D.Double parallelThrough(Point2D.Double line, Point2D.Double p) {
        return lineAtAngleThrough(arcTangentOfPoint(line), p);
    }

    public static Point2D.Double lineAtAngleThrough(double angle, Point2D.Double p) {
        Point2D.Double output = new Point2D.Double();
        output.x = tangent(angle);
        output.y = interceptOf(tangent(angle), p);
        return output;
    }

    public static Point2D.Double lineFromPoints(Point p0, Point p1) {
        return lineFromPointsDouble(new Point2D.Double(p1.x, p1.y), new Point2D.Double(p0.x, p0.y));
    }

    public static Point2D.Double lineFromPoints2D(Point2D p0, Point2D p1) {
        return lineFromPointsDouble(new Point2D.Double(p0.getX(), p0.getY()), new Point2D.Double(p1.getX(), p1.getY()));
    }

    /**
     * Two points with equal x give an infinite or NaN slope.
     */
    public static Point2D.Double lineFromPointsDouble(Point2D.Double p0, Point2D.Double p1) {
        double slope = (p1.y - p0.y) / (p1.x - p0.x);
        double intercept = p1.y - slope * p1.x;
        Point2D.Double output = new Point2D.Double(slope, intercept);
        return output;
    }

    /**
     * Negates x and reflects y about height H.
     */
    public static Point2D.Double mirroredPoint(Point2D.Double p, int H) {
        return new Point2D.Double(-p.x, H - p.y);
    }

    public static Point2D.Double lineThrough(double slope, Point p) {
        return new Point2D.Double(slope, interceptOfPoint(slope, p));
    }

    public static double arcTangent(double x) {
        return Math.atan(x);
    }

    public static double tangent(double x) {
        return Math.tan(x);
    }

    public static double interceptOf(double slope, Point2D.Double p) {
        return p.y - p.x * slope;
    }

    public static double interceptOfPoint(double slope, Point p) {
        return interceptOf(slope, new Point2D.Double(p.x, p.y));
    }

    public static double arcTangentOfPoint(Point2D.Double p) {
        return Math.atan(p.x);
    }

    public static double distanceToLineFromPoints(Point p0, Point p1, Point2D.Double p) {
        Point2D.Double l2 = projectOntoLine(new Point2D.Double(p0.x, p0.y), new Point2D.Double(p1.x, p1.y), p);
        return l2.distance(p);
    }

    public static double distanceToLine(Point2D.Double p0, Point2D.Double p1, Point2D.Double p) {
        Point2D.Double l2 = projectOntoLine(p0, p1, p);
        return l2.distance(p);
    }

    /**
     * Solves o.x·x + o.y = l.x·x + l.y. For o=(1,0) and l=(-1,2), x=1 and y=1; equal slopes divide
     * by zero.
     */
    public static Point2D.Double intersection(Point2D.Double o, Point2D.Double l) {
        Point2D.Double output = new Point2D.Double();
        output.x = (l.y - o.y) / (o.x - l.x);
        output.y = o.x * output.x + o.y;
        return output;
    }

    /**
     * Picks the point closest to the line through p0 and p1. Starting at 32767 means an empty
     * list, or points all at least that far, return (0,0). p0 and p1 must differ, since
     * projectOntoLine then returns null.
     */
    public static Point2D.Double nearestPoint(Point2D.Double p0, Point2D.Double p1, ArrayList<Point> points) {
        Point2D.Double output = new Point2D.Double();
        double dMin = 32767.0;
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            Point2D.Double pD = new Point2D.Double(p.x, p.y);
            Point2D.Double l2 = projectOntoLine(p0, p1, pD);
            double d = l2.distance(pD);
            if (d < dMin) {
                dMin = d;
                output = pD;
            }
        }
        return output;
    }

    /**
     * r is the position of the foot along p0→p1, not clamped, so the projection can lie outside
     * the segment. For p0=(0,0), p1=(2,0), p=(3,5), r=1.5 and the result is (3,0).
     */
    public static Point2D.Double projectOntoLine(Point2D.Double p0, Point2D.Double p1, Point2D.Double p) {
        if (p0.equals(p1)) {
            return null;
        } else {
            double r = ((p.x - p0.x) * (p1.x - p0.x) + (p.y - p0.y) * (p1.y - p0.y))
                    / ((p1.x - p0.x) * (p1.x - p0.x) + (p1.y - p0.y) * (p1.y - p0.y));
            double xL2 = p0.x + r * (p1.x - p0.x);
            double yL2 = p0.y + r * (p1.y - p0.y);
            return new Point2D.Double(xL2, yL2);
        }
    }

    public static void main(String[] args) {

    }

}
