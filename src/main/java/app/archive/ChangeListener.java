package app.archive;

/**
 * Told when an Owner's selection has been looked up.
 */
public interface ChangeListener {
    /**
     * Called when a lookup started by Owner.open ends, from the task that ran it.
     */
    void notifyChanged();
}
