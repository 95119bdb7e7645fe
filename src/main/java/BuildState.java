/** The growth of a type-3 unit (a field): what grows, its step times, timer, stage and progress. */
final class BuildState
{
	int unitType;
	int stepTime;
	int finishTime;
	long timer;
	int elapsed;
	byte stage;
	int progress;
	boolean active;

	BuildState(Unit owner)
	{
	}
}
