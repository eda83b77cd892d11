package obfuscated;

import Commons.MyWriter;

import java.awt.Point;
import java.util.ArrayList;

/**
 * Writes the roughness of clone contours as tab-separated rows.
 */
class RoughnessCsvWriter {

    /**
     * Appends one row to csvPath: closed flag, nb of points, contour length, smooth length,
     * roughness (see RoughnessWorker) and 1 if the roughness exceeds the threshold, else 0.
     * Without append the file is started anew with a header. closed is 0 for a contour left
     * open by the image border, 1 otherwise. The threshold's meaning is not in the callers;
     * flagging rough contours with it is the plainest reading.
     */
    static void write(ArrayList<Point> contour, double threshold, String csvPath, int closed, boolean append) {
        double[] m = new RoughnessWorker().measure(contour, closed == 1);
        ArrayList<String> lines = new ArrayList<String>();
        if (!append) {
            // The header goes in only when not appending, so the first write to a file must pass
            // append false.
            lines.add("closed_contour\tnb_of_points\tcontour_length\tsmooth_length\troughness\tabove_threshold");
        }
        // The comparison is strict, so a roughness equal to threshold gives 0. Any closed value
        // but 1 is measured as open.
        lines.add(closed + "\t" + contour.size() + "\t" + m[0] + "\t" + m[1] + "\t" + m[2] + "\t" + (m[2] > threshold ? 1 : 0));
        new MyWriter().apply(csvPath, lines, append);
    }
}
