/*
 * Asks whether to overwrite a named file, offering yes, no, yes-to-all, no-to-all and close, and
 * lets a caller block until the user answers. waitThread is created here but not started. Once
 * started, it waits on waitLock until commandAction records the chosen command and wakes it, and
 * then it shows returnTarget.
 */
package app.ui2;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.ui.Localizer;

public final class OverwriteConfirmAlert extends BaseAlert
        implements Runnable, CommandListener {

    public Command confirmCommand
            = new Command(Localizer.getString(this, 18), Command.OK, 1);
    private Command noCommand
            = new Command(Localizer.getString(this, 19), Command.CANCEL, 2);
    public Command yesToAllCommand
            = new Command(Localizer.getString(this, 100), Command.OK, 3);
    public Command noToAllCommand
            = new Command(Localizer.getString(this, 101), Command.CANCEL, 4);
    public Command closeCommand
            = new Command(Localizer.getString(this, 41), Command.BACK, 5);

    public Command chosenCommand;

    public Thread waitThread;

    private Object returnTarget;
    private final Object waitLock;

    public OverwriteConfirmAlert(String fileName, Object returnTarget) {
        super("", "", SkinLoader.getAlertIcon(AlertType.CONFIRMATION),
                AlertType.CONFIRMATION);

        setTitle(Localizer.getString(this, 15));
        setMessage(Localizer.getStringWithArg(this, 23, fileName));

        addCommand(confirmCommand);
        addCommand(noCommand);
        addCommand(yesToAllCommand);
        addCommand(noToAllCommand);
        addCommand(closeCommand);

        setCommandListener(this);
        // The alert stays until a command is chosen.
        setDelay(Alert.FOREVER);

        this.returnTarget = returnTarget;
        this.waitLock = new Object();
        this.waitThread = new Thread(this, "ConfirmOverwrite/ModalWait");
    }

    public final void run() {
        // An interrupt also ends the wait, in which case the return screen is shown while
        // chosenCommand may still be null.
        try {
            synchronized (waitLock) {
                waitLock.wait();
            }
        } catch (InterruptedException ignored) {

        }
        MidletInfo.displayManager.show(returnTarget);
    }

    public final void commandAction(Command cmd, Displayable dspl) {
        // This is set before notifyAll, so the answer is in place before the waiting thread
        // resumes.
        chosenCommand = cmd;

        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }
}
