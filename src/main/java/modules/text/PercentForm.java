package modules.text;

import app.ui.Localizer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This class asks where to go in the text: a percentage of its length or a line number.
 */
final class PercentForm 
extends Form {

    // controls displayed on a form
    private TextField percentField;
    private TextField lineField;

    /**
     * Creates new form.
     *
     * @param listener Listener for command selection. 
     */
    public PercentForm(final CommandListener listener) {
        super("");
        setTitle(Localizer.getString(this, 169));

        // Three digits are enough for 100.
        percentField = new TextField(Localizer.getString(this, 262), "", 3,
            TextField.NUMERIC);

        // An empty line field means that the percentage is used.
        lineField = new TextField(Localizer.getString(this, 263), "", 9,
            TextField.NUMERIC);

        append(percentField);
        append(lineField);

        addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 2));
        setCommandListener(listener);
    }

    /** 
     * Sets the percentage shown and empties the line field. 
     *
     * @param percent Percentage, 0 to 100. 
     */
    public final void setPercent(final int percent) {
        percentField.setString(Integer.toString(percent));
        // Clearing the line field makes the percentage the value that applies.
        lineField.setString("");
    }

    /** 
     * Gets the percentage entered; 0 when the field is empty. 
     *
     * @return Percentage. 
     */
    public final int getPercent() {
        return toInt(percentField.getString());
    }

    /** 
     * Gets the line number entered, starting at 1; 0 when the field is empty. 
     *
     * @return Line number. 
     */
    public final int getLine() {
        return toInt(lineField.getString());
    }

    private static int toInt(final String value) {
        // The empty string, which parseInt rejects, maps to 0. Capacities of 3 and 9 digits keep
        // values under Integer.MAX_VALUE.
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }
}
