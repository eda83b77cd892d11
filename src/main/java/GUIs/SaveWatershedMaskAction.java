/*
 * Swing action, labeled with the given name, that passes the analyzer's save_current_wshed_msk
 * field to analyzer.run when triggered.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveWatershedMaskAction extends AbstractAction
{
    TissueAnalyzer analyzer;
    
    SaveWatershedMaskAction(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        analyzer.run(analyzer.save_current_wshed_msk);
    }
}
