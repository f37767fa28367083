package modules.text;

import app.ui.Localizer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This class provides a form with two text fields, a flag and an info line. 
 */
final class RangeForm 
extends Form {
    
    // controls displayed on a form
    private TextField minField;
    private TextField maxField;
    private ChoiceGroup flagChoice;
    private StringItem infoItem;
    
    /**
     * Creates new form.
     *
     * @param listener Listener for command selection. 
     */
    public RangeForm(final CommandListener listener) {
        super("");
        setTitle(Localizer.getString(this, 181));

        // Both fields use the editor buffer size as their capacity.
        minField = new TextField(Localizer.getString(this, 233), "",
            TextOptions.editReserve, TextField.ANY);

        maxField = new TextField(Localizer.getString(this, 259), "",
            TextOptions.editReserve, TextField.ANY);

        flagChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        flagChoice.append(Localizer.getString(this, 247), null);

        infoItem = new StringItem(null, "");

        append(minField);
        append(maxField);
        append(flagChoice);
        append(infoItem);

        // Three commands share type OK and differ only by label and priority, so the listener must
        // tell them apart by the Command object or label.
        addCommand(new Command(Localizer.getString(this, 233), Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 257), Command.OK, 2));
        addCommand(new Command(Localizer.getString(this, 258), Command.OK, 3));
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 4));
        setCommandListener(listener);
    }

    /** 
     * Sets minimum value. 
     *
     * @param value Minimum value. 
     */
    public final void setMin(final String value) {
        minField.setString(value);
    }

    /** 
     * Gets minimum value. 
     *
     * @return Minimum value. 
     */
    public final String getMin() {
        return minField.getString();
    }

    /** 
     * Sets maximum value. 
     *
     * @param value Maximum value. 
     */
    public final void setMax(final String value) {
        maxField.setString(value);
    }

    /** 
     * Gets maximum value. 
     *
     * @return Maximum value. 
     */
    public final String getMax() {
        return maxField.getString();
    }

    /** 
     * Specify if flag must be set. 
     *
     * @param value Indicates if flag is set. 
     */
    public final void setFlag(final boolean value) {
        flagChoice.setSelectedIndex(0, value);
    }

    /** 
     * Indicates if flag is enabled. 
     *
     * @return Indicates if flag is set. 
     */
    public final boolean isFlag() {
        return flagChoice.isSelected(0);
    }

    /** 
     * Shows the count in the info line; an empty line when count is not positive. 
     *
     * @param count Count to display. 
     */
    public final void setCount(final int count) {
        // Zero or negative counts clear the line rather than show "0".
        if (count > 0) {
            infoItem.setText(Integer.toString(count) + " " +
                Localizer.getString(this, 261));
        } else {
            infoItem.setText("");
        }
    }
}
