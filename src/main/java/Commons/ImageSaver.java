package Commons;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

/**
 * Saves images by extension (TIFF lossless through ImageJ, so 24-bit colour ids and 16-bit values
 * survive), saves serialised objects, and shows images in ImageJ. As a task, call() saves the
 * image given to the constructor and returns null.
 */
public class ImageSaver implements Callable<Object> {

    private final BufferedImage img;
    private final String path;

    public ImageSaver(BufferedImage img, String path) {
        this.img = img;
        this.path = path;
    }

    @Override
    public Object call() {
        // save logs its errors, so call never throws for a bad path and always returns null.
        save(img, path);
        return null;
    }

    /**
     * .png, .jpg/.jpeg and .tif/.tiff through ImageJ; another extension through ImageIO when it has
     * a writer; no extension or an unknown one: TIFF at the exact path. Errors are logged.
     */
    public static void save(BufferedImage img, String path) {
        try {
            // Parent folders exist before any writer opens the file.
            File f = withParentFolder(path);
            String name = f.getName();
            // Only the file name is searched for a dot, so a dot in a folder name never becomes
            // the extension.
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
            ij.io.FileSaver fs = new ij.io.FileSaver(toImagePlus(img, name));
            boolean ok;
            if (ext.equals("png")) {
                ok = fs.saveAsPng(path);
            } else if (ext.equals("jpg") || ext.equals("jpeg")) {
                ok = fs.saveAsJpeg(path);
            } else if (!ext.equals("tif") && !ext.equals("tiff") && ImageIO.getImageWritersBySuffix(ext).hasNext()) {
                // This writes an alpha-free TYPE_INT_RGB copy. ImageIO.write returns false when
                // its writer cannot take that type.
                ok = ImageIO.write(ImageLoader.toMyBufferedImage(img), ext, f);
            } else {
                // The file is written at path exactly as given, even with an unknown extension.
                ok = fs.saveAsTiff(path);
            }
            if (!ok) {
                System.err.println("could not save image: " + path);
            }
        } catch (Exception e) {
            System.err.println("could not save image: " + path + " (" + e + ")");
        }
    }

    /** Writes obj with Java serialisation (the format ImageLoader.loadObject reads), overwriting path. */
    public static void saveObject(Object obj, String path) {
        File f = withParentFolder(path);
        // FileOutputStream overwrites, and no GZIP is used. loadObject reads both plain and GZIP
        // files.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(obj);
        } catch (Exception e) {
            System.err.println("could not save object: " + path + " (" + e + ")");
        }
    }

    /** Shows each image in an ImageJ window; does nothing when headless. */
    public static void popJ(BufferedImage... imgs) {
        // The headless check comes first, since opening windows there throws HeadlessException.
        if (GraphicsEnvironment.isHeadless() || imgs == null) {
            return;
        }
        for (int i = 0; i < imgs.length; i++) {
            if (imgs[i] != null) {
                // Titles follow the argument position, so a skipped null still uses up its number.
                toImagePlus(imgs[i], "image " + (i + 1)).show();
            }
        }
    }

    /** Debug text, shown in ImageJ's log window; does nothing when headless. */
    public static void popJ(String text) {
        if (!GraphicsEnvironment.isHeadless()) {
            IJ.log(text);
        }
    }

    /** Shows the two images side by side; the boolean is not used. */
    public static void showComparison(BufferedImage first, BufferedImage second, boolean unusedFlag) {
        popJ(first, second);
    }

    /**
     * An ImageJ image with img's values: 16-bit grey as a ShortProcessor, 48-bit as three 16-bit
     * channels, anything else as RGB.
     */
    static ImagePlus toImagePlus(BufferedImage img, String title) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        if (img instanceof MyBufferedImage && ((MyBufferedImage) img).is48Bits()) {
            ImageStack st = new ImageStack(w, h);
            for (int[] band : ((MyBufferedImage) img).bands) {
                st.addSlice(toShort(w, h, band));
            }
            ImagePlus imp = new ImagePlus(title, st);
            // Three channels, one slice, one frame. Loading this back takes the 48-bit branch of
            // ImageLoader.
            imp.setDimensions(3, 1, 1);
            return imp;
        }
        if (img instanceof MyBufferedImage && ((MyBufferedImage) img).is16Bits()) {
            return new ImagePlus(title, toShort(w, h, px));
        }
        return new ImagePlus(title, new ColorProcessor(w, h, px));
    }

    /** path as a File, after creating its parent folders. */
    static File withParentFolder(String path) {
        File f = new File(path).getAbsoluteFile();
        // getAbsoluteFile gives a bare file name a parent, the working folder.
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        return f;
    }

    private static ImageProcessor toShort(int w, int h, int[] values) {
        short[] shorts = new short[values.length];
        for (int i = 0; i < shorts.length; i++)
            shorts[i] = (short) values[i];
        ShortProcessor sp = new ShortProcessor(w, h, shorts, null);
        // The display range covers the data, so it does not show as black.
        sp.resetMinAndMax();
        return sp;
    }
}
