/** The side of a type-9 unit, which picks the frame of kind 60. */
final class CorpseState
{
	int side;

	CorpseState(Unit owner)
	{
	}
}
