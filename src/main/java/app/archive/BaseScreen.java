package app.archive;

import javax.microedition.lcdui.Graphics;

/**
 * A screen painted on the one shared DisplayCanvas. The canvas forwards its paint, key, pointer
 * and show/hide events to the screen that is current on it.
 */
public abstract class BaseScreen {
    /**
     * The shared canvas, handed over by install before any screen but DefaultScreen is built.
     */
    private static DisplayCanvas canvas;

    /**
     * Must run before any size or repaint call. Until then canvas is null and those calls throw
     * NullPointerException.
     */
    public static void install(DisplayCanvas c) {
        canvas = c;
    }

    public static DisplayCanvas getCanvas() {
        return canvas;
    }

    /**
     * The size is read on every call, because it changes with full-screen mode.
     */
    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /**
     * Sets the shared canvas's full-screen mode, before the caller reads the screen size.
     */
    public void setFullScreenEnabled(boolean fullScreen) {
        canvas.setFullScreen(fullScreen);
    }

    public void repaint() {
        // This screen passes itself so the canvas can tell whether it is the current one.
        canvas.repaintIfCurrent(this);
    }

    public void serviceRepaints() {
        canvas.serviceRepaintsIfCurrent(this);
    }

    public abstract void paint(Graphics g);

    /**
     * Called when this screen becomes the current one on the shown canvas.
     */
    public void onShow() {
    }

    /**
     * Called when this screen stops being current, or the canvas is hidden.
     */
    public void onHide() {
    }

    /**
     * The input handlers do nothing by default, so a screen overrides only the ones it needs.
     */
    public void keyPressed(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }
}
