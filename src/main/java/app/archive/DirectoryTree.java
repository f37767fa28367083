package app.archive;

import java.util.Hashtable;

/**
 * Tree helpers over nested Hashtables. Directory keys keep their trailing '/' and map to a child
 * table; file keys map to a placeholder Object.
 */
public final class DirectoryTree {
    /**
     * "a/b/c" creates or reuses keys "a/" and "b/", then puts leaf "c". A path ending in '/'
     * creates only directory nodes.
     */
    public static void addPath(Hashtable node, String path) {
        int idx;
        if ((idx = path.indexOf('/') + 1) > 0) {
            String part = path.substring(0, idx);
            String rest = path.substring(idx);
            Hashtable child;
            if ((child = (Hashtable) node.get(part)) == null) {
                child = new Hashtable();
                node.put(part, child);
            }
            // Stop here for a trailing '/', so no empty-named leaf is added.
            if (rest.length() > 0)
                addPath(child, rest);
        } else {
            node.put(path, new Object());
        }
    }

    /**
     * Removing "a/b/" drops key "b/" with its whole subtree. A missing intermediate directory
     * makes the call a no-op.
     */
    public static void removePath(Hashtable node, String path) {
        int idx;
        if ((idx = path.indexOf('/') + 1) > 0) {
            String part;
            String rest;
            if ((rest = path.substring(idx)).length() <= 0) {
                node.remove(path.substring(0, idx));
            } else {
                Hashtable child;
                if ((child = (Hashtable) node.get(part
                        = path.substring(0, idx))) == null) {
                    return;
                }
                removePath(child, rest);
            }
        } else {
            node.remove(path);
        }
    }

    /**
     * Only the first part after the directories the names share is renamed, inside the directory
     * they lead to: "d/a.txt" to "d/b.txt" renames key "a.txt" of "d/", "a/b/x" to "a/c/x"
     * renames key "b/" of "a/" and so moves the whole directory.
     */
    public static void renamePath(Hashtable root, String path,
            String oldName, String newName) {
        char[] oldArr = oldName.toCharArray();
        char[] newArr = newName.toCharArray();
        int minLen = Math.min(oldArr.length, newArr.length);
        // Split off the common prefix of both names, cut back to a '/', as the parent path
        int i = 0;
        while (i < minLen && newArr[i] == oldArr[i]) {
            i++;
        }
        i = oldName.lastIndexOf('/', i - 1) + 1;
        path = oldName.substring(0, i);
        oldName = oldName.substring(i);
        newName = newName.substring(i);
        // Keep the first part only, with its '/' if it is a directory
        if ((i = oldName.indexOf('/') + 1) > 0) {
            oldName = oldName.substring(0, i);
        }
        if ((i = newName.indexOf('/') + 1) > 0) {
            newName = newName.substring(0, i);
        }
        Hashtable node = root;
        // Each step consumes one "dir/" segment; a missing segment ends the call unchanged.
        while (path.length() > 0) {
            int idx = path.indexOf('/') + 1;
            String part = path.substring(0, idx);
            if ((node = (Hashtable) node.get(part)) == null) {
                return;
            }
            path = path.substring(idx);
        }
        // In a directory rename the first entry moves the whole directory, so the later ones find
        // oldName gone.
        Object child;
        if ((child = node.remove(oldName)) != null) {
            node.put(newName, child);
        }
    }
}
