/*
 * Listener that forwards each action event unchanged to save_macro_asActionPerformed on the
 * TissueAnalyzer given at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveMacroAsListener implements ActionListener
{
    TissueAnalyzer analyzer;
    
    SaveMacroAsListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        analyzer.save_macro_asActionPerformed(evt);
    }
}
