package app.ui;

/**
 * Receives the progress of a long file, archive or loading operation.
 */
public interface ProgressListener {
    void setMaximum(int maximum);

    void setProgress(int position);

    /**
     * Adds one to the maximum; the argument is ignored.
     */
    void incrementMaximum(int step);

    void addProgress(int step);

    void setStatusText(String text);

    int getMaximum();

    String getStatusText();

    void setPercentMode(boolean percent);

    void setCancelled(boolean cancelled);

    boolean isCancelled();
}
