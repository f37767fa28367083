/*
 * Fills the screen with a solid color and draws three things: the value passed to setFps at the
 * top left, a measured frames-per-second label at the top right, and the time of the previous
 * paint in the center. start launches a thread that repaints until stop clears the running flag,
 * and each paint counts one frame.
 */
package app.archive;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class to draw a dummy FPS counter for testing.
 */
public final class FpsCanvas extends BaseScreen implements Runnable {
    private String fpsText;
    private String fpsLabel;

    private int frameCount;
    private long lastFrameTime;
    private long frameTime;
    private long elapsed;

    private Font font;

    private int counterX;
    private int counterY;

    private boolean running;

    public FpsCanvas() {
        setFullScreenEnabled(true);

        font = Font.getDefaultFont();

        fpsText = "0";
        fpsLabel = "0 FPS";

        counterX = getScreenWidth() / 2;
        counterY = (getScreenHeight() - font.getHeight()) / 2;
    }

    public final void setFps(int fps) {
        fpsText = Integer.toString(fps);
        repaint();
        serviceRepaints();
    }

    public final void start() {
        running = true;
        (new Thread(this, "TestCanvas/Repaint")).start();
    }

    public final void stop() {
        running = false;
    }

    public final void paint(Graphics g) {
        g.setColor(0x008080);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        g.setColor(0xE0E0E0);
        g.setFont(font);
        g.drawString(fpsText, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawString(fpsLabel, getScreenWidth(), 0, Graphics.RIGHT | Graphics.TOP);
        // frameTime is updated only after drawing, so this shows the timestamp taken by the
        // previous paint.
        g.drawString(Long.toString(frameTime, 10).toUpperCase(), counterX, counterY, Graphics.HCENTER | Graphics.TOP);

        frameTime = System.currentTimeMillis();
        elapsed = frameTime - lastFrameTime;
        frameCount++;
        // Example: 45 frames over 1500 ms gives 45 * 1000 / 1500 = 30 FPS. Until a second has
        // passed, the previous label stays.
        if (elapsed >= 1000) {
            fpsLabel = Long.toString(frameCount * 1000 / elapsed, 10).toUpperCase() + " FPS";
            lastFrameTime = frameTime;
            frameCount = 0;
        }
    }

    public final void run() {
        while (running) {
            repaint();
            serviceRepaints();
            Thread.yield();
        }
    }
}
