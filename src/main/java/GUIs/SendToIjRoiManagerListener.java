/*
 * Listener that forwards each action event unchanged to sendToIJRoiManager on the TissueAnalyzer
 * given at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SendToIjRoiManagerListener implements ActionListener
{
    TissueAnalyzer analyzer;
    
    SendToIjRoiManagerListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        analyzer.sendToIJRoiManager(evt);
    }
}
