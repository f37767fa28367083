/*
 * Edits the editor font through three choice groups: size, face and style. setFont turns a Font
 * into selections, and getFont turns the current selections back into a Font. Both methods depend
 * on the item order appended in the constructor, so the index cases in the switches must change
 * together with that order.
 */
package modules.text;

import app.ui.Localizer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

/**
 * This class allows setting editor font. 
 */
final class FontChooserForm 
extends Form {
    
    // controls displayed on a form
    private ChoiceGroup sizeChoice;
    private ChoiceGroup faceChoice;
    private ChoiceGroup styleChoice;
    
    /**
     * Creates new form.
     *
     * @param listener Listener for command selection. 
     */
    public FontChooserForm(final CommandListener listener) {
        // The title is set after super because this cannot be passed to Localizer inside the super
        // call.
        super("");
        setTitle(Localizer.getString(this, 182));
        
        // Items 0..2 must stay small, medium, large. setFont and getFont map those indexes to the
        // Font.SIZE constants.
        sizeChoice = new ChoiceGroup(Localizer.getString(this, 46), ChoiceGroup.EXCLUSIVE);
        sizeChoice.append(Localizer.getString(this, 189), null);
        sizeChoice.append(Localizer.getString(this, 190), null);
        sizeChoice.append(Localizer.getString(this, 191), null);

        faceChoice = new ChoiceGroup(Localizer.getString(this, 192), ChoiceGroup.EXCLUSIVE);
        faceChoice.append(Localizer.getString(this, 196), null);
        faceChoice.append(Localizer.getString(this, 197), null);
        faceChoice.append(Localizer.getString(this, 198), null);

        styleChoice = new ChoiceGroup(Localizer.getString(this, 193), ChoiceGroup.MULTIPLE);
        styleChoice.append(Localizer.getString(this, 194), null);
        styleChoice.append(Localizer.getString(this, 195), null);
        styleChoice.append(Localizer.getString(this, 199), null);

        append(sizeChoice);
        append(faceChoice);
        append(styleChoice);
        
        addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
        addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 2));
        setCommandListener(listener);
    }

    /** 
     * Sets font that will be displayed. 
     *
     * @param font Font to display. 
     */
    public final void setFont(final Font font) {
        // A size or face that matches no case leaves the group's current selection unchanged.
        switch (font.getSize()) {
            case Font.SIZE_SMALL:
                sizeChoice.setSelectedIndex(0, true);
                break;

            case Font.SIZE_MEDIUM:
                sizeChoice.setSelectedIndex(1, true);
                break;

            case Font.SIZE_LARGE:
                sizeChoice.setSelectedIndex(2, true);
                break;
        }

        switch (font.getFace()) {
            case Font.FACE_MONOSPACE:
                faceChoice.setSelectedIndex(0, true);
                break;

            case Font.FACE_PROPORTIONAL:
                faceChoice.setSelectedIndex(1, true);
                break;

            case Font.FACE_SYSTEM:
                faceChoice.setSelectedIndex(2, true);
                break;
        }

        styleChoice.setSelectedIndex(0, font.isBold());
        styleChoice.setSelectedIndex(1, font.isItalic());
        styleChoice.setSelectedIndex(2, font.isUnderlined());
    }

    /**
     * Gets font which was set on the form. 
     * 
     * @return Font to display. 
     */
    public final Font getFont() {
        int face;

        switch (faceChoice.getSelectedIndex()) {
            case 0:
                face = Font.FACE_MONOSPACE;
                break;

            case 1:
                face = Font.FACE_PROPORTIONAL;
                break;

            case 2:
                face = Font.FACE_SYSTEM;
                break;

            // An EXCLUSIVE group with items always has one selected, so this default is a
            // fallback. The value 0 equals Font.FACE_SYSTEM in MIDP.
            default:
                face = 0;
                break;
        }

        // Style bits are ORed together. For example, bold and underlined give STYLE_BOLD (1) |
        // STYLE_UNDERLINED (4) = 5, and no checks give STYLE_PLAIN (0).
        int style = Font.STYLE_PLAIN;

        if (styleChoice.isSelected(0)) {
            style = style | Font.STYLE_BOLD;
        }

        if (styleChoice.isSelected(1)) {
            style = style | Font.STYLE_ITALIC;
        }

        if (styleChoice.isSelected(2)) {
            style = style | Font.STYLE_UNDERLINED;
        }

        int size;

        switch (sizeChoice.getSelectedIndex()) {
            case 0:
                size = Font.SIZE_SMALL;
                break;

            case 1:
                size = Font.SIZE_MEDIUM;
                break;

            case 2:
                size = Font.SIZE_LARGE;
                break;

            default:
                // The value 0 is Font.SIZE_MEDIUM in MIDP.
                size = 0;
                break;
        }

        // The device may return the closest font it supports, so the result can differ from the
        // requested attributes.
        return Font.getFont(face, style, size);
    }
}
