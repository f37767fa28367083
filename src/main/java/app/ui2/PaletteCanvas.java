/*
 * Shows the palette as a grid on a full-screen canvas, moves a cursor with the arrow keys and
 * shows the selected color as hex in a bar below the grid. loadPalette must run before a canvas is
 * built or painted, because it sets the shared columns, rows and palette that every other method
 * indexes. The constructor derives all sizes and offsets once from the screen size, and soft key
 * commands go to a SoftKeyBar that paint draws and the key handlers consult first.
 */
package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.archive.KeyValue;
import app.colors.ColorMatcher;
import app.ui.CursorNavigator;
import app.ui.IniReader;
import app.ui.Localizer;

/**
 * Color palette.
 */
public final class PaletteCanvas extends CursorNavigator {
	
	/**
	 * Unicode colors.
	 */
	private static int[] unicodeColors;
	
	static {
		
		// loadUnicodePalette fills this by index; a key outside 0 to 255 throws and is skipped.
		unicodeColors = new int[256];
	}
	
	/**
	 * Number of columns.
	 */
	private static int columns = 8;

	/**
	 * Number of rows.
	 */
	private static int rows = 6;
	
	/**
	 * Active palette; must contain columns times rows elements.
	 */
	private static int[] palette;
	
	/**
	 * Index of currently selected color.
	 */
	private int selected;
	
	/**
	 * Font.
	 */
	private Font font, hexFont;
	
	/**
	 * Font height.
	 */
	private int fontHeight, hexFontHeight;
	
	/**
	 * Canvas width.
	 */
	private int width;
	
	/**
	 * Canvas height.
	 */
	private int height;
	
	/**
	 * Padding in pixels around label.
	 */
	private int labelPadX, labelPadY;
	
	/**
	 * Label width.
	 */
	private int labelWidth;

	/**
	 * Rectangle dimensions.
	 */
	private int headerHeight, cellWidth, cellHeight;

	/**
	 * Columns' offsets.
	 */
	private int[] columnX;
	
	/**
	 * Rows' offsets.
	 */
	private int[] rowY;
	
	/**
	 * Hexadecimal text.
	 */
	private String hexText;
	
	/**
	 * Hexadecimal text offset.
	 */
	private int hexX, hexY, hexBarHeight;
	
	/**
	 * Customized software key bar.
	 */
	private SoftKeyBar softKeys;
	
	/**
	 * Creates a palette.
	 */
	public PaletteCanvas() {
		
		setFullScreenEnabled(true);
		
		width = getScreenWidth();
		height = getScreenHeight();
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		hexFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, (Settings.largerOtherFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
		fontHeight = font.getHeight();
		hexFontHeight = hexFont.getHeight();
		
		// The header line runs under the label text plus one font height; labelPadY centres the
		// label in a header one and a half font heights tall.
		labelWidth = font.stringWidth(Localizer.getString(this, 301)) + fontHeight;
		headerHeight = fontHeight * 3 / 2;
		
		labelPadX = fontHeight / 2;
		labelPadY = (headerHeight - fontHeight) / 2;
		
		softKeys = new SoftKeyBar(getCanvas(), null, width, height, 
				(Settings.largerOtherFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL), true, true, false, false, false);
		
		hexBarHeight = hexFontHeight * 3 / 2;
		
		// Compute dimensions of color table
		cellWidth = (width - hexFontHeight) / columns + 1; 
		// Rows share the height left after the header, soft key bar, two font heights and hex bar;
		// the +1 on both sizes lets neighbouring cells share one outline pixel.
		cellHeight = (height - headerHeight - softKeys.getBarHeight() - (fontHeight << 1) - hexBarHeight) / rows + 1;
		
		// Do not allow rectangle height to exceed rectangle width
		if (cellHeight > cellWidth) {
			
			// Square colors
			cellHeight = cellWidth;
		}
		
		if (hexBarHeight < cellHeight) {
			
			hexBarHeight = cellHeight;
		}
		
		columnX = new int[columns];
		// Cells step by cellWidth - 1 and the grid is centred: for a 240-pixel width, hex font
		// height 16 and 8 columns, cellWidth is (240 - 16) / 8 + 1 = 29 and columnX[0] is (240 -
		// 28 * 8) / 2 = 8.
		columnX[0] = (width - (cellWidth - 1) * columns) / 2;
		
		for (int i = 1; i < columnX.length; i++) {
			
			columnX[i] = columnX[i - 1] + cellWidth - 1;
		}
		
		// One more offset than rows: rowY[rows] is the top of the hex bar under the last row.
		rowY = new int[rows + 1];
		rowY[0] = headerHeight + (height - headerHeight - softKeys.getBarHeight() - hexBarHeight - (cellHeight - 1) * rows) / 2;
		
		for (int i = 1; i < rowY.length; i++) {
			
			rowY[i] = rowY[i - 1] + cellHeight - 1;
		}
		
		hexText = "";
		hexX = columnX[0] + hexFontHeight / 2;
		hexY = rowY[rows] + (hexBarHeight - hexFontHeight) / 2;
		
		// Add commands
		addSoftKey(new Command(Localizer.getString(this, 40), Command.OK, 1));
		addSoftKey(new Command(Localizer.getString(this, 180), Command.ITEM, 2));
		addSoftKey(new Command(Localizer.getString(this, 41), Command.CANCEL, 3));
	}
	
	/**
	 * Selects the palette color nearest to the specified color.
	 * 
	 * @param color
	 * @return <code>true</code> if the specified color is a palette color or <code>false</code> if it is an intermediate
	 *         color.
	 */
	public final boolean selectColor(int color) {

		// True only for an exact match; a color between entries still moves the cursor to the
		// nearest one.
		selected = ColorMatcher.nearestIndex(color, palette);
		
		return (palette[selected] == color);
	}
	
	/**
	 * Obtains the currently selected color.
	 * 
	 * @return The color.
	 */
	public final int getSelectedColor() {
		
		return palette[selected];
	}
	
	public final void paint(Graphics g) {
		
		// Gradient background
		SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[7], ThemeLoader.colors[8], 0, 0, width, height, Settings.smoothGradients, Settings.translucentGradients);

		// Label
		g.setColor(ThemeLoader.colors[0]);
		g.setFont(font);
		g.drawString(Localizer.getString(this, 301), labelPadX, labelPadY, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(ThemeLoader.colors[3]);
		g.drawLine(0, headerHeight, labelWidth, headerHeight);
		
		// Table
		for (int i = 0; i < columns; i++) {

			for (int j = 0; j < rows; j++) {
				
				// Stored column by column: with 6 rows, column 2, row 3 is 3 + 2 * 6 = 15, the
				// same layout keyPressed uses.
				int colorIndex = j + i * rows;
 
				// Fill
				g.setColor(palette[colorIndex]);
				g.fillRect(columnX[i], rowY[j], cellWidth, cellHeight);
				
				// Outline
				g.setColor(ThemeLoader.colors[3]);
				g.drawRect(columnX[i], rowY[j], cellWidth - 1, cellHeight - 1);
				
				// Cursor
				if (colorIndex == selected){

					// XOR with 0xC0C0C0 flips the two high bits of each color byte, so the cursor
					// differs by at least 64 in every channel from its cell.
					g.setColor(palette[colorIndex] ^ 0xC0C0C0);
					
					g.drawRect(columnX[i] + 2, rowY[j] + 2, cellWidth - 5, cellHeight - 5);
				}
			}
		}
		
		// Hexadecimal text
		hexText = Integer.toHexString(getSelectedColor()).toUpperCase();
		
		g.setColor(palette[selected]);
		// The fill spans the grid's full width; drawRect below covers one pixel beyond its width,
		// so its width is one less.
		g.fillRect(columnX[0], rowY[rows], (cellWidth - 1) * columns + 1, hexBarHeight);
		
		g.setColor(palette[selected] ^ 0xC0C0C0);
		g.setFont(hexFont);
		
		g.drawString(hexText, hexX, hexY, Graphics.TOP | Graphics.LEFT);

		g.setColor(ThemeLoader.colors[3]);
		g.drawRect(columnX[0], rowY[rows], (cellWidth - 1) * columns, hexBarHeight - 1);
		
		// Buttons
		softKeys.paint(g);
	}
	
	public final void keyPressed(int keyCode) {
		
		// A key the soft keys consume only repaints and never moves the cursor.
		if (softKeys.handleKeyPress(keyCode)) {
			
			repaint();
			
			return;
		}
		
		int translatedKey = mapKeyToAction(keyCode), x, y;
		
		// Each arrow wraps at the grid edge, so left from column 0 goes to the last column; other
		// keys leave the selection unchanged.
		x = selected / rows;
		y = selected % rows;
		
		if (translatedKey == keyUp) {
			
			if (--y < 0) {
				
				y = rows - 1;
			}
		}
		else if (translatedKey == keyDown) {
			
			if (++y >= rows) {
				
				y = 0;
			}
		}
		else if (translatedKey == keyLeft) {
			
			if (--x < 0) {
				
				x = columns - 1;
			}
		}
		else if (translatedKey == keyRight) {
			
			if (++x >= columns) {
				
				x = 0;
			}
		}
		
		selected = y + x * rows;
		
		repaint();
	}
	
	public final void keyReleased(int keyCode) {

		if (softKeys.handleKeyRelease(keyCode)) {
			
			repaint();
			
			return;
		}
	}

	/**
	 * Adds a soft key command.
	 * 
	 * @param command
	 */
	private void addSoftKey(Command command) {

		softKeys.addCommand(command);
	}
	
	/**
	 * Sets the command listener.
	 * 
	 * @param listener
	 */
	public final void setCommandListener(CommandListener listener) {

		softKeys.setCommandListener(listener);
	}
	
	/**
	 * Loads palette colors.
	 */
	public static void loadPalette() {
		
		IniReader cfg = IniReader.open("/config/palette.ini");
		KeyValue keyValue;
		// State 1 waits for COLS, state 2 for ROWS, which allocates the palette, and state 0 then
		// stores each key as a decimal index with a hex color; other keys before ROWS are ignored.
		int state = 1;
		
		while ((keyValue = KeyValue.parse(cfg)) != null) {
			
			try {
				if (state == 0) {
					// Parsing as long then casting lets eight-digit values above 7FFFFFFF load; an
					// unparsable or out-of-range entry is skipped and reading continues.
					palette[Integer.parseInt(keyValue.key)] = (int)Long.parseLong(keyValue.value, 16);
				}
				else if (state == 1) {
					
					if (keyValue.key.equalsIgnoreCase("COLS")) {
					
						columns = Integer.parseInt(keyValue.value);
						state = 2;
					}
				}
				else if (state == 2) {
					
					if (keyValue.key.equalsIgnoreCase("ROWS")) {
						
						rows = Integer.parseInt(keyValue.value);
						
						palette = new int[columns * rows];
						
						state = 0;
					}
				}
			}
			catch (Exception omit) {
			}
		}
		
		cfg.close();
	}
	
	/**
	 * Loads Unicode colors.
	 */
	public static void loadUnicodePalette() {
		
		IniReader cfg = IniReader.open("/config/unipalette.ini");
		KeyValue keyValue;
		
		while ((keyValue = KeyValue.parse(cfg)) != null) {
			
			try {
				
				unicodeColors[Integer.parseInt(keyValue.key)] = (int)Long.parseLong(keyValue.value, 16);
			}
			catch (Exception omit) {
			}
		}
		
		cfg.close();
	}
}
