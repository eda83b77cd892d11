package obfuscated;

import Commons.CommonTools;
import Commons.CommonUtils;
import Commons.ImageLoader;

import java.awt.image.BufferedImage;

/**
 * Splits a segmentation (white 1-px membranes) of an image's folder into a cell image and a
 * labelled image.
 */
class CellImageSplitter {

    private static final int WHITE = 0xFFFFFF;
    /**
     * UNLABELLED marks pixels still waiting for a label. It differs from white, 0, and the labels
     * 1, 2, 3... as long as there are fewer than 0xFFFFFE regions.
     */
    private static final int UNLABELLED = 0xFFFFFE;
    /**
     * The four edge neighbours come first, then the diagonals. In getCloneImages the last matching
     * neighbour sets a contour's id, so this order decides ties.
     */
    private static final int[][] NEIGHBOURS = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}, {1, -1}, {-1, 1}, {1, 1}, {-1, -1}};

    /**
     * Reads CommonUtils.getChannelName(channel) in the image's folder (the reference image
     * BondRatioAnalyzer reads for the same channel). [0]: 255 on every cell pixel, 0 on the
     * membranes. [1]: each cell filled by the marker with its own label 1, 2, 3..., membranes
     * white.
     */
    BufferedImage[] split(String imagePath, ColorPainter marker, int channel) {
        BufferedImage segmentation = new ImageLoader().load(CommonUtils.getName(imagePath) + "/" + CommonUtils.getChannelName(channel));
        BufferedImage cells = CommonUtils.copyImg(segmentation);
        BufferedImage labels = CommonUtils.copyImg(segmentation);
        int w = segmentation.getWidth();
        int h = segmentation.getHeight();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Any pixel with all RGB bits set is membrane; alpha is ignored.
                boolean membrane = (segmentation.getRGB(x, y) & WHITE) == WHITE;
                cells.setRGB(x, y, membrane ? 0 : 255);
                labels.setRGB(x, y, membrane ? WHITE : UNLABELLED);
            }
        }
        // Labelling starts only after every pixel is marked, so each flood fill meets membranes,
        // not unmarked pixels, at its border.
        label(labels, marker);
        return new BufferedImage[]{cells, labels};
    }

    /**
     * Reads the clone image (CommonTools.getCloneFileName: white membranes, clone cells neither 0
     * nor white, other cells 0) of the image's folder. A clone is a group of clone cells joined
     * by the membranes that only separate clone cells; each gets a label 1, 2, 3... [1]: the
     * clones filled with their labels, 0 elsewhere. [0]: the clone contours in the label of
     * their clone, 0 elsewhere: the membrane pixels with a clone pixel and a non-clone cell pixel
     * among their 8 neighbours (8, so that the contour runs on through the vertices).
     */
    BufferedImage[] getCloneImages(String imagePath, ContourTracer tracer, int cloneNb) {
        BufferedImage clone = new ImageLoader().load(CommonTools.getName(imagePath) + "/" + CommonTools.getCloneFileName(cloneNb));
        BufferedImage contours = CommonUtils.copyImg(clone);
        BufferedImage areas = CommonUtils.copyImg(clone);
        int w = clone.getWidth();
        int h = clone.getHeight();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int v = clone.getRGB(x, y) & WHITE;
                // A membrane pixel joins a clone only when it touches a clone cell and no 0 cell,
                // so it separates clone cells only. Pixels of 0 never join.
                boolean inClone = v != 0 && (v != WHITE || (touches(clone, x, y, true) && !touches(clone, x, y, false)));
                areas.setRGB(x, y, inClone ? UNLABELLED : 0);
            }
        }
        label(areas, tracer);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int id = 0;
                // A contour pixel is a membrane pixel next to a 0 cell. It gets an id only if a
                // clone cell is among its neighbours, and 0 otherwise.
                if ((clone.getRGB(x, y) & WHITE) == WHITE && touches(clone, x, y, false)) {
                    for (int[] d : NEIGHBOURS) {
                        int nx = x + d[0], ny = y + d[1];
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && isCloneCell(clone.getRGB(nx, ny))) {
                            // With several clone neighbours, the last one in NEIGHBOURS order
                            // wins.
                            id = areas.getRGB(nx, ny) & WHITE;
                        }
                    }
                }
                // Every pixel is overwritten, so no value copied from the clone image is left in
                // contours.
                contours.setRGB(x, y, id);
            }
        }
        return new BufferedImage[]{contours, areas};
    }

    private static boolean isCloneCell(int rgb) {
        int v = rgb & WHITE;
        return v != 0 && v != WHITE;
    }

    /** Whether an 8-neighbour of (x,y) is a clone cell pixel (clone true) or a 0 pixel (clone false). */
    private static boolean touches(BufferedImage img, int x, int y, boolean clone) {
        for (int[] d : NEIGHBOURS) {
            int nx = x + d[0], ny = y + d[1];
            // Pixels beyond the image edge count as neither kind of neighbour.
            if (nx >= 0 && ny >= 0 && nx < img.getWidth() && ny < img.getHeight()) {
                int v = img.getRGB(nx, ny) & WHITE;
                if (clone ? isCloneCell(v) : v == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fills every UNLABELLED region with the next label, starting at 1. */
    private static void label(BufferedImage img, ColorPainter marker) {
        // Labels start at 1 and follow column order: the region holding the leftmost pixel (the
        // topmost, on a tie) is 1.
        int next = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if ((img.getRGB(x, y) & WHITE) == UNLABELLED) {
                    // If floodFill left the seed's region UNLABELLED, the next pixel of that
                    // region would get another label.
                    marker.floodFill(img, x, y, ++next);
                }
            }
        }
    }
}
