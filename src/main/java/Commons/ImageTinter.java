package Commons;

import java.awt.image.BufferedImage;

public class ImageTinter {

    /**
     * A TYPE_INT_ARGB copy: pixels whose RGB equals params[0] become transparent, the others take
     * rgb | params[last] (the alpha). The middle value of the three-value call is not used.
     */
    public static BufferedImage tint(BufferedImage img, int... params) {
        // The key is masked because map passes alpha-free values. The alpha must sit in the top
        // byte of the last value. With a single value, it is both the key and the alpha.
        return ImageColors.map(img, new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB),
                v -> v == (params[0] & 0xFFFFFF) ? 0 : v | params[params.length - 1]);
    }
}
