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

public class FileStorageTest {
    @Test
    public void readsCountWhatTheStreamGave() throws Exception {
        final byte[] data = "an inflating stream may give fewer bytes than asked".getBytes();
        // A connection whose stream hands out at most 3 bytes per read, as a decompressing one can.
        FileConnectionApi fc = (FileConnectionApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { FileConnectionApi.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("fileSize")) {
                            return new Long(data.length);
                        }
                        return new ByteArrayInputStream(data) {
                            public int read(byte[] b, int off, int len) {
                                return super.read(b, off, Math.min(len, 3));
                            }
                        };
                    }
                });
        FileStorage storage = new FileStorage(fc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[10];
        for (int n; (n = storage.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        assertEquals(new String(data), out.toString());
        assertEquals(data.length, storage.getPosition());
    }
}
