/*
 * Starts a quick new game, cares for the animal in unit slot 5 twice with ring action 4, then sets
 * the building's (unit 7) frame count to 3 through reflection so that the animal's entry fills it.
 * The test checks that the animal's slot empties and that the building's sign animation reads 3.
 * It then takes the animal out with action 8 and checks play mode 4 and kind 12 of the unit handed
 * back. Finally it places that unit and expects play mode 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

/** The farm's building takes in an animal cared for up to level 3 (ring action 12) and gives it back (take out, 8). */
public class BuildingTest
{
	@Test
	public void anAnimalGoesIntoTheBuildingAndIsTakenOut() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		Object[] units = (Object[]) game.get("units");
		Object animal = units[5];
		for (int care = 0; care < 2; care++)
		{
			game.tapUnit(animal);
			game.tapRingAction(4);
			// Gives each care round time to play out before the unit is tapped again.
			Thread.sleep(8000);
		}
		// three of the building's four places are taken, so this animal fills it
		Field framesField = units[7].getClass().getDeclaredField("frames");
		framesField.setAccessible(true);
		Object frames = framesField.get(units[7]);
		Field count = frames.getClass().getDeclaredField("count");
		count.setAccessible(true);
		count.setInt(frames, 3);
		game.tapUnit(animal);
		game.tapRingAction(12);
		assertNull("the animal went in", units[5]);
		Field partsField = units[7].getClass().getDeclaredField("parts");
		partsField.setAccessible(true);
		Object sign = ((Object[]) partsField.get(units[7]))[1];
		java.lang.reflect.Method animation = sign.getClass().getDeclaredMethod("getAnimation");
		animation.setAccessible(true);
		assertEquals("the building shows it is full", 3, ((Integer) animation.invoke(sign)).intValue());
		game.tapUnit(units[7]);
		game.tapRingAction(8);
		assertEquals("taken out and being placed", 4, ((Integer) game.get("playMode")).intValue());
		// actionUnitId indexes units to find the unit now being placed.
		Object out = units[((Integer) game.get("actionUnitId")).intValue()];
		assertEquals("an animal of the kind that went in", 12, game.coordinate(out, "kind"));
		// A tap on the ground moves the unit and a tap on the unit drops it, as in
		// buyAndPlaceTree.
		game.tapAt(60, 120);
		Thread.sleep(1000);
		game.tapUnit(out);
		Thread.sleep(1000);
		assertEquals("placed", 2, ((Integer) game.get("playMode")).intValue());
		game.exit();
	}
}
