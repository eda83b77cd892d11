/*
 * Passes images to ImageSaver.popJ for display in ImageJ windows.
 */
package Commons;

import java.awt.image.BufferedImage;

/** Same as ImageSaver.popJ. */
public class ImageDisplay {

    public static void popJ(BufferedImage... imgs) {
        ImageSaver.popJ(imgs);
    }
}
