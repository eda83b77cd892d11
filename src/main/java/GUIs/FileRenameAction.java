/*
 * Swing action that renames the file selected in the shared image list on disk and then relabels
 * its list entry. A rename dialog collects the new name; nothing changes on cancel, on a name the
 * dialog rejects, or when File.renameTo refuses. After a successful rename, the file
 * CommonClassesLight.getName gives for the old path is copied to the one it gives for the new
 * path, then deleted, unless that target already exists.
 */
package GUIs;

import Commons.CommonClassesLight;
import Commons.CommonUtils;
import Commons.FileCopier;
import Commons.IconLabel;
import Dialogs.RenameDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class FileRenameAction extends AbstractAction {
    final   TissueAnalyzer analyzer;
    FileRenameAction(final TissueAnalyzer analyzer,String msg) {
      super( msg );
      this.analyzer=analyzer;
    }

    public void actionPerformed(final ActionEvent e) {
        // The selected path and its index are read together up front; the index is used at the end
        // to replace the same list entry.
        final String f =  TissueAnalyzer.imgList.getSelectedValue();
        final int index =TissueAnalyzer.imgList.getSelectedListIndex();

        // With no selection the list panel blinks to point the user at it and nothing else
        // happens.
        if (f == null) {
            TissueAnalyzer.blinkAnything(analyzer.listPanel);
            CommonClassesLight.Warning("Please select a file to rename in your list first");
            return;
        }

       final  RenameDialog dialog = new RenameDialog(f);
       final String title = "File renamer";
       // Any answer but OK, including closing the dialog, leaves the file untouched.
       final int result = JOptionPane.showOptionDialog(CommonUtils.getGUIComponent(), dialog, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
      if (result == JOptionPane.OK_OPTION) {
          // The dialog decides validity; an invalid name ends the action before anything on disk
          // changes.
          if (!dialog.isNewNameValid() ) {
             CommonUtils.Warning("A file already has such name, renaming failed.");
             return;
          }
          final  File src =  new File (f);
          final  File dest   = new File (dialog.getNewName());
          // File.renameTo reports refusal by returning false rather than throwing, so its result
          // has to be checked.
          final  boolean rename_success = src.renameTo(dest);
          // A rename refused on disk changes nothing, and the user is told so.
          if (!rename_success) {
             CommonUtils.Warning("Renaming "+f+" failed, please check that the file exists and is not in use.");
             return;
          }

          // move the companion file that goes with the renamed one
          final       File original_roi = new File (CommonClassesLight.getName(f));
          final       File new_roi     = new File (CommonClassesLight.getName(dest.getPath()));
          // An existing file at the new companion name is left alone; copying before deleting
          // means a failed copy never removes the original.
          if (!new_roi.exists() && rename_success){
              try {
                  FileCopier.copy(original_roi, new_roi);
                  FileCopier.delete(original_roi.toString());
              } catch (final IOException ex) {
                  // The companion stays at its old name; the list entry still follows the renamed file.
                  CommonUtils.Warning("Copy of "+original_roi.toString()+" to "+new_roi.toString()+" failed please check your files and proceed to the copy manually");
              }
          }
          // The entry is cast to IconLabel, so list model elements at this index must be of that
          // type; it is then put back at the same index and the list refreshed.
          final Object entry = TissueAnalyzer.imgList.listModel.elementAt(index);
          ((IconLabel) entry).setLabel(dest.getPath());
          // The list label follows the renamed file whether or not its companion was moved.
          TissueAnalyzer.imgList.listModel.set(index,entry);
          TissueAnalyzer.imgList.updateList();

      }
    }
  }
