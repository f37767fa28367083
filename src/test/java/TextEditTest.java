import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.archive.Storage;
import app.ui.CursorNavigator;
import app.ui.Localizer;

import modules.text.TextEditor;

public class TextEditTest {
    /** Key 5 opens the page in the edit box. */
    private static TextBox edit(PhoneApp app) throws Exception {
        Phone.key(app, '5');
        return (TextBox) TextDriver.waitFor(app, TextBox.class);
    }

    /** Picks an item of the edit box's menu. */
    private static void menu(PhoneApp app, TextBox box, int item) throws Exception {
        Phone.fire(app, box, Localizer.getString(null, 2));
        List list = (List) TextDriver.waitFor(app, List.class);
        select(app, list, item);
    }

    private static void select(PhoneApp app, List list, int item) throws Exception {
        // Setting the selection runs no command, so SELECT_COMMAND is sent through the display as
        // a key press would send it.
        list.setSelectedIndex(item, true);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        Phone.settle(app.getDisplay());
    }

    private static void apply(PhoneApp app, TextBox box) throws Exception {
        Phone.fire(app, box, Localizer.getString(null, 40));
        TextDriver.waitFor(app, TextEditor.class);
    }

    @Test
    public void editsTheMarkedRangeOrThePageUndoesAndRedoes() throws Exception {
        PhoneApp app = TextDriver.start();
        String lines = TextViewTest.lines();
        TextDriver.write("C:/edit/a.txt", lines.getBytes("UTF-8"));
        TextDriver.open(app, "C:/edit/a.txt");
        // the mark is set on line 2; a page on, 5 edits from the mark to the end of the page
        Phone.key(app, -2);
        Phone.key(app, -2);
        Phone.key(app, CursorNavigator.extraKeyA);
        Phone.key(app, -4);
        // The edited range is expected to stop at a line start. end * 8 is the line start at or
        // before the page end; a page end of 203 would give 200.
        int end = TextDriver.pageEnd() / 8;
        TextBox box = edit(app);
        assertEquals(lines.substring(16, end * 8), box.getString());
        // Applying an empty box deletes the marked range.
        box.setString("");
        apply(app, box);
        String cut = lines.substring(0, 16) + lines.substring(end * 8);
        assertEquals(cut, bytes());
        // 3 held undoes, 9 held redoes
        TextDriver.hold(app, '3');
        // A single undo brings back the whole original, so the deletion was one step.
        assertEquals(lines, bytes());
        TextDriver.hold(app, '9');
        assertEquals(cut, bytes());
        // with no mark 5 edits the page
        TextDriver.hold(app, '1');
        box = edit(app);
        // Held 1 went to byte 0, so pageEnd is also the length of the page's text.
        int page = TextDriver.pageEnd();
        assertEquals(cut.substring(0, page), box.getString());
        box.setString("top\n");
        apply(app, box);
        // Only the page is replaced; everything after pageEnd stays as it was.
        assertEquals("top\n" + cut.substring(page), bytes());
    }

    @Test
    public void theEditBoxConvertsReplacesAddsATemplateAndClears() throws Exception {
        PhoneApp app = TextDriver.start();
        TextDriver.write("C:/box/b.txt", "\u00e9 cat Cat\n".getBytes("UTF-8"));
        TextDriver.open(app, "C:/box/b.txt");
        TextBox box = edit(app);
        // the box read as Latin-1, and back
        menu(app, box, 2);
        // Choice 1 reads the box's UTF-8 bytes as Latin-1, so é becomes the two characters Ã©.
        select(app, (List) TextDriver.waitFor(app, List.class), 1);
        assertEquals("\u00c3\u00a9 cat Cat\n", box.getString());
        menu(app, box, 3);
        assertEquals("\u00e9 cat Cat\n", box.getString());
        // Converted again, so the replace and the template below work on the Latin-1 reading.
        menu(app, box, 2);
        select(app, (List) TextDriver.waitFor(app, List.class), 1);
        // search and replace in the box, ignoring case
        menu(app, box, 4);
        Form form = (Form) TextDriver.waitFor(app, Form.class);
        ((TextField) form.get(0)).setString("cat");
        ((TextField) form.get(1)).setString("dog");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        // Choice 0 of the options, set above, ignores case, so "Cat" is replaced too.
        Phone.fire(app, form, Localizer.getString(form, 258));
        assertEquals("\u00c3\u00a9 dog dog\n", ((TextBox) TextDriver.waitFor(app, TextBox.class)).getString());
        // the first template ("Letter") is appended
        menu(app, box, 0);
        select(app, (List) TextDriver.waitFor(app, List.class), 0);
        // Apply undoes the conversion before the text is stored
        apply(app, box);
        // Ã© is turned back into é before storing, and the template follows the replaced line.
        assertEquals("\u00e9 dog dog\nHello,\n\n\n\nBest regards,\n", bytes());
        // Clear
        box = edit(app);
        // Item 1 empties the box; applying it leaves a zero-byte document.
        menu(app, box, 1);
        assertEquals("", box.getString());
        apply(app, box);
        assertEquals("", bytes());
    }

    /** The document's bytes as the editor reads them now. */
    private static String bytes() throws Exception {
        // Reads the editor's Storage itself, so edits that were never saved to the file are seen.
        Storage source = (Storage) Phone.field(TextDriver.editor(), "source");
        byte[] all = new byte[source.getSize()];
        // Rewinds first, since the storage position is wherever the editor left it.
        source.seek(0);
        source.read(all, 0, all.length);
        return new String(all, "UTF-8");
    }

    /** Key 3 opens the find form; it is filled and one of its commands fired. */
    private static void find(PhoneApp app, String text, String replacement, int command) throws Exception {
        Phone.key(app, '3');
        Form form = (Form) TextDriver.waitFor(app, Form.class);
        ((TextField) form.get(0)).setString(text);
        ((TextField) form.get(1)).setString(replacement);
        // The command picks find, replace next or replace all (233, 257 and 258 in the test
        // below).
        Phone.fire(app, form, Localizer.getString(form, command));
        TextDriver.waitFor(app, TextEditor.class);
    }

    @Test
    public void findsAndReplacesNextAndAll() throws Exception {
        PhoneApp app = TextDriver.start();
        // matches of "aa" at 2 and 4, then after more than the edit reserve (8192 bytes) at
        // 9007, 9010 and 9012, the last one ending the file
        StringBuffer gap = new StringBuffer();
        for (int i = 0; i < 1125; i++) {
            gap.append("yyyyyyy\n");
        }
        String text = "x aaaa\n" + gap + "aa aaaa";
        TextDriver.write("C:/find/f.txt", text.getBytes("UTF-8"));
        TextDriver.open(app, "C:/find/f.txt");
        // find, then 9 finds the next ones
        find(app, "aa", "b", 233);
        assertEquals(2, TextDriver.pageStart());
        Phone.key(app, '9');
        // 9 resumes after the previous match, so the overlapping one at 3 is skipped.
        assertEquals(4, TextDriver.pageStart());
        Phone.key(app, '9');
        // This match lies beyond the edit reserve and is still found.
        assertEquals(9007, TextDriver.pageStart());
        // replace next, then undone
        TextDriver.hold(app, '1');
        find(app, "aa", "b", 257);
        assertEquals(2, TextDriver.pageStart());
        assertEquals("x baa\n" + gap + "aa aaaa", bytes());
        // Undone, so replace all runs on the original text.
        TextDriver.hold(app, '3');
        // replace all: adjacent matches, and the one at the very end
        find(app, "aa", "b", 258);
        // Matches do not overlap: "aaaa" gives "bb", and the match that ends the file is replaced
        // as well.
        assertEquals("x bb\n" + gap + "b bb", bytes());
    }
}
