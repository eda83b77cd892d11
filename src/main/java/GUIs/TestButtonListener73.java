/*
 * Relays each action event unchanged to the TissueAnalyzer's test_button_action_performed; its
 * only state is the final analyzer reference set at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestButtonListener73 implements ActionListener
{
    final TissueAnalyzer analyzer;
    
    TestButtonListener73(TissueAnalyzer analyzer)
    {
        this.analyzer=analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        analyzer.test_button_action_performed(e);
    }
}
