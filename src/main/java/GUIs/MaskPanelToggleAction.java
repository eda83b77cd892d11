/*
 * Swing action that flips the mask panel visibility through the static TissueAnalyzer.IP each time
 * it fires, keeping no state of its own.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MaskPanelToggleAction extends AbstractAction {
    final TissueAnalyzer analyzer  ;
    MaskPanelToggleAction (final TissueAnalyzer analyzer,final String msg) {
       super( msg);
       this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent e) {
         TissueAnalyzer.IP.changeMaskPanelVisibility();
    }
  }
