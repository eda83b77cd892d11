package MyShapes;

/**
 * A shape with a draw colour, the value stored in the ROI lists.
 */
public interface Contourable
{
	/** The colour exactly as given to setDrawColor, alpha byte included. */
	int getDrawColor();
}
