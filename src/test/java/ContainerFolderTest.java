import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.fileio.FileRegistry;
import app.ui.Localizer;
import app.ui2.FileListScreen;
import app.ui2.MidletInfo;
import app.ui2.RenameForm;

/**
 * A ZIP and a style package opened as folders from the browser: listed, entered, entries copied
 * out, a file copied in, a file and a folder renamed and a folder deleted inside; the open
 * containers list (297) shows the container and closes it, which writes it back.
 */
public class ContainerFolderTest {
    /** Enters the browser's entry with FIRE and waits for the listing. */
    private static void enter(PhoneApp app, String name) throws Exception {
        Jobs.select(app, name);
        Phone.key(app, -5);
        Jobs.listed(app);
    }

    /** Copies the browser's entry into the buffer ('2' after shift). */
    private static void copy(PhoneApp app, String name) throws Exception {
        Jobs.select(app, name);
        Jobs.shift(app, '2');
        Jobs.answer(app, 40);
    }

    /** Renames the browser's entry ('5' after shift). */
    private static void rename(PhoneApp app, String name, String newName) throws Exception {
        Jobs.select(app, name);
        Jobs.shift(app, '5');
        Form form = (Form) Jobs.await(app, RenameForm.class);
        ((TextField) form.get(0)).setString(newName);
        Phone.fire(app, form, Localizer.getString(null, 40));
        Jobs.listed(app);
    }

    /**
     * Works inside the container C:/name, which holds in/x.txt ("hello"), in/deep/y.txt and
     * top.txt ("top"), then closes it from the open containers list.
     */
    private static void workInside(PhoneApp app, String name) throws Exception {
        // c.txt is buffered before the container is entered, so it can be pasted at the
        // container's root.
        Jobs.write("C:/c.txt", "seen");
        Jobs.open(app, "C:/");
        copy(app, "c.txt");
        enter(app, name);
        assertEquals("C:/" + name + "/", MidletInfo.currentPath);
        assertEquals(".. in/ top.txt", Jobs.names());
        // a file copied in
        Jobs.shift(app, '1');
        assertEquals(Localizer.getString(null, 84), Jobs.report(app));
        assertEquals(".. c.txt in/ top.txt", Jobs.names());
        // an entry of a sub-folder copied out
        enter(app, "in/");
        assertEquals(".. deep/ x.txt", Jobs.names());
        copy(app, "x.txt");
        // Two steps up: from in/ to the container's root, then out of the container to C:/.
        enter(app, "..");
        enter(app, "..");
        assertEquals("C:/", MidletInfo.currentPath);
        // x.txt is pasted out of the container onto the drive.
        Jobs.shift(app, '1');
        assertEquals(Localizer.getString(null, 84), Jobs.report(app));
        assertEquals("hello", Jobs.read("C:/x.txt"));

        // renamed and deleted inside
        enter(app, name);
        rename(app, "top.txt", "renamed.txt");
        // The folder's new name is given without a slash.
        rename(app, "in/", "out");
        assertEquals(".. c.txt out/ renamed.txt", Jobs.names());
        enter(app, "out/");
        assertEquals(".. deep/ x.txt", Jobs.names());
        Jobs.select(app, "deep/");
        // Delete asks once, then again because deep/ still holds y.txt.
        Jobs.shift(app, '4');
        Jobs.answer(app, 18);
        // a folder that is not empty is asked for again
        Jobs.answer(app, 18);
        Jobs.listed(app);
        assertEquals(".. x.txt", Jobs.names());

        // the open containers list ('6') shows it, and Close (left soft key) closes it
        Phone.key(app, '6');
        Object list = Jobs.await(app, FileListScreen.class);
        // The list holds the container's path with a trailing slash.
        assertEquals(Arrays.asList(new String[] { "C:/" + name + "/" }), Phone.field(list, "names"));
        // Closing writes the container back; afterwards no container is open and the list is
        // empty.
        Phone.key(app, -6);
        assertFalse(FileRegistry.hasOpen());
        assertEquals(0, ((Vector) Phone.field(list, "names")).size());
        // no temporary file is left beside it
        assertEquals(new TreeSet(Arrays.asList(new String[] { "c.txt", name, "x.txt" })),
                new TreeSet(Arrays.asList(Phone.file("C:/").list())));
    }

    /**
     * Works inside C:/b.zip, made with an entry of its own for each folder or with folders only
     * implied by the files' paths, and gives the entries it holds afterwards with their data.
     */
    private static String zipWorkedInside(boolean folderEntries) throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Phone.file("C:/b.zip")));
        // With folderEntries the archive has entries of its own for in/ and in/deep/; without it
        // those folders exist only in the file paths.
        if (folderEntries) {
            zip.putNextEntry(new ZipEntry("in/"));
            zip.putNextEntry(new ZipEntry("in/deep/"));
        }
        zip.putNextEntry(new ZipEntry("in/x.txt"));
        zip.write("hello".getBytes());
        zip.putNextEntry(new ZipEntry("in/deep/y.txt"));
        zip.write("y".getBytes());
        zip.putNextEntry(new ZipEntry("top.txt"));
        zip.write("top".getBytes());
        zip.close();

        workInside(app, "b.zip");
        // The result is read with java.util.zip instead of the app's own reader.
        ZipFile file = new ZipFile(Phone.file("C:/b.zip"));
        TreeSet entries = new TreeSet();
        for (Enumeration en = file.entries(); en.hasMoreElements();) {
            ZipEntry e = (ZipEntry) en.nextElement();
            InputStream in = file.getInputStream(e);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0;) {
                data.write(c);
            }
            // Each entry is recorded as name=data, sorted by the TreeSet, so the order inside the
            // archive does not matter.
            entries.add(e.getName() + "=" + data);
        }
        file.close();
        return entries.toString();
    }

    @Test
    public void aZipOpenedAsAFolder() throws Exception {
        // With no folder entries to begin with, none is written: out/ exists only through
        // out/x.txt.
        assertEquals("[c.txt=seen, out/x.txt=hello, renamed.txt=top]", zipWorkedInside(false));
    }

    @Test
    public void aZipWithFolderEntriesKeepsARenamedFolderAndLosesADeletedOne() throws Exception {
        // The renamed folder's own entry comes back as out/, while deep/ and y.txt are gone.
        assertEquals("[c.txt=seen, out/=, out/x.txt=hello, renamed.txt=top]", zipWorkedInside(true));
    }

    @Test
    public void aStylePackageOpenedAsAFolder() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        // The package format is a repeated writeUTF name, writeInt length and data, ended by an
        // empty name and -1.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Phone.file("C:/p.ncs")));
        out.writeUTF("in/x.txt");
        out.writeInt(5);
        out.write("hello".getBytes());
        out.writeUTF("in/deep/y.txt");
        out.writeInt(1);
        out.write("y".getBytes());
        out.writeUTF("top.txt");
        out.writeInt(3);
        out.write("top".getBytes());
        out.writeUTF("");
        out.writeInt(-1);
        out.close();

        workInside(app, "p.ncs");
        DataInputStream in = new DataInputStream(new FileInputStream(Phone.file("C:/p.ncs")));
        TreeSet entries = new TreeSet();
        // Reads up to the empty name, then checks the -1 that follows and the end of the file.
        for (String name; (name = in.readUTF()).length() > 0;) {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            entries.add(name + "=" + new String(data));
        }
        assertEquals(-1, in.readInt());
        assertEquals(-1, in.read());
        in.close();
        assertEquals("[c.txt=seen, out/x.txt=hello, renamed.txt=top]", entries.toString());
    }
}
