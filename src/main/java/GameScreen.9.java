import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] shortTables;
    private static boolean started = false;
    private static int selectedIndex = -1;
    private static int previousIndex = -1;
    private static int frameCounter;
    private static int stateCounter;
    private static int menuCursor;
    private static int menuOffset;
    private static int menuSize;
    private static boolean redrawNeeded;
    private static int randomState;
    private static byte[] resourceBytes;
    private static boolean soundEnabled;
    private static boolean paused;
    private static int keyCode;
    private static DataInputStream dataInput;
    private static Hashtable cache = null;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static boolean loaded;
    private static boolean saving;
    private static boolean exitRequested;
    private static boolean menuOpen;
    private static boolean inputLocked;
    private static boolean messageShown;
    private static boolean gameOver;
    private static int[] recentValues = new int[5];
    private static int currentScreen;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[] eventQueue = new short[80];
    private static boolean hintsEnabled;
    private static int[] levelValues;
    private static int[] customParams;
    private static byte[] levelBytes;
    private static int[] effectData;
    // 35 unit records of 47 ints each
    private static int[] units;
    private static int[] groupData;
    private static byte[] terrainBits;
    // 45 site records of 6 ints each: kind, x, y, ..., occupant
    private static int[] sites;
    private static byte[] unitTypes;
    private static byte[] spawnOrder;
    private static int spawnTimer;
    private static int spawnIndex;
    private static byte[] bonusOrder;
    private static int bonusIndex;
    private static int bonusCount;
    private static int stage;
    private static int stageTimeLeft;
    private static int stageTime;
    private static int guideUnit;
    private static int baseSite;
    private static int releasedCount;
    private static int controlMode;
    private static int[] scratch;
    private static boolean siteEventPending;
    private static int siteEventSite;
    private static int gameMode;
    private static int difficulty;
    private static int levelIndex;
    private static int levelNumber;
    private static boolean[] options;
    private static byte[] visitedCells;
    private static byte[] blockedCells;
    // path search nodes of 6 shorts: cost, estimate, x, y, parent, next
    private static short[] pathNodes;
    private static int freeNode;
    private static int openList;
    private static int targetX;
    private static int targetY;
    private static int startDelay;
    private static short[] paths;

    /**
     * Advances the stage machine and all units by elapsed ms. While frozen, the stage clock and
     * spawning stop. Units update only while stage < 6 and elapsed > 0.
     */
    private static void tick(int mode, int elapsed, boolean frozen) {
        // Stage 2 moves on to 3 once the guide unit leaves state 1.
        if (stage == 2 && guideUnit > 0 && units[(guideUnit - 1) * 47 + 1] != 1) {
            setStage(3);
        }
        if (stage == 3 && !frozen) {
            stageTime += elapsed;
            // Outside mode 1 the remaining stage time counts down, clamped at 0, and reaching 0
            // moves to stage 4.
            if (gameMode != 1 && (stageTimeLeft = max(0, stageTimeLeft - elapsed)) == 0) {
                setStage(4);
            }
        }
        if (stage == 3) {
            if (!frozen && (gameMode == 1 || spawnIndex < levelParam(7)) && (spawnTimer -= elapsed) <= 0) {
                int site;
                // Spawning needs both a kind 1 and a kind 26 site. Otherwise only the retry wait
                // below is added.
                if ((site = findSite(1)) != 0 && findSite(26) != 0) {
                    int type = gameMode == 1 ? customUnitType() : (int) spawnOrder[spawnIndex];
                    // Types 8 and 9 spawn as a linked pair.
                    if (1 << type == 256 || 1 << type == 512) {
                        boolean paired;
                        // giveOrder is set only when no kind 1 pair existed and the kind 26 pair
                        // was used instead.
                        if (!(paired = findSitePair(1, scratch))) {
                            findSitePair(26, scratch);
                        }
                        int firstSite = scratch[0];
                        int secondSite = scratch[1];
                        int first = spawnUnit(firstSite, true, !paired, 0);
                        if (gameMode == 1) {
                            refreshCustomParams();
                        }
                        int second = spawnUnit(secondSite, true, !paired, 250);
                        // Each partner's id is stored from bit 8 of the other's flags. Fields 21
                        // to 45 of the second unit copy the first.
                        int partner = first;
                        int flags = units[(partner - 1) * 47 + 19];
                        units[(partner - 1) * 47 + 19] = flags | second << 8;
                        int otherFlags = units[(second - 1) * 47 + 19];
                        units[(second - 1) * 47 + 19] = otherFlags | partner << 8;
                        for (int k = 0; k < 25; k++) {
                            int value = units[(partner - 1) * 47 + (k + 21)];
                            units[(second - 1) * 47 + (k + 21)] = value;
                        }
                    } else {
                        spawnUnit(site, false, false, 0);
                    }
                    int eventId = 16;
                    postEvent(16, 1, 1);
                    if (gameMode == 1) {
                        refreshCustomParams();
                    }
                    int minDelay = gameMode == 1 ? customParams[19] * 1000 : levelParam(9) * 1000;
                    int maxDelay = gameMode == 1 ? customParams[19] * 1000 : levelParam(10) * 1000;
                    // In mode 1 the minimum and maximum are equal, so the wait is fixed. Otherwise
                    // a random part of the span between levelParam(9) and levelParam(10) seconds
                    // is added.
                    spawnTimer += minDelay + random(maxDelay - minDelay);
                } else {
                    // Mode 1 retries after a quarter of its interval: customParams[19] of 8 gives
                    // 8000 >> 2 = 2000 ms.
                    spawnTimer += gameMode == 1 ? customParams[19] * 1000 >> 2 : levelParam(11) * 1000;
                }
            }
            if (gameMode == 1) {
                updateCustomMode(elapsed);
            }
        }
        if (stage == 4 || stage == 5) {
            int remaining = 0;
            // 1645 is 35 records of 47 ints. Unit ids are offset / 47 + 1.
            for (int offset = 0; offset < 1645; offset += 47) {
                if (units[offset] == 3 || units[offset] == 4) {
                    remaining++;
                }
            }
            // Stages 4 and 5 move to stage 6 only when no kind 3 or kind 4 unit is left.
            if (remaining == 0) {
                setStage(6);
            }
        }
        if (stage < 6 && elapsed > 0) {
            int drainFlag = 0;
            if (mode == 20 && !frozen) {
                drainFlag = 1;
            }
            int drainRequested = drainFlag;
            int drainAllowed = 0;
            // Drain runs only in mode 20, when not frozen and up to stage 4. Upgrade 22 turns it
            // off.
            if (stage <= 4 && drainRequested != 0) {
                drainAllowed = 1;
            }
            int drain = drainAllowed;
            int delta = elapsed;
            if (upgradeLevel(22) > 0) {
                drain = 0;
            }
            int speedPercent = upgradeLevel(20) > 0 ? 150 : 100;
            for (int offset = 0; offset < 1645; offset += 47) {
                if (units[offset] != 0) {
                    int unit = offset / 47 + 1;
                    int kind = units[offset];
                    int state = units[offset + 1];
                    units[offset + 4] += delta;
                    int progress;
                    // Field 16 is -1 when no path is being followed. It is set back to -1 once
                    // moveAlongPath reports the end.
                    if (state == 1 && (progress = units[offset + 16]) >= 0) {
                        int next = progress + delta;
                        if (moveAlongPath(unit, next)) {
                            next = -1;
                        }
                        units[offset + 16] = next;
                    }
                    if (state == 1) {
                        units[offset + 10] = units[offset + 6];
                        units[offset + 11] = units[offset + 7];
                    } else if (state == 2) {
                        units[offset + 15] -= delta;
                        if (units[offset + 15] <= 0) {
                            setUnitState(unit, 3);
                        }
                    } else if (state == 3 && (kind == 3 || kind == 4)) {
                        int percent = speedPercent;
                        // Flag 8 raises the speed to at least 150 percent. A field 21 of 1 then
                        // cuts the result to 30 percent of itself, and flag 2 adds 35.
                        if ((units[offset + 19] & 8) != 0) {
                            percent = max(speedPercent, 150);
                        }
                        if (units[offset + 21] == 1) {
                            percent = percent * 30 / 100;
                        }
                        if ((units[offset + 19] & 2) != 0) {
                            percent = percent * 100 / 100 + 35;
                        }
                        // The final speed factor is kept within 30 to 250 percent.
                        int clamped = clamp(percent, 30, 250);
                        int rate = units[offset + 12] * clamped / 100;
                        if (drain != 0 && rate >= 4) {
                            // Whole units left, rounded up and never below 0. An amount of 20000
                            // gives (20000 + 16383) >> 14 = 2.
                            int wholeBefore = max(0, units[(unit - 1) * 47 + 13] + 16384 - 1 >> 14);
                            // Milliseconds left inside the current whole unit: the 14-bit fraction
                            // scaled by rate.
                            int partBefore = rate * (units[offset + 13] & 0x3fff) >> 14;
                            // Subtracts about delta * 16384 / rate, so one whole unit of amount
                            // (16384) lasts rate ms. With rate 8000 and delta 100 this is 409600 /
                            // 2000 = 204. The rate >= 4 test keeps rate >> 2 from being zero.
                            units[offset + 13] -= delta * 4096 / (rate >> 2);
                            int wholeAfter = max(0, units[(unit - 1) * 47 + 13] + 16384 - 1 >> 14);
                            int partAfter = rate * (units[offset + 13] & 0x3fff) >> 14;
                            if (wholeBefore != wholeAfter) {
                                startEffect(unit + 150, 0, 1000, true);
                                // Losing a whole unit clears flag 8. When only one whole unit is
                                // left, it also clears flag 4.
                                units[(unit - 1) * 47 + 19] &= ~8;
                                if (wholeAfter == 1 && (units[(unit - 1) * 47 + 19] & 4) != 0) {
                                    units[(unit - 1) * 47 + 19] &= ~4;
                                }
                            } else {
                                // A smaller partBefore gives a finer step, so the effect fires
                                // more often as a whole unit runs out. It fires when before and
                                // after fall on different sides of a multiple of step.
                                int step = 3200;
                                if (partBefore <= 2000) {
                                    step = 200;
                                } else if (partBefore <= 5000) {
                                    step = 400;
                                } else if (partBefore <= 10000) {
                                    step = 800;
                                } else if (partBefore <= 15000) {
                                    step = 1600;
                                }
                                if (partBefore / step != partAfter / step) {
                                    startEffect(unit + 200, 0, 200, true);
                                }
                            }
                        }
                        updateUnit(unit);
                    }
                }
            }
            for (int offset = 0; offset < 1645; offset += 47) {
                if ((units[offset] == 1 || units[offset] == 2) && units[offset + 1] == 3) {
                    int unit = offset / 47 + 1;
                    int kind;
                    int group;
                    // The group is the 6-bit type that spawnUnit stores from bit 26 of the flags.
                    if ((kind = units[(unit - 1) * 47]) == 2 && (group = units[(unit - 1) * 47 + 19] >> 26 & 0x3f) == 18
                            && orderCount(unit) == 0) {
                        if (controlMode == 0 && upgradeLevel(1) <= 0) {
                            int item;
                            int site;
                            if ((site = findSite(item = tableValue(group, 1))) > 0) {
                                issueOrder(unit, site);
                            }
                        } else if (checkCondition(386, 61) != 0 && (sites[(baseSite - 1) * 6 + 5] & 0xff) != 0) {
                            int site = findSite(18);
                            if (findOrder(unit, site) < 0) {
                                issueOrder(unit, site);
                            }
                        }
                    }
                    // With options[2] set, this site handling is skipped and autoplay runs
                    // instead.
                    if (!options[2]) {
                        int siteIndex = units[(unit - 1) * 47 + 21];
                        int occupant = 0;
                        if (siteIndex > 0) {
                            occupant = siteOccupant(siteIndex);
                        }
                        int occupantUnit = occupant;
                        if (siteIndex > 0 && !routeToSite(unit, siteIndex, 0) && (occupantUnit == 0 || units[(occupantUnit - 1) * 47 + 1] == 3)) {
                            int target = siteIndex;
                            int holder;
                            int holderTarget;
                            int handled;
                            // Only holders whose own field 21 is 6, 7, 9, 11, 12 or 13 raise a
                            // site event. Otherwise the unit's target is reset.
                            if ((holder = sites[(target - 1) * 6 + 5] & 0xff) > 0 && ((holderTarget = units[(holder - 1) * 47 + 21]) == 9
                                    || holderTarget == 13 || holderTarget == 12 || holderTarget == 6 || holderTarget == 7 || holderTarget == 11)) {
                                siteEventSite = target;
                                siteEventPending = true;
                                prepareSiteEvent(holderTarget, holder);
                                queueMessage(22);
                                handled = 1;
                            } else {
                                handled = 0;
                            }
                            if (handled == 0) {
                                resetUnitTarget(unit, 0);
                            }
                        }
                    }
                }
            }
            if (options[2]) {
                runAutoPlay(mode, elapsed);
            }
            return;
        }
    }

    /**
     * Creates a kind 3 unit of the next type, then sets rate, amount and flags, picks items,
     * issues orders and sends it to site after delay ms. spawnIndex advances on every call.
     */
    private static int spawnUnit(int site, boolean checkStock, boolean giveOrder, int delay) {
        int type = gameMode == 1 ? customUnitType() : (int) spawnOrder[spawnIndex];
        int targetSite = site;
        int unit = createUnit(3, unitTypes[type * 19]);
        int life = unitTypes[type * 19 + 2] * 1000;
        int lifeBonus = 0;
        if (gameMode == 1) {
            lifeBonus = customParams[21] * 1000;
        }
        int rate = life - lifeBonus;
        int patience = unitTypes[type * 19 + 1] << 14;
        int patienceBonus = 0;
        if (gameMode == 1) {
            patienceBonus = customParams[20];
        }
        int amount = patience - patienceBonus;
        // Difficulty 1 cuts rate to 75 percent and amount by one whole unit, but not below 1.5
        // units. Patience 3 gives 49152 - 16384 = 32768, and patience 1 gives 24576.
        if (difficulty == 1) {
            rate = rate * 75 / 100;
            amount = max(amount - 16384, 24576);
        }
        units[(unit - 1) * 47 + 12] = rate;
        units[(unit - 1) * 47 + 13] = amount;
        units[(unit - 1) * 47 + 17] = unitTypes[type * 19 + 3];
        int flags = units[(unit - 1) * 47 + 19] | type << 26;
        if (gameMode != 1) {
            flags |= spawnIndex << 20;
        }
        units[(unit - 1) * 47 + 19] = flags;
        spawnIndex++;
        setStat(434, 1 + getStat(434));
        if (upgradeLevel(21) > 0) {
            setUnitFlag(unit, 1);
        }
        int budget = gameMode == 1 ? customParams[22] + jitter(customParams[22] >> 4) : levelParam(16) + random(levelParam(18) - levelParam(16));
        int allowed;
        if (gameMode == 1) {
            allowed = customParams[18];
        } else {
            allowed = levelParam(28);
            // With checkStock, items with fewer than 2 in stock are dropped from the allowed mask.
            if (checkStock) {
                for (int bit = 5; bit <= 13; bit++) {
                    int item;
                    if ((allowed & 1 << bit) != 0 && countOf(item = tableValue(bit, 1)) < 2) {
                        allowed &= ~(1 << bit);
                    }
                }
            }
        }
        int chanceBase = type * 19 + 9;
        int chosen = 0;
        int ceiling = Integer.MAX_VALUE;
        int retries = 100;
        // pick items by descending chance until the budget runs out
        while (budget > 0) {
            int count = 0;
            byte best = 0;
            int cheapest = Integer.MAX_VALUE;
            for (int n = 1; n <= 9; n++) {
                int bit = n + 5 - 1;
                if ((allowed & 1 << bit) != 0) {
                    int item = tableValue(bit, 1);
                    if ((chosen & 1 << bit) == 0 && countOf(item) > 0) {
                        byte chance;
                        // Each round takes the highest chance below ceiling among the allowed,
                        // unchosen items in stock. Every item in that tier is then picked with
                        // that percent chance if the budget covers its cost.
                        if ((chance = unitTypes[chanceBase + n]) > best && chance < ceiling) {
                            count = 0;
                            best = chance;
                        }
                        if (chance == best) {
                            scratch[count++] = bit;
                        }
                        cheapest = min(tableValue(bit, 5), cheapest);
                    }
                }
            }
            // Stops when the budget is below the cheapest cost among all remaining candidates, not
            // just the current tier.
            if (budget < cheapest) {
                break;
            }
            // When no tier is left, ceiling resets and the scan repeats, at most 100 times.
            if (count == 0) {
                ceiling = Integer.MAX_VALUE;
                if (retries != 0) {
                    retries--;
                    continue;
                }
                break;
            }
            for (int n = 0; n < count; n++) {
                int bit;
                int cost = tableValue(bit = scratch[n], 5);
                if (random(100) < best && budget >= cost) {
                    chosen |= 1 << bit;
                    budget -= cost;
                }
            }
            // The next round looks only at chances below this tier.
            ceiling = best;
        }
        if (giveOrder) {
            issueOrder(unit, 1);
        }
        if (gameMode != 1 && levelNumber >= 3) {
            int paired = 0;
            if (1 << type == 256 || 1 << type == 512) {
                paired = 1;
            }
            // From level 3 on, only unpaired units can get a bonus. Bonuses are used in bonusOrder
            // sequence, stored from bit 14, and send the unit to the kind 25 site.
            if (bonusIndex < bonusCount && (paired ^ 1) != 0) {
                int bonusChance = levelParam(22);
                if (random(100) < bonusChance) {
                    int oldFlags;
                    int newFlags = (oldFlags = units[(unit - 1) * 47 + 19]) | bonusOrder[bonusIndex] << 14;
                    units[(unit - 1) * 47 + 19] = newFlags;
                    bonusIndex++;
                    issueOrder(unit, 4);
                    targetSite = findSite(25);
                }
            }
        }
        // Orders always follow this sequence: 3, then the chosen items by ascending bit, then 14,
        // 16 and 17.
        issueOrder(unit, 3);
        for (int bit = 5; bit <= 13; bit++) {
            if ((chosen & 1 << bit) != 0) {
                issueOrder(unit, bit);
            }
        }
        issueOrder(unit, 14);
        issueOrder(unit, 16);
        issueOrder(unit, 17);
        assignSite(unit, targetSite, delay);
        return unit;
    }

    /**
     * Forces state 3 and frees fromSite before claiming toSite. For kinds 3 and 4, the unit at the
     * field 21 site is also sent to toSite.
     */
    private static void relocateUnit(int unit, int fromSite, int toSite) {
        units[(unit - 1) * 47 + 1] = 3;
        releaseSite(unit, fromSite);
        assignSite(unit, toSite, 0);
        setUnitFlag(unit, 0);
        int kind;
        int siteIndex;
        int linked;
        if (((kind = units[(unit - 1) * 47]) == 3 || kind == 4) && (linked = unitAtSite(siteIndex = units[(unit - 1) * 47 + 21])) > 0) {
            issueOrder(linked, toSite);
        }
    }

    private static void releaseSite(int unit, int site) {
        // Flag 2 is counted in releasedCount only once, when it is cleared. The whole occupant
        // field is then cleared, including bits above the low 8.
        if ((units[(unit - 1) * 47 + 19] & 2) != 0) {
            units[(unit - 1) * 47 + 19] &= ~2;
            releasedCount++;
        }
        sites[(site - 1) * 6 + 5] = 0;
        units[(unit - 1) * 47 + 18] = 0;
    }

    private static void assignSite(int unit, int site, int delay) {
        // Links unit and site both ways before routing, so the occupant stays set even when no
        // path is found.
        sites[(site - 1) * 6 + 5] = unit;
        units[(unit - 1) * 47 + 18] = site;
        routeToSite(unit, site, delay);
    }

    /**
     * Returns false, with field 16 left at -1, when the unit is already on the destination cell.
     * Kinds 1 and 2 aim at an offset that depends on the site kind. Other kinds only shift 2 cells
     * left at kind 19 sites.
     */
    private static boolean routeToSite(int unit, int site, int delay) {
        int currentX = units[(unit - 1) * 47 + 6] >> 14;
        int currentY = units[(unit - 1) * 47 + 7] >> 14;
        int siteKind = sites[(site - 1) * 6];
        int destX = sites[(site - 1) * 6 + 1];
        int destY = sites[(site - 1) * 6 + 2];
        int kind = units[(unit - 1) * 47];
        units[(unit - 1) * 47 + 16] = -1;
        if (kind != 1 && kind != 2) {
            if (siteKind == 19) {
                destX -= 2;
            }
        } else {
            int kindOfSite = sites[(site - 1) * 6];
            int unitKind = kind;
            // packed offset: x in the high 16 bits, y in the low 16 bits
            int offset = kindOfSite == 4 ? unitKind == 1 ? 65542 : 196612
                    : kindOfSite == 2 ? 131073 : kindOfSite == 5 ? unitKind == 1 ? 65540 : -65531 : kindOfSite >= 1 && kindOfSite <= 6 ? 65537 : 0;
            // The >> 16 is arithmetic, so -65531 unpacks to x - 1 and y + 5. 65542 unpacks to x +
            // 1 and y + 6.
            destX += offset >> 16;
            destY += (short) offset;
        }
        if (currentX == destX && currentY == destY) {
            return false;
        }
        return findPath(unit, destX, destY, delay);
    }

    /**
     * Builds the blocked grid, searches it and writes timed steps. Returns true, with state set to
     * 1, only when the goal was reached.
     */
    private static boolean findPath(int unit, int destX, int destY, int delay) {
        int startX = units[(unit - 1) * 47 + 6] >> 14;
        int startY = units[(unit - 1) * 47 + 7] >> 14;
        int stepDelay = delay;
        int endY = destY;
        int endX = destX;
        int fromY = startY;
        int fromX = startX;
        int mover = unit;
        fillBytes(blockedCells, 0);
        fillShorts(pathNodes, 0);
        // Each level's terrain starts 161 bytes (1288 bits) after the previous one. Only 32 rows
        // of 40 bits are read.
        int terrainBase = (levelIndex - 1) * 161 << 3;
        for (int row = 0; row < 32; row++) {
            int cell = 0;
            for (int col = 0; col < 40; col++) {
                if ((cell = getBit(terrainBits, terrainBase + row * 40 + col)) != 0) {
                    setBit(blockedCells, row * 50 + col);
                }
            }
            // Here cell still holds column 39, so columns 40 to 49 copy the blocked state of the
            // row's last terrain column.
            if (cell != 0) {
                for (int col = 40; col < 50; col++) {
                    setBit(blockedCells, row * 50 + col);
                }
            }
        }
        for (int offset = 0; offset < 270; offset += 6) {
            if (sites[offset] != 0) {
                int siteX = sites[offset + 1];
                int siteY = sites[offset + 2];
                int siteKind;
                if ((siteKind = sites[offset]) == 4) {
                    blockRun(siteX - 1, siteY - 1, 4);
                    setBit(blockedCells, siteY * 50 + (siteX - 1));
                    blockRun(siteX - 1, siteY + 1, 4);
                } else if (siteKind >= 1 && siteKind <= 6) {
                    blockRun(siteX - 1, siteY - 1, 3);
                    setBit(blockedCells, siteY * 50 + (siteX - 1));
                    setBit(blockedCells, siteY * 50 + (siteX + 1));
                }
            }
        }
        markUnitCells(mover);
        int found;
        if (fromX != endX || fromY != endY) {
            fillBytes(visitedCells, 0);
            // Rebuilds the pool of 1600 nodes, one per grid cell, as a free list chained through
            // field 5 and ending at -1.
            for (int node = 0; node < 1600; node++) {
                pathNodes[node * 6 + 5] = (short) (node == 1599 ? -1 : node + 1);
            }
            freeNode = 0;
            openList = -1;
            targetX = endX;
            targetY = endY;
            startDelay = stepDelay;
            addOpenNode(fromX, fromY, -1, 0);
            // best-first search over the 50x32 grid, eight directions
            search: {
                while (openList != -1) {
                    int head = openList;
                    if (openList != -1) {
                        openList = pathNodes[openList * 6 + 5];
                    }
                    int current = head;
                    short cost = pathNodes[current * 6];
                    short nodeX = pathNodes[current * 6 + 2];
                    short nodeY = pathNodes[current * 6 + 3];
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = nodeX + dx;
                            int ny = nodeY + dy;
                            if (nx >= 0 && nx < 50 && ny >= 0 && ny < 32 && getBit(blockedCells, ny * 50 + nx) == 0) {
                                // A cell seen before is never added again. Only an open entry for
                                // it with a larger estimate takes the new cost and parent and is
                                // re-sorted.
                                if (getBit(visitedCells, ny * 50 + nx) != 0) {
                                    int newCost = cost + stepCost(dx, dy);
                                    int parent = current;
                                    int cellY = ny;
                                    int cellX = nx;
                                    int previous = -1;
                                    int scan = openList;
                                    int estimate = newCost + heuristic(cellX, cellY);
                                    short next;
                                    for (; scan != -1; scan = next) {
                                        next = pathNodes[scan * 6 + 5];
                                        if (pathNodes[scan * 6 + 2] == cellX && pathNodes[scan * 6 + 3] == cellY && estimate < pathNodes[scan * 6 + 1]) {
                                            pathNodes[scan * 6] = (short) newCost;
                                            pathNodes[scan * 6 + 1] = (short) estimate;
                                            pathNodes[scan * 6 + 4] = (short) parent;
                                            pathNodes[scan * 6 + 5] = -1;
                                            if (previous == -1) {
                                                openList = next;
                                            } else {
                                                pathNodes[previous * 6 + 5] = (short) next;
                                            }
                                            insertOpen(scan);
                                        }
                                        previous = scan;
                                    }
                                    continue;
                                }
                                int added = addOpenNode(nx, ny, current, cost + stepCost(dx, dy));
                                // The search ends when the goal cell is first added, not when it
                                // is taken from the open list.
                                if (nx == endX && ny == endY) {
                                    int walker = mover;
                                    int reversed = -1;
                                    short parentNode;
                                    // reverse the parent chain so it runs from start to goal
                                    for (int node = added; node >= 0; node = parentNode) {
                                        parentNode = pathNodes[node * 6 + 4];
                                        pathNodes[node * 6 + 4] = (short) reversed;
                                        reversed = node;
                                    }
                                    // The walk starts at node 0 because the start node was the
                                    // first one added after freeNode was reset to 0.
                                    short step = 0;
                                    int time = startDelay;
                                    short lastX = -100;
                                    short lastY = -100;
                                    do {
                                        short stepX = pathNodes[step * 6 + 2];
                                        short stepY = pathNodes[step * 6 + 3];
                                        // With a start delay, an extra step at time 0 holds the
                                        // unit on its first cell until the delay has passed.
                                        if (lastX == -100 && time > 0) {
                                            addPathStep(walker, stepX, stepY, 0);
                                        }
                                        if (lastX != -100 && lastY != -100) {
                                            int moved;
                                            // A distance of 2 means a diagonal move, which takes
                                            // 140 ms against 100 ms for a straight one.
                                            if ((moved = abs(stepX - lastX) + abs(stepY - lastY)) == 2) {
                                                time += 140;
                                            } else {
                                                time += 100;
                                            }
                                        }
                                        lastX = stepX;
                                        lastY = stepY;
                                        addPathStep(walker, stepX, stepY, time);
                                    } while ((step = pathNodes[step * 6 + 4]) != -1);
                                    int owner = mover;
                                    // Each unit owns 60 shorts in paths (20 steps of 3). Progress
                                    // starts at 0 only when the first step slot is in use.
                                    if (paths[(mover - 1) * 3 * 20] >= 0) {
                                        units[(owner - 1) * 47 + 16] = 0;
                                    }
                                    found = 1;
                                    break search;
                                }
                            }
                        }
                    }
                }
                found = 0;
            }
        } else {
            // When start and goal are the same cell, no path is built and the unit state is left
            // unchanged.
            found = 0;
        }
        if (found != 0) {
            setUnitState(unit, 1);
            return true;
        }
        return false;
    }

    /**
     * Kind 18 sites report the occupant of baseSite. Only the low 8 bits hold the unit id.
     */
    private static int siteOccupant(int site) {
        int kind = sites[(site - 1) * 6];
        int occupant = sites[(site - 1) * 6 + 5] & 0xff;
        if (kind == 18) {
            occupant = sites[(baseSite - 1) * 6 + 5] & 0xff;
        }
        return occupant;
    }
}
