package Commons;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

public class ColorTools {

    /** A TYPE_INT_ARGB copy where the listed colours are fully transparent and the rest opaque. */
    public static BufferedImage removeColors(BufferedImage img, int... colors) {
        Set<Integer> removed = new HashSet<Integer>();
        // The alpha byte of each listed colour is dropped, so opaque ARGB and plain RGB values
        // remove the same colour.
        for (int c : colors)
            removed.add(c & 0xFFFFFF);
        return ImageColors.map(img, new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB),
                v -> removed.contains(v) ? 0 : v | 0xFF000000);
    }
}
