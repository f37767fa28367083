package app.ui2;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import app.ui.Localizer;

/**
 * Confirmation alert which, when continued, turns into a warning and deletes the marked entries,
 * then shows a report of the entries that are read-only or could not be deleted.
 *
 */

public final class ConfirmAlert extends BaseAlert implements CommandListener {

    private Command confirmCommand = new Command(Localizer.getString(this, 18), Command.OK, 1);

    private Command cancelCommand = new Command(Localizer.getString(this, 19), Command.CANCEL, 2);

    // where to return when the alert is cancelled
    private Object returnTarget;

    // buffer where we store the entries that were not deleted
    private StringBuffer report = new StringBuffer();

    public ConfirmAlert(Object returnTarget) {
        super("", "", SkinLoader.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);

        setTitle(Localizer.getString(this, 15));

        setMessage(Localizer.getString(this, 72));

        this.returnTarget = returnTarget;

        // add the labels for continuing or cancelling
        addCommand(confirmCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    // handle continuing or cancelling
    public final void commandAction(Command command, Displayable displayable) {
        // The alert is reused rather than replaced: it becomes a warning with no commands and no
        // timeout, and then the report is shown after it.
        if (command == confirmCommand) {

            // turn this alert into a warning before deleting the entries
            setAlertType(AlertType.WARNING);
            setTitle(Localizer.getString(this, 64));

            setMessage(Localizer.getString(this, 63));
            setIcon((Image)null);
            setDelay(Alert.FOREVER);
            removeCommand(confirmCommand);
            removeCommand(cancelCommand);
            // The warning is shown before the delete loop runs, with returnTarget given as the
            // screen to come back to.
            MidletInfo.displayManager.startAutoAdvance(this, returnTarget);

            // delete every marked entry that is not special
            Enumeration enumeration = MidletInfo.browser.getEntries();
            while (enumeration.hasMoreElements()) {
                FileEntry item = ((FileEntry)enumeration.nextElement());
                // Only marked entries that are not special are deleted. A read-only entry is
                // reported and left in place.
                if (!item.isSpecial() && item.isSelected()) {
                    if (item.isReadOnly()) {
                        report.append(Localizer.getStringWithArg(this, 52, item.getFileName()));
                        report.append("\n\n");
                    } else if (!FileUtil.delete(item.getFullPath(), true, this)) {
                        report.append(Localizer.getStringWithArg(this, 76, item.getFileName()));
                        report.append("\n\n");
                    }
                }
            }

            // show the report
            MidletInfo.displayManager.show(new DelayedMessage(report.toString()));
        } else if (command == cancelCommand) {
            MidletInfo.displayManager.show(returnTarget);
        }
    }
}
