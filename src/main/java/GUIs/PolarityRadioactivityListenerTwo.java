package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Same as PolarityRadioactivityListener: the event goes to polarityRadioactioperf.
 */
class PolarityRadioactivityListenerTwo implements ActionListener
{
  final TissueAnalyzer analyzer;

  PolarityRadioactivityListenerTwo(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent e)
  {
    analyzer.polarityRadioactioperf(e);
  }
}
