/*
 * Shows an image with an editable coloured mask, an optional tinted overlay image, region shapes
 * and a brush-ring cursor, stacked as transparent panels in one layered pane, and turns mouse
 * strokes into mask pixels. The mouse handlers map screen positions to image pixels by dividing by
 * the shared zoom and subtracting the translation. While the button is down they queue line
 * pieces, which the mask panel paints on top; on release they are drawn into the mask itself. The
 * panels repaint from shared fields (image, mask, zoom, translation, stroke and colours), so
 * setters change those fields and the next paint picks them up. getDisplayedImage rebuilds the
 * same stack off screen as a single image for the clipboard or ImageJ.
 */
package Dialogs;

import Commons.CommonUtils;
import Commons.ImageColors;
import Commons.ImageTinter;
import Commons.MyBufferedImage;

import MyShapes.Drawable;
import MyShapes.MyLine2D;

import Tools.PointList;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import obfuscated.ColorPainter;
import obfuscated.SubImage;
import obfuscated.SvgImageComposer;

/**
 * The constructors do not register the pane as its own mouse listener; that happens through
 * setDrawable(true) or an explicit addMouseListener, as main does.
 */
public class ImagePane extends javax.swing.JLayeredPane implements MouseListener, MouseMotionListener {
    
    /**
     * Image pixels of left presses only, in press order; cleared by setImage, by setMask with
     * resetLastClickPoints, and by resetLastClicks.
     */
    private PointList lastClicks = new PointList();
    //atributes
    
    /* this is the serial version ID*/
    public static final long serialVersionUID = 7388556966064154108L;
    /**
     * Half the brush ring's diameter in image pixels, set by updateCursor as max(stroke_value, 3)
     * / 2; it stays 0 until updateCursor runs on setStroke or on mouse entry.
     */
    double semi_stroke;
    //here goes the color visualization parameters
    public boolean showGreen = true;
    public boolean showRed = true;
    public boolean showBlue = true;
    public boolean convertSingleChannelToGray=true;
    //color parameter adjustment finished
    public float glassPaneTransparency = 0.3f;
    //drawn objects panel
    public static ROIpanel ROIS = new ROIpanel();
    
    //These are the colors of the RIGHT and LEFT click
    public Color leftClickColor = new Color(255,0,0);
    public Color rightClickColor = new Color(0,0,0);
    /**
     * Holds the very leftClickColor or rightClickColor object chosen by mousePressed, which later
     * compares it to leftClickColor by identity.
     */
    private Color currentColor = leftClickColor;
    /**
     * Static, like zoom_factor and ROIS, so every ImagePane shares it; it holds the pixel under
     * the last press and colours the cursor's centre square and coordinate text.
     */
    public static Color colorPickerColor = new Color(0,0,0);
    
    //Affine transformation for displays
    public static double zoom_factor = 1;
    
    /**
     * Image-pixel coordinates of the last press and drag; the last_ pair is the start of the next
     * drag segment, so consecutive segments join without gaps.
     */
    int X_click, Y_click, X_dragged,Y_dragged ;
    int last_X_dragged, last_Y_dragged; 
    /**
     * Image pixel under the pointer, already whole numbers from the handlers; the cursor panel
     * draws only while it lies inside buf_img.
     */
    public double current_mouse_pos_x, current_mouse_pos_y;
    public boolean is_the_mouse_in = false;
    public static final int POINT = 0;
    public static final int LINE = 1;
    /**
     * POINT and LINE lead to the same line objects in the mouse handlers.
     */
    private int drawingTool = POINT;
    public Point clickPoint;
    
    private float stroke_value = 3;
    /**
     * Replaced on every paint of the cursor and mask panels, so its value depends on which panel
     * painted last; setStroke also rebuilds it.
     */
    BasicStroke stroke = new BasicStroke(stroke_value, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    
    int mouse_posx = -1;
    int mouse_posy = -1;//the default mouse position X and Y at the beginning
    
    public BufferedImage buf_img = null;
    public BufferedImage glasspane_img;
    /**
     * Coloured overlay in image pixels, stored by setMask in tinted form; mouse release draws
     * strokes straight into it.
     */
    public BufferedImage mask=null;
    
    public int current_frame = -1;
    
    //the coordinates where to paint our shapes
    ArrayList list_of_points = new ArrayList();
    
    //translation related data
    int translation_x = 0;
    /**
     * Offset in image pixels applied before zoom when painting, so image pixel p appears at screen
     * (p + translation) * zoom_factor.
     */
    int translation_y = 0;
    public float maskTransparency = 0.75f;
    /**
     * Built from the initial floats; the two setters below rebuild them when a transparency
     * changes.
     */
    AlphaComposite maskDrawingTransparency = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,maskTransparency);
    AlphaComposite glassPaneDrawingTransparency = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,glassPaneTransparency);
    
    //----------------------end of attributes------------------
    
    JPanel cursor_pane = new JPanel(){
        
        public static final long serialVersionUID = 7388556966064154501L;
        
        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D) g;
            //paint only if the msoue is in the frame.
            if (is_the_mouse_in && (current_mouse_pos_x>=0 && current_mouse_pos_x<buf_img.getWidth() && current_mouse_pos_y>=0 && current_mouse_pos_y<buf_img.getHeight()))
            {
                // The width is multiplied by zoom here because this panel draws in screen pixels,
                // while the mask panel scales its whole Graphics instead.
                stroke = new BasicStroke(stroke_value*(float)zoom_factor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g2d.setStroke(stroke);
                //now we know the centre of Original and Mask image (given by the current mouse position)
                int mouse_current_posx = (int)current_mouse_pos_x;
                int mouse_current_posy = (int)current_mouse_pos_y;
                // The panes draw image pixel p at (p + translation) * zoom, so the ring is centred there.
                int center_px_x = mouse_current_posx + translation_x;
                int center_px_y = mouse_current_posy + translation_y;
                g2d.setColor(leftClickColor);
                // Ring of radius semi_stroke image pixels; e.g. pixel (25,25), no translation,
                // semi_stroke 5 and zoom 2 give an oval at (40,40), 20 by 20 screen pixels.
                g2d.drawOval((int) ((center_px_x - semi_stroke) * zoom_factor), (int) ((center_px_y - semi_stroke) * zoom_factor), (int) (2 * semi_stroke * zoom_factor), (int) (2 * semi_stroke * zoom_factor));
                // the center pixel
                g2d.setColor(colorPickerColor);
                // The centre square spans one image pixel on screen, truncated from zoom and never
                // below 1, so at zoom 0.5 it is still 1 pixel wide.
                int dotSize = ((int) zoom_factor);
                if (dotSize <= 0) {
                    dotSize = 1;
                }
                g2d.drawRect((int) (center_px_x * zoom_factor) - 1, (int) (center_px_y * zoom_factor) - 1, dotSize + 1, dotSize + 1);
                // When both click colours have the same RGB, white is used so the inner square
                // does not take the ring's colour.
                g2d.setColor(leftClickColor.getRGB() == rightClickColor.getRGB() ? Color.WHITE : rightClickColor);
                g2d.drawRect((int) ((center_px_x * zoom_factor)), (int) ((center_px_y * zoom_factor)), dotSize, dotSize);
                g2d.setColor(colorPickerColor);
                g2d.drawString("" + mouse_current_posx + ";" + mouse_current_posy, 10, 10);
                // Inner circle of radius stroke_value / 3 image pixels; stroke 9 at zoom 2 gives a
                // circle 12 screen pixels wide.
                g2d.drawOval((int) ((center_px_x - stroke_value / 3.0) * zoom_factor), (int) ((center_px_y - stroke_value / 3.0) * zoom_factor), (int) (2 * zoom_factor * (stroke_value / 3.0)), (int) (2 * zoom_factor * (stroke_value / 3.0)));
            }
        }
    };//the pane wich is responsible for the mouse cursor

    public JPanel maskPane = new JPanel(){
        
        public static final long serialVersionUID = 7388556966064154501L;
         
        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D)g;
            //draw existing drawings
            g2d.scale(zoom_factor, zoom_factor);
            stroke=new BasicStroke(stroke_value, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            g2d.setStroke(stroke);
            //draw the mask
            if (mask!=null)
            {
                // The composite stays on the Graphics, so the pending strokes below are painted
                // with it too unless their draw changes it.
                g2d.setComposite(maskDrawingTransparency);
                g2d.drawImage(mask, translation_x, translation_y, mask.getWidth(), mask.getHeight(),this);
            }
            //draw the drawings made in this session, in image pixels shifted like the mask
            g2d.translate(translation_x, translation_y);
            for (int i=0;i<draggedDrawingObjects.size();i++)
            {
                ((Drawable)draggedDrawingObjects.get(i)).draw(g2d);
            }
        }
    };//the Pane wich is responsible for the images without cursor
    
    public JPanel original_pane = new JPanel(){
        
        public static final long serialVersionUID = 7388556966064154501L;
        
        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D)g;
            if (buf_img != null) {
                RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHints(rh);
                //buf_img convertation to gray by color
                BufferedImage working_buf_img = buf_img;
                if (convertSingleChannelToGray) {
                    // forceWhite runs on every paint while the flag is on, using the current
                    // channel flags.
                    working_buf_img = ImageColors.forceWhite(working_buf_img, showRed, showGreen, showBlue);
                }
                g2d.scale(zoom_factor, zoom_factor);
                // Width and height come from buf_img, so the image is drawn at its own size before
                // the scale enlarges it.
                g2d.drawImage(working_buf_img, translation_x, translation_y, buf_img.getWidth(), buf_img.getHeight(), this);
            }
        }
    };//the original image
    
    JPanel glasspane = new JPanel(){
        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setColor(Color.YELLOW);
            g2d.setComposite(glassPaneDrawingTransparency);
            g2d.scale(zoom_factor, zoom_factor);
            g2d.drawImage(glasspane_img, translation_x, translation_y, this);
        }
    };//the glass pane ( a layered pane wich can be faded in and out)
    
    //end of JPanels
    ArrayList draggedDrawingObjects = new ArrayList ();
    /**
     * Image pixel of the most recent click of any button, set by mouseClicked before the fill or
     * delete prompt.
     */
    public int clickedX, clickedY;

    /**
     * The oldDraw fields hold the last screen square repainted around the pointer; mouseMoved and
     * mouseDragged share them, so each event first repaints the previous square.
     */
    int defaultMouseX=0,defaultMouseY=0, oldDrawX, oldDrawY, oldDrawWidth;
    
    public float getMaskTransparency() {
        return maskTransparency;
    }
    
    /**
     * sets the transparency of the masked image
     * @param transparency
     */
    public void setMaskTransparency(float transparency) {
        this.maskTransparency = transparency;
        // AlphaComposite is immutable, so it is rebuilt here. Writing maskTransparency directly
        // changes only getDisplayedImage, not the screen.
        maskDrawingTransparency = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, maskTransparency);
    }

    /**
     * resets the transparency of the Glasspane
     * @param transparency
     */
    public void setGlassPaneTransparency(float transparency) {
        this.glassPaneTransparency = transparency;
        // Rebuilt for the same reason. Writing glassPaneTransparency directly affects only
        // getDisplayedImage.
        glassPaneDrawingTransparency = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, glassPaneTransparency);
    }

    /**
     * Returns a new two-valued copy: every pixel whose RGB bits are non-zero is written as
     * 0x00FFFFFF and every other pixel as 0, alpha ignored, so a tinted pixel 0x80FF0000 becomes
     * 0x00FFFFFF. Returns null without a mask.
     */
    public BufferedImage getMask() {
        if(mask!=null)
        {
            int w=mask.getWidth();
            int h=mask.getHeight();
            MyBufferedImage returnimage=new MyBufferedImage(w,h);
            //make all colored pixels white and all others black
            for (int x=0;x<w;x++)
                for (int y=0;y<h;y++)
                {
                    if ((mask.getRGB(x, y)&0x00FFFFFF)!=0)
                    {
                        returnimage.setRGB(x, y, 0x00FFFFFF);
                    }
                    else
                    {
                        returnimage.setRGB(x, y, 0);
                    }
                }//for
            return returnimage;
        }//if
        else    
            return null;
    }//getMask
    
    /**
     * Compares the full ARGB value, alpha included, so value must equal the stored tinted pixel
     * exactly. Points are listed column by column, x outer. Returns null without a mask and an
     * empty list when nothing matches.
     */
    public ArrayList getMaskPoints(int value)
    {
        if (mask==null)
            return null;
        //go through the mask
        ArrayList points = new ArrayList();
        int w=mask.getWidth();
        int h=mask.getHeight();
        
        for (int x=0;x<w;x++)
            for (int y=0;y<h;y++)
            {
                if (mask.getRGB(x, y)==value)
                    {
                        points.add(new Point(x,y));
                    }
            }//for
        return points;
    }//getMaskPoints
    
    public void configure(Object... configElements)
    {
    }
    
    /**
     * Passing null makes setMask build a transparent mask the size of the image and clear the last
     * clicks.
     */
    public void resetMask()
    {
        setMask(null,false,true);
    }
    
    /**
     * Always shows the mask panel. A non-null mask is stored as a tinted copy and repainted; null
     * goes through setAnEmptyMask, which calls back here with a blank image and does nothing while
     * no image is set.
     */
    public void setMask(BufferedImage mask,boolean setLeftclickColor, boolean resetLastClickPoints) {
        this.setMaskPanelVisible(true);
        //reset last click points
        if (resetLastClickPoints) {
            lastClicks.clear();
        }
        if(mask==null)
            setAnEmptyMask();
        else
        {
            this.mask = getTransparentColoredMask(mask,setLeftclickColor);
            maskPane.repaint();
        }
    }//setMask

    /**
     * With setColor false the tinter's output is returned as it is. leftClickColor is read at call
     * time, so a colour change takes effect on the next call.
     */
    private BufferedImage getTransparentColoredMask(BufferedImage bwMask,boolean setColor) {
        BufferedImage tintedMask=ImageTinter.tint(bwMask, new int[]
                    {
                        0,0,0xFF000000
                    });
        if (!setColor)
            return tintedMask;
        // Fills a new ARGB image with leftClickColor, then draws the tinted mask with DstIn, which
        // keeps the fill only where the mask has alpha and scales it by that alpha: colour from
        // leftClickColor, coverage from the mask.
        BufferedImage renderedMaskImage = new BufferedImage(tintedMask.getWidth(),tintedMask.getHeight(),BufferedImage.TYPE_INT_ARGB);
        // paint both images, preserving the alpha channels
        Graphics2D g2d = renderedMaskImage.createGraphics();
        g2d.setColor(this.leftClickColor);
        g2d.fillRect(0, 0, tintedMask.getWidth(), tintedMask.getHeight());
        g2d.setComposite(AlphaComposite.DstIn);
        g2d.drawImage(tintedMask, 0, 0, null);
        g2d.dispose();
        return renderedMaskImage;
    }
    
    /**
     * Color(int) drops the top byte and makes an opaque colour, so the alpha byte of 0x00FFFF00
     * has no effect. Pixels already in the mask keep their colour until updateMaskColor re-tints
     * them.
     */
    public void setMaskColor(int color)
    {
        leftClickColor = new Color(color);
        maskPane.repaint();
    }
    /**
     * returns the displayed image to be used in any case
     * @return 
     */
    public BufferedImage getDisplayedImage() {
        
        // Layers are combined in screen order: image, ROI shapes, mask, overlay image. The result
        // has the image's size.
        if (buf_img==null)
            return null;
        BufferedImage retImage = null;
        if (isOriginalPaneVisible())
            retImage=CommonUtils.copyImg(buf_img);
        else
            retImage=new BufferedImage(buf_img.getWidth(),buf_img.getHeight(),BufferedImage.TYPE_INT_RGB);
        
        //now append ROIS
        if (ROIS.isVisible())
            if (!ROIS.isEmpty())
            {
                Graphics2D graphics = retImage.createGraphics();
                ROIS.draw(graphics);
                graphics.dispose();
            }
        //And  paint mask
        if (isMaskPaneVisible())
        {
            // getMask returns a two-valued copy, so the recolouring below leaves the live mask
            // alone and uses the current leftClickColor, even if the on-screen mask was tinted
            // with an earlier colour.
            BufferedImage copiedMask = getMask();
            if (copiedMask !=null)
            {
                int w = copiedMask.getWidth();
                int h = copiedMask.getHeight();
                //make all colored pixels to left click color
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {

                        if ((copiedMask.getRGB(x, y) & 0x00FFFFFF) != 0) {
                            copiedMask.setRGB(x, y, leftClickColor.getRGB());
                        } else {
                            copiedMask.setRGB(x, y, 0);
                        }
                    }//for
                }
                //now combine retImage with the colored mask
                SvgImageComposer imgcomp = new SvgImageComposer();
                retImage = imgcomp.overlayWithAlpha(retImage, copiedMask, maskTransparency, 0);
            }
        }//ifismaskpanelvisible
        
        //then paint glaspane if necessary
        
        if (this.isGlassPaneVisible() && glasspane_img != null)
        {
            SvgImageComposer imgcomp = new SvgImageComposer();
            retImage = imgcomp.overlayWithAlpha(retImage,glasspane_img,glassPaneTransparency,0);
        }
        
        return retImage;
    }
    
    public void sendImageToImageJ()
    {
        CommonUtils.openImageJ();
        CommonUtils.showInImageJ(getDisplayedImage());
    }
    
    /**
     * Does nothing when getDisplayedImage returns null because no image is set.
     */
    public void sendImageToClipboard()
    {
        BufferedImage displayedImage = getDisplayedImage();
        if (displayedImage!=null)
            CommonUtils.copyToClipboard(displayedImage);
    }
    
    /**
     * Returns the field itself, so later presses and clears show through the returned list.
     */
    public PointList getLastClicks() {
        return lastClicks;
    }
    
    /**
     * reset last clicks points
     */
    public void resetLastClicks()
    {
        lastClicks.clear();
    }
    
    /**
     * Reads from mask, the tinted form shown on screen, not the two-valued form from getMask.
     */
    public SubImage getSubMask(Rectangle r)
    {
        SubImage subImage=new SubImage();
        subImage.cut(mask,r);
        return subImage;
    }
    
    public SubImage getSubImage(Rectangle r)
    {
        SubImage subImage=new SubImage();
        subImage.cut(buf_img,r);
        return subImage;
    }
    
    /**
     * The piece is tinted the way setMask tints a whole mask, its image is replaced on the
     * SubImage itself, and it is pasted into the live mask.
     */
    public void setSubMask(SubImage sub, boolean setLeftClickColor)
    {
        sub.setImage(getTransparentColoredMask(sub.getImage(),setLeftClickColor));
        sub.pasteInto(mask);
        repaint();
    }
    
    /**
     * Same as above, but pasteAtPoints receives the points and pointSize for placing the piece.
     */
    public void setSubMask(SubImage sub, boolean setLeftClickColor, ArrayList points, int pointSize)
    {
        sub.setImage(getTransparentColoredMask(sub.getImage(),setLeftClickColor));
        sub.pasteAtPoints(mask,points, pointSize);
        repaint();
    }
    
    /**
     * Writes into buf_img without repainting.
     */
    public void setSubImage(SubImage sub)
    {
        sub.pasteInto(buf_img);
    }
    
    /**
     * Delegates with the colour arguments 0 and 0xFF000000 for the tinter.
     */
    public void setGlassPane (BufferedImage glaspane)
    {
        setGlassPane(glaspane,0,0xFF000000);
    }
    
    /**
     * Colorize the image 
     * @param pic
     * @param color
     */
    public void setGlassPane (BufferedImage pic, int... color)
    {
        // Stores a tinted version of pic, or clears the overlay for null; it neither shows the
        // glass panel nor repaints.
        if(pic==null)
            glasspane_img=null;
        else
        {
             glasspane_img = ImageTinter.tint(pic, color);
        }
    }//setGlassPane
    
    public void reset_translation()
    {
        // Unlike translate, this does not resize the panels, so their size still includes the old
        // offset until the next zoom, translate or setImage.
        translation_x = 0;
        translation_y = 0;
        repaint();
    }//reset translation
    
    public void reset_glasspane()
    {
        glasspane_img = null;
    }//reset_glasspane
    
    /**
     * Hiding also drops the overlay image, so showing it again needs a new setGlassPane; showing
     * keeps whatever image is set.
     */
    public void activate_deactivate_glass_pane(boolean activate)
    {   
        setGlassPaneVisible(activate);
        if (!activate)
            this.glasspane_img = null;
    }
    
    /**
     * Initialise the layering. 
     * The original image pane is on the default layer,
     * the cursor, mask, glass and ROI panes are on the palette layer above it.
     */
    private void initLayers() {
        // Non-opaque so the lower layers show through the ones above.
        cursor_pane.setOpaque(false);
        glasspane.setOpaque(false);
        maskPane.setOpaque(false);
        ROIS.setOpaque(false);
        add(original_pane, JLayeredPane.DEFAULT_LAYER);
        add(cursor_pane, JLayeredPane.PALETTE_LAYER);
        add(maskPane, JLayeredPane.PALETTE_LAYER);
        add(glasspane, JLayeredPane.PALETTE_LAYER);
        add(ROIS, JLayeredPane.PALETTE_LAYER);
        // Has no effect when called from the constructor, because no image exists yet; the
        // constructor's setImage sizes the panels.
        updateJpanelSizeUsingImageData();
    }
    
    /** Creates a new empty  ImagePane */
    public ImagePane() {
        // The 512 by 512 black image gives the pane a size and, through setImage, an empty mask of
        // that size before a real image arrives.
        initComponents();
        initLayers();
        this.setFocusable(true);
        this.requestFocus();
        this.setImage(new BufferedImage(512,512,BufferedImage.TYPE_INT_RGB));
    }
    
    public ImagePane(BufferedImage img)
    {
        this();
        setImage(img);
        setAnEmptyMask();
    }
    
    /**
     * Curently mouse position
     * @return 
     */
    public Point getCurCoords(){
        // The stored values are already whole numbers from the mouse handlers; rint only converts
        // them.
        return new Point((int) Math.rint(current_mouse_pos_x), (int) Math.rint(current_mouse_pos_y));
    }
    
    public boolean isStack()
    {
        // True only for a MyBufferedImage that reports itself as a stack.
        if (buf_img!=null)
            if (buf_img instanceof MyBufferedImage)
            {
                if(((MyBufferedImage) buf_img).isStack())
                    return true;
            }
        return false;
    }
    
    /**
     * finds and sets the best fit zoom factor for display buffer
     * @param w
     * @param h
     */
    public void bestFitZoom(int w, int h) {
        // Leaves a 35-pixel margin on each axis and takes the smaller ratio so the whole image
        // fits: a 547 by 291 area and a 512 by 512 image give fw 1.0 and fh 0.5, so zoom 0.5.
        // Nothing happens without an image.
        w = w - 35;
        h = h - 35;
        double fw = 1, fh = 1;
        if (this.buf_img != null) {
            fw = w / (double) buf_img.getWidth();
            fh = h / (double) buf_img.getHeight();
            double minScale=Math.min(fh, fw);
            if (minScale==fw)
                setZoom(fw);
            else
                setZoom(fh);
        }
    }
    
    public void setDisplaySize(int w,int h)
    {
        // Puts the pane and all five layers on one rectangle at the origin, so the layers overlap
        // pixel for pixel; each bound is set only when it differs.
        Rectangle r = new Rectangle(0, 0, w, h);

        if (!this.getBounds().equals(r)) {
            this.setBounds(r);
        }

        if (!cursor_pane.getBounds().equals(r)) {
            cursor_pane.setBounds(r);
        }

        if (!maskPane.getBounds().equals(r)) {
            maskPane.setBounds(r);
        }

        if (!original_pane.getBounds().equals(r)) {
            original_pane.setBounds(r);
        }

        if (!glasspane.getBounds().equals(r)) {
            glasspane.setBounds(r);
        }

        if (!ROIS.getBounds().equals(r)) {
            ROIS.setBounds(r);
        }
    }
    
    public void resizePanel(int w, int h) {
        resizePanel(this,w,h);
        resizePanel(maskPane,w,h);
        resizePanel(cursor_pane,w,h);
        resizePanel(original_pane, w, h);
        resizePanel(glasspane,w,h);
        resizePanel(ROIS,w,h);
    }
    
    /**
     * Setting preferred, minimum and maximum to the same dimension keeps layouts from stretching
     * or shrinking the component. Nothing is set when the current size already matches, even if
     * the other three differ.
     */
    private void resizePanel(Component c, int w, int h)
    {
        Dimension dim=new Dimension(w, h);
        if (!c.getSize().equals(dim)) {
            c.setSize(dim);
            c.setPreferredSize(dim);
            c.setMinimumSize(dim);
            c.setMaximumSize(dim);
        }
    }

    private void updateJpanelSizeUsingImageData() {
        // The size covers the image plus the translation, both scaled: width 512, translation 128
        // and zoom 1.2 give (512 + 128) * 1.2 = 768 screen pixels.
        if (buf_img != null)
            resizePanel((int) Math.rint((buf_img.getWidth() + translation_x) * zoom_factor), (int) Math.rint((buf_img.getHeight() + translation_y) * zoom_factor));
    }
    
    /**
     * @param x
     * @param y 
     */
    public void translate(int x, int y) {
        // The offsets are absolute, not added to the old ones: main's translate(256,256) followed
        // by translate(128,0) ends at (128,0).
        this.translation_x = x;
        this.translation_y = y;
        createAtAndResize();
    }
    
    /**
     * zoom_factor is static, so this changes the scale for every ImagePane and the shared ROI
     * panel; it resizes but does not repaint.
     */
    public void setZoom(double z) {
        zoom_factor = z;
        createAtAndResize();
    }
    
    private void createAtAndResize() {
        // Keeps the ROI panel's zoom in step with the pane before resizing to the new extent.
        ROIS.setZoom(zoom_factor);
        if (buf_img != null)
            updateJpanelSizeUsingImageData();
    }
    
    /**
     * stroke_value is in image pixels; updateCursor recomputes the ring radius from it, so stroke
     * 10 gives semi_stroke 5.
     */
    public void setStroke (float stroke_value)
    {
        this.stroke_value=stroke_value;
        stroke=new BasicStroke(stroke_value, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        updateCursor();
    }//set stroke
    
    public float getStroke ()
    {
        return stroke_value;
    }//getStroke
    
    public Point getClickCoords()
    {   
        return clickPoint;
    }
    
    
    private boolean isChangeColors() {
        // True when at least one channel is switched off.
        return !showRed || !showGreen || !showBlue;
    }
    
    private boolean isSingleChannel() {
        int colorCount = 0;
        if (showRed)
            colorCount++;
        if (showGreen)
            colorCount++;
        if (showBlue)
            colorCount++;
        
        // True when exactly one channel is on; with none on it is false.
        return  colorCount==1;
    }
    
    /**
     * to determine if the user will make any drawing
     * @param active 
     */
    public void setDrawable(boolean active) {
        // Removes every mouse and motion listener on the pane, including ones added by other code,
        // then adds this pane back only when active, so repeated calls never register it twice.
        MouseListener[] listeners = this.getMouseListeners();
        if (listeners != null)
            for (MouseListener listener : listeners)
                this.removeMouseListener(listener);
        MouseMotionListener[] motionListeners = this.getMouseMotionListeners();
        if (motionListeners != null)
            for (MouseMotionListener motionListener : motionListeners)
                this.removeMouseMotionListener(motionListener);

        if (active) {
            addMouseListener(this);
            addMouseMotionListener(this);
        } else {
            this.removeMouseMotionListener(this);
            this.removeMouseListener(this);
        }
    }//set drawable
    
    public void setColor(Color color) {
        // Unlike setMaskColor, this does not repaint, and the mask's existing pixels keep their
        // colour.
        this.leftClickColor = color;
    }//set color
    
    public void setShapeToDraw(int drawingTool)
    {
        // Only POINT and LINE are handled; any other value makes presses and drags add nothing.
        this.drawingTool = drawingTool;
    }//set shape to draw
    
    public BufferedImage getImage() {
        return buf_img;
    }

    public final void setImage(BufferedImage input, boolean fillEmptyMaskWithZeros) {
        // The last clicks are cleared even when input is null; the rest of a null call changes
        // nothing, so the old image, mask and panels stay.
        this.lastClicks.clear();
        if (input != null) {
            if (buf_img != null)
                buf_img.flush();
            //if image is 16 bits
            if (CommonUtils.is16Bits(input)) {
                // A 16-bit input must be a MyBufferedImage here, since it is cast to get its 8-bit
                // version.
                input = ((MyBufferedImage) input).get8BitsImage();
            }
            if (isChangeColors()) {
                // With a channel off, the channels are filtered; when exactly one is on and gray
                // conversion is enabled, that result is replaced by forceWhite applied to the
                // input.
                buf_img = ImageColors.RGB2R_G_B(input, showRed, showGreen,
                        showBlue);
                if (convertSingleChannelToGray && isSingleChannel()) {
                    buf_img = ImageColors.forceWhite(input, showRed, showGreen, showBlue);
                }
            } //if color process rawImage with colormodel
            else {
                buf_img = CommonUtils.copyImg(input);
            }

            // A mask is created only when none exists; an existing mask is kept whatever the new
            // image's size. For this reason ImagePane(img) replaces the 512x512 mask made by the
            // constructor itself.
            if (buf_img != null && ((mask == null && fillEmptyMaskWithZeros))) {
                setAnEmptyMask();
            }

            //setting the screen dimension accoring the input image
            updateJpanelSizeUsingImageData();

            // flush only drops cached data, so the input stays usable by the caller.
            input.flush();
            this.repaint();
        }
    }

    
    public final void setImage (BufferedImage input)
    {
        setImage(input, true);
    }//setImage

    /**
     * Starts a stroke: picks the colour, maps the press to an image pixel, records left presses
     * and queues a zero-length line so a plain click paints a dot. Ignored while the ROI panel is
     * visible.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        //if the Recorded Object JPanel is visibe do not display
        if(isROIPaneVisible())
            return;
        if(SwingUtilities.isRightMouseButton(e))
        {
            currentColor = rightClickColor;
        }
        else
        {
            if (e.isControlDown())
            {
                currentColor = rightClickColor;
            }
            else
                currentColor = leftClickColor;
        }

        //get X and Y from translation-transformation space
        X_click = (int) Math.rint(e.getX() / zoom_factor - translation_x);
        Y_click = (int) Math.rint(e.getY() / zoom_factor - translation_y);

        // Identity test, not an RGB test. It is true only when currentColor was taken from
        // leftClickColor above, so right and Ctrl clicks are never recorded, even when they share
        // its colour.
        if (currentColor == leftClickColor) {
            lastClicks.add(new Point(X_click, Y_click));
        }

        last_X_dragged=X_click;
        last_Y_dragged=Y_click;

        clickPoint = new Point (X_click, Y_click);

        this.current_mouse_pos_x=X_click;
        this.current_mouse_pos_y=Y_click;

        // Strokes are queued only while a mask exists.
        if (mask!=null )
        {
            // Samples the pixel under the press for the cursor's centre square; a press outside
            // the image throws, and the previous colour stays.
            try
                {colorPickerColor=new Color(buf_img.getRGB(X_click, Y_click));}
            catch (Exception ex){}
            if (drawingTool==POINT)
            {//point case
                MyLine2D.Double line = new MyLine2D.Double(X_click, Y_click, X_click, Y_click);//just one point
                line.setStrokeSize(stroke_value);
                line.setDrawColor(currentColor.getRGB());
                draggedDrawingObjects.add(line);
                maskPane.repaint();
            }//point

            if (drawingTool==LINE )
            {//line case
                MyLine2D.Double line = new MyLine2D.Double(X_click, Y_click, X_click, Y_click);//just one point
                line.setStrokeSize(stroke_value);
                line.setDrawColor(currentColor.getRGB());
                draggedDrawingObjects.add(line);
                maskPane.repaint();
            }//line
        }//if drawable
    }//mousePressed
    
    private void setDrawingParameters(java.awt.Graphics2D g2d)
    {
        g2d.setStroke(stroke);
        g2d.setColor(currentColor);
    }

    /**
     * Adds a segment from the previous drag point to the current one, then repaints only squares
     * around the pointer: the old square first to clear it, then the new one.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {   //if the Recorded Object JPanel is visibe do not display
        if(isROIPaneVisible())
            return;
        int x=e.getX();
        int y=e.getY();

        // Only while the mask panel is hidden does a drag also run mouseMoved, which repaints the
        // cursor panel.
        if (!maskPane.isVisible())
        {
            mouseMoved(e);
        }

        X_dragged=(int)Math.rint(x/zoom_factor-translation_x);
        Y_dragged=(int)Math.rint(y/zoom_factor-translation_y);
        
        this.current_mouse_pos_x=X_dragged;
        this.current_mouse_pos_y=Y_dragged;

        if (mask!=null)
        {
            if (drawingTool==POINT )
            {//point case
                MyLine2D.Double line = new MyLine2D.Double(last_X_dragged, last_Y_dragged, X_dragged,Y_dragged);
                line.setStrokeSize(stroke_value);
                line.setDrawColor(currentColor.getRGB());
                draggedDrawingObjects.add(line);
                //only the area around the cursor must be repainted
                maskPane.repaint(oldDrawX, oldDrawY, oldDrawWidth,oldDrawWidth);
                // extent is twice the ring radius on screen: semi_stroke 5 at zoom 1.2 gives
                // extent 12, a 34-pixel square starting 17 pixels above and left of the pointer.
                double extent=(int)(2*semi_stroke*zoom_factor);
                oldDrawX=(int)(x-extent)-5;
                oldDrawY=(int)(y-extent)-5;
                oldDrawWidth=(int)(2*extent)+10;
                maskPane.repaint(oldDrawX, oldDrawY, oldDrawWidth, oldDrawWidth);
            }//point

            if (drawingTool==LINE)
            {//line to constructed
                MyLine2D.Double line = new MyLine2D.Double(last_X_dragged, last_Y_dragged, X_dragged,Y_dragged);
                line.setStrokeSize(stroke_value);
                line.setDrawColor(currentColor.getRGB());
                draggedDrawingObjects.add(line);
                //only the area around the cursor must be repainted
                maskPane.repaint(oldDrawX, oldDrawY, oldDrawWidth,oldDrawWidth);
                double extent=(int)(2*semi_stroke*zoom_factor);
                oldDrawX=(int)(x-extent)-5;
                oldDrawY=(int)(y-extent)-5;
                oldDrawWidth=(int)(2*extent)+10;
                maskPane.repaint(oldDrawX, oldDrawY, oldDrawWidth, oldDrawWidth);
            }//line
        }

        // Stored last so the next drag segment starts where this one ended.
        last_X_dragged=X_dragged;
        last_Y_dragged=Y_dragged;

    }//mouse dragged DRAG
    
    /**
     * Commits the stroke: every queued line is drawn into the mask through its Graphics, after
     * which the mask panel shows those lines as mask pixels.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        if (buf_img!=null)
        {
            X_dragged = (int) Math.rint(e.getX() / zoom_factor - translation_x);
            Y_dragged = (int) Math.rint(e.getY() / zoom_factor - translation_y);
        }
        if(mask!=null)
        {
            //draw the drawings of this session into the mask
            Graphics2D graphics = (Graphics2D) mask.getGraphics();
            for (Object drawable : draggedDrawingObjects)
                ((Drawable) drawable).draw(graphics);
            graphics.dispose();
        }//if mask
        // Cleared even without a mask, so nothing queued carries over to the next stroke.
        draggedDrawingObjects.clear();
        maskPane.repaint();
    }//MouseReleased
    
    public void updateCursor()
    {
        // The radius never drops below 1.5: stroke 1 gives 1.5, stroke 10 gives 5.
        semi_stroke=(((double)stroke_value<3)?3:(double)stroke_value)/2;
    }//updateCursor()

    @Override
    public void mouseEntered(MouseEvent e)
    {
        updateCursor();
        is_the_mouse_in=true;
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        this.is_the_mouse_in=false;
    }

    /**
     * Records the clicked pixel on every click. A left double-click offers to fill the shape there
     * and a right double-click offers to delete it, by two floodFill passes on the two-valued copy
     * from getMask, in opposite orders; the result is stored as the new mask.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        clickedX = (int) Math.rint(e.getX() / zoom_factor - translation_x);
        clickedY = (int) Math.rint(e.getY() / zoom_factor - translation_y);
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
            int answer = JOptionPane.showOptionDialog(this, new JLabel("Double click detected. Do you want to fill the shape ?"), "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
            // OK_OPTION and YES_OPTION are both 0, so this tests for the OK button.
            if (answer == JOptionPane.YES_OPTION) {
                BufferedImage mask = getMask();
                ColorPainter painter=new ColorPainter();
                painter.floodFill(mask, clickedX, clickedY, 0);
                painter.floodFill(mask, clickedX, clickedY, 0x00FFFFFF);
                // setMask re-tints the result with leftClickColor and clears the last clicks.
                setMask(mask, true, true);
            }
        }
        if (e.getClickCount() == 2 && SwingUtilities.isRightMouseButton(e)) {
            int answer = JOptionPane.showOptionDialog(this, new JLabel("Double click detected. Do you want to delete the shape ?"), "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
            if (answer == JOptionPane.YES_OPTION) {
                BufferedImage mask = getMask();
                ColorPainter painter=new ColorPainter();
                painter.floodFill(mask, clickedX, clickedY, 0x00FFFFFF);
                painter.floodFill(mask, clickedX, clickedY, 0);
                setMask(mask, true, true);
            }
        }
    }

    public void setMaskPanelVisible(boolean visible) {
        maskPane.setVisible(visible);
    }
    
    public void setOriginalPanelVisible(boolean visible)
    {
        original_pane.setVisible(visible);
    }
    
    public void setGlassPaneVisible(boolean visible) {
        this.glasspane.setVisible(visible);
    }

    public void setROIPaneVisible(boolean visible) {
        this.ROIS.setVisible(visible);
    }
    
    public void changeGlassPaneVisibility()
    {
        setGlassPaneVisible(!glasspane.isVisible());
    }
    
    public void changeOriginalPanelVisibility()
    {
        setOriginalPanelVisible(!original_pane.isVisible());
    }
    
    public void changeMaskPanelVisibility()
    {
        setMaskPanelVisible(!maskPane.isVisible());
    }

    /**
     * Updates the pointer's image pixel and repaints the cursor panel only around the old and new
     * ring positions, the old square widened by 3 on each side; semi_stroke 5 at zoom 2 gives a
     * 44-pixel square starting 22 pixels above and left of the pointer.
     */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        //if the Recorded Object JPanel is visibe do not display
        if(isROIPaneVisible())
            return;
        if(buf_img==null)
            return;
        int x=e.getX();
        int y=e.getY();
        this.current_mouse_pos_x=(int)Math.rint(x/zoom_factor-translation_x);
        this.current_mouse_pos_y=(int)Math.rint(y/zoom_factor-translation_y);
        cursor_pane.repaint(oldDrawX-3, oldDrawY-3, oldDrawWidth+6,oldDrawWidth+6);
        double extent=(int)(2*semi_stroke*zoom_factor);
        oldDrawX=(int)(x-extent)-2;
        oldDrawY=(int)(y-extent)-2;
        oldDrawWidth=(int)(2*extent)+4;
        cursor_pane.repaint(oldDrawX, oldDrawY, oldDrawWidth, oldDrawWidth);
    }//mouse moved



    public void updateMaskColor() {
        // Re-tints the current mask with leftClickColor and keeps the last clicks; with no mask it
        // creates an empty one.
        this.setMask(this.mask, true,false);
    }

    /**
     * Only stores the flags: buf_img changes at the next setImage, and the image panel's gray
     * conversion follows at the next paint.
     */
    public void setColorModel(boolean showRed, boolean showGreen, boolean showBlue, boolean convertSingleChannelToGray) {
        this.showRed = showRed;
        this.showGreen = showGreen;
        this.showBlue = showBlue;
        this.convertSingleChannelToGray = convertSingleChannelToGray;
    }

    /**
     * Sets an emtpy mask according to the img
     */
    public void setAnEmptyMask() {
        // A new TYPE_INT_ARGB image is fully transparent, so the mask starts empty at the image's
        // size; nothing happens without an image.
        BufferedImage raw = getImage();
        if (raw != null)
            setMask(new BufferedImage(raw.getWidth(),
                    raw.getHeight(),
                    BufferedImage.TYPE_INT_ARGB), true, true);
    }

    public boolean isROIPaneVisible() {
        return this.ROIS.isVisible();
    }

    public boolean isGlassPaneVisible() {
        return this.glasspane.isVisible();
    }

    public boolean isMaskPaneVisible() {
        return this.maskPane.isVisible();
    }

    public boolean isOriginalPaneVisible() {
        return this.original_pane.isVisible();
    }


    /**
     * Sets up the background and the layout of the pane.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setBackground(UIManager.getDefaults().getColor("Panel.background"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The gaps give a preferred size of 290 by 214, each free to grow without bound.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 290, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 214, Short.MAX_VALUE)
        );
    }


    
    /**
     * Demo showing the default image through the green channel only, converted to gray, at zoom
     * 1.2 and offset (128,0) with a 10-pixel brush, and listening to its own mouse events.
     */
    public static void main(String[] args)
        {
        JFrame frame = new JFrame("Test advanced image panel");
        ImagePane jp = new ImagePane();
        jp.setStroke(10);
        jp.setMaskColor(0x00FFFF00);
        jp.setZoom(1.2);
        jp.translate(256, 256);
        jp.translate(128,0);
        // Comes before setImage, because setImage is where the channel filter is applied to the
        // image.
        jp.setColorModel(false, true, false,true);
        jp.setImage(CommonUtils.loadDefaultImage(ImagePane.class));
        jp.addMouseListener(jp);
        jp.addMouseMotionListener(jp);
        frame.add(jp);
        
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.addWindowListener(new java.awt.event.WindowListener()
            {
                public void windowActivated(java.awt.event.WindowEvent e)
                    {
                    }
                public void windowClosed(java.awt.event.WindowEvent e)
                    {
                    }
                public void windowClosing(java.awt.event.WindowEvent e)
                    {
                    }
                public void windowIconified(java.awt.event.WindowEvent e)
                    {
                    }
                public void windowDeactivated(java.awt.event.WindowEvent e)
                    {
                    }
                public void windowDeiconified(java.awt.event.WindowEvent e)
                    {
                    }
                public void windowOpened(java.awt.event.WindowEvent e)
                    {
                    }
            });

            frame.setVisible(true);
        }//main

}//class imagePane */
