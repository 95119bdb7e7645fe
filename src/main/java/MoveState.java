/** The walk of a type-4 unit along a found path: target, path cells, next tile and move stage. */
final class MoveState
{
	short[] path;
	int pathIndex;
	int pathLength;
	int direction;
	int nextTileX;
	int nextTileY;
	int savedCost;
	int step;
	int stage;
	boolean active;
	int targetTileX;
	int targetTileY;
	int targetPixelX;
	int targetPixelY;
	int order;

	MoveState(Unit owner)
	{
	}
}
