/*
 * Drives S through MicroEmulator's headless host with Host, pressing keys and reading GameScreen's
 * static fields to check the sound question and splash, main-menu navigation, options kept in the
 * "ropt" record, help scrolling, a pause by the host, exit and restart, the loading repaint and
 * the pause menu. Each test begins with Host.start, which empties the RMS home, so no test sees
 * another's records; only the exit test calls Host.restart to read them back. Host.key waits two
 * game-loop passes after each key, so a read just after it sees the key handled, and slower
 * changes are polled with Host.await.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The outer menus, driven by keys from the start of S in the host. */
public class MenuTest {
	/**
	 * Reads one byte of the live options array; these tests treat index 0 as sound on, 1 as volume
	 * and 4 as tips.
	 */
	private static byte option(int index) throws Exception {
		return ((byte[]) Host.get("options"))[index];
	}

	private static int cursor() throws Exception {
		return (Integer) Host.get("menuCursor");
	}

	private static void keys(int code, int count) throws Exception {
		for (int i = 0; i < count; i++)
			Host.key(code);
	}

	@Test
	public void soundQuestionThenSplashThenMainMenu() throws Exception {
		Host.start();
		assertTrue(Host.await("inSplash", true));
		Host.toMainMenu(Host.FIRE);
		assertEquals(1, option(0));
		assertEquals(32, option(1)); // no saved volume: sound comes on at 32
		assertEquals(0, ((int[]) Host.get("menuPageStack"))[0]);

		// A second fresh start answered with RIGHT_SOFT, the no key, leaves sound off.
		Host.start();
		Host.toMainMenu(Host.RIGHT_SOFT);
		assertEquals(0, option(0));
	}

	@Test
	public void navigationWrapsSkipsDisabledAndGoesBack() throws Exception {
		Host.start();
		Host.toMainMenu(Host.FIRE);
		assertEquals(1, cursor()); // item 0, Continue, is disabled without a saved campaign
		Host.key(Host.UP);
		// UP from the first enabled item wraps to the last, 7, and DOWN from 7 wraps to 1,
		// skipping the disabled Continue.
		assertTrue(Host.await("menuCursor", 7));
		Host.key(Host.DOWN);
		assertTrue(Host.await("menuCursor", 1));
		// Three DOWN steps from 1 reach item 4, which the cursor shows again after going back.
		keys(Host.DOWN, 3);
		Host.key(Host.FIRE); // Options
		assertTrue(Host.await("menuLevel", 1));
		assertEquals(1, ((int[]) Host.get("menuPageStack"))[1]);
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("menuLevel", 0));
		assertEquals(4, cursor());
		// From 4, three DOWN steps reach 7, the Exit item.
		keys(Host.DOWN, 3);
		Host.key(Host.FIRE); // Exit asks first
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("confirmOpen", false));
		// Declining keeps the game loop thread alive.
		assertNotNull(Host.get("thread"));
	}

	@Test
	public void optionsChangeAndAreKeptInRopt() throws Exception {
		Host.start();
		Host.toMainMenu(Host.FIRE);
		keys(Host.DOWN, 3);
		Host.key(Host.FIRE);
		assertTrue(Host.await("menuLevel", 1));
		Host.key(Host.FIRE); // Sound off
		Host.key(Host.DOWN);
		// One RIGHT step takes the volume from 32 to 40, as checked below.
		Host.key(Host.RIGHT); // Volume up a step
		Host.key(Host.DOWN);
		byte tips = option(4);
		Host.key(Host.FIRE); // Tips toggled
		Host.key(Host.DOWN);
		Host.key(Host.FIRE); // Sound test
		Thread.sleep(300);
		assertEquals(0, option(0));
		assertEquals(40, option(1));
		assertEquals(1 - tips, option(4));
		// The cached ropt record holds the same bytes as the live options.
		assertArrayEquals((byte[]) Host.get("options"), (byte[]) Host.call("getCachedBytes",
				new Class[] { String.class }, "ropt"));
	}

	@Test
	public void helpPageScrollsByKeysAndHeldKeys() throws Exception {
		Host.start();
		Host.toMainMenu(Host.FIRE);
		keys(Host.DOWN, 4);
		Host.key(Host.FIRE); // Help
		assertTrue(Host.await("controlMode", 1));
		short[] stops = (short[]) Host.get("lineBreaks");
		assertTrue((Integer) Host.get("pageCount") > 2);
		Host.key(Host.DOWN);
		// The scroll position is kept shifted left by 10, so one DOWN lands on the second line
		// break.
		assertTrue(Host.await("textScrollY", stops[1] << 10));
		// A held key repeats, moving past more than one page in 1.5 s.
		Host.press(Host.DOWN);
		Thread.sleep(1500);
		Host.release(Host.DOWN);
		assertTrue((Integer) Host.get("pageIndex") > 1);
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("menuLevel", 0));
	}

	@Test
	public void pauseAndResumeWithTheHost() throws Exception {
		Host.start();
		Host.toMainMenu(Host.FIRE);
		// An incoming call: the host pauses the MIDlet and shows its own screen, then resumes it.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// Calls the MIDlet's pause directly, as the host would, then shows another screen over it
		// before resuming.
		access.pauseApp();
		assertTrue((Boolean) Host.get("paused"));
		access.getDisplayAccess().setCurrent(new Form("call"));
		Thread.sleep(300);
		access.startApp();
		assertTrue(Host.await("paused", false));
		Host.key(Host.DOWN);
		assertTrue(Host.await("menuCursor", 2));
	}

	@Test
	public void exitWritesOptionsThatARestartFinds() throws Exception {
		Host.start();
		Host.toMainMenu(Host.FIRE);
		Host.key(Host.RIGHT_SOFT); // back at the top asks to exit
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		assertTrue(Host.await("thread", null));
		Thread.sleep(500);
		Host.restart();
		assertTrue(Host.await("confirmOpen", true));
		// The volume of 32 chosen before exit is read back from the records on the new start.
		assertEquals((byte) 32, Host.get("savedSoundOption"));
		assertNotNull(Host.call("getCachedBytes", new Class[] { String.class }, "ssp"));
	}

	@Test
	public void loadingScreenIsPaintedWhileAGameLoads() throws Exception {
		Host.start();
		Host.toMainMenu(Host.FIRE);
		// The repaint counter as it stands before the load, to compare after it.
		int before = (Integer) Host.get("lastLoadingRepaint");
		Host.key(Host.FIRE); // New game
		assertTrue(Host.await("inGame", true));
		// inGame is set as the load begins, so the load may still be running here.
		for (int i = 0; i < 100 && (Integer) Host.get("lastLoadingRepaint") <= before; i++)
			Thread.sleep(50);
		assertTrue((Integer) Host.get("lastLoadingRepaint") > before);
	}

	@Test
	public void pauseMenuResumesOrQuitsWithTheSave() throws Exception {
		Host.start();
		Host.toMainMenu(Host.FIRE);
		Host.key(Host.FIRE); // New game: the story comes first
		assertTrue(Host.await("inGame", true));
		Thread.sleep(500);
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("inGame", false));
		// Page 2 of the menu stack is the pause menu.
		assertEquals(2, ((int[]) Host.get("menuPageStack"))[0]);
		Host.key(Host.FIRE); // Resume
		assertTrue(Host.await("inGame", true));
		Thread.sleep(500);
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("inGame", false));
		// Five DOWN steps from Resume reach Quit to menu.
		keys(Host.DOWN, 5);
		Host.key(Host.FIRE); // Quit to menu asks first
		assertTrue(Host.await("confirmOpen", true));
		Host.key(Host.FIRE);
		assertTrue(Host.await("gameLoaded", false));
		assertTrue(Host.await("menuItemCount", 8));
		assertEquals(0, ((int[]) Host.get("menuPageStack"))[0]);
		// After quitting, the ssp record holds the same bytes as the game's save data.
		assertArrayEquals((byte[]) Host.get("saveData"), (byte[]) Host.call("getCachedBytes",
				new Class[] { String.class }, "ssp"));
	}
}
