import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extra in-game screens, driven by keys from the start of S in the host. */
public class ExtrasTest {
	/**
	 * Unlike Host.awaitTop, this takes its own timeout, so a false result can serve as proof that
	 * a state never appeared within ms.
	 */
	private static boolean awaitTop(int state, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			if (Host.top() == state)
				return true;
		return false;
	}

	private static void keys(int code, int count) throws Exception {
		for (int i = 0; i < count; i++)
			Host.key(code);
	}

	/** New game from the main menu, then fire through the story and the map into level 1. */
	private static void newGameToLevel() throws Exception {
		Host.key(Host.FIRE);
		assertTrue(Host.await("inGame", true));
		// A 300 ms wait before each press, with a re-check, keeps a FIRE from landing on the level
		// (state 20), where FIRE starts the round.
		for (int i = 0; i < 20 && Host.top() != 20; i++) {
			Thread.sleep(300);
			if (Host.top() != 20)
				Host.key(Host.FIRE);
		}
		assertEquals(20, Host.top());
	}

	/** Pause menu, then Quit to menu, confirmed. */
	private static void quitToMenu() throws Exception {
		assertTrue(Host.pause());
		// Quit to menu is five steps down from Resume in the pause menu.
		keys(Host.DOWN, 5);
		Host.key(Host.FIRE);
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		assertTrue(Host.await("menuItemCount", 8));
		// Lets the loop handle the return before the next keys are sent.
		Host.settle();
	}

	/**
	 * The entry of the achievements or statistics page now shown, checked against its header. A
	 * direction key whose release the game loop missed keeps stepping, so the two are read together.
	 */
	private static int shown(String header) throws Exception {
		for (int i = 0; i < 50; i++) {
			// chosenIndex is read before and after tickerText, so the text is known to belong to
			// that entry. header takes the 1-based number twice.
			int entry = (Integer) Host.get("chosenIndex");
			String text = (String) Host.get("tickerText");
			if (entry == (Integer) Host.get("chosenIndex")
					&& text.equals(String.format(header, entry + 1, entry + 1)))
				return entry;
			Thread.sleep(20);
		}
		throw new AssertionError(Host.get("tickerText") + " at " + Host.get("chosenIndex"));
	}

	@Test
	public void tipsShowOnceEachAndNotWhenTipsAreOff() throws Exception {
		Host.start();
		Host.toMainMenu(Host.RIGHT_SOFT);
		assertEquals(1, ((byte[]) Host.get("options"))[4]); // a new save has tips on
		newGameToLevel();
		Host.key(Host.FIRE); // the round starts; its first tip comes up over the level
		assertTrue(awaitTop(32, 5000));
		// Kept so that the second run can check that this tip is not shown again.
		int tip = (Integer) Host.get("pendingMessage");
		// A FIRE sent before the box is open would be dropped.
		Thread.sleep(600); // the box opens before it takes keys
		assertTrue(((String) Host.get("lastMessage")).length() > 0);
		Host.key(Host.FIRE);
		assertTrue(awaitTop(20, 3000));

		quitToMenu(); // the same level again: that tip was seen and stays away
		newGameToLevel();
		Host.key(Host.FIRE);
		// A tip may still come up in the second run, but it must be a different one.
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (Host.top() == 32)
				assertNotEquals(tip, Host.get("pendingMessage"));

		// start() wipes the records, so tips are back on until they are switched off below.
		Host.start(); // a new save with Tips switched off in Options shows none
		Host.toMainMenu(Host.RIGHT_SOFT);
		keys(Host.DOWN, 3);
		Host.key(Host.FIRE);
		assertTrue(Host.await("menuLevel", 1));
		// Tips is the third item of Options. The cursor starts on Sound.
		keys(Host.DOWN, 2);
		Host.key(Host.FIRE);
		assertEquals(0, ((byte[]) Host.get("options"))[4]);
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("menuLevel", 0));
		// Back from Options leaves the cursor on item 4, and three UP steps reach New game (1).
		keys(Host.UP, 3);
		newGameToLevel();
		Host.key(Host.FIRE);
		assertFalse(awaitTop(32, 4000));
		// Checks that no tip appeared because the round really started, not because play never
		// began.
		assertEquals(3, Host.get("stage")); // the round did start
	}

	@Test
	public void achievementsAndStatisticsOpenFromThePauseMenuAndCloseByBack() throws Exception {
		Host.start();
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.key(Host.FIRE); // New game: the story comes first
		assertTrue(Host.await("inGame", true));
		assertTrue(awaitTop(5, 3000));
		Thread.sleep(500);
		int depth = (Integer) Host.get("stateDepth");

		assertTrue(Host.pause());
		Host.key(Host.DOWN);
		Host.key(Host.FIRE); // Achievements
		assertTrue(awaitTop(0, 3000));
		assertTrue(Host.await("inGame", true));
		Thread.sleep(300);
		assertEquals("1. Achievement 1", Host.get("tickerText"));
		assertEquals("Earn achievement 1.", Host.get("lastMessage"));
		Host.key(Host.RIGHT); // the next entry
		assertTrue(shown("%d. Achievement %d") > 0);
		assertTrue(((String) Host.get("lastMessage")).startsWith("Earn achievement "));
		Host.key(Host.LEFT); // left from the first entry wraps round to the last
		// Bounded stepping to entry 16 in case a press was missed. Entries are 0-based, so 16 is
		// the 17th.
		for (int i = 0; i < 20 && (Integer) Host.get("chosenIndex") != 16; i++)
			Host.key(Host.LEFT);
		assertEquals(16, shown("%d. Achievement %d"));
		Host.key(Host.RIGHT_SOFT); // back to the story
		assertTrue(awaitTop(5, 3000));
		// Closing the page leaves the stack as deep as before, so it replaced no state.
		assertEquals(depth, Host.get("stateDepth"));
		assertTrue((Boolean) Host.get("inGame"));

		assertTrue(Host.pause());
		keys(Host.DOWN, 2);
		Host.key(Host.FIRE); // Statistics
		assertTrue(awaitTop(1, 3000));
		Thread.sleep(300);
		assertEquals("Statistics 1/4", Host.get("tickerText"));
		assertTrue(((String) Host.get("lastMessage")).startsWith("Play time: "));
		Class[] time = { int.class, boolean.class }; // 1 h 2 min 5 s, with hours and without
		// 3725 s = 1 h 2 min 5 s. Without hours the minutes run on: 62:05.
		assertEquals("01:02:05", Host.call("formatTime", time, 3725, true));
		assertEquals("62:05", Host.call("formatTime", time, 3725, false));
		Host.key(Host.RIGHT);
		int page = shown("Statistics %d/4");
		assertTrue(page > 0);
		Thread.sleep(100);
		// A missed key release may have moved the page on. The text is checked only while the
		// index still matches.
		if (page == (Integer) Host.get("chosenIndex"))
			assertTrue(((String) Host.get("lastMessage")).startsWith(
					new String[] { "Levels passed: 0/50", "Free mode", "Rank: " }[page - 1]));
		Host.key(Host.RIGHT_SOFT);
		assertTrue(awaitTop(5, 3000));
		assertEquals(depth, Host.get("stateDepth"));
	}
}
