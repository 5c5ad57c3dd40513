/*
 * Holds the running MIDlet and one shared splash canvas in static fields. Each startApp call hands
 * control to that canvas's menu path, and shutDown ends the application through the stored
 * instance before clearing it.
 */
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet {
    static AppMidlet instance;
    static SplashCanvas splashCanvas;

    public AppMidlet() {
        instance = this;
        splashCanvas = new SplashCanvas();
    }

    public void destroyApp(final boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
        notifyPaused();
    }

    public static void shutDown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        AppMidlet.splashCanvas.startMenu();
    }
}
