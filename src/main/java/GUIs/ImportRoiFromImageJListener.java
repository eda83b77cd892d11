/*
 * Listener that forwards each action event unchanged to import_ROI_from_imageJActionPerformed on
 * the TissueAnalyzer given at construction.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportRoiFromImageJListener implements ActionListener
{
    TissueAnalyzer analyzer;
    
    ImportRoiFromImageJListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        analyzer.import_ROI_from_imageJActionPerformed(evt);
    }
}
