/*
 * Swing action with the same behavior as MovePrevAction1: shown under the given name, it forwards
 * events to movprev_actionPerformed.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MovePrevAction2 extends AbstractAction
{
    TissueAnalyzer analyzer;
    
    MovePrevAction2(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        analyzer.movprev_actionPerformed(ae);
    }
}
