/*
 * Listener that passes every action event as is to the analyzer's test_button_action_performed,
 * the handler shared by all TestButtonListener classes.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestButtonListener222 implements ActionListener {
    final   TissueAnalyzer analyzer;
    TestButtonListener222(final TissueAnalyzer analyzer) {
       this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.test_button_action_performed(action);
    }
}
