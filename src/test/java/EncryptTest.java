import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.archive.Sha1;
import app.ui.Localizer;
import app.ui2.Counter;
import app.ui2.MidletInfo;
import app.ui2.TextInputForm;

/**
 * Encrypt (186, in the Tools row of the menu): the file under the cursor, or the buffered files,
 * changed in place with a password; the same password changes them back.
 */
public class EncryptTest {
    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(Phone.file(path).toPath());
    }

    /** Runs command 186 from the menu panel over the browser, with the password. */
    private static void encrypt(PhoneApp app, String password) throws Exception {
        // The panel is given the browser as its target, as when the menu is opened over it.
        MidletInfo.menuPanel.returnTarget = MidletInfo.browser;
        MidletInfo.menuPanel.handler.handleCommand(186);
        Form form = (Form) Jobs.await(app, TextInputForm.class);
        ((TextField) form.get(0)).setString(password);
        Phone.fire(app, form, Localizer.getString(null, 40));
        Jobs.report(app);
    }

    @Test
    public void encryptingTwiceWithThePasswordGivesTheFileBack() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.filesAsJsr75();
        // A file over 64 KiB, with bytes that vary with their position.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Phone.file("C:/s").mkdir();
        Files.write(Phone.file("C:/s/a.bin").toPath(), data);
        Jobs.open(app, "C:/s/");
        Jobs.select(app, "a.bin");
        encrypt(app, "secret");
        byte[] coded = bytes("C:/s/a.bin");
        assertEquals(data.length, coded.length);
        assertFalse(Arrays.equals(data, coded));
        // Encrypting the file under the cursor leaves the buffer empty.
        assertEquals(0, Counter.size());
        // The same password reverses the change, giving the original bytes back.
        encrypt(app, "secret");
        assertArrayEquals(data, bytes("C:/s/a.bin"));
    }

    /** A folder in the buffer is encrypted file by file, its sub-folders too. */
    @Test
    public void aBufferedFolderIsEncryptedFileByFile() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.filesAsJsr75();
        Jobs.write("C:/d/a.txt", "first file");
        Jobs.write("C:/d/sub/b.txt", "second file");
        Jobs.open(app, "C:/");
        Jobs.select(app, "d/");
        Jobs.shift(app, '2');
        Jobs.answer(app, 40);
        encrypt(app, "pw");
        assertFalse("first file".equals(Jobs.read("C:/d/a.txt")));
        assertFalse("second file".equals(Jobs.read("C:/d/sub/b.txt")));
        // The buffer is empty after encrypting, so the folder is buffered again.
        Jobs.select(app, "d/");
        Jobs.shift(app, '2');
        Jobs.answer(app, 40);
        encrypt(app, "pw");
        assertEquals("first file", Jobs.read("C:/d/a.txt"));
        assertEquals("second file", Jobs.read("C:/d/sub/b.txt"));
    }

    /** The password's key is the standard SHA-1, at every length around the 64-byte blocks. */
    @Test
    public void sha1GivesTheStandardDigest() throws Exception {
        // Lengths 0 to 130 cross the point at 56 bytes where padding needs another block, and the
        // block edges at 64 and 128.
        for (int n = 0; n <= 130; n++) {
            byte[] data = new byte[n];
            Sha1 sha1 = new Sha1();
            for (int i = 0; i < n; i++) {
                data[i] = (byte) (i * 31 + n);
                sha1.update(data[i]);
            }
            int[] words = sha1.digest();
            ByteBuffer digest = ByteBuffer.allocate(20);
            // The five 32-bit words, written big-endian, make up the 20-byte digest.
            for (int i = 0; i < 5; i++) {
                digest.putInt(words[i]);
            }
            assertArrayEquals("length " + n, MessageDigest.getInstance("SHA-1").digest(data), digest.array());
        }
    }
}
