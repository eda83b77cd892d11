/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerM; the listener's
 * only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerM implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerM(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerM(e);
    }
}
