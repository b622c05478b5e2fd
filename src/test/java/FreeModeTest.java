import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Free mode from the main menu to the end of the game and the top-10 table, driven by keys. */
public class FreeModeTest {
	/** The screen on top of the in-game stack (stateStack up to stateDepth), or -1. */
	private static int screen() throws Exception {
		int depth = (Integer) Host.get("stateDepth");
		// Same rule as Host.top: stateDepth 0 or less means an empty stack.
		return depth <= 0 ? -1 : ((int[]) Host.get("stateStack"))[depth - 1];
	}

	/** Waits up to seconds for the screen on top to be id. */
	private static boolean awaitScreen(int id, int seconds) throws Exception {
		// Polls every 100 ms, so seconds × 10 checks.
		for (int i = 0; i < seconds * 10 && screen() != id; i++)
			Thread.sleep(100);
		return screen() == id;
	}

	private static int get(String name) throws Exception {
		return (Integer) Host.get(name);
	}

	/** The gold total free mode counts its stages by (timers[3] in 1/16384). */
	private static int gold() throws Exception {
		// timers[3] keeps 14 fraction bits, so shifting right by 14 gives whole gold. For example
		// 327680 >> 14 = 20.
		return ((int[]) Host.get("timers"))[3] >> 14;
	}

	/** What the game scores: the results' total. */
	private static int score() throws Exception {
		// Must equal the gold total once the shown total has finished counting up, as serve()
		// asserts.
		return get("goldIncome") + get("greenCount") + get("bankCoins");
	}

	private static void startFreeMode() throws Exception {
		// presses is static and shared by both tests, so the 30-press limit is counted per test.
		presses = 0;
		Host.start();
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		assertTrue(Host.await("menuCursor", 3));
		Host.key(Host.FIRE); // Free mode
		assertTrue(Host.await("inGame", true));
		assertTrue(awaitScreen(20, 15));
		assertEquals(1, Host.get("playMode"));
	}

	/** Presses fire as a player does while a text is still being written out, at most 30 times. */
	private static int presses;

	private static void fire() throws Exception {
		// A limit of 30 presses keeps a screen that never advances from looping forever.
		assertTrue(++presses < 30);
		Host.key(Host.FIRE);
		Thread.sleep(300);
	}

	private static String message() throws Exception {
		return (String) Host.get("lastMessage");
	}

	/**
	 * Serves guests by keys as PlayTest does (the table sends a seated guest with an order to the
	 * kitchen, the kitchen has the hero cook, the counter at (10, 20) takes the bill at the gate),
	 * but sends only the first {@code guests} to the kitchen; the next one is left at its table.
	 * Returns the gold total after each payment, once the game has counted it.
	 */
	private static int[] serve(int guests) throws Exception {
		int[] totals = new int[guests];
		int sent = 0, paid = 0;
		// Time budget of 30 s plus 15 s per guest. For example 5 guests gives 105 s.
		long end = System.currentTimeMillis() + 30000 + guests * 15000;
		while (paid < guests && System.currentTimeMillis() < end) {
			assertEquals("play goes on", 3, get("stage"));
			if (screen() == 32) { // a tip
				Host.key(Host.FIRE);
				continue;
			}
			int[] units = (int[]) Host.get("units");
			int[] buildings = (int[]) Host.get("buildings");
			int hero = get("playerUnit");
			int best = 0, x = 0, y = 0, guest = 0;
			for (int u = 1; u <= 35; u++) {
				// Units are 47 ints each, and unit u is 1-based. Offset 18 holds the 1-based
				// building (site) and offset 21 the order.
				int o = (u - 1) * 47, site = units[o + 18];
				if (units[o] != 3 || site <= 0)
					continue;
				int type = buildings[(site - 1) * 6], order = units[o + 21];
				// Building records are 6 ints: slot 0 type, slots 1 and 2 the cursor position, and
				// slot 5's low byte is the unit there.
				boolean there = units[o + 1] == 3 && (buildings[(site - 1) * 6 + 5] & 0xFF) == u;
				boolean kitchenFree = buildings[10 * 6 + 5] == 0; // building 11, the kitchen
				// The highest rank wins: 3 takes the bill at the counter, 2 cooks in the kitchen,
				// 1 sends a guest from its table. Sending stops once guests have been sent, so the
				// next guest waits.
				int rank = !there ? 0 : type == 20 && order == 14 ? 3 : type == 2 && order == 5 ? 2
						: type == 1 && order == 5 && kitchenFree && sent < guests ? 1 : 0;
				if (rank > best) {
					best = rank;
					guest = u;
					x = rank == 3 ? 10 : buildings[(site - 1) * 6 + 1];
					y = rank == 3 ? 20 : buildings[(site - 1) * 6 + 2];
				}
			}
			// Acts only while the hero has no order of its own.
			if (best > 0 && units[(hero - 1) * 47 + 21] == 0) {
				Host.moveTo(x, y);
				Host.key(Host.FIRE);
				units = (int[]) Host.get("units");
				// Re-read after the key. The guest counts as sent only once its site is now a
				// kitchen (type 2).
				if (best == 1 && buildings[(units[(guest - 1) * 47 + 18] - 1) * 6] == 2)
					sent++; // the guest walks to the kitchen
			} else {
				Thread.sleep(200);
			}
			// waveNumber counts payments, so it rises by one per paid guest.
			if (get("waveNumber") > paid) { // a guest paid
				paid = get("waveNumber");
				// Up to 3 s for the shown total to count up and be taken up as the stage reached.
				for (int i = 0; i < 30 && (gold() != score() || get("lastGoldChecked") != gold()); i++)
					Thread.sleep(100); // the shown total counts up to the score
				assertEquals(score(), gold());
				assertEquals("the stage reached follows the gold total", gold(), get("lastGoldChecked"));
				totals[paid - 1] = gold();
			}
		}
		assertEquals(guests, paid);
		return totals;
	}

	/** Types on the keypad: each char of keys is a digit key pressed once (multi-tap). */
	private static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++)
			Host.key(keys.charAt(i));
	}

	private static String typed() throws Exception {
		return (String) Host.get("inputText");
	}

	@Test
	public void freeModeGoesOnUntilAGuestIsLostThenARankingScoreIsNamedIntoTheTableWhichSurvivesARestart() throws Exception {
		startFreeMode();
		assertTrue(Host.await("stage", 3)); // the intro banner gives way to play
		// Free mode has no time limit: guest after guest is served and pays, and the gold total,
		// by which free mode counts its stages, rises with each payment and is taken up as the
		// stage reached (lastGoldChecked) while play goes on.
		int[] totals = serve(5);
		for (int i = 0; i < 5; i++) {
			assertTrue("gold rises: " + java.util.Arrays.toString(totals), totals[i] > (i == 0 ? 0 : totals[i - 1]));
			// At least 20 per guest. For example after 3 payments the total is at least 60.
			assertTrue(totals[i] >= 20 * (i + 1)); // bill 10 + order 10, and a tip
		}
		assertEquals(0, get("killCount"));
		int score = score();
		// The table's last entry is JACK 100 and the one above is IDA 200, so a score between them
		// ranks 10th.
		assertTrue("beats JACK 100: " + score, score > 100 && score < 200);
		// The next guest is left waiting at its table: when its patience runs out the game is lost.
		for (int i = 0; i < 900 && get("stage") < 5; i++)
			Thread.sleep(100);
		assertEquals(5, get("stage"));
		assertEquals(1, get("killCount"));
		assertEquals(5, get("waveNumber"));
		assertEquals(score, score());
		assertTrue(awaitScreen(25, 20)); // results, after the game-over banner
		// fire() fails after 30 presses in all, so this cannot loop forever.
		while (screen() == 25) // keys do nothing until the results text is out
			fire();
		assertEquals(30, screen()); // the score ranks: name entry
		assertTrue(Host.await("textInputActive", true));
		assertEquals("", typed());
		// The digit chars equal the MIDP numeric key codes ('5' is 53). Two presses of 5 step J to
		// K.
		type("55"); // multi-tap: J, K
		assertEquals("K", typed());
		type("2");
		type("8");
		type("33");
		assertEquals("KATE", typed());
		type("4");
		assertEquals("KATEG", typed());
		// -8 is the clear key code.
		Host.key(-8); // the clear key deletes the last letter
		assertEquals("KATE", typed());
		Host.key(Host.FIRE); // confirm
		assertTrue(awaitScreen(31, 5));
		String[] lines = message().split("\n"); // texts[67] per entry, best first
		String[] names = { "ANNA", "BEN", "CLARA", "DAVID", "EMMA", "FRANK", "GRACE", "HENRY", "IDA", "KATE" };
		assertEquals(10, lines.length);
		for (int i = 0; i < 10; i++)
			assertEquals(names[i] + " " + (i < 9 ? (i == 0 ? "1,000" : (10 - i) * 100 + "") : score + ""), lines[i]);
		assertTrue(message().indexOf("JACK") < 0); // the 10th dropped out

		// The table is kept in RMS "mrg_rms" when the app exits, and read back on the next start.
		while ((Boolean) Host.get("inGame"))
			fire();
		assertTrue(Host.await("menuItemCount", 8));
		Host.key(Host.RIGHT_SOFT); // Exit, confirmed
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		// thread null means the game loop has ended, so the exit is complete.
		assertTrue(Host.await("thread", null));
		Thread.sleep(500);
		// A restart without start() keeps the records written at exit.
		Host.restart();
		assertTrue(Host.await("confirmOpen", true)); // the sound question of the new start
		byte[] stored = hsc();
		assertNotNull(stored);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
		for (int i = 0; i < 10; i++) {
			assertEquals(names[i], in.readUTF());
			// Record layout per entry: UTF name, int score, then an int that is not checked.
			assertEquals(i < 9 ? (10 - i) * 100 : score, in.readInt());
			in.readInt();
		}
	}

	@Test
	public void freeModePlaysUntilAGuestIsLostThenShowsTheTable() throws Exception {
		startFreeMode();
		// The host keeps one RMS home per JVM, so the table may hold the other test's entry.
		byte[] before = hsc();
		assertTrue(Host.await("stage", 3)); // the intro banner gives way to play
		// Doing nothing, the first guest's patience runs out: that loses the game (stage 5).
		for (int i = 0; i < 900 && (Integer) Host.get("stage") < 5; i++)
			Thread.sleep(100);
		assertEquals(1, Host.get("killCount"));
		assertTrue(awaitScreen(25, 15)); // results, after the game-over banner
		// The score is 0 when no guest paid.
		assertEquals(0, ((int[]) Host.get("timers"))[3] >> 14); // no guest paid: the score is 0
		while (screen() == 25) // keys do nothing until the results text is out
			fire();
		assertTrue(awaitScreen(31, 5)); // 0 does not rank: straight to the table
		String[] lines = message().split("\n"); // ten lines of texts[67], best first
		assertEquals(10, lines.length);
		assertEquals("ANNA 1,000", lines[0]);
		for (int i = 0; i < 10; i++)
			assertTrue(lines[i], !lines[i].endsWith(" 0"));
		assertArrayEquals(before, hsc()); // the table is as it was
		while ((Boolean) Host.get("inGame"))
			fire();
		assertTrue(Host.await("menuItemCount", 8));
		Thread.sleep(500);
		assertEquals(false, Host.get("inGame")); // back in the main menu, no new game begun
	}

	private static byte[] hsc() throws Exception {
		return (byte[]) Host.call("getCachedBytes", new Class[] { String.class }, "hsc");
	}
}
