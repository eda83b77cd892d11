package Commons;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import ij.IJ;
import ij.ImageJ;
import ij.process.ImageProcessor;

/**
 * CommonUtils under another name, plus a few helpers only called through this name.
 */
public class CommonTools extends CommonUtils {

    public CommonTools() {
    }

    public static int getRightShift(int channel) {
        return getChannelShift(channel);
    }

    /** 0xFF for red, green, blue; the whole low 24 bits for 16-bit input. */
    public static int getBitsMask(int channel) {
        // Indexes 0 to 2 get 0xFF. Any other index, including 3 from getChannelIndex, gets
        // 0xFFFFFF.
        return channelMask(channel, 0xFFFFFF);
    }

    public static String getCloneFileName(int cloneNb) {
        return binaryImageName(cloneNb);
    }

    public String getChannelFileName(int channel) {
        return getChannelName(channel);
    }

    /** The image resource name next to c, or null; toRGB gives a MyBufferedImage copy. */
    public static BufferedImage getImageResource(Class c, String name, boolean toRGB) {
        try {
            URL url = c.getResource(name);
            BufferedImage img = url == null ? null : ImageIO.read(url);
            // A missing resource gives null, and copyImg passes null through.
            return toRGB ? copyImg(img) : img;
        } catch (Exception e) {
            return null;
        }
    }

    /** The ImageJ processor of img: a ShortProcessor for 16-bit input, so ImageJ keeps the depth. */
    public static ImageProcessor convert16Bits(BufferedImage img) {
        return ImageSaver.toImagePlus(img, null).getProcessor();
    }

    public static void openIJ() {
        openImageJ();
    }

    /** The program exits when the user closes ImageJ. */
    public static void autoCloseImageJ() {
        ImageJ ij = IJ.getInstance();
        // Does nothing when ImageJ was never opened.
        if (ij != null) ij.exitWhenQuitting(true);
    }
}
