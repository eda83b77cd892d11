package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomMinusAction extends AbstractAction
{
  final TissueAnalyzer analyzer;

  ZoomMinusAction(TissueAnalyzer analyzer,String name)
  {
    super(name);
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent ae)
  {
    // The event is ignored; the analyzer's zoomminus task goes through analyzer.run.
    analyzer.run(analyzer.zoomminus);
  }
}
