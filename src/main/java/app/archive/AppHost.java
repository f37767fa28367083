/*
 * Abstracts the MIDlet host: lifecycle calls, display, app properties, connection provider and
 * running flag. ErrorLog calls destroyApp(false) on it for Return and Exit.
 */
package app.archive;

import app.fileio.ConnectionProvider;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public interface AppHost {
    void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    void shutdown();

    void notifyPaused();

    void notifyDestroyed();

    Display getDisplay();

    String getAppProperty(String key);

    ActionListener getContext();

    ConnectionProvider getConnectionProvider();

    boolean isRunning();
}
