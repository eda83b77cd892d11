/*
 * Writes a straight and a jagged contour with RoughnessCsvWriter into one tab-separated file, then
 * reads back the rows to check that column 4 is 0 for the line and above 0.45449 for the square
 * wave, with column 5 flagging 0 and 1.
 */
package obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoughnessCsvWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jaggedContourIsRougherThanStraightOne() throws Exception {
        ArrayList<Point> straight = new ArrayList<Point>();
        ArrayList<Point> jagged = new ArrayList<Point>();
        for (int x = 0; x <= 10; x++) {
            straight.add(new Point(x, 0));
            // 1-px square wave: 8 px up on x = 0, 4, 8, down on x = 2, 6, 10, joined at the top and bottom
            if (x % 2 == 1) {
                // Odd x give a single point, at y 8 when x % 4 is 1 and at y 0 when it is 3,
                // joining each upward run to the next downward one.
                jagged.add(new Point(x, x % 4 == 1 ? 8 : 0));
            } else {
                for (int y = 0; y <= 8; y++) {
                    // x % 4 of 0 runs y from 0 up to 8; x % 4 of 2 runs it from 8 down to 0.
                    jagged.add(new Point(x, x % 4 == 0 ? y : 8 - y));
                }
            }
        }
        String csv = new File(tmp.getRoot(), "cloneRoughness_000.csv").getPath();

        RoughnessCsvWriter.write(straight, 0.45449, csv, 0, false);
        RoughnessCsvWriter.write(jagged, 0.45449, csv, 0, true);

        List<String> lines = Files.readAllLines(new File(csv).toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        String[] flat = lines.get(1).split("\t");
        String[] rough = lines.get(2).split("\t");
        // A straight contour scores 0 in column 4 and 0 in column 5.
        assertEquals(0.0, Double.parseDouble(flat[4]), 1e-9);
        assertEquals("0", flat[5]);
        assertTrue(Double.parseDouble(rough[4]) > 0.45449);
        assertEquals("1", rough[5]);
    }
}
