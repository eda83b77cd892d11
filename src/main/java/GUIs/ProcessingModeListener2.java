/*
 * Listener whose events go unchanged to the analyzer fixed at construction, so every control it is
 * attached to shares one mode handler.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to processingModeChanged, the same handler ProcessingModeListener uses.
 */
class ProcessingModeListener2 implements ActionListener {
    final   TissueAnalyzer analyzer;
    ProcessingModeListener2(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.processingModeChanged(action);
    }}
