/*
 * Timer task that shows the shared mask panel again and sets analyzer.view_running back to false.
 */
package GUIs;

import java.util.TimerTask;

class  MaskPanelResetTask extends TimerTask {
    final TissueAnalyzer analyzer;
    MaskPanelResetTask(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void run() {
      TissueAnalyzer.IP.setMaskPanelVisible(true);
      analyzer.view_running=false;
    }
}
