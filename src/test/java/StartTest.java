import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import app.ui.Localizer;
import app.ui2.BaseAlert;
import app.ui2.FileEntry;
import app.ui2.MidletInfo;
import app.ui2.PromptForm;
import app.ui2.SettingsForm;

public class StartTest {
    /**
     * Lets pending screen changes finish before reading the current screen.
     */
    static Displayable current(Display display) throws Exception {
        Phone.settle(display);
        return display.getCurrent();
    }

    @Test
    public void theFirstRunSetupLandsOnTheRootsAndTheNextStartGoesStraightThere() throws Exception {
        firstRunAndNextStart(false);
    }

    /**
     * browserHost is passed through to PhoneApp.launch, so this helper serves more than one host.
     */
    static void firstRunAndNextStart(boolean browserHost) throws Exception {
        Phone.start();
        PhoneApp app = PhoneApp.launch(browserHost);
        Display display = app.getDisplay();
        // A first run opens the setup form.
        SettingsForm setup = (SettingsForm) current(display);
        Phone.fire(app, setup, Localizer.getString(null, 40));
        // the notice's OK, on a soft key
        assertTrue(MidletInfo.displayManager.currentScreen() instanceof BaseAlert);
        Phone.key(app, -6);
        PromptForm licence = (PromptForm) current(display);
        // Command 18 accepts the licence.
        Phone.fire(app, licence, Localizer.getString(null, 18));
        assertTrue(Phone.waitFor(display, MidletInfo.browser));
        // The roots are listed first, C:/ before E:/.
        assertTrue(names(), names().startsWith("C:/ E:/ "));
        // the default keys are bound: DOWN moves to the next root
        Phone.key(app, -2);
        // The selection moves from row 0 to row 1.
        assertEquals(1, MidletInfo.browser.getSelectedIndex());
        app.destroyApp(true);

        // No setup or licence this time: the launch goes straight to the roots.
        display = PhoneApp.launch(browserHost).getDisplay();
        assertTrue(Phone.waitFor(display, MidletInfo.browser));
        assertTrue(names(), names().startsWith("C:/ E:/ "));
    }

    private static String names() {
        StringBuffer names = new StringBuffer();
        for (java.util.Enumeration en = MidletInfo.browser.getEntries(); en.hasMoreElements();) {
            FileEntry e = (FileEntry) en.nextElement();
            names.append(names.length() > 0 ? " " : "").append(e.getFileName());
        }
        return names.toString();
    }
}
