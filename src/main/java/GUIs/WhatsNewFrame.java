/*
 * Shows the application's changelog in an always-on-top text window, at most once per marker file.
 * The constructor builds the components, fixes the size and centres the frame over the main
 * TissueAnalyzer window when CommonUtils.GUI is set. It then calls loadChangelog, which reads
 * changes.txt from the application folder, fills the text area and decides whether to make the
 * frame visible. main starts the same path on the Swing event thread through WhatsNewLauncher.
 */
package GUIs;

import Commons.CommonUtils;
import Commons.MyWriter;
import Commons.TextParser;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class WhatsNewFrame extends JFrame  
{
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    
    public WhatsNewFrame()
    {
        initComponents();
        
        // Set after the pack call in initComponents, so centring below uses 860x512 rather than
        // the packed size.
        setSize(860,512);
        if(CommonUtils.GUI!=null)
        {
            Point p=  ((TissueAnalyzer)CommonUtils.GUI).getLocationOnScreen();
            // Offset by half the size difference, e.g. a 1260-wide main window gives p.x plus
            // (1260-860)/2 = 200.
            p.x+=(((TissueAnalyzer)CommonUtils.GUI).getSize().width-getSize().width)/2;
            p.y+=(((TissueAnalyzer)CommonUtils.GUI).getSize().height-getSize().height)/2;
            setLocation(p);
        }
        setFocusable(false);
        
        // Runs last so the frame is already sized and placed before loadChangelog may call
        // setVisible.
        loadChangelog();
    }
    
    
    private void loadChangelog()
    {
        String changes_file=CommonUtils.getApplicationFolder(this.getClass())+"/changes.txt";
        
        boolean exists=(new File(changes_file)).exists();
        
        // Each early return here and below leaves the frame hidden and the text area empty:
        // missing file, null result or no lines.
        if(!exists)
        {
            return;
        }
        
        ArrayList<String> text_array=new TextParser().OnlyGetTextNoEscape(changes_file);
        
        if(text_array==null)
            return;
        if(text_array.isEmpty())
            return;
        
        // Each line gets a trailing newline, so lines a and b become "a\nb\n".
        String text="";
        for(String s: text_array)
        {
            text+=s+"\n";
        }
        
        // The text is set even when the frame is not shown here, so the Help menu can show it.
        jTextArea1.setText(text);
        // Puts the caret at the top so the scroll pane opens at the first line, not the end.
        jTextArea1.setCaretPosition(0);

        String folder=(new CommonUtils()).getUserFolder(this.getClass());
        
        // The first line containing '/' names a marker file; the changelog is shown only once per marker
        for(String s: text_array)
        {
            if(!s.contains("/"))
                continue;
                    
            
            // The marker name is the line with every '/' removed, e.g. "x/y" becomes "xy"; an
            // existing marker keeps the frame hidden.
            if((new File(folder+"/"+s.replace("/",""))).exists())
                return;
            
            (new MyWriter()).apply(folder+"/"+s.replace("/",""), "");
            
            // Only the first line with a '/' is checked; after its empty marker is written the
            // loop stops and the frame is shown.
            break;
        }
        
        
        // Also reached when no line contains '/', so such a changelog is shown on every
        // construction.
        this.setVisible(true);
        
        
    }
    
    private void initComponents() 
    {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        setTitle("What's New in Tissue Analyzer");
        setAlwaysOnTop(true);

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The 466x280 preferred sizes only feed pack; the constructor's setSize replaces them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
        );

        getAccessibleContext().setAccessibleName("What's New in TA");

        pack();
    }

    
    public static void main(String args[]) 
    {
        // The frame is created on the event dispatch thread and stays invisible unless
        // loadChangelog shows it.
        SwingUtilities.invokeLater(new WhatsNewLauncher());
    }
    
    
}
