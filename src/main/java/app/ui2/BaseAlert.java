/*
 * A full-screen alert drawn on a canvas, showing a title with an underline, an optional icon at
 * the top right, a centred, word-wrapped and key-scrollable message, an optional progress bar, and
 * a soft-key command bar at the bottom. The constructor derives the layout from the screen size
 * and the medium system font. Each setter recomputes the fields that paint reads and then asks for
 * a repaint through refresh. Progress is kept as value and maxValue, and recalculate turns it into
 * a filled width and a label. onShow and onHide toggle the shown flag and the global modal state,
 * and run can dismiss the alert after the delay.
 */
package app.ui2;

import app.archive.Commandable;
import app.ui.CursorNavigator;
import app.ui.ProgressListener;
import app.ui.TextMeasurer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * value is kept within 0..maxValue, and maxValue is never below 1, so recalculate can always
 * divide by maxValue.
 */
public class BaseAlert extends CursorNavigator implements Commandable, ProgressListener {
  private long value;
  private long maxValue;

  private boolean shown = false;
  /**
   * Time of the last forced serviceRepaints call, which refresh uses to throttle synchronous
   * repaints to one per 100 ms.
   */
  private long lastRefresh;

  private int width;
  private int height;

  private Font font;
  private TextMeasurer measurer;
  private int charHeight;

  // -------------------------- [ Parameters ] --------------------------
  private String title;
  private int titleWidth;
  private int titleHeight;
  private int borderOffsetX;
  private int titleTextOffsetY;
  private Image icon;
  private int iconX;
  private int iconY;
  private String message;
  private String[] text;
  private int indent;
  private int[] x;
  private int textWidth;
  private int areaHeight;
  private int textHeight;
  /**
   * Screen y of the first message line; scrolling moves it in steps of charHeight.
   */
  private int yOffset;
  /**
   * Whole lines per page of the message area, used as the step for left/right paging.
   */
  private int yMax;

  private SoftKeyBar commands;
  private int barHeight;

  private int progressY;
  private int progressWidth;
  private int progressHeight;
  private int filledWidth;
  private boolean percentMode;
  private String progress;
  private int progressXOffset;
  private int progressYOffset;

  private boolean cancelled;
  private boolean progressVisible;

  private int delay;

  private AlertType type;

  /**
   * Used only to play the alert sound in onShow; it stays null until setDisplay is called, and no
   * sound plays before that.
   */
  private static Display display;

  // -------------------------- [ Interface ] ---------------------------

  public static void setDisplay(Display display) {
    BaseAlert.display = display;
  }

  public BaseAlert(String title, String message, Image image, AlertType type) {
    super();

    setFullScreenEnabled(true);

    width = getScreenWidth();
    height = getScreenHeight();

    // Create commands
    commands = new SoftKeyBar(getCanvas(), null, width, height, 0, false, true, true, false, false);

    // Compute metrics
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    measurer = TextMeasurer.forFont(font);
    charHeight = font.getHeight();

    // Title metrics
    titleHeight = charHeight * 3 / 2;

    // Command bar metrics
    barHeight = commands.getBarHeight();

    // Compute other metrics
    titleHeight++;
    barHeight++;
    borderOffsetX = charHeight / 2;
    // Centres the title text vertically. With charHeight 16, titleHeight becomes 24 + 1 = 25, and
    // the offset is (25 - 16 - 1) / 2 = 4.
    titleTextOffsetY = (titleHeight - charHeight - 1) / 2;
    indent = borderOffsetX;
    // The bar and the message span the screen minus an indent on each side. On a 240-pixel screen
    // with charHeight 16, the indent is 8 and the width is 240 - 16 - 1 = 223.
    progressWidth = width - (indent << 1) - 1;
    progressHeight = charHeight * 3 / 2;
    // The bar sits one character height above the command bar, and progressYOffset centres the
    // label inside it.
    progressY = height - commands.getBarHeight() - progressHeight - charHeight;
    progressYOffset = progressY + (progressHeight - charHeight) / 2;
    percentMode = true;

    // Initial values
    textWidth = progressWidth;
    // Order matters here. setMaximum runs before setProgress so that clamping uses the real
    // maximum, and the measurer and metrics must exist before setProgressVisible, which wraps the
    // still-null message as an empty string until setMessage supplies the real one.
    setMaximum(1);
    setProgress(0);
    delay = Alert.FOREVER;
    setProgressVisible(false);
    setTitle(title);
    setMessage(message);
    setIcon(image);
    this.type = type;
  }

  // -------------------------- [ Actions ] -----------------------------
  public final void addCommand(Command command) {
    commands.addCommand(command);
    // The repaint shows the changed bar, and the command count also decides whether
    // needsAutoDismiss holds.
    refresh();
  }

  public final void removeCommand(Command command) {
    commands.removeCommand(command);
    refresh();
  }

  public final void setCommandListener(CommandListener listener) {
    commands.setCommandListener(listener);
  }

  public final void setTitle(String title) {
    if (title != null) {
      this.title = title;
    } else {
      this.title = "";
    }

    // Underline length is the title width plus one character height of padding.
    titleWidth = measurer.stringWidth(this.title) + charHeight;
  }

  public final void setIcon(Image image) {
    icon = image;
    if (icon != null) {
      // Places the icon at the top-right corner, inset by half the border offset from the top and
      // the right edge.
      iconX = width - icon.getWidth() - borderOffsetX / 2;
      iconY = borderOffsetX / 2;
    }
  }

  public final void setProgressVisible(boolean visible) {
    progressVisible = visible;

    if (progressVisible) {
      // With the bar shown, the message area ends where the bar starts; otherwise it ends above
      // the command bar. Either way there is a gap of one character height above and below the
      // text.
      areaHeight = progressY - titleHeight - (charHeight << 1);
    } else {
      areaHeight = height - barHeight - titleHeight - (charHeight << 1);
    }

    // For example, areaHeight 200 with charHeight 16 gives 12 lines. setMessage runs next because
    // its vertical centring depends on areaHeight.
    yMax = areaHeight / charHeight;

    // Recalculate text metrics
    setMessage(message);
  }

  public final void setMessage(String message) {
    if (message != null) {
      this.message = message;
    } else {
      this.message = "";
    }

    // Wraps to textWidth and centres each line horizontally inside the indented text area.
    text = measurer.wrap(this.message, textWidth);
    textHeight = charHeight * text.length;

    x = new int[text.length];
    for (int i = 0; i < text.length; i++) {
      x[i] = indent + (textWidth - measurer.stringWidth(text[i])) / 2;
    }
    // Centres the block vertically in the area. Text taller than the area is top-aligned, and the
    // delay becomes FOREVER, so needsAutoDismiss stays false until setDelay is called again.
    yOffset = (areaHeight - textHeight) / 2;
    if (yOffset < 0) {
      yOffset = 0;
      delay = Alert.FOREVER;
    }

    // Converts the offset into a screen y below the title and the top gap.
    yOffset += titleHeight + charHeight;

    refresh();
  }

  public final void setDelay(int delayMillis) {
    delay = delayMillis;
  }

  public final void setAlertType(AlertType type) {
    this.type = type;
  }

  public final void setMaximum(int maxValue) {
    this.maxValue = maxValue;
    // Clamping to 1 keeps the divisions in recalculate away from zero.
    if (this.maxValue < 1) {
      this.maxValue = 1;
    }
    recalculate();
  }

  public final void setProgress(int value) {
    this.value = value;
    if (this.value < 0) {
      this.value = 0;
    } else if (this.value > maxValue) {
      this.value = maxValue;
    }
    recalculate();
  }

  public final void incrementMaximum(int delta) {
    maxValue++;
    if (maxValue < 1) {
      maxValue = 1;
    }
    // Keeps value within the new range.
    if (value > maxValue) {
      value = maxValue;
    }
    recalculate();
  }

  public final void addProgress(int delta) {
    value += delta;
    if (value < 0) {
      value = 0;
    } else if (value > maxValue) {
      value = maxValue;
    }
    recalculate();
  }

  private void recalculate() {
    // Both results come from value/maxValue in long arithmetic. For example, value 50 of 200 on a
    // 223-pixel bar gives 223 * 50 / 200 = 55 pixels and "25%", or "50 / 200" with percent mode
    // off.
    filledWidth = (int)(progressWidth * value / maxValue);
    if (percentMode) {
      progress = new StringBuffer().append(Integer.toString((int)(value * 100 / maxValue))).append("%").toString();
    } else {
      progress = new StringBuffer().append(Long.toString(value)).append(" / ").append(Long.toString(maxValue)).toString();
    }
    // Centres the label horizontally on the bar.
    progressXOffset = indent + (progressWidth - measurer.stringWidth(progress)) / 2;
    if (progressVisible) {
      // Only repaint while the progress bar is shown
      refresh();
    }
  }

  public final void setStatusText(String status) {
    setMessage(status);
  }

  // ------------------------- [ Queries ] ------------------------------
  public final int getMaximum() {
    return (int)maxValue;
  }

  public final String getStatusText() {
    return message;
  }

  // ------------------------ [ Customize ] ----------------------------
  public final void setPercentMode(boolean state) {
    // Takes effect only at the next recalculate, that is, the next change of progress or maximum.
    this.percentMode = state;
  }

  public final void setCancelled(boolean state) {
    cancelled = state;
  }

  public final boolean isCancelled() {
    return cancelled;
  }

  // --------------------- [ Lifecycle methods ]-----------------------
  public final void onShow() {
    shown = true;

    // A sound plays only when sounds are on in Settings, an AlertType was given, and setDisplay
    // has supplied a Display.
    if (Settings.alertSounds && type != null && display != null) {
      type.playSound(display);
    }

    ModalState.setModal(true);
  }

  public final void onHide() {
    shown = false;
    ModalState.setModal(false);
  }

  public void run() {
    // Blocks the calling thread for delay milliseconds, then fires the dismiss command through the
    // command bar; an interrupt ends it without dismissing.
    if (needsAutoDismiss()) {
      try {
        Thread.sleep(delay);
        commands.fireCommand(Alert.DISMISS_COMMAND, getCanvas());
        return;
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public final boolean needsAutoDismiss() {
    // True only with a finite delay and at most one command; otherwise run does nothing.
    return delay != Alert.FOREVER && commands.getCommandCount() < 2;
  }

  // --------------------------- [ Drawing ] ---------------------------
  private void refresh() {
    repaint();

    // repaint only queues a paint. While shown, serviceRepaints forces the paint synchronously at
    // most once every 100 ms, so rapid progress updates still appear without painting on every
    // call.
    if (shown && System.currentTimeMillis() - lastRefresh > 100) {
      serviceRepaints();
      lastRefresh = System.currentTimeMillis();
    }
  }

  public final void paint(Graphics g) {
    // Draw background
    SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[7], ThemeLoader.colors[8], 0, 0, width, height, Settings.smoothGradients, Settings.translucentGradients);

    // Draw title
    g.setFont(font);
    g.setColor(ThemeLoader.colors[0]);
    g.drawString(title, borderOffsetX, titleTextOffsetY, Graphics.LEFT | Graphics.TOP);

    // Draw separator
    g.setColor(ThemeLoader.colors[3]);
    // The underline stops at titleWidth rather than spanning the screen.
    g.drawLine(0, titleHeight - 1, titleWidth, titleHeight - 1);

    if (icon != null) {
      g.drawImage(icon, iconX, iconY, Graphics.LEFT | Graphics.TOP);
    }

    // Draw message
    g.setClip(indent, titleHeight + charHeight, textWidth, areaHeight);
    g.setColor(ThemeLoader.colors[0]);
    // Lines are drawn under a clip set to the message area, so scrolled lines never cover the
    // title or the progress bar.
    for (int i = 0; i < text.length; i++) {
      g.drawString(text[i], x[i], yOffset + i * charHeight, Graphics.LEFT | Graphics.TOP);
    }

    // Draw progress bar
    if (progressVisible) {
      // Draws a two-tone label. The gradient and the label in colour 9 are clipped to the filled
      // part, then the same label in colour 0 is clipped to the empty part, so the label changes
      // colour exactly where the fill ends. The gradient is drawn at full bar width, so its
      // colours do not squeeze as the bar fills.
      g.setClip(indent, progressY, filledWidth, progressHeight);
      SkinLoader.drawHorizontalGradient(g, ThemeLoader.colors[10], ThemeLoader.colors[11], indent, progressY, progressWidth, progressHeight, Settings.smoothGradients, Settings.translucentGradients);
      g.setColor(ThemeLoader.colors[9]);
      g.drawString(progress, progressXOffset, progressYOffset, Graphics.LEFT | Graphics.TOP);
      g.setClip(indent + filledWidth, progressY, progressWidth - filledWidth, progressHeight);
      g.setColor(ThemeLoader.colors[0]);
      g.drawString(progress, progressXOffset, progressYOffset, Graphics.LEFT | Graphics.TOP);
      g.setClip(indent, progressY, progressWidth, progressHeight);
      g.setColor(ThemeLoader.colors[3]);
      g.drawRect(indent, progressY, progressWidth - 1, progressHeight - 1);
    }

    // Draw commands
    g.setClip(0, 0, width, height);
    // The clip is first reset to the full screen, undoing the message or progress clip.
    commands.paint(g);
  }

  // --------------------------- [ Input ] --------------------------------
  public final void keyPressed(int keyCode) {
    // Keys the command bar does not consume scroll the message, and only when the text overflows
    // the area. Up and down move one line; left and right move a page of yMax lines, with left
    // clamped to the top position titleHeight + charHeight.
    if (!commands.handleKeyPress(keyCode)) {
      if (keyCode == keyUp) {
        // Up acts only after the text has been scrolled down, because the top position titleHeight
        // + charHeight is not below titleHeight + 2 once charHeight is 2 or more.
        if (textHeight > areaHeight && yOffset < titleHeight + 2) {
          yOffset += charHeight;
        }
      } else if (keyCode == keyDown) {
        // Down acts while the bottom of the text lies below titleHeight + 2 + areaHeight.
        if (textHeight > areaHeight && yOffset + textHeight > titleHeight + 2 + areaHeight) {
          yOffset -= charHeight;
        }
      } else if (keyCode == keyLeft) {
        if (textHeight > areaHeight && yOffset < titleHeight + 2) {
          yOffset = Math.min(yOffset + (charHeight * yMax), titleHeight + charHeight);
        }
      } else if (keyCode == keyRight) {
        if (textHeight > areaHeight && yOffset + textHeight > titleHeight + 2 + areaHeight) {
          yOffset -= (charHeight * yMax);
        }
      } else {
        // We don't handle this event
        return;
      }
    }

    // Reached for command-bar keys and the four scroll keys, even when a scroll was blocked; other
    // keys return earlier without a repaint.
    refresh();
  }

  public final void keyReleased(int keyCode) {
    // Repaints only when the release changed the command bar.
    if (commands.handleKeyRelease(keyCode)) {
      refresh();
    }
  }
}
