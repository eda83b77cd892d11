package obfuscated;

import Commons.CommonUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Maps pixels onto a palette.
 */
class ColorQuantizer {

    /** A copy of img with every pixel replaced by the nearest palette colour (RGB distance). */
    BufferedImage quantize(BufferedImage img, int[] colors) {
        BufferedImage out = CommonUtils.copyImg(img);
        for (int x = 0; x < out.getWidth(); x++) {
            for (int y = 0; y < out.getHeight(); y++) {
                int rgb = out.getRGB(x, y);
                // An empty palette throws here. With strict < a tie keeps the earlier palette
                // colour.
                int best = colors[0];
                int bestDistance = Integer.MAX_VALUE;
                for (int c : colors) {
                    int dr = ((rgb >> 16) & 0xFF) - ((c >> 16) & 0xFF);
                    int dg = ((rgb >> 8) & 0xFF) - ((c >> 8) & 0xFF);
                    int db = (rgb & 0xFF) - (c & 0xFF);
                    // At most 3 * 255 * 255 = 195075, well within int.
                    int distance = dr * dr + dg * dg + db * db;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = c;
                    }
                }
                out.setRGB(x, y, best);
            }
        }
        return out;
    }

    /**
     * A copy of a value map (24-bit pixel values) in colour: [min, max] is spread over the
     * palette (a blue-green-red ramp of 256 colours when colors is null), values outside are
     * clamped, and pixels holding an ignored value become 0.
     */
    BufferedImage quantize(BufferedImage img, int[] colors, ArrayList<Integer> ignored, int max, int min) {
        int[] lut = colors != null ? colors : rampLut();
        BufferedImage out = CommonUtils.copyImg(img);
        for (int x = 0; x < out.getWidth(); x++) {
            for (int y = 0; y < out.getHeight(); y++) {
                // Alpha is dropped, so ignored values and min/max are plain 24-bit numbers.
                int value = img.getRGB(x, y) & 0xFFFFFF;
                if (ignored != null && ignored.contains(value)) {
                    out.setRGB(x, y, 0);
                    continue;
                }
                // With min 0, max 100 and 256 colours, value 50 gives round(127.5) = 128.
                int index = (int) Math.round((value - min) * (lut.length - 1) / (double) (max - min));
                out.setRGB(x, y, lut[Math.max(0, Math.min(lut.length - 1, index))]);
            }
        }
        return out;
    }

    private static int[] rampLut() {
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            double t = i / 255.0;
            // The colour is a hat of half-height 1.5 around 4t = 3, 2, 1. i = 0 gives 0x000080, i
            // = 128 about 0x80FF80, i = 255 gives 0x800000.
            lut[i] = (channel(t, 3) << 16) | (channel(t, 2) << 8) | channel(t, 1);
        }
        return lut;
    }

    private static int channel(double t, int centre) {
        return (int) Math.round(255 * Math.max(0, Math.min(1, 1.5 - Math.abs(4 * t - centre))));
    }
}
