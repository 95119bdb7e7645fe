import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The farm's signpost takes the farmer to area 2 and the area's signpost brings him home, twice. */
public class TravelTest
{
	@Test
	public void theSignpostsLeadToTheAreaAndHomeAndTheAreaKeepsItsUnits() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		for (int visit = 0; visit < 2; visit++)
		{
			travel(game, 33, 10);
			assertEquals("one signpost home in the area", 1, count(game, 9, 60));
			travel(game, 60, 8);
			assertEquals("the farm's animal is back", 1, count(game, 2, 12));
		}
		game.exit();
	}

	/** Taps the signpost of the kind, says yes to its question and waits for the state it leads to. */
	private static void travel(GameDriver game, int kind, int state) throws Exception
	{
		for (Object unit : (Object[]) game.get("units"))
		{
			if (unit != null && game.coordinate(unit, "type") == 9 && game.coordinate(unit, "kind") == kind)
			{
				game.tapUnit(unit);
				break;
			}
		}
		for (int i = 0; i < 150 && !((Boolean) game.get("autoMove")).booleanValue(); i++)
		{
			Thread.sleep(100);
		}
		game.tap(8, 23);
		for (int i = 0; i < 40 && game.state() != state; i++)
		{
			game.tapAt(160, 120);
		}
		game.waitState(state);
	}

	private static int count(GameDriver game, int type, int kind) throws Exception
	{
		int count = 0;
		for (Object unit : (Object[]) game.get("units"))
		{
			if (unit != null && game.coordinate(unit, "type") == type && game.coordinate(unit, "kind") == kind)
			{
				count++;
			}
		}
		return count;
	}
}
