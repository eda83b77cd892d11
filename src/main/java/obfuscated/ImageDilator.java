package obfuscated;

import Commons.CommonUtils;
import Commons.ImageLoader;

import java.awt.image.BufferedImage;
import java.util.HashSet;

/**
 * Grows regions of a mask by whole cells of the folder's segmentation.
 */
class ImageDilator {

    private static final int WHITE = 0xFFFFFF;

    /**
     * Regions are the pixels of img that are neither 0 nor white; they keep their value. Each of
     * the given steps marks with 2 every cell of folder/handCorrection.tif that lies within 2 px
     * (across its 1-px membrane) of a region or of the band so far. Everything else, membranes
     * included, is 0, so each cell of the band stays a separate region. CloneTools
     * relies on this: a band pixel must lie inside a neighbouring cell for its "find next row"
     * test (band value 2 on a cell that is 255 in the corrected image) to ever hold.
     */
    BufferedImage dilate(String folder, BufferedImage img, int steps) {
        BufferedImage cells = new ImageLoader().load(folder + "/handCorrection.tif");
        int w = img.getWidth();
        int h = img.getHeight();
        ColorPainter painter = new ColorPainter();
        int next = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Gives each black cell its own label 1, 2, ..., in column-major scan order.
                if (cells.getRGB(x, y) == 0) {
                    painter.floodFill(cells, x, y, ++next);
                }
            }
        }
        BufferedImage out = CommonUtils.copyImg(img);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int v = img.getRGB(x, y) & WHITE;
                // White becomes 0 and alpha is dropped, so only region pixels are non-zero.
                out.setRGB(x, y, v == WHITE ? 0 : v);
            }
        }
        for (int step = 0; step < steps; step++) {
            // Labels are gathered over the whole image before any painting, so one step grows by
            // one ring of cells instead of cascading.
            HashSet<Integer> reached = new HashSet<Integer>();
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (out.getRGB(x, y) == 0) {
                        continue;
                    }
                    // A 5x5 window clipped to the image. Its 2-px reach crosses a 1-px membrane
                    // into the next cell.
                    for (int nx = Math.max(0, x - 2); nx <= Math.min(w - 1, x + 2); nx++) {
                        for (int ny = Math.max(0, y - 2); ny <= Math.min(h - 1, y + 2); ny++) {
                            // Membrane (white) pixels never join, so band cells stay separated by
                            // 0.
                            if (out.getRGB(nx, ny) == 0 && cells.getRGB(nx, ny) != WHITE) {
                                reached.add(cells.getRGB(nx, ny));
                            }
                        }
                    }
                }
            }
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (out.getRGB(x, y) == 0 && reached.contains(cells.getRGB(x, y))) {
                        // Band pixels are non-zero, so later steps grow from them as well.
                        out.setRGB(x, y, 2);
                    }
                }
            }
        }
        return out;
    }
}
