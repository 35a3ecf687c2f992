import javax.microedition.lcdui.Displayable;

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

	/** Presses and releases each key in turn, giving the game time to take it. */
	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			pause(120);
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
		long end = System.currentTimeMillis() + 20000;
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
}
