package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.exportShownRows.
 */
class ExportRowsListener implements ActionListener
{
    final DbActionHandler handler;
    
    ExportRowsListener(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // The handler writes whatever rows are shown: a whole table or the result of a statement.
        handler.exportShownRows(e);
    }
}
