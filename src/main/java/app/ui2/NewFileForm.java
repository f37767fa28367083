package app.ui2;

import app.archive.WildcardMatcher;
import app.ui.Localizer;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Form that starts a file search. */
public final class NewFileForm extends Form implements CommandListener {

    // Owner object that shows this form (must restore view on close)
    private Object owner;

    // UI controls
    private TextField nameField;
    private ChoiceGroup typeGroup;
    private ChoiceGroup optionGroup;

    // Creates the form with pattern, scope and options
    public NewFileForm(Object owner) {
        // The title is set right after construction, from the localized string.
        super("");

        // Set localized form title
        setTitle(Localizer.getString(this, 181));

        // Remember who opened this form
        this.owner = owner;

        // "Name pattern" input
        nameField = new TextField(Localizer.getString(this, 233), "", 256, TextField.ANY);

        // Search scope (only one selectable)
        typeGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
        typeGroup.append(Localizer.getString(this, 65), null);
        typeGroup.append(Localizer.getString(this, 66), null);
        typeGroup.append(Localizer.getString(this, 67), null);

        // Option toggles (multiple selectable)
        optionGroup = new ChoiceGroup(null, Choice.MULTIPLE);
        optionGroup.append(Localizer.getString(this, 247), null);
        optionGroup.append(Localizer.getString(this, 184), null);
        optionGroup.append(Localizer.getString(this, 205), null);

        // UI layout
        append(nameField);
        append(typeGroup);
        append(optionGroup);

        // Commands
        addCommand(new Command(Localizer.getString(this, 233), Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 2));
        setCommandListener(this);
    }

    // Handle OK/Cancel; start FileScanTask on OK
    public final void commandAction(Command cmd, Displayable displayable) {
        // Restore previous screen
        MidletInfo.displayManager.show(owner);

        // Only proceed on OK
        if (cmd.getCommandType() != Command.OK) {
            return;
        }

        String start;
        if (typeGroup.isSelected(0)) {
            // Search starting at the current path
            start = MidletInfo.currentPath;
        } else if (typeGroup.isSelected(1)) {
            // Search within the current root folder
            start = MidletInfo.currentPath.substring(0, MidletInfo.currentPath.indexOf('/') + 1);
        } else {
            // Search across all roots
            start = "";
        }

        // Build a FileScanTask with wildcard pattern from nameField
        Counter.startOperation(
                new FileScanTask(
                        new WildcardMatcher(nameField.getString(), optionGroup.isSelected(0)),
                        start,
                        optionGroup.isSelected(1),
                        optionGroup.isSelected(2)
                )
        );
    }
}
