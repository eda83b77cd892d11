/*
 * Swing action that, each time it fires, asks the shared analyzer window to run its about task.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AboutAction extends AbstractAction {
    final   TissueAnalyzer analyzer;
    AboutAction (final TissueAnalyzer analyzer,String msg) {
      super( msg );
      this.analyzer=analyzer;
    }
    public void actionPerformed(final ActionEvent e) {
        analyzer.run(analyzer.about);
    }
  }
