package GUIs;

/**
 * Runnable for invokeLater, so the frame is built on the event thread.
 */
final class WhatsNewLauncher implements Runnable
{
    @Override
    public void run() {
        new WhatsNewFrame().setVisible(true);
    }
}
