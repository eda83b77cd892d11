/*
 * Listener that forwards each action event unchanged to reload_macroActionPerformed on the
 * TissueAnalyzer given at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadMacroListener implements ActionListener
{
    TissueAnalyzer analyzer;
    
    ReloadMacroListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        analyzer.reload_macroActionPerformed(evt);
    }
}
