/*
 * Relays each action event unchanged to the shared DbActionHandler's handleB; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerB implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerB(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleB(e);
    }
}
