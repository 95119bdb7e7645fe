import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The farm's signpost takes the farmer to area 2 and the area's signpost brings him home, twice, and the farm's units keep their roles; the area's toolbar. */
public class TravelTest
{
	@Test
	public void theSignpostsLeadToTheAreaAndHomeAndTheAreaKeepsItsUnits() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		for (int visit = 0; visit < 2; visit++)
		{
			game.travel(33, 10);
			assertEquals("one signpost home in the area", 1, count(game, 9, 60));
			game.travel(60, 8);
			assertEquals("the farm's animal is back", 1, count(game, 2, 12));
		}
		// the farm was saved and read back: the kind-4 animal with sprite 86 still offers to collect the trees' money
		for (Object unit : (Object[]) game.get("units"))
		{
			if (unit != null && game.coordinate(unit, "type") == 2 && game.coordinate(unit, "kind") == 4)
			{
				game.tapUnit(unit);
				// finds the ring's button for action 11 or fails
				game.tapRingAction(11);
			}
		}
		game.exit();
	}

	@Test
	public void theAreaToolbarsDrawnStorageButtonOpensStorage() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		game.travel(33, 10);
		game.tap(10, 0);
		Thread.sleep(1000);
		short[][] bar = ((short[][][]) game.get("coordData"))[10];
		// The storage and pick-up icons (sprite 7's frames 4 and 2) have the sprite's base colour.
		assertEquals("the storage icon is drawn where its tap is tested", 0x976163, game.pixel(bar[1][2], bar[1][3]));
		assertNotEquals("no icon where the open bar tests no tap", 0x976163, game.pixel(bar[0][2], bar[0][3]));
		game.tap(10, 1);
		Thread.sleep(1000);
		assertEquals("storage opens", 7, ((Integer) game.get("playMode")).intValue());
		game.exit();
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
