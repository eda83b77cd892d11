package Commons;

import java.awt.image.BufferedImage;

/** A task that saves img, a BufferedImage passed as Object, to path (the ImageSaver task). */
public class SaveImageTask extends ImageSaver {

    public SaveImageTask(Object img, String path) {
        // The cast throws ClassCastException unless img is a BufferedImage or null.
        super((BufferedImage) img, path);
    }
}
