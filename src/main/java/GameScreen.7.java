import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] shortTables;
    private static boolean started = false;
    private static byte[] resourceBuffer = new byte[236022];
    private static int[] imageOffsets = new int[1012];
    private static int[] palette;
    private static int state = 0;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int frameCount;
    private static int selectedItem = -1;
    private static int previousItem = -1;
    private static int lastKey;
    private static int tick;
    private static int scrollOffset;
    private static int nextState;
    private static int queueSize;
    private static int rowCount;
    private static int columnCount;
    private static int visibleCount;
    private static byte[] flags;
    private static byte[] settings;
    private static int[] imageSizes;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static DataInputStream input;
    private static String[] strings = new String[422];
    private static int saveCounter = 0;
    private static Graphics graphics;
    private static boolean repaintNeeded = false;
    private static boolean loaded;
    private static int yOffset;
    private static boolean paused;
    private static boolean running;
    private static boolean updated;
    private static int depth;
    private static String message;
    private static int[] slotValues = new int[5];
    private static int cursorX;
    private static int cursorY;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int targetX;
    private static int targetY;
    private static int touchX;
    private static int touchY;
    private static int dragStartX;
    private static int dragStartY;
    private static int pressTime;
    private static int releaseTime;
    private static int keyRepeat;
    private static int keyMask;
    private static short[] spriteTable = new short[1218];
    private static short[] tileTable = new short[203];
    private static short[] pathTable = new short[80];
    private static int animFrame;
    private static int animTimer;
    private static String title;
    private static byte[] levelBytes;
    private static byte[] mapBytes;
    private static int[] unitStats;
    private static int eventTimer;
    private static int[] cityStats;
    private static int[] scoreTable;
    private static int fadeLevel;
    private static int hintIndex;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static int dragSource;
    private static int[] motionState;
    private static boolean battleStarted;
    private static int[] DrawState;
    private static long gameClock;
    private static int[] cityData;
    private static int messageTimer;
    private static int pendingMessage;
    private static boolean forceMessage;
    private static int nextMessage;
    private static short[] commandQueue;
    private static int eventIndex;
    private static int eventSlot;
    private static int eventType;
    private static int eventCode;
    private static int creditsOffset;
    private static int bonusIndex;
    private static int eventBase;
    private static boolean exitRequested;
    private static int cursorCity2;
    private static int pageIndex2;
    private static short[] layoutTable;
    private static int[] animAngles;
    private static int[] buildingTable;
    private static int altTargetIndex;
    private static int burstType;
    private static String statusText;
    private static int[] enemySpeed;
    private static int[] menuRects;
    private static int[] infoPanel;
    private static boolean messagesBlocked;
    private static int gameMode;
    private static int difficulty2;
    private static int difficulty3;
    private static int[] messageTextIds;
    private static boolean[] options;
    private static short[] pathCosts;
    private static boolean cutsceneActive;
    private static int[] cutsceneState;
    private static String lastMessage;
    private static int[] textState;
    private static boolean exitRequested2;
    private static int hintState;

    private static void addSprites(
        int kind, int subtype, int anim, int delay,
        int baseVol, int lifetime, int cx, int cy,
        int areaW, int areaH, int density, int startTime, boolean useBase
    ) {
        // Sprite count is area over density, e.g. 200 x 100 at density 100 gives 200 sprites. A
        // density of 0 throws.
        int count = (areaW * areaH) / density;
        // With a lifetime above 1 the base is split evenly across it; otherwise a quarter of the
        // base is used as the spread.
        int baseStep = lifetime > 1 ? baseVol / lifetime : baseVol >> 2;
        for (int i = 0; i < count; i++) {
            int rx = cx + randomSymmetric(areaW >> 1);
            int ry = cy + randomSymmetric(areaH >> 1);
            int idx;
            if (lifetime >= 1) {
                idx = addSprite(kind, subtype, anim, delay, baseVol, rx, ry, startTime);
                if (lifetime > 1) {
                    // Each DrawState record is 8 ints and idx is 1-based, so record idx starts at
                    // (idx - 1) * 8. Bits 16-23 of word 0 carry the lifetime.
                    DrawState[((idx - 1) << 3) + 0] |= (lifetime & 0xFF) << 16;
                }
            } else {
                idx = addTimedSlot(kind, delay, baseVol, startTime, true, useBase);
                if (kind == 4) {
                    DrawState[((idx - 1) << 3) + 5] = ((cx << 16) & 0xFFFF0000) | (cy & 0xFFFF);
                }
                // Packs x in the high 16 bits and y in the low 16 bits. Each coordinate is
                // truncated to 16 bits.
                DrawState[((idx - 1) << 3) + 3] = ((rx << 16) & 0xFFFF0000) | (ry & 0xFFFF);
                DrawState[((idx - 1) << 3) + 4] = ((subtype << 16) & 0xFFFF0000) | (anim & 0xFFFF);
            }
            if (baseStep > 0) {
                // Keeps the top 14 bits of word 1. The start time computed below fills the low 18
                // bits, so it must fit in 18 bits or it ORs into the kept bits.
                int ts = DrawState[((idx - 1) << 3) + 1] & 0xFFFC0000;
                // spread the start times of the sprites over the whole duration
                int frac = (int) (gameClock + (delay + baseStep * i / count) >> 4);
                DrawState[((idx - 1) << 3) + 1] = ts | frac;
            }
        }
    }

    private static void drawPanel(int slot, int side, int style) {
        int panelX = menuRects[2];
        int panelY = menuRects[3];
        int frame = 178, anim = 4;
        if (style == 1) { frame = 174; anim = 4; }
        else if (style == 2) { frame = 169; anim = 5; }
        int vx, vy;
        vx = menuRects[0] + panelX / 2;
        vy = menuRects[1] + panelY / 2;
        // Lifetime 1 takes the addSprite path without lifetime bits, and the centre is the middle
        // of the menu rectangle (menuRects holds x, y, width, height).
        addSprites(4, frame, anim, 0, side, 1, vx, vy, panelX, panelY, 100, slot, false);
    }

    /**
     * Odd curve on values clamped to 16384 in magnitude. It rises quadratically up to flatRadius,
     * then linearly, then eases quadratically over the last fadeStart. flatRadius + fadeStart must
     * stay below 16384 or frontEnd is zero and divides.
     */
    private static int computeAttenuation(int v, int flatRadius, int fadeStart, int angle) {
        int sign = 1;
        if (v < 0) { v = -v; sign = -1; }
        v = clampValue(v, 0, 16384);

        int frontEnd = 16384 - flatRadius - fadeStart;
        int deltaAngle = divFixed(16384 - angle, frontEnd);

        int result = mulFixed(v, angle);

        if (flatRadius > 0) {
            int fa = mulFixed(flatRadius, deltaAngle) / 2;
            if (v >= flatRadius) {
                result += fa;
            } else {
                int tq = divFixed(v, flatRadius);
                result += mulFixed(fa, mulFixed(tq, tq));
            }
        }

        if (v > flatRadius) {
            int amt = minOf(frontEnd, v - flatRadius);
            result += mulFixed(amt, deltaAngle);

            int start = 16384 - fadeStart;
            int over = v - start;
            // When fadeStart is 0, start is 16384 and the clamp keeps over at or below 0, so the
            // division by fadeStart is never reached.
            if (over > 0) {
                int fa = mulFixed(fadeStart, deltaAngle) / 2;
                int tq = divFixed(over, fadeStart);
                result += mulFixed(fa, 16384 - mulFixed(tq, tq));
            }
        }
        // The sign is reapplied so negative inputs mirror positive ones.
        return sign * result;
    }

    private static void computeBuildingBounds(int[] bb, int i) {
        int off = (i - 1) * 6;
        int cx = buildingTable[off + 1];
        int cy = buildingTable[off + 2];
        int type = buildingTable[off + 0];

        int w = 0, h = 0, offset = 0;
        bb[2] = 0; bb[3] = 0;

        if ((type >= 13 && type <= 17) || type == 20) {
            w = 29;
            h = 89;
        } else {
            int id = resolveUnitValue(type, 1);
            if (id != -1) { w = getFrameWidth(id); h = getFrameHeight(id); }
            if (type == 1 || type == 3 || type == 6 || type == 7) offset = 40;
        }
        // When no size is found bb keeps width and height 0, and x and y are left untouched.
        if (w <= 0 || h <= 0) return;

        bb[2] = w; bb[3] = h;
        // Grid cells are 10 units wide, so +5 centres the box on the cell. bb holds x, y, width,
        // height.
        bb[0] = cx * 10 + 5 - (w >> 1) - getUnitDef(type, 5);
        bb[1] = cy * 10 + 5 - (h >> 1) - getUnitDef(type, 3) + getUnitDef(type, 4);
        if (offset > 0) {
            // Extends the box upward by offset percent of its height, e.g. height 50 at 40% moves
            // y up by 20 and gives height 70.
            int oh = (bb[3] * offset) / 100;
            bb[1] -= oh;
            bb[3] += oh;
        }
    }

    private static void clearCityData() {
        fillInts(cityData, 0);
        fillShorts(pathCosts, -1);
        battleStarted = true;
    }

    // cityData holds 35 records of 47 ints each; returns the 1-based record index or -1
    private static int createCity(int type, int level) {
        final int STRIDE = 47;
        battleStarted = true;
        for (int s = 0; s < STRIDE * 35; s += STRIDE) {
            // A zero type marks a free record, so a city of type 0 would be treated as free.
            if (cityData[s] == 0) {
                for (int k = 0; k < STRIDE; k++) cityData[s + k] = 0;
                cityData[s + 0] = type;
                cityData[s + 2] = level;
                cityData[s + 17] = 100;
                final int idx = 1 + s / STRIDE;
                // The record was just zeroed, so mode 0 differs from 3 and the transition runs.
                // The oldMode == 2 branch is skipped here.
                setCityMode(idx, 3);
                int path = findBestItem(23);
                // Packs 41 in the high half and the building's field 2 in the low half. When
                // findBestItem returns 0 both coordinates become 0.
                int val = path == 0 ? 0
                        : (((41 << 16) & 0xFFFF0000)
                           | (buildingTable[(path - 1) * 6 + 2] & 0xFFFF));
                // The (short) cast sign-extends the low half before scaling by 2^14.
                int vy = (((val >> 16)) << 14), vx = ((short) val << 14);
                int base = (idx - 1) * STRIDE;
                cityData[base + 6] = vy;
                cityData[base + 7] = vx;
                cityData[base + 5] = scaleFixed(vy, vx);
                return idx;
            }
        }
        return -1;
    }

    private static void setCityRates(int cityId, int val1, int val2) {
        cityData[(cityId - 1) * 47 + 8] = val1;
        cityData[(cityId - 1) * 47 + 9] = val2;
        setCityMode(cityId, 1);
    }

    private static void setCityProgress(int cityId, int mode) {
        cityData[(cityId - 1) * 47 + 3] = mode;
        cityData[(cityId - 1) * 47 + 4] = 0;
    }

    private static boolean addCityUnit(int cityId, int unitId) {
        // Fields 21-45 hold up to 25 unit ids. Zero means empty, and duplicates are accepted.
        final int base = (cityId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (cityData[base + i] == 0) {
            cityData[base + i] = unitId;
            return true;
        }
        return false;
    }

    private static int popCityUnit(int cityId) {
        int unit = cityData[(cityId - 1) * 47 + 21];
        removeCityUnit(cityId, unit);
        return unit;
    }

    private static boolean removeCityUnit(final int cityId, final int unitId) {
        final int base = (cityId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (cityData[base + i] == unitId) {
            // Shifts later entries left so the list stays packed and slot 0 is always the head
            // popCityUnit takes.
            for (int j = i; j < 25; j++) cityData[base + j] = j == 24 ? 0 : cityData[base + j + 1];
            return true;
        }
        return false;
    }

    private static int findCityUnit(final int cityId, final int unitId) {
        final int base = (cityId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (cityData[base + i] == unitId) return i;
        return -1;
    }

    private static int findFreeUnitSlot(final int cityId) {
        final int base = (cityId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (cityData[base + i] == 0) return i;
        return 21;
    }

    private static void setCityMode(int cityId, int mode) {
        // Repeating the current mode does nothing, so the side effects below run only on a change.
        if (mode == cityData[(cityId - 1) * 47 + 1]) return;

        int type = cityData[(cityId - 1) * 47 + 0];
        int level = cityData[(cityId - 1) * 47 + 2];
        boolean special = false;
        if (type == 3 || type == 4) special = true;

        int queued = cityData[(cityId - 1) * 47 + 18];
        int bId = 0;
        if (queued > 0) bId = buildingTable[(queued - 1) * 6];

        // nextEvent is chosen from the queued building before the new mode is written.
        int nextEvent = 1;
        if (special && bId == 4) nextEvent = 7;
        else if (special && bId >= 1 && bId <= 6) nextEvent = 6;

        final int oldMode = cityData[(cityId - 1) * 47 + 1];
        cityData[(cityId - 1) * 47 + 1] = mode;

        if (mode == 2) {
            cityData[(cityId - 1) * 47 + 15] = cityData[(cityId - 1) * 47 + 14];
            if (!special) {
                nextEvent = 8;
                if (findSpriteEntry(level, 8) == -1) {
                    nextEvent = 9;
                }
            }
            setCityProgress(cityId, nextEvent);
        } else if (mode == 3) {
            setCityProgress(cityId, nextEvent);
            cityData[(cityId - 1) * 47 + 16] = -1;
            clearPathSlot(cityId);
            if (oldMode == 2) {
                if (special) {
                    addCityGrowth(cityId, 0);
                    int u = popCityUnit(cityId);
                    // Bits 8-13 of field 19 hold a 1-based partner city. Bit 4 (value 16) is
                    // cleared on the partner if set there, otherwise set on this city.
                    int pf = cityData[(cityId - 1) * 47 + 19] >> 8 & 63;
                    if (pf > 0) {
                        if ((cityData[(pf - 1) * 47 + 19] & 16) != 0) {
                            cityData[(pf - 1) * 47 + 19] = cityData[(pf - 1) * 47 + 19] & 0xFFFFFFEF;
                        } else {
                            cityData[(cityId - 1) * 47 + 19] |= 16;
                        }
                    }
                    processUnitTurn(cityId);
                    if (u == 14) {
                        mergeStackedItems();
                        playSound(17, 1, 1);
                    }
                } else {
                    int queuedUnit = cityData[(cityId - 1) * 47 + 21];
                    if (queuedUnit > 0) {
                        boolean ok = true;
                        int ut = buildingTable[(queuedUnit - 1) * 6];
                        if (ut == 18) {
                            int tid = buildingTable[(altTargetIndex - 1) * 6 + 5] & 255;
                            int tb = tid > 0 ? cityData[(tid - 1) * 47 + 1] : 0;
                            if (tb == 3) ok = false;
                            if (ok) burstType = 0;
                        }
                        if (ok) popCityUnit(cityId);
                    }
                }
            }
            if (special) checkCityTrigger(cityId, mode);
        } else if (mode == 1) {
            // Copies the position fields 6 and 7 into 10 and 11.
            cityData[(cityId - 1) * 47 + 10] = cityData[(cityId - 1) * 47 + 6];
            cityData[(cityId - 1) * 47 + 11] = cityData[(cityId - 1) * 47 + 7];
            setCityProgress(cityId, 2);
        }
    }

    private static int addCityGrowth(int cityId, int d) {
        // Rounds the stored value up to whole levels of 16384, e.g. 20000 gives 2. The result is
        // clamped to 0..5 and written back as whole levels.
        int start = cityData[(cityId - 1) * 47 + 13] + 16384 - 1 >> 14;
        int res = clampValue(start + d, 0, 5);
        cityData[(cityId - 1) * 47 + 13] = res << 14;
        // d now becomes the change after clamping, so a request past the limits returns less than
        // asked. Slots are freed only when the level actually changed.
        if ((d = res - start) != 0) {
            freeSlotsOfType(cityId + 150);
            freeSlotsOfType(cityId + 200);
        }
        return d;
    }

    private static void resetTimers() {
        messageTimer = 0;
        pendingMessage = -1;
        nextMessage = -1;
        forceMessage = false;
    }

    private static boolean tryEnqueueCity(int messageId) {
        // forceMessage bypasses only the blocking and options[2] checks. The other conditions
        // still apply.
        if ((!messagesBlocked && !options[2]) || forceMessage) {
            if (flags[4] > 0 && difficulty2 != 1 && getSaveFlag(386, messageId) == 0
                    && (pendingMessage < 0 || nextMessage < 0)) {
                // The flag is set when queued, so each message id is offered at most once per
                // save.
                setSaveFlag(386, messageId, 1);
                if (pendingMessage < 0) { pendingMessage = messageId; messageTimer = 300; }
                else { nextMessage = messageId; }
                return true;
            }
            return false;
        }
        return false;
    }

    private static void checkCityTrigger(int cityId, int mode) {
        int queued = cityData[(cityId - 1) * 47 + 21];
        int queued2 = cityData[(cityId - 1) * 47 + 18];
        int queued2Id = 0;
        if (queued2 > 0) queued2Id = buildingTable[(queued2 - 1) * 6];
        if (mode == 3) {
            if (queued >= 5 && queued <= 13) {
                int bt = lookupItemField(queued, 1);
                // Item ids 5-13 map to messages 11-19 when the item matches the queued building's
                // type, otherwise to bt + 3.
                if (queued2Id == bt) tryEnqueueCity(queued + 11 - 5);
                else tryEnqueueCity(bt + 5 - 2);
            } else if (queued == 14) {
                tryEnqueueCity(10);
            }
        }
    }

    private static void queueActionEvent() {
        // forceMessage is held only for this call and reset afterwards, so later requests obey the
        // normal checks.
        forceMessage = true;
        if (gameMode == 1) tryEnqueueCity(22);
        else if (gameMode == 2) tryEnqueueCity(23);
        else if (gameMode == 3) tryEnqueueCity(25);
        else if (gameMode == 6) tryEnqueueCity(26);
        else if (gameMode == 5) tryEnqueueCity(27);
        else if (gameMode == 4) tryEnqueueCity(24);
        forceMessage = false;
    }

    private static boolean tryActivateMenu(int index, int arg) {
        int id = index + 33;
        // Id 0x2a, i.e. index 9, is never enqueued from here.
        boolean unseen = id != 0x2a && getSaveFlag(386, id) == 0;
        if (unseen) return tryEnqueueCity(index + 33);
        return false;
    }

    private static void showCityLabel() {
        showMessage(getMessageSlot(0), strings[messageTextIds[pendingMessage]]);
        hintState = 6;
    }

    private static void initCityScreen() {
        eventIndex = -1;
        // Byte 443 at 1 or more means a stage was already chosen, so the screen goes straight to
        // confirmCityChoice.
        final boolean hasSave = saveData[443] >= 0x1;
        if (!hasSave) {
            loadImageGroup(27);
            layoutTable = readShortArray(0, 17670, 40, (short[]) null);
            animAngles = new int[50];
            updateLayoutRects();
            resetView();
            resetCursor();
            setupCityView();
        }
        eventBase = readSaveByte(330) - 1;
        exitRequested = false;
        if (hasSave) {
            int v = readSaveByte(328);
            // Byte 328 is a 1-based index over 5 pages of 5 cities, e.g. 7 gives page 1, city 1.
            pageIndex2 = (v - 1) / 5;
            cursorCity2 = (v - 1) % 5;
            confirmCityChoice();
        } else {
            clampPage();
            syncCamera();
            popState(3);
            boolean push = false;
            int idx = 0, j = 0;
            commandQueue = readShortArray(0, 17710, 128, (short[]) null);
            while (idx < commandQueue.length) {
                int v1 = commandQueue[idx++];
                // Bit j of save byte 334 marks entry j as already seen. When several entries
                // qualify, the last one wins.
                if ((readSaveByte(334) & (1 << j)) == 0 && (v1 == 0 || getStageStatus(difficulty3, v1 - 1) >= 2)) {
                    writeSaveByte(334, readSaveByte(334) | (1 << j));
                    bonusIndex = -1;
                    eventType = 1;
                    if (j == 0) eventType = 0;
                    if (j == 5) eventType = 2;
                    eventIndex = j;
                    eventSlot = idx;
                    push = true;
                }
                while (commandQueue[idx] != -1) idx += 2; // skip text
                idx++; // skip marker
                j++;
            }
            if (push) pushState(5);
            else restoreSelection();
        }
    }

    private static void releaseResources() {
        unloadImageGroup(27);
        layoutTable = null;
        layoutTable = null;
        animAngles = null;
        animAngles = null;
        commandQueue = null;
        commandQueue = null;
    }

    private static void setupCityView() {
        setViewport(0, minOf(0, -160), 576, 320, 0, 0);
        updateViewport();
        syncCamera();
    }

    private static void handleNavigation(int keyCode, int dir, final int key) {
        boolean citySelected = cursorCity2 >= 0;
        if (exitRequested) return;

        // A scroll key (keyCode 4) acts as confirm when positive with no city selected, and as
        // back when negative with one selected.
        if (keyCode == 4 && key != 0) {
            if (key > 0 && !citySelected) keyCode = 1;
            else if (key < 0 && citySelected) keyCode = 2;
        }

        if (keyCode == 4) {
            if (dir != 0) {
                if (citySelected) moveSelection(cursorCity2 + dir);
                else setPage(pageIndex2 + dir);
            }
            return;
        }
        if (keyCode == 1 || keyCode == 3) {
            if (citySelected) {
                // Stages with status below 2 are entered directly; others open state 4 first.
                if (getStageStatus(difficulty3, pageIndex2 * 5 + cursorCity2) < 2) confirmCityChoice();
                else pushState(4);
            } else {
                selectNearestCity();
            }
        } else if (keyCode == 2) {
            if (citySelected) setPage(pageIndex2);
            else {
                exitRequested2 = true;
                applyIntroState();
            }
        }
    }

    private static void computeCellRect(int[] rect, int cell) {
        if (cell < 0) {
            rect[0] = 120 - (infoPanel[4] >> 1);
            rect[1] = 5;
            rect[2] = infoPanel[4];
            rect[3] = infoPanel[5];
        } else {
            // Layout entries are in 1/256 of the 576 x 160 map, rounded by adding 128, e.g. 128
            // gives x 288.
            rect[0] = (layoutTable[cell << 1] * 576 + 128) >> 8;
            rect[1] = (layoutTable[(cell << 1) + 1] * 160 + 128) >> 8;
        }
    }

    private static void computeLabelRect(int[] r, int i, final int num) {
        // Label positions start at pair 5 of layoutTable and are drawn 16 units above their point.
        int cx = layoutTable[(i + 5) << 1] * num + 128 >> 8;
        r[0] = cx;
        int cy = layoutTable[((i + 5) << 1) + 1] * num + 128 >> 8;
        r[1] = cy - 16;
    }

    private static void selectNearestCity() {
        // Picks the highest city on the page with status 1, or city 0 if none.
        int j = 4;
        while (j > 0 && getStageStatus(difficulty3, pageIndex2 * 5 + j) != 1) j--;
        moveSelection(j);
    }

    private static void moveSelection(int i) {
        // Stepping past either end of the page moves to the neighbouring page (pages 0-4).
        if (i < 0 && pageIndex2 > 0) {
            i = 4;
            setPage(--pageIndex2);
        } else if (i >= 5 && pageIndex2 + 1 < 5) {
            i = 0;
            setPage(++pageIndex2);
        }
        i = clampValue(i, 0, 4);
        // The cursor moves only to cities with status above 0. After a page change setPage has set
        // it to -1, so a locked target leaves nothing selected.
        if (getStageStatus(difficulty3, pageIndex2 * 5 + i) > 0) cursorCity2 = i;
        updateViewport();
        hintState = 11;
        updateLayoutRects();
    }

    private static void setPage(final int start) {
        pageIndex2 = clampValue(start, 0, 4);
        updateViewport();
        cursorCity2 = -1;
        hintState = 3;
        updateLayoutRects();
    }

    private static void updateViewport() {
        if (layoutTable != null) {
            int x = layoutTable[pageIndex2 << 1] * 576 >> 8;
            int y = (layoutTable[(pageIndex2 << 1) + 1] * 160 >> 8) - 40;
            pauseRendering(x, y);
        }
    }

    private static void updateLayoutRects() {
        // The panel is wide enough for the wider of the two texts plus 34 units of padding.
        int w = maxOf(textWidth(1024, 142, 5), textWidth(1024, 150, 2));
        infoPanel[4] = w + 34;
        int h = 1;
        // The panel has one to three lines: a second when a city is selected, a third when its
        // status is 3 or more.
        if (cursorCity2 >= 0) h++;
        if (cursorCity2 >= 0 && getStageStatus(difficulty3, pageIndex2 * 5 + cursorCity2) >= 3) h++;
        infoPanel[5] = getLineHeight(1024) * h + 17;
    }

    private static void confirmCityChoice() {
        // 1-based stage number, 1..25.
        int b = pageIndex2 * 5 + cursorCity2 + 1;
        writeSaveByte(328, b);
        stopAllSounds();
        dragSource = -1;
        releaseResources();
        if (saveData[443] < 0x1) {
            saveData[442] = (byte) difficulty3;
            saveData[443] = 0x1;
            saveDirty = true;
        }
        saveData[444] = 0x1;
        saveDirty = true;
        // getStageStatus takes a 0-based index, so this checks the stage after the chosen one.
        if (b != 25 && getStageStatus(difficulty3, b) == 0) writeSaveByte(332, 0);
        else writeSaveByte(332, b - 1 + 1);
        flushSaveData();
        loadStage(true, readSaveByte(328));
    }

    private static void restoreSelection() {
        if (eventBase >= 0) {
            int cf1 = difficulty3;
            int bb1 = eventBase;
            if (getStageStatus(cf1, bb1) == 0) {
                setSlotLevel(cf1, bb1, 1);
            }
            writeSaveByte(330, 0);
            eventBase = -1;
        }
        int oldPage = pageIndex2;
        clampPage();
        if (oldPage != pageIndex2) {
            exitRequested = true;
            setPage(pageIndex2);
        }
        int a;
        // Byte 332 holds the last stage 1-based; 0 means none to restore.
        if (!exitRequested && (a = readSaveByte(332) - 1) >= 0) {
            int p2 = a / 5;
            setPage(p2);
            selectNearestCity();
            moveSelection(a - p2 * 5);
            syncCamera();
        }
    }

    private static void clampPage() {
        int a = 4;
        if (eventBase > 0) {
            a = (eventBase - 1) / 5;
        }
        while (a > 0 && !isFlagSet(difficulty3, a)) a--;
        setPage(a);
        if (eventBase < 0 || (eventBase % 5) != 0) selectNearestCity();
    }

    private static void updateEventState() {
        eventCode = commandQueue[eventSlot];
        int t = bonusIndex;
        // Code 0 gives 0x374, code 2 gives -1, any other code gives 0x373. The motion is reset
        // only when the value changes.
        bonusIndex = eventCode != 2 ? (eventCode == 0 ? 1 : 0) + 0x373 : -1;
        if (t != bonusIndex) {
            motionState[6] = -16384;
            motionState[7] = 0;
            motionState[8] = 0x400;
        }
    }

    private static void renderEventText() {
        infoPanel[11] = Integer.MIN_VALUE;
        infoPanel[12] = Integer.MIN_VALUE;
        if (commandQueue == null || eventIndex == -1) return;
        String old = cutsceneActive ? lastMessage : "";
        // The cutscene state and last message are saved here and restored after the text pass, so
        // rendering the event text leaves them unchanged.
        System.arraycopy(cutsceneState, 0, enemySpeed, 0, 17);
        resetState();

        int b = creditsOffset;
        // Entries come in pairs from creditsOffset; the string id is the second short, and -1 ends
        // the list.
        while (b < commandQueue.length && commandQueue[b] != -1) {
            showMessage(6, getStringAt(b + 1));
            textState[11] = 0;
            textState[13] = 0;
            textState[12] = 0x4000;
            advanceCutscene(0);
            b += 2;
        }
        resetState();
        lastMessage = old;
        System.arraycopy(enemySpeed, 0, cutsceneState, 0, 17);
        cutsceneActive = lastMessage.length() > 0;
        if (cutsceneActive) layoutPanels();
    }
}
