import static org.junit.Assert.*;

import org.junit.Test;

import app.ui2.MidletInfo;
import app.ui2.PathListScreen;

import modules.text.TextEditor;

/**
 * Windows: ten slots, each with its own folder and selection. '2' next, '1' previous, '*' the
 * window shown before, the Windows row of the menu (138..147) and the window list ('9').
 */
public class WindowsTest {
    /**
     * Presses a key, then waits until the browser lists the folder of the window it switched to.
     */
    private static void key(PhoneApp app, char key) throws Exception {
        Phone.key(app, key);
        Jobs.listed(app);
    }

    @Test
    public void eachWindowKeepsItsOwnFolder() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/a/x.txt", "x");
        Jobs.write("C:/a/y.txt", "y");
        Jobs.write("E:/b/z.txt", "z");
        Jobs.open(app, "C:/a/");
        Jobs.select(app, "y.txt");
        key(app, '2');
        // Window numbers count from 0; a window not used before has an empty path.
        assertEquals(1, MidletInfo.fileList.getCurrent());
        assertEquals("", MidletInfo.currentPath);
        Jobs.open(app, "E:/b/");
        key(app, '1');
        assertEquals(0, MidletInfo.fileList.getCurrent());
        assertEquals("C:/a/", MidletInfo.currentPath);
        assertEquals("y.txt", MidletInfo.selectedPath);
        key(app, '*');
        assertEquals("E:/b/", MidletInfo.currentPath);
        assertEquals(".. z.txt", Jobs.names());
        // window 6 from the menu's Windows row, then window 1 from the window list
        MidletInfo.menuPanel.returnTarget = MidletInfo.browser;
        // The Windows row starts at 138, so 143 opens index 143 - 138 = 5, the sixth window.
        MidletInfo.menuPanel.handler.handleCommand(143);
        Jobs.listed(app);
        assertEquals(5, MidletInfo.fileList.getCurrent());
        assertEquals("", MidletInfo.currentPath);
        Phone.key(app, '9');
        PathListScreen list = (PathListScreen) Jobs.await(app, PathListScreen.class);
        list.setSelectedIndex(0);
        Phone.key(app, -6);
        Jobs.listed(app);
        assertEquals(0, MidletInfo.fileList.getCurrent());
        assertEquals("C:/a/", MidletInfo.currentPath);
        assertEquals("y.txt", MidletInfo.selectedPath);
        // the windows' folders are kept over a restart
        app.destroyApp(true);
        app = PhoneApp.launch(false);
        Jobs.listed(app);
        assertEquals("C:/a/", MidletInfo.currentPath);
        assertEquals("y.txt", MidletInfo.selectedPath);
        key(app, '2');
        assertEquals("E:/b/", MidletInfo.currentPath);
    }

    /** Next free ('5') and previous free ('4') skip a window that shows another screen. */
    @Test
    public void freeWindowsAreThoseShowingTheBrowser() throws Exception {
        PhoneApp app = TextDriver.start();
        Jobs.write("C:/a/x.txt", "x");
        Jobs.open(app, "C:/a/");
        TextDriver.open(app, "C:/a/x.txt");
        // Next window from the menu
        MidletInfo.menuPanel.handler.handleCommand(175);
        Jobs.listed(app);
        assertEquals(1, MidletInfo.fileList.getCurrent());
        // Window 0 shows the editor, so previous free from 1 wraps past it to 9, and next free
        // from 9 comes back to 1.
        key(app, '4');
        assertEquals(9, MidletInfo.fileList.getCurrent());
        key(app, '5');
        assertEquals(1, MidletInfo.fileList.getCurrent());
        // Plain previous does not skip: window 0 comes back with its editor, not the list.
        Phone.key(app, '1');
        TextDriver.waitFor(app, TextEditor.class);
        assertEquals(0, MidletInfo.fileList.getCurrent());
    }
}
