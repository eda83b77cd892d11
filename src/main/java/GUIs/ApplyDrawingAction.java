/*
 * Swing action that runs the analyzer's apply_drawing job, but only when the selected tab's title
 * contains one of five substrings; any other tab makes the event a no-op.
 */
package GUIs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApplyDrawingAction extends AbstractAction
{
    final TissueAnalyzer analyzer;
    
    ApplyDrawingAction(TissueAnalyzer analyzer, String text)
    {
        super(text);
        this.analyzer=analyzer;
    }
    
    @Override
    public void actionPerformed(ActionEvent ev) 
    {
        int tab=analyzer.tabbed_pane.getSelectedIndex();
        String title=analyzer.tabbed_pane.getTitleAt(tab);
        
        // contains is case-sensitive and matches anywhere, so any title with "ask" inside
        // qualifies.
        if(title.contains("nual") || title.contains("ask") || title.contains("egmentation") || title.contains("orrec") || title.contains("ostPr"))
        {
            analyzer.run(analyzer.apply_drawing);
        }
    }
}
