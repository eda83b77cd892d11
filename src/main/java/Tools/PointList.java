/*
 * Wraps an untyped list of java.awt.Point values kept in insertion order. It has helpers to add
 * points, count them, take the first, drop matching coordinates and produce shifted copies. Shifts
 * return new lists of new Points and leave the stored points as they are.
 */
package Tools;

import Commons.CommonUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PointList implements Iterable{
    /**
     * Raw list; only add and the varargs constructor put Points in, but getPoints hands out this
     * live list, so callers' changes show up here.
     */
    ArrayList points=new ArrayList();
    public PointList(){
        
    }
    public PointList(Point... p){
        points.addAll(Arrays.asList(p));
    }
    @Override
     public Iterator iterator(){
        return points.iterator();
    }
    public void add(Point p){
        points.add(p);
    }
    public void clear(){
        points.clear();
    }
    public int size(){
        return points.size();
    }
    public int count(){
        return size();
    }
    public boolean hasAtLeastTwoPoints(){
        if(points.size()>=2) return true;
        else return false;
    }
    /**
     * Returns null, not an exception, when the list is empty.
     */
    public Point first(){
        if(points.size()<1)return null;
        return (Point) points.get(0);
    }
    public ArrayList getPoints(){
        return points;
    }
    /**
     * Coordinates become offsets from p: (5,7) relative to (2,3) gives (3,4).
     */
    public ArrayList relativeTo(Point p){
        return translate(p.x, p.y);
    }
    // returns new points shifted by (-dx, -dy)
    public ArrayList translate(int dx, int dy){
        ArrayList pts = new ArrayList();
        for(int i=0;i<points.size();i++){
            Point p = (Point)points.get(i);
            int x = p.x-dx;
            int y = p.y-dy;
            pts.add(new Point(x,y));
        }
        return pts;
    }
    /**
     * Removal uses Point.equals, so every stored point with the same x and y goes, duplicates
     * included; null or empty input returns early.
     */
    public void removeAll(ArrayList coords){
        
        if(coords==null||coords.isEmpty())return;
        points.removeAll(coords);
        
    }
    @Override
    public String toString(){
        return points.toString();
    }
     public static void main(String args[]){
        CommonUtils.setMaxNbOfProcessorsToMaxPossible();
        long start=System.currentTimeMillis();
        PointList pts = new PointList();
        // Prints [] false, then one point and false, then lists of two and three points; the
        // fourth add is never printed.
        System.out.println(pts+" "+pts.hasAtLeastTwoPoints());
        pts.add(new Point(0,0));
        System.out.println(pts+" "+pts.hasAtLeastTwoPoints());
        pts.add(new Point(0,1));
        System.out.println(pts);
        pts.add(new Point(0,2));
        System.out.println(pts);
        pts.add(new Point(0,3));
        
        double d=(System.currentTimeMillis()-start)/1000.0;
        System.out.println("ellapsed time --> "+d+"s");
        System.exit(0);
    }
}
