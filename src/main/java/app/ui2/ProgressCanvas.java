package app.ui2;

import app.archive.BaseScreen;
import app.util.image.ImageUtil;
import app.ui.ColorUtil;
import app.ui.Localizer;
import app.ui.ProgressListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen with a pixelated background (or a skin image) and two progress bars.
 * Implements ProgressListener so it can be used as a progress callback.
 */
public final class ProgressCanvas extends BaseScreen implements ProgressListener {

    // Offscreen buffer for the background
    private Image buffer;

    // Optional "About" splash image
    private Image aboutImage;

    // Screen dimensions
    private int width;
    private int height;

    private int step;      // Current step of the main bar
    private int maxStep;   // Maximum number of steps

    // Font used for centered splash text
    private Font font;

    // Geometry of the main bar
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;

    private int range;          // Total range for the position bar (defaults to 1 to avoid div-by-zero)
    private int position;       // Progress position within [0..range]
    private int positionBarX;
    private int positionBarY;
    private int positionBarWidth;

    /**
     * Width and height are read only here, so later changes to the screen size are never picked up
     * by buildBuffer or paint.
     */
    public ProgressCanvas() {
        setFullScreenEnabled(true);

        width = getScreenWidth();
        height = getScreenHeight();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        barWidth = width - 4;
        barHeight = 3;

        barX = 2;
        barY = 2;

        // The second bar (position bar) is drawn right below the first one
        positionBarWidth = barWidth;
        positionBarX = barX;
        // This leaves a gap under the first bar equal to the top margin: 2 + 3 + 2 = 7, so the
        // second bar starts 2 pixels below the first.
        positionBarY = (barY + barHeight) + barY;

        // Initialize other values
        position = 0;
        range = 1;

        step = 0;
        // Starts at 1 so the step division in paint is defined before setMaxStep is called.
        maxStep = 1;

        // Attempt to load optional "About" image at bottom-right
        try {
            // Loaded once; any failure leaves it null and paint then skips it.
            aboutImage = Image.createImage("/img/about.png");
        } catch (Exception e) {
            aboutImage = null;
        }
    }

    // Build a colored background "pixelated" pattern into 'buffer'
    public final void buildBuffer() {
        buffer = Image.createImage(width, height);
        Graphics g = buffer.getGraphics();

        // Derive a square pixel size for the background grid
        int d;
        // Square size examples: 240x320 gives gcd 80, so d = 40 and a 6x8 grid. 176x176 gives 22.
        // When the gcd is 2 or less, the fallback applies: 175x208 gives (175 + 208) / 16 = 23.
        if (width == height) {
            d = width / 8;
        } else {
            d = ImageUtil.gcd(width, height) / 2;
        }
        if (d <= 1) {
            d = (width + height) / 16;
        }

        // Integer division drops the remainder, so a strip at the right and bottom can stay
        // uncovered, showing the white a new mutable image starts with. For example, 7 columns of
        // 23 cover 161 of 175 pixels.
        int cols = width / d; // columns
        int rows = height / d; // rows

        // Pick two random colors from theme
        int c1 = ThemeLoader.colors[ColorUtil.randomInRange(0, ThemeLoader.colors.length - 1)];
        int c2;
        // The retry is capped at colors.length tries, so a palette of identical colours cannot
        // loop forever. c2 may still equal c1 when the loop ends.
        int attempts = 0;
        do {
            c2 = ThemeLoader.colors[ColorUtil.randomInRange(0, ThemeLoader.colors.length - 1)];
            // ensure c2 is not exactly the same as c1 (ignoring alpha)
        } while ((c1 & 0xFFFFFF) == (c2 & 0xFFFFFF) && attempts++ < ThemeLoader.colors.length);

        // Fill background with blended color squares
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Each square gets its own random weight, so the grid varies between the two
                // colours.
                int randomMix = ColorUtil.randomInRange(0, 8);
                int blendedColor = SkinLoader.blendColor(c1, c2, randomMix, 8);
                g.setColor(blendedColor);
                g.fillRect(col * d, row * d, d, d);
            }
        }

        // Draw centered app title using outlined text
        int centerX = (width - font.stringWidth(Localizer.appId)) / 2;
        int centerY = (height - font.getHeight()) / 2;

        // The outline is drawn before the fill on top of it. This needs at least 12 entries in
        // ThemeLoader.colors.
        g.setColor(SkinLoader.blendColor(ThemeLoader.colors[10], ThemeLoader.colors[11], 1, 2));
        BouncingLines.drawOutlinedText(g, Localizer.appId, centerX, centerY);

        g.setColor(ThemeLoader.colors[9]);
        g.drawString(Localizer.appId, centerX, centerY, Graphics.TOP | Graphics.LEFT);
    }

    // === Progress controls ===
    // Uses a fixed step count; the argument is ignored
    public final void setMaxStep(int i) {
        maxStep = 35;
        repaint();
        serviceRepaints();
    }

    /**
     * The step is not clamped here. paint draws a full bar when it is below 0 or above maxStep.
     */
    public final void setStep(int i) {
        step = i;
        repaint();
        serviceRepaints();
    }

    // Advance one step and repaint
    public final void advance() {
        step += 1;
        repaint();
        serviceRepaints();
    }

    public final int getMaxStep() {
        return maxStep;
    }

    public final int getStep() {
        return step;
    }

    // Sub-progress ("position bar") range
    public final void setMaximum(int length) {
        if (length <= 0) {
            length = 1; // avoid division by zero in paint
        }
        range = length;
        repaint();
        serviceRepaints();
    }

    /**
     * Clamps against the current range, so a caller changing both should call setMaximum first for
     * the clamp to use the new range.
     */
    public final void setProgress(int pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos > range) {
            pos = range;
        }
        position = pos;
        repaint();
        serviceRepaints();
    }

    public final void incrementMaximum(int i) {
        // The argument is ignored; the range always grows by exactly 1.
        setMaximum(range + 1);
    }

    public final void addProgress(int pos) {
        // The sum passes through the clamp in setProgress, so the bar stops at full instead of
        // overflowing.
        setProgress(position + pos);
    }

    // Status text is not shown
    public final void setStatusText(String str) {
        // No-op by design
    }

    // Sub-progress range
    public final int getMaximum() {
        return range;
    }

    // No label
    public final String getStatusText() {
        return "";
    }

    public final void setPercentMode(boolean flag) {
        // No-op by design
    }

    public final void setCancelled(boolean active) {
        // No-op by design
    }

    // Never reports cancellation
    public final boolean isCancelled() {
        // Because this always returns false, FileUtil.copy never stops early when this canvas is
        // the listener.
        return false;
    }

    // Paint: background, optional About image, and both progress bars
    public final void paint(Graphics g) {
        if (SkinLoader.splashImage != null) {
            g.drawImage(SkinLoader.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (buffer == null) {
            // Without a skin splash, nothing is drawn until buildBuffer has run, and that includes
            // the bars.
            return;
        } else {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Draw optional "About" splash
        if (aboutImage != null) {
            g.drawImage(aboutImage, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Draw primary progress bar fill based on step/maxStep ratio
        g.setColor(ThemeLoader.colors[1]);
        if (step < 0 || step > maxStep) {
            g.fillRect(barX, barY, barWidth, barHeight);
        } else {
            // Compute filled width proportionally
            g.fillRect(barX, barY, barWidth * step / maxStep, barHeight);
        }

        // Draw secondary position bar under the first
        g.fillRect(positionBarX, positionBarY, positionBarWidth * position / range, barHeight);
    }

}
