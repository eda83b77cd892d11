/*
 * Delegates every action event, unchanged, to the analyzer's test_button_action_performed method;
 * the analyzer reference is set once at construction and is final.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestButtonListener implements ActionListener
{
  final TissueAnalyzer analyzer;

  TestButtonListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 public void actionPerformed(ActionEvent paramActionEvent)
  {
   analyzer.test_button_action_performed(paramActionEvent);
  }
}
