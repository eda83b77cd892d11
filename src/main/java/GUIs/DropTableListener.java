package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.dropChosenTable.
 */
class DropTableListener implements ActionListener
{
    final DbActionHandler handler;
    
    DropTableListener(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // The Drop button in DbActionHandler's constructor uses this; dropChosenTable asks for
        // confirmation.
        handler.dropChosenTable(e);
    }
}
