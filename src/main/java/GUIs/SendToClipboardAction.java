/*
 * Swing action that hands the analyzer's sendToClipboard task to analyzer.run each time it fires,
 * keeping no other state.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SendToClipboardAction  extends AbstractAction {
  final TissueAnalyzer analyzer;
  SendToClipboardAction(final TissueAnalyzer analyzer,String msg) {
        super( msg);
        this.analyzer=analyzer;
  }
  public void actionPerformed(final ActionEvent e) {
        analyzer.run(analyzer.sendToClipboard);
  }
}
