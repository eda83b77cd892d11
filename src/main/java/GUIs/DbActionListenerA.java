/*
 * Relays each action event unchanged to the shared DbActionHandler's handleA; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerA implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerA(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleA(e);
    }
}
