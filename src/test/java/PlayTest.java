import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Campaign play, driven by keys from the start of S in the host: a level, its results, continue. */
public class PlayTest {
	private static int gold() throws Exception {
		return ((int[]) Host.get("timers"))[3] >> 14;
	}

	/** New game from the main menu, through the story and the world map, to level 1's battle. */
	private static void startLevelOne() throws Exception {
		Host.start();
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.key(Host.FIRE); // New game
		assertTrue(Host.await("inGame", true));
		for (int i = 0; i < 30 && Host.top() != 20; i++)
			Host.key(Host.FIRE); // story lines, then stage 1 on the map
		assertEquals(20, Host.top());
		assertEquals(1, Host.get("levelNumber"));
	}

	/** Jumps the cursor by direction keys to the building at (x, y). */
	private static void moveTo(int x, int y) throws Exception {
		for (int i = 0; i < 8; i++) {
			int dx = x - (Integer) Host.get("cameraTargetX"), dy = y - (Integer) Host.get("cameraTargetY");
			if (dx == 0 && dy == 0)
				return;
			if (Math.abs(dx) >= Math.abs(dy))
				Host.key(dx > 0 ? Host.RIGHT : Host.LEFT);
			else
				Host.key(dy > 0 ? Host.DOWN : Host.UP);
		}
	}

	/**
	 * Serves every guest by keys until the level gives way to its results. A seated guest with an
	 * order is sent to the kitchen (select its table), the hero cooks for the guest there (select
	 * the kitchen), and takes the bill from the guest waiting at the gate (select the counter,
	 * building 18). Returns what was seen: [guests, orders, served, timer ran].
	 */
	private static boolean[] serveLevel() throws Exception {
		boolean[] seen = new boolean[4];
		int firstTime = -1;
		long end = System.currentTimeMillis() + 45000;
		while (System.currentTimeMillis() < end && Host.top() != 25) {
			if (Host.top() == 32) { // a tip
				Host.key(Host.FIRE);
				continue;
			}
			int[] units = (int[]) Host.get("units");
			int[] buildings = (int[]) Host.get("buildings");
			int hero = (Integer) Host.get("selectedUnit");
			if ((Integer) Host.get("stage") == 3) {
				int time = (Integer) Host.get("timeLimit");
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
				seen[1] |= type == 1 && order == 5;
				boolean there = units[o + 1] == 3 && (buildings[(site - 1) * 6 + 5] & 0xFF) == u;
				boolean kitchenFree = buildings[10 * 6 + 5] == 0; // building 11, the kitchen
				int rank = !there ? 0 : type == 20 && order == 14 ? 3 : type == 2 && order == 5 ? 2
						: type == 1 && order == 5 && kitchenFree ? 1 : 0;
				if (rank > best) {
					best = rank;
					x = rank == 3 ? 10 : buildings[(site - 1) * 6 + 1]; // the counter is at (10, 20)
					y = rank == 3 ? 20 : buildings[(site - 1) * 6 + 2];
				}
			}
			if (best > 0 && units[(hero - 1) * 47 + 21] == 0) {
				moveTo(x, y);
				Host.key(Host.FIRE);
				seen[2] |= best >= 2 && units[(hero - 1) * 47 + 21] != 0; // the hero has an errand
			} else {
				Thread.sleep(200);
			}
		}
		return seen;
	}

	@Test
	public void levelPlayGuestsOrderAreServedPayAndTheLevelEnds() throws Exception {
		startLevelOne();
		assertEquals(0, gold());
		boolean[] seen = serveLevel();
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
	public void resultsKeepStarsAndRecordsUnlockStageTwoAndGoBackToTheMap() throws Exception {
		startLevelOne();
		serveLevel();
		assertEquals(25, Host.top());
		byte[] save = (byte[]) Host.get("saveData");
		int slot = (Integer) Host.get("slotIndex");
		int stars = ((int[]) Host.get("resultValues"))[4];
		assertTrue(stars >= 2); // passed
		assertEquals(stars, save[slot * 125 + 4]); // stage 1 record: stars
		assertEquals(gold(), (save[slot * 125] & 0xFF) << 8 | save[slot * 125 + 1] & 0xFF); // best gold
		assertEquals(2, save[330 + slot]); // stage 2 unlocked
		assertEquals(0, save[443]);
		Host.key(Host.FIRE);
		for (int i = 0; i < 10 && Host.top() != 3; i++)
			Host.key(Host.FIRE); // stars page, then the map
		assertEquals(3, Host.top());
	}

	@Test
	public void continueResumesTheSavedCampaignAfterQuitAndRestart() throws Exception {
		startLevelOne();
		for (int i = 0; i < 20 && (Boolean) Host.get("inGame"); i++) {
			Host.key(Host.top() == 32 ? Host.FIRE : Host.RIGHT_SOFT); // close a tip, or open the pause menu
			Thread.sleep(300); // keys are dropped while the level's opening banner runs
		}
		assertTrue(Host.await("inGame", false));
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
