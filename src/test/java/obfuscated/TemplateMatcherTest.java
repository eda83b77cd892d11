/*
 * Checks that computeOffset recovers the known shift between two frames of random grey spots.
 */
package obfuscated;

import static org.junit.Assert.assertEquals;

import Commons.MyBufferedImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.Test;

public class TemplateMatcherTest {

	/** Drift between two frames of random 4x4 spots, the second moved by (3,-2) (job J19). */
	@Test
	public void findsTheShiftBetweenTwoFrames() {
		// A fixed seed keeps the spot layout the same on every run.
		Random random = new Random(1);
		BufferedImage f0 = new MyBufferedImage(70, 70, BufferedImage.TYPE_INT_RGB);
		BufferedImage f1 = new MyBufferedImage(70, 70, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 60; i++) {
			// Corners below 66 keep each 4x4 spot inside the 70x70 frame.
			int x0 = random.nextInt(66), y0 = random.nextInt(66), grey = 0x010101 * (50 + random.nextInt(200));
			for (int x = x0; x < x0 + 4; x++) {
				for (int y = y0; y < y0 + 4; y++) {
					f0.setRGB(x, y, grey);
					// Spots that the shift would push out of the second frame are skipped there.
					if (x + 3 < 70 && y - 2 >= 0) f1.setRGB(x + 3, y - 2, grey);
				}
			}
		}
		assertEquals(new Point(3, -2), new ImageAlignTask().computeOffset(f0, f1, 5));
	}
}
