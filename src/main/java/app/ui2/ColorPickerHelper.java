package app.ui2;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Repeats a held key of the color picker. The picker passes on its own key repeats only while the
 * command menu is open, so a held key that steps a component (1/3, 4/6, 7/9, star/pound) is
 * pressed again by this helper until the key is released or the picker is hidden.
 */
final class ColorPickerHelper
{
  private final ColorPicker picker;
  private Timer timer;
  private int keyCode;

  ColorPickerHelper(ColorPicker picker)
  {
    this.picker = picker;
  }

  /**
   * Starts repeating a newly pressed step key after half a second, every 50 ms. The presses
   * made by the repeat itself come back here and change nothing.
   */
  final synchronized void handleKey(int keyCode)
  {
    // The timer's own presses arrive here with the same code; returning keeps the running repeat
    // instead of restarting its delay.
    if (this.timer != null && keyCode == this.keyCode)
      return;

    // Any other key ends an earlier repeat, even a key that is not a step key.
    reset();

    if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3
        && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6
        && keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM9
        && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND)
      return;

    this.keyCode = keyCode;
    this.timer = new Timer();
    this.timer.schedule(new TimerTask()
    {
      public final void run()
      {
        // Runs on the timer's thread and reads keyCode there.
        picker.keyPressed(ColorPickerHelper.this.keyCode);
      }
    }, 500L, 50L);
  }

  /**
   * Stops the repeat.
   */
  final synchronized void reset()
  {
    if (this.timer != null)
    {
      // A cancelled Timer cannot be scheduled again, so each repeat makes a new one.
      this.timer.cancel();
      this.timer = null;
    }
  }
}
