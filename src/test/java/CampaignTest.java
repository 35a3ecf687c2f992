/*
 * Plays a new game through all ten levels. For each level it walks beside that level's goal card,
 * wins the battle and checks that the card's cell reads 100. It then pages past the result and,
 * before level 10, past the next level's story.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CampaignTest {
	/** Each level's goal card is beaten in turn; after level 10 the ending leads to the main menu. */
	@Test
	public void winningEachGoalBattleLeadsThroughTheTenLevelsToTheEnding() {
		BattleCanvas map = Phone.newGame();
		for (int level = 1; level <= 10; level++) {
			assertEquals(level, map.levelNo);
			BattleCanvas2 fight = Phone.battle(Phone.walkBeside(map, map.goalCol, map.goalRow));
			Phone.win(fight);
			Phone.press(Phone.DOWN);
			Phone.waitFor("the end-of-battle screen", () -> Phone.current() == map && map.gameWon);
			assertEquals(100, map.cellGrid[map.goalCol][map.goalRow]);
			Phone.press(Phone.DOWN);
			// After level 10 no story follows, so the second DOWN leads to the ending instead.
			if (level < 10) {
				assertSame(map, Phone.shownStory());
				Phone.press(Phone.DOWN);
				Phone.waitFor("the map", () -> !map.showIntro);
			}
		}
		Phone.waitFor("the ending", () -> Phone.current() instanceof EndingCanvas);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the main menu", () -> Phone.current() instanceof MenuCanvas && ((MenuCanvas) Phone.current()).mainMenu);
	}
}
