/*
 * Holds a 2D point plus a third coordinate, in double or int form, and each subclass overrides
 * equals and hashCode consistently, so equal coordinates give equal hashes and points can serve as
 * set or map keys.
 */
package Commons;

/**
 * A point with a third coordinate (a frame or a time). Both kinds compare by value, so they can be
 * map keys.
 */
public abstract class Point3D {

    public static class Double extends Point3D {

        public double x, y, z;

        public Double(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Double(java.awt.geom.Point2D p, double z) {
            this(p.getX(), p.getY(), z);
        }

        @Override
        public boolean equals(Object o) {
            // A Point3D.Integer is never equal to a Double, even with the same coordinates.
            if (!(o instanceof Double)) {
                return false;
            }
            Double p = (Double) o;
            // Double.compare rather than == makes NaN equal to NaN and 0.0 differ from -0.0, which
            // matches Arrays.hashCode below.
            return java.lang.Double.compare(x, p.x) == 0 && java.lang.Double.compare(y, p.y) == 0
                    && java.lang.Double.compare(z, p.z) == 0;
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(new double[]{x, y, z});
        }
    }

    public static class Integer extends Point3D {

        public int x, y, z;

        public Integer(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Integer(java.awt.Point p, int z) {
            this(p.x, p.y, z);
        }

        /**
         * The (x,y) part.
         */
        public java.awt.Point getPoint() {
            return new java.awt.Point(x, y);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Integer)) {
                return false;
            }
            Integer p = (Integer) o;
            return x == p.x && y == p.y && z == p.z;
        }

        @Override
        public int hashCode() {
            // E.g. (1,2,3) gives (1*31+2)*31+3 = 1026; large coordinates wrap around silently,
            // which still gives a usable hash.
            return (x * 31 + y) * 31 + z;
        }
    }
}
