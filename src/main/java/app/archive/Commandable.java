package app.archive;

import javax.microedition.lcdui.CommandListener;

/**
 * canAdvance decides whether Host runs this on its own thread.
 */
public interface Commandable extends Runnable {
    boolean canAdvance();

    void setListener(CommandListener listener);
}
