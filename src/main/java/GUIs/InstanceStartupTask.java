/*
 * Runnable that takes the TissueAnalyzer from getInstance, registers it as CommonClassesLight.GUI,
 * shows it and centres it on screen only when TissueAnalyzer.alreadyExists is false.
 */
package GUIs;

import Commons.CommonClassesLight;

class InstanceStartupTask implements Runnable {
    final   TissueAnalyzer analyzer;
    InstanceStartupTask(final TissueAnalyzer analyzer) {
        this.analyzer=analyzer;
    }
    public void run() {
        final TissueAnalyzer initial_tissue_analyzer = TissueAnalyzer.getInstance();
        CommonClassesLight.GUI = initial_tissue_analyzer;
        initial_tissue_analyzer.setVisible(true);
        final java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        final java.awt.Dimension frameSize = initial_tissue_analyzer.getSize();
        // An instance that already existed keeps its current position.
        if (TissueAnalyzer.alreadyExists) {
            return;
        }
        // e.g. a 1920x1080 screen and an 800x600 frame put the top-left corner at (560, 240).
        initial_tissue_analyzer.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }
}
