import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.ui.Localizer;
import app.ui2.DriveInfoForm;
import app.ui2.FileInfoForm;
import app.ui2.FileUtil;
import app.ui2.MidletInfo;

/**
 * File info with its attributes (29), and drive info (36).
 */
public class InfoTest {
    /** The form's rows as "label: value" lines. */
    private static String rows(Form form) {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Only TextField rows are collected; the attribute ChoiceGroup is left out.
            if (item instanceof TextField) {
                rows.append(item.getLabel()).append(": ").append(((TextField) item).getString()).append('\n');
            }
        }
        return rows.toString();
    }

    private static String row(int label, String value) {
        return Localizer.getString(null, label) + ": " + value + "\n";
    }

    @Test
    public void fileInfoShowsTheEntryAndSetsItsAttributes() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "abc");
        Jobs.write("C:/w/d/b.txt", "b");
        Phone.file("C:/w/d/e").mkdir();
        Jobs.open(app, "C:/w/");
        Jobs.select(app, "d/");
        Jobs.shift(app, '7');
        Form form = (Form) Jobs.screen(app);
        assertTrue(form instanceof FileInfoForm);
        // Folder d holds one file and one folder (b.txt and e), the two arguments of string 159.
        String contains = Localizer.getStringWithArgs(null, 159, new String[] { "1", "1" });
        assertTrue(rows(form), rows(form).startsWith(row(44, "C:/w/d/")));
        assertTrue(rows(form), rows(form).endsWith(row(158, contains)));
        // Goes back to the browser so the next select starts from it.
        MidletInfo.displayManager.show(MidletInfo.browser);

        Jobs.select(app, "a.txt");
        Jobs.shift(app, '7');
        form = (Form) Jobs.screen(app);
        // "abc" is written as 3 bytes, so the size row shows 3.
        assertTrue(rows(form), rows(form).startsWith(row(45, "C:/w/a.txt") + row(46, FileUtil.formatSize(3, true))));
        // the first attribute is read-only
        ((ChoiceGroup) form.get(form.size() - 1)).setSelectedIndex(0, true);
        Phone.fire(app, form, Localizer.getString(null, 40));
        assertSame(MidletInfo.browser, Jobs.screen(app));
        // Saving with read-only set must remove the owner's write permission from the host file.
        assertFalse(Files.getPosixFilePermissions(Phone.file("C:/w/a.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void driveInfoShowsTheSizesOfTheDrive() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "abc");
        Jobs.open(app, "C:/w/");
        Jobs.shift(app, '8');
        Form form = (Form) Jobs.screen(app);
        assertTrue(form instanceof DriveInfoForm);
        java.io.File c = Phone.file("C:");
        // The total size is taken from the host folder that stands for drive C:.
        String total = FileUtil.formatSize(c.getTotalSpace(), true);
        assertTrue(rows(form), rows(form).startsWith(row(160, "C:/") + row(161, total) + Localizer.getString(null, 162)));
        assertTrue(rows(form), rows(form).contains(Localizer.getString(null, 163) + ": "));
        MidletInfo.displayManager.show(MidletInfo.browser);
        // info on ".." of a drive's top folder is drive info
        Jobs.open(app, "E:/");
        // Key -1 moves the cursor onto the ".." row.
        Phone.key(app, -1);
        Jobs.shift(app, '7');
        form = (Form) Jobs.screen(app);
        assertTrue(form instanceof DriveInfoForm);
        assertTrue(rows(form), rows(form).startsWith(row(160, "E:/")));
    }
}
