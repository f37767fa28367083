import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.ui.Localizer;
import app.ui2.ColorPicker;
import app.ui2.MidletInfo;
import app.ui2.PaletteCanvas;
import app.ui2.Settings;
import app.ui2.ThemeLoader;

/**
 * The colour scheme: a scheme file (MCS signature, ten colours) opened in the browser, and the
 * colour list (152) with its palette and colour editor, kept with the settings.
 */
public class ColorSchemeTest {
    @Test
    public void aSchemeFileOpenedInTheBrowserSetsTheColours() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Phone.file("C:/night.mcs")));
        // The signature comes first, then ten big-endian ints with no alpha byte.
        out.writeBytes("MCS");
        // Fore, AltFore, HLFore, DKBorder, Disabled, Back1, Back2, SelFore, SelBack1, SelBack2
        int[] ten = { 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x101010, 0x808080, 0x000040, 0x000020, 0xFFFFFF, 0xC00000, 0x400000 };
        for (int i = 0; i < ten.length; i++) {
            out.writeInt(ten[i]);
        }
        out.close();
        Jobs.open(app, "C:/");
        Jobs.select(app, "night.mcs");
        Phone.key(app, -5);
        // The colours are checked only after the listing is back, so the scheme has been applied
        // by then.
        Jobs.listed(app);
        // the other slots are copies of these, made opaque; Drap is Back1 at alpha C0
        assertArrayEquals(new int[] {
            0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFFFF, 0xFFFFFF00, 0xFF101010, 0xFF808080,
            0xFF000040, 0xFF000020, 0xFFFFFFFF, 0xFFC00000, 0xFF400000, 0xFFFFFF00, 0xFF00FFFF,
            0xFF000040, 0xFF000020, 0xFFFFFFFF, 0xFFC00000, 0xFF400000, 0xFFFFFF00, 0xFFFFFFFF,
            0xFFC00000, 0xFF400000, 0xC0000040, 0xFFFFFF00, 0xFFFFFF00 }, ThemeLoader.colors);
        // no built-in style covers them at the next start
        assertEquals(-1, Settings.styleIndex);
    }

    @Test
    public void aSchemeEditedInTheColourListSurvivesARestart() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        // the compiled-in values, which the other test may have changed in this VM
        ThemeLoader.colors[0] = 0xFF000080;
        ThemeLoader.colors[3] = 0xFFFFFFFF;
        // Holding '#' opens the colour list, with one row for each of the 26 slots of
        // ThemeLoader.colors.
        Jobs.hold(app, '#');
        List list = (List) Jobs.screen(app);
        assertEquals(Localizer.getString(null, 152), list.getTitle());
        assertEquals(26, list.size());
        // names from /lang/en/colors.ini
        assertEquals("Text", list.getString(0));
        assertEquals("Light border", list.getString(3));

        // white is a palette colour: the palette opens on it, and one column right is FFFF9999
        list.setSelectedIndex(3, true);
        // Fires the list's select command directly instead of by a key press.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        Jobs.await(app, PaletteCanvas.class);
        Phone.key(app, -4);
        Phone.key(app, -6);
        assertSame(list, Jobs.screen(app));
        // FF000080 is not: the editor opens on it, and '2' turns its red over
        list.setSelectedIndex(0, true);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        Jobs.await(app, ColorPicker.class);
        Phone.key(app, '2');
        Phone.key(app, -6);
        assertSame(list, Jobs.screen(app));
        // Confirming the list applies and keeps the edited colours.
        Phone.fire(app, list, Localizer.getString(null, 40));
        Jobs.listed(app);
        assertEquals(0xFFFF0080, ThemeLoader.colors[0]);
        assertEquals(0xFFFF9999, ThemeLoader.colors[3]);

        app.destroyApp(true);
        // a new VM starts without them
        Arrays.fill(ThemeLoader.colors, 0);
        // The relaunch must read both edits back from the settings, and untouched slot 9 as well,
        // since every slot was zeroed.
        app = PhoneApp.launch(false);
        assertTrue(Phone.waitFor(app.getDisplay(), MidletInfo.browser));
        assertEquals(0xFFFF0080, ThemeLoader.colors[0]);
        assertEquals(0xFFFF9999, ThemeLoader.colors[3]);
        assertEquals(0xFFFFFFFF, ThemeLoader.colors[9]);
    }
}
