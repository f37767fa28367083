package app.ui2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.archive.BaseScreen;
import app.archive.DisplayCanvas;
import app.archive.StringCodec;
import app.ui.Localizer;

/**
 * Screen listing the items.
 * <p>
 * In select mode an item can be chosen; in edit mode items can be created, edited and deleted.
 *
 */

public final class ItemListScreen extends MenuScreen implements ItemChangeListener, MenuHandler, CommandListener {
    /**
     * Priority 1 keeps this command first, so it becomes the left soft key when present.
     */
    private Command selectCommand = new Command(Localizer.getString(this, 10), Command.OK, 1);

    private Command newCommand = new Command(Localizer.getString(this, 244), Command.OK, 2);

    private Command editCommand = new Command(Localizer.getString(this, 180), Command.OK, 3);

    private Command deleteCommand = new Command(Localizer.getString(this, 11), Command.OK, 4);

    private Command backCommand = new Command(Localizer.getString(this, 13), Command.BACK, 5);

    /**
     * The form's commands are separate from the list's commands. Priority 1 makes save the left
     * command on the form.
     */
    private Command saveCommand = new Command(Localizer.getString(this, 40), Command.OK, 1);

    private Command confirmCommand = new Command(Localizer.getString(this, 312), Command.ITEM, 2);

    // items shown in the list, so we can retrieve them by index
    private Vector listedItems;

    // current mode of the screen: 0 = select, 1 = edit
    private int mode;

    // return screen and return state passing
    private MenuHandler returnScreen;
    private Object returnObject;

    // form for editing an item
    private Form form;

    private TextField nameField;
    private TextField valueField;
    private TextField idField;

    // true when the form creates a new item, false when it edits the selected one
    private boolean creating;

    // options screen for choosing the item ID
    private MessageCanvas optionsScreen;

    public ItemListScreen() {
        setTitle(Localizer.getString(this, 150));
        listedItems = new Vector();
        setCommandListener(this);
        setListener(this);

        // prepare the generic form for the editor
        form = new Form(Localizer.getString(this, 315));

        nameField = new TextField(Localizer.getString(this, 50), "", 256, TextField.ANY);

        valueField = new TextField(Localizer.getString(this, 318), "", 256, TextField.ANY);

        idField = new TextField(Localizer.getString(this, 316), "", 20, TextField.NUMERIC);

        // the fields appear on the form in this order
        form.append(nameField);
        form.append(valueField);
        form.append(idField);
        form.addCommand(saveCommand);
        form.addCommand(confirmCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);

        optionsScreen = new MessageCanvas(this);
    }

    // show the screen in select mode, remembering where to return to
    public final void open() {

        // go to the selection context
        mode = ItemListScreen.MODE_SELECT;
        // Keeps the current selection through the reload. When the list is empty, nothing is
        // preselected.
        populateItems(getItemCount() > 0 ? ((KeyItem)listedItems.elementAt(getSelectedIndex())) : null);
        // Remembers the caller's screen and object so that Back can return to them.
        returnScreen = MidletInfo.menuPanel.handler;
        returnObject = MidletInfo.menuPanel.returnTarget;
        MidletInfo.displayManager.show(this);
    }

    private void populateItems(KeyItem select) {

        // remove any item in the underlying structures and the user interface
        listedItems.removeAllElements();
        clearItems();

        Enumeration enumeration = KeyMap.getSortedKeys();

        // select context: list the items with their type
        if (mode == MODE_SELECT) {
            setMessage(Localizer.getString(this, 313), false);
            while (enumeration.hasMoreElements()) {

                // retrieve the next item
                KeyItem item = (KeyItem)enumeration.nextElement();
                listedItems.addElement(item);
                addItem(describeItem(item));

                // preselect the item that was selected before
                if (item.equals(select))
                    setSelectedIndex(getItemCount() - 1);
            }
            // The commands are rebuilt in every mode. This keeps the command set tied to the mode
            // and the item count, because each addCommand ignores duplicates.
            clearCommands();
            addCommand(editCommand);
            addCommand(backCommand);

            // have the select command only if there is something to select
            if (getItemCount() > 0)
                addCommand(selectCommand);

            // edit context: list the items with their description
        } else if (mode == MODE_EDIT) {

            setMessage(Localizer.getString(this, 314), false);
            while (enumeration.hasMoreElements()) {

                // retrieve the next item
                KeyItem item = (KeyItem)enumeration.nextElement();
                listedItems.addElement(item);
                addItem(describeItemWithValue(item));

                // preselect the item that was selected before
                if (item.equals(select))
                    setSelectedIndex(getItemCount() - 1);
            }
            clearCommands();

            // always allow for a new item
            addCommand(newCommand);
            addCommand(backCommand);

            // have the edit command only if we can execute it, i.e. have something to edit or delete
            if (getItemCount() > 0) {
                addCommand(editCommand);
                addCommand(deleteCommand);
            }
        }
    }

    // return a label for an item name, with a localized marker when the name ends with '!' or '+'
    private String displayName(KeyItem item) {
        String name = item.getTitle();
        // A trailing '!' or '+' is removed before display and replaced by the localized marker
        // texts 320 and 321.
        if (name.endsWith("!"))
            return Localizer.getStringWithArg(this, 320, StringCodec.resolve(this, name.substring(0, name.length() - 1).trim()));
        else if (name.endsWith("+"))
            return Localizer.getStringWithArg(this, 321, StringCodec.resolve(this, name.substring(0, name.length() - 1).trim()));
        return StringCodec.resolve(this, name);
    }

    // label of an item followed by its localized type
    private String describeItem(KeyItem item) {
        return new StringBuffer()
            .append(displayName(item))
            .append(": ")
            .append(Localizer.getString(this, KeyMap.getCode(item))).toString();
    }

    private String describeItemWithValue(KeyItem item) {
        String name = displayName(item);
        // When the description only repeats the display name, it is shown once instead of in
        // parentheses.
        if (item.getPath().equals(name))
            return displayName(item);
        return new StringBuffer()
            .append(displayName(item))
            .append(" (")
            .append(item.getPath())
            .append(")").toString();
    }

    // put the chosen ID into the form and show it
    protected final void showIndex(int index) {
        idField.setString(Integer.toString(index));

        // when creating a new item, prefill name and description from the ID
        if (creating) {
            nameField.setString(getCanvas().getKeyName(index));
            valueField.setString(getCanvas().getKeyName(index));
        }
        MidletInfo.displayManager.show(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof DisplayCanvas) {
            BaseScreen screen = ((DisplayCanvas)displayable).getScreen();
            if (screen == this) {
                if (mode == MODE_SELECT) {
                    // Select hands control to appState in mode 256, with this screen as both the
                    // return screen and the return object.
                    if (command == selectCommand) {

                        // go the value selection returning to this screen
                        MidletInfo.menuPanel.handler = this;
                        MidletInfo.menuPanel.returnTarget = this;

                        MidletInfo.menuPanel.setMode(256);
                        MidletInfo.displayManager.show(MidletInfo.menuPanel);
                        return;
                    } else if (command == editCommand) {
                        mode = MODE_EDIT;
                        populateItems(getItemCount() > 0 ? ((KeyItem)listedItems.elementAt(getSelectedIndex())) : null);
                        return;
                    } else if (command == backCommand) {
                        MidletInfo.menuPanel.handler = returnScreen;
                        MidletInfo.displayManager.show(returnObject);
                        return;
                    }
                } else if (mode == MODE_EDIT) {
                    if (command == newCommand) {
                        creating = true;
                        MidletInfo.displayManager.show(optionsScreen);
                        return;
                    } else if (command == editCommand) {
                        creating = false;

                        // collect the item's fields and call the editor
                        KeyItem item = (KeyItem)listedItems.elementAt(getSelectedIndex());
                        int id = item.getKeyId();
                        String name = item.getTitle();
                        // The bits set when a name ends in '!' or '+' (0x20000000 and 0x40000000)
                        // are cleared, so the ID field shows only the plain ID.
                        if (name.endsWith("!"))
                            id&= 0xdfffffff;
                        else if (name.endsWith("+"))
                            id &= 0xbfffffff;
                        nameField.setString(name);
                        valueField.setString(item.getPath());
                        idField.setString(Integer.toString(id));
                        MidletInfo.displayManager.show(form);
                        return;
                    } else if (command == deleteCommand) {

                        // delete the item from the record store and the user interface
                        int index = getSelectedIndex();
                        // The record is removed first and then the vectors, so listedItems and the
                        // shown list stay index-aligned.
                        KeyMap.removeKey((KeyItem)listedItems.elementAt(index));
                        listedItems.removeElementAt(index);
                        removeItem(index);
                        return;
                    } else if (command == backCommand) {
                        mode = MODE_SELECT;
                        populateItems(getItemCount() > 0 ? ((KeyItem)listedItems.elementAt(getSelectedIndex())) : null);
                    }
                }
            }
            return;
        } else if (displayable == form) {

            // choose the ID for the item
            if (command == confirmCommand) {
                MidletInfo.displayManager.show(optionsScreen);
                return;
            } else if (command == saveCommand) {
                // The field is NUMERIC, so it cannot hold letters, but it can be empty or hold only
                // a minus sign. Then the form stays shown for the ID to be filled in.
                int id;
                try {
                    id = Integer.parseInt(idField.getString());
                } catch (NumberFormatException e) {
                    return;
                }
                String name = nameField.getString();
                // A positive ID encodes the suffix in a flag bit and keeps it in the name. A zero
                // or negative ID drops the suffix from the name, because there is no flag to hold
                // it.
                if (id > 0) {
                    if (name.endsWith("!"))
                        id |= 0x20000000;
                    else if (name.endsWith("+"))
                        id |= 0x40000000;
                } else if (name.endsWith("!") || name.endsWith("+")) {
                    name = name.substring(0, name.length() - 1);
                }

                // add the new item and select it, or update the selected one
                if (creating) {
                    // The new item is appended at the end and selected, without reloading the
                    // store.
                    KeyItem item = KeyMap.addKey(id, name, valueField.getString(), 149, false);
                    listedItems.addElement(item);
                    addItem(describeItemWithValue(item));
                    setSelectedIndex(getItemCount() - 1);
                } else {
                    KeyItem item = (KeyItem)listedItems.elementAt(getSelectedIndex());
                    int code = KeyMap.getCode(item);
                    KeyMap.removeKey(item);
                    item.setKeyId(id);
                    KeyMap.setKeyCode(item, code);
                    item.setTitle(name);
                    item.setPath(valueField.getString());
                    // Only the edited row's label is refreshed. The order is left unchanged even
                    // if the name changed.
                    setItem(describeItemWithValue((KeyItem)listedItems.elementAt(getSelectedIndex())), getSelectedIndex());
                }
            }

            // return to the list
            MidletInfo.displayManager.show(this);
        }
    }

    // store the chosen value for the selected item and refresh its label
    public final void handleCommand(int value) {
        KeyMap.setKeyCode(((KeyItem)listedItems.elementAt(getSelectedIndex())), value);
        // The value is flushed first and the label refreshed afterwards, so the label shows the
        // stored value.
        MidletInfo.menuPanel.dismiss();
        setItem(describeItem((KeyItem)listedItems.elementAt(getSelectedIndex())), getSelectedIndex());
    }

    // on notifications 2 and 3, show only the commands that fit the current item count
    public final void itemChanged(MenuScreen source, int change) {
        // Relies on addCommand and removeCommand being no-ops for a duplicate or missing command,
        // so repeated notifications are harmless.
        if (change == 2 || change == 3) {
            if (getItemCount() > 0) {

                // there are items to act on
                if (mode == MODE_SELECT) {
                    addCommand(selectCommand);
                } else if (mode == MODE_EDIT) {
                    addCommand(editCommand);
                    addCommand(deleteCommand);
                }
            } else {

                // do not allow any operation as we have no data to act on
                if (mode == MODE_SELECT) {
                    removeCommand(selectCommand);
                } else if (mode == MODE_EDIT) {
                    removeCommand(editCommand);
                    removeCommand(deleteCommand);
                }
            }
        }
    }

    // screen modes
    private static final int MODE_SELECT = 0;
    private static final int MODE_EDIT = 1;
}
