import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A flick on the farm carries the camera on after the release, and flicks stop at the map's edge. */
public class ScrollTest
{
	@Test
	public void aFlickCarriesTheCameraOnAndStopsAtTheMapsEdge() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		game.settle();
		int start = camera(game);
		game.flick(200, 120, -30, 0);
		game.settle();
		assertTrue("the camera goes on past the finger's 30 px", camera(game) - start > 60);
		for (int i = 0; i < 4; i++)
		{
			game.flick(200, 120, -30, 0);
			game.settle();
		}
		int edge = Math.min(((Integer) game.get("endX")).intValue() + 120, ((Integer) game.get("cameraY")).intValue()) - 320;
		assertEquals("stopped at the map's right bound", edge, camera(game));
		game.exit();
	}

	private static int camera(GameDriver game) throws Exception
	{
		return ((Integer) game.get("counterA")).intValue();
	}
}
