/*
 * Listener that hands every action event straight to the analyzer's
 * Export_Table_2_CSV_FileActionPerformed method, passing the event itself along.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExportTableCsvListener implements ActionListener
{
    TissueAnalyzer analyzer;
    
    ExportTableCsvListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    public void actionPerformed(ActionEvent evt) {
        analyzer.Export_Table_2_CSV_FileActionPerformed(evt);
    }
}
