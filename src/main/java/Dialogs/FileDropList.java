/*
 * Extends a list widget so that dropped or pasted paths fill it. acceptdata routes each path by
 * type. A tutorial file opens in an InfoDialog. A list file, or a directory's list.lst or
 * liste.lst, replaces the contents through loadList. A directory without either file loads its
 * image files, and any other accepted file is appended. Labels for dropped files are appended
 * through tasks passed to SwingUtilities.invokeLater. The mode field chooses whether
 * getCurrentItems and getSelectedIndex work on the selection or on the whole list.
 */
package Dialogs;

import Commons.IconLabel;
import Commons.ListReader;
import Commons.TextParser;
import Commons.Utils;

import java.awt.Frame;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * List panel with drag n' drop support for image files, list files, directories and tutorial files.
 */
public class FileDropList extends MyListLight implements Serializable {

    public static final long serialVersionUID = 3646616476071799889L;

    public static final int MODE_SELECTED = 1;
    /**
     * MODE_ALL is the default, and any value other than MODE_SELECTED acts like it in
     * getItemsByMode.
     */
    public static final int MODE_ALL = 0;

    public int mode = MODE_ALL;

    /**
     * The constructor passes this array to setSupportedExtensions. Unlike imageExtensions, it also
     * admits .tatuto tutorial files.
     */
    public String[] supportedExtensions = {".jpg", ".jpeg", ".png", ".bmp",
            ".gif", ".tga", ".png", ".tif", ".tiff", ".txt", ".lst", ".tatuto"};
    /**
     * Used only when listing a directory that has no list file; it includes .txt and .lst, so such
     * files inside the directory are listed too.
     */
    public String[] imageExtensions = {".jpg", ".jpeg", ".png", ".bmp",
    ".gif", ".tga", ".png", ".tif", ".tiff", ".txt", ".lst"};

    public String[] listExtensions = {".txt", ".lst"};

    public FileDropList() {
        super();
        doSomethingUponDoubleClick();
        setSupportedExtensions(supportedExtensions);
    }

    public boolean getDisplayIcon() {
        // displayIcon is a static field of IconLabel, so this getter and the setter below act on
        // one value shared by every list, not per instance.
        return IconLabel.displayIcon;
    }

    public void setDisplayIcon(boolean displayIcon) {
        IconLabel.displayIcon = displayIcon;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void acceptdata(String aDroppedFile) {
        if (acceptFile(aDroppedFile) || new File(aDroppedFile).isDirectory()) {
            if (aDroppedFile.endsWith(".txt") || aDroppedFile.endsWith(".lst") || new File(aDroppedFile).isDirectory() || aDroppedFile.toLowerCase().endsWith(".tatuto")) {
                if (aDroppedFile.toLowerCase().endsWith(".tatuto")) {
                    // The tutorial opens only when the application GUI is a Frame, because that
                    // Frame becomes the dialog's owner; otherwise the drop has no effect.
                    if (Utils.GUI != null && Utils.GUI instanceof Frame)
                    {
                        try {

                            InfoDialog dialog = new InfoDialog();
                            dialog.setOwnerFrame((Frame) Utils.GUI);
                            String tutorial = TextParser.getTextAsString(aDroppedFile);
                            Utils.loadTutorial(tutorial);
                            dialog.showText(tutorial);
                        } catch (Exception e) {
                            System.err.println("failed to load tutorial: " + aDroppedFile);
                        }
                    }
                } else if (new File(aDroppedFile).isDirectory() == false) {
                    loadList(new ListReader().readList(aDroppedFile));
                } else {
                    // a directory: use its list file if present, else list its files
                    if (new File(aDroppedFile + "/list.lst").exists()) {
                        loadList(new ListReader().readList(aDroppedFile + "/list.lst"));
                    } else if (new File(aDroppedFile + "/liste.lst").exists()) {
                        loadList(new ListReader().readList(aDroppedFile + "/liste.lst"));
                    } else {
                        loadList(Utils.list_whatever_full_path(aDroppedFile, false, imageExtensions));
                    }
                }
            } else {
                addToList(aDroppedFile);
            }
        }
    }

    public void clearList() {
        loadList(null);
    }

    /**
     * Always copies the selection, whatever the mode. Empty paths are skipped and each path ends
     * with a newline, so "a" and "b" give "a\nb\n". With nothing selected, an empty string is
     * sent, since getSelectedItems never returns null.
     */
    public void copySelectedToClipboard() {
        String pathsText = "";

        ArrayList selectedPaths = getItemsByMode(MODE_SELECTED);
        if (selectedPaths != null) {
            for (int i = 0; i < selectedPaths.size(); i++) {
                String path = (String) selectedPaths.get(i);
                if (!path.equals("")) {
                    pathsText += path + "\n";
                }
            }

            Utils.sendTextToClipboard(pathsText);
        }
    }

    private ArrayList getSelectedItems() {
        ArrayList selectedPaths = new ArrayList();
        int[] selectedIndices = this.list.getSelectedIndices();
        for (int i = 0; i < selectedIndices.length; i++) {
            // The path text comes from each element's toString, since the model may hold labels
            // instead of strings.
            selectedPaths.add(this.listModel.elementAt(selectedIndices[i]).toString());
        }

        return selectedPaths;
    }

    /**
     * @return the selected items or the full list, depending on the current mode of this component list
     */
    public ArrayList getCurrentItems() {
        return getItemsByMode(this.mode);
    }

    public ArrayList getItemsByMode(int mode) {
        switch (mode) {
            case MODE_SELECTED:
                return getSelectedItems();
            default:
                return getFullList();
        }
    }

    /**
     * In selected mode, getCurrentItems holds only the selection, so index 0 points to the first
     * selected item (rows 3 and 5 selected gives [row 3, row 5]). In full mode, the list's own
     * index is used.
     */
    public int getSelectedIndex() {
        switch (this.mode) {
            case MODE_SELECTED:
                return 0;
            default:
                return this.list.getSelectedIndex();
        }
    }

    public int getRawSelectedIndex() {
        return this.list.getSelectedIndex();
    }

    /**
     * Compares each path's parent with the first path's parent. For example, /a/x.png and /a/y.png
     * give false, and adding /b/z.png gives true.
     */
    public boolean hasMultipleDirectories() {
        if (isEmpty()) {
            return false;
        }

        ArrayList fullTmpList = getFullList();
        String directory = new File((String) fullTmpList.get(0)).getParent();
        for (String path : (ArrayList<String>) fullTmpList) {
            if (directory.equals(new File(path).getParent()) == false) {
                return true;
            }
        }
        return false;
    }

    public void processDrop(ArrayList selectedFiles) {
        if (selectedFiles != null) {
            // The caller's list is consumed from the front, so it is empty on return. Entries that
            // are not regular files are dropped.
            while (!selectedFiles.isEmpty()) {
                String path = (String) selectedFiles.get(0);
                if (new File(path).isFile()) {
                    IconLabel label = createLabel(path);
                    if (label != null) {
                        SwingUtilities.invokeLater(new AddItemTask(this, label));
                    }
                    updateList();
                }
                if (!selectedFiles.isEmpty()) {
                    selectedFiles.remove(0);
                }
            }
        } else {
            // With no list, newline-separated paths on the clipboard are used. An empty or missing
            // clipboard text adds nothing.
            String clipboardText = Utils.getTextFromClipBoard();
            if (clipboardText == null || clipboardText.equals("")) {
                return;
            }
            StringTokenizer tokens = new StringTokenizer(clipboardText, "\n");
            while (tokens.hasMoreTokens()) {
                String path = Utils.change_path_separators_to_system_ones(tokens.nextToken());
                File file = new File(path);
                // Only existing paths that pass accept are queued for the event thread.
                if (file.exists() && accept(file.toString())) {
                    SwingUtilities.invokeLater(new AddFileTask(this, file));
                    updateList();
                }
            }
        }
    }

    /**
     * Demo entry point. The frame is shown at once, and DemoFrameTask fills it later on the event
     * thread.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        SwingUtilities.invokeLater(new DemoFrameTask(frame));
    }
}
