import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] tileMap;
    private static boolean npcDiagActive = false;
    private static byte[] strBuf = new byte[236022];
    private static int[] unitHpArr;
    private static int bgTimer = 100;
    private static int camFrame;
    private static int spawnDelay2 = -1;
    private static int scrollX = -1;
    private static int cursorAnimY;
    private static int notifMsgId;
    private static int slotCursor;
    private static boolean scrollActive2;
    private static int selectedLevelX;
    private static int lastFrameTime2;
    private static int[] offsets;
    private static DataInputStream strDis;
    private static String[] strings = new String[422];
    private static boolean[] diagBuf = new boolean[110];
    private static boolean npcDiagActive2 = false;
    private static DataInputStream fontDis;
    private static boolean currentStageId2;
    private static boolean dayNightFlash;
    public static Thread soundThread;
    private static int violetTimer;
    private static Object lock = new Object();
    private static boolean coinAnimDone;
    private static int[] woodCount = new int[5];
    private static int diagLine;
    private static int combatDelay2;
    private static int dayOfWeek2;
    private static int goldCount;
    private static int[] tileCountTable2;
    private static int maxHp2;
    private static int targetCursorX;
    private static int foodVal2;
    private static int formationCursorX;
    private static int selectedSlot2;
    private static int combatantCount;
    private static int pauseMenuSel2;
    private static byte[] saveData;
    private static boolean highlightAll2;
    private static boolean deathFlash2;
    private static int[] cameraMatrix;
    private static int[] spriteData;
    private static int[] cityData;
    private static int[] regionHits2;
    private static int[] layerY;
    private static byte[] layerTiles;
    private static byte[] collisionMap;
    private static int[] buildingTable;
    private static byte[] imageBytes;
    private static int[] dialogWidths;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static byte[] unitFlags;
    private static byte[] fontBytes;
    private static int layoutOffset;
    private static int bonusSlots;
    private static int barracksCount;
    private static int[] bonusCells;
    private static int gameMode;
    private static boolean hasBonus2;
    private static boolean gameEnded;
    private static boolean confirmPressed;
    private static int selection;
    private static int confirmMode;
    private static int barrelX;
    private static int chestTimer;
    private static boolean active;
    private static boolean compact;
    private static int[] layout;
    private static boolean canSkip;
    private static int cheatMode;
    private static boolean hasLoadedGameData;
    private static int difficulty2;
    private static int difficulty3;
    private static int badgeCount;
    private static int cutsceneTimer;
    private static String title2;
    private static int commandCode;
    private static int[] colorTable;

    /**
     * Handles a key event for the current selection screen.
     */
    private static void handleInput(int action, int key, int dx, int dy) {
        if (!active) return;
        int oldSlot = selection;
        boolean wasSkippable = canSkip;

        if (gameEnded) {
            if (action == 24 && key == 3) {
                confirmPressed = true;
            }
            return;
        }

        if (key == 3) {
            if (gameMode == 4) {
                if (hasBonus2) {
                    selectSlot(selection);
                }
            } else if (gameMode == 6) {
                if (hasBonus2 && findSlotByType(30) <= 0 && findSlotByType(31) <= 0) {
                    // Layout positions are 14-bit fixed point, so the shift turns the cursor into
                    // whole pixels.
                    int camX = layout[31] >> 14;
                    int bestSlot = -1;
                    int minDiff = Integer.MAX_VALUE;

                    // Find the slot under the horizontal cursor position
                    for (int slot = 0; slot < 5; slot++) {
                        // The cell is rebuilt from layout on every pass, because the branches
                        // below add offsets to it.
                        bonusCells[2] = layout[6];
                        bonusCells[3] = layout[7];
                        bonusCells[0] = 120 - bonusCells[2] / 2;
                        bonusCells[1] = 160 - layout[4] / 2 + layout[9];

                        int w, h;
                        if (gameMode == 6) {
                            w = labelIdFor(slot == 0);
                            h = iconIdFor(slot == 0);
                            int pad = 0;
                            // Padding is zero only for slot 0 in non-compact mode. Otherwise it is
                            // half the smaller side, e.g. w 20, h 10 gives pad 5 and a 30 x 20
                            // cell.
                            if (!compact && slot <= 0) pad = 0;
                            else pad = minOf(w, h) >> 1;
                            bonusCells[2] = w + (pad << 1);
                            bonusCells[3] = h + (pad << 1);
                            bonusCells[0] += layout[16 + slot * 2] - pad - (w >> 1);
                            bonusCells[1] += layout[16 + slot * 2 + 1] - pad;
                        } else if (gameMode == 4) {
                            w = getFrameWidth(805 + slot);
                            h = getFrameHeight(805 + slot);
                            int pos = getPackedOffset(805 + slot);
                            bonusCells[0] += (pos >> 16) - (w >> 2);
                            bonusCells[1] += (short) pos - (h >> 2);
                            bonusCells[2] = w + (w >> 1);
                            bonusCells[3] = h + (h >> 1);
                        }

                        // The hit test uses the half-open range [x, x + width). The strict < below
                        // keeps the earlier slot on a tie.
                        if (camX >= bonusCells[0] && camX < bonusCells[0] + bonusCells[2]) {
                            int dist = abs(camX - bonusCells[0] + (bonusCells[2] >> 1));
                            if (dist < minDiff) {
                                minDiff = dist;
                                bestSlot = slot;
                            }
                        }
                    }

                    // A new effect is only spawned while computeChoice() is not positive and the
                    // top state is at most 23.
                    if (computeChoice() <= 0 && peekState(0) <= 23) {
                        if (bestSlot != -1) {
                            int rx = layout[2] + layout[8] + layout[16 + bestSlot * 2];
                            int ry = layout[3] + layout[9] + layout[16 + bestSlot * 2 + 1];
                            int bw = labelIdFor(bestSlot == 0);
                            int bh = iconIdFor(bestSlot == 0);
                            // A marker follows only for slots whose layout[26 + slot] entry is 1.
                            int bi = layout[26 + bestSlot] == 1 ? bestSlot : -1;
                            boolean flagged = !hasBonus2;
                            int spawned;
                            freeSlotsOfType(30);
                            if ((spawned = spawnEffect(30, 0, 550, true)) > 0) {
                                if (flagged) {
                                    // Slots in spriteData are 1-based with 8 ints each; "spawned -
                                    // 1 << 3" is (spawned - 1) * 8, because subtraction binds
                                    // tighter than the shift.
                                    spriteData[spawned - 1 << 3] |= 2;
                                }
                                // X goes in the high 16 bits and y in the low 16 bits, e.g. rx
                                // 100, ry 50 gives 6553650. A negative y is kept as 16-bit two's
                                // complement, which a (short) cast recovers.
                                spriteData[(spawned - 1 << 3) + 4] = rx << 16 & ~65535 | ry & 65535;
                                spriteData[(spawned - 1 << 3) + 5] = bi;
                                setSlotTime(spawned, 1610612737);
                            }
                            if (bi != -1) {
                                int marker;
                                if ((marker = spawnEffect(32, 275, 0, true)) > 0) {
                                    spriteData[(marker - 1 << 3) + 4] = bi;
                                }
                                int base = 1610612736;
                                int cy = ry + (bh >> 1);
                                // Markers are drawn at double size in compact mode or for any slot
                                // after the first.
                                if (compact || bi > 0) {
                                    bw <<= 1;
                                    bh <<= 1;
                                }
                                addSprites(4, 174, 4, 275, 500, -1, rx, cy, bw, bh, 50, base, true);
                                addSprites(5, 340, 1, 275, 700, -1, rx, cy, bw, bh, 500, base + 1, true);
                            }
                        } else if (hasBonus2) {
                            int cursorX = layout[31] >> 14;
                            freeSlotsOfType(30);
                            freeSlotsOfType(31);
                            int retI;
                            if ((retI = spawnEffect(31, 0, 350, true)) > 0) {
                                spriteData[(retI - 1 << 3) + 4] = cursorX << 16 & ~65535;
                                setSlotTime(retI, 1610612737);
                            }
                        }
                    }
                }
            } else if (gameMode == 5) {
                placeMarker(true);
            } else if (selection != -1) {
                gameEnded = true;
            }
        } else if (key == 4 && action == 23) {
            if (gameMode == 4) {
                if (hasBonus2) {
                    int nextSel = selection;
                    if (dx != 0) {
                        // In mode 4, slots 0 to 2 form a row. Slot 3 sits below 1, and slot 4 sits
                        // below 3. Horizontal moves apply only inside the row and stop at its
                        // ends.
                        if (nextSel <= 2) nextSel = clampValue(nextSel + dx, 0, 2);
                    } else if (dy < 0) {
                        if (nextSel == 3) nextSel = 1;
                        else if (nextSel == 4) nextSel--;
                    } else if (dy > 0) {
                        if (nextSel == 0 || nextSel == 2) nextSel = 1;
                        else if (nextSel == 1) nextSel = 3;
                        else if (nextSel == 3) nextSel++;
                    }
                    if (nextSel != selection) {
                        selectSlot(nextSel);
                    }
                }
            } else if (gameMode == 5) {
                moveTarget(barrelX + dx);
            } else if (gameMode != 6) {
                if (dx != 0) {
                    // The selection wraps over five slots, e.g. 4 + 1 gives 0, and the title is
                    // read from the string block starting at layout[25].
                    selection = positiveModulo(selection + dx, 5);
                    setTitle(strings[layout[25] + selection]);
                }
            }
            // canSkip latches: once the selection has changed it stays true.
            canSkip = canSkip | oldSlot != selection;
        }

        // The command code is set only on the false-to-true change of canSkip, not on every key.
        if (canSkip && !wasSkippable) {
            updateCursorState();
        }
    }

    /**
     * Spawns the marker effects at the current slot and ends the selection when enabled.
     */
    private static void placeMarker(boolean enabled) {
        // chestTimer is used as the slot index here.
        int fireSlot = chestTimer;
        int ax = layout[2] + layout[8] + layout[16 + fireSlot * 2];
        int ay = layout[3] + layout[9] + layout[16 + fireSlot * 2 + 1];
        int w = labelIdFor(fireSlot == 0);
        int h = iconIdFor(fireSlot == 0);
        int spriteID;
        if (enabled) {
            int sy = ay + (h >> 1);
            if (fireSlot > 0) {
                w <<= 1;
                h <<= 1;
            }
            addSprites(4, 174, 4, 0, 555, -1, ax, sy, w, h, 50, 1610612737, true);
            spriteID = addTimedSlot(33, 0, 833, 1610612736, true, true);
            if (spriteID > 0) {
                spriteData[(spriteID - 1 << 3) + 3] = ax << 16 & ~65535 | sy & 65535;
                spriteData[(spriteID - 1 << 3) + 4] = w << 16 & ~65535 | h & 65535;
            }
        }
        // With enabled false, nothing is spawned and the selection is left open.
        if (enabled) {
            gameEnded = true;
        }
    }

    /**
     * Swaps the layout entries of two slots.
     */
    private static void swapSlots(int a, int b) {
        int first = layout[a + 16];
        layout[a + 16] = layout[b + 16];
        layout[b + 16] = first;
    }

    /**
     * Returns the RGB color for the given index.
     */
    private static int colorForIndex(int index) {
        if (index == 0) return 6526207;
        if (index == 1) return 7403870;
        if (index == 2) return 16742353;
        if (index == 3) return 12669174;
        if (index == 4) return 16243033;
        return 5487871;
    }

    /**
     * Sets the command code for the current mode once the selection changed.
     */
    private static void updateCursorState() {
        if (canSkip) {
            if (gameMode == 6 || gameMode == 4) commandCode = 12;
            else commandCode = 6;
        }
    }

    /**
     * Moves the selection to the given slot or toggles the pick of the current one.
     */
    private static void selectSlot(int newSelection) {
        if (peekState(0) != 23) return;

        // Picking the same slot again toggles confirmMode. Moving to another slot keeps it.
        int newConfirm = newSelection != selection ? confirmMode : 1 - confirmMode;
        // A negative slot means "go back to the held slot" recorded in layout[21].
        if (newSelection < 0) newSelection = layout[21];

        if (newConfirm != confirmMode || newSelection != selection) {
            // While a slot is held, moving swaps the held entry along with the cursor, so the held
            // item travels with it.
            if (newConfirm == 1 && newSelection != selection) {
                swapSlots(selection, layout[21]);
                swapSlots(newSelection, layout[21]);
            }
            if (newConfirm != confirmMode) {
                if (newConfirm == 1) {
                    layout[21] = selection;
                    // layout[16 + slot] holds a 1-based value, so value v selects the pair at 46 +
                    // (v - 1) * 2. 81920 is 5 << 14, which is 5 units in the 14-bit fixed-point
                    // format.
                    int idx = 46 + (layout[16 + selection] - 1 << 1);
                    layout[idx] += 81920;
                    layout[idx + 1] -= 81920;
                    layout[24] += 81920;
                    layout[25] -= 81920;
                } else {
                    // gameEnded is only ever set here, never cleared. It is set when the released
                    // slot is not the held one and its value is not slot + 1.
                    gameEnded = gameEnded | (selection != layout[21] && layout[16 + selection] != selection + 1);
                }
            }
            confirmMode = newConfirm;
            selection = newSelection;
            syncLayoutPositions();
        }
    }

    /**
     * Starts the battle board placement stage.
     */
    private static boolean tryBeginBoard() {
        int best = 0;
        int amount = 0;
        if (cheatMode == 1) {
            best = findBestItem(7);
            amount = barracksCount;
        } else if (cheatMode == 2) {
            best = findBestItem(8);
            amount = bonusSlots;
        }

        // The board starts only when a matching item exists and at least one placement remains.
        if (best > 0 && amount > 0) {
            updateScreenPosition(true);
            if (updateReachable()) {
                fillInts(layout, 0);
                int spacing = layout[17];
                for (int i0 = 0; i0 < amount; i0++) {
                    int posX = 120 - (amount - 1) * spacing / 2 + i0 * spacing;
                    int dx = posX;
                    layout[i0 << 1] = dx << 14;
                    layout[(i0 << 1) + 1] = (320 + (i0 + 1) * 93 / 2) << 14;
                }
                layout[17] = 33;
                layout[16] = amount;
                layoutSlots();
                cameraMatrix[1] = 0;
                return true;
            }
        }
        resetBoard();
        return false;
    }

    private static void layoutSlots() {
        int count = layout[16];
        int spacing = layout[17];
        for (int i0 = 0; i0 < count; i0++) {
            // Slots are centred on x 120. Three slots at spacing 33 land at 87, 120 and 153, all
            // on y 283.
            int x = 120 - (count - 1) * spacing / 2 + i0 * spacing;
            layout[8 + (i0 << 1)] = x << 14;
            layout[8 + (i0 << 1) + 1] = 283 << 14;
        }
        layout[18] = 283;
    }

    private static void resetBoard() {
        cheatMode = 0;
        // 16384 is 1.0 in 14-bit fixed point. tryBeginBoard sets this entry to 0 while the board
        // is shown.
        cameraMatrix[1] = 16384;
        popStateValue();
        updateScreenPosition(true);

        int idx = findItemSlot(cameraTargetX, cameraTargetY);
        int found = 0;
        // buildingTable rows are 6 ints: type, tile x, tile y, and the city id in the low byte of
        // the sixth. Indices from findItemSlot are 1-based, and 0 means none.
        if (idx > 0) found = buildingTable[(idx - 1) * 6];

        int expIdx = found;
        if (found == 20 || expIdx == 26) {
            int nextStg = findBestItem(18);
            setPlayerTile(buildingTable[(nextStg - 1) * 6 + 1], buildingTable[(nextStg - 1) * 6 + 2]);
        }
        updateReachable();
    }

    private static void handleSlotAction() {
        int idx = findItemSlot(cameraTargetX, cameraTargetY);
        int found = 0;
        if (idx > 0) found = buildingTable[(idx - 1) * 6];

        int quest = found;
        int cid = 0;
        if (idx > 0) cid = buildingTable[(idx - 1) * 6 + 5] & 255;

        if (cheatMode == 1) {
            // Selecting the board's own item type (7 here, 8 in mode 2) cancels placement with
            // sound 25.
            if (quest != 7) {
                int dx = 0;
                // This rounds a 14-bit fixed-point value up to whole units, floored at 0, e.g.
                // 20000 gives 2. Growth is applied only for results 1 to 4.
                if (cid > 0) dx = maxOf(0, cityData[(cid - 1) * 47 + 13] + 16384 - 1 >> 14);
                if (cid > 0 && dx > 0 && dx < 5) {
                    addCityGrowth(cid, 1);
                    layout[16]--;
                    int retI = addCenteredSprite(14, 300, 0, 1200, buildingTable[(idx - 1) * 6 + 1], buildingTable[(idx - 1) * 6 + 2]);
                    setSlotTime(retI, 1342177281);
                    // Using the last placement closes the board. Otherwise the remaining slots are
                    // re-centred.
                    if (layout[16] == 0) resetBoard();
                    else layoutSlots();
                    barracksCount--;
                    playSound(13, 1, 1);
                    // A persistent counter is kept in save slot 402, and slot 406 is used below
                    // for the other mode.
                    writeSaveInt(402, 1 + readSaveInt(402));
                }
            } else {
                playSound(25, 1, 1);
                resetBoard();
            }
        } else if (cheatMode == 2) {
            if (quest != 8) {
                if (cid > 0 && cityData[(cid - 1) * 47 + 1] == 3) {
                    // Bit 2 in the city flags marks a city as already chosen, so it cannot be
                    // counted twice.
                    if ((cityData[(cid - 1) * 47 + 19] & 2) == 0) {
                        cityData[(cid - 1) * 47 + 19] |= 2;
                        layout[16]--;
                        if (layout[16] == 0) resetBoard();
                        else layoutSlots();
                        bonusSlots--;
                        playSound(14, 1, 1);
                        writeSaveInt(406, 1 + readSaveInt(406));
                    }
                }
            } else {
                playSound(25, 1, 1);
                resetBoard();
            }
        }
    }

    /**
     * Loads the saved settings and the color table once.
     */
    private static void loadResourcesOnce() {
        if (!hasLoadedGameData) {
            if (saveData == null) saveData = getCachedBytes("ssp");
            // Saved data shorter than 445 bytes is discarded, and defaults are loaded instead.
            if (saveData != null && saveData.length < 445) {
                saveData = null;
            }
            if (saveData == null) loadSettingsDefaults();
            if (colorTable == null) colorTable = readIntArray(0, 19254, 104, (int[]) null);
            // The flag is set even when the save was rejected, so defaults are not reloaded on
            // later calls.
            hasLoadedGameData = true;
        }
    }

    private static void setViewportForBoard(int firstValue, int secondValue, int badges, int extra) {
        difficulty2 = firstValue;
        difficulty3 = secondValue;
        badgeCount = clampValue(badges, 1, 5);
        cutsceneTimer = clampValue(0, 1, 25);
    }

    /**
     * Loads the data of the given stage, or of the first stage of the current badge when none is given.
     */
    private static void loadStage(boolean first, int cutsceneTime) {
        if (cutsceneTime > 0) {
            // Each badge covers five stages, e.g. stage 12 is in badge 3, and badge 3 starts at
            // stage 11.
            badgeCount = 1 + (cutsceneTime - 1) / 5;
            cutsceneTimer = cutsceneTime;
        } else {
            cutsceneTime = (badgeCount - 1) * 5 + 1;
            // A zero timer marks a stage chosen from the badge rather than given directly.
            cutsceneTimer = 0;
        }
        // The stage is clamped to 1..25, so the group is always 1..5.
        int stageCount = clampValue(cutsceneTime, 1, 25);
        int group = 1 + (stageCount - 1) / 5;
        int offset = 0;
        // Skip the entries of the preceding stages, each ended by -1
        for (int stage = 1; stage < stageCount; stage++) {
            offset += 8;
            for (; dialogWidths[offset] != -1; offset++) {
            }
            offset++;
        }
        layoutOffset = offset;
        clearCityData();
        initLayoutTables();
        int[] buf = new int[300];
        layerY = buf;
        fillInts(buf, 0);
        // offsets holds three ints per group, starting at index 100.
        readIntArray(offsets[100 + (group + 2 - 1) * 3], offsets[100 + (group + 2 - 1) * 3 + 1],
                offsets[100 + (group + 2 - 1) * 3 + 2], buf);
        loadImageGroup(group + 4 - 1);
        imageBytes = readBytes(0, 5239, 560, (byte[]) null);
        layerTiles = readBytes(0, 4434, 805, (byte[]) null);
        unitFlags = new byte[30];
        collisionMap = new byte[161];
        fontBytes = new byte[16];
        loadMapLayout(group);
        updateReachable();
        boolean multi = false;
        if (stageCount >= 2) multi = true;
        boolean allowed;
        // Stack 10 is used only for the first entry into stage 2 or later. Every other case uses
        // 19.
        resetStackWith((allowed = first & multi) ? 10 : 19);
    }
}
