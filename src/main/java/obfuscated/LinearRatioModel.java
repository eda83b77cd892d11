package obfuscated;

/**
 * Least-squares line y = slope * x + intercept through the points (x[i], y[i]).
 */
class LinearRatioModel {

    double slope;
    double intercept;

    LinearRatioModel(double[] x, double[] y) {
        int n = x.length;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i];
            sy += y[i];
            sxx += x[i] * x[i];
            sxy += x[i] * y[i];
        }
        // Fewer than two distinct x values give NaN or infinite coefficients.
        slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
        // With n = 0 both coefficients are NaN. Points (0,1), (1,3), (2,5) give slope 2 and
        // intercept 1.
        intercept = (sy - slope * sx) / n;
    }

    /** y of the fitted line at x. */
    double evaluate(double x) {
        return slope * x + intercept;
    }

    /** x at which the fitted line reaches y. */
    double invert(double y) {
        // A zero slope gives an infinite result, or NaN when y equals intercept.
        return (y - intercept) / slope;
    }

    @Override
    public String toString() {
        return "y = " + slope + " * x + " + intercept;
    }
}
