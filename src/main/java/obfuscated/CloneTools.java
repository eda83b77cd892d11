package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.MyBufferedImage;
import Commons.MyWriter;
import Commons.TextParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * In the binary images handled here, 0 is tested as black and 255 as white. The methods share
 * fillHelper and read its last fill (pixel list, count, centroid) right after filling, so one
 * instance must not run two of them at once.
 */
public class CloneTools extends GenericFunctionTools
{
	// helper filling the connected components of the images
	ColorMarker fillHelper = new ColorMarker();
	
	// directions of the search used by the division correction
	private static int DIRECTION_UP = 0;
	/**
	 * correctDivisionCells sends any d other than LEFT or RIGHT to the column branch, where only
	 * UP and DOWN fill anything.
	 */
	private static int DIRECTION_DOWN = 1;
	private static int DIRECTION_LEFT = 2;
	private static int DIRECTION_RIGHT = 3;
	
	// possible modes of the output file naming
	public static final int DEFAULT_MODE = 0;
	/**
	 * In computeCloneStretchAngles any mode other than DEFAULT_MODE becomes the number in the file
	 * names.
	 */
	public static final int ALTERNATE_MODE = 1;

	
	// constructor
	public CloneTools()
	{
	}
	
	// constructor
	public CloneTools(Object ... objs)
	{
		// Stores the parameters read by call. The parallel methods create one instance per folder,
		// so each task has its own fillHelper.
		setCallableParameters(objs);
	}
	
	
	/**
	 * Only three-parameter arrays do anything. An ArrayList second parameter selects
	 * filterImageByColors; any other is parsed as a frame number for transformAndSaveImage. Every
	 * path returns null.
	 */
	@Override
	public Object call()
	{	
		// if the functions parameters are not defined, do nothing
		if (callableParameters == null) return null;
		
		// otherwise,...
		else
		{
			// if there are 3 parameters,...
			if (callableParameters.length == 3)
			{
				// if the second parameter is a list of objects,...
				if (callableParameters[1] instanceof ArrayList)
				{
					// The cast checks no elements. colors is only used through contains, so a
					// non-Integer entry never matches.
					@SuppressWarnings("unchecked")
					ArrayList<Integer> colors = (ArrayList<Integer>) callableParameters[1];
			
					// filter the cells by color from the i-th frame in the j-th embryo
					filterImageByColors((String) callableParameters[0], colors, CommonUtils.String2Int(callableParameters[2].toString()));
				}
				
				// otherwise,...
				else
				{
					// transform the binary image of the given frame and save it under the other frame name
					transformAndSaveImage((String) callableParameters[0], CommonUtils.String2Int(callableParameters[1].toString()), CommonUtils.String2Int(callableParameters[2].toString()));
				}
			}
			
			// return nothing
			return null;
		}
	}
	
	
	// processes each folder of the list in parallel, transforming the n1-th binary image into the n2-th one
	public void processImagesInParallel(ArrayList<String> l, int n1, int n2)
	{
		// define the callables
		Callable[] calls = new Callable[CommonUtils.nb_of_processors_to_use];
		
		// for each folder selected for analysis,...
		for (int nn1 = 0; nn1 < l.size(); nn1++)
		{
			// fire the progress made
			fireProgress(nn1 * 100 / l.size());
			
			// if the cancel button has been clicked, stop iterating over the folders and cancel the function
			if (cancel) return;
			
			// read the selected folder
			String folderName = l.get(nn1);
			
			// evaluate the callables
			calls = addCallableAndExecuteIfFull(calls, new CloneTools(folderName, n1, n2));
		}
		
		// execute the not-yet-executed callables
		finalize(calls);
	}
	
	// transform the binary boundaries image and save it in the i-th frame in a folder corresponding to the embryo
	private void transformAndSaveImage(String f, int n1, int n2)
	{
		// read the current folder name
		String folder = CommonUtils.getName(f);
		
		// define the two original and final images
		String imageOrig = folder + "/" + CommonUtils.binaryImageName(n1);
		// With n1 equal to n2 the original is overwritten. If the original is missing, nothing is
		// written.
		String imageToSave = folder + "/" + CommonUtils.binaryImageName(n2);
		
		// check whether the original binary image already exists or not
		if (new File(imageOrig).exists())
		{
			// load the original image
			BufferedImage binImg = new ImageLoader().load(imageOrig);
			
			// correct the situated zero regions in the image
			binImg = fillZeroRegions(binImg);
			
			// save the resulting image
			ImageSaver.save(binImg, imageToSave);
		}
	}

	// swaps the black regions and the white pixels of the binary image
	public BufferedImage fillZeroRegions(BufferedImage binImg)
	{
		// The two passes must stay separate. The first recolors the 0-valued regions to mRed0
		// (0xFF0000) so the second can tell former black pixels from white ones. Example: a pixel
		// reading 255 ends at 0, one reading 0 ends at 255, and any other value is left as it is.
		int mRed0 = 255 << 16;
		
		// read the width and the height of the image
		int w = binImg.getWidth();
		// Both passes compare the full getRGB value, so only pixels reading exactly 0, 255 or
		// mRed0 are changed. A pixel that already reads 0xFF0000 before the call cannot be told
		// from a filled one, and it also ends at 255.
		int h = binImg.getHeight();
		
		// for each pixel of the image,...
		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++)
			{
				// color each black region in red
				if (binImg.getRGB(i, j) == 0)
					fillHelper.floodFill(binImg, i, j, mRed0);
			}
		
		// for each pixel of the image,...
		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++)
			{
				// read the color of the current pixel
				int rgb = binImg.getRGB(i, j);
			
				// if the current pixel is white,... color it in black
				if (rgb == 255) binImg.setRGB(i, j, 0);
			
				// if the current pixel is red,... color it in white
				else if (rgb == mRed0) binImg.setRGB(i, j, 255);
			}
		
		// return the corrected image
		return binImg;
	}

	// binary image of the cells: 0 and white (0xFFFFFF) stay, every other colour becomes 255 like the clone cells
	public BufferedImage createMask(BufferedImage img)
	{
		BufferedImage mask = CommonUtils.copyImg(img);
		for (int i = 0; i < mask.getWidth(); i++)
			for (int j = 0; j < mask.getHeight(); j++)
			{
				// Alpha is masked off before the test, so a pixel reading 0xFF000000 counts as 0
				// and is written back as plain 0.
				int rgb = mask.getRGB(i, j) & 0xFFFFFF;
				// Example: 0x00FF00 becomes 255, 0xFFFFFF stays 0xFFFFFF and 0 stays 0, so the
				// mask holds three values.
				mask.setRGB(i, j, rgb == 0 || rgb == 0xFFFFFF ? rgb : 255);
			}
		return mask;
	}

	// processes the frames for each embryo in parallel
	public void processTrackedCellsInParallel(ArrayList<String> ff, ArrayList<Integer> colors, int nn)
	{
		// define the callables
		Callable[] calls = new Callable[CommonUtils.nb_of_processors_to_use];
		
		// for each folder selected for analysis,...
		for (int cFolder = 0; cFolder < ff.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / ff.size());
			
			// if the cancel button has been clicked, stop iterating over the folders and cancel the function
			if (cancel) return;
			
			// read the selected folder
			String folder = ff.get(cFolder);
			
			// evaluate the callables
			calls = addCallableAndExecuteIfFull(calls, new CloneTools(folder, colors, nn));
		}
		
		// execute the not-yet-executed callables
		finalize(calls);
	}
	
	// filter the cells by color from the i-th frame in the j-th embryo
	private void filterImageByColors(String f, ArrayList<Integer> colors, int nn)
	{
		// read the name of the current folder
		String cloneFolder = CommonUtils.getName(f);
		
		// define the image name in which the tracked cells should have been already identified with their walls
		String cellImageName = cloneFolder + "/tracked_cell_divisions.tif";
		
		// if the defined image exists,...
		BufferedImage trackedImg;
		// tracked_cell_divisions.tif takes precedence. The fallback tracked_cells_resized.tif is
		// loaded without an existence check.
		if (new File(cellImageName).exists())
		{
			// reload the image
			trackedImg = new ImageLoader().load(cellImageName);
		}
		
		// otherwise,...
		else
		{
			// define the second original image's name
			String originalImgName = cloneFolder + "/tracked_cells_resized.tif";

			
			// reload the second image
			trackedImg = new ImageLoader().load(originalImgName);
		}
		
		
		// define the coloring colors
		int whiteCol = (255 << 16) + (255 << 8) + 255;
		// col is masked to its RGB part, so black and white are matched here without their alpha
		// byte. The binary-image methods of this class compare full values instead.
		int blackCol = 0;
		// cellCol is 0x0000FF, the int 255, which is the value the binary-image methods of this
		// class test as white. Kept cells therefore read as white in the saved binary image, and
		// every other non-black, non-white color becomes 0.
		int cellCol = (0 << 16) + (0 << 8) + 255;
		
		// read the width and the height of the image
		int w = trackedImg.getWidth();
		// With an empty colors list the image is saved unchanged under the binary name of frame
		// nn. Colors are compared without their alpha byte.
		int h = trackedImg.getHeight();
				
		// if the list of tracked colors is not empty,...
		if (!colors.isEmpty())
		{
			// for each pixel of the image,...
			for (int i = 0; i < w; i++)
				for (int j = 0; j < h; j++)
				{
					// read the current color of the current pixel
					int col = 0xFFFFFF & trackedImg.getRGB(i, j);
					
					// if the current pixel is not black or white,...
					if (col != blackCol && col != whiteCol)
					{
						// if the list of tracked colors contains the current pixel's color,.. color the pixel in blue
						if (colors.contains(col)) trackedImg.setRGB(i, j, cellCol);
						
						// otherwise,... color it in black
						else trackedImg.setRGB(i, j, blackCol);
					}
				}
		}
		
		// save the obtained image inside the i-th frame in the j-th embryo
		ImageSaver.save(trackedImg, cloneFolder + "/" + CommonUtils.binaryImageName(nn));
	}
	
	// computes the direction in which the given tracked clone stretches over the i-th frame in a division-positive embryo
	public void computeCloneStretchAngles(ArrayList<String> fs, int mode)
	{
		// Any exception ends the whole method after it is reported. Per-folder files already
		// written stay, and the max files are not written.
		try
		{
			// define the tensor file name
			String tensroFileName = "elongation_tensor.csv";
			
			// define the average stretching maximum and the angle
			double maxStrechRel = 0;
			// The maximum and its angle are gathered over all folders and then written into every
			// folder, so each max file holds the same value. A later folder with an equal
			// elongation takes over the angle, and with no usable folder 0 is written.
			double stretchAngleMax = 0;
			
			// for each folder selected for analysis,...
			for (int cFolder = 0; cFolder < fs.size(); cFolder++)
			{
				// fire the progress made
				fireProgress(cFolder * 100 / fs.size());
				
				// if the cancel button has been clicked, stop iterating over the folders and cancel the function
				if (cancel) return;
				
				// read the name of the current folder
				String cloneFolder = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");
				
				// define the image representing the tracked clone over the current frame
				String cloneImgName;
				// The same suffix names the input clone image and the per-folder output file.
				if (mode == DEFAULT_MODE)
				{
					cloneImgName = cloneFolder + "/tracked_clone.tif";
				}
				else
				{
					cloneImgName = cloneFolder + "/tracked_clone_" + CommonUtils.create_number_of_the_appropriate_size(mode, 3) + ".tif";
				}
				
				// define the elongation tensor file name
				String tensorFileName = cloneFolder + "/" + tensroFileName;
				
				// if the two defined files exist,...
				if (new File(cloneImgName).exists() && new File(tensorFileName).exists())
				{
					// reload the two defined image
					BufferedImage cloneImg = new ImageLoader().load(cloneImgName);
					// cell_identity.tif is not checked for existence and is read at cloneImg's
					// coordinates, so it must be at least as large.
					BufferedImage cellImg = new ImageLoader().load(cloneFolder + "/cell_identity.tif");
					
					// read the width and the height of the image
					int w = cloneImg.getWidth();
					// Each clone component is blackened in cloneImg as it is met, in memory only,
					// so its pixels are not counted again.
					int h = cloneImg.getHeight();
					
					// define the clone cells list
					ArrayList<Integer> cellsList = new ArrayList<Integer>();
					
					// for each pixel of the image,...
					for (int i = 0; i < w; i++)
						for (int j = 0; j < h; j++)
						{
							// read the current pixel
							int col = cloneImg.getRGB(i, j);
							
							// if the current pixel is not black,...
							if (col != 0 && col != (255 << 16) + (255 << 8) + 255)
							{
								// color the current pixel in black
								fillHelper.fillComponent(cloneImg, i, j, 0);
								
								// read the cell's ID at the current location
								int cellID = cellImg.getRGB(i, j);
								
								// One entry per clone component, taken at its first pixel in
								// column-major order. A cell ID reached through two components is
								// listed twice and counts twice in the divisor below.
								cellsList.add(cellID);
							}
						}
					
					
					// read the table of values of the tensor file
					ArrayList<ArrayList<Double>> valuesTab = new TextParser().apply(tensorFileName);
					
					// read the cell IDs and the two tensor components
					ArrayList<Double> cellID = valuesTab.get(0);
					// Lists 0, 3 and 4 of the parsed table are used as the cell IDs and the two
					// tensor components. The loop runs over xVal, so cellID and yVal need at least
					// as many entries.
					ArrayList<Double> xVal = valuesTab.get(3);
					ArrayList<Double> yVal = valuesTab.get(4);
					
					// define the average orientation values
					double averX = 0;
					// elongX below divides alpha by the pixel count of the component fillHelper
					// filled last. If this folder has no clone component, that count is whatever
					// an earlier fill left. Example: alpha 1 and a last component of 50 pixels
					// give an elongX of 0.02.
					double averY = 0;
					
					// for each cell of the clone,...
					for (int i = 0; i < xVal.size(); i++)
						if (cellsList.contains((int) cellID.get(i).doubleValue()))
						{
							// add the component values
							averX += xVal.get(i);
							// Table IDs are truncated to int before being matched with the pixel
							// values of cell_identity.tif.
							averY += yVal.get(i);
						}
					
					// complete the component values
					averX = averX / cellsList.size();
					// The sums are divided by the number of clone components, not by the number of
					// matched rows. An empty cellsList gives 0.0/0.0, i.e. NaN, which carries
					// through to the written angle.
					averY = averY / cellsList.size();

					
					// normalize the definition of the angle
					double alpha = Math.sqrt(averX * averX + averY * averY);
					// alpha is the length of the averaged vector. When both averages are 0 it is
					// 0, and cosVal and sinVal become NaN.
					double cosVal = averX / alpha;
					// For a positive elongX, the atan2 below has 2·elongX as a common factor and
					// reduces to half the angle of (averX, averY), folded into 0..180 degrees.
					// Example: (0.6, 0.8) lies at 53.13 degrees, and the result is 26.57. cosAlpha
					// is a square root and never negative, so the atan2 result already lies in
					// 0..180.
					double sinVal = averY / alpha;
					
					// define the normalized values
					double cosAlpha = Math.sqrt(0.5 * (1 - cosVal));
					// Example: averX 0.6 and averY 0.8 give alpha 1, cosVal 0.6, sinVal 0.8,
					// cosAlpha sqrt(0.2) ≈ 0.447 and sinAlpha 0.4 / 0.447 ≈ 0.894. With averY 0
					// and averX positive, cosAlpha is 0 and sinAlpha is 0/0, i.e. NaN.
					double sinAlpha = 0.5 * sinVal / cosAlpha;
					
					
					// define radius during analysis
					double radius = 1;
					
					// compute the elongation relative to the number of pixels of the last filled component
					double elongX = alpha * radius / fillHelper.getFilledPixelCount();
				
					
					// update the stretch angle given the current angle value
					maxStrechRel = Math.max(elongX, maxStrechRel);
					
					// define the opposite eigenvalue
					double minEigen = -elongX;
							
					
					// compute the stretch angle
					double stretchAngle1 = Math.toDegrees(Math.atan2(elongX * cosAlpha - minEigen * cosAlpha, elongX * sinAlpha - minEigen * sinAlpha));
				
					// bring the angle below 180 degrees
					while (stretchAngle1 >= 180) stretchAngle1 -= 180;
					
					
					// update the stretch angle given the current angle value
					if (maxStrechRel == elongX) stretchAngleMax = stretchAngle1;
					
					
					// write the measure into the folder
					if (mode == DEFAULT_MODE)
						new MyWriter().apply(cloneFolder + "/average_clone_stretch_angle.csv", stretchAngle1 + "");
					else
						new MyWriter().apply(cloneFolder + "/average_clone_stretch_angle_" + CommonUtils.create_number_of_the_appropriate_size(mode, 3) + ".csv", stretchAngle1 + "");
				}
			}
			
			
			// for each folder selected for analysis,... re-write the maximum angle of cell stretching
			for (int cFolder = 0; cFolder < fs.size(); cFolder++)
			{
				// fire the progress made
				fireProgress(cFolder * 100 / fs.size());
				
				// if the cancel button has been clicked, stop iterating over the files and cancel the function
				if (cancel) return;
				
				// read the name of the current folder
				String cloneFolder = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");
				
				
				// write out the maximum stretching angle
				if (mode == DEFAULT_MODE)
					new MyWriter().apply(cloneFolder + "/max_clone_stretch_angle.csv", stretchAngleMax + "");
				else
					new MyWriter().apply(cloneFolder + "/max_clone_stretch_angle_" + CommonUtils.create_number_of_the_appropriate_size(mode, 3) + ".csv", stretchAngleMax + "");
			}
		}
		
		// if any error occured during function execution,...
		catch (Exception e)
		{
            // get the stack message
            StringWriter sw = new StringWriter();
            // The stack trace is printed into a string so that it reaches the user through
            // fireError.
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();
            
    		// fire the error message
            fireError("\nError:\n" + sStackTrace);
    		
    		// return nothing
    		return;
		}
	}
	
	// recolors the binary images of all folders according to the cells touched by the white regions of the given image
	public void recolorCellsByNeighbours(ArrayList<String> fs, BufferedImage img, int ff, int tt)
	{
		// create a copy of the given image
		BufferedImage imgCopy = CommonUtils.copyImg(img);
		
		// cells to be colored in white
		ArrayList<Integer> whiteCells = new ArrayList<Integer>();
		
		// cells to be colored in black
		ArrayList<Integer> blackCells = new ArrayList<Integer>();
		
		// read the name of the reference folder
		String cloneFolder0 = CommonUtils.getName(fs.get(ff));
		
		// reload the first image
		BufferedImage binImg = new ImageLoader().load(cloneFolder0 + "/" + CommonUtils.binaryImageName(tt));
		
		// reload the second image
		BufferedImage identityImg = new ImageLoader().load(cloneFolder0 + "/tracked_cells_resized.tif");
		
		// read the width and the height of the image
		int w = binImg.getWidth();
		// imgCopy and identityImg are read at binImg's coordinates, so both must be at least that
		// size. Each white region of img is blackened in imgCopy as it is visited, so it is
		// handled once, and img itself is left untouched.
		int h = binImg.getHeight();
		
		// for each pixel of the image,...
		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++)
			{
				// read the color of the copied image
				int rgb = imgCopy.getRGB(i, j) & 0xFFFFFF;
				
				// if the current pixel is white,...
				if (rgb == 0xFFFFFF)
				{
					// color the connected component of the current pixel in black in the copied image
					fillHelper.floodFill(imgCopy, i, j, 0);
					
					// read the number of pixels of the filled component
					int nb = fillHelper.getFilledPixelCount();

					// for each pixel of the filled component,...
					for (int n = 0; n < nb; n++)
					{
						// read the current pixel's color
						int rgb2 = binImg.getRGB(fillHelper.filledX[n], fillHelper.filledY[n]);
						
						// if the current color is black,...
						if (rgb2 == 0)
						{
							// read the cell's ID at the current position
							int cellID = identityImg.getRGB(fillHelper.filledX[n], fillHelper.filledY[n]); 
								
							// if the cell's ID is not present in the stored list of color,... add it
							if (!whiteCells.contains(cellID)) whiteCells.add(cellID);
						}
						
						// if the current color is white,...
						if (rgb2 == 255)
						{
							// read the cell's ID at the current position
							int cellID = identityImg.getRGB(fillHelper.filledX[n], fillHelper.filledY[n]); 
								
							// if the cell's ID is not present in the stored list of color,... add it
							if (!blackCells.contains(cellID)) blackCells.add(cellID);
						}
					}
				}
			}

		
		// for each folder selected for analysis,...
		for (int cFolder = 0; cFolder < fs.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / fs.size());
			
			// if the cancel button has been clicked, stop iterating over the files and cancel the function
			if (cancel) return;
			
			// read the name of the current folder
			String cloneFolder = CommonUtils.getName(fs.get(cFolder));
			
			// reload the second image
			BufferedImage trackedImg = new ImageLoader().load(cloneFolder + "/tracked_cells_resized.tif");

			// reload the first image
			BufferedImage binaryImg = new ImageLoader().load(cloneFolder + "/" + CommonUtils.binaryImageName(tt));
					
			
			// read the width and the height of the image
			int w2 = trackedImg.getWidth();
			// Cell colors are matched by raw value across folders, so tracked_cells_resized.tif
			// must give a cell the same color in every folder. A color in both lists runs the
			// white branch and then the black one. The binary image of frame tt is overwritten in
			// every folder.
			int h2 = trackedImg.getHeight();
			
			
			// for each pixel of the image,...
			for (int i = 0; i < w2; i++)
				for (int j = 0; j < h2; j++)
				{
					// read the color of current tracked pixel
					int trackedColor = trackedImg.getRGB(i, j);
					
					// if the pixel is not black,...
					if (trackedColor != 0 && trackedColor != (255 << 16) + (255 << 8) + 255)
					{
						// if the saved stored colors list contains the current tracked color..
						if (whiteCells.contains(trackedColor))
						{
							// color the pixel connected component in black
							fillHelper.fillComponent(trackedImg, i, j, 0);
							
							// color the region of the same color in the binary mask in white
							fillHelper.paintFilledPixels(binaryImg, 255);
						}
						
						// if the saved stored colors list contains the current tracked color..
						if (blackCells.contains(trackedColor))
						{
							// color the pixel connected component in black
							fillHelper.fillComponent(trackedImg, i, j, 0);
							
							// color the region of the same color in the binary mask in black
							fillHelper.paintFilledPixels(binaryImg, 0);
						}
					}
				}

			
			// save the resulting image in the sub-folder of the current embryo
			ImageSaver.save(binaryImg, cloneFolder + "/" + CommonUtils.binaryImageName(tt));
		}
	}
	
	// marks in red the white pixels of the hand correction image lying between black and white pixels in both given images
	public BufferedImage drawCloneInterface(String tFolder, BufferedImage img, BufferedImage bImg)
	{
		// define the image representing the hand correction
		BufferedImage corImg = new ImageLoader().load(tFolder + "/" + "handCorrection.tif");

		// define the image size
		int w = img.getWidth();
		// Border pixels are skipped because the neighbourhood reads one pixel on each side. img,
		// bImg and corImg must cover img's size. The result is returned, not saved.
		int h = img.getHeight();
		
		// for each pixel of the image,...
		for (int i = 1; i < w - 1; i++)
			for (int j = 1; j < h - 1; j++)
			{
				// if the correction image is white at the current location,...
				if (corImg.getRGB(i, j) == 0xFFFFFF)
				{
					// read the 8-neighborhood of the current pixel
					int a[] = getNeighbourColors(img, i, j, true);
					// A pixel is marked only if both images show a 0 and a 255 among its eight
					// neighbours.
					int b[] = getNeighbourColors(bImg, i, j, true);
					
					// if both arrays of neighbor colors can be identified as containing both white and black colors,...
					if (hasBothBinaryValues(a) && hasBothBinaryValues(b))
					{
						// color the current pixel in red
						corImg.setRGB(i, j, 0xFF0000);
					}
				}
			}
		
		// return the processed image
		return corImg;
	}
	
	// checks whether the array contains both a black and a white value
	private boolean hasBothBinaryValues(int[] a)
	{
		// define two possibility boolean variables
		boolean black = false;
		// Only the exact values 0 and 255 count; any other value is ignored.
		boolean white = false;
		
		// for each element of the array,...
		for (int i = 0; i < a.length; i++)
		{
			// if the current element is black,...
			if (a[i] == 0) black = true;
			
			// if the current element is white,...
			if (a[i] == 255) white = true;
		}
		
		
		// plus, return the boolean values conjunction
		return black && white;
	}
	
	// reads the colors of the 8- or 4-neighborhood of the given pixel
	private int[] getNeighbourColors(BufferedImage img, int x, int y, boolean connectivity8)
	{
		int[] colors;
		
		// Shared layout, also used by skeletonize: 0 up, 1 left, 2 right, 3 down, 4 upper right, 5
		// lower left, 6 lower right, 7 upper left. Opposite pairs are 0/3, 1/2, 4/5 and 6/7. x and
		// y must be at least one pixel from every edge.
		if (connectivity8)
		{
			colors = new int[8];

			// y grows downward in image coordinates, so y - 1 is the row above.
			colors[0] = img.getRGB(x, y - 1);
			colors[1] = img.getRGB(x - 1, y);
			colors[2] = img.getRGB(x + 1, y);
			colors[3] = img.getRGB(x, y + 1);

			colors[4] = img.getRGB(x + 1, y - 1);
			colors[5] = img.getRGB(x - 1, y + 1);
			colors[6] = img.getRGB(x + 1, y + 1);
			colors[7] = img.getRGB(x - 1, y - 1);
		}
		
		else
		{
			// The 4-neighbourhood keeps indices 0 to 3 of the 8-neighbour layout, so an index
			// means the same side in both modes.
			colors = new int[4];

			colors[0] = img.getRGB(x, y - 1);
			colors[1] = img.getRGB(x - 1, y);
			colors[2] = img.getRGB(x + 1, y);
			colors[3] = img.getRGB(x, y + 1);
		}
		
		
		return colors;
	}
	
	// loads the given image and closes its gaps
	public BufferedImage loadAndThin(String f)
	{
		// reload the image
		BufferedImage img = new ImageLoader().load(f);
		
		// return the processed image
		return skeletonize(img);
	}

	// colors in white the pixels lying between two opposite white neighbors
	public BufferedImage skeletonize(BufferedImage img)
	{
		// create a copy of the image
		BufferedImage imgCopy = CommonUtils.copyImg(img);
		
		// read the width and the height of the image boundary
		int w = imgCopy.getWidth();
		// The scan writes into the copy it reads from, so a pixel whitened earlier counts as a
		// white neighbour for later pixels, and the result depends on the column-major order. The
		// image passed in is not changed, and border pixels are never altered.
		int h = imgCopy.getHeight();
		
		// define an array containing the colors
		int[] a = new int[8];
		
		// for each pixel of the image,...
		for (int i = 1; i < w - 1; i++)
			for (int j = 1; j < h - 1; j++)
			{
				// if the current pixel is not white,...
				if (imgCopy.getRGB(i, j) != 255)
				{
					// define the 8 neighborhood of the current pixel
					a[0] = imgCopy.getRGB(i, j - 1);
					// a is reused for every pixel. All eight entries are overwritten before they
					// are read, so no value carries over from the previous pixel.
					a[1] = imgCopy.getRGB(i - 1, j);
					a[2] = imgCopy.getRGB(i + 1, j);
					a[3] = imgCopy.getRGB(i, j + 1);
					a[4] = imgCopy.getRGB(i + 1, j - 1);
					a[5] = imgCopy.getRGB(i - 1, j + 1);
					a[6] = imgCopy.getRGB(i + 1, j + 1);
					// A non-255 pixel becomes 255 only when more than two neighbours are 255 and
					// at least one opposite pair is 255. Example: up, down and left white give a
					// count of 3 plus the up/down pair, so the pixel turns white. Up and down
					// alone give only 2, so it stays.
					a[7] = imgCopy.getRGB(i - 1, j - 1);
					
					// define the number of white neighbors
					int nb = 0;
					
					// for each color of the array,...
					for (int k = 0; k < a.length; k++)
					{
						// if the current pixel is white,... increment the number
						if (a[k] == 255) nb++;
					}
					
					// if the number of white neighbors is greater than 2, ....
					if (nb > 2)
					{
						// if some of the neighbors are the same,... color the current pixel in white
						if (a[7] == a[6] && a[7] == 255)
							imgCopy.setRGB(i, j, 255);
						
						// if some of the neighbors are the same,... color the current pixel in white
						if (a[4] == a[5] && a[4] == 255)
							imgCopy.setRGB(i, j, 255);

						// if some of the neighbors are the same,... color the current pixel in white
						if (a[0] == a[3] && a[3] == 255)
							imgCopy.setRGB(i, j, 255);

						// if some of the neighbors are the same,... color the current pixel in white
						if (a[1] == a[2] && a[1] == 255)
							imgCopy.setRGB(i, j, 255);
					}
				}
			}
		
		// return the modified image
		return imgCopy;
	}
	
	// for each frame in the embryo, writes the orientations of the dividing cells
	public void writeDividingCellOrientations(ArrayList<String> fs, int frameNb)
	{
		// One line per folder with at least one angle: the folder index, 0xFF printed as 255, then
		// the angles, e.g. "2\t255\t45.0\t90.0".
		ArrayList<String> frAngVals = new ArrayList<String>();
		frAngVals.add("frame_nb\tfate_color\tdividing_cells_orientations");
		
		// for each folder selected for analysis,...
		for (int cFolder = 0; cFolder < fs.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / fs.size());
			
			// if the cancel button has been clicked, stop iterating over the files and cancel the function
			if (cancel) return;
			
			// read the name of the current folder
			String cloneFolder = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");
			
			// reload the original binary image and the corresponding tracked cells image
			BufferedImage binImg = new ImageLoader().load(cloneFolder + "/" + CommonUtils.binaryImageName(frameNb));
			// binImg is read at trackImg's coordinates and must be at least as large.
			BufferedImage trackImg = new ImageLoader().load(cloneFolder + "/tracked_cells_resized.tif");
			
			// define the image boundary
			int w = trackImg.getWidth();
			// binImg is only read, while trackImg is blackened component by component in memory,
			// so each tracked cell is visited once.
			int h = trackImg.getHeight();
			
			
			// initialize a division tracker on the selected folders
			DivisionTracker divisionTracker = new DivisionTracker();
			
			// match the colors
			HashMap<Integer, Integer> map = divisionTracker.matchDivisionPairs(fs, fillHelper, cFolder);
			
			// list the keys and the values of the map
			ArrayList<Integer> allKeys = new ArrayList<Integer>(map.keySet());
			// allKeys holds the map keys followed by the values. A color occurring twice keeps
			// only its first index, and both the centroid storing and the lookup below reach it
			// through indexOf.
			allKeys.addAll(map.values());
			

			// create a list of the cells' centroids
			ArrayList<Point> centroids = new ArrayList<Point>();
			// centroids is index-aligned with allKeys and starts at (0,0), so a key whose color
			// never appears keeps (0,0). dividingCells gets one entry per component whose first
			// pixel in column-major order is 255 in binImg, since the component is blackened right
			// after.
			ArrayList<Integer> dividingCells = new ArrayList<Integer>();
			
			// for each key,... add an empty point to the centroids list
			for (Integer k : allKeys)
				centroids.add(new Point());
			
			
			// for each pixel of the tracked images,...
			for (int i = 0; i < w; i++)
			{
				for (int j = 0; j < h; j++)
				{
					// read the color of the current pixel
					int rgb = trackImg.getRGB(i, j);
					
					// if the current pixel is not black or white,...
					if (rgb != 0 && (rgb != (255 << 16) + (255 << 8) + 255))
					{
						// if the current pixel is white in the original binary image,...
						if (binImg.getRGB(i, j) == 255)
						{
							// add it to the array of dividing cells
							dividingCells.add(rgb);
						}
						
						
						// color the pixel's connected component in black
						fillHelper.fillComponent(trackImg, i, j, 0);
						
						// find the number of the current color key
						int nb = allKeys.indexOf(rgb);
						
						// if the key is found,...
						if (nb != -1)
						{
							// store the centroid of the component
							centroids.set(nb, fillHelper.getFillCentroid());
						}
					}
				}
			}
			
			
			// create the lists of the dividing cells' keys and of their centroids
			ArrayList<Integer> parents = new ArrayList<Integer>();
			// parents and kids are parallel lists, and kids holds each dividing key's centroid at
			// the key's index in parents.
			ArrayList<Point> kids = new ArrayList<Point>();

			// A color that is both a map key and a map value sits twice in allKeys, so it is added
			// to parents twice. Both entries carry the centroid of its first index.
			for (Integer k : allKeys)
			{
				// reload the key
				int key = k.intValue();
				
				if (dividingCells.contains(key))
				{
					parents.add(key);
					kids.add(centroids.get(allKeys.indexOf(key)));
				}
			}
			
			
			// create the array of angles
			ArrayList<Double> angles = new ArrayList<Double>();
			
			// define the keys as the intersection between the map keys and the dividing cells
			ArrayList<Integer> dividingKeys = new ArrayList<Integer>(map.keySet());
			// dividingKeys follows the iteration order of the map's keySet, so the angles on a
			// line come in HashMap order, not in frame or position order.
			dividingKeys.retainAll(dividingCells);
			
			// for each keys of both cells,...
			for (Integer k : dividingKeys)
			{
				// Both cells of a pair must be dividing. The kid centroid is found through the
				// position of the mapped value in parents.
				if (dividingCells.contains(map.get(k)))
				{
					// find the parent
					Point parent = kids.get(parents.indexOf(k));
					
					// find the kid
					Point kid = kids.get(parents.indexOf(map.get(k)));
					
					
					// if the parent and the kid can be found,...
					if (parent != null && kid != null)
					{
						// compute the angle and write it into the resulting array
						double angle = Math.toDegrees(Math.atan2(parent.y - kid.y, parent.x - kid.x));
						while (angle < 0) angle += 180;
						while (angle > 180) angle -= 180;
						
						// Angles are folded into 0..180 degrees. Example: parent (10,10) and kid
						// (20,20) give atan2(-10,-10) = -135, which becomes 45.
						angles.add(angle);
					}
				}
			}
			
		
			// if the angle list is not empty,...
			if (!angles.isEmpty())
			{
				// define the basic string
				String line = cFolder + "\t" + 0xFF;
				
				// for each angle,...
				for (Double val : angles) line += "\t" + val;
				
				// add the line
				frAngVals.add(line);
			}
		}
		
		// read the name of the local experimental folder
		String mainFolder = CommonUtils.getName(fs.get(0));
		
		// frameNb 0 writes the unnumbered file; any other value adds its number to the name. fs
		// must not be empty, since fs.get(0) names the output folder, and a cancel returns before
		// anything is written.
		if (frameNb == 0)
			new MyWriter().apply(mainFolder + "/dividing_cells_in_da_clone.csv", frAngVals);
		else
			new MyWriter().apply(mainFolder + "/dividing_cells_in_da_clone_" + CommonUtils.create_number_of_the_appropriate_size(frameNb, 3) + ".csv", frAngVals);
	}
	
	// writes the number of cells in the clone for each frame
	public void writeCellCountPerFrame(ArrayList<String> fs, int frameNb)
	{
		// Counts the connected components that are neither 0 nor 0xFFFFFF, blackening each one as
		// it is counted. binImg changes only in memory, and every folder gets a line, including
		// those with 0.
		ArrayList<String> frAngVals = new ArrayList<String>();
		frAngVals.add("frame_nb\tnb_of_cells_in_the_clone");
		
		// for each folder selected for analysis,...
		for (int cFolder = 0; cFolder < fs.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / fs.size());
			
			// if the cancel button has been clicked, stop iterating over the files and cancel the function
			if (cancel) return;
			
			// read the name of the current folder
			String cloneFolder = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");

			
			// reload the original binary image
			BufferedImage binImg = new ImageLoader().load(cloneFolder + "/" + CommonUtils.binaryImageName(frameNb));
	
			
			// define a variable counting the number of cells in the clone
			int nb = 0;
			
			// define the image boundary
			int w = binImg.getWidth();
			int h = binImg.getHeight();

			
			// for each pixel of the tracked images,...
			for (int i = 0; i < w; i++)
			{
				for (int j = 0; j < h; j++)
				{
					// read the color of the current pixel
					int rgb = binImg.getRGB(i, j);
					
					// if the current pixel is not black,...
					if (rgb != 0 && (rgb != (255 << 16) + (255 << 8) + 255))
					{
						// color the current pixel's connected component in black
						fillHelper.fillComponent(binImg, i, j, 0);
						
						// increment the number of cells
						nb++;
					}
				}
			}
			
			
			// add the currently processed folder given the number of clone cells
			frAngVals.add(cFolder + "\t" + nb);
		}
		
		
		// read the name of the local experimental folder
		String mainFolder = CommonUtils.getName(fs.get(0));
		
		// As in the other writers, an empty fs makes fs.get(0) throw after the loop has done
		// nothing. frameNb 0 selects the unnumbered file name.
		if (frameNb == 0)
			new MyWriter().apply(mainFolder + "/nb_of_cells_in_da_clone.csv", frAngVals);
		else
			new MyWriter().apply(mainFolder + "/nb_of_cells_in_da_clone_" + CommonUtils.create_number_of_the_appropriate_size(frameNb, 3) + ".csv", frAngVals);
	}
	
	// writes the orientations of the appearing and disappearing boundaries of the clone per frame
	public void writeAppearingAndDisappearingBoundaries(ArrayList<String> fs, int diff, int frameNb)
	{
		// frame and orientation of each connecting and removed boundary
		HashMap<Integer, Point> connectPoints = new HashMap<Integer, Point>();
		// Keyed by boundary color; Point.x holds the folder index and Point.y the orientation
		// color value.
		HashMap<Integer, Point> removalPoints = new HashMap<Integer, Point>();
		
		// define the already considered IDs list
		ArrayList<Integer> currentIds = new ArrayList<Integer>();
			
		// lines to be written out
		ArrayList<String> frAngVals = new ArrayList<String>();
		// The rows added after the loop hold the folder index, the fate color as a signed int, and
		// then the orientation colors of the boundaries that changed there.
		frAngVals.add("frame_nb\tnb_of_cells_in_the_clone");
		
		// for each folder selected for analysis,...
		for (int cFolder = 0; cFolder < fs.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / fs.size());
			
			// if the cancel button has been clicked, stop iterating over the files and cancel the function
			if (cancel) return;
			
			// read the name of the current folder
			String cloneFolder0 = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");

			
			// reload the original binary image
			BufferedImage binImg0 = new ImageLoader().load(cloneFolder0 + "/" + CommonUtils.binaryImageName(frameNb));
	
			// reload the second image
			BufferedImage signalImg0 = new ImageLoader().load(cloneFolder0 + "/tracked_bd.tif");
			
			// reload the third image
			BufferedImage colorImg0 = new ImageLoader().load(cloneFolder0 + "/bd_fate.tif");
			
			// reload the fourth image
			BufferedImage angleImg0 = new ImageLoader().load(cloneFolder0 + "/bd_angles.tif");
			

			// load the image diff number higher in the list
			BufferedImage signalImg2 = null;
			BufferedImage angleImg2 = null;
			
			// read the name of the second folder
			String cloneFolder2 = null;
			// The comparison folder is diff entries later; past the end of the list it stays null.
			// A diff making cFolder + diff negative makes fs.get throw.
			if (cFolder + diff < fs.size()) cloneFolder2 = CommonUtils.strCutLeftLast(fs.get(cFolder + diff), ".");
			
			// reload the second image
			if (cloneFolder2 != null)
			{
				// Both later images are read at this folder's coordinates and must be at least as
				// large.
				signalImg2 = new ImageLoader().load(cloneFolder2 + "/tracked_bd.tif");
				angleImg2 = new ImageLoader().load(cloneFolder2 + "/bd_angles.tif");
			}
			
			
			// close the gaps of the binary image of the current frame
			binImg0 = skeletonize(binImg0);
				
			
			// define the image width and height
			int w = binImg0.getWidth();
			// signalImg0, colorImg0 and angleImg0 are read at binImg0's coordinates, so each must
			// be at least as large.
			int h = binImg0.getHeight();
			
			// define the connecting and the removed pixels values
			int connectCol = (255 << 24) + (0 << 16) + (255 << 8) + 51;
			// As ints with the alpha byte, connectCol is -16711885 and removeCol is -13312. The
			// output lines below start with these same sums, so these negative numbers are what
			// gets written.
			int removeCol = (255 << 24) + (255 << 16) + (204 << 8) + 0;
			
			// define the same colors without their alpha channel
			int connectColRgb = connectCol & 0xFFFFFF;
			int removeColRgb = removeCol & 0xFFFFFF;
			
			
			// orientations of the connecting and of the removed boundaries
			HashMap<Integer, Integer> cPoints = new HashMap<Integer, Integer>();
			// cPoints and rPoints are rebuilt for every folder. Only connectPoints, removalPoints
			// and currentIds carry over from one folder to the next.
			HashMap<Integer, Integer> rPoints = new HashMap<Integer, Integer>();
			
			
			// for each pixel of the image,...
			for (int i = 0; i < w; i++)
				for (int j = 0; j < h; j++)
				{
					// check whether the pixel belongs to the gap-closed binary image
					int binCol = binImg0.getRGB(i, j);
					// After skeletonize, white pixels read 255 and pass this test; only 0 and
					// 0xFFFFFF are excluded.
					boolean thinPixel = (binCol != 0 && binCol != (255 << 16) + (255 << 8) + 255);
					
					// check whether the pixel belongs to a tracked boundary
					int rgb = signalImg0.getRGB(i, j);
					boolean existingSingal = (rgb != 0 && rgb != (255 << 16) + (255 << 8) + 255);
					
						
					// if the current pixel belongs to the boundary and the signal value, ...
					if (thinPixel && existingSingal)
					{
						int colorVal = colorImg0.getRGB(i, j);
						// Fate colors are accepted with or without their alpha byte.
						boolean connecting = (colorVal == connectCol || colorVal == connectColRgb);
						// A boundary pixel matching neither fate is not filled, so the rest of its
						// piece is tested again pixel by pixel.
						boolean removed = (colorVal == removeCol || colorVal == removeColRgb);
						// Each boundary piece is recorded once, because the fill below blackens it
						// in signalImg0. For a color appearing in several pieces, the orientation
						// of the last piece wins.
						if (connecting || removed)
						{
							// read the corresponding colored pixel
							int id = rgb;
								
							// color the boundary's connected component in black
							fillHelper.floodFill(signalImg0, i, j, 0);
							
							// read the current orientation of the current pixel
							int orientCol = angleImg0.getRGB(i, j) & 0xFFFFFF;
							
							if (connecting)
								cPoints.put(id, orientCol);
							else
								rPoints.put(id, orientCol);
						}
					}
				}
			

			// boundary IDs of the connecting and of the removed boundaries
			ArrayList<Integer> cIDs = new ArrayList<Integer>();
			// rIDs starts with the connecting boundary IDs and sameIDs with the removed ones. cIDs
			// collects removed IDs still seen in the later frame.
			ArrayList<Integer> rIDs = new ArrayList<Integer>(cPoints.keySet());
			ArrayList<Integer> sameIDs = new ArrayList<Integer>(rPoints.keySet());
			
			// boundary IDs found in the later frame and their orientations there
			ArrayList<Integer> futureCellIDs = new ArrayList<Integer>();
			// mapRIDs keeps the orientation found at the last scanned pixel of each ID.
			// futureCellIDs gets one entry per pixel, but only membership is used.
			HashMap<Integer, Integer> mapRIDs = new HashMap<Integer, Integer>();
			
			if (signalImg2 != null)
			{
				// for each pixel of the image,...
				for (int i = 0; i < w; i++)
					for (int j = 0; j < h; j++)
					{
						// if the current pixel belongs to the boundary and the signal value, ...
						int id = signalImg2.getRGB(i, j);
						// id is the raw getRGB value, alpha included, as are the keys taken from
						// signalImg0. Both tracked_bd.tif images must therefore encode an ID the
						// same way to match.
						boolean singalExists = (id != 0 && id != (255 << 16) + (255 << 8) + 255);
							
						if (singalExists)
						{
							// store the connecting boundaries still present in the later frame
							if (rIDs.contains(id))
							{
								futureCellIDs.add(id);
								int dest = angleImg2.getRGB(i, j) & 0xFFFFFF;
								mapRIDs.put(id, dest);
							}
							
							// store the removed boundaries still present in the later frame
							if (sameIDs.contains(id))
								cIDs.add(id);
						}
					}
			}
			
			else
			{
				// Without a later frame both lists are emptied, so this folder records nothing.
				rIDs.clear();
				sameIDs.clear();
			}

			
			// keep the connecting boundaries present later and the removed boundaries absent later
			rIDs.retainAll(futureCellIDs);
			// After this, rIDs holds connecting boundaries still present diff folders later, and
			// sameIDs holds removed boundaries absent then.
			sameIDs.removeAll(cIDs);
			
			
			// keep only the boundaries not yet considered
			rIDs.removeAll(currentIds);
			// currentIds spans all folders, so each boundary ID is recorded at most once, at the
			// first folder where it qualifies.
			currentIds.addAll(rIDs);
			
			// rIDs joins currentIds before sameIDs is filtered, so an ID qualifying as both in one
			// folder is kept only as connecting. This keeps connectPoints and removalPoints
			// disjoint.
			sameIDs.removeAll(currentIds);
			currentIds.addAll(sameIDs);
			
			
			// store the frame and the orientation of each new boundary
			if (!rIDs.isEmpty())
			{
				// Connecting boundaries store the orientation read in the later frame, removed
				// ones the orientation in the current frame.
				for (Integer id : rIDs)
					connectPoints.put(id, new Point(cFolder, mapRIDs.get(id)));
			}
			
			// Every ID left in rIDs has a mapRIDs entry, and every ID left in sameIDs has an
			// rPoints entry, because of how both lists were filtered above. Without these entries
			// the unboxing into Point would throw.
			if (!sameIDs.isEmpty())
			{
				for (Integer id : sameIDs)
					removalPoints.put(id, new Point(cFolder, rPoints.get(id)));
			}
		}
		
		// copy the keys of the removal points
		ArrayList<Integer> mergedIDs = new ArrayList<Integer>(removalPoints.keySet());
		// The two maps share no IDs, so testing removal first below loses nothing. Connecting
		// lines are written before removal lines, each group sorted by frame.
		mergedIDs.addAll(connectPoints.keySet());
		
		
		// orientations grouped by frame
		HashMap<Integer, ArrayList<Integer>> connectMap = new HashMap<Integer, ArrayList<Integer>>();
		// Each map groups the orientations by folder index. Within a folder, their order follows
		// mergedIDs, which comes from HashMap iteration.
		HashMap<Integer, ArrayList<Integer>> removalMap = new HashMap<Integer, ArrayList<Integer>>();
		
		// for each boundary ID,...
		for (Integer id : mergedIDs)
		{
			// if the boundary is a removed one,...
			if (removalPoints.containsKey(id))
			{
				// read the frame and the orientation of the boundary
				Point pt = removalPoints.get(id);
				
				// if the frame already has a list,...
				if (removalMap.containsKey(pt.x))
				{
					// read the current list of points
					ArrayList<Integer> l = removalMap.get(pt.x);
					
					// add the current point to the list
					l.add(pt.y);
					
					// replace the updated list
					removalMap.put(pt.x, l);
				}
				
				// otherwise,...
				else
				{
					// create a new list of inegers
					ArrayList<Integer> l = new ArrayList<Integer>();
					
					// add the current object in it
					l.add(pt.y);
					
					// add the new list
					removalMap.put(pt.x, l);
				}
			}
			
			// if the boundary is a connecting one,...
			else if (connectPoints.containsKey(id))
			{
				// read the frame and the orientation of the boundary
				Point pt = connectPoints.get(id);
				
				// if the frame already has a list,...
				if (connectMap.containsKey(pt.x))
				{
					// read the current list of points
					ArrayList<Integer> l = connectMap.get(pt.x);
					
					// add the current point to the list
					l.add(pt.y);
					
					// replace the updated list
					connectMap.put(pt.x, l);
				}
				
				// otherwise,...
				else
				{
					// create a new list of inegers
					ArrayList<Integer> l = new ArrayList<Integer>();
					
					// add the current object in it
					l.add(pt.y);
					
					// add the new list
					connectMap.put(pt.x, l);
				}
			}
		}
		
		
		// read the frames of the connecting boundaries
		ArrayList<Integer> keys = new ArrayList<Integer>(connectMap.keySet());
		
		// sort the keys list
		Collections.sort(keys);
		
		// for each frame,...
		for (Integer k : keys)
		{
			// read the value associated with the i-th key in the i-th folder
			ArrayList<Integer> l = connectMap.get(k);
				
			// start the line with the frame and the connecting fate color
			String line = k + "\t" + ((255 << 24) + (0 << 16) + (255 << 8) + 51);
			
			// for each integer element of the array list,...
			for (Integer i : l)
				line += "\t" + i;

			// add the line
			frAngVals.add(line);
		}

		
		// read the frames of the removed boundaries
		ArrayList<Integer> keys2 = new ArrayList<Integer>(removalMap.keySet());
		
		// sort the keys list
		Collections.sort(keys2);
		
		// for each frame,...
		for (Integer k : keys2)
		{
			// read the value associated with the i-th key in the i-th folder
			ArrayList<Integer> l = removalMap.get(k);
				
			// start the line with the frame and the removal fate color
			String line = k + "\t" + ((255 << 24) + (255 << 16) + (204 << 8) + 0);
			
			// for each integer element of the array list,...
			for (Integer i : l)
				line += "\t" + i;
			
			// add the line
			frAngVals.add(line);
		}
		
		
		// read the name of the local experimental folder
		String mainFolder = CommonUtils.getName(fs.get(0));
		
		// This file is written once, into the folder derived from fs.get(0), and collects the rows
		// of every folder.
		if (frameNb == 0)
			new MyWriter().apply(mainFolder + "/current_appearing_n_disappearing_bds.csv", frAngVals);
		else
			new MyWriter().apply(mainFolder + "/current_appearing_n_disappearing_bds_" + CommonUtils.create_number_of_the_appropriate_size(frameNb, 3) + ".csv", frAngVals);
	}
	
	// writes the orientations of the cells in the clone for each frame
	public void writeCellOrientationsPerFrame(ArrayList<String> fs, int frameNb)
	{
		// One line per folder, which may hold just the index. The orientation of each component is
		// read at its first pixel in column-major order.
		ArrayList<String> frAngVals = new ArrayList<String>();
		frAngVals.add("frame_nb\torientation_of_cells_in_da_clone");
		
		// for each folder selected for analysis,...
		for (int cFolder = 0; cFolder < fs.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / fs.size());
			
			// if the cancel button has been clicked, stop iterating over the files and cancel the function
			if (cancel) return;
			
			// read the name of the current folder
			String cloneFolder0 = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");
			
			// reload the first image
			BufferedImage binImg0 = new ImageLoader().load(cloneFolder0 + "/" + CommonUtils.binaryImageName(frameNb));
			
			// reload the second image
			BufferedImage orientImg = new ImageLoader().load(cloneFolder0 + "/" + "cell_orientation.tif");

			
			// read the width and the height of the image
			int w = binImg0.getWidth();
			// orientImg is read at binImg0's coordinates and must be at least as large. binImg0 is
			// blackened in memory only.
			int h = binImg0.getHeight();
			
			
			// create a new array list storing the cell orientations
			ArrayList<Integer> newFolders0 = new ArrayList<Integer>();
			
			
			// for each pixel of the binary image,...
			for (int i = 0; i < w; i++)
			{
				for (int j = 0; j < h; j++)
				{
					// read the color of the current pixel
					int rgb = binImg0.getRGB(i, j);
					
					// if the current pixel is not black,...
					if (rgb != 0 && rgb != (255 << 16) + (255 << 8) + 255)
					{
						// color the pixel's connected component in black
						fillHelper.fillComponent(binImg0, i, j, 0);
						
						// define the corresponding color value in the cell orientation image
						int orientationCol = 0xFFFFFF & orientImg.getRGB(i, j);

						
						// add the orientation to the list
						newFolders0.add(orientationCol);
					}
				}
			}
			
			
			// start the line with the frame number
			String line = cFolder + "";
			
			// for each integer element of the array list,...
			for (Integer i : newFolders0)
				line += "\t" + i;
			
			// save the current line given the selected folder
			frAngVals.add(line);
		}
		
		// read the name of the local experimental folder
		String mainFolder = CommonUtils.getName(fs.get(0));
		
		if (frameNb == 0)
			new MyWriter().apply(mainFolder + "/cell_orient_in_the_clone.csv", frAngVals);
		else
			new MyWriter().apply(mainFolder + "/cell_orient_in_the_clone_" + CommonUtils.create_number_of_the_appropriate_size(frameNb, 3) + ".csv", frAngVals);
	}
	
	// writes the fates and orientations of the bonds in the clone and their number for each frame
	public void writeBondFates(ArrayList<String> fs, int frameNb)
	{
		// create a list of string that will be written out in a file 
		ArrayList<String> bdNb = new ArrayList<String>();
		// bdNb gets one line per folder, frAngVals one line per distinct fate in each folder.
		bdNb.add("frame_nb\tbd_nb");

		// create a list of string that will be written out in a file 
		ArrayList<String> frAngVals = new ArrayList<String>();
		// Each frAngVals row holds the folder index, a fate color without alpha, and then the
		// orientation colors of that fate's bonds.
		frAngVals.add("frame_nb\tbd_fate\torientation_of_cells_in_da_clone");
		
		// for each folder selected for analysis,...
		for (int cFolder = 0; cFolder < fs.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / fs.size());
			
			// if the cancel button has been clicked, stop iterating over the files and cancel the function
			if (cancel) return;
			
			// read the name of the current folder
			String cloneFolder0 = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");
			
			// reload the original binary image
			BufferedImage binImg = new ImageLoader().load(cloneFolder0 + "/" + CommonUtils.binaryImageName(frameNb));
			
			// reload the bond fate image
			BufferedImage fateImg = new ImageLoader().load(cloneFolder0 + "/" + "bd_fate.tif");
			
			// reload the initial boundaries
			BufferedImage bImg = new ImageLoader().load(cloneFolder0 + "/" + "boundaryPlotter.tif");
			
			// reload the angle-plotted boundaries
			BufferedImage angleImg = new ImageLoader().load(cloneFolder0 + "/" + "bd_angles.tif");
			
			
			// read the boundary of analysis
			int w = binImg.getWidth();
			// fateImg, bImg and angleImg are read at binImg's coordinates, so each must be at
			// least as large.
			int h = binImg.getHeight();
		
			
			// define an array list of the boundary orientation
			ArrayList<Integer> orientBd = new ArrayList<Integer>();
			
			// define an array list of the boundary fates
			ArrayList<Integer> fates = new ArrayList<Integer>();
			
			// define an array list containing all possible cell fates
			ArrayList<Integer> bdFates = new ArrayList<Integer>();
			
			
			// for each pixel of the binary image,...
			for (int i = 0; i < w; i++)
			{
				// A bond is taken where the binary image and boundaryPlotter.tif are both neither
				// 0 nor 0xFFFFFF. Filling bImg makes each boundary piece count once, with its fate
				// and orientation read at that first pixel.
				for (int j = 0; j < h; j++)
				{
					// read the color in the current position
					int rgb = binImg.getRGB(i, j);
					
					// if the current pixel is not black,...
					if (rgb != 0 && rgb != (255 << 16) + (255 << 8) + 255 && bImg.getRGB(i, j) != (255 << 16) + (255 << 8) + 255 && bImg.getRGB(i, j) != 0)
					{
						// color the pixel's connected component in black
						fillHelper.floodFill(bImg, i, j, 0);

						// store the orientation and the fate of the boundary
						orientBd.add(angleImg.getRGB(i, j) & 0xFFFFFF);
						// orientBd and fates stay index-aligned, one entry per bond.
						fates.add(fateImg.getRGB(i, j) & 0xFFFFFF);						
						
						// add the color if it is not yet present in the list
						if (!bdFates.contains(fateImg.getRGB(i, j) & 0xFFFFFF)) bdFates.add(fateImg.getRGB(i, j) & 0xFFFFFF);
					}
				}
			}
			
			
			// number of bonds of the current frame
			int nb = 0;
			
			// for each bond fate,...
			for (Integer bdFate : bdFates)
			{
				// Lines follow the first-seen order of the fates. Each recorded bond matches
				// exactly one fate in bdFates, so nb ends equal to orientBd.size().
				String line = cFolder + "\t" + bdFate;
				
				// add the orientations of the bonds of this fate
				for (int i = 0; i < orientBd.size(); i++)
					if (fates.get(i).intValue() == bdFate)
					{
						line += "\t" + orientBd.get(i);
						nb++;
					}
				
				// add the currently processed line
				frAngVals.add(line);
			}
			
			
			// add the currently processed folder given the number of bonds
			bdNb.add(cFolder + "\t" + nb);
		}
		
		// read the name of the local experimental folder
		String mainFolder = CommonUtils.getName(fs.get(0));
		
		// Both files follow the same frameNb naming, and both are written only when the loop
		// finished without a cancel.
		if (frameNb == 0)
		{
			new MyWriter().apply(mainFolder + "/bond_fate_n_orientation_in_the_clone.csv", frAngVals);
			new MyWriter().apply(mainFolder + "/nb_of_bonds_per_frame.csv", bdNb);
		}
		else
		{
			new MyWriter().apply(mainFolder + "/bond_fate_n_orientation_in_the_clone_" + CommonUtils.create_number_of_the_appropriate_size(frameNb, 3) + ".csv", frAngVals);
			new MyWriter().apply(mainFolder + "/nb_of_bonds_per_frame_" + CommonUtils.create_number_of_the_appropriate_size(frameNb, 3) + ".csv", bdNb);
		}
	}
	
	// draws the centers of the cells within the i-th frame in the j-th embryo
	public BufferedImage drawCellCentres(ArrayList<String> fs, int ff, int nn)
	{
		// define the size of the drawn dots
		int boxSize = 5;
		
		// read the name of the specified folder 
		String cf = CommonUtils.strCutLeftLast(fs.get(ff), ".");
		
		// read the name of the specified frame of the specified folder
		String frameName = cf + "/" + CommonUtils.binaryImageName(nn);
		
		
		// declare the resulting image
		BufferedImage forbidImg = null;
		
		// if the frame file exists,...
		if (new File(frameName).exists() || new File(CommonUtils.getName(frameName) + ".tif").exists() || new File(CommonUtils.getName(frameName) + ".png").exists())
		{
			// reload the image
			BufferedImage everted = new ImageLoader().load(frameName);
			
			
			// define the image boundary
			int w = everted.getWidth();
			// Returns null when none of frameName, or its base name with .tif or .png, exists.
			// Dots are 5 pixels wide and start at the centroid minus 2 (5 / 2 in int arithmetic),
			// so they center on it. everted changes only in memory.
			int h = everted.getHeight();

			// define the resulting image
			forbidImg = new MyBufferedImage(w, h, 1);

			// create a graphical context for the resulting image
			Graphics2D g = forbidImg.createGraphics();

			// set the color
			g.setColor(Color.RED);
			
			
			// for each pixel in the image,...
			for (int i = 0; i < w; i++)
				for (int j = 0; j < h; j++)
					// if the current color of the pixel is not black and white,...
					if (everted.getRGB(i, j) != 0 && everted.getRGB(i, j) != (255 << 16) + (255 << 8) + 255)
					{
						// color the current pixel's full connected component in black
						fillHelper.fillComponent(everted, i, j, 0);
						
						// read the centroid of the connected component
						Point centroid = fillHelper.getFillCentroid();
						
						
						// if the retrieved centroid exists, ... draw a dot on its position
						if (centroid != null) g.fillOval(centroid.x - boxSize / 2, centroid.y - boxSize / 2, boxSize, boxSize);
					}
			

			// close the graphics
			g.dispose();
		}
		

		// return the obtained image
		return forbidImg;
	}
	
	// collects the colors of the cells or boundaries overlapping the clone in every folder
	public ArrayList<Integer> collectNeighbourColors(
		ArrayList<String> fs, String steadyStateFile,
		boolean cellMode, int nn)
	{
		// list of the collected colors
		ArrayList<Integer> ffs0 = new ArrayList<Integer>();
		
		// for each folder in the list,...
		for (String f : fs)
		{
			// read the full name of the i-th folder
			String cf = CommonUtils.strCutLeftLast(f, ".");
			
			// define the name of the image containing all cells colors
			String cellFile = cf + "/" + steadyStateFile;
			
			
			// reload the two joined tracked images
			BufferedImage cellImg = new ImageLoader().load(cellFile);
			// A folder whose cellImg or binImg is null is skipped. boundaryImage is loaded only in
			// boundary mode and stays null in cell mode.
			BufferedImage binImg = new ImageLoader().load(cf + "/" + CommonUtils.binaryImageName(nn));

			// reload the tracked boundaries when working on boundaries
			BufferedImage boundaryImage = null;
			if (!cellMode)
				boundaryImage = new ImageLoader().load(cf + "/" + "tracked_bd.tif");
			
			
			// if the retrieved images are not null,...
			if (cellImg != null && binImg != null)
			{
				// get the image width and height
				int w = cellImg.getWidth();
				// binImg, and boundaryImage in boundary mode, are read at cellImg's coordinates,
				// so each must be at least as large.
				int h = cellImg.getHeight();
				
				
				// for each pixel of the binary image,...
				for (int i = 0; i < w; i++)
					for (int j = 0; j < h; j++)
					{
						// read the current pixel's color
						int rgb = binImg.getRGB(i, j);
						
						// if the current pixel is not black,...
						if (rgb != 0 && rgb != (255 << 16) + (255 << 8) + 255)
						{
							// if the image of color and dilated cell IDs is black at the current position,... continue
							int rgb2 = cellImg.getRGB(i, j);
							// This skip comes before any fill, so another pixel of the same binary
							// component can still supply the color.
							if (rgb2 == 0 || rgb2 == (255 << 16) + (255 << 8) + 255) continue;
					
							// if the analysis is performed on the cell masks,... 
							if (cellMode)
							{
								// color the current pixel's connected component in black
								fillHelper.fillComponent(binImg, i, j, 0);
								
								// read the new cell ID
								int newCellID = rgb2;
	
								// add the color if it is not yet present in the list
								if (!ffs0.contains(newCellID)) ffs0.add(newCellID);
							}
		
							// otherwise,...
							else
							{
								// read the array of neighbor colors
								ArrayList<Integer> lll = fillHelper.getBoundaryColors(binImg, boundaryImage, i, j, 0);
								
								// add the colors of neighbors if not contained in the list already
								for (Integer n : lll)
									if (!ffs0.contains(n))
										ffs0.add(n);
							}
						}
					}
			}
		}
		
		// Colors come without duplicates, in first-seen order across the folders.
		return ffs0;
	}
	
	// hard-corrects the binary image
	public void correctDivisionCells(ArrayList<String> fs, int ff, int d, int nn)
	{
		// for each folder in the list,...
		for (int cFolder = 0; cFolder < fs.size(); cFolder++)
		{
			// fire the progress made
			fireProgress(cFolder * 100 / fs.size());
			
			// if the cancel button has been clicked, stop iterating over the files and cancel the function
			if (cancel) return;
			
			// read the full name of the i-th folder
			String cfolder = CommonUtils.strCutLeftLast(fs.get(cFolder), ".");

			// reload the image to be corrected
			BufferedImage cellImg = new ImageLoader().load(cfolder + "/handCorrection.tif");
			// The corrected handCorrection.tif image is saved as the binary image of frame nn;
			// handCorrection.tif itself is not overwritten. binImg is the binary image of frame
			// ff.
			BufferedImage binImg = new ImageLoader().load(cfolder + "/" + CommonUtils.binaryImageName(ff));

			// copy the image onto another one which will have joined cells and should be hand-corrected
			BufferedImage correctedImg = CommonUtils.copyImg(binImg);
			
			
			// get the image width and height
			int w = binImg.getWidth();
			// correctedImg is a copy of binImg and has its size. cellImg is painted at the same
			// coordinates and must be at least as large. In the searches, only exact values of 255
			// and 0 count.
			int h = binImg.getHeight();
			
			// upward or downward search
			if (d != DIRECTION_LEFT && d != DIRECTION_RIGHT)
			{
				// for each column of the binary image,...
				for (int ii = 0; ii < w; ii++)
				{
					// For each column, the first 255 pixel starts a search from its own position.
					// The first 0 pixel met has its region filled with 255 in correctedImg, and
					// the column ends. If no 0 is met, the next 255 pixel of the column tries
					// again.
					columnLoop:
					for (int jj = 0; jj < h; jj++)
					{
						// skip the pixels that are not white
						int rgb2 = binImg.getRGB(ii, jj);
						// Only binImg is read and only correctedImg is written, so fills never
						// change later searches.
						if (rgb2 != 255) continue;
						
						// upward
						if (d == DIRECTION_UP)
						{
							// The search starts at the white pixel itself, so the first 0 at or
							// above it is the one filled. Example: a column reading 0, 0, 255 from
							// the top starts at row 2 and fills the region at row 1.
							for (int yy = jj; yy >= 0; yy--)
							{
								// read the color at the given position
								int col3 = binImg.getRGB(ii, yy);

								// if the color is black,...
								if (col3 == 0)
								{
									// save the connected region in white and go to the next column
									fillHelper.fillComponent(correctedImg, ii, yy, 255);
									// The labelled break ends the whole column, so at most one
									// region is filled per column, even when lower white pixels
									// would reach other black regions.
									break columnLoop;
								}
							}
						}
						
						// downward
						else if (d == DIRECTION_DOWN)
						{
							// Mirror of the upward case. Example: a column reading 255, 7, 0 from
							// the top fills the region at row 2. The 7 is neither 0 nor 255 and is
							// passed over.
							for (int yy = jj; yy < h; yy++)
							{
								// read the color at the given position
								int col3 = binImg.getRGB(ii, yy);

								// if the color is black,...
								if (col3 == 0)
								{
									// save the connected region in white and go to the next column
									fillHelper.fillComponent(correctedImg, ii, yy, 255);
									break columnLoop;
								}
							}
						}
					}
				}
			}
			
			// leftward or rightward search
			else
			{
				// for each row of the binary image,...
				for (int jj = 0; jj < h; jj++)
				{
					// Same scheme as the column case, applied row by row with leftward or
					// rightward searches.
					rowLoop:
					for (int ii = 0; ii < w; ii++)
					{
						// skip the pixels that are not white
						int rgb2 = binImg.getRGB(ii, jj);
						if (rgb2 != 255) continue;
						
						// leftward
						if (d == DIRECTION_LEFT)
						{
							// The search starts at the white pixel and walks toward column 0. At
							// most one region per row is filled, because of the rowLoop break.
							for (int xx = ii; xx >= 0; xx--)
							{
								// read the color at the given position
								int col3 = binImg.getRGB(xx, jj);

								// if the color is black,...
								if (col3 == 0)
								{
									// save the connected region in white and go to the next row
									fillHelper.fillComponent(correctedImg, xx, jj, 255);
									break rowLoop;
								}
							}
						}
						
						// rightward
						else if (d == DIRECTION_RIGHT)
						{
							// Same as the leftward case, but walking toward the last column.
							for (int xx = ii; xx < w; xx++)
							{
								// read the color at the given position
								int col3 = binImg.getRGB(xx, jj);

								// if the color is black,...
								if (col3 == 0)
								{
									// save the connected region in white and go to the next row
									fillHelper.fillComponent(correctedImg, xx, jj, 255);
									break rowLoop;
								}
							}
						}
					}
				}
			}
			
			
			// for each pixel of the original binary image,...
			for (int i = 0; i < w; i++)
				for (int j = 0; j < h; j++)
				{
					// This pass must follow the directional search, which reads 255 and 0 in
					// binImg. It rewrites every 255 region of binImg to 1, which is what dilate
					// receives, and sets the same pixels to 0 in correctedImg.
					if (binImg.getRGB(i, j) == 255)
					{
						// mark the pixel's connected component with 1 and color it in black in the corrected image
						fillHelper.fillComponent(binImg, i, j, 1);
						// paintFilledPixels reuses the pixel list of the fill just made in binImg,
						// so it must follow that fill directly. The value 1 is neither 0 nor 255,
						// so this loop never matches the region again.
						fillHelper.paintFilledPixels(correctedImg, 0);
					}
				}
				
			
			// dilate the binary image band
			BufferedImage dilatedImg = new ImageDilator().dilate(cfolder, binImg, 1);
			
			
			// for each pixel of the images,...
			for (int i = 0; i < w; i++)
				for (int j = 0; j < h; j++)
				{
					// get the current pixels colors
					int b1 = dilatedImg.getRGB(i, j);
					// Either branch blackens the region in dilatedImg, so each region is decided
					// once, at its first pixel in column-major order. cellImg gets 255 over a
					// region when that pixel is 2 in dilatedImg and 255 in correctedImg.
					int b2 = correctedImg.getRGB(i, j);
					
					// if the current field displays both the band value and white,...
					if (b1 == 2 && b2 == 255)
					{
						// color the pixel's connected component in black
						fillHelper.fillComponent(dilatedImg, i, j, 0);
						
						// color the pixel of the image to be hand-corrected in the same manner
						fillHelper.paintFilledPixels(cellImg, 255);
					}
					
					// otherwise,...
					else
					{
						// color the pixel's connected component in black
						fillHelper.fillComponent(dilatedImg, i, j, 0);
					}
				}

			
			// save the resulting image with the specific frame name
			ImageSaver.save(cellImg, cfolder + "/" + CommonUtils.binaryImageName(nn));
		}
	}

	
	// main function for standalone tests
	public static void main(String[] args)
	{
	}

}
