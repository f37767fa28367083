package app.archive;

import app.ui.ProgressListener;

import javax.microedition.lcdui.Displayable;

/**
 * Progress tracker to use for a file or directory operation.
 */
public final class ProgressTracker {
    /**
     * The host screen, this is needed to set the progress callback.
     */
    private static Host current;

    /**
     * The displayable object to use as callback.
     */
    private static Object callback;

    /**
     * The saved callback of the current displayable, which will be set back later.
     */
    private static Object previous;

    /**
     * Use the default progress form until a callback is set.
     */
    static {
        // The callback is never null: a default progress form is installed when the class is first
        // loaded.
        setCallback(null);
    }

    /**
     * Sets the host screen.
     *
     * @param c The host object to set.
     */
    public static void setCurrentHost(Host c) {

        ProgressTracker.current = c;
    }

    /**
     * Sets the common callback, which will be used during progresses. If the object is not
     * displayable or not a progress listener, an exception is thrown.
     *
     * @param obj The callback object or null to use a default progress form.
     */
    public static void setCallback(Object obj) {
        if (obj != null) {
            // The callback must be displayable, either as an LCDUI Displayable or as a BaseScreen,
            // and must also implement ProgressListener.
            if (!(obj instanceof Displayable) && !(obj instanceof BaseScreen)) {
                throw new IllegalArgumentException("No displayable");
            }
            if (!(obj instanceof ProgressListener)) {
                throw new IllegalArgumentException("No progress callback");
            }

            ProgressTracker.callback = obj;
        } else {
            // Use the progress subform if no callback is specified
            ProgressTracker.callback = new ProgressForm();
        }
    }

    /**
     * Returns the current progress listener.
     *
     * @return The common displayable progress listener.
     */
    public static ProgressListener getCallback() {
        return (ProgressListener) callback;
    }

    /**
     * Activates the progress tracker. This saves the callback of the host and replaces it with
     * the common callback.
     */
    public static void activate() {
        // The host's own callback is saved only when it is not already the common one. This way
        // nested activate() calls cannot overwrite the saved value with the common callback.
        if (current != null && current.currentScreen() != callback) {
            previous = current.currentScreen();
            current.show(callback);
        }
    }

    /**
     * Restores the saved callback of the host if the common callback is still set.
     */
    public static void restore() {
        // The saved callback is put back only while the common callback is still set, so a host
        // whose callback has been replaced in the meantime keeps the new one.
        if (current != null && current.currentScreen() == callback) {
            current.show(previous);
        }
    }


}
