package Dialogs;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

import MyShapes.Drawable;

/**
 * Transparent overlay that draws ROI shapes over the image at the display zoom.
 */
public class ROIpanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * The ROIs shown; shapes that are not Drawable are skipped.
     */
    public final ArrayList rois = new ArrayList();

    private double zoom = 1;

    public ROIpanel() {
        super();
        // The panel is not opaque, so the image below shows wherever no ROI is drawn.
        setOpaque(false);
    }

    public boolean isEmpty() {
        return rois.isEmpty();
    }

    /**
     * Draws the ROIs in image coordinates (no zoom), e.g. into an exported image.
     */
    public void draw(Graphics2D g) {
        for (Object roi : rois) {
            if (roi instanceof Drawable) {
                ((Drawable) roi).draw(g);
            }
        }
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A copy is used so the scale does not carry over to the painting of other components.
        Graphics2D g2d = (Graphics2D) g.create();
        // For example, with zoom 2 an image point at (10,5) is drawn at (20,10) on the panel.
        g2d.scale(zoom, zoom);
        draw(g2d);
        g2d.dispose();
    }
}
