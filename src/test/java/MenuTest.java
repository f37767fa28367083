import static org.junit.Assert.*;

import org.junit.Test;

import app.ui.CursorNavigator;
import app.ui2.DriveInfoForm;
import app.ui2.MenuPanel;
import app.ui2.MidletInfo;
import app.ui2.Settings;

/**
 * The menu (2, left soft key): its rows enabled as MenuPanel's masks say for the view, and its
 * keys.
 */
public class MenuTest {
    /**
     * Presses the left soft key and casts the screen that comes up; the cast fails if that screen
     * is not the menu.
     */
    private static MenuPanel menu(PhoneApp app) throws Exception {
        Phone.key(app, -6);
        return (MenuPanel) Jobs.screen(app);
    }

    @Test
    public void theMenuEnablesWhatTheViewAllowsAndRunsTheChosenEntry() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/a.txt", "a");
        BrowseTest.zip("C:/b.zip", "x.txt");
        // roots: no paste, no file info, but drive info; the keys skip the disabled rows
        MenuPanel menu = menu(app);
        assertFalse(menu.isItemEnabled(28));
        assertFalse(menu.isItemEnabled(29));
        assertTrue(menu.isItemEnabled(36));
        Phone.key(app, -2);
        Phone.key(app, -5);
        Phone.key(app, -5);
        assertTrue(Jobs.screen(app) instanceof DriveInfoForm);

        Jobs.open(app, "C:/");
        Jobs.select(app, "a.txt");
        menu = menu(app);
        assertTrue(menu.isItemEnabled(29));
        assertTrue(menu.isItemEnabled(30));
        assertFalse(menu.isItemEnabled(28));
        assertFalse(menu.isItemEnabled(95));
        menu.dismiss();
        // with the buffer filled, paste is offered; in a container, its "Archive" row
        Jobs.shift(app, '2');
        Jobs.open(app, "C:/b.zip/");
        menu = menu(app);
        assertTrue(menu.isItemEnabled(28));
        assertTrue(menu.isItemEnabled(95));
        assertTrue(menu.isItemEnabled(244));
        menu.dismiss();
        Jobs.open(app, "buf:/");
        menu = menu(app);
        assertFalse(menu.isItemEnabled(28));
        assertFalse(menu.isItemEnabled(29));
        assertTrue(menu.isItemEnabled(11));
    }

    /**
     * The timeout turns an endless search for an enabled row into a failure rather than a hung
     * run.
     */
    @Test(timeout = 20000)
    public void rowKeysReturnWhenNoRowIsEnabled() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        MenuPanel menu = menu(app);
        // Turns off every row in the menu's private table, which the view's masks alone never do,
        // so the row keys have no row to land on and must give up.
        boolean[][] enabled = (boolean[][]) Phone.field(menu, "enabled");
        for (int i = 0; i < enabled.length; i++) {
            enabled[i][0] = false;
        }
        menu.keyPressed(CursorNavigator.keyDown);
        menu.keyPressed(CursorNavigator.keyUp);
        // The keys found nothing and returned, so the first row stays selected.
        assertEquals(0, ((Integer) Phone.field(menu, "selectedRow")).intValue());
    }

    @Test
    public void theCompactMenuTakesNoDigitOfARowItHides() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        // Settings.fullMenu is static and outlives this test. It is set back at the end, but a
        // failed assert before that leaves it off for later tests.
        Settings.fullMenu = false;
        MenuPanel menu = menu(app);
        Phone.key(app, '7');
        // The compact menu hides the row of '7', so the digit selects nothing: no sub-entry, and
        // the selection stays on the first row.
        assertEquals(-1, ((Integer) Phone.field(menu, "selectedSub")).intValue());
        assertEquals(0, ((Integer) Phone.field(menu, "selectedRow")).intValue());
        Phone.key(app, '6');
        // '6' belongs to a row that is shown, so it selects that row and its first sub-entry.
        assertEquals(5, ((Integer) Phone.field(menu, "selectedRow")).intValue());
        assertEquals(0, ((Integer) Phone.field(menu, "selectedSub")).intValue());
        Settings.fullMenu = true;
    }
}
