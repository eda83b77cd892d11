/*
 * Swing action, labeled with the given name, that forwards its action event to the analyzer's
 * movnext_actionPerformed.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MoveNextAction extends AbstractAction
{
    TissueAnalyzer analyzer;
    
    MoveNextAction(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        analyzer.movnext_actionPerformed(ae);
    }
}
