/*
 * Walks level 1's map in one shared BattleCanvas, with the tests run in name order because each
 * starts where the last one left the player and the menus. Cells are (column, row), and mapIndex,
 * pixelX and scrollX track which part of the map is shown. The tests cover blocked and free steps,
 * a held key chaining steps, crossing screens, scouting a card, the formation screen, and the
 * in-game menu's resume and level restart.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Level 1's map: walking, scouting, the formation and the in-game menu, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	static BattleCanvas map;

	@BeforeClass
	public static void newGame() {
		map = Phone.newGame();
	}

	/**
	 * Checks the player's cell, naming the coordinate that differs when the check fails.
	 */
	void at(int col, int row) {
		assertEquals("column", col, map.cellCol);
		assertEquals("row", row, map.cellRow);
	}

	@Test
	public void a_walkingStepsBlocksAndSwitchesScreens() {
		// Level 1 starts the player at (0, 1), and UP from there is blocked.
		at(0, 1);
		Phone.step(map, Phone.UP);
		at(0, 1);
		Phone.step(map, Phone.RIGHT);
		at(1, 1);
		// (2, 1) holds a card, so RIGHT from (1, 1) leaves the player in place.
		Phone.step(map, Phone.RIGHT);
		at(1, 1);
		Phone.step(map, Phone.DOWN);
		at(1, 2);
		assertEquals(0, map.scrollX);
		// Holding RIGHT instead of tapping it keeps the player walking cell after cell. Once the
		// walk ends, the view has scrolled 16 pixels, so scrollX is -16.
		Phone.display().keyPressed(Phone.RIGHT);
		Phone.waitFor("held right to chain cells", () -> map.cellCol == 4);
		Phone.display().keyReleased(Phone.RIGHT);
		Phone.waitFor("the walk to end", () -> !map.moveInProgress);
		assertEquals(-16, map.scrollX);
		assertEquals(1, map.mapIndex);
		// Reaching column 6 switches to mapIndex 2 with pixelX back at 0, and one step left
		// returns to mapIndex 1.
		while (map.cellCol < 6) {
			Phone.step(map, Phone.RIGHT);
		}
		assertEquals(2, map.mapIndex);
		assertEquals(0, map.pixelX);
		Phone.step(map, Phone.LEFT);
		at(5, 2);
		assertEquals(1, map.mapIndex);
		// A card, then a blocking tile, across a screen's edge keep the player on this screen.
		Phone.step(map, Phone.RIGHT);
		Phone.step(map, Phone.DOWN);
		Phone.step(map, Phone.LEFT);
		at(6, 3);
		assertEquals(2, map.mapIndex);
		assertEquals(0, map.pixelX);
		while (map.cellRow < 9) {
			Phone.step(map, Phone.DOWN);
		}
		// LEFT at (6, 9) also keeps the player on column 6, now on mapIndex 7.
		Phone.step(map, Phone.LEFT);
		at(6, 9);
		assertEquals(7, map.mapIndex);
		assertEquals(0, map.pixelX);
	}

	@Test
	public void b_scoutPanelOpensOnAdjacentCardAndPoundClosesIt() {
		// walkBeside returns the arrow key that points from the player to the card, and the scout
		// cursor then takes it as its direction.
		int toCard = Phone.walkBeside(map, 2, 1);
		// Command entry 1 is scouting, which sets scoutSelecting until a direction is pressed.
		Phone.command(1);
		assertTrue(map.scoutSelecting);
		Phone.press(toCard);
		Phone.waitFor("the scout panel", () -> map.infoPanelOpen);
		// The scouted cell holds the same card value as (2, 1).
		assertEquals(map.cellGrid[2][1], map.cellGrid[map.scoutCol][map.scoutRow]);
		assertNotNull(map.detailSprite);
		// The first POUND closes the panel and drops detailSprite, and the second leaves menuOpen
		// false.
		Phone.press(Phone.POUND);
		assertFalse(map.infoPanelOpen);
		assertNull(map.detailSprite);
		Phone.press(Phone.POUND);
		assertFalse(map.menuOpen);
	}

	@Test
	public void c_formationPlacesAndTakesBackTroopsAndRefusesNone() {
		// Entry 2 opens the formation with the cursor on slot 6, just past the six soldiers in
		// slots 0 to 5.
		Phone.command(2);
		Phone.waitFor("the formation", () -> Phone.current() instanceof TroopPlacementCanvas);
		TroopPlacementCanvas formation = (TroopPlacementCanvas) Phone.current();
		assertEquals(6, formation.cursorSlot);
		// LEFT takes slot 5's soldier back into remainingType1, and RIGHT places it again.
		Phone.press(Phone.LEFT);
		assertEquals(0, map.slotTypes[5]);
		assertEquals(1, formation.remainingType1);
		Phone.press(Phone.RIGHT);
		assertEquals(1, map.slotTypes[5]);
		assertEquals(0, formation.remainingType1);
		// Six more LEFTs empty slots 5 down to 0, leaving nothing placed.
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(0, formation.cursorSlot);
		// POUND with no troops placed shows a warning and stays on the formation.
		Phone.press(Phone.POUND);
		assertTrue(formation.showWarning);
		assertSame(formation, Phone.current());
		// A single RIGHT places one soldier in slot 0, which POUND then accepts, so later tests
		// start with one soldier.
		Phone.press(Phone.RIGHT, Phone.POUND);
		Phone.waitFor("the map", () -> Phone.current() == map);
		assertEquals(1, map.slotTypes[0]);
		assertEquals(0, map.slotTypes[1]);
		Phone.press(Phone.POUND);
		assertFalse(map.menuOpen);
	}

	@Test
	public void d_inGameMenuReturnsToTheGameAndReplaysTheLevel() {
		// The left soft key on the map opens the in-game menu, a MenuCanvas with mainMenu false
		// and row 1 selected.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the in-game menu", () -> Phone.current() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) Phone.current();
		assertFalse(menu.mainMenu);
		assertEquals(1, menu.menuIndex);
		// Both the left soft key on row 1 and the right soft key return to the same map.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("back to the game", () -> Phone.current() == map);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the in-game menu", () -> Phone.current() instanceof MenuCanvas);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("back to the game", () -> Phone.current() == map);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the in-game menu", () -> Phone.current() instanceof MenuCanvas);
		MenuCanvas again = (MenuCanvas) Phone.current();
		// Row 0's left soft key opens a confirmation sub-menu. Confirming restarts level 1 with
		// its story, the start cell and six soldiers, undoing the one-soldier formation above.
		Phone.press(Phone.UP, Phone.SOFT_LEFT);
		assertTrue(again.inSubMenu);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the level anew", () -> Phone.current() == map);
		assertSame(map, Phone.shownStory());
		at(0, 1);
		assertEquals(6, map.typeOneCount);
		assertEquals(1, map.slotTypes[5]);
	}
}
