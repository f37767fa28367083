import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

import app.ui2.FileEntry;
import app.ui2.MidletInfo;

/**
 * Sort (held '1'..'4' = name, extension, size, date; held '5' = descending, held '6' = ignore
 * case): the folder listed again in that order, folders first, ".." on top.
 */
public class SortTest {
    /**
     * Mixed case, so the extension order must ignore case: "LOG" sorts between "dat" and "txt".
     */
    private static final String[] EXTENSIONS = { "txt", "LOG", "dat", "Txt" };

    /** The browser's names in the order listed. */
    private static String listed() {
        StringBuilder s = new StringBuilder();
        for (Enumeration en = MidletInfo.browser.getEntries(); en.hasMoreElements();) {
            s.append(s.length() > 0 ? " " : "").append(((FileEntry) en.nextElement()).getFileName());
        }
        return s.toString();
    }

    private static String ext(String name) {
        // Everything after the last dot. A name without a dot would give the whole name.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** ".." and the folder, then the files in the order given. */
    private static String expected(List files, Comparator order) {
        List sorted = new ArrayList(files);
        Collections.sort(sorted, order);
        // The folder comes right after ".." whatever the key. A null comparator gives String's
        // natural, case-sensitive order.
        return ".. dir/ " + String.join(" ", sorted);
    }

    @Test
    public void eachSortKeyListsTheFolderInItsOrder() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        final List files = new ArrayList();
        final java.util.Map size = new java.util.HashMap();
        final java.util.Map date = new java.util.HashMap();
        for (int i = 0; i < 40; i++) {
            // names mixing the case of their first letter; sizes and dates all different
            String name = (char) ((i % 3 == 0 ? 'A' : 'a') + (i * 7) % 26) + "f" + i + "." + EXTENSIONS[i % 4];
            files.add(name);
            StringBuilder text = new StringBuilder();
            // 17 and 40 share no factor, so i = 0..39 gives each length 0..39 once and no two
            // sizes tie. The same holds for 13 below.
            for (int k = 0; k < (i * 17) % 40; k++) {
                text.append('x');
            }
            Jobs.write("C:/t/" + name, text.toString());
            size.put(name, new Integer(text.length()));
            Phone.file("C:/t/" + name).setLastModified(1000000000000L + ((i * 13) % 40) * 60000L);
            // Read back, so the expected order uses the time the file really got.
            date.put(name, new Long(Phone.file("C:/t/" + name).lastModified()));
        }
        Phone.file("C:/t/dir").mkdir();
        Jobs.open(app, "C:/t/");
        Comparator byName = String.CASE_INSENSITIVE_ORDER;

        Jobs.hold(app, '1');
        Jobs.listed(app);
        assertEquals(expected(files, byName), listed());

        // Holding '6' turns ignore case off: capitals sort before lower case.
        Jobs.hold(app, '6');
        Jobs.listed(app);
        assertEquals(expected(files, null), listed());
        // Held again, it turns ignore case back on for the following keys.
        Jobs.hold(app, '6');
        Jobs.listed(app);

        Jobs.hold(app, '2');
        Jobs.listed(app);
        assertEquals(expected(files, new Comparator() {
            public int compare(Object a, Object b) {
                int c = ext((String) a).compareToIgnoreCase(ext((String) b));
                // Files with the same extension fall back to their names.
                return c != 0 ? c : ((String) a).compareToIgnoreCase((String) b);
            }
        }), listed());

        Comparator bySize = new Comparator() {
            public int compare(Object a, Object b) {
                return ((Integer) size.get(a)).compareTo((Integer) size.get(b));
            }
        };
        Jobs.hold(app, '3');
        Jobs.listed(app);
        assertEquals(expected(files, bySize), listed());

        // Held '5' reverses the size order. The second hold below undoes it.
        Jobs.hold(app, '5');
        Jobs.listed(app);
        assertEquals(expected(files, Collections.reverseOrder(bySize)), listed());
        Jobs.hold(app, '5');
        Jobs.listed(app);

        Jobs.hold(app, '4');
        Jobs.listed(app);
        assertEquals(expected(files, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Long) date.get(a)).compareTo((Long) date.get(b));
            }
        }), listed());
    }
}
