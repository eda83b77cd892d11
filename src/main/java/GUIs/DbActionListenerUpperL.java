package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to handleL, which differs from DbActionListenerL's target, refreshTables.
 */
class DbActionListenerUpperL implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerUpperL(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleL(e);
    }
}
