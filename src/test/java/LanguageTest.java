import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** First start on a device whose locale matches none of the five languages. */
public class LanguageTest
{
	@Test
	public void aPickFromTheListIsLoadedSavedAndSkipsTheListNextTime() throws Exception
	{
		GameDriver game = GameDriver.start("pt-BR", true);
		game.waitState(3);
		game.tap(1, 1);
		game.waitState(4);
		assertEquals("French", 1, ((Integer) game.get("currentLanguage")).intValue());
		game.tap(6, 1);
		game.waitState(5);
		game.exit();

		GameDriver again = GameDriver.start("pt-BR", false);
		again.waitState(4);
		assertEquals("the saved choice", 1, ((Integer) again.get("currentLanguage")).intValue());
	}
}
