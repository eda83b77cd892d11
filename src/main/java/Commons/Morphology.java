package Commons;

import java.awt.image.BufferedImage;

/**
 * Colour-preserving morphology on "non-zero = foreground" with a 3x3 neighbourhood (pixels outside
 * the image do not count); each call returns a new MyBufferedImage.
 */
public class Morphology {

    /** A pixel becomes 0 when one of its neighbours is 0. */
    public static BufferedImage erode(BufferedImage img) {
        return apply(img, true);
    }

    /** erode, or else dilate: a 0 pixel takes the colour of its first non-zero neighbour. */
    static BufferedImage apply(BufferedImage img, boolean erode) {
        int w = img.getWidth(), h = img.getHeight();
        // The alpha is dropped, because a plain BufferedImage reports black as 0xFF000000, which
        // would count as foreground.
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++)
            px[i] &= 0xFFFFFF;
        // Reads come from px and writes go to out, so a change never spreads further in the same
        // pass.
        int[] out = px.clone();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Erosion only visits non-zero pixels, and dilation only visits zero pixels.
                if ((px[y * w + x] != 0) != erode)
                    continue;
                search:
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++)
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++)
                        if ((px[ny * w + nx] == 0) == erode) {
                            out[y * w + x] = px[ny * w + nx];
                            break search;
                        }
            }
        MyBufferedImage res = new MyBufferedImage(w, h);
        res.setRGB(0, 0, w, h, out, 0, w);
        return res;
    }
}
