/*
 * Asks the user to confirm deleting one file or folder, then deletes it and reports the result. On
 * OK it turns itself into a fixed info alert, calls startAutoAdvance, checks write protection and
 * calls FileUtil.delete. Each outcome is then reported through MidletInfo.showAlert, which returns
 * to callbackTarget. When a folder delete fails for the first time, the same alert asks again with
 * a different message, and the second OK calls delete with retried set to true.
 */
package app.ui2;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.ui.Localizer;

public final class ConfirmDialog extends BaseAlert implements CommandListener {
    private Command okCommand;
    private Command cancelCommand;
    /**
     * The screen that every outcome returns to: it is passed to each showAlert call, and Cancel
     * shows it directly.
     */
    private Object callbackTarget;
    private String targetPath;
    /**
     * Starts false and becomes true only after a first failed folder delete. It is passed as the
     * second argument to FileUtil.delete, and a second failure ends in an error alert rather than
     * another prompt.
     */
    private boolean retried;

    /**
     * The path must be the full path of the entry, because it is handed unchanged to
     * FileUtil.isDirectory, isWriteProtected and delete.
     */
    public ConfirmDialog(String path, Object callbackTarget) {
        super("", "", SkinLoader.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);
        okCommand = new Command(Localizer.getString(this, 18), Command.OK, 1);
        cancelCommand = new Command(Localizer.getString(this, 19), Command.CANCEL, 2);
        setTitle(Localizer.getString(this, 15));
        setMessage(Localizer.getString(this, 71));
        this.callbackTarget = callbackTarget;
        targetPath = path;
        retried = false;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            setAlertType(AlertType.INFO);
            setIcon(SkinLoader.getAlertIcon(AlertType.INFO));
            setTitle(Localizer.getString(this, 64));
            setMessage(Localizer.getString(this, 63));
            // The alert stays until it is replaced. The commands are
            // removed so the operation cannot be started twice.
            setDelay(Alert.FOREVER);
            removeCommand(okCommand);
            removeCommand(cancelCommand);
            MidletInfo.displayManager.startAutoAdvance(this, callbackTarget);
            // The non-directory branch always passes false to delete and never offers a retry.
            if (!FileUtil.isDirectory(targetPath)) {
                if (FileUtil.isWriteProtected(targetPath)) {
                    MidletInfo.showAlert(Localizer.getString(this, 22), Localizer.getStringWithArg(this, 52, targetPath), AlertType.WARNING, 3000, callbackTarget);
                } else if (FileUtil.delete(targetPath, false, this)) {
                    // Removes the browser row at the current selection, so the selection must
                    // still point at the entry that was just deleted.
                    MidletInfo.browser.removeEntry(MidletInfo.browser.getSelectedIndex());
                    MidletInfo.showAlert(Localizer.getString(this, 164), Localizer.getString(this, 75), AlertType.INFO, 1500, callbackTarget);
                } else {
                    MidletInfo.showAlert(Localizer.getString(this, 22), Localizer.getStringWithArg(this, 76, targetPath), AlertType.ERROR, 3000, callbackTarget);
                }
            } else if (FileUtil.isWriteProtected(targetPath)) {
                MidletInfo.showAlert(Localizer.getString(this, 22), Localizer.getStringWithArg(this, 52, targetPath), AlertType.WARNING, 3000, callbackTarget);
            } else if (FileUtil.delete(targetPath, retried, this)) {
                MidletInfo.browser.removeEntry(MidletInfo.browser.getSelectedIndex());
                MidletInfo.showAlert(Localizer.getString(this, 164), Localizer.getString(this, 73), AlertType.INFO, 1500, callbackTarget);
            } else if (retried) {
                MidletInfo.showAlert(Localizer.getString(this, 22), Localizer.getStringWithArg(this, 76, targetPath), AlertType.ERROR, 3000, callbackTarget);
            } else {
                // After a first failed folder delete, the confirmation type, icon, title and both
                // commands are restored, with a new message. Setting retried here means the next
                // OK runs the final attempt.
                setAlertType(AlertType.CONFIRMATION);
                setIcon(SkinLoader.getAlertIcon(AlertType.CONFIRMATION));
                setTitle(Localizer.getString(this, 15));
                setMessage(Localizer.getString(this, 74));
                setDelay(Alert.FOREVER);
                addCommand(okCommand);
                addCommand(cancelCommand);
                retried = true;
                MidletInfo.displayManager.startAutoAdvance(this, callbackTarget);
            }
        } else {
            // Only Cancel reaches this branch, since OK is the only other command added; it
            // returns without touching the file.
            MidletInfo.displayManager.show(callbackTarget);
        }
    }
}
