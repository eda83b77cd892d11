/*
 * Routes every spinner change event to the analyzer's AnySpinnerStateChangedHandler, so that one
 * method serves whichever component this listener is registered on.
 */
package GUIs;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SpinnerChangeListener implements ChangeListener
{
  final TissueAnalyzer analyzer;

  SpinnerChangeListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void stateChanged(ChangeEvent e)
  {
    analyzer.AnySpinnerStateChangedHandler(e);
  }
}
