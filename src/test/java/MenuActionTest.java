import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.ui.CursorNavigator;
import app.ui2.FileSelectCanvas;
import app.ui2.MenuPanel;
import app.ui2.MidletInfo;
import app.ui2.Settings;
import app.ui2.SkinLoader;

public class MenuActionTest {
    @Test
    public void cursorCommandsMoveTheSelectionByRowAndPage() throws Exception {
        Phone.start();
        new UniFM();
        Field icons = SkinLoader.class.getDeclaredField("icons");
        icons.setAccessible(true);
        icons.set(null, new Image[32]);
        CursorNavigator.loadKeyMap();
        CursorNavigator.applyKeyMap(-1, 0);
        MidletInfo.errorHandler = new MenuPanel();
        MidletInfo.browser = new FileSelectCanvas();
        // The favourites view lists ".." and the three paths, with row 1 selected.
        Settings.addPath("a/");
        Settings.addPath("b/");
        Settings.addPath("c/");
        MidletInfo.currentPath = "fav:/";
        MidletInfo.browser.navigate(null);
        assertEquals(1, MidletInfo.browser.getSelectedIndex());

        MidletInfo.errorHandler.handler.handleCommand(134);
        assertEquals(2, MidletInfo.browser.getSelectedIndex());
        MidletInfo.errorHandler.handler.handleCommand(133);
        assertEquals(1, MidletInfo.browser.getSelectedIndex());
        // Paging right stops at the last row; paging left from there stops at the first real entry.
        MidletInfo.errorHandler.handler.handleCommand(132);
        assertEquals(3, MidletInfo.browser.getSelectedIndex());
        MidletInfo.errorHandler.handler.handleCommand(131);
        assertEquals(1, MidletInfo.browser.getSelectedIndex());
    }
}
