import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is held in static fields, so one game exists per running process.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] tileMap;
    private static boolean paused = false;
    private static int[] offsets;
    private static int tickCount = 0;
    private static int speed = 100;
    private static int selectedIndex2 = -1;
    private static int hoverIndex = -1;
    private static Graphics graphics = null;
    private static int cameraX;
    private static int cursorX2;
    private static int cursorRow2;
    private static int cursorCol;
    private static int cursorY;
    private static int scrollY;
    private static int scrollX2;
    private static int cameraY4;
    private static boolean soundOn;
    private static int timer;
    private static int attackPower;
    private static int pageCount;
    private static byte[] flags;
    private static byte[] tileData;
    private static int[] colorBuffer;
    private static boolean paused2;
    private static boolean gameOver2;
    private static boolean hasSave;
    private static int frameDelta;
    private static DataInputStream dataIn;
    private static Hashtable resourceCache = null;
    private static String[] strings = new String[422];
    private static int[] dropCounts = new int[20];
    private static int cursor2 = 0;
    private static boolean bonusActive;
    private static Graphics graphics2;
    private static boolean paused3 = false;
    private static boolean hasFocus;
    private static DataInputStream dataStream;
    private static boolean isNight;
    private static boolean needsRedraw;
    private static int clipW;
    private static boolean inMenu;
    private static boolean actionPressed;
    private static int clipY;
    private static int[] buttonStates = new int[5];
    private static int[] costs = new int[5];
    private static int[] itemCounts2 = new int[15];
    private static String[] eventNames;
    private static int difficulty;
    private static String message2;
    private static short[] lineBreaks = new short[203];
    private static int dialogId;
    private static String playerName;
    private static String levelName;
    private static byte[] saveBuffer2;
    private static int[] keyTimers;
    private static int aiState;
    private static int aiTimer;
    private static int[] stats;
    private static int[] itemFlags;
    private static int[] itemCounts3;
    /**
     * A 16-entry queue of building slots waiting to be shown. 0 marks an empty entry.
     */
    private static byte[] levelData;
    private static int hitCount;
    private static int animStep;
    /**
     * -1 means no slot has been picked.
     */
    private static int currentSlot;
    private static int bossHp;
    private static int coins2;
    /**
     * Milliseconds left before the next queued slot is taken.
     */
    private static int bulletCount2;
    private static int boostTimer;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean bossFlag;
    private static int cameraY3;
    private static int entityIndex;
    private static int[] cameraMatrix;
    /**
     * Six ints per building record across 270 entries (45 records).
     */
    private static int[] buildingTable;
    private static int currentStep;
    private static int phase;
    private static int elapsedMs;
    private static int bonusSlots;
    private static int[] bonusCells;
    private static int difficulty3;

    private static void nudgeVector(final int[] vec, final int dst, final int src, final int minDist, final int maxStep) {
        final int dx = vec[src] - vec[dst];
        final int dy = vec[src + 1] - vec[dst + 1];
        final int adx = abs(dx);
        final int ady = abs(dy);
        // Coincident points snap directly, which keeps divFixed from getting a zero divisor.
        if (adx <= 0 && ady <= 0) {
            vec[dst] = vec[src];
            vec[dst + 1] = vec[src + 1];
            return;
        }
        final int dist = minDist + divFixed(maxStep, (adx > ady) ? adx : ady);
        // 16384 is the whole gap, so a fraction at or above it lands exactly on src.
        if (dist >= 16384) {
            vec[dst] = vec[src];
            vec[dst + 1] = vec[src + 1];
            return;
        }
        vec[dst] += mulFixed(dist, dx);
        vec[dst + 1] += mulFixed(dist, dy);
    }

    /**
     * Per axis, index axis is the position, axis + 2 is the size, and limits[axis] is the target
     * size. Growth is centred: position 100, size 40, limit 60 becomes position 90, size 60.
     */
    private static void updateSpringPosition(final int[] state, final int[] origin, final int[] limits, final int unused) {
        for (int axis = 0; axis < 2; ++axis) {
            if (origin == null) {
                if (state[axis + 2] < limits[axis]) {
                    // The shift applies after the subtraction, so this moves back by half the
                    // growth.
                    state[axis] += state[axis + 2] - limits[axis] >> 1;
                    state[axis + 2] = limits[axis];
                }
            }
            else {
                if (state[axis + 2] == 0) {
                    // An empty extent starts at the centre of the origin extent and then merges
                    // with it below.
                    state[axis] = origin[axis] + (origin[axis + 2] >> 1);
                }
                else if (state[axis + 2] >= limits[axis]) {
                    continue;
                }
                final int lo = minOf(state[axis], origin[axis]);
                final int hi = maxOf(state[axis] + state[axis + 2], origin[axis] + origin[axis + 2]);
                final int span = hi - lo;
                if (span > limits[axis]) {
                    state[axis] += state[axis + 2] - limits[axis] >> 1;
                    state[axis + 2] = limits[axis];
                    // After shrinking to the limit, the extent is kept inside the union bounds.
                    if (lo > state[axis]) {
                        state[axis] = lo;
                    }
                    else if (hi < state[axis] + state[axis + 2]) {
                        state[axis] = hi - state[axis + 2];
                    }
                }
                else {
                    // The extent becomes the union. For example, 10..30 with 25..45 gives position
                    // 10, size 35 when the limit allows it.
                    state[axis] = lo;
                    state[axis + 2] = span;
                }
            }
        }
    }

    private static int maxOf(final int first, final int second) {
        if (first > second) {
            return first;
        }
        return second;
    }

    private static int minOf(final int first, final int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    private static int clampValue(final int value, final int lo, final int hi) {
        if (value <= lo) {
            return lo;
        }
        if (value >= hi) {
            return hi;
        }
        return value;
    }

    private static int signOf(final int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    private static int positiveModulo(final int value, final int modulus) {
        // Java's % keeps the dividend's sign, so -3 mod 5 is corrected from -3 to 2.
        final int r = value % modulus;
        if (r < 0) {
            return r + modulus;
        }
        return r;
    }

    private static int randomBelow(final int limit) {
        if (limit <= 0) {
            // A non-positive limit is returned unchanged.
            return limit;
        }
        return nextRandom() % limit;
    }

    private static int randomSymmetric(final int range) {
        if (range <= 0) {
            return 0;
        }
        return nextRandom() % (range * 2 + 1) - range;
    }

    private static void fillBytes(final byte[] bytes, final int value) {
        for (int i = 0, length = bytes.length; i < length; ++i) {
            bytes[i] = (byte) value;
        }
    }

    private static void fillShorts(final short[] values, final int value) {
        for (int i = 0, length = values.length; i < length; ++i) {
            values[i] = (short) value;
        }
    }

    private static void fillInts(final int[] values, final int value) {
        for (int i = 0, length = values.length; i < length; ++i) {
            values[i] = value;
        }
    }

    /**
     * Every entry becomes false whatever value is passed.
     */
    private static void clearFlags(final boolean[] marks, final boolean value) {
        for (int i = 0, length = marks.length; i < length; ++i) {
            marks[i] = false;
        }
    }

    /**
     * Swaps each position with a random one in [from, to). The end index is exclusive.
     */
    private static void shuffleBytes(final byte[] bytes, int from, final int to) {
        while (from < to - 1) {
            final int other = from + nextRandom() % (to - from);
            final byte tmp = bytes[from];
            bytes[from] = bytes[other];
            bytes[other] = tmp;
            ++from;
        }
    }

    /**
     * In-place quicksort over the inclusive range lo..hi. The right part is handled by the loop
     * instead of recursion.
     */
    private static void sortRange(final int[] values, int lo, int hi) {
        while (lo < hi) {
            int i = lo + 1;
            int j = hi;
            final int pivot = values[lo];
            while (i <= hi && values[i] <= pivot) {
                ++i;
            }
            while (j > lo && values[j] > pivot) {
                --j;
            }
            while (i < j) {
                final int tmp = values[i];
                values[i] = values[j];
                values[j] = tmp;
                while (i <= hi && values[i] <= pivot) {
                    ++i;
                }
                while (j > lo && values[j] > pivot) {
                    --j;
                }
            }
            // Everything at or below the pivot ends left of j, and the pivot settles at j.
            values[lo] = values[j];
            values[j] = pivot;
            sortRange(values, lo, j - 1);
            lo = j + 1;
        }
    }

    /**
     * Returns -1 for 0 and 31 for any negative value.
     */
    private static int highestSetBit(final int value) {
        for (int bit = 31; bit >= 0; --bit) {
            if ((value & 1 << bit) != 0x0) {
                return bit;
            }
        }
        return -1;
    }

    private static int maxLabelWidth(final int ignored, final int start, final int count) {
        int best = 0;
        for (int k = 0; k < count; ++k) {
            final int width;
            if ((width = measureText(1024, strings[start + k])) > best) {
                best = width;
            }
        }
        return best;
    }

    private static int readBit(final byte[] bits, final int index) {
        // Bits are packed least-significant first, so index 10 is byte 1, bit 2.
        return bits[index >> 3] >> (index & 0x7) & 0x1;
    }

    private static void setBit(final byte[] bits, final int index) {
        bits[index >> 3] |= (byte) (1 << (index & 0x7));
    }

    /**
     * Inputs are scaled by 64, so 256 maps to 16384 (one whole). The result is packed as 0xRRGGBB.
     */
    private static int hslToRgb(final int hueIn, final int satIn, final int lightIn) {
        final int hue = hueIn << 6;
        final int sat = satIn << 6;
        final int light = lightIn << 6;
        if (sat == 0) {
            // Light 128 gives 8192 * 255 >> 14 = 127 on each channel.
            final int gray = light * 255 >> 14 & 0xff;
            return gray << 16 | gray << 8 | gray;
        }
        final int upper;
        if (light < 8192) {
            upper = mulFixed(light, sat + 16384);
        }
        else {
            upper = light + sat - mulFixed(sat, light);
        }
        final int lower = 2 * light - upper;
        // 5461 is a third of 16384, which offsets hue for the red and blue channels.
        return clampValue(255 * hueChannel(lower, upper, hue + 5461) >> 14, 0, 255) << 16 | clampValue(255 * hueChannel(lower, upper, hue) >> 14, 0, 255) << 8 | clampValue(255 * hueChannel(lower, upper, hue - 5461) >> 14, 0, 255);
    }

    /**
     * Wraps t into 0..16384, then rises over the first sixth, holds up to one half, and falls
     * until 10922 (two thirds).
     */
    private static int hueChannel(final int low, final int high, int t) {
        if (t < 0) {
            t += 16384;
        }
        if (t > 16384) {
            t -= 16384;
        }
        if (6 * t < 16384) {
            return low + mulFixed(high - low, 6 * t);
        }
        if (2 * t < 16384) {
            return high;
        }
        if (3 * t < 32768) {
            return low + mulFixed(high - low, 6 * (10922 - t));
        }
        return low;
    }

    /**
     * Empties the stack and leaves only this screen on it.
     */
    private static void resetStackWith(final int value) {
        aiState = 0;
        keyTimers[aiState] = value;
        ++aiState;
        aiTimer = 0;
        clearHover();
        showScreen(value, false);
    }

    /**
     * Replaces the top screen instead of stacking a new one.
     */
    private static void popState(final int value) {
        --aiState;
        pushState(value);
    }

    /**
     * keyTimers is used as a screen stack with aiState as its depth. Each push resets aiTimer and
     * the hover, then shows the new screen.
     */
    private static void pushState(final int value) {
        keyTimers[aiState] = value;
        ++aiState;
        aiTimer = 0;
        clearHover();
        showScreen(value, false);
    }

    /**
     * Shows the screen now on top, passing true for a return. The result is -1 when the stack is
     * empty.
     */
    private static int popStateValue() {
        --aiState;
        final int value = peekState(0);
        aiTimer = 0;
        clearHover();
        showScreen(value, true);
        return value;
    }

    /**
     * Depth 0 is the top. Going past the bottom gives -1.
     */
    private static int peekState(final int depth) {
        final int index = aiState - depth;
        if (index <= 0) {
            return -1;
        }
        return keyTimers[index - 1];
    }

    private static void initTables() {
        stats = readIntArray(0, 18470, 328, (int[]) null);
        itemFlags = readIntArray(0, 18798, 456, (int[]) null);
        itemCounts3 = new int[24];
        levelData = new byte[16];
    }

    private static void updateGame2(final int elapsed) {
        coins2 = elapsedMs / 1000;
        final int stage = cameraMatrix[3] >> 14;
        final int step = currentStep;
        if (stage != hitCount || step != animStep) {
            for (int idx = 0; idx < stats.length; idx += 2) {
                // Entries are pairs of threshold and packed event, with the event in the low byte
                // and its value above bit 8. An entry fires only when the stage moves forward past
                // its threshold, so each one fires once per crossing and never when the stage goes
                // back.
                if (hitCount < stats[idx] && stage >= stats[idx]) {
                    applyEvent(stats[idx + 1] & 0xFF, stats[idx + 1] >> 8);
                }
            }
            for (int idx = 0; idx < itemFlags.length; idx += 3) {
                // Entries are triples of step, event and value, and they use the same
                // forward-crossing rule as the stage table.
                if (animStep < itemFlags[idx] && step >= itemFlags[idx]) {
                    applyEvent(itemFlags[idx + 1], itemFlags[idx + 2]);
                }
            }
            // slots 19..23 are interpolated between the surrounding table entries
            for (int slot = 19; slot < 24; ++slot) {
                final int[] counts = itemCounts3;
                final int outSlot = slot;
                final int[] items = itemFlags;
                final int stepNow = step;
                final int kind = slot;
                final int stride = 3;
                final int[] list = items;
                int prev = -1;
                int next = -1;
                // The scan stops at the first later entry, so the entries of each kind must be in
                // ascending step order.
                for (int pos = 0; pos < list.length; pos += 3) {
                    if (list[pos + 1] == kind) {
                        if (list[pos] <= stepNow) {
                            prev = pos;
                        }
                        else if (list[pos] > stepNow) {
                            next = pos;
                            break;
                        }
                    }
                }
                // Linear interpolation between the last entry at or before the step and the first
                // one after it. For example, value 100 at step 10 and 200 at step 20 give 150 at
                // step 15. With no earlier entry the result is 0, and with no later one the
                // earlier value is held.
                counts[outSlot] = ((prev == -1) ? 0 : ((next == -1 || list[prev] == stepNow) ? list[prev + 2] : (list[prev + 2] + (list[next + 2] - list[prev + 2]) * (stepNow - list[prev]) / (list[next] - list[prev]))));
            }
            hitCount = stage;
            animStep = step;
        }
        if (bulletCount2 > 0) {
            bulletCount2 -= elapsed;
        }
        if (levelData[0] != 0 && bulletCount2 <= 0) {
            final byte first = levelData[0];
            for (int i = 0; i < 14; ++i) {
                levelData[i] = levelData[i + 1];
            }
            levelData[15] = 0;
            // A queued slot is a 1-based building record index. Non-positive entries are removed
            // without starting the 800 ms delay.
            if (first > 0) {
                if (buildingTable[(first - 1) * 6 + 5] == 100) {
                    buildingTable[(first - 1) * 6 + 5] = 0;
                }
                int kindNow = 0;
                if ((kindNow = buildingTable[(first - 1) * 6]) >= 9 && kindNow <= 12) {
                    // Kinds 9..12 map to slot types 24..27.
                    freeSlotsOfType(kindNow + 24 - 9);
                }
                computeBuildingBounds(bonusCells, first);
                final int drawX = ToFixedScaled(buildingTable[(first - 1) * 6 + 1], buildingTable[(first - 1) * 6 + 2]) + (ToFixedScaled(0, 1) >> 1 & 0xFFFFF00);
                drawPanel(drawX, 1200, 2);
                final int sound = 19;
                playSound(19, 1, 1);
                updateReachable();
                computeRangeIndices();
                bulletCount2 = 800;
            }
        }
        int seconds = 0;
        if ((seconds = (elapsedMs - boostTimer) / 1000) >= itemCounts3[23] && findBestItem(1) == 0 && findTypePair(26, bonusCells)) {
            boolean ok = false;
            if (1 << getCurrentSlot() == 256 || 1 << getCurrentSlot() == 512) {
                ok = true;
            }
            final boolean flag = ok;
            spawnUnit(bonusCells[0], flag, false, 0);
            boostTimer = elapsedMs;
        }
    }

    private static boolean applyEvent(final int event, final int value) {
        boolean changed = false;
        int target = -1;
        int delta = 1;
        int slot = 0;
        if (event >= 0 && event <= 5) {
            final int kind = event + 1;
            // Events 0..5 add only the shortfall up to the given count, so a count already at or
            // above it adds nothing.
            if ((delta = value - countItems(kind)) > 0) {
                target = kind;
            }
        }
        else if (event >= 6 && event <= 9) {
            target = event + 9 - 6;
        }
        else if (event == 10) {
            target = 7;
        }
        else if (event == 11) {
            target = 8;
        }
        else if (event == 15) {
            // event 15 changes nothing
        }
        else if (event == 16) {
            ++bossHp;
            getTurnLevel();
            applyDifficulty();
            slot = -1;
        }
        else if (event == 17) {
            itemCounts3[event] = value;
            pickSlot();
        }
        else if (event == 18) {
            itemCounts3[event] = value;
        }
        if (target != -1) {
            while (--delta >= 0) {
                final int kind = target;
                int offset = 0;
                int index;
                while (true) {
                    if (offset >= 270) {
                        index = 0;
                        break;
                    }
                    // Looks for a free record whose high 16 bits of field 5 name this kind. The
                    // record index is returned 1-based, so 0 means none was found.
                    if (buildingTable[offset] == 0 && buildingTable[offset + 3] == -1 && (buildingTable[offset + 5] >> 16) == kind) {
                        buildingTable[offset] = kind;
                        buildingTable[offset + 3] = (short) buildingTable[offset + 5];
                        buildingTable[offset + 5] = 0;
                        index = offset / 6 + 1;
                        break;
                    }
                    offset += 6;
                }
                int found = index;
                if (target == 8) {
                    ++bonusSlots;
                }
                if (found > 0) {
                    buildingTable[(found - 1) * 6 + 3] = 1;
                    if (phase >= 2 && phase < 5) {
                        buildingTable[(found - 1) * 6 + 5] = 100;
                    }
                    slot = found;
                    changed = true;
                }
                else {
                    final int other = findBestItem(target);
                    if (other > 0) {
                        final int count = 1 + buildingTable[(other - 1) * 6 + 3];
                        buildingTable[(other - 1) * 6 + 3] = count;
                        slot = other;
                        changed = true;
                    }
                }
            }
            computeRangeIndices();
        }
        // Only the last slot touched is queued. When all 16 queue entries are full it is dropped.
        // A -1 from event 16 is taken off the queue later without drawing anything.
        if (phase >= 2 && phase < 5 && slot != 0) {
            for (int k = 0; k < levelData.length; ++k) {
                if (levelData[k] == 0) {
                    levelData[k] = (byte) slot;
                    return changed;
                }
            }
        }
        return changed;
    }

    private static int getCurrentSlot() {
        if (currentSlot < 0) {
            pickSlot();
        }
        return currentSlot;
    }

    private static void pickSlot() {
        int slot;
        // Slots 8 and 9 are the two values tested with 1 << slot against 256 and 512. From slot 8
        // this moves to 9 (highestSetBit(512)). In that case boostTimer is not reset.
        if (currentSlot >= 0 && (1 << currentSlot == 256 || 1 << currentSlot == 512) && (slot = highestSetBit(512)) != currentSlot) {
            currentSlot = slot;
            return;
        }
        if (itemCounts3[17] == 0) {
            currentSlot = -1;
        }
        else {
            int candidate;
            do {
                // Draws until it hits a set bit of the mask, so it ends only because the mask is
                // non-zero.
                candidate = randomBelow(32);
            } while ((itemCounts3[17] & 1 << candidate) == 0x0);
            currentSlot = candidate;
        }
        boostTimer = elapsedMs;
    }

    private static void flushSaveData() {
        if (saveDirty) {
            if (bossFlag) {
                loadOptions();
                bossFlag = false;
            }
            // Written only when something changed since the last flush.
            putCachedBytes("ssp", saveData);
            saveDirty = false;
        }
    }

    private static void loadSettingsDefaults() {
        for (int i = 3; i <= 4; ++i) {
            flags[i] = 0;
        }
        flags[4] = 1;
        if (saveData != null) {
            fillBytes(saveData, 0);
        }
        else {
            // 445 bytes hold two slots of 125 bytes each, then the per-difficulty ints and bytes.
            saveData = new byte[445];
        }
        // The first record of each slot starts at level 1.
        setSlotLevel(0, 0, 1);
        setSlotLevel(1, 0, 1);
        saveData[330] = 1;
        saveData[331] = 1;
        if (saveData[443] > 0) {
            saveData[442] = (byte) difficulty3;
            saveData[443] = 0;
            saveDirty = true;
            flushSaveData();
        }
        resetScores(0);
        saveDirty = true;
        bossFlag = true;
        flushSaveData();
        applyIntroState();
    }

    private static boolean isFlagSet(final int slot, final int index) {
        boolean set = false;
        if (getSlotLevel(slot, index * 5) > 0) {
            set = true;
        }
        return set;
    }

    private static int getSlotLevel(final int slot, final int index) {
        return saveData[slot * 125 + index * 5 + 4];
    }

    private static void setSlotLevel(final int slot, final int index, final int level) {
        saveData[slot * 125 + index * 5 + 4] = (byte) level;
        saveDirty = true;
    }

    private static int countAtLeast(final int min) {
        int count = 0;
        for (int slot = 0; slot <= 1; ++slot) {
            for (int index = 0; index < 25; ++index) {
                if (getSlotLevel(slot, index) >= min) {
                    ++count;
                }
            }
        }
        return count;
    }

    private static int readSlotField(final int slot, final int index, final int field) {
        // Each slot holds 25 records of 5 bytes: two 16-bit big-endian fields and a level byte.
        // Field 0 is at byte 0 and field 1 at byte 2. For example, slot 1, record 2, field 1 is
        // byte 139.
        final int pos = slot * 125 + index * 5 + (field << 1);
        return ((saveData[pos] & 0xFF) << 8) + (saveData[pos + 1] & 0xFF);
    }

    private static void writeSlotField(final int slot, final int index, final int field, final int value) {
        final int pos = slot * 125 + index * 5 + (field << 1);
        saveData[pos] = (byte) (value >> 8);
        saveData[pos + 1] = (byte) value;
        int total = 0;
        for (int i = 0; i < 25; ++i) {
            total += readSlotField(slot, i, field);
        }
        if (field == 0) {
            // Save int 250 keeps the best total of field 0, and 258 adds only the gain beyond it.
            // A best of 900 with a new total of 1000 adds 100.
            final int excess = maxOf(total - readSaveInt(250), 0);
            writeSaveInt(250, maxOf(total, readSaveInt(250)));
            writeSaveInt(258, readSaveInt(258) + excess);
        }
        else if (field == 1) {
            writeSaveInt(266, total);
        }
    }

    private static int sumSlotField(final int slot, final int field) {
        int sum = 0;
        for (int index = 0; index < 25; ++index) {
            sum += readSlotField(slot, index, field);
        }
        return sum;
    }

    private static int readSaveByte(final int offset) {
        // Byte settings are offset by one byte per difficulty.
        return saveData[offset + difficulty3];
    }

    private static void writeSaveByte(final int offset, final int value) {
        saveData[offset + difficulty3] = (byte) value;
        saveDirty = true;
    }

    private static int readSaveInt(final int offset) {
        // Offsets below 394 have one 4-byte int per difficulty. Offsets from 394 up are shared.
        final int pos = (offset >= 394) ? offset : (offset + (difficulty3 << 2));
        return ((saveData[pos] & 0xFF) << 24) + ((saveData[pos + 1] & 0xFF) << 16) + ((saveData[pos + 2] & 0xFF) << 8) + (saveData[pos + 3] & 0xFF);
    }

    private static void writeSaveInt(final int offset, final int value) {
        final int pos = (offset >= 394) ? offset : (offset + (difficulty3 << 2));
        saveData[pos] = (byte) (value >>> 24);
        saveData[pos + 1] = (byte) (value >> 16);
        saveData[pos + 2] = (byte) (value >> 8);
        saveData[pos + 3] = (byte) value;
        saveDirty = true;
    }

    private static int readFlagBit(final int unusedA, final int bit) {
        // Bits are stored least-significant first from byte 386, so bit 10 is byte 387, bit 2.
        return saveData[386 + (bit >> 3)] >> (bit & 0x7) & 0x1;
    }

    private static void setFlagBit(final int unusedA, final int bit, final int unusedB) {
        final int pos = 386 + (bit >> 3);
        final int shift = bit & 0x7;
        // Sets the bit only. Nothing here clears it.
        saveData[pos] = (byte) (saveData[pos] & ~(1 << shift) | 1 << shift);
        saveDirty = true;
    }

    private static int readScoreEntry(final int index, final boolean flag) {
        return readSaveByte((flag ? 366 : 344) + (index << 1));
    }

    private static int findTableOffset(final byte[] data, final int unused) {
        // Bytes 24..25 point to a 16-bit big-endian value, which is returned.
        final int base = ((data[24] & 0xFF) << 8) | (data[25] & 0xFF);
        return ((data[base] & 0xFF) << 8) | (data[base + 1] & 0xFF);
    }

    private static void drawRleSprite(final byte[] data, final int index, int x, int y, final int mode, final boolean unused) {
        // The offset table holds 16-bit big-endian starts. A frame ends where the next one starts.
        final int start = ((data[index << 1] & 0xFF) << 8) | (data[(index << 1) + 1] & 0xFF);
        final int end = ((data[index + 1 << 1] & 0xFF) << 8) | (data[(index + 1 << 1) + 1] & 0xFF);
        final int width = ((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF);
        final int height = ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
        // The masks pick the horizontal (HCENTER 1, LEFT 4, RIGHT 8) and vertical (VCENTER 2, TOP
        // 16, BOTTOM 32) anchor bits of MIDP Graphics. LEFT and TOP leave the point unchanged.
        if ((mode & 0xD) == 0x1) {
            x -= width >> 1;
        }
        else if ((mode & 0xD) == 0x8) {
            x -= width;
        }
        if ((mode & 0x32) == 0x2) {
            y -= height >> 1;
        }
        else if ((mode & 0x32) == 0x20) {
            y -= height;
        }
        // runs alternate between skipped and drawn pixels; 255 marks a 16-bit run length
        int draw = 1;
        int k = start + 4;
        int column = 0;
        while (k < end) {
            int run = data[k] & 0xFF;
            ++k;
            if (run == 255) {
                run = ((data[k] & 0xFF) << 8) | (data[k + 1] & 0xFF);
                k += 2;
            }
            int remaining = run;
            while (remaining > 0) {
                // Runs wrap across rows. With width 10 at column 7, a run of 5 draws 3 here and 2
                // on the next row.
                final int span = minOf(remaining, width - column);
                if (draw == 0) {
                    drawHLine(x + column, y, x + column + span);
                }
                remaining -= span;
                column += span;
                if (column >= width) {
                    column = 0;
                    ++y;
                }
            }
            draw ^= 0x1;
        }
    }

    private static void changeScreen(final int screen, final int index) {
        // Sounds restart only when the screen actually changes.
        if (cameraY3 != screen) {
            stopAllSounds();
            cameraY3 = -1;
            cameraY3 = screen;
            entityIndex = index;
            playSound(screen, 200, entityIndex);
        }
    }

    private static void drawStage(final int sound) {
        playSound(sound, 1, 1);
    }

    private static void initPalette() {
        int group = 0;
        for (int i = 0; i < 21; i += 3) {
            int high = 512;
            int low = 2048;
            if (group == 1) {
                high = 1024;
                low = 4096;
            }
            ++group;
            // Seven triples. Entry i + 2 packs high in the upper 16 bits and low in the lower 16,
            // so 512 and 2048 give 0x02000800. The second triple uses 1024 and 4096.
            cameraMatrix[i + 2] = (high << 16 & 0xFFFF0000) | (low & 0xFFFF);
            cameraMatrix[i + 1] = 0;
        }
        // Overrides the zero just written to the first triple.
        cameraMatrix[1] = 16384;
        updateGame(true);
    }
}
