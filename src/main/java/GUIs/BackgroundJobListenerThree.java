package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to analyzer.runJobInBackground, not the shared test_button_action_performed used by the
 * TestButtonListener classes.
 */
class BackgroundJobListenerThree implements ActionListener
{
    final TissueAnalyzer analyzer;
    
    BackgroundJobListenerThree(TissueAnalyzer analyzer)
    {
        this.analyzer=analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // asynchronous() gives every third background button this class; all three forward
        // identically, so which one a button gets never matters.
        analyzer.runJobInBackground(e);
    }
}
