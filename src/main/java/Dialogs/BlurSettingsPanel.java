/*
 * Builds one compact row of controls for a blur setting: a select check box, a color button, and
 * spinners for a strong and a weak blur amount. The constructors first build the controls in
 * initComponents, then set the button's color and tooltip and, optionally, the check box state.
 * Callers read the results back through isSelected, getColor, getWeakBlur and getStrongBlur.
 */
package Dialogs;

import Commons.PaintedButton;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * The controls sit in an inner panel, and that panel sits at its preferred size inside this one,
 * so extra width is left empty on the right.
 */
public class BlurSettingsPanel extends JPanel
{

    private JCheckBox  selectBox;
    private JLabel     weakLabel;
    private JLabel     strongLabel;
    private JPanel     panel;
    private JSpinner   weakBlurSpinner;
    private JSpinner   strongBlurSpinner;
    private PaintedButton     colorButton;

    public BlurSettingsPanel( int color, boolean selected )
    {
        // Delegating to the one-argument constructor runs initComponents first, so selectBox
        // exists before its state is set.
        this( color ) ;
        selectBox.setSelected( selected ) ;
    }
    public BlurSettingsPanel( int color )
    {
        initComponents();
        // The button is only created inside initComponents, so its color and tooltip can be set
        // only after that call.
        colorButton.setColor( color ) ;
        colorButton.setToolTip() ;
    }
    public boolean isSelected()
    {
        return selectBox.isSelected() ;
    }
    public void setSelected( boolean selected )
    {
        selectBox.setSelected( selected ) ;
    }

    public int getColor()
    {
        return colorButton.getColor() ;
    }

    public double getWeakBlur()
    {
        // The cast holds because the spinner's model was built with Double values, so getValue
        // returns a Double.
        return ( ( Double )weakBlurSpinner.getValue() ).doubleValue() ;
    }

    public double getStrongBlur()
    {
        // Uses the same Double cast as getWeakBlur, which the Double-valued model makes valid.
        return ( ( Double )strongBlurSpinner.getValue() ).doubleValue() ;
    }

    private void initComponents()
    {
        panel = new JPanel();
        selectBox = new JCheckBox();
        colorButton = new PaintedButton();
        weakBlurSpinner = new JSpinner();
        weakLabel = new JLabel();
        strongLabel = new JLabel();
        strongBlurSpinner = new JSpinner();

        panel.setName("jPanel1");

        selectBox.setText("Select");
        selectBox.setName("jCheckBox1"); 

        colorButton.setName("paintedButton1");
        // Starts at 1.7, with a minimum of 0, no upper bound (null maximum) and steps of 0.1.
        weakBlurSpinner.setModel(new SpinnerNumberModel(Double.valueOf(1.7D), Double.valueOf(0.0D), null, Double.valueOf(0.1D)));
        weakBlurSpinner.setName("jSpinner1"); 

        weakLabel.setText("Weak Blur:");
        weakLabel.setName("jLabel1"); 

        strongLabel.setText("Strong Blur:");
        strongLabel.setName("jLabel3"); 

        // Starts at 4.0, with the same minimum of 0, no upper bound and steps of 0.1 as the weak
        // spinner.
        strongBlurSpinner.setModel(new SpinnerNumberModel(Double.valueOf(4.0D), Double.valueOf(0.0D), null, Double.valueOf(0.1D)));
        strongBlurSpinner.setName("jSpinner3"); 

        GroupLayout jPanel1Layout = new GroupLayout(panel);
        panel.setLayout(jPanel1Layout);
        // Left to right: check box, color button fixed at 157 pixels wide, strong label and
        // spinner, then weak label and spinner; each spinner is fixed at 80 pixels, and the
        // trailing gap absorbs extra width.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(selectBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(colorButton, GroupLayout.PREFERRED_SIZE, 157, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(strongLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(strongBlurSpinner, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(weakLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(weakBlurSpinner, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // All controls share one vertically centered row; the flexible top gap pushes the row
        // toward the bottom, and the color button is fixed at 19 pixels high.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(weakBlurSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(colorButton, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                    .addComponent(weakLabel)
                    .addComponent(selectBox)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(strongBlurSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(strongLabel)))
                .addContainerGap())
        );

        // Gives these four controls one common height; the strong label and strong spinner are
        // left out of the link and keep their own heights.
        jPanel1Layout.linkSize(SwingConstants.VERTICAL, new Component[] { selectBox, weakLabel, weakBlurSpinner, colorButton });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        // Vertically, the inner panel keeps its preferred height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

    }
}
