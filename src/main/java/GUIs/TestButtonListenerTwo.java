/*
 * Forwards each action event as it is to test_button_action_performed on the analyzer stored in
 * its final field at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestButtonListenerTwo implements ActionListener
{
  final TissueAnalyzer analyzer;

  TestButtonListenerTwo(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 public void actionPerformed(ActionEvent paramActionEvent)
  {
   analyzer.test_button_action_performed(paramActionEvent);
  }
}
