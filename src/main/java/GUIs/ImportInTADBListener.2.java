package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the click to testImportInTADB on the given analyzer.
 */
class ImportInTADBListener implements ActionListener{
    final TissueAnalyzer analyzer;
    ImportInTADBListener(final TissueAnalyzer analyzer) {
       this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.testImportInTADB(action);
    }
}
