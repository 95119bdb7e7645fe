/**
 * A plain data holder for a sprite's position, animation and bounds. The constructor ignores its
 * world argument.
 */
final class SpriteSlot
{
	int x;
	int y;
	int width;
	int height;
	int depth;
	public int frameIndex = 0;
	int flags;
	long timestamp;
	public boolean visible = false;
	int opacity;
	boolean flipX;
	boolean flipY;
	int[] xOffsets;
	int[] yOffsets;
	public int targetX = -1;
	public int targetY = -1;
	public int minX = 0;
	public int minY = 0;
	public int maxX = 0;
	public int maxY = 0;
	public boolean looping = false;
	public boolean finished = false;

	SpriteSlot(GameUnit world)
	{
	}
}
