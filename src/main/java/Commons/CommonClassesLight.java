package Commons;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * Main window reference and the string, file and message helpers shared by CommonUtils, CommonTools
 * and Utils (they inherit these static members).
 */
public class CommonClassesLight {

    /** The main window, set once at start-up. */
    public static Object GUI = null;

    public CommonClassesLight() {
    }

    /** GUI when it is a Component, else null; used as the parent of dialogs. */
    public static Component getGUIComponent() {
        return GUI instanceof Component ? (Component) GUI : null;
    }

    /** Shows a message box, or prints to System.err when headless. */
    public static void Warning(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message);
        } else {
            JOptionPane.showMessageDialog(getGUIComponent(), message, "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    public static boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }

    /**
     * Full paths of the files of folder whose names end with one of extensions (any case; null or
     * empty means all files), sorted by name; subfolders are scanned only when recursive.
     */
    public static ArrayList list_whatever_full_path(String folder, boolean recursive, String[] extensions) {
        ArrayList<String> list = new ArrayList<String>();
        // A null folder, a plain file or an unreadable folder all give an empty list rather than
        // null.
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files == null) return list;
        // listFiles has no fixed order, so sorting makes the order repeatable. File ordering
        // compares path names, with or without case depending on the platform.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                // The files of a subfolder are inserted where the subfolder sorts, not after all
                // the plain files.
                if (recursive) list.addAll(list_whatever_full_path(f.getPath(), true, extensions));
                continue;
            }
            // Extensions are matched as name endings, so "tif" also matches "notif". Include the
            // dot to match only the extension.
            boolean keep = extensions == null || extensions.length == 0;
            for (int i = 0; !keep && i < extensions.length; i++) {
                keep = f.getName().toLowerCase().endsWith(extensions[i].toLowerCase());
            }
            if (keep) list.add(f.getPath());
        }
        return list;
    }

    /**
     * The path without the extension of its last component; the folder part is kept, so
     * "/x/img1.tif" gives "/x/img1", the results folder of that image. Dots in folder names are
     * left alone.
     */
    public static String getName(String path) {
        if (path == null) return null;
        // Takes the later of the two separators so that both Unix and Windows paths work; it is -1
        // when there is none.
        int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // A dot before the last separator, as in "/a.b/c", is not an extension, so such a path
        // comes back unchanged.
        return path.lastIndexOf('.') > sep ? strCutLeftLast(path, ".") : path;
    }

    /** The part left of the last sep; s unchanged when sep is absent. */
    public static String strCutLeftLast(String s, String sep) {
        return cut(s, sep, true, true);
    }

    /** The part right of the first sep. */
    public static String strCutRightFisrt(String s, String sep) {
        return cut(s, sep, false, false);
    }

    /** The part right of the last sep. */
    public static String strCutRightLast(String s, String sep) {
        return cut(s, sep, false, true);
    }

    private static String cut(String s, String sep, boolean left, boolean last) {
        // A null s gives -1, so null is returned as is.
        int i = s == null ? -1 : (last ? s.lastIndexOf(sep) : s.indexOf(sep));
        if (i < 0) return s;
        // The separator is dropped on either side. For "a.b.c" and ".", the left part of the last
        // one is "a.b" and the right part of the first one is "b.c".
        return left ? s.substring(0, i) : s.substring(i + sep.length());
    }
}
