/*
 * Recolors the clicked cell of the current frame with the color picker's color, working on that
 * frame's tracked_cells_resized.tif. It shows a warning for a forbidden color or a missing click
 * position. Otherwise it loads the image, paints at the click, saves it over the same file and
 * refreshes the GUI.
 */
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

  public void actionPerformed(ActionEvent ae)
  {
    ArrayList forbiddenColors=CommonUtils.createArrayListWithForbiddenColors();
    int color=analyzer.color_picker_color.getRGB();
    // The int color is boxed to an Integer for contains, which matches only if the forbidden list
    // holds Integer values.
    if(!forbiddenColors.contains(color))
    {
      if(analyzer.IP.getClickCoords()!=null)
      {

        Point click=analyzer.IP.getClickCoords();
        ColorPainter painter=new ColorPainter();
        int frame=analyzer.imgList.getFullIndex();


      String folder=CommonUtils.getName((String)analyzer.imgList.getFullList().get(frame));
      ImageLoader loader=new ImageLoader();
        BufferedImage trackedCells=loader.load(folder+"/tracked_cells_resized.tif");
        painter.paintAt(trackedCells,click.x,click.y,color);
       
         ImageSaver.save(trackedCells,folder+"/tracked_cells_resized.tif");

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
