package Dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import Commons.IconLabel;

/**
 * A list of file paths (multiple selection). The full list is every entry of the model, in order;
 * its paths are what the jobs get. Single paths handed to addToList wait until addAllToList shows
 * them, so a drop of many files updates the list once.
 */
public class MyListLight extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Holds one IconLabel per entry; its toString is the path.
     */
    public DefaultListModel listModel = new DefaultListModel();
    public JList list = new JList(listModel);

    private final ArrayList<String> pending = new ArrayList<String>();
    private String[] supportedExtensions;

    public MyListLight() {
        super(new BorderLayout());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList jList, Object value, int index, boolean selected, boolean focus) {
                // The default renderer takes the text from toString, which is the path. Only the
                // icon is added here.
                super.getListCellRendererComponent(jList, value, index, selected, focus);
                if (value instanceof IconLabel) {
                    setIcon(((IconLabel) value).getIcon());
                }
                return this;
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /**
     * A double click opens the clicked file with the system's default application.
     */
    public void doSomethingUponDoubleClick() {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex gives the nearest row, so a double click below the last entry
                // opens the last file.
                int index = list.locationToIndex(e.getPoint());
                // Where Desktop is not supported, a double click does nothing.
                if (e.getClickCount() == 2 && index >= 0 && Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(new File(listModel.elementAt(index).toString()));
                    } catch (Exception ex) {
                        System.err.println("could not open " + listModel.elementAt(index) + ": " + ex);
                    }
                }
            }
        });
    }

    /**
     * Extensions (".tif", ...) accepted by accept; null or empty accepts every name.
     */
    public void setSupportedExtensions(String[] extensions) {
        supportedExtensions = extensions;
    }

    /**
     * True when the name ends with a supported extension, whatever its case.
     */
    public boolean accept(String name) {
        if (supportedExtensions == null || supportedExtensions.length == 0) {
            return true;
        }
        for (String ext : supportedExtensions) {
            // This is a plain suffix test, so an extension given without its dot, such as "tif",
            // also accepts "motif".
            if (name.toLowerCase().endsWith(ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an existing file (not a folder) with a supported extension.
     */
    public boolean acceptFile(String path) {
        // isFile is false for folders and for paths that do not exist.
        return new File(path).isFile() && accept(path);
    }

    /**
     * A dropped path: an accepted file is queued for addAllToList.
     */
    public void acceptdata(String path) {
        if (acceptFile(path)) {
            addToList(path);
        }
    }

    /**
     * Queues the path; addAllToList shows it.
     */
    public void addToList(String path) {
        // The path is not checked here. addAllToList drops names that accept refuses, but it still
        // lists missing files and duplicates.
        pending.add(path);
    }

    /**
     * Appends the queued paths to the list.
     */
    public void addAllToList() {
        for (String path : pending) {
            IconLabel label = createLabel(path);
            // A path without a label is dropped from the queue as well.
            if (label != null) {
                listModel.addElement(label);
            }
        }
        // The queue is cleared after the loop, so a second call does not list the same paths
        // again.
        pending.clear();
        updateList();
    }

    /**
     * Replaces the whole list (and drops the queued paths) with the given paths; null empties it.
     */
    public void loadList(ArrayList paths) {
        // The queue is cleared first, so paths queued earlier do not join the new list.
        pending.clear();
        listModel.clear();
        if (paths != null) {
            // The elements must be Strings. Any other type throws ClassCastException in
            // addAllToList.
            pending.addAll(paths);
        }
        addAllToList();
    }

    /**
     * The list read from a list file, as ContentReader.read returns it.
     */
    public void setContent(ArrayList paths) {
        loadList(paths);
    }

    /**
     * The entry of the path, or null when its name is not accepted.
     */
    public IconLabel createLabel(String path) {
        return accept(path) ? new IconLabel(path) : null;
    }

    /**
     * Redraws the list after its model or labels were changed directly.
     */
    public void updateList() {
        list.revalidate();
        list.repaint();
    }

    /**
     * The paths of all entries, in list order.
     */
    public ArrayList getFullList() {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < listModel.size(); i++) {
            paths.add(listModel.elementAt(i).toString());
        }
        return paths;
    }

    public boolean isEmpty() {
        return listModel.isEmpty();
    }

    /**
     * The path of the (first) selected entry, or null.
     */
    public String getSelectedValue() {
        Object value = list.getSelectedValue();
        return value == null ? null : value.toString();
    }

    /**
     * The index of the (first) selected entry in the shown list, -1 if none.
     */
    public int getSelectedListIndex() {
        return list.getSelectedIndex();
    }

    /**
     * The index of the (first) selected entry in getFullList, whatever the mode of a FileDropList.
     * The shown list holds the full list, so it is the same index.
     */
    public int getFullIndex() {
        return list.getSelectedIndex();
    }

    /**
     * Selects only the entry at this index of the full list and scrolls to it.
     */
    public void setSelectedIndex(int index) {
        list.setSelectedIndex(index);
        // An index at or past the end leaves the selection unchanged.
        list.ensureIndexIsVisible(index);
    }
}
