package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the click to testTAsynchro on the given analyzer.
 */
class TAsynchroListener implements ActionListener{
    final   TissueAnalyzer analyzer;
    TAsynchroListener (final  TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent action) {
        analyzer.testTAsynchro(action);
    }
}
