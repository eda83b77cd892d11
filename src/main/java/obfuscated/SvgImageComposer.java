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
  public static final int ALIGN_TOP_LEFT = 0;
  public static final int ALIGN_TOP_RIGHT = 1;
  public static final int ALIGN_BOTTOM_LEFT = 2;
  public static final int ALIGN_BOTTOM_RIGHT = 3;
  public static final int ALIGN_CENTER = 4;
  public static final int MODE_FILL = 0;
  public static final int MODE_OUTLINE = 1;
  
  public static void main(String[] paramArrayOfString) {}
  
  public SvgImageComposer(Object... paramVarArgs)
  {
    setCallableParameters(paramVarArgs);
  }
  
  /**
   * A 25-entry parameter array is one batch item packed by processBatch, in the same order as
   * renderAndSave's arguments. Entries 9, 10 and 14 may be null. Any other length goes to the
   * parent.
   */
  @Override
  public Object call()
  {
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
   * Overlays the second image on a copy of the first at a corner chosen by paramInt: 0 top-left, 1
   * top-right, 2 bottom-left, 3 bottom-right. Other values return the plain copy. When
   * paramBoolean is set, pixels equal to 0 are not copied. For modes 1 to 3 the overlay must not
   * be larger than the base, or the offset goes negative.
   */
  public BufferedImage overlayAligned(BufferedImage paramBufferedImage1, BufferedImage paramBufferedImage2, boolean paramBoolean, int paramInt)
  {
    BufferedImage localBufferedImage = CommonUtils.copyImg(paramBufferedImage1);
    int i = localBufferedImage.getWidth();
    int j = localBufferedImage.getHeight();
    if (paramInt == 0) {
      for (int n = 0; n < paramBufferedImage2.getWidth(); n++) {
        for (int i1 = 0; i1 < paramBufferedImage2.getHeight(); i1++) {
          if ((n < i) && (i1 < j)) {
            if (!paramBoolean) {
              localBufferedImage.setRGB(n, i1, paramBufferedImage2.getRGB(n, i1));
            } else if (paramBufferedImage2.getRGB(n, i1) != 0) {
              localBufferedImage.setRGB(n, i1, paramBufferedImage2.getRGB(n, i1));
            }
          }
        }
      }
    }
    if (paramInt == 1)
    {
      // Right-aligns the overlay, e.g. base width 100 and overlay width 30 give offset 70.
      int i2 = localBufferedImage.getWidth() - paramBufferedImage2.getWidth();
      for (int k = 0; k < paramBufferedImage2.getWidth(); k++) {
        for (int m = 0; m < paramBufferedImage2.getHeight(); m++) {
          if ((i2 + k < i) && (m < j)) {
            if (!paramBoolean) {
              localBufferedImage.setRGB(i2 + k, m, paramBufferedImage2.getRGB(k, m));
            } else if (paramBufferedImage2.getRGB(k, m) != 0) {
              localBufferedImage.setRGB(i2 + k, m, paramBufferedImage2.getRGB(k, m));
            }
          }
        }
      }
    }
    if (paramInt == 2)
    {
      int i3 = localBufferedImage.getHeight() - paramBufferedImage2.getHeight();
      for (int k = 0; k < paramBufferedImage2.getWidth(); k++) {
        for (int m = 0; m < paramBufferedImage2.getHeight(); m++) {
          if ((k < i) && (i3 + m < j)) {
            if (!paramBoolean) {
              localBufferedImage.setRGB(k, i3 + m, paramBufferedImage2.getRGB(k, m));
            } else if (paramBufferedImage2.getRGB(k, m) != 0) {
              localBufferedImage.setRGB(k, i3 + m, paramBufferedImage2.getRGB(k, m));
            }
          }
        }
      }
    }
    if (paramInt == 3)
    {
      int i2 = localBufferedImage.getWidth() - paramBufferedImage2.getWidth();
      int i3 = localBufferedImage.getHeight() - paramBufferedImage2.getHeight();
      for (int k = 0; k < paramBufferedImage2.getWidth(); k++) {
        for (int m = 0; m < paramBufferedImage2.getHeight(); m++) {
          if ((i2 + k < i) && (i3 + m < j)) {
            if (!paramBoolean) {
              localBufferedImage.setRGB(i2 + k, i3 + m, paramBufferedImage2.getRGB(k, m));
            } else if (paramBufferedImage2.getRGB(k, m) != 0) {
              localBufferedImage.setRGB(i2 + k, i3 + m, paramBufferedImage2.getRGB(k, m));
            }
          }
        }
      }
    }
    return localBufferedImage;
  }
  
  /**
   * Modifies and returns the first image. paramBoolean1 removes black from the overlay and
   * paramBoolean2 removes 0x00FFFFFF.
   */
  public BufferedImage compositeWithAlpha(BufferedImage paramBufferedImage1, BufferedImage paramBufferedImage2, boolean paramBoolean1, boolean paramBoolean2, float paramFloat)
  {
    if (paramBoolean1) {
      paramBufferedImage2 = ColorTools.removeColors(paramBufferedImage2, new int[] { 0 });
    }
    if (paramBoolean2) {
      paramBufferedImage2 = ColorTools.removeColors(paramBufferedImage2, new int[] { 16777215 });
    }
    Graphics2D localGraphics2D = paramBufferedImage1.createGraphics();
    // Draws the base onto itself, which leaves it unchanged.
    localGraphics2D.drawImage(paramBufferedImage1, 0, 0, null);
    
    localGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    localGraphics2D.setComposite(AlphaComposite.getInstance(3, paramFloat));
    localGraphics2D.drawImage(paramBufferedImage2, 0, 0, null);
    localGraphics2D.dispose();
    
    return paramBufferedImage1;
  }
  
  /**
   * Returns a BufferedImage when paramBoolean11 is false and an SVGDocument when it is true, so
   * callers must cast to match the flag. The third and fourth images are copied first and are
   * never modified.
   */
  public Object renderComposite(BufferedImage paramBufferedImage1, BufferedImage paramBufferedImage2, BufferedImage paramBufferedImage3, BufferedImage paramBufferedImage4, boolean paramBoolean1, boolean paramBoolean2, float paramFloat, int paramInt1, boolean paramBoolean3, boolean paramBoolean4, ArrayList paramArrayList1, ArrayList paramArrayList2, boolean paramBoolean5, boolean paramBoolean6, boolean paramBoolean7, int[] paramArrayOfInt, boolean paramBoolean8, int paramInt2, boolean paramBoolean9, boolean paramBoolean10, boolean paramBoolean11, int paramInt3, boolean paramBoolean12, int paramInt4)
  {
    // Dilation or erosion is skipped when dots are drawn, and in SVG output when shape mode 1
    // (outline) is used. In SVG fill mode (0) only dilation is skipped; a negative count still
    // erodes.
    if ((paramBoolean8) || ((paramInt4 == 1) && (paramBoolean11))) {
      paramInt1 = 0;
    }
    if ((paramInt4 == 0) && (paramBoolean11) && (paramInt1 > 0)) {
      paramInt1 = 0;
    }
    DOMImplementation localDOMImplementation = SVGDOMImplementation.getDOMImplementation();
    String str = "http://www.w3.org/2000/svg";
    SVGDocument localSVGDocument = (SVGDocument)localDOMImplementation.createDocument(str, "svg", null);
    SVGGraphics2D localSVGGraphics2D = new SVGGraphics2D(localSVGDocument);
    localSVGGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    BufferedImage localBufferedImage1 = CommonUtils.copyImg(paramBufferedImage3);
    BufferedImage localBufferedImage2 = CommonUtils.copyImg(paramBufferedImage4);
    int i = localBufferedImage1.getWidth();
    int j = localBufferedImage1.getHeight();
    int k = localBufferedImage2.getWidth();
    int i1 = localBufferedImage2.getHeight();
    // Both pixel loops below run over the base image size and skip pixels outside the overlay. An
    // exception while reading the marker image leaves the overlay as far as it was cleared.
    if (paramBoolean3)
    {
      try
      {
        // pure red pixels of the marker image clear the overlay
        if (paramBufferedImage2 != null) {
          for (int m = 0; m < i; m++) {
            for (int n = 0; n < j; n++) {
              if ((paramBufferedImage2.getRGB(m, n) == 16711680) && (m < k) && (n < i1)) {
                localBufferedImage2.setRGB(m, n, 0);
              }
            }
          }
        }
      }
      catch (Exception localException) {}
    }
    if ((paramBoolean10) && (paramBufferedImage1 != null))
    {
      BufferedImage localBufferedImage3 = new DivisionTrackWriter().createMask(paramBufferedImage1);
      for (int m = 0; m < i; m++) {
        for (int n = 0; n < j; n++) {
          if ((m < k) && (n < i1))
          {
            int i2 = localBufferedImage3.getRGB(m, n);
            if ((i2 == 16777215) || (i2 == 0)) {
              localBufferedImage2.setRGB(m, n, 0);
            }
          }
        }
      }
    }
    // Negation happens before quantizing and recolouring, so the colour lists must name colours as
    // they are after negation.
    if (paramBoolean5) {
      localBufferedImage2 = ImageColors.negative(localBufferedImage2);
    }
    if (paramBoolean6) {
      localBufferedImage1 = ImageColors.negative(localBufferedImage1);
    }
    if (paramBoolean7)
    {
      ColorQuantizer localColorQuantizer = new ColorQuantizer();
      localBufferedImage2 = localColorQuantizer.quantize(localBufferedImage2, paramArrayOfInt);
    }
    // paramArrayList1 and paramArrayList2 are parallel lists: a colour found at index n in the
    // first becomes the colour at index n in the second. Both must be non-null when this flag is
    // set. This loop indexes the overlay by base size with no bounds check, so the overlay must be
    // at least as large as the base.
    if (paramBoolean4)
    {
      int m = -1;
      for (int n = 0; n < i; n++) {
        for (int i2 = 0; i2 < j; i2++)
        {
          m = localBufferedImage2.getRGB(n, i2);
          if ((m != 0) && (m != 16777215))
          {
            // The int is boxed to Integer, so the list must hold Integer values for indexOf to
            // match.
            int i3 = paramArrayList1.indexOf(m);
            if (i3 != -1) {
              localBufferedImage2.setRGB(n, i2, ((Integer)paramArrayList2.get(i3)).intValue());
            }
          }
        }
      }
    }
    // A positive count dilates that many times and a negative count erodes that many times, e.g.
    // -2 erodes twice. Zero leaves the overlay unchanged.
    int n;
    if (paramInt1 > 0) {
      for (n = 0; n < paramInt1; n++)
      {
        MorphologyTools localMorphologyTools2 = new MorphologyTools();
        localBufferedImage2 = localMorphologyTools2.dilate(localBufferedImage2);
      }
    } else if (paramInt1 < 0) {
      for (n = 0; n < -paramInt1; n++)
      {
        MorphologyTools localMorphologyTools1 = new MorphologyTools();
        localBufferedImage2 = localMorphologyTools1.erode(localBufferedImage2);
      }
    }
    // In dot mode each coloured region is replaced by a single disc of diameter paramInt2 at its
    // centre.
    if (paramBoolean8)
    {
      // set until the SVG background has been drawn before the first dot
      n = 1;
      // The flood fill clears the regions it visits in this copy, so each region is found only
      // once. The original overlay stays untouched, and that is where the disc is painted.
      BufferedImage localBufferedImage4 = CommonUtils.copyImg(localBufferedImage2);
      
      ColorPainter localColorPainter = new ColorPainter();
      int i3 = 0;
      int i4 = 0;
      Point localPoint = null;
      Graphics2D localGraphics2D1 = localBufferedImage2.createGraphics();
      localGraphics2D1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      for (int i2 = 0; i2 < i; i2++) {
        for (i3 = 0; i3 < j; i3++) {
          if ((localBufferedImage4.getRGB(i2, i3) != 0) && (localBufferedImage4.getRGB(i2, i3) != 16777215))
          {
            i4 = localBufferedImage4.getRGB(i2, i3);
            if (paramBoolean9)
            {
              localColorPainter.floodFillEightConnected(localBufferedImage4, i2, i3, 0);
              localColorPainter.paintRegion(localBufferedImage2, 0);
            }
            else
            {
              localColorPainter.floodFillFourConnected(localBufferedImage4, i2, i3, 0);
              localColorPainter.paintRegion(localBufferedImage2, 0);
            }
            localPoint = localColorPainter.getCenter();
            if (localPoint != null) {
              if (!paramBoolean11)
              {
                localGraphics2D1.setColor(new Color(i4));
                // Integer halving places the disc's corner at centre minus diameter/2, e.g.
                // diameter 5 at (10,10) gives a box from 8 to 13.
                localGraphics2D1.fillOval(localPoint.x - paramInt2 / 2, localPoint.y - paramInt2 / 2, paramInt2, paramInt2);
              }
              else
              {
                // In SVG mode the background and alpha are set only when the first dot is drawn.
                // If no region is found, the SVG holds neither.
                if (n != 0)
                {
                  localSVGGraphics2D.drawImage(localBufferedImage1, 0, 0, null);
                  localSVGGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                  
                  localSVGGraphics2D.setComposite(AlphaComposite.getInstance(3, paramFloat));
                  n = 0;
                }
                localSVGGraphics2D.setColor(new Color(i4));
                localSVGGraphics2D.fillOval(localPoint.x - paramInt2 / 2, localPoint.y - paramInt2 / 2, paramInt2, paramInt2);
              }
            }
          }
        }
      }
      localGraphics2D1.dispose();
    }
    // getRGB returns ARGB, so this matches only pixels whose value is exactly 0x00FFFFFF. The rule
    // applies only to raster output.
    if ((paramBoolean2) && (!paramBoolean11)) {
      for (n = 0; n < i; n++) {
        for (int i2 = 0; i2 < j; i2++) {
          if ((n < k) && (i2 < i1) && 
            (localBufferedImage2.getRGB(n, i2) == 16777215)) {
            localBufferedImage2.setRGB(n, i2, 0);
          }
        }
      }
    }
    // Value 0 is fully transparent black.
    if (paramBoolean1) {
      localBufferedImage2 = ColorTools.removeColors(localBufferedImage2, new int[] { 0 });
    }
    // Raster output draws onto the copied base with source-over alpha paramFloat (rule 3 is
    // SRC_OVER).
    if (!paramBoolean11)
    {
      Graphics2D localGraphics2D2 = localBufferedImage1.createGraphics();
      localGraphics2D2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      localGraphics2D2.setComposite(AlphaComposite.getInstance(3, paramFloat));
      localGraphics2D2.drawImage(localBufferedImage2, 0, 0, null);
      localGraphics2D2.dispose();
      return localBufferedImage1;
    }
    // Without dots, the background is drawn here. With dots, it was already drawn in the dot loop.
    if (!paramBoolean8)
    {
      localSVGGraphics2D.drawImage(localBufferedImage1, 0, 0, null);
      localSVGGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      localSVGGraphics2D.setComposite(AlphaComposite.getInstance(3, paramFloat));
    }
    if (!paramBoolean8) {
      drawShapes(localSVGGraphics2D, localBufferedImage2, paramInt4);
    }
    // Moves everything drawn so far into the document's root element before the size is set.
    localSVGGraphics2D.getRoot(localSVGDocument.getDocumentElement());
    localSVGGraphics2D.dispose();
    FileSaver.setSize(localSVGDocument, i, j);
    return localSVGDocument;
  }
  
  public void drawShapes(SVGGraphics2D paramSVGGraphics2D, BufferedImage paramBufferedImage, int paramInt)
  {
    BufferedImage localBufferedImage = CommonUtils.copyImg(paramBufferedImage);
    
    paramSVGGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    ArrayList localArrayList;
    // Only 0 (fill) and 1 (outline) draw anything. Any other value leaves the SVG with just the
    // background.
    switch (paramInt)
    {
    case 0: 
      localArrayList = new MyShapeTools().findFilledShapes(localBufferedImage, null);
      new MyShapeTools().fillShapes(localArrayList, paramSVGGraphics2D);
      break;
    case 1: 
      localArrayList = new MyShapeTools().findOutlineShapes(localBufferedImage, null);
      new MyShapeTools().drawOutlines(localArrayList, paramSVGGraphics2D);
    }
  }
  
  /**
   * Draws every image at alpha 1/n onto an opaque RGB canvas (type 1) sized to the first image.
   * Under source-over, two images give 0.25 of the first plus 0.5 of the second over black, so
   * later images weigh more. A null or empty list returns null.
   */
  public BufferedImage averageImages(ArrayList paramArrayList, int... paramVarArgs)
  {
    if ((paramArrayList != null) && (!paramArrayList.isEmpty()))
    {
      float f = 1.0F / paramArrayList.size();
      BufferedImage localBufferedImage1 = (BufferedImage)paramArrayList.get(0);
      BufferedImage localBufferedImage2 = new BufferedImage(localBufferedImage1.getWidth(), localBufferedImage1.getHeight(), 1);
      Graphics2D localGraphics2D = localBufferedImage2.createGraphics();
      Iterator localIterator = paramArrayList.iterator();
      while (localIterator.hasNext())
      {
        BufferedImage localBufferedImage3 = (BufferedImage)localIterator.next();
        localBufferedImage3 = ColorTools.removeColors(localBufferedImage3, paramVarArgs);
        localGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        localGraphics2D.setComposite(AlphaComposite.getInstance(3, f));
        localGraphics2D.drawImage(localBufferedImage3, 0, 0, null);
      }
      localGraphics2D.dispose();
      return localBufferedImage2;
    }
    return null;
  }
  
  /**
   * Same blend as the list version, without removing any colours.
   */
  public BufferedImage averageImages(BufferedImage... paramVarArgs)
  {
    if ((paramVarArgs == null) || (paramVarArgs.length == 0)) {
      return null;
    }
    float f = 1.0F / paramVarArgs.length;
    BufferedImage localBufferedImage1 = paramVarArgs[0];
    BufferedImage localBufferedImage2 = new BufferedImage(localBufferedImage1.getWidth(), localBufferedImage1.getHeight(), 1);
    Graphics2D localGraphics2D = localBufferedImage2.createGraphics();
    for (BufferedImage localBufferedImage3 : paramVarArgs)
    {
      localGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      localGraphics2D.setComposite(AlphaComposite.getInstance(3, f));
      localGraphics2D.drawImage(localBufferedImage3, 0, 0, null);
    }
    localGraphics2D.dispose();
    
    return localBufferedImage2;
  }
  
  public BufferedImage composeFromFiles(String paramString1, String paramString2, String paramString3, float paramFloat, int paramInt)
  {
    return overlayWithAlpha(new ImageLoader().loadImage(paramString1, paramString2), new ImageLoader().loadImage(paramString1, paramString3), paramFloat, paramInt);
  }
  
  public BufferedImage overlayWithAlpha(BufferedImage paramBufferedImage1, BufferedImage paramBufferedImage2, float paramFloat, int paramInt)
  {
    return (BufferedImage)renderComposite(null, null, paramBufferedImage1, paramBufferedImage2, true, true, paramFloat, 0, false, false, null, null, false, false, false, null, false, 0, false, false, false, 0, false, paramInt);
  }
  
  /**
   * Modifies and returns the first image, with the second drawn fully opaque.
   */
  public BufferedImage drawImageOnto(BufferedImage paramBufferedImage1, BufferedImage paramBufferedImage2)
  {
    Graphics2D localGraphics2D = paramBufferedImage1.createGraphics();
    localGraphics2D.setComposite(AlphaComposite.getInstance(3, 1.0F));
    localGraphics2D.drawImage(paramBufferedImage2, 0, 0, null);
    localGraphics2D.dispose();
    
    return paramBufferedImage1;
  }
  
  /**
   * Queues one task per input and runs them in groups sized by the processor count. A cancel
   * request stops queuing before the next item. finalize runs whatever is left queued.
   */
  public void processBatch(ArrayList paramArrayList1, String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2, float paramFloat, int paramInt1, boolean paramBoolean3, boolean paramBoolean4, ArrayList paramArrayList2, ArrayList paramArrayList3, boolean paramBoolean5, boolean paramBoolean6, boolean paramBoolean7, int[] paramArrayOfInt, boolean paramBoolean8, int paramInt2, boolean paramBoolean9, boolean paramBoolean10, boolean paramBoolean11, int paramInt3, boolean paramBoolean12, String paramString3, int paramInt4, int paramInt5)
  {
    int i = 0;
    Callable[] arrayOfCallable = new Callable[CommonUtils.nb_of_processors_to_use];
    for (i = 0; i < paramArrayList1.size(); i++)
    {
      // Progress is reported before each item, so it runs from 0 up to just under 100, e.g. 3
      // items give 0, 33, 66.
      fireProgress(i * 100 / paramArrayList1.size());
      if (cancel) {
        return;
      }
      arrayOfCallable = addCallableAndExecuteIfFull(arrayOfCallable, 
        new SvgImageComposer(new Object[] { paramArrayList1.get(i), paramString1, paramString2, Boolean.valueOf(paramBoolean1), Boolean.valueOf(paramBoolean2), Float.valueOf(paramFloat), Integer.valueOf(paramInt1), Boolean.valueOf(paramBoolean3), Boolean.valueOf(paramBoolean4), paramArrayList2, paramArrayList3, Boolean.valueOf(paramBoolean5), Boolean.valueOf(paramBoolean6), Boolean.valueOf(paramBoolean7), paramArrayOfInt, Boolean.valueOf(paramBoolean8), Integer.valueOf(paramInt2), Boolean.valueOf(paramBoolean9), Boolean.valueOf(paramBoolean10), Boolean.valueOf(paramBoolean11), Integer.valueOf(paramInt3), Boolean.valueOf(paramBoolean12), paramString3, Integer.valueOf(paramInt4), Integer.valueOf(paramInt5) }));
    }
    finalize(arrayOfCallable);
  }
  
  /**
   * Loads the base, overlay and marker images from the folder named after the input, then saves
   * the result there as SVG or raster according to paramBoolean11, which must match the type
   * renderComposite returns.
   */
  private void renderAndSave(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, boolean paramBoolean2, float paramFloat, int paramInt1, boolean paramBoolean3, boolean paramBoolean4, ArrayList paramArrayList1, ArrayList paramArrayList2, boolean paramBoolean5, boolean paramBoolean6, boolean paramBoolean7, int[] paramArrayOfInt, boolean paramBoolean8, int paramInt2, boolean paramBoolean9, boolean paramBoolean10, boolean paramBoolean11, int paramInt3, boolean paramBoolean12, String paramString4, int paramInt4, int paramInt5)
  {
    String str = CommonUtils.getName(paramString1);
    if (paramBoolean11) {
      FileSaver.saveAsSVG((SVGDocument)renderComposite(new ImageLoader().load(str + "/" + CommonUtils.indexToFileName(paramInt4)), CellImageTask.renderBorderImage(str, true, false), new ImageLoader().loadImage(paramString1, str + "/" + paramString2), new ImageLoader().loadImage(paramString1, str + "/" + paramString3), paramBoolean1, paramBoolean2, paramFloat, paramInt1, paramBoolean3, paramBoolean4, paramArrayList1, paramArrayList2, paramBoolean5, paramBoolean6, paramBoolean7, paramArrayOfInt, paramBoolean8, paramInt2, paramBoolean9, paramBoolean10, paramBoolean11, paramInt3, paramBoolean12, paramInt5), str + "/" + paramString4);
    } else {
      FileSaver.save((BufferedImage)renderComposite(new ImageLoader().load(str + "/" + CommonUtils.indexToFileName(paramInt4)), CellImageTask.renderBorderImage(str, true, false), new ImageLoader().loadImage(paramString1, str + "/" + paramString2), new ImageLoader().loadImage(paramString1, str + "/" + paramString3), paramBoolean1, paramBoolean2, paramFloat, paramInt1, paramBoolean3, paramBoolean4, paramArrayList1, paramArrayList2, paramBoolean5, paramBoolean6, paramBoolean7, paramArrayOfInt, paramBoolean8, paramInt2, paramBoolean9, paramBoolean10, paramBoolean11, paramInt3, paramBoolean12, paramInt5), str + "/" + paramString4);
    }
  }
}
