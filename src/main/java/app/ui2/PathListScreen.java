/*
 * Reads labels and paths by index from the shared MidletInfo.fileList and opens on its current
 * entry. On OK it returns to the previous screen and makes the highlighted entry current. Empty
 * labels and paths are shown as localized placeholder strings.
 */
package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.ui.Localizer;

/**
 * Lists the entries of MidletInfo.fileList. The highlighted entry's full path is shown as a message.
 */
public final class PathListScreen extends MenuScreen
        implements ItemChangeListener, CommandListener {

    private Object returnTarget;

    public PathListScreen(Object returnTarget) {
        setTitle(Localizer.getString(this, 137));

        this.returnTarget = returnTarget;

        addCommand(new Command(Localizer.getString(this, 27),
                Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 13),
                Command.BACK, 2));

        setCommandListener(this);
        setListener(this);

        loadItems();
    }

    private void loadItems() {
        MidletInfo.fileList.storeSlot(MidletInfo.fileList.getCurrent());
        clearItems();

        int count =  MidletInfo.fileList.getSize();

        for (int i = 0; i < count; ++i) {
            String path =  MidletInfo.fileList.getLabel(i);
            if (path.length() == 0) {
                path = Localizer.getString(this, 322);
            }
            addItem(path);
        }
        setSelectedIndex(MidletInfo.fileList.getCurrent());
    }

    public final void commandAction(Command cmd, Displayable dspl) {
        // Any command returns to the previous screen; only OK also changes the current entry,
        // using the highlighted index.
        MidletInfo.displayManager.show(returnTarget);

        if (cmd.getCommandType() == Command.OK) {
            MidletInfo.fileList.select(getSelectedIndex());
        }
    }

    public final void itemChanged(MenuScreen menu, int i) {
        // Guards against an empty list, where there is no selected index to look up.
        if (getItemCount() > 0) {
            String path = MidletInfo.fileList.getPath(getSelectedIndex());
            if (path.length() > 0) {
                setMessage(path, false);
            } else {
                setMessage(Localizer.getString(this, 323), false);
            }
        }
    }
}
