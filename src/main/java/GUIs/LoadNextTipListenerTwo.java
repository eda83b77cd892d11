package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Same as LoadNextTipListener: the event is passed to LoadNextTip.
 */
class LoadNextTipListenerTwo implements ActionListener
{
  final TissueAnalyzer analyzer;

  LoadNextTipListenerTwo(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 public void actionPerformed(ActionEvent paramActionEvent)
  {
   analyzer.LoadNextTip(paramActionEvent);
  }
}
