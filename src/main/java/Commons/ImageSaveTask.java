package Commons;

import java.awt.image.BufferedImage;

/** A task that saves img to path (the ImageSaver task). */
public class ImageSaveTask extends ImageSaver {

    /**
     * Nothing is saved until call() runs, for example on an executor.
     */
    public ImageSaveTask(BufferedImage img, String path) {
        super(img, path);
    }
}
