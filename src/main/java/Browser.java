/*
 * MIDlet entry point that hands its lifecycle calls to a MidletInfo controller and acts as the
 * AppHost that controller is built with. It offers no ActionListener context, always supplies a
 * new DefaultFileProvider, and reports isRunning as true.
 */
import app.archive.ActionListener;
import app.archive.AppHost;
import app.fileio.ConnectionProvider;
import app.fileio.DefaultFileProvider;
import app.ui2.MidletInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Browser extends MIDlet implements AppHost
{
    /**
     * Built during field initialization, so the controller already holds this host when startApp
     * runs.
     */
    private MidletInfo controller = new MidletInfo(this);

    public void startApp() {
        controller.start();
    }

    public void pauseApp() {
        // A static call, so this instance's controller takes no part in pausing.
        MidletInfo.pauseApp();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        controller.exitApp(unconditional);
    }

    public final void shutdown() {
        // The host's shutdown is carried out as the controller's restart.
        controller.restart();
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public final ActionListener getContext() {
        return null;
    }

    public final ConnectionProvider getConnectionProvider() {
        return new DefaultFileProvider();
    }

    public final boolean isRunning() {
        return true;
    }
}
