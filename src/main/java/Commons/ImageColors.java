package Commons;

import java.awt.image.BufferedImage;
import java.util.function.IntUnaryOperator;

/** Channel operations; each returns a new MyBufferedImage (getRGB without alpha). */
public class ImageColors {

    public static BufferedImage negative(BufferedImage img) {
        // XOR with 0xFFFFFF inverts each 8-bit channel. For example, 0x102030 becomes 0xEFDFCF.
        return map(img, v -> v ^ 0xFFFFFF);
    }

    /** The mean of R, G and B copied into the three channels. */
    public static BufferedImage RGB2Grey(BufferedImage img) {
        // The integer division truncates, so (10+20+31)/3 = 20. Multiplying by 0x010101 copies one
        // byte into R, G and B, and 255 gives 0xFFFFFF without carrying.
        return map(img, v -> (((v >> 16) & 0xFF) + ((v >> 8) & 0xFF) + (v & 0xFF)) / 3 * 0x010101);
    }

    public static BufferedImage RGB2R(BufferedImage img) {
        return RGB2R_G_B(img, true, false, false);
    }

    public static BufferedImage RGB2G(BufferedImage img) {
        return RGB2R_G_B(img, false, true, false);
    }

    public static BufferedImage RGB2B(BufferedImage img) {
        return RGB2R_G_B(img, false, false, true);
    }

    /** Swaps R and B. */
    public static BufferedImage RGB2BGR(BufferedImage img) {
        return map(img, v -> (v & 0xFF) << 16 | (v & 0xFF00) | (v >> 16) & 0xFF);
    }

    /** Swaps G and B. */
    public static BufferedImage RGB2RBG(BufferedImage img) {
        return map(img, v -> (v & 0xFF0000) | (v & 0xFF) << 8 | (v >> 8) & 0xFF);
    }

    /** channel 0, 1 or 2 (R, G or B) copied into the three channels. */
    public static BufferedImage forceWhite(BufferedImage img, int channel) {
        return forceWhite(img, channel == 0, channel == 1, channel == 2);
    }

    /**
     * The selected channels, where a single selected channel is shown white (grey levels): it is
     * copied into the three channels. With every channel selected the image itself is returned.
     */
    public static BufferedImage forceWhite(BufferedImage img, boolean r, boolean g, boolean b) {
        if (r && g && b) return img;
        // With no channel selected, or with two, there is no single grey source, so the unselected
        // channels are zeroed instead. No channel selected gives black.
        if ((r ? 1 : 0) + (g ? 1 : 0) + (b ? 1 : 0) != 1) return RGB2R_G_B(img, r, g, b);
        int shift = r ? 16 : g ? 8 : 0;
        return map(img, v -> ((v >> shift) & 0xFF) * 0x010101);
    }

    /** Grey from the brightest channel, e.g. a single-channel image made white. */
    public static BufferedImage makeWhite(BufferedImage img) {
        return map(img, v -> Math.max((v >> 16) & 0xFF, Math.max((v >> 8) & 0xFF, v & 0xFF)) * 0x010101);
    }

    /** Zeroes the channels whose flag is false. */
    public static BufferedImage RGB2R_G_B(BufferedImage img, boolean r, boolean g, boolean b) {
        int keep = (r ? 0xFF0000 : 0) | (g ? 0xFF00 : 0) | (b ? 0xFF : 0);
        return map(img, v -> v & keep);
    }

    static BufferedImage map(BufferedImage img, IntUnaryOperator f) {
        return map(img, new MyBufferedImage(img.getWidth(), img.getHeight()), f);
    }

    /** Writes f of each alpha-free pixel of img into out and returns out. */
    static BufferedImage map(BufferedImage img, BufferedImage out, IntUnaryOperator f) {
        int w = img.getWidth(), h = img.getHeight();
        // Alpha is masked here as well, because a plain BufferedImage reports 0xFF in the top byte
        // and f must see 24-bit values.
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++)
            px[i] = f.applyAsInt(px[i] & 0xFFFFFF);
        // For an ARGB out, as in ImageTinter, the top byte of f's result becomes the alpha.
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }
}
