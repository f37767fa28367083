import static org.junit.Assert.*;

import org.junit.Test;

import app.ui2.MidletInfo;
import app.ui2.Settings;

/**
 * View toggles: full-screen list (148, shift '#'), clock or window number in the header (173,
 * '0'), shift (135, '#'); minimize (227, shift '*'); exit (3) with the state saved.
 */
public class ViewTest {
    @Test
    public void viewTogglesMinimizeAndExitKeepTheState() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.file("C:/docs/sub").mkdirs();
        Jobs.open(app, "C:/docs/");
        Jobs.select(app, "sub/");
        // The row count before the toggle: full screen must show more rows, and toggling back must
        // restore exactly this count.
        int rows = ((Integer) Phone.field(MidletInfo.browser, "visibleRows")).intValue();
        Jobs.shift(app, '#');
        assertEquals(Boolean.TRUE, Phone.field(MidletInfo.browser, "fullScreen"));
        assertTrue(((Integer) Phone.field(MidletInfo.browser, "visibleRows")).intValue() > rows);
        Jobs.shift(app, '#');
        assertEquals(rows, ((Integer) Phone.field(MidletInfo.browser, "visibleRows")).intValue());
        assertTrue(Settings.showClock);
        Phone.key(app, '0');
        assertFalse(Settings.showClock);
        // a second window, at E:/
        Phone.key(app, '2');
        Jobs.listed(app);
        Jobs.open(app, "E:/");
        assertEquals(1, MidletInfo.fileList.getCurrent());
        // the program gives up the screen (Display.setCurrent(null)); the emulator ignores that
        Jobs.shift(app, '*');
        assertNotSame(MidletInfo.browser, MidletInfo.displayManager.currentScreen());

        // exit from the background
        MidletInfo.menuPanel.handler.handleCommand(3);
        // Reset the static state, so the values checked after the launch can only come from what
        // the exit saved.
        Settings.showClock = true;
        MidletInfo.currentPath = "";
        MidletInfo.selectedPath = "";
        app = PhoneApp.launch(false);
        Jobs.listed(app);
        // The launch returns to the window that was current at exit, the second one, with the
        // clock still off.
        assertEquals("E:/", MidletInfo.currentPath);
        assertFalse(Settings.showClock);
        Phone.key(app, '1');
        Jobs.listed(app);
        assertEquals("C:/docs/", MidletInfo.currentPath);
        assertEquals("sub/", MidletInfo.selectedPath);
    }
}
