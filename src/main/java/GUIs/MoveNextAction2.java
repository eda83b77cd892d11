/*
 * Swing action with the same behavior as MoveNextAction: shown under the given name, it forwards
 * events to movnext_actionPerformed.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MoveNextAction2 extends AbstractAction
{
    TissueAnalyzer analyzer;
    
    MoveNextAction2(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        analyzer.movnext_actionPerformed(ae);
    }
}
