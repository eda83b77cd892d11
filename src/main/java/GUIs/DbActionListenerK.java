/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerK; the listener's
 * only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerK implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerK(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerK(e);
    }
}
