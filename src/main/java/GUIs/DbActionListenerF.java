/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerF; the listener's
 * only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerF implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerF(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerF(e);
    }
}
