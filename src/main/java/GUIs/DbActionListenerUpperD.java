package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to handleD, which differs from DropTableListener's target, dropChosenTable.
 */
class DbActionListenerUpperD implements ActionListener
{
    final DbActionHandler handler;
    
    DbActionListenerUpperD(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.handleD(e);
    }
}
