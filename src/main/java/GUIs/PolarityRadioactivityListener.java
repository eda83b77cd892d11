package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The three PolarityRadioactivity listeners all forward their event to polarityRadioactioperf.
 */
class PolarityRadioactivityListener implements ActionListener
{
  final TissueAnalyzer analyzer;

  PolarityRadioactivityListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent e)
  {
    analyzer.polarityRadioactioperf(e);
  }
}
