import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** In area 2 during quest 7 a pest comes to a marked crop, and a tap on that crop cures it and leaves it standing. */
public class PestTest
{
	@Test
	public void aPestOnAMarkedCropIsCuredByATap() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		// Where play reaches quest 7: quests 0 to 6 done (state 8), none current, level 2 (textX).
		// The game then starts quest 7 itself and tells its story.
		Arrays.fill((int[]) game.get("questStates"), 0, 7, 8);
		game.set("activeQuest", -1);
		game.set("farmLevel", 2);
		game.tapThroughStory();
		game.travel(33, 10);
		Object pest = null;
		for (int i = 0; i < 100 && pest == null; i++)
		{
			Thread.sleep(100);
			for (Object unit : (Object[]) game.get("units"))
			{
				if (unit != null && game.coordinate(unit, "type") == 3 && game.coordinate(health(unit), "state") == 3)
				{
					pest = unit;
				}
			}
		}
		Object bar = health(pest);
		Thread.sleep(300);
		assertTrue("the pest eats the crop", game.coordinate(bar, "value") < 240);
		int stage = game.coordinate(growth(pest), "stage");
		int[] harvests = ((int[]) game.get("harvestCounts")).clone();
		game.tapUnit(pest);
		for (int i = 0; i < 1000 && game.coordinate(bar, "value") != 240; i++)
		{
			Thread.sleep(10);
		}
		assertEquals("cured: health full", 240, game.coordinate(bar, "value"));
		Thread.sleep(500);
		assertEquals("the cured crop still stands", stage, game.coordinate(growth(pest), "stage"));
		assertArrayEquals("no harvest counted", harvests, (int[]) game.get("harvestCounts"));
		game.exit();
	}

	private static Object health(Object unit) throws Exception
	{
		return field(unit, "healthBar");
	}

	private static Object growth(Object unit) throws Exception
	{
		return field(unit, "buildState");
	}

	private static Object field(Object unit, String name) throws Exception
	{
		Field field = unit.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(unit);
	}
}
