import static org.junit.Assert.*;

import org.junit.Test;

import app.archive.ArchiveStream;
import app.ui.ByteReader;

public class ByteReaderTest {
    private static final byte[] SIGNATURE = { 'P', 'K', 5, 6 };

    @Test
    public void aSignatureIsFoundWithinTheBoundsAndThePositionKept() {
        // Signatures start at offsets 2 and 8, and seek(1) sets a position that the searches must
        // leave unchanged.
        ByteReader reader = new ByteReader(new ArchiveStream("xxPK\5\6yyPK\5\6".getBytes()));
        reader.seek(1);
        // With -1 as the last two arguments the first match is found; with 3 it is the one at 8;
        // with 3 and 8 neither is found.
        assertEquals(2, reader.findSignature(SIGNATURE, 0, 4, -1, -1));
        assertEquals(1, reader.getPosition());
        assertEquals(8, reader.findSignature(SIGNATURE, 0, 4, 3, -1));
        assertEquals(-1, reader.findSignature(SIGNATURE, 0, 4, 3, 8));
    }

    @Test
    public void dataOutputFormatsAreReadBack() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF("n\u00e9");
        out.writeInt(-2);
        ByteReader reader = new ByteReader(new ArchiveStream(bytes.toByteArray()));
        // readUTF takes DataOutputStream's length-prefixed modified UTF-8, in which é takes two
        // bytes.
        assertEquals("n\u00e9", reader.readUTF());
        assertEquals(-2, reader.readInt());
        // A third int lies past the end, so the read must throw EOFException rather than return a
        // value.
        try {
            reader.readInt();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof java.io.EOFException);
        }
    }
}
