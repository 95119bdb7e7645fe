import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In normal play the shop sells a tree, which the player places on free ground and pays for. */
public class ShopTest
{
	@Test
	public void aBoughtTreeIsPlacedOnFreeGroundAndPaidFor() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		for (int i = 0; i < 50 && ((Integer) game.get("playerCount")).intValue() != 14; i++)
		{
			Thread.sleep(100);
		}
		for (int i = 0; i < 20 && ((Integer) game.get("playerCount")).intValue() == 14; i++)
		{
			game.tapAt(160, 120);
			Thread.sleep(1000);
		}
		int coins = game.coins();
		game.tap(4, 0);
		Thread.sleep(1000);
		game.tap(4, 3);
		Thread.sleep(1000);
		game.tap(3, 7);
		game.tap(3, 8);
		Thread.sleep(1000);
		assertEquals("placing", 4, ((Integer) game.get("playerCount")).intValue());
		Object tree = ((Object[]) game.get("units"))[((Integer) game.get("moveX")).intValue()];
		assertEquals("a tree", 6, game.coordinate(tree, "type"));
		// a tap on free ground moves it there, a tap on it puts it down
		game.tapAt(250, 160);
		Thread.sleep(1000);
		game.tapUnit(tree);
		Thread.sleep(1000);
		assertEquals("placed", 2, ((Integer) game.get("playerCount")).intValue());
		assertEquals("paid", coins - 40, game.coins());
		game.exit();
	}
}
