package Commons;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Drop listener that hands the absolute path of each dropped file to doSomethingWithTheFile.
 */
public class DropTargetHandler extends DropTargetAdapter {

    public DropTargetHandler() {
    }

    /**
     * Reads the dropped file list, or a text/uri-list (what some Linux file managers send).
     */
    @Override
    public void drop(DropTargetDropEvent e) {
        try {
            // The data is read only after accepting, as the drop protocol requires.
            e.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable t = e.getTransferable();
            // text/uri-list carries one URI per line.
            DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                for (Object f : (List) t.getTransferData(DataFlavor.javaFileListFlavor)) {
                    doSomethingWithTheFile(((File) f).getAbsolutePath());
                }
            } else if (t.isDataFlavorSupported(uriList)) {
                for (String line : ((String) t.getTransferData(uriList)).split("\r?\n")) {
                    line = line.trim();
                    // Comment lines starting with # and URIs that are not files are skipped.
                    if (line.startsWith("file:")) {
                        // new URI decodes escapes such as %20. A malformed line throws and fails
                        // the whole drop.
                        doSomethingWithTheFile(new File(new URI(line)).getAbsolutePath());
                    }
                }
            }
            e.dropComplete(true);
        } catch (Exception ex) {
            System.err.println("drop failed: " + ex);
            // The drop is reported as failed even if some files were already handed over.
            e.dropComplete(false);
        }
    }

    /**
     * Called once per dropped file; does nothing here, subclasses decide.
     */
    public void doSomethingWithTheFile(String path) {
    }
}
