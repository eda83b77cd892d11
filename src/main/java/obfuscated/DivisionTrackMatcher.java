package obfuscated;

import Commons.CommonUtils;
import Commons.FileLoader;
import Commons.GenericFunctionTools;
import Commons.ListReader;
import Commons.Point3D;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * this class matches the cells of the division mask with the cell tracks
 * of the current and the previous time frames
 */

public class DivisionTrackMatcher extends GenericFunctionTools {

    public DivisionTrackMatcher(){}

    public DivisionTrackMatcher(Object...parameters){
        setCallableParameters(parameters);
    }

    /**
     * Parameters: frame dir, previous frame dir (may be null), frame index, keep-mismatch flag. A
     * null previous dir is passed on as null rather than turned into a string.
     */
    public Object call(){
        if  (callableParameters.length==4){
            if (callableParameters[1]==null) {
                return buildDivisionMap(callableParameters[0].toString(), null, CommonUtils.String2Int(callableParameters[2].toString()), CommonUtils.String2Boolean(callableParameters[3].toString()));
            }
            return buildDivisionMap(callableParameters[0].toString(), callableParameters[1].toString(), CommonUtils.String2Int(callableParameters[2].toString()), CommonUtils.String2Boolean(callableParameters[3].toString()));

        }

        return super.call();
    }

    /**
     * build division map for the division file paths map
     * we store young and elder daughter --> son
     * @param trackedTiledImgPath
     * @param prevTrackedTiledImgPath
     * @param timeFrameMin
     * @param keepMismatchedDivisionsAndTracks
     * @return
     */

    private HashMap buildDivisionMap(String trackedTiledImgPath, String prevTrackedTiledImgPath, int timeFrameMin, boolean keepMismatchedDivisionsAndTracks) {

        //set objects & class variables
        ContourTracer ct = new ContourTracer();

        //read all boundaries of the tracked cells
        BufferedImage trackedTiledImg = new FileLoader().load(trackedTiledImgPath+"/tracked_cells_resized.tif");
        if (trackedTiledImg==null) return null;

        int w = trackedTiledImg.getWidth();
        int h = trackedTiledImg.getHeight();

        HashMap divisionMap=new HashMap();

        //collect tracked ids from previous time frame (which may contain tracks which are dissapearing)
        ArrayList previousTrackCollection =new ArrayList();

        if (prevTrackedTiledImgPath!=null){
            //read all boundaries of the tracked cells
            BufferedImage prevTrackedTiledImg = new FileLoader().load(prevTrackedTiledImgPath+"/tracked_cells_resized.tif");
            // a previous frame without its tracked cells counts as no previous frame
            int prevW = prevTrackedTiledImg==null ? 0 : prevTrackedTiledImg.getWidth();
            int prevH = prevTrackedTiledImg==null ? 0 : prevTrackedTiledImg.getHeight();

            for(int x=0;x<prevW;x++){
                for(int y=0;y<prevH;y++){

                    int value=prevTrackedTiledImg.getRGB(x,y);
                    // Each tracked cell of the previous frame is traced once (it is cleared to 0)
                    // and its id recorded, so the list holds one entry per cell.
                    if (value!=0 && value!=16777215){
                        //detect first zone by floodfilling original bufferedImage if we encouter loops
                        ct.traceBoundary(prevTrackedTiledImg, x, y, 0);
                        previousTrackCollection.add(value);
                    }
                }
            }

        }

        BufferedImage div= new FileLoader().load(trackedTiledImgPath+"/dividing_cells_computer_mode.tif");

        //get cell division pixels and their associated lineage with linear tracking result
        ArrayList<Point> tracks=new ArrayList();
        HashMap divPixels=new HashMap();

        // If there is no division mask, tracks stays empty and the result is an empty map.
        if (div!=null) {

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {

                    int value = div.getRGB(x, y);
                    if (value != 0 && value != 16777215) {

                        //detect first zone by floodfilling original bufferedImage if we encouter loops
                        ct.traceBoundary(div, x, y, 0);
                        ArrayList ids = ct.collectIds( trackedTiledImg);

                        // Builds one record per division region value. x is an id seen in the
                        // previous frame (mother side), y is a new id, and z counts the ids found.
                        Point3D.Integer point=(Point3D.Integer)divPixels.get(value);
                        for (int i=0;i<ids.size();i++){
                            int id=(int)ids.get(i);
                            if (point==null){
                                if (previousTrackCollection.contains(id)){
                                    // Whichever ids are found first decide the slots; a slot set
                                    // to -1 waits to be filled by a later id.
                                    point=new Point3D.Integer(id,-1,1);
                                } else {
                                    point=new Point3D.Integer(-1,id,1);
                                }
                                divPixels.put(value, point);
                            } else {
                                if (point.x==-1){
                                    if (previousTrackCollection.contains(id)){
                                        point.x=id;
                                    } else {
                                        //there were no associated cells in the previous time frame --> its a destroyed cell network
                                        //error detected
                                        point.z=10;
                                    }
                                }
                                if (point.y==-1){
                                    point.y=id;
                                }
                                // For a clean division z ends at exactly 2: it starts at 1 for the
                                // first id and adds 1 for the second.
                                point.z++;
                                divPixels.put(value,point);
                            }
                        }
                    }
                }
            }

            //check flood fill 1, control if we have a 2-cell division events
            Set s=divPixels.entrySet();
            Iterator it=s.iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                Point3D.Integer p=(Point3D.Integer)pairs.getValue();
                // Unless mismatches are kept, only regions with exactly two ids survive; with the
                // flag set, partial pairs that still hold -1 are kept too.
                if (p.z!=2 && keepMismatchedDivisionsAndTracks==false){ //sanity check
                    System.err.println("your division mask and your cell tracks do not match --> ignoring division at frame " + timeFrameMin);
                    continue;
                }
                tracks.add(new Point(p.getPoint()));
            }
        }

        //finally do our track centroid check here
        HashMap matchedTracks=matchDivisionTracks(trackedTiledImgPath,tracks);
        if (matchedTracks!=null){
            divisionMap.putAll(matchedTracks);
        }


        return divisionMap;
    }

    /**
     * returns the tracks which are finally kept after the check
     * @param trackedTiledImgPath
     * @param tracks
     * @return
     */

    private HashMap matchDivisionTracks(String trackedTiledImgPath, ArrayList<Point> tracks) {

        HashMap divTracks=new HashMap();
        if (tracks==null || tracks.isEmpty()) return divTracks;

        //get tracked_cells
        ContourTracer ct=new ContourTracer();
        BufferedImage trackedTiledImg=new FileLoader().load(trackedTiledImgPath+"/tracked_cells_resized.tif");
        BufferedImage trackedTiledBD=new FileLoader().load(trackedTiledImgPath+"/tracked_bd.tif");
        BufferedImage div= new FileLoader().load(trackedTiledImgPath+"/dividing_cells_computer_mode.tif");

        // Any missing image gives null instead of an empty map, and callers skip null maps.
        if (trackedTiledBD==null || trackedTiledImg==null || div==null){
            return null;
        }

        //init image w and h
        if (div==null) return divTracks;
        int w=div.getWidth();
        int h=div.getHeight();

        //scan the tracked cell boundaries
        for (int x=1;x<w-1;x++){
            for (int y=1;y<h-1;y++){

                int value=trackedTiledBD.getRGB(x,y);
                if (value!=0 && value!=16777215){

                    //detect original boundaries pixels
                    ct.floodFill(trackedTiledBD,x,y,0);
                    ArrayList ids=ct.getPoints();
                    if (ids==null || ids.isEmpty()) continue;
                    for (int i=0;i<ids.size();i++){
                        Point p=(Point)ids.get(i);
                        int[]neighbor=ct.getNeighborValues(div, p.x, p.y,true);
                        int colorNeighborCount = 0;
                        int blackNeighborCount = 0;
                        int firstNeighbor=-1;
                        boolean twoNeighborsAreDifferent=false;
                        for(int neigh=0;neigh<neighbor.length;neigh++){
                            int neighborValue=neighbor[neigh];
                            if (neighborValue==0){
                                blackNeighborCount++;
                            }
                            if (neighborValue!=16777215 && neighborValue!=0){
                                ++colorNeighborCount;
                                if (firstNeighbor ==-1) {
                                    firstNeighbor=neighborValue;
                                }
                                if (neighborValue != firstNeighbor && firstNeighbor!=-1) twoNeighborsAreDifferent=true;
                            }
                        }
                        // A pixel qualifies only if none of its neighbors in div are 0 and all
                        // colored neighbors have one value, i.e. it lies inside a single division
                        // region.
                        if (!(blackNeighborCount == 0 && colorNeighborCount != 0 && twoNeighborsAreDifferent==false))continue;

                        //collect cell boundaries id and check if they match
                        int[]cells=ct.getNeighborValues(trackedTiledImg, p.x, p.y,true);
                        HashSet trackSet=new HashSet();
                        for (int cel=0;cel<cells.length;cel++){
                            int celValue=cells[cel];
                            if ( !(celValue==16777215 || celValue==0 )){
                                trackSet.add( celValue );
                            }
                        }
                        if (!trackSet.isEmpty()){
                            ArrayList trackToCheckForDivision=new ArrayList(trackSet);
                            // The boundary must separate exactly two tracked cells to be a
                            // division border.
                            if (trackToCheckForDivision.size()==2){
                                Point trackToCheck=new Point((int)trackToCheckForDivision.get(0),(int)trackToCheckForDivision.get(1));
                                Point inverTrackToCheck=new Point(trackToCheck.y,trackToCheck.x);
                                // The pair order taken from the HashSet is arbitrary, so both
                                // orders are tried. A pair in neither order is not a division.
                                if (tracks.contains(trackToCheck)){
                                    divTracks.put(trackToCheck,value);
                                    break;
                                } else if (tracks.contains(inverTrackToCheck)) {
                                    divTracks.put(inverTrackToCheck,value);
                                }
                            }
                        }
                        // Only the first qualifying pixel of each boundary is used.
                        break; // only the first matching pixel of each boundary is used

                    }
                }
            }
        }

        return divTracks;
    }


    /**
     * dummy test
     * @param args
     */

    public static void main(String[] args) {

        CommonUtils.setMaxNbOfProcessorsToMaxPossible();
        String dir = "/list.lst";
        ListReader reader=new ListReader();
        ArrayList paths = reader.readList(dir);

        long startTime=System.currentTimeMillis();
        new DivisionTrackMatcher();
        System.out.println("ellapsed time --> "+(System.currentTimeMillis()-startTime)/1000.+"s");

        System.exit(0);

    }

}
