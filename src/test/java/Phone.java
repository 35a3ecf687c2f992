import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs GameMidlet in headless MicroEmulator, as the phone's application manager starts it, and
 * sends keys through the emulator's display.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

	interface Check {
		boolean holds() throws Exception;
	}

	/** Starts the emulator with an in-memory record store and GameMidlet in it. */
	static GameMidlet start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		waitFor("GameMidlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && current() != null);
		return midlet();
	}

	/** Starts GameMidlet anew in the same emulator, so the record store is kept. */
	static GameMidlet restart() {
		GameMidlet old = midlet();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("a new GameMidlet", () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && current() instanceof MenuCanvas);
		return midlet();
	}

	static GameMidlet midlet() {
		return (GameMidlet) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases each key in turn and waits until the game has taken it. */
	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			boolean[] taken = {false};
			display().getDisplay().callSerially(() -> taken[0] = true);
			waitFor("the key to be taken", () -> taken[0]);
			pause(30);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, Check check) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				if (check.holds()) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	/** Skips the logo with a key and ends the splash with another, and returns the main menu. */
	static MenuCanvas mainMenu() {
		MenuCanvas menu = (MenuCanvas) current();
		press(DOWN, DOWN);
		waitFor("the main menu", () -> !menu.splash);
		return menu;
	}

	/** Starts a new game from the main menu and dismisses the story. */
	static BattleCanvas newGame() {
		start();
		mainMenu();
		press(SOFT_LEFT);
		BattleCanvas map = shownStory();
		press(DOWN);
		waitFor("the map", () -> !map.showIntro);
		return map;
	}

	/** Waits for the loading screen to end in a level's story. */
	static BattleCanvas shownStory() {
		waitFor("a level's story", () -> ((BattleCanvas) current()).showIntro && !((BattleCanvas) current()).loading);
		// A player reads it for a while; each of its paints saves the game.
		pause(200);
		return (BattleCanvas) current();
	}

	/** The saved game, as the game writes it to the record store. */
	static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("STORE", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** Walks one cell, or tries to, and waits until the player stands still. */
	static void step(BattleCanvas map, int key) {
		press(key);
		waitFor("the step to end", () -> !map.moveInProgress && map.moveFrames == 0);
	}

	/**
	 * Walks the shortest way over free cells to a free cell beside the given one, on its screen,
	 * and returns the arrow key that points from there to it.
	 */
	static int walkBeside(BattleCanvas map, int col, int row) {
		int[] dc = {0, 0, -1, 1}, dr = {-1, 1, 0, 0}, keys = {UP, DOWN, LEFT, RIGHT};
		int[][] from = new int[30][12];
		for (int[] column : from) {
			Arrays.fill(column, -1);
		}
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		queue.add(new int[] {map.cellCol, map.cellRow});
		from[map.cellCol][map.cellRow] = 4;
		while (!queue.isEmpty()) {
			int[] cell = queue.poll();
			for (int d = 0; d < 4; d++) {
				if (cell[0] - dc[d] == col && cell[1] - dr[d] == row && cell[0] / 6 == col / 6 && cell[1] / 6 == row / 6) {
					List<Integer> path = new ArrayList<Integer>();
					for (int c = cell[0], r = cell[1]; from[c][r] != 4; ) {
						int back = from[c][r];
						path.add(0, keys[back]);
						c -= dc[back];
						r -= dr[back];
					}
					for (int key : path) {
						step(map, key);
					}
					assertTrue("walked to " + cell[0] + "," + cell[1], map.cellCol == cell[0] && map.cellRow == cell[1]);
					return keys[d ^ 1];
				}
				int c = cell[0] + dc[d], r = cell[1] + dr[d];
				if (c >= 0 && c < 30 && r >= 0 && r < 12 && from[c][r] == -1 && map.cellGrid[c][r] == 100 && map.isValidTile(c, r)) {
					from[c][r] = d;
					queue.add(new int[] {c, r});
				}
			}
		}
		throw new AssertionError("no way to " + col + "," + row);
	}

	/** Chooses an entry of the command menu opened with *. */
	static void command(int entry) {
		press(STAR);
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(STAR);
	}

	/** Points the battle cursor at the card beside the player and waits for the battle. */
	static BattleCanvas2 battle(int key) {
		command(0);
		press(key);
		waitFor("the battle", () -> current() instanceof BattleCanvas2);
		return (BattleCanvas2) current();
	}

	/** Types the shown digits until the battle is won and its result shows. */
	static void win(BattleCanvas2 fight) {
		waitFor("the battle's result", () -> {
			assertTrue("the battle is lost", fight.screenState != fight.stateLose);
			if (fight.screenState == fight.stateSelect && fight.commandIndex < 4) {
				press(49 + fight.commandSequence[fight.commandIndex]);
			}
			return fight.victoryShown;
		});
	}
}
