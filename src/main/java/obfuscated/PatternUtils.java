package obfuscated;

import java.util.Arrays;

/**
 * Transforms and comparison of 3x3 patterns stored row-major (index = row * 3 + column).
 */
class PatternUtils {

    /** Upside down: the top row becomes the bottom row. */
    static int[] flipPattern(int[] pattern) {
        // Only entries 0..8 are read; a shorter array throws. Rows [a b c][d e f][g h i] become [g
        // h i][d e f][a b c].
        int[] out = new int[9];
        for (int row = 0; row < 3; row++) {
            System.arraycopy(pattern, row * 3, out, (2 - row) * 3, 3);
        }
        return out;
    }

    /** Left to right: the first column becomes the last column. */
    static int[] mirrorPattern(int[] pattern) {
        int[] out = new int[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row [a b c] becomes [c b a]; the middle column stays in place.
                out[row * 3 + 2 - col] = pattern[row * 3 + col];
            }
        }
        return out;
    }

    /** True when both patterns hold the same values at every position. */
    static boolean patternsMatch(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }
}
