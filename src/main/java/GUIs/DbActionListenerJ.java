/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerJ; the listener's
 * only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerJ implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerJ(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerJ(e);
    }
}
