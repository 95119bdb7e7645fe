import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** In normal play the shop sells a tree, which the player places on free ground and pays for. */
public class ShopTest
{
	@Test
	public void aBoughtTreeIsPlacedOnFreeGroundAndPaidFor() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		int coins = game.coins();
		Object tree = game.buyAndPlaceTree();
		assertEquals("a tree", 6, game.coordinate(tree, "type"));
		assertEquals("placed", 2, ((Integer) game.get("playMode")).intValue());
		assertEquals("paid", coins - 40, game.coins());
		// left unharvested it ripens, grows late, fades and rests; after the rest a new round starts
		Field attackField = tree.getClass().getDeclaredField("treeCycle");
		attackField.setAccessible(true);
		Object attack = attackField.get(tree);
		Field timer = attack.getClass().getDeclaredField("timer");
		timer.setAccessible(true);
		for (int stage = 0; stage < 4; stage++)
		{
			timer.setInt(attack, 100000000);
			Thread.sleep(1000);
		}
		assertEquals("a new round", 1, game.coordinate(attack, "state"));
		assertEquals("a round counted", 1, game.coordinate(attack, "rounds"));
		game.exit();
	}
}
