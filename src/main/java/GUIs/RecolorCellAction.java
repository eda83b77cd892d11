package GUIs;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;

import Commons.CommonUtils;
import Commons.ImageLoader;
import Commons.ImageSaver;
import obfuscated.ColorPainter;

class RecolorCellAction extends AbstractAction
{
  final TissueAnalyzer analyzer;

  RecolorCellAction(TissueAnalyzer analyzer, String name)
  {
    super(name);
    this.analyzer=analyzer;
  }

  /**
   * Paints the picked color at the last click into tracked_cells_resized.tif of the current image,
   * overwrites that file, then refreshes the GUI.
   */
  public void actionPerformed(ActionEvent ae)
  {
    ArrayList fb=CommonUtils.createArrayListWithForbiddenColors();
    int t_c=analyzer.color_picker_color.getRGB();
    // Forbidden colors are rejected before any image is loaded or written.
    if(!fb.contains(t_c))
    {
      if(analyzer.IP.getClickCoords()!=null)
      {

        Point p_clickcoords=analyzer.IP.getClickCoords();
        ColorPainter nfp=new ColorPainter();
        int temp_fi=analyzer.imgList.getFullIndex();


      String temp_fn=CommonUtils.getName((String)analyzer.imgList.getFullList().get(temp_fi));
      ImageLoader il_temp=new ImageLoader();
        BufferedImage temp_image=il_temp.load(temp_fn+"/tracked_cells_resized.tif");
        nfp.paintAt(temp_image,(int)p_clickcoords.x,(int)p_clickcoords.y,t_c);
       
         // The image is saved to the same path it was read from, replacing the previous content.
         ImageSaver.save(temp_image,temp_fn+"/tracked_cells_resized.tif");

        analyzer.update_gui(null);
      }
      else
      {
        String message="Please click on a cell to recolor first";
        CommonUtils.Warning(message);
      }
    }
    else
    {
      String message="you have chosen a forbidden color"+"\n"+"Please choose another one";
      CommonUtils.Warning(message);
    }
  }
}
