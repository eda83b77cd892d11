/*
 * Swing action that routes each click to the analyzer's onClose handler, handing it null instead
 * of the action event.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction2 extends AbstractAction {
    final   TissueAnalyzer analyzer;
    CloseAction2(final TissueAnalyzer analyzer,String msg) {
      super( msg );
      this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent e) {
          analyzer.onClose(null);
    }
  }
