package obfuscated;

import Commons.CommonUtils;
import Commons.FileLoader;
import Commons.GenericFunctionTools;
import Commons.ListReader;

import DB.MySQLDatabseHandler;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * this class collects cell division data and writes it to the ".db" files
 */

public class DivisionDataExporter extends GenericFunctionTools {

    /**
     * Runs one frame at a time on the calling thread, gathering the tracked ids found under each
     * division region and handing them all to CloneTools.
     */
    public void processDivisions(ArrayList divisionFilePaths, int timeFrameMin){

        ContourTracer ct=new ContourTracer();
        ArrayList allDivisionsFound=new ArrayList();

        for (int i=0;i<divisionFilePaths.size();i++) {
            fireProgress(i * 100 / divisionFilePaths.size());
            if (cancel) return;

            String dir=CommonUtils.getName((String) divisionFilePaths.get(i));
            BufferedImage trackedTiledImg = new FileLoader().load(dir + "/tracked_cells_resized.tif");

            int w = trackedTiledImg.getWidth();
            int h = trackedTiledImg.getHeight();
            BufferedImage div = new FileLoader().load(dir+"/dividing_cells_computer_mode.tif");

            //get cell division pixels and their associated lineage with linear tracking result
            for(int x=0;x<w;x++){
                for(int y=0;y<h;y++){

                    int value=div.getRGB(x,y);
                    // 0 and 16777215 (white without alpha) count as empty; any other value is a
                    // division region.
                    if (value!=0 && value!=16777215){

                        // Filling the region with 0 stops later pixels of the same region from
                        // being processed again.
                        ct.floodFill(div, x, y, 0);
                        ArrayList ids = ct.collectIds(trackedTiledImg);

                        //sanity check
                        if (ids==null || ids.isEmpty()) continue;

                        for (int idt=0;idt<ids.size();idt++){
                            allDivisionsFound.add(ids.get(idt));
                        }
                    }

                }
            }


        }

        //sanity
        if (allDivisionsFound.isEmpty()){

            // With no divisions found nothing is written, not even empty entries.
            System.err.println("no divisions found");
            return;
        }

        //write the divisions found
        new CloneTools().processTrackedCellsInParallel(divisionFilePaths, allDivisionsFound, timeFrameMin);

    }


    /**
     * Each task gets its own frame directory plus the previous frame's directory (null for the
     * first frame), so it can see which tracks existed one frame earlier.
     */
    public ArrayList computeTrackMaps(ArrayList divisionFilePaths, boolean keepMismatchedDivisionsAndTracks) {

        int nb_of_processors_to_use=CommonUtils.nb_of_processors_to_use;
        Callable []callable_array=new Callable[nb_of_processors_to_use];

        for (int i=0;i<divisionFilePaths.size();i++){
            //notify GUI
            fireProgress(i*100/divisionFilePaths.size());
            //end if cancel is hit
            if (cancel) return null;

            String previousDirToCheck=null;
            if (i-1>=0){
                previousDirToCheck=CommonUtils.getName((String) divisionFilePaths.get(i-1));
            }

            callable_array=addCallableOrExecuteIfFullAndSaveOutput(callable_array, new DivisionTrackMatcher( CommonUtils.getName((String) divisionFilePaths.get(i)), previousDirToCheck, i, keepMismatchedDivisionsAndTracks));
        }

        //wait for last iteration to complete
        finalizeAndGetOutPut(callable_array);

        // One map per frame, in batch completion order; entries can be null when a frame's images
        // are missing.
        return getCallableOutputs();

    }

    /**
     * we populate every ".db" files within the dirs of the division file paths with new division outputs (both cell ids, the centroid of the two cells and the boundary color)
     * @param divisionFilePaths
     * @param keepMismatchedDivisionsAndTracks
     * @param keys
     * @param values
     */

    public void exportToDatabase(ArrayList divisionFilePaths, boolean keepMismatchedDivisionsAndTracks, String[] keys, String[] values){

        try {

            //init global map of tracks and an ArrayList of map to hold local tracks
            HashMap globalTracks=new HashMap();
            // Returns null on cancel; that skips the coordinate step, but empty rows are still
            // written for every frame below.
            ArrayList globalTrackList=computeTrackMaps(divisionFilePaths, keepMismatchedDivisionsAndTracks);
            ArrayList allPointIds=new ArrayList();

            if (globalTrackList!=null && !globalTrackList.isEmpty()){

                //populate gloabl tracks
                for (int ti=0;ti<globalTrackList.size();ti++){
                    HashMap localTracks=(HashMap)globalTrackList.get(ti);
                    if (localTracks!=null) {
                        // Merging with putAll means a key pair found in several frames keeps the
                        // value from the last map merged.
                        globalTracks.putAll(localTracks);
                    }
                }

                //collect global point coordinates
                if (!globalTracks.isEmpty()){
                    ArrayList pointsToTrack=new ArrayList(globalTracks.keySet());
                    //collect point ids
                    for (int i=0;i<divisionFilePaths.size();i++) {
                        fireProgress(i * 100 / divisionFilePaths.size());
                        if (cancel) return;

                        String dir=CommonUtils.getName((String) divisionFilePaths.get(i));
                        // allPointIds holds one entry per frame, in order, so index i below lines
                        // up with divisionFilePaths index i.
                        allPointIds.add(computePointCoordinates(dir + "/tracked_cells_resized.tif", pointsToTrack));
                    }
                }
            }

            //populate everything at once
            for (int i=0;i<divisionFilePaths.size();i++){

                ArrayList newData=new ArrayList();
                String dir=CommonUtils.getName((String) divisionFilePaths.get(i));

                //collect point coordinates of this timeframe and populate new db entries
                if (i < allPointIds.size()){
                    HashMap trackOfTheMoment=(HashMap)allPointIds.get(i);
                    if (trackOfTheMoment!=null) {
                        Iterator it = trackOfTheMoment.keySet().iterator();
                        while (it.hasNext()) {
                            Point xy = (Point) it.next();
                            Point2D.Double cat = (Point2D.Double) trackOfTheMoment.get(xy);
                            //sanity
                            if (globalTracks.containsKey(xy)) {
                                int div = (int) globalTracks.get(xy);
                                // Row layout, tab-separated: first id, second id, centroid x,
                                // centroid y, division boundary value.
                                newData.add(xy.x + "\t" + xy.y + "\t" + cat.x + "\t" + cat.y + "\t" + div);
                            }
                        }
                    }
                }

                //init db handler
                MySQLDatabseHandler h=null;

                try{

                    // Each frame opens and closes its own TA.db. An SQL failure is only printed,
                    // and the loop goes on to the next frame.
                    h=new MySQLDatabseHandler(dir+"/TA.db");
                    //create columns and add new columns to pre-existing db table
                    h.csv2sql("cell_divisions_data", ColumnSpec.create(keys,values,null), newData);

                } catch (SQLException e){

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String errorInString = sw.toString();
                    pw.close();
                    System.err.println(errorInString);

                }finally {

                    if (h!=null){

                        try{
                            h.closeDb();
                        } catch (Exception e){
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            String errorInString = sw.toString();
                            pw.close();
                            System.err.println(errorInString);
                        }
                    }

                }

            }


        } catch (Exception e){

            //my personal error handling method
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String errorInString = sw.toString();
            pw.close();

            fireError("\nError:\n" + errorInString);
        }

    }


    /**
     * Maps each id pair (stored as a Point) to the centroid of the two cells together, for pairs
     * whose cells both appear in this frame.
     */
    private HashMap computePointCoordinates(String trackedTiledImgPath, ArrayList pointIds) {

        BufferedImage trackedTiledImg = new FileLoader().load(trackedTiledImgPath);
        HashMap coordinates=new HashMap();

        ContourTracer ct=new ContourTracer();
        ArrayList ids=new ArrayList();

        //init a field with ids to track
        HashMap idToTrack=new HashMap();
        for (int i=0;i<pointIds.size();i++){
            Point p=(Point)pointIds.get(i);
            // Both ids of every pair go into one flat list, used only to check membership.
            ids.add(p.x);
            ids.add(p.y);
        }

        int w = trackedTiledImg.getWidth();
        int h = trackedTiledImg.getHeight();

        for(int x=0;x<w;x++){
            for(int y=0;y<h;y++){

                int value=trackedTiledImg.getRGB(x,y);
                if (value!=0 && value!=16777215){

                    //detect first zone by floodfilling original bufferedImage if we encouter loops
                    ct.traceBoundary(trackedTiledImg, x, y, 0);

                    //check if this tracknum is one we want to ollect
                    if (ids.contains(value)){
                        idToTrack.put(value,ct.getPoints());
                    }
                }
            }
        }

        //evaluate
        ArrayList currentTrackIds=new ArrayList(idToTrack.keySet());

        //for each source point
        //find associated coordinate of its dest, then compute centroid fromboth cell
        for (int i=0;i<pointIds.size();i++){

            Point p=(Point)pointIds.get(i);
            if (currentTrackIds.contains(p.x) && currentTrackIds.contains(p.y)){
                ArrayList cellCoord1=new ArrayList((Collection)idToTrack.get(p.x));
                ArrayList cellCoord2=new ArrayList((Collection)idToTrack.get(p.y));

                // The two daughters' pixels are merged so the centroid is taken over both cells
                // together.
                cellCoord1.addAll(cellCoord2);

                ct.setTrackedIds(cellCoord1);
                Point2D.Double[] ddd=ct.getCentroids(1.);
                // Index 2 of getCentroids is the one used here as the centroid of the merged
                // pixels.
                Point2D.Double centroid=ddd[2];

                coordinates.put(p,new Point2D.Double(centroid.x,centroid.y));

            }
        }

        return coordinates;

    }


    /**
     * dummy test
     * @param args
     */
    public static void main(String[] args) {

        String dir = "/D/sample_images_AB/trash_test_mem/mini_more_than10/list.lst";
        ArrayList paths=new ListReader().readList(dir);

        new DivisionDataExporter();

    }

}
