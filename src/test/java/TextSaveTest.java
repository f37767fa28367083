import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.archive.ErrorLog;
import app.ui.Localizer;
import app.ui2.BaseAlert;
import app.ui2.FileNameForm;
import app.ui2.MidletInfo;

import modules.text.TextEditor;

/**
 * The text editor's files: save, save as another path, encoding and byte-order mark, and the
 * same file in a new encoding.
 */
public class TextSaveTest {
    /** Edits the page on screen: key 5 opens it in a box, the text is replaced and applied. */
    static void edit(PhoneApp app, String text) throws Exception {
        Phone.key(app, '5');
        TextBox box = (TextBox) TextDriver.waitFor(app, TextBox.class);
        box.setString(text);
        Phone.fire(app, box, Localizer.getString(null, 40));
        TextDriver.waitFor(app, TextEditor.class);
    }

    /**
     * Held * asks for the path, the encoding (choice 0..2 UTF-8, UTF-16 BE, LE, then the
     * codepages) and whether to write a byte-order mark; Save writes.
     */
    static void saveAs(PhoneApp app, String path, int choice, boolean bom) throws Exception {
        // Held * opens the save form; a short press saves in place.
        TextDriver.hold(app, '*');
        Form form = (Form) TextDriver.waitFor(app, Form.class);
        ((TextField) form.get(0)).setString(path);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(choice, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, bom);
        // Element 0 of the last group switches the byte-order mark on or off.
        Phone.fire(app, form, Localizer.getString(null, 20));
        TextDriver.waitFor(app, TextEditor.class);
    }

    @Test
    public void savesAndSavesAsAnotherPathEncodingAndMark() throws Exception {
        PhoneApp app = TextDriver.start();
        TextDriver.write("C:/save/a.txt", TextViewTest.lines().getBytes("UTF-8"));
        TextDriver.open(app, "C:/save/a.txt");
        // The edit replaces the page on screen, and the rest of the file follows unchanged.
        String rest = TextViewTest.lines().substring(TextDriver.pageEnd());
        edit(app, "caf\u00e9\n");
        String text = "caf\u00e9\n" + rest;
        // the edit as another file (in a new folder), UTF-16 little-endian with its mark
        saveAs(app, "C:/save/out/b.txt", 2, true);
        assertArrayEquals(TextDriver.bytes(TextDriver.UTF16LE_BOM, text, "UTF-16LE"), TextDriver.read("C:/save/out/b.txt"));
        // Saving under another path leaves the source file as it was.
        assertArrayEquals(TextViewTest.lines().getBytes("UTF-8"), TextDriver.read("C:/save/a.txt"));
        assertEquals("caf\u00e9", TextDriver.line(0));
        // the same file in a one-byte codepage (Latin-1), no mark
        saveAs(app, "C:/save/out/b.txt", 3, false);
        // é is a single byte in Latin-1, so this file is one byte shorter than the UTF-8 one and
        // has no mark.
        assertArrayEquals(text.getBytes("ISO-8859-1"), TextDriver.read("C:/save/out/b.txt"));
        assertEquals("caf\u00e9", TextDriver.line(0));
        // and back to UTF-8 with a mark
        saveAs(app, "C:/save/out/b.txt", 0, true);
        assertArrayEquals(TextDriver.bytes(TextDriver.UTF8_BOM, text, "UTF-8"), TextDriver.read("C:/save/out/b.txt"));
    }

    /** * saves the edit into the file it was read from (its files as JSR-75 has them). */
    @Test
    public void savesTheEditInPlace() throws Exception {
        PhoneApp app = TextDriver.start();
        Phone.filesAsJsr75();
        TextDriver.write("C:/save/a.txt", TextViewTest.lines().getBytes("UTF-8"));
        TextDriver.open(app, "C:/save/a.txt");
        String rest = TextViewTest.lines().substring(TextDriver.pageEnd());
        edit(app, "one\n2\nthree\n");
        Phone.key(app, '*');
        TextDriver.waitFor(app, TextEditor.class);
        // The file keeps UTF-8 without a mark, as it was read; the in-place save adds none.
        assertEquals("one\n2\nthree\n" + rest, new String(TextDriver.read("C:/save/a.txt"), "UTF-8"));
    }

    /** A full card: no output stream opens. */
    private static void cardFull() {
        // Every FileConnection call passes through except openOutputStream, so reading still works
        // and every write fails.
        Phone.filesThrough(new Phone.FileCalls() {
            public Object call(FileConnection f, Method m, Object[] a) throws Throwable {
                if (m.getName().equals("openOutputStream")) {
                    throw new IOException("card full");
                }
                // Other calls reach the real connection by reflection; anything they throw comes
                // back wrapped in InvocationTargetException.
                return m.invoke(f, a);
            }
        });
    }

    /** A save that cannot write shows its error, not "saved"; saving on close keeps the text open. */
    @Test
    public void aSaveThatCannotWriteKeepsTheEdit() throws Exception {
        PhoneApp app = TextDriver.start();
        cardFull();
        byte[] original = TextViewTest.lines().getBytes("UTF-8");
        TextDriver.write("C:/save/full.txt", original);
        TextDriver.open(app, "C:/save/full.txt");
        edit(app, "one\n");
        Phone.key(app, '*');
        // The failed save shows the error log instead of a saved message.
        TextDriver.waitFor(app, ErrorLog.class);
        Phone.fire(app, ErrorLog.getInstance(), "Return");
        TextDriver.waitFor(app, TextEditor.class);
        // close, yes save
        Phone.key(app, -7);
        TextDriver.waitFor(app, BaseAlert.class);
        // -6 answers yes to saving on close, and that save fails too.
        Phone.key(app, -6);
        TextDriver.waitFor(app, ErrorLog.class);
        Phone.fire(app, ErrorLog.getInstance(), "Return");
        // After the error the save question comes up again; the text is not closed.
        TextDriver.waitFor(app, BaseAlert.class);
        // # then 2 goes back to the text, as in TextViewTest.
        Phone.key(app, '#');
        Phone.key(app, '2');
        TextDriver.waitFor(app, TextEditor.class);
        assertEquals("one", TextDriver.line(0));
        // The failed writes left the file's bytes untouched.
        assertArrayEquals(original, TextDriver.read("C:/save/full.txt"));
        // the same file in another encoding: the edit is not dropped for the conversion
        TextDriver.hold(app, '*');
        Form form = (Form) TextDriver.waitFor(app, Form.class);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(3, true);
        // Latin-1 on the same path forces a conversion whose write also fails.
        Phone.fire(app, form, Localizer.getString(null, 20));
        TextDriver.waitFor(app, ErrorLog.class);
        // stackIndex stays 1 for the single edit, so the failed conversion dropped nothing.
        assertEquals(1, ((Integer) Phone.field(TextDriver.editor(), "stackIndex")).intValue());
    }

    @Test
    public void makesANewTextFileFromNewFile() throws Exception {
        PhoneApp app = TextDriver.start();
        Phone.file("C:/new").mkdirs();
        Jobs.open(app, "C:/new/");
        MidletInfo.menuPanel.handler.handleCommand(34);
        Form form = (Form) TextDriver.waitFor(app, FileNameForm.class);
        // the text file source, after the colour package
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((FileNameForm) form).itemStateChanged(form.get(1));
        // itemStateChanged was called by hand because a choice set from code notifies no listener
        // in MIDP. It gives the name its .txt extension.
        assertTrue(((TextField) form.get(0)).getString().endsWith(".txt"));
        ((TextField) form.get(0)).setString("note.txt");
        Phone.fire(app, form, Localizer.getString(null, 40));
        // the editor opens on the new name, in its edit box
        TextBox box = (TextBox) TextDriver.waitFor(app, TextBox.class);
        assertEquals("note.txt", box.getTitle());
        box.setString("hello\n");
        Phone.fire(app, box, Localizer.getString(null, 40));
        TextDriver.waitFor(app, TextEditor.class);
        // Applying only changes the editor's text; the new file is not written until a save.
        assertFalse(Phone.file("C:/new/note.txt").exists());
        // * saves through the save form, which names the new file
        Phone.key(app, '*');
        form = (Form) TextDriver.waitFor(app, Form.class);
        // A file that was never written is saved through the form, which is filled with its path.
        assertEquals("C:/new/note.txt", ((TextField) form.get(0)).getString());
        Phone.fire(app, form, Localizer.getString(null, 20));
        TextDriver.waitFor(app, TextEditor.class);
        // With the form left as it is, the new file is written as UTF-8 with a mark.
        assertArrayEquals(TextDriver.bytes(TextDriver.UTF8_BOM, "hello\n", "UTF-8"), TextDriver.read("C:/new/note.txt"));
        assertEquals("hello", TextDriver.line(0));
    }
}
