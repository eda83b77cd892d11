package obfuscated;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Column specifications for MySQLDatabseHandler.csv2sql, and DivisionTracker's names for the
 * position tracking and cropping of PositionTracker.
 */
public class ColumnSpec
{
	/**
	 * One {name, SQL type} pair per column. The third argument is null at every call site; nothing
	 * tells what it held, so it is not used.
	 */
	public static ArrayList create(String[] names, String[] types, Object unused)
	{
		ArrayList<String[]> specs = new ArrayList<String[]>();
		// types must be at least as long as names. Extra types are ignored.
		for (int i = 0; i < names.length; i++) specs.add(new String[] { names[i], types[i] });
		return specs;
	}

	public ArrayList<Point> cellPositions(ArrayList files)
	{
		// A new PositionTracker per call, so calls share no tracker.
		return new PositionTracker().getPositions(files);
	}

	public int[] cropBounds(ArrayList<Point> positions)
	{
		return new PositionTracker().getBounds(positions);
	}

	public static BufferedImage cropRegion(int minX, int minY, int maxX, int maxY, BufferedImage img, int x, int y)
	{
		return PositionTracker.cropAround(minX, minY, maxX, maxY, img, x, y);
	}
}
