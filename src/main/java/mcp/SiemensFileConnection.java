package mcp;

import app.archive.io.FileConnectionApi;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Implements FileConnection interface using Siemens FileConnection API. 
 */
class SiemensFileConnection
implements FileConnectionApi {

    /**
     * Holds the connection passed in, cast to the Siemens type; every method forwards to it
     * unchanged.
     */
    private FileConnection fileConnection;

    public SiemensFileConnection(final Connection connection) {
        // The cast fails with ClassCastException unless the connection was opened through the
        // Siemens file API.
        this.fileConnection = (FileConnection) connection;
    }

    public void close() {
        fileConnection.close();
    }

    public final InputStream openInputStream() {
        return fileConnection.openInputStream();
    }

    public final DataInputStream openDataInputStream() {
        return fileConnection.openDataInputStream();
    }

    public final OutputStream openOutputStream() {
        return fileConnection.openOutputStream();
    }

    /**
     * Maps the shared openOutputStreamAt name onto the vendor openOutputStream(offset) overload.
     */
    public final OutputStream openOutputStreamAt(final long offset) {
        return fileConnection.openOutputStream(offset);
    }

    public final long getTotalSize() {
        return fileConnection.totalSize();
    }

    public final long getAvailableSize() {
        return fileConnection.availableSize();
    }

    /**
     * includeSubs is passed straight through; whether subdirectories count is decided by the
     * vendor implementation.
     */
    public final long getDirectorySize(final boolean includeSubs) {
        return fileConnection.directorySize(includeSubs);
    }

    public final long getFileSize() {
        return fileConnection.fileSize();
    }

    public final boolean canWrite() {
        return fileConnection.canWrite();
    }

    public final boolean isHidden() {
        return fileConnection.isHidden();
    }

    public final void setWritable(final boolean value) {
        fileConnection.setWritable(value);
    }

    public final void setHidden(final boolean value) {
        fileConnection.setHidden(value);
    }

    /**
     * Arguments and the returned Enumeration pass through unchanged, so filtering and hidden-file
     * handling follow the vendor API.
     */
    public final Enumeration list(final String pattern, final boolean hidden) {
        return fileConnection.list(pattern, hidden);
    }

    public final void create() {
        fileConnection.create();
    }

    public final void mkdir() {
        fileConnection.mkdir();
    }

    public final boolean exists() {
        return fileConnection.exists();
    }

    public final boolean isDirectory() {
        return fileConnection.isDirectory();
    }

    public final void delete() {
        fileConnection.delete();
    }

    public final void rename(final String newName) {
        fileConnection.rename(newName);
    }

    public final void truncate(final long offset) {
        fileConnection.truncate(offset);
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
}
