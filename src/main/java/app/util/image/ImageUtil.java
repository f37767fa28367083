/*
 * Scales images held as int arrays of packed ARGB pixels, stored row by row so that pixel (x, y)
 * sits at x + y * width. downscale averages a box of source pixels for each output pixel.
 * scaleSmooth splits the image into per-channel float grids, passes each grid through Interpolator
 * and repacks the clamped results, and if that runs out of memory it redoes the work with
 * fixed-point bilinear sampling. When alpha is false, output pixels get a zero alpha byte, and
 * both scalers return quietly on an out-of-range index, leaving dst partly written.
 */
package app.util.image;

import app.archive.Interpolator;

public 
final 
class ImageUtil
{
	/**
	 * Sine of each whole degree from 0 to 359, indexed by degree and filled once by the static
	 * block when the class loads.
	 */
	private static float[] sinTable;

	static
	{
		sinTable = new float[360];
		for(int i = 0; i < 360; i++)
		{
			sinTable[i] = (float) Math.sin(Math.toRadians(i));
		}
	}
	
	/**
	* Get greatest common divisor.
	*/
	public static int gcd(int x, int y) 
	{
		// Binary GCD: shared factors of two are pulled out by recursion and doubled back, a lone
		// even operand is halved, and two odd operands are replaced by their difference. Trace
		// gcd(12, 18): both even gives gcd(6, 9) << 1; 6 halves to 3; (3, 9) becomes (9, 6), then
		// (9, 3), then (3, 6), then (3, 3); x equals y, so 3 is returned and doubled to 6.
		while (x != 0 && x != y) 
		{
			// A y of zero ends the loop with x, since every number divides zero.
			if (y == 0) { return x; } 
			else 
			{
				// A 1 on either side leaves no common factor above 1.
				if (x == 1 || y == 1) 
				{
					return 1;
				} 
				else if ((x & 1) == 0) 
				{
					//x is even
					if ((y & 1) == 0) 
					{ //both even
						return gcd(x >>> 1, y >>> 1) << 1;
					} 
					else 
					{ //x is even, y is odd
						x >>>= 1;
					}
				} else {
				//x is odd
					if ((y & 1) == 0) 
					{ //x is odd, y is even
						y >>>= 1;
					} 
					else 
					{
						// both x and y are odd so step once
						int temp = y;
						// The difference of two odd values is even, so the next pass halves it;
						// the GCD is unchanged because gcd(x, y) equals gcd(y, |x - y|).
						y = Math.abs(x - y);
						x = temp;
					}
				}
			}
		}
		return y;
	}

	/**
	* Scale an image to smaller.
	*/
	public static void downscale(final int sourcePixels[], final int dst[], final int origWidth,
	        final int origHeight, final int finWidth, final int finHeight, final boolean alpha) 
    {
		// Source pixels per output pixel in 16.16 fixed point. For origWidth 100 and finWidth 30
		// this is (100 << 16) / 30 = 218453, about 3.33, so each box is 3 pixels wide.
		final int squareXEven = (origWidth << 16) / finWidth;
		final int squareYEven = (origHeight << 16) / finHeight;

		int squareX = squareXEven >>> 16;
		int squareY = squareYEven >>> 16;
		// When enlarging, the whole-pixel step is 0; forcing it to 1 makes each output pixel copy
		// one source pixel and keeps area from being zero.
		squareX = (squareX == 0)? 1: squareX;
		squareY = (squareY == 0)? 1: squareY;

		int area = squareX * squareY;

		try 
		{
			if(alpha) 
			{
				for (int x = 0; x < finWidth; x++) 
				{
					for (int y = 0; y < finHeight; y++) 
					{
						// Multiplication binds tighter than >>>, so this is (x * step) >>> 16, the
						// box's left edge; in the 100-to-30 example x = 29 gives 6335137 >>> 16 =
						// 96, covering source columns 96 to 98.
						int origX = x * squareXEven >>> 16;
						int origY = y * squareYEven >>> 16;

						// P = sum of sum of pixels in square / area
						int blue = 0;
						int green = 0;
						int red = 0;
						int alpha1 = 0;

						for (int m = 0; m < squareX; m++) 
						{
							for (int n = 0; n < squareY; n++) 
							{
								int pos = origX + m + ((origY + n) * origWidth);
								// >>> keeps the alpha byte unsigned in 0..255; the colour channels
								// shift with >> and then mask, which gives the same range.
								alpha1 += (sourcePixels[pos] >>> 24);
								red += (sourcePixels[pos] >> 16) & 0xFF;
								green += (sourcePixels[pos] >> 8) & 0xFF;
								blue += sourcePixels[pos] & 0xFF;
							}
						}
						// Integer division truncates each average, which stays within 0..255, so
						// the shifts below cannot spill into another channel.
						final int newA = alpha1 / area;
						final int newR = red / area;
						final int newG = green / area;
						final int newB = blue / area;
						dst[x + y * finWidth] = (newA << 24) | (newR << 16) | (newG << 8) | newB;
					}
				}
				return;
			}

			// Same box average without alpha, so the top byte of each output pixel stays 0.
			for (int x = 0; x < finWidth; x++) 
			{
				for (int y = 0; y < finHeight; y++) 
				{
					int origX = x * squareXEven >>> 16;
					int origY = y * squareYEven >>> 16;

					// P = sum of sum of pixels in square / area
					int b = 0;
					int g = 0;
					int r = 0;

					for (int m = 0; m < squareX; m++) 
					{
						for (int n = 0; n < squareY; n++) 
						{
							int pos = origX + m + ((origY + n) * origWidth);
							r += (sourcePixels[pos] >> 16) & 0xFF;
							g += (sourcePixels[pos] >> 8) & 0xFF;
							b += sourcePixels[pos] & 0xFF;
						}
					}

					int newR = r / area;
					int newG = g / area;
					int newB = b / area;
					dst[x + y * finWidth] = (newR << 16) | (newG << 8) | newB;
				}
			}
			return;
		} 
		catch (ArrayIndexOutOfBoundsException outOfBounds) 
		{
			// An index past either array ends the whole scale here, leaving dst with only the
			// pixels written before the failure.
			return;
		}
	}

		

	
	/**
	* Scale an image smoothly, falling back to bilinear interpolation when memory runs out.
	*/
	public static void scaleSmooth(final int sourcePixels[], final int dst[], final int origWidth,
	    final int origHeight, final int finWidth, final int finHeight, final boolean alpha) 
	{
		try 
		{
			// Each channel gets its own float grid indexed [row][column], with alpha allocated
			// only when asked for; these allocations and the ones made through Interpolator are
			// what the OutOfMemoryError handler below covers.
			final float alphas[][];
			if(alpha) 
			{
				alphas = new float[origHeight][origWidth];
			} 
			else 
			{
				alphas = null;
			}
			final float redCs[][] = new float[origHeight][origWidth];
			final float greenCs[][] = new float[origHeight][origWidth];
			final float blueCs[][] = new float[origHeight][origWidth];


			if(alpha) 
			{
				for(int p = 0; p < origHeight; p++) 
				{
					for(int q = 0; q < origWidth; q++) 
					{
						final int woffset = q + (p * origWidth);
						alphas[p][q] = (sourcePixels[woffset] >>> 24);
						redCs[p][q] = (sourcePixels[woffset] >> 16) & 0xFF;
						greenCs[p][q] = (sourcePixels[woffset] >> 8) & 0xFF;
						blueCs[p][q] = sourcePixels[woffset] & 0xFF;
					}
				}
			} 
			else 
			{
				for(int p = 0; p < origHeight; p++) 
				{
					for(int q = 0; q < origWidth; q++) 
					{
						final int woffset = q + (p * origWidth);
						redCs[p][q] = (sourcePixels[woffset] >> 16) & 0xFF;
						greenCs[p][q] = (sourcePixels[woffset] >> 8) & 0xFF;
						blueCs[p][q] = sourcePixels[woffset] & 0xFF;
					}
				}
			}

			final float newAlphas[][];
			if(alpha) 
			{
				// Interpolator is passed height before width for both sizes, and its result is
				// read as [row][column] at the final size.
				newAlphas = Interpolator.interpolate(alphas, origHeight, origWidth, finHeight, finWidth);
			} 
			else 
			{
				newAlphas = null;
			}
			final float newRedCs[][] = Interpolator.interpolate(redCs, origHeight, origWidth,
					finHeight, finWidth);
			final float newGreenCs[][] = Interpolator.interpolate(greenCs, origHeight, origWidth,
					finHeight, finWidth);
			final float newBlueCs[][] = Interpolator.interpolate(blueCs, origHeight, origWidth,
					finHeight, finWidth);

			
			if(alpha) 
			{
				for(int p = 0; p < finHeight; p++) 
				{
                    for(int q = 0; q < finWidth; q++) 
					{
						int a = (int) newAlphas[p][q];
						int r = (int) newRedCs[p][q];
						int g = (int) newGreenCs[p][q];
						int b = (int) newBlueCs[p][q];
						// Clamping each channel to 0..255 before packing keeps a value outside the
						// byte range from overflowing into the neighbouring channel's bits.
						if(a < 0) 
						{
							a = 0;
						} 
						else if(a > 255) 
						{
							a = 255;
						}
						if(r < 0) 
						{
							r = 0;
						} 
						else if(r > 255) 
						{
							r = 255;
						}
						if(g < 0) 
						{
							g = 0;
						} 
						else if(g > 255) 
						{
							g = 255;
						}
						if(b < 0) 
						{
							b = 0;
						} 
						else if(b > 255) 
						{
							b = 255;
						}

						dst[(p * finWidth) + q] = (a << 24) | (r << 16) | (g << 8) | b;
					}
				}
				return;
			}
			// Without alpha, only red, green and blue are packed and the alpha byte stays 0.
			for(int p = 0; p < finHeight; p++) 
			{
				for(int q = 0; q < finWidth; q++) 
				{
					int r = (int) newRedCs[p][q];
					int g = (int) newGreenCs[p][q];
					int b = (int) newBlueCs[p][q];
					if(r < 0) 
					{
						r = 0;
					} 
					else if(r > 255) 
					{
						r = 255;
					}
					if(g < 0) 
					{
						g = 0;
					} 
					else if(g > 255) 
					{
						g = 255;
					}
					if(b < 0) 
					{
						b = 0;
					} 
					else if(b > 255) 
					{
						b = 255;
					}
					
					dst[(p * finWidth) + q] = (r << 16) | (g << 8) | b;
				}
			}
			return;         
        } 
        catch (OutOfMemoryError e) 
        {
			// Fallback bilinear scaling in 16.16 fixed point that reads sourcePixels directly and
			// needs no extra arrays.
			try 
			{
				if (alpha) 
				{
					for (int x = 0; x < finWidth; x++) 
					{
						for (int y = 0; y < finHeight; y++) 
						{
							// (x << 16) / finWidth is x's position as a fraction of the output
							// width, and multiplying by origWidth maps it into the source. For
							// origWidth 10, finWidth 4 and x = 3: 49152 * 10 = 491520, so xInt is
							// 7 and xFloat is 32768, halfway between columns 7 and 8.
							int xFix = ((x << 16) / finWidth) * origWidth;
							int yFix = ((y << 16) / finHeight) * origHeight;
							int xInt = xFix >>> 16;
							int yInt = yFix >>> 16;
							int xFloat = xFix & 0xFFFF;
							int yFloat = yFix & 0xFFFF;

							int pos1 = xInt + (yInt * origWidth);
							int pos2 = pos1;
							int pos3 = pos1;
							int pos4 = pos1;
							// On the last column or row the right or lower neighbour is the pixel
							// itself, so sampling never steps past the edge of the source.
							if (xInt < (origWidth - 1)) 
							{
								pos2++;
								pos4++;
							}
							if (yInt < (origHeight - 1)) 
							{
								pos3 += origWidth;
								pos4 += origWidth;
							}
							
							
							int topLeft = (sourcePixels[pos1] >>> 24);
							int topRight = (sourcePixels[pos2] >>> 24);
							int bottomLeft = (sourcePixels[pos3] >>> 24);
							int bottomRight = (sourcePixels[pos4] >>> 24);

							// Blends the top row horizontally with weights 65535 - xFloat and
							// xFloat, brings it back to 0..255, weights it by the vertical
							// fraction and adds the blended bottom row; each product stays below
							// 255 * 65536, well within int range.
							int newA = (topLeft * (65535 - xFloat)) + (topRight * xFloat);
							newA >>>= 16;
							newA *= (65535 - yFloat);
							newA += (((bottomLeft * (65535 - xFloat)) + (bottomRight * xFloat)) >>> 16)
							        * yFloat;
							newA >>>= 16;

							topLeft = (sourcePixels[pos1] >> 16) & 0xFF;
							topRight = (sourcePixels[pos2] >> 16) & 0xFF;
							bottomLeft = (sourcePixels[pos3] >> 16) & 0xFF;
							bottomRight = (sourcePixels[pos4] >> 16) & 0xFF;
							int newR = (topLeft * (65535 - xFloat)) + (topRight * xFloat);
							newR >>>= 16;
							newR *= (65535 - yFloat);
							newR += (((bottomLeft * (65535 - xFloat)) + (bottomRight * xFloat)) >>> 16)
							        * yFloat;
							newR >>>= 16;

							topLeft = (sourcePixels[pos1] >> 8) & 0xFF;
							topRight = (sourcePixels[pos2] >> 8) & 0xFF;
							bottomLeft = (sourcePixels[pos3] >> 8) & 0xFF;
							bottomRight = (sourcePixels[pos4] >> 8) & 0xFF;
							int newG = (topLeft * (65535 - xFloat)) + (topRight * xFloat);
							newG >>>= 16;
							newG *= (65535 - yFloat);
							newG += (((bottomLeft * (65535 - xFloat)) + (bottomRight * xFloat)) >>> 16)
							        * yFloat;
							newG >>>= 16;

							topLeft = sourcePixels[pos1] & 0xFF;
							topRight = sourcePixels[pos2] & 0xFF;
							bottomLeft = sourcePixels[pos3] & 0xFF;
							bottomRight = sourcePixels[pos4] & 0xFF;
							int newB = (topLeft * (65535 - xFloat)) + (topRight * xFloat);
							newB >>>= 16;
							newB *= (65535 - yFloat);
							newB += (((bottomLeft * (65535 - xFloat)) + (bottomRight * xFloat)) >>> 16)
							        * yFloat;
							newB >>>= 16;

							dst[x + (y * finWidth)] = (newA << 24) | (newR << 16)
							        | (newG << 8) | newB;
						}
					}
				} 
				else 
				{
					// Same sampling without alpha, so only red, green and blue are blended and
					// packed.
					for (int x = 0; x < finWidth; x++) 
					{
						for (int y = 0; y < finHeight; y++) 
						{
							int xFix = ((x << 16) / finWidth) * origWidth;
							int yFix = ((y << 16) / finHeight) * origHeight;
							int xInt = xFix >>> 16;
							int yInt = yFix >>> 16;
							int xFloat = xFix & 0xFFFF;
							int yFloat = yFix & 0xFFFF;

							int pos1 = xInt + (yInt * origWidth);
							int pos2 = pos1;
							int pos3 = pos1;
							int pos4 = pos1;
							if (xInt < (origWidth - 1)) 
							{
								pos2++;
								pos4++;
							}
							if (yInt < (origHeight - 1)) 
							{
								pos3 += origWidth;
								pos4 += origWidth;
							}

							int topLeft = (sourcePixels[pos1] >> 16) & 0xFF;
							int topRight = (sourcePixels[pos2] >> 16) & 0xFF;
							int bottomLeft = (sourcePixels[pos3] >> 16) & 0xFF;
							int bottomRight = (sourcePixels[pos4] >> 16) & 0xFF;
							int newR = (topLeft * (65535 - xFloat)) + (topRight * xFloat);
							newR >>>= 16;
							newR *= (65535 - yFloat);
							newR += (((bottomLeft * (65535 - xFloat)) + (bottomRight * xFloat)) >>> 16)
							        * yFloat;
							newR >>>= 16;

							topLeft = (sourcePixels[pos1] >> 8) & 0xFF;
							topRight = (sourcePixels[pos2] >> 8) & 0xFF;
							bottomLeft = (sourcePixels[pos3] >> 8) & 0xFF;
							bottomRight = (sourcePixels[pos4] >> 8) & 0xFF;
							int newG = (topLeft * (65535 - xFloat)) + (topRight * xFloat);
							newG >>>= 16;
							newG *= (65535 - yFloat);
							newG += (((bottomLeft * (65535 - xFloat)) + (bottomRight * xFloat)) >>> 16)
							        * yFloat;
							newG >>>= 16;

							topLeft = sourcePixels[pos1] & 0xFF;
							topRight = sourcePixels[pos2] & 0xFF;
							bottomLeft = sourcePixels[pos3] & 0xFF;
							bottomRight = sourcePixels[pos4] & 0xFF;
							int newB = (topLeft * (65535 - xFloat)) + (topRight * xFloat);
							newB >>>= 16;
							newB *= (65535 - yFloat);
							newB += (((bottomLeft * (65535 - xFloat)) + (bottomRight * xFloat)) >>> 16)
							        * yFloat;
							newB >>>= 16;

							dst[x + (y * finWidth)] = (newR << 16) | (newG << 8) | newB;
						}
					}
				}
			} 
			catch (ArrayIndexOutOfBoundsException e2) 
			{
				// An out-of-range index during the fallback ends scaling with dst partly written.
				return;
			}
		}
		catch (ArrayIndexOutOfBoundsException outOfBounds) 
		{
			// Index errors in the main path likewise return with dst partly written; an
			// OutOfMemoryError raised inside the fallback is not caught here.
			return;
		}
	}
		
	
}
