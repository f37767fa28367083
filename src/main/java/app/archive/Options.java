package app.archive;

/**
 * The options of a module listed in /config/options.ini: kept in static fields, loaded at start,
 * saved at exit, and edited on a screen of their own.
 */
public interface Options {
    /**
     * Shows the options screen; OK and Back return to parent.
     */
    void show(Object parent);

    void load();

    void save();
}
