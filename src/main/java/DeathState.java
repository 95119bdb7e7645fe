/** The side and sprite variant of a type-7 unit. */
final class DeathState
{
	int side;
	int variant;

	DeathState(Unit owner)
	{
	}
}
