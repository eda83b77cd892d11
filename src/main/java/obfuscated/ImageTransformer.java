package obfuscated;

import Commons.MyBufferedImage;

import ij.plugin.filter.RankFilters;
import ij.process.ColorProcessor;

import java.awt.image.BufferedImage;

/**
 * GaussianBlur, blurring each channel, with the other filters the segmentation and the colour
 * encoding use. The ImageJ filters work on each of the R, G and B bytes.
 */
class ImageTransformer extends GaussianBlur {

	/** R, G and B blurred apart (a 16-bit image through its 8-bit view), so the chosen channel is segmented. */
	@Override
	public BufferedImage blur(BufferedImage pi, double sigma) {
		return blurByBitDepth(pi, sigma);
	}

	/** The weak blur used before segmenting (the 1.7 of segmentWithRefinement and of the weak blur setting). */
	static final double defaultSigma = 1.7;

	/** Per-channel gaussian blur by ImageJ, the reference GaussianBlur.main compares blurByBitDepth with. */
	public BufferedImage gaussianBlur(BufferedImage img, float sigma) {
		ColorProcessor cp = toProcessor(img);
		// 0.002 is ImageJ's kernel accuracy. A smaller value makes a wider kernel.
		new ij.plugin.filter.GaussianBlur().blurGaussian(cp, sigma, sigma, 0.002);
		return toImage(cp);
	}

	/** Denoising before the blur: a median filter of the given radius. */
	public BufferedImage preFilter(BufferedImage img, int radius) {
		ColorProcessor cp = toProcessor(img);
		// On a ColorProcessor, RankFilters filters R, G and B separately.
		new RankFilters().rank(cp, radius, RankFilters.MEDIAN);
		return toImage(cp);
	}

	/** A copy with every channel multiplied by code, capped at 255 (the grey encoding of an annotation). */
	public BufferedImage transform(BufferedImage img, double code) {
		ColorProcessor cp = toProcessor(img);
		// ColorProcessor.multiply clamps each channel. With code 1.5, 100 becomes 150 and 200
		// becomes 255.
		cp.multiply(code);
		return toImage(cp);
	}

	private static ColorProcessor toProcessor(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		return new ColorProcessor(w, h, img.getRGB(0, 0, w, h, null, 0, w));
	}

	private static BufferedImage toImage(ColorProcessor cp) {
		int w = cp.getWidth(), h = cp.getHeight();
		// TYPE_INT_RGB discards alpha, so the result is opaque.
		BufferedImage out = new MyBufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, w, h, (int[]) cp.getPixels(), 0, w);
		return out;
	}
}
