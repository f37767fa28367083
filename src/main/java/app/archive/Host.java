/*
 * Switches what the Display shows: BaseScreen controllers are drawn inside one shared
 * DisplayCanvas, anything else is set directly as the Displayable. A ValueHolder is unwrapped
 * first; any other controller shown while ErrorLog is current becomes its return target instead.
 * startAutoAdvance shows a task and, when the task asks for it, runs it on its own thread and
 * shows the next screen on its first command.
 */
package app.archive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class Host implements CommandListener {
    private DisplayCanvas screenCanvas;
    private Display display;
    private Object pending;
    /**
     * True while screenCanvas is the current Displayable, so BaseScreen changes skip
     * display.setCurrent.
     */
    private boolean canvasCurrent;

    public Host(Display display) {
        this.display = display;
        screenCanvas = new DisplayCanvas();
        canvasCurrent = false;
    }

    public final void commandAction(Command c, Displayable d) {
        // pending is cleared after showing, so later commands from the task do nothing.
        if (pending != null) {
            show(pending);
            pending = null;
        }
    }

    public final DisplayCanvas getScreenCanvas() {
        return screenCanvas;
    }

    public final void show(Object controller) {
        if (controller instanceof ValueHolder) {
            controller = ((ValueHolder) controller).value;
        }
        else if (currentScreen() instanceof ErrorLog) {
            ErrorLog.getInstance().setReturnTarget(controller);
            return;
        }
        if (controller instanceof BaseScreen) {
            screenCanvas.setScreen((BaseScreen) controller);
            if (!canvasCurrent) {
                display.setCurrent(screenCanvas);
                canvasCurrent = true;
            }
        } else {
            display.setCurrent((Displayable) controller);
            canvasCurrent = false;
        }
    }

    public final void startAutoAdvance(Commandable task, Object next) {
        show(task);
        if (task.needsAutoDismiss()) {
            // pending and the listener are set before the thread starts, so a command from the
            // task finds the next screen.
            pending = next;
            task.setCommandListener(this);
            new Thread(task, "DisplayManager/AutoAdvance").start();
        }
    }

    public final Object currentScreen() {
        return canvasCurrent ? screenCanvas.getScreen() : display.getCurrent();
    }
}
