package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.refreshTables.
 */
class DbActionListenerL implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerL(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.refreshTables(e);
    }
}
