/*
 * Relays each action event unchanged to the shared DbActionHandler's handleU; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerU implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerU(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleU(e);
    }
}
