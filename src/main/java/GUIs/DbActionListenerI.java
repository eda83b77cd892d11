package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.handleLowerI.
 */
class DbActionListenerI implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerI(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerI(e);
    }
}
