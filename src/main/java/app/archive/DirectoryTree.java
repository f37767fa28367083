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
     * Only the part after the names' shared prefix is renamed, inside the directory that prefix
     * leads to.
     */
    public static void renamePath(Hashtable root, String path,
            String oldName, String newName) {
        char[] oldArr = oldName.toCharArray();
        char[] newArr = newName.toCharArray();
        int minLen = Math.min(oldArr.length, newArr.length);
        // Split off the common prefix of both names as the parent path
        for (int i = 0; i < minLen; i++) {
            if (newArr[i] != oldArr[i]) {
                path = oldName.substring(0, i);
                oldName = oldName.substring(i);
                newName = newName.substring(i);
                break;
            }
        }
        // When the names never differ within the shorter length, path keeps the caller's value;
        // null ends the call unchanged.
        if (path == null) {
            return;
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
        // Hashtable.put rejects null, so an absent oldName throws NullPointerException here.
        node.put(newName, node.remove(oldName));
    }
}
