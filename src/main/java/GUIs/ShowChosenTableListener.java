package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.showChosenTable.
 */
class ShowChosenTableListener implements ActionListener
{
    final DbActionHandler handler;
    
    ShowChosenTableListener(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // The combo also fires while listTables refills it; showChosenTable ignores those events
        // through its listing flag.
        handler.showChosenTable(e);
    }
}
