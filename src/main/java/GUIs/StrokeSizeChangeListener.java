/*
 * Passes each change event straight to the analyzer's strokeSizeStateChanged method; this listener
 * keeps no state beyond the analyzer reference.
 */
package GUIs;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StrokeSizeChangeListener implements ChangeListener
{
  final TissueAnalyzer analyzer;

  StrokeSizeChangeListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void stateChanged(ChangeEvent e)
  {
    analyzer.strokeSizeStateChanged(e);
  }
}
