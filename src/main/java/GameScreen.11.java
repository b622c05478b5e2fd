import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable {
    private static short[][] tileMap;

    private static boolean running = false;

    private static byte[] mapData = new byte[236022];

    private static int[] tileFlags = new int[1012];

    private static int[] sharedTable;
    private static int stateId = 0;
    private static int volume = 100;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int nextState = -1;
    private static int prevState = -1;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static int tickCount;
    private static DataInputStream dataIn;
    private static String[] strings = new String[422];
    private static int loadStep = 0;
    private static boolean paintPending = false;
    private static ByteArrayInputStream byteIn;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean hintVisible;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollPos;
    private static int scrollMax;
    private static int selectedOption;
    private static short[] orderBuffer = new short[80];
    private static int animTimer;
    private static int animFrame;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int shakeX;
    private static int shakeY;
    private static int cursorX;
    private static int cursorY;
    private static int touchStartX;
    private static int touchStartY;
    private static int hoverItem;
    private static boolean touchActive;
    private static boolean dragActive;
    private static int cellCount;
    private static int cellIndex;
    private static int storyStep;
    private static int frameTime;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static int[] spriteData;
    private static int activeSlotHead;
    // 47 ints per unit
    private static int[] cityData;
    private static int[] pathBuffer;
    private static int[] scriptState;
    // 6 ints per building: type, tile x, tile y, level, draw order key, extra
    private static int[] buildingTable;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int selectedUnit;
    private static int bonusSlots;
    // per item: type, level count, text id, then one data id per level
    private static short[] itemTable;
    private static int promptItemSlot;
    private static int promptItemType;
    private static int promptItemLevel;
    private static boolean promptSuppressed;
    private static int promptStartTime;
    private static String promptText;
    private static int promptTextWidth;
    private static int buildTimer;
    // 30 entries of 5 ints: base frame, overlay frame, pointer frame, packed x/y, flags
    private static int[] markers;
    private static int[] viewSize;
    private static int[] markerRect;
    private static int[] otherRect;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int[] viewBounds;
    private static int[] cameraRect;
    private static int[] cameraFixed;
    private static int[] cameraPos;
    private static int[] cameraStep;
    private static int[] frameData;
    private static short[] actionCodes;
    private static int[] layoutTable;
    private static int[] actionStarts;
    private static int[] fontGlyphs;
    private static int[] eventTable;
    private static int[] layout;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int gameMode;
    private static int difficulty;
    private static int progressLevel;
    private static int completedCount;
    private static boolean[] screenFlags;
    private static boolean messageVisible;
    private static String messageText;
    private static int clock;

    /**
     * Unit ids are 1-based and each unit takes 47 ints in cityData. The value at field 21 is read
     * before fields 21 to 45 are zeroed, so it can be re-added for units whose field 1 is 2.
     */
    private static void clearActiveEntity() {
        if (selectedUnit > 0) {
            int backupFutureUnit = cityData[(selectedUnit - 1) * 47 + 21];
            int base = (selectedUnit - 1) * 47 + 21;
            for (int d = 0; d < 25; d++) {
                cityData[base + d] = 0;
            }
            if (cityData[(selectedUnit - 1) * 47 + 1] == 2) {
                addCityUnit(selectedUnit, backupFutureUnit);
            }
        }
        updateHover();
    }

    /**
     * Scans buildings 1 to 45. Each type 20 building with an extra field of 0 gets the first later
     * type 20 building whose extra low byte is nonzero. Only the first match is used per building.
     */
    private static void mergeStackedItems() {
        for (int building = 1; building <= 45; building++) {
            if (buildingTable[(building - 1) * 6] == 20 && buildingTable[(building - 1) * 6 + 5] == 0) {
                for (int other = building + 1; other <= 45; other++) {
                    if (buildingTable[(other - 1) * 6] == 20 && (buildingTable[(other - 1) * 6 + 5] & 0xFF) > 0) {
                        setUnitTarget(buildingTable[(other - 1) * 6 + 5] & 0xFF, other, building);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws map content in time order by merging four streams: the draw script, buildings
     * (layout[16..], ended by -1), units (layout[61..], ended by -1) and active sprite slots. Each
     * exhausted stream reports Integer.MAX_VALUE.
     */
    private static void runMovementLoop(int screenId) {
        // Clears all 30 marker slots by writing -1 to the first int of each 5-int entry.
        for (int i = 0; i < 150; i += 5) {
            markers[i] = -1;
        }

        // On screen 21 only, units with bit 0x20 in field 19 are skipped and only carrier units
        // are drawn.
        boolean showAll = screenId != 21;

        scriptState[13] = mapOriginX;
        scriptState[14] = mapOriginY;
        scriptState[0] = 1;
        scriptState[1] = 1;
        scriptState[2] = mapOriginX;
        scriptState[3] = mapOriginY;
        scriptState[4] = mapOriginX;
        scriptState[5] = mapOriginY;
        scriptState[6] = 0;
        scriptState[7] = -1;
        scriptState[8] = -1;
        scriptState[9] = 0;
        scriptState[10] = 0;
        scriptState[12] = 15;
        scriptState[11] = 1;

        // skip hidden units unless all are shown
        int unitIndex = 0;
        int unitOffset;
        do {
            if ((unitOffset = layout[unitIndex + 61]) != -1) {
                unitIndex++;
            }
        } while (unitOffset != -1 && !showAll && (cityData[(unitOffset / 47 + 1 - 1) * 47 + 19] & 0x20) != 0);

        int delayTime = unitOffset != -1 ? cityData[unitOffset + 5] + (randomInt(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;

        int j = 0;
        int buildingType;
        int nextCityTime = (buildingType = layout[16]) != -1 ? buildingTable[buildingType + 4] : Integer.MAX_VALUE;

        int nextSpawnTime = scriptState[12] == scriptState.length ? Integer.MAX_VALUE : scriptState[8];

        int nextBuildingTime;
        // A negative activeSlotHead means no sprite slots, so that stream starts exhausted.
        int nextSlotTime = (nextBuildingTime = activeSlotHead) < 0 ? Integer.MAX_VALUE : spriteData[nextBuildingTime + 6];

        // Slot parameter 51 above zero turns the pending-upgrade marker into a plain icon with no
        // status bits.
        boolean showHealth = !(getSlotParam(51) > 0);

        // The script stream is finished once scriptState[12] reaches the array length. The loop
        // ends only when all four streams are finished.
        while (delayTime != Integer.MAX_VALUE || nextCityTime != Integer.MAX_VALUE || scriptState[12] != scriptState.length
                || nextBuildingTime >= 0) {
            // Several streams can share the earliest time. Each matching stream is handled in the
            // same pass, in the order script, building, unit, sprites.
            int nextTime = minOf(minOf(minOf(minOf(Integer.MAX_VALUE, delayTime), nextCityTime), nextSpawnTime), nextSlotTime);

            // Once the earliest pending time passes 2^29 - 1, which includes the exhausted-stream
            // sentinel, the clip returns to the full 240x320 screen.
            if (nextTime > 536870911) {
                setClip(0, 0, 240, 320);
            }

            if (nextTime == nextSpawnTime) {
                runDrawScript(scriptState, nextSpawnTime);

                nextSpawnTime = scriptState[12] == scriptState.length ? Integer.MAX_VALUE : scriptState[8];
            }

            if (nextTime == nextCityTime) {
                int entry = layout[j + 16];

                if (buildingTable[entry + 5] != 100) {
                    int building = entry / 6 + 1;

                    int posX = buildingTable[entry + 1];
                    int posY = buildingTable[entry + 2];

                    // Tile centre in pixels with 10-pixel tiles: posX 3 gives (30 + 40) / 2 = 35.
                    int x = mapOriginX + (posX * 10 + (posX + 1) * 10) / 2;
                    int y = mapOriginY + (posY * 10 + (posY + 1) * 10) / 2;

                    int v = buildingTable[entry];
                    int hp = buildingTable[entry + 3];
                    int s = 0;
                    if (screenFlags[4]) {
                        int u;
                        if ((u = getItemValue(v)) > 0) {
                            // Status bits: 2 for an unbuilt building, 4 for one below its maximum
                            // level, plus 8 for the prompted building while its level differs from
                            // the prompt level.
                            if (hp == 0) {
                                s = 2;
                            } else if (hp < u) {
                                s = 4;
                            }
                            if (building == promptItemSlot && hp != promptItemLevel) {
                                if (showHealth) {
                                    s |= 8;
                                } else {
                                    s = 0;
                                }
                            }
                        }
                    } else if (v == 8) {
                        // When screenFlags[4] is off, a type 8 building shows the bonus slot
                        // count, and is not drawn at all when there are none.
                        hp = (bonusSlots > 0) ? bonusSlots : -1;
                    }
                    // A negative level skips the icon, but the unit marker below is still
                    // considered.
                    if (hp >= 0) {
                        drawBuildingIcon(x, y, v, hp, s);
                    }

                    int u;
                    if (screenId == 20 && (u = findCityUnit(selectedUnit, building)) >= 0 && buildingTable[entry + 5] == 0) {
                        addSprite(310, u + 311, -1, false, x, y + getUnitDefValue(buildingTable[v], 4));
                    }
                }

                j++;
                nextCityTime = (buildingType = layout[j + 16]) != -1 ? buildingTable[buildingType + 4] : Integer.MAX_VALUE;
            }

            int animIndex;
            if (nextTime == delayTime && (animIndex = layout[unitIndex + 61 - 1]) != -1) {
                int cx = cityData[animIndex + 6];
                int cy = cityData[animIndex + 7];

                // Unit coordinates use 14-bit fixed point. Adding 8192, half a tile, centres them,
                // so cx 16384 gives (24576 * 10) >> 14 = 15.
                int x = mapOriginX + ((cx + 8192) * 10 >> 14);
                int y = mapOriginY + (cy * 10 >> 14);

                boolean showCard = showAll;
                if (!showAll) {
                    boolean carrier = false;
                    if ((cityData[animIndex] == 3 || cityData[animIndex] == 4) && cityData[animIndex + 1] != 1) {
                        carrier = true;
                    }
                    showCard = carrier;
                }

                if (showCard) {
                    drawUnit(x, y, animIndex / 47 + 1, showAll, 0);
                }

                // Advances past hidden units with the same rule used before the loop, so delayTime
                // always belongs to the next drawable unit.
                while (true) {
                    int nextOffset;
                    if ((nextOffset = layout[unitIndex + 61]) != -1) {
                        unitIndex++;
                    }
                    if (nextOffset == -1 || showAll || (cityData[(nextOffset / 47 + 1 - 1) * 47 + 19] & 0x20) == 0) {
                        delayTime = nextOffset != -1 ? cityData[nextOffset + 5] + (randomInt(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;
                        break;
                    }
                }
            }

            if (nextTime == nextSlotTime) {
                // Sprites are drawn up to the earliest time still pending in the other streams, so
                // they interleave with them correctly.
                nextSlotTime = (nextBuildingTime = drawSpritesBefore(nextBuildingTime, minOf(nextSpawnTime, minOf(delayTime, nextCityTime)))) < 0
                        ? Integer.MAX_VALUE : spriteData[nextBuildingTime + 6];
            }
        }

        setClip(0, 0, 240, 320);
    }

    private static void drawHighlightedUnits() {
        int unit = 1;
        int offset = 0;
        // 1645 is 35 units of 47 ints. Only units with bit 0x20 in field 19 are drawn.
        while (offset < 1645) {
            if ((cityData[(unit - 1) * 47 + 19] & 0x20) != 0) {
                int x = mapOriginX + ((cityData[offset + 6] + 8192) * 10 >> 14);
                int y = mapOriginY + (cityData[offset + 7] * 10 >> 14);
                int building = cityData[(unit - 1) * 47 + 18];
                int type = 0;
                if (building > 0) {
                    type = buildingTable[(building - 1) * 6];
                }
                int onBridge = 0;
                // Units standing on a type 20 building are drawn with flag 1.
                if (type == 20) {
                    onBridge = 1;
                }
                drawUnit(x, y, unit, false, onBridge);
            }
            offset += 47;
            unit++;
        }
    }

    private static void queueStatusHints() {
        tryEnqueueCity(28);

        // 270 is 45 buildings of 6 ints. Only built buildings with level above 0 queue hints.
        for (int sec = 0; sec < 270; sec += 6) {
            if (buildingTable[sec] != 0 && buildingTable[sec + 3] > 0) {
                int type;
                if ((type = buildingTable[sec]) == 5) {
                    tryEnqueueCity(8);
                } else if (type == 6) {
                    tryEnqueueCity(9);
                }
            }
        }

        if (gameMode != 1 && completedCount >= 3) {
            tryEnqueueCity(29);
        }
        int stage;
        // Save byte 340 selects at most one of hints 30, 31 or 32.
        if ((stage = readSaveByte(340)) == 1) {
            tryEnqueueCity(30);
            return;
        }
        if (stage == 2) {
            tryEnqueueCity(31);
            return;
        }
        if (stage == 3) {
            tryEnqueueCity(32);
        }
    }

    private static void initViewport() {
        int top = layout[0];
        int height = maxOf(320, 320);
        setViewport(0, minOf(0, 0), 400, height, 0, top);
    }

    /**
     * Returns false and goes to the save menu when the save is already marked finished (byte 443
     * >= 2) or every building is at full level. findBestItem(13) must return a slot of 1 or more,
     * or the index goes negative.
     */
    private static boolean resumeGame() {
        promptItemSlot = -1;
        boolean finished = false;
        if (saveData[443] >= 2 || hasRequiredItems()) {
            finished = true;
        }
        if (finished) {
            enterSaveMenu();
            return false;
        }
        loadImageGroup(9);
        initViewport();

        int spawnTypeIds = findBestItem(13);
        cameraTargetX = buildingTable[(spawnTypeIds - 1) * 6 + 1];
        cameraTargetY = buildingTable[(spawnTypeIds - 1) * 6 + 2];

        centerOnTile(cameraTargetX, cameraTargetY);
        syncCamera();
        updateScreenPosition(true);
        updateReachable();
        buildTimer = 0;

        prepareItemPrompt();
        return true;
    }

    private static void enterSaveMenu() {
        unloadImageGroup(9);
        // Difficulty and the finished mark are written only the first time. Later calls leave them
        // as they are.
        if (saveData[443] < 2) {
            saveData[442] = (byte) difficulty;
            saveData[443] = 2;
            saveDirty = true;
        }
        flushSaveData();
        popState(16);
    }

    /**
     * True when every used building slot is at its maximum level, and also when no slot is used.
     * Type 19 takes its maximum from save byte 340.
     */
    private static boolean hasRequiredItems() {
        boolean flags = true;

        for (int i = 0; i < 270; i += 6) {
            if (buildingTable[i] != 0) {
                flags &= buildingTable[i + 3] == getItemValue(buildingTable[i]);
            }
        }
        return flags;
    }

    private static void prepareItemPrompt() {
        promptItemType = -1;
        promptItemLevel = -1;
        promptItemSlot = 0;
        promptText = "";
        promptTextWidth = -1;

        // The prompt is suppressed only when progress is at least 4, save byte 340 is 3 and all
        // buildings are complete.
        boolean advanced = progressLevel >= 4;
        promptSuppressed = advanced;
        boolean fullyUpgraded = readSaveByte(340) == 3;
        promptSuppressed = advanced & fullyUpgraded & hasRequiredItems();

        int slot;
        if (!promptSuppressed && (slot = findItemSlot(cameraTargetX, cameraTargetY)) > 0) {
            int itemSelected = buildingTable[(slot - 1) * 6];
            int level = buildingTable[(slot - 1) * 6 + 3];
            int maxLevel;
            if ((maxLevel = getItemValue(itemSelected)) > 0 && level < maxLevel) {
                promptItemSlot = slot;
                promptItemType = itemSelected;
                // The prompt offers the next level, so a level 0 building prompts for level 1 and
                // uses string 223 rather than 224.
                promptItemLevel = level + 1;
                String name = strings[getItemTextId(promptItemType, promptItemLevel)];

                String[] args = {level == 0 ? strings[223] : strings[224], name, formatNumberLabel(getItemDataId(promptItemType, promptItemLevel))};
                promptText = formatString(strings[225], args);

                promptTextWidth = measureText(1024, promptText);
            }
        }
        // The start time is reset even when no prompt text was built.
        promptStartTime = frameTime;
    }

    private static int findItemIndex(int itemSelected) {
        // Records vary in length: 3 header shorts plus one per level. A type with 2 levels spans 5
        // shorts.
        for (int i = 0; i < itemTable.length; i += 3 + itemTable[i + 1]) {
            if (itemTable[i] == itemSelected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown types report 0 levels, which callers treat as not upgradable.
     */
    private static int getItemValue(int itemSelected) {
        int index;
        if ((index = findItemIndex(itemSelected)) < 0) {
            return 0;
        }
        if (itemSelected == 19) {
            return readSaveByte(340);
        }
        return itemTable[index + 1];
    }

    private static int getItemTextId(int itemSelected, int level) {
        int index;
        if ((index = findItemIndex(itemSelected)) >= 0 && level > 0) {
            // Text ids are two apart per level, so level 3 uses base + 4. Level 0 or an unknown
            // type gives -1.
            return itemTable[index + 2] + (level - 1 << 1);
        }
        return -1;
    }

    private static int getItemDataId(int itemSelected, int level) {
        int index;
        if ((index = findItemIndex(itemSelected)) >= 0 && level > 0) {
            // Level 1 reads the first data id at index + 3.
            return itemTable[index + 3 + level - 1];
        }
        return -1;
    }

    /**
     * Takes the first free of 30 slots. If all are used, the sprite is dropped.
     */
    private static void addSprite(int baseFrame, int overlayFrame, int pointerFrame, boolean shaking, int x, int y) {
        int i = 0;
        for (int d = 0; d < 30; d++) {
            if (markers[i] == -1) {
                measureSprite(markerRect, baseFrame, x, y);
                // A sprite that had to be moved back on screen loses its pointer frame.
                if (!clampToScreen(markerRect, 1)) {
                    pointerFrame = -1;
                }
                int cx = markerRect[0] + markerRect[2] / 2;
                int cy = markerRect[1] + markerRect[3] / 2;

                markers[i] = baseFrame;
                markers[i + 1] = overlayFrame;
                // Packs x into the high 16 bits and y into the low 16. Readers recover y with a
                // (short) cast, which keeps negative values.
                markers[i + 3] = cx << 16 & ~0xFFFF | cy & 0xFFFF;
                markers[i + 2] = pointerFrame;
                markers[i + 4] = shaking ? 1 : 0;
                return;
            }
            i += 5;
        }
    }

    /**
     * Sprite boxes are capped at 23x23 and centred on x, y.
     */
    private static void measureSprite(int[] out, int sprI, int x, int y) {
        int size = getFrameWidth(sprI) << 16 & ~0xFFFF | getFrameHeight(sprI) & 0xFFFF;

        int w = minOf(23, size >> 16);
        int h = minOf(23, (short) size);
        out[0] = x - (w >> 1);
        out[1] = y - (h >> 1);
        out[2] = w;
        out[3] = h;
    }

    /**
     * Keeps the rect 1 pixel inside the screen and below the header height layout[0]. Returns true
     * only if no edge adjustment was needed.
     */
    private static boolean clampToScreen(int[] rect, int margin) {
        int w = rect[2];
        int h = rect[3];
        boolean insideX = false;
        boolean insideY = false;

        if (rect[0] < 1) {
            rect[0] = 1;
        } else if (rect[0] > 240 - w - 1) {
            rect[0] = 240 - w - 1;
        } else {
            insideX = true;
        }

        if (rect[1] < layout[0] + 1) {
            rect[1] = layout[0] + 1;
        } else if (rect[1] > 320 - h - 1) {
            rect[1] = 320 - h - 1;
        } else {
            insideY = true;
        }
        // A rect reaching the bottom-right area from x 208 and y 288 is pushed to the right edge
        // and lifted to end at y 288.
        if (rect[1] + rect[3] >= 288 && rect[0] + rect[2] >= 208) {
            rect[1] = 288 - rect[3];
            rect[0] = 240 - rect[2];
            insideY = false;
            insideX = false;
        }

        return insideX & insideY;
    }

    private static void drawSpriteGroups() {
        int drawn = 0;
        int used = 0;
        int last = 0;

        // One bit per slot, so all 30 slots fit in an int mask.
        for (int d = 0; d < 30; d++) {
            if (markers[d * 5] != -1) {
                used |= 1 << d;
                last = d;
            }
        }
        while (drawn != used) {
            for (int d = 0; d <= last; d++) {
                int i = d * 5;
                if ((used & 1 << d) != 0 && (drawn & 1 << d) == 0) {
                    int count = 1;
                    int flags = 1 << d;
                    drawn |= 1 << d;
                    measureSprite(markerRect, markers[i], markers[i + 3] >> 16, (short) markers[i + 3]);

                    // grow the group while other markers overlap it
                    while (true) {
                        int m = 0;
                        for (int d2 = d + 1; d2 <= last; d2++) {
                            if ((used & 1 << d2) != 0 && (drawn & 1 << d2) == 0) {
                                int j = d2 * 5;
                                measureSprite(otherRect, markers[j], markers[j + 3] >> 16, (short) markers[j + 3]);

                                int[] first = markerRect;
                                int[] second = otherRect;
                                int xIn = first[0];
                                int xIn2 = second[0];
                                int xOut = xIn + first[2] - 1;
                                int xOut2 = xIn2 + second[2] - 1;

                                int yIn = first[1];
                                int yIn2 = second[1];
                                int yOut = yIn + first[3] - 1;
                                int yOut2 = yIn2 + second[3] - 1;

                                boolean overlap;
                                if (yOut >= yIn2 && yIn <= yOut2 && xOut >= xIn2 && xIn <= xOut2) {
                                    first[0] = minOf(xIn, xIn2);
                                    first[1] = minOf(yIn, yIn2);
                                    first[2] = maxOf(xOut, xOut2) - first[0] + 1;
                                    first[3] = maxOf(yOut, yOut2) - first[1] + 1;
                                    overlap = true;
                                } else {
                                    overlap = false;
                                }
                                if (overlap) {
                                    flags |= 1 << d2;
                                    drawn |= 1 << d2;
                                    m++;
                                    count++;
                                }
                            }
                        }
                        if (m > 0) {
                            // Group height grows by half a sprite per extra marker: 3 markers give
                            // 23 + 23 = 46.
                            int h1 = 23 + (count - 1) * 23 / 2;
                            if (23 > markerRect[2] || h1 > markerRect[3]) {
                                markerRect[0] -= (23 - markerRect[2]) / 2;
                                markerRect[1] -= (h1 - markerRect[3]) / 2;
                                markerRect[2] = 23;
                                markerRect[3] = h1;

                                clampToScreen(markerRect, 1);
                            }
                        }
                        if (m <= 0) {
                            // A lone marker is drawn at its own stored position. Grouped markers
                            // are stacked from the group rect at 11-pixel steps.
                            if (count == 1) {
                                int offset = d * 5;
                                drawSpriteStack(offset, markers[offset + 3] >> 16, (short) markers[offset + 3]);
                                break;
                            }

                            int x = markerRect[0] + 11;
                            int y = markerRect[1] + 11;
                            for (int d3 = d; d3 <= last; d3++) {
                                if ((flags & 1 << d3) != 0) {
                                    y += 11;
                                    drawSpriteStack(d3 * 5, x, y);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void drawSpriteStack(int offset, int x, int y) {
        int i;
        if ((i = markers[offset]) >= 0) {
            drawFrame(i, x, y, 3, 0);
        }

        int shake = 0;
        if ((markers[offset + 4] & 1) != 0) {
            // The overlay alone shifts by -1, 0 or 1 pixel, changing every 200 clock units.
            shake = clock / 200 % 3 - 1;
        }

        int shakenX = x + shake;
        if ((i = markers[offset + 1]) >= 0) {
            drawFrame(i, shakenX, y, 3, 0);
        }
        if ((i = markers[offset + 2]) >= 0) {
            drawFrame(i, x, y, 3, 0);
        }
    }

    private static void initGameData() {
        otherRect = new int[4];
        viewBounds = new int[4];
        cameraRect = new int[4];
        cameraFixed = new int[2];
        cameraPos = new int[2];
        cameraStep = new int[2];

        frameData = readIntArray(0, 5799, 8380, (int[]) null);

        actionCodes = readShortArray(0, 14179, 1808, (short[]) null);

        layoutTable = readIntArray(0, 15987, 80, (int[]) null);
        actionStarts = new int[21];

        fontGlyphs = readIntArray(0, 19358, 480, (int[]) null);

        markers = new int[150];

        eventTable = readIntArray(0, 18094, 72, (int[]) null);
        fillInts(actionStarts, -1);

        // each entry: id, four header values, then groups of four ended by -1
        int score = 0;
        // actionStarts maps each id (below 21) to the index just after its four header values. The
        // inner loop skips groups of four until a -1 code.
        while (score < actionCodes.length) {
            short id = actionCodes[score++];
            score += 4;
            actionStarts[id] = score;
            for (short code = actionCodes[score++]; code != -1; code = actionCodes[score++]) {
                score += 3;
            }
        }
        layout[15] = 0;
        fillInts(cameraRect, 0);
        fillInts(cameraFixed, 0);
        fillInts(cameraPos, 0);

        // Marks all 80 building order entries empty. Drawing stops at the first -1.
        for (int i = 0; i < 80; i++) {
            layout[i + 16] = -1;
        }

        int fontH = getFontHeight(1024);
        layout[3] = maxOf(12, fontH);
        // Header height is 140% of the line height: with a 14-pixel font it is 19.
        layout[0] = layout[3] * 140 / 100;
        layout[2] = minOf(144, 162);
        layout[15] |= 8;
        int y = clampValue(77, 0, 40) + 190;
        layout[8] = y;
        y += 10;
        layout[9] = y;
        y += 86;
        layout[7] = maxOf(0, 320 - y);
        int top = getFontHeight(1024) * 3 + 24;
        layout[13] = top;
        layout[14] = maxOf(top + 10, 156);
        if (screenFlags[0]) {
            setupCityView();
            updateLayoutRects();
            renderEventText();
        } else if (screenFlags[5]) {
            layoutCells();
            copyCellPositions();
        } else if (screenFlags[1]) {
            initViewport();
        }
        centerOnTile(cameraTargetX, cameraTargetY);
        syncCamera();

        // The visible message is saved before showScreen and restored afterwards, so it survives
        // the story screen.
        if (storyStep > 0) {
            String bodyCache = messageText;
            boolean isOk = messageVisible;

            showScreen(getStoryState(0), true);

            if (isOk) {
                messageText = bodyCache;
                messageVisible = true;
            }
        }
    }

    private static void setViewport(int left, int y, int width, int height, int viewX, int top) {
        viewOffsetX = 0;
        // Only the top offset is kept. viewSize subtracts it from the 320-pixel screen height.
        viewOffsetY = top;
        viewBounds[0] = 0;
        viewBounds[1] = y;
        viewBounds[2] = width;
        viewBounds[3] = height;
    }

    private static void centerOnTile(int tileX, int tileY) {
        // Tile centre with 10-pixel tiles: tile 4 maps to 45.
        centerCamera(tileX * 10 + 5, tileY * 10 + 5);
    }

    private static void centerCamera(int posX, int posY) {
        // The target is clamped into the view bounds and tracked as a 1x1 rect.
        int x = clampValue(posX, viewBounds[0], viewBounds[0] + viewBounds[2] - 1);
        int y = clampValue(posY, viewBounds[1], viewBounds[1] + viewBounds[3] - 1);

        cameraRect[0] = x;
        cameraRect[1] = y;

        cameraRect[2] = 1;
        cameraRect[3] = 1;

        viewSize[0] = 240 - viewOffsetX;

        viewSize[1] = 320 - viewOffsetY;

        updateSpringPosition(cameraRect, viewBounds, viewSize, 0);
        updateSpringPosition(cameraRect, null, viewSize, 0);
    }

    private static void syncCamera() {
        cameraPos[0] = cameraRect[0];
        cameraPos[1] = cameraRect[1];

        // Stores the camera in the same 14-bit fixed point used for unit coordinates.
        cameraFixed[0] = cameraPos[0] << 14;
        cameraFixed[1] = cameraPos[1] << 14;
    }

    private static void setPlayerTile(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;

        centerOnTile(x, y);
    }

    /**
     * Packs screen x into the high 16 bits and y into the low 16, offset by the building type's
     * unit definition values. An empty tile uses type 0. For tile (2, 3), x starts from 25 and y
     * from 35.
     */
    private static int encodeTilePosition(int tileX, int tileY) {
        int screenX = tileX * 10 + 5;
        int screenY = tileY * 10 + 5;

        int buildingSlot = findItemSlot(tileX, tileY);

        int buildingType = 0;
        if (buildingSlot > 0) {
            buildingType = buildingTable[(buildingSlot - 1) * 6];
        }

        return screenX - getUnitDefValue(buildingType, 5) << 16 & ~0xFFFF
                | screenY - getUnitDefValue(buildingType, 3) + getUnitDefValue(buildingType, 4) & 0xFFFF;
    }
}
