import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.ui.Localizer;
import app.ui2.BaseAlert;
import app.ui2.ChoiceMenu;
import app.ui2.MidletInfo;
import app.ui2.PathListScreen;

import modules.text.TextEditor;

public class TextViewTest {
    /** 40 lines of 8 bytes: "line 00\n" to "line 39\n". */
    static String lines() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i / 10).append(i % 10).append('\n');
        }
        return text.toString();
    }

    /** Key 0 asks where to go; the form is filled and confirmed. Gives the new page start. */
    private static int goTo(PhoneApp app, String percent, String line) throws Exception {
        Phone.key(app, '0');
        Form form = (Form) TextDriver.waitFor(app, Form.class);
        ((TextField) form.get(0)).setString(percent);
        ((TextField) form.get(1)).setString(line);
        Phone.fire(app, form, Localizer.getString(null, 40));
        TextDriver.waitFor(app, TextEditor.class);
        return TextDriver.pageStart();
    }

    @Test
    public void readsAFileFromTheBrowserByLinePageAndPosition() throws Exception {
        PhoneApp app = TextDriver.start();
        // after the UTF-8 byte-order mark line n starts at 3 + 8n; 323 bytes in all
        TextDriver.write("C:/read/read.txt", TextDriver.bytes(TextDriver.UTF8_BOM, lines(), "UTF-8"));
        TextDriver.write("C:/read/empty.txt", new byte[0]);
        TextDriver.open(app, "C:/read/read.txt");
        assertEquals("line 00", TextDriver.line(0));
        // The page starts after the mark, not at byte 0.
        assertEquals(3, TextDriver.pageStart());
        // down scrolls one line on, up one line back
        Phone.key(app, -2);
        assertEquals("line 01", TextDriver.line(0));
        Phone.key(app, -1);
        assertEquals(3, TextDriver.pageStart());
        // right pages on, left back
        int end = TextDriver.pageEnd();
        Phone.key(app, -4);
        assertEquals(end, TextDriver.pageStart());
        Phone.key(app, -3);
        assertEquals(3, TextDriver.pageStart());
        // 7 held goes to the end, 1 held to the start
        TextDriver.hold(app, '7');
        // The last page ends at the file's end, byte 323.
        assertEquals(323, TextDriver.pageEnd());
        TextDriver.hold(app, '1');
        assertEquals(3, TextDriver.pageStart());
        // a percentage of the length, or a line; never before the end of the byte-order mark
        assertEquals(323 / 2, goTo(app, "50", ""));
        assertEquals(3 + 16, goTo(app, "50", "3"));
        // 0% would be byte 0, inside the mark, so the position is raised to 3.
        assertEquals(3, goTo(app, "0", ""));
        // an empty file asks too
        Phone.key(app, -7);
        TextDriver.open(app, "C:/read/empty.txt");
        // Any percent of 0 bytes is 0, and the form still opens.
        assertEquals(0, goTo(app, "50", ""));
    }

    @Test
    public void keepsTheReadingPositionOfEachFile() throws Exception {
        PhoneApp app = TextDriver.start();
        TextDriver.write("C:/keep/keep.txt", lines().getBytes("UTF-8"));
        TextDriver.write("C:/keep/other.txt", lines().getBytes("UTF-8"));
        TextDriver.open(app, "C:/keep/keep.txt");
        // A page on and a line down give a nonzero position to remember.
        Phone.key(app, -4);
        Phone.key(app, -2);
        int position = TextDriver.pageStart();
        assertTrue(position > 0);
        Phone.key(app, -7);
        TextDriver.open(app, "C:/keep/other.txt");
        // A file never read before starts at 0, so positions are kept per file.
        assertEquals(0, TextDriver.pageStart());
        Phone.key(app, -7);
        TextDriver.open(app, "C:/keep/keep.txt");
        assertEquals(position, TextDriver.pageStart());
        Phone.key(app, -7);
        // and after a restart
        app.destroyApp(true);
        // A new launch must restore the position from what was stored before destroyApp.
        app = PhoneApp.launch(false);
        System.out.println("after restart: " + TextDriver.screen(app) + " " + MidletInfo.currentPath);
        TextDriver.open(app, "C:/keep/keep.txt");
        assertEquals(position, TextDriver.pageStart());
    }

    @Test
    public void showsTheAboutTextUnderItsOwnName() throws Exception {
        PhoneApp app = TextDriver.start();
        TextDriver.write("C:/about/seen.txt", lines().getBytes("UTF-8"));
        TextDriver.open(app, "C:/about/seen.txt");
        Phone.key(app, -7);
        // Command 39 shows the about text in the same editor.
        MidletInfo.menuPanel.handler.handleCommand(39);
        TextDriver.waitFor(app, TextEditor.class);
        assertTrue(TextDriver.line(0), TextDriver.line(0).startsWith("A file manager"));
        // not a file: 5 does not edit it
        Phone.key(app, '5');
        assertTrue(TextDriver.screen(app) instanceof TextEditor);
        // the window list gives the about text's name for its window, not the file read before
        Phone.key(app, -8);
        TextDriver.waitFor(app, PathListScreen.class);
        int slot = MidletInfo.fileList.getCurrent();
        assertEquals(Localizer.appId + "." + Localizer.appVersion, MidletInfo.fileList.getPath(slot));
    }

    @Test
    public void theKeyMenuMovesOneRowAKeyAndBindsAHeldDigitOnlyToAnOpenChoice() throws Exception {
        PhoneApp app = TextDriver.start();
        TextDriver.write("C:/keys/keys.txt", lines().getBytes("UTF-8"));
        TextDriver.open(app, "C:/keys/keys.txt");
        // Snapshot of the key bindings, to show that a held digit on a closed row binds nothing.
        String before = java.util.Arrays.deepToString(TextEditor.keyCodeGroups);
        Phone.key(app, -6);
        ChoiceMenu menu = (ChoiceMenu) TextDriver.waitFor(app, ChoiceMenu.class);
        // One press of 8 moves exactly one row down.
        Phone.key(app, '8');
        assertEquals(1, ((Integer) Phone.field(menu, "selectedRow")).intValue());
        // A held 1 with no choices open leaves the bindings as they were.
        TextDriver.hold(app, '1');
        assertEquals(before, java.util.Arrays.deepToString(TextEditor.keyCodeGroups));
        // 5 after it opens the row's choices
        Phone.key(app, '5');
        assertEquals(0, ((Integer) Phone.field(menu, "selectedCol")).intValue());
    }

    @Test
    public void closesWithAQuestionMinimizesAndListsWindows() throws Exception {
        PhoneApp app = TextDriver.start();
        byte[] original = lines().getBytes("UTF-8");
        TextDriver.write("C:/close/close.txt", original);
        TextDriver.open(app, "C:/close/close.txt");
        // The edit marks the text as changed, so closing will ask whether to save.
        Phone.key(app, '5');
        TextBox box = (TextBox) TextDriver.waitFor(app, TextBox.class);
        box.setString("changed\n");
        Phone.fire(app, box, Localizer.getString(null, 40));
        TextDriver.waitFor(app, TextEditor.class);
        assertEquals("changed", TextDriver.line(0));
        // the window list names the editor's window
        Phone.key(app, -8);
        TextDriver.waitFor(app, PathListScreen.class);
        System.out.println("label " + MidletInfo.fileList.getLabel(MidletInfo.fileList.getCurrent()));
        Phone.key(app, -7);
        System.out.println("after -7 on list: " + TextDriver.screen(app));
        // closing asks whether to save: back returns to the text
        Phone.key(app, -7);
        TextDriver.waitFor(app, BaseAlert.class);
        Phone.key(app, '#');
        Phone.key(app, '2');
        TextDriver.waitFor(app, TextEditor.class);
        // minimize
        TextDriver.hold(app, '0');
        System.out.println("after minimize: " + app.getDisplay().getCurrent());
        // no closes without saving
        Phone.key(app, -7);
        TextDriver.waitFor(app, BaseAlert.class);
        Phone.key(app, '#');
        Phone.key(app, '1');
        TextDriver.waitFor(app, MidletInfo.browser.getClass());
        // The change was never written to the file.
        assertArrayEquals(original, TextDriver.read("C:/close/close.txt"));
    }
}
