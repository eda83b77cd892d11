package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Same as NextTipButtonListener: the event is passed to LoadNextTip.
 */
class LoadNextTipListenerThree implements ActionListener
{
  final TissueAnalyzer analyzer;

  LoadNextTipListenerThree(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 public void actionPerformed(ActionEvent paramActionEvent)
  {
   analyzer.LoadNextTip(paramActionEvent);
  }
}
