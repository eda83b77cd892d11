package Commons;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;

/**
 * CommonUtils under another name, plus the clipboard and path helpers of the file list.
 */
public class Utils extends CommonUtils {

    public Utils() {
    }

    /** Smallest shift tried by the template search: the search radius backwards. */
    public static int getMinScale(int searchRectangleRadius) {
        // With radius 3 the shifts run from -3 to 3, which is seven positions.
        return -searchRectangleRadius;
    }

    /** Largest shift tried by the template search: the search radius forwards. */
    public static int getMaxScale(int searchRectangleRadius) {
        return searchRectangleRadius;
    }

    public static String getPathOf(Class c) {
        return getApplicationFolder(c);
    }

    /** The clipboard text, or null when there is none. */
    public static String getTextFromClipBoard() {
        try {
            // Any failure gives null, including a clipboard held by another program or contents
            // that are not text.
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    public static void sendTextToClipboard(String text) {
        // With a null owner there is no notice when another program replaces the contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    /** Both separators become the system one; trimmed, as pasted lines may keep a '\r'. */
    public static String change_path_separators_to_system_ones(String path) {
        // For example, "a/b\\c\r" becomes a\b\c on Windows and a/b/c elsewhere.
        return path.trim().replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /** A dropped tutorial is only shown by the caller; nothing is kept here. */
    public static void loadTutorial(String text) {
    }
}
