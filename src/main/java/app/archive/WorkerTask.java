package app.archive;

/**
 * A background task object for running background tasks in a system thread.
 */
public final class WorkerTask extends BackgroundTask {
    /**
     * The owner object of this worker task.
     */
    private final Owner owner;

    /**
     * Creates a new worker task.
     *
     * @param owner The owner object.
     */
    protected WorkerTask(Owner owner) {
        this.owner = owner;
    }

    /**
     * Clears the running flag of the task.
     */
    public final void run() {
        // Running the task only clears the flag; it does no other work.
        running = false;
    }
}
