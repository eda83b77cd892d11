package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportInTadbListener implements ActionListener
{
  final TissueAnalyzer analyzer;

  ImportInTadbListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

 /**
  * The event is passed unchanged to the analyzer's importInTADBActionPerformed handler.
  */
 public void actionPerformed(ActionEvent e)
  {
   analyzer.importInTADBActionPerformed(e);
  }
}
