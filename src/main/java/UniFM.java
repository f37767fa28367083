/*
 * MIDlet entry point that forwards lifecycle calls to a MidletInfo controller. As the AppHost, it
 * tries to build an accelerometer context and a MultiConnectionProvider. If the context cannot be
 * built, the host gets null. If the provider cannot be built, it falls back to a
 * DefaultFileProvider.
 */
import app.archive.ActionListener;
import app.archive.AppHost;
import app.fileio.ConnectionProvider;
import app.fileio.DefaultFileProvider;
import app.ui2.MidletInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import mcp.MultiConnectionProvider;

public class UniFM extends MIDlet implements AppHost
{
    private MidletInfo controller = new MidletInfo(this);

    public void startApp() {
        controller.start();
    }

    public void pauseApp() {
        MidletInfo.pauseApp();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        controller.exitApp(unconditional);
    }

    public final void shutdown() {
        controller.restart();
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public final ActionListener getContext()
    {
        ActionListener retval = null;

        try {
            retval = new AccelImpl();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return retval;
    }

    public final ConnectionProvider getConnectionProvider()
    {
        ConnectionProvider retval = null;

        try {
            retval = new MultiConnectionProvider();
        }
        catch (Throwable e) {
            e.printStackTrace();

            retval = new DefaultFileProvider();
        }

        return retval;
    }

    public final boolean isRunning() {
        // Unlike Browser, this host reports false.
        return false;
    }
}
