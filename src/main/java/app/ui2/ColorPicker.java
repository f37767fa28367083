/*
 * An ARGB colour editor with four sliders for red, green, blue and alpha, plus a swatch row
 * showing the current colour and its hex value, driven by keypad keys. Rendering happens on a
 * painter thread that waits on lock until requestRepaint sets pending. Each frame it rebuilds the
 * gradient rows from the current components, draws the whole screen into an offscreen image while
 * holding the image's monitor, and then asks for a repaint if visible. paint only copies that
 * image under the same monitor, so it never shows a half-drawn frame.
 */
package app.ui2;

import app.ui.CursorNavigator;
import app.ui.Localizer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ARGB color picker with a gradient slider for each component.
 *
 * Keys 1/3, 4/6, 7/9 and star/pound decrease/increase red, green, blue
 * and alpha; keys 2, 5, 8 and 0 invert them.
 */
public final class ColorPicker extends CursorNavigator implements Runnable {
  /**
   * Side of one checkerboard square, a quarter of the raw slider height. Slider width and height
   * are rounded down to multiples of it, then 2 is added for the border.
   */
  private int step;

  private Font labelFont;
  private Font valueFont;
  private int labelFontHeight;
  private int valueFontHeight;

  private int width;
  private int height;
  private int labelPad;
  private int labelBaselineY;
  private int separatorY;
  private int separatorEnd;
  private Image checkerboardImage;
  private int originX;
  private int sliderWidth;
  private int sliderHeight;

  /**
   * Top y of the red, green, blue, alpha and swatch rows, in that order.
   */
  private int[] sliderY = new int[5];

  private int red;
  private int green;
  private int blue;
  private int alpha;

  /**
   * One ARGB scanline of sliderWidth pixels per row, drawn repeatedly to fill the row's height.
   */
  private int[] redRow;
  private int[] greenRow;
  private int[] blueRow;
  private int[] alphaRow;
  private int[] colorRow;

  private boolean alphaEnabled;

  private String hexText;
  private int hexX;
  private int hexY;

  private SoftKeyBar commandBar;

  /**
   * Offscreen frame, written only by the painter thread and read by paint; both lock on it.
   */
  private Image buffer;
  private Graphics bufferGraphics;

  private Thread painter;
  /**
   * The painter thread waits on lock, and painting is true while it paints a frame.
   */
  private Object lock;
  private boolean painting;
  /**
   * Set by requestRepaint and cleared by the painter as it starts a frame, so a request made
   * while it paints, or before it first waits, is drawn too.
   */
  private boolean pending;
  /**
   * Set by onShow and onHide. While false, the painter still renders requested frames but does not
   * call repaint.
   */
  private boolean visible;

  private ColorPickerHelper helper;

  /**
   * Paint this color picker onto the given graphics context.
   */
  public final void paint(Graphics g) {
    // Holding the buffer's monitor waits out any frame the painter is drawing.
    synchronized (buffer) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  public ColorPicker() {
    super();

    setFullScreenEnabled(true);

    width = getScreenWidth();
    height = getScreenHeight();

    // The buffer must exist before the painter starts, since run draws into it.
    buffer = Image.createImage(width, height);
    bufferGraphics = buffer.getGraphics();

    // Calculate font
    labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    valueFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.largerOtherFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);

    labelFontHeight = labelFont.getHeight();
    valueFontHeight = valueFont.getHeight();

    // Labels
    separatorEnd = labelFont.stringWidth(Localizer.getString(this, 302)) + labelFontHeight;

    // Other metrics
    separatorY = labelFontHeight * 3 / 2;
    labelPad = labelFontHeight / 2;
    // Centres the header label in the band above separatorY, which is 1.5 label lines tall.
    labelBaselineY = (separatorY - labelFontHeight) / 2;

    // Create commands
    commandBar = new SoftKeyBar(getCanvas(), null, width, height, Settings.largerOtherFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL, true, false, false, false, false);

    // Calculate slider dimensions etc.
    sliderHeight = (height - separatorY - commandBar.getBarHeight() - (labelFontHeight << 1)) / 5;
    // For example, a 240x320 screen with separatorY 24, a 20-pixel command bar and a 16-pixel
    // label font gives a raw height of (320 - 24 - 20 - 32) / 5 = 48, so step is 12 and the height
    // stays 48, then becomes 50. A width of 240 - 14 = 226 rounds down to 216, plus 2 gives 218,
    // centred at originX 11.
    step = sliderHeight / 4;
    sliderHeight -= sliderHeight % step;
    sliderHeight += 2;
    sliderWidth = width - valueFontHeight;
    sliderWidth -= sliderWidth % step;
    sliderWidth += 2;
    originX = (width - sliderWidth) / 2;

    // Calculate line coordinates
    sliderY[0] = separatorY + (height - separatorY - commandBar.getBarHeight() - ((sliderHeight - 1) * 5)) / 2;
    // Rows are spaced sliderHeight - 1 apart so that neighbours share one border line. sliderY[0]
    // centres the five-row block between the header separator and the command bar.
    sliderY[1] = sliderY[0] + sliderHeight - 1;
    sliderY[2] = sliderY[1] + sliderHeight - 1;
    sliderY[3] = sliderY[2] + sliderHeight - 1;
    sliderY[4] = sliderY[3] + sliderHeight - 1;

    // Color value
    hexX = originX + valueFontHeight / 2;
    // The hex value sits in the swatch row, vertically centred.
    hexY = sliderY[4] + (sliderHeight - valueFontHeight) / 2;

    // Generate checkerboard
    Image dither = Image.createImage(sliderWidth, sliderHeight);
    Graphics ditherG = dither.getGraphics();
    ditherG.setColor(0xffffff);
    ditherG.fillRect(0, 0, sliderWidth, sliderHeight);

    ditherG.setColor(0x000000);
    // Builds a white image with black squares of side step, each column starting one square lower
    // than its neighbour. The result is a checkerboard that shows through translucent gradient
    // pixels.
    boolean even = false;
    int double_step = step << 1;
    for (int x = 0; x < sliderWidth; x += step) {
      int y = even ? step : 0;
      even = !even;
      for (; y < sliderHeight; y += double_step) {
        ditherG.fillRect(x, y, step, step);
      }
    }

    checkerboardImage = dither;
    redRow = new int[sliderWidth];
    greenRow = new int[sliderWidth];
    blueRow = new int[sliderWidth];
    alphaRow = new int[sliderWidth];
    colorRow = new int[sliderWidth];

    // Initial values
    alphaEnabled = true;

    // Create commands
    addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
    addCommand(new Command(Localizer.getString(this, 301), Command.ITEM, 2));
    addCommand(new Command(Localizer.getString(this, 41), Command.CANCEL, 3));

    // Start painter thread
    lock = new Object();
    // Components start at 0, and the painter blocks until the first request from onShow or
    // setColor.
    painter = new Thread(this, "ColorSelector/AsyncPaint");
    painter.start();

    helper = new ColorPickerHelper(this);
  }

  // ============================= Interface ============================
  /**
   * When alpha is disabled, the red, green and blue rows show plain
   * gradients of their component and are drawn without transparency.
   * @param enabled True by default.
   */
  public final void setAlphaEnabled(boolean enabled) {
    alphaEnabled = enabled;

    // These fixed rows are built here because run refills the four slider rows only while alpha is
    // enabled. The red, green and blue rows get alpha 0, which does not matter because they are
    // then drawn without alpha processing. The alpha row fades from transparent to opaque black.
    // No repaint is requested here.
    if (!alphaEnabled) {
      fillGradient(alphaRow, 0, 0, 0, 0, 255, 0, 0, 0);
      fillGradient(redRow, 0, 0, 0, 0, 0, 255, 0, 0);
      fillGradient(greenRow, 0, 0, 0, 0, 0, 0, 255, 0);
      fillGradient(blueRow, 0, 0, 0, 0, 0, 0, 0, 255);
    }
  }

  /**
   * Set current color.
   */
  public final void setColor(int color) {
    // The unsigned shift keeps alpha in 0..255. For example, 0x80FF2000 gives alpha 128, red 255,
    // green 32 and blue 0.
    alpha = color >>> 24;
    red = color >> 16 & 0xff;
    green = color >> 8 & 0xff;
    blue = color & 0xff;

    requestRepaint();
  }

  /**
   * Return current color.
   */
  public final int getColor() {
    // Inverse of setColor.
    return alpha << 24 | red << 16 | green << 8 | blue;
  }

  // ================================ Drawing ========================
  private void requestRepaint() {
    synchronized (lock) {
      // pending stays set until the painter starts a frame. A request made during a frame
      // therefore yields one more frame, and several requests collapse into one.
      pending = true;
      lock.notifyAll();
    }
  }

  // ================================ Events =========================
  public final void onShow() {
    visible = true;
    requestRepaint();
  }

  public final void onHide() {
    visible = false;
    helper.reset();
  }

  public final void run() {
    // An interrupt while waiting ends the painter thread silently.
    try {
      while (true) {
        synchronized (lock) {
          // Marks the previous frame finished and wakes any thread waiting on lock, then sleeps
          // until a request arrives.
          painting = false;
          lock.notifyAll();
          while (!pending) {
            lock.wait();
          }
          pending = false;
          painting = true;
        }

        // Components are read outside the lock, so a key pressed during this frame may show only
        // in part. Its pending flag guarantees a following frame with the final values.
        fillGradient(colorRow, alpha, red, green, blue, alpha, red, green, blue);
        if (alphaEnabled) {
          // Each slider row runs one component from 0 to 255 while the others keep their current
          // values, so every point previews the colour that value would give.
          fillGradient(alphaRow, 0, red, green, blue, 255, red, green, blue);
          fillGradient(redRow, alpha, 0, green, blue, alpha, 255, green, blue);
          fillGradient(greenRow, alpha, red, 0, blue, alpha, red, 255, blue);
          fillGradient(blueRow, alpha, red, green, 0, alpha, red, green, 255);
        }

        // No zero padding is added, so 0x0000FF00 becomes "FF00".
        hexText = Integer.toHexString(getColor()).toUpperCase();

        synchronized (buffer) {
          SkinLoader.drawVerticalGradient(bufferGraphics, ThemeLoader.colors[7], ThemeLoader.colors[8], 0, 0, width, height, Settings.smoothGradients, Settings.translucentGradients);

          // Draw header
          bufferGraphics.setColor(ThemeLoader.colors[0]);
          bufferGraphics.setFont(labelFont);
          bufferGraphics.drawString(Localizer.getString(this, 302), labelPad, labelBaselineY, Graphics.LEFT | Graphics.TOP);

          bufferGraphics.setColor(ThemeLoader.colors[3]);
          bufferGraphics.drawLine(0, separatorY, separatorEnd, separatorY);

          // Draw gradients
          bufferGraphics.setClip(originX, sliderY[0], sliderWidth, (sliderHeight - 1) * 5 + 1);
          // The clip covers the five rows with their shared borders, (sliderHeight - 1) * 5 + 1
          // pixels. Checkerboards start inside the 1-pixel border.
          bufferGraphics.drawImage(checkerboardImage, 1 + originX, 1 + sliderY[0], Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerboardImage, 1 + originX, 1 + sliderY[1], Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerboardImage, 1 + originX, 1 + sliderY[2], Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerboardImage, 1 + originX, 1 + sliderY[3], Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerboardImage, 1 + originX, 1 + sliderY[4], Graphics.LEFT | Graphics.TOP);

          // Each row repeats its scanline sliderHeight times. Red, green, blue and the swatch
          // honour alpha only when it is enabled; the alpha row always does.
          for (int y = 0; y < sliderHeight; y++) {
            bufferGraphics.drawRGB(redRow, 0, sliderWidth, originX, sliderY[0] + y, sliderWidth, 1, alphaEnabled);
            bufferGraphics.drawRGB(greenRow, 0, sliderWidth, originX, sliderY[1] + y, sliderWidth, 1, alphaEnabled);
            bufferGraphics.drawRGB(blueRow, 0, sliderWidth, originX, sliderY[2] + y, sliderWidth, 1, alphaEnabled);
            bufferGraphics.drawRGB(alphaRow, 0, sliderWidth, originX, sliderY[3] + y, sliderWidth, 1, true);  // always render
            bufferGraphics.drawRGB(colorRow, 0, sliderWidth, originX, sliderY[4] + y, sliderWidth, 1, alphaEnabled);
          }

          // Draw pointers
          int color = getColor();
          // Grey at the alpha level, for example 0x404040 for alpha 0x40, used to contrast the
          // alpha pointer.
          int alphaGrey = this.alpha << 16 | this.alpha << 8 | this.alpha;
          int x;

          // Pointers contrast with the current colour by flipping the top two bits of each
          // channel; setColor ignores the alpha byte. Each pointer is a small triangle at the top
          // and bottom of its row at x = originX + sliderWidth * value / 256, so red 128 on a
          // 218-pixel slider lands at originX + 109.
          bufferGraphics.setColor(color ^ 0xc0c0c0);
          x = originX + sliderWidth * red / 256;
          bufferGraphics.drawLine(x, sliderY[0], x, sliderY[0] + 3);
          bufferGraphics.drawLine(x - 1, sliderY[0] + 2, x + 1, sliderY[0] + 2);
          bufferGraphics.drawLine(x - 2, sliderY[0] + 1, x + 2, sliderY[0] + 1);
          bufferGraphics.drawLine(x, sliderY[0] + sliderHeight - 1, x, sliderY[0] + sliderHeight - 4);
          bufferGraphics.drawLine(x - 1, sliderY[0] + sliderHeight - 3, x + 1, sliderY[0] + sliderHeight - 3);
          bufferGraphics.drawLine(x - 2, sliderY[0] + sliderHeight - 2, x + 2, sliderY[0] + sliderHeight - 2);

          bufferGraphics.setColor(color ^ 0xc0c0c0);
          x = originX + sliderWidth * green / 256;
          bufferGraphics.drawLine(x, sliderY[1], x, sliderY[1] + 3);
          bufferGraphics.drawLine(x - 1, sliderY[1] + 2, x + 1, sliderY[1] + 2);
          bufferGraphics.drawLine(x - 2, sliderY[1] + 1, x + 2, sliderY[1] + 1);
          bufferGraphics.drawLine(x, sliderY[1] + sliderHeight - 1, x, sliderY[1] + sliderHeight - 4);
          bufferGraphics.drawLine(x - 1, sliderY[1] + sliderHeight - 3, x + 1, sliderY[1] + sliderHeight - 3);
          bufferGraphics.drawLine(x - 2, sliderY[1] + sliderHeight - 2, x + 2, sliderY[1] + sliderHeight - 2);

          bufferGraphics.setColor(color ^ 0xc0c0c0);
          x = originX + sliderWidth * blue / 256;
          bufferGraphics.drawLine(x, sliderY[2], x, sliderY[2] + 3);
          bufferGraphics.drawLine(x - 1, sliderY[2] + 2, x + 1, sliderY[2] + 2);
          bufferGraphics.drawLine(x - 2, sliderY[2] + 1, x + 2, sliderY[2] + 1);
          bufferGraphics.drawLine(x, sliderY[2] + sliderHeight - 1, x, sliderY[2] + sliderHeight - 4);
          bufferGraphics.drawLine(x - 1, sliderY[2] + sliderHeight - 3, x + 1, sliderY[2] + sliderHeight - 3);
          bufferGraphics.drawLine(x - 2, sliderY[2] + sliderHeight - 2, x + 2, sliderY[2] + sliderHeight - 2);

          bufferGraphics.setColor(color ^ alphaGrey);
          x = originX + sliderWidth * this.alpha / 256;
          bufferGraphics.drawLine(x, sliderY[3], x, sliderY[3] + 3);
          bufferGraphics.drawLine(x - 1, sliderY[3] + 2, x + 1, sliderY[3] + 2);
          bufferGraphics.drawLine(x - 2, sliderY[3] + 1, x + 2, sliderY[3] + 1);
          bufferGraphics.drawLine(x, sliderY[3] + sliderHeight - 1, x, sliderY[3] + sliderHeight - 4);
          bufferGraphics.drawLine(x - 1, sliderY[3] + sliderHeight - 3, x + 1, sliderY[3] + sliderHeight - 3);
          bufferGraphics.drawLine(x - 2, sliderY[3] + sliderHeight - 2, x + 2, sliderY[3] + sliderHeight - 2);

          // Draw text
          bufferGraphics.setFont(valueFont);
          // With alpha on, the swatch may be translucent. The value is therefore first stamped 49
          // times over a 7x7 pixel spread in the current colour as a halo, then drawn once in the
          // contrasting colour on top.
          if (alphaEnabled) {
            bufferGraphics.setColor(color);
            for (int x2 = hexX - 3; x2 <= hexX + 3; x2++) {
              for (int y = hexY - 3; y <= hexY + 3; y++) {
                bufferGraphics.drawString(hexText, x2, y, Graphics.LEFT | Graphics.TOP);
              }
            }
          }
          bufferGraphics.setColor(color ^ 0xc0c0c0);
          bufferGraphics.drawString(hexText, hexX, hexY, Graphics.LEFT | Graphics.TOP);

          // Draw row separators
          bufferGraphics.setColor(ThemeLoader.colors[3]);
          // Borders are drawn after the gradients so they stay visible.
          bufferGraphics.drawRect(originX, sliderY[0], sliderWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(originX, sliderY[1], sliderWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(originX, sliderY[2], sliderWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(originX, sliderY[3], sliderWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(originX, sliderY[4], sliderWidth - 1, sliderHeight - 1);

          // Draw commands
          bufferGraphics.setClip(0, 0, width, height);
          // The clip is reset to the full screen before the command bar paints.
          commandBar.paint(bufferGraphics);
        }

        // The finished frame stays in the buffer, so the next paint after onShow still has it.
        if (visible) {
          repaint();
        }
      }
    } catch (InterruptedException ie) {
    }
  }

  private void addCommand(Command command) {
    commandBar.addCommand(command);
  }

  public final void setCommandListener(CommandListener listener) {
    commandBar.setCommandListener(listener);
  }

  private static void fillGradient(int[] rgbData, int a1, int r1, int g1, int b1, int a2, int r2, int g2, int b2) {
    // Exact endpoint colours go into the first and last entries, and each channel of the rest is
    // interpolated with weights (width - i) and i over width = length - 2. For length 5 from 0 to
    // 255 this gives 0, 85, 170, 255, 255. With length 2 or less the loop does not run, and every
    // channel stays in 0..255, so the shifted fields never overlap.
    rgbData[0] = a1 << 24 | r1 << 16 | g1 << 8 | b1;
    rgbData[rgbData.length - 1] = a2 << 24 | r2 << 16 | g2 << 8 | b2;

    int width = rgbData.length - 2;

    for (int i = 1; i <= width; i++) {
      int wr = width - i;
      rgbData[i] = (a1 * wr + a2 * i) / width << 24 | (r1 * wr + r2 * i) / width << 16
          | (g1 * wr + g2 * i) / width << 8 | (b1 * wr + b2 * i) / width;
    }
  }

  // =============================== Input ===========================

  public final void keyPressed(int keyCode) {
    // The command bar gets the key first, and only keys it does not consume reach the helper and
    // the component keys.
    if (commandBar.handleKeyPress(keyCode)) {
      requestRepaint();
    } else {
      helper.handleKey(keyCode);

      // Steps stop at 0 and 255; a step past a limit, or an unknown key, returns without a
      // repaint.
      if (keyCode == Canvas.KEY_NUM1) {
        if (red > 0) {
          red--;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_NUM3) {
        if (red < 255) {
          red++;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_NUM4) {
        if (green > 0) {
          green--;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_NUM6) {
        if (green < 255) {
          green++;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_NUM7) {
        if (blue > 0) {
          blue--;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_NUM9) {
        if (blue < 255) {
          blue++;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_STAR) {
        if (alpha > 0) {
          alpha--;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_POUND) {
        if (alpha < 255) {
          alpha++;
        } else {
          return;
        }
      } else if (keyCode == Canvas.KEY_NUM2) {
        // Inverts the component, so 48 (0x30) becomes 207 (0xCF).
        red ^= 0xff;
      } else if (keyCode == Canvas.KEY_NUM5) {
        green ^= 0xff;
      } else if (keyCode == Canvas.KEY_NUM8) {
        blue ^= 0xff;
      } else if (keyCode == Canvas.KEY_NUM0) {
        alpha ^= 0xff;
      } else {
        return;
      }

      requestRepaint();
    }
  }

  public final void keyReleased(int keyCode) {
    // Helper state is reset on every release, before the command bar sees the key.
    helper.reset();

    if (commandBar.handleKeyRelease(keyCode)) {
      requestRepaint();
    }
  }

  public final void keyRepeated(int keyCode) {
    // Repeats are forwarded only while the command bar's menu is open; otherwise a held key
    // changes a component once per press.
    if (commandBar.isMenuOpen()) {
      keyPressed(keyCode);
    }
  }
}
