package obfuscated;

import java.awt.Point;
import java.util.concurrent.Callable;

class RegionTask implements Callable
	{
		String outputPath;
		String inputPath;
		Point start, end;
		int[] colors;

		RegionTask(String inputPath, String outputPath, Point start, Point end, int[] colors)
			{
			this.inputPath = inputPath;
			this.outputPath = outputPath;
			this.start = start;
			this.end = end;
			this.colors = colors;
			}

		/**
		 * Returns nothing; the pair tracking writes its result to outputPath.
		 */
		public Void runTask()
			{
			DivisionTracker dt = new DivisionTracker();
			dt.trackPair(inputPath, outputPath, start, end, colors);
			return null;
			}

		/**
		 * Lets the task be queued with other Callables in a thread pool.
		 */
		public Object call()
			{
			return runTask();
			}
	}
