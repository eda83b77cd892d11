/*
 * Keeps the analyzer passed to its constructor in a final field and, whenever an action fires,
 * calls polarityRadioactioperf on it with the event.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Same as PolarityChannelListener: the event goes to polarityRadioactioperf.
 */
class PolarityChannelListenerTwo implements ActionListener
{
  final TissueAnalyzer analyzer;

  PolarityChannelListenerTwo(TissueAnalyzer analyzer)
  {
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent e)
  {
    analyzer.polarityRadioactioperf(e);
  }
}
