/*
 * Selection listener that passes every list selection event, unchanged, to img_list_valueChanged
 * on the TissueAnalyzer instance supplied to its constructor.
 */
package GUIs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ImageListSelectionListener implements ListSelectionListener
{
    TissueAnalyzer analyzer;
    
    ImageListSelectionListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }
    
    @Override
    public void valueChanged(ListSelectionEvent lse) {
        analyzer.img_list_valueChanged(lse);
    }
}
