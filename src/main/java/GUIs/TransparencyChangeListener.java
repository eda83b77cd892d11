/*
 * Sends each change event, unchanged, to the analyzer's change_transparency method; the listener
 * holds only the final analyzer reference set at construction.
 */
package GUIs;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TransparencyChangeListener implements ChangeListener
{
  final TissueAnalyzer analyzer;

  TransparencyChangeListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void stateChanged(ChangeEvent e)
  {
    analyzer.change_transparency(e);
  }
}
