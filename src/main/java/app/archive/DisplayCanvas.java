package app.archive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Forwards painting, visibility and input to the current BaseScreen. Key presses, key repeats and
 * pointer presses vibrate first.
 */
public final class DisplayCanvas extends Canvas
{
	// Instance variables
	private boolean fullScreen;
	private BaseScreen screen;
	private boolean shown;
	private static Display display;
	private static int vibrateMillis;

	//
	// Public
	//
	public DisplayCanvas()
	{
		this.fullScreen = true;
		this.setFullScreenMode(true);

		this.shown = false;
		// A default screen gives paint and input a target before the first setScreen.
		this.screen = new DefaultScreen(this);
	}

	public final void setScreen(final BaseScreen newScreen)
	{
		// Under the lock of showNotify and hideNotify, which run on the event thread: each
		// onShow then follows the onHide of the screen shown before.
		synchronized (this)
		{
			// Hide and show events only go out while the canvas is visible; otherwise showNotify
			// calls onShow on the new screen later.
			if(this.shown)
			{
				this.screen.onHide();
				newScreen.onShow();
			}

			this.screen = newScreen;
		}
		// The repaint is requested outside the lock; serviceRepaints returns once the pending
		// paint has run.
		this.repaint();
		this.serviceRepaints();
	}

	public final BaseScreen getScreen()
	{
		return this.screen;
	}

	/**
	 * A screen that is no longer current cannot trigger a repaint.
	 */
	public final void repaintIfCurrent(final BaseScreen screen)
	{
		if (this.screen == screen)
			this.repaint();
	}

	/** Forces pending repaints to be served at once if the given screen is current. */
	public final void serviceRepaintsIfCurrent(final BaseScreen screen)
	{
		if (this.screen == screen)
			this.serviceRepaints();
	}

	public final void setFullScreen(final boolean fullScreen)
	{
		this.fullScreen = fullScreen;
		this.setFullScreenMode(this.fullScreen);
	}

	//***************************************************************************************//
	//
	// Canvas interfaces
	//
	//***************************************************************************************//

	public final void paint(final Graphics g)
	{
		this.screen.paint(g);
	}

	 /**
    Called when the screen is shown.
    */
	public final synchronized void showNotify()
	{
		// Full-screen mode is applied again on every show.
		this.setFullScreenMode(fullScreen);
		this.screen.onShow();
		this.shown = true;
	}

   /**
    Called when the screen is hidden.
    */
	public final synchronized void hideNotify()
	{
		this.screen.onHide();
		this.shown = false;
	}

	public final boolean isShown()
	{
		return shown;
	}

	/**
    Called when a key press occurs. 
    */
	public final void keyPressed(final int keyCode)
	{
		vibrate();
		this.screen.keyPressed(keyCode);
	}


   /**
    Handles a key Repeat event.
    */
	public final void keyRepeated(final int keyCode)
	{
		vibrate();
		this.screen.keyRepeated(keyCode);
	}

   /**
    Called when a key is released. 
    */
	public final void keyReleased(final int keyCode)
	{
		this.screen.keyReleased(keyCode);
	}

	/**
    Called when screen touch down.
    */
	public final void pointerPressed(final int x, final int y)
	{
		vibrate();
		this.screen.pointerPressed(x, y);
	}

	/**
    Called when screen is dragged with pointer.
    */
	public final void pointerDragged(final int x, final int y)
	{
		this.screen.pointerDragged(x, y);
	}

	/**
    Called when screen touch up.
    */
	public final void pointerReleased(final int x, final int y)
	{
		this.screen.pointerReleased(x, y);
	}

	//
	// Phone functions
	//

	public static void setDisplay(Display display)
	{
		DisplayCanvas.display = display;
	}

	public static void setVibrateMillis(final int vibrateMillis)
	{
		DisplayCanvas.vibrateMillis = vibrateMillis;
	}

	private static void vibrate()
	{
		// Vibration needs setDisplay to have been called and a positive duration.
		if (display != null && vibrateMillis > 0)
			display.vibrate(vibrateMillis);
	}
}
