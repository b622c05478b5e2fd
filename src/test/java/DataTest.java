import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs the game's own loaders on the shipped resource files (written by make_data.py). */
public class DataTest {
	@Test
	public void loadersReadTheShippedFiles() throws Exception {
		Host.start();
		// Startup runs on the game's own thread, so this polls up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !((Boolean) Host.get("startupDone")); i++)
			Thread.sleep(50);
		assertTrue((Boolean) Host.get("startupDone")); // i, ropt, strings 0, images 0 and p read

		// i: key map (MIDP code + 50) and the main menu record and item 28 "New game"
		short[] t = (short[]) Host.get("indexTable");
		// Pairs of (MIDP code + 50, value). For example 49 is UP (-1 + 50) and 48 is DOWN (-2 +
		// 50).
		assertArrayEquals(new short[] { 49, 100, 48, 106, 47, 102, 46, 104, 45, 103 },
				java.util.Arrays.copyOfRange(t, 0, 10));
		// t[1020] holds the offset of the main menu record inside the same table.
		int menu = t[1020];
		assertArrayEquals(new short[] { 0, -1, -1, 8, 16, 28, 29, 25, 0, 1, 2, 5 },
				java.util.Arrays.copyOfRange(t, menu, menu + 12));
		// Item records are 4 shorts each from index 1121, so item 28 runs from 1121 + 112 = 1233
		// up to 1237.
		assertArrayEquals(new short[] { 3, 0, 0, 21 }, java.util.Arrays.copyOfRange(t, 1121 + 4 * 28, 1125 + 4 * 28));

		// l: group 0 as loaded at start
		String[] texts = (String[]) Host.get("texts");
		assertEquals("New game", texts[21]);
		assertEquals("Enable sound?", Host.call("replacePlaceholder", new Class[] { String.class, String.class,
				int.class }, texts[3], texts[9], 1));

		// p and g0: frame 0 and its transformed copies are 16x16
		Object image = ((Object[]) Host.get("frameImages"))[7];
		assertEquals(16, image.getClass().getMethod("getWidth").invoke(image));

		// s: with sound on, bank 2 puts a MIDI clip in the object slot of each of its sounds
		((byte[]) Host.get("options"))[0] = 1;
		Host.call("requestSound", new Class[] { int.class }, 2);
		Object clip = ((Object[]) Host.get("objects"))[t[988 + 25]];
		assertEquals("MThd", new String((byte[]) clip, 0, 4, "US-ASCII"));
		Host.call("playSound", new Class[] { int.class, int.class, int.class }, 25, 1, 1);
		assertNotNull(Host.get("currentPlayer")); // the host made an audio/midi Player

		// b0: level 25 found by skipping 24 levels, and the soft-key labels
		int[] levels = (int[]) Host.call("readIntArray", new Class[] { int.class, int.class, int.class,
				int[].class }, 0, 16295, 1240, null);
		// Each level is 10 ints, so level 25 (index 24) starts at 240 and its last int is at 249.
		assertEquals(0x00000102, levels[24 * 10]);
		assertEquals(-1, levels[24 * 10 + 9]);
		int[] softKeys = (int[]) Host.call("readIntArray", new Class[] { int.class, int.class, int.class,
				int[].class }, 0, 19254, 104, null);
		// Soft-key entries are pairs, so entry 6 starts at 6 << 1 = 12 and holds a text index.
		assertEquals("OK", texts[softKeys[6 << 1]]);
	}
}
