/*
 * Checks that extractRois returns one polygon per blob, in the order asserted, each carrying its
 * blob's grey as draw colour and covering only its own blob.
 */
package obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

import Commons.MyBufferedImage;
import MyShapes.MyPolygon2D;

public class MaskSmootherTest {

    @Test
    public void twoBlobsGiveTwoPolygonsWithTheBlobValues() {
        BufferedImage mask = new MyBufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        // Two 5x5 blobs, at x and y 2 to 6 and at 12 to 16, with black between them.
        for (int x = 2; x < 7; x++)
            for (int y = 2; y < 7; y++) {
                mask.setRGB(x, y, 0x404040);
                mask.setRGB(x + 10, y + 10, 0x808080);
            }
        ArrayList rois = new MaskSmoother().extractRois(mask, null);

        assertEquals(2, rois.size());
        MyPolygon2D.Double first = (MyPolygon2D.Double) rois.get(0), second = (MyPolygon2D.Double) rois.get(1);
        // The & 0xFFFFFF drops alpha bits so that only the grey is compared.
        assertEquals(0x404040, first.getDrawColor() & 0xFFFFFF);
        assertEquals(0x808080, second.getDrawColor() & 0xFFFFFF);
        // each polygon lies on its own blob
        assertTrue(first.getIJRoi().contains(4, 4) && !first.getIJRoi().contains(14, 14));
        assertTrue(second.getIJRoi().contains(14, 14) && !second.getIJRoi().contains(4, 4));
    }
}
