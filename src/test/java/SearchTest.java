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
    /** Searches from the folder shown, with the scope (0..2) and options chosen on the form. */
    private static String search(PhoneApp app, String pattern, int scope, boolean[] options) throws Exception {
        // Shift then '6' opens the search form.
        Jobs.shift(app, '6');
        Form form = (Form) Jobs.await(app, NewFileForm.class);
        ((TextField) form.get(0)).setString(pattern);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(scope, true);
        ((ChoiceGroup) form.get(2)).setSelectedFlags(options);
        // Command 233 starts the search.
        Phone.fire(app, form, Localizer.getString(null, 233));
        // Waits for the search job to finish before reading the buffer.
        Jobs.report(app);
        // The results replace the listing: the browser now shows the buffer.
        assertEquals("buf:/", MidletInfo.currentPath);
        // The TreeSet sorts the keys, so the result does not depend on the buffer's enumeration
        // order.
        TreeSet found = new TreeSet();
        for (Enumeration en = Counter.keys(); en.hasMoreElements();) {
            found.add(en.nextElement());
        }
        return found.toString();
    }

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
        // With all three options on, B.TXT matches through ignore case, d.txt through subfolders
        // and e.txt through the zip. The .log names never match.
        assertEquals("[C:/docs/B.TXT, C:/docs/a.txt, C:/docs/sub/d.txt, C:/docs/z.zip/in/e.txt]",
                search(app, "*.txt", 0, new boolean[] { true, true, true }));
        // The buffer lists bare names after "..".
        assertEquals(".. B.TXT a.txt d.txt e.txt", Jobs.names());
        // back (right soft key) leaves the results for the folder searched
        Phone.key(app, -7);
        Jobs.listed(app);
        assertEquals("C:/docs/", MidletInfo.currentPath);
    }

    /**
     * The scope: this drive from a folder below its root, or all drives; without ignore case,
     * subfolders or containers the search stays out of them.
     */
    @Test
    public void theScopeAndOptionsBoundTheSearch() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        // a search adds to the buffer, which an earlier test may have left filled
        Counter.clearAll();
        Jobs.write("C:/top.txt", "t");
        Jobs.write("C:/TOP2.TXT", "t");
        Jobs.write("C:/docs/a.txt", "a");
        Jobs.write("C:/docs/sub/d.txt", "d");
        Jobs.write("E:/e.txt", "e");
        Jobs.write("E:/f/g.txt", "g");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Phone.file("C:/z.zip")));
        zip.putNextEntry(new ZipEntry("in.txt"));
        zip.close();
        Jobs.open(app, "C:/docs/");
        // Scope 1 searches all of C: from below its root. Without ignore case TOP2.TXT is left
        // out, without containers z.zip/in.txt is too, and E: is never reached.
        assertEquals("[C:/docs/a.txt, C:/docs/sub/d.txt, C:/top.txt]",
                search(app, "*.txt", 1, new boolean[] { false, true, false }));
        // Cleared again, or the first search's hits would still be counted.
        Counter.clearAll();
        Jobs.open(app, "C:/docs/");
        // With all drives and no subfolders, only the top of each root is searched, so
        // C:/docs/a.txt is not found even though the search starts there.
        assertEquals("[C:/TOP2.TXT, C:/top.txt, E:/e.txt]",
                search(app, "*.txt", 2, new boolean[] { true, false, false }));
    }
}
