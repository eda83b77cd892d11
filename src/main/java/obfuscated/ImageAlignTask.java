/*
 * Estimates the translation between each pair of consecutive images in a list. computeShifts
 * queues one task per pair; each task's call() loads both images and passes them to computeOffset,
 * which runs a TemplateMatcher search. The resulting list holds a zero shift for the first image,
 * followed by the task outputs.
 */
package obfuscated;

import Commons.GenericFunctionTools;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class ImageAlignTask extends GenericFunctionTools
{

	public ImageAlignTask()
	{
	}

	public ImageAlignTask(Object... parameters)
	{
		setCallableParameters(parameters);
	}

	/**
	 * Only a three-parameter task is treated as an alignment: two image paths and a search radius.
	 */
	public Object call()
	{
		if (callableParameters == null) return null;

		switch (callableParameters.length)
		{
			case 3:

				return alignImages((String) callableParameters[0],
							(String) callableParameters[1],
							Commons.Utils.String2Int(callableParameters[2]));
		}

		return super.call();
	}

	public ArrayList computeShifts(ArrayList allFiles, final int searchRectangleRadius)
	{

		ArrayList shifts = new ArrayList();

		// The first image is the reference, so its shift is (0, 0) and there is one entry per
		// image.
		shifts.add(new Point());

		Callable[] callables = new Callable[Commons.Utils.nb_of_processors_to_use];

		int size = allFiles.size();

		for(int i = 1; i < size; i++)
		{
			fireProgress(i*100/size);
			if (cancel) return shifts;

			// Each task compares image i-1 with image i, so each shift is relative to the previous
			// image, not to the first.
			callables = addCallableOrExecuteIfFullAndSaveOutput(
					callables,
					new ImageAlignTask(allFiles.get(i - 1),
							allFiles.get(i),
							searchRectangleRadius
							)
					);

		}

		finalizeAndGetOutPut(callables);

		ArrayList outputList = getCallableOutputs();

		if (outputList == null) return shifts;

		for (Iterator it = outputList.iterator(); it.hasNext();)
		{

			Point shift = (Point)it.next();
			shifts.add(shift);
		}

		return shifts;

	}

	private  Point alignImages(String imgSrc1, String imgSrc2, int searchRectangleRadius)
	{
		return computeOffset(new Commons.ImageLoader().load(imgSrc1),
		new Commons.ImageLoader().load(imgSrc2), searchRectangleRadius);
	}

	/**
	 * The search window is one seventh of the second image's size, for example 100 by 100 for a
	 * 700 by 700 image. The scale range is derived from the radius.
	 */
	public Point computeOffset(BufferedImage 	img1,
		BufferedImage	img2,
		int searchRectangleRadius)
	{
		int wInt = img2.getWidth();
		int hInt = img2.getHeight();


		int templateW = 32;
		int templateH = 32;

		int minScale = Commons.Utils.getMinScale(searchRectangleRadius);
		int maxScale = Commons.Utils.getMaxScale(searchRectangleRadius);

		TemplateMatcher matcher = new TemplateMatcher(img1, templateW, templateH, 2);

		int reqW 	 = wInt/7;
		int reqH 	 = hInt/7;

		// The pixels are passed as one row-major ARGB int array with a scan width equal to the
		// image width.
		Point2D.Double offset =
			matcher.match(img2.getRGB(0, 0, wInt, hInt, null, 0, wInt),
			reqW,
			reqH, 3, new Rectangle(0,0,wInt, hInt), minScale, maxScale);

		// The cast truncates toward zero, so an offset of -2.7 becomes -2.
		return new Point((int)offset.x, (int)offset.y);
	}

	public static void main(String[] args)
	{
		File s = new File ("%APPDATA%");

		System.out.println(s.toString());

	}

}
