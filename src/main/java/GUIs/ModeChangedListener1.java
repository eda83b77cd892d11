/*
 * Listener that forwards each action event unchanged to mode_changed on the TissueAnalyzer
 * supplied at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeChangedListener1 implements ActionListener
{
   TissueAnalyzer analyzer;

   ModeChangedListener1(TissueAnalyzer analyzer)
   {
      this.analyzer = analyzer;   
   }
   
   @Override
   public void actionPerformed(ActionEvent evt)
   {
      analyzer.mode_changed(evt);
   }
}
