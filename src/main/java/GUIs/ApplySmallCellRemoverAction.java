/*
 * Swing action, labeled with the given name, that passes the analyzer's apply_small_cell_remover
 * field to analyzer.run when triggered.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApplySmallCellRemoverAction extends AbstractAction
{
    TissueAnalyzer analyzer;
    
    ApplySmallCellRemoverAction(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }
    
    @Override
    public void actionPerformed(ActionEvent ev) {
        analyzer.run(analyzer.apply_small_cell_remover);
    }
}
