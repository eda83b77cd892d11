/*
 * When the action fires, it reads the analyzer's current two_clicks_watershed_line value and
 * passes it to run; the event is not used.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WatershedLineActionTwo extends AbstractAction
{
  final TissueAnalyzer analyzer;

  WatershedLineActionTwo(TissueAnalyzer analyzer,String name)
  {
    super(name);
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent ae)
  {
    analyzer.run(analyzer.two_clicks_watershed_line);
 
  }
}
