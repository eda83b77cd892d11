package Commons;

import java.awt.image.BufferedImage;

/** Same morphology as Morphology, as instance methods. */
public class MorphologyTools {

    /**
     * A zero pixel touching foreground takes its first non-zero neighbour's colour.
     */
    public BufferedImage dilate(BufferedImage img) {
        return Morphology.apply(img, false);
    }

    public BufferedImage erode(BufferedImage img) {
        return Morphology.apply(img, true);
    }
}
