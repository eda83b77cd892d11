package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.handleLowerD.
 */
class DbActionListenerD implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerD(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerD(e);
    }
}
