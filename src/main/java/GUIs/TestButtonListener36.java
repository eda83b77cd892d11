/*
 * Listener forwarding each action event unchanged to the analyzer's test_button_action_performed,
 * which every TestButtonListener class here also calls.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestButtonListener36 implements ActionListener {
    final  TissueAnalyzer analyzer;
    TestButtonListener36(final TissueAnalyzer analyzer) {
       this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.test_button_action_performed(action);
    }
}
