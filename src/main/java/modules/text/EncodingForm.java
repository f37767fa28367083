package modules.text;

import app.ui.CharEncoder;
import app.ui.Localizer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This class displays the encodings that can be selected. 
 */
final class EncodingForm 
extends Form {

    private TextField textField;
    private ChoiceGroup encodingChoice;
    private ChoiceGroup signatureChoice;
    
    /**
     * Creates new form.
     *
     * @param listener Listener for command selection. 
     */
    public EncodingForm(final CommandListener listener) {
        super("");
        setTitle(Localizer.getString(this, 229));

        textField = new TextField(Localizer.getString(this, 50), "", 256,
            TextField.ANY);

        encodingChoice = new ChoiceGroup(Localizer.getString(this, 183),
            ChoiceGroup.EXCLUSIVE);

        // The three fixed entries take choice indexes 0..2, so CharEncoder names start at index 3.
        encodingChoice.append("Unicode UTF-8", null);
        encodingChoice.append("Unicode UTF-16n", null);
        encodingChoice.append("Unicode UTF-16l", null);

        for (int index = 0; index < CharEncoder.encodingNames.length; index++) {
            encodingChoice.append(CharEncoder.encodingNames [index], null);
        }

        signatureChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        signatureChoice.append(Localizer.getString(this, 240), null);

        append(textField);
        append(encodingChoice);
        append(signatureChoice);

        addCommand(new Command(Localizer.getString(this, 20), Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 2));
        setCommandListener(listener);
    }

    /** 
     * Sets text of the text field. 
     * 
     * @param value Text to display in text field. 
     */
    public final void setText(final String value) {
        textField.setString(value);
    }

    /** 
     * Gets text of the text field. 
     * 
     * @return Text entered in text field. 
     */
    public final String getText() {
        return textField.getString();
    }

    /** 
     * Sets encoding that will be displayed.  
     *
     * @param encodingIndex Index of encoding. 
     */
    public final void setEncodingIndex(final int encodingIndex) {
        // Negative indexes select the fixed Unicode entries; -1 is UTF-8, -2 UTF-16n, -3 UTF-16l.
        switch (encodingIndex) {
            case -3:
                encodingChoice.setSelectedIndex(2, true);
                break;

            case -2:
                encodingChoice.setSelectedIndex(1, true);
                break;

            case -1:
                encodingChoice.setSelectedIndex(0, true);
                break;

            default:
                // Encoder index n shows at choice n + 3; for example, index 0 selects choice 3. An
                // index below -3 would select a negative choice and throw.
                encodingChoice.setSelectedIndex(encodingIndex + 3, true);
                break;
        }
    }

    /**
     * Gets index of encoding which is currently selected. 
     * 
     * @return Index of encoding. 
     */
    public final int getEncodingIndex() {
        int encodingIndex;

        switch (encodingChoice.getSelectedIndex()) {
            case 0:
                encodingIndex = -1;
                break;

            case 1:
                encodingIndex = -2;
                break;

            case 2:
                encodingIndex = -3;
                break;

            default:
                // Inverse of setEncodingIndex: choice 5 gives encoder index 2.
                encodingIndex = encodingChoice.getSelectedIndex() - 3;
                break;
        }

        return encodingIndex;
    }

    /** 
     * Specify if flag must be set. 
     *
     * @param writeSignature Indicates if a byte order mark will be written. 
     */
    public final void setWriteSignature(final boolean writeSignature) {
        signatureChoice.setSelectedIndex(0, writeSignature);
    }

    /** 
     * Indicates if flag is enabled. 
     *
     * @return Indicates if a byte order mark will be written. 
     */
    public final boolean isWriteSignature() {
        return signatureChoice.isSelected(0);
    }
}
