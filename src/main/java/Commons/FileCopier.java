package Commons;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copies and deletes files or whole folders (e.g. the result folder of an image).
 */
public class FileCopier {

    /**
     * Copies a file, or a folder with everything in it. A missing source (an image with no result
     * folder yet) copies nothing.
     */
    public static void copy(File src, File dst) throws IOException {
        // isDirectory is false for missing paths, so exists only has to tell a file from nothing.
        if (src.isDirectory()) {
            FileUtils.copyDirectory(src, dst);
        } else if (src.exists()) {
            FileUtils.copyFile(src, dst);
        }
    }

    /**
     * Deletes a file or a folder with everything in it; false if something could not be deleted.
     */
    public static boolean delete(String path) {
        // deleteQuietly never throws, and a missing path gives false.
        return FileUtils.deleteQuietly(new File(path));
    }
}
