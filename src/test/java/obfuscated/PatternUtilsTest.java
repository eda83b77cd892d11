package obfuscated;

import static org.junit.Assert.assertEquals;

import Commons.MyBufferedImage;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** HandCorrectionTask also rewrites the flipped pattern A and the mirrored pattern B. */
public class PatternUtilsTest {

    /**
     * White in RGB, with no alpha bits.
     */
    private static final int W = 0xFFFFFF;

    @Test
    public void flippedPatternMatchesAndIsRewrittenFlipped() {
        // 1 0 1 / 0 1 0 / 0 0 0 becomes 1 1 1 / 0 0 0 / 0 0 0
        BufferedImage out = correct(new int[]{W, 0, W, 0, W, 0, 0, 0, 0});
        assertEquals("111000000", read(out));
    }

    @Test
    public void mirroredPatternMatchesAndIsRewrittenMirrored() {
        // 0 0 1 / 0 1 0 / 0 0 1 becomes 0 0 1 / 0 0 1 / 0 0 1
        BufferedImage out = correct(new int[]{0, 0, W, 0, W, 0, 0, 0, W});
        assertEquals("001001001", read(out));
    }

    /** Runs the hand correction on a black 5x5 image holding the 3x3 pattern at its centre. */
    private static BufferedImage correct(int[] pattern) {
        BufferedImage img = new MyBufferedImage(5, 5);
        for (int i = 0; i < 9; i++) {
            // Entry i goes to column i % 3 and row i / 3, shifted by 1 so the pattern sits inside
            // a black one-pixel frame.
            img.setRGB(1 + i % 3, 1 + i / 3, pattern[i]);
        }
        return new HandCorrectionTask().applyHandCorrections(img);
    }

    private static String read(BufferedImage img) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            // Only the RGB bits decide white, so any alpha byte returned by getRGB is ignored.
            s.append((img.getRGB(1 + i % 3, 1 + i / 3) & W) == W ? '1' : '0');
        }
        return s.toString();
    }
}
