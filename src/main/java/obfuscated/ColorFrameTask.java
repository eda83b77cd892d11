package obfuscated;

import java.util.concurrent.Callable;

/**
 * TrackRecolorer.fillRegion on one frame, as a task for its thread pool.
 */
class ColorFrameTask implements Callable {
	String folder;
	int color, newColor;

	ColorFrameTask(String folder, int color, int newColor) {
		this.folder = folder;
		this.color = color;
		this.newColor = newColor;
	}

	public Object call() {
		// A new ColorMarkerBase per call, so no two tasks share a fill record or visit marks.
		new TrackRecolorer().fillRegion(folder, color, newColor, new ColorMarkerBase());
		return null;
	}
}
