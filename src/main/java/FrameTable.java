/**
 * The shelter table of a type-1 unit: one row [used, level, flags, state] and one time per stored
 * unit, the count, the facing and the production status and timer. The arrays are only
 * created when the unit reports at least one place (frameTotal), so otherwise they stay null.
 */
final class FrameTable
{
	public int count;
	public int status = 0;
	public long timestamp = 0L;
	public int facing = 0;
	public int frameState = 0;
	public int[][] storedUnits;
	public long[] storedTimes;
	boolean countChanged;
	boolean stateChanged;

	FrameTable(Unit owner)
	{
		int places;

		if ((places = owner.frameTotal()) > 0)
		{
			storedUnits = new int[places][4];
			storedTimes = new long[places];
		}
	}
}
