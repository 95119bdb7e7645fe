/*
 * Runs one emulator session that all tests share, through a static GameDriver started once with an
 * English locale and an emptied record store. NAME_ASCENDING order turns the letter prefixes a to
 * g into a sequence in which each test starts on the screen the previous one left. The path runs
 * from loading (state 4) through the sound prompt, the title (5) and the main menu (6) into
 * options, help, about and the language list. It goes on to the two screens in state 9 and ends at
 * the exit confirmation (menu screen 7), which destroys the MIDlet. A test run alone fails, since
 * each depends on the ones before it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start path as a player takes it on an English device: one emulator, the jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest
{
	/**
	 * Static so that the emulator and its screen state carry over from one test to the next.
	 */
	private static GameDriver game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		// fresh is true, so no save exists, which the row list checked in d_ relies on.
		game = GameDriver.start("en-US", true);
	}

	@Test
	public void a_startLoadsTablesAndShowsTheSoundPrompt() throws Exception
	{
		game.waitState(4);
		assertNotNull("square-root table from /1", game.get("sqrtTable"));
		assertNotNull("menu texts from /EN", game.text(0, 0));
		assertEquals("English matched, so no language list", 0, ((Integer) game.get("currentLanguage")).intValue());
	}

	@Test
	public void b_soundPromptYesTurnsSoundOnAndOpensTheTitle() throws Exception
	{
		// Element 0 of group 6 answers yes; startQuickGame taps element 1 to answer no.
		game.tap(6, 0);
		game.waitState(5);
		assertTrue(((Boolean) game.get("soundOn")).booleanValue());
		assertTrue(((Boolean) game.get("musicOn")).booleanValue());
	}

	@Test
	public void c_aTapOnTheTitleOpensTheMainMenu() throws Exception
	{
		game.tapAt(160, 120);
		game.waitState(6);
	}

	@Test
	public void d_mainMenuRowsWithoutASave() throws Exception
	{
		int count = ((Integer) game.get("mainRowCount")).intValue();
		// copyOf keeps only the first mainRowCount entries, so any slots past the shown rows are
		// not compared.
		assertArrayEquals(new int[] {0, 2, 4, 5, 6, 9}, Arrays.copyOf((int[]) game.get("mainRowActions"), count));
		assertArrayEquals(new int[] {7, 8, 16, 76, 10, 15}, Arrays.copyOf((int[]) game.get("mainRowTextIds"), count));
	}

	@Test
	public void e_optionsToggleMusicAndPageThroughHelp() throws Exception
	{
		game.chooseMenuRow(6);
		assertEquals(3, ((Integer) game.get("menuScreen")).intValue());
		game.tap(16, 0);
		// The first options row clears soundOn and the second clears musicOn; the assertions
		// follow those fields as they stand.
		assertFalse("music toggled off", ((Boolean) game.get("soundOn")).booleanValue());
		game.tap(16, 1);
		assertFalse("effects toggled off", ((Boolean) game.get("musicOn")).booleanValue());
		game.tap(16, 2);
		assertEquals("help", 5, ((Integer) game.get("menuScreen")).intValue());
		int page = ((Integer) game.get("helpPage")).intValue();
		// Element 20 of group 22 turns the help page forward by one, and element 22 leaves help
		// for the options screen.
		game.tap(22, 20);
		assertEquals(page + 1, ((Integer) game.get("helpPage")).intValue());
		game.tap(22, 22);
		game.tap(16, 3);
		assertEquals("about", 8, ((Integer) game.get("menuScreen")).intValue());
		assertTrue("MIDlet-Version in the text", ((String) game.get("titleText")).contains("1.0.0"));
		// Element 7 of group 0 goes from the about screen back to options (screen 3).
		game.tap(0, 7);
		assertEquals(3, ((Integer) game.get("menuScreen")).intValue());
		game.tap(16, 4);
		// After the scroll, menuScrollRow + 3 indexes the fourth drawn row, which must hold text
		// id 85; the next tap on row 3 opens the language list.
		assertEquals("the row drawn fourth after a scroll", 85, ((int[]) game.get("menuTextIds"))[((Integer) game.get("menuScrollRow")).intValue() + 3]);
		game.tap(16, 3);
		assertEquals("language list", 10, ((Integer) game.get("menuScreen")).intValue());
		game.tap(1, 2);
		// Choosing a language sets currentLanguage to the tapped row's index and returns to
		// options.
		assertEquals("German", 2, ((Integer) game.get("currentLanguage")).intValue());
		assertEquals(3, ((Integer) game.get("menuScreen")).intValue());
		game.tap(16, 6);
		assertEquals("back to the menu", 0, ((Integer) game.get("menuScreen")).intValue());
	}

	@Test
	public void f_moreGamesAndThePortalShowTheStandInAndATapReturns() throws Exception
	{
		// Both menu rows 4 and 5 lead to state 9, and a centre tap returns to the main menu.
		game.chooseMenuRow(4);
		game.waitState(9);
		game.tapAt(160, 120);
		game.waitState(6);
		game.chooseMenuRow(5);
		game.waitState(9);
		assertTrue("portal", ((Boolean) game.get("portalMode")).booleanValue());
		game.tapAt(160, 120);
		game.waitState(6);
	}

	@Test
	public void g_exitWithConfirmDestroysTheMidlet() throws Exception
	{
		game.chooseMenuRow(9);
		assertEquals(7, ((Integer) game.get("menuScreen")).intValue());
		assertFalse(game.destroyed());
		game.tap(6, 0);
		// Polls for up to 100 × 50 ms, or five seconds, because destruction completes on the
		// game's own thread.
		for (int i = 0; i < 100 && !game.destroyed(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(game.destroyed());
	}
}
