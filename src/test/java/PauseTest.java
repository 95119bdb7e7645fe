/*
 * Both tests start a quick game and read the play phase from the playMode field. The first waits
 * for the story phase 14 and opens the pause menu, which must reach phase 1. It then walks the
 * menu's pages with page(), which checks pauseMenuPage after each tap, resumes to phase 14, and
 * finally leaves for menu state 6. The second pauses the game twice: once through hideNotify then
 * showNotify, and once by stalling the display thread. Each test ends with exit().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The pause menu: its rows, opened from quest 0's story, and the interruptions that open it. */
public class PauseTest
{
	@Test
	public void thePauseMenusRowsFromTheStory() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		final List<String> requests = new ArrayList<String>();
		// Collects every message text the emulator reports, so that the check after opening the
		// menu can require the list to still be empty.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				requests.add(text);
			}
		});
		// Polls at most 50 times at 100 ms, about 5 s, for phase 14, then goes on regardless; the
		// assertion below catches a miss.
		for (int i = 0; i < 50 && phase(game) != 14; i++)
		{
			Thread.sleep(100);
		}
		game.tap(4, 16);
		Thread.sleep(1000);
		assertEquals("the pause menu is open", 1, phase(game));
		assertEquals("and asks the host for no URL", "[]", requests.toString());
		game.tap(5, 1);
		game.tap(5, 2);
		assertTrue("sound on", ((Boolean) game.get("soundOn")).booleanValue());
		assertTrue("music on", ((Boolean) game.get("musicOn")).booleanValue());
		page(game, 5, 3, 3);
		page(game, 22, 22, 1);
		game.tap(5, 5);
		game.tap(5, 5);
		page(game, 5, 3, 5);
		page(game, 6, 1, 1);
		game.tap(5, 4);
		game.tap(5, 4);
		game.tap(5, 0);
		Thread.sleep(500);
		assertEquals("resumed: the story again", 14, phase(game));
		game.tap(4, 16);
		Thread.sleep(1000);
		game.tap(5, 5);
		page(game, 5, 3, 4);
		game.tap(6, 0);
		// Taps the screen centre up to 40 times until state 6 appears; waitState then fails the
		// test if it never does.
		for (int i = 0; i < 40 && game.state() != 6; i++)
		{
			game.tapAt(160, 120);
		}
		game.waitState(6);
		game.exit();
	}

	@Test
	public void anInterruptionOpensThePauseMenu() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		game.call("hideNotify");
		Thread.sleep(500);
		game.call("showNotify");
		Thread.sleep(1000);
		assertEquals("hidden and shown: paused", 1, phase(game));
		game.tap(5, 0);
		Thread.sleep(500);
		assertEquals("resumed", 2, phase(game));
		// The host's display thread is held up, as on a busy device, so no frame comes for 3.5 s.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(3500);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		// Sleeps past the 3.5 s block, so the first frame after it sees a gap of over 3 s.
		Thread.sleep(5000);
		assertEquals("a gap of over 3 s: paused", 1, phase(game));
		game.exit();
	}

	/** Taps a row and finds the pause menu on the page it leads to. */
	private static void page(GameDriver game, int group, int row, int page) throws Exception
	{
		game.tap(group, row);
		Thread.sleep(300);
		assertEquals("page after " + group + "/" + row, page, ((Integer) game.get("pauseMenuPage")).intValue());
	}

	/**
	 * Phases as the assertion messages name them: 14 is the story, 1 is paused and 2 is resumed
	 * play.
	 */
	private static int phase(GameDriver game) throws Exception
	{
		return ((Integer) game.get("playMode")).intValue();
	}
}
