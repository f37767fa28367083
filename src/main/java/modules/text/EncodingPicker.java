package modules.text;

import app.ui.CharEncoder;
import app.ui.Localizer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

/**
 * This class lets the user choose the encoding of the text: the list of EncodingForm without
 * its path and signature fields.
 */
final class EncodingPicker 
extends Form {

    private ChoiceGroup encodingChoice;

    /**
     * Creates new form.
     *
     * @param listener Listener for command selection. 
     */
    public EncodingPicker(final CommandListener listener) {
        super("");
        // The same string 183 serves as both the title and the choice label.
        setTitle(Localizer.getString(this, 183));

        encodingChoice = new ChoiceGroup(Localizer.getString(this, 183),
            ChoiceGroup.EXCLUSIVE);

        // The three fixed entries take choice indexes 0..2, so CharEncoder names start at index 3.
        encodingChoice.append("Unicode UTF-8", null);
        encodingChoice.append("Unicode UTF-16n", null);
        encodingChoice.append("Unicode UTF-16l", null);

        // The name at position k is codepage k and shows at choice k + 3.
        for (int index = 0; index < CharEncoder.encodingNames.length; index++) {
            encodingChoice.append(CharEncoder.encodingNames [index], null);
        }

        append(encodingChoice);

        addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 2));
        setCommandListener(listener);
    }

    /** 
     * Sets encoding that will be displayed. 
     *
     * @param encoding -1 UTF-8, -2 UTF-16 big-endian, -3 UTF-16 little-endian, n codepage n. 
     */
    public final void setEncoding(final int encoding) {
        // -1, -2, -3 select choices 0, 1, 2; codepage n shows at choice n + 3
        encodingChoice.setSelectedIndex(encoding < 0 ? -1 - encoding : encoding + 3, true);
    }

    /**
     * Gets encoding which is currently selected. 
     * 
     * @return Encoding code, as setEncoding takes it. 
     */
    public final int getEncoding() {
        // An exclusive group with items always has one selected, so index is 0 or more.
        final int index = encodingChoice.getSelectedIndex();

        // This is the inverse of setEncoding. For example, index 0 gives -1, index 2 gives -3, and
        // index 5 gives codepage 2.
        return index < 3 ? -1 - index : index - 3;
    }
}
