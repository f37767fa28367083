/*
 * Shows every theme color as a named list row with a swatch, and lets the user change one through
 * two linked screens, a palette picker and a free editor, which can pass the color back and forth.
 * Choosing a row opens the picker when it accepts the current color and the editor otherwise.
 * Confirming either screen writes straight into the shared ThemeLoader.colors array at the list's
 * selected index and rebuilds the rows. Names come from a per-language colors.ini, and the raw
 * color key is shown when a key is absent or the file did not load.
 */
package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.archive.BaseScreen;
import app.archive.DisplayCanvas;
import app.archive.IniFile;
import app.ui.Localizer;

public final class ColorListScreen extends List
        implements CommandListener {

    public Object returnScreen;

    private IniFile colorStrings;
    private PaletteCanvas picker;
    private ColorPicker editor;
    private int selectedIndex;

    public ColorListScreen() {
        // The IMPLICIT type makes choosing a row deliver SELECT_COMMAND to commandAction.
        super(null, List.IMPLICIT);
        setTitle(Localizer.getString(this, 152));

        this.picker = new PaletteCanvas();
        this.editor = new ColorPicker();

        picker.setCommandListener(this);
        editor.setCommandListener(this);
        editor.setAlphaEnabled(!Settings.useSimpleGraphics);

        try {
            // A load failure is only printed and leaves colorStrings null, so reloadItems then
            // falls back to the raw keys.
            this.colorStrings = new IniFile("/lang/"
                    + Localizer.languageCode + "/colors.ini", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));

        setCommandListener(this);
    }

    public final void reloadItems() {

        // On an empty list getSelectedIndex would give -1, so the index from the previous build is
        // kept instead; on the first build it is still 0.
        if (size() > 0) {
            selectedIndex = getSelectedIndex();
        }
        deleteAll();

        if (colorStrings != null) {
            for (int i = 0; i < ThemeLoader.colors.length; ++i) {
                String name = colorStrings.get(null,
                        ThemeLoader.colorKeys[i]);
                if (name == null) {
                    name = ThemeLoader.colorKeys[i];
                }
                append(name,
                        SkinLoader.createCheckerImage(ThemeLoader.colors[i], SkinLoader.iconScaledWidth,
                                SkinLoader.lineHeight));
            }
        } else {
            for (int i = 0; i <  ThemeLoader.colors.length; ++i) {
                append(ThemeLoader.colorKeys[i],
                        SkinLoader.createCheckerImage(ThemeLoader.colors[i], SkinLoader.iconScaledWidth,
                                SkinLoader.lineHeight));
            }
        }
        // The list is always rebuilt with ThemeLoader.colors.length rows, so an index saved from the
        // previous build stays in range.
        setSelectedIndex(selectedIndex, true);
    }

    public final void commandAction(Command cmd, Displayable dspl) {

        // Color list
        if (dspl == this) {
            if (cmd == SELECT_COMMAND) {
                selectedIndex =  getSelectedIndex();
                // The result of selectColor picks the screen: true opens the picker already set to
                // this color, and false hands the color to the editor.
                if (picker.selectColor(ThemeLoader.colors[selectedIndex])) {
                    MidletInfo.displayManager.show(picker);
                } else {
                    editor.setColor(ThemeLoader.colors[selectedIndex]);
                    MidletInfo.displayManager.show(editor);
                }
            } else {
                MidletInfo.displayManager.show(returnScreen);
            }
            return;
        }

        // Picker and editor forms
        if (dspl instanceof DisplayCanvas) {
            // The picker and editor reach this listener wrapped in a DisplayCanvas, so the inner
            // screen is unwrapped to tell them apart.
            BaseScreen form = ((DisplayCanvas) dspl).getScreen();

            // Color picker
            if (form == picker) {
                switch (cmd.getCommandType()) {
                    case Command.ITEM:
                        editor.setColor(picker.getSelectedColor());
                        MidletInfo.displayManager.show(editor);
                        break;
                    case Command.OK:
                        // No break follows, so after storing and rebuilding, control falls through
                        // to the CANCEL case, which returns to the list.
                        ThemeLoader.colors[getSelectedIndex()] =
                                picker.getSelectedColor();
                        reloadItems();
                    case Command.CANCEL:
                        MidletInfo.displayManager.show(this);
                        break;
                }
                return;
            }

            // Color editor
            if (form == editor) {
                switch (cmd.getCommandType()) {
                    case Command.OK:
                        ThemeLoader.colors[getSelectedIndex()] =
                                editor.getColor();
                        reloadItems();
                    case Command.CANCEL:
                        MidletInfo.displayManager.show(this);
                        break;
                    case Command.ITEM:
                        // ITEM hands the edited color back to the picker, the reverse of the
                        // picker's own ITEM case.
                        picker.selectColor(editor.getColor());
                        MidletInfo.displayManager.show(picker);
                }
            }
        }
    }
}
