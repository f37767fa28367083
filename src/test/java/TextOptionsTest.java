import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.ui.Localizer;
import app.ui2.MidletInfo;
import app.ui2.SettingsForm2;

import modules.text.TextEditor;
import modules.text.TextOptions;

/**
 * The document's encoding (key 7), the font (key 1) and the editor's options (settings, module
 * options), kept in their record stores and back after a restart.
 */
public class TextOptionsTest {
    private static Font font() throws Exception {
        return (Font) Phone.field(TextDriver.editor(), "font");
    }

    @Test
    public void encodingFontAndOptionsAreKeptOverARestart() throws Exception {
        PhoneApp app = TextDriver.start();
        TextDriver.write("C:/opt/latin.txt", TextDriver.bytes(TextDriver.NO_BOM, "caf\u00e9\n" + TextViewTest.lines(), "ISO-8859-1"));
        TextDriver.open(app, "C:/opt/latin.txt");
        // 7: the text is read again in the codepage chosen (0..2 Unicode, then Latin-1)
        Phone.key(app, '7');
        // Choice 3 is Latin-1, so the single byte after "caf" reads as é.
        Form form = (Form) TextDriver.waitFor(app, Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
        Phone.fire(app, form, Localizer.getString(null, 40));
        TextDriver.waitFor(app, TextEditor.class);
        assertEquals("caf\u00e9", TextDriver.line(0));
        // 1: size large, face monospace, bold
        Phone.key(app, '1');
        form = (Form) TextDriver.waitFor(app, Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        Phone.fire(app, form, Localizer.getString(null, 40));
        TextDriver.waitFor(app, TextEditor.class);
        assertEquals(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE), font());
        // Leaves the editor before the settings are opened.
        Phone.key(app, -7);
        // settings (38), module options (279), the text editor's: vertical paging, no tab
        // expansion, title mode 1, edit reserve 2048
        MidletInfo.menuPanel.handler.handleCommand(38);
        form = (Form) TextDriver.waitFor(app, SettingsForm2.class);
        Phone.fire(app, form, Localizer.getString(null, 279));
        List modules = (List) TextDriver.waitFor(app, List.class);
        // The text editor's options are the first entry of the module list.
        assertEquals(Localizer.getString(null, 4), modules.getString(0));
        modules.setSelectedIndex(0, true);
        // Sent as the list's select command, since setSelectedIndex alone runs no command.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, modules);
        form = (Form) TextDriver.waitFor(app, Form.class);
        ChoiceGroup flags = (ChoiceGroup) form.get(0);
        // Per the comment above, index 2 is tab expansion and 3 vertical paging. Group 1 holds the
        // title mode and field 2 the reserve.
        flags.setSelectedIndex(2, false);
        flags.setSelectedIndex(3, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((TextField) form.get(2)).setString("2048");
        Phone.fire(app, form, Localizer.getString(null, 40));
        // Ok stores the options and returns to the module list.
        assertSame(modules, TextDriver.waitFor(app, List.class));
        // restart: nothing is left in the fields, the stores bring it back
        app.destroyApp(true);
        // Every option is set away from its saved value, so only the record stores can bring the
        // saved ones back.
        TextOptions.expandTabs = true;
        TextOptions.verticalPaging = false;
        TextOptions.titleMode = 0;
        TextOptions.editReserve = 8192;
        TextOptions.fontFace = Font.FACE_SYSTEM;
        TextOptions.fontSize = Font.SIZE_SMALL;
        TextOptions.fontStyle = Font.STYLE_PLAIN;
        // The singleton is dropped so the new MIDlet builds a fresh editor, whose font must come
        // from the store.
        Field instance = TextEditor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = PhoneApp.launch(false);
        assertFalse(TextOptions.expandTabs);
        assertTrue(TextOptions.verticalPaging);
        assertEquals(1, TextOptions.titleMode);
        assertEquals(2048, TextOptions.editReserve);
        TextDriver.open(app, "C:/opt/latin.txt");
        assertEquals(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE), font());
        // the codepage chosen is the default for text without a mark
        assertEquals("caf\u00e9", TextDriver.line(0));
        // vertical paging: down turns the page
        int end = TextDriver.pageEnd();
        // With vertical paging, down turns a whole page instead of one line, so the new start is
        // the old end.
        Phone.key(app, -2);
        assertEquals(end, TextDriver.pageStart());
    }

    @Test
    public void aClearedEditReserveKeepsItsSizeAndOkStillClosesTheOptions() throws Exception {
        PhoneApp app = TextDriver.start();
        // Paging starts off, so a true value afterwards shows the form was applied.
        TextOptions.verticalPaging = false;
        TextOptions.editReserve = 4096;
        MidletInfo.menuPanel.handler.handleCommand(38);
        Form form = (Form) TextDriver.waitFor(app, SettingsForm2.class);
        Phone.fire(app, form, Localizer.getString(null, 279));
        List modules = (List) TextDriver.waitFor(app, List.class);
        // No index is set: the first module, the text editor, is the one selected.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, modules);
        form = (Form) TextDriver.waitFor(app, Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
        ((TextField) form.get(2)).setString("");
        // The empty reserve field does not stop Ok from applying the other options or closing the
        // form.
        Phone.fire(app, form, Localizer.getString(null, 40));
        assertSame(modules, TextDriver.waitFor(app, List.class));
        assertTrue(TextOptions.verticalPaging);
        assertEquals(4096, TextOptions.editReserve);
    }
}
