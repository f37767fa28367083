/*
 * Runs an FpsCanvas inside a Host tied to this MIDlet's display. The host's screen canvas is
 * installed into BaseScreen before the canvas is created. Pausing or destroying the MIDlet stops
 * the canvas before the platform is notified.
 */
import app.archive.BaseScreen;
import app.archive.FpsCanvas;
import app.archive.Host;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Test extends MIDlet
{
    private Host manager;

    private FpsCanvas mainScreen;

    public Test() {
        manager = new Host(Display.getDisplay(this));

        BaseScreen.install(manager.getScreenCanvas());

        mainScreen = new FpsCanvas();
    }

    public void startApp() {
        manager.show(mainScreen);
        mainScreen.start();
    }

    public void pauseApp() {
        mainScreen.stop();
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        mainScreen.stop();
        notifyDestroyed();
    }
}
