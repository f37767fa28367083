import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.Test;

import app.ui2.BaseAlert;
import app.ui2.Counter;
import app.ui2.FileEntry;
import app.ui2.MidletInfo;

/**
 * Marking (88, 89, 90), copying and cutting into the buffer (31, 32), and the buffer's own view
 * (81), where delete (11) drops an entry and back returns.
 */
public class BufferTest {
    /**
     * The names of the marked entries, without the parent entry, sorted and joined by spaces so
     * that one string comparison checks the set whatever the listing order.
     */
    private static String marked() {
        TreeSet names = new TreeSet();
        for (Enumeration en = MidletInfo.browser.getEntries(); en.hasMoreElements();) {
            FileEntry e = (FileEntry) en.nextElement();
            if (e.isSelected() && !"..".equals(e.getFileName())) {
                names.add(e.getFileName());
            }
        }
        return String.join(" ", names);
    }

    /**
     * The buffered paths in sorted order, each followed by " cut" when its flag is set.
     */
    private static String buffer() {
        TreeSet names = new TreeSet();
        for (Enumeration en = Counter.keys(); en.hasMoreElements();) {
            String path = (String) en.nextElement();
            names.add(path + (Counter.getFlag(path) ? " cut" : ""));
        }
        return String.join(" ", names);
    }

    @Test
    public void markUnmarkAndMarkAll() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "a");
        Jobs.write("C:/w/b.txt", "b");
        Jobs.write("C:/w/c.txt", "c");
        Jobs.open(app, "C:/w/");
        // the mark key marks the entry and moves on; pressed on a marked entry it unmarks it
        Jobs.select(app, "a.txt");
        Phone.key(app, -10);
        Jobs.select(app, "c.txt");
        Phone.key(app, -10);
        assertEquals("a.txt c.txt", marked());
        Jobs.select(app, "c.txt");
        Phone.key(app, -10);
        assertEquals("a.txt", marked());
        // '8' clears every mark, and '7' then marks all three files.
        Phone.key(app, '8');
        assertEquals("", marked());
        Phone.key(app, '7');
        assertEquals("a.txt b.txt c.txt", marked());
        // while marking, the select key marks too
        Phone.key(app, '8');
        Jobs.select(app, "b.txt");
        Phone.key(app, -10);
        Jobs.select(app, "c.txt");
        Phone.key(app, -5);
        assertEquals("b.txt c.txt", marked());
    }

    @Test
    public void copyAndCutFillTheBufferItsViewListsAndDropsEntries() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/w/a.txt", "a");
        Jobs.write("C:/w/b.txt", "b");
        Jobs.write("C:/w/d/c.txt", "c");
        Jobs.open(app, "C:/w/");
        Jobs.select(app, "a.txt");
        Phone.key(app, -10);
        Jobs.select(app, "b.txt");
        Phone.key(app, -10);
        // Copying with shift '2' asks first, and answering puts both marked files in the buffer.
        Jobs.shift(app, '2');
        assertTrue(Jobs.screen(app) instanceof BaseAlert);
        Jobs.answer(app, 40);
        // Buffering the marked entries also clears their marks.
        assertEquals("", marked());
        Jobs.select(app, "d/");
        // A cut of the folder alone: its path keeps the trailing slash, and its flag shows as "
        // cut".
        Jobs.shift(app, '3');
        Jobs.answer(app, 40);
        assertEquals("C:/w/a.txt C:/w/b.txt C:/w/d/ cut", buffer());

        // the menu's sixth row, its first entry
        Phone.key(app, -6);
        for (int i = 0; i < 4; i++) {
            Phone.key(app, -2);
        }
        Phone.key(app, -5);
        Phone.key(app, -5);
        Jobs.listed(app);
        // The buffer's view has its own path and lists the entries by name, not by full path.
        assertEquals("buf:/", MidletInfo.currentPath);
        assertEquals(".. a.txt b.txt d/", Jobs.names());
        Jobs.select(app, "b.txt");
        // Delete in this view takes the entry out of the buffer only; the file itself stays on
        // disk.
        Jobs.shift(app, '4');
        Jobs.listed(app);
        assertEquals("C:/w/a.txt C:/w/d/ cut", buffer());
        assertEquals(".. a.txt d/", Jobs.names());
        assertTrue(Phone.file("C:/w/b.txt").exists());
        // Back leaves the view for the folder last browsed, with the cursor on d/, the entry last
        // selected there.
        Phone.key(app, -7);
        Jobs.listed(app);
        assertEquals("C:/w/", MidletInfo.currentPath);
        assertEquals("d/", MidletInfo.selectedPath);
    }
}
