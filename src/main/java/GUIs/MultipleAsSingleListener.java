/*
 * Listener that hands every action event unchanged to the analyzer's multipleAsSingle handler; all
 * the behaviour lives in that method.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MultipleAsSingleListener implements ActionListener {
    final   TissueAnalyzer analyzer;
    MultipleAsSingleListener(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.multipleAsSingle(action);
    }
}
