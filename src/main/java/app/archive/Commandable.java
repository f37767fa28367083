package app.archive;

import javax.microedition.lcdui.CommandListener;

/**
 * needsAutoDismiss decides whether Host runs this on its own thread.
 */
public interface Commandable extends Runnable {
    boolean needsAutoDismiss();

    void setCommandListener(CommandListener listener);
}
