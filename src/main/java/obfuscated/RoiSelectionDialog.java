/*
 * A Swing panel that asks for an ROI number and up to two blur values, and shows whether the
 * chosen number is already used in a supplied ROI list. The constructor builds the components,
 * shows the blur controls according to two flags, restores saved parameters, stores the list and
 * computes the status. Each change of the number spinner reaches onRoiNbChanged through
 * RoiNbChangeListener, which repeats the lookup. The getters read the spinner values, and
 * getAttribution formats the number the same way the lookup does.
 */
package obfuscated;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import Commons.CommonUtils;
import Commons.ContentReader;
import Dialogs.InfoDialog;

public class RoiSelectionDialog extends InfoDialog {
	public static final long serialVersionUID = 407342162652130327L;
	
	public RoiSelectionDialog(ArrayList _rois) {
		this(_rois,false,false);
	}
	
	public RoiSelectionDialog(ArrayList _rois, boolean _oneBlur,boolean _addStrongBlur) {
		super();
		initComponents();		
		// The weak blur label is renamed only when a strong blur is also shown; it remains hidden
		// unless _oneBlur is true.
		if(_addStrongBlur)
			weakBlurLabel.setText("Weak blur");
		weakBlurLabel.setVisible(_oneBlur);		
		weakBlurSpinner.setVisible(_oneBlur);
		strongBlurLabel.setVisible(_addStrongBlur);
		strongBlurSpinner.setVisible(_addStrongBlur);
		// Restoring is keyed by serialVersionUID and comes after initComponents, so restored
		// values replace the defaults. Any status refresh it triggers runs before rois is set, and
		// the explicit updateStatus below recomputes it against the list.
		restoreParameters(serialVersionUID, this);
		rois = _rois;
		updateStatus();
	}

	public int getRoiNb(){
		// The model holds Integer values from 0 with no upper bound, stepping by 1.
		return (Integer)roiNbSpinner.getValue();
	}
	
	public double getWeakBlur(){
		// The model holds Double values, default 1.7, minimum 0, no maximum.
		return (Double)weakBlurSpinner.getValue();
	}
	
	public double getStrongBlur(){
		// Default 4.0; value and minimum are Double, so values stay Double even though the step is
		// given as a float.
		return (Double)strongBlurSpinner.getValue();
	}
	
	public String getAttribution(){		
		// Produces the same formatted name that updateStatus looks up in rois.
		return CommonUtils.formatRoiNb(getRoiNb());
	}
	
	void onRoiNbChanged(ChangeEvent evt){
		updateStatus();	
	}
	
	private void updateStatus(){			
		// Red "yes" means the formatted number is already present in rois; green "No" means it is
		// not.
		if(CommonUtils.containsName(rois, CommonUtils.formatRoiNb(getRoiNb()))){
			attributionStatusLabel.setForeground(Color.red);
			attributionStatusLabel.setText("yes");
		}else{
			attributionStatusLabel.setForeground(Color.green);
			attributionStatusLabel.setText("No");
		}
	}
	
    private void initComponents() {
		parametersPanel = new JPanel();
		weakBlurLabel = new JLabel();
		weakBlurSpinner = new JSpinner();
		roiNbSpinner = new JSpinner();
		roiNbLabel = new JLabel();
		attributedLabel = new JLabel();
		attributionStatusLabel = new JLabel();
		strongBlurLabel = new JLabel();
		strongBlurSpinner = new JSpinner();
				
				parametersPanel.setBorder(BorderFactory.createTitledBorder("Parameters"));
				
				roiNbLabel.setText("ROI nb:");
				
				roiNbSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
				roiNbSpinner.setName("ROI nb"); // NOI18N
				roiNbSpinner.addChangeListener(new RoiNbChangeListener(this));
				
				attributedLabel.setText("Is this ROI nb already attributed:");
				
				attributionStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
				// Placeholder text; the updateStatus call in the constructor replaces it.
				attributionStatusLabel.setText("yes");
				
				weakBlurLabel.setText("Blur:");
				
				weakBlurSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(1.7), Double.valueOf(0.0), null, Double.valueOf(0.1)));
				weakBlurSpinner.setName("weakBlur"); // NOI18N
				
				strongBlurLabel.setText("Strong blur:");
				
				strongBlurSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(4.0), Double.valueOf(0.0), null, Double.valueOf(0.1f)));
				strongBlurSpinner.setName("StrongBlur");
				
				GroupLayout parametersPanelLayout = new GroupLayout(parametersPanel);
				parametersPanel.setLayout(parametersPanelLayout);
				// Horizontally: the attribution row; then the ROI nb and blur labels in one column
				// beside their spinners in another, with the ROI spinner preferred at 291 wide;
				// then the strong blur row aligned right.
				parametersPanelLayout.setHorizontalGroup(
					parametersPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(parametersPanelLayout.createSequentialGroup()
							.addContainerGap()
							.addGroup(parametersPanelLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(parametersPanelLayout.createSequentialGroup()
									.addComponent(attributedLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(attributionStatusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addGroup(parametersPanelLayout.createSequentialGroup()
									.addGroup(parametersPanelLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(roiNbLabel)
										.addComponent(weakBlurLabel))
									.addPreferredGap(ComponentPlacement.RELATED)
									.addGroup(parametersPanelLayout.createParallelGroup(Alignment.LEADING, false)
										.addComponent(roiNbSpinner, GroupLayout.DEFAULT_SIZE, 291, Short.MAX_VALUE)
										.addComponent(weakBlurSpinner))
									.addGap(0, 0, Short.MAX_VALUE))
								.addGroup(Alignment.TRAILING, parametersPanelLayout.createSequentialGroup()
									.addComponent(strongBlurLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(strongBlurSpinner)))
							.addContainerGap())
				);
				// Vertically, top to bottom: strong blur, blur, ROI nb, attribution status, each
				// row on a shared baseline, with the spare space at the bottom.
				parametersPanelLayout.setVerticalGroup(
					parametersPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(parametersPanelLayout.createSequentialGroup()
							.addGap(0, 0, 0)
							.addGroup(parametersPanelLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(strongBlurLabel)
								.addComponent(strongBlurSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(parametersPanelLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(weakBlurLabel)
								.addComponent(weakBlurSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(parametersPanelLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(roiNbLabel)
								.addComponent(roiNbSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(parametersPanelLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(attributedLabel)
								.addComponent(attributionStatusLabel))
							.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
				
				// The panel itself holds only the parameters panel, at its preferred size.
				GroupLayout layout = new GroupLayout(this);
				this.setLayout(layout);
				layout.setHorizontalGroup(
					layout.createParallelGroup(Alignment.LEADING)
						.addComponent(parametersPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				);
				layout.setVerticalGroup(
					layout.createParallelGroup(Alignment.LEADING)
						.addComponent(parametersPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				);
    }

	
	
	
	/**
	 * ROIS to test
	 */
	ArrayList rois;
	private JLabel roiNbLabel;
	private JLabel attributedLabel;
	private JLabel attributionStatusLabel;
	private JLabel weakBlurLabel;
	private JLabel strongBlurLabel;
	private JPanel parametersPanel;
	private JSpinner roiNbSpinner;
	private JSpinner weakBlurSpinner;
	private JSpinner strongBlurSpinner;

	/**
	 * Demo: shows the panel as the message of an OK/Cancel dialog with both blur fields visible,
	 * and on OK (return value 0) prints the formatted ROI name and the two blur values.
	 */
	public static void main(String[] args) {
		
		ContentReader ctr = new ContentReader();		
		RoiSelectionDialog dialg = new RoiSelectionDialog(
				ctr.readList("/D/sample_images_PA/disc_divisions/cell_divisions/disc0003/list.lst")
				,true,true
		);				
		if(JOptionPane.showOptionDialog(
				CommonUtils.getGUIComponent(), 
				new Object[]{dialg},
				"select a ROI", 
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null,
				null, 
				null
			)==0
		){		
			System.out.println(dialg.getAttribution());
			System.out.println(dialg.getStrongBlur());
			System.out.println(dialg.getWeakBlur());			
		}		
		System.exit(0);
	}
	
	
}
