/**
 * Pixel helpers for the quarter-turn drawing of GameCanvas: the width of the portrait screen that
 * the logical 320x240 space is turned onto, and the turning and flipping of ARGB pixel blocks.
 */
final class ImageTools
{
	/**
	 * Width of the physical (portrait) screen, 240. The helpers put logical y at screen x =
	 * portraitWidth - y - h.
	 */
	static final int portraitWidth = 240;

	/**
	 * Returns a new block, width x height, of the pixels of rgb turned and flipped by transform.
	 * Bit 1 flips the source left to right and bit 2 top to bottom; bit 4 then turns it a quarter
	 * turn clockwise, like the screen. With bit 4 the source is height wide and width high (rows of
	 * height pixels), otherwise it is width x height. Example: a source 3 wide and 2 high
	 * [a b c / d e f] with transform 4 gives width 2, height 3: [d a / e b / f c].
	 */
	static int[] transformPixels(int[] rgb, int width, int height, int transform)
	{
		int[] out = new int[width * height];

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int srcX;
				int srcY;
				int srcWidth;
				int srcHeight;

				if ((transform & 4) != 0)
				{
					// A clockwise quarter turn takes output (x, y) from source column y, row
					// (width - 1 - x).
					srcWidth = height;
					srcHeight = width;
					srcX = y;
					srcY = width - 1 - x;
				}
				else
				{
					srcWidth = width;
					srcHeight = height;
					srcX = x;
					srcY = y;
				}

				if ((transform & 1) != 0)
				{
					srcX = srcWidth - 1 - srcX;
				}

				if ((transform & 2) != 0)
				{
					srcY = srcHeight - 1 - srcY;
				}

				out[y * width + x] = rgb[srcY * srcWidth + srcX];
			}
		}

		return out;
	}
}
