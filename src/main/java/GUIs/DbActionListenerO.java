package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to handleLowerO, the same target as DbActionListenerOAlt.
 */
class DbActionListenerO implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerO(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerO(e);
    }
}
