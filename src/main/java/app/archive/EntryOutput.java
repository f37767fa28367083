/*
 * Presents one path inside an Archive as a FileConnectionApi, so code written for file connections
 * can read, write, list and rename archive entries. The constructor splits the path into parent
 * and name, looks up the ArchiveEntry and, when there is none, builds a detached one for create or
 * mkdir to add. Each operation checks existence and the file-or-directory kind, then hands off to
 * the Archive; free space, total size and a fallback timestamp come from the underlying
 * connection. Checked failures leave through rethrow, so the interface methods declare none.
 */
package app.archive;

import app.fileio.FileConnectionApi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class EntryOutput implements FileConnectionApi {
    /**
     * Connector access mode; only openInputStream tests it, to decide whether the entry's data is
     * added before reading.
     */
    private int mode;
    private boolean directory;
    private Archive fileSystem;
    /**
     * Connection to the archive file itself; it supplies the URL prefix, free and total space, and
     * the lastModified fallback.
     */
    private FileConnectionApi base;
    /**
     * Because it keeps its trailing '/', parentPath is the directory itself for a directory entry
     * and its container for a file.
     */
    private String parentPath;
    private String name;
    private ArchiveEntry node;
    private String rootUrl;

    public EntryOutput
    (FileConnectionApi conn, Archive arc, String path, int mode) {
        base = conn;
        fileSystem = arc;
        this.mode = mode;
        // Ends with '/': for base path "/e/" and name "a.zip" the prefix is "/e/a.zip/", and
        // getPath appends parentPath to it.
        rootUrl = new StringBuffer().append(base.getPath()).append
        (base.getName()).append("/").toString();
        // Split at the last '/': "docs/a.txt" gives parent "docs/" and name "a.txt"; "docs/" gives
        // parent "docs/" and an empty name, which marks a directory.
        int idx = path.lastIndexOf('/') + 1;
        parentPath = path.substring(0, idx);
        name = path.substring(idx);
        node = fileSystem.getEntry(path);
        // No stored entry yet: a detached entry with the same name stands in, flagged inMemory,
        // and exists() stays false until the archive contains the path.
        if (node == null) {
            node = new ArchiveEntry(new StringBuffer()
            .append(parentPath).append(name).toString());
            node.inMemory = true;
        }
        directory = name.endsWith("/") || name.length() == 0;
    }

    public final void close() {
    }

    public final long availableSize() {
        return base.availableSize();
    }

    public final boolean canWrite() {
        return !fileSystem.isReadOnly();
    }

    public final void create() {
        try {
            // Files only; directories go through mkdir. The data is added first, then addDirectory
            // is given the full name.
            if (exists() || directory) {
                throw new IOException("Entry already exists or is a directory");
            }
            fileSystem.addEntryData(node);
            fileSystem.addDirectory(node.getName());
            return;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void delete() {
        try {
            if (!exists()) {
                throw new IOException("Entry does not exist");
            }
            // A directory's contents are listed through parentPath, which for a directory is the
            // directory itself; any child blocks deletion.
            if (directory && fileSystem.listDirectory(parentPath).hasMoreElements()) {
                throw new IOException("Directory is not empty");
            }
            if (!fileSystem.deleteEntry(node)) {
                throw new IOException("Entry not deleted or not found");
            }
            return;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final long directorySize(boolean includeSubdirs) {
        try {
            if (!directory) {
                throw new IOException("Entry is a file");
            }
            return fileSystem.getTotalSize(parentPath, includeSubdirs);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final boolean exists() {
        // An empty name is the archive root, which always counts as existing.
        return node.getName().length() > 0 ? fileSystem.containsPath(node.getName()) : true;
        
    }

    public final long fileSize() {
        try {
            if (directory) {
                throw new IOException("Entry is a directory");
            }
            // A payload, when set, gives the size; otherwise the entry's recorded size is used.
            return node.payload != null ? node.payload.fileSize() : node.getSize();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final long fileIndex() {
        try {
            if (directory) {
                throw new IOException("Entry is a directory");
            }
            return node.getIndex();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final String getName() {
        return name;
    }

    public final String getPath() {
        return new StringBuffer().append(rootUrl).append(parentPath).toString();
    }

    public final boolean isDirectory() {
        return directory;
    }

    public final boolean isHidden() {
        return false;
    }

    public final long lastModified() {
        long time;
        // A negative timestamp falls back to the archive file's own time.
        return (time = node.getTimestamp()) >= 0 ? time : base.lastModified();
    }

    public final Enumeration list(String filter, boolean includeHidden) {
        try {
            if (exists() && directory) {
                Enumeration e = fileSystem.listDirectory(parentPath);
                Vector names = new Vector();
                // Names under the directory are kept only when WildcardMatcher accepts them for
                // filter.
                WildcardMatcher wildcards = new WildcardMatcher(filter, true);
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    if (wildcards.matches(name)) {
                        names.addElement(name);
                    }
                }
                return names.elements();
            }
            throw new IOException("Entry does not exist or is a file");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void mkdir() {
        try {
            if (exists() || !directory) {
                throw new IOException("Entry already exists or is a file");
            }
            fileSystem.addDirectory(node.getName());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public final InputStream openInputStream() {
        try {
            if (!exists() || directory) {
                throw new IOException("Entry does not exist or is a directory");
            }
            // In any mode but READ, addEntryData runs before reading. Reads use the payload when set,
            // else the archive data.
            if (mode != Connector.READ) {
                fileSystem.addEntryData(node);
            }
            return node.payload != null ? node.payload.openInputStream() : fileSystem.openEntry(node);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final OutputStream openOutputStream() {
        try {
            if (!exists() || directory) {
                throw new IOException("Entry does not exist or is a directory");
            }
            // Every write path (this, openOutputStreamAt, truncate) calls addEntryData first and
            // then works on node.payload directly.
            fileSystem.addEntryData(node);
            return node.payload.openOutputStream();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final OutputStream openOutputStreamAt(long startPosition) {
        try {
            if (!exists() || directory) {
                throw new IOException("Entry does not exist or is a directory");
            }
            fileSystem.addEntryData(node);
            return node.payload.openOutputStreamAt(startPosition);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void rename(String filePath) {
        // Directories pass their full name and filePath as given; files keep their parent, so
        // rename("b.txt") on "docs/a.txt" targets "docs/b.txt".
        if (directory) {
            fileSystem.renameDirectory(node.getName(), filePath);
        } else {
            fileSystem.renameEntry(node, parentPath + filePath);
        }
    }

    public final void setHidden(boolean hidden) {
    }

    public final void setWritable(boolean writable) {
    }

    public final long totalSize() {
        return base.totalSize();
    }

    public final void truncate(long byteOffset) {
        try {
            if (!exists() || directory) {
                throw new IOException("Entry does not exist or is a directory");
            }
            fileSystem.addEntryData(node);
            node.payload.truncate(byteOffset);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so thrown leaves unchanged; the return type only lets callers write
        // throw rethrow(t) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
