import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.ui.Localizer;
import app.ui2.Counter;
import app.ui2.MidletInfo;
import app.ui2.NewFileForm;

/**
 * Search (181, '6' after shift): names matching a pattern, in the folder shown, its subfolders
 * and inside containers, collected into the buffer, which the browser then shows.
 */
public class SearchTest {
    @Test
    public void searchCollectsMatchesIntoTheBuffer() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/docs/a.txt", "a");
        Jobs.write("C:/docs/B.TXT", "b");
        Jobs.write("C:/docs/c.log", "c");
        Jobs.write("C:/docs/sub/d.txt", "d");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Phone.file("C:/docs/z.zip")));
        zip.putNextEntry(new ZipEntry("in/e.txt"));
        zip.write("e".getBytes());
        zip.putNextEntry(new ZipEntry("f.log"));
        zip.write("f".getBytes());
        zip.close();
        Jobs.open(app, "C:/docs/");
        Jobs.shift(app, '6');
        Form form = (Form) Jobs.await(app, NewFileForm.class);
        ((TextField) form.get(0)).setString("*.txt");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] { true, true, true });
        Phone.fire(app, form, Localizer.getString(null, 233));
        Jobs.report(app);
        assertEquals("buf:/", MidletInfo.currentPath);
        TreeSet found = new TreeSet();
        for (Enumeration en = Counter.keys(); en.hasMoreElements();) {
            found.add(en.nextElement());
        }
        assertEquals("[C:/docs/B.TXT, C:/docs/a.txt, C:/docs/sub/d.txt, C:/docs/z.zip/in/e.txt]", found.toString());
        assertEquals(".. B.TXT a.txt d.txt e.txt", Jobs.names());
    }
}
