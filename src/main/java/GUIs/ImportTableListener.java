package GUIs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stateless relay that forwards every action event to handler.importChosenFile.
 */
class ImportTableListener implements ActionListener
{
    final DbActionHandler handler;
    
    ImportTableListener(DbActionHandler handler)
    {
        this.handler=handler;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // The handler imports the file, then relists the tables with the new one chosen.
        handler.importChosenFile(e);
    }
}
