/*
 * Relays each action event unchanged to the shared DbActionHandler's handleP; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerP implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerP(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleP(e);
    }
}
