/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerN, not handleN;
 * the listener's only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerLowerN implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerLowerN(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerN(e);
    }
}
