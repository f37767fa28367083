package modules.text;

import app.ui.Localizer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This class asks what to replace in the edit box, with what, and how. 
 */
final class ReplaceForm 
extends Form {

    // controls displayed on a form
    private TextField patternField;
    private TextField replacementField;
    private ChoiceGroup optionChoice;
    
    /**
     * Creates new form.
     *
     * @param listener Listener for command selection. 
     */
    public ReplaceForm(final CommandListener listener) {
        super("");
        setTitle(Localizer.getString(this, 335));

        // Field capacity follows the editor buffer size, at least 1024 after a save through
        // TextOptions.
        patternField = new TextField(Localizer.getString(this, 233), "",
            TextOptions.editReserve, TextField.ANY);

        // This uses the same capacity as the pattern field. TextField rejects a zero or negative
        // maximum size, so editReserve must be positive.
        replacementField = new TextField(Localizer.getString(this, 259), "",
            TextOptions.editReserve, TextField.ANY);

        // Three independent options at indexes 0..2 are read by isOptionSelected.
        optionChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        // Append order fixes the option indexes: this label is 0, then 1 and 2. Index 0 uses label
        // 247, the same as SearchForm's ignore-case option.
        optionChoice.append(Localizer.getString(this, 247), null);
        optionChoice.append(Localizer.getString(this, 336), null);
        optionChoice.append(Localizer.getString(this, 337), null);

        append(patternField);
        append(replacementField);
        append(optionChoice);

        // Priorities start at 2 here, unlike the other forms, which start at 1.
        addCommand(new Command(Localizer.getString(this, 258), Command.OK, 2));
        // BACK at priority 3 sorts after the OK command.
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 3));
        setCommandListener(listener);
    }

    /** 
     * Gets the text to find. 
     * 
     * @return Text to find. 
     */
    public final String getPattern() {
        // An empty field gives an empty string, not null.
        return patternField.getString();
    }

    /** 
     * Gets the replacement text. 
     * 
     * @return Replacement text. 
     */
    public final String getReplacement() {
        return replacementField.getString();
    }

    /** 
     * Indicates if option at specified index is selected. 
     *
     * @param index Index of the option. 
     * 
     * @return Indicates if option is currently selected. 
     */
    public final boolean isOptionSelected(final int index) {
        // An index outside 0..2 throws IndexOutOfBoundsException.
        return optionChoice.isSelected(index);
    }
}
