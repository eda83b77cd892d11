/*
 * Listener that forwards each action event unchanged to the analyzer's
 * searchCellsOrBondsActionPerformed method, holding nothing but the analyzer reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SearchCellsOrBondsListener implements ActionListener {
    final   TissueAnalyzer analyzer;
    SearchCellsOrBondsListener(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.searchCellsOrBondsActionPerformed(action);
    }
}
