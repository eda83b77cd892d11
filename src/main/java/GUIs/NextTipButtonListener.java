/*
 * Hands each action event, untouched, to the analyzer's LoadNextTip method, using the analyzer
 * reference fixed when the listener was built.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextTipButtonListener implements ActionListener
{
  final TissueAnalyzer analyzer;

  NextTipButtonListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 public void actionPerformed(ActionEvent paramActionEvent)
  {
   analyzer.LoadNextTip(paramActionEvent);
  }
}
