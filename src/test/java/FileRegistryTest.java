import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

import app.fileio.FileRegistry;
import app.zip.ZipArchive;

public class FileRegistryTest {
    /**
     * Reads one of FileRegistry's private static tables by reflection.
     */
    private static Hashtable table(String name) throws Exception {
        Field f = FileRegistry.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Hashtable) f.get(null);
    }

    @Test
    public void referencesOfNestedArchivesCountOnce() throws Exception {
        // Three archives open one inside the other, each by one reference.
        String[] keys = { "c/a.zip/", "c/a.zip/b.zip/", "c/a.zip/b.zip/c.zip/" };
        // The tables are static and shared by all tests, so they are cleared even when an
        // assertion fails.
        try {
            for (int i = 0; i < keys.length; i++) {
                table("caches").put(keys[i], new ZipArchive());
                table("refCounts").put(keys[i], new Integer(1));
            }
            // a.zip counts its own reference and those of the two archives inside it, b.zip its
            // own and c.zip's, each counted once.
            assertEquals(3, FileRegistry.countRefs(keys[0]));
            assertEquals(2, FileRegistry.countRefs(keys[1]));
        } finally {
            table("caches").clear();
            table("refCounts").clear();
        }
    }
}
