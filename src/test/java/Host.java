import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts S in MicroEmulator's headless host, sends it keys and reads GameScreen's static state. */
final class Host {
	/**
	 * MIDP game-key codes as the host reports them. They are negative; digit keys are sent as
	 * their char codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Class screen;

	private static File home;

	/**
	 * Starts S with no records. The host keeps RMS files under the home it saw at its first start
	 * in this JVM, so that home is emptied of them.
	 */
	static void start() throws Exception {
		// The host reads user.home only at its first start in this JVM, so it is set once and
		// later starts reuse it.
		if (home == null) {
			// A unique temp name is taken, and the file is then swapped for a directory of that
			// name.
			home = File.createTempFile("home", "");
			home.delete();
			home.mkdir();
			System.setProperty("user.home", home.getPath());
		}
		// Removes the host's record files so the game starts with no saves.
		delete(new File(home, ".microemulator"));
		restart();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** Starts S again on the same records. Each start loads the game's classes anew. */
	static void restart() throws Exception {
		// The previous MIDlet is kept so the wait below takes the new instance, not the one still
		// registered.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		screen = null;
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--rms", "file", "S" });
			}
		});
		// A daemon thread, so a host that never returns does not keep the JVM alive after the
		// tests.
		host.setDaemon(true);
		host.start();
		// Waits up to 200 × 50 ms = 10 s for the new MIDlet.
		for (int i = 0; i < 200 && screen == null; i++) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet != before && midlet.getClass().getName().equals("S"))
				screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
			else
				Thread.sleep(50);
		}
		if (screen == null)
			throw new IllegalStateException("S did not start");
	}

	/** Answers the sound question (yes: FIRE, no: RIGHT_SOFT) and leaves the splash for the main menu. */
	static void toMainMenu(int answer) throws Exception {
		if (!await("confirmOpen", true))
			throw new IllegalStateException("no sound question");
		// The question takes keys only once the loop has run, so an answer sent earlier would be
		// lost.
		settle();
		key(answer);
		if (!await("splashShown", true)) // keys leave the splash only once it is up
			throw new IllegalStateException("no splash");
		key(FIRE);
		// Up to 300 × 50 ms = 15 s for the menu to be built.
		for (int i = 0; i < 300 && (Integer) get("menuItemCount") == 0; i++)
			Thread.sleep(50);
		settle();
	}

	/** From a fresh start: New game, then FIRE through the intro story and the world map into stage 1. */
	static void newGameToStageOne() throws Exception {
		start();
		toMainMenu(RIGHT_SOFT);
		key(FIRE); // New game
		if (!await("inGame", true))
			throw new IllegalStateException("New game did not start");
		for (int i = 0; i < 30 && top() != 20; i++)
			key(FIRE); // story lines, then stage 1 on the map
	}

	static Object get(String name) throws Exception {
		Field field = screen.getDeclaredField(name);
		field.setAccessible(true);
		// Passing null as the receiver reads static fields only.
		return field.get(null);
	}

	/** Runs a private static GameScreen method. */
	static Object call(String name, Class[] types, Object... args) throws Exception {
		Method method = screen.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	/** Waits up to 15 s for a GameScreen field to hold value; returns whether it did. */
	static boolean await(String name, Object value) throws Exception {
		for (int i = 0; i < 300; i++) {
			Object now = get(name);
			// equals lets a boxed field match an Integer or Boolean argument. A null value matches
			// only a null field.
			if (value == null ? now == null : value.equals(now))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The screen state on top of the in-game stack (stateStack, depth stateDepth); -1 when empty. */
	static int top() throws Exception {
		int depth = (Integer) get("stateDepth");
		return depth <= 0 ? -1 : ((int[]) get("stateStack"))[depth - 1];
	}

	/** Waits up to 15 s for state to be on top; returns whether it was. */
	static boolean awaitTop(int state) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (top() == state)
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Presses code, as a player would, until state is on top: a press is ignored while a text box
	 * or a transition is still opening.
	 */
	static boolean pressUntilTop(int code, int state) throws Exception {
		// At most 20 presses 250 ms apart, then up to 15 s more for the state.
		for (int i = 0; i < 20 && top() != state; i++) {
			key(code);
			Thread.sleep(250);
		}
		return awaitTop(state);
	}

	/** Opens the pause menu by the right soft key: pressed again if it was dropped, a tip closed first. */
	static boolean pause() throws Exception {
		for (int i = 0; i < 20 && (Boolean) get("inGame"); i++) {
			// A tip on top (state 32) takes FIRE to close, and RIGHT_SOFT would not reach the
			// pause menu.
			key(top() == 32 ? FIRE : RIGHT_SOFT);
			Thread.sleep(300); // keys are dropped while a level's opening banner runs
		}
		return await("inGame", false);
	}

	/** Jumps the cursor by direction keys to the building at (x, y). */
	static void moveTo(int x, int y) throws Exception {
		// At most 8 steps. Each key moves along the axis with the larger distance, and stops when
		// the camera target equals (x, y).
		for (int i = 0; i < 8; i++) {
			int dx = x - (Integer) get("cameraTargetX"), dy = y - (Integer) get("cameraTargetY");
			if (dx == 0 && dy == 0)
				return;
			if (Math.abs(dx) >= Math.abs(dy))
				key(dx > 0 ? RIGHT : LEFT);
			else
				key(dy > 0 ? DOWN : UP);
		}
	}

	/** Keys that move and pick in a puzzle; a reordering puzzle ends after some of them. */
	private static final int[] PUZZLE_KEYS = { UP, FIRE, UP, FIRE, DOWN, FIRE, RIGHT, FIRE };

	/**
	 * Serves every guest by keys until state is on top or 45 s have passed. A seated guest with an
	 * order is sent to the kitchen (select its table), the hero cooks for the guest there (select
	 * the kitchen), and takes the bill from the guest waiting at the gate (select the counter,
	 * building 18). Tips are closed, puzzles (states 22-24) played by keys. Returns what was seen:
	 * [guests, orders, served, timer ran, a puzzle's result].
	 */
	static boolean[] serveLevel(int state) throws Exception {
		boolean[] seen = new boolean[5];
		int firstTime = -1, puzzleKey = 0;
		long end = System.currentTimeMillis() + 45000;
		while (System.currentTimeMillis() < end && top() != state) {
			if (top() == 32) { // a tip
				key(FIRE);
				continue;
			}
			if (top() >= 22 && top() <= 24) {
				seen[4] |= top() == 24; // its result
				// Only state 23 gets the move-and-pick keys, cycled. States 22 and 24 advance by
				// FIRE.
				key(top() == 23 ? PUZZLE_KEYS[puzzleKey++ % PUZZLE_KEYS.length] : FIRE);
				continue;
			}
			int[] units = (int[]) get("units");
			int[] buildings = (int[]) get("buildings");
			int hero = (Integer) get("playerUnit");
			if ((Integer) get("stage") == 3) {
				int time = (Integer) get("timeLimit");
				if (firstTime < 0)
					firstTime = time;
				seen[3] |= time < firstTime;
			}
			int best = 0, x = 0, y = 0;
			for (int u = 1; u <= 35; u++) {
				int o = (u - 1) * 47, site = units[o + 18];
				if (units[o] != 3 || site <= 0)
					continue;
				seen[0] = true;
				int type = buildings[(site - 1) * 6], order = units[o + 21];
				seen[1] |= type == 1 && order >= 5 && order != 14;
				boolean there = units[o + 1] == 3 && (buildings[(site - 1) * 6 + 5] & 0xFF) == u;
				boolean kitchenFree = buildings[10 * 6 + 5] == 0; // building 11, the kitchen
				// A guest must have an order of 5 or more to rank. Rank 3 takes the bill, 2 cooks,
				// and 1 sends a guest from its table when the kitchen is free.
				int rank = !there || order < 5 ? 0 : type == 20 && order == 14 ? 3 : type == 2 ? 2
						: type == 1 && order != 14 && kitchenFree ? 1 : 0;
				if (rank > best) {
					best = rank;
					x = rank == 3 ? 10 : buildings[(site - 1) * 6 + 1]; // the counter is at (10, 20)
					y = rank == 3 ? 20 : buildings[(site - 1) * 6 + 2];
				}
			}
			if (best > 0 && units[(hero - 1) * 47 + 21] == 0) {
				moveTo(x, y);
				key(FIRE);
				// Set only when a cook or bill selection left the hero with an order.
				seen[2] |= best >= 2 && units[(hero - 1) * 47 + 21] != 0; // an errand (units is the live array)
			} else {
				Thread.sleep(200);
			}
		}
		return seen;
	}

	/** Presses and releases a key, then lets the game loop handle it. */
	static void key(int code) throws Exception {
		press(code);
		release(code);
		settle();
	}

	/** Waits until the game loop has run two more passes, so that a key sent has been handled. */
	static void settle() throws Exception {
		// Two passes, because a key may arrive mid-pass. Each wait is up to 5 s, and it stops once
		// the loop thread is gone.
		for (int pass = 0; pass < 2 && get("thread") != null; pass++) {
			Object start = get("frameCount");
			for (int i = 0; i < 500 && start.equals(get("frameCount")); i++)
				Thread.sleep(10);
		}
	}

	static void press(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// 50 ms between press and release, so the loop sees the key held.
		Thread.sleep(50);
	}

	/** Releases a key; once the press has ended the MIDlet there is nothing to release it on. */
	static void release(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// After an exit key ends the MIDlet there is no display, and the release is skipped.
		if (display != null)
			display.keyReleased(code);
		Thread.sleep(50);
	}
}
