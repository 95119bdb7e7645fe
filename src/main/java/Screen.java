/**
 * Layout values of the logical 320x240 screen that the canvas reads: its size and centre, the
 * ring of action buttons, the limits of the off-screen arrows, and the loader's per-sprite type.
 */
final class Screen
{
	static final int width = 320;
	static final int height = 240;

	/** The camera is placed this far up and left of a point to centre it. */
	static final int centerX = width / 2;
	static final int centerY = height / 2;

	/** Bottom edge; the tutorial bubbles sit 20 above it, or start 20 below it to slide in. */
	static final int bottom = height;

	/**
	 * Offsets of the action buttons (radius 20) around a unit, in half pixels: the callers double
	 * them. Eight places an eighth of a turn apart, clockwise from the upper left; row 1, straight
	 * above, is where a lone button goes. Neighbours are 43 pixels apart, so the circles do not
	 * overlap.
	 */
	static final int[][] buttonOffsets =
	{
		{ -20, -20 },
		{ 0, -28 },
		{ 20, -20 },
		{ 28, 0 },
		{ 20, 20 },
		{ 0, 28 },
		{ -20, 20 },
		{ -28, 0 }
	};

	/**
	 * Arrows to a selected unit off the screen: the top one at y 40 and the left one at x 20 (both
	 * fixed by the caller), the bottom and right ones as far from their edges. Along its edge each
	 * stays 20 pixels clear of the arrows on the neighbouring edges.
	 */
	static final int topArrowMinX = 40;
	static final int topArrowMaxX = width - 40;
	static final int bottomArrowMinX = 40;
	static final int bottomArrowMaxX = width - 40;
	static final int bottomArrowY = height - 40;
	static final int leftArrowMinY = 60;
	static final int leftArrowMaxY = height - 60;
	static final int rightArrowMinY = 60;
	static final int rightArrowMaxY = height - 60;
	static final int rightArrowX = width - 20;

	/**
	 * Per sprite id (0..132), how the loader keeps its frame images: 0 puts them in Sprite's cache
	 * group 1 (setCacheGroup(1): dropped in turn as the group fills), 2 builds them all at load
	 * (buildFrameImage(i, 0, -1, -1); finishFrames then drops the colours), anything else builds each on its
	 * first draw and keeps it. The placeholder frames are small flat images: every sprite is 1.
	 */
	static final byte[] spriteTypes = new byte[133];

	static
	{
		for (int i = 0; i < spriteTypes.length; i++)
		{
			spriteTypes[i] = 1;
		}
	}
}
