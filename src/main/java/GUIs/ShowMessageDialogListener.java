/*
 * Listener that shows the message fixed at construction in an InfoDialog parented to the frame in
 * CommonUtils.GUI, after passing the same text to CommonUtils.handleMessage.
 */
package GUIs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import Commons.CommonUtils;
import Dialogs.InfoDialog;

class ShowMessageDialogListener implements ActionListener {
    final   String message;
    final     TissueAnalyzer analyzer;
    ShowMessageDialogListener (final TissueAnalyzer analyzer,final String message) {
        this.analyzer=analyzer;
        this.message=message;
    }
    public void actionPerformed(final ActionEvent action) {
        try {
            final InfoDialog dialog = new  InfoDialog ();
            // The cast expects CommonUtils.GUI to be a Frame; a failed cast, like any other
            // exception here, is swallowed and no dialog appears.
            dialog.setParentFrame((Frame) CommonUtils.GUI);
            CommonUtils.handleMessage(message);
            dialog.showMessage(message);
        } catch (final Exception err) {
            //its ok
        }
    }
}
