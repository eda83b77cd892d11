/*
 * Swing action that hands two analyzer tasks to run in order: apply_small_cell_remover first, then
 * save_current_wshed_msk.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApplyAndSaveAction  extends AbstractAction {
    final TissueAnalyzer analyzer;
    ApplyAndSaveAction(final TissueAnalyzer analyzer,String msg) {
      super( msg );
      this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent e) {
         analyzer.run(analyzer.apply_small_cell_remover);
         analyzer.run( analyzer.save_current_wshed_msk );
    }
}
