import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.ui.Localizer;
import app.ui2.FileNameForm;
import app.ui2.FolderNameForm;
import app.ui2.MidletInfo;

/**
 * New folder (33) and a new file made by a file source module (34), each named in its form.
 */
public class NewItemsTest {
    /**
     * Fills the form's first field and fires the command labelled with string 40, the way the soft
     * key would.
     */
    private static void name(PhoneApp app, Form form, String name) throws Exception {
        ((TextField) form.get(0)).setString(name);
        Phone.fire(app, form, Localizer.getString(null, 40));
    }

    @Test
    public void newFolderIsMadeAndSelected() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "a");
        Jobs.open(app, "C:/w/");
        // Holding '8' asks for the folder name; the check below fails if any other screen came up.
        Jobs.hold(app, '8');
        Form form = (Form) Jobs.screen(app);
        assertTrue(form instanceof FolderNameForm);
        name(app, form, "new");
        // Waits for the rebuilt listing before its names and the selection are read.
        Jobs.listed(app);
        assertTrue(Phone.file("C:/w/new").isDirectory());
        assertEquals(".. a.txt new/", Jobs.names());
        assertEquals("new/", MidletInfo.selectedPath);
        // a name in use or with a forbidden character is refused, and the form stays
        Jobs.hold(app, '8');
        form = (Form) Jobs.screen(app);
        name(app, form, "new");
        // The refusal comes on its own screen. It is answered before checking that the same form
        // is current again.
        Jobs.answer(app, 40);
        assertSame(form, Jobs.screen(app));
        name(app, form, "a:b");
        Jobs.answer(app, 40);
        assertSame(form, Jobs.screen(app));
        // File.list() gives no order, so the names are sorted. Only a.txt and new are there, so
        // neither refused name was made.
        assertEquals("a.txt new", String.join(" ", new java.util.TreeSet(java.util.Arrays.asList(Phone.file("C:/w").list()))));
    }

    @Test
    public void newFileIsMadeByTheChosenFileSource() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.file("C:/w").mkdir();
        Jobs.open(app, "C:/w/");
        Jobs.hold(app, '7');
        Form form = (Form) Jobs.screen(app);
        assertTrue(form instanceof FileNameForm);
        // the default name carries the extension of the module chosen: a colour style package
        assertTrue(((TextField) form.get(0)).getString().endsWith(".ncs"));
        name(app, form, "mine.ncs");
        Jobs.listed(app);
        assertTrue(Phone.file("C:/w/mine.ncs").length() > 0);
        assertEquals(".. mine.ncs", Jobs.names());
    }
}
