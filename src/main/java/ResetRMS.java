/*
 * Standalone MIDlet that shows the application's record stores and deletes the ones the user
 * picks, or every store the suite owns. Clear deletes the checked entries by name, and Clear all
 * deletes whatever RecordStore.listRecordStores returns. A store that is already gone is ignored.
 * If any deletion fails with another exception, the error text is added to the form and the MIDlet
 * stays open so the user can read it; otherwise it exits.
 */
import app.ui.ColorUtil;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ResetRMS extends MIDlet implements CommandListener
{
    private Form form = new Form("Reset RMS");
    private ChoiceGroup storageList;

    private static Command
        clearCommand = new Command("Clear", Command.SCREEN, 1),
        clearAllCommand = new Command("Clear all", Command.SCREEN, 2),
        exitCommand = new Command("Exit", Command.EXIT, 3);

    public ResetRMS() {
        form.append("If you are encountering a problem running this application due to incorrectly done settings or wrong stored data, you might want to clear some or all of the RMS storages listed below. Clearing a storage will cause the program to re-write it with the appropriate data, as if it was the first time it was launched.");
        // Choice indices match ColorUtil.storageNames, and commandAction relies on this when it
        // maps a checked index i back through ColorUtil.storageName(i).
        storageList = new ChoiceGroup("RMS storages", ChoiceGroup.MULTIPLE, ColorUtil.storageNames, null);
        form.append(storageList);
        form.addCommand(clearCommand);
        form.addCommand(clearAllCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(form);
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        // Also called directly from commandAction; notifyDestroyed tells the platform the MIDlet
        // has ended.
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d)
    {
        // Stays true unless a deletion throws something other than RecordStoreNotFoundException,
        // so Exit and a fully successful clear both end the app.
        boolean exit = true;

        if (c == clearCommand) {
            for (int i = 0; i < ColorUtil.storageNames.length; ++i) {
                if (storageList.isSelected(i)) {
                    try {
                        RecordStore.deleteRecordStore(ColorUtil.storageName(i));
                    }
                    catch (RecordStoreNotFoundException e) {}
                    catch (Exception e) {
                        exit = false;

                        // With exit now false, the form stays on screen and shows each failure
                        // message in turn.
                        form.append(e.toString());
                    }
                }
            }
        }
        else if (c == clearAllCommand) {
            // Under MIDP this lists only the record stores owned by this MIDlet suite.
            String[] rmsList = RecordStore.listRecordStores();

            // With no record stores left the list is null, and there is nothing to delete.
            for (int i = 0; rmsList != null && i < rmsList.length; ++i) {
                try {
                    RecordStore.deleteRecordStore(rmsList[i]);
                }
                catch (RecordStoreNotFoundException e) {}
                catch (Exception e) {
                    exit = false;

                    form.append(e.toString());
                }
            }
        }

        if (exit)
            destroyApp(false);
    }
}
