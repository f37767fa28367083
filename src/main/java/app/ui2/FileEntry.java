/*
 * Represents one entry of a file listing. It splits a path into folder and name, derives the
 * extension and lower-case copies used for sorting, and reads attributes, icon, size and
 * modification time from FileUtil only when they are first asked for. Icon, hidden, read-only and
 * directory flags are filled together by loadInfo, while size and time are cached separately. A
 * special entry carries a caller-given name and icon, counts as an already loaded directory and
 * never touches the file system. The static sort orders a Vector of entries in place with
 * compareWith, keeping directories ahead of files.
 */
package app.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.archive.IntStack;
import app.archive.ModuleRegistry;

public final class FileEntry {

    private String displayPath;
    private String fullPath;
    private String extension;
    private String lowerName;
    private String lowerExtension;

    private Image icon;
    private long size;
    private long modified;

    private boolean directory;
    private boolean hidden;
    private boolean readOnly;

    private boolean sizeLoaded;
    private boolean modifiedLoaded;
    private boolean selected;
    private boolean infoLoaded;
    private boolean special;

    private String folderPath;
    private String fileName;


    /**
     * Explicit stacks of pending (lo, hi) ranges for sort; being static, they are shared by every
     * call, so sorts must not overlap.
     */
    private static IntStack lowStack = new IntStack();
    private static IntStack highStack = new IntStack();

    public FileEntry(String fullPath, boolean showPath) {
        this.fullPath = fullPath;

        // The last character is left out of the search so a directory's trailing slash stays in
        // the name: "/a/b/" gives folder "/a/" and name "b/", "/a/c.txt" gives "/a/" and "c.txt",
        // and a path with no slash gives an empty folder. The path must be non-empty, because
        // substring(0, -1) throws.
        int separatorIndex = fullPath.substring(0, fullPath.length() - 1)
                .lastIndexOf('/') + 1;
        folderPath = fullPath.substring(0, separatorIndex);
        fileName = fullPath.substring(separatorIndex);

        initFields(showPath);
    }

    public FileEntry(String folderPath, String fileName, boolean showFolder) {
        this.folderPath = folderPath;
        this.fileName = fileName;

        fullPath = folderPath + fileName;
        initFields(showFolder);
    }

    private void initFields(boolean showPath) {

        if (showPath) {
            displayPath = fullPath;
        } else {
            displayPath = fileName;
        }
        hidden = false;
        readOnly = false;

        // The extension is everything after the last dot: "x.tar.gz" gives "gz", ".profile" gives
        // "profile", and a name with no dot gives "".
        int extIndex = fileName.lastIndexOf('.');

        if (extIndex >= 0) {
            this.extension = fileName.substring(extIndex + 1);
        } else {
            this.extension = "";
        }
        fullPath.toLowerCase();
        lowerName = fileName.toLowerCase();
        lowerExtension = extension.toLowerCase();

        // -1 marks size and time as not yet read.
        size = -1;
        modified = -1;

        sizeLoaded = false;
        modifiedLoaded = false;

        directory = false;
        selected = false;
        infoLoaded = false;
        special = false;
    }

    public FileEntry(String specialName, Image icon) {

        this.fileName = specialName;
        this.icon = icon;

        folderPath = "";

        hidden = false;
        readOnly = false;

        extension = "";
        fullPath = specialName;
        displayPath = specialName;

        lowerName = specialName.toLowerCase();
        lowerExtension = extension.toLowerCase();

        size = -1;
        modified = -1;

        sizeLoaded = false;
        modifiedLoaded = false;

        directory = true;
        selected = false;
        // Marked as loaded so the getters never call loadInfo. Size and time stay -1 because their
        // getters skip special entries.
        infoLoaded = true;
        special = true;
    }

    public final String getFolderPath() {
        return folderPath;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getFullPath() {
        return fullPath;
    }

    public final String getDisplayPath() {
        return displayPath;
    }

    public final String getExtension() {
        return extension;
    }

    public final Image getIcon() {
        // Icon, hidden, read-only and directory are loaded together on first access and then
        // cached until invalidateInfo clears the flag.
        if (!infoLoaded) {
            loadInfo();
        }
        return icon;
    }

    public final boolean isHidden() {
        if (!infoLoaded) {
            loadInfo();
        }
        return hidden;
    }

    public final boolean isReadOnly() {
        if (!infoLoaded) {
            loadInfo();
        }
        return readOnly;
    }

    private boolean isDirectory() {
        if (!infoLoaded) {
            loadInfo();
        }
        return directory;
    }

    private long getSize() {
        // Size and time have their own flags, so invalidateInfo does not cause them to be read
        // again.
        if (!sizeLoaded && !special) {
            size = FileUtil.getSize(fullPath, false);
            sizeLoaded = true;
        }
        return size;
    }

    private long getModified() {
        if (!modifiedLoaded && !special) {
            modified = FileUtil.getModifiedTime(fullPath);
            modifiedLoaded = true;
        }
        return modified;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        // Special entries can never become selected.
        if (special) {
            return;
        }
        this.selected = selected;
    }

    public final boolean isSpecial() {
        return special;
    }

    public final void loadInfo() {
        if (special) {
            return;
        }
        String path =  fullPath;

        // With readAttributes off, hidden and readOnly keep the false values set at construction.
        if (Settings.readAttributes) {
            hidden = FileUtil.isHidden(path);
            readOnly = FileUtil.isWriteProtected(path);
        }
        directory = FileUtil.isDirectory(path);

        if (directory) {
            if (Settings.readAttributes && FileUtil.isWriteProtected(path)) {
                icon = SkinLoader.getIcon(2);
            } else {
                icon = SkinLoader.getIcon(1);
            }
        } else {
            // The icon is looked up by the extension as written, not its lower-case copy, and
            // SkinLoader icon 0 is the fallback.
            icon = ModuleRegistry.getImage(extension);

            if (icon == null) {
                icon = SkinLoader.getIcon(0);
            }
        }
        infoLoaded = true;
    }

    public final void invalidateInfo() {
        infoLoaded = false;
    }

    // Criterion: 1 name, 2 extension, 3 size, 4 modification time.
    private int compareWith(FileEntry file, int criterion, boolean ignoreCase,
                            boolean ascending) {
        // Directories sort ahead of files in either direction, because this check runs before
        // ascending is looked at. Two directories or two files go on to the criterion.
        if (!infoLoaded) {
            loadInfo();
        }
        if (directory) {
            if (!file.isDirectory()) {
                return -1;
            }
        } else if (file.isDirectory()) {
            return 1;
        }

        int result = 0;

        if (ascending) {
            if (criterion == 1) {
                if (ignoreCase) {
                    return lowerName.compareTo(file.lowerName);
                } else {
                    return fileName.compareTo(file.fileName);
                }
            }
            if (criterion == 2) {
                if (ignoreCase) {
                    result = lowerExtension.compareTo(file.lowerExtension);
                } else {
                    result = extension.compareTo(file.extension);
                }
            } else if (criterion == 3) {
                result = (int) (getSize() - file.getSize());
            } else if (criterion == 4) {
                // Only the sign of the difference is kept: a time 5000 ms later gives 1 and an
                // equal time gives 0.
                long diff = getModified() - file.getModified();
                result = diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
            // Ties on extension, size or time, and any criterion outside 1 to 4 (which leaves
            // result at 0), fall back to names in ascending order. The descending branch below
            // does the same.
            if (result == 0) {
                if (ignoreCase) {
                    return lowerName.compareTo(file.lowerName);
                } else {
                    return fileName.compareTo(file.fileName);
                }
            }
        } else {
            // Descending order swaps the operands, so file is compared with this.
            if (criterion == 1) {
                if (ignoreCase) {
                    return file.lowerName.compareTo(lowerName);
                } else {
                    return file.fileName.compareTo(fileName);
                }
            }
            if (criterion == 2) {
                if (ignoreCase) {
                    result = file.lowerExtension.compareTo(lowerExtension);
                } else {
                    result = file.extension.compareTo(extension);
                }
            } else if (criterion == 3) {
                result = (int) (file.getSize() - getSize());
            } else if (criterion == 4) {
                long diff = file.getModified() - getModified();
                result = diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
            if (result == 0) {
                if (ignoreCase) {
                    return lowerName.compareTo(file.lowerName);
                } else {
                    return fileName.compareTo(file.fileName);
                }
            }
        }
        return result;
    }

    public static void sort(Vector   fileList, int  criterion, boolean  ignoreCase,
                            boolean  ascending, int fileCount, int startIndex) {

        // startIndex is the last index sorted, inclusive, and index 0 never moves. A range holding
        // only index 1 is already sorted, and an out-of-range end or a list of at most one element
        // leaves the Vector untouched.
        if (startIndex == 1) return;
        if (startIndex < 0 || startIndex >= fileList.size()) return;
        if (1 >= fileList.size()) return;

        // Always sorts from index 1 up to startIndex.
        lowStack.clear();
        highStack.clear();

        lowStack.push( 1);
        highStack.push(startIndex);

        while (true) {
            int lo = lowStack.pop();
            int hi = highStack.pop();

            while (true) {
                // Each pass partitions lo..hi around the entry found at the middle index. i moves
                // right past smaller entries and j moves left past larger ones, and out-of-place
                // pairs are swapped until the two cross.
                int mid =  (lo + hi) >>> 1;
                int  i = lo;
                int  j = hi;

                FileEntry pivot = (FileEntry) fileList.elementAt(mid);

                do {
                    while (((FileEntry) fileList.elementAt(i)).compareWith(pivot,
                            criterion, ignoreCase, ascending) < 0) {
                        ++i;
                    }
                    while (((FileEntry) fileList.elementAt(j)).compareWith(pivot,
                            criterion, ignoreCase, ascending) > 0) {
                        --j;
                    }
                    if (i <= j) {
                        Object  temp = fileList.elementAt(i);
                        fileList.setElementAt(fileList.elementAt(j), i);
                        fileList.setElementAt(temp, j);
                        ++i;
                        --j;
                    }
                } while (i <= j);

                // One side is pushed for later and the other is kept in lo and hi. The outer loop
                // pops a new range only when the current one has shrunk to one element or none.
                if (i < mid) {
                    if (i < hi) {
                        lowStack.push( i);
                        highStack.push(hi);
                    }
                    hi = j;
                } else {
                    if (j > lo) {
                        lowStack.push( lo);
                        highStack.push(j);
                    }
                    lo = i;
                }

                // An exhausted range with an empty stack means every range is done; otherwise the
                // loop breaks to pop the next pending range.
                if (lo >= hi) {
                    if (lowStack.isEmpty()) {
                        return;
                    }
                    break;
                }
            }
        }
    }
}
