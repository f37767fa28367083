package app.ui2;

import app.archive.EntryOutput;
import app.archive.KeyValue;
import app.archive.ModuleRegistry;
import app.fileio.FileConnectionApi;
import app.ui.ColorUtil;
import app.ui.IniReader;
import app.ui.Localizer;
import app.ui.ProgressListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;

/**
 * Utility class for file system operations in the J2ME app.
 * Centralizes FileConnection handling and various helpers.
 */
public final class FileUtil {

    // Cache: map "/config/mime.ini" entries (extension -> mime type)
    private static Hashtable mimeTypes;

    /**
     * Loads MIME types from /config/mime.ini.
     */
    public static void loadMimeTypes() {
        // Each call replaces the whole cache. Reading stops at the first null from KeyValue.parse.
        mimeTypes = new Hashtable();

        IniReader reader = IniReader.open("/config/mime.ini");
        KeyValue entry;
        while ((entry = KeyValue.parse(reader)) != null) {
            try {
                // Store extension -> type
                mimeTypes.put(entry.key, entry.value);
            } catch (Exception e) {
                // Ignore malformed lines
            }
        }
        reader.close();
    }

    /**
     * Returns true if the path is a directory.
     * Uses '/' suffix first; otherwise consults FileConnection when allowed.
     */
    public static boolean isDirectory(String path) {
        // A trailing '/' counts as a directory without touching the file system. Other paths are
        // only checked when Settings.checkFolders is set, and otherwise always report false.
        if (path.charAt(path.length() - 1) == '/') {
            return true;
        }

        boolean isDir = false;
        if (Settings.checkFolders) {
            try {
                FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
                isDir = fc.isDirectory();
                fc.close();
            } catch (Exception e) {
                // Treat as not a directory if metadata cannot be read
                isDir = false;
            }
        }
        return isDir;
    }

    /**
     * Best-effort check that a path exists.
     */
    public static boolean pathExists(String path) {
        boolean exists;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            exists = fc.exists();
            fc.close();
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Lists all file roots (volumes).
     */
    public static Enumeration listRoots() {
        try {
            // Returns null on failure, so callers must check for null before enumerating.
            return app.fileio.FileUtil.listRoots();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists a directory (path ends with '/'). Uses "*" pattern.
     *
     * @param path    directory path (ending with '/')
     * @param showHidden whether to include hidden entries
     * @return Enumeration of names (dirs end with '/')
     */
    public static Enumeration list(String path, boolean showHidden) {
        Enumeration names = null;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            // Returns null if opening or listing fails. Hidden entries are included only on
            // request.
            names = fc.list("*", showHidden);
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Lists a directory (path ends with '/') through openFile.
     *
     * @param path    directory path (ending with '/')
     * @param showHidden whether to include hidden entries
     * @return Enumeration of names (dirs end with '/')
     */
    public static Enumeration listRaw(String path, boolean showHidden) {
        Enumeration names = null;
        try {
            // Goes through openFile rather than open, and fails silently with null.
            FileConnectionApi fc = app.fileio.FileUtil.openFile("file:///" + path, Connector.READ);
            names = fc.list("*", showHidden);
            fc.close();
        } catch (Exception e) {
            // Keep null on failure
        }
        return names;
    }

    /**
     * Deletes a file or a directory recursively (depth-first).
     * Progress is reported to the provided ProgressListener.
     *
     * @param path     path to delete
     * @param isDir    true if target is a directory
     * @param listener progress reporter (may be null)
     */
    private static void deleteRecursive(String path, boolean isDir, ProgressListener listener) {
        FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path);
        try {
            // Children are deleted first because a directory can only be removed once empty.
            // Hidden children are listed too (true) so none block the delete.
            if (fc.isDirectory()) {
                // Recurse into children first
                if (path.charAt(path.length() - 1) == '/') {
                    // The trailing '/' is stripped so children join as "dir/child" rather than
                    // "dir//child".
                    path = path.substring(0, path.length() - 1);
                }
                // The parent's connection stays open while its children are deleted, so there is
                // one open connection per level of depth.
                Enumeration children = fc.list("*", true);
                while (children.hasMoreElements()) {
                    deleteRecursive(path + "/" + (String) children.nextElement(), true, listener);
                }
            }

            // Status is reported after the children, so a directory's own path appears last.
            if (listener != null) {
                listener.setStatusText(path);
            }

            // Delete this node (after children on directories)
            fc.delete();
        } finally {
            // Closed also when this node or a child fails to delete, so no level keeps its
            // connection open.
            fc.close();
        }
    }

    /**
     * Deletes a path (file or directory).
     *
     * @param path     target path
     * @param isDir    true if target is a directory
     * @param listener progress reporter (may be null)
     * @return true if completed without exception, false otherwise
     */
    public static boolean delete(String path, boolean isDir, ProgressListener listener) {
        // Any exception gives false, but entries already removed stay deleted.
        try {
            if (isDir) {
                deleteRecursive(path, true, listener);
            } else {
                if (listener != null) {
                    listener.setStatusText(path);
                }
                FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path);
                try {
                    fc.delete();
                } finally {
                    fc.close();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the connection's isHidden() value.
     *
     * @param path target path
     * @return status as used by UI, false on error
     */
    public static boolean isHidden(String path) {
        boolean hidden;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            hidden = fc.isHidden();
            fc.close();
        } catch (Exception e) {
            hidden = false;
        }
        return hidden;
    }

    /**
     * Returns the file size, or the directory size (-2 if unknown) for directories.
     *
     * @param path target path
     * @param includeSubDirs passed to directorySize() for directories
     * @return size, or -1 on error
     */
    public static long getSize(String path, boolean includeSubDirs) {
        long size;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            // A directory with unknown size gives -2, while a failure gives -1, so callers can
            // tell them apart.
            if (fc.isDirectory()) {
                size = fc.directorySize(includeSubDirs);
                if (size < 0L) {
                    size = -2L;
                }
            } else {
                size = fc.fileSize();
            }
            fc.close();
        } catch (Exception e) {
            size = -1L;
        }
        return size;
    }

    /**
     * Returns the entry size for EntryOutput connections, -2 for directories, -1 otherwise.
     *
     * @param path target path
     * @return entry size or -1/-2
     */
    public static long getPackedSize(String path) {
        long size = -1L;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            if (fc.isDirectory()) {
                size = -2L;
            } else if (fc instanceof EntryOutput) {
                // Non-directories that are not EntryOutput connections keep -1.
                size = ((EntryOutput) fc).fileIndex();
            }
            fc.close();
        } catch (Exception e) {
            size = -1L;
        }
        return size;
    }

    /**
     * Counts entries in a directory (returns a 2-int array).
     * [0] = directories, [1] = files.
     *
     * @param path target directory path
     * @param showHidden whether to include hidden entries
     * @return int[2] counters
     */
    public static int[] countEntries(String path, boolean showHidden) {
        int[] counts = new int[2]; // [0] = dirs, [1] = files
        // The trailing '/' lets names be appended directly.
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        try {
            // A null listing throws inside the try and yields {0, 0}. An error partway through
            // keeps the counts gathered so far.
            Enumeration it = list(path, showHidden);
            // This branch opens one connection per entry. The other branch relies on directory
            // names ending with '/'.
            if (Settings.checkFolders) {
                // Ask the file system whether each entry is a directory
                while (it.hasMoreElements()) {
                    String name = (String) it.nextElement();
                    if (isDirectory(path + name)) {
                        counts[0]++;
                    } else {
                        counts[1]++;
                    }
                }
            } else {
                // Directory names end with '/'
                while (it.hasMoreElements()) {
                    String nextElement = (String) it.nextElement();
                    if (nextElement.charAt(nextElement.length() - 1) == '/') {
                        counts[0]++;
                    } else {
                        counts[1]++;
                    }
                }
            }
        } catch (Exception e) {
            // Leave counts as they are on error
        }
        return counts;
    }

    /**
     * Returns the inverse of the connection's canWrite().
     *
     * @param path target path
     * @return result, false on error
     */
    public static boolean isWriteProtected(String path) {
        boolean writeProtected;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            writeProtected = !fc.canWrite();
            fc.close();
        } catch (Exception e) {
            writeProtected = false;
        }
        return writeProtected;
    }

    /**
     * Returns the connection's availableSize().
     *
     * @param path target path
     * @return value or -1 on error
     */
    public static long getFreeSpace(String path) {
        long freeSpace = -1L;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            freeSpace = fc.availableSize();
            fc.close();
        } catch (Exception e) {
            // Keep the value read so far
        }
        return freeSpace;
    }

    /**
     * Returns the connection's totalSize().
     *
     * @param path target path
     * @return total size or -1 on error
     */
    public static long getTotalSpace(String path) {
        long totalSpace = -1L;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            totalSpace = fc.totalSize();
            fc.close();
        } catch (Exception e) {
            // Keep the value read so far
        }
        return totalSpace;
    }

    /**
     * Toggles the read-only state; the connection receives the inverted flag.
     *
     * @param path target path
     * @param writeProtected desired read-only state
     * @return true on success
     */
    public static boolean setWriteProtected(String path, boolean writeProtected) {
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ_WRITE);
            fc.setWritable(!writeProtected);
            fc.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Toggles hidden bit.
     *
     * @param path target path
     * @param hidden desired hidden state
     * @return true on success
     */
    public static boolean setHidden(String path, boolean hidden) {
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ_WRITE);
            fc.setHidden(hidden);
            fc.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the connection's lastModified() timestamp.
     *
     * @param path target path
     * @return timestamp or 0 on error
     */
    public static long getModifiedTime(String path) {
        // Returns 0, not -1, when the connection fails.
        long modifiedTime = 0L;
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ);
            modifiedTime = fc.lastModified();
            fc.close();
        } catch (Exception e) {
            // Keep the value read so far
        }
        return modifiedTime;
    }

    /**
     * Renames a file/directory.
     *
     * @param path    original path
     * @param newName new name
     * @param listener progress reporter (may be null)
     * @return true on success
     */
    public static boolean rename(String path, String newName, ProgressListener listener) {
        try {
            if (listener != null) {
                listener.setStatusText(path);
            }
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path);
            fc.rename(newName);
            fc.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates a directory if it doesn't exist.
     *
     * @param path directory path (ending with '/')
     * @return true on success (or if it already exists)
     */
    private static boolean createDirectory(String path) {
        try {
            FileConnectionApi fc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + path, Connector.READ_WRITE);
            // Create only if it doesn't exist or exists but not a directory
            if (!fc.exists() || !fc.isDirectory()) {
                fc.mkdir();
            }
            fc.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates all directories along the given path (like mkdir -p).
     *
     * @param path directory path (may end with '/')
     * @return true on success, false on failure
     */
    public static boolean mkdirs(String path) {
        // For example, "E:/a/b/c/": if creating it fails, "E:/a/b" is made recursively and then
        // "E:/a/b/c/" is created again.
        if (!createDirectory(path)) {
            if (path.charAt(path.length() - 1) == '/') {
                path = path.substring(0, path.length() - 1);
            }
            if (mkdirs(path.substring(0, path.lastIndexOf('/')))) {
                return createDirectory(path + "/");
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Recursively copies a directory.
     *
     * @param srcPath source directory path (ends with '/' normalized internally)
     * @param dstPath destination directory path (ends with '/' normalized internally)
     * @param listener progress reporter (may be null)
     * @param errors collector for "[source, message]" rows
     * @return true if all entries were copied
     */
    private static boolean copyDirectory(String srcPath, String dstPath, ProgressListener listener, Vector errors) throws IOException {
        if (srcPath.charAt(srcPath.length() - 1) != '/') {
            srcPath = srcPath + "/";
        }
        if (dstPath.charAt(dstPath.length() - 1) != '/') {
            dstPath = dstPath + "/";
        }

        boolean allCopied = true;

        // "*" and include hidden = true
        Enumeration children = list(srcPath, true);
        if (children == null) {
            // Thrown so that a folder that cannot be listed is recorded in errors by copy.
            throw new IOException("Folder cannot be listed");
        }
        while (children.hasMoreElements()) {
            String child = (String) children.nextElement();
            // The non-short-circuit &= attempts every child even after a failure. The result is
            // false if any child failed.
            allCopied &= copy(srcPath + child, dstPath + child, listener, errors);
        }

        return allCopied;
    }

    /**
     * Copies a file or a directory from src to dst.
     *
     * @param src path to copy (file or directory ending with '/')
     * @param dst destination path
     * @param listener progress reporter (may be null)
     * @param errors collector for "[source, message]" rows
     * @return true if copied successfully, false otherwise
     */
    public static boolean copy(String src, String dst, ProgressListener listener, Vector errors) {
        // Cooperatively support cancellation via ProgressListener
        if (listener != null) {
            // A cancelled copy reports true, so no error row is added for it.
            if (listener.isCancelled()) {
                // If cancelled, report success
                return true;
            }
            // Set the displayed message for this copy
            listener.setStatusText(ColorUtil.copyMessage(src, dst));
        }

        // Quietly ignore "null:/" destinations
        if (dst.startsWith("null:/")) {
            // Destinations starting with "null:/" count as success and nothing is written.
            return true;
        }

        try {
            FileConnectionApi srcFc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + src, Connector.READ);
            if (!srcFc.exists()) {
                // Thrown so that a missing source is recorded in errors like any other
                // IOException.
                throw new IOException("Source file does not exist");
            }

            if (srcFc.isDirectory()) {
                // Ensure destination exists as directory
                FileConnectionApi dstFc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + dst);
                // A file sitting where the destination directory should be is removed first, so
                // mkdirs can create the directory.
                if (dstFc.exists() && !dstFc.isDirectory()) {
                    dstFc.delete();
                }
                if (!dstFc.exists()) {
                    dstFc.close();
                    mkdirs(dst);
                } else {
                    dstFc.close();
                }
                srcFc.close();
                // The source connection is closed before recursing, so it is not held across the
                // whole subtree.
                return copyDirectory(src, dst, listener, errors);
            } else {
                FileConnectionApi dstFc = (FileConnectionApi) app.fileio.FileUtil.open("file:///" + dst);
                if (!dstFc.exists()) {
                    dstFc.create();
                } else {
                    // Truncating to 0 removes the tail of an older, longer file that would
                    // otherwise survive the overwrite.
                    dstFc.truncate(0L);
                }

                int bufferSize = 65536; // 64KB buffer
                byte[] buffer = new byte[bufferSize];

                InputStream in = srcFc.openInputStream();
                OutputStream out = dstFc.openOutputStream();

                int bytesRead;
                try {
                    if (listener != null) {
                        int totalBytes = (int) srcFc.fileSize();

                        int prevRange = listener.getMaximum();
                        // The range is reset only when the current range is no larger than this
                        // file. When a caller set a larger overall range, bytes accumulate into it.
                        // With ProgressCanvas's default range of 1, a 5000-byte file resets the
                        // range to 5000.
                        if (prevRange <= totalBytes) {
                            listener.setProgress(0);
                            listener.setMaximum(totalBytes);
                        }

                        // read returns -1 at end of stream, which ends the loop.
                        while ((bytesRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                            listener.addProgress(bytesRead);
                        }
                    } else {
                        while ((bytesRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                } finally {
                    // A read or write that fails partway closes both streams and connections too.
                    out.close();
                    in.close();
                    dstFc.close();
                    srcFc.close();
                }

                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Record the failed source and its error description
            errors.addElement(new String[]{src, ColorUtil.describeError(ex)});
            return false;
        }
    }

    /**
     * Formats a byte size into human-readable text; sizes from 1 KB on also get the grouped byte count.
     *
     * @param size     size in bytes
     * @param friendly unused
     * @return formatted string
     */
    public static String formatSize(long size, boolean friendly) {
        String label;
        // Negative sizes fall into this first band.
        if (size < 1024L) { // < 1 KB
            label = Long.toString(size) + " " + Localizer.getString(null, 8);
        } else if (size < 1048576L) { // < 1 MB
            // For example, 1536 bytes gives 1536 / 1024.0 = 1.5 here, followed by a second line
            // with the grouped 1536.
            label = ColorUtil.formatNumber(size / 1024.0, 2) + " " + Localizer.getString(null, 7);
        } else if (size < 1073741824L) { // < 1 GB
            label = ColorUtil.formatNumber(size / 1048576.0, 2) + " " + Localizer.getString(null, 121);
        } else { // >= 1 GB
            label = ColorUtil.formatNumber(size / 1073741824.0, 2) + " " + Localizer.getString(null, 87);
        }
        // Sizes from 1024 on also get the exact byte count on a second line, using the same label
        // 8 as the first band.
        if (size >= 1024L) {
            label = label + "\n" + ColorUtil.formatGrouped(size) + " " + Localizer.getString(null, 8);
        }
        return label;
    }

    /**
     * Lists files in the same folder whose extension has the same alias.
     * If alias is unknown, returns a Vector enumeration containing just the input path.
     * Sorts the listing when Settings.sortMode is positive.
     *
     * @param path       file path (its parent folder will be listed)
     * @param extension  unused
     * @param showHidden whether to include hidden entries when listing
     * @return Enumeration of full paths matching the alias (or just `path` if alias unknown)
     */
    public static Enumeration listByExtension(String path, String extension, boolean showHidden) {
        // Derive extension alias: text after the last '.', mapped through ModuleRegistry
        String extensionAlias = ModuleRegistry.getAlias(path.substring(path.lastIndexOf('.') + 1));

        // If no alias found, just return a one-element enumeration with the original path
        if (extensionAlias == null) {
            Vector single = new Vector(1);
            single.addElement(path);
            return single.elements();
        }

        // Parent folder of the input path
        String folderPath = path.substring(0, path.lastIndexOf('/') + 1);
        Enumeration entries;

        // The browser's cached entries for its current folder are used, so no new listing is made.
        if (folderPath.equals(MidletInfo.currentPath)) {
            // If same as browser's current folder, use cached entries
            entries = MidletInfo.browser.getEntries();
        } else {
            // Otherwise, list and convert names to FileEntry objects, then sort if configured
            Vector tmp = new Vector();
            Enumeration names = list(folderPath, showHidden);
            if (names == null) {
                // A failed listing returns null, unlike the one-element result above.
                return null;
            }
            while (names.hasMoreElements()) {
                tmp.addElement(new FileEntry(folderPath, (String) names.nextElement(), false));
            }

            if (Settings.sortMode > 0) {
                FileEntry.sort(
                        tmp,
                        Settings.sortMode,
                        Settings.sortIgnoreCase,
                        !Settings.sortDescending,
                        1,
                        tmp.size() - 1
                );
            }

            entries = tmp.elements();
        }

        // Filter by alias
        Vector matches = new Vector();
        while (entries.hasMoreElements()) {
            FileEntry entry = (FileEntry) entries.nextElement();
            String entryAlias = ModuleRegistry.getAlias(entry.getExtension());
            // Aliases are compared rather than extensions, so different extensions with the same
            // alias are grouped. The input file itself is included when it is in the listing.
            if (extensionAlias.equals(entryAlias)) {
                matches.addElement(entry.getFullPath());
            }
        }

        return matches.elements();
    }
}
