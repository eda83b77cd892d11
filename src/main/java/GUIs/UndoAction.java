/*
 * Swing action, labeled with the given name, that passes the analyzer's undo_last field to
 * analyzer.run when triggered.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UndoAction extends AbstractAction
{
    TissueAnalyzer analyzer;
    
    UndoAction(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        analyzer.run(analyzer.undo_last);
    }
}
