package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the click to runJobInBackground on the given analyzer.
 */
class BackgroundJobListener implements ActionListener{
    final   TissueAnalyzer analyzer;
    BackgroundJobListener (final  TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    /**
     * runJobInBackground starts a new thread for the job, so the event thread returns at once.
     */
    public void actionPerformed(final ActionEvent action) {
        analyzer.runJobInBackground(action);
    }
}
