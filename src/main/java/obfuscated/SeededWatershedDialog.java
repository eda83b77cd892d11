/*
 * A Swing panel that collects the settings for a seeded watershed: a blur amount, whether seeds
 * are black or white, and a minimum seed size in pixels. The constructor builds the components,
 * then restores saved parameters keyed by serialVersionUID so that earlier choices replace the
 * defaults. The getters read the current control values directly. main shows the panel in an
 * OK/Cancel dialog and prints the three values.
 */
package obfuscated;

import javax.swing.JOptionPane;

import Commons.CommonUtils;
import Dialogs.InfoDialog;

public class SeededWatershedDialog extends InfoDialog {
	public static final long serialVersionUID = -1630055076717882576L;
	public SeededWatershedDialog() {
		super();
		initComponents();		
		// Must follow initComponents, because restoring writes into the spinners and buttons
		// created there.
		restoreParameters(serialVersionUID, this);
	}
	
	public double getBlur(){
		// The model holds Double values from 0 upward, default 1.7, step 0.01, with no maximum.
		return (Double)blurSpinner.getValue();
	}
	
	public int getCutOff(){
		// The model is built from int literals, so values are Integer; the default and the minimum
		// are both -1.
		return (Integer)cutOffSpinner.getValue();
	}
	
	public boolean isSeedWhite(){
		// Both buttons share seedGroup, so only one can be selected; black starts selected, so
		// this is false until white is chosen.
		return seedWhiteButton.isSelected();
	}
	
    private void initComponents() {

        seedGroup = new javax.swing.ButtonGroup();
        blurLabel = new javax.swing.JLabel();
        seedBlackButton = new javax.swing.JRadioButton();
        seedWhiteButton = new javax.swing.JRadioButton();
        noiseLabel = new javax.swing.JLabel();
        cutOffSpinner = new javax.swing.JSpinner();
        pxLabel = new javax.swing.JLabel();
        blurSpinner = new javax.swing.JSpinner();

        blurLabel.setText("Blur:");

        // Grouping makes the two buttons exclusive; without it both could be selected at once.
        seedGroup.add(seedBlackButton);
        seedBlackButton.setSelected(true);
        seedBlackButton.setText("Seed is black");
        seedBlackButton.setName("seedBlack"); // NOI18N

        seedGroup.add(seedWhiteButton);
        seedWhiteButton.setText("Seed is white");
        seedWhiteButton.setName("seedWhite"); // NOI18N

        noiseLabel.setText("Mask is noisy ignore seeds smaller than:");

        cutOffSpinner.setModel(new javax.swing.SpinnerNumberModel(-1, -1, null, 1));
        cutOffSpinner.setName("cutOff"); // NOI18N

        // The label states that sizes of 0 or less are ignored, which covers the default of -1.
        pxLabel.setText("px (values <= 0 are ignored)");

        blurSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(1.7), Double.valueOf(0.0d), null, Double.valueOf(0.01d)));
        blurSpinner.setName("blur"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally: the blur row; the two seed buttons; then the noise label, the cut-off
        // spinner fixed at 74 wide, and the px label, with spare width pushed to the right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(blurLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(blurSpinner))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(seedBlackButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(seedWhiteButton))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(noiseLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cutOffSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(pxLabel)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically: three baseline-aligned rows for blur, seed choice and cut-off, with the
        // spare height at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(blurLabel)
                    .addComponent(blurSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(seedBlackButton)
                    .addComponent(seedWhiteButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(noiseLabel)
                    .addComponent(cutOffSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(pxLabel))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    
	private javax.swing.JLabel blurLabel;
    private javax.swing.JSpinner blurSpinner;
    private javax.swing.JSpinner cutOffSpinner;
    private javax.swing.JLabel noiseLabel;
    private javax.swing.JLabel pxLabel;
    private javax.swing.JRadioButton seedBlackButton;
    private javax.swing.ButtonGroup seedGroup;
    private javax.swing.JRadioButton seedWhiteButton;
	/**
	 * Demo: shows the panel as the message of an OK/Cancel dialog and, on OK (return value 0),
	 * prints the cut-off, the blur and the seed polarity.
	 */
	public static void main(String[] args) {
		
		
		SeededWatershedDialog dialg = new SeededWatershedDialog();				
		if(JOptionPane.showOptionDialog(
				CommonUtils.getGUIComponent(), 
				new Object[]{dialg},
				"Seeded watershed using a mask", 
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null,
				null, 
				null
			)==0
		){		
			System.out.println(dialg.getCutOff());
			System.out.println(dialg.getBlur());					
			System.out.println(dialg.isSeedWhite());
		}		
		System.exit(0);
	}
	

}
