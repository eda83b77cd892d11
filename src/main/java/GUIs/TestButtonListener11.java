/*
 * Listener that forwards each action event, unchanged, to test_button_action_performed on the
 * TissueAnalyzer given at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestButtonListener11 implements ActionListener
{
    TissueAnalyzer analyzer;

    TestButtonListener11(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    public void actionPerformed(ActionEvent evt)
    {
        analyzer.test_button_action_performed(evt);
    }
}
