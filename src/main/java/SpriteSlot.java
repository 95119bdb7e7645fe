/**
 * The state of a type-2 unit (an animal): its level, growth stage and timer, its action and
 * walking target, and its six saved roaming-area values and trainee stats. The constructor ignores its unit
 * argument.
 */
final class SpriteSlot
{
	int level;
	int stage;
	int action;
	int prevAction;
	int direction;
	public int heading = 0;
	int nextHeading;
	long timestamp;
	public boolean walking = false;
	int limit;
	boolean autoFlag;
	boolean paused;
	int[] roamArea;
	int[] stats;
	public int targetTileX = -1;
	public int targetTileY = -1;
	public int targetPixelX = 0;
	public int targetPixelY = 0;
	public int initialLimit = 0;
	public int idleTime = 0;
	public boolean stageChanged = false;

	SpriteSlot(Unit owner)
	{
	}
}
