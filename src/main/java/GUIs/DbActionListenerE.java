package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.handleLowerE.
 */
class DbActionListenerE implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerE(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerE(e);
    }
}
