import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.io.Connector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.archive.ArchiveEntry;
import app.archive.ArchiveStream;
import app.archive.SliceStream;
import app.fileio.DefaultFileProvider;
import app.fileio.FileUtil;
import app.zip.ZipArchive;

public class ZipArchiveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File dir;

    @Before
    public void phone() throws Exception {
        Phone.start();
        // The MIDlet's controller gives Localizer, used for the progress texts, its host.
        new UniFM();
        dir = folder.newFolder("c");
        Map p = new HashMap();
        // Files resolve under the temporary folder, so the path "c/" + name used by open is a file
        // in dir.
        p.put("fsRoot", folder.getRoot().getAbsolutePath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        FileUtil.setProvider(new DefaultFileProvider());
    }

    private static ZipArchive open(String name, boolean create) {
        ZipArchive zip = new ZipArchive();
        zip.open(FileUtil.openFile("c/" + name, Connector.READ_WRITE), create);
        return zip;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1000];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** About 150 KiB of lines that repeat with small changes, more than the deflate window. */
    static byte[] text() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 4000; i++) {
            // i * 7 % 1000 visits each of 0..999 once per 1000 lines, so a line recurs about 36 KB
            // back, past the 32 KiB window.
            s.append("line ").append(i * 7 % 1000).append(": the quick brown fox jumps\n");
        }
        return s.toString().getBytes();
    }

    static byte[] noise(int size) {
        byte[] b = new byte[size];
        // A fixed seed gives the same bytes every run; random bytes barely compress.
        new Random(1).nextBytes(b);
        return b;
    }

    private void javaZip(String name, String[] names, byte[][] data, boolean[] stored) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
        for (int i = 0; i < names.length; i++) {
            java.util.zip.ZipEntry e = new java.util.zip.ZipEntry(names[i]);
            // java.util.zip needs the size and CRC of a STORED entry before putNextEntry and
            // throws a ZipException without them.
            if (stored[i]) {
                CRC32 crc = new CRC32();
                crc.update(data[i]);
                e.setMethod(java.util.zip.ZipEntry.STORED);
                e.setSize(data[i].length);
                e.setCrc(crc.getValue());
            }
            out.putNextEntry(e);
            out.write(data[i]);
            out.closeEntry();
        }
        out.close();
    }

    @Test
    public void zipWrittenHereReadsWithJavaUtilZip() throws Exception {
        byte[] text = text();
        byte[] noise = noise(70000);
        long now = System.currentTimeMillis();
        ZipArchive zip = open("made.zip", true);
        // A time of -1 makes the entry take the time of writing, as checked below.
        assertTrue(zip.addEntry(new ArchiveStream(text), "docs/text.txt", -1, false, null));
        assertTrue(zip.addEntry(new ArchiveStream(noise), "noise.bin", -1, false, null));
        assertTrue(zip.addEntry(new ArchiveStream(new byte[0]), "empty", -1, false, null));
        // 1500000000000 ms is 1500000000 s, an even second, so the two-second DOS time holds it
        // exactly.
        assertTrue(zip.addEntry(new ArchiveStream(new byte[0]), "dated", 1500000000000L, false, null));
        zip.close();

        ZipFile zf = new ZipFile(new File(dir, "made.zip"));
        java.util.zip.ZipEntry e = zf.getEntry("docs/text.txt");
        assertArrayEquals(text, read(zf.getInputStream(e)));
        // Repeated text shrinks to a small part of its size.
        assertTrue(e.getCompressedSize() < text.length / 10);
        // The modification time is the time of writing (DOS time, two-second steps).
        assertTrue(Math.abs(e.getTime() - now) < 4000);
        assertArrayEquals(noise, read(zf.getInputStream(zf.getEntry("noise.bin"))));
        assertEquals(0, read(zf.getInputStream(zf.getEntry("empty"))).length);
        // A time given is kept.
        assertEquals(1500000000000L, zf.getEntry("dated").getTime());
        zf.close();
    }

    @Test
    public void zipFromJavaUtilZipListsAndExtracts() throws Exception {
        byte[] text = text();
        byte[] noise = noise(40000);
        javaZip("java.zip", new String[] { "d/", "d/stored.txt", "deflated.txt", "noise.bin" },
                new byte[][] { new byte[0], "kept as it is".getBytes(), text, noise },
                new boolean[] { true, true, false, false });
        ZipArchive zip = open("java.zip", false);
        Set names = new HashSet();
        for (Enumeration en = zip.getEntries(); en.hasMoreElements();) {
            names.add(((ArchiveEntry) en.nextElement()).getName());
        }
        assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "d/", "d/stored.txt", "deflated.txt", "noise.bin" })), names);
        assertEquals("stored.txt", zip.listDirectory("d/").nextElement());
        assertEquals("kept as it is", new String(read(zip.openEntry(zip.getEntry("d/stored.txt")))));
        assertArrayEquals(text, read(zip.openEntry(zip.getEntry("deflated.txt"))));
        assertArrayEquals(noise, read(zip.openEntry(zip.getEntry("noise.bin"))));
        zip.close();
    }

    /** Writes Deflate fields lowest bit first, Huffman codes highest bit first. */
    private static final class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer, count;

        /**
         * value must fit in n bits; higher bits would overlap the fields put after it.
         */
        Bits put(int value, int n) {
            buffer |= value << count;
            for (count += n; count >= 8; count -= 8) {
                out.write(buffer);
                buffer >>>= 8;
            }
            return this;
        }

        Bits code(int code, int n) {
            for (int i = n - 1; i >= 0; i--) {
                put(code >> i & 1, 1);
            }
            return this;
        }

        byte[] bytes() {
            if (count > 0) {
                out.write(buffer);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void deflatedEntryWithASingleDistanceCodeExtracts() throws Exception {
        // RFC 1951 allows one distance code of one bit. Block: literal codes 'a' 10, end 11,
        // length 3 0; the one distance code (distance 1) 0. Data: 'a', then 3 bytes from 1 back.
        Bits b = new Bits().put(1, 1).put(2, 2).put(1, 5).put(0, 5).put(14, 4);
        // In the RFC's order 16, 17, 18, 0, 8, ..., 2, 14, 1: code 18 gets length 1, codes 2 and 1
        // get length 2.
        int[] codeLengthLengths = { 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2 };
        for (int i = 0; i < codeLengthLengths.length; i++) {
            b.put(codeLengthLengths[i], 3);
        }
        // Code length codes: 18 is 0, 1 is 10, 2 is 11.
        b.code(0, 1).put(97 - 11, 7).code(3, 2).code(0, 1).put(127, 7).code(0, 1).put(9, 7)
                .code(3, 2).code(2, 2).code(2, 2);
        // 'a' (10), length 3 (0), distance 1 (0), end of block (11).
        byte[] data = b.code(2, 2).code(0, 1).code(0, 1).code(3, 2).bytes();
        // Raw deflate with no zlib header, as inside a zip entry; this checks the stream before
        // ZipArchive reads it.
        java.util.zip.Inflater oracle = new java.util.zip.Inflater(true);
        oracle.setInput(data);
        byte[] check = new byte[10];
        assertEquals(4, oracle.inflate(check));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        CRC32 crc = new CRC32();
        crc.update("aaaa".getBytes());
        // Value, byte count: signature, version 20, flags 0, method 8 (deflate), time and date,
        // CRC, sizes, name length 1, extra 0.
        int[] local = { 0x04034b50, 4, 20, 2, 0, 2, 8, 2, 0x210000, 4, (int) crc.getValue(), 4, data.length, 4, 4, 4, 1, 2, 0, 2 };
        // As the local header, plus version made by; comment, disk, attributes and local header
        // offset are all 0.
        int[] central = { 0x02014b50, 4, 20, 2, 20, 2, 0, 2, 8, 2, 0x210000, 4, (int) crc.getValue(), 4, data.length, 4, 4, 4, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 4, 0, 4 };
        write(zip, local);
        zip.write('a');
        zip.write(data);
        int centralStart = zip.size();
        write(zip, central);
        zip.write('a');
        // End record: disk numbers 0, one entry on this disk and in all, directory size and
        // offset, comment length 0.
        write(zip, new int[] { 0x06054b50, 4, 0, 2, 0, 2, 1, 2, 1, 2, zip.size() - centralStart, 4, centralStart, 4, 0, 2 });
        FileOutputStream file = new FileOutputStream(new File(dir, "one.zip"));
        file.write(zip.toByteArray());
        file.close();

        ZipArchive archive = open("one.zip", false);
        assertEquals("aaaa", new String(read(archive.openEntry(archive.getEntry("a")))));
        archive.close();
    }

    @Test
    public void aSliceReadsItsOwnBytesThenOnePaddingZero() throws Exception {
        byte[] b = new byte[10];
        // A deflated entry's slice, with more data after it: "bcd", then the padding 0.
        SliceStream slice = new SliceStream(new ArchiveStream("abcdef".getBytes()), 1, 3);
        slice.addPadding();
        assertEquals(4, slice.read(b));
        assertEquals("bcd\0", new String(b, 0, 4));
        // At the end of the source the padding comes in a read of its own.
        slice = new SliceStream(new ArchiveStream("abcdef".getBytes()), 3, 3);
        slice.addPadding();
        assertEquals(3, slice.read(b, 0, 3));
        assertEquals(1, slice.read(b, 0, 10));
        assertEquals(0, b[0]);
        assertEquals(-1, slice.read(b));
        // A position the slice gave is one it seeks back to.
        slice.seek(1);
        int position = slice.getPosition();
        // Positions count within the slice: 1 is 'e', the second byte of "def".
        assertEquals('e', slice.read());
        slice.seek(position);
        assertEquals('e', slice.read());
    }

    /** Little-endian values, each followed by its byte count. */
    private static void write(ByteArrayOutputStream out, int[] fields) {
        for (int i = 0; i < fields.length; i += 2) {
            for (int k = 0; k < fields[i + 1]; k++) {
                // write(int) keeps the low 8 bits, so shifting by 8 * k gives byte k, lowest
                // first.
                out.write(fields[i] >>> (8 * k));
            }
        }
    }

    @Test
    public void entriesRenamedAndDeletedInsideAZip() throws Exception {
        byte[] text = text();
        javaZip("edit.zip", new String[] { "docs/report1.txt", "docs/notes.txt", "docs/sub/x.txt", "other.txt" },
                new byte[][] { "report".getBytes(), "notes".getBytes(), "x".getBytes(), text },
                new boolean[] { false, true, false, false });
        ZipArchive zip = open("edit.zip", false);
        assertTrue(zip.renameEntry(zip.getEntry("docs/report1.txt"), "docs/report2.txt"));
        assertTrue(zip.containsPath("docs/report2.txt"));
        assertFalse(zip.containsPath("docs/report1.txt"));
        // The new name replaces the last segment only: docs/sub/ becomes docs/misc/.
        zip.renameDirectory("docs/sub/", "misc/");
        assertTrue(zip.containsPath("docs/misc/x.txt"));
        assertNull(zip.listDirectory("docs/sub/"));
        assertTrue(zip.deleteEntry(zip.getEntry("docs/notes.txt")));
        assertFalse(zip.containsPath("docs/notes.txt"));
        zip.close();

        ZipFile zf = new ZipFile(new File(dir, "edit.zip"));
        Set names = new HashSet();
        for (Enumeration en = zf.entries(); en.hasMoreElements();) {
            names.add(((java.util.zip.ZipEntry) en.nextElement()).getName());
        }
        assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "docs/report2.txt", "docs/misc/x.txt", "other.txt" })), names);
        assertEquals("report", new String(read(zf.getInputStream(zf.getEntry("docs/report2.txt")))));
        assertEquals("x", new String(read(zf.getInputStream(zf.getEntry("docs/misc/x.txt")))));
        assertArrayEquals(text, read(zf.getInputStream(zf.getEntry("other.txt"))));
        zf.close();
    }

    @Test
    public void entryWithALongerLocalExtraFieldIsDeletedWhole() throws Exception {
        // java.util.zip puts the access time in the local extra field only, as Info-ZIP does.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "times.zip")));
        for (int i = 0; i < 2; i++) {
            java.util.zip.ZipEntry e = new java.util.zip.ZipEntry("f" + i + ".txt");
            e.setLastModifiedTime(FileTime.fromMillis(1500000000000L));
            e.setLastAccessTime(FileTime.fromMillis(1500000000000L));
            out.putNextEntry(e);
            out.write(("data " + i).getBytes());
        }
        out.close();
        ZipArchive zip = open("times.zip", false);
        assertEquals(1500000000000L, zip.getEntry("f1.txt").getTimestamp());
        assertTrue(zip.deleteEntry(zip.getEntry("f0.txt")));
        zip.close();

        // Read from the start, local header by local header, the file holds nothing else.
        ZipInputStream in = new ZipInputStream(new FileInputStream(new File(dir, "times.zip")));
        // Any bytes of f0's local record left in front would be read first, so f1 must be the
        // first entry.
        assertEquals("f1.txt", in.getNextEntry().getName());
        assertEquals("data 1", new String(read(in)));
    }
}
