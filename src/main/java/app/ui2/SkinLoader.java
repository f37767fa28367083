package app.ui2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.archive.ErrorLog;
import app.archive.Images;
import app.archive.IniFile;
import app.archive.KeyValue;
import app.archive.ProgressTracker;
import app.ui.ColorUtil;
import app.ui.CursorNavigator;
import app.ui.IniReader;
import app.ui.ProgressListener;

/**
 * Loads and scales images.
 */
public final class SkinLoader
{
	// External colors:
	private static int playTitleColor = 0xFFFFFFFF;
	private static int playFore1Color = 0xFF800000;
	private static int playFore2Color = 0xFF000080;
	private static int imgBackColor = 0xFF000000; // background color behind the player UI
	private static int visArrowCapColor = 0xFF000080; // Cap color of arrows.
	private static int visArrowLineColor = 0xFFEFEFFF; // Line color of arrows.
	private static  int visBack1Color = 0xFFD0D0E0; // background color
	private static int visBack2Color = 0xFFB0B0C0; // second background color
	// External positions:
	private static int iconWidth = 16; // Size of icons.
	private static int iconHeight = 16;
	private static int uiTopHeight = 20; // Top bar size.
	private static int uiBottomHeight = 28; // Bottom bar size.
	private static int tileWidth = 25; // Width of one separate tile in playerUI image.
	private static int uiTopHSpace = 6; // Horizontal space in the top bar.
	private static int uiTopVSpace = 0;
	private static int uiBottomHOffset = 7; // Horizontal offset in the bottom bar.
	private static int uiBottomVOffset = 2; // Vertical offset in the bottom bar.
	private static int uiBottomVSpace = 0; // vertical space between text areas
	private static int btnX = 28;
	private static int btnY = 22;
	private static int btnWidth = 23;
	private static int btnHeight = 23;
	private static int playAnimWidth = 101;
	private static int playAnimHeight = 36;
	private static int playAnimFrames = 4;
	public static int waitAnimWidth = 32;
	public static int waitAnimHeight = 32;
	public static int waitAnimFrames = 4;

	// Internal positions:
	/** Width of icons scaled to the line height. */
	public static int iconScaledWidth = 16;
	public static int lineHeight = 16; // Height of the text.

	public static Image splashImage;
	private static Image backImage;
	private static Image bottomBarImage;
	private static Image playButtonImage;
	public static Image waitAnimImage;
	private static Image infoIcon;
	private static Image questionIcon;
	private static Image warningIcon;
	private static Image errorIcon;

	/** Cache of icons, indices match icons.ini */
	private static Image[] icons;

	/** A row of image data that can be re-used. */
	private static int[] rowBuffer;

	/**
	 * Load the layout, rescale the player-UI for the display and cache the result.
	 */
	public static void buildPlayerUi()
	{
		try
		{
			// If layout.ini is missing or unreadable, every field keeps its compiled-in default. A
			// key that is absent or fails to parse keeps the current value.
			IniReader ir = IniReader.open("/img/layout.ini");
			IniFile ii = new IniFile(ir, true);
			ir.close();
			playTitleColor  = ColorUtil.parseColor(ii.get("Colors", "cPlayTitle"), playTitleColor);
			playFore1Color = ColorUtil.parseColor(ii.get("Colors", "cPlayFore1"), playFore1Color);
			playFore2Color = ColorUtil.parseColor(ii.get("Colors", "cPlayFore2"), playFore2Color);
			imgBackColor = ColorUtil.parseColor(ii.get("Colors", "cImgBack"), imgBackColor);
			visArrowCapColor = ColorUtil.parseColor(ii.get("Colors", "cVisArrowCap"), visArrowCapColor);
			visArrowLineColor = ColorUtil.parseColor(ii.get("Colors", "cVisArrowLine"), visArrowLineColor);
			visBack1Color = ColorUtil.parseColor(ii.get("Colors", "cVisBack1"), visBack1Color);
			visBack2Color = ColorUtil.parseColor(ii.get("Colors", "cVisBack2"), visBack2Color);

			iconWidth = ColorUtil.parseInt(ii.get("Positions", "iconWidth"), iconWidth);
			iconHeight = ColorUtil.parseInt(ii.get("Positions", "iconHeight"), iconHeight);
			uiTopHeight = ColorUtil.parseInt(ii.get("Positions", "uiTopHeight"), uiTopHeight);
			uiBottomHeight = ColorUtil.parseInt(ii.get("Positions", "uiBottomHeight"), uiBottomHeight);
			uiTopHSpace = ColorUtil.parseInt(ii.get("Positions", "uiTopHSpace"), uiTopHSpace);
			uiTopVSpace = ColorUtil.parseInt(ii.get("Positions", "uiTopVSpace"), uiTopVSpace);
			uiBottomHOffset = ColorUtil.parseInt(ii.get("Positions", "uiBottomHOffset"), uiBottomHOffset);
			uiBottomVOffset = ColorUtil.parseInt(ii.get("Positions", "uiBottomVOffset"), uiBottomVOffset);
			uiBottomVSpace = ColorUtil.parseInt(ii.get("Positions", "uiBottomVSpace"), uiBottomVSpace);
			btnX = ColorUtil.parseInt(ii.get("Positions", "btnX"), btnX);
			btnY = ColorUtil.parseInt(ii.get("Positions", "btnY"), btnY);
			btnWidth = ColorUtil.parseInt(ii.get("Positions", "btnWidth"), btnWidth);
			btnHeight = ColorUtil.parseInt(ii.get("Positions", "btnHeight"), btnHeight);
			playAnimWidth = ColorUtil.parseInt(ii.get("Positions", "playAnimWidth"), playAnimWidth);
			playAnimHeight = ColorUtil.parseInt(ii.get("Positions", "playAnimHeight"), playAnimHeight);
			playAnimFrames = ColorUtil.parseInt(ii.get("Positions", "playAnimFrames"), playAnimFrames);
			waitAnimWidth = ColorUtil.parseInt(ii.get("Positions", "waitAnimWidth"), waitAnimWidth);
			waitAnimHeight = ColorUtil.parseInt(ii.get("Positions", "waitAnimHeight"), waitAnimHeight);
			waitAnimFrames = ColorUtil.parseInt(ii.get("Positions", "waitAnimFrames"), waitAnimFrames);
		}
		catch (Exception e)	{ // Ignore, the defaults stay.
			System.out.println("External layout not loaded: " + e.toString());
		}

		// The icon table has 32 slots. This size must match the loops in restoreIconCache and
		// saveIconCache, and it must be allocated before loadIcons runs.
		icons = new Image[32];

		CursorNavigator.getCanvas().setFullScreenMode(true); // Keep full-screen.
		final int displayW = CursorNavigator.getScreenWidth(); // Get screen size
		final int displayH = CursorNavigator.getScreenHeight();
		// Strip fills reuse this buffer, so no strip may be longer than the larger screen side.
		// buildPlayerUi must run before any gradient that uses alpha is drawn.
		rowBuffer = new int[Math.max(displayW, displayH)]; // Create image data re-use buffer.

		ProgressListener progress = ProgressTracker.getCallback(); // Progress-bar callback.

		// A cached layout replaces every position read from layout.ini above, because
		// restoreLayoutCache reads them back from the store.
		if (!restoreLayoutCache(displayW, displayH))
		{
			progress.setProgress(0);
			progress.setMaximum(8);
			progress.setStatusText("Preparing UI for " + displayW + "x" + displayH + " display, this may take several minutes...");
			ProgressTracker.activate();

			try
			{
				// Every step from here to the end of the try must finish before the layout fields
				// are final; if any call throws, the catch moves the progress bar to 5 and later
				// steps use whatever fields were already changed.
				final Image temp = Image.createImage("/img/player_ui.png"); // Load image.
				progress.addProgress(1);
				final int origImageW = temp.getWidth();
				final int origImageH = temp.getHeight(); 
				final int fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
				final int tinyFontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
				// The scale is chosen so that both bars fit their text: the top bar needs one bold
				// small font line plus two top gaps, and the bottom bar needs two plain small font
				// lines plus three gaps. The larger of the two target heights wins, and the width
				// follows the image's aspect ratio.
				int scaledW = // Calculate required scale factor.
						origImageW * Math.max(
							( origImageH * (fontHeight + (uiTopVSpace << 1)) ) / uiTopHeight  , 
							( origImageH * ((tinyFontHeight << 1) + uiBottomVSpace * 3) / uiBottomHeight )
							)
							/ origImageH;
				// The player-UI image is cut into six equal tiles, so the width must be a multiple
				// of 6. This always adds at least 1: for example 100 becomes 102, and 96 also
				// becomes 102.
				scaledW += 6 - scaledW % 6; // Make divisible by 6.
				int scaledH = (origImageH * scaledW) / origImageW; // Scale proportionally.
				// Scaling only enlarges the image. On a small-font device the original pixels are
				// kept and all positions keep their unscaled values.
				if (scaledW < origImageW || scaledH < origImageH) // Scale-factor < 1?
				{
					scaledW = origImageW; // Don't scale down.
					scaledH = origImageH;
				}
				final Image sourceImage = Images.scale(temp, scaledW, scaledH, true, false); // Rescale image.
				progress.addProgress(1);
				// Each position is scaled by scaledH / origImageH with half-up rounding. For
				// example, btnY 22 with origImageH 23 and scaledH 46 gives (22 * 46 + 11) / 23 =
				// 44.
				tileWidth = scaledW / 6; // Calculate all positions for rescaled image.
				uiTopHeight = (uiTopHeight * scaledH + (origImageH / 2)) / origImageH;
				// The bottom height is derived rather than scaled, so that the top and bottom bars
				// together cover every row of the scaled image with no rounding gap.
				uiBottomHeight = scaledH - uiTopHeight; // retain exactly all pixels of the image
				// The gaps are recomputed from the new bar heights so the text is centred. They
				// can become 0 or negative if a font is taller than its bar.
				uiTopVSpace = (uiTopHeight - fontHeight) / 2;
				uiBottomVSpace = (uiBottomHeight - (tinyFontHeight << 1)) / 3;
				uiTopHSpace = (uiTopHSpace * scaledH + (origImageH / 2)) / origImageH;
				uiBottomHOffset = (uiBottomHOffset * scaledH) / origImageH;
				uiBottomVOffset = (uiBottomVOffset * scaledH) / origImageH;
				// Create the background and bottom-bar images.
				backImage = Image.createImage(displayW, displayH);
				bottomBarImage = Image.createImage(displayW, uiBottomHeight);
				final Graphics backG = backImage.getGraphics();
				final Graphics bottomG = bottomBarImage.getGraphics();
				backG.setColor(imgBackColor); // clear the whole image
				backG.fillRect(0, 0, displayW, displayH);
				bottomG.setColor(imgBackColor);
				bottomG.fillRect(0, 0, displayW, uiBottomHeight);
				progress.addProgress(1);

				// Scale background image
				final Image backgroundSource = Image.createImage("/img/player_bg.png");
				// The minus one leaves a single row of imgBackColor between the background and the
				// bottom bar.
				final Image scaledBackground = Images.scale(backgroundSource, displayW, displayH - uiTopHeight - uiBottomHeight - 1, true, false); // scale to cover the area between the bars
				backG.drawImage(scaledBackground, 0, uiTopHeight, Graphics.TOP | Graphics.LEFT);
				progress.addProgress(1);
				// Copy top-bar.
				backG.drawRegion(sourceImage, 0, 0, tileWidth, uiTopHeight, 
						Sprite.TRANS_NONE, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Copy bottom-bar.
				backG.drawRegion(sourceImage, 0, uiTopHeight, tileWidth, uiBottomHeight, 
						Sprite.TRANS_NONE, 0, displayH - uiBottomHeight, Graphics.LEFT | Graphics.TOP);
				// bottomBarImage repeats the bottom bar of backImage so it can be drawn on its own
				// without redrawing the whole background.
				bottomG.drawRegion(sourceImage, 0, uiTopHeight, tileWidth, uiBottomHeight, 
						Sprite.TRANS_NONE, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Fill middle of bars with stripes.
				for (int c = tileWidth; c <= displayW - tileWidth; c += tileWidth)
				{
					// Copy top-bar.
					backG.drawRegion(sourceImage, tileWidth << 2, 0, tileWidth, uiTopHeight, 
							Sprite.TRANS_NONE, c, 0, Graphics.LEFT | Graphics.TOP);
					// Copy bottom-bar.
					backG.drawRegion(sourceImage, tileWidth << 2, uiTopHeight, tileWidth, uiBottomHeight, 
							Sprite.TRANS_NONE, c, displayH - uiBottomHeight, Graphics.LEFT | Graphics.TOP);
					bottomG.drawRegion(sourceImage, tileWidth << 2, uiTopHeight, tileWidth, uiBottomHeight, 
							Sprite.TRANS_NONE, c, 0, Graphics.LEFT | Graphics.TOP);
				} 
				// Copy top-bar right.
				backG.drawRegion(sourceImage, tileWidth * 5, 0, tileWidth, uiTopHeight, 
						Sprite.TRANS_NONE, displayW - tileWidth, 0, Graphics.LEFT | Graphics.TOP);
				// Copy bottom-bar right.
				backG.drawRegion(sourceImage, tileWidth * 5, uiTopHeight, tileWidth, uiBottomHeight, 
						Sprite.TRANS_NONE, displayW - tileWidth, displayH - uiBottomHeight, Graphics.LEFT | Graphics.TOP);
				bottomG.drawRegion(sourceImage, tileWidth * 5, uiTopHeight, tileWidth, uiBottomHeight, 
						Sprite.TRANS_NONE, displayW - tileWidth, 0, Graphics.LEFT | Graphics.TOP);
				// Cut-out the play-button.
				btnX = (btnX * scaledH + (origImageH / 2)) / origImageH;
				btnY = (btnY * scaledH + (origImageH / 2)) / origImageH;
				btnWidth = (btnWidth * scaledH + (origImageH / 2)) / origImageH;
				btnHeight = (btnHeight * scaledH + (origImageH / 2)) / origImageH;
				// The button strip is three button widths wide, cut from the scaled image at the
				// scaled button position.
				playButtonImage = Image.createImage(sourceImage, btnX, btnY, btnWidth * 3, btnHeight, Sprite.TRANS_NONE);
				// Assume play-animation image has same proportions.
				playAnimWidth = (displayW * 3) / 4; // Proportional.
				playAnimHeight = (playAnimWidth * 36) / 101;
				playAnimFrames = 1;
				// Set play-animation dimensions.
				playAnimHeight = playAnimHeight / playAnimFrames;

				// Assign lineHeight and iconScaledWidth.
				lineHeight = Font.getDefaultFont().getHeight();
				// This rounds half up. For example, a 16x16 icon with a line height of 13 gives
				// (16 * 13 + 8) / 16 = 13.
				iconScaledWidth = (iconWidth * lineHeight + (iconHeight / 2)) / iconHeight; // 0.5 rounding
				System.out.println("Rescaling icons from " + iconWidth + "x" + iconHeight + 
						" to " + iconScaledWidth + "x" + lineHeight);
				progress.addProgress(1);
			}
			catch (Exception e) { 
				// This jumps to the count reached by the five advances in the try, so that the
				// last three steps still bring the bar to its maximum of 8.
				progress.setProgress(5);
			}

			// Load wait-animation.
			try
			{
				waitAnimImage = Image.createImage("/img/wait.png");
				// The wait image holds waitAnimFrames frames side by side, so one frame is the
				// image width divided by the frame count.
				waitAnimWidth = waitAnimImage.getWidth() / waitAnimFrames; // Set the dimensions of the images.
				waitAnimHeight = waitAnimImage.getHeight();
			}
			catch (Exception e)	{}
			progress.addProgress(1);

			// Load splash-image.
			try
			{
				splashImage = Images.scale(Image.createImage("/img/splash.png"), displayW, displayH, true, false); // scale to cover the screen
			}
			catch (Exception e)	{}
			progress.addProgress(1);

			// Load message-box icons.
			try
			{
				infoIcon = Image.createImage("/img/mb_information.png");
				questionIcon = Image.createImage("/img/mb_question.png");
				warningIcon = Image.createImage("/img/mb_exclamation.png");
				errorIcon = Image.createImage("/img/mb_critical.png");
			}
			catch (Exception e)	{}
			progress.addProgress(1);
			// The cache is written even when some images failed to load. Their null entries are
			// handed to Images.write as they are.
			saveLayoutCache(displayW, displayH, progress);
			ProgressTracker.restore();
		}
	} // buildPlayerUi()
	
	public static void loadIcons(ProgressListener progress, boolean useSimpleGraphics)
	{
		// Icons are loaded from icons.ini only when the icon record store is empty or cannot be
		// read.
		if (!restoreIconCache()) {
			 try {
				IniReader ir;
				readIcons((ir = IniReader.open("/img/icons.ini")), progress, useSimpleGraphics);
				ir.close();
			} catch (Exception e) {}
		}
	}

	public static void readIcons(IniReader reader, ProgressListener progress, boolean useSimpleGraphics)
	{
		KeyValue kv;
		Image loadedIcon;
		progress.setProgress(0);
		// The maximum of 64 covers up to 32 loaded icons plus the 32 advances made while saving
		// the icon cache.
		progress.setMaximum(64);
		while ((kv = KeyValue.parse(reader)) != null) {
			try {
				loadedIcon = Images.load("/img/", kv.value);
				// Scale image to the line height.
				loadedIcon = Images.scale(loadedIcon, -1, lineHeight, !useSimpleGraphics, true);
				// Keys must be integers from 0 to 31. A key that fails to parse or falls out of
				// range throws, and the icon is logged and skipped.
				final int iconIndex = Integer.parseInt(kv.key);
				icons[iconIndex] = loadedIcon;
				progress.addProgress(1);
			} catch (Exception ex) {
				{System.out.println("Failed to load icon: " + kv.key + " = " + kv.value);}
			}
		} // while
		saveIconCache(progress);
	} // readIcons()

	private static void fillVerticalStrip(final Graphics g, final int rgba, final int x, final int y, final int h)
	{
		for (int i = 0; i < h; ++i)
			rowBuffer[i] = rgba;
		// A scan length of 1 lays the buffer out as a one-pixel-wide column of h rows.
		g.drawRGB(rowBuffer, 0, 1, x, y, 1, h, true);
	}

	private static void fillHorizontalStrip(final Graphics g, final int rgba, final int x, final int y, final int w)
	{
		for (int i = 0; i < w; ++i)
			rowBuffer[i] = rgba;
		g.drawRGB(rowBuffer, 0, w, x, y, w, 1, true);
	}

	/**
	 * Draws a gradient in the specified region.
	 * @param color1 color at the top-left
	 * @param color2 color at the bottom-right
	 * @param useOptimization whether or not to use optimization (re-use buffer)
	 * @param useAlphaChannel whether or not alpha channel must be used (ignore alpha otherwise)
	 * @return <code>true</code> if and only if alpha channel is used
	 */
	public static boolean drawVerticalGradient(final Graphics g, int color1, int color2, final int x, int y, final int w, final int h, final boolean useOptimization, boolean useAlphaChannel)
	{
		// When both colours are fully opaque, alpha processing is skipped even if the caller asked
		// for it. The return value reports whether alpha was actually used.
		if (isOpaque(color1) && isOpaque(color2))
			useAlphaChannel = false;

		// If both colours have equal RGB, a single fill replaces the gradient. In that case alpha
		// is ignored.
		if (!useAlphaChannel && (color1 & 0x00FFFFFF) == (color2 & 0x00FFFFFF))
		{
			g.setColor(color1);
			g.fillRect(x, y, w, h);
			return false;
		}

		final int xMax = x + w - 1;
		final int yMax = y + h;

		if (useOptimization) // last position is saved in buffer
		{
			// The channels are kept in 16.16 fixed point so that the per-line step keeps its
			// fraction. For example, going from 0 to 255 over 10 lines gives a step of 0x198000,
			// which is about 25.5 per line.
			int targetA = ((color1 >>> 24) << 16);
			int targetR = ((color1 >> 16) & 0xFF) << 16;
			int targetG = ((color1 >> 8) & 0xFF) << 16;
			int targetB = (color1 & 0xFF) << 16;

			final int stepA = ((color2 >>> 24) << 16) - targetA;
			final int stepR = (((color2 >> 16) & 0xFF) << 16) - targetR;
			final int stepG = (((color2 >> 8) & 0xFF) << 16) - targetG;
			final int stepB = ((color2 & 0xFF) << 16) - targetB;

			// h must be positive here, because 0 throws ArithmeticException.
			final int diffA = stepA / (h);
			final int diffR = stepR / (h);
			final int diffG = stepG / (h);
			final int diffB = stepB / (h);

			int startR = targetR;
			int startG = targetG;
			int startB = targetB;

			// Each colour is drawn once into a 1x1 image and read back, which yields the colour
			// the display can actually store. The difference from the target is added to the next
			// line, so the rounding error of a low-depth display spreads across the gradient
			// instead of forming bands.
			final Image workImg = Image.createImage(1, 1);
			final Graphics workG = workImg.getGraphics();
			final int[] workBuffer = new int[1];

			if (useAlphaChannel)
			{
				while (y < yMax) // last position is saved in buffer (and in start-position)
				{
					workG.setColor(packArgb(0, startR >> 16, startG >> 16, startB >> 16)); // (re)use buffer (with alpha)
					workG.drawLine(0, 0, 0, 0);
					workImg.getRGB(workBuffer, 0, 1, 0, 0, 1, 1);
					// The buffer value holds the target minus the colour actually shown on the
					// previous step. It is taken from targetR, not startR, so the correction does
					// not build up.
					final int bufR = targetR - (((workBuffer[0] >> 16) & 0xFF) << 16);
					final int bufG = targetG - (((workBuffer[0] >> 8) & 0xFF) << 16);
					final int bufB = targetB - ((workBuffer[0] & 0xFF) << 16);

					final int r = startR + bufR;
					final int g1 = startG + bufG;
					final int b = startB + bufB;
					// Fill line
					final int rgb = packArgb(targetA >> 16, r >> 16, g1 >> 16, b >> 16); 
					fillHorizontalStrip(g, rgb, x, y, w);
					// Prepare for next line.
					startR = r + diffR;
					startG = g1 + diffG;
					startB = b + diffB;
					targetA += diffA;
					targetR += diffR;
					targetG += diffG;
					targetB += diffB;
					++y;
				} // while
			}
			else // not useAlphaChannel
			{
				while (y < yMax) // last position is saved in buffer (and in start-position)
				{
					workG.setColor(packArgb(0, startR >> 16, startG >> 16, startB >> 16)); // (re)use buffer
					workG.drawLine(0, 0, 0, 0);
					workImg.getRGB(workBuffer, 0, 1, 0, 0, 1, 1);
					final int bufR = targetR - (((workBuffer[0] >> 16) & 0xFF) << 16);
					final int bufG = targetG - (((workBuffer[0] >> 8) & 0xFF) << 16);
					final int bufB = targetB - ((workBuffer[0] & 0xFF) << 16);

					final int r = startR + bufR;
					final int g1 = startG + bufG;
					final int b = startB + bufB;
					g.setColor(packArgb(0, r >> 16, g1 >> 16, b >> 16));
					g.drawLine(x, y, xMax, y); // set other pixels
					// Prepare for next line.
					startR = r + diffR;
					startG = g1 + diffG;
					startB = b + diffB;
					targetR += diffR;
					targetG += diffG;
					targetB += diffB;
					++y;
				} // while
			}
		}
		else // not using optimization (no re-use buffer)
		{
			final int alpha1 = color1 >>> 24;
			final int red1 = (color1 >> 16) & 0xFF;
			final int green1 = (color1 >> 8) & 0xFF; 
			final int blue1 = color1 & 0xFF;
			final int alpha2 = color2 >>> 24;

			final int red2 = (color2 >> 16) & 0xFF;
			final int green2 = (color2 >> 8) & 0xFF;
			final int blue2 = color2 & 0xFF;

			if (useAlphaChannel)
			{
				while (y < yMax)
				{
					fillHorizontalStrip(g, packArgb(
							((alpha1 * (yMax - y)) + (alpha2 * (h - yMax + y))) / h, 
							((red1 * (yMax - y)) + (red2 * (h - yMax + y))) / h, 
							((green1 * (yMax - y)) + (green2 * (h - yMax + y))) / h, 
							((blue1 * (yMax - y)) + (blue2 * (h - yMax + y))) / h), 
							x, y, w);
					++y;
				}
			}
			else // not useAlphaChannel
			{
				// Calculate and fill gradient
				while (y < yMax)
				{
					g.setColor(((red1 * (yMax - y)) + (red2 * (h - yMax + y))) / h, 
							((green1 * (yMax - y)) + (green2 * (h - yMax + y))) / h, 
							((blue1 * (yMax - y)) + (blue2 * (h - yMax + y))) / h);
					g.drawLine(x, y, xMax, y);
					++y;
				}
			} // not useAlphaChannel
		} // not using optimization (no re-use buffer)
		return useAlphaChannel;
	} // drawVerticalGradient()

	/**
	 * Draws a gradient in the specified region.
	 * @param color1 color at the top-left
	 * @param color2 color at the bottom-right
	 * @param useOptimization whether or not to use optimization (re-use buffer)
	 * @param useAlphaChannel whether or not alpha channel must be used (ignore alpha otherwise)
	 * @return <code>true</code> if and only if alpha channel is used
	 */
	public static boolean drawHorizontalGradient(final Graphics g, int color1, int color2, int x, final int y, final int w, final int h, final boolean useOptimization, boolean useAlphaChannel)
	{
		if (isOpaque(color1) && isOpaque(color2))
			useAlphaChannel = false;

		if (!useAlphaChannel && (color1 & 0x00FFFFFF) == (color2 & 0x00FFFFFF))
		{
			g.setColor(color1);
			g.fillRect(x, y, w, h);
			return false;
		}

		final int xMax = x + w;
		final int yMax = y + h - 1;

		if (useOptimization) // last position is saved in buffer
		{
			int targetA = ((color1 >>> 24) << 16);
			int targetR = ((color1 >> 16) & 0xFF) << 16;
			int targetG = ((color1 >> 8) & 0xFF) << 16;
			int targetB = (color1 & 0xFF) << 16;

			final int stepA = ((color2 >>> 24) << 16) - targetA;
			final int stepR = (((color2 >> 16) & 0xFF) << 16) - targetR;
			final int stepG = (((color2 >> 8) & 0xFF) << 16) - targetG;
			final int stepB = ((color2 & 0xFF) << 16) - targetB;

			// w must be positive here, because 0 throws ArithmeticException.
			final int diffA = stepA / w;
			final int diffR = stepR / w;
			final int diffG = stepG / w;
			final int diffB = stepB / w;

			int startR = targetR;
			int startG = targetG;
			int startB = targetB;

			// This is the same read-back correction as in drawVerticalGradient, applied column by
			// column.
			final Image workImg = Image.createImage(1, 1);
			final Graphics workG = workImg.getGraphics();
			final int[] workBuffer = new int[1];

			if (useAlphaChannel)
			{
				while (x < xMax) // last position is saved in buffer (and in start-position)
				{
					workG.setColor(packArgb(0, startR >> 16, startG >> 16, startB >> 16)); // (re)use buffer (with alpha)
					workG.drawLine(0, 0, 0, 0);
					workImg.getRGB(workBuffer, 0, 1, 0, 0, 1, 1);
					final int bufR = targetR - (((workBuffer[0] >> 16) & 0xFF) << 16);
					final int bufG = targetG - (((workBuffer[0] >> 8) & 0xFF) << 16);
					final int bufB = targetB - ((workBuffer[0] & 0xFF) << 16);

					final int r = startR + bufR;
					final int g1 = startG + bufG;
					final int b = startB + bufB;
					// Fill line
					final int rgb = packArgb(targetA >> 16, r >> 16, g1 >> 16, b >> 16); 
					fillVerticalStrip(g, rgb, x, y, h);
					// Prepare for next line.
					startR = r + diffR;
					startG = g1 + diffG;
					startB = b + diffB;
					targetA += diffA;
					targetR += diffR;
					targetG += diffG;
					targetB += diffB;
					++x;
				} // while
			}
			else // not useAlphaChannel
			{
				while (x < xMax) // last position is saved in buffer (and in start-position)
				{
					workG.setColor(packArgb(0, startR >> 16, startG >> 16, startB >> 16)); // (re)use buffer
					workG.drawLine(0, 0, 0, 0);
					workImg.getRGB(workBuffer, 0, 1, 0, 0, 1, 1);
					final int bufR = targetR - (((workBuffer[0] >> 16) & 0xFF) << 16);
					final int bufG = targetG - (((workBuffer[0] >> 8) & 0xFF) << 16);
					final int bufB = targetB - ((workBuffer[0] & 0xFF) << 16);

					final int r = startR + bufR;
					final int g1 = startG + bufG;
					final int b = startB + bufB;
					g.setColor(packArgb(0, r >> 16, g1 >> 16, b >> 16));
					g.drawLine(x, y, x, yMax); // set other pixels
					// Prepare for next line.
					startR = r + diffR;
					startG = g1 + diffG;
					startB = b + diffB;
					targetR += diffR;
					targetG += diffG;
					targetB += diffB;
					++x;
				} // while
			}
		}
		else // not using optimization (no re-use buffer)
		{
			final int alpha1 = color1 >>> 24;
			final int red1 = (color1 >> 16) & 0xFF;
			final int green1 = (color1 >> 8) & 0xFF; 
			final int blue1 = color1 & 0xFF;
			final int alpha2 = color2 >>> 24;

			final int red2 = (color2 >> 16) & 0xFF;
			final int green2 = (color2 >> 8) & 0xFF;
			final int blue2 = color2 & 0xFF;

			if (useAlphaChannel)
			{
				while (x < xMax)
				{
					fillVerticalStrip(g, packArgb(
							((alpha1 * (xMax - x)) + (alpha2 * (w - xMax + x))) / w, 
							((red1 * (xMax - x)) + (red2 * (w - xMax + x))) / w, 
							((green1 * (xMax - x)) + (green2 * (w - xMax + x))) / w, 
							((blue1 * (xMax - x)) + (blue2 * (w - xMax + x))) / w), 
							x, y, h);
					++x;
				}
			}
			else // not useAlphaChannel
			{
				// Calculate and fill gradient
				while (x < xMax)
				{
					g.setColor(((red1 * (xMax - x)) + (red2 * (w - xMax + x))) / w, 
							((green1 * (xMax - x)) + (green2 * (w - xMax + x))) / w, 
							((blue1 * (xMax - x)) + (blue2 * (w - xMax + x))) / w);
					g.drawLine(x, y, x, yMax);
					++x;
				}
			} // not useAlphaChannel
		} // not using optimization (no re-use buffer)
		return useAlphaChannel;
	} // drawHorizontalGradient()
	
	/**
	 * @param color ARGB color
	 * @return <code>true</code> if the alpha channel is fully opaque
	 */
	private static boolean isOpaque (final int color)
	{
		return (color & 0xFF000000) == 0xFF000000;
	}
	
	/**
	 * Get the ARGB color value.
	 * @return the ARGB color value computed from four 8-bit channels alpha (bits 31-24), red (bits 23-16), green (bits 15-8), and blue (bits 7-0)
	 */
	private static int packArgb (int alpha, int red, int green, int blue)
	{
		// Each channel is clamped to 0..255 so that an overshoot in the fixed-point maths cannot
		// spill into a neighbouring channel.
		if (alpha < 0) alpha = 0; else if (alpha > 255) alpha = 255;
		if (red < 0) red = 0; else if (red > 255) red = 255;
		if (green < 0) green = 0; else if (green > 255) green = 255;
		if (blue < 0) blue = 0; else if (blue > 255) blue = 255;
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Blend two colors.
	 * @param startColor start color
	 * @param endColor end color
	 * @param step current step
	 * @param numSteps total number of steps
	 * @return intermediate color.
	 */
	public static int blendColor (final int startColor, final int endColor, final int step, final int numSteps)
	{
		// No transition necessary.
		if (step == 0) return startColor;
		// The end points are returned unchanged, alpha included. Intermediate steps carry only
		// RGB, so their alpha byte is 0.
		if (step == numSteps) return endColor;
		// Calculate color of the current step.
		final int r = startColor & 0x00FF0000, g = startColor & 0x0000FF00, b = startColor & 0x000000FF;
		final int rd = (endColor & 0x00FF0000) - r, gd = (endColor & 0x0000FF00) - g, bd = (endColor & 0x000000FF) - b;
		// Red and green keep their shifted positions, and masking the scaled delta drops the
		// fraction below each channel. For example, black to white at step 1 of 2 gives 0x7F8000,
		// which is masked to 0x7F0000 for red.
		return (r + ((rd * step / numSteps) & 0x00FF0000)) | (g  + ((gd * step / numSteps) & 0x0000FF00)) | 
				b +  ((bd * step / numSteps)) ;
	}

	/**
	 * Create an image of the specified color drawn over a black and white checker pattern.
	 * If memory runs out, the image is filled with the plain color instead.
	 * @param color the color to use
	 * @param w the width of the image
	 * @param h the height of the image
	 * @return checkered image
	 */
	public static Image createCheckerImage (final int color, final int w, final int h)
	{
		final Image result = Image.createImage(w, h);
		final Graphics g = result.getGraphics();
		try {
			// A full w*h array is needed because drawRGB draws the colour's alpha over the pattern
			// in one call. If allocation fails, the plain fill below is used.
			final int[] rgbData = new int[w * h];
			for (int i = 0; i < rgbData.length; ++i) {
				rgbData[i] = color;
			}
			g.setColor(0xFF000000);
			g.fillRect(0, 0, w, h);
			g.setColor(-1);
			// The top-right and bottom-left quarters become white and the rest stays black, which
			// gives a 2x2 checker.
			g.fillRect((w + 1) >> 1, 0, w >> 1, h >> 1);
			g.fillRect(0, (h + 1) >> 1, w >> 1, h >> 1);
			g.drawRGB(rgbData, 0, w, 0, 0, w, h, true); //puts pressure on the memory!
		}
		catch (OutOfMemoryError e) {
			g.setColor(color);
			g.fillRect(0, 0, w, h);
		}
		return result;
	}

	/**
	 * Get icon for message-box type.
	 * @return icon for message-box type
	 */
	public static Image getAlertIcon (final AlertType alertType)
	{
		if (alertType == AlertType.INFO)
			return infoIcon;
		if (alertType == AlertType.CONFIRMATION)
			return questionIcon;
		if (alertType == AlertType.ALARM || alertType == AlertType.WARNING)
			return warningIcon;
		if (alertType == AlertType.ERROR)
			return errorIcon;
		// Any other alert type, and null, have no icon.
		return null;
	}

	/**
	 * Get icon image.
	 * @param iconId identifier for icon
	 * @return the icon, <code>null</code> if there is no icon
	 */
	public static Image getIcon (final int iconId)
	{
		// Ids outside 0 to 31 return null instead of throwing.
		if (iconId < 0 || iconId >= icons.length) return null;
		return icons[iconId];
	}
	
	/**
	 * Draw the icon at specified coordinates.
	 */
	public static void drawIcon (final Graphics g, final int iconId, final int x, final int y)
	{
		final Image icon = getIcon(iconId);
		if (icon != null) {
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Restore the images from the record store.
	 * @return <code>true</code> if and only if the images are successfully restored
	 */
	private static boolean restoreLayoutCache (final int width, final int height)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(ColorUtil.storageName(4), true);
			if (rs.getNumRecords() == 0) {
				// An empty store is kept open for reuse and reports a cache miss without deleting
				// anything.
				rs.closeRecordStore(); // Don't throw away record-store.
				return false;
			}
			final DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

			// The version must equal the one written in saveLayoutCache. Change both together
			// whenever the record layout changes.
			final int storeVersion = 12 + 1;
			if (
					diStream.readInt() != storeVersion  /* store version should match */
					||
					diStream.readInt() != width
					||
					diStream.readInt() != height
			)
			{
				diStream.close();
				rs.closeRecordStore();
				// A cache from another version or another screen size is deleted so that the next
				// build starts fresh.
				RecordStore.deleteRecordStore(ColorUtil.storageName(4));
				return false;
			}
			// These reads must follow exactly the order of the writes in saveLayoutCache.
			iconScaledWidth = diStream.readInt();
			lineHeight = diStream.readInt();
			iconWidth = diStream.readInt();
			iconHeight = diStream.readInt();
			uiTopHeight = diStream.readInt();
			uiBottomHeight = diStream.readInt();
			tileWidth = diStream.readInt();
			uiTopHSpace = diStream.readInt();
			uiTopVSpace = diStream.readInt();
			uiBottomHOffset = diStream.readInt();
			uiBottomVOffset = diStream.readInt();
			uiBottomVSpace = diStream.readInt(); 
			btnX = diStream.readInt(); 
			btnY = diStream.readInt(); 
			btnWidth = diStream.readInt(); 
			btnHeight = diStream.readInt(); 
			playAnimWidth = diStream.readInt(); 
			playAnimHeight = diStream.readInt();
			playAnimFrames = diStream.readInt();
			waitAnimWidth = diStream.readInt();
			waitAnimHeight = diStream.readInt();
			waitAnimFrames = diStream.readInt();
			backImage = Images.read(diStream);
			bottomBarImage = Images.read(diStream);
			playButtonImage = Images.read(diStream);
			waitAnimImage = Images.read(diStream);
			splashImage = Images.read(diStream);
			infoIcon = Images.read(diStream);
			questionIcon = Images.read(diStream);
			warningIcon = Images.read(diStream);
			errorIcon = Images.read(diStream);
			diStream.close();
			rs.closeRecordStore();
			return true;
		} catch (Throwable ignore) {
			// Any failure, including a truncated record, counts as a cache miss, and the UI is
			// rebuilt. The store is closed, so a later save or delete of it does not fail.
			ErrorLog.logError(106, ignore);
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Throwable closed) {
				}
			}
			return false;
		}
	}

	/**
	 * Restore the icons from the record store.
	 * @return <code>true</code> if and only if the icons are successfully restored
	 */
	private static boolean restoreIconCache ()
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(ColorUtil.storageName(8), true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore(); // Don't throw away record-store.
				return false;
			}
			final DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			// Exactly 32 images are read, in slot order, mirroring saveIconCache.
			for (int i = 0; i < 32; ++i) {
				icons[i] = Images.read(diStream);
			}
			diStream.close();
			rs.closeRecordStore();
			return true;
		} catch (Throwable ignore) {
			// A failure here closes the store and returns false, so the icons are loaded again
			// from icons.ini.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Throwable closed) {
				}
			}
			return false;
		}
	}

	/**
	 * Write the images to the record store.
	 */
	private static void saveLayoutCache (final int width, final int height, final ProgressListener progress)
	{
		try {
			final ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			final DataOutputStream doStream = new DataOutputStream(baStream);
			final int storeVersion = 12 + 1;
			doStream.writeInt(storeVersion);
			doStream.writeInt(width);
			doStream.writeInt(height);
			doStream.writeInt(iconScaledWidth);
			doStream.writeInt(lineHeight);
			doStream.writeInt(iconWidth);
			doStream.writeInt(iconHeight);
			doStream.writeInt(uiTopHeight); 
			doStream.writeInt(uiBottomHeight);
			doStream.writeInt(tileWidth); 
			doStream.writeInt(uiTopHSpace); 
			doStream.writeInt(uiTopVSpace); 
			doStream.writeInt(uiBottomHOffset); 
			doStream.writeInt(uiBottomVOffset); 
			doStream.writeInt(uiBottomVSpace); 
			doStream.writeInt(btnX); 
			doStream.writeInt(btnY); 
			doStream.writeInt(btnWidth); 
			doStream.writeInt(btnHeight); 
			doStream.writeInt(playAnimWidth); 
			doStream.writeInt(playAnimHeight);
			doStream.writeInt(playAnimFrames);
			doStream.writeInt(waitAnimWidth);
			doStream.writeInt(waitAnimHeight);
			doStream.writeInt(waitAnimFrames);
			// The current progress message is extended with a counter for the nine images written
			// below.
			final String message = progress.getStatusText() + "\n\nWriting image ";
			final String messagePart2 = " / 9...";
			progress.setStatusText(message + Integer.toString(1) + messagePart2);
			Images.write(doStream, backImage, true, progress);
			progress.setStatusText(message + Integer.toString(2) + messagePart2);
			Images.write(doStream, bottomBarImage, true, progress);
			progress.setStatusText(message + Integer.toString(3) + messagePart2);
			Images.write(doStream, playButtonImage, true, progress);
			progress.setStatusText(message + Integer.toString(4) + messagePart2);
			Images.write(doStream, waitAnimImage, true, progress);
			progress.setStatusText(message + Integer.toString(5) + messagePart2);
			Images.write(doStream, splashImage, true, progress);
			progress.setStatusText(message + Integer.toString(6) + messagePart2);
			Images.write(doStream, infoIcon, true, progress);
			progress.setStatusText(message + Integer.toString(7) + messagePart2);
			Images.write(doStream, questionIcon, true, progress);
			progress.setStatusText(message + Integer.toString(8) + messagePart2);
			Images.write(doStream, warningIcon, true, progress);
			progress.setStatusText(message + Integer.toString(9) + messagePart2);
			Images.write(doStream, errorIcon, true, progress);

			byte[] byteArray = baStream.toByteArray();
			doStream.close();
			RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(4), true);
			// The cache always lives in record 1. The first save adds it, and later saves
			// overwrite it.
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(byteArray, 0, byteArray.length);
				}
				else rs.setRecord(1, byteArray, 0, byteArray.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Throwable ignore) {
			ErrorLog.logError(107, ignore);
		}
	}

	/**
	 * Write the icons to the record store.
	 */
	private static void saveIconCache (final ProgressListener progress)
	{
		try {
			final ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			final DataOutputStream doStream = new DataOutputStream(baStream);
			// Every slot is written, empty ones included, so that the record always holds 32
			// entries for restoreIconCache.
			for (int i = 0; i < 32; ++i) {
				Images.write(doStream, icons[i], true, null);
				if (progress != null) {
					progress.addProgress(1);
				}
			}
			byte[] byteArray = baStream.toByteArray();
			doStream.close();
			RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(8), true);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(byteArray, 0, byteArray.length);
				}
				else rs.setRecord(1, byteArray, 0, byteArray.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Throwable ignore) {
		}
	}
}
