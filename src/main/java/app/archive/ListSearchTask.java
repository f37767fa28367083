/*
 * Scans model.items for the first element equal to name, stores its index in selectedIndex, then
 * clears running and calls changeListener; clearing running early stops the scan.
 */
package app.archive;

public final class ListSearchTask extends BackgroundTask {
    private final Owner model;
    public String name;

    protected ListSearchTask(Owner model) {
        this.model = model;
    }

    public final void run() {
        for (int i = 0; i < model.items.length && running; i++) {
            if (model.items[i].equals(name)) {
                model.selectedIndex = i;
                break;
            }
        }
        running = false;
        model.changeListener.notifyChanged();
    }
}
