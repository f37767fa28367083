import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import app.ui.Localizer;
import app.ui2.Counter;
import app.ui2.MidletInfo;
import app.ui2.OverwriteConfirmAlert;

/**
 * Paste (28): the buffer copied or moved into the folder shown, the overwrite question, "copy of"
 * names, and the trash (null:/), where pasting cut files deletes them.
 */
public class PasteTest {
    /** Marks the entries of the folder shown and copies ('2' after shift) or cuts ('3') them. */
    static void buffer(PhoneApp app, String[] names, boolean cut) throws Exception {
        // Each entry is selected and then marked with -10, so one buffer() can put several entries
        // in the buffer.
        for (int i = 0; i < names.length; i++) {
            Jobs.select(app, names[i]);
            Phone.key(app, -10);
        }
        Jobs.shift(app, cut ? '3' : '2');
        // The buffer step asks for confirmation, which is answered here.
        Jobs.answer(app, 40);
    }

    private static String list(String folder) {
        String[] names = Phone.file(folder).list();
        // File.list() gives no order, so the names are sorted before they are compared.
        Arrays.sort(names);
        return String.join(" ", names);
    }

    @Test
    public void pasteCopiesTheBufferIntoTheFolderShown() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/src/a.txt", "a");
        Jobs.write("C:/src/d/in.txt", "in");
        Phone.file("C:/dst").mkdir();
        Jobs.open(app, "C:/src/");
        buffer(app, new String[] { "a.txt", "d/" }, false);
        Jobs.open(app, "C:/dst/");
        Jobs.shift(app, '1');
        assertEquals(Localizer.getString(null, 84), Jobs.report(app));
        assertEquals(".. a.txt d/", Jobs.names());
        assertEquals("a", Jobs.read("C:/dst/a.txt"));
        assertEquals("in", Jobs.read("C:/dst/d/in.txt"));
        assertEquals("a.txt d", list("C:/src"));
        // Once the paste has reported, nothing is left in Counter.
        assertEquals(0, Counter.size());
    }

    private static OverwriteConfirmAlert question(PhoneApp app, Object previous) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Object s;
        // Polls for up to five seconds. An alert that was already answered can stay current for a
        // moment, and without the check against previous it would be answered a second time.
        while ((!((s = Jobs.screen(app)) instanceof OverwriteConfirmAlert) || s == previous) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return (OverwriteConfirmAlert) Jobs.await(app, OverwriteConfirmAlert.class);
    }

    /** The file the question is about, its answer given. */
    private static String answer(PhoneApp app, OverwriteConfirmAlert question, int label) throws Exception {
        // The message is read before the answer moves the paste on. The file name is taken up to
        // the first space, so these names must have none.
        String message = Jobs.message(question);
        Jobs.answer(app, label);
        return message.substring(0, message.indexOf(' '));
    }

    @Test
    public void theOverwriteQuestionTakesYesNoAllNoneOrAbort() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        String[] files = { "a.txt", "b.txt", "c.txt" };
        for (int i = 0; i < 3; i++) {
            Jobs.write("C:/src/" + files[i], "new");
            Jobs.write("C:/dst/" + files[i], "old");
        }
        // no, yes, then abort: the third is left as it was
        Jobs.open(app, "C:/src/");
        buffer(app, files, false);
        Jobs.open(app, "C:/dst/");
        Jobs.shift(app, '1');
        // The order of the questions is not fixed, so each answer records which file it was about,
        // and the asserts go by those names.
        OverwriteConfirmAlert q1 = question(app, null);
        String no = answer(app, q1, 19);
        OverwriteConfirmAlert q2 = question(app, q1);
        String yes = answer(app, q2, 18);
        String abort = answer(app, question(app, q2), 41);
        Jobs.report(app);
        assertEquals("old", Jobs.read("C:/dst/" + no));
        assertEquals("new", Jobs.read("C:/dst/" + yes));
        assertEquals("old", Jobs.read("C:/dst/" + abort));
        assertEquals(0, Counter.size());
        // no to all: one question, nothing overwritten
        Jobs.write("C:/dst/" + yes, "old");
        Jobs.open(app, "C:/src/");
        buffer(app, files, false);
        Jobs.open(app, "C:/dst/");
        Jobs.shift(app, '1');
        // Only one question is awaited: after "no to all" the other files are skipped without
        // asking.
        answer(app, question(app, null), 101);
        Jobs.report(app);
        for (int i = 0; i < 3; i++) {
            assertEquals("old", Jobs.read("C:/dst/" + files[i]));
        }
        // yes to all: one question, all overwritten
        Jobs.open(app, "C:/src/");
        buffer(app, files, false);
        Jobs.open(app, "C:/dst/");
        Jobs.shift(app, '1');
        answer(app, question(app, null), 100);
        Jobs.report(app);
        for (int i = 0; i < 3; i++) {
            assertEquals("new", Jobs.read("C:/dst/" + files[i]));
        }
    }

    @Test
    public void cutEntriesAreMovedButFoldersAreKeptAtTheSource() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/src/a.txt", "a");
        Jobs.write("C:/src/d/in.txt", "in");
        Phone.file("C:/dst").mkdir();
        Jobs.open(app, "C:/src/");
        buffer(app, new String[] { "a.txt", "d/" }, true);
        Jobs.open(app, "C:/dst/");
        Jobs.shift(app, '1');
        // The report names d/, which is copied but stays at the source with its file, while the
        // cut a.txt leaves.
        assertEquals(Localizer.getStringWithArg(null, 70, "d/"), Jobs.report(app));
        assertEquals("a.txt d", list("C:/dst"));
        assertEquals("in", Jobs.read("C:/dst/d/in.txt"));
        assertEquals("d", list("C:/src"));
        assertEquals("in.txt", list("C:/src/d"));
    }

    @Test
    public void aCutFileThatCannotBeWrittenStaysAtTheSource() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/src/a.txt", "a");
        // A folder stands under the file's name at the destination, so the write fails even after
        // yes.
        Phone.file("C:/dst/a.txt").mkdirs();
        Jobs.open(app, "C:/src/");
        buffer(app, new String[] { "a.txt" }, true);
        Jobs.open(app, "C:/dst/");
        Jobs.shift(app, '1');
        answer(app, question(app, null), 18);
        String report = Jobs.report(app);
        // The message is built with an empty second argument and compared only up to its '(', so
        // whatever detail the program adds there does not matter.
        String notMoved = Localizer.getStringWithArgs(null, 25, new String[] { "C:/src/a.txt", "" });
        assertTrue(report, report.startsWith(notMoved.substring(0, notMoved.indexOf('('))));
        assertEquals("a", Jobs.read("C:/src/a.txt"));
    }

    @Test
    public void pastingWhereTheEntriesAreMakesNumberedCopies() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/src/a.txt", "a");
        Jobs.write("C:/src/d/in.txt", "in");
        Jobs.open(app, "C:/src/");
        buffer(app, new String[] { "a.txt", "d/" }, false);
        // Pasting into the folder the entries came from: the first paste makes the "copy" names,
        // and the second, from a cut, makes numbered ones.
        Jobs.shift(app, '1');
        Jobs.report(app);
        buffer(app, new String[] { "a.txt", "d/" }, true);
        Jobs.shift(app, '1');
        Jobs.report(app);
        String copy = Localizer.getStringWithArg(null, 82, "a");
        String second = Localizer.getStringWithArgs(null, 83, new String[] { "a", "2" });
        // The originals are still listed, because a cut pasted into its own folder is copied under
        // new names.
        assertEquals(".. " + second + ".txt " + copy + ".txt a.txt d (2)/ d (copy)/ d/", Jobs.names());
        assertEquals("a", Jobs.read("C:/src/" + second + ".txt"));
        assertEquals("in", Jobs.read("C:/src/d (2)/in.txt"));
    }

    @Test
    public void pastingCutFilesIntoTheTrashDeletesThem() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.write("C:/src/a.txt", "a");
        Jobs.write("C:/src/b.txt", "b");
        Jobs.write("C:/src/d/in.txt", "in");
        Jobs.open(app, "C:/src/");
        buffer(app, new String[] { "a.txt", "d/" }, true);
        // b.txt joins the buffer as a copy. The trash deletes only cut files and keeps folders, so
        // b.txt and d with its file remain.
        buffer(app, new String[] { "b.txt" }, false);
        // the roots list the trash while the buffer holds entries
        Jobs.open(app, "");
        // The trash row is found by its localized name, string 324.
        Jobs.select(app, Localizer.getString(null, 324));
        Phone.key(app, -5);
        Jobs.listed(app);
        assertEquals("null:/", MidletInfo.currentPath);
        Jobs.shift(app, '1');
        assertEquals(Localizer.getStringWithArg(null, 70, "d/"), Jobs.report(app));
        assertEquals("b.txt d", list("C:/src"));
        assertEquals("in.txt", list("C:/src/d"));
    }
}
