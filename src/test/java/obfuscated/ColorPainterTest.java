package obfuscated;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

import Commons.MyBufferedImage;

public class ColorPainterTest {

    /** 20x20 black image cut in two by a white 1-pixel diagonal bond from (0,0) to (19,19). */
    private static BufferedImage cutByDiagonal() {
        BufferedImage img = new MyBufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 20; i++)
            img.setRGB(i, i, 0xFFFFFF);
        return img;
    }

    @Test
    public void cellFillStopsAtTheBondLine() {
        BufferedImage img = cutByDiagonal();
        ColorPainter p = new ColorPainter();
        // The seed (15,2) has x > y, so it lies above the diagonal.
        p.floodFill(img, 15, 2, 0xFF0000);
        // the cell above the diagonal: 190 pixels; nothing below it or on it is painted
        assertEquals(190, p.getFilledCount());
        assertEquals(0xFF0000, img.getRGB(19, 0));
        assertEquals(0, img.getRGB(0, 19));
        assertEquals(0xFFFFFF, img.getRGB(10, 10));
    }

    @Test
    public void bondFillFollowsADiagonalLine() {
        BufferedImage img = cutByDiagonal();
        ColorPainter p = new ColorPainter();
        // The seed (0,0) lies on the line. Its pixels touch only at corners, so a count of 20
        // means the fill stepped diagonally along the whole line.
        p.fillBoundary(img, 0, 0, 0x00FF00);
        assertEquals(20, p.getFilledCount());
        assertEquals(0x00FF00, img.getRGB(19, 19));
        assertEquals(0, img.getRGB(19, 0));
    }
}
