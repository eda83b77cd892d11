/*
 * Relays each action event unchanged to the shared DbActionHandler's handleH; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerH implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerH(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleH(e);
    }
}
