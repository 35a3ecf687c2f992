/*
 * Follows GameMidlet from launch on one MenuCanvas. It shows the logo, then the splash, whose
 * animStage reaches 2. After a DOWN key it shows the main menu with running false, and the MIDlet
 * keeps that same canvas as menuScreen.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
	@Test
	public void logoThenSplashThenMainMenu() {
		GameMidlet game = Phone.start();
		MenuCanvas menu = (MenuCanvas) Phone.current();
		assertTrue(menu.showingLogo);
		Phone.waitFor("the splash", () -> !menu.showingLogo);
		Phone.waitFor("the splash's last stage", () -> menu.animStage == 2);
		assertTrue(menu.splash);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the main menu", () -> !menu.splash);
		assertFalse(menu.running);
		assertTrue(menu.mainMenu);
		assertSame(menu, Phone.current());
		assertSame(menu, game.menuScreen);
	}
}
