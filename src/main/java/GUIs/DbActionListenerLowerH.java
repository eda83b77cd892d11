/*
 * Relays each action event unchanged to the shared DbActionHandler's handleLowerH, not handleH;
 * the listener's only state is that final handler reference.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbActionListenerLowerH implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerLowerH(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleLowerH(e);
    }
}
