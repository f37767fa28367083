import static org.junit.Assert.*;

import org.junit.Test;

import app.ui2.Settings;

public class BrowserStartTest {
    @Test
    public void underTheBrowserHostTheFirstRunTakesTheLowEndSettings() throws Exception {
        // Runs the shared first-run check under the browser host before the settings are checked.
        StartTest.firstRunAndNextStart(true);
        assertFalse(Settings.fastEncodingTables);
        assertTrue(Settings.useSimpleGraphics);
    }
}
