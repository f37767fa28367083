package app.archive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Switches between the shared BaseScreen canvas and plain Displayables. An ErrorLog on screen is
 * never replaced except through a ValueHolder.
 */
public final class Host implements CommandListener {
    private DisplayCanvas screenStack;
    private Display display;
    private Object pending;
    /**
     * True while screenStack is the current Displayable, so BaseScreen changes skip
     * display.setCurrent.
     */
    private boolean stacked;

    public Host(Display display) {
        this.display = display;
        screenStack = new DisplayCanvas();
        stacked = false;
    }

    /**
     * Any command from any Displayable triggers the queued screen once; without one, commands do
     * nothing here.
     */
    public final void commandAction(Command c, Displayable d) {
        if (pending != null) {
            show(pending);
            pending = null;
        }
    }

    public final DisplayCanvas getScreenStack() {
        return screenStack;
    }

    public final void show(Object controller) {
        // A ValueHolder is unwrapped and skips the ErrorLog check; this is how ErrorLog returns to
        // its saved screen.
        if (controller instanceof ValueHolder) {
            controller = ((ValueHolder) controller).value;
        }
        else if (currentScreen() instanceof ErrorLog) {
            // While the log shows, the request only updates where "Return" goes.
            ErrorLog.getInstance().setReturnTarget(controller);
            return;
        }
        if (controller instanceof BaseScreen) {
            screenStack.setScreen((BaseScreen) controller);
            if (!stacked) {
                display.setCurrent(screenStack);
                stacked = true;
            }
        } else {
            display.setCurrent((Displayable) controller);
            // Set false so the next BaseScreen puts the canvas back with setCurrent.
            stacked = false;
        }
    }

    public final void startAutoAdvance(Commandable task, Object next) {
        show(task);
        if (task.needsAutoDismiss()) {
            // Set before the thread starts, so a command from the task already finds the next
            // screen.
            pending = next;
            task.setCommandListener(this);
            new Thread(task, "DisplayManager/AutoAdvance").start();
        }
    }

    public final Object currentScreen() {
        return stacked ? screenStack.getScreen() : display.getCurrent();
    }
}
