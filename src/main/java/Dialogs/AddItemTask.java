/*
 * Runnable that appends an item that is already built, such as a label, unchanged to a
 * FileDropList's model.
 */
package Dialogs;

class AddItemTask implements Runnable {

    final Object item;
    final FileDropList owner;

    AddItemTask(FileDropList owner, Object item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.listModel.addElement(item);
    }
}
