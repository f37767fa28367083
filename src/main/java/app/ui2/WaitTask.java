package app.ui2;

import java.util.TimerTask;

/**
 * Each run repaints the wait screen, which advances its animation by one frame.
 */
final class WaitTask extends TimerTask
{
  private final WaitCanvas canvas;

  WaitTask(WaitCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void run()
  {
    // repaint only requests a paint, so the timer thread does no drawing itself.
    canvas.repaint();
  }
}
