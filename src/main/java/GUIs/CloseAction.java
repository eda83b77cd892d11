/*
 * Swing action, labeled with the given name, that calls analyzer.onClose with a null event, unlike
 * WindowCloseListener, which passes its WindowEvent.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction
{
    TissueAnalyzer analyzer;
    
    CloseAction(TissueAnalyzer analyzer, String name)
    {
        super(name);
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        analyzer.onClose(null);
    }
}
