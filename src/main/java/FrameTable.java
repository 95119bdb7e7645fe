/**
 * The shelter table of a type-1 unit: one row [used, level, flags, state] and one time per stored
 * unit, the count, the free places and the production status and timer. The arrays are only
 * created when the unit reports at least one place (frameTotal), so otherwise they stay null.
 */
final class FrameTable
{
	public int count;
	public int status = 0;
	public long timestamp = 0L;
	public int left = 0;
	public int frameState = 0;
	public int[][] frameBounds;
	public long[] frameStamps;
	boolean countChanged;
	boolean stateChanged;

	FrameTable(Unit world)
	{
		int frameCount;

		if ((frameCount = world.frameTotal()) > 0)
		{
			frameBounds = new int[frameCount][4];
			frameStamps = new long[frameCount];
		}
	}
}
