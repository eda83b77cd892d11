package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.handleLowerG.
 */
class DbActionListenerG implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerG(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerG(e);
    }
}
