package app.ui2;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.archive.BaseScreen;
import app.archive.ErrorLog;
import app.ui.CursorNavigator;
import app.ui.Localizer;
import app.ui.TextMeasurer;

/**
 * Full-screen dialog showing a wait animation and message while the browser opens a path on a
 * worker thread; one shared instance is reused through MidletInfo.waitScreen.
 */
public final class WaitCanvas extends CursorNavigator implements Runnable
{
  private Object target;
  private int slot;
  private int left;
  private int top;
  private int width;
  private int height;
  private String pathToOpen;
  private Thread thread;
  private Timer timer;
  private WaitTask timerTask;
  private Font font;
  private TextMeasurer formatter;
  private int lineHeight;
  private String[] lines;
  private int lineIndex;
  private int textX;
  private int textY;
  private int frame = 0;

  public WaitCanvas()
  {
    setFullScreenEnabled(true);

    // Box size scales from a 132-pixel-wide reference: on a 176-wide screen this gives 146 by 102.
    width = 110 * getScreenWidth() / 132;
    height =  77 * getScreenWidth() / 132;

    left = (getScreenWidth() - width) / 2;
    top = (getScreenHeight() - height) / 2;

    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    formatter = TextMeasurer.forFont(font);
    lineHeight = font.getHeight();
    // Wrap width leaves 47 pixels for the animation and margins; the text is wrapped once here, so
    // it never follows a later language change.
    lines = formatter.wrap(Localizer.getString(this, 63), width - 47);

    textX = left + SkinLoader.waitAnimWidth + 10;
    // Centres the wrapped block vertically; with more lines than fit, this goes above the box top.
    textY = top + (height - lineHeight * lines.length) / 2;
  }

  /**
   * Shows the wait screen in the current history slot with a null pathToOpen, so the browser opens a
   * null path.
   */
  public static void showScreen(Object target)
  {
    int activeWindow = MidletInfo.fileList.getCurrent();

    MidletInfo.waitScreen.target = target;
    MidletInfo.waitScreen.slot = activeWindow;
    MidletInfo.waitScreen.pathToOpen = null;

    MidletInfo.waitScreen.startWait();
  }

  public static void showMessage(Object target, String path)
  {
    int activeWindow = MidletInfo.fileList.getCurrent();
    showScreenAt(target, activeWindow, path);
  }

  public static void showScreenAt(Object target, int activeWindow, String path)
  {
    MidletInfo.waitScreen.target = target;
    MidletInfo.waitScreen.slot = activeWindow;
    MidletInfo.waitScreen.pathToOpen = path;

    MidletInfo.waitScreen.startWait();
  }

  /**
   * Any earlier worker is interrupted and its timer cancelled before new ones start, so only one
   * timer drives frames at a time.
   */
  private void startWait()
  {
    if (this.thread != null && this.thread.isAlive())
    {
      this.thread.interrupt();
      this.thread = null;
    }

    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }

    this.timerTask = new WaitTask(this);
    this.timer = new Timer();
    // Ticks every 100 ms from the start, giving the animation about ten frames a second.
    this.timer.schedule(timerTask, 0L, 100L);

    this.thread = new Thread(this, "Wait/Listing");
    this.thread.start();
  }

  public final void run()
  {
    Exception error = null;
    // This listing's own timer: a listing started meanwhile replaces the field, or empties it.
    Timer timer = this.timer;

    try
    {
      // In headless mode the wait screen is never put into the history slot.
      if (!Settings.hideWaitScreen)
        MidletInfo.fileList.setScreen(MidletInfo.waitScreen, slot);

      MidletInfo.browser.navigate(pathToOpen);
      // The timer is cancelled but stays referenced; startWait cancels it again, which Timer
      // tolerates.
      timer.cancel();
    }
    catch (Exception ex)
    {
      error = ex;
      timer.cancel();
      this.timer = null;
    }
    finally
    {
      // On failure the browser is shown anyway, with MidletInfo.currentPath reset to the browser's
      // own path. A listing that a later one has replaced leaves the path and the slot to it.
      if (error != null)
      {
        if (thread == Thread.currentThread())
        {
          MidletInfo.currentPath = MidletInfo.browser.previousPath;
          MidletInfo.fileList.setScreen(MidletInfo.browser, slot);
        }
        ErrorLog.logError(37, error);
      }
      else if (thread == Thread.currentThread() && (!Settings.hideWaitScreen || MidletInfo.displayManager.currentScreen() != MidletInfo.browser))
      {
        MidletInfo.fileList.setScreen(MidletInfo.browser, slot);
      }
    }
  }

  public final void paint(Graphics g)
  {
    // The target screen is painted as the backdrop; any other target gets a plain fill.
    if (target != null && target instanceof BaseScreen)
      ((BaseScreen)target).paint(g);
    else
    {
      g.setColor(ThemeLoader.colors[7]);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }

    g.setColor(ThemeLoader.colors[7]);
    g.fillRoundRect(left, top, width, height, 8, 8);

    g.setColor(ThemeLoader.colors[5]);
    g.drawRoundRect(left, top, width, height, 8, 8);

    if (SkinLoader.waitAnimImage != null)
    {
      g.drawRegion(
        SkinLoader.waitAnimImage,
        SkinLoader.waitAnimWidth * frame, 0,
        SkinLoader.waitAnimWidth, SkinLoader.waitAnimHeight,
        Sprite.TRANS_NONE, left + 5, top + height / 2, Graphics.LEFT | Graphics.VCENTER);

      // The frame advances on every paint, not per timer tick, and wraps at waitAnimFrames.
      frame = (frame + 1) % SkinLoader.waitAnimFrames;
    }

    g.setFont(font);
    g.setColor(ThemeLoader.colors[0]);
    for (lineIndex = 0; lineIndex < lines.length; lineIndex++)
      g.drawString(lines[lineIndex], textX, textY + lineIndex * lineHeight, Graphics.LEFT | Graphics.TOP);
  }
}
