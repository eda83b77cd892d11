package Dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

/**
 * Base panel of the parameter dialogs: shows texts and messages over the owner frame, and keeps
 * the values of named spinners, toggle buttons and combo boxes for the next time the same panel
 * (the same id) is opened in this session.
 */
public class InfoDialog extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Last values, keyed by panel id + "/" + component name.
     */
    private static final HashMap<String, Object> savedValues = new HashMap<String, Object>();

    /**
     * The owner may be null. The dialogs then have no owner and are centred on the screen.
     */
    private Frame owner;

    public InfoDialog() {
        super();
    }

    public void setOwnerFrame(Frame frame) {
        owner = frame;
    }

    public void setParentFrame(Frame frame) {
        owner = frame;
    }

    /**
     * Shows the text, read-only and scrollable, in a window over the owner frame.
     */
    public void showText(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // The caret goes to 0 so that the text opens scrolled to the top.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(600, 400));
        // The dialog is not modal, so setVisible returns at once.
        JDialog dialog = new JDialog(owner);
        dialog.add(scroll);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public void showMessage(String msg) {
        JOptionPane.showMessageDialog(owner, msg);
    }

    /**
     * Sets the named components of the panel (searched recursively) to the values saved under
     * this id, and saves their values from now on whenever they change. A listener that fails
     * while a value is restored does not stop the others.
     */
    protected void restoreParameters(long id, Container panel) {
        for (Component c : panel.getComponents()) {
            // Spinners, toggle buttons and combo boxes are not searched for children. Every other
            // container is.
            if (!(c instanceof JSpinner || c instanceof JToggleButton || c instanceof JComboBox)) {
                if (c instanceof Container) {
                    restoreParameters(id, (Container) c);
                }
                continue;
            }
            // A component without a name has no key, so it is neither restored nor saved.
            if (c.getName() == null) {
                continue;
            }
            // For example, id 42 and a spinner named "radius" give the key "42/radius".
            final String key = id + "/" + c.getName();
            Object value = savedValues.get(key);
            try {
                if (c instanceof JSpinner) {
                    final JSpinner spinner = (JSpinner) c;
                    // The listener is added before the value is set, so a restore saves the value
                    // again. Every call adds one more listener to the same component.
                    spinner.addChangeListener(new javax.swing.event.ChangeListener() {
                        public void stateChanged(javax.swing.event.ChangeEvent e) {
                            savedValues.put(key, spinner.getValue());
                        }
                    });
                    if (value != null) {
                        // setValue throws IllegalArgumentException for a value the model refuses.
                        // The catch below reports it.
                        spinner.setValue(value);
                    }
                } else if (c instanceof JToggleButton) {
                    // This also covers check boxes and radio buttons, which extend JToggleButton.
                    final JToggleButton button = (JToggleButton) c;
                    button.addItemListener(new java.awt.event.ItemListener() {
                        public void itemStateChanged(java.awt.event.ItemEvent e) {
                            savedValues.put(key, button.isSelected());
                        }
                    });
                    if (value != null) {
                        button.setSelected((Boolean) value);
                    }
                } else {
                    final JComboBox box = (JComboBox) c;
                    box.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            // The index is saved, not the item, so it only stays right while the
                            // items keep their order.
                            savedValues.put(key, box.getSelectedIndex());
                        }
                    });
                    // A saved index past the current items is ignored. A saved -1 clears the
                    // selection.
                    if (value != null && (Integer) value < box.getItemCount()) {
                        box.setSelectedIndex((Integer) value);
                    }
                }
            } catch (Exception e) {
                // e.g. a listener of the panel that is not ready yet; the value is still set
                System.err.println("while restoring " + key + ": " + e);
            }
        }
    }

    /**
     * Same as restoreParameters: restores the saved values and saves them on change.
     */
    protected void registerPanel(long id, Container panel) {
        restoreParameters(id, panel);
    }
}
