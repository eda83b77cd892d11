/*
 * Forwards every mouse press on its component, unchanged, to the analyzer's mousePressedOnChannel
 * handler; other mouse events do nothing.
 */
package GUIs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ChannelMouseAdapter extends MouseAdapter
{
  final TissueAnalyzer analyzer;

  ChannelMouseAdapter(TissueAnalyzer analyzer)
  {
    super();
    this.analyzer=analyzer;
  }
  public void mousePressed(MouseEvent evt)
  {
    analyzer.mousePressedOnChannel(evt);
  }
}
