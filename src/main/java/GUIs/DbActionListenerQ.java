/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerQ; the listener's
 * only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerQ implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerQ(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerQ(e);
    }
}
