/*
 * Swing action, labeled with the given name, that forwards its action event to the analyzer's
 * movprev_actionPerformed.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MovePrevAction1 extends AbstractAction
{
    TissueAnalyzer analyzer;

    MovePrevAction1(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        analyzer.movprev_actionPerformed(ae);
    }
}
