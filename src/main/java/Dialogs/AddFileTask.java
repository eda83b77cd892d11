/*
 * Runnable that turns a file's path into a label through FileDropList.createLabel and appends it
 * to that list's model.
 */
package Dialogs;

import java.io.File;

class AddFileTask implements Runnable {

    final File file;
    final FileDropList owner;

    AddFileTask(FileDropList owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void run() {
        owner.listModel.addElement(owner.createLabel(file.toString()));
    }
};
