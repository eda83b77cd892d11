/*
 * Listener that forwards each action event unchanged to reset_tableActionPerformed on the
 * TissueAnalyzer given at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetTableListener implements ActionListener
{
    TissueAnalyzer analyzer;
    
    ResetTableListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        analyzer.reset_tableActionPerformed(evt);
    }
}
