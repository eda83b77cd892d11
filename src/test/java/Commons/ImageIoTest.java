/*
 * Round-trips TIFF files through ImageLoader and ImageSaver in a temporary folder. A 16-bit grey
 * image must stay 16-bit with its raw values, and a 24-bit colour ID image must come back with the
 * same RGB and no alpha bits. A three-slice stack must load as a stack whose displayed pixels come
 * from its first slice.
 */
package Commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageIoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void sixteenBitTiffKeepsItsValuesThroughLoadAndSave() {
        ShortProcessor sp = new ShortProcessor(20, 20);
        for (int i = 0; i < 400; i++)
            sp.set(i, i * 163);
        new ij.io.FileSaver(new ImagePlus("", sp)).saveAsTiff(path("in.tif"));

        BufferedImage loaded = new ImageLoader().load(path("in.tif"));
        assertTrue(((MyBufferedImage) loaded).is16Bits());
        // The out folder does not exist yet, so the save has to create it.
        ImageSaver.save(loaded, path("out/copy.tif"));
        BufferedImage again = new ImageLoader().load(path("out/copy.tif"));

        assertTrue(((MyBufferedImage) again).is16Bits());
        for (int i = 0; i < 400; i++)
            assertEquals(i * 163, again.getRGB(i % 20, i / 20));
    }

    @Test
    public void colourIdTiffSurvivesSaveAndLoadWithoutAlpha() {
        BufferedImage ids = new MyBufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 400; i++)
            ids.setRGB(i % 20, i / 20, i == 0 ? 0xFFFFFF : (i * 40961) & 0xFFFFFF);
        ImageSaver.save(ids, path("tracked_cells_resized.tif"));

        BufferedImage loaded = new ImageLoader().load(path("tracked_cells_resized.tif"));
        for (int i = 0; i < 400; i++)
            assertEquals(i == 0 ? 0xFFFFFF : (i * 40961) & 0xFFFFFF, loaded.getRGB(i % 20, i / 20));
    }

    @Test
    public void stackTiffLoadsWithItsFrames() {
        ImageStack st = new ImageStack(20, 20);
        for (int s = 1; s <= 3; s++) {
            ByteProcessor bp = new ByteProcessor(20, 20);
            bp.set(5, 5, 40 * s);
            st.addSlice(bp);
        }
        new ij.io.FileSaver(new ImagePlus("", st)).saveAsTiffStack(path("stack.tif"));

        MyBufferedImage loaded = (MyBufferedImage) new ImageLoader().load(path("stack.tif"));
        assertTrue(loaded.isStack());
        assertEquals(3, loaded.getStack().getStackSize());
        assertEquals(120, loaded.getStack().getStack().getProcessor(3).get(5, 5));
        // 40 * 0x010101 is 0x282828, the grey of slice 1's value 40, not the 120 of slice 3.
        assertEquals(40 * 0x010101, loaded.getRGB(5, 5));
    }
}
