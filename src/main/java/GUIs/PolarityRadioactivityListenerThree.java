package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Same as PolarityRadioactivityListener: the event goes to polarityRadioactioperf.
 */
class PolarityRadioactivityListenerThree implements ActionListener
{
  final TissueAnalyzer analyzer;

  PolarityRadioactivityListenerThree(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent e)
  {
    analyzer.polarityRadioactioperf(e);
  }
}
