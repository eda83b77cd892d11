/*
 * Builds per-cell pictures for a segmented image sequence. Each render method loads an image from
 * the folder that Commons.Utils.getName derives from a file path, reads per-cell columns from the
 * TA.db database in that folder, and then either paints cell regions through ColorPainter or draws
 * nematic line segments over the image. renderVerticesImage builds on renderValueImage:
 * renderValueImage writes each cell's value into its pixels, and renderVerticesImage reads those
 * values back and recolours each cell from a vertex-count table. The batch methods walk a file
 * list, report progress and stop on cancel. A few point-set helpers pair points with their nearest
 * neighbours and print distance statistics.
 */
package obfuscated;

import Commons.GenericFunctionTools;
import Commons.ImageColors;

import DB.MySQLDatabseHandler;

import MyShapes.Drawable;
import MyShapes.MyLine2D;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class CellImageTask extends GenericFunctionTools 
{
	static final  int COLOR_DARK_GRAY 		= 0x404040;
	static final  int COLOR_BLUE_GRAY 		= 0x64BE28;
	static final  int COLOR_LIGHT_GRAY 		= 0xBEBE1E; 
	static final  int COLOR_GRAY 			= 0x808080; 
	static final  int COLOR_DARK_BLUE 		= 0x0000AF;
	static final  int COLOR_ORANGE 			= 0xAF0000;
	static final  int COLOR_GREEN_GRAY 		= 0x6400AA;
	static final  int COLOR_RED 			= 0xFA2400;
	static final  int COLOR_BROWN			= 0x964B00;
	
	/**
	 * Maps a vertex count to an RGB colour with no alpha byte. Counts 0 to 3 share one colour,
	 * counts 4 to 10 each have their own, and every count from 11 to 99 gets the brown value.
	 * Counts outside 0 to 99 have no entry and fall through to the fallback in
	 * renderVerticesImage. The keys are boxed Integers, so lookups must pass an int or an Integer,
	 * not a long.
	 */
	static final HashMap VERTEX_COUNT_COLORS = new HashMap();
	static
	{

		VERTEX_COUNT_COLORS.put(0, COLOR_DARK_GRAY);
		VERTEX_COUNT_COLORS.put(1, COLOR_DARK_GRAY);
		VERTEX_COUNT_COLORS.put(2, COLOR_DARK_GRAY);
		VERTEX_COUNT_COLORS.put(3, COLOR_DARK_GRAY);
		VERTEX_COUNT_COLORS.put(4, COLOR_BLUE_GRAY);
		VERTEX_COUNT_COLORS.put(5, COLOR_LIGHT_GRAY);
		VERTEX_COUNT_COLORS.put(6, COLOR_GRAY);
		
		VERTEX_COUNT_COLORS.put(7, COLOR_DARK_BLUE); 
		VERTEX_COUNT_COLORS.put(8, COLOR_ORANGE);
		VERTEX_COUNT_COLORS.put(9, COLOR_GREEN_GRAY);
		VERTEX_COUNT_COLORS.put(10, COLOR_RED); 
		
		//more than 10 vertices - display same color
		VERTEX_COUNT_COLORS.put(11, COLOR_BROWN);

		// Starts at 12 because 11 is already entered above, which makes the brown range run from
		// 11 to 99.
		for (int i = 12; i < 100; i++)
		{
			VERTEX_COUNT_COLORS.put(i, COLOR_BROWN);
		}


	}

    /**
     * Stores the parameters for call(). processEach uses this constructor to build one task per
     * file.
     */
    public CellImageTask(Object...parameters)
    {
        super();
        setCallableParameters(parameters);
    }

	public CellImageTask()
	{
		super();
	}

	public Object call()
	{
			
		switch(callableParameters.length)
		{
			case 5:
				break;
				
			case 1:
				break;
		}
		
		return super.call();
	}

	/**
	 * Wraps each file in its own CellImageTask and hands it to the shared callables batch, which
	 * is sized by the number of processors to use. The remaining batch is flushed after the loop.
	 */
	public void processEach(ArrayList allFiles)
	{

		Callable[] callables = new Callable [Commons.Utils.nb_of_processors_to_use];

		int size = allFiles.size();

		int progress;

		for(int i = 0; i < size; i++)
		{

			// Percent done before file i. With 4 files this gives 0, 25, 50 and 75; the loop
			// itself never reports 100.
			progress = i*100/size;
			
			fireProgress(progress);
			// Returning here skips the flush below, so any tasks still waiting in the batch are
			// left unrun.
			if (cancel) return;
		
			callables = addCallableOrExecuteIfFullAndSaveOutput(
				callables,
				new CellImageTask(allFiles.get(i)));

		}
		
		finalizeAndGetOutPut(callables);
		getCallableOutputs();
	}

	/**
	 * Walks the paths through Commons.Utils.getName only to report progress and honour cancel; no
	 * task is queued into the array.
	 */
	public void resolveNames(ArrayList allFiles)
	{

		Callable[] callables = new Callable [Commons.Utils.nb_of_processors_to_use];


		int progress;

		for(int i = 0; i < allFiles.size(); i++)
		{
			progress = i*100/allFiles.size();

			fireProgress(progress);
			if (cancel) return;


			Commons.Utils.getName((String)allFiles.get(i));

		}
		finalize(callables);

	}

	/**
	 * Loads an image from the output folder of the given path and writes it back there as a PNG.
	 * Any exception, not only I/O, is turned into an error event.
	 */
	public void exportCellImage(String trackingOverlayPath)
	{
		
		try
		{
			
			String outputFolder = Commons.Utils.getName(trackingOverlayPath);
			
			BufferedImage grayLevelImg = new Commons.ImageLoader().load(outputFolder + "/...");
			
			int w = grayLevelImg.getWidth();
			int h = grayLevelImg.getHeight();
			
				for(int i = 0; i < w; i++)
				{
					for(int j = 0; j < h; j++)
					{
						
						grayLevelImg.getRGB(i,j);
						
						
					}
				}
				
				
			
			String outputPath = outputFolder + "/....png";
			
			Commons.ImageTools.save(grayLevelImg, outputPath);
			
		}
		catch (Exception e)
		{
			// Renders the stack trace into a string so it can be passed to listeners through
			// fireError instead of going to the console.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			String trace = sw.toString();
			pw.close();
			
			fireError("\nError:\n" + trace);
		}
		
		
	}

	/**
	 * Same export as exportCellImage, repeated for each file. Because one try wraps the whole
	 * loop, the first failing file stops all the files after it.
	 */
	public void exportCellImages(ArrayList allFiles)
	{

		try
		{



			int progress;

			for(int i = 0; i < allFiles.size(); i++)
			{
				progress = i*100/allFiles.size();

				fireProgress(progress);
				if (cancel) return;
				
				String outputFolder = Commons.Utils.getName((String)allFiles.get(i));

				BufferedImage grayLevelImg = new Commons.ImageLoader().load(outputFolder + "/...");

				int w = grayLevelImg.getWidth();
				int h = grayLevelImg.getHeight();

				for(int k = 0; k < w; k++)
				{
					for(int j = 0; j < h; j++)
					{

						grayLevelImg.getRGB(k,j);


					}
				}


				String outputPath = outputFolder + "/....png";

				Commons.ImageTools.save(grayLevelImg, outputPath);

			}

		}
		catch (Exception e)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			String trace = sw.toString();
			pw.close();

			fireError("\nError:\n" + trace);
		}


	}

	/**
	 * Prints, for each frame index, the size of the first requested column and the contents of the
	 * next two.
	 */
	public void printColumnsFromDb(ArrayList allFiles)
	{
		MySQLDatabseHandler database = null;
		try
		{

				ArrayList columns = new ArrayList();

				// Needs at least one file, because the database is opened next to the first one.
				// An empty list throws IndexOutOfBoundsException, and that exception is not caught
				// here.
				File anyFile = new File((String)allFiles.get(0)) ;
				String parent = anyFile.getParent();
				
				database = new MySQLDatabseHandler(parent + "/TA.db");
				int index;

				// Frame indices run from 0 to size minus 2, so with 3 files only frames 0 and 1
				// are queried.
				for(int i = 0; i < allFiles.size() -1 ; i ++)
				{

					String columnsNames[] = 
					{
							"local_id_cells",
							"area_cells"
							,"first_pixel_x_cells"
							,"first_pixel_y_cells"
							,"center_x_cells"
							,"center_y_cells"
					};

					index = i;
					
					ArrayList columnPool[] = database.getColumnsWhere("Cells", "frame_nb_cells == "+ index, columnsNames);
					// a frame without rows gives null
					if (columnPool == null) continue;
					System.out.println(columnPool[0].size());
					System.out.println(columnPool[1]);
					System.out.println(columnPool[2]);
				}


		}
		catch (SQLException e)
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			fireError("\nError:\n" + sw);
		}
		finally
		{
			try
			{
				// Closes the database whether or not a query failed. An error while closing is
				// swallowed so it cannot hide the original one.
				if (database != null) database.closeDb();
			}
			catch (SQLException e)
			{
				//ignore
			}
		}
	}

	public void markRegion(int x, int y, int w, int h)
	{
		
	}


	/**
	 * Draws per-cell polarity segments over the image at path, after optionally reducing the image
	 * to one colour channel. If no segments can be loaded, the image is returned without an
	 * overlay.
	 */
	public static BufferedImage renderCellsWithPolarity(String path, String axesNames, boolean excludeBorderCells, double multiplier, boolean normalized, float thickness, int colorInt, boolean rescale, boolean binned, int binSize)

	{
		
		BufferedImage resultImage = new Commons.ImageLoader().load(path);

		// The suffix of axesNames picks the channel: h1 keeps red, h2 green and h3 blue, with
		// forceWhite given the matching index 0, 1 or 2. Any other suffix leaves the loaded image
		// as it is.
		if (axesNames.endsWith("h1"))
		{
			resultImage = ImageColors.RGB2R(resultImage);
			resultImage = ImageColors.forceWhite(resultImage, 0);
		}	
		else
		if (axesNames.endsWith("h2"))
		{
			resultImage = ImageColors.RGB2G(resultImage);
			resultImage = ImageColors.forceWhite(resultImage, 1);

		}	
		else		
		if (axesNames.endsWith("h3"))
		{
			resultImage = ImageColors.RGB2B(resultImage);
			resultImage = ImageColors.forceWhite(resultImage, 2);
	
		}
	
		String tableName = "Cells";

		// The first two columns are the nematic components and the last two the cell centre, which
		// is the order loadDrawables expects. For example, axesNames "h1" with rescale false and
		// normalized true reads P1_polarity_h1_normalized and P2_polarity_h1_normalized.
		String [] columns = {
				(rescale ? "V": "P") +"1_polarity_" + axesNames + (normalized ? "_normalized" : ""),
				(rescale ? "V": "P") +"2_polarity_" + axesNames + (normalized ? "_normalized" : ""),
				"center_x_cells", 
				"center_y_cells"};
	
	
		ArrayList sourceList = loadDrawables(path, excludeBorderCells, multiplier, tableName, thickness,  colorInt, binned,  binSize, rescale, columns);
		
		Graphics2D drawer = resultImage.createGraphics();

		// Only Drawable entries are drawn. A null list from loadDrawables leaves the image
		// unchanged.
		if (sourceList != null)
		for(Object o : sourceList)
		{
			if (rescale && o instanceof Drawable)
			{
			}	
			
			if (o instanceof Drawable)
				((Drawable)o).drawAndFill(drawer);

		}

		// Releases the Graphics2D once all segments are drawn. The drawing itself stays in
		// resultImage.
		drawer.dispose();
		
		return resultImage;
		
	}
	

	/**
	 * Overlays the stretch nematic of each cell on the loaded image, with one unbinned, unrescaled
	 * segment per cell.
	 */
	public static BufferedImage renderStretchImage(String path, boolean excludeBorderCells, double multiplier, float thickness, int colorInt)
	{

		BufferedImage resultImage = new Commons.ImageLoader().load(path);

		String tableName = "Cells";
		int binSize = 0;
		boolean binned = false;
		boolean rescale = false;
		String [] columns = {"S1_stretch_cells","S2_stretch_cells", "center_x_cells", "center_y_cells"};
		ArrayList sourceList = loadDrawables(path, excludeBorderCells, multiplier, tableName, thickness,  colorInt, binned,  binSize, rescale, columns);

		Graphics2D drawer = resultImage.createGraphics();

		if (sourceList != null)
			for(Object o : sourceList)
			{
				if (o instanceof Drawable)
					((Drawable)o).drawAndFill(drawer);

			}

		drawer.dispose();
		return resultImage;

	}
	
	
	/**
	 * Turns rows of the given table into coloured line segments. Columns 0 and 1 must hold the
	 * nematic components and columns 2 and 3 the cell centre. It returns null if path is null, if
	 * the folder has no TA.db, if the query returns nothing, or if an SQLException occurs. In
	 * binned mode there is one segment per occupied bin instead of one per cell.
	 */
	public static ArrayList loadDrawables(String path, boolean excludeBorderCells, double multiplier, String tableName, float thickness, int colorInt, boolean binned, int binSize, boolean rescale, String ... columns)
	{
		if (path == null) return null;
			
		ArrayList[] columnPool;
		
		MySQLDatabseHandler database = null;
		try
		{
			String outputFolder = Commons.Utils.getName(path);
			
			// Checks for the file before opening the handler, so a folder that has not been
			// analysed yields null instead of a database error.
			if(!new File(outputFolder + "/TA.db").exists())
			{
				return null;
			}
			
			database = new MySQLDatabseHandler(outputFolder + "/TA.db");



			if(!excludeBorderCells)
			{
				columnPool = database.getColumns(tableName, columns);
			} 
			else 
			{
				// The border flag is stored as text, so the filter compares it with the string
				// 'false'.
				columnPool = database.getColumnsWhere(tableName, "is_border_cell == 'false'", columns);
			}

			if (columnPool == null || columnPool.length == 0)
			{
				database.closeDb();
				return null;
			}

			
			
			ArrayList drawables = new ArrayList();
			

		
				// Builds one CellNematic per row, taking the two components from columns 0 and 1
				// and the centre from columns 2 and 3.
				ArrayList sourceList = database.toArrayListNematic(columnPool, 0, 1, 2, 3);
	

				if (!binned)
				{

					for (Iterator it = sourceList.iterator(); it.hasNext();)
					{
						MyLine2D.Double cellBorder ;

						CellNematic nematic = ((CellNematic)it.next());

						// Without rescale the nematic builds its own line scaled by multiplier.
						// With rescale, the segment runs from the centre to the centre plus (dx,
						// dy), and the result is then scaled by multiplier.
						if (!rescale)
						{
							cellBorder   = nematic.toLine(multiplier);
						}
						else
						{
							Point2D.Double centroid = nematic.getCenter();
							cellBorder = new ScaledSegment(centroid.x, centroid.y, centroid.x + nematic.dx, centroid.y + nematic.dy).scale(multiplier);
						}

						cellBorder.setDrawColor(colorInt);
						cellBorder.setStrokeSize(thickness);

						drawables.add(cellBorder);
					}
				}
				else
				{
					// group cells into square bins of size binSize and draw one averaged line per bin
					Point2D.Double 	location;  HashMap neighboors = new HashMap();
	
					for (Iterator it = sourceList.iterator(); it.hasNext();)
					{
						CellNematic nematic = ((CellNematic)it.next());
						location = nematic.getCenter();
				
						// Integer bin index; with binSize 50, a centre at (120, 30) goes into bin (2,
						// 0). binSize must be non-zero, or the division gives infinity or NaN and the
						// cast saturates.
						int x = (int)(location.x/binSize); 
						int y = (int)(location.y/binSize);
				
						
						Point pt = new Point(x,y);
						
						
						ArrayList neighboorhood;
						
						// Point compares by x and y, so all cells with the same bin index share
						// one list.
						if (neighboors.containsKey(pt))
						{
							neighboorhood = (ArrayList)neighboors.get(pt);
						}
						else
						{
							neighboorhood = new ArrayList();
						}
						
						neighboorhood.add(nematic);
						neighboors.put(pt, neighboorhood);

					}
					
					// HashMap order is not defined, so in binned mode the segments come out in no
					// fixed order.
					for(Iterator i = neighboors.entrySet().iterator(); i.hasNext(); )
					{
						Map.Entry entryPoint = (Map.Entry) i.next();
						Point entryLocation = (Point) entryPoint.getKey();
					
						ArrayList l =(ArrayList) entryPoint.getValue();
						
						CellNematic neighboor = new CellNematic((CellNematic[]) l.toArray( new CellNematic[l.size()]));
						// Each averaged line is centred on its bin's middle: bin (2, 0) with binSize 50
						// gets (125, 25). binSize /2.0 keeps the half step when binSize is odd.
						neighboor.setCenter(new Point2D.Double(entryLocation.x*binSize+ binSize /2.0, entryLocation.y*binSize+ binSize /2.0));
						
						MyLine2D.Double rect ;

						if (!rescale)
						{
							rect   = neighboor.toLine(multiplier);
						}
						else
						{
							Point2D.Double centroid = neighboor.getCenter();
							rect = new ScaledSegment(centroid.x, centroid.y, centroid.x + neighboor.dx, centroid.y + neighboor.dy).scale(multiplier);
						}

						rect.setDrawColor(colorInt);
						rect.setStrokeSize(thickness);
					
						drawables.add(rect);
						
						
						
					}
					
		}


			// The database is closed on this success path and on the empty-result path above. The
			// catch below covers only SQLException.
			database.closeDb();
			return drawables;
		} 
		catch (SQLException e)
		{
			try
			{
				if (database != null)database.closeDb();

			}
			catch (Exception e2)
			{
				//ignore
			}
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Paints each cell with its area value, reading the first-pixel coordinates and area_cells
	 * from the cells table.
	 */
	public static BufferedImage renderAreaImage(String file)
	{
		String[] columns = {"first_pixel_x_cells","first_pixel_y_cells", "area_cells"};
		
		String tableName = "cells";
		
		return renderValueImage(file,tableName, columns);

	}

	/**
	 * Same as renderAreaImage, but each cell is painted with perimeter_length instead of the area.
	 */
	public static BufferedImage renderPerimeterImage(String file)
	{
		
		
		String[] columns = {"first_pixel_x_cells","first_pixel_y_cells", "perimeter_length"};
		
		String tableName = "cells";
		
		return renderValueImage(file,tableName, columns);

	}


	/**
	 * Colours each cell by its vertex count, using either the cut-off or the no-cut-off count
	 * column. It returns null when renderValueImage does.
	 */
	public static BufferedImage renderVerticesImage(String file, boolean cutOff)
	{


		String[] columns = {"first_pixel_x_cells","first_pixel_y_cells", cutOff ? "nb_of_vertices_cut_off": "nb_of_vertices_no_cut_off"};

		String tableName = "cells";

		BufferedImage handImg = renderValueImage(file, tableName, columns);
		if (handImg == null) return null;

		// handImg is kept for reading the counts and for marking cells as done, while the copy
		// receives the final colours.
		BufferedImage coloredImage = Commons.Utils.copyImg(handImg);

		ColorPainter c = new ColorPainter();


		int w = handImg.getWidth();
		int h = handImg.getHeight();

		int index;
		Integer lookup;
		for(int i = 0; i < w; i++)
		{
			for(int j = 0; j < h; j++)
			{

				index = handImg.getRGB(i,j);

				// 0 and white are treated as background and skipped. Because each visited cell is
				// filled with 0 in handImg, the remaining pixels of that cell then read as
				// background.
				switch (index)
				{
					
					//background black pixels
					case 0:
						break;
					
					//background white pixels
					case 0xFFFFFF:
						break;

					default:
						
						// handImg is loaded as a MyBufferedImage, whose getRGB has no alpha byte, so
						// the value is the vertex count itself; counts from 0 to 99 hit the table.
						lookup =(Integer) VERTEX_COUNT_COLORS.get(index);
						
						if (lookup != null)
						{
							c.fillCell(handImg,  i,  j, 0);
							c.paintLastCell(coloredImage, lookup);
						}
						else
						{
							c.fillCell(handImg,  i,  j, 0);
							// Used only for values missing from the table. A negative value gets
							// dark gray and a value of 100 or more gets brown, for example 150
							// gives brown.
							c.paintLastCell(coloredImage, index < 3 ? COLOR_DARK_GRAY : (index > 11 ? COLOR_BROWN : COLOR_DARK_GRAY));
						}

				} 

			}
		}
		return coloredImage;

	}

	/**
	 * Loads handCorrection.tif and fills each cell, found from its first pixel in columns 0 and 1,
	 * with the value from column 2 truncated to an int. For example, an area of 152.7 is filled as
	 * 152. The pixel value therefore carries the value itself, not a display colour.
	 */
	private static BufferedImage renderValueImage(String file, String tableName,	String ... columns)
	{

		MySQLDatabseHandler database = null;
		try
		{
			String outputFolder = Commons.Utils.getName(file);

			BufferedImage handImg = new Commons.ImageLoader().load(outputFolder+"/handCorrection.tif");

			database = new MySQLDatabseHandler(outputFolder + "/TA.db");


			ArrayList[] coordinatesColumnPool = database.getColumns( tableName,	columns);

			if (coordinatesColumnPool == null || coordinatesColumnPool.length == 0)
			{
				database.closeDb();
				return null;
			}

			ColorPainter c = new ColorPainter();


			ArrayList areas = database.toArrayListDouble(coordinatesColumnPool, 2);

			// areas and coordinates come from the same column pool, so index k refers to the same
			// cell in both lists.
			ArrayList coordinates = database.toArrayListPoint2D(coordinatesColumnPool, 0,1);


			int k = 0;
			for (Iterator it = coordinates.iterator(); it.hasNext();)
			{

				Point2D.Double currentCell = (Point2D.Double)it.next();

				c.fillCell(handImg, (int) currentCell.x,(int) currentCell.y, ((Double) areas.get(k)).intValue());
				k++;

			}


			database.closeDb();
			return handImg;
		} 
		catch (SQLException e)
		{
			try
			{
				if (database != null)database.closeDb();

			}
			catch (Exception e2)
			{

				//ignore
			}
			e.printStackTrace();
		}

		return null;


	}

	/**
	 * Marks border cells on handCorrection.tif. With both flags false, or with no TA.db in the
	 * folder, the image is returned unmarked.
	 */
	public static BufferedImage renderBorderImage(String file, boolean rootCells, boolean extendedBorder)
	{

		String[] columns = {"first_pixel_x_cells","first_pixel_y_cells", "is_border_cell", "is_border_cell_plus_one"};

		String tableName = "cells";

		MySQLDatabseHandler database = null;
		try
		{
			String outputFolder = Commons.Utils.getName(file);

			BufferedImage handImg = new Commons.ImageLoader().load(outputFolder+"/handCorrection.tif");

			if (!rootCells && !extendedBorder)
			{
				return handImg;
			}

			if(!new File(outputFolder + "/TA.db").exists())
			{
				return handImg;
			}

			database = new MySQLDatabseHandler(outputFolder + "/TA.db");


			// get the "is_border_cell_plus_one" type and "is_border_cell" type
			ArrayList[] coordinatesColumnPool = database.getColumns( tableName,	columns);

			if (coordinatesColumnPool == null || coordinatesColumnPool.length == 0)
			{
				database.closeDb();
				return null;
			}


			ColorPainter c = new ColorPainter();


			ArrayList binariesAsStrings = database.toArrayListBoolean(coordinatesColumnPool, 2);
			ArrayList binariesAsStringsPlusOne = database.toArrayListBoolean(coordinatesColumnPool, 3);

			ArrayList coordinates = database.toArrayListPoint2D(coordinatesColumnPool, 0,1);


			int k = 0;
			for (Iterator it = coordinates.iterator(); it.hasNext();)
			{

				Point2D.Double currentCell = (Point2D.Double)it.next();

				// Cells in the extended border ring are filled red first.
				if (extendedBorder && (Boolean)binariesAsStringsPlusOne.get(k))
				{
					c.fillCell(handImg, (int) currentCell.x,(int) currentCell.y, 0xFF0000);
				}

				if (rootCells ||extendedBorder)
				{
					if ((Boolean)binariesAsStrings.get(k))
					{
						// With only extendedBorder set, border cells are filled black over any red
						// from the step above, so only the outer ring stays red. With rootCells
						// set, border cells are filled red.
						if (extendedBorder && !rootCells)
						{
							c.fillCell(handImg, (int) currentCell.x,(int) currentCell.y, 0);
						}
						else
						{
							c.fillCell(handImg, (int) currentCell.x,(int) currentCell.y, 0xFF0000);
						}
					}
				}


				k++;

			}


			database.closeDb();
			return handImg;
		} 
		catch (SQLException e)
		{
			try
			{
				if (database != null)database.closeDb();

			}
			catch (Exception e2)
			{

				//ignore
			}
			e.printStackTrace();
		}

		return null;
	}
		
	/**
	 * Checks every ordered pair of distinct indices and keeps the first closest pair found. With
	 * fewer than two points, both slots of the result stay null.
	 */
	public static Point[] closestPointPair (Point...points)
	{
		
		// Starting at Integer.MAX_VALUE means that pairs at least that far apart are never chosen.
		double minDist =  Integer.MAX_VALUE;
		Point[] closestPair = new Point[2];
		
		for (int i =0; i < points.length; i++)
		{
			Point pt1 = points[i];
			
			for(int j=0; j < points.length; j++)
			{
				if (i==j)continue;
				
				Point pt2 = points[j]; 
				
				// The strict comparison keeps the earlier pair on a tie, so for a closest pair at
				// indices a < b the result is points[a], points[b].
				if (pt1.distance(pt2) < minDist)
				{
					closestPair[0] = pt1;
					closestPair[1] = pt2;
					minDist = pt1.distance(pt2);
				}
				
			}
		}
		
		return closestPair;
	}
	
	/**
	 * Same search as closestPointPair, using double coordinates.
	 */
	public static Point2D.Double [] closestPointPairD (Point2D.Double...points)
	{
		
		double minDist =  Integer.MAX_VALUE;
		Point2D.Double[] closestPair = new Point2D.Double[2];
		
		for (int i =0; i < points.length; i++)
		{
			Point2D.Double pt1 = points[i];
			
			for(int j=0; j < points.length; j++)
			{
				if (i==j)continue;
				
				Point2D.Double pt2 = points[j]; 
				
				if (pt1.distance(pt2) < minDist)
				{
					closestPair[0] = pt1;
					closestPair[1] = pt2;
					minDist = pt1.distance(pt2);
				}
				
			}
		}
		
		return closestPair;
	}
	
	
	/**
	 * Matches each source point to its nearest destination point. It prints the x and y difference
	 * of every match, then the total distance, the mean distance and the sum of squared distances.
	 */
	public void printMatchDistances(ArrayList <Point2D.Double> sourcePoints,
			ArrayList <Point2D.Double> destination)
	{
		
		ArrayList <Point2D.Double[]> pairs = new ArrayList <Point2D.Double[]>();
		
		for (Point2D.Double pt1 : sourcePoints)
		{
			
			double minDist =  Integer.MAX_VALUE;
			Point2D.Double[] closestPair = new Point2D.Double[2];
			
			
			// destination must not be empty. Otherwise closestPair stays null and the distance
			// call in the next loop throws a NullPointerException.
			for(Point2D.Double pt2 : destination)
			{
				
				
				double d =  pt2.distance(pt1);
				
				if ( d< minDist)
				{
					closestPair[0] = pt1;
					closestPair[1] = pt2;
					minDist = d;
				}
				
			}
			
			pairs.add(closestPair);
			
		}
		
		double totalD = 0;
		double squareD = 0;
		
		for (Point2D.Double[] pair : pairs)
		{
			double d = pair[0].distance(pair[1]);
	
			totalD += d;
			
			squareD += d*d;
			
			System.out.println( (pair[0].x - pair[1].x) +" " +(pair[0].y - pair[1].y));

		}
		
		// With no source points the mean is 0/0 and prints as NaN.
		System.out.println(totalD + " " + totalD/pairs.size() + " " + squareD);
		
	}

	
	/**
	 * Grid-searches integer offsets (i, j) and prints the one whose translated source points have
	 * the smallest summed nearest-destination distance. step must be positive for the loops to
	 * end.
	 */
	public void findBestTranslation(ArrayList <Point2D.Double> sourcePoints,
			ArrayList <Point2D.Double> destination, int reqW, int reqH, int step)
	{

		ArrayList <Point2D.Double[]> pairs;

		double min = Integer.MAX_VALUE;
		Point	bestTransPoint = new Point();

		// For example, reqW 10 with step 5 tries i = -5 and i = 0; the upper half-width is
		// excluded.
		for (int i = -reqW/2; i < reqW/2; i+=step)
		{
			for (int j = -reqH/2; j < reqH/2; j+=step)
			{

				pairs = new ArrayList <Point2D.Double[]>();

				for (Point2D.Double pt1 : sourcePoints)
				{

					Point2D.Double translatedPt1 = new Point2D.Double(pt1.x + i, pt1.y + j);
					
					double minDist =  Integer.MAX_VALUE;
					Point2D.Double[] closestPair = new Point2D.Double[2];


					for(Point2D.Double pt2 : destination)
					{


						double d =  pt2.distance(translatedPt1);

						if ( d< minDist)
						{
							closestPair[0] = translatedPt1;
							closestPair[1] = pt2;
							minDist = d;
						}

					}

					pairs.add(closestPair);

				}

				double totalD = 0;
				double squareD = 0;

				for (Point2D.Double[] pair : pairs)
				{
					double d = pair[0].distance(pair[1]);

					totalD += d;

					squareD += d*d;

				}


				min = Math.min(totalD, min);


				// Equal totals also pass this test, so on a tie the offset scanned last wins.
				if (totalD == min)
				{
					bestTransPoint.x = i;
					bestTransPoint.y = j;
				}

			}
		}
		System.out.println("trans = " + bestTransPoint + " min " + min);

	}
	
	/**
	 * Prints how many source points lie strictly inside a 20 by 20 window centred on the mean of
	 * the source points.
	 */
	public void countPointsInCentralWindow(ArrayList <Point2D.Double> sourcePoints,
			ArrayList <Point2D.Double> destination)
	{
			
			int w = 20;
			int h = 20;
		
			double hw = 128d*1;
			
			Point2D.Double center = new Point2D.Double();
			
			for (Point2D.Double pt1 : sourcePoints)
			{
				center.x += pt1.x;
				center.y += pt1.y;
			}
			
			// With no source points the centre becomes NaN, every comparison below fails, and the
			// count printed is 0.
			center.x /= sourcePoints.size();
			center.y /= sourcePoints.size();
			
			// w/2 is integer division, so the window reaches 10 on each side of the centre, for
			// example from 90 to 110 around a centre of 100.
			double minX = center.x - w/2; 
			double maxX = center.x + w/2;
		
			double minY = center.y - h/2; 
			double maxY = center.y + h/2;		
			
			// Point2D.Double compares by coordinates, so duplicate points are counted once.
			HashSet inWindow = new HashSet();
			
			for(Point2D.Double pt2 : sourcePoints)
			{
				if (pt2.x > minX
				&& pt2.x < maxX
				&& pt2.y > minY
				&& pt2.y < maxY)
				{
					inWindow.add(pt2);
				}	
			}
			
		System.out.println(sourcePoints.size() +" " + inWindow.size());
		
	}


/**
 * Shows renderBorderImage with each of the four combinations of its two flags, one window per
 * result.
 */
public static void main(String[] args)
{

	String s8 = "/D/sample_images_PA/trash_test_mem/mini_vide/focused_Series016";
	String s9 = "/D/sample_images_PA/trash_test_mem/mini_vide/focused_Series016";

	Commons.ImageTools.popJ(new BufferedImage[]{renderBorderImage(s8, true, true)});
	Commons.ImageTools.popJ(new BufferedImage[]{renderBorderImage(s9, true, false)});

	Commons.ImageTools.popJ(new BufferedImage[]{renderBorderImage(s9, false, true)});
	Commons.ImageTools.popJ(new BufferedImage[]{renderBorderImage(s9, false, false)});
}

}
