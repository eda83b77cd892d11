package obfuscated;

import Commons.CommonTools;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.ListFileReader;
import Commons.MyWriter;
import Commons.Point3D;
import Commons.PointPair;

import DB.MySQLDatabseHandler;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Detects T1 transitions (neighbour exchanges between tracked cells) across frames
 */
public class T1Tracker extends GenericFunctionTools {

    /**
     * Table that saveT1Transitions writes in each frame's TA.db and that computeStableT1s reads
     * back.
     */
    private static final String tableName = "T1s";

    /**
     * Column names of the T1s table, each mapped to Integer 0. Insertion order matters here:
     * saveT1Transitions writes six-value rows position by position, and computeStableT1s takes the
     * columns at indices 1, 2, 4 and 5 as the labels of the losing and gaining boundaries.
     */
    public static final LinkedHashMap losingPairColumns = new LinkedHashMap();
    static{
        losingPairColumns.put("losing_pair_cell1_track_pair_still_in_contact", new Integer(0));
        losingPairColumns.put("losing_pair_cell1_track_id", new Integer(0));
        losingPairColumns.put("losing_pair_cell2_track_id", new Integer(0));
        losingPairColumns.put("gaining_pair_cell1_track_id_in_contact", new Integer(0));
        losingPairColumns.put("gaining_pair_cell1_track_id", new Integer(0));
        losingPairColumns.put("gaining_pair_cell2_track_id", new Integer(0));
    }
    /**
     * Columns of the stable_T1s table, in the order of the four-value rows that computeStableT1s
     * writes: losing boundary x and y, then gaining boundary x and y.
     */
    public static final LinkedHashMap stablePairColumns = new LinkedHashMap();
    static{
        stablePairColumns.put("losing_pair_cell1_track_id", new Integer(0));
        stablePairColumns.put("losing_pair_cell2_track_id", new Integer(0));
        stablePairColumns.put("gaining_pair_cell1_track_id", new Integer(0));
        stablePairColumns.put("gaining_pair_cell2_track_id", new Integer(0));
    }

    public T1Tracker() {
    }
    /**
     * Builds one task for the parallel batches; call() later chooses the work from how many
     * parameters were given.
     */
    public T1Tracker(Object... parameters){
        setCallableParameters(parameters);
    }

    /**
     * Picks the task by parameter count. 2 runs mapBoundaryPairs(path, channel) and returns its
     * map as the task output. 3 runs saveT1Transitions(frame, path, map or null). 6 runs
     * collectBondChanges for one sliding window. 4 runs drawAppearingDisappearingBonds. The 3- and
     * 6-parameter cases return directly; the 4-parameter case and any other count fall through to
     * the superclass call.
     */
    @Override
    public Object call() {
        if (callableParameters.length == 2) {
            return mapBoundaryPairs(callableParameters[0].toString(), CommonTools.String2Int(callableParameters[1]));
        }
        else if (callableParameters.length == 3) {
            // The map may be null for a frame without hits; a null element still counts toward the
            // length of 3, so the case is still chosen.
            saveT1Transitions(CommonTools.String2Int(callableParameters[0]), callableParameters[1].toString(), (HashMap) callableParameters[2]);
            return null;
        }
        else if (callableParameters.length == 6) {
            // Order: frame index, that frame's hit map, window-start folder name, window-end
            // folder name, fate-filter flag, minimum boundary length.
            return collectBondChanges(CommonTools.String2Int(callableParameters[0]), (HashMap) callableParameters[1], callableParameters[2].toString(), callableParameters[3].toString(), CommonTools.String2Boolean(callableParameters[4]), CommonTools.String2Int(callableParameters[5]));
        }
        else if (callableParameters.length == 4) {
            drawAppearingDisappearingBonds(CommonTools.String2Int(callableParameters[0]), callableParameters[1].toString(), (ArrayList) callableParameters[2], (ArrayList) callableParameters[3]);
        }
        return super.call();
    }

    /**
     * Finds T1s between any two frames of the list and saves them per frame. Step one runs
     * mapBoundaryPairs on every frame in parallel. Step two compares each frame i with every later
     * frame j. Step three hands the hits, keyed by j, to dispatchFrameTasks. Cancelling during
     * either loop returns before anything is saved.
     */
    public void matchBoundaryPairs(ArrayList boundary_image_list, int handCorrectionChannel){
        ArrayList hashmaps_1_2_row_and_resulting_losing_gaining_channel_images = null;
        Callable[] callables = new Callable[CommonTools.nb_of_processors_to_use];
        for (int i = 0; i < boundary_image_list.size(); ++i) {
            fireProgress(((i * 100) / (boundary_image_list.size())));
            if (cancel) {
                return;
            }
            callables = addCallableOrExecuteIfFullAndSaveOutput(callables,new T1Tracker(boundary_image_list.get(i), Integer.valueOf(handCorrectionChannel)));
        }
        finalizeAndGetOutPut(callables);
        // The outputs are read only after finalizeAndGetOutPut, once every task has been handed
        // over; element i is then used as the boundary map of frame i.
        hashmaps_1_2_row_and_resulting_losing_gaining_channel_images = getCallableOutputs();

        // Frame index j → map of (boundary, frame i) → (neighbour pair that became a boundary,
        // frame j); dispatchFrameTasks later passes entry j to frame j.
        HashMap tmp_correction_of_boundary_tags = new HashMap();
        for (int i = 0; i < hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size(); ++i) {
            fireProgress(((i * 100) / (hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size())));
            if (cancel) {
                return;
            }
            HashMap boundary_hashmap = (HashMap) hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.get(i);
            // Remembers which boundaries of frame i were already recorded. Within frame i a
            // boundary always maps to the same neighbour pair, so each boundary is recorded only
            // at the first later frame j in which its exchange shows, and not again at later j.
            HashMap boundary_hashmap_distinct_pairs = new HashMap();
            for (int j = i+1; j < hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size(); ++j) {
                HashMap other_boundary_hashmap = (HashMap) hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.get(j);

                for(Map.Entry entry: (Set<Map.Entry>) boundary_hashmap.entrySet()){
                    Point p = (Point) entry.getKey();
                    Point distal_points = (Point) entry.getValue();

                    // A hit needs three things: boundary p is gone in frame j (in either order of
                    // its labels), its neighbour pair distal_points is a boundary in frame j, and
                    // frame j maps that new boundary back to p. Example: frame i has (3,7)→(5,9);
                    // frame j lacks (3,7) but has (5,9)→(3,7), so cells 3 and 7 no longer touch
                    // and 5 and 9 now do.
                    if(!other_boundary_hashmap.containsKey(p) && !other_boundary_hashmap.containsKey( new Point(p.y, p.x) )
                            && (other_boundary_hashmap.containsKey(distal_points) || other_boundary_hashmap.containsKey( new Point(distal_points.y, distal_points.x) ))) {
                        // Looks up the stored order first, then the swapped order, matching the
                        // containsKey test above.
                        Point distal_p = (Point) other_boundary_hashmap.get(distal_points);
                        if (distal_p == null) {
                            distal_p = (Point) other_boundary_hashmap.get( new Point(distal_points.y, distal_points.x) );
                        }
                        // Only a reciprocal exchange counts; if the neighbour pair became a
                        // boundary whose shared neighbours are other cells, nothing is recorded.
                        if (entry.getKey().equals( distal_p ) || entry.getKey().equals( new Point(distal_p.y, distal_p.x) ) ) {
                            Point boundary_hashmap_distinct_pairs_previous_p = (Point) boundary_hashmap_distinct_pairs.get(p);
                            if(boundary_hashmap_distinct_pairs_previous_p == null || !boundary_hashmap_distinct_pairs_previous_p.equals(distal_points)){
                                // Hits for frame j that come from different frames i build up in
                                // one inner map, keyed by the boundary stamped with its frame i.
                                if(tmp_correction_of_boundary_tags.containsKey(j)){
                                    HashMap boundary_hashmap_from_list_i = (HashMap) tmp_correction_of_boundary_tags.get(j);
                                    boundary_hashmap_from_list_i.put(new Point3D.Integer(p,i), new Point3D.Integer(distal_points,j));
                                    tmp_correction_of_boundary_tags.put(j, boundary_hashmap_from_list_i);
                                }
                                else{
                                    HashMap boundary_hashmap_from_list_i = new HashMap();
                                    boundary_hashmap_from_list_i.put(new Point3D.Integer(p,i), new Point3D.Integer(distal_points,j));
                                    tmp_correction_of_boundary_tags.put(j, boundary_hashmap_from_list_i);
                                }
                            }
                            boundary_hashmap_distinct_pairs.put(p, distal_points);
                        }
                    }

                }
            }
        }
        dispatchFrameTasks(boundary_image_list, tmp_correction_of_boundary_tags);
    }
    /**
     * Runs the same detection and per-frame saving as matchBoundaryPairs. It then gives the same
     * hit map to writeTrackedOverlays, which checks a window of sliding_windows_size frames on
     * each side of every frame using the given fate filter and minimum boundary length.
     */
    public void processFrameSequence(ArrayList boundary_image_list, int sliding_windows_size, int handCorrectionChannel, boolean bdFateFilter, int minBoundaryLength){
        ArrayList hashmaps_1_2_row_and_resulting_losing_gaining_channel_images = null;
        Callable[] callables = new Callable[CommonTools.nb_of_processors_to_use];
        for (int i = 0; i < boundary_image_list.size(); ++i) {
            fireProgress(((i * 100) / (boundary_image_list.size())));
            if (cancel) {
                return;
            }
            callables = addCallableOrExecuteIfFullAndSaveOutput(callables,new T1Tracker(boundary_image_list.get(i), Integer.valueOf(handCorrectionChannel)));
        }
        finalizeAndGetOutPut(callables);
        hashmaps_1_2_row_and_resulting_losing_gaining_channel_images = getCallableOutputs();

        HashMap tmp_correction_of_boundary_tags = new HashMap();
        for (int i = 0; i < hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size(); ++i) {
            fireProgress(((i * 100) / (hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size())));
            if (cancel) {
                return;
            }
            HashMap boundary_hashmap = (HashMap) hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.get(i);
            HashMap boundary_hashmap_distinct_pairs = new HashMap();
            for (int j = i+1; j < hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size(); ++j) {
                HashMap other_boundary_hashmap = (HashMap) hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.get(j);

                for(Map.Entry entry: (Set<Map.Entry>) boundary_hashmap.entrySet()){
                    Point p = (Point) entry.getKey();
                    Point distal_points = (Point) entry.getValue();

                    if(!other_boundary_hashmap.containsKey(p) && !other_boundary_hashmap.containsKey( new Point(p.y, p.x) )
                            && (other_boundary_hashmap.containsKey(distal_points) || other_boundary_hashmap.containsKey( new Point(distal_points.y, distal_points.x) ))) {
                        Point distal_p = (Point) other_boundary_hashmap.get(distal_points);
                        if (distal_p == null) {
                            distal_p = (Point) other_boundary_hashmap.get( new Point(distal_points.y, distal_points.x) );
                        }
                        if (entry.getKey().equals( distal_p ) || entry.getKey().equals( new Point(distal_p.y, distal_p.x) ) ) {
                            Point boundary_hashmap_distinct_pairs_previous_p = (Point) boundary_hashmap_distinct_pairs.get(p);
                            if(boundary_hashmap_distinct_pairs_previous_p == null || !boundary_hashmap_distinct_pairs_previous_p.equals(distal_points)){
                                if(tmp_correction_of_boundary_tags.containsKey(j)){
                                    HashMap boundary_hashmap_from_list_i = (HashMap) tmp_correction_of_boundary_tags.get(j);
                                    boundary_hashmap_from_list_i.put(new Point3D.Integer(p,i), new Point3D.Integer(distal_points,j));
                                    tmp_correction_of_boundary_tags.put(j, boundary_hashmap_from_list_i);
                                }
                                else{
                                    HashMap boundary_hashmap_from_list_i = new HashMap();
                                    boundary_hashmap_from_list_i.put(new Point3D.Integer(p,i), new Point3D.Integer(distal_points,j));
                                    tmp_correction_of_boundary_tags.put(j, boundary_hashmap_from_list_i);
                                }
                            }
                            boundary_hashmap_distinct_pairs.put(p, distal_points);
                        }
                    }

                }
            }
        }
        // The T1s tables and images are written before the overlays; writeTrackedOverlays reads
        // only the hit map and image files that saveT1Transitions does not write.
        dispatchFrameTasks(boundary_image_list, tmp_correction_of_boundary_tags);

        writeTrackedOverlays(boundary_image_list, tmp_correction_of_boundary_tags, sliding_windows_size, handCorrectionChannel, bdFateFilter, minBoundaryLength);
    }

    /**
     * Links each boundary to the frame where its inverse configuration appears after the boundary
     * vanishes. For each boundary of each frame, it finds the last frame of the unbroken run that
     * starts there. It then searches up to eleven frames past the run for either the same
     * boundary, which means no T1, or its inverse, which means a T1. Links are grouped by the
     * frame of the inverse and saved through dispatchFrameTasks.
     */
    public void linkStablePairs(ArrayList boundary_image_list, int hand_correction_channel){
        ArrayList hashmaps_1_2_row_and_resulting_losing_gaining_channel_images = null;
        Callable[] callables = new Callable[CommonTools.nb_of_processors_to_use];
        for (int i = 0; i < boundary_image_list.size(); ++i) {
            fireProgress(((i * 100) / (boundary_image_list.size())));
            if (cancel) {
                return;
            }
            callables = addCallableOrExecuteIfFullAndSaveOutput(callables,new T1Tracker(boundary_image_list.get(i), Integer.valueOf(hand_correction_channel)));
        }
        finalizeAndGetOutPut(callables);
        hashmaps_1_2_row_and_resulting_losing_gaining_channel_images = getCallableOutputs();

        HashMap tmp_correction_of_boundary_tags = new HashMap();

        //convert each frame's boundary map to a list of [p1, p2] lists so boundaries can be compared with contains
        ArrayList boundary_image_list_with_boundary_list = new ArrayList();
        for (int i = 0; i < hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size(); ++i) {
            fireProgress(((i * 100) / (hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size())));
            if (cancel) {
                return;
            }
            HashMap boundary_hashmap = (HashMap) hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.get(i);
            ArrayList boundary_list = new ArrayList();
            for(Map.Entry entry: (Set<Map.Entry>) boundary_hashmap.entrySet()){
                Point losing_p1 = (Point) entry.getKey();
                Point losing_p2 = (Point) entry.getValue();
                // Each element is [boundary pair, shared-neighbour pair]. ArrayList equality
                // compares elements, so contains matches the same two Points in the same order.
                ArrayList boundary = new ArrayList();
                boundary.add(losing_p1);
                boundary.add(losing_p2);
                boundary_list.add(boundary);
            }
            boundary_image_list_with_boundary_list.add(boundary_list);
        }

        HashMap hashmap_store_i_pos_j = new HashMap(); //gather the position of boundaries and the frame correspondance
        for (int i = 0; i < boundary_image_list_with_boundary_list.size(); ++i) {
            fireProgress(((i * 100) / (hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size())));
            if (cancel) {
                return;
            }
            ArrayList boundary_list = (ArrayList) boundary_image_list_with_boundary_list.get(i);

            // frame_i keeps the last-present frame of the latest boundary whose run ended before
            // the last frame; a boundary present to the end leaves it unchanged.
            int frame_i = 0;
            for(Object boundary: boundary_list){
                int frame_j;
                // Starts at frame i itself, where the boundary is present, and walks forward to
                // the first frame that lacks it. Example: present in frames 4, 5 and 6 but not 7,
                // so frame_j drops back to 6, which is stored as the last frame with a null value.
                for(frame_j = i; frame_j < boundary_image_list_with_boundary_list.size(); ++frame_j){
                    ArrayList other_boundary_list = (ArrayList) boundary_image_list_with_boundary_list.get(frame_j);
                    if(!other_boundary_list.contains(boundary)){
                        frame_j--;
                        frame_i = frame_j;
                        hashmap_store_i_pos_j.put(new Point3D.Integer((Point) ((ArrayList) boundary).get(0),frame_j), null); //null marks the last frame in which the boundary is present
                        break;
                    }
                }
                // Moves to the first frame without the boundary, 7 in the example. If the boundary
                // lasts to the last frame, frame_j ends at size + 1 and the search below does not
                // run.
                frame_j += 1;


                // Inverse configuration: the former shared neighbours as the boundary and the
                // former boundary cells as its shared neighbours, each sorted the way
                // mapBoundaryPairs stores them.
                ArrayList inv_boundary = new ArrayList();
                inv_boundary.add(sortedPoint((Point) ((ArrayList) boundary).get(1)));
                inv_boundary.add( sortedPoint((Point) ((ArrayList) boundary).get(0)) );
                // The counter is checked before it is raised, so at most eleven frames (counter 0
                // to 10) are searched.
                int nb_of_allowed_rescuing_steps = 0;
                while(frame_j < boundary_image_list_with_boundary_list.size() && nb_of_allowed_rescuing_steps <= 10){
                    ++nb_of_allowed_rescuing_steps;
                    ArrayList other_boundary_list = (ArrayList) boundary_image_list_with_boundary_list.get(frame_j);
                    // Finding the original configuration again ends the search with no link.
                    // Finding the inverse first records (boundary cells, frame_i) → (new boundary
                    // cells, frame_j).
                    if(other_boundary_list.contains(boundary)){
                        break;
                    }
                    else if(other_boundary_list.contains(inv_boundary)){
                        hashmap_store_i_pos_j.put(new Point3D.Integer((Point) ((ArrayList) boundary).get(0),frame_i), new Point3D.Integer((Point) ((ArrayList) boundary).get(1),frame_j));
                        break;
                    }
                    ++frame_j;
                }
            }
        }

        // Regroups the links by the frame where the inverse appeared (the z of the value), the
        // same outer-key meaning that matchBoundaryPairs uses.
        int i = 0;
        for(Map.Entry entry: (Set<Map.Entry>) hashmap_store_i_pos_j.entrySet()) {
            fireProgress(((i * 100) / hashmaps_1_2_row_and_resulting_losing_gaining_channel_images.size()));
            if (cancel) {
                return;
            }

            Point3D.Integer boundary_i = (Point3D.Integer) entry.getKey();
            Point3D.Integer boundary_after_rescue = (Point3D.Integer) entry.getValue();
            // Null values only mark the end of a run and carry no link.
            if (boundary_after_rescue == null) {
                continue;
            }

            int frame_nb_after_rescue = boundary_after_rescue.z;

            if (tmp_correction_of_boundary_tags.containsKey(frame_nb_after_rescue)) {
                HashMap boundary_hashmap = (HashMap) tmp_correction_of_boundary_tags.get(frame_nb_after_rescue);
                boundary_hashmap.put(boundary_i, boundary_after_rescue);
                tmp_correction_of_boundary_tags.put(frame_nb_after_rescue, boundary_hashmap);
            } else {
                HashMap boundary_hashmap = new HashMap();
                boundary_hashmap.put(boundary_i, boundary_after_rescue);
                tmp_correction_of_boundary_tags.put(frame_nb_after_rescue, boundary_hashmap);
            }
        }
        dispatchFrameTasks(boundary_image_list, tmp_correction_of_boundary_tags);

    }
    /**
     * Works in three stages. First, collectBondChanges runs in parallel on every frame's window.
     * Second, a CSV of angle values per frame is built from those outputs. Third,
     * drawAppearingDisappearingBonds runs on every frame with the bond pairs pooled from all
     * frames.
     */
    public void writeTrackedOverlays(ArrayList boundary_image_list, HashMap tmp_correction_of_boundary_tags, int sliding_windows_size, int handCorrectionChannel, boolean bdFateFilter, int minBoundaryLength){
        Callable[] callables = new Callable[CommonTools.nb_of_processors_to_use];
        resetCallable(callables);
        for (int i = 0; i < boundary_image_list.size(); ++i) {
            fireProgress(((i * 100) / (boundary_image_list.size())));
            if (cancel) {
                return;
            }
            HashMap corrected_boundary_hashmap = null;
            // A frame without hits passes null; collectBondChanges then returns four null slots,
            // and the loop below adds nothing for it.
            if (tmp_correction_of_boundary_tags.containsKey(i)) {
                corrected_boundary_hashmap = (HashMap) tmp_correction_of_boundary_tags.get(i);
            }

            // The window is clamped to the list. Example: with 10 frames and size 2, i = 1 gives
            // frames 0 to 3, and i = 9 gives frames 7 to 9.
            int windows_min = i - sliding_windows_size;
            if (windows_min < 0) {
                windows_min = 0;
            }
            int windows_max = i + sliding_windows_size;
            if (windows_max >= boundary_image_list.size()) {
                windows_max = boundary_image_list.size() - 1;
            }

            // The window's first frame goes in as currentBoundaryImage and its last frame as
            // previousBoundaryImage.
            callables = addCallableOrExecuteIfFullAndSaveOutput(callables,new T1Tracker(i, corrected_boundary_hashmap, CommonTools.getName((String) boundary_image_list.get(windows_min)), CommonTools.getName((String) boundary_image_list.get(windows_max)), bdFateFilter, minBoundaryLength));
        }
        finalizeAndGetOutPut(callables);

        // Pairs from all frames are pooled, so every frame's overlay is tested against the same
        // two lists.
        ArrayList bd_to_paint_list = new ArrayList();
        ArrayList disappearing_bd_pair_list_to_paint = new ArrayList();

        ArrayList table_for_csv = new ArrayList();
        table_for_csv.add("frame_nb\tcurrent_appearing_n_disappearing_bds");

        ArrayList current_and_previous_current_table = getCallableOutputs();
        for (int i = 0; i < current_and_previous_current_table.size(); ++i) {
            fireProgress(((i * 100) / (current_and_previous_current_table.size())));
            if (cancel) {
                return;
            }
            // Slots: [0] angles of gaining bonds found in the window's last frame, [1] angles of
            // losing bonds found in its first frame, [2] those gaining pairs, [3] those losing
            // pairs. The output's position i is used as the frame number.
            Object[] result_of_current_previous_n_current_images = (Object[]) current_and_previous_current_table.get(i);

            if (result_of_current_previous_n_current_images != null) {
                // Losing side: the pairs join the list drawn in 16711680. When at least one angle
                // passed the filters, a CSV row is written with the frame index, the fixed value
                // -13312, and then each angle, which is stored in the Point's y.
                if (result_of_current_previous_n_current_images[1] != null) {
                    ArrayList current_list_to_paint_green = (ArrayList) result_of_current_previous_n_current_images[1];
                    disappearing_bd_pair_list_to_paint.addAll((ArrayList) result_of_current_previous_n_current_images[3]);

                    if (current_list_to_paint_green != null && !current_list_to_paint_green.isEmpty()) {
                        // Example: frame 4 with angles 12 and 87 gives the row 4, -13312, 12, 87
                        // separated by tabs.
                        String line = i + "\t-13312";
                        for (Point p : (ArrayList<Point>) current_list_to_paint_green) {
                            line = line + "\t" + p.y;
                        }
                        table_for_csv.add(line);
                    }
                }

                // Gaining side, handled the same way: -16711885 is the row's second value, and the
                // pairs are drawn in 65280.
                if (result_of_current_previous_n_current_images[0] != null) {

                    ArrayList current_list_to_paint_red = (ArrayList) result_of_current_previous_n_current_images[0];
                    bd_to_paint_list.addAll((ArrayList) result_of_current_previous_n_current_images[2]);

                    if (current_list_to_paint_red != null && !current_list_to_paint_red.isEmpty()) {
                        String line = i + "\t-16711885";
                        for (Point p : (ArrayList<Point>) current_list_to_paint_red) {
                            line = line + "\t" + p.y;
                        }
                        table_for_csv.add(line);
                    }
                }
            }
        }
        // The CSV goes into the first frame's folder. A positive correction channel adds a suffix
        // built by create_number_of_the_appropriate_size(channel, 3), giving each channel its own
        // file name; -1 and 0 both use the plain name.
        if (handCorrectionChannel <= 0) {
            MyWriter writer = new MyWriter();
            writer.apply(CommonTools.getName((String) boundary_image_list.get(0))+"/current_appearing_n_disappearing_bds.csv", table_for_csv);
        } else {
            MyWriter writer = new MyWriter();
            writer.apply(CommonTools.getName((String) boundary_image_list.get(0)) + "/current_appearing_n_disappearing_bds_" + CommonTools.create_number_of_the_appropriate_size(handCorrectionChannel, 3) + ".csv", table_for_csv);
        }

        // A fresh batch for the drawing tasks, which produce no output to read back.
        callables = new Callable[CommonTools.nb_of_processors_to_use];
        resetCallable(callables);
        for (int i = 0; i < boundary_image_list.size(); ++i) {
            fireProgress(((i * 100) / (boundary_image_list.size())));
            if (cancel) {
                return;
            }
            String boundary_image_path = (String) boundary_image_list.get(i);

            callables = addCallableAndExecuteIfFull(callables,new T1Tracker(i, boundary_image_path, bd_to_paint_list, disappearing_bd_pair_list_to_paint));
        }
        finalize(callables);



    }

    /**
     * Redraws one frame's handCorrection.tif with bonds from the pooled lists. Each boundary in
     * tracked_bd.tif is resolved to pairs of cell labels from tracked_cells_resized.tif. Pairs
     * among the appearing bonds are painted 65280 and pairs among the disappearing bonds 16711680,
     * and the result is saved as appearing_n_disappearing_bonds.tif. Any exception goes to
     * fireError with its stack trace, and nothing is saved.
     */
    public void drawAppearingDisappearingBonds(int i, String boundaryImageName, ArrayList current_bd_to_paint_list, ArrayList current_disapearing_bd_to_paint_list){
        String boundaryImageName2 = CommonTools.getName(boundaryImageName);
        try{
            ColorMarker worker = new ColorMarker();
            BufferedImage boundary_p = new ImageLoader().load(boundaryImageName2 + "/tracked_bd.tif");
            BufferedImage img = new ImageLoader().load(boundaryImageName2 + "/handCorrection.tif");
            BufferedImage labels = new ImageLoader().load(boundaryImageName2 + "/tracked_cells_resized.tif");

            int width = boundary_p.getWidth();
            int height = boundary_p.getHeight();
            // Scans interior pixels only; the values 0 and 16777215 mark pixels that are not a
            // boundary.
            for (int j = 1; j < width - 1; ++j) {
                for (int k = 1; k < height - 1; ++k) {
                    int pos_value = boundary_p.getRGB(j, k);
                    if (pos_value != 0 && pos_value != 16777215) {
                        // Filling the boundary with 0 makes its later pixels fail the test above,
                        // so each boundary is handled once, at its first pixel in column-by-column
                        // order.
                        worker.floodFillBoundary(boundary_p, j, k, 0);
                        int[] neighborhood = worker.getNeighborhood(labels, j, k, true);
                        // 16777215 also serves as the "no first label yet" marker, which works
                        // because that value is skipped as a label.
                        int first_neighbor = 16777215;
                        for (int t = 0; t < neighborhood.length; ++t) {
                            int neighborhood_value = neighborhood[t];
                            if (neighborhood_value != 16777215 && neighborhood_value != 0) {
                                if (first_neighbor == 16777215) {
                                    first_neighbor = neighborhood_value;
                                } else {
                                    // Every later label in the neighbourhood is paired with the
                                    // first one, so labels a, b, c give (a,b) and (a,c), and a
                                    // repeated a gives (a,a).
                                    Point pair = sortedPoint(first_neighbor, neighborhood_value);
                                    // An appearing match takes precedence over a disappearing one;
                                    // the colour goes onto img through the same worker that just
                                    // filled the boundary.
                                    if (current_bd_to_paint_list.contains(pair)) {
                                        worker.paintFilled(img, 65280);
                                    }
                                    else if(current_disapearing_bd_to_paint_list.contains(pair)){
                                        worker.paintFilled(img, 16711680);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ImageSaver.save(img, boundaryImageName2 + "/appearing_n_disappearing_bonds.tif");
        }catch(Exception e){
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            String stringError = errors.toString();
            pw.close();
            fireError("\nError:\n"+stringError);
        }
    }

    /**
     * Finds which hit pairs exist as real boundaries at the two ends of a window and reads their
     * angles. Losing boundaries (keys of the hit map) are looked for in the first image and
     * gaining boundaries (values) in the last. A pair counts once per image, at the first boundary
     * where it is found, and is kept only if it passes the fate and length filters there. Returns
     * four lists, or four nulls when the map is null.
     */
    public Object[] collectBondChanges(int i, HashMap currentCorrectedBoundaryHashmap, String currentBoundaryImage, String previousBoundaryImage, boolean bdFateFilter, int minBoundaryLength){
        Object[] toReturn = new Object[4];

        HashMap currentTrackedBoundaryPairHashmap = new HashMap();
        if(currentCorrectedBoundaryHashmap == null){
            return toReturn;
        }
        //convert to Point
        for(Map.Entry entry: (Set<Map.Entry>) currentCorrectedBoundaryHashmap.entrySet()){
            Point3D.Integer p3 = (Point3D.Integer) entry.getKey();
            Point p1 = new Point(p3.x, p3.y);
            Point3D.Integer p3_2 = (Point3D.Integer) entry.getValue();
            Point p2 = new Point(p3_2.x, p3_2.y);
            currentTrackedBoundaryPairHashmap.put(p1,p2);
        }

        ArrayList currentAppearingBondList = new ArrayList();
        ArrayList currentAngleAppearingBondList = new ArrayList();
        ArrayList tmpBondList = new ArrayList();
        ArrayList previousDisappearingBondList = new ArrayList();
        ArrayList currentDisappearingBondList = new ArrayList();

        ColorMarker worker = new ColorMarker();

        BufferedImage boundary_p = new ImageLoader().load(currentBoundaryImage + "/boundaryPlotter.tif");
        BufferedImage true_bd_angle_plot = new ImageLoader().load(currentBoundaryImage + "/bd_angles.tif");
        BufferedImage labels = new ImageLoader().load(currentBoundaryImage + "/tracked_cells_resized.tif");
        BufferedImage bd_fate_img = new ImageLoader().load(currentBoundaryImage + "/bd_fate.tif");
        BufferedImage bd_length = new ImageLoader().load(currentBoundaryImage + "/true_bd_length_plot.tif");

        Set<Point> current_bond_list = new HashSet<Point>();

        int width = boundary_p.getWidth();
        int height = boundary_p.getHeight();
        for (int j = 1; j < width - 1; ++j) {
            for (int k = 1; k < height - 1; ++k) {
                int pos_value = boundary_p.getRGB(j, k);
                if (pos_value != 0 && pos_value != 16777215) {
                    worker.floodFillBoundary(boundary_p, j, k, 0);
                    int[] neighborhood = worker.getNeighborhood(labels, j, k, true);
                    int first_neighbor = 16777215;
                    for (int t = 0; t < neighborhood.length; ++t) {
                        int neighborhood_value = neighborhood[t];
                        if (neighborhood_value != 16777215 && neighborhood_value != 0) {
                            if (first_neighbor == 16777215) {
                                first_neighbor = neighborhood_value;
                            } else {
                                Point pair = sortedPoint(first_neighbor, neighborhood_value);
                                current_bond_list.add( sortedPoint(first_neighbor, neighborhood_value) );
                                // tmpBondList lets the first boundary found for a pair decide. The
                                // pair is added whether or not the filters pass, so a failing
                                // first boundary is not retried at another one.
                                if (!tmpBondList.contains(pair) && currentTrackedBoundaryPairHashmap.containsKey(pair)) {
                                    // Keeps a bond when the fate filter is off or the fate pixel
                                    // equals the expected colour, and the length test passes. A
                                    // minBoundaryLength of 0 or below disables the length check.
                                    if ( ((bdFateFilter && bd_fate_img.getRGB(j, k) == 16763904) || !bdFateFilter)  && ((minBoundaryLength <= 0) || (minBoundaryLength > 0 && (bd_length.getRGB(j, k) & 0x00ffffff) > minBoundaryLength))){
                                        // Angle and length come from pixel (j, k) with the alpha
                                        // byte masked off. Example for the strict length test
                                        // above: with minBoundaryLength 5, a masked length of 6
                                        // passes and 5 fails.
                                        currentAngleAppearingBondList.add(new Point(0, true_bd_angle_plot.getRGB(j, k) & 0x00ffffff));
                                        previousDisappearingBondList.add(pair);
                                    }
                                    tmpBondList.add(pair);
                                }
                            }
                        }
                    }
                }
            }
        }

        //same scan on the second image of the window
        tmpBondList = new ArrayList();

        // tmpBondList was reset just before, so each pair can be counted once more in this image.
        boundary_p = new ImageLoader().load(previousBoundaryImage + "/boundaryPlotter.tif");
        true_bd_angle_plot = new ImageLoader().load(previousBoundaryImage + "/bd_angles.tif");
        labels = new ImageLoader().load(previousBoundaryImage + "/tracked_cells_resized.tif");
        bd_fate_img = new ImageLoader().load(previousBoundaryImage + "/bd_fate.tif");
        bd_length = new ImageLoader().load(previousBoundaryImage + "/true_bd_length_plot.tif");

        Set<Point> previous_bond_list = new HashSet<Point>();

        width = boundary_p.getWidth();
        height = boundary_p.getHeight();
        for (int j = 1; j < width - 1; ++j) {
            for (int k = 1; k < height - 1; ++k) {
                int pos_value = boundary_p.getRGB(j, k);
                if (pos_value != 0 && pos_value != 16777215) {
                    worker.floodFillBoundary(boundary_p, j, k, 0);
                    int[] neighborhood = worker.getNeighborhood(labels, j, k, true);
                    int first_neighbor = 16777215;
                    for (int t = 0; t < neighborhood.length; ++t) {
                        int neighborhood_value = neighborhood[t];
                        if (neighborhood_value != 16777215 && neighborhood_value != 0) {
                            if (first_neighbor == 16777215) {
                                first_neighbor = neighborhood_value;
                            } else {
                                Point pair = sortedPoint(first_neighbor, neighborhood_value);
                                previous_bond_list.add( sortedPoint(first_neighbor, neighborhood_value) );
                                // Here the pair must be a value of the hit map, that is, a gaining
                                // boundary, and the fate pixel must equal 65331 instead of
                                // 16763904; the length test is the same.
                                if (!tmpBondList.contains(pair) && currentTrackedBoundaryPairHashmap.containsValue(pair)) {
                                    if ( ((bdFateFilter && bd_fate_img.getRGB(j, k) == 65331) || !bdFateFilter) && ((minBoundaryLength <= 0) || (minBoundaryLength > 0 && (bd_length.getRGB(j, k) & 0x00ffffff) > minBoundaryLength)) ){
                                        currentDisappearingBondList.add(new Point(0, true_bd_angle_plot.getRGB(j, k) & 0x00ffffff));
                                        currentAppearingBondList.add(pair);
                                    }
                                    tmpBondList.add(pair);
                                }
                            }
                        }
                    }
                }
            }
        }

        // This slot order is what writeTrackedOverlays reads: [0] and [2] come from the window's
        // last image, [1] and [3] from its first.
        toReturn[0] = currentDisappearingBondList;
        toReturn[1] = currentAngleAppearingBondList;
        toReturn[2] = currentAppearingBondList;
        toReturn[3] = previousDisappearingBondList;
        return toReturn;
    }

    /**
     * Runs saveT1Transitions for every frame in parallel batches, passing the inner map stored
     * under the frame's index, or null. Frames without hits still get a task, so their T1s table
     * and image are written too.
     */
    public void dispatchFrameTasks(ArrayList boundary_image_list, HashMap hash) {
        Callable[] callables = new Callable[CommonTools.nb_of_processors_to_use];
        resetCallable(callables);
        for (int i = 0; i < boundary_image_list.size(); ++i) {
            fireProgress(((i * 100) / (boundary_image_list.size())));
            if (cancel) {
                return;
            }

            HashMap currentHash = null;
            if (hash.containsKey(i)) {
                currentHash = (HashMap) hash.get(i);
            }

            callables = addCallableAndExecuteIfFull(callables,new T1Tracker(i, boundary_image_list.get(i), currentHash));
        }
        finalize(callables);
    }

    /**
     * Writes one frame's hits as rows in the T1s table of the frame's TA.db. It also saves a copy
     * of handCorrection.tif as T1s.tif, with the cells of each losing and gaining boundary marked.
     * The table write sits in finally, so it runs with the rows collected so far even when the map
     * is null or empty or processing fails.
     */
    public void saveT1Transitions(int i, String boundary_image, HashMap currentTrackedBoundaryPairHashmap){
        ArrayList tableToWrite = new ArrayList();

        String boundary_image_name = CommonTools.getName(boundary_image);
        BufferedImage img = new ImageLoader().load(boundary_image_name + "/handCorrection.tif");
        try{
            if(currentTrackedBoundaryPairHashmap != null && !currentTrackedBoundaryPairHashmap.isEmpty()) {
                //for each boundary keep the entry with the latest frame
                Set gaining_bond_set = new HashSet();
                HashMap losing_bond_hash_gaining_bonds = new HashMap();
                for(Map.Entry entry: (Set<Map.Entry>) currentTrackedBoundaryPairHashmap.entrySet()){
                    Point3D.Integer losing_boundary = (Point3D.Integer) entry.getKey(); //Here the key is the position in previous image

                    Point p = new Point(losing_boundary.x, losing_boundary.y);
                    // Example: keys (3,7, frame 2) and (3,7, frame 5) share the Point (3,7), and
                    // only the frame 5 key is kept.
                    if(gaining_bond_set.contains(p)){
                        Point3D.Integer previous_p3 = (Point3D.Integer) losing_bond_hash_gaining_bonds.get(p);
                        if(losing_boundary.z > previous_p3.z){
                            losing_bond_hash_gaining_bonds.put(p, losing_boundary);
                        }
                    }
                    else{
                        gaining_bond_set.add(p);
                        losing_bond_hash_gaining_bonds.put(p, losing_boundary);
                    }

                }

                ColorMarkerBase worker = new ColorMarkerBase();

                BufferedImage cell_label = new ImageLoader().load(boundary_image_name + "/tracked_cells_resized.tif");

                ArrayList gaining_c1_list = new ArrayList();
                ArrayList gaining_c2_list = new ArrayList();
                for(Map.Entry entry: (Set<Map.Entry>) losing_bond_hash_gaining_bonds.entrySet()){
                    Point3D.Integer gaining_boundary = (Point3D.Integer) entry.getValue();

                    // The kept key is one of the map's own keys, so this lookup returns its value:
                    // the boundary that replaced it and the frame where that was seen.
                    Point3D.Integer losing_bond_values = (Point3D.Integer) currentTrackedBoundaryPairHashmap.get(gaining_boundary);
                    // Both labels of the losing boundary go to gaining_c1_list, and both labels of
                    // the gaining boundary go to gaining_c2_list; the scan below matches whole
                    // cell label values against these lists.
                    gaining_c1_list.add(gaining_boundary.x);
                    gaining_c1_list.add(gaining_boundary.y);
                    gaining_c2_list.add(losing_bond_values.x);
                    gaining_c2_list.add(losing_bond_values.y);

                    // Row order [key frame, key x, key y, value frame, value x, value y] follows
                    // the six column positions of losingPairColumns.
                    ArrayList l = new ArrayList();
                    l.add(gaining_boundary.z);
                    l.add(gaining_boundary.x);
                    l.add(gaining_boundary.y);
                    l.add(losing_bond_values.z);
                    l.add(losing_bond_values.x);
                    l.add(losing_bond_values.y);
                    tableToWrite.add(l);
                }

                int width = cell_label.getWidth();
                int height = cell_label.getHeight();
                // Every pixel is scanned, the border included. Filling a cell with 0 in cell_label
                // marks it as done, so the rest of that cell's pixels are skipped.
                for (int j = 0; j < width; ++j) {
                    for (int k = 0; k < height; ++k) {
                        int pos_value = cell_label.getRGB(j, k);
                        if (pos_value != 0 && pos_value != 16777215) {
                            worker.floodFill(cell_label, j, k, 0);
                            //cells of the key pair in red, yellow if already marked
                            if (gaining_c1_list.contains(pos_value)) {
                                // Only the colour already on img at the cell's first scanned pixel
                                // (j, k) decides which paint is used.
                                if( img.getRGB(j, k) == 65280 || img.getRGB(j, k) == 16776960){
                                    worker.paintFilled(img, 16776960);
                                }
                                else {
                                    worker.paintFilled(img, 16711680);
                                }
                            }
                            //cells of the value pair in green, yellow if already marked
                            if (gaining_c2_list.contains(pos_value)) {
                                if( img.getRGB(j, k) == 16711680 || img.getRGB(j, k) == 16776960){
                                    worker.paintFilled(img, 16776960);
                                }
                                else {
                                    worker.paintFilled(img, 65280);
                                }
                            }
                        }
                    }
                }
            }

        }catch(Exception e){
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            String stringError = errors.toString();
            pw.close();
            fireError("\nError:\n"+stringError);
        }finally{
            // Runs whatever happened in the try above. Database errors go to standard error rather
            // than fireError, and closing is attempted in its own finally.
            MySQLDatabseHandler db = null;
            try{
                db = new MySQLDatabseHandler(boundary_image_name + "/TA.db");
                db.arrayListObjects2SQLWithType2(tableName, tableToWrite, losingPairColumns);
            }catch(SQLException e){
                StringWriter errors = new StringWriter();
                PrintWriter pw = new PrintWriter(errors);
                e.printStackTrace(pw);
                String stringError = errors.toString();
                pw.close();
                System.err.println(stringError);
            }finally {
                try {
                    if (db != null) {
                        db.closeDb();
                    }
                } catch (Exception e) {
                    StringWriter errors = new StringWriter();
                    PrintWriter pw = new PrintWriter(errors);
                    e.printStackTrace(pw);
                    String stringError = errors.toString();
                    pw.close();
                    System.err.println(stringError);
                }
            }
        }
        // Saved after the table write; with no hits, the image is handCorrection.tif unchanged.
        ImageSaver.save(img, boundary_image_name + "/T1s.tif");
    }

    /**
     * Maps each boundary (sorted pair of cell labels) to the sorted pair of cells that touch both of its cells
     */
    public HashMap mapBoundaryPairs(String boundary_image, int handCorrectionChannel) {
        // Stays empty if loading fails; on a failure partway through, the entries added so far are
        // returned.
        HashMap tmp_correction_of_boundary_tags = new HashMap();
        try{
            //first map boundary pair to local cells
            HashMap hash_row_tag_n_neighbor_of_processed_frame = new HashMap();
            Set all_bonds_of_processed_frame = new HashSet();
            ColorMarker worker = new ColorMarker();
            String boundary_image_name = CommonTools.getName(boundary_image);
            BufferedImage boundary_p = new ImageLoader().load(boundary_image_name + "/boundaryPlotter.tif");
            BufferedImage cell_label = new ImageLoader().load(boundary_image_name + "/tracked_cells_resized.tif");
            BufferedImage correctionChannel = null;
            // -1 means no correction channel; any other value loads that channel's image from the
            // frame folder.
            if (handCorrectionChannel != -1) {
                correctionChannel = new ImageLoader().load(boundary_image_name + "/" + new CommonTools().getChannelFileName(handCorrectionChannel));
            }
            int width = boundary_p.getWidth();
            int height = boundary_p.getHeight();
            // Each region of value 0 in the correction channel removes the cell under it from
            // cell_label by filling it with 0. The region itself is refilled with 16711680 so it
            // is not met again. Removed cells never reach the bond and neighbour maps below.
            if (correctionChannel != null) {
                for (int i = 1; i < width - 1; ++i) {
                    for (int j = 1; j < height - 1; ++j) {
                        int pos_value = correctionChannel.getRGB(i, j);
                        if (pos_value == 0) {
                            worker.floodFill(cell_label, i, j, 0);
                            worker.floodFill(correctionChannel, i, j, 16711680);
                        }
                    }
                }
            }

            // cell_label_tmp keeps the labels after removal for the neighbour lookups, while the
            // boundary scan below reads cell_label.
            BufferedImage cell_label_tmp = CommonTools.copyImg(cell_label);

            // Uses the same one-fill-per-boundary scan as the other methods; the set keeps each
            // sorted pair once, even when several boundaries give the same pair.
            for(int i = 1; i < width-1; ++i){
                for(int j = 1; j < height-1; ++j){
                    int pos_value = boundary_p.getRGB(i, j);
                    if (pos_value != 0 && pos_value != 16777215) {
                        worker.floodFillBoundary(boundary_p, i, j, 0);
                        int[] neighborhood = worker.getNeighborhood(cell_label, i, j, true);
                        int first_neighbor = 16777215;
                        for (int t = 0; t < neighborhood.length; ++t) {
                            int neighborhood_value = neighborhood[t];
                            if (neighborhood_value != 16777215 && neighborhood_value != 0) {
                                if (first_neighbor == 16777215) {
                                    first_neighbor = neighborhood_value;
                                } else {
                                    all_bonds_of_processed_frame.add( sortedPoint(first_neighbor, neighborhood_value) );
                                }
                            }
                        }
                    }
                }
            }

            // cell_label_tmp2 is used up by filling, while neighbours are read from the unchanged
            // cell_label_tmp, so each cell's neighbour list is taken once, at its first pixel.
            BufferedImage cell_label_tmp2 = CommonTools.copyImg(cell_label_tmp);
            //collect the neighbours of every cell
            for(int i = 1; i < width-1; ++i){
                for(int j = 1; j < height-1; ++j){
                    int pos_value = cell_label_tmp2.getRGB(i, j);
                    if (pos_value != 0 && pos_value != 16777215) {
                        ArrayList unique_neighborhood = worker.getUniqueNeighbors(cell_label_tmp, i, j, 0, 16777215);
                        worker.floodFill(cell_label_tmp2, i, j, 0);
                        hash_row_tag_n_neighbor_of_processed_frame.put(pos_value, unique_neighborhood);
                    }
                }
            }
            //keep boundaries whose two cells share exactly two neighbours
            for(Point p: (Set<Point>) all_bonds_of_processed_frame){//only one occurence per bond
                // Example: bond (3,7), neighbours of 3 are [2,5,7,9] and of 7 are [3,5,9,11]; the
                // intersection [5,9] has size 2, so (3,7) → (5,9) is stored. If a label has no
                // neighbour entry, the ArrayList constructor throws on the null, and the catch
                // below ends the loop with the map built so far.
                ArrayList distally_joined_neighbor_from_previous_frame = new ArrayList((Collection) hash_row_tag_n_neighbor_of_processed_frame.get(p.x));
                ArrayList distally_joined_neighbor_from_current_frame = new ArrayList((Collection) hash_row_tag_n_neighbor_of_processed_frame.get(p.y));

                distally_joined_neighbor_from_previous_frame.retainAll(distally_joined_neighbor_from_current_frame);
                // A common set of any other size (0, 1, or 3 and up) stores nothing for that bond.
                if(distally_joined_neighbor_from_previous_frame.size() == 2){
                    tmp_correction_of_boundary_tags.put( sortedPoint(p), sortedPoint( new Point(((Integer) distally_joined_neighbor_from_previous_frame.get(0)).intValue(), ((Integer) distally_joined_neighbor_from_previous_frame.get(1)).intValue()) ) );
                }

            }
        }catch(Exception e){
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            String stringError = errors.toString();
            pw.close();
            fireError("\nError:\n"+stringError);
        }
        return tmp_correction_of_boundary_tags;
    }

    /**
     * Orders the two coordinates so a pair of labels has one form whatever order it was found in:
     * (7,3) becomes (3,7), and equal values give (v, v).
     */
    public Point sortedPoint(Point p){
        return sortedPoint(p.x, p.y);
    }
    public Point sortedPoint(int v1, int v2){
        if (v1 < v2) {
            return new Point(v1, v2);
        } else {
            return new Point(v2, v1);
        }
    }

    /**
     * Filters the T1s stored per frame. The first pass reads the losing and gaining boundaries
     * from each frame's T1s table into resultT1ChannelList, one entry per frame. The second pass
     * goes from the last frame down. It drops pairs excluded by later frames, counts matches in
     * earlier frames, excludes matched pairs from those frames, drops pairs with even counts, and
     * writes and draws the rest. Frame 0 gets an empty stable_T1s table and an image with its
     * cells filled with 0.
     */
    public void computeStableT1s(ArrayList boundary_image_list) {
        ArrayList keys = new ArrayList(this.losingPairColumns.keySet());
        // Indices 1, 2, 4 and 5 are the x and y of the losing and gaining boundaries as
        // saveT1Transitions writes them; the frame numbers at indices 0 and 3 are not read.
        String[] columns = new String[]{(String) keys.get(1), (String) keys.get(2), (String) keys.get(4), (String) keys.get(5)};

        ArrayList resultT1ChannelList = new ArrayList();
        // Pairs matched between a later frame and an earlier one. The set is shared across frames,
        // so an earlier frame drops these pairs when it is reached.
        Set previousT1PairsToExclude = new HashSet();
        int i = 0;
        for (String imgName : (ArrayList<String>) boundary_image_list) {
            // The first pass fills the first half of the progress range.
            fireProgress(((i++ * 50) / boundary_image_list.size()));
            if (cancel) {
                return;
            }
            MySQLDatabseHandler db = null;
            try {
                String boundary_image_name = CommonTools.getName(imgName);
                db = new MySQLDatabseHandler(boundary_image_name+"/TA.db");

                ArrayList[] columnContent = db.getColumns(tableName, columns);
                // A frame without T1s keeps its place (empty lists), so indices stay those of the frames
                if(columnContent == null) columnContent = new ArrayList[]{new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};
                // Point lists built from column pairs (0,1) and (2,3) of the four columns read;
                // entry m of both lists is one T1.
                ArrayList losing_boundary = db.toArrayListPoint(columnContent, 0, 1);
                ArrayList gaining_boundary = db.toArrayListPoint(columnContent, 2, 3);

                ArrayList boundaryPairChannels = new ArrayList();
                boundaryPairChannels.add(losing_boundary);
                boundaryPairChannels.add(gaining_boundary);

                resultT1ChannelList.add(boundaryPairChannels);
                db.closeDb();
            } catch (SQLException e) {
                // i was raised before the read, so after frame k the list should hold k entries.
                // If the failure came before the add, the size is k - 1 and a placeholder is
                // added; if it came after, nothing is added.
                e.printStackTrace();
                // A frame whose T1s cannot be read keeps its place too, as a frame without T1s
                if (resultT1ChannelList.size() < i) resultT1ChannelList.add(new ArrayList(Arrays.asList(new ArrayList(), new ArrayList())));
            }finally {
                try {
                    if (db != null) {
                        db.closeDb();
                    }
                } catch (Exception e) {
                }
            }
        }

        ColorMarkerBase worker = new ColorMarkerBase();
        // Going from the last frame down lets each frame see the exclusions made by all later
        // frames.
        for (i=resultT1ChannelList.size()-1; i >= 0; --i) {
            // Second half of the progress range: with 10 frames, i = 9 gives 50 + (1 × 50) / 10 =
            // 55.
            fireProgress(((50+((boundary_image_list.size()-i)*50) / (boundary_image_list.size()))));
            if (cancel) {
                return;
            }

            String boundary_image_name = CommonTools.getName((String) boundary_image_list.get(i));
            BufferedImage cell_label = new ImageLoader().load(boundary_image_name + "/tracked_cells_resized.tif");
            int width = cell_label.getWidth();
            int height = cell_label.getHeight();

            // Frame 0 takes the else branch; it is reached last and ends the loop.
            if(i != 0) {
                // The copy keeps the labels, because the scan below fills cell_label with 0 cell
                // by cell.
                BufferedImage end_result_img = CommonTools.copyImg(cell_label);

                HashMap hash_t1_number_of_stability = new HashMap();

                ArrayList boundaryPairChannels = (ArrayList) resultT1ChannelList.get(i);
                ArrayList losing_boundary = (ArrayList) boundaryPairChannels.get(0);
                ArrayList gaining_boundary = (ArrayList) boundaryPairChannels.get(1);

                ArrayList current_t1_pairs = new ArrayList();
                for(int m = 0; m < losing_boundary.size(); ++m){
                    Point losing_p = (Point) losing_boundary.get(m);
                    Point gaining_p = (Point) gaining_boundary.get(m);
                    current_t1_pairs.add( new PointPair(losing_p, gaining_p) );
                }
                //remove pairs already excluded while processing later frames
                for(int pair_i = current_t1_pairs.size()-1; pair_i >= 0 ; --pair_i){
                    // Removing from the back keeps the three parallel lists aligned by index.
                    if(previousT1PairsToExclude.contains(current_t1_pairs.get(pair_i))){
                        losing_boundary.remove(pair_i);
                        gaining_boundary.remove(pair_i);
                        current_t1_pairs.remove(pair_i);
                    }
                }

                // j stops at 1, so frame 0's rows are never compared.
                for (int j = i-1; j > 0; --j) {
                    boundaryPairChannels = (ArrayList) resultT1ChannelList.get(j);
                    ArrayList losing_boundary_2 = (ArrayList) boundaryPairChannels.get(0);
                    ArrayList gaining_boundary_2 = (ArrayList) boundaryPairChannels.get(1);
                    // Each matching row of an earlier frame, in either orientation, raises the
                    // count by one. Example: a pair in this frame that also appears in frames 4
                    // and 2 is counted 2 at j = 4 and 3 at j = 2.
                    for (int m = 0; m < losing_boundary_2.size(); ++m) {
                        Point losing_p = (Point) losing_boundary_2.get(m);
                        Point gaining_p = (Point) gaining_boundary_2.get(m);
                        PointPair losing_pair_for_matching = new PointPair(losing_p, gaining_p);
                        PointPair gaining_pair_for_matching = new PointPair(gaining_p, losing_p);
                        if (current_t1_pairs.contains(losing_pair_for_matching) || current_t1_pairs.contains(gaining_pair_for_matching)) {//a boundary has a pair with the same configuration
                            // A first match starts at 2, for this frame plus one earlier frame.
                            // Both orientations get the larger of their two counts, so they stay
                            // equal.
                            int previous_losing_i = 2;
                            if(hash_t1_number_of_stability.containsKey(losing_pair_for_matching)){
                                previous_losing_i = ((Integer) hash_t1_number_of_stability.get(losing_pair_for_matching)) +1;
                            }
                            int previous_gaining_i = 2;
                            if(hash_t1_number_of_stability.containsKey(gaining_pair_for_matching)){
                                previous_gaining_i = ((Integer) hash_t1_number_of_stability.get(gaining_pair_for_matching)) +1;
                            }
                            int number_of_stability = Math.max(previous_losing_i, previous_gaining_i);

                            hash_t1_number_of_stability.put(gaining_pair_for_matching, number_of_stability);
                            hash_t1_number_of_stability.put(losing_pair_for_matching, number_of_stability);

                        }
                    }
                }
                //pairs found again in earlier frames are excluded from those frames; pairs with an even count are collected
                Set t1s_to_keep = new HashSet();
                for (Map.Entry entry : (Set<Map.Entry>) hash_t1_number_of_stability.entrySet()) {
                    int nb_of_stability = (Integer) entry.getValue();
                    // Every stored count is at least 2, so each matched pair is excluded from
                    // earlier frames in both orientations. Even counts are removed from this frame
                    // below and odd counts stay: in the example above, a count of 3 keeps the pair
                    // here while frames 4 and 2 drop it.
                    if (nb_of_stability > 1) {
                        previousT1PairsToExclude.add(entry.getKey()); //exclude current pair
                        previousT1PairsToExclude.add( new PointPair(((PointPair) entry.getKey()).getSecond(), ((PointPair) entry.getKey()).getFirst()) );//exclude the inverse pair
                        if (nb_of_stability % 2 == 0) {
                            t1s_to_keep.add(entry.getKey());
                        }
                    }
                }
                //remove the collected pairs, in both orders, from this frame's lists
                Iterator it = t1s_to_keep.iterator();
                while(it.hasNext()){
                    PointPair pairs = (PointPair) it.next();
                    Point losing_p = pairs.getFirst();
                    Point gaining_p = pairs.getSecond();
                    // Removing from the back keeps a removal from shifting rows that are still to
                    // be checked.
                    for (int m = losing_boundary.size()-1; m >= 0; --m) {
                        Point losing_bd = (Point) losing_boundary.get(m);
                        Point gaining_bd = (Point) gaining_boundary.get(m);
                        if (losing_bd.equals(losing_p) && gaining_bd.equals(gaining_p)) {
                            losing_boundary.remove(m);
                            gaining_boundary.remove(m);
                        }
                        if (losing_bd.equals(gaining_p) && gaining_bd.equals(losing_p)) {
                            losing_boundary.remove(m);
                            gaining_boundary.remove(m);
                        }
                    }
                }

                // Labels of the remaining losing boundaries go to c1_gained and those of the
                // gaining boundaries to c2_gained, for the colouring below. Each remaining row
                // also becomes one four-value row of stable_T1s.
                ArrayList c1_gained = new ArrayList();
                ArrayList c2_gained = new ArrayList();

                ArrayList table = new ArrayList();
                for (int j=0; j < losing_boundary.size(); ++j) {
                    ArrayList row = new ArrayList();
                    Point losing_p = (Point) losing_boundary.get(j);
                    Point gaining_p = (Point) gaining_boundary.get(j);

                    c1_gained.add(losing_p.x);
                    c1_gained.add(losing_p.y);
                    c2_gained.add(gaining_p.x);
                    c2_gained.add(gaining_p.y);

                    row.add(losing_p.x);
                    row.add(losing_p.y);
                    row.add(gaining_p.x);
                    row.add(gaining_p.y);

                    table.add(row);
                }
                MySQLDatabseHandler db = null;
                try {
                    db = new MySQLDatabseHandler(boundary_image_name + "/TA.db");
                    db.arrayListObjects2SQLWithType2("stable_T1s", table, this.stablePairColumns);
                } catch (SQLException e) {
                    StringWriter errors = new StringWriter();
                    PrintWriter pw = new PrintWriter(errors);
                    e.printStackTrace(pw);
                    String stringError = errors.toString();
                    pw.close();
                    System.err.println(stringError);
                } finally {
                    try {
                        if (db != null) {
                            db.closeDb();
                        }
                    } catch (Exception e) {
                        StringWriter errors = new StringWriter();
                        PrintWriter pw = new PrintWriter(errors);
                        e.printStackTrace(pw);
                        String stringError = errors.toString();
                        pw.close();
                        System.err.println(stringError);
                    }
                }

                for (int j=0; j < width; ++j) {
                    for (int k=0; k < height; ++k) {
                        int pos_value = cell_label.getRGB(j, k);
                        if (pos_value != 0 && pos_value != 16777215) {
                            worker.floodFill(cell_label, j, k, 0);
                            boolean losing_gained_c1 = c1_gained.contains(pos_value);
                            boolean gaining_gained_c2 = c2_gained.contains(pos_value);
                            // Cells in neither list get 0, so the saved image shows only T1 cells:
                            // 16776960 for a cell in both lists, 16711680 for a cell only in the
                            // losing list, and 65280 for a cell only in the gaining list.
                            int contourColor = 0;
                            if(losing_gained_c1 || gaining_gained_c2){
                                if(losing_gained_c1 && gaining_gained_c2){
                                    contourColor = 16776960;
                                }
                                else if(losing_gained_c1){
                                    contourColor = 16711680;
                                }
                                else{
                                    contourColor = 65280;
                                }
                            }
                            worker.paintFilled(end_result_img, contourColor);
                        }
                    }
                }
                ImageSaver.save(end_result_img, boundary_image_name + "/stable_T1s.tif");
            }
            else {
                // Frame 0 has no earlier frame to compare with: its cells are filled with 0 in
                // cell_label, an empty stable_T1s table is written, and cell_label is saved as the
                // image.
                for (int j = 0; j < width; ++j) {
                    for (int k = 0; k < height; ++k) {
                        int pos_value = cell_label.getRGB(j, k);
                        if (pos_value != 0 && pos_value != 16777215) {
                            worker.floodFill(cell_label, j, k, 0);
                        }
                    }
                }
                MySQLDatabseHandler db = null;
                try {
                    db = new MySQLDatabseHandler(boundary_image_name + "/TA.db");
                    db.arrayListObjects2SQLWithType2("stable_T1s", new ArrayList(), this.stablePairColumns);
                } catch (SQLException e) {
                    StringWriter errors = new StringWriter();
                    PrintWriter pw = new PrintWriter(errors);
                    e.printStackTrace(pw);
                    String stringError = errors.toString();
                    pw.close();
                    System.err.println(stringError);
                } finally {
                    try {
                        if (db != null) {
                            db.closeDb();
                        }
                    } catch (Exception e) {
                        StringWriter errors = new StringWriter();
                        PrintWriter pw = new PrintWriter(errors);
                        e.printStackTrace(pw);
                        String stringError = errors.toString();
                        pw.close();
                        System.err.println(stringError);
                    }
                }
                ImageSaver.save(cell_label, boundary_image_name + "/stable_T1s.tif");
                // i is 0 here, so the break ends a loop that would end anyway.
                break;
            }
        }
    }


    /**
     * Runs computeStableT1s on the frames named in a list file at a fixed local path.
     */
    public static void runOnTestList(String[] args) {
        ArrayList boundary_image_list = (new ListFileReader()).read("C:\\Users\\user\\Desktop\\fake_test_t1\\list.lst");
        T1Tracker f = new T1Tracker();
        f.computeStableT1s(boundary_image_list);
    }


}
