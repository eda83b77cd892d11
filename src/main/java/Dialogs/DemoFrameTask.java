package Dialogs;

import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * Demo task that fills a new list with five identical entries, adds it to the frame, and packs the
 * frame on the event thread.
 */
final class DemoFrameTask implements Runnable {

    final JFrame frame;

    DemoFrameTask(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        ArrayList l = new ArrayList();
        l.add("toto.png");
        l.add("toto.png");
        l.add("toto.png");
        l.add("toto.png");
        l.add("toto.png");

        FileDropList test = new FileDropList();
        test.loadList(l);
        frame.add(test).setVisible(true);
        frame.pack();
    }
}
