package obfuscated;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * DivisionTracker.colorFates on one frame, as a task for its thread pool. Only the first task is
 * given the fate lists; they are kept in static fields and the one-argument constructor, called
 * afterwards on the same thread, takes them from there.
 */
class FateTask implements Callable {
	/**
	 * These fields are static and shared by all FateTasks. Each full constructor call replaces
	 * what the one-argument constructor hands on.
	 */
	static ArrayList<Integer> lastIds, lastArrived, lastDividing, lastUniqueIds;
	static boolean lastBlankNonAssigned;

	String path;
	ArrayList<Integer> ids, arrived, dividing, uniqueIds;
	boolean blankNonAssigned;

	FateTask(String path, ArrayList<Integer> ids, ArrayList<Integer> arrived, ArrayList<Integer> dividing, boolean blankNonAssigned, ArrayList<Integer> uniqueIds) {
		lastIds = ids;
		lastArrived = arrived;
		lastDividing = dividing;
		lastBlankNonAssigned = blankNonAssigned;
		lastUniqueIds = uniqueIds;
		this.path = path;
		this.ids = ids;
		this.arrived = arrived;
		this.dividing = dividing;
		this.blankNonAssigned = blankNonAssigned;
		this.uniqueIds = uniqueIds;
	}

	FateTask(String path) {
		// Reads the statics now, so it must follow a full constructor call. Before one, the lists
		// are null and blankNonAssigned is false.
		this(path, lastIds, lastArrived, lastDividing, lastBlankNonAssigned, lastUniqueIds);
	}

	public Object call() {
		// Every task built from the same lists holds the same list objects.
		new DivisionTracker().colorFates(path, ids, arrived, dividing, blankNonAssigned, uniqueIds);
		return null;
	}
}
