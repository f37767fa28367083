import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.archive.FileStorage;
import app.archive.SplicedStorage;
import app.fileio.DefaultFileProvider;
import app.fileio.FileConnectionApi;
import app.fileio.FileUtil;
import app.ui.ColorUtil;

public class ColorUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A file of the emulated phone, holding the given bytes. */
    private FileConnectionApi file(String content) throws Exception {
        Phone.start();
        File root = folder.newFolder("c");
        Map p = new HashMap();
        // fsRoot is the parent of "c", so paths starting with "c/" resolve inside the new folder;
        // each test gets its own folder.
        p.put("fsRoot", root.getParentFile().getAbsolutePath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        FileUtil.setProvider(new DefaultFileProvider());
        FileConnectionApi fc = FileUtil.openFile("c/doc.txt", Connector.READ_WRITE);
        fc.create();
        OutputStream out = fc.openOutputStream();
        // ISO-8859-1 maps every char to one byte, so file offsets equal string indices.
        out.write(content.getBytes("ISO-8859-1"));
        out.close();
        return fc;
    }

    private static String read(FileConnectionApi fc) throws Exception {
        InputStream in = fc.openInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            bytes.write(b);
        }
        in.close();
        return bytes.toString("ISO-8859-1");
    }

    @Test
    public void numbersAreLittleEndianAndShortsUnsigned() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written low byte first, 0x06054b50 gives 'P', 'K', 5, 6 and 0xfffe gives FE FF.
        ColorUtil.writeInt(out, 0x06054b50);
        ColorUtil.writeShort(out, 0xfffe);
        assertArrayEquals(new byte[] { 'P', 'K', 5, 6, (byte) 0xfe, (byte) 0xff }, out.toByteArray());
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(0x06054b50, ColorUtil.readInt(in));
        // The short comes back unsigned, as 0xfffe and not -2.
        assertEquals(0xfffe, ColorUtil.readShort(in));
        try {
            // The input is used up, so a short read must throw EOFException.
            ColorUtil.readShort(in);
            fail();
        } catch (EOFException e) {
        }
    }

    @Test
    public void replacingARangeMovesTheRestAndTruncatesAShrunkFile() throws Exception {
        FileConnectionApi fc = file("0123456789");
        // Replacing the range from 1 to 2 (end exclusive) with four bytes returns the change in
        // size, 4 - 1 = 3.
        assertEquals(3, ColorUtil.replaceBytes(fc, "abcd".getBytes(), 1, 2));
        assertEquals("0abcd23456789", read(fc));
        // Replacing the five bytes "0abcd" with one returns 1 - 5 = -4.
        assertEquals(-4, ColorUtil.replaceBytes(fc, "X".getBytes(), 0, 5));
        assertEquals("X23456789", read(fc));
        // The file must be truncated to 9 bytes, not just overwritten over its first 9 of 13.
        assertEquals(9, fc.fileSize());
        fc.close();
    }

    @Test
    public void editsAreWrittenBackIntoTheFileTheyReadFrom() throws Exception {
        FileConnectionApi fc = file("hello world");
        SplicedStorage first = new SplicedStorage(new FileStorage(fc));
        // Text inserted at the start pushes every original byte back.
        first.replace("Say: ".getBytes(), 0, 0);
        SplicedStorage second = new SplicedStorage(first);
        // Offsets in the second layer refer to the first layer's result: in "Say: hello world",
        // "world" runs from 11 to 16.
        second.replace("there".getBytes(), 11, 16);
        // The storage still reads from fc while the result is written over it; the returned
        // connection is closed here.
        ColorUtil.writeSpliced(fc, second).close();
        FileConnectionApi saved = FileUtil.openFile("c/doc.txt", Connector.READ);
        assertEquals("Say: hello there", read(saved));
        saved.close();
        // The temporary copy is gone.
        assertArrayEquals(new String[] { "doc.txt" }, new File(folder.getRoot(), "c").list());
    }

    @Test
    public void parsingFallsBackToTheDefaultAndColoursKeepAlpha() {
        // Null and text that does not parse give the default; surrounding spaces are allowed.
        assertEquals(7, ColorUtil.parseInt(null, 7));
        assertEquals(7, ColorUtil.parseInt("x1", 7));
        assertEquals(12, ColorUtil.parseInt(" 12 ", 7));
        assertEquals(0xff000080, ColorUtil.parseColor("FF000080", 0));
        // Two hex digits give 0x80 with no alpha added.
        assertEquals(0x80, ColorUtil.parseColor("80", 0));
        assertEquals(5, ColorUtil.parseColor(null, 5));
    }
}
