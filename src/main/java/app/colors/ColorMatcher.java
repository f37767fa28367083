package app.colors;

/**
 * Finds the palette colors that most closely match other colors.
 */
public final class ColorMatcher {

	/**
	 * Squares of channel differences 0..255, so distance needs no multiplication.
	 */
	private static int[] squares = new int[256];

	static {
		for (int i = 0; i < 256; i++)
			squares[i] = i * i;
	}

	/**
	 * Finds the squared distance between two RGB colors.
	 */
	private static int colorDistance(
		int color1,
		int color2
	) {
		// The sum of squared red, green and blue differences; the top byte is ignored. Black
		// against white gives 3 * 65025 = 195075.
		return squares[Math.abs(
				((color1 >> 16) & 0xff) - ((color2 >> 16) & 0xff)
			)] + squares[Math.abs(
				((color1 >> 8) & 0xff) - ((color2 >> 8) & 0xff)
			)] + squares[
				Math.abs((color1 & 0xff) - (color2 & 0xff))
			];
	}

	/**
	 * @param color the color to match.
	 * @param palette the colors to search.
	 * @return the index of the nearest palette color, or -1 if the palette
	 * is empty.
	 */
	public static int nearestIndex(
		int color,
		int[] palette
	) {
		// Starts one above the largest possible distance, so the first palette entry always
		// becomes the best.
		int minDistance = colorDistance(0, 0xffffffff) + 1,
			paletteIndex = -1,
			distance;
		for (int i = 0; i < palette.length; i++) {
			// An exact match returns at once. Ties keep the earliest index.
			if ((distance = colorDistance(palette[i], color)) == 0)
				return i;
			else if (distance < minDistance) {
				paletteIndex = i;
				minDistance = distance;
			}
		}
		return paletteIndex;
	}

}
