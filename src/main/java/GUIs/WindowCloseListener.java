/*
 * Window adapter that reacts only to windowClosed, passing that WindowEvent on to the analyzer's
 * onClose method.
 */
package GUIs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
    TissueAnalyzer analyzer;
    
    WindowCloseListener(TissueAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        analyzer.onClose(e);
    }
}
