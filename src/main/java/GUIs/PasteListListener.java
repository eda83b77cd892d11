/*
 * Listener that passes each action event unchanged to the analyzer's PasteListActionPerformed
 * handler and keeps no state of its own.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasteListListener implements ActionListener {
    final   TissueAnalyzer analyzer;
    PasteListListener(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.PasteListActionPerformed(action);
    }
}
