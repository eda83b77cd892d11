package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The three PolarityChannel listeners all forward their event to polarityRadioactioperf.
 */
class PolarityChannelListener implements ActionListener
{
  final TissueAnalyzer analyzer;

  PolarityChannelListener(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent e)
  {
    // The action command ch1 of the first radio button becomes the polarity map job's channel.
    analyzer.polarityRadioactioperf(e);
  }
}
