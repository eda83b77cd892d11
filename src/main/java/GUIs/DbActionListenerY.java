/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerY; the listener's
 * only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerY implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerY(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerY(e);
    }
}
