/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerZ; the listener's
 * only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerZ implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerZ(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerZ(e);
    }
}
