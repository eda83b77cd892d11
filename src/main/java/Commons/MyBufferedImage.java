package Commons;

import ij.ImagePlus;

import java.awt.image.BufferedImage;

/**
 * An RGB image whose getRGB answers without the alpha byte, so that pixels compare directly with
 * 24-bit values such as 0xFFFFFF and 0. A 16-bit grey image keeps its raw value (0..65535) in the
 * int pixel; a 48-bit image (three 16-bit channels) keeps the raw channels in bands and an 8-bit
 * RGB view in the pixels. An image loaded from a multi-slice file keeps its ImagePlus.
 */
public class MyBufferedImage extends BufferedImage {

    /** The ImageJ image of a multi-slice file, or null. */
    ImagePlus stack;
    boolean bits16;
    /** Raw 16-bit R, G and B of a 48-bit image (index y*width+x), or null. */
    int[][] bands;

    public MyBufferedImage(int width, int height, int imageType) {
        super(width, height, imageType);
    }

    public MyBufferedImage(int width, int height) {
        this(width, height, TYPE_INT_RGB);
    }

    @Override
    public int getRGB(int x, int y) {
        // TYPE_INT_RGB reports alpha 0xFF. Masking it makes black compare equal to 0.
        return super.getRGB(x, y) & 0x00FFFFFF;
    }

    @Override
    public int[] getRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {
        rgbArray = super.getRGB(startX, startY, w, h, rgbArray, offset, scansize);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rgbArray[offset + y * scansize + x] &= 0x00FFFFFF;
        return rgbArray;
    }

    /** band 1, 2 or 3: the raw 16-bit R, G or B value of a 48-bit image. */
    public int getRGB(int x, int y, int band) {
        // band is 1-based. Without bands this throws NullPointerException.
        return bands[band - 1][y * getWidth() + x];
    }

    public boolean is16Bits() {
        return bits16;
    }

    public boolean is48Bits() {
        return bands != null;
    }

    public ImagePlus getStack() {
        return stack;
    }

    /** True when the attached ImagePlus has more than one slice or frame besides its channels. */
    public boolean isStack() {
        // For example, a 48-bit file with one slice has a stack size of 3, equal to its channels,
        // so it is not a stack.
        return stack != null && stack.getStackSize() > stack.getNChannels();
    }

    /**
     * A 16-bit image as 8-bit grey (R=G=B), scaled from its min..max to 0..255; other images are
     * returned as they are.
     */
    public BufferedImage get8BitsImage() {
        if (!bits16)
            return this;
        int w = getWidth(), h = getHeight();
        int[] px = getRGB(0, 0, w, h, null, 0, w);
        int min = 0xFFFF, max = 0;
        for (int v : px) {
            min = Math.min(min, v & 0xFFFF);
            max = Math.max(max, v & 0xFFFF);
        }
        // A constant image gets a scale of 0 and turns black, with no division by zero. For
        // example, with min 1000 and max 3000, the value 2000 gives round(127.5) = 128, which is
        // 0x808080.
        double scale = max > min ? 255.0 / (max - min) : 0;
        for (int i = 0; i < px.length; i++)
            px[i] = (int) Math.round(((px[i] & 0xFFFF) - min) * scale) * 0x010101;
        MyBufferedImage out = new MyBufferedImage(w, h);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }
}
