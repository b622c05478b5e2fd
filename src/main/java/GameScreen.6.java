import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int SLOT_GROW_EFFECT = 65536;
    private static final int CITY_MODE_CAN_SELECT = 3;
    private static final int SPR_WALL_V = 192;
    private static final int SPR_WALL_H_HI = 193;
    private static final int SPR_WALL_H_LO = 194;
    private static final int TEXTCOLOR_MAIN = 11329512;

    private static short[][] tileMap;
    private static boolean initialized = false;
    private static int cellY = 0;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int hoverSlot = -1;
    private static int gameMode;
    private static int subState;
    private static boolean redrawPending;
    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[] shortTable;
    private static boolean soundEnabled;
    private static byte byteSetting;
    private static int frameTime;
    private static String[] strings = new String[422];
    private static boolean[] switches = new boolean[110];
    private static int cellX = 0;
    private static Graphics g;
    private static boolean animationLooping = false;
    private static boolean fullScreen;
    private static boolean reloadBigScore;
    private static boolean multiTouch;
    private static boolean rerender;
    private static int dir0;
    private static int[] rectBase;
    private static int spiralSize;
    private static int spiralAngleSpeed;
    private static int dir1;
    private static int dir2;
    private static int spiralAngle;
    private static int activeLayers;
    private static int stateTime;
    private static int[] extraValues;
    private static int popupState;
    // triples of (value, target, speed packed as high/low halves)
    private static int[] timers;
    private static boolean unitsMoved;
    // 500 slots of 8 ints; +6 holds the sort key, +7 the next slot
    private static int[] slotSet;
    private static long offsetAT;
    private static int currentAT;
    private static int freeSlotHead;
    private static int firstSlot;
    private static int[] buildingArr;
    private static int explosionTimer;
    private static int animVal;
    private static int[] combinedData;
    private static int[] itemTable;
    private static int targetTileX;
    private static int targetTileY;
    private static int phase;
    private static int bonusTotal;
    private static String helpText;
    private static int[] cameraTarget;
    private static int[] cameraPos;
    private static int[] cameraPixel;
    private static int[] markerPos;
    private static int[] myInfo;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static boolean coverVisible;
    private static int city;
    private static boolean cityAnimating;
    private static boolean choicePending;
    private static int scrollTarget;
    private static int scrollPos;
    private static int[] cityValues;
    private static int markerType;
    private static int bonusMode;
    private static boolean[] layerVisible;
    private static int[] slidePoints;
    private static int slideCount;
    private static int slideTarget;
    private static int slideFade;
    private static int slidePos;
    private static String titleText;
    private static int animAT;
    private static short[] sinTable;


    private static void updateTimers(boolean singleFrame) {
        for (int i = 0; i < 21; i += 3) {
            if (singleFrame) {
                // A single-frame update snaps every timer to its target and skips all the easing
                // below.
                timers[i] = timers[i + 1];
            } else {
                timers[i] = approach(timers[i], timers[i + 1], timers[i + 2] >> 16, (short) timers[i + 2]);
            }
        }
        if (!singleFrame && activeLayers > 0) {
            int spr = peekState(0);
            if (layerVisible[0]) {
                for (int i = 0; i < 5; i++) {
                    int tmp = (i == animVal ? 0x4000 : 0);
                    if (combinedData[i] != tmp) {
                        combinedData[i] = approach(combinedData[i], tmp, 0x400, 0x100);
                    }
                    // The second set of five values (25-29) aims at full only while explosionTimer
                    // is non-negative.
                    tmp = (i == animVal && explosionTimer >= 0 ? 0x4000 : 0);
                    if (combinedData[i + 25] != tmp) {
                        combinedData[i + 25] = approach(combinedData[i + 25], tmp, 0x400, 0x100);
                    }
                }
            }
            if (city == 4) {
                if (spr == 23 || spr == 24) {
                    for (int i = 0; i < 10; i++) {
                        cityValues[i + 36] = approach(cityValues[i + 36], cityValues[i + 46], 0x1000, 0x2000);
                    }
                    for (int i = 0; i < 2; i++) {
                        cityValues[i + 22] = approach(cityValues[i + 22], cityValues[i + 24], 0x1000, 0x2000);
                    }
                }
            } else if (city == 5) {
                int dd = (scrollTarget << 14) - scrollPos;
                // scrollTarget is in whole units and scrollPos in 14-bit fixed point. Within one
                // unit (0x4000) of the target, the first speed argument drops to 0.
                scrollPos = approach(scrollPos, (scrollTarget << 14), (abs(dd) < 0x4000 ? 0 : 0x800), 0x800);
            } else if (city == 6 && cityAnimating) {
                for (int i = 0; i < 2; i++) {
                    cityValues[i + 31] = approach(cityValues[i + 31], cityValues[i + 33], (i == 0 ? 0x2000 : 0x800), 0x2000);
                }
            }
            if (spr == 21) {
                for (int i = 0; i < 8; i++) {
                    cityValues[i] = approach(cityValues[i], cityValues[i + 8], 0x800, 0x2000);
                }
            }
            if (layerVisible[5]) {
                slidePos = approach(slidePos, slideTarget << 14, 0x400, 0x400);
                slideFade = approach(slideFade, (spr == 17 ? 0 : 0x4000), 0x400, 0x200);
                for (int i = 0; i < slideCount; i++) {
                    int i5 = i * 5;
                    moveTowardsEntry(slidePoints, i5 + 1, i5 + 3, 0x400, 0xC400);
                }
            }
            if (cameraPixel != null) {
                moveTowardsPoint(cameraPos, cameraTarget[0], cameraTarget[1], 0x444, 0x7800);
                // 14-bit fixed point to pixels, so 0x14000 becomes 5.
                cameraPixel[0] = cameraPos[0] >> 14;
                cameraPixel[1] = cameraPos[1] >> 14;
            }
            if (layerVisible[1]) {
                int xxx = encodeTilePosition(targetTileX, targetTileY);
                moveTowardsPoint(markerPos, xxx >> 16, (short) xxx, 0x666, 0xF000);
            }
            if (phase >= 2 && phase <= 5) {
                // 35 records of 47 ints. Fields 6-7 move toward 8-9, and the record ID passed to
                // setCityMode is 1-based.
                for (int q = 0; q < 1645; q += 47) {
                    if (buildingArr[q] != 0 && buildingArr[q + 1] == 1 // moving
                            && (buildingArr[q + 6] != buildingArr[q + 8] || buildingArr[q + 7] != buildingArr[q + 9])) {
                        moveTowardsEntry( // we need to move towards edgex/y2 at the current speed.
                                buildingArr,
                                q + 6, // edgex/y
                                q + 8, // edgex/y2
                                0x666, // speed
                                0x1000);
                        buildingArr[q + 5] =
                                scaleFixed(
                                        buildingArr[q + 6],
                                        buildingArr[q + 7]);
                        // Selectable mode is set only once both coordinates have arrived and field
                        // 16 is -1.
                        if (buildingArr[q + 6] == buildingArr[q + 8] && buildingArr[q + 7] == buildingArr[q + 9]
                                && buildingArr[q + 16] == -1) {
                            setCityMode((q / 47) + 1, CITY_MODE_CAN_SELECT);
                        }
                        unitsMoved = true;
                    }
                }
            }
        } // if not instant
    }


    private static void resetTimers() {
        offsetAT = 0;
        currentAT = 0;
        fillArray(slotSet, 0);
        freeSlotHead = 0;
        for (int i = 0; i < 4000; i += 8) {
            // Threads all 500 slots into the free list through +7, as 0 -> 8 -> ... -> 3992 -> -1.
            slotSet[i + 7] = (i == 3992 ? -1 : i + 8);
        }
        firstSlot = -1;
    }

    private static int allocSlot(int flags, int duration) {
        if (duration <= 0) {
            duration = toFixedScaled(0, 33);
        }
        int pslot;
        // The next free offset must be read from +7 before insertSlotInOrder overwrites +7 with
        // the list link.
        if ((pslot = freeSlotHead) != -1) {
            for (int i = 0; i < 7; i++) {
                slotSet[pslot + i] = 0;
            }
            freeSlotHead = slotSet[pslot + 7];
            slotSet[pslot] = flags;
            slotSet[pslot + 6] = duration;
            insertSlotInOrder(pslot);
        }
        // Slot IDs are 1-based: ID = offset / 8 + 1, and offset = (ID - 1) * 8 everywhere else.
        return (pslot / 8) + 1;
    }

    private static void freeSlot(int slotID) {
        int pslot = (slotID - 1) * 8;
        // Unlinking has to come first, because it reads +7 to relink the predecessor. Only then is
        // +7 reused as the free-list link.
        unlinkSlot(pslot);
        // A zero flag word makes the update, find and rebase loops treat the slot as empty.
        slotSet[pslot + 0] = 0;
        // we set the next slot to the current freeslot
        slotSet[pslot + 7] = freeSlotHead;
        // and this slot then becomes the freeslot
        freeSlotHead = pslot;
    }

    // slot: offset of the slot to insert (e.g. 16)
    private static void insertSlotInOrder(int slot) {
        int when = slotSet[slot + 6];
        if (firstSlot == -1
                || when < slotSet[firstSlot + 6]) {
            slotSet[slot + 7] = firstSlot;
            firstSlot = slot; // firstslot -> 16
        } else {
            int pslot = firstSlot;
            int cslot = slotSet[pslot + 7];
            // Uses <= so a slot whose key equals existing ones goes after them. Slots with equal
            // keys stay in insertion order.
            while (cslot != -1
                    && slotSet[cslot + 6] <= when) {
                pslot = cslot;
                if ((cslot = slotSet[pslot + 7]) == -1) {
                    break;
                }
            }
            slotSet[pslot + 7] = slot;
            slotSet[slot + 7] = cslot;
        }
    }

    // unlink a slot (either firstslot or not)
    private static void unlinkSlot(int slot) {
        if (slot == firstSlot) {
            firstSlot = slotSet[slot + 7];
        } else {
            int[] minus3 = slotSet;
            int pslot = firstSlot;
            int cslot = minus3[pslot + 7];
            while (cslot != -1) {
                // A slot that is not in the list leaves the list unchanged.
                if (cslot == slot) {
                    minus3[pslot + 7] = minus3[slot + 7];
                    break;
                }
                pslot = cslot;
                cslot = minus3[pslot + 7];
            }
        }
    }

    private static void setSlotTime(int slotID, int t) {
        int pslot = (slotID - 1) * 8;
        // The slot must leave the list before its key changes, otherwise the list would no longer
        // be sorted.
        unlinkSlot(pslot);
        slotSet[pslot + 6] = t;
        insertSlotInOrder(pslot);
    }

    // returns the slot id, or 0 if none has that type
    private static int findSlotByType(int num) {
        int ptr = 0;
        while (ptr < 4000) {
            // Scans by offset, not list order, so the lowest matching ID wins. A freed slot has
            // flag word 0 and reads as type 0.
            if ((slotSet[ptr] >>> 24) == num) {
                return (ptr / 8) + 1;
            }
            ptr += 8;
        }
        return 0;
    }

    private static void freeSlotsOfType(int num) {
        int ptr = 0;
        do {
            if ((slotSet[ptr] >>> 24) == num) {
                freeSlot((ptr / 8) + 1);
            }
            ptr += 8;
        } while (ptr < 4000);
    }

    private static int spawnEffect(int a, int b, int c, boolean enableTransition) {
        int pslot;
        if (((pslot = allocSlot(8 | 1, 0)) > 0)) {
            // Word +1 packs the start tick in the low 18 bits and the duration in ticks in the 14
            // bits above, both in 1/16 of the offsetAT unit. A duration of 1200 is stored as 75
            // ticks, and the longest that fits is 16383 ticks.
            slotSet[((pslot - 1) * 8) + 1] = (int) ((offsetAT + b) >> 4) | ((c >> 4) << 18);
        }
        if (pslot > 0) {
            slotSet[((pslot - 1) * 8)] |= (a << 24);
        }
        return pslot;
    }

    private static int getSlotParam(int num) {
        int slot;
        if (((slot = findSlotByType(num)) > 0)) {
            return slotSet[((slot - 1) * 8) + 2];
        }
        return 0;
    }

    private static void advanceClock(int t) {
        offsetAT += t;
        // The clock is rebased once it reaches 65536 ticks: both the clock and every live slot's
        // start time drop by 32768, so start times stay inside their 18-bit field and elapsed
        // times are unchanged. Example: offsetAT 1048576 (tick 65536) becomes 524288 (tick 32768),
        // and a slot starting at tick 65000 now starts at 32232.
        if ((currentAT = (int) (offsetAT >> 4)) >= SLOT_GROW_EFFECT) {
            currentAT -= (SLOT_GROW_EFFECT >> 1);
            offsetAT -= ((SLOT_GROW_EFFECT >> 1) << 4);
            int i = 0;
            do {
                if (slotSet[i] != 0) {
                    slotSet[i + 1] -= (SLOT_GROW_EFFECT >> 1);
                }
                i += 8;
            } while (i < 4000);
        }
        updateSlots(0);
    }

    private static void updateSlots(int type) {
        for (int i = 0; i < 4000; i += 8) {
            if (slotSet[i] != 0 && (slotSet[i] & 32) == 0) {
                int rsType = slotSet[i] >>> 24;
                if (type != 0 && type != rsType) {
                    // we're not interested in that type of object
                    continue;
                }
                int offset = slotSet[i + 1] & 0x3FFFF;
                int duration = (slotSet[i + 1] >> 18) & 0x3FFF;
                int damp = (slotSet[i] >> 16) & 0xFF;
                if (currentAT >= offset) {
                    // if we're completed.
                    if (currentAT >= (offset + duration)) {
                        if ((slotSet[i] & 256) == 0) {
                            if ((slotSet[i] & 1) != 0) {
                                int slotnr = (i / 8) + 1;
                                int kind;
                                // type 1 adds to the bonus total, type 32 clears a city value
                                if ((kind = slotSet[((slotnr - 1) * 8)] >>> 24) == 1) {
                                    if (bonusMode == 1) {
                                        int best;
                                        if ((best = findBestItem(7)) > 0) {
                                            bonusTotal += itemTable[(best - 1) * 6 + 3];
                                        }
                                    } else {
                                        bonusTotal += getLeftHandValue();
                                    }
                                } else if (kind == 0x20) {
                                    int o = slotSet[((slotnr - 1) * 8) + 4];
                                    cityValues[o + 26] = 0;
                                    if (computeChoice() > 0) {
                                        choicePending = true;
                                    }
                                }
                            }
                            freeSlot((i / 8) + 1);
                        } else {
                            // Slots with bit 256 are not freed at the end. They stay listed with
                            // progress held at full scale (16384) and keep being drawn.
                            slotSet[i + 2] = 16384;
                            slotSet[i] |= 512;
                        }
                    } else {
                        int percentage = 0;
                        if (currentAT >= offset) {
                            if (damp > 1) {
                                // With a damp factor above 1 the progress is masked to 14 bits, so
                                // it runs from 0 to 16383 damp times over one duration. Example:
                                // damp 3, duration 300, elapsed 150 gives 24576 & 16383 = 8192,
                                // halfway through the second cycle.
                                percentage = ((damp * (currentAT - offset)) << 14) / duration & 0x3FFF;
                            } else {
                                percentage = ((currentAT - offset) << 14) / duration;
                            }
                        }
                        if (rsType > 0) {
                            int eased;
                            if (rsType == 10) {
                                // Type 10 runs four times faster and is capped at 16383, so it
                                // reaches its end a quarter of the way through the duration.
                                eased = limitValue(percentage << 2, 16383);
                            } else if (rsType == 13) {
                                int t = percentage;
                                // Type 13 ramps up over the first 2048, holds at 16384, and
                                // mirrors the ramp over the last 2048 from 14336 on.
                                if (percentage >= 14336) {
                                    t = 16384 - t;
                                }
                                eased = t < 2048 ? fixedDivide(t, 2048) : 16384;
                            } else {
                                // Type 30 indexes 0..255 over the run (half of the 512-entry
                                // table), and type 31 indexes it twice through.
                                eased = rsType == 30 ? (int) sinTable[((percentage >> 1) >> 5) & 0x1FF]
                                        : rsType == 31 ? (int) sinTable[((percentage << 1) >> 5) & 0x1FF] : percentage;
                            }
                            percentage = eased;
                        }
                        slotSet[i + 2] = percentage;
                        // Bit 512 marks the progress as valid. drawSlots skips slots without it,
                        // so a slot whose start tick has not come yet is never drawn.
                        slotSet[i] |= 512;
                    }
                } // if stime <= currentAT
            }
        }
    }

    private static int drawSlots(int slot, int limit) {
        // Walks the list from the given slot in sort-key order and stops at the first key not
        // below the limit. The returned offset lets the caller resume there with a higher limit,
        // so other layers can be drawn between the runs. -1 means the list is done.
        for (; slot != -1 && slotSet[slot + 6] < limit; slot = slotSet[slot + 7]) {
            int jc;
            if (((jc = slotSet[slot] & 7) & 6) != 0 && (slotSet[slot] & 512) != 0) {
                int sx = slotSet[slot + 3] >> 16;
                int sy = (short) slotSet[slot + 3];
                // Only bit 128 without bit 64 adds the scroll offset. addSprite and non-relative
                // timed effects follow the map, and relative ones (bit 64) stay in screen
                // coordinates.
                if ((slotSet[slot] & 192) == 128) {
                    sx += scrollOffsetX;
                    sy += scrollOffsetY;
                }
                int hhh = -1;
                if ((jc & 4) != 0) {
                    hhh = slotSet[slot + 4] >> 16;
                    short frames;
                    if ((frames = (short) slotSet[slot + 4]) > 1) {
                        // The frame advances through frame .. frame + count - 1 over the run.
                        // Example: first frame 40, count 4, progress 8192 draws frame 42.
                        hhh += (frames * slotSet[slot + 2]) >> 14;
                    }
                    if ((slotSet[slot + 5] & 512) != 0) {
                        // Bit 512 in +5 lifts the sprite by up to 15 px as progress rises.
                        sy -= (slotSet[slot + 2] * 15) >> 14;
                    }
                    int zzzz = 3;
                    if ((slotSet[slot + 5] & 128) != 0) {
                        zzzz = 33;
                    }
                    if ((slotSet[slot + 5] & 256) != 0) {
                        drawObject(hhh, sx, sy, zzzz, 0);
                    } else {
                        drawSprite(hhh, sx, sy, zzzz, 0);
                    }
                }
                if ((jc & 2) != 0) {
                    int percentage = slotSet[slot + 2];
                    int lAT = currentAT - (slotSet[slot + 1] & 0x3FFFF);
                    switch (slotSet[slot] >>> 24) {
                        case 3:
                            // the falling text
                            if (percentage > 0) {
                                int npy = slotSet[slot + 4] >> 16;
                                short zez;
                                if ((zez = (short) slotSet[slot + 4]) > 1) {
                                    npy += (zez * percentage) >> 14;
                                }
                                drawSprite(npy, sx, sy - ((percentage * 15) >> 14), 3, 0);
                            }
                            break;
                        case 4:
                            if (percentage > 0) {
                                int npy = slotSet[slot + 4] >> 16;
                                short zez;
                                if ((zez = (short) slotSet[slot + 4]) > 1) {
                                    npy += (zez * percentage) >> 14;
                                }
                                int ssx = slotSet[slot + 5] >> 16;
                                int ssy = (short) slotSet[slot + 5];
                                if ((slotSet[slot] & 192) == 128) {
                                    ssx += scrollOffsetX;
                                    ssy += scrollOffsetY;
                                }
                                drawSprite(npy,
                                        ssx + ((percentage * (sx - ssx)) >> 14),
                                        ssy + ((percentage * (sy - ssy)) >> 14),
                                        3,
                                        0);
                            }
                            break;
                        case 5:
                            if (percentage > 0) {
                                int npy = slotSet[slot + 4] >> 16;
                                short zez;
                                if ((zez = (short) slotSet[slot + 4]) > 1) {
                                    npy += ((zez * 3 * percentage) >> 14) % zez;
                                }
                                drawSprite(npy, sx, sy - ((sinTable[((percentage >> 1) >> 5) & 0x1FF] * 15) >> 14), 3, 0);
                            }
                            break;
                        case 10: {
                            // letters fly one by one from above into a centred line
                            int fontH = getFontHeight(1024);
                            int lineH = fontH * 3 / 2;
                            String text = strings[slotSet[slot + 4]];
                            g.setColor(TEXTCOLOR_MAIN);
                            int progress = percentage >> 1;
                            int endY = myInfo[0] + (lineH >> 1);
                            int startY = -fontH;
                            int length = text.length();
                            int wdth = measureText(1024, text);
                            // The line ends centred on x = 120 and starts 60 px further left.
                            int startX = 60 - (wdth >> 1);
                            int endX = 120 - (wdth >> 1);
                            int fh = getFontHeight(1024);
                            int fromY = startY + (fh >> 1);
                            int toY = endY + (fh >> 1);
                            // Letter c starts moving at progress c * 128 and takes 1024 to land.
                            // Example: with 5 letters all have landed at 1024 + 640 = 1664, and
                            // from then on the whole string is drawn once. progress is half the
                            // slot progress, so it never exceeds 8191.
                            if (progress >= 1024 + (length << 7)) {
                                drawText(1024, text, endX, toY, 36);
                                break;
                            }
                            for (int c = 0; c < length; c++) {
                                int before = measureText(1024, text.substring(0, c));
                                drawText(1024, text.substring(c, c + 1),
                                        tween(startX + before, endX + before, progress - (c << 7), 1024, 1),
                                        tween(fromY, toY, progress - (c << 7), 1024, 1), 36);
                            }
                            break;
                        }
                        case 12: {
                            int py = sy - (93 + ((percentage * 15) >> 14));
                            String mystr = formatNumberLabel(slotSet[slot + 4] >> 16);
                            short second;
                            if ((second = (short) slotSet[slot + 4]) > 0) {
                                String mystr2 = formatNumberLabel(second);
                                String[] qd = {mystr, mystr2};
                                mystr = formatString(strings[0x130], qd);
                            }
                            g.setColor(TEXTCOLOR_MAIN);
                            drawText(1024, mystr, sx, py, 17);
                            break;
                        }
                        case 13: {
                            String land = strings[slotSet[slot + 4]];
                            int wdth = measureText(1024, land);
                            int lll = wdth + 4;
                            // The number of middle pieces is the rounded-up count of 37 px pieces
                            // needed beyond the 38 px taken by the end pieces. Example: text 100
                            // px wide gives 104, so 2 pieces and a 112 px banner starting at x =
                            // 64.
                            int tiles = (lll - 38 + 37 - 1) / 37;
                            int px = 120 - ((38 + tiles * 37) >> 1);
                            // The banner slides down from 59 px above myInfo[0] as progress goes
                            // from 0 to full.
                            int py = myInfo[0] - 59 + ((percentage * 59) >> 14);
                            drawSprite(SPR_WALL_V, px, py, 20, 0);
                            px += 19;
                            for (int k = 0; k < tiles; k++) {
                                drawSprite(SPR_WALL_H_HI, px, py, 20, 0);
                                px += 37;
                            }
                            drawSprite(SPR_WALL_H_LO, px, py, 20, 0);
                            g.setColor(TEXTCOLOR_MAIN);
                            drawText(1024, land, 120, py + ((59 - getFontHeight(1024)) >> 1), 17);
                            break;
                        }
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            drawSprite(326 + (animAT / 200) % 3, sx, sy - getFrameHeight(hhh) * 21 / 20, 3, 0);
                            break;
                        case 33: {
                            int ttx = slotSet[slot + 4] >> 16 >> 2;
                            int tty = (short) slotSet[slot + 4] >> 2;
                            // x reads the 512-entry table twice per run, while y reads it once,
                            // offset by 128 entries. The radii are the +4 halves divided by 4, and
                            // 12 px is taken off both axes.
                            int px = sx + ((sinTable[((percentage << 1) >> 5) & 0x1FF] * ttx) >> 14) - 12;
                            int py = sy + ((sinTable[((percentage >> 5) + 128) & 0x1FF] * tty) >> 14) - 12;
                            drawSprite(197, px, py, 20, 0);
                            drawSprite(196, px, py, 20, 0);
                            break;
                        }
                        case 40: {
                            // Ping-pong cycle 0,1,2,3,2,1 with each frame shown for 8 ticks. Steps
                            // 4 and 5 map back to 2 and 1.
                            int f = (lAT >> 3) % 6;
                            if (f >= 4) {
                                f = 6 - f;
                            }
                            drawSprite(f + 332, sx, sy, 3, 0);
                            break;
                        }
                        case 41:
                            // Cycles three frames, 8 ticks each, counted from the slot's own
                            // start.
                            drawSprite(323 + (lAT >> 3) % 3, sx, sy, 3, 0);
                            break;
                        case 42:
                            drawSprite(329 + (lAT >> 3) % 3, sx, sy, 3, 0);
                            break;
                        case 50:
                            // The sprite drifts 30 px left over the run and arcs up to 40 px using
                            // the first half of the table.
                            drawSprite(182 + slotSet[slot + 4], sx + 10 - ((percentage * 10 * 3) >> 14),
                                    sy - ((40 * sinTable[((percentage >> 1) >> 5) & 0x1FF]) >> 14), 3, 0);
                            break;
                        case 100:
                            drawSpriteGroups();
                            if (layerVisible[2] && (peekState(0) != 22 || stateTime > 280) || layerVisible[3]
                                    || peekState(0) == 21
                                    || (phase < 2 || phase >= 5) && !layerVisible[4]) {
                                break;
                            }
                            drawHeroSprite();
                            break;
                        case 101:
                            if (layerVisible[4]) {
                                int ff = readSaveInt(0x102);
                                boolean up = false;
                                if (helpText.length() > 0) {
                                    up = true;
                                }
                                drawRowList(ff, up);
                                break;
                            }
                            drawRowList(timers[3] >> 14, false);
                            break;
                        case 102: {
                            int spiralS;
                            if ((spiralS = peekState(0)) != 21 && !layerVisible[3] && spiralS != 32 && !coverVisible) {
                                break;
                            }
                            drawHeader();
                            break;
                        }
                        case 103:
                            if (markerType != 0) {
                                drawMapLayer();
                                for (int zy = 0; zy < cityValues[16]; zy++) {
                                    int mx = cityValues[zy << 1] >> 14;
                                    int my = cityValues[(zy << 1) + 1] >> 14;
                                    if (markerType == 1) {
                                        drawSprite(138, mx, my, 3, 0);
                                    } else if (markerType == 2) {
                                        drawSprite(139, mx, my, 3, 0);
                                    }
                                }
                                drawHeroSprite();
                            }
                            break;
                        case 104:
                            if (coverVisible) {
                                drawCover();
                            }
                            drawCutscene();
                            break;
                        default:
                            break;
                    } // switch type
                }
            }
        }
        return slot;
    }

    private static int addTimedEffect(int type, int delay, int duration, int order, boolean looping, boolean relative) {
        int pslot;
        // The order argument becomes the sort key at +6 that drawSlots compares against its limit,
        // not a time.
        if ((pslot = allocSlot(0xa | (relative ? 64 : 128) | type << 24, order)) > 0) {
            slotSet[((pslot - 1) * 8) + 1] = (int) ((offsetAT + delay) >> 4) | ((duration >> 4) << 18);
        }
        return pslot;
    }

    private static int addSprite(int type, int frame, int frameCount, int delay, int duration, int x, int y, int order) {
        int pslot;
        if (((pslot = allocSlot(0x8c | (type << 24), order)) > 0)) {
            slotSet[((pslot - 1) * 8) + 4] =
                    (frame << 16
                            & 0xFFFF0000)
                            | (frameCount & 0xFFFF);
            slotSet[((pslot - 1) * 8) + 1] =
                    (int) ((offsetAT
                            + delay)
                            >> 4)
                            | ((duration >> 4)
                            << 18);
        }
        if (pslot > 0) {
            // x goes in the high half and y in the low half; y is read back as a signed short.
            slotSet[((pslot - 1) * 8) + 3] =
                    (x << 16 & 0xFFFF0000) | (y & 0xFFFF);
        }
        return pslot;
    }

    private static int addCenteredSprite(int type, int frame, int frameCount, int layer, int col, int row) {
        // Column col maps to the centre of a 10 px cell (col * 10 + 5). The sprite lasts 1200
        // units, 75 ticks.
        int ss = addSprite(type, frame, frameCount, 0, 1200, col * 10 + 5, row * 10, toFixedScaled(col, row + 2));
        slotSet[((ss - 1) * 8) + 5] |= 0x200;
        return ss;
    }
}
