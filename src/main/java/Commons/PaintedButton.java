package Commons;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A button whose face is painted in a colour.
 */
public class PaintedButton extends JButton {

    private int color;

    public PaintedButton() {
        super();
    }

    public void setColor(int rgb) {
        color = rgb;
        repaint();
    }

    public int getColor() {
        return color;
    }

    /**
     * Sets the tooltip to the colour as "R,G,B".
     */
    public void setToolTip() {
        // Color(int) ignores the top byte, so alpha never appears in the tooltip.
        Color c = new Color(color);
        setToolTipText(c.getRed() + "," + c.getGreen() + "," + c.getBlue());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(new Color(color));
        // The 3-pixel inset keeps the button's border visible. The colour is 0 (black) until
        // setColor is called.
        g.fillRect(3, 3, getWidth() - 6, getHeight() - 6);
    }
}
