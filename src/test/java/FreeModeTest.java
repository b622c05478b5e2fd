import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free mode from the main menu to the end of the game and the top-10 table, driven by keys. */
public class FreeModeTest {
	/** The screen on top of the in-game stack (keyTimers up to aiState), or -1. */
	private static int screen() throws Exception {
		int depth = (Integer) Host.get("aiState");
		return depth <= 0 ? -1 : ((int[]) Host.get("keyTimers"))[depth - 1];
	}

	/** Waits up to seconds for the screen on top to be id. */
	private static boolean awaitScreen(int id, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10 && screen() != id; i++)
			Thread.sleep(100);
		return screen() == id;
	}

	private static void startFreeMode() throws Exception {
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
		assertTrue(++presses < 30);
		Host.key(Host.FIRE);
		Thread.sleep(300);
	}

	private static String message() throws Exception {
		return (String) Host.get("lastMessage");
	}

	@Test
	public void freeModePlaysUntilAGuestIsLostThenShowsTheTable() throws Exception {
		startFreeMode();
		assertTrue(Host.await("stage", 3)); // the intro banner gives way to play
		// Doing nothing, the first guest's patience runs out: that loses the game (stage 5).
		for (int i = 0; i < 900 && (Integer) Host.get("stage") < 5; i++)
			Thread.sleep(100);
		assertEquals(1, Host.get("killCount"));
		assertTrue(awaitScreen(25, 15)); // results, after the game-over banner
		assertEquals(0, ((int[]) Host.get("timers"))[3] >> 14); // no guest paid: the score is 0
		while (screen() == 25) // keys do nothing until the results text is out
			fire();
		assertTrue(awaitScreen(31, 5)); // 0 does not rank: straight to the table
		String table = message(); // ten lines of texts[67], best first: the default top 10
		assertTrue(table.indexOf("ANNA 1,000\n") >= 0 && table.indexOf("JACK 100\n") > table.indexOf("ANNA"));
		while ((Boolean) Host.get("inGame"))
			fire();
		assertTrue(Host.await("menuItemCount", 8));
		Thread.sleep(500);
		assertEquals(false, Host.get("inGame")); // back in the main menu, no new game begun
	}

	@Test
	public void theTableIsKeptInRmsAcrossARestart() throws Exception {
		startFreeMode();
		byte[] table = hsc(); // with no save the start stored the default table in the cache
		assertTrue(table != null && table.length > 0);
		Thread.sleep(500);
		Host.key(Host.RIGHT_SOFT); // pause menu
		assertTrue(Host.await("inGame", false));
		for (int i = 0; i < 5; i++)
			Host.key(Host.DOWN);
		Host.key(Host.FIRE); // Quit to menu, confirmed
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		assertTrue(Host.await("gameLoaded", false));
		assertTrue(Host.await("menuItemCount", 8));
		Host.key(Host.RIGHT_SOFT); // Exit, confirmed: the cache goes to RMS "mrg_rms"
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		assertTrue(Host.await("thread", null));
		Thread.sleep(500);
		Host.restart();
		assertTrue(Host.await("confirmOpen", true));
		// The save was kept too, so the restart did not set the default table again.
		assertNotNull(Host.call("getCachedBytes", new Class[] { String.class }, "ssp"));
		assertArrayEquals(table, hsc());
	}

	private static byte[] hsc() throws Exception {
		return (byte[]) Host.call("getCachedBytes", new Class[] { String.class }, "hsc");
	}
}
