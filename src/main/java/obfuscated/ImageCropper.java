/*
 * Finds a marker pixel in a mask image and uses it to place or cut another image, and also centres
 * images on a fixed-size canvas. findFirstWhitePixel feeds the overlay and both white-based crops,
 * while cropFromNonBlackPixel runs its own scan with a different test.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.MyBufferedImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

public class ImageCropper extends GenericFunctionTools {

    public BufferedImage overlayAtWhitePixel(BufferedImage bi, BufferedImage img) {
        Point pt = findFirstWhitePixel(bi);
        int width = bi.getWidth();
        int height = bi.getHeight();
        // The canvas has bi's size and starts black; any part of img beyond it is clipped.
        BufferedImage newImg = new MyBufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = newImg.createGraphics();
        g2.drawImage(img, pt.x, pt.y, null);
        g2.dispose();
        return newImg;
    }

    /**
     * Scans row by row, left to right, and stops at the first pixel whose RGB is 0xFFFFFF, alpha
     * ignored. With no such pixel it returns (0,0), the same as a white pixel at the origin.
     */
    public Point findFirstWhitePixel(BufferedImage bi) {
        int top = 0, left = 0;
        int width = bi.getWidth();
        int height = bi.getHeight();
        int white = 0xFFFFFF;
        for (int i = 0; i < height; i++) {// parse down at first (find top)
            boolean whiteFound = false;
            for (int j = 0; j < width; j++) {// parse right
                if ((bi.getRGB(j, i) & 0xFFFFFF) == white) {
                    whiteFound = true;
                    top = i;
                    left = j;
                    break;
                }
            }
            if (whiteFound) {
                break;
            }
        }
        return new Point(left, top);
    }

    public BufferedImage cropAtWhitePixel(BufferedImage canvas, BufferedImage bi, int widthCrop, int heightCrop) {
        Point pt = findFirstWhitePixel(bi);
        // The point comes from bi but the cut is made in canvas; getSubimage throws
        // RasterFormatException when the region runs past the canvas.
        return CommonUtils.copyImg(canvas.getSubimage(pt.x, pt.y, widthCrop, heightCrop));
    }

    public BufferedImage cropFromWhitePixel(BufferedImage bi, int widthCrop, int heightCrop) {
        Point pt = findFirstWhitePixel(bi);
        return CommonUtils.copyImg(bi.getSubimage(pt.x, pt.y, widthCrop, heightCrop));
    }

    public BufferedImage cropFromNonBlackPixel(BufferedImage bi, int widthCrop, int heightCrop) {
        int top = 0, left = 0;
        int width = bi.getWidth();
        int height = bi.getHeight();
        // The input comes back unchanged only when both crop sizes cover it; if just one does,
        // getSubimage can still throw.
        if (widthCrop >= width && heightCrop >= height) {
            return bi;
        }
        for (int i = 0; i < height; i++) {// parse down at first (find top)
            boolean notBlackFound = false;
            for (int j = 0; j < width; j++) {// parse right
                // This test uses the full ARGB value, alpha included.
                if (bi.getRGB(j, i) != 0) {
                    notBlackFound = true;
                    top = i;
                    left = j;
                    break;
                }
            }
            if (notBlackFound) {
                break;
            }
        }
        return CommonUtils.copyImg(bi.getSubimage(left, top, widthCrop, heightCrop));
    }

    public BufferedImage centerOnCanvas(BufferedImage bi, int widthCanvas, int heightCanvas, int backGroundColor) {
        if (bi == null) {
            return null;
        }
        BufferedImage bimg = new MyBufferedImage(widthCanvas, heightCanvas, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bimg.createGraphics();
        int width = bi.getWidth(null);
        int height = bi.getHeight(null);
        // Only the low 24 bits decide, so a colour whose RGB is 0 skips the fill whatever its
        // alpha.
        if ((backGroundColor & 0x00FFFFFF) != 0) {// the new canvas is already black
            g2.setColor(new Color(backGroundColor));
            g2.drawRect(0, 0, widthCanvas, heightCanvas);
            g2.fillRect(0, 0, widthCanvas, heightCanvas);
        }
        // The offsets split the spare space evenly, e.g. (100-60)/2 = 20; a larger image gets
        // negative offsets and is cropped on both sides.
        g2.drawImage(bi, (bimg.getWidth() - width) / 2, (bimg.getHeight() - height) / 2, null);
        g2.dispose();
        return bimg;
    }

    public static void main(String[] args) {
    }
}
