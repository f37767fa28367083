import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import app.archive.FileStorage;
import app.fileio.FileConnectionApi;

/**
 * Each proxy call other than fileSize returns a fresh stream over the data, so every opened stream
 * starts at byte 0.
 */
public class FileStorageTest {
    /** A connection whose stream hands out and skips at most 3 bytes at a time, as a decompressing one can. */
    private static FileConnectionApi connection(final byte[] data) {
        return (FileConnectionApi) Proxy.newProxyInstance(FileStorageTest.class.getClassLoader(),
                new Class[] { FileConnectionApi.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("fileSize")) {
                            return new Long(data.length);
                        }
                        return new ByteArrayInputStream(data) {
                            public int read(byte[] b, int off, int len) {
                                // Reads are capped at 3 bytes, so FileStorage gets short reads and
                                // must count only the bytes it was given.
                                return super.read(b, off, Math.min(len, 3));
                            }

                            public long skip(long n) {
                                // Skips are capped at 3 as well, so a skip may move less than was
                                // asked.
                                return super.skip(Math.min(n, 3));
                            }
                        };
                    }
                });
    }

    @Test
    public void readsCountWhatTheStreamGave() throws Exception {
        final byte[] data = "an inflating stream may give fewer bytes than asked".getBytes();
        FileStorage storage = new FileStorage(connection(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[10];
        // The loop stops on 0 or -1, and only the n bytes actually read are copied out.
        for (int n; (n = storage.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        assertEquals(new String(data), out.toString());
        assertEquals(data.length, storage.getPosition());
    }

    @Test
    public void seeksAndSkipsLandWhereTheyReport() throws Exception {
        byte[] data = "0123456789abcdefghij".getBytes();
        FileStorage storage = new FileStorage(connection(data));
        storage.seek(10);
        assertEquals('a', storage.read());
        storage.seek(2);
        assertEquals('2', storage.read());
        // After reading '2' at position 2 the position is 3, so the position must equal 3 plus
        // whatever skip reports.
        long skipped = storage.skip(8);
        assertEquals(3 + skipped, storage.getPosition());
        assertEquals(data[storage.getPosition()], storage.read());
    }
}
