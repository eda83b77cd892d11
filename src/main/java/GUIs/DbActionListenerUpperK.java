/*
 * Relays each action event unchanged to the shared DbActionHandler's handleK; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerUpperK implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerUpperK(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleK(e);
    }
}
