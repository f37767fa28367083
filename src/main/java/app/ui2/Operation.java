package app.ui2;

import app.ui.ProgressListener;

/**
 * An operation to be performed on the buffered entries.
 */
public abstract class Operation implements Runnable
{
  protected ProgressListener view;
  protected StringBuffer output = new StringBuffer();
  /**
   * cancel() clears active; running is read through isRunning() after the worker ends.
   */
  protected boolean active = true;
  protected boolean running = true;

  /**
   * Deactivates this operation while it's running
   */
  public final void cancel()
  {
    // attachTo() must come first, or view is null here.
    this.active = false;
    this.view.setCancelled(true);
  }

  /**
   * Sets this operation's associated progress view listener.
   *
   * @param ta  to be notified about progress information
   */
  public final void attachTo(ProgressListener ta)
  {
    this.view = ta;
    ta.setCancelled(false);
  }

  public final String getOutput()
  {
    return this.output.toString();
  }

  protected final void appendError(Throwable err)
  {
    // Each error is followed by a blank line.
    this.output.append(err);
    this.output.append('\n');
    this.output.append('\n');
  }

  public final boolean isRunning()
  {
    return this.running;
  }

}
