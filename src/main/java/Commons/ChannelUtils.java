package Commons;

import java.awt.image.BufferedImage;

public class ChannelUtils {

    /**
     * The red channel copied into R, G and B: a label image (edges 0xFFFFFF, small label ints)
     * becomes white edges on black. Pixels with full red (e.g. 0xFF0000) become white as well.
     */
    public static BufferedImage dumpRedChannel(BufferedImage img) {
        // Channel 0 is red, as in getChannelIndex.
        return ImageColors.forceWhite(img, 0);
    }
}
