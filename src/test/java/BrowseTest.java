import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.List;

import org.junit.Test;

import app.archive.ModuleRegistry;
import app.ui.Localizer;
import app.ui2.MidletInfo;

/**
 * Browsing: folders, roots and ZIP containers opened with the select key and left with the back
 * key, the cursor keys, and "open with" (279) once, always and reset.
 */
public class BrowseTest {
    /**
     * Writes one entry holding "hello", so the archive lists like a folder with that one entry.
     */
    static void zip(String path, String entry) throws Exception {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(Phone.file(path)));
        z.putNextEntry(new ZipEntry(entry));
        z.write("hello".getBytes());
        z.closeEntry();
        z.close();
    }

    private static void fire(PhoneApp app) throws Exception {
        // Every key press waits for Jobs.listed, so assertions see the finished listing.
        Phone.key(app, -5);
        Jobs.listed(app);
    }

    private static void back(PhoneApp app) throws Exception {
        Phone.key(app, -7);
        Jobs.listed(app);
    }

    @Test
    public void foldersRootsAndZipFilesOpenAsFoldersAndBackGoesUp() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.file("C:/docs/sub").mkdirs();
        Jobs.write("C:/docs/a.txt", "a");
        // The entry path "in/x.txt" alone makes in/ show as a folder inside the ZIP.
        zip("C:/docs/b.zip", "in/x.txt");
        fire(app);
        assertEquals("C:/", MidletInfo.currentPath);
        assertEquals(".. docs/", Jobs.names());
        fire(app);
        assertEquals(".. a.txt b.zip sub/", Jobs.names());
        Jobs.select(app, "b.zip");
        fire(app);
        assertEquals("C:/docs/b.zip/", MidletInfo.currentPath);
        assertEquals(".. in/", Jobs.names());
        fire(app);
        assertEquals(".. x.txt", Jobs.names());
        back(app);
        assertEquals("C:/docs/b.zip/", MidletInfo.currentPath);
        assertEquals("in/", MidletInfo.selectedPath);
        // ".." goes up as the back key does, to the container's own entry
        Phone.key(app, -1);
        fire(app);
        assertEquals("C:/docs/", MidletInfo.currentPath);
        assertEquals("b.zip", MidletInfo.selectedPath);
        back(app);
        back(app);
        // Leaving the top folder shows the root list: the drives and localized entry 1.
        assertEquals("", MidletInfo.currentPath);
        assertEquals("C:/ E:/ " + Localizer.getString(null, 1), Jobs.names());
        assertEquals("C:/", MidletInfo.selectedPath);
    }

    @Test
    public void arrowKeysMoveByLineAndPageAndWrapAround() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        for (int i = 10; i < 40; i++) {
            Jobs.write("C:/many/f" + i + ".txt", "");
        }
        Jobs.open(app, "C:/many/");
        // Thirty files f10..f39 plus ".." at index 0 put the last file at index 30.
        int last = 30;
        // The page size comes from the browser's visibleRows, so the expected page jump follows
        // the screen height.
        int page = ((Integer) Phone.field(MidletInfo.browser, "visibleRows")).intValue();
        // A fresh listing selects index 1, the first entry after "..".
        assertEquals(1, MidletInfo.browser.getSelectedIndex());
        Phone.key(app, -2);
        assertEquals(2, MidletInfo.browser.getSelectedIndex());
        Phone.key(app, -1);
        Phone.key(app, -1);
        assertEquals("..", MidletInfo.selectedPath);
        Phone.key(app, -1);
        // Moving up from ".." wraps to the last entry.
        assertEquals(last, MidletInfo.browser.getSelectedIndex());
        // Moving down from the last entry wraps to "..".
        Phone.key(app, -2);
        assertEquals(0, MidletInfo.browser.getSelectedIndex());
        Phone.key(app, -2);
        // a page down and back up; from the first entry a page up goes to the last, and from
        // there a page down to the first entry again
        Phone.key(app, -4);
        assertEquals(1 + page, MidletInfo.browser.getSelectedIndex());
        Phone.key(app, -3);
        assertEquals(1, MidletInfo.browser.getSelectedIndex());
        Phone.key(app, -3);
        assertEquals(last, MidletInfo.browser.getSelectedIndex());
        Phone.key(app, -4);
        assertEquals(1, MidletInfo.browser.getSelectedIndex());
    }

    private static void openWith(PhoneApp app, int command) throws Exception {
        // Opens the module list that Jobs.await waits for.
        Jobs.shift(app, '9');
        List modules = (List) Jobs.await(app, List.class);
        for (int i = 0; i < modules.size(); i++) {
            // String 5 is the label of the ZIP module, which opens pack.dat as a folder below.
            if (modules.getString(i).equals(Localizer.getString(null, 5))) {
                modules.setSelectedIndex(i, true);
            }
        }
        // Commands 27, 326 and 327 are once, always and reset, as the steps below show.
        Phone.fire(app, modules, Localizer.getString(null, command));
        Jobs.listed(app);
    }

    @Test
    public void openWithAModuleOnceAlwaysOrReset() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        zip("C:/pack.dat", "x.txt");
        Jobs.open(app, "C:/");
        Jobs.select(app, "pack.dat");
        // once: the ZIP module opens it as a folder, and the choice is not kept
        openWith(app, 27);
        assertEquals("C:/pack.dat/", MidletInfo.currentPath);
        assertEquals(".. x.txt", Jobs.names());
        back(app);
        assertEquals(null, ModuleRegistry.getAlias("dat"));
        // always: every .dat file opens as a ZIP, after a restart too, until reset
        openWith(app, 326);
        assertEquals("C:/pack.dat/", MidletInfo.currentPath);
        back(app);
        // The restart checks that the "always" alias outlives the app and that the launch reopens
        // C:/.
        app.destroyApp(true);
        app = PhoneApp.launch(false);
        Jobs.listed(app);
        assertEquals("C:/", MidletInfo.currentPath);
        Jobs.select(app, "pack.dat");
        fire(app);
        assertEquals("C:/pack.dat/", MidletInfo.currentPath);
        back(app);
        openWith(app, 327);
        // Reset removes the alias, leaving none for "dat" as before.
        assertEquals(null, ModuleRegistry.getAlias("dat"));
    }

    @Test
    public void anAliasToAModuleWithoutATypeTagIsSet() {
        ModuleRegistry.setAlias("dat", "modules.text.TextFileSource", false);
        assertEquals("modules.text.TextFileSource", ModuleRegistry.getAlias("dat"));
        assertEquals(0, ModuleRegistry.getModuleType("dat"));
        // Clearing the alias keeps it from reaching the other tests.
        ModuleRegistry.setAlias("dat", null, false);
    }
}
