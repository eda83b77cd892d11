/*
 * Swing action that hands the analyzer's sendToIJ task to analyzer.run whenever it fires; the work
 * lives in that task.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SendToIJAction   extends AbstractAction {
  final TissueAnalyzer analyzer;
  SendToIJAction(final TissueAnalyzer analyzer,String msg) {
        super( msg);
        this.analyzer=analyzer;
  }
  public void actionPerformed(final ActionEvent e) {
        analyzer.run(analyzer.sendToIJ);
  }
}
