/*
 * Ignores the event and calls the analyzer's run method with its two_clicks_watershed_line field,
 * read at the moment the action fires.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WatershedLineAction extends AbstractAction
{
  final TissueAnalyzer analyzer;

  WatershedLineAction(TissueAnalyzer analyzer,String name)
  {
    super(name);
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent ae)
  {
    analyzer.run(analyzer.two_clicks_watershed_line);
 
  }
}
