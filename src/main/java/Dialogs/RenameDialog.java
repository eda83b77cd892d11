package Dialogs;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel that asks for a new name for a file; the file stays in its folder.
 */
public class RenameDialog extends JPanel {

    private static final long serialVersionUID = 1L;

    private final File file;
    private final JTextField nameField;

    public RenameDialog(String filePath) {
        super(new BorderLayout(5, 5));
        file = new File(filePath);
        nameField = new JTextField(file.getName(), 30);
        add(new JLabel("New name:"), BorderLayout.WEST);
        add(nameField, BorderLayout.CENTER);
    }

    /**
     * False for an empty name, a name with a folder part, the current name, or a name that a file
     * already has.
     */
    public boolean isNewNameValid() {
        String name = nameField.getText().trim();
        // Both separators are refused on every system, so the file cannot leave its folder. exists
        // is also true for a folder of that name.
        return !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(file.getName()) && !new File(getNewName()).exists();
    }

    /**
     * The full path of the file under the new name.
     */
    public String getNewName() {
        // A bare file name has no parent folder, so the new name resolves against the working
        // directory.
        return new File(file.getParentFile(), nameField.getText().trim()).getPath();
    }
}
