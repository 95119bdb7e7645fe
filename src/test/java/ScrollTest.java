import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
		// below the farm's units, so that no release is ever taken for a tap on the signpost; and a flick
		// counts when its last move and its release come in one frame, which a slow machine may split
		for (int i = 0; i < 3 && camera(game) - start <= 60; i++)
		{
			start = camera(game);
			game.flick(200, 170, -30, 0);
			game.settle();
		}
		assertTrue("the camera goes on past the finger's 30 px", camera(game) - start > 60);
		for (int i = 0, before = -1; i < 12 && camera(game) != before; i++)
		{
			before = camera(game);
			game.flick(200, 170, -30, 0);
			game.settle();
		}
		int edge = Math.min(((Integer) game.get("endX")).intValue() + 120, ((Integer) game.get("mapRight")).intValue()) - 320;
		assertEquals("stopped at the map's right bound", edge, camera(game));
		// more tiles redrawn before a paint than the buffer's dirty rects hold
		Class<?> layers = ((Object[]) game.get("units")).getClass().getComponentType().getClassLoader().loadClass("TileLayers");
		Method invalidate = layers.getDeclaredMethod("invalidateRegion", int.class, int.class, int.class, int.class, int.class);
		invalidate.setAccessible(true);
		for (int i = 0; i < 21; i++)
		{
			invalidate.invoke(null, 0, camera(game) + 16 * (i % 10), ((Integer) game.get("viewY")).intValue() + 16 * (i / 10), 16, 16);
		}
		game.exit();
	}

	private static int camera(GameDriver game) throws Exception
	{
		return ((Integer) game.get("viewX")).intValue();
	}
}
