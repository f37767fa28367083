package app.archive;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The set of files a viewer module is opened with: the sibling files that share its module alias,
 * and the current one among them.
 */
public final class Owner {
    /**
     * Full paths of the files in the set.
     */
    public String[] items;

    /**
     * Index of the current file in items; -1 until it has been looked up.
     */
    public int selectedIndex;

    /**
     * Told when the lookup started by open has finished.
     */
    public ChangeListener changeListener;

    /**
     * Stays null after the listing constructor until setPath is called.
     */
    private String path;

    /**
     * A null enumeration (the listing failed) gives an empty set.
     */
    public Owner(Enumeration paths) {
        Vector list = new Vector();
        if (paths != null) {
            while (paths.hasMoreElements()) {
                list.addElement(paths.nextElement());
            }
        }
        // Every element must be a String, or copyInto throws ArrayStoreException.
        items = new String[list.size()];
        list.copyInto(items);
        selectedIndex = -1;
    }

    public Owner(String path) {
        items = new String[] { path };
        // A single path is its own selection, so no lookup is needed.
        selectedIndex = 0;
        this.path = path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Looks up the current path in items on a background task, for the listener that waits for it.
     */
    public final void open() {
        // Without a listener no lookup runs, and selectedIndex keeps its value.
        if (changeListener != null) {
            ListSearchTask search = new ListSearchTask(this);
            search.name = path;
            search.start();
        }
    }
}
