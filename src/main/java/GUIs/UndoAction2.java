/*
 * Swing action that hands the analyzer's undo_last task to analyzer.run each time it fires, the
 * same path the other task actions here take.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UndoAction2 extends AbstractAction {
    final   TissueAnalyzer analyzer;
    UndoAction2 (final TissueAnalyzer analyzer,String msg) {
      super( msg );
      this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent e) {
         analyzer.run(analyzer.undo_last);
    }
  }
