/*
 * Runnable that fills a FileDropList with five copies of one image path, adds the list to the
 * given frame and packs the frame. FileDropList.main queues it on the Swing event thread.
 */
package Dialogs;

import java.util.ArrayList;

import javax.swing.JFrame;

final class DemoFrameTask implements Runnable {

    final JFrame frame;

    DemoFrameTask(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        ArrayList paths = new ArrayList();
        paths.add("toto.png");
        paths.add("toto.png");
        paths.add("toto.png");
        paths.add("toto.png");
        paths.add("toto.png");

        FileDropList list = new FileDropList();
        list.loadList(paths);
        // Packing after the add sizes the frame to fit the new list.
        frame.add(list).setVisible(true);
        frame.pack();
    }
}
