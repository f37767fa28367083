import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.ui.Localizer;
import app.ui2.ConfirmAlert;
import app.ui2.ConfirmDialog;
import app.ui2.MidletInfo;
import app.ui2.RenameForm;

/**
 * Delete (11) after a confirmation, rename (30) of one entry, and the bulk rename of the buffered
 * entries by a name pattern.
 */
public class DeleteRenameTest {
    /**
     * Names on disk, sorted; folders appear without a slash.
     */
    private static String list(String folder) {
        String[] names = Phone.file(folder).list();
        Arrays.sort(names);
        return String.join(" ", names);
    }

    @Test
    public void deleteAsksFirstAndAFolderWithContentsAsksAgain() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "a");
        Jobs.write("C:/w/b.txt", "b");
        Jobs.write("C:/w/d/e/in.txt", "in");
        Jobs.open(app, "C:/w/");
        Jobs.select(app, "a.txt");
        Jobs.shift(app, '4');
        // A single entry is confirmed with a ConfirmDialog; marked entries get a ConfirmAlert
        // instead.
        assertTrue(Jobs.screen(app) instanceof ConfirmDialog);
        // This answer leaves the file in place, and the cursor stays on a.txt.
        Jobs.answer(app, 19);
        assertEquals("a.txt b.txt d", list("C:/w"));
        Jobs.shift(app, '4');
        Jobs.answer(app, 18);
        Jobs.answer(app, 40);
        assertEquals("b.txt d", list("C:/w"));
        assertEquals(".. b.txt d/", Jobs.names());
        Jobs.select(app, "d/");
        Jobs.shift(app, '4');
        // A folder with contents asks a second question (74), and its nested folder goes with it.
        Jobs.answer(app, 18);
        assertEquals(Localizer.getString(null, 74), Jobs.message(Jobs.screen(app)));
        Jobs.answer(app, 18);
        Jobs.answer(app, 40);
        assertEquals("b.txt", list("C:/w"));
        assertEquals(".. b.txt", Jobs.names());
    }

    @Test
    public void deleteTakesTheMarkedEntries() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "a");
        Jobs.write("C:/w/b.txt", "b");
        Jobs.write("C:/w/d/in.txt", "in");
        Jobs.open(app, "C:/w/");
        Jobs.select(app, "a.txt");
        Phone.key(app, -10);
        Jobs.select(app, "d/");
        Phone.key(app, -10);
        Jobs.shift(app, '4');
        assertTrue(Jobs.screen(app) instanceof ConfirmAlert);
        // One answer covers both marked entries, with no second question for the folder that has
        // contents.
        Jobs.answer(app, 18);
        Jobs.report(app);
        assertEquals("b.txt", list("C:/w"));
        assertEquals(".. b.txt", Jobs.names());
    }

    /**
     * Renames the selected entry and returns the form, so that a refusal message can be read from
     * it.
     */
    private static Form rename(PhoneApp app, String text) throws Exception {
        Jobs.shift(app, '5');
        Form form = (Form) Jobs.screen(app);
        assertTrue(form instanceof RenameForm);
        ((TextField) form.get(0)).setString(text);
        Phone.fire(app, form, Localizer.getString(null, 40));
        return form;
    }

    @Test
    public void renameOneEntry() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "a");
        Jobs.write("C:/w/b.txt", "b");
        Jobs.write("C:/w/d/in.txt", "in");
        Jobs.open(app, "C:/w/");
        Jobs.select(app, "a.txt");
        rename(app, "z.txt");
        assertSame(MidletInfo.browser, Jobs.screen(app));
        assertEquals("b.txt d z.txt", list("C:/w"));
        assertEquals(".. b.txt d/ z.txt", Jobs.names());
        assertEquals("z.txt", MidletInfo.selectedPath);
        // a folder is edited without its slash; a name in use is refused
        Jobs.select(app, "d/");
        Jobs.shift(app, '5');
        assertEquals("d", ((TextField) ((Form) Jobs.screen(app)).get(0)).getString());
        // Returns to the browser without confirming the form.
        MidletInfo.displayManager.show(MidletInfo.browser);
        Form form = rename(app, "e");
        assertEquals("b.txt e z.txt", list("C:/w"));
        Jobs.select(app, "b.txt");
        form = rename(app, "z.txt");
        // A name already in use keeps the form open, with message 51 in its second item, and
        // nothing is renamed.
        assertEquals(Localizer.getString(null, 51), ((StringItem) form.get(1)).getText());
        assertEquals("b.txt e z.txt", list("C:/w"));
    }

    @Test
    public void bulkRenameOfTheBufferByPattern() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "a");
        Jobs.write("C:/w/b.txt", "b");
        Jobs.open(app, "C:/w/");
        // With two entries buffered, rename applies to them all and offers [N].[E] as the pattern.
        PasteTest.buffer(app, new String[] { "a.txt", "b.txt" }, false);
        Jobs.shift(app, '5');
        assertEquals("[N].[E]", ((TextField) ((Form) Jobs.screen(app)).get(0)).getString());
        MidletInfo.displayManager.show(MidletInfo.browser);
        // [C5+] counts up from 5; which file gets 5 depends on the buffer's order, so either
        // result is accepted.
        rename(app, "p[C5+]_[N].[E]");
        Jobs.report(app);
        String names = list("C:/w");
        assertTrue(names, names.equals("p5_a.txt p6_b.txt") || names.equals("p5_b.txt p6_a.txt"));
        assertEquals(".. " + names, Jobs.names());
    }

    @Test
    public void renamePatternsTakeNameExtensionCounterAndLiterals() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/d/x.jpg", "x");
        Jobs.write("C:/w/d/y.jpg", "y");
        Jobs.open(app, "C:/w/");
        // a folder in the buffer stands for the files in it
        PasteTest.buffer(app, new String[] { "d/" }, false);
        // [C09-] counts down from 9 and [e] gives the extension without its dot; N, -, _ and x
        // outside brackets stay literal.
        rename(app, "N[N]-[C09-]_[e]x");
        Jobs.report(app);
        String names = list("C:/w/d");
        // Only the files in d are renamed; d itself keeps its name.
        assertTrue(names, names.equals("Nx-9_jpgx Ny-8_jpgx") || names.equals("Nx-8_jpgx Ny-9_jpgx"));
    }
}
