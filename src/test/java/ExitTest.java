/*
 * Picks the main menu's last row by wrapping UP from the first row. It checks that the thanks
 * screen starts while this MIDlet is still current, and that the MIDlet ends no sooner than three
 * seconds after the key.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
	@Test
	public void thanksScreenForThreeSecondsThenTheMidletEnds() {
		GameMidlet game = Phone.start();
		MenuCanvas menu = Phone.mainMenu();
		Phone.press(Phone.UP);
		assertEquals(5, menu.menuIndex);
		long shown = System.currentTimeMillis();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the thanks screen", () -> menu.thanksStarted);
		assertSame(game, MIDletBridge.getCurrentMIDlet());
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
		assertTrue(System.currentTimeMillis() - shown >= 3000);
	}
}
