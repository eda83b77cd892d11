package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackgroundJobListenerTwo implements ActionListener
{
  final TissueAnalyzer analyzer;

  BackgroundJobListenerTwo(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 /**
  * The event is passed unchanged to the analyzer's runJobInBackground handler.
  */
 public void actionPerformed(ActionEvent paramActionEvent)
  {
   // asynchronous() picks this class when its counter modulo 3 is 1; the job then runs on its own
   // thread.
   analyzer.runJobInBackground(paramActionEvent);
  }
}
