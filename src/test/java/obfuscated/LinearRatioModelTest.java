/*
 * Checks that LinearRatioModel fits a least-squares line and that invert maps a fitted value back
 * to its x.
 */
package obfuscated;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearRatioModelTest {

    @Test
    public void invertUndoesTheLeastSquaresFit() {
        // least-squares line through these points: y = 0.6 x + 0.1
        LinearRatioModel fit = new LinearRatioModel(new double[]{0, 1, 2, 3}, new double[]{0, 1, 1, 2});
        // Slope 3/5 from the centred sums, intercept 1 - 0.6*1.5 = 0.1.
        assertEquals(0.1, fit.evaluate(0), 1e-9);
        assertEquals(1.9, fit.evaluate(3), 1e-9);
        assertEquals(2.5, fit.invert(fit.evaluate(2.5)), 1e-9);
    }
}
