import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.archive.StringCodec;
import app.ui.Localizer;

public class LocalizerTest {
    @BeforeClass
    public static void loadStrings() {
        Phone.start();
        // The MIDlet's controller gives Localizer its host.
        new UniFM();
        // All tests in the class read their strings from the "xx" language.
        Localizer.setLanguage("xx");
    }

    @Test
    public void stringsFollowReferencesSectionsAndEscapes() {
        assertEquals("Copy %A", Localizer.getString(null, 2));
        assertEquals("Moved %A", Localizer.getString(null, 205));
        assertEquals("First line\nsecond line", Localizer.getString(null, 3));
        assertEquals("4", Localizer.getString(null, 4));
    }

    /**
     * A replacement that never ends fails after five seconds instead of blocking the run.
     */
    @Test(timeout = 5000)
    public void theArgumentTakesThePlaceOfPercentA() {
        assertEquals("Copy a.txt", Localizer.getStringWithArg(null, 2, "a.txt"));
    }

    @Test
    public void aHashValueNamesAStringCountedFromItsItemsOffset() {
        // "#5" names a string counted from the module's items offset, the same text as id 205; a
        // value without '#' is returned as it is.
        assertEquals("Moved %A", StringCodec.resolve("modules.Demo", "#5"));
        assertEquals("Plain", StringCodec.resolve("modules.Demo", "Plain"));
    }
}
