/*
 * Listener identical in behavior to ModeChangedListener1: every action event goes unchanged to the
 * analyzer's mode_changed method.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeChangedListener2 implements ActionListener
{
    TissueAnalyzer analyzer;

    ModeChangedListener2(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;   
    }
   
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        analyzer.mode_changed(evt);
    }
}
