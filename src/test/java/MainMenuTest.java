/*
 * Drives one shared MenuCanvas through its six rows with no save in the store. Rows wrap both
 * ways, Load does nothing, and the sound, help and credits pages open with the left soft key and
 * close with the right. Each test moves the cursor itself and leaves the menu out of any sub-menu,
 * so their order does not matter.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The main menu's rows and pages, with no save in the record store. */
public class MainMenuTest {
	static MenuCanvas menu;

	@BeforeClass
	public static void toMainMenu() {
		Phone.start();
		menu = Phone.mainMenu();
	}

	/** Opens a row's page with the left soft key. */
	static void open(int row) {
		// DOWN wraps from the last row to row 0, so this loop reaches any row from any start.
		while (menu.menuIndex != row) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SOFT_LEFT);
	}

	@Test
	public void rowsWrapAndLoadIsRefusedWithoutSave() {
		while (menu.menuIndex != 0) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.UP);
		assertEquals(5, menu.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, menu.menuIndex);
		// LEFT and RIGHT move through the rows as UP and DOWN do, and also wrap at both ends.
		Phone.press(Phone.LEFT);
		assertEquals(5, menu.menuIndex);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(1, menu.menuIndex);
		assertTrue(menu.noSaveData);
		// With noSaveData set, the left soft key on Load opens nothing and the same menu stays
		// shown.
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(menu.inSubMenu);
		assertSame(menu, Phone.current());
	}

	@Test
	public void soundSwitchesOffAndOn() {
		open(2);
		assertTrue(menu.inSubMenu);
		// soundOn is 1 for on and 2 for off, and each left soft key flips it.
		assertEquals(1, MenuCanvas.soundOn);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, MenuCanvas.soundOn);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, MenuCanvas.soundOn);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(menu.inSubMenu);
	}

	@Test
	public void helpPagesStopAtBothEnds() {
		open(3);
		// UP on page 0 stays at 0, and the pages run from 0 to 6, where DOWN stops.
		Phone.press(Phone.UP);
		assertEquals(0, menu.helpPage);
		for (int page = 1; page <= 6; page++) {
			Phone.press(Phone.DOWN);
			assertEquals(page, menu.helpPage);
		}
		Phone.press(Phone.DOWN);
		assertEquals(6, menu.helpPage);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(menu.inSubMenu);
		// Leaving resets helpPage, so the next visit starts again on page 0.
		assertEquals(0, menu.helpPage);
	}

	@Test
	public void creditsScrollAndStopOnBack() {
		open(4);
		// Only a fall in textY[0] below 100 shows that the credits have started moving.
		Phone.waitFor("the credits to scroll", () -> menu.textY[0] < 100);
		assertTrue(menu.running);
		// Back clears running and puts textY[0] at 111, and the pause shows that nothing moves it
		// afterwards.
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(menu.inSubMenu);
		assertFalse(menu.running);
		assertEquals(111, menu.textY[0]);
		Phone.pause(300);
		assertEquals(111, menu.textY[0]);
	}
}
