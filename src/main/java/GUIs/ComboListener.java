/*
 * Listener that forwards each action event unchanged to comboActionPerformed on the TissueAnalyzer
 * given at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboListener implements ActionListener
{
    TissueAnalyzer analyzer;
    
    ComboListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    public void actionPerformed(ActionEvent evt) {
        analyzer.comboActionPerformed(evt);
    }
}
