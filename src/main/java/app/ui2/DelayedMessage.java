/*
 * Shows either a short success notice or an error text, and in both cases ends by calling
 * WaitCanvas.showMessage with the browser and its selected path. A null or empty message gives an
 * info alert that closes itself after 1.5 s through a background thread. Any other text gives an
 * error alert that waits for OK.
 */
package app.ui2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.ui.Localizer;

public final class DelayedMessage extends BaseAlert implements Runnable, CommandListener {
    private Thread messageThread;
    /**
     * True only for the success notice. It decides whether run() or commandAction makes the final
     * showMessage call, so that the call happens exactly once.
     */
    private boolean autoDismiss;

    public DelayedMessage(String message) {
        super("", "", null, null);
        if (message == null || message.length() == 0) {
            setAlertType(AlertType.INFO);
            setIcon(SkinLoader.getAlertIcon(AlertType.INFO));
            setTitle(Localizer.getString(this, 164));
            setMessage(Localizer.getString(this, 84));
            autoDismiss = true;
        } else {
            setAlertType(AlertType.ERROR);
            setIcon(SkinLoader.getAlertIcon(AlertType.ERROR));
            setTitle(Localizer.getString(this, 22));
            setMessage(message);
            autoDismiss = false;
        }
        addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
        setCommandListener(this);
        messageThread = new Thread(this, "Message/Delay");
        // The thread is started last, after autoDismiss has been set, because run() reads
        // autoDismiss.
        messageThread.start();
    }

    public final void run() {
        if (autoDismiss) {
            try {
                // Pressing OK during this sleep interrupts it. The thread then goes on at once to
                // showMessage, so the notice can close early.
                Thread.sleep(1500L);
            } catch (InterruptedException ignored) {
            }
            WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // In auto-dismiss mode the interrupt wakes run(), which makes the showMessage call
            // itself, so it is skipped here. In error mode run() has already returned and the
            // interrupt has no effect.
            messageThread.interrupt();
            if (!autoDismiss) {
                WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
            }
        }
    }
}
