package obfuscated;

import java.awt.image.BufferedImage;

/**
 * Boundary mask of one channel with its bonds in red.
 */
class ChannelImageMaker {

    private static final int RED = 0xFF0000;

    /** The bonds BondRatioAnalyzer.buildBoundaryMask keeps for the channel painted RED, everything else 0. */
    BufferedImage makeChannelMask(String imagePath, int channel) {
        BufferedImage mask = new BondRatioAnalyzer().buildBoundaryMask(imagePath, channel, 0);
        for (int x = 0; x < mask.getWidth(); x++) {
            for (int y = 0; y < mask.getHeight(); y++) {
                // Every nonzero getRGB value counts, so a pixel of any colour ends as RED, written
                // without an alpha byte.
                if (mask.getRGB(x, y) != 0) {
                    mask.setRGB(x, y, RED);
                }
            }
        }
        return mask;
    }
}
