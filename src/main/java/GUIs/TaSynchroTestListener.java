package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TaSynchroTestListener implements ActionListener
{
  final TissueAnalyzer analyzer;

  TaSynchroTestListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 /**
  * The event is passed unchanged to the analyzer's testTAsynchro handler.
  */
 public void actionPerformed(ActionEvent paramActionEvent)
  {
   analyzer.testTAsynchro(paramActionEvent);
  }
}
