import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.archive.ModuleRegistry;
import app.ui.Localizer;
import app.ui2.FileEntry;
import app.ui2.MidletInfo;
import app.ui2.Settings;
import app.ui2.SettingsForm2;
import modules.text.TextOptions;

/**
 * Settings (38, menu row 6): saved, applied at once and after an exit; the module options reached
 * from the settings; every field of the settings record read back as written.
 */
public class SettingsTest {
    /** The browser's entries in the order it lists them. */
    private static String order() {
        StringBuffer s = new StringBuffer();
        for (Enumeration en = MidletInfo.browser.getEntries(); en.hasMoreElements();) {
            s.append(((FileEntry) en.nextElement()).getFileName()).append(' ');
        }
        // Drops the space left after the last name.
        return s.toString().trim();
    }

    private static SettingsForm2 settings(PhoneApp app) throws Exception {
        // The left soft key opens the menu, then '6' and '4' reach the settings form.
        Phone.key(app, -6);
        Phone.key(app, '6');
        Phone.key(app, '4');
        return (SettingsForm2) Jobs.await(app, SettingsForm2.class);
    }

    @Test
    public void aChangedSettingTakesEffectAndIsKeptOverAnExit() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/a.txt", "a");
        Jobs.write("C:/b.txt", "b");
        Jobs.open(app, "C:/");
        assertEquals(".. a.txt b.txt", order());
        SettingsForm2 form = settings(app);
        // "Descending" in the sort options
        ((ChoiceGroup) Phone.field(form, "sortOptionsGroup")).setSelectedIndex(0, true);
        // Command 40 saves the form and applies it.
        Phone.fire(app, form, Localizer.getString(null, 40));
        Jobs.listed(app);
        // Applied at once: the folder is already listed in descending order.
        assertEquals(".. b.txt a.txt", order());
        app.destroyApp(true);

        // Reset in memory, so the order after the launch can only come from the saved record.
        Settings.sortDescending = false;
        app = PhoneApp.launch(false);
        Jobs.listed(app);
        // The next start reopens the folder shown at the exit.
        assertEquals("C:/", MidletInfo.currentPath);
        assertEquals(".. b.txt a.txt", order());
        form = settings(app);
        assertTrue(((ChoiceGroup) Phone.field(form, "sortOptionsGroup")).isSelected(0));
    }

    @Test
    public void aClearedNumberFieldKeepsItsValueAndTheOtherSettingsAreSaved() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        int timeout = Settings.monitorIntervalMillis;
        SettingsForm2 form = settings(app);
        ((TextField) Phone.field(form, "monitorIntervalField")).setString("");
        ((TextField) Phone.field(form, "animationSpeedField")).setString("");
        ((ChoiceGroup) Phone.field(form, "sortOptionsGroup")).setSelectedIndex(0, true);
        Phone.fire(app, form, Localizer.getString(null, 40));
        Jobs.listed(app);
        // An emptied number field leaves its value as it was.
        assertEquals(timeout, Settings.monitorIntervalMillis);
        // The save still goes on, so the sort choice is kept.
        assertTrue(Settings.sortDescending);
        // Restored for later tests in this JVM.
        Settings.sortDescending = false;
    }

    /** "Read attributes" makes the browser read each entry's hidden flag. */
    @Test
    public void readAttributesMarksHiddenEntries() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/.h", "h");
        Jobs.open(app, "C:/");
        // Item 0 is "Show hidden" and item 1 is "Read attributes". Each pass reopens the form, so
        // the saved choices carry over.
        for (int item = 0; item < 2; item++) {
            // "Show hidden", then "Read attributes"
            SettingsForm2 form = settings(app);
            ((ChoiceGroup) Phone.field(form, "behaviorGroup")).setSelectedIndex(item, true);
            Phone.fire(app, form, Localizer.getString(null, 40));
            Jobs.listed(app);
            assertEquals(".. .h", order());
            // With only "Show hidden", .h is listed but not flagged hidden. The flag is set only
            // once attributes are read.
            assertEquals(item == 1, MidletInfo.browser.getEntry(1).isHidden());
        }
    }

    @Test
    public void moduleOptionsAreSavedFromTheSettings() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        SettingsForm2 form = settings(app);
        // Command 279 opens the list of module options.
        Phone.fire(app, form, Localizer.getString(null, 279));
        List modules = (List) Jobs.await(app, List.class);
        assertEquals(ModuleRegistry.getDescription("modules.text.TextOptions"), modules.getString(0));
        // Sends SELECT_COMMAND the way a key press on the list would.
        org.microemu.MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, modules);
        Form options = (Form) Jobs.screen(app);
        // "wrap lines"
        ((ChoiceGroup) options.get(0)).setSelectedIndex(0, true);
        Phone.fire(app, options, Localizer.getString(null, 40));
        // Saving the options returns to the modules list.
        assertSame(modules, Jobs.screen(app));
        app.destroyApp(true);

        // Reset, so after the launch the value can only come from the saved options.
        TextOptions.showLineBreaks = false;
        PhoneApp.launch(false);
        assertTrue(TextOptions.showLineBreaks);
    }

    @Test
    public void theSettingsRecordReadsBackEveryField() throws Exception {
        Phone.start();
        Hashtable written = new Hashtable();
        Hashtable before = new Hashtable();
        Field[] fields = Settings.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) {
                continue;
            }
            Object v = f.get(null);
            before.put(f, v);
            // a value unlike the default and unlike its neighbours
            if (v instanceof Boolean) {
                v = Boolean.valueOf(!((Boolean) v).booleanValue());
            } else if (v instanceof Integer) {
                // Adding i makes every int field unique, so two fields swapped in the record would
                // fail. For example, a default of 0 at index 3 becomes 13.
                v = new Integer(((Integer) v).intValue() + 10 + i);
            } else if (v instanceof Float) {
                v = new Float(((Float) v).floatValue() + 0.5f);
            } else if (v instanceof String) {
                v = "v" + i;
            } else {
                // Fields of other types are not checked.
                continue;
            }
            f.set(null, v);
            written.put(f, v);
        }
        Settings.saveSettings();
        set(before);
        Settings.loadSettings();
        // Every one of the 38 public static fields must be written, so a field added to Settings
        // changes this count.
        assertEquals(38, written.size());
        Hashtable read = new Hashtable();
        for (Enumeration en = written.keys(); en.hasMoreElements();) {
            Field f = (Field) en.nextElement();
            read.put(f, f.get(null));
        }
        // the next test of this JVM starts with the defaults
        set(before);
        assertEquals(written, read);
    }

    private static void set(Hashtable values) throws Exception {
        for (Enumeration en = values.keys(); en.hasMoreElements();) {
            Field f = (Field) en.nextElement();
            f.set(null, values.get(f));
        }
    }
}
