import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and runs its loop on a thread of its own.
 */
public final class Midlet extends MIDlet {
    public static Midlet instance;
    private boolean started = false;

    /** On a resume the canvas is already current, so it is only shown again. */
    protected void startApp() {
        instance = this;
        Input input = Input.getInstance();
        // The host calls startApp again after pauseApp. A second call must not start a second loop
        // thread or set the display again.
        if (started) {
            input.showNotify();
            return;
        }
        started = true;
        Display.getDisplay(this).setCurrent(input);
        // The loop runs on its own thread so startApp can return to the host.
        new Thread(input).start();
    }

    /** The host's pause hides the canvas: the pause screen, and the music stops. */
    protected void pauseApp() {
        Input.getInstance().hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
