/*
 * Starts a game in en-US and steps through states 4, 5 and 6 to the farm at state 8 with the
 * farmer menu row. It then drives the tutorialStep byte forward with three helpers: tapMarkers
 * taps a step's marker until the step changes, tapAnimal taps the unit held in selectedUnit, and
 * waitStep polls for a target step. Some steps are jumped by the game rather than tapped, such as
 * 3 to 5, 11 to 14, and the end at 100. For this reason waitStep waits for at least the target but
 * asserts the exact value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game with the farmer choice runs the tutorial as a player taps its hints: the welcome,
 * harvest, plow, a new field, the shop, sowing, the animal's care and sale, the harvest, the storage.
 */
public class TutorialTest
{
	@Test
	public void theTutorialPlaysFromTheWelcomeToTheVisitor() throws Exception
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
		for (int i = 0; i < 40 && !((Boolean) game.get("dialogOpen")).booleanValue(); i++)
		{
			Thread.sleep(50);
		}
		assertEquals("welcome message", 10, ((Byte) game.get("dialogType")).intValue());
		// The viewX value is read before and after 500 ms to show that the open welcome dialog
		// holds the camera still.
		int cameraX = ((Integer) game.get("viewX")).intValue();
		Thread.sleep(500);
		assertEquals("the camera stays while the dialog is open", cameraX, ((Integer) game.get("viewX")).intValue());
		game.tap(8, 25);
		Thread.sleep(1000);
		assertFalse("closed", ((Boolean) game.get("dialogOpen")).booleanValue());
		assertEquals("tutorial phase", 9, ((Integer) game.get("playMode")).intValue());
		assertEquals("the two plots tagged 0 are marked", 2, ((Integer) game.get("markerCount")).intValue());
		tapMarkers(game, 0);
		// The assertion implies a start of 500 coins: 500 plus 2 × 15 for the two harvested plots
		// gives 530.
		assertEquals("next step: plow; the two ripe plots paid 15 each", 530, game.coins());
		assertTrue("the welcome does not come back", !((Boolean) game.get("dialogOpen")).booleanValue());
		tapMarkers(game, 1);
		game.tap(4, 0);
		Thread.sleep(1000);
		game.tap(4, 1);
		game.settle();
		// step 3: a tap inside the new field's marker plows it
		game.tapAt(((Integer) game.get("markerX")).intValue() + 32 - ((Integer) game.get("viewX")).intValue(), ((Integer) game.get("markerY")).intValue() - ((Integer) game.get("viewY")).intValue());
		waitStep(game, 5);
		game.tap(4, 0);
		Thread.sleep(1000);
		game.tap(4, 3);
		Thread.sleep(1000);
		game.tap(3, 8);
		Thread.sleep(1000);
		assertEquals("sow: the two plots tagged 1 are marked", 2, ((Integer) game.get("markerCount")).intValue());
		tapMarkers(game, 7);
		tapAnimal(game, 8);
		tapMarkers(game, 9);
		tapAnimal(game, 10);
		int coins = game.coins();
		tapMarkers(game, 11);
		for (int i = 0; i < 40 && !((Boolean) game.get("dialogOpen")).booleanValue(); i++)
		{
			Thread.sleep(50);
		}
		game.tap(8, 23);
		waitStep(game, 14);
		// Two levels at 20 each add 40 to the coins read before the sale step.
		assertEquals("the animal sold for 20 a level at level 2", coins + 40, game.coins());
		tapMarkers(game, 14);
		game.tap(4, 0);
		Thread.sleep(1000);
		game.tap(4, 4);
		Thread.sleep(1000);
		game.tap(2, 7);
		Thread.sleep(1000);
		game.tapUnit(((Object[]) game.get("units"))[((Integer) game.get("actionUnitId")).intValue()]);
		// Step 100 follows the storage step, and playMode is then polled separately for the story
		// phase 14.
		waitStep(game, 100);
		for (int i = 0; i < 50 && ((Integer) game.get("playMode")).intValue() != 14; i++)
		{
			Thread.sleep(100);
		}
		assertEquals("the tutorial is over and the first quest tells its story", 14, ((Integer) game.get("playMode")).intValue());
		game.exit();
	}

	/** Taps the step's markers where the hint bubbles show them (once the camera has settled), until the step moves on. */
	private static void tapMarkers(GameDriver game, int step) throws Exception
	{
		// Makes up to 10 rounds while the step is unchanged. Each round settles the camera and
		// taps only the first non-null marker, because of the break. It then waits, up to 200 × 50
		// ms, until eventReadIndex catches up with eventWriteIndex. This makes sure the game has
		// handled the tap before the step is checked again.
		for (int tries = 0; tries < 10 && ((Byte) game.get("tutorialStep")).intValue() == step; tries++)
		{
			game.settle();
			for (Object marker : (Object[]) game.get("stepMarkers"))
			{
				if (marker != null)
				{
					game.tapAt(game.coordinate(marker, "x"), game.coordinate(marker, "y") + 3);
					for (int w = 0; w < 200 && ((Integer) game.get("eventReadIndex")).intValue() != ((Integer) game.get("eventWriteIndex")).intValue(); w++)
					{
						Thread.sleep(50);
					}
					break;
				}
			}
		}
		// Passes step + 1 as the target, so a step that skips ahead or stalls fails here.
		waitStep(game, step + 1);
	}

	/** Taps the tutorial's animal, whose hint bubble floats above it. */
	private static void tapAnimal(GameDriver game, int step) throws Exception
	{
		// Taps whichever unit the game currently holds in selectedUnit.
		game.tapUnit(game.get("selectedUnit"));
		waitStep(game, step + 1);
	}

	private static void waitStep(GameDriver game, int step) throws Exception
	{
		// Waits at most 300 × 100 ms, about 30 s, and stops early once the step reaches or passes
		// the target. An overshoot therefore fails the assertion quickly instead of waiting out
		// the full time.
		for (int i = 0; i < 300 && ((Byte) game.get("tutorialStep")).intValue() < step; i++)
		{
			Thread.sleep(100);
		}
		assertEquals("tutorial step", step, ((Byte) game.get("tutorialStep")).intValue());
	}
}
