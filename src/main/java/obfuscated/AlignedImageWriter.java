package obfuscated;

import Commons.CommonUtils;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.MyBufferedImage;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Writes the image of each frame of a series shifted so that the tracked position
 * (PositionTracker) stays where it is in the reference frame.
 */
class AlignedImageWriter {

	/** For every stack, saves its folder's imageName moved by (reference position - own position) as outName in the same folder. */
	public void writeAlignedImages(ArrayList stacks, int refFrameIndex, String imageName, String outName) {
		// Positions are indexed like stacks; refFrameIndex must be a valid index of both.
		ArrayList<Point> positions = new PositionTracker().getPositions(stacks);
		Point ref = positions.get(refFrameIndex);
		for (int i = 0; i < stacks.size(); i++) {
			String folder = CommonUtils.getName((String) stacks.get(i));
			BufferedImage image = new ImageLoader().load(folder + "/" + imageName);
			// The output has the input's size. Pixels the shifted image does not cover keep the
			// new image's initial value.
			BufferedImage aligned = new MyBufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = aligned.createGraphics();
			// Example: reference (100,50) and own position (90,60) draw the image at (10,-10), so
			// the tracked point lands on (100,50).
			g.drawImage(image, ref.x - positions.get(i).x, ref.y - positions.get(i).y, null);
			g.dispose();
			ImageSaver.save(aligned, folder + "/" + outName);
		}
	}
}
