/*
 * Forwards save and popJ to ImageSaver, which picks the format from the extension.
 */
package Commons;

import java.awt.image.BufferedImage;

/** Same as ImageSaver.save / popJ. */
public class ImageTools {

    public static void save(BufferedImage img, String path) {
        ImageSaver.save(img, path);
    }

    public static void popJ(BufferedImage... imgs) {
        ImageSaver.popJ(imgs);
    }
}
