/*
 * Bridges connections from the com.motorola.io.file API to FileConnectionApi. The class mirrors
 * the com.motorola.io adapter, with only the imported vendor package differing. One vendor
 * connection is cast and stored at construction, and each method forwards a single call to it.
 * Failing calls go through rethrow, which lets checked vendor exceptions escape methods that
 * declare no throws clause.
 */
package mcp;

import app.fileio.FileConnectionApi;

import com.motorola.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Implements FileConnection interface using Motorola com.motorola.io.file FileConnection API. 
 */
class MotorolaTypeBFileConnection 
implements FileConnectionApi {

    /**
     * The only state. It is assigned once in the constructor, and every forwarded call targets it.
     */
    private FileConnection fileConnection;

    public MotorolaTypeBFileConnection(final Connection connection) {
        // A connection of any other type fails here with ClassCastException.
        // MultiConnectionProvider selects this class only when the com.motorola.io.file
        // FileConnection class is present on the device.
        this.fileConnection = (FileConnection) connection;
    }

    public void close() {
        try {
            fileConnection.close();
        } catch (Throwable t) {
            // The returned RuntimeException is never produced, because rethrow throws first. The
            // throw keyword only satisfies the compiler's check that the method ends.
            throw rethrow(t);
        }
    }

    public final InputStream openInputStream() {
        try {
            return fileConnection.openInputStream();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final DataInputStream openDataInputStream() {
        try {
            return fileConnection.openDataInputStream();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final OutputStream openOutputStream() {
        try {
            return fileConnection.openOutputStream();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final OutputStream openOutputStreamAt(final long offset) {
        try {
            // Forwarded to the vendor openOutputStream variant that takes a starting offset, not
            // the one without arguments.
            return fileConnection.openOutputStream(offset);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final long totalSize() {
        // Unwrapped calls like this one let unchecked exceptions reach the caller unchanged.
        return fileConnection.totalSize();
    }

    public final long availableSize() {
        return fileConnection.availableSize();
    }

    public final long directorySize(final boolean includeSubs) {
        try {
            return fileConnection.directorySize(includeSubs);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final long fileSize() {
        try {
            return fileConnection.fileSize();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final boolean canWrite() {
        return fileConnection.canWrite();
    }

    public final boolean isHidden() {
        return fileConnection.isHidden();
    }

    public final void setWritable(final boolean value) {
        try {
            fileConnection.setWritable(value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void setHidden(final boolean value) {
        try {
            fileConnection.setHidden(value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final Enumeration list(final String pattern, final boolean hidden) {
        try {
            return fileConnection.list(pattern, hidden);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void create() {
        try {
            fileConnection.create();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void mkdir() {
        try {
            fileConnection.mkdir();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final boolean exists() {
        return fileConnection.exists();
    }

    public final boolean isDirectory() {
        return fileConnection.isDirectory();
    }

    public final void delete() {
        try {
            fileConnection.delete();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void rename(final String newName) {
        try {
            fileConnection.rename(newName);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void truncate(final long offset) {
        try {
            fileConnection.truncate(offset);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final String getName() {
        return fileConnection.getName();
    }

    public final String getPath() {
        return fileConnection.getPath();
    }

    public final long lastModified() {
        return fileConnection.lastModified();
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure turns this into a plain throw of the given object, so the caller sees the exact
        // exception the vendor API raised.
        throw (T) thrown;
    }
}
