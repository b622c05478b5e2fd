import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Campaign play, driven by keys from the start of S in the host: a level, its results, continue. */
public class PlayTest {
	private static int gold() throws Exception {
		// Gold sits above bit 14 of timers[3] and the low 14 bits are dropped, so 0x1C000 reads as
		// 7.
		return ((int[]) Host.get("timers"))[3] >> 14;
	}

	/** New game from the main menu, through the story and the world map, to level 1's battle. */
	private static void startLevelOne() throws Exception {
		Host.newGameToStageOne();
		assertEquals(20, Host.top());
		assertEquals(1, Host.get("levelNumber"));
	}

	@Test
	public void levelPlayGuestsOrderAreServedPayAndTheLevelEnds() throws Exception {
		startLevelOne();
		assertEquals(0, gold());
		// Plays on until top reaches 25, the results. The flags are index 0 arrive, 1 order, 2
		// serve and 3 clock.
		boolean[] seen = Host.serveLevel(25);
		assertTrue("guests arrive", seen[0]);
		assertTrue("guests order", seen[1]);
		assertTrue("the hero serves", seen[2]);
		assertTrue("the clock runs", seen[3]);
		assertEquals(25, Host.top()); // level over: results
		assertEquals(6, Host.get("stage"));
		assertEquals(0, Host.get("timeLimit"));
		assertEquals(2, Host.get("waveNumber")); // both guests paid
		assertTrue((Integer) Host.get("goldIncome") > 0);
		assertTrue((Integer) Host.get("greenCount") > 0); // tips
		assertTrue(gold() > 0);
	}

	@Test
	public void aGuestTypeWithNoChanceOfAnyItemStillComesInWithNoItemOrdered() throws Exception {
		startLevelOne();
		byte[] types = (byte[]) Host.get("unitTypes");
		// Each of the 12 guest types is a 19-byte record, and its bytes 10..18 are zeroed. For
		// type 1 that is bytes 29..37.
		for (int t = 0; t < 12; t++)
			java.util.Arrays.fill(types, t * 19 + 10, t * 19 + 19, (byte) 0); // chance % of items 5..13
		Host.key(Host.FIRE); // the round starts
		int guest = -1;
		// Polls every 200 ms for up to 20 s, closing any tip on the way, until one guest
		// qualifies.
		for (long end = System.currentTimeMillis() + 20000; guest < 0 && System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (Host.top() == 32)
				Host.key(Host.FIRE); // a tip
			int[] units = (int[]) Host.get("units");
			// The units array holds 35 records of 47 ints, and o is the start of one record.
			for (int o = 0; o < 35 * 47 && guest < 0; o += 47)
				if (units[o] == 3 && units[o + 18] > 0)
					guest = o; // spawned and sent to its site
		}
		assertTrue("a guest comes in", guest >= 0);
		int[] units = (int[]) Host.get("units");
		// Ints 21..45 of the guest's record must hold no item code from 5 to 13.
		for (int k = 21; k < 46; k++)
			assertTrue("no item ordered", units[guest + k] < 5 || units[guest + k] > 13);
	}

	@Test
	public void resultsKeepStarsAndRecordsUnlockStageTwoAndGoBackToTheMap() throws Exception {
		startLevelOne();
		Host.serveLevel(25);
		assertEquals(25, Host.top());
		byte[] save = (byte[]) Host.get("saveData");
		int slot = (Integer) Host.get("slotIndex");
		int stars = ((int[]) Host.get("resultValues"))[4];
		assertEquals(4, stars); // passed, every guest paying with full patience: perfect
		// Slot records are 125 bytes, with best gold big-endian in bytes 0..1 and stars in byte 4.
		// Slot 1 uses bytes 125..129.
		assertEquals(stars, save[slot * 125 + 4]); // stage 1 record: stars
		assertEquals(gold(), (save[slot * 125] & 0xFF) << 8 | save[slot * 125 + 1] & 0xFF); // best gold
		// Byte 330 + slot holds the highest open stage. Byte 443 is set to a stage once its lineup
		// board is done, so here it is still 0.
		assertEquals(2, save[330 + slot]); // stage 2 unlocked
		assertEquals(0, save[443]);
		assertTrue(Host.pressUntilTop(Host.FIRE, 29)); // stars page, then the achievement it earned
		assertTrue(Host.await("lastMessage", "Achievement unlocked\nAchievement 9\nAchievement 9 earned."));
		assertTrue(Host.pressUntilTop(Host.FIRE, 5)); // the story told after stage 1
		assertEquals(6, Host.get("eventIndex"));
		assertTrue(Host.await("lastMessage", "Story 7, line 1."));
		// Bounded to 10 presses, so a stuck story fails the next assert instead of hanging.
		for (int i = 0; i < 10 && Host.top() != 3; i++)
			Host.key(Host.FIRE); // its lines, then the map
		assertEquals(3, Host.top());
		Thread.sleep(500);
		Host.key(Host.LEFT); // back to stage 1: played, so it asks first
		assertTrue(Host.pressUntilTop(Host.FIRE, 4));
		assertTrue(Host.await("lastMessage", "Play this level again?"));
		assertTrue(Host.pressUntilTop(Host.FIRE, 20)); // yes: stage 1 again
		assertEquals(1, Host.get("levelNumber"));
	}

	@Test
	public void aFailedLevelKeepsNoRecordAndFirePlaysItAgain() throws Exception {
		startLevelOne();
		// Waits up to two minutes for the results screen (top 25), closing tips as they open.
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end && Host.top() != 25;) {
			if (Host.top() == 32)
				Host.key(Host.FIRE); // a tip; no guest is served, so each one leaves in the end
			Thread.sleep(300);
		}
		assertEquals(25, Host.top());
		assertTrue(Host.await("lastMessage", "Level failed. Play it again?"));
		assertEquals(0, ((int[]) Host.get("resultValues"))[4]);
		byte[] save = (byte[]) Host.get("saveData");
		int slot = (Integer) Host.get("slotIndex");
		assertEquals(1, save[slot * 125 + 4]); // stage 1 open, no stars kept
		assertEquals(0, save[330 + slot]); // stage 2 stays locked
		assertTrue(Host.pressUntilTop(Host.FIRE, 20)); // try again
		assertEquals(1, Host.get("levelNumber"));
		assertEquals(0, Host.get("waveNumber"));
	}

	@Test
	public void continueResumesTheSavedCampaignAfterQuitAndRestart() throws Exception {
		startLevelOne();
		assertTrue(Host.pause());
		// Five steps down from the top of the pause menu reach Quit to menu.
		for (int i = 0; i < 5; i++)
			Host.key(Host.DOWN);
		Host.key(Host.FIRE); // Quit to menu asks first
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		assertTrue(Host.await("gameLoaded", false));
		assertTrue(Host.await("menuItemCount", 8));
		Host.key(Host.RIGHT_SOFT); // exit the app, which writes the records
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		// The game thread reads null once the app has exited, and only then is the host restarted.
		assertTrue(Host.await("thread", null));
		Thread.sleep(500);

		Host.restart();
		Host.toMainMenu(Host.RIGHT_SOFT);
		assertEquals(0, Host.get("menuCursor")); // Continue is enabled
		Host.key(Host.FIRE);
		assertTrue(Host.await("inGame", true));
		for (int i = 0; i < 20 && Host.top() != 20; i++)
			Host.key(Host.FIRE);
		assertEquals(20, Host.top()); // back in stage 1 of campaign slot 0
		assertEquals(1, Host.get("levelNumber"));
		assertEquals(0, Host.get("slotIndex"));
		assertEquals(1, ((byte[]) Host.get("saveData"))[328]);
	}
}
