import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The town and shop (issue 7, job 4) and the lineup board (job 5), by keys from the start of S. */
public class TownTest {
	/** The town's gold, as its "Gold: %1" line shows it: save int 258 of the campaign slot. */
	private static int gold() throws Exception {
		byte[] save = (byte[]) Host.get("saveData");
		int pos = 258 + ((Integer) Host.get("slotIndex") << 2);
		return (save[pos] & 0xFF) << 24 | (save[pos + 1] & 0xFF) << 16 | (save[pos + 2] & 0xFF) << 8
				| save[pos + 3] & 0xFF;
	}

	/** Jumps the cursor by direction keys to the building at (x, y). From PlayTest. */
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

	/** PlayTest's serveLevel, cut to the serving: seat orders, cook, take the bill at the gate. */
	private static void serveLevel() throws Exception {
		long end = System.currentTimeMillis() + 45000;
		while (System.currentTimeMillis() < end && Host.top() != 25) {
			if (Host.top() == 32) { // a tip
				Host.key(Host.FIRE);
				continue;
			}
			int[] units = (int[]) Host.get("units");
			int[] buildings = (int[]) Host.get("buildings");
			int hero = (Integer) Host.get("selectedUnit");
			int best = 0, x = 0, y = 0;
			for (int u = 1; u <= 35; u++) {
				int o = (u - 1) * 47, site = units[o + 18];
				if (units[o] != 3 || site <= 0)
					continue;
				int type = buildings[(site - 1) * 6], order = units[o + 21];
				boolean there = units[o + 1] == 3 && (buildings[(site - 1) * 6 + 5] & 0xFF) == u;
				boolean kitchenFree = buildings[10 * 6 + 5] == 0;
				int rank = !there ? 0 : type == 20 && order == 14 ? 3 : type == 2 && order == 5 ? 2
						: type == 1 && order == 5 && kitchenFree ? 1 : 0;
				if (rank > best) {
					best = rank;
					x = rank == 3 ? 10 : buildings[(site - 1) * 6 + 1];
					y = rank == 3 ? 20 : buildings[(site - 1) * 6 + 2];
				}
			}
			if (best > 0 && units[(hero - 1) * 47 + 21] == 0) {
				moveTo(x, y);
				Host.key(Host.FIRE);
			} else {
				Thread.sleep(200);
			}
		}
		assertEquals(25, Host.top()); // the results
	}

	/** New game, level 1 played by keys, then the next stage from the map: its town opens. */
	private static void newGameThroughLevelOneToTown() throws Exception {
		Host.start();
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.key(Host.FIRE); // New game
		assertTrue(Host.await("inGame", true));
		for (int i = 0; i < 30 && Host.top() != 20; i++)
			Host.key(Host.FIRE); // story lines, then stage 1 on the map
		serveLevel();
		nextStageToTown();
	}

	/** From the results: stars, the map with the next stage selected, FIRE; the town's tip closes. */
	private static void nextStageToTown() throws Exception {
		assertTrue(Host.pressUntilTop(Host.FIRE, 3));
		Host.key(Host.FIRE); // play the next stage: the town comes first
		assertTrue(Host.awaitTop(32)); // its tip
		assertTrue(Host.pressUntilTop(Host.FIRE, 11));
	}

	@Test
	public void townShowsPricesBuysAnUpgradeAndRefusesWhenShort() throws Exception {
		newGameThroughLevelOneToTown();
		assertEquals(2, Host.get("levelNumber"));
		int gold = gold();
		assertTrue("level 1 pays for one table upgrade, not two: " + gold, gold >= 30 && gold < 60);
		int[] buildings = (int[]) Host.get("buildings");
		moveTo(8, 28); // the kitchen: at its only level, nothing offered
		assertEquals("", Host.get("promptText"));
		moveTo(15, 10); // a table at level 1
		assertEquals("Upgrade More tables: 30", Host.get("promptText"));
		assertTrue(Host.pressUntilTop(Host.FIRE, 12)); // the item's description and price
		assertEquals("More tables\nEven more seats.\nPrice: 30", Host.get("lastMessage"));
		for (int i = 0; i < 10 && gold() == gold; i++) {
			Host.key(Host.FIRE); // buy
			Thread.sleep(250);
		}
		assertEquals(gold - 30, gold()); // the price is taken
		assertEquals(2, buildings[8 * 6 + 3]); // the table is at its top level
		assertTrue(Host.awaitTop(11));
		assertEquals("", Host.get("promptText")); // nothing more to buy for it
		Host.key(Host.FIRE);
		Thread.sleep(500);
		assertEquals(11, Host.top()); // and FIRE on it opens nothing
		assertEquals(gold - 30, gold());

		moveTo(20, 10); // the other table: its upgrade costs more than is left
		assertEquals("Upgrade More tables: 30", Host.get("promptText"));
		assertTrue(Host.pressUntilTop(Host.FIRE, 13));
		assertEquals("Not enough gold.", Host.get("lastMessage"));
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 11));
		assertEquals(gold - 30, gold());
		assertEquals(1, buildings[9 * 6 + 3]);
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 20)); // leave the town: stage 2 begins
		assertEquals(2, Host.get("levelNumber"));
	}

	@Test
	public void lineupBoardBeforeStageThreeTeachesFirstThenPlacesAndFinishes() throws Exception {
		newGameThroughLevelOneToTown();
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 20)); // leave the town: no board before stage 2
		serveLevel();
		nextStageToTown();
		assertEquals(3, Host.get("levelNumber"));
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 16)); // leave the town: the board, with its first-time tutorial
		for (int tip = 1; tip <= 6; tip++) {
			assertTrue(Host.await("lastMessage", "Board tip " + tip));
			assertEquals(16, Host.top());
			for (int i = 0; i < 20 && ("Board tip " + tip).equals(Host.get("lastMessage")); i++) {
				Host.key(Host.FIRE);
				Thread.sleep(250);
			}
		}
		assertTrue(Host.awaitTop(17)); // the board itself
		assertEquals(0, Host.get("cursorIndex"));
		assertEquals(0, ((int[]) Host.get("cellData"))[1]); // column 0 empty
		assertTrue(Host.pressUntilTop(Host.FIRE, 18)); // place the first item: it matches
		assertEquals("A match!", Host.get("lastMessage"));
		assertEquals(1, ((int[]) Host.get("cellData"))[1]); // column 0 holds one item
		assertEquals(1, Host.get("cursorIndex")); // the cursor moved on to the next item
		assertTrue(Host.pressUntilTop(Host.FIRE, 17));
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 18)); // finish with the board not full: asked first
		assertEquals("Finish anyway?", Host.get("lastMessage"));
		assertTrue(Host.pressUntilTop(Host.FIRE, 20)); // yes: stage 3 begins
		assertEquals(3, Host.get("levelNumber"));
		assertEquals(3, ((byte[]) Host.get("saveData"))[443]); // the board is done for this stage
	}
}
