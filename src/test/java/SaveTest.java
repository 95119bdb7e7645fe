import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** A game played past its first task leaves a save: the menu then offers continue, which restores the farm, and options can delete it. */
public class SaveTest
{
	@Test
	public void continueOnlyWithASaveAndDeleteSaveWithItsConfirm() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		game.buyAndPlaceTree();
		// The farm autosaves once the tutorial is over and the first task is done: skip to there
		// and let the timer fire on the next frame.
		((int[]) game.get("questStates"))[0] = 4;
		game.set("allowInput", Boolean.FALSE);
		game.set("autosaveCountdown", Integer.valueOf(0));
		Thread.sleep(1000);
		game.exit();

		game = GameDriver.start("en-US", false);
		game.waitState(4);
		game.tap(6, 1);
		game.waitState(5);
		game.tapAt(160, 120);
		game.waitState(6);
		assertEquals("continue", 1, ((int[]) game.get("mainRowActions"))[0]);
		game.chooseMenuRow(1);
		for (int i = 0; i < 40 && game.state() != 8; i++)
		{
			game.tapAt(160, 120);
		}
		game.waitState(8);
		// the map's order: the farmer, four plots, the animal, the signpost, the building, the kind-4 animal; then the tree
		Object[] units = (Object[]) game.get("units");
		Field type = units[0].getClass().getDeclaredField("type");
		type.setAccessible(true);
		assertEquals("a plot is restored", 3, type.getByte(units[1]));
		assertEquals("the farm's animal is restored", 2, type.getByte(units[5]));
		assertEquals("the bought tree is restored", 6, type.getByte(units[9]));
		// pause, leave the farm for the menu, and continue again: the farm's sprites come back
		game.tap(4, 17);
		game.tap(5, 5);
		game.tap(5, 3);
		game.tap(6, 0);
		for (int i = 0; i < 40 && game.state() != 6; i++)
		{
			game.tapAt(160, 120);
		}
		game.waitState(6);
		game.chooseMenuRow(1);
		for (int i = 0; i < 40 && game.state() != 8; i++)
		{
			game.tapAt(160, 120);
		}
		game.waitState(8);
		game.exit();

		game = GameDriver.start("en-US", false);
		game.waitState(4);
		game.tap(6, 1);
		game.waitState(5);
		game.tapAt(160, 120);
		game.waitState(6);
		game.chooseMenuRow(6);
		game.tap(16, 4);
		game.tap(16, 4);
		game.tap(16, 3);
		assertEquals("delete save confirm", 9, ((Integer) game.get("menuScreen")).intValue());
		game.tap(6, 0);
		assertEquals("back to options", 3, ((Integer) game.get("menuScreen")).intValue());
		assertEquals("new game again", 0, ((int[]) game.get("mainRowActions"))[0]);
	}
}
