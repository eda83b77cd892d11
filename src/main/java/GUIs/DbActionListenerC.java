/*
 * Relays each action event unchanged to the shared DbActionHandler's handleC; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerC implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerC(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleC(e);
    }
}
