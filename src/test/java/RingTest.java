import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In normal play a tap on the animal opens its action ring; a tap on the ground closes it, and it opens again. */
public class RingTest
{
	@Test
	public void theAnimalsRingClosesOnTheGroundAndOpensAgain() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		Object animal = ((Object[]) game.get("units"))[5];
		for (int open = 0; open < 2; open++)
		{
			game.tapUnit(animal);
			for (int i = 0; i < 50 && !((Boolean) game.get("actionRingOpen")).booleanValue(); i++)
			{
				Thread.sleep(100);
			}
			assertTrue("the ring is open", ((Boolean) game.get("actionRingOpen")).booleanValue());
			game.tapAt(250, 160);
			for (int i = 0; i < 50 && ((Boolean) game.get("actionRingOpen")).booleanValue(); i++)
			{
				Thread.sleep(100);
			}
			assertFalse("the ring has closed", ((Boolean) game.get("actionRingOpen")).booleanValue());
			assertTrue("the toolbar is still shown", ((Boolean) game.get("toolbarVisible")).booleanValue());
		}
		game.exit();
	}
}
