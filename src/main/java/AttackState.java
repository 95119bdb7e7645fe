/** The timed state cycle of a type-6 unit: state, timer, the table times, rounds and modifiers. */
final class AttackState
{
	int state;
	int timer;
	int idleTime;
	int readyTime;
	int windowStart;
	int windowLength;
	int slowTime;
	int fadeTime;
	int restTime;
	int rounds;
	boolean open;
	boolean boosted;
	boolean finished;
	boolean paused;
	boolean halved;
	boolean nullified;

	AttackState(Unit owner)
	{
	}
}
