package app.archive;

import app.fileio.FileConnectionApi;
import app.fileio.FileUtil;
import app.ui.Localizer;
import app.ui.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An archive is a collection of files in an organized format. The term "archive" covers various
 * file container formats and compressed archives. The archive format can have an internal directory
 * tree which can be manipulated.
 */
public abstract class Archive {
    /**
     * Reference of the file where the archive is stored.
     */
    protected FileConnectionApi file;

    /**
     * The storage to access the data of the archive.
     */
    protected Storage storage;

    /**
     * The hash table of the entries in the archive by name. The key is the name of the entry,
     * the data is the entry itself.
     */
    protected Hashtable entries;

    /**
     * The directory tree of the archive. This is a not necessarily a 1-to-1 representation of the
     * paths in the archive, but an equivalent structure used to ease directory operations.
     */
    protected Hashtable directories;

    /**
     * True after the archive has been closed.
     */
    private boolean closed;

    /**
     * True if the archive is backed by existing data, false for a newly created, empty archive.
     */
    protected boolean loaded;

    /**
     * Opens the specified file as an archive. If the size of the file is zero, an empty archive
     * is initialized and a new entries hash table is created. Otherwise the entries are read when
     * they are first needed.
     *
     * @param file   Reference of the file which stores the archive.
     * @param create True if the file should be created if it does not exists.
     * @throws IOException If the file is a directory, does not exist or cannot be accessed.
     */
    public final void open(FileConnectionApi file, boolean create) {
        // The file reference is stored before any check so that close() can still release it; on a
        // directory or a missing file without create, the connection is closed here before the
        // exception leaves.
        try {
            this.file = file;
            if (this.file.isDirectory()) {
                this.file.close();
                throw new IOException("Not a file: " + this.file.getPath() + this.file.getName());
            }
            if (!this.file.exists()) {
                if (create) {
                    this.file.create();
                } else {
                    this.file.close();
                    throw new IOException("File does not exist: " + this.file.getPath() + this.file.getName());
                }
            }

            // Attach the open file to the storage.
            storage = new FileStorage(this.file);
            // A zero-length file starts a fresh archive with an empty entry table, so
            // readEntries() is never called for it. Any other file leaves entries null, and the
            // first ensureLoaded() reads them lazily.
            if (storage.getSize() == 0) {
                // The file is empty, no need to read the node list.
                entries = new Hashtable();
                // A false loaded flag marks an archive built from scratch: shiftOffsets() adjusts
                // offsets only in this state, and close() writes the central directory only in
                // this state.
                loaded = false;
            } else {
                loaded = true;
            }

            // The directory tree is always reset here, whatever the size of the file.
            directories = new Hashtable();
        } catch (Throwable t) {
            // Every failure, checked or not, is rethrown unchanged without being declared, so
            // callers can receive an IOException that this signature does not list.
            throw sneakyThrow(t);
        }
    }

    /**
     * Attaches a physical storage object with the archive.
     *
     * @param storage The storage to attach to the archive.
     */
    public final void attach(Storage storage) {
        // Attaching a storage treats it as existing data: entries is left as it was, so they are
        // read on demand, and no central directory is written at close.
        this.storage = storage;
        loaded = true;
        directories = new Hashtable();
    }

    /**
     * Opens a writable entry connection with the specified name and access mode.
     *
     * @param name   The name of entry.
     * @param mode   The access mode, as given to Connector.open.
     * @return The output connection to write the data of the entry.
     * @throws IllegalStateException If the container is not open.
     */
    public final FileConnectionApi openOutput(String name, int mode) {
        checkOpen();
        ensureLoaded();
        // The output connection is bound to the archive's own file, so an archive without a
        // backing file passes null here.
        return new EntryOutput(file, this, name, mode);
    }

    /**
     * Ensures that the archive is opened.
     *
     * @throws IllegalStateException If the container is not opened.
     */
    protected final void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Container is closed");
        }
    }

    /**
     * Returns true if the archive is read only. An archive without a backing file is read only.
     *
     * @return True if the archive cannot be written.
     * @throws IllegalStateException If the container is not open.
     */
    public final boolean isReadOnly() {
        checkOpen();
        // A null file means there is no backing file, which makes the archive read only.
        return file == null || !file.canWrite();
    }

    /**
     * Ensures that the archive is writable.
     *
     * @throws IOException           If the container is not writable.
     * @throws IllegalStateException If the container is not open.
     */
    protected final void checkWritable() {
        try {
            if (isReadOnly()) {
                throw new IOException("Container is read only");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Ensures that the list of the entries and the directory tree is loaded. If not, it loads it.
     */
    protected final void ensureLoaded() {
        // A null table is the "not loaded" marker, so assigning an empty table elsewhere stops
        // readEntries() from ever running.
        if (entries == null) readEntries();
    }

    /**
     * Internal helper method to load the contents of the archive.
     */
    protected abstract void readEntries();

    /**
     * Adds a data entry to the archive.
     *
     * @param data       The source file to add.
     * @param name       The entry name to use in the archive.
     * @param timestamp  The last modified timestamp to use in the archive.
     * @param compressed False to store the entry, true to compress it.
     * @param callback   The callback interface to report the operation.
     * @return True if the entry was added to the archive.
     * @throws IOException If any I/O error occurs.
     */
    public abstract boolean addEntry(Storage data, String name, long timestamp, boolean compressed, ProgressListener callback) throws IOException;

    /**
     * Removes an entry and its data from the archive.
     *
     * @param entry The archive entry to remove.
     * @return True if the entry was removed.
     * @throws IOException If any I/O error occurs.
     */
    public abstract boolean deleteEntry(ArchiveEntry entry) throws IOException;

    /**
     * Renames a directory in the table. This method lists all entries of the archive and performs a
     * {@link #renameEntry(ArchiveEntry, String) rename} on those whose name starts with the directory name.
     *
     * @param dir     The name of the directory to rename.
     * @param newName The new name of the directory.
     * @throws IOException           If the archive is not writable.
     * @throws IllegalStateException If the container is not open.
     */
    public final void renameDirectory(String dir, String newName) {
        checkWritable();
        ensureLoaded();

        // Perform a simple rename on every file in the directory
        Enumeration list = entries.elements();
        // The trailing slash of dir is dropped before looking for the last '/', so the parent
        // keeps its own slash. Example: "a/b/" gives parent "a/", and with newName "c/" the entry
        // "a/b/x" becomes "a/c/x".
        int i = dir.substring(0, dir.length() - 1).lastIndexOf('/');
        String parent = dir.substring(0, i + 1);
        // From here i is the length of the old prefix, the point where each entry keeps the rest
        // of its name.
        i = dir.length();
        while (list.hasMoreElements()) {
            ArchiveEntry e = (ArchiveEntry) list.nextElement();
            String s = e.getName();
            if (s.startsWith(dir)) {
                // newName is joined to the rest without adding a separator, so it must end with
                // '/' to keep the path form.
                renameEntry(e, parent + newName + s.substring(i));
            }
        }
    }

    /**
     * Renames a file or directory in the archive.
     *
     * @param e       The archive entry to rename.
     * @param newName The new name of the entry.
     * @return True if the entry was successfully renamed, false if the operation failed.
     */
    public abstract boolean renameEntry(ArchiveEntry e, String newName);

    /**
     * Moves the offset of all entries after the specified offset by the specified delta.
     *
     * @param offset The offset of the entry after which the change occured.
     * @param delta  The amount to add to the offsets.
     */
    public final void shiftOffsets(int offset, int delta) {
        // Archives backed by existing data return before any check, so this is silently a no-op
        // for them.
        if (loaded) return; // Only archives built from scratch are adjusted

        checkWritable();
        ensureLoaded();
        Enumeration it = getEntries();
        while (it.hasMoreElements()) {
            ArchiveEntry e = (ArchiveEntry) it.nextElement();
            // Only entries that start strictly after the offset move; the entry at that offset
            // keeps its place.
            if (e.offset > offset) {
                e.offset += delta;
            }
        }
    }

    /**
     * Internal helper method to write the central directory of the archive.
     *
     * @throws IOException If any I/O error occurs.
     */
    public abstract void writeCentralDirectory() throws IOException;

    /**
     * Closes the archive, and flushes all changes to the open file. Entries that were extracted to
     * a temporary file are added back to the archive, and for a newly created archive the central
     * directory is written.
     *
     * @throws IOException If any I/O error occurs.
     */
    public final void close() throws IOException {
        // Add back all entries that have a temporary file
        // Entries never loaded have no temporary files, so an archive closed before anything read
        // its entries skips this loop and still releases its storage and file.
        Enumeration it = entries != null ? entries.elements() : null;
        while (it != null && it.hasMoreElements()) {
            ArchiveEntry e = (ArchiveEntry) it.nextElement();
            // A non-null temporary file marks an entry whose data was extracted or written apart
            // and must be written back. Each such entry is put back before the storage is closed.
            if (e.payload != null) {
                checkWritable();
                ensureLoaded();
                // The listener is fetched before activate() replaces the host's callback, and the
                // same object goes to addEntry().
                ProgressListener callback = ProgressTracker.getCallback();
                ProgressTracker.activate();
                // Add the content to this archive
                deleteEntry(e);
                // A timestamp of -1 is passed for entries that are written back.
                addEntry(new FileStorage(e.payload), e.getName(), -1, false, callback);
                // Delete the temporary file and close it
                FileUtil.releaseTemp((e.payload.getPath() + e.payload.getName()).substring(1));
                e.payload.delete();
                e.payload.close();
            }
        }

        // The directory is written only for an archive built from scratch; loaded archives skip
        // it.
        if (!loaded) {
            // And write the directory
            writeCentralDirectory();
        }

        // restore() runs once after the loop, even when no entry was written back.
        ProgressTracker.restore();

        // The state is cleared before the storage and file are released; later calls then fail in
        // checkOpen() or on null tables.
        closed = true;
        entries = null;
        directories = null;
        if (storage != null) {
            storage.close();
            storage = null;
        }
        if (file != null) {
            file.close();
            file = null;
        }
    }

    /**
     * Returns an enumeration object over all entries in the archive. The elements in the
     * enumeration are of type {@link ArchiveEntry ArchiveEntry}.
     *
     * @return The enumeration over the entries of the archive.
     * @throws IllegalStateException If the container is not open.
     */
    public final Enumeration getEntries() {
        checkOpen();
        ensureLoaded();
        return entries.elements();
    }

    /**
     * Returns the entry corresponding to the file name specified. For a directory name a new
     * entry is returned if the directory exists.
     *
     * @param name The exact file name.
     * @return The corresponding entry to the specified name, or null if there is none.
     */
    public final ArchiveEntry getEntry(String name) {
        // A directory is looked up in the tree, not in the entry table. The entry returned is new
        // on every call and is not stored in the archive.
        if (name.endsWith("/")) {
            Enumeration en = listDirectory(name);
            if (en != null) {
                return new ArchiveEntry(name);
            }
            return null;
        }
        checkOpen();
        ensureLoaded();
        return (ArchiveEntry) entries.get(name);
    }

    /**
     * Opens the specified entry for reading.
     *
     * @param e The entry to open.
     * @return The input stream to access the data of the entry
     * @throws IOException If any I/O error occurs.
     */
    public abstract InputStream openEntry(ArchiveEntry e) throws IOException;

    /**
     * Returns the number of entries in the archive.
     *
     * @return The entry count of the archive.
     * @throws IllegalStateException If the container is not open.
     */
    public final int getEntryCount() {
        checkOpen();
        ensureLoaded();
        return entries.size();
    }

    /**
     * Helper method to return the total estimated size of the files and directories under a
     * directory.
     *
     * @param dir       The directory to query.
     * @param recursive True if the subdirectories should be added too.
     * @return The total estimated size of the files and subdirectories under the selected directory.
     */
    public final long getTotalSize(String dir, boolean recursive) {
        long size = 0;
        Enumeration list = listDirectory(dir);
        // listDirectory() returns null for an unknown directory, and this loop does not check for
        // it before using the result.
        while (list.hasMoreElements()) {
            String s = (String) list.nextElement();

            if (s.endsWith("/")) {
                if (recursive) {
                    // A subdirectory and recursive processing is enabled: process the contents
                    size += getTotalSize(dir + s, true);
                }
            } else {
                // Only direct children are read, and each file key is rebuilt as dir plus the
                // child name, so dir must end with '/'.
                ArchiveEntry e = (ArchiveEntry) entries.get(dir + s);
                size += e.getSize();
            }
        }
        return size;
    }

    /**
     * Adds the entry to the archive if it is not present yet, and extracts its data to a
     * temporary file if it has none.
     *
     * @param e The entry to load its source data.
     * @throws IOException If any I/O error occurs during loading.
     */
    public final void addEntryData(ArchiveEntry e) throws IOException {
        ensureLoaded();
        // Entries not yet present are added only when the archive is writable, so a read-only
        // archive throws here for an unknown entry.
        if (!entries.containsKey(e.getName())) {
            checkWritable();
            entries.put(e.getName(), e);
        }

        if (e.payload == null) {
            // The temporary connection is opened at the path of the archive's own file and created
            // straight away.
            e.payload = (FileConnectionApi) FileUtil.open("file:///" + FileUtil.makeTempName(file.getPath(), false));
            e.payload.create();
            // Extraction is skipped for entries marked inMemory; they only get an empty temporary
            // file.
            if (!e.inMemory) {
                // Extract the entry to the temporary file
                ProgressListener callback = ProgressTracker.getCallback();
                ProgressTracker.activate();
                callback.setStatusText(Localizer.getStringWithArg(this, 289, e.getName()));
                byte[] data = new byte[65536];
                InputStream in = openEntry(e);
                OutputStream out = e.payload.openOutputStream();
                int pos = 0;
                // available() is only an estimate, so the maximum is raised to the real count once
                // more bytes arrive than it reported.
                callback.setMaximum(in.available());
                // The loop stops on a read of 0 as well as on -1.
                for (int n; (n = in.read(data)) > 0;) {
                    out.write(data, 0, n);
                    pos += n;
                    if (callback.getMaximum() < pos) {
                        // When the estimate is exceeded, the bar stops showing a percentage
                        // because the total is no longer known.
                        callback.setPercentMode(false);
                        callback.setMaximum(pos);
                    }
                    callback.setProgress(pos);
                }
                out.close();
                in.close();
                ProgressTracker.restore();
            }
        }
    }

    /**
     * Adds a subdirectory to the directory tree of the archive.
     *
     * @param dir The name of the directory to add.
     */
    public final void addDirectory(String dir) {
        DirectoryTree.addPath(directories, dir);
    }

    /**
     * Removes a subdirectory from the directory tree of the archive.
     *
     * @param dir The name of the directory to remove.
     */
    public final void removeDirectory(String dir) {
        DirectoryTree.removePath(directories, dir);
    }

    /**
     * Returns the contents (file and directory names) of a directory.
     *
     * @param path The path of the directory to list.
     * @return The names in the directory, or null if the directory does not exist.
     */
    public final Enumeration listDirectory(String path) {
        Hashtable table = directories;
        if (path == null || path.length() == 0) {
            // A null or empty path lists the top level of the tree.
            return table.keys();
        }
        if (!path.endsWith("/")) {
            path += "/";
        }

        for (; ; ) {
            // Each step takes one component, kept together with its slash, as the key into the
            // nested table. Example: "a/b/" looks up "a/" and then "b/".
            int n = path.indexOf('/') + 1;
            table = (Hashtable) table.get(path.substring(0, n));
            if (table == null) {
                return null;
            }
            path = path.substring(n);
            if (path.length() == 0) {
                return table.keys();
            }
        }
    }

    /**
     * Checks if the specified path is present in the archive structure.
     *
     * @param path The path to check.
     * @return True if the path is present, false if not.
     */
    public final boolean containsPath(String path) {
        Hashtable table = directories;
        Hashtable current = table;
        for (; ; ) {
            int n = path.indexOf('/') + 1;
            // With no slash left, the last component is a plain name to look up in the current
            // table.
            if (n <= 0) {
                // Check in the current subdirectory's table.
                return current.containsKey(path);
            }
            current = (Hashtable) current.get(path.substring(0, n));
            if (current == null) return false;
            path = path.substring(n);
            // A path that ends with '/' counts as present once every directory component is found.
            if (path.length() == 0) return true;
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original throwable leaves this method
        // unchanged.
        throw (T) thrown;
    }
}
