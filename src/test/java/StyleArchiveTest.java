import static org.junit.Assert.*;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.archive.ArchiveEntry;
import app.archive.ArchiveStream;
import app.archive.StyleArchive;
import app.fileio.DefaultFileProvider;
import app.fileio.FileUtil;

public class StyleArchiveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static StyleArchive open(boolean create) {
        StyleArchive archive = new StyleArchive();
        // The path is relative to the file system root registered below, inside the folder "c".
        archive.open(FileUtil.openFile("c/s.ncs", Connector.READ_WRITE), create);
        return archive;
    }

    private static String read(StyleArchive archive, String name) throws Exception {
        return new String(ZipArchiveTest.read(archive.openEntry(archive.getEntry(name))));
    }

    @Test
    public void entriesAddedRenamedAndDeletedInAStylePackage() throws Exception {
        Phone.start();
        // The MIDlet's controller gives Localizer, used for the progress texts, its host.
        new UniFM();
        folder.newFolder("c");
        Map p = new HashMap();
        // The temporary folder is the file system root, so each run starts with no package.
        p.put("fsRoot", folder.getRoot().getAbsolutePath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        FileUtil.setProvider(new DefaultFileProvider());

        StyleArchive archive = open(true);
        // A path with a folder part is kept as one entry name.
        assertTrue(archive.addEntry(new ArchiveStream("one".getBytes()), "docs/report1.txt", -1, false, null));
        assertTrue(archive.addEntry(new ArchiveStream("second entry".getBytes()), "b.ini", -1, false, null));
        // A new entry reads back at once, with its own size.
        assertEquals(12, archive.getEntry("b.ini").getSize());
        assertEquals("second entry", read(archive, "b.ini"));

        // Renaming keeps the data and leaves the other entry readable.
        assertTrue(archive.renameEntry(archive.getEntry("docs/report1.txt"), "docs/report2.txt"));
        assertTrue(archive.containsPath("docs/report2.txt"));
        assertFalse(archive.containsPath("docs/report1.txt"));
        assertEquals("one", read(archive, "docs/report2.txt"));
        assertEquals("second entry", read(archive, "b.ini"));
        // b.ini is deleted before closing, so the reopened package must no longer hold it.
        assertTrue(archive.deleteEntry(archive.getEntry("b.ini")));
        archive.close();
        // Closed before anything read its entries, it closes all the same.
        open(false).close();

        archive = open(false);
        Enumeration en = archive.getEntries();
        // After reopening only the renamed entry is left, so both the rename and the delete were
        // written.
        assertEquals("docs/report2.txt", ((ArchiveEntry) en.nextElement()).getName());
        assertFalse(en.hasMoreElements());
        assertEquals("one", read(archive, "docs/report2.txt"));
        archive.close();
    }
}
