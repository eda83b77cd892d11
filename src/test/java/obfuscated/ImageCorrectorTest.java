package obfuscated;

import static org.junit.Assert.assertEquals;

import Commons.MyBufferedImage;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageCorrectorTest {

	/** A 12-pixel cell in the corner of the left cell is merged into it; the other bonds stay. */
	@Test
	public void mergesACellUnderTheSize() {
		BufferedImage mask = new MyBufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				// The small cell is the interior with i in 1..3 and j in 1..4: 3 × 4 = 12 pixels,
				// walled off by i == 4 and j == 5.
				boolean bond = i == 0 || j == 0 || i == 19 || j == 19 || i == 10 || (i == 4 && j <= 5) || (j == 5 && i <= 4);
				mask.setRGB(i, j, bond ? 0xFFFFFF : 0);
			}
		}
		// Its 12 pixels are under the limit of 20, so its walls are removed.
		BufferedImage out = new ImageCorrector().correct(mask, 20);
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				// Only the frame and the i == 10 bond should remain.
				boolean bond = i == 0 || j == 0 || i == 19 || j == 19 || i == 10;
				assertEquals("pixel " + i + "," + j, bond ? 0xFFFFFF : 0, out.getRGB(i, j));
			}
		}
	}
}
