import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.archive.BaseScreen;
import app.ui.Localizer;
import app.ui2.ItemListScreen;
import app.ui2.KeyMap;
import app.ui2.MenuScreen;
import app.ui2.MidletInfo;
import app.ui2.PathListScreen;
import app.ui2.SettingsForm2;
import app.ui2.SoftKeyBar;

/**
 * The key map editor (150, held '*'): keys listed by their names, a command assigned to a key,
 * keys added, edited and deleted; the bindings work in the browser and are kept over an exit.
 */
public class KeyMapTest {
    /**
     * Reads a private field; pass null as the object for a static field.
     */
    private static Object hidden(Class type, Object o, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Vector rows(ItemListScreen editor) throws Exception {
        return (Vector) hidden(MenuScreen.class, editor, "items");
    }

    /** Chooses a command of the editor, as its soft-key bar does. */
    private static void choose(PhoneApp app, ItemListScreen editor, String command) throws Exception {
        SoftKeyBar bar = (SoftKeyBar) hidden(MenuScreen.class, editor, "commandBar");
        // The commands are the editor's own fields, fired with the shared canvas as the
        // displayable.
        bar.fireCommand((Command) Phone.field(editor, command), BaseScreen.getCanvas());
        Phone.settle(app.getDisplay());
    }

    /**
     * The editor's form, once the emulator has also hidden the canvas (it tells the canvas late,
     * and a screen shown on the canvas before that is told twice that it shows).
     */
    private static Form form(PhoneApp app) throws Exception {
        Form form = (Form) Jobs.await(app, Form.class);
        // Waits at most about two seconds for the canvas to be hidden.
        for (int i = 0; i < 100 && BaseScreen.getCanvas().isShown(); i++) {
            Thread.sleep(20);
        }
        return form;
    }

    private static void select(ItemListScreen editor, String row) throws Exception {
        Vector rows = rows(editor);
        for (int i = 0; i < rows.size(); i++) {
            // Rows read "key: command", so a row is found by its key name prefix.
            if (((String) rows.elementAt(i)).startsWith(row)) {
                editor.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows);
    }

    @Test
    public void keysAreAssignedAddedEditedAndDeletedAndKeptOverAnExit() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.open(app, "C:/");
        Jobs.hold(app, '*');
        ItemListScreen editor = (ItemListScreen) Jobs.screen(app);
        String rows = rows(editor).toString();
        // The default map, listed by key names.
        assertTrue(rows, rows.startsWith("[Left soft key: Menu, Right soft key: Back, Extra key 1: Mark,"));
        assertTrue(rows, rows.contains(", #: Shift, 0: Clock,"));
        assertTrue(rows, rows.contains(", Shift+#: Full screen,") && rows.contains(", Hold #: Colors,"));

        // '3' opens the favourites: menu row 6, its item 2
        select(editor, "3:");
        choose(app, editor, "selectCommand");
        Phone.key(app, '6');
        Phone.key(app, '2');
        assertSame(editor, Jobs.screen(app));
        assertTrue(rows(editor).contains("3: " + Localizer.getString(null, 1)));
        // a new key read from the keypad; '9' edited to another key; '7' deleted
        choose(app, editor, "editCommand");
        choose(app, editor, "newCommand");
        // Key -9 is read from the keypad as the new key.
        Phone.key(app, -9);
        // saved with the ID field cleared, the form stays until an ID is filled in
        Form form = form(app);
        // Kept so it can be put back after the save with an empty ID is refused.
        String id = ((TextField) Phone.field(editor, "idField")).getString();
        ((TextField) Phone.field(editor, "idField")).setString("");
        Phone.fire(app, form, Localizer.getString(null, 40));
        assertSame(form, Jobs.screen(app));
        ((TextField) Phone.field(editor, "idField")).setString(id);
        Phone.fire(app, form, Localizer.getString(null, 40));
        select(editor, "9");
        choose(app, editor, "editCommand");
        // String 312 on the form asks for a key, and -11 is the key read next.
        Phone.fire(app, form(app), Localizer.getString(null, 312));
        Phone.key(app, -11);
        Phone.fire(app, form(app), Localizer.getString(null, 40));
        select(editor, "7");
        choose(app, editor, "deleteCommand");
        choose(app, editor, "backCommand");
        // the new key, listed last, opens the settings: menu row 6, its item 4
        editor.setSelectedIndex(editor.getItemCount() - 1);
        choose(app, editor, "selectCommand");
        Phone.key(app, '6');
        Phone.key(app, '4');
        choose(app, editor, "backCommand");
        assertSame(MidletInfo.browser, Jobs.screen(app));

        // Run 0 checks the bindings as set; run 1 checks them after an exit and relaunch.
        for (int run = 0; run < 2; run++) {
            if (run == 1) {
                app.destroyApp(true);
                // a phone starts with an empty key map and reads it from the settings record
                ((Hashtable) hidden(KeyMap.class, null, "keysById")).clear();
                ((Hashtable) hidden(KeyMap.class, null, "codesByKey")).clear();
                app = PhoneApp.launch(false);
                Jobs.listed(app);
            }
            Jobs.open(app, "C:/");
            // '3' now opens the favourites, whose path is fav:/.
            Phone.key(app, '3');
            Jobs.listed(app);
            assertEquals("fav:/", MidletInfo.currentPath);
            // The new key -9 opens the settings.
            Phone.key(app, -9);
            assertTrue(Jobs.screen(app) instanceof SettingsForm2);
            Jobs.open(app, "C:/");
            // -11 now does what '9' did and opens the path list.
            Phone.key(app, -11);
            assertTrue(Jobs.screen(app) instanceof PathListScreen);
            Jobs.open(app, "C:/");
            // '9' and '7' no longer do anything: the browser stays and the mark count stays at -1.
            Phone.key(app, '9');
            Phone.key(app, '7');
            assertSame(MidletInfo.browser, Jobs.screen(app));
            assertEquals(-1, MidletInfo.browser.getMarkCount());
        }
    }
}
