/*
 * Checks that dilating a labelled mask by one step marks the cells next to the region with 2,
 * using the cell layout that ImageDilator reads from handCorrection.tif in the image folder.
 */
package obfuscated;

import static org.junit.Assert.assertEquals;

import Commons.ImageSaver;
import Commons.MyBufferedImage;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageDilatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cellsNextToTheRegionAreMarked2() throws Exception {
        // three cells in a row (x 1-4, 6-9, 11-14) between white membranes; the left one is the region
        BufferedImage cells = new MyBufferedImage(16, 7);
        BufferedImage mask = new MyBufferedImage(16, 7);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 7; y++) {
                // Membranes on columns 0, 5, 10 and 15 and on rows 0 and 6 cut the 16x7 image into
                // three 4x5 cells.
                boolean membrane = x == 0 || x == 5 || x == 10 || x == 15 || y == 0 || y == 6;
                cells.setRGB(x, y, membrane ? 0xFFFFFF : 0);
                // Only the left cell is labelled 1; the membranes are white in the mask and the
                // other two cells are 0.
                mask.setRGB(x, y, membrane ? 0xFFFFFF : x < 5 ? 1 : 0);
            }
        }
        File folder = tmp.newFolder("img");
        ImageSaver.save(cells, folder + "/handCorrection.tif");

        BufferedImage out = new ImageDilator().dilate(folder.getPath(), mask, 1);

        assertEquals(1, out.getRGB(2, 3));
        // (6,1) and (9,5) are opposite corners of the middle cell, so the whole neighbour is
        // marked.
        assertEquals(2, out.getRGB(6, 1));
        assertEquals(2, out.getRGB(9, 5));
        assertEquals(0, out.getRGB(5, 3)); // membrane
        assertEquals(0, out.getRGB(11, 3)); // cell two cells away
    }
}
