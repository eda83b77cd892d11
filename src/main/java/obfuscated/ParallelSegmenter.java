package obfuscated;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * The multithreaded branch of WatershedSegmenter's segmentations. It runs the same
 * segmentWithSeeds call as the serial branch (256 levels, no distance-ratio merging).
 */
class ParallelSegmenter {

	BufferedImage segment(BufferedImage img, int dimension, int connectivity) {
		return segmentFromSeeds(img, null, 0, dimension, connectivity, false);
	}

	BufferedImage segmentFromSeeds(BufferedImage img, ArrayList<Point> seeds, int fusionDist, int dimension, int connectivity, boolean shuffle) {
		// Each call makes its own WatershedSegmenter, so concurrent tasks share no segmenter
		// instance.
		return new WatershedSegmenter().segmentWithSeeds(img, WatershedSegmenter.MAX_8_BIT, connectivity, shuffle, dimension, seeds, fusionDist, -1);
	}
}
