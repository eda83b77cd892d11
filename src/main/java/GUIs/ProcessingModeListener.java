package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to processingModeChanged, the same handler ProcessingModeListener2 uses.
 */
class ProcessingModeListener implements ActionListener {
    /**
     * Set once in the constructor; every event this listener gets goes to this analyzer's handler.
     */
    final   TissueAnalyzer analyzer;
    ProcessingModeListener(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    /**
     * The event is passed on as is, with its source and command intact.
     */
    public void actionPerformed(final ActionEvent action) {
        analyzer.processingModeChanged(action);
    }
}
