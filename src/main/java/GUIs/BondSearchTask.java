/*
 * Runnable that searches every frame of the shared image list for the first pixel of
 * analyzer.colourToFind, passing 1 as the finder's last argument where CellSearchTask passes 0.
 * Progress goes through a ProgressMonitor kept in analyzer.pr, which the finder updates. The
 * result text is shown, the Viewer tab is selected and, when the text names a frame, the list
 * jumps to it.
 */
package GUIs;

import javax.swing.ProgressMonitor;

import Commons.CommonUtils;
import obfuscated.ColorFrameFinder;

class BondSearchTask implements Runnable {

final   TissueAnalyzer parent;
final     TissueAnalyzer analyzer;
BondSearchTask (final TissueAnalyzer analyzer,  final TissueAnalyzer parent) {
  this.analyzer=analyzer;
  this.parent=parent;
}
public void run(){
        final ColorFrameFinder finder = new ColorFrameFinder();
        // The monitor lives in the shared analyzer.pr field, which the end of run closes and sets
        // back to null.
        analyzer.pr=new ProgressMonitor(parent,"Please wait...","searching for a bond", 0, 100);
        finder.addAvancementListener(analyzer.pr);

        final String result=  finder.findFirstPixel(TissueAnalyzer.imgList.getFullList(),analyzer.colourToFind, 1);
        CommonUtils.Warning(result);
        analyzer.tabbed_pane.setSelectedIndex(analyzer.tabbed_pane.indexOfTab("Viewer"));

        //jump to the relavent frame in the image list
        if (result.contains("rame")){
            final String frameText = CommonUtils.strCutRightFisrt ( CommonUtils.strCutLeftLast(result, "Coord"), "#:").trim();
            // The value is one-based, e.g. a parsed 3 selects list index 2.
            final int frame = CommonUtils.String2Int(frameText);
            TissueAnalyzer.imgList.setSelectedIndex(frame - 1); // frames are reported one-based
        }
        // Only a monitor still held in the shared field is closed; null afterwards means no search
        // progress is shown.
        if (analyzer.pr!=null){
             analyzer.pr.close();
             analyzer.pr=null;
        }
 }
}
