package obfuscated;

import Commons.CommonUtils;
import Commons.VelocityVector;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Draws flow fields and strain-rate maps and formats them as tab-separated rows.
 * Modes: 0 velocity, 1 vorticity, 2 compression, 3 shear.
 */
class FlowFieldRenderer {

    private static final String[] MODE_NAMES = {"velocity", "vorticity", "compression", "shear"};

    /** Header of the csv file of a mode. */
    String getCsvHeader(int mode) {
        String header = "#frame_nb\tcenter_x\tcenter_y";
        // Modes 0 and 3 are vectors and get two columns; modes 1 and 2 get one. Mode 1 gives
        // "...\tcenter_y\tvorticity". A mode outside 0..3 throws.
        if (mode == 0 || mode == 3) {
            return header + "\t" + MODE_NAMES[mode] + "_x\t" + MODE_NAMES[mode] + "_y";
        }
        return header + "\t" + MODE_NAMES[mode];
    }

    /**
     * One row per site whose vector survived the mask and whose centre lies in the w x h image:
     * frame, site centre and the raw value of the mode (norm only scales the drawing).
     */
    ArrayList<String> getCsvRows(int frame, int w, int h, Point2D.Double[][] field, double[][] scalar,
            Point2D.Double[][] shear, double norm, int mode, Rectangle[][] sites) {
        ArrayList<String> rows = new ArrayList<String>();
        for (int m = 0; m < field.length; m++) {
            for (int n = 0; n < field[m].length; n++) {
                Rectangle site = sites[m][n];
                // A null field entry is a masked site. Sites whose centre is at or past the right
                // or bottom edge are dropped.
                if (field[m][n] == null || site == null || site.getCenterX() >= w || site.getCenterY() >= h) {
                    continue;
                }
                // Centres are doubles, so they print as e.g. 12.5.
                String row = frame + "\t" + site.getCenterX() + "\t" + site.getCenterY();
                if (mode == 0) {
                    row += "\t" + field[m][n].x + "\t" + field[m][n].y;
                } else if (mode == 3) {
                    // shear is read only in mode 3 and scalar only in modes 1 and 2. The array a
                    // mode does not read may be null.
                    if (shear[m][n] == null) {
                        continue;
                    }
                    row += "\t" + shear[m][n].x + "\t" + shear[m][n].y;
                } else {
                    row += "\t" + scalar[m][n];
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * A copy of img with one glyph per unmasked site, scaled by norm: mode 0 an arrow along the
     * velocity, modes 1 and 2 a circle of radius |value| (colour by sign), mode 3 a line along
     * the shear. FlowFieldAnalyzer.main passes (1, 0xFF0000, 0xFF0000, Point(red, green),
     * Point(red, green)) for the five drawing arguments; the plainest reading is taken: line
     * width, velocity colour, shear colour, and the (positive, negative) colours of vorticity
     * and of compression.
     */
    BufferedImage drawField(BufferedImage img, Point2D.Double[][] field, double[][] scalar,
            Point2D.Double[][] shear, double norm, int mode, int lineWidth, int velocityColor,
            int shearColor, Point vorticityColors, Point compressionColors, Rectangle[][] sites) {
        BufferedImage out = CommonUtils.copyImg(img);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The stroke width applies to arrows, lines and circles alike.
        g.setStroke(new BasicStroke(lineWidth));
        for (int m = 0; m < field.length; m++) {
            for (int n = 0; n < field[m].length; n++) {
                if (field[m][n] == null || sites[m][n] == null) {
                    continue;
                }
                double cx = sites[m][n].getCenterX();
                double cy = sites[m][n].getCenterY();
                if (mode == 0) {
                    g.setColor(new Color(velocityColor));
                    // The whole scaled vector is passed, and the arrow extends half of it on each
                    // side of the centre.
                    drawCentredArrow(g, cx, cy, field[m][n].x * norm, field[m][n].y * norm);
                } else if (mode == 3) {
                    if (shear[m][n] == null) {
                        continue;
                    }
                    // Halved so that the line is centred on the site. Shear (4,0) with norm 2 runs
                    // from cx-4 to cx+4.
                    double dx = shear[m][n].x * norm / 2;
                    double dy = shear[m][n].y * norm / 2;
                    g.setColor(new Color(shearColor));
                    g.draw(new Line2D.Double(cx - dx, cy - dy, cx + dx, cy + dy));
                } else {
                    double value = scalar[m][n];
                    // Mode 1 takes vorticityColors. Mode 2, and any other mode besides 0 and 3,
                    // takes compressionColors.
                    Point colors = mode == 1 ? vorticityColors : compressionColors;
                    // Value -0.5 with norm 10 gives radius 5 in colors.y. Value 0 gives a
                    // zero-radius circle in colors.x.
                    double r = Math.abs(value) * norm;
                    g.setColor(new Color(value >= 0 ? colors.x : colors.y));
                    g.draw(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
                }
            }
        }
        g.dispose();
        return out;
    }

    /**
     * A copy of background with the velocities drawn as arrows in color, each centred on its
     * position and scale times as long as the velocity. Vectors falling in the same gridSize x
     * gridSize square are averaged into one arrow (gridSize <= 1 draws every vector).
     */
    BufferedImage drawFlowField(BufferedImage background, ArrayList vectors, double scale, int gridSize, int color) {
        // A gridSize of 0 or less acts as 1. Vectors whose positions share a 1x1 square are still
        // averaged.
        int cell = Math.max(1, gridSize);
        // per grid square: sum of x, y, vx, vy and the count
        LinkedHashMap<Point, double[]> bins = new LinkedHashMap<Point, double[]>();
        for (Object o : vectors) {
            VelocityVector v = (VelocityVector) o;
            Point2D.Double p = v.getPosition();
            // floor keeps negative coordinates in their own square. x=-3 with cell 10 gives -1; a
            // plain cast would give 0.
            Point key = new Point((int) Math.floor(p.x / cell), (int) Math.floor(p.y / cell));
            double[] sum = bins.get(key);
            if (sum == null) {
                sum = new double[5];
                bins.put(key, sum);
            }
            sum[0] += p.x;
            sum[1] += p.y;
            sum[2] += v.getVelocity().x;
            sum[3] += v.getVelocity().y;
            sum[4]++;
        }
        BufferedImage out = CommonUtils.copyImg(background);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(color));
        for (double[] s : bins.values()) {
            // The arrow sits at the mean position with the mean velocity times scale. Vectors at
            // (0,0) and (4,2) with velocities (1,0) and (3,0), at scale 2, give an arrow at (2,1)
            // of (4,0).
            drawCentredArrow(g, s[0] / s[4], s[1] / s[4], s[2] / s[4] * scale, s[3] / s[4] * scale);
        }
        g.dispose();
        return out;
    }

    private void drawCentredArrow(Graphics2D g, double cx, double cy, double dx, double dy) {
        // rint rounds halves to even: 2.5 becomes 2, 3.5 becomes 4.
        g.draw(new ArrowBuilder().createArrow((int) Math.rint(cx - dx / 2), (int) Math.rint(cy - dy / 2),
                (int) Math.rint(cx + dx / 2), (int) Math.rint(cy + dy / 2), 1));
    }
}
