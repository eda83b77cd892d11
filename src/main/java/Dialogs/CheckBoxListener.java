/*
 * Forwards every change event from the component it is attached to to
 * FindNextRowDialog.updateSaveSpinner; the dialog attaches it to its Auto check box.
 */
package Dialogs;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CheckBoxListener implements ChangeListener {

    final FindNextRowDialog owner;

    CheckBoxListener(FindNextRowDialog owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        owner.updateSaveSpinner(e);
    }
}
