import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A quick new game skips the tutorial and starts the first quest: its story, its goal (harvest two crops), its reward, and the next quest. */
public class QuestTest
{
	@Test
	public void theFirstQuestTellsItsStoryCountsTheHarvestsAndPaysOnce() throws Exception
	{
		GameDriver game = GameDriver.startQuickGame();
		game.tapThroughStory();
		int[] quests = (int[]) game.get("questStates");
		assertEquals("the story is told and the quest runs", 4, quests[0]);
		Object[] units = (Object[]) game.get("units");
		game.tapUnit(units[1]);
		Thread.sleep(5000);
		assertEquals("one ripe plot harvested: the quest goes on", 4, quests[0]);
		game.tapUnit(units[2]);
		for (int i = 0; i < 200 && !((Boolean) game.get("dialogOpen")).booleanValue(); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("quest done", 8, ((Byte) game.get("dialogType")).intValue());
		int coins = game.coins();
		game.tap(8, 21);
		game.tap(8, 21);
		Thread.sleep(1000);
		assertEquals("the reward is paid once", coins + 50, game.coins());
		assertEquals("the quest is over", 8, quests[0]);
		assertEquals("the next quest starts", 2, quests[1]);
		game.exit();
	}
}
