/*
 * Passes each action event straight through with no checks; it keeps only the final handler
 * reference, so all its behavior lives in the handler.
 */
package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to runQuery, the same target as RunQueryListener.
 */
class QueryEnterListener implements ActionListener
{
    final DbActionHandler handler;
    
    QueryEnterListener(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        handler.runQuery(e);
    }
}
