/**
 * Per-frame bounds and timestamps. The arrays are only created when the world reports at least one
 * frame, so otherwise they stay null.
 */
final class FrameTable
{
	public int count;
	public int current = 0;
	public long stamp = 0L;
	public int left = 0;
	public int right = 0;
	public int[][] frameBounds;
	public long[] frameStamps;
	int mode;
	boolean hasData;
	boolean loaded;

	FrameTable(GameUnit world)
	{
		int frameCount;

		if ((frameCount = world.frameCount()) > 0)
		{
			frameBounds = new int[frameCount][4];
			frameStamps = new long[frameCount];
		}
	}
}
