/*
 * Drop handler whose doSomethingWithTheFile passes each path to acceptdata on the static
 * TissueAnalyzer.imgList. After the inherited drop handling, drop calls addAllToList on that same
 * list.
 */
package GUIs;

import Commons.DropTargetHandler;

import java.awt.dnd.DropTargetDropEvent;

class ImageDropHandler extends DropTargetHandler
{
   TissueAnalyzer analyzer;

   ImageDropHandler(TissueAnalyzer analyzer)
   {
      super();
      this.analyzer = analyzer;
   }
   
   public void doSomethingWithTheFile(String filepath) {
       TissueAnalyzer.imgList.acceptdata(filepath);
   }

   @Override
   public void drop(DropTargetDropEvent e)
   {
      super.drop(e);
      TissueAnalyzer.imgList.addAllToList();
   }
}
