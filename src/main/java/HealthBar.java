/** The pest health bar of a type-3 or type-6 unit: value 0 to 240, alert state and marker offset. */
final class HealthBar
{
	int value;
	int state;
	int alert;
	int offsetX;
	int offsetY;
	int enabled;

	HealthBar(Unit owner)
	{
	}
}
