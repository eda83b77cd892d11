package MyShapes;

import java.io.Serializable;

/**
 * Marks a ROI shape; ROI lists are saved with Java serialization.
 */
public interface PARoi extends Serializable
{
}
