import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and runs its loop on a thread of its own.
 */
public final class Midlet extends MIDlet {
    public static Midlet instance;
    private boolean started = false;

    protected void startApp() {
        instance = this;
        Input input = Input.getInstance();
        Display.getDisplay(this).setCurrent(input);
        if (!started) {
            started = true;
            new Thread(input).start();
        }
    }

    protected void pauseApp() {
        Dispatcher.stopAll();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
