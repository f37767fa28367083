package modules.text;

import app.ui.Localizer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This class asks for the text to search for, its replacement and whether to ignore case. 
 */
final class SearchForm 
extends Form {
    
    // controls displayed on a form
    private TextField searchField;
    private TextField replaceField;
    private ChoiceGroup ignoreCaseChoice;
    private StringItem infoItem;
    
    /**
     * Creates new form.
     *
     * @param listener Listener for command selection. 
     */
    public SearchForm(final CommandListener listener) {
        super("");
        setTitle(Localizer.getString(this, 181));

        // Both fields use the editor buffer size as their capacity.
        searchField = new TextField(Localizer.getString(this, 233), "",
            TextOptions.editReserve, TextField.ANY);

        // setString and the constructor reject text longer than TextOptions.editReserve with
        // IllegalArgumentException.
        replaceField = new TextField(Localizer.getString(this, 259), "",
            TextOptions.editReserve, TextField.ANY);

        ignoreCaseChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        // This is the single option at index 0, which setIgnoreCase and isIgnoreCase address.
        ignoreCaseChoice.append(Localizer.getString(this, 247), null);

        // The info line stays empty until setCount gets a positive count.
        infoItem = new StringItem(null, "");

        append(searchField);
        append(replaceField);
        append(ignoreCaseChoice);
        append(infoItem);

        // Three commands share type OK and differ only by label and priority, so the listener must
        // tell them apart by the Command object or label.
        addCommand(new Command(Localizer.getString(this, 233), Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 257), Command.OK, 2));
        addCommand(new Command(Localizer.getString(this, 258), Command.OK, 3));
        // BACK at priority 4 sorts after the three OK commands.
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 4));
        setCommandListener(listener);
    }

    /** 
     * Sets the text to search for. 
     *
     * @param value Text to search for. 
     */
    public final void setSearchText(final String value) {
        // A value longer than the field capacity throws IllegalArgumentException.
        searchField.setString(value);
    }

    /** 
     * Gets the text to search for. 
     *
     * @return Text to search for. 
     */
    public final String getSearchText() {
        return searchField.getString();
    }

    /** 
     * Sets the replacement text. 
     *
     * @param value Replacement text. 
     */
    public final void setReplaceText(final String value) {
        replaceField.setString(value);
    }

    /** 
     * Gets the replacement text. 
     *
     * @return Replacement text. 
     */
    public final String getReplaceText() {
        return replaceField.getString();
    }

    /** 
     * Specify if case must be ignored. 
     *
     * @param value Indicates if case is ignored. 
     */
    public final void setIgnoreCase(final boolean value) {
        // In a MULTIPLE group this sets only item 0, so false clears it.
        ignoreCaseChoice.setSelectedIndex(0, value);
    }

    /** 
     * Indicates if case is ignored. 
     *
     * @return Indicates if case is ignored. 
     */
    public final boolean isIgnoreCase() {
        return ignoreCaseChoice.isSelected(0);
    }

    /** 
     * Shows the count in the info line; an empty line when count is not positive. 
     *
     * @param count Count to display. 
     */
    public final void setCount(final int count) {
        // Zero or negative counts clear the line rather than show "0".
        if (count > 0) {
            // For example, a count of 3 shows "3 " followed by string 261.
            infoItem.setText(Integer.toString(count) + " " +
                Localizer.getString(this, 261));
        } else {
            infoItem.setText("");
        }
    }
}
