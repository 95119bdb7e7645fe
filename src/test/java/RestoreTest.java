import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** An uncared animal at stage 3 is restored for half its value (ring action 14): the dialog names the price, Yes pays it. */
public class RestoreTest
{
	@Test
	public void anUncaredAnimalIsRestoredForHalfItsValue() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		game.tap(4, 0);
		Thread.sleep(1000);
		game.tap(4, 3);
		Thread.sleep(1000);
		game.tap(3, 6);
		game.tap(3, 9);
		Thread.sleep(1000);
		Object animal = ((Object[]) game.get("units"))[((Integer) game.get("actionUnitId")).intValue()];
		assertEquals("a kind-4 animal", 4, game.coordinate(animal, "kind"));
		game.tapAt(250, 160);
		Thread.sleep(1000);
		game.tapUnit(animal);
		Thread.sleep(1000);
		// skips the three minutes the animal takes to reach stage 3 uncared
		Field field = animal.getClass().getDeclaredField("slot");
		field.setAccessible(true);
		Object slot = field.get(animal);
		Field timestamp = slot.getClass().getDeclaredField("timestamp");
		timestamp.setAccessible(true);
		timestamp.setLong(slot, 180000L);
		Thread.sleep(1000);
		game.tapUnit(animal);
		game.tapRingAction(14);
		assertEquals("restore dialog", 15, ((Byte) game.get("dialogType")).intValue());
		assertEquals("half of 25 coins", "Restore this animal for 12 coins?", game.get("dialogMessage"));
		int coins = game.coins();
		game.tap(8, 23);
		Thread.sleep(1000);
		assertEquals("paid", coins - 12, game.coins());
		assertEquals("back to stage 0", 0, game.coordinate(slot, "stage"));
		game.exit();
	}
}
