/*
 * Opens ImageJ first and then shows in it the image taken from the TissueAnalyzer class's static
 * IP field; the action event itself is ignored.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import Commons.CommonUtils;

class OpenImageJAction  extends AbstractAction
{
  final TissueAnalyzer analyzer;

  OpenImageJAction(TissueAnalyzer analyzer,String name)
  {
    super(name);
    this.analyzer=analyzer;
  }

  public void actionPerformed(ActionEvent ae)
  {
 
    CommonUtils.openImageJ();
   CommonUtils.showInImageJ(TissueAnalyzer.IP.getImage());
  }
}
