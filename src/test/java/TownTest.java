import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The town and shop, the lineup board, and the bell bought in town used in the level with level
 * 2's puzzle, by keys from the start of S.
 */
public class TownTest {
	/** The town's gold, as its "Gold: %1" line shows it: save int 258 of the campaign slot. */
	private static int gold() throws Exception {
		byte[] save = (byte[]) Host.get("saveData");
		// Gold takes four bytes per slot from byte 258, big-endian. Slot 1 reads bytes 262..265,
		// and 0,0,0,45 gives 45.
		int pos = 258 + ((Integer) Host.get("slotIndex") << 2);
		return (save[pos] & 0xFF) << 24 | (save[pos + 1] & 0xFF) << 16 | (save[pos + 2] & 0xFF) << 8
				| save[pos + 3] & 0xFF;
	}

	/** New game, level 1 played by keys, then the next stage from the map: its town opens. */
	private static void newGameThroughLevelOneToTown() throws Exception {
		Host.newGameToStageOne();
		Host.serveLevel(25);
		assertEquals(25, Host.top()); // the results
		nextStageToTown();
	}

	/** From the results: stars, the map with the next stage selected, FIRE; the town's tip closes. */
	private static void nextStageToTown() throws Exception {
		assertTrue(Host.pressUntilTop(Host.FIRE, 3));
		Host.key(Host.FIRE); // play the next stage: the town comes first
		assertTrue(Host.awaitTop(32)); // its tip
		assertTrue(Host.pressUntilTop(Host.FIRE, 11));
		assertTextLayers();
	}

	/** The town's text is drawn by display layers: its gold line (slot type 101) and message box (104). */
	private static void assertTextLayers() throws Exception {
		// A found layer gives an index above 0, and a missing type fails with its number.
		for (int type : new int[] { 101, 104 })
			assertTrue("layer " + type, (Integer) Host.call("findSlotByType", new Class[] { int.class }, type) > 0);
	}

	@Test
	public void townOpenedFirstAfterAGameLoadDrawsItsText() throws Exception {
		Host.newGameToStageOne();
		Host.serveLevel(25);
		assertTrue(Host.pressUntilTop(Host.FIRE, 3)); // the map
		assertTrue(Host.pause()); // the map's right soft key leaves for the main menu
		assertTrue(Host.await("menuItemCount", 8));
		Host.key(Host.FIRE); // New game loads the campaign slot anew, at its map
		assertTrue(Host.await("inGame", true));
		nextStageToTown(); // the town is the first screen of that load
		assertEquals(2, Host.get("levelNumber"));
	}

	@Test
	public void townShowsPricesBuysAnUpgradeAndRefusesWhenShort() throws Exception {
		newGameThroughLevelOneToTown();
		assertEquals(2, Host.get("levelNumber"));
		int gold = gold();
		// This range lets exactly one 30-gold upgrade be bought, so the second table is refused
		// below.
		assertTrue("level 1 pays for one table upgrade, not two: " + gold, gold >= 30 && gold < 60);
		int[] buildings = (int[]) Host.get("buildings");
		Host.moveTo(8, 28); // the kitchen: at its only level, nothing offered
		assertEquals("", Host.get("promptText"));
		Host.moveTo(15, 10); // a table at level 1
		assertEquals("Upgrade More tables: 30", Host.get("promptText"));
		assertTrue(Host.pressUntilTop(Host.FIRE, 12)); // the item's description and price
		assertEquals("More tables\nEven more seats.\nPrice: 30", Host.get("lastMessage"));
		// Presses FIRE at most 10 times, stopping at the first change in gold.
		for (int i = 0; i < 10 && gold() == gold; i++) {
			Host.key(Host.FIRE); // buy
			Thread.sleep(250);
		}
		assertEquals(gold - 30, gold()); // the price is taken
		// Buildings are 6 ints each: type in int 0, position in ints 1 and 2, level in int 3.
		// Building 8 is the first table.
		assertEquals(2, buildings[8 * 6 + 3]); // the table is at its top level
		assertTrue(Host.awaitTop(15)); // after a perfect level 1, the first buy earns an achievement
		assertTrue(Host.await("lastMessage", "Achievement unlocked\nAchievement 4\nAchievement 4 earned."));
		assertTrue(Host.pressUntilTop(Host.FIRE, 11));
		assertEquals("", Host.get("promptText")); // nothing more to buy for it
		Host.key(Host.FIRE);
		Thread.sleep(500);
		assertEquals(11, Host.top()); // and FIRE on it opens nothing
		assertEquals(gold - 30, gold());

		Host.moveTo(20, 10); // the other table: its upgrade costs more than is left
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
		Host.serveLevel(25);
		assertEquals(25, Host.top()); // the results
		nextStageToTown();
		assertEquals(3, Host.get("levelNumber"));
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 16)); // leave the town: the board, with its first-time tutorial
		// Each tip is awaited, then FIRE is pressed until its text changes, at most 20 times and
		// 250 ms apart.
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
		assertEquals(0, ((int[]) Host.get("columnStacks"))[1]); // column 0 empty
		assertTrue(Host.pressUntilTop(Host.FIRE, 18)); // place the first item: it matches
		assertEquals("A match!", Host.get("lastMessage"));
		assertEquals(1, ((int[]) Host.get("columnStacks"))[1]); // column 0 holds one item
		assertEquals(1, Host.get("cursorIndex")); // the cursor moved on to the next item
		assertTrue(Host.pressUntilTop(Host.FIRE, 17));
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 18)); // finish with the board not full: asked first
		assertEquals("Finish anyway?", Host.get("lastMessage"));
		assertTrue(Host.pressUntilTop(Host.FIRE, 20)); // yes: stage 3 begins
		assertEquals(3, Host.get("levelNumber"));
		assertEquals(3, ((byte[]) Host.get("saveData"))[443]); // the board is done for this stage
	}

	@Test
	public void bellBoughtInTownMarksASeatedGuestAndAnOrderWithAPuzzleIsPlayedToItsResult() throws Exception {
		newGameThroughLevelOneToTown();
		int gold = gold();
		Host.moveTo(25, 4); // the bell, not built yet
		assertEquals("Build Bell: 30", Host.get("promptText"));
		assertTrue(Host.pressUntilTop(Host.FIRE, 12));
		for (int i = 0; i < 10 && gold() == gold; i++) {
			Host.key(Host.FIRE); // buy
			Thread.sleep(250);
		}
		assertEquals(gold - 30, gold());
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 11));
		assertTrue(Host.pressUntilTop(Host.RIGHT_SOFT, 20)); // leave the town: stage 2 begins
		// armorLevel counts the bell's rings left. It is 1 after the buy and 0 once the ring is
		// used.
		assertEquals(1, Host.get("armorLevel")); // one guest to ring for

		// The loop rereads these arrays without fetching them again, so it sees guests only if
		// they are the game's own arrays.
		int[] units = (int[]) Host.get("units"), buildings = (int[]) Host.get("buildings");
		int guest = 0;
		for (long end = System.currentTimeMillis() + 20000; guest == 0 && System.currentTimeMillis() < end;) {
			if (Host.top() == 32)
				Host.key(Host.FIRE); // a tip
			// A seated guest has state 3 in int 1 and, in int 18, the 1-based number of a building
			// of type 1, a table.
			for (int o = 0; o < 35 * 47; o += 47) // a guest seated at a table
				if (units[o] == 3 && units[o + 1] == 3 && units[o + 18] > 0 && buildings[(units[o + 18] - 1) * 6] == 1)
					guest = o / 47 + 1;
			Thread.sleep(100);
		}
		assertTrue(guest > 0);
		// Int 18 is the 1-based building number, hence the -1 when indexing buildings.
		int table = units[(guest - 1) * 47 + 18];
		Host.moveTo(25, 4);
		assertTrue(Host.pressUntilTop(Host.FIRE, 21)); // the bell: pick guests
		Host.moveTo(buildings[(table - 1) * 6 + 1], buildings[(table - 1) * 6 + 2]);
		Host.key(Host.FIRE);
		assertTrue(Host.awaitTop(20)); // its only ring used, play goes on
		// Bit value 2 of int 19 is the bell's mark.
		assertEquals(2, units[(guest - 1) * 47 + 19] & 2); // the guest is marked
		assertEquals(0, Host.get("armorLevel"));

		boolean[] seen = Host.serveLevel(25);
		assertTrue("a puzzle", seen[4]);
		assertEquals(25, Host.top()); // the level still ends
	}
}
