import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Units are 47-int records in cityData and buildings 6-int records in buildingTable, both
 * addressed by 1-based index. Sprite slots are 8-int records. Field 19 of a unit packs flags in
 * its low bits, the partner in bits 8 to 13, an item in 14 to 19, a faction in 20 to 25 and a
 * level from bit 26.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] tileMap;
    private static int selectedIndex2 = -1;
    private static int hoverIndex = -1;
    private static int stage;
    private static int pageCount;
    private static int cursorCol;
    private static int cursorRow;
    private static int startTime;
    private static int cursorX;
    private static int cursorY;
    private static int cameraY;
    private static boolean[] flagTable = new boolean[110];
    private static boolean soundOn = false;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static boolean levelComplete;
    private static boolean isNight;
    private static boolean hasMap;
    private static boolean canQuit;
    private static boolean bossActive;
    private static boolean activeFlag;
    private static boolean hasBonus;
    private static int[] bonusValues = new int[5];
    private static int attackPower;
    private static int goldIncome;
    private static int clipY;
    private static int frameDelta;
    private static short[] animFrames = new short[80];
    private static int activeUnit;
    private static int activeCount;
    private static int pageOffset;
    private static boolean bossVisible;
    private static int hoverTimer;
    private static int[] raidHighCounts;
    private static int[] raidTimers;
    private static int[] raidTargets;
    private static byte[] glyphIndex;
    private static int animTick;
    private static int[] costs;
    private static boolean battleStarted;
    private static int[] spriteData;
    private static int[] cityData;
    private static short[] commandQueue;
    private static int[] buildingTable;
    private static byte[] levelData;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int currentStep;
    private static int killCount;
    private static int manaCost;
    private static byte[] fontBytes;
    private static int lightY;
    private static int buildCount;
    private static int selectedUnit;
    private static int knockbackY;
    private static int alarmLevel;
    private static int gold;
    private static int greenCount;
    private static int bankCoins;
    private static int bonusSlots;
    private static int barracksCount;
    private static int burstType;
    private static boolean allowAttack;
    private static short[] itemTable;
    private static String helpText;
    private static int[] enemySpeed;
    private static int cheatMode;
    private static int difficulty;
    private static byte[] itemData;

    private static void resolveCombat(int unit, int growth) {
        int buildingId = cityData[(unit - 1) * 47 + 21];
        int buildingType = buildingTable[(buildingId - 1) * 6];
        int enemyCityIdx;
        if ((enemyCityIdx = getBuildingOwner(buildingId)) > 0) {
            int enemyOrderIdx = cityData[(enemyCityIdx - 1) * 47 + 21];
            int buildingLevel = 0;
            // A building whose field 3 is 1 reads item field 2 instead of 3.
            if (buildingTable[(buildingId - 1) * 6 + 3] == 1) {
                buildingLevel = 1;
            }
            int baseAttack = lookupItemField(enemyOrderIdx, 3 - buildingLevel);
            int counterAttack;
            // A negative field 4 means no separate counter value, so the base value is reused.
            if ((counterAttack = lookupItemField(enemyOrderIdx, 4)) < 0) {
                counterAttack = baseAttack;
            }
            cityData[(enemyCityIdx - 1) * 47 + 14] = baseAttack;
            setCityMode(enemyCityIdx, 2);
            cityData[(unit - 1) * 47 + 14] = counterAttack;
            setCityMode(unit, 2);
            addCityGrowth(enemyCityIdx, growth);
            // Marks the enemy with bit 8 when a type-2 attacker has a nonzero faction in bits 20
            // to 25.
            if (cityData[(unit - 1) * 47] == 2 && (cityData[(unit - 1) * 47 + 19] >> 20 & 0x3F) > 0) {
                cityData[(enemyCityIdx - 1) * 47 + 19] |= 8;
            }
            int reward = lookupItemField(enemyOrderIdx, 5);
            int income = cityData[(enemyCityIdx - 1) * 47 + 20] + reward;
            int effectBuilding = buildingId;
            if (enemyOrderIdx == 14) {
                int level = cityData[(enemyCityIdx - 1) * 47 + 19] >> 26 & 0x3F;
                // (field13 + 16383) >> 14 is field13 / 16384 rounded up. Taking one off and
                // clamping at 0 gives the column, for example 40000 -> 3 -> 2. That column selects
                // one of the 19-byte levelData rows at offset 4.
                int health = maxOf(0, maxOf(0, cityData[(enemyCityIdx - 1) * 47 + 13] + 16384 - 1 >> 14) - 1);
                int percent = levelData[level * 19 + (health + 4)];
                if (findSlotByType(23) > 0) {
                    // Any active type-23 slot replaces the health-based percent with the column-8
                    // value (health 4) raised by 20 percent.
                    percent = levelData[level * 19 + 8] * 120 / 100;
                }
                int bonus = income * percent / 100;
                // Stays true only while every payout so far came from a target at health 4.
                allowAttack = allowAttack & health == 4;
                byte coins = 0;
                if ((cityData[(enemyCityIdx - 1) * 47 + 19] & 4) != 0) {
                    int itemIdx = cityData[(enemyCityIdx - 1) * 47 + 19] >> 14 & 0x3F;
                    coins = itemData[itemIdx << 1];
                    buildCount++;
                    writeSaveInt(398, 1 + readSaveInt(398));
                }
                int previousTotal = gold + greenCount + bankCoins;
                gold += income;
                greenCount += bonus;
                bankCoins += coins;
                int total = gold + greenCount + bankCoins;
                // The total is stored with 14 fractional bits, the fixed-point scale used for city
                // fields.
                costs[4] = total << 14;
                if (difficulty != 1) {
                    // Announce when the running total first crosses a threshold
                    if (total >= readPackedValue(14) + readPackedValue(24) && previousTotal < readPackedValue(14) + readPackedValue(24)) {
                        freeSlotsOfType(13);
                        freeSlotsOfType(10);
                        int slotId;
                        if ((slotId = addTimedSlot(10, 0, 7000, 805306370, true, true)) > 0) {
                            spriteData[(slotId - 1 << 3) + 4] = 321;
                        }
                        playSound(21, 1, 1);
                        tryEnqueueCity(4);
                    } else if (total >= readPackedValue(12) + readPackedValue(24) && previousTotal < readPackedValue(12) + readPackedValue(24)) {
                        freeSlotsOfType(13);
                        freeSlotsOfType(10);
                        int slotId;
                        if ((slotId = addTimedSlot(10, 0, 7000, 805306370, true, true)) > 0) {
                            spriteData[(slotId - 1 << 3) + 4] = 320;
                        }
                        playSound(20, 1, 1);
                        tryEnqueueCity(3);
                    }
                }
                int tileX = buildingTable[(buildingId - 1) * 6 + 1];
                // Each payout this turn lifts its popup two tiles higher so successive ones don't
                // overlap.
                int tileY = buildingTable[(buildingId - 1) * 6 + 2] - (burstType << 1);
                int slotId;
                if ((slotId = addTimedSlot(12, 0, 1000, 805306369, true, false)) > 0) {
                    // Tile coordinates become pixels at 10 per tile, packed as x in the high half
                    // and y in the low half.
                    spriteData[(slotId - 1 << 3) + 3] = tileX * 10 << 16 & ~0xFFFF | tileY * 10 & 0xFFFF;
                    spriteData[(slotId - 1 << 3) + 4] = income << 16 & ~0xFFFF | bonus & 0xFFFF;
                }
                burstType++;
                currentStep++;
                effectBuilding = findBestItem(18);
            }
            cityData[(enemyCityIdx - 1) * 47 + 20] = income;
            int tileX = buildingTable[(effectBuilding - 1) * 6 + 1];
            int tileY = buildingTable[(effectBuilding - 1) * 6 + 2];
            int effectType = buildingTable[(effectBuilding - 1) * 6];
            int duration = baseAttack;
            int row = tileX * 10 + 5;
            int col = tileY * 10 + 5;
            int panelW = 56;
            int panelH = 11;
            int frameCount = 25;
            int depth = toFixedScaled(tileX, tileY) + (toFixedScaled(0, 1) >> 1 & 0xfffff00);
            if (effectType == 2) {
                panelW = 28;
                panelH = 69;
                col -= 46;
                // Overlapping 800 ms sprites start every 400 ms while they end before the
                // duration. For duration 2000 that gives starts at 0, 400 and 800. Setting
                // frameCount to 0 afterwards suppresses the generic panel below.
                for (int offset = 0; offset + 800 < duration; offset += 400) {
                    addSprites(3, 169, 5, offset, 800, -1, row, col, 28, 69, 200, depth, false);
                }
                frameCount = 0;
            } else if (effectType == 3) {
                panelW = 37;
                panelH = 7;
                col -= 46;
            } else if (effectType == 6) {
                panelW = 37;
                panelH = 7;
                col -= 23;
            } else if (effectType == 4) {
                panelW = 28;
                panelH = 46;
                col += 31;
                frameCount = 100;
            } else if (effectType == 5) {
                panelW = 28;
                panelH = 46;
                col += 31;
                for (int offset = 0; offset + 1000 < duration; offset += 500) {
                    addSprites(3, 174, 4, offset, 1000, -1, row, col, 28, 46, 200, depth, false);
                    addSprites(3, 320, 3, offset, 1000, -1, row, col, 28, 46, 200, depth + 1, false);
                }
                frameCount = 0;
            } else if (effectType == 18) {
                panelW = 28;
                panelH = 46;
                col -= 46;
                int shadowDepth = depth - toFixedScaled(0, 1) * 49 / 100;
                addSprites(3, 174, 4, 0, 700, -1, row, col, 28, 46, 170, shadowDepth, false);
                addSprites(5, 336, 4, 0, 1000, -1, row, col, 28, 46, 250, shadowDepth + 1, false);
                frameCount = 0;
            }
            if (frameCount > 0) {
                // The fifth argument rounds the duration up to whole seconds, for example 2500 ->
                // 3.
                addSprites(2, 169, 5, 0, duration, (duration + 1000 - 1) / 1000, row, col, panelW, panelH, frameCount, depth, false);
                if (effectType == 3 || effectType == 6) {
                    addSprites(4, 178, 4, duration - 500, 1000, -1, row, col, panelW * 3 / 2, panelH << 1, frameCount, depth + 1, false);
                }
            }
            int iconType = -1;
            // Orders 8 and 9 share icon 40. Orders 6 and 7 also shift the icon 11 pixels left.
            if (enemyOrderIdx != 8 && enemyOrderIdx != 9) {
                if (enemyOrderIdx == 6) {
                    iconType = 41;
                    col -= 11;
                } else if (enemyOrderIdx == 7) {
                    iconType = 42;
                    col -= 11;
                }
            } else {
                iconType = 40;
            }
            if (iconType > 0) {
                int iconSlot = addTimedSlot(iconType, 0, duration, depth + 2, true, false);
                spriteData[(iconSlot - 1 << 3) + 3] = row << 16 & ~0xFFFF | col & 0xFFFF;
            }
            if (growth > 0) {
                addCenteredSprite(14, 300, 0, 1200, tileX, tileY);
            } else if (growth < 0) {
                addCenteredSprite(0, 292, 8, 1200, tileX, tileY);
            }
            if (enemyOrderIdx == 5) {
                playSound(27, 1, 1);
            } else if (enemyOrderIdx == 8) {
                playSound(28, 1, 1);
            } else if (enemyOrderIdx == 10) {
                playSound(29, 1, 1);
            }
        } else if (buildingType == 7) {
            int slotId;
            if ((slotId = addSprite(1, 283, 9, 0, 10000, buildingTable[(buildingId - 1) * 6 + 1] * 10, buildingTable[(buildingId - 1) * 6 + 2] * 10, 0)) > 0) {
                spriteData[slotId - 1 << 3] = spriteData[slotId - 1 << 3] | 1;
            }
            popCityUnit(unit);
        }
        updateHover();
    }

    private static void processUnitTurn(int unit) {
        boolean needsMerge = false;
        // A unit with no health left takes its partner down with it.
        if (cityData[(unit - 1) * 47 + 13] <= 0) {
            killUnit(unit);
            killUnit(cityData[(unit - 1) * 47 + 19] >> 8 & 0x3F);
        }
        int order;
        if ((order = cityData[(unit - 1) * 47 + 21]) == 1) {
            int partner = cityData[(unit - 1) * 47 + 19] >> 8 & 0x3F;
            // Only the lower-numbered unit of a pair acts, so a pair's shared order runs once per
            // turn and both queues advance together.
            if (unit < partner && attackNearest(unit, 1)) {
                popCityUnit(unit);
                popCityUnit(partner);
            }
        } else if (order == 4) {
            int target = cityData[(unit - 1) * 47 + 18];
            int targetType = 0;
            if (target > 0) {
                targetType = buildingTable[(target - 1) * 6];
            }
            if (targetType != 19) {
                int best;
                if ((best = findBestItem(19)) > 0) {
                    setUnitTarget(unit, target, best);
                }
            } else {
                // Each use consumes the next byte of fontBytes as the amount shown.
                byte amount = fontBytes[lightY++];
                cityData[(unit - 1) * 47 + 19] |= 4;
                cityData[(unit - 1) * 47 + 14] = 500;
                setCityMode(unit, 2);
                int tileX = buildingTable[(target - 1) * 6 + 1];
                int tileY = buildingTable[(target - 1) * 6 + 2];
                int slotId = addTimedSlot(50, 0, 450, toFixedScaled(tileX, tileY + 1), true, false);
                spriteData[(slotId - 1 << 3) + 3] = tileX * 10 << 16 & ~0xFFFF | tileY * 10 & 0xFFFF;
                spriteData[(slotId - 1 << 3) + 4] = amount;
            }
        } else if (order == 3) {
            int target = cityData[(unit - 1) * 47 + 18];
            int targetType = 0;
            if (target > 0) {
                targetType = buildingTable[(target - 1) * 6];
            }
            if (targetType != 1) {
                int best;
                if ((best = findBestItem(1)) > 0) {
                    setUnitTarget(unit, target, best);
                }
            } else {
                popCityUnit(unit);
                checkCityTrigger(unit, cityData[(unit - 1) * 47 + 1]);
            }
        } else if (order == 14) {
            int target = cityData[(unit - 1) * 47 + 18];
            int targetType = 0;
            if (target > 0) {
                targetType = buildingTable[(target - 1) * 6];
            }
            if (targetType != 20) {
                attackNearest(unit, 20);
            }
        } else if (order == 16) {
            int target;
            if ((target = cityData[(unit - 1) * 47 + 18]) > 0) {
                mergeIntoOwner(unit, target);
                needsMerge = true;
            }
            int exit;
            // With no exit building the destination is 0. Otherwise x is fixed at 42 and y comes
            // from the exit's row.
            int destination = (exit = findBestItem(24)) == 0 ? 0 : 42 << 16 & ~0xFFFF | buildingTable[(exit - 1) * 6 + 2] & 0xFFFF;
            computePath(unit, destination >> 16, (short) destination, 0);
            popCityUnit(unit);
        } else if (order == 17) {
            if (unit >= 1) {
                battleStarted = true;
                cityData[(unit - 1) * 47] = 0;
            }
            if (difficulty == 1 && unit == animTick) {
                setGameState(6);
            }
        }
        if (needsMerge) {
            mergeStackedItems();
        }
    }

    private static boolean killUnit(int unit) {
        // Already-dead units (bit 0 of field 19) and ids of 0 or less return false. That makes the
        // unconditional partner kill in processUnitTurn harmless when there is no partner or it is
        // already dead.
        if (unit <= 0 || (cityData[(unit - 1) * 47 + 19] & 1) != 0) {
            return false;
        }
        // Pops queued orders until order 16 is current. The loop ends only when popCityUnit brings
        // order 16 forward, so the queue must be able to reach it.
        while (cityData[(unit - 1) * 47 + 21] != 16) {
            popCityUnit(unit);
        }
        cityData[(unit - 1) * 47 + 19] |= 1;
        cityData[(unit - 1) * 47 + 19] &= ~0x10;
        if ((cityData[(unit - 1) * 47 + 19] & 2) != 0) {
            cityData[(unit - 1) * 47 + 19] &= ~2;
            bonusSlots++;
        }
        int target;
        if (unit > 0 && (target = cityData[(unit - 1) * 47 + 18]) > 0) {
            // 1645 is 35 records of 47. Every kind-1 or kind-2 unit drops the dead unit's target
            // from its queue.
            for (int offset = 0; offset < 1645; offset += 47) {
                if (cityData[offset] == 1 || cityData[offset] == 2) {
                    removeCityUnit(offset / 47 + 1, target);
                }
            }
        }
        if (difficulty != 1) {
            int faction = cityData[(unit - 1) * 47 + 19] >> 20 & 0x3F;
            // Records which factions lost a unit as a bit mask.
            manaCost |= 1 << faction;
        }
        killCount++;
        writeSaveInt(438, 1 + readSaveInt(438));
        if (difficulty == 1) {
            setGameState(5);
            animTick = unit;
            freeSlotsOfType(13);
            freeSlotsOfType(10);
            int slotId;
            if ((slotId = addTimedSlot(13, 0, 5000, 805306370, true, true)) > 0) {
                spriteData[(slotId - 1 << 3) + 4] = 317;
            }
        }
        return true;
    }

    private static void handleSelection() {
        int slot;
        if ((slot = findItemSlot(cameraTargetX, cameraTargetY)) > 0) {
            int type = buildingTable[(slot - 1) * 6];
            boolean isBuilding = false;
            if (type >= 1 && type <= 6) {
                isBuilding = true;
            }
            // The occupant id lives in the low byte of field 5, and 0 means empty.
            int occupant = buildingTable[(slot - 1) * 6 + 5] & 0xFF;
            int occupantKind = 0;
            if (occupant > 0) {
                occupantKind = cityData[(occupant - 1) * 47 + 1];
            }
            if (occupant == 0) {
                boolean canOpenMenu = false;
                if (peekState(0) == 20) {
                    canOpenMenu = true;
                }
                if (type == 7 && barracksCount > 0) {
                    if (canOpenMenu) {
                        cheatMode = 1;
                        pushState(21);
                    }
                } else {
                    if (type != 8 || bonusSlots <= 0) {
                        if (type >= 9 && type <= 12) {
                            // Types 9 to 12 map to sprite types 20 to 23, and 24 to 27 for the
                            // second sprite. A second use while one is still active is rejected
                            // with sound 26 and effect 34.
                            if (findSlotByType(type + 20 - 9) > 0) {
                                playSound(26, 1, 1);
                                freeSlotsOfType(34);
                                spawnEffect(34, 0, 500, true);
                                return;
                            }
                            // Type 11 lasts 15 s and the others 30 s.
                            int duration = type == 11 ? 15000 : 30000;
                            int spriteType = type + 20 - 9;
                            int frame = resolveUnitValue(type, 1);
                            int x = buildingTable[(slot - 1) * 6 + 1] * 10 + 5;
                            int y = buildingTable[(slot - 1) * 6 + 2] * 10;
                            int first;
                            if ((first = addSprite(spriteType, frame, 5, 0, duration, x, y + 10, 0)) > 0) {
                                spriteData[first - 1 << 3] = spriteData[first - 1 << 3] | 1 | 2;
                                spriteData[(first - 1 << 3) + 5] = spriteData[(first - 1 << 3) + 5] | 0x80;
                            }
                            int second;
                            if ((second = addSprite(type + 24 - 9, frame + 5 - 1, 1, duration, 0, x, y + 3, 0)) > 0) {
                                spriteData[second - 1 << 3] = spriteData[second - 1 << 3] | 0x100;
                                spriteData[(second - 1 << 3) + 5] = spriteData[(second - 1 << 3) + 5] | 0x80;
                            }
                            playSound(15, 1, 1);
                            removeItem(slot);
                            alarmLevel = 2;
                            computeRangeIndices();
                            updateReachable();
                            if (type == 10) {
                                // Type 10 grows every kind-3 or kind-4 unit by 1. Kind-3 units
                                // that grew and have a target get the growth sprite on it.
                                for (int offset = 0; offset < 1645; offset += 47) {
                                    if ((cityData[offset] == 3 || cityData[offset] == 4) && addCityGrowth(offset / 47 + 1, 1) > 0) {
                                        int target = cityData[offset + 18];
                                        if (cityData[offset + 1] == 3 && target > 0) {
                                            addCenteredSprite(14, 300, 0, 1200, buildingTable[(target - 1) * 6 + 1], buildingTable[(target - 1) * 6 + 2]);
                                        }
                                    }
                                }
                                return;
                            }
                        } else {
                            // && binds tighter than ||. Either type 7 with no barracks and no
                            // type-1 slot, or type 18 whose linked building has an occupant, goes
                            // straight to tryIssueOrder.
                            if (type == 7 && barracksCount == 0 && findSlotByType(1) <= 0 || type == 18 && (buildingTable[(knockbackY - 1) * 6 + 5] & 0xFF) != 0) {
                                tryIssueOrder(slot, type, occupant);
                                return;
                            }
                            if (cityData[(selectedUnit - 1) * 47 + 1] != 2 && findFreeUnitSlot(selectedUnit) == 0 && isBuilding && type != 1) {
                                moveToward(selectedUnit, slot, 0);
                            }
                        }
                        return;
                    }
                    if (canOpenMenu) {
                        cheatMode = 2;
                        pushState(21);
                    }
                }
            } else if (isBuilding) {
                if ((cityData[(occupant - 1) * 47 + 19] & 0x10) != 0) {
                    playSound(26, 1, 1);
                    freeSlotsOfType(34);
                    spawnEffect(34, 0, 500, true);
                    return;
                }
                int occupantOrder;
                if ((occupantOrder = cityData[(occupant - 1) * 47 + 21]) != 0 && occupantOrder >= 5) {
                    int helper = findSlotByType2(occupantOrder);
                    if (lookupItemField(occupantOrder, 1) == buildingTable[(slot - 1) * 6] && helper == 0) {
                        if (occupantKind != 2) {
                            tryIssueOrder(slot, type, occupant);
                        }
                        return;
                    }
                    if (occupantKind == 3) {
                        if (attackNearest(occupant, lookupItemField(occupantOrder, 1))) {
                            playSound(25, 1, 1);
                            return;
                        }
                        playSound(26, 1, 1);
                        freeSlotsOfType(34);
                        spawnEffect(34, 0, 500, true);
                    }
                }
            }
        }
    }

    /**
     * Pairs two free buildings of the given type that are adjacent in x order. Each entry packs x
     * in the high half and the table offset in the low half, so sorting orders by x with the
     * offset breaking ties. On success the first two entries are overwritten with 1-based building
     * ids. The array must hold every matching building, up to 45.
     */
    private static boolean findTypePair(int type, int[] outIndices) {
        int count = 0;
        for (int i = 0; i < 270; i += 6) {
            if (buildingTable[i] == type) {
                outIndices[count++] = buildingTable[i + 1] << 16 | i;
            }
        }
        sortRange(outIndices, 0, count - 1);
        if (type == 20) {
            // Type 20 pairs are searched in descending order
            for (int low = 0, high = count - 1; high > low; low++, high--) {
                int swap = outIndices[high];
                outIndices[high] = outIndices[low];
                outIndices[low] = swap;
            }
        }
        for (int i = 0; i <= count - 2; i++) {
            int first = outIndices[i] & 0xFFFF;
            int second = outIndices[i + 1] & 0xFFFF;
            if (buildingTable[first + 5] == 0 && buildingTable[second + 5] == 0) {
                outIndices[0] = first / 6 + 1;
                outIndices[1] = second / 6 + 1;
                return true;
            }
        }
        return false;
    }

    private static boolean attackNearest(int unit, int type) {
        // Fields 6 and 7 hold positions with 14 fractional bits. Shifting by 14 gives tile
        // coordinates, packed as x high and y low.
        int packedPos = cityData[(unit - 1) * 47 + 6] >> 14 << 16 & ~0xFFFF | cityData[(unit - 1) * 47 + 7] >> 14 & 0xFFFF;
        int destination;
        if (type != 20) {
            int posX = packedPos >> 16;
            short posY = (short) packedPos;
            int nearest = -1;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < 270; i += 6) {
                if (buildingTable[i] == type && buildingTable[i + 5] == 0) {
                    int dx = posX - buildingTable[i + 1];
                    int dy = posY - buildingTable[i + 2];
                    int dist;
                    // Squared distance avoids a root. On a tie the lower-indexed building is kept.
                    if ((dist = dx * dx + dy * dy) < bestDist) {
                        nearest = i / 6 + 1;
                        bestDist = dist;
                    }
                }
            }
            destination = nearest;
        } else {
            destination = findBestItem(type);
        }
        if (destination > 0) {
            int partner;
            // A partner with a different current order, or either unit flagged 0x10, sets partner
            // to -1. That skips both branches below and returns false.
            if ((partner = cityData[(unit - 1) * 47 + 19] >> 8 & 0x3F) > 0 && (cityData[(unit - 1) * 47 + 21] != cityData[(partner - 1) * 47 + 21]
                    || (cityData[(unit - 1) * 47 + 19] & 0x10) != 0 || (cityData[(partner - 1) * 47 + 19] & 0x10) != 0)) {
                partner = -1;
            }
            if (partner == 0) {
                setUnitTarget(unit, cityData[(unit - 1) * 47 + 18], destination);
                return true;
            }
            // enemySpeed serves as the scratch buffer for findTypePair, so its contents are
            // overwritten here.
            if (partner > 0 && cityData[(partner - 1) * 47 + 1] == 3 && findTypePair(type, enemySpeed)) {
                int first = enemySpeed[0];
                int second = enemySpeed[1];
                // Give each partner the building on its own side
                if ((unit - partner) * (buildingTable[(first - 1) * 6 + 1] - buildingTable[(second - 1) * 6 + 1]) < 0) {
                    int swap = first;
                    first = second;
                    second = swap;
                }
                setUnitTarget(unit, cityData[(unit - 1) * 47 + 18], first);
                setUnitTarget(partner, cityData[(partner - 1) * 47 + 18], second);
                return true;
            }
        }
        return false;
    }

    private static void tryIssueOrder(int slot, int type, int occupant) {
        int order = 0;
        int helperOrder = 0;
        if (occupant > 0) {
            order = cityData[(occupant - 1) * 47 + 21];
        } else if (type == 7) {
            order = 18;
        } else if (type == 18) {
            order = 14;
            // With flag bit 61 of word 386 set, a type-18 order is carried out by the order-18
            // helper instead.
            if (readFlagBit(386, 61) != 0) {
                helperOrder = 18;
            }
        }
        if (order > 0) {
            if (helperOrder == 0) {
                helperOrder = order;
            }
            int unit;
            if ((unit = findSlotByType2(helperOrder)) == 0) {
                unit = selectedUnit;
            }
            // The same slot is never queued twice, and the value from findFreeUnitSlot must be
            // below 9 to add one.
            if (findCityUnit(unit, slot) < 0 && findFreeUnitSlot(unit) < 9) {
                addCityUnit(unit, slot);
                playSound(25, 1, 1);
                int partner;
                // A partner on the same order also gets the occupant's partner's target queued.
                if (occupant > 0 && (partner = cityData[(occupant - 1) * 47 + 19] >> 8 & 0x3F) > 0 && cityData[(partner - 1) * 47 + 21] == order) {
                    addCityUnit(unit, cityData[(partner - 1) * 47 + 18]);
                }
                updateHover();
                return;
            }
            playSound(26, 1, 1);
            freeSlotsOfType(34);
            spawnEffect(34, 0, 500, true);
        }
    }
}
