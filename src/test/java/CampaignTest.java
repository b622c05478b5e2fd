import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign, driven by keys from the start of S in the host. */
public class CampaignTest {
	/** From the start of S: main menu, New game, the intro story on top. */
	private static void newGame() throws Exception {
		// Each start wipes the records, so every test begins on a new save.
		Host.start();
		// RIGHT_SOFT answers no to the sound question.
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.key(Host.FIRE); // New game
		assertTrue(Host.await("inGame", true));
		assertTrue(Host.awaitTop(5));
	}

	/** Presses FIRE until the text box shows text. */
	private static boolean fireUntilMessage(String text) throws Exception {
		// At most 20 presses, 250 ms apart, and it stops as soon as the text is shown, so no extra
		// press skips past it. await then allows up to 15 s more.
		for (int i = 0; i < 20 && !text.equals(Host.get("lastMessage")); i++) {
			Host.key(Host.FIRE);
			Thread.sleep(250);
		}
		return Host.await("lastMessage", text);
	}

	/** Reads the intro story to its end, which leaves the world map on top. */
	private static void skipStory() throws Exception {
		// The story ends on the world map (state 3). Stopping on the first sight of it keeps a
		// further FIRE from picking a stage.
		assertTrue(Host.pressUntilTop(Host.FIRE, 3));
		// A queued press would have taken effect by now, so state 3 must still be on top.
		Thread.sleep(300);
		assertEquals(3, Host.top()); // no press went on to pick a stage
	}

	@Test
	public void newCampaignStartsAndCampaignTwoIsLocked() throws Exception {
		Host.start();
		Host.toMainMenu(Host.RIGHT_SOFT);
		assertEquals(1, Host.get("menuCursor"));
		Host.key(Host.DOWN);
		Host.key(Host.FIRE); // Campaign 2: locked until the first campaign is finished
		assertTrue(Host.await("menuLevel", 1));
		// A locked campaign opens a text page at menu level 1 instead of starting a game.
		assertEquals(15, ((int[]) Host.get("menuPageStack"))[1]);
		assertEquals(1, Host.get("controlMode")); // a text page
		assertFalse((Boolean) Host.get("inGame"));
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("menuLevel", 0));
		// Going back leaves the cursor on the item that was chosen, so one UP reaches New game.
		assertEquals(2, Host.get("menuCursor"));
		Host.key(Host.UP);
		Host.key(Host.FIRE); // New game: campaign slot 0, the intro story first
		assertTrue(Host.await("inGame", true));
		assertTrue(Host.awaitTop(5));
		assertEquals(0, Host.get("playMode"));
		assertEquals(0, Host.get("slotIndex"));
		// Two states are stacked: the world map (3) at the bottom and the story (5) over it.
		assertEquals(2, Host.get("stateDepth")); // the story over the world map
		assertEquals(3, ((int[]) Host.get("stateStack"))[0]);
	}

	@Test
	public void worldMapMovesRefusesLockedStagesPicksAndLeaves() throws Exception {
		newGame();
		skipStory();
		assertEquals(0, Host.get("selectedWorld"));
		// selectedLevel -1 means page view with no stage selected, as the RIGHT_SOFT steps below
		// check.
		assertEquals(0, Host.get("selectedLevel")); // stage 1, the only open one, is selected
		Host.key(Host.RIGHT); // stage 2 is locked: the cursor stays
		assertEquals(0, Host.get("selectedLevel"));
		Host.key(Host.RIGHT_SOFT); // deselect: page view
		assertTrue(Host.await("selectedLevel", -1));
		Host.key(Host.RIGHT); // next page (world 2)
		assertTrue(Host.await("selectedWorld", 1));
		Host.key(Host.DOWN); // no open stage on it: nothing is selected
		assertEquals(-1, Host.get("selectedLevel"));
		Host.key(Host.LEFT);
		assertTrue(Host.await("selectedWorld", 0));
		Host.key(Host.DOWN); // the nearest open stage
		assertTrue(Host.await("selectedLevel", 0));
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("selectedLevel", -1));
		Host.key(Host.RIGHT_SOFT); // back on the page view: leave the map for the main menu
		assertTrue(Host.await("gameLoaded", false));
		assertTrue(Host.await("menuItemCount", 8));
		assertEquals(0, ((int[]) Host.get("menuPageStack"))[0]);

		Host.key(Host.FIRE); // New game again: the story was seen, so the map comes at once
		assertTrue(Host.await("inGame", true));
		assertTrue(Host.awaitTop(3));
		Host.key(Host.FIRE); // play stage 1
		assertTrue(Host.awaitTop(20));
		assertEquals(1, Host.get("levelNumber"));
		// Playing a stage changes the save data; only the value 1 at this offset is checked.
		assertEquals(1, ((byte[]) Host.get("saveData"))[328]);
	}

	@Test
	public void introStoryLineByLineThenTheStageIntroTip() throws Exception {
		newGame();
		assertTrue(Host.await("lastMessage", "Story 1, line 1."));
		assertTrue(fireUntilMessage("Story 1, line 2."));
		Host.key(Host.RIGHT_SOFT); // pause over the story
		assertTrue(Host.await("inGame", false));
		// Resume returns to the story (state 5) still on top instead of restarting it.
		Host.key(Host.FIRE); // Resume: the story goes on where it was
		assertTrue(Host.await("inGame", true));
		assertEquals(5, Host.top());
		assertTrue(fireUntilMessage("Story 1, line 3."));
		skipStory();
		// Only bit 0 of this byte is checked.
		assertEquals(1, ((byte[]) Host.get("saveData"))[334] & 1); // intro seen
		Host.key(Host.FIRE); // play stage 1
		assertTrue(Host.awaitTop(20));
		Host.key(Host.FIRE); // start the round: the stage's intro tip opens over it
		assertTrue(Host.awaitTop(32));
		assertTrue(Host.await("lastMessage", "New guest type 1."));
		assertTrue(Host.pressUntilTop(Host.FIRE, 20)); // the tip closes
	}
}
