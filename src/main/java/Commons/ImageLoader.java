package Commons;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

/**
 * Loads images as MyBufferedImage (getRGB without alpha) and serialised objects. TIFF goes through
 * ImageJ (16-bit, 48-bit and stacks), other formats through ImageIO. Missing or unreadable files
 * give null.
 */
public class ImageLoader {

    /** When false a failed load returns null silently; when true it also reports the error. */
    public static boolean loaderCanCancel = true;

    public ImageLoader() {
    }

    public BufferedImage load(String path) {
        try {
            // A folder or a missing path skips straight to the failure message.
            if (path != null && new File(path).isFile()) {
                String lower = path.toLowerCase();
                BufferedImage img = null;
                // .tif and .tiff never go through ImageIO.
                if (!lower.endsWith(".tif") && !lower.endsWith(".tiff")) {
                    BufferedImage io = ImageIO.read(new File(path));
                    // getRGB on an ImageIO 16-bit grey image would reduce it to 8 bits. Such an
                    // image is left null so ImageJ rereads it with its raw values kept.
                    if (io == null || io.getType() != BufferedImage.TYPE_USHORT_GRAY) {
                        img = toMyBufferedImage(io);
                    }
                }
                if (img == null) {
                    // TIFF, 16-bit grey, and what ImageIO cannot read (e.g. a TIFF without extension).
                    img = fromImagePlus(new Opener().openImage(path));
                }
                if (img != null) {
                    return img;
                }
            }
        } catch (Exception e) {
            // loaderCanCancel controls both the stack trace and the message below.
            if (loaderCanCancel) {
                e.printStackTrace();
            }
        }
        if (loaderCanCancel) {
            System.err.println("could not load image: " + path);
        }
        return null;
    }

    /** The file path (in the result folder of originalImagePath) if it exists, else the original image. */
    public BufferedImage loadImage(String originalImagePath, String path) {
        // exists() is also true for a folder. Such a path is passed on, and load then returns null
        // instead of falling back.
        return load(path != null && new File(path).exists() ? path : originalImagePath);
    }

    public BufferedImage loadFromFolder(String originalImagePath, String path) {
        return loadImage(originalImagePath, path);
    }

    /**
     * The image (as 8 bits if it is 16-bit) with the mask's non-black pixels painted over it; the
     * image alone when the mask cannot be loaded.
     */
    public BufferedImage loadImageAndMask(String imagePath, String maskPath) {
        BufferedImage img = load(imagePath);
        BufferedImage mask = maskPath != null && new File(maskPath).exists() ? load(maskPath) : null;
        if (img == null || mask == null) {
            return img;
        }
        // A loaded image is a fresh MyBufferedImage, so it may be painted on.
        BufferedImage out = ((MyBufferedImage) img).get8BitsImage();
        // Only the overlap of the two sizes is painted. Mask pixels equal to 0 leave the image
        // showing through.
        for (int x = 0; x < Math.min(out.getWidth(), mask.getWidth()); x++)
            for (int y = 0; y < Math.min(out.getHeight(), mask.getHeight()); y++)
                if (mask.getRGB(x, y) != 0)
                    out.setRGB(x, y, mask.getRGB(x, y));
        return out;
    }

    /** Reads a Java-serialised object (plain or GZIP-compressed); null if missing or unreadable. */
    public Object loadObject(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            // mark(2) keeps the first two bytes so that reset replays them to the stream actually
            // used. 0x1f 0x8b is the GZIP header.
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            try (ObjectInputStream ois = new ObjectInputStream(gzip ? new GZIPInputStream(in) : in)) {
                return ois.readObject();
            }
        } catch (Exception e) {
            if (loaderCanCancel) {
                System.err.println("could not load object: " + path + " (" + e + ")");
            }
            return null;
        }
    }

    /**
     * Copying through getRGB/setRGB into TYPE_INT_RGB drops alpha and turns palette or grey images
     * into packed RGB.
     */
    static MyBufferedImage toMyBufferedImage(BufferedImage src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth(), h = src.getHeight();
        MyBufferedImage out = new MyBufferedImage(w, h);
        out.setRGB(0, 0, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
        return out;
    }

    /**
     * The current slice of imp: 16-bit grey keeps raw values, three 16-bit channels become a 48-bit
     * image, 8-bit goes through its LUT, 32-bit is scaled to 8 bits. A multi-slice imp stays attached.
     */
    static MyBufferedImage fromImagePlus(ImagePlus imp) {
        if (imp == null) {
            return null;
        }
        int w = imp.getWidth(), h = imp.getHeight();
        ImageProcessor ip = imp.getProcessor();
        MyBufferedImage out = new MyBufferedImage(w, h);
        int[] px = new int[w * h];
        // The raw channels go into bands. Each channel is scaled on its own range into one byte of
        // the view: channel 0 into bits 16-23, 1 into bits 8-15, 2 into bits 0-7.
        if (imp.getBitDepth() == 16 && imp.getNChannels() == 3) {
            ImageStack st = imp.getStack();
            // This is the index of channel 1 at the current slice and frame. The two other
            // channels follow it.
            int first = imp.getStackIndex(1, imp.getSlice(), imp.getFrame());
            out.bands = new int[3][w * h];
            for (int c = 0; c < 3; c++) {
                ImageProcessor channel = st.getProcessor(first + c);
                for (int i = 0; i < px.length; i++)
                    out.bands[c][i] = channel.get(i);
                // Scaling uses the channel's own data range, not its display range.
                channel.resetMinAndMax();
                ImageProcessor eightBits = channel.convertToByte(true);
                for (int i = 0; i < px.length; i++)
                    px[i] |= eightBits.get(i) << (16 - 8 * c);
            }
        } else if (imp.getBitDepth() == 16) {
            out.bits16 = true;
            // A raw value of 0..65535 fits in the low 24 bits that TYPE_INT_RGB keeps.
            for (int i = 0; i < px.length; i++)
                px[i] = ip.get(i);
        } else if (imp.getBitDepth() == 24) {
            // 24-bit ImageJ pixels are already packed RGB.
            px = (int[]) ip.getPixels();
        } else {
            if (imp.getBitDepth() == 32) {
                ip = ip.convertToByte(true);
            }
            ColorModel cm = ip.getColorModel();
            for (int i = 0; i < px.length; i++)
                px[i] = cm == null ? ip.get(i) * 0x010101 : cm.getRGB(ip.get(i));
        }
        out.setRGB(0, 0, w, h, px, 0, w);
        // The ImagePlus is kept so that the other slices stay reachable. A single slice keeps
        // nothing.
        if (imp.getStackSize() > 1) {
            out.stack = imp;
        }
        return out;
    }
}
