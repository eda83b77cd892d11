/*
 * Builds cell-motion flow fields from per-frame tracked-cell images, where each cell keeps one
 * color across frames. generateHighMagFlowFields averages each cell's centroid displacement over a
 * window of neighbouring frames and saves two arrow images per frame: one of raw motion and one
 * with the mean motion subtracted. generateTrackFlowFields first collects every cell centroid,
 * division center and dividing-cell key per frame through getCellDataAtFrame. It then turns them
 * into one velocity vector per cell and frame and writes a CSV, trajectory images and rendered
 * flow-field images. eraseMaskedCells removes border cells before centroids are taken.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.MyBufferedImage;
import Commons.MyWriter;
import Commons.Point3D;
import Commons.VelocityVector;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * fireProgress, fireError and the cancel flag used below come from GenericFunctionTools.
 */
public class FlowFieldGenerator extends GenericFunctionTools {

    //uses high mag images of tracked_cells_resized.tif to infere the flow field in pixel/frame
    public void generateHighMagFlowFields(ArrayList list, double val_mlpl,
            boolean use_mask, boolean use_comp_mask, boolean use_computer_as_mask, int before, int after) {
        // Each frame is handled in two phases: first, displacement sums and counts are built from
        // frames [frames-before, frames+after]; then the current frame's image is scanned twice to
        // draw raw and relative arrows.
        try {
            // One marker is reused for every region; getCenterOfGravity is read right after each
            // collectRegion or traceRegion call, so no call may come between them.
            ColorMarkerBase marker = new ColorMarkerBase();

            //last known center of each cell color
            HashMap hs = new HashMap<Integer, Point2D.Double>();

            //sum of the displacements of each cell color
            HashMap hs_sum_displacements = new HashMap<Integer, Point2D.Double>();

            //keeps track of the number of times an object was encountered in the frames before and after the current one
            HashMap hs_nb_pasted = new HashMap<Integer, Double>();
            for (int frames = 0; frames < list.size(); frames++) {
                // Percent done as an int, e.g. frame 3 of 12 reports 3*100/12 = 25.
                this.fireProgress(frames * 100 / list.size());
                // Cancelling returns without an error; images already saved for earlier frames
                // stay on disk.
                if (this.cancel) {
                    return;
                }
                // Both lists are rebuilt per frame but filled from every frame in the window, so a
                // color flagged in any window frame is treated as flagged for the current frame.
                ArrayList<Integer> dividing_list = new ArrayList<Integer>();
                ArrayList<Integer> list_contact_borders = new ArrayList<Integer>();

                //check for all object positions
                for (int e = frames - before; e <= frames + after; e++) {
                    if (e < 0 || e >= list.size()) {
                        continue;
                    }
                    String title = CommonUtils.getName((String) list.get(e));

                    //one cell coloring
                    BufferedImage one_image = new ImageLoader().load(
                            title + "/tracked_cells_resized.tif");

                    BufferedImage marker_mask = null;
                    // use_comp_mask takes precedence over use_mask and differs only by passing
                    // true as the last argument to renderBorderImage.
                    if (use_mask && !use_comp_mask) {
                        marker_mask = new ImageCropper().overlayAtWhitePixel(one_image,
                                CellImageTask.renderBorderImage(title, true, false));
                    } else if (use_comp_mask) {
                        marker_mask = new ImageCropper().overlayAtWhitePixel(one_image,
                                CellImageTask.renderBorderImage(title, true, true));
                    }

                    // This overlay is built for every window frame but only read when
                    // use_computer_as_mask is set.
                    BufferedImage dividing_cells_computer_mode_image = new ImageCropper().overlayAtWhitePixel(one_image,
                            new ImageLoader().load(title + "/dividing_cells.tif"));

                    int dx = one_image.getWidth();
                    int dy = one_image.getHeight();

                    // Each mask pixel equal to 0xFF0000 records the cell color found at the same
                    // spot in one_image, and then fillRegion is run on the mask at that pixel with
                    // value 0.
                    if (use_mask && marker_mask != null) {
                        for (int x = 0; x < dx; x++) {
                            for (int y = 0; y < dy; y++) {
                                int color = marker_mask.getRGB(x, y);
                                if (color == 0xFF0000) {
                                    list_contact_borders.add(one_image.getRGB(x, y));
                                    marker.fillRegion(marker_mask, x, y, 0);
                                }
                            }
                        }
                    }

                    if (use_computer_as_mask && dividing_cells_computer_mode_image != null) {
                        for (int x = 0; x < dx; x++) {
                            for (int y = 0; y < dy; y++) {
                                int color = dividing_cells_computer_mode_image.getRGB(x, y);
                                // Same scheme as the border scan, but matching 0x0000FF in the
                                // dividing-cell overlay and filling dividing_list.
                                if (color == 0x0000FF) {
                                    dividing_list.add(one_image.getRGB(x, y));
                                    marker.fillRegion(dividing_cells_computer_mode_image, x, y, 0);
                                }
                            }
                        }
                    }

                    // Values 0 and 0xFFFFFF are skipped as non-cell pixels; every other value is
                    // taken as a cell color and its region's centroid is recorded.
                    for (int x = 0; x < dx; x++) {
                        for (int y = 0; y < dy; y++) {
                            int color = one_image.getRGB(x, y);
                            if (color == 0 || color == 0xFFFFFF) {
                                continue;
                            }

                            marker.collectRegion(one_image, x, y, 0);

                            // A color's first sighting in the window only stores its position,
                            // with a zero sum and a count of 1.
                            if (hs.get(color) == null) {
                                hs.put(color, marker.getCenterOfGravity());
                                //initializing. Default is set to (0,0) since the first occurrence only keeps track of the location. No displacement yet
                                hs_sum_displacements.put(color, new Point2D.Double(0, 0));
                                hs_nb_pasted.put(color, 1.0);
                            } else {
                                Point2D.Double pt_old = (Point2D.Double) hs.get(color);
                                Point2D.Double pt_new = marker.getCenterOfGravity();
                                //vector is where the object came from
                                Point2D.Double displacement = new Point2D.Double(
                                        pt_old.x - pt_new.x,
                                        pt_old.y - pt_new.y);

                                Point2D.Double sum_displ = (Point2D.Double) hs_sum_displacements.get(color);
                                sum_displ = new Point2D.Double(
                                        sum_displ.x + displacement.x,
                                        sum_displ.y + displacement.y);
                                hs_sum_displacements.put(color, sum_displ);
                                hs.put(color, pt_new);
                                // The count includes the first sighting, so after n sightings it
                                // is n while the sum holds only n-1 steps.
                                hs_nb_pasted.put(color, ((Double) hs_nb_pasted.get(color)).doubleValue() + 1.0);
                            }
                        }
                    }
                }

                //draw the mean displacements on the current frame
                String title = CommonUtils.getName((String) list.get(frames));

                BufferedImage one_image = new ImageLoader().load(
                        title + "/tracked_cells_resized.tif");

                BufferedImage marker_mask = null;
                if (use_mask && !use_comp_mask) {
                    marker_mask = new ImageCropper().overlayAtWhitePixel(one_image, CellImageTask.renderBorderImage(title, true, false));
                } else if (use_comp_mask) {
                    marker_mask = new ImageCropper().overlayAtWhitePixel(one_image, CellImageTask.renderBorderImage(title, true, true));
                }

                int dx = one_image.getWidth();
                int dy = one_image.getHeight();
                // For mask pixels equal to 0xFF0000, fillRegion is handed one_image and
                // fillCollectedPoints the mask. Both run before the clone below, so both drawing
                // passes see one_image as it stands after these calls.
                if (use_mask && marker_mask != null) {
                    for (int x = 0; x < dx; x++) {
                        for (int y = 0; y < dy; y++) {
                            int color = marker_mask.getRGB(x, y);
                            if (color == 0xFF0000) {
                                marker.fillRegion(one_image, x, y, 0);
                                marker.fillCollectedPoints(marker_mask, 0);
                            }
                        }
                    }
                }

                // The second pass reads from this copy, taken before the first pass runs
                // traceRegion over one_image.
                BufferedImage one_image_clone = CommonUtils.copyImg(one_image);

                // The hand-correction image is only read for its width and height, which set the
                // size of the saved crops.
                BufferedImage handcorrection_image = new ImageLoader().load(
                        title + "/handCorrection.tif");

                // flow_field_image gets raw mean displacements and flow_field_image_relative gets
                // them minus the mean over all included cells, both drawn in the same orange.
                BufferedImage flow_field_image = new MyBufferedImage(dx, dy, BufferedImage.TYPE_INT_RGB);
                BufferedImage flow_field_image_relative = new MyBufferedImage(dx, dy, BufferedImage.TYPE_INT_RGB);

                Graphics2D g1 = flow_field_image.createGraphics();
                g1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g1.setColor(new Color(255, 128, 64));

                Graphics2D g2 = flow_field_image_relative.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(255, 128, 64));

                // Sum of per-cell mean displacements, taken before scaling by val_mlpl, and the
                // number of cells added.
                Point2D.Double background_mean_displacement = new Point2D.Double(0, 0);
                double nb_background_mean_displacement = 0;

                for (int x = 0; x < dx; x++) {
                    for (int y = 0; y < dy; y++) {
                        int color = one_image.getRGB(x, y);
                        if (color == 0 || color == 0xFFFFFF) {
                            continue;
                        }
                        marker.traceRegion(one_image, x, y, 0);

                        // The map entry is cloned so the division and scaling below leave the
                        // stored sum intact for the second pass.
                        Point2D.Double pt_sum_displacement = (Point2D.Double) ((Point2D.Double) hs_sum_displacements.get(color)).clone();
                        Point2D.Double pt_actual = marker.getCenterOfGravity();
                        double nb_pasted = ((Double) hs_nb_pasted.get(color)).doubleValue();

                        //skip cells at the borders and dividing cells if requested
                        if (!((!use_comp_mask || !use_mask || use_mask && !list_contact_borders.contains(color)
                                || use_comp_mask && !list_contact_borders.contains(color))
                                && (!use_computer_as_mask || use_computer_as_mask && !dividing_list.contains(color)))) {
                            continue;
                        }

                        // Mean step per sighting, e.g. x at 10, 12, 14 gives steps -2 and -2, sum
                        // -4, count 3, mean -4/3 ≈ -1.33.
                        pt_sum_displacement.x /= nb_pasted;
                        pt_sum_displacement.y /= nb_pasted;

                        // The background mean is built from unscaled values so it can be
                        // subtracted before scaling in the second pass.
                        background_mean_displacement.x += pt_sum_displacement.x;
                        background_mean_displacement.y += pt_sum_displacement.y;
                        nb_background_mean_displacement++;

                        pt_sum_displacement.x *= val_mlpl;
                        pt_sum_displacement.y *= val_mlpl;

                        // The arrow is centered on the cell centroid and spans the scaled
                        // displacement: a mean of (-1.33,0) with val_mlpl 10 becomes (-13.3,0),
                        // and its endpoints are centroid.x-6.65 and centroid.x+6.65, each rounded
                        // with Math.rint.
                        g1.draw(new ArrowBuilder().createArrow((int) Math.rint(pt_actual.x + pt_sum_displacement.x / 2d),
                                (int) Math.rint(pt_actual.y + pt_sum_displacement.y / 2d),
                                (int) Math.rint(pt_actual.x - pt_sum_displacement.x / 2d),
                                (int) Math.rint(pt_actual.y - pt_sum_displacement.y / 2d), 1));
                    }
                }

                // Mean over the cells that passed the filter in the first pass only.
                background_mean_displacement.x /= nb_background_mean_displacement;
                background_mean_displacement.y /= nb_background_mean_displacement;

                for (int x = 0; x < dx; x++) {
                    for (int y = 0; y < dy; y++) {
                        int color = one_image_clone.getRGB(x, y);
                        if (color == 0 || color == 0xFFFFFF) {
                            continue;
                        }

                        marker.traceRegion(one_image_clone, x, y, 0);

                        Point2D.Double pt_sum_displacement = (Point2D.Double) hs_sum_displacements.get(color);
                        Point2D.Double pt_actual = marker.getCenterOfGravity();
                        double nb_pasted = ((Double) hs_nb_pasted.get(color)).doubleValue();

                        //skip dividing cells if requested
                        if (!(!use_computer_as_mask || use_computer_as_mask && !dividing_list.contains(color))) {
                            continue;
                        }

                        // Order is mean, subtract background, then scale: a mean of (-1.33,0) with
                        // a background of (-0.33,0) and val_mlpl 10 gives (-10,0).
                        pt_sum_displacement.x /= nb_pasted;
                        pt_sum_displacement.y /= nb_pasted;

                        pt_sum_displacement.x -= background_mean_displacement.x;
                        pt_sum_displacement.y -= background_mean_displacement.y;

                        pt_sum_displacement.x *= val_mlpl;
                        pt_sum_displacement.y *= val_mlpl;

                        g2.draw(new ArrowBuilder().createArrow((int) Math.rint(pt_actual.x + pt_sum_displacement.x / 2d),
                                (int) Math.rint(pt_actual.y + pt_sum_displacement.y / 2d),
                                (int) Math.rint(pt_actual.x - pt_sum_displacement.x / 2d),
                                (int) Math.rint(pt_actual.y - pt_sum_displacement.y / 2d), 1));
                    }
                }

                g1.dispose();
                g2.dispose();

                // The maps are cleared so the next frame's window starts from nothing; otherwise
                // sums from overlapping windows would add up across frames.
                hs.clear();
                hs_sum_displacements.clear();
                hs_nb_pasted.clear();

                int dx_rs = handcorrection_image.getWidth();
                int dy_rs = handcorrection_image.getHeight();

                //only save the crop having the size of the hand correction image
                ImageSaver.save(new ImageCropper().cropAtWhitePixel(flow_field_image, one_image, dx_rs, dy_rs),
                        title + "/flow_field_high_mag.tif");

                //relative motion (mean displacement subtracted)
                ImageSaver.save(new ImageCropper().cropAtWhitePixel(flow_field_image_relative, one_image, dx_rs, dy_rs),
                        title + "/flow_field_high_mag_relative.tif");

            }
        } catch (Exception e) {
            // Any exception ends processing of all remaining frames and is reported through
            // fireError with its full stack trace; nothing is rethrown.
            StringWriter errors = new StringWriter();
            PrintWriter pwErr = new PrintWriter(errors);
            e.printStackTrace(pwErr);
            String error = errors.toString();
            pwErr.close();
            this.fireError("\nError:\n" + error);
        }
    }

    /**
     * Returns image with the cells that appear in maskImage removed; a null mask returns the image
     * unchanged. The same image object is changed and returned.
     */
    private BufferedImage eraseMaskedCells(ColorMarkerBase marker, BufferedImage image, BufferedImage maskImage, boolean backgrounderase) {
        if (maskImage == null) {
            return image;
        }
        // With backgrounderase, the mask is first replaced by overlayAtWhitePixel of image onto
        // it, so mask pixels carry cell colors from image.
        if (backgrounderase) {
            maskImage = new ImageCropper().overlayAtWhitePixel(image, maskImage);
        }
        //erase all colors that are in mask Image
        int dx = image.getWidth();
        int dy = image.getHeight();
        // Every mask pixel that is neither 0 nor 0xFFFFFF has fillRegion run on image at that
        // point, then fillCollectedPoints on the mask, both with value 0.
        for (int x = 0; x < dx; x++) {
            for (int y = 0; y < dy; y++) {
                int color = maskImage.getRGB(x, y);
                if (color == 0 || color == 0xFFFFFF) {
                    continue;
                }
                marker.fillRegion(image, x, y, 0);
                marker.fillCollectedPoints(maskImage, 0);
            }
        }
        return image;
    }

    //uses tracked_cells_resized.tif to infere the flow field in pixel/time unit
    //list contains the original image paths
    public void generateTrackFlowFields(ArrayList list, ArrayList time, boolean render_exact_border,
            boolean render_enlarged_border, int time_before_i, int time_after_i,
            double val_mlpl, int gridsize, int flow_field_color, boolean draw_trajectories) {

        //velocity vectors of every frame
        HashMap<Integer, ArrayList> velocityFieldByFrame = new HashMap<Integer, ArrayList>();

        //trajectory points keyed by (color, frame_nb)
        HashMap<Point, ArrayList> trajectories = new HashMap<Point, ArrayList>();

        //map (color, frame_nb) --> Point3D.Double(coordinatex, coordinatey, time of frame)
        HashMap<Point, Point3D.Double> all_object_locations_with_time = new HashMap<Point, Point3D.Double>();

        //gives for every frame the ids of present objects (color)
        HashMap<Integer, ArrayList> colors_by_frame = new HashMap<Integer, ArrayList>();

        //division center keyed by (frame_nb, color) of each daughter cell
        HashMap<Point, Point2D.Double> division_centers = new HashMap<Point, Point2D.Double>();

        //(frame_nb, color) of the cells involved in a division
        HashSet<Point> dividing_cells = new HashSet<Point>();

        //no time list --> use frame_nb instead
        if (time == null || time.isEmpty() || time.size() != list.size()) {
            // Times are replaced when missing, empty or of a different length than the image list;
            // frame indices 0,1,2,… are then used, so velocities come out in pixels per frame.
            System.err.println("time data does not correspond to the images in the list\n" + "-->using frame nb instead");
            time = new ArrayList<Double>();
            for (double f = 0; f < list.size(); f++) {
                time.add(Double.valueOf(f));
            }
        }

        // Three passes: gather per-frame data, compute one velocity per cell and frame while
        // adding CSV rows, then draw images. Each CSV row is frame, color, center x, center y and
        // velocity x, y.
        ArrayList<String> csv_data = new ArrayList<String>();
        csv_data.add("#frame_nb\tcell_id\tcenter_x\tcenter_y"+
                "\tvelocity_vec_x\tvelocity_vec_y");

        //fill hashmaps
        for (int frame_nb = 0; frame_nb < list.size(); frame_nb++) {
            // Each time entry must be a Double, or this cast throws.
            double time_at_frame = ((Double) time.get(frame_nb)).doubleValue();
            Object[] ret_data = getCellDataAtFrame(frame_nb,
                    (String) list.get(frame_nb), time_at_frame,
                    render_exact_border, render_enlarged_border);
            HashMap<Point, Point3D.Double> ret_all_object_locations_with_time =
                    (HashMap<Point, Point3D.Double>) ret_data[0];
            ArrayList ret_list_of_colors_at_frame =
                    (ArrayList) ret_data[1];
            HashMap<Point, Point2D.Double> ret_division_centers =
                    (HashMap<Point, Point2D.Double>) ret_data[2];
            HashSet<Point> ret_dividing_cells =
                    (HashSet<Point>) ret_data[3];

            // Keys carry the frame number, so merging per-frame maps cannot overwrite entries of
            // other frames.
            all_object_locations_with_time.putAll(ret_all_object_locations_with_time);
            colors_by_frame.put(frame_nb, ret_list_of_colors_at_frame);
            division_centers.putAll(ret_division_centers);
            dividing_cells.addAll(ret_dividing_cells);
        }

        //generate flow field for every frame
        for (int frame_nb = 0; frame_nb < list.size(); frame_nb++) {

            //get the present colors of this frame
            ArrayList ret_list_of_colors_at_frame = colors_by_frame.get(frame_nb);

            //frame nb to draw flow field for
            int frame_nb_i = frame_nb;

            //first frame to take data from to calculate velocities
            int frame_nb_j = frame_nb_i - time_before_i;
            // The window [j,k] is clamped to the list, e.g. with before=3 and after=3, frame 1 of
            // 10 uses j=0 and k=4, and frame 8 uses j=5 and k=9.
            if (frame_nb_j < 0) {
                frame_nb_j = 0;
            }

            //last frame to take data from to calculate velocities
            int frame_nb_k = frame_nb_i + time_after_i;
            if (frame_nb_k >= list.size()) {
                frame_nb_k = list.size() - 1;
            }

            ArrayList velocity_list = new ArrayList();

            for (int j = 0; j < ret_list_of_colors_at_frame.size(); j++) {
                int color = ((Integer) ret_list_of_colors_at_frame.get(j)).intValue();

                //find color at t_j (first frame or the frame time before), at t_k (last frame or the frame time after)
                Point3D.Double pt_b = all_object_locations_with_time.get(new Point(color, frame_nb_j));
                Point3D.Double pt_c = all_object_locations_with_time.get(new Point(color, frame_nb_k));
                Point3D.Double pt_e = all_object_locations_with_time.get(new Point(color, frame_nb_i));
                // A velocity is only produced for cells whose centroid exists at frame i; masking
                // in getCellDataAtFrame can remove a listed color's location.
                if (pt_e == null) {
                    //object does not exist at frame_i.
                    continue;
                }

                int frame_interm_i = frame_nb_j;
                int frame_interm_k = frame_nb_k;

                //replace pt_b (or c) if inexisting in the frame by the one with the closest frame nb
                if (pt_b == null) {
                    // Searches forward from j+1 toward i for the first frame where the cell
                    // exists, e.g. i=5, j=2, cell first seen at frame 4: frames 3 and 4 are tried
                    // and the start becomes frame 4.
                    int frame_nb_i_jp1 = frame_nb_j + 1;
                    do {
                        pt_b = all_object_locations_with_time.get(new Point(color, frame_nb_i_jp1));
                        frame_interm_i = frame_nb_i_jp1;
                        frame_nb_i_jp1++;
                    } while (pt_b == null && frame_nb_i_jp1 <= frame_nb_i);
                }
                if (pt_c == null) {
                    // Mirror search backward from k-1 toward i for the last frame where the cell
                    // exists, moving the window end accordingly.
                    int frame_nb_k_jm1 = frame_nb_k - 1;
                    do {
                        pt_c = all_object_locations_with_time.get(new Point(color, frame_nb_k_jm1));
                        frame_interm_k = frame_nb_k_jm1;
                        frame_nb_k_jm1--;
                    } while (pt_c == null && frame_nb_k_jm1 >= frame_nb_i);
                }

                //limit the range to the divisions the cell took part in
                for (int interm_i = frame_interm_i; interm_i <= frame_interm_k; interm_i++) {
                    // division_centers and dividing_cells are keyed (frame_nb, color), the reverse of
                    // all_object_locations_with_time and trajectories, which use (color,
                    // frame_nb); swapping the order here silently finds nothing.
                    if (dividing_cells.contains(new Point(interm_i, color))) {

                        // A division before frame i moves the start to that frame; later ones in
                        // the loop overwrite earlier ones, so the most recent division before i
                        // wins.
                        if (interm_i < frame_nb_i) {
                            pt_b = all_object_locations_with_time.get(new Point(color, interm_i));
                            frame_interm_i = interm_i;
                        } else if (interm_i > frame_nb_i) {
                            // A division after frame i ends the window at the division center,
                            // paired with the cell's time at that frame, or at pt_e if either is
                            // missing. Setting frame_interm_k to interm_i also ends the loop, so
                            // the first division after i wins.
                            Point2D.Double pt_d = division_centers.get(new Point(interm_i, color));
                            Point3D.Double pt_f = all_object_locations_with_time.get(new Point(color, interm_i));
                            if (pt_d != null && pt_f != null) {
                                pt_c = new Point3D.Double(pt_d.x, pt_d.y, pt_f.z);
                            } else {
                                pt_c = pt_e;
                            }
                            frame_interm_k = interm_i;
                        } else if (interm_i == frame_nb_i) {
                            // A division at frame i itself starts the window at frame i.
                            pt_b = all_object_locations_with_time.get(new Point(color, interm_i));
                            frame_interm_i = interm_i;
                        }
                    }
                }

                // Any endpoint still missing falls back to the cell's own position at frame i.
                if (pt_b == null || pt_c == null) {

                    if (pt_b == null) {
                        pt_b = pt_e;
                    }
                    if (pt_c == null) {
                        pt_c = pt_e;
                    }
                }

                //generate all trajectories
                if (draw_trajectories) {
                    // Positions from the window start up to but not including its end, with null
                    // for frames where the cell is absent, keyed by (color, frame_nb).
                    ArrayList trajectory = new ArrayList();
                    for (int interm_i = frame_interm_i; interm_i < frame_interm_k; interm_i = interm_i + 1) {
                        Point3D.Double pt_b1 = all_object_locations_with_time.get(new Point(color, interm_i));
                        if (pt_b1 != null) {
                            trajectory.add(new Point((int) pt_b1.x, (int) pt_b1.y));
                        } else {
                            trajectory.add(null);
                        }
                    }
                    trajectories.put(new Point(color, frame_nb), trajectory);
                }

                //build average speed. Position pt_e
                double difft = 0;
                Point2D.Double df = null;
                // Velocity is the position change over the time change between the endpoints, e.g.
                // (10,20) at t=2 to (16,26) at t=5 gives (6,6)/3 = (2,2).
                if (pt_c != null && pt_b != null) {
                    df = new Point2D.Double(pt_c.x - pt_b.x, pt_c.y - pt_b.y);
                    difft = pt_c.z - pt_b.z;
                }
                // A zero time difference, for instance when both endpoints fell back to pt_e,
                // produces neither a vector nor a CSV row.
                if (difft != 0) {
                    Point2D.Double mean_difff = new Point2D.Double(df.x / difft, df.y / difft);
                    velocity_list.add(new VelocityVector(new Point2D.Double(pt_e.x, pt_e.y), mean_difff));

                    //x position, y position
                    csv_data.add(frame_nb+"\t" + color + "\t" + pt_e.x+"\t"+pt_e.y+
                            "\t"+mean_difff.x+"\t"+mean_difff.y);
                }
            }
            // The list is stored even when empty, so the drawing pass gets a list for every frame.
            velocityFieldByFrame.put(frame_nb, velocity_list);
        }

        // A single CSV for the whole series goes into the folder named after the first image.
        new MyWriter().apply(CommonUtils.getName((String) list.get(0)) + "/flow_field_based_on_cell_tracks.csv", csv_data);

        //image drawing
        for (int frame_nb = 0; frame_nb < list.size(); frame_nb++) {
            String title = CommonUtils.getName((String) list.get(frame_nb));
            BufferedImage one_bi_image = new ImageLoader().load(
                    title + "/tracked_cells_resized.tif");

            BufferedImage final_trajectory_image = null;
            // Trajectories are drawn in each cell's own color on a new black image; segments
            // touching a null entry are skipped, leaving gaps where the cell was absent.
            if (draw_trajectories) {
                final_trajectory_image = new MyBufferedImage(
                        one_bi_image.getWidth(),
                        one_bi_image.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D g = final_trajectory_image.createGraphics();
                ArrayList list_colors = colors_by_frame.get(frame_nb);
                for (int j = 0; j < list_colors.size(); j++) {
                    Integer color = (Integer) list_colors.get(j);
                    if (!trajectories.containsKey(new Point(color, frame_nb))) {
                        continue;
                    }
                    g.setColor(new Color(color));
                    ArrayList<Point> trajectory = trajectories.get(new Point(color, frame_nb));
                    for(int o=0; o<trajectory.size()-1; o++) {
                        Point p_s = trajectory.get(o);
                        Point p_e = trajectory.get(o+1);
                        if(p_s != null && p_e != null) {
                            g.drawLine(p_s.x,p_s.y,p_e.x,p_e.y);
                        }
                    }
                }
                g.dispose();
                ImageSaver.save(final_trajectory_image, title + "/trajectory_based_on_cell_tracks.tif");
            }

            // The flow field is rendered over the tracked image overlaid onto the original image
            // at the list path.
            BufferedImage second_bi_image = new ImageLoader().load((String) list.get(frame_nb));
            BufferedImage basics = new ImageCropper().overlayAtWhitePixel(one_bi_image, second_bi_image);
            BufferedImage final_img = new FlowFieldRenderer().drawFlowField(basics,
                    velocityFieldByFrame.get(frame_nb),
                    val_mlpl, gridsize, flow_field_color);

            ImageSaver.save(final_img, title + "/flow_field_based_on_cell_tracks.tif");
        }
    }

    /**
     * Scans one frame and returns an Object[4] whose order the caller relies on: [0] centroid+time
     * by (color, frame_nb), [1] colors present, [2] division centers by (frame_nb, color), [3]
     * dividing-cell keys as (frame_nb, color).
     */
    private Object[] getCellDataAtFrame(int frame_nb, String original_image_path,
            double time_at_frame,
            boolean render_exact_border, boolean render_enlarged_border) {

        // The same marker both collects division regions and, through eraseMaskedCells, erases
        // masked cells.
        ColorMarker marker = new ColorMarker();
        Object[] ret_data = new Object[4];
        String title = CommonUtils.getName(original_image_path);

        //read one image from disk
        BufferedImage one_bi_image = new ImageLoader().load(
                title + "/tracked_cells_resized.tif");

        //all positions of locations keyed by (color, frame_nb). x,y contains location and z contains time of frame
        HashMap<Point, Point3D.Double> all_object_locations_with_time = new HashMap<Point, Point3D.Double>();

        //list_of_colors at that frame
        ArrayList list_of_colors_at_frame = new ArrayList();

        //(frame_nb, color) of the cells involved in a division
        HashSet<Point> dividing_cells = new HashSet<Point>();

        //division center keyed by (frame_nb, color) of each daughter cell
        HashMap<Point, Point2D.Double> division_centers = new HashMap<Point, Point2D.Double>();

        int dx = one_bi_image.getWidth();
        int dy = one_bi_image.getHeight();

        //get the color of only the dividing pixels
        BufferedImage dividing_computer = new ImageLoader().load(
                title + "/dividing_cells_computer_mode.tif");
        // Overlaying the tracked image onto the dividing-cell image makes each dividing region
        // carry a color, which groups the daughter regions below.
        BufferedImage dividing_computer_image = new ImageCropper().overlayAtWhitePixel(one_bi_image, dividing_computer);

        //dividing cell color --> color of the first daughter cell found
        HashMap<Integer, Integer> hm_dividing_color = new HashMap<Integer, Integer>();

        //dividing cell color --> x and y coordinates of its daughter cells
        HashMap<Integer, ArrayList> dividing_x_coordinates = new HashMap<Integer, ArrayList>();
        HashMap<Integer, ArrayList> dividing_y_coordinates = new HashMap<Integer, ArrayList>();

        //links the two daughter cells of a division in both directions
        HashMap<Integer, Integer> trackCorrespondence = new HashMap<Integer, Integer>();

        //pairs of daughter cell colors
        ArrayList<Point> daughterCellPairs = new ArrayList<Point>();

        // Each dividing region found is marked dividing under the track color at its pixel; its
        // point coordinates are stored under the region's color in the overlay.
        for (int x = 0; x < dx; x++) {
            for (int y = 0; y < dy; y++) {
                int color = dividing_computer_image.getRGB(x, y);
                if (color == 0 || color == 0xFFFFFF) {
                    continue;
                }
                marker.collectRegion(dividing_computer_image, x, y, 0);
                int trackindex = one_bi_image.getRGB(x, y);
                dividing_cells.add(new Point(frame_nb, trackindex));
                // A second region with an already seen overlay color is taken as the sister of the
                // first; the two track colors are linked both ways and its points are appended.
                if (hm_dividing_color.containsKey(color)) {
                    int sister_track = hm_dividing_color.get(color);
                    daughterCellPairs.add(new Point(trackindex, sister_track));
                    int[] x_coordinates = marker.getXCoordinates();
                    int[] y_coordinates = marker.getYCoordinates();
                    ArrayList x_list = dividing_x_coordinates.get(color);
                    x_list.add(x_coordinates);
                    ArrayList y_list = dividing_y_coordinates.get(color);
                    y_list.add(y_coordinates);
                    dividing_x_coordinates.put(color, x_list);
                    dividing_y_coordinates.put(color, y_list);
                    trackCorrespondence.put(trackindex, sister_track);
                    trackCorrespondence.put(sister_track, trackindex);
                } else {
                    // The first region of an overlay color records its track color and starts that
                    // color's point lists.
                    hm_dividing_color.put(color, trackindex);
                    int[] x_coordinates = marker.getXCoordinates();
                    int[] y_coordinates = marker.getYCoordinates();
                    ArrayList x_list = new ArrayList();
                    x_list.add(x_coordinates);
                    ArrayList y_list = new ArrayList();
                    y_list.add(y_coordinates);
                    dividing_x_coordinates.put(color, x_list);
                    dividing_y_coordinates.put(color, y_list);
                }
            }
        }

        //both daughter cells get the center of the whole dividing area
        for (Integer dividing_color : hm_dividing_color.keySet()) {
            // Both daughters get one shared center, computed from all points gathered for that
            // overlay color.
            int first_track = hm_dividing_color.get(dividing_color);
            Integer second_track = trackCorrespondence.get(first_track);
            Point2D.Double division_center = marker.getCenterOfPoints(dividing_x_coordinates.get(dividing_color),
                    dividing_y_coordinates.get(dividing_color));
            division_centers.put(new Point(frame_nb, first_track), division_center);
            // second_track is null when only one region of that overlay color was found; then only
            // the first daughter gets a center.
            if (second_track != null) division_centers.put(new Point(frame_nb, second_track), division_center);
        }

        boolean render_background_black = true;

        // The exact and enlarged border masks are applied one after the other when both flags are
        // set, each erasing the cells it covers.
        if (render_exact_border) {
            BufferedImage marker_mask = CellImageTask.renderBorderImage(title, render_background_black, false);
            //erase all colors that are in mask Image
            one_bi_image = eraseMaskedCells(marker, one_bi_image, marker_mask, true);
        }

        if (render_enlarged_border) {
            BufferedImage marker_mask = CellImageTask.renderBorderImage(title, render_background_black, true);
            //erase all colors that are in mask Image
            one_bi_image = eraseMaskedCells(marker, one_bi_image, marker_mask, true);
        }

        int dx_masked = one_bi_image.getWidth();
        int dy_masked = one_bi_image.getHeight();
        // Only cells left after masking get a centroid and join the color list, so dividing_cells
        // can name cells with no location here.
        for (int x = 0; x < dx_masked; x++) {
            for (int y = 0; y < dy_masked; y++) {
                int color_trk = one_bi_image.getRGB(x, y);
                if (color_trk == 0 || color_trk == 0xFFFFFF) {
                    continue;
                }
                marker.collectRegion(one_bi_image, x, y, 0);
                // z holds the frame's time, which the velocity step later divides by as the time
                // difference.
                all_object_locations_with_time.put(new Point(color_trk, frame_nb),
                        new Point3D.Double(marker.getCenterOfGravity(), time_at_frame));
                list_of_colors_at_frame.add(Integer.valueOf(color_trk));
            }
        }

        //set returns
        ret_data[0] = all_object_locations_with_time;
        ret_data[1] = list_of_colors_at_frame;
        ret_data[2] = division_centers;
        ret_data[3] = dividing_cells;

        return ret_data;
    }

    /**
     * Demo run on a fixed list file with no time data, so frame indices are used. It erases exact
     * and enlarged border cells, uses 3 frames before and after, multiplier 10, grid size 3 and
     * color 0xFF0000, and draws trajectories.
     */
    public static void runExample(String[] args) {
        ArrayList li = new ContentReader().readList("D:/sample_images_PA/trash_test_mem/mini/list.lst");
        new FlowFieldGenerator().generateTrackFlowFields(li, null,
                true, true, 3, 3, 10.0d, 3, 0xFF0000, true);
        // Exits the JVM when finished, so this must not be called from inside a running
        // application.
        System.exit(0);
    }
}
