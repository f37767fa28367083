import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.ui.CursorNavigator;
import app.ui2.FileListScreen;
import app.ui2.FileSelectCanvas;
import app.ui2.HistoryStore;
import app.ui2.MenuPanel;
import app.ui2.MidletInfo;
import app.ui2.PathListScreen;
import app.ui2.SkinLoader;

/**
 * The main menu panel: the screens its window commands open.
 */
public class MenuPanelTest {
    private static void startBrowser() throws Exception {
        Phone.start();
        new UniFM();
        Field icons = SkinLoader.class.getDeclaredField("icons");
        icons.setAccessible(true);
        // The icons field gets 32 empty slots instead of images from a skin.
        icons.set(null, new Image[32]);
        CursorNavigator.loadKeyMap();
        // The key map is loaded and applied before the browser is created.
        CursorNavigator.applyKeyMap(-1, 0);
        MidletInfo.menuPanel = new MenuPanel();
        MidletInfo.browser = new FileSelectCanvas();
        MidletInfo.fileList = new HistoryStore(MidletInfo.displayManager, 10);
        MidletInfo.currentPath = "fav:/";
        // The browser opens fav:/ before the menu's commands are tried.
        MidletInfo.browser.navigate(null);
    }

    @Test
    public void windowCommandsOpenTheWindowAndContainerLists() throws Exception {
        startBrowser();
        // The panel needs a screen to return to before its commands run.
        MidletInfo.menuPanel.returnTarget = MidletInfo.browser;
        // Command 137 opens the path list, and 297 the file list.
        MidletInfo.menuPanel.handler.handleCommand(137);
        assertTrue(MidletInfo.displayManager.currentScreen() instanceof PathListScreen);
        MidletInfo.menuPanel.handler.handleCommand(297);
        assertTrue(MidletInfo.displayManager.currentScreen() instanceof FileListScreen);
    }
}
