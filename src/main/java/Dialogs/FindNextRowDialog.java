/*
 * Builds a titled form that asks which clone to start from, where the next cell row lies relative
 * to it, and which clone number to save that row under. Callers read the answers through
 * getCloneNumber, getPosition and getSaveCloneNumber, as main does after a JOptionPane closes. The
 * Auto check box links two parts: a CheckBoxListener calls updateSaveSpinner to disable the save
 * spinner while Auto is on. getSaveCloneNumber then ignores that spinner and derives the number
 * from tracked clone image files in the directory given to the constructor.
 */
package Dialogs;

import Commons.Utils;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

public class FindNextRowDialog extends InfoDialog  {

	public static final long serialVersionUID = -8861501566327793596L;
	/**
	 * This is the folder scanned for tracked clone files when the save number is chosen
	 * automatically.
	 */
	String directory;
	/**
	 * These are the codes returned by getPosition. Their numeric order differs from the combo box
	 * order (Left, Right, Above, Below), so callers must compare against these fields, not against
	 * the combo index.
	 */
	int ABOVE = 0; int BELOW = 1; int LEFT = 2; int RIGHT = 3;
    public FindNextRowDialog(String directory)
    {
        this.directory = directory;
        initComponents();
        // The dialog registers under its own serialVersionUID.
        registerPanel( serialVersionUID, this );
    }

    private JLabel     saveAsLabel;
    private JLabel     cloneNumberLabel;
    private JLabel     positionLabel;
    
    private JSpinner   cloneSpinner;
    /**
     * It is read only when Auto is off, and it stays disabled while Auto is on.
     */
    private JSpinner   saveCloneSpinner;
    private JCheckBox  autoCheckBox;
    private JComboBox  positionCombo;
    private JPanel     findNextPanel;
    
    private void initComponents() 
    {
    	findNextPanel = new JPanel();
    	cloneNumberLabel = new JLabel();
        cloneSpinner = new JSpinner();
        positionLabel = new JLabel();
        positionCombo = new JComboBox();
        saveAsLabel = new JLabel();
        saveCloneSpinner = new JSpinner();
        autoCheckBox = new JCheckBox();

        findNextPanel.setBorder(BorderFactory.createTitledBorder("find next row"));
        findNextPanel.setName("jPanel1"); 

        cloneNumberLabel.setText("Clone #:");
        cloneNumberLabel.setName("jLabel1"); 

        // Integer model starting at 0, with a minimum of 0, no upper bound and a step of 1;
        // getCloneNumber's Integer cast relies on it.
        cloneSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        cloneSpinner.setName("jSpinner1");

        positionLabel.setText("Cell row position with respect to the clone:");
        positionLabel.setName("jLabel2"); 

        // getPosition matches these labels by substring, so renaming an entry can change the code
        // it maps to.
        positionCombo.setModel(new DefaultComboBoxModel(new String[] { "Left", "Right", "Above", "Below"}));
        positionCombo.setName("jComboBox1");

        saveAsLabel.setText("Save Row As Clone #:");
        saveAsLabel.setName("jLabel3"); 

        saveCloneSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        // It starts disabled to match the Auto box, which starts selected below.
        saveCloneSpinner.setEnabled(false);
        saveCloneSpinner.setName("jSpinner2"); 

        autoCheckBox.setSelected(true);
        autoCheckBox.setText("Auto");
        autoCheckBox.setName("jCheckBox1"); 
        // Without this listener, the save spinner's enabled state would not follow the Auto box
        // after the first toggle.
        autoCheckBox.addChangeListener( new CheckBoxListener( this ) ) ;

    	GroupLayout jPanel1Layout = new GroupLayout(findNextPanel);
    	findNextPanel.setLayout(jPanel1Layout);
        // Three stacked rows: clone label and spinner, position label and combo, then save label,
        // save spinner and the Auto box fixed at 83 pixels wide.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(cloneNumberLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cloneSpinner))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(positionLabel)
                        .addGap(18, 18, 18)
                        .addComponent(positionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(saveAsLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(saveCloneSpinner)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(autoCheckBox, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Each row is baseline-aligned, and the flexible bottom gap keeps the rows at the top.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cloneNumberLabel)
                    .addComponent(cloneSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(positionLabel)
                    .addComponent(positionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveAsLabel)
                    .addComponent(saveCloneSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(autoCheckBox))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The titled panel fills the whole dialog in both directions.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(findNextPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(findNextPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

    }
    
    
    public int getCloneNumber() 
    {
        return ( ( Integer )cloneSpinner.getValue() ).intValue() ;
    }

    /**
     * With Auto off, returns the spinner value. With Auto on, scans .tif and .png files in the
     * folder: if the numbers found after "tracked_clone_" are 2 and 7, it returns 8, and with no
     * matching files it returns 1.
     */
    public int getSaveCloneNumber() 
    {
        if( isAuto() == false )
        {
            return ( ( Integer )saveCloneSpinner.getValue() ).intValue() ;
        }
        else
        {
            // next free number after the highest existing tracked clone file
            int maxCloneNumber = 0 ;
            ArrayList list = Utils.list_whatever_full_path( directory, false, new String[] { ".tif", ".png" } ) ;
            for( int i=0; i< list.size(); i++)
            {
                // Only .tif or .png files whose path contains "tracked_clone_" are counted, and not
                // those with "over" after it: a folder such as "overview" above them does not count.
                if( ( ( String )list.get( i ) ).contains( "tracked_clone_" ) && 
                        Utils.strCutRightLast( ( String )list.get( i ), "tracked_clone_" ).contains("over" ) == false )
                {
                    try
                    {
                        // The number is taken from the text after the last "tracked_clone_" in the
                        // file name alone. Names that String2Int cannot parse are skipped by the
                        // empty catch, so they leave the maximum unchanged.
                        maxCloneNumber = Math.max( maxCloneNumber, Utils.String2Int(Utils.strCutRightLast( Utils.getName( (String) list.get( i ) ), "tracked_clone_" ) ) ) ;
                    }
                    catch( Exception e )
                    {

                    }
                }
            }

            return maxCloneNumber + 1 ;
        }
    }

    public boolean isAuto() 
    {
        return autoCheckBox.isSelected() ;
    }

    /**
     * The checks run in order on the lowercased label: "above" has "ove", "below" has "low" but
     * not "ove", and "right" has "ig". Anything else, such as "left", falls through to LEFT.
     */
    public int getPosition() 
    {
        String position = positionCombo.getSelectedItem().toString() ;
        if( position.toLowerCase().contains( "ove" ) )
        {
            return ABOVE ;
        }
        else if( position.toLowerCase().contains( "low" ) )
        {
            return BELOW ;
        }
        else if( position.toLowerCase().contains( "ig" ) )
        {
            return RIGHT ;
        }
        else
            return LEFT ;
    }
    
    /**
     * The event is not read; the spinner is simply enabled exactly when Auto is off.
     */
    void updateSaveSpinner(ChangeEvent evt)
    {
        if (autoCheckBox.isSelected())
        {
            saveCloneSpinner.setEnabled(false);
        }
        else
        {
            saveCloneSpinner.setEnabled(true);
        }
    }

    /**
     * Demo entry point. It prints a directory listing, shows the form in an OK/Cancel option
     * dialog, prints the three answers only on OK, and then exits.
     */
    public static void main(String[] args) {
    	ArrayList list = Utils.list_whatever_full_path( "/D/sample_images_PA/trash_test_mem/mini_vide/focused_Series012", false, new String [] { ".tif", ".png", }) ;
    	System.out.println( list ) ;
        
        // The folder holding this class's code is used as the directory for automatic numbering.
        FindNextRowDialog panel = new FindNextRowDialog( Utils.getPathOf( FindNextRowDialog.class ) ) ;
        
        int result = JOptionPane.showOptionDialog( Utils.getGUIComponent(), new Object [] { panel },  "Detect next row", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null );
        if( result == JOptionPane.OK_OPTION )
        {
            System.out.println( panel.getPosition() ) ;
            System.out.println( panel.getSaveCloneNumber() ) ;
            System.out.println( panel.getCloneNumber() ) ;

        }

        System.exit(0);
    }




}
