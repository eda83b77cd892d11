/*
 * Swing action labelled with the constructor text; each trigger asks the analyzer to run its
 * zoomplus job, with no tab or state check.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomPlusAction extends AbstractAction
{
    final TissueAnalyzer analyzer;
    
    ZoomPlusAction(TissueAnalyzer analyzer, String text)
    {
        super(text);
        this.analyzer=analyzer;
    }
    
    @Override
    public void actionPerformed(ActionEvent ev) 
    {
        analyzer.run(analyzer.zoomplus);
    }
}
