import static org.junit.Assert.assertEquals;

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
		assertEquals("placed", 2, ((Integer) game.get("playerCount")).intValue());
		assertEquals("paid", coins - 40, game.coins());
		game.exit();
	}
}
