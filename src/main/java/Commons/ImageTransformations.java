package Commons;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Flips and rotations; each returns a new MyBufferedImage. */
public class ImageTransformations {

    public BufferedImage horizontalFlip(BufferedImage img) {
        return flip(img, true, false);
    }

    public BufferedImage verticalFlip(BufferedImage img) {
        return flip(img, false, true);
    }

    public BufferedImage flipHorizontallyAndVertically(BufferedImage img) {
        return flip(img, true, true);
    }

    /**
     * Rotates by angle degrees (clockwise on screen) about the centre, filling with black.
     * interpolation as in ImageJ: 0 none, 1 bilinear, 2 bicubic. enlarge grows the canvas so that
     * the whole rotated image fits (as ImageJ's "enlarge" option); otherwise the size is kept.
     */
    public BufferedImage rotate(BufferedImage img, double angle, int interpolation, boolean enlarge) {
        int w = img.getWidth(), h = img.getHeight();
        double radians = Math.toRadians(angle);
        int nw = w, nh = h;
        if (enlarge) {
            // This is the bounding box of the rotated rectangle. For example, 100x50 at 90° gives
            // 50x100, and at 45° gives 106x106.
            nw = (int) Math.round(Math.abs(w * Math.cos(radians)) + Math.abs(h * Math.sin(radians)));
            nh = (int) Math.round(Math.abs(w * Math.sin(radians)) + Math.abs(h * Math.cos(radians)));
        }
        MyBufferedImage out = new MyBufferedImage(nw, nh);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation == 0 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : interpolation == 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Read in reverse: the image centre is moved to the origin, rotated, then moved to the new
        // canvas centre. A positive angle turns clockwise because y points down.
        g.translate(nw / 2.0, nh / 2.0);
        g.rotate(radians);
        g.translate(-w / 2.0, -h / 2.0);
        g.drawImage(img, 0, 0, null);
        // Canvas areas that are not covered stay 0 (black).
        g.dispose();
        return out;
    }

    private BufferedImage flip(BufferedImage img, boolean horizontal, boolean vertical) {
        int w = img.getWidth(), h = img.getHeight();
        MyBufferedImage out = new MyBufferedImage(w, h);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                out.setRGB(horizontal ? w - 1 - x : x, vertical ? h - 1 - y : y, img.getRGB(x, y));
        return out;
    }
}
