package obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;

import Commons.MyBufferedImage;

public class ColorMarkerTest {

    @Test
    public void contourIsClosedAndOrdered() {
        // an L-shaped region: a 10x4 bar on top of a 4x10 bar
        BufferedImage img = new MyBufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        // Pixels with x and y in 3..15 and y < 7 or x < 7: a bar 13 wide and 4 high and a bar 4
        // wide and 13 high that share a 4x4 corner.
        for (int x = 3; x < 16; x++)
            for (int y = 3; y < 16; y++)
                if (y < 7 || x < 7)
                    img.setRGB(x, y, 0x808080);
        ColorMarker m = new ColorMarker();
        // The seed (3,3) is the shared corner of both bars.
        ArrayList<Point> region = m.collectRegion(img, 3, 3, 0, 0xFFFFFF);
        ArrayList contour = m.traceContour(new MyBufferedImage(20, 20), region);

        // every region pixel with a 4-neighbour outside lies on the contour, and nothing else does
        HashSet<Point> inRegion = new HashSet<Point>(region), border = new HashSet<Point>();
        for (Point p : region)
            if (!inRegion.contains(new Point(p.x + 1, p.y)) || !inRegion.contains(new Point(p.x - 1, p.y))
                    || !inRegion.contains(new Point(p.x, p.y + 1)) || !inRegion.contains(new Point(p.x, p.y - 1)))
                border.add(p);
        assertEquals(border, new HashSet<Object>(contour));
        // each vertex touches the next one, and the last touches the first
        for (int i = 0; i < contour.size(); i++) {
            // The modulo wraps the last vertex around to the first, so the contour must be closed.
            Point a = (Point) contour.get(i), b = (Point) contour.get((i + 1) % contour.size());
            assertTrue(a + " " + b, !a.equals(b) && Math.abs(a.x - b.x) <= 1 && Math.abs(a.y - b.y) <= 1);
        }
        // Combined with the set equality, this means no border pixel is listed twice.
        assertEquals(border.size(), contour.size());
    }
}
