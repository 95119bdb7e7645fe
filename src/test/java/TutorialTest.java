import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A new game with the farmer choice runs the tutorial: its welcome closes, and the marked plots are harvested. */
public class TutorialTest
{
	@Test
	public void theWelcomeClosesForGoodAndHarvestingTheMarkedPlotsEndsTheFirstStep() throws Exception
	{
		GameDriver game = GameDriver.start("en-US", true);
		game.waitState(4);
		game.tap(6, 1);
		game.waitState(5);
		game.tapAt(160, 120);
		game.waitState(6);
		game.chooseMenuRow(2);
		game.tap(6, 0);
		for (int i = 0; i < 40 && game.state() != 8; i++)
		{
			game.tapAt(160, 120);
		}
		game.waitState(8);
		for (int i = 0; i < 40 && !((Boolean) game.get("autoMove")).booleanValue(); i++)
		{
			Thread.sleep(50);
		}
		assertEquals("welcome message", 10, ((Byte) game.get("dialogType")).intValue());
		int cameraX = ((Integer) game.get("counterA")).intValue();
		Thread.sleep(500);
		assertEquals("the camera stays while the dialog is open", cameraX, ((Integer) game.get("counterA")).intValue());
		game.tap(8, 25);
		Thread.sleep(1000);
		assertFalse("closed", ((Boolean) game.get("autoMove")).booleanValue());
		assertEquals("tutorial phase", 9, ((Integer) game.get("playerCount")).intValue());
		assertEquals("the four plots are marked", 4, ((Integer) game.get("bubbleCount")).intValue());

		Object[] markers = (Object[]) game.get("bubbles");
		for (int i = 0; i < markers.length && ((Byte) game.get("gameState2")).intValue() == 0; i++)
		{
			if (markers[i] != null)
			{
				game.tapAt(coordinate(markers[i], "x"), coordinate(markers[i], "y") + 3);
				Thread.sleep(2500);
			}
		}
		assertEquals("next step: plow", 1, ((Byte) game.get("gameState2")).intValue());
		assertTrue("the welcome does not come back", !((Boolean) game.get("autoMove")).booleanValue());
		game.exit();
	}

	private static int coordinate(Object marker, String name) throws Exception
	{
		Field field = marker.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(marker);
	}
}
