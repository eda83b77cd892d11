package obfuscated;

import Commons.CommonUtils;
import Commons.ImageLoader;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Turns marked pixels or selected positions into the cell or bond ids found under them.
 */
public class CellBoundaryPlotter {

    /** The positions of the marked pixels of an image: every pixel that is neither 0 nor white. */
    public ArrayList extractCellList(BufferedImage boundaries) {
        ArrayList<Point> positions = new ArrayList<Point>();
        // Columns come outer, so positions are ordered by x, then by y.
        for (int x = 0; x < boundaries.getWidth(); x++) {
            for (int y = 0; y < boundaries.getHeight(); y++) {
                // Alpha is masked off, so black and white are recognised whatever the alpha.
                int v = boundaries.getRGB(x, y) & 0xFFFFFF;
                if (v != 0 && v != 0xFFFFFF) {
                    positions.add(new Point(x, y));
                }
            }
        }
        return positions;
    }

    /**
     * The distinct ids (neither 0 nor white), in order of first appearance, that
     * folder(file)/imageName holds at the given positions (Points). The flag is false at every
     * call site and its meaning is not in the callers; it is not used.
     */
    public ArrayList collectIds(String file, ArrayList positions, String imageName, boolean unused) {
        BufferedImage ids = new ImageLoader().load(CommonUtils.getName(file) + "/" + imageName);
        // LinkedHashSet drops repeated ids but keeps the order in which each was first found.
        LinkedHashSet<Integer> found = new LinkedHashSet<Integer>();
        for (Object o : positions) {
            Point p = (Point) o;
            // Every position must lie inside the loaded image; getRGB throws for one outside it.
            int id = ids.getRGB(p.x, p.y) & 0xFFFFFF;
            if (id != 0 && id != 0xFFFFFF) {
                found.add(id);
            }
        }
        return new ArrayList<Integer>(found);
    }
}
