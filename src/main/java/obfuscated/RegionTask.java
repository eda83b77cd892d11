/*
 * Holds the arguments for one DivisionTracker.trackPair run so that run can be handed to an
 * executor as a Callable, which always returns null.
 */
package obfuscated;

import java.awt.Point;
import java.util.concurrent.Callable;

class RegionTask implements Callable
	{
		String outputPath;
		String inputPath;
		Point start, end;
		int[] cropBounds;

		RegionTask(String inputPath, String outputPath, Point start, Point end, int[] cropBounds)
			{
			this.inputPath = inputPath;
			this.outputPath = outputPath;
			this.start = start;
			this.end = end;
			this.cropBounds = cropBounds;
			}

		public Void runTask()
			{
			DivisionTracker dt = new DivisionTracker();
			dt.trackPair(inputPath, outputPath, start, end, cropBounds);
			return null;
			}

		public Object call()
			{
			return runTask();
			}
	}
