package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to analyzer.testTAsynchro, not the shared test_button_action_performed used by the
 * TestButtonListener classes.
 */
class TestAsynchroListener implements ActionListener
{
    final TissueAnalyzer analyzer;
    
    TestAsynchroListener(TissueAnalyzer analyzer)
    {
        this.analyzer=analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        analyzer.testTAsynchro(e);
    }
}
