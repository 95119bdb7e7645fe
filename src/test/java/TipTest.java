import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the farm with no quest running, a timed tip shows once its wait has passed. */
public class TipTest
{
	@Test
	public void aTipShowsOnTheFarmOnceItsTimeHasPassed() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		Object[] units = (Object[]) game.get("units");
		game.tapUnit(units[1]);
		Thread.sleep(5000);
		game.tapUnit(units[2]);
		for (int i = 0; i < 200 && !((Boolean) game.get("dialogOpen")).booleanValue(); i++)
		{
			Thread.sleep(100);
		}
		game.tap(8, 21);
		game.tap(8, 21);
		Thread.sleep(1000);
		// The first quest is paid and the tip timer runs; its wait is minutes long, so the timer is
		// put a second before its end.
		game.set("hintWaitTime", ((short[][]) game.get("gameConstants"))[0][2] * 60000 - 1000);
		Thread.sleep(2000);
		assertTrue("a tip: " + game.get("captionText"), String.valueOf(game.get("captionText")).startsWith("Tip: "));
		int shown = 0;
		for (int x = 200; x < 312; x++)
		{
			for (int y = 20; y < 50; y++)
			{
				shown += game.pixel(x, y) == 0xE03020 ? 1 : 0;
			}
		}
		assertTrue("its text is drawn (font colour 3)", shown > 0);
		game.exit();
	}
}
