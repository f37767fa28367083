package app.ui;

/**
 * Static helpers shared by the whole program.
 */
public final class ColorUtil {
    /**
     * The program's record stores, in index order; each name is also the store's RMS name.
     */
    public static String[] storageNames = {
        "Settings",
        "Favourite folders",
        "Text positions",
        "Window history",
        "Skin cache",
        "Module images",
        "Module options",
        "Type table",
        "Icon cache"
    };

    public static String storageName(int index) {
        return storageNames[index];
    }
}
