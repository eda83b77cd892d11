/*
 * Image pane that reports the pixel under the cursor and lets clicks fill two color buttons. Each
 * mouse move writes the pixel's coordinates, zero-padded RGB channels and 24-bit value into the
 * shared TissueAnalyzer's pixel_infos_label. Each click reads the clicked pixel of buf_img and,
 * once configure has supplied the two PaintedButton objects, sets the first or the second button's
 * color in turn, with pickCount tracking whose turn it is.
 */
package GUIs;

import Commons.PaintedButton;

import Dialogs.ImagePane;

import java.awt.event.MouseEvent;

class ColorPickerPane extends ImagePane
{
   TissueAnalyzer analyzer;

   ColorPickerPane(TissueAnalyzer analyzer)
   {
      this.analyzer = analyzer;
   }
   
   double zoomScale = 1.5;
   private PaintedButton firstColorButton;
   private PaintedButton secondColorButton;
   /**
    * Number of accepted picks: when even, the next accepted click sets the first button, and when
    * odd, the second. Rejected clicks leave it unchanged, so the same button stays next.
    */
   int pickCount = 0;

   /**
    * Expects at least two elements, both PaintedButton, in that order; fewer elements or other
    * types make the index or cast throw. Until this runs, clicks are ignored.
    */
   @Override
   public void configure(Object... configElements)
   {
      firstColorButton = (PaintedButton)configElements[0];
      secondColorButton = (PaintedButton)configElements[1];
   }

   /**
    * Rounds the cursor position to the nearest pixel with Math.rint and swallows any exception,
    * such as one from a position outside the image, so it does not escape mouseMoved.
    */
   private void refreshPixelInfo()
   {
      try
      {
         if (is_the_mouse_in)
         {
            showPixelInfo((int)Math.rint(current_mouse_pos_x), (int)Math.rint(current_mouse_pos_y));
         }
      }
      catch (Exception e) {}
   }

   @Override
   public void mouseMoved(MouseEvent e)
   {
      super.mouseMoved(e);
      refreshPixelInfo();
   }

   // Clicks alternately pick the first and the second color; a color equal to the other button's is skipped.
   @Override
   public void mouseClicked(MouseEvent e)
   {
      super.mouseClicked(e);
      if (firstColorButton == null || secondColorButton == null) return;
      try
      {
         int rgb = buf_img.getRGB(clickedX, clickedY);
         // Pixels whose value is exactly 0 or 0xFFFFFF are skipped and do not advance pickCount.
         if (rgb == 0 || rgb == 0xFFFFFF)
         {
            ; // ignore
         }
         else if (pickCount % 2 == 0)
         {
            // The very first pick is taken without comparison. Later picks for the first button
            // must differ from the second button's color: if the second holds X, clicking an X
            // pixel does nothing.
            if (pickCount == 0)
            {
               firstColorButton.setColor(rgb);
               pickCount++;
            }
            else if (rgb != secondColorButton.getColor())
            {
               firstColorButton.setColor(rgb);
               pickCount++;
            }
         }
         else if (rgb != firstColorButton.getColor())
         {
            // A second-button pick is accepted only when it differs from the first button's color.
            secondColorButton.setColor(buf_img.getRGB(clickedX, clickedY));
            pickCount++;
         }
      }
      catch (Exception x)
      {
         // Failures, such as a click outside the image bounds, are printed and leave pickCount
         // unchanged.
         x.printStackTrace();
      }
   }

   // Shows the position and the RGB components of the given pixel in the analyzer's label.
   public void showPixelInfo(int x, int y)
   {
      // Does nothing when either the label or the image is missing.
      if(analyzer.pixel_infos_label != null && buf_img != null)
      {
          int rgb = buf_img.getRGB(x, y);
          // Channels come from the low 24 bits and alpha is dropped: for example, 0xFF102030 gives
          // R=16, G=32, B=48 and Val=1056816.
          int r = ((rgb >> 16) & 0xFF);
          int g = ((rgb >> 8) & 0xFF);
          int b = (rgb & 0xFF);
          int val = (rgb & 0xFFFFFF);

          // Each channel is left-padded to three digits: 7 becomes "007", 45 becomes "045", and
          // 200 stays "200".
          String red;
          if(r < 10)
              red = "00"+r;
          else if (r < 100)
              red = "0"+r;
          else
              red = ""+r;

          String green;
          if(g < 10)
              green = "00"+g;
          else if (g < 100)
              green = "0"+g;
          else
              green = ""+g;

          String blue;
          if(b < 10)
              blue = "00"+b;
          else if (b < 100)
              blue = "0"+b;
          else
              blue = ""+b;

          String value;
          value = "" + val;

          // The html and font tags give each channel its own text color wherever the label renders
          // HTML.
          analyzer.pixel_infos_label.setText("<html> X: "+x+" Y: "+y+" <font color=\"red\"> R="+red+"</font>"+
                  "<font color=\"green\"> G="+green+"</font>" +
                  "<font color=\"blue\"> B="+blue+"</font>" +
                  "<font color=\"black\">  Val: " + value + "</font></html>");
      }
  }
}
