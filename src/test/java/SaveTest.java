/*
 * Checks saving and loading through record 1 of the store named STORE. The tests run in name order
 * because they share one emulator and its in-memory store across restarts. A new game's story
 * writes the save, and destroyApp during play writes the player's position and formation. A
 * restarted MIDlet offers Load on row 1 and resumes from that save, while New Game with a save
 * first asks for confirmation.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** New game, the save the story leaves, destroyApp's save, loading it and the overwrite prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	static BattleCanvas map;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void a_newGameStartsLevelOneAndItsStoryLeavesASave() throws Exception {
		MenuCanvas menu = Phone.mainMenu();
		assertTrue(menu.noSaveData);
		Phone.press(Phone.SOFT_LEFT);
		map = Phone.shownStory();
		assertEquals(1, map.levelNo);
		assertTrue(map.levelText.length() > 20);
		// The record's first byte is levelNo, so a 1 there shows the story has saved level 1.
		Phone.waitFor("the save", () -> Phone.savedRecord()[0] == 1);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the map", () -> !map.showIntro);
		assertEquals(0, map.cellCol);
		assertEquals(1, map.cellRow);
	}

	@Test
	public void b_destroyAppSavesTheRunningGame() throws Exception {
		// Moves the player to (1, 2) and takes slot 5's soldier out, so the save differs from a
		// fresh game's.
		Phone.step(map, Phone.DOWN);
		Phone.step(map, Phone.RIGHT);
		Phone.command(2);
		Phone.waitFor("the formation", () -> Phone.current() instanceof TroopPlacementCanvas);
		Phone.press(Phone.LEFT, Phone.POUND);
		Phone.waitFor("the map", () -> Phone.current() == map);
		Phone.press(Phone.POUND);
		MIDletBridge.getMIDletAccess().destroyApp(true);
		byte[] saved = Phone.savedRecord();
		// levelNo, digitLevel, speedLevel, frameOffset (4 bytes), facingLeft, cellCol, cellRow
		assertEquals(1, saved[8]);
		assertEquals(2, saved[9]);
		// With no game running, as on the main menu, destroyApp keeps the save.
		Phone.restart();
		Phone.mainMenu();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertArrayEquals(saved, Phone.savedRecord());
	}

	@Test
	public void c_loadContinuesTheSavedLevelAtTheSavedPosition() {
		// The restarted menu finds the save, so noSaveData is false and the cursor starts on Load,
		// row 1.
		Phone.restart();
		MenuCanvas menu = Phone.mainMenu();
		assertFalse(menu.noSaveData);
		assertEquals(1, menu.menuIndex);
		Phone.press(Phone.SOFT_LEFT);
		BattleCanvas loaded = Phone.shownStory();
		assertNotSame(map, loaded);
		assertEquals(1, loaded.levelNo);
		assertEquals(1, loaded.cellCol);
		assertEquals(2, loaded.cellRow);
		// The formation change from the second test survives: slot 5 is empty and slot 4 still
		// holds a soldier.
		assertEquals(0, loaded.slotTypes[5]);
		assertEquals(1, loaded.slotTypes[4]);
		assertEquals(0, loaded.cellGrid[2][1]);
	}

	@Test
	public void d_newGameWithASaveAsksBeforeOverwriting() {
		Phone.restart();
		MenuCanvas menu = Phone.mainMenu();
		// UP from Load reaches New Game on row 0, and with a save present its left soft key opens
		// a sub-menu instead of starting a game.
		Phone.press(Phone.UP, Phone.SOFT_LEFT);
		assertTrue(menu.inSubMenu);
		assertSame(menu, Phone.current());
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(menu.inSubMenu);
		// Two left soft keys reopen the prompt and confirm it, which starts level 1 anew at (0, 1)
		// with slot 5 filled again.
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		BattleCanvas fresh = Phone.shownStory();
		assertEquals(1, fresh.levelNo);
		assertEquals(0, fresh.cellCol);
		assertEquals(1, fresh.cellRow);
		assertEquals(1, fresh.slotTypes[5]);
	}
}
