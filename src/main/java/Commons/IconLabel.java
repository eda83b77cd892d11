package Commons;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A list entry: the text is the file path, and a thumbnail of the image is shown when displayIcon
 * is set.
 */
public class IconLabel extends JLabel {

    /**
     * Read each time a label's icon is asked for, so it switches every label at once. Off by
     * default, because a thumbnail means loading the whole image.
     */
    public static boolean displayIcon = false;

    private Icon thumbnail;
    private String thumbnailOf;

    public IconLabel(String path) {
        setLabel(path);
    }

    public void setLabel(String path) {
        setText(path);
    }

    /**
     * The thumbnail (32 pixels high) of the file, loaded once per path; null when displayIcon is
     * off or the file cannot be loaded.
     */
    @Override
    public Icon getIcon() {
        if (!displayIcon) {
            return null;
        }
        String path = getText();
        // The cache is keyed on the path text, so setLabel with a new path reloads the thumbnail.
        // The path is recorded before loading, so a failed load (null) is not retried for the same
        // path.
        if (path != null && !path.equals(thumbnailOf)) {
            thumbnailOf = path;
            BufferedImage img = new ImageLoader().load(path);
            // A width of -1 keeps the aspect ratio. For example, a 200x100 image becomes 64x32.
            thumbnail = img == null ? null : new ImageIcon(img.getScaledInstance(-1, 32, Image.SCALE_FAST));
        }
        return thumbnail;
    }

    /**
     * The file path.
     */
    @Override
    public String toString() {
        return getText();
    }
}
