package GUIs;

/**
 * Runnable for invokeLater, so the frame is built on the event thread.
 */
final class WhatsNewLauncher implements Runnable
{
    @Override
    public void run() {
        // The frame shows itself, once per marker and only with a changelog.
        new WhatsNewFrame();
    }
}
