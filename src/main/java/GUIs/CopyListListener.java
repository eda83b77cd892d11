/*
 * Listener that passes each action event unchanged to the analyzer's copyListActionPerformed
 * handler, keeping no state beyond that reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyListListener implements ActionListener {
    final   TissueAnalyzer analyzer;
    CopyListListener(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.copyListActionPerformed(action);
    }
}
