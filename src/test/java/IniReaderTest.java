import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import org.junit.Test;

import app.archive.IniFile;
import app.ui.IniReader;

public class IniReaderTest {
    private static IniReader reader(int[] bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so values above 0x7f become negative bytes with the
            // same bit pattern.
            data[i] = (byte) bytes[i];
        }
        return IniReader.open(new ByteArrayInputStream(data));
    }

    private static String readAll(IniReader reader) {
        StringBuffer text = new StringBuffer();
        // Reads one char at a time until available reports nothing left.
        while (reader.available() > 0) {
            text.append(reader.readChar());
        }
        return text.toString();
    }

    @Test
    public void theByteOrderMarkChoosesTheCharset() {
        // "Aé€" in UTF-8, UTF-16 big-endian and UTF-16 little-endian.
        assertEquals("A\u00e9\u20ac", readAll(reader(new int[] { 0xef, 0xbb, 0xbf, 'A', 0xc3, 0xa9, 0xe2, 0x82, 0xac })));
        assertEquals("A\u00e9\u20ac", readAll(reader(new int[] { 0xfe, 0xff, 0, 'A', 0, 0xe9, 0x20, 0xac })));
        // Little-endian puts the low byte first: 0xac, 0x20 is U+20AC.
        assertEquals("A\u00e9\u20ac", readAll(reader(new int[] { 0xff, 0xfe, 'A', 0, 0xe9, 0, 0xac, 0x20 })));
    }

    @Test
    public void readingBackwardsStepsOverWholeCharacters() throws Exception {
        IniReader reader = reader(new int[] { 0xef, 0xbb, 0xbf, 'A', 0xc3, 0xa9, 0xe2, 0x82, 0xac });
        // Reading to the end leaves the reader after the last char, where readPrevious starts.
        readAll(reader);
        // The euro sign is three bytes and é two, so each backward step must land on a lead byte.
        assertEquals('\u20ac', reader.readPrevious());
        assertEquals('\u00e9', reader.readPrevious());
        assertEquals('A', reader.readPrevious());
    }

    @Test
    public void foundTextStartsAtTheFirstByteOfItsCharacter() {
        // BOM (3 bytes), "x" at 3, "é" at 4..5, "€" at 6..8, "b" at 9.
        IniReader utf8 = reader(new int[] { 0xef, 0xbb, 0xbf, 'x', 0xc3, 0xa9, 0xe2, 0x82, 0xac, 'b' });
        // The result is a byte offset counted from the start, BOM included.
        assertEquals(6, utf8.indexOfText("\u20acb", -1, -1, false));
        // BOM (2 bytes), then two bytes per char: "a" at 2, "b" at 4.
        IniReader utf16 = reader(new int[] { 0xfe, 0xff, 0, 'a', 0, 'b' });
        assertEquals(4, utf16.indexOfText("b", -1, -1, false));
    }

    @Test
    public void onlyWholeMatchesCountAndOneMayOverlapAFailedOne() {
        // In "aaab" the try at 0 fails on the third byte, and the match starting at 1 lies inside
        // it.
        assertEquals(1, reader(new int[] { 'a', 'a', 'a', 'b' }).indexOfText("aab", -1, -1, false));
        // The data ends at "aa", so an unfinished match is not found.
        assertEquals(-1, reader(new int[] { 'x', 'a', 'a' }).indexOfText("aab", -1, -1, false));
    }

    @Test
    public void anIniFileIgnoresCaseOnlyWhenAskedAndKeepsEachKeyOnce() {
        IniFile exact = new IniFile(IniReader.open(new ByteArrayInputStream("[Colors]\nFore=1\n".getBytes())), false);
        assertEquals("1", exact.get("Colors", "Fore"));
        // With false, section and key names must match case exactly.
        assertNull(exact.get("colors", "fore"));

        IniFile loose = new IniFile(true);
        loose.put("Colors", "Fore", "1");
        // With case ignored, FORE replaces Fore, and the single key is listed in lower case.
        loose.put("Colors", "FORE", "2");
        assertEquals("2", loose.get("colors", "fore"));
        Enumeration keys = loose.keys("Colors");
        assertEquals("fore", keys.nextElement());
        assertFalse(keys.hasMoreElements());
    }
}
