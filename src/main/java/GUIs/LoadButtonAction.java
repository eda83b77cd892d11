/*
 * Swing action that hands its event unchanged to the analyzer's load_buttonActionPerformed
 * handler, where all the load behaviour lives.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LoadButtonAction extends AbstractAction {
    final   TissueAnalyzer analyzer;
    LoadButtonAction(final TissueAnalyzer analyzer,String msg) {
      super( msg );
      this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent e) {
         analyzer.load_buttonActionPerformed(e);
    }
}
