/*
 * Gathers every distinct cell color used across a series of tracked-cell images so that a new
 * color can be chosen that none of them already uses. pickUniqueColor calls collectColors, which
 * builds one CellColorCollector task per listed folder; each task's call() runs extractColors on
 * one image and returns its set of colors. The sets are merged with a fixed group of reserved
 * colors, and the result is handed to new_unique_random_color.
 */
package obfuscated;

import Commons.GenericFunctionTools;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;

public class CellColorCollector extends GenericFunctionTools
	{

	
	public CellColorCollector()
		{
		
		}
	
	
	/**
	 * The arguments become callableParameters, which call() reads later; a single path argument
	 * makes this instance a per-image task.
	 */
	public CellColorCollector(Object... arg)
		{
		setCallableParameters(arg);
		}
	
	
	/**
	 * With exactly one parameter, its string form is taken as an image path and that image's color
	 * set is returned; any other count defers to the superclass.
	 */
	public Object call()
		{
		
		if (callableParameters.length == 1)
			return extractColors(callableParameters[0].toString());
		else
			return super.call();
		}
	
	private HashSet collectColors(ArrayList imgPaths)
		{
		// Task buffer sized to the configured processor count;
		// addCallableOrExecuteIfFullAndSaveOutput returns the array to use next, so ch must be
		// reassigned each time.
		Callable ch[] = new Callable[Commons.CommonTools.nb_of_processors_to_use];

		for (int i = 0; i < imgPaths.size(); i++)
			{

			// Progress is a whole percentage of paths queued so far, e.g. with 4 paths it reports
			// 0, 25, 50 and 75.
			fireProgress(i * 100 / imgPaths.size());

			if (cancel == true)
				return null;

			String inp = (String) imgPaths.get(i);
			String folder = Commons.CommonTools.getName(inp);

			Callable callable = new CellColorCollector(folder + "/tracked_cells_resized.tif");

			ch = addCallableOrExecuteIfFullAndSaveOutput(ch, callable);

			}

		// Runs any tasks still buffered so that getCallableOutputs holds one result per image.
		finalizeAndGetOutPut(ch);

		ArrayList res = getCallableOutputs();

		// Black, white and the other seeded colors are kept in the set so the chosen color can
		// never be one of them.
		HashSet colorsInThisSeries = new HashSet();
		colorsInThisSeries.add(0);
		colorsInThisSeries.add(0xFFFFFF);
		colorsInThisSeries.add(0xEFFFFF);
		colorsInThisSeries.add(0xFF0000);
		colorsInThisSeries.add(0x00FF00);
		colorsInThisSeries.add(0x0000FF);

		// A task whose image failed to load still returns its empty set; null results are skipped.
		for (Object r : res)
			if (r != null)
				{
				HashSet realtime = (HashSet) r;
				colorsInThisSeries.addAll(realtime);
				}

		return colorsInThisSeries;
		}

	public int pickUniqueColor(ArrayList imgPaths)
		{
		HashSet colorsInThisSeries = collectColors(imgPaths);

		return Commons.CommonTools.new_unique_random_color(colorsInThisSeries);

		}

	private HashSet extractColors(String imgPath)
		{
		HashSet cc = new HashSet();
		
		try
			{
			ColorPainter dc = new ColorPainter();

			Commons.ImageLoader jIO = new Commons.ImageLoader();

			BufferedImage img = jIO.load(imgPath);
			int w = img.getWidth();
			int h = img.getHeight();
			for (int x = 0; x < w; x++)
				{
				for (int y = 0; y < h; y++)
					{
					int rgb = img.getRGB(x, y);

					// Black and white pixels are not cell colors and are never filled.
					if (rgb == 0)
						continue;

					if (rgb == 0xFFFFFF)
						continue;

					// erase the region so that each cell color is counted once
					dc.floodFill(img, x, y, 0);

					// The region was already painted 0, so its remaining pixels read as 0 and are
					// skipped, leaving one entry per region.
					cc.add(rgb);

					}
				}
			}
		catch (Exception e)
			{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			pw.close();

			// A failed image is reported and yields whatever colors were found before the failure.
			fireError("\nError:\n" + sStackTrace);
			}

		return cc;

		}

	public static void main(String[] args)
		{
		Commons.CommonTools.setMaxNbOfProcessorsToMaxPossible();

		Commons.ListFileReader recursive = new Commons.ListFileReader();
		ArrayList imgs = recursive.readList("/list.lst");
		long tt0 = System.currentTimeMillis();
		CellColorCollector pc = new CellColorCollector();
		ArrayList imgPaths = imgs;

		pc.collectColors(imgPaths);

		long tt1 = System.currentTimeMillis();
		System.out.println("ellapsed time --> " + (tt1 - tt0) / 1000.0 + "s");

		System.exit(0);
		}
	}
