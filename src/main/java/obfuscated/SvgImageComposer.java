/*
 * Composites an overlay image onto a base image, either as a raster BufferedImage or as an SVG
 * document built with Batik's SVGGraphics2D. renderComposite does the core work. It copies both
 * images, then runs the overlay through an ordered chain of optional steps: border and cell
 * masking, negation, quantizing, recolouring, dilation or erosion, dot reduction and colour
 * removal. It then draws the overlay over the base at a given alpha. processBatch queues one
 * instance per input file, each carrying the 25 parameters that call unpacks into renderAndSave,
 * which loads the images from the file's folder and saves the result.
 */
package obfuscated;

import Commons.ColorTools;
import Commons.CommonUtils;
import Commons.FileSaver;
import Commons.GenericFunctionTools;
import Commons.ImageColors;
import Commons.ImageLoader;
import Commons.MorphologyTools;

import MyShapes.MyShapeTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.svg.SVGDocument;

public class SvgImageComposer
  extends GenericFunctionTools
{
  /**
   * ALIGN values 0 to 3 are the corner codes overlayAligned accepts; ALIGN_CENTER (4) has no
   * branch there, so passing it yields the unchanged copy of the base.
   */
  public static final int ALIGN_TOP_LEFT = 0;
  public static final int ALIGN_TOP_RIGHT = 1;
  public static final int ALIGN_BOTTOM_LEFT = 2;
  public static final int ALIGN_BOTTOM_RIGHT = 3;
  public static final int ALIGN_CENTER = 4;
  /**
   * MODE_FILL and MODE_OUTLINE are the shapeMode values drawShapes handles: 0 fills traced shapes,
   * 1 draws their outlines.
   */
  public static final int MODE_FILL = 0;
  public static final int MODE_OUTLINE = 1;
  
  public static void main(String[] args) {}
  
  /**
   * Stores the parameters for call; processBatch passes 25 of them in exactly the order
   * renderAndSave takes its arguments, and call recognises that form only by the count.
   */
  public SvgImageComposer(Object... parameters)
  {
    setCallableParameters(parameters);
  }
  
  @Override
  public Object call()
  {
    // Exactly 25 entries are unpacked by position into renderAndSave. Entries 0, 1, 2 and 22 are
    // read as strings, the lists at 9 and 10 and the int array at 14 are cast as they are, and the
    // rest are converted through CommonUtils. Any other count falls back to the superclass's call.
    if (this.callableParameters.length == 25) {
      renderAndSave(this.callableParameters[0].toString(), 
        this.callableParameters[1].toString(), this.callableParameters[2].toString(), 
        CommonUtils.String2Boolean(this.callableParameters[3]), CommonUtils.String2Boolean(this.callableParameters[4]), CommonUtils.String2Float(this.callableParameters[5]).floatValue(), CommonUtils.String2Int(this.callableParameters[6]), 
        CommonUtils.String2Boolean(this.callableParameters[7]), CommonUtils.String2Boolean(this.callableParameters[8]), this.callableParameters[9] != null ? (ArrayList)this.callableParameters[9] : null,this.callableParameters[10] != null ? (ArrayList)this.callableParameters[10] : null, 
        CommonUtils.String2Boolean(this.callableParameters[11]), CommonUtils.String2Boolean(this.callableParameters[12]), CommonUtils.String2Boolean(this.callableParameters[13]), this.callableParameters[14] != null ? (int[])this.callableParameters[14] : null, CommonUtils.String2Boolean(this.callableParameters[15]), CommonUtils.String2Int(this.callableParameters[16]), 
        CommonUtils.String2Boolean(this.callableParameters[17]), CommonUtils.String2Boolean(this.callableParameters[18]), CommonUtils.String2Boolean(this.callableParameters[19]), CommonUtils.String2Int(this.callableParameters[20]), CommonUtils.String2Boolean(this.callableParameters[21]), this.callableParameters[22].toString(), CommonUtils.String2Int(this.callableParameters[23]), CommonUtils.String2Int(this.callableParameters[24]));
      return null;
    }
    if (this.callableParameters.length == 1) {}
    return super.call();
  }
  
  /**
   * Overlays the second image on a copy of the first at the given corner: 0 top-left, 1
   * top-right, 2 bottom-left, 3 bottom-right. Other values return the plain copy. When
   * skipZero is set, pixels equal to 0 are not copied. For modes 1 to 3 the overlay must not
   * be larger than the base, or the offset goes negative.
   */
  public BufferedImage overlayAligned(BufferedImage base, BufferedImage overlay, boolean skipZero, int corner)
  {
    BufferedImage result = CommonUtils.copyImg(base);
    int width = result.getWidth();
    int height = result.getHeight();
    if (corner == 0) {
      for (int x = 0; x < overlay.getWidth(); x++) {
        for (int y = 0; y < overlay.getHeight(); y++) {
          // Overlay pixels past the base's right or bottom edge are dropped rather than written,
          // so a larger overlay is cropped at the base's size.
          if ((x < width) && (y < height)) {
            // skipZero compares the full ARGB value, so only pixels whose value is exactly 0
            // (fully transparent black) are left out; any other colour, even transparent, is
            // copied.
            if (!skipZero) {
              result.setRGB(x, y, overlay.getRGB(x, y));
            } else if (overlay.getRGB(x, y) != 0) {
              result.setRGB(x, y, overlay.getRGB(x, y));
            }
          }
        }
      }
    }
    if (corner == 1)
    {
      int xOffset = result.getWidth() - overlay.getWidth();
      for (int x = 0; x < overlay.getWidth(); x++) {
        for (int y = 0; y < overlay.getHeight(); y++) {
          if ((xOffset + x < width) && (y < height)) {
            if (!skipZero) {
              result.setRGB(xOffset + x, y, overlay.getRGB(x, y));
            } else if (overlay.getRGB(x, y) != 0) {
              result.setRGB(xOffset + x, y, overlay.getRGB(x, y));
            }
          }
        }
      }
    }
    if (corner == 2)
    {
      int yOffset = result.getHeight() - overlay.getHeight();
      for (int x = 0; x < overlay.getWidth(); x++) {
        for (int y = 0; y < overlay.getHeight(); y++) {
          if ((x < width) && (yOffset + y < height)) {
            if (!skipZero) {
              result.setRGB(x, yOffset + y, overlay.getRGB(x, y));
            } else if (overlay.getRGB(x, y) != 0) {
              result.setRGB(x, yOffset + y, overlay.getRGB(x, y));
            }
          }
        }
      }
    }
    if (corner == 3)
    {
      // Example: a 100x80 base with a 30x20 overlay gives offsets 70 and 60, so overlay pixel
      // (0,0) lands at (70,60) and (29,19) at (99,79), the base's last pixel.
      int xOffset = result.getWidth() - overlay.getWidth();
      int yOffset = result.getHeight() - overlay.getHeight();
      for (int x = 0; x < overlay.getWidth(); x++) {
        for (int y = 0; y < overlay.getHeight(); y++) {
          if ((xOffset + x < width) && (yOffset + y < height)) {
            if (!skipZero) {
              result.setRGB(xOffset + x, yOffset + y, overlay.getRGB(x, y));
            } else if (overlay.getRGB(x, y) != 0) {
              result.setRGB(xOffset + x, yOffset + y, overlay.getRGB(x, y));
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Modifies and returns the first image. removeBlack removes black from the overlay and
   * removeWhite removes 0x00FFFFFF.
   */
  public BufferedImage compositeWithAlpha(BufferedImage base, BufferedImage overlay, boolean removeBlack, boolean removeWhite, float alpha)
  {
    if (removeBlack) {
      overlay = ColorTools.removeColors(overlay, new int[] { 0 });
    }
    if (removeWhite) {
      overlay = ColorTools.removeColors(overlay, new int[] { 0xFFFFFF });
    }
    // Drawing happens on the base's own graphics, so the caller's base image is changed in place
    // and the returned object is that same image.
    Graphics2D g = base.createGraphics();
    g.drawImage(base, 0, 0, null);
    
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    // An alpha outside 0 to 1 makes AlphaComposite.getInstance throw IllegalArgumentException.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    g.drawImage(overlay, 0, 0, null);
    g.dispose();
    
    return base;
  }
  
  /**
   * Returns a BufferedImage when asSvg is false and an SVGDocument when it is true, so
   * callers must cast to match the flag. The third and fourth images are copied first and are
   * never modified.
   */
  public Object renderComposite(BufferedImage cellImage, BufferedImage borderImage, BufferedImage baseImage, BufferedImage overlayImage, boolean removeBlack, boolean removeWhite, float alpha, int growSteps, boolean hideBorderCells, boolean recolor, ArrayList fromColors, ArrayList toColors, boolean negateOverlay, boolean negateBase, boolean quantize, int[] palette, boolean drawDots, int dotDiameter, boolean eightConnected, boolean onlyOnCells, boolean asSvg, int unusedCount, boolean unusedFlag, int shapeMode)
  {
    // Growth is switched off for dot mode and for SVG output in outline mode. The next check drops
    // only positive growth for SVG fill mode, so a negative value survives there: asSvg with
    // shapeMode 0 and growSteps -2 still erodes twice.
    if ((drawDots) || ((shapeMode == 1) && (asSvg))) {
      growSteps = 0;
    }
    if ((shapeMode == 0) && (asSvg) && (growSteps > 0)) {
      growSteps = 0;
    }
    // The SVG document and its graphics are built on every call, even for raster output where they
    // are never returned.
    DOMImplementation domImplementation = SVGDOMImplementation.getDOMImplementation();
    String svgNamespace = "http://www.w3.org/2000/svg";
    SVGDocument document = (SVGDocument)domImplementation.createDocument(svgNamespace, "svg", null);
    SVGGraphics2D svg = new SVGGraphics2D(document);
    svg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    BufferedImage base = CommonUtils.copyImg(baseImage);
    BufferedImage overlay = CommonUtils.copyImg(overlayImage);
    // Loop bounds come from the base size; the overlay size is kept to guard the writes in the
    // masking and white-clearing loops.
    int width = base.getWidth();
    int height = base.getHeight();
    int overlayWidth = overlay.getWidth();
    int overlayHeight = overlay.getHeight();
    // Both pixel loops below run over the base image size and skip pixels outside the overlay. An
    // exception while reading the border image leaves the overlay as far as it was cleared.
    if (hideBorderCells)
    {
      try
      {
        // pure red pixels of the border image (the border cells) clear the overlay
        if (borderImage != null) {
          for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
              if ((borderImage.getRGB(x, y) == 0xFF0000) && (x < overlayWidth) && (y < overlayHeight)) {
                overlay.setRGB(x, y, 0);
              }
            }
          }
        }
      }
      catch (Exception ignored) {}
    }
    if ((onlyOnCells) && (cellImage != null))
    {
      // Mask pixels reading exactly 0xFFFFFF or 0 clear the matching overlay pixel, so only
      // overlay pixels lying over other mask values survive this step.
      BufferedImage cellMask = new CloneTools().createMask(cellImage);
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          if ((x < overlayWidth) && (y < overlayHeight))
          {
            int value = cellMask.getRGB(x, y);
            if ((value == 0xFFFFFF) || (value == 0)) {
              overlay.setRGB(x, y, 0);
            }
          }
        }
      }
    }
    // Negation runs before quantizing and recolouring, so fromColors must name colours as they
    // appear after negation and after palette quantization.
    if (negateOverlay) {
      overlay = ImageColors.negative(overlay);
    }
    if (negateBase) {
      base = ImageColors.negative(base);
    }
    if (quantize)
    {
      ColorQuantizer quantizer = new ColorQuantizer();
      overlay = quantizer.quantize(overlay, palette);
    }
    // fromColors and toColors are parallel lists: a colour found at index n in the
    // first becomes the colour at index n in the second. Both must be non-null when this flag is
    // set. This loop indexes the overlay by base size with no bounds check, so the overlay must be
    // at least as large as the base.
    if (recolor)
    {
      int rgb = -1;
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < height; y++)
        {
          rgb = overlay.getRGB(x, y);
          if ((rgb != 0) && (rgb != 0xFFFFFF))
          {
            // indexOf compares by equals after boxing rgb to an Integer, so the lists must hold
            // Integer values. With fromColors [A, B] and toColors [C, D], a pixel equal to B
            // becomes D. Pixels reading 0 or 0xFFFFFF are never remapped.
            int index = fromColors.indexOf(rgb);
            if (index != -1) {
              overlay.setRGB(x, y, ((Integer)toColors.get(index)).intValue());
            }
          }
        }
      }
    }
    // Each pass works on the previous result, so growSteps 3 dilates three times and -2 erodes
    // twice; a fresh MorphologyTools is made for each pass.
    if (growSteps > 0) {
      for (int step = 0; step < growSteps; step++)
      {
        MorphologyTools morphology = new MorphologyTools();
        overlay = morphology.dilate(overlay);
      }
    } else if (growSteps < 0) {
      for (int step = 0; step < -growSteps; step++)
      {
        MorphologyTools morphology = new MorphologyTools();
        overlay = morphology.erode(overlay);
      }
    }
    // In dot mode each coloured region is replaced by a single disc of diameter dotDiameter at its
    // centre.
    if (drawDots)
    {
      // set until the SVG background has been drawn before the first dot
      boolean backgroundPending = true;
      // Flood fills run on this copy with the fill value 0, and the scan only starts a fill on
      // pixels not reading 0 or 0xFFFFFF, so a region filled to 0 is not started again. The discs
      // themselves are drawn onto the overlay.
      BufferedImage unvisited = CommonUtils.copyImg(overlay);
      
      ColorPainter painter = new ColorPainter();
      int y = 0;
      int color = 0;
      Point center = null;
      Graphics2D g = overlay.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      for (int x = 0; x < width; x++) {
        for (y = 0; y < height; y++) {
          if ((unvisited.getRGB(x, y) != 0) && (unvisited.getRGB(x, y) != 0xFFFFFF))
          {
            color = unvisited.getRGB(x, y);
            // eightConnected decides whether diagonal neighbours join a region; with it set, two
            // blobs touching only at a corner form one region and so receive one dot.
            if (eightConnected)
            {
              painter.floodFillEightConnected(unvisited, x, y, 0);
              painter.paintRegion(overlay, 0);
            }
            else
            {
              painter.floodFillFourConnected(unvisited, x, y, 0);
              painter.paintRegion(overlay, 0);
            }
            center = painter.getCenter();
            if (center != null) {
              if (!asSvg)
              {
                g.setColor(new Color(color));
                // The disc is centred by subtracting half the diameter with integer division:
                // diameter 9 at centre (20,30) gives a 9x9 oval starting at (16,26).
                g.fillOval(center.x - dotDiameter / 2, center.y - dotDiameter / 2, dotDiameter, dotDiameter);
              }
              else
              {
                // The base and the alpha composite are added to the SVG only when the first dot is
                // drawn; if no region yields a centre, the SVG document gets no base image at all.
                if (backgroundPending)
                {
                  svg.drawImage(base, 0, 0, null);
                  svg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                  
                  svg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                  backgroundPending = false;
                }
                svg.setColor(new Color(color));
                svg.fillOval(center.x - dotDiameter / 2, center.y - dotDiameter / 2, dotDiameter, dotDiameter);
              }
            }
          }
        }
      }
      g.dispose();
    }
    // This white clearing applies only to raster output; SVG output keeps white overlay pixels.
    if ((removeWhite) && (!asSvg)) {
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          if ((x < overlayWidth) && (y < overlayHeight) && 
            (overlay.getRGB(x, y) == 0xFFFFFF)) {
            overlay.setRGB(x, y, 0);
          }
        }
      }
    }
    // Black removal, unlike white clearing, runs for both output kinds.
    if (removeBlack) {
      overlay = ColorTools.removeColors(overlay, new int[] { 0 });
    }
    // Raster output draws onto the copied base with source-over at the given alpha (rule
    // SRC_OVER).
    if (!asSvg)
    {
      // The overlay is placed at (0,0) with no scaling, so it lines up with the base pixel for
      // pixel.
      Graphics2D g = base.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      g.drawImage(overlay, 0, 0, null);
      g.dispose();
      return base;
    }
    // SVG output without dots draws the base first, then the overlay traced into shapes at the set
    // alpha; with dots the base was already drawn before the first disc.
    if (!drawDots)
    {
      svg.drawImage(base, 0, 0, null);
      svg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      svg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }
    if (!drawDots) {
      drawShapes(svg, overlay, shapeMode);
    }
    // getRoot fills the document's root element with what was drawn; the root is then sized to the
    // base's width and height.
    svg.getRoot(document.getDocumentElement());
    svg.dispose();
    FileSaver.setSize(document, width, height);
    return document;
  }
  
  public void drawShapes(SVGGraphics2D svg, BufferedImage overlay, int shapeMode)
  {
    // The shape finders get a copy, so the overlay passed in is left as it is.
    BufferedImage copy = CommonUtils.copyImg(overlay);
    
    svg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    ArrayList shapes;
    // Any shapeMode other than 0 or 1 matches no case, and nothing is drawn.
    switch (shapeMode)
    {
    case 0: 
      shapes = new MyShapeTools().findFilledShapes(copy, null);
      new MyShapeTools().fillShapes(shapes, svg);
      break;
    case 1: 
      shapes = new MyShapeTools().findOutlineShapes(copy, null);
      new MyShapeTools().drawOutlines(shapes, svg);
    }
  }
  
  /**
   * Draws every image at alpha 1/n onto an opaque RGB canvas (TYPE_INT_RGB) sized to the first image.
   * Under source-over, two images give 0.25 of the first plus 0.5 of the second over black, so
   * later images weigh more. A null or empty list returns null.
   */
  public BufferedImage averageImages(ArrayList images, int... removedColors)
  {
    if ((images != null) && (!images.isEmpty()))
    {
      // The canvas takes the first image's size. Larger images are clipped, and smaller ones leave
      // parts of the initially black canvas showing. Four images draw at alpha 0.25 each, each
      // after removedColors is applied.
      float alpha = 1.0F / images.size();
      BufferedImage first = (BufferedImage)images.get(0);
      BufferedImage result = new BufferedImage(first.getWidth(), first.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = result.createGraphics();
      Iterator it = images.iterator();
      while (it.hasNext())
      {
        BufferedImage img = (BufferedImage)it.next();
        img = ColorTools.removeColors(img, removedColors);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.drawImage(img, 0, 0, null);
      }
      g.dispose();
      return result;
    }
    return null;
  }
  
  /**
   * The same blend as the list version but with no colour removal; three images each draw at alpha
   * 1/3.
   */
  public BufferedImage averageImages(BufferedImage... images)
  {
    if ((images == null) || (images.length == 0)) {
      return null;
    }
    float alpha = 1.0F / images.length;
    BufferedImage first = images[0];
    BufferedImage result = new BufferedImage(first.getWidth(), first.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = result.createGraphics();
    for (BufferedImage img : images)
    {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      g.drawImage(img, 0, 0, null);
    }
    g.dispose();
    
    return result;
  }
  
  public BufferedImage composeFromFiles(String imagePath, String basePath, String overlayPath, float alpha, int shapeMode)
  {
    // Both images are loaded with imagePath as loadImage's first argument and the base or overlay
    // path as the second.
    return overlayWithAlpha(new ImageLoader().loadImage(imagePath, basePath), new ImageLoader().loadImage(imagePath, overlayPath), alpha, shapeMode);
  }
  
  public BufferedImage overlayWithAlpha(BufferedImage base, BufferedImage overlay, float alpha, int shapeMode)
  {
    // Calls renderComposite with removeBlack and removeWhite on, and with no growth, masking,
    // recolouring, quantizing or dots. asSvg is false, so the raster base comes back and the cast
    // matches.
    return (BufferedImage)renderComposite(null, null, base, overlay, true, true, alpha, 0, false, false, null, null, false, false, false, null, false, 0, false, false, false, 0, false, shapeMode);
  }
  
  public BufferedImage drawImageOnto(BufferedImage base, BufferedImage overlay)
  {
    // Draws at full opacity straight onto the base's graphics, so the caller's base image is
    // changed and returned.
    Graphics2D g = base.createGraphics();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
    g.drawImage(overlay, 0, 0, null);
    g.dispose();
    
    return base;
  }
  
  public void processBatch(ArrayList files, String baseName, String overlayName, boolean removeBlack, boolean removeWhite, float alpha, int growSteps, boolean hideBorderCells, boolean recolor, ArrayList fromColors, ArrayList toColors, boolean negateOverlay, boolean negateBase, boolean quantize, int[] palette, boolean drawDots, int dotDiameter, boolean eightConnected, boolean onlyOnCells, boolean asSvg, int unusedCount, boolean unusedFlag, String outputName, int cellImageIndex, int shapeMode)
  {
    int i = 0;
    // One callable per file is handed to addCallableAndExecuteIfFull with an array sized by
    // CommonUtils.nb_of_processors_to_use; the array it returns is passed to finalize after the
    // loop.
    Callable[] callables = new Callable[CommonUtils.nb_of_processors_to_use];
    for (i = 0; i < files.size(); i++)
    {
      // Progress is reported before each file as a whole percentage: with 4 files it reports 0,
      // 25, 50 and 75. A set cancel flag returns before the next file is queued.
      fireProgress(i * 100 / files.size());
      if (cancel) {
        return;
      }
      // The array order must match the indices call reads; fromColors, toColors and palette are
      // passed as the same objects to every task.
      callables = addCallableAndExecuteIfFull(callables, 
        new SvgImageComposer(new Object[] { files.get(i), baseName, overlayName, Boolean.valueOf(removeBlack), Boolean.valueOf(removeWhite), Float.valueOf(alpha), Integer.valueOf(growSteps), Boolean.valueOf(hideBorderCells), Boolean.valueOf(recolor), fromColors, toColors, Boolean.valueOf(negateOverlay), Boolean.valueOf(negateBase), Boolean.valueOf(quantize), palette, Boolean.valueOf(drawDots), Integer.valueOf(dotDiameter), Boolean.valueOf(eightConnected), Boolean.valueOf(onlyOnCells), Boolean.valueOf(asSvg), Integer.valueOf(unusedCount), Boolean.valueOf(unusedFlag), outputName, Integer.valueOf(cellImageIndex), Integer.valueOf(shapeMode) }));
    }
    finalize(callables);
  }
  
  /**
   * Loads the base, overlay, cell and border images from the input's folder, then saves
   * the result there as SVG or raster according to asSvg, which must match the type
   * renderComposite returns.
   */
  private void renderAndSave(String file, String baseName, String overlayName, boolean removeBlack, boolean removeWhite, float alpha, int growSteps, boolean hideBorderCells, boolean recolor, ArrayList fromColors, ArrayList toColors, boolean negateOverlay, boolean negateBase, boolean quantize, int[] palette, boolean drawDots, int dotDiameter, boolean eightConnected, boolean onlyOnCells, boolean asSvg, int unusedCount, boolean unusedFlag, String outputName, int cellImageIndex, int shapeMode)
  {
    // Every path is built from the folder CommonUtils.getName returns for file. That covers the
    // cell image named by indexToFileName(cellImageIndex), the base and overlay by name, and the
    // output at folder/outputName. The border image comes from CellImageTask.renderBorderImage for
    // that folder.
    String folder = CommonUtils.getName(file);
    if (asSvg) {
      FileSaver.saveAsSVG((SVGDocument)renderComposite(new ImageLoader().load(folder + "/" + CommonUtils.indexToFileName(cellImageIndex)), CellImageTask.renderBorderImage(folder, true, false), new ImageLoader().loadImage(file, folder + "/" + baseName), new ImageLoader().loadImage(file, folder + "/" + overlayName), removeBlack, removeWhite, alpha, growSteps, hideBorderCells, recolor, fromColors, toColors, negateOverlay, negateBase, quantize, palette, drawDots, dotDiameter, eightConnected, onlyOnCells, asSvg, unusedCount, unusedFlag, shapeMode), folder + "/" + outputName);
    } else {
      FileSaver.save((BufferedImage)renderComposite(new ImageLoader().load(folder + "/" + CommonUtils.indexToFileName(cellImageIndex)), CellImageTask.renderBorderImage(folder, true, false), new ImageLoader().loadImage(file, folder + "/" + baseName), new ImageLoader().loadImage(file, folder + "/" + overlayName), removeBlack, removeWhite, alpha, growSteps, hideBorderCells, recolor, fromColors, toColors, negateOverlay, negateBase, quantize, palette, drawDots, dotDiameter, eightConnected, onlyOnCells, asSvg, unusedCount, unusedFlag, shapeMode), folder + "/" + outputName);
    }
  }
}
