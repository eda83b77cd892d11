/*
 * Relays each action event unchanged to the shared DbActionHandler's handleN; the listener's only
 * state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerN implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerN(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleN(e);
    }
}
