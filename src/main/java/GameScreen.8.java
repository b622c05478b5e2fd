import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] shortTables;
    private static boolean initialized = false;
    private static byte[] resourceData = new byte[236022];
    private static int[] resourceOffsets = new int[1012];
    private static int pendingScreen = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int frameCounter;
    private static int pointerX;
    private static int pointerY;
    private static boolean soundOn;
    private static String[] texts = new String[422];
    private static boolean vibrationOn;
    private static boolean running = false;
    private static ByteArrayOutputStream saveStream;
    private static boolean repaintNeeded;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean inputLocked;
    private static boolean loading;
    private static boolean fullRedraw;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTop;
    private static int dialogIndex;
    private static int dialogTimer;
    private static int messageTimer;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int viewX;
    private static int viewY;
    private static int gameState;
    private static String currentMessage;
    private static byte[] messageBytes;
    private static int tutorialStage;
    private static int[] freeModeCounters;
    private static byte[] freeModeFlags;
    private static int freeModeTarget;
    private static int freeModeTargetX;
    private static int freeModeTargetY;
    private static int freeModeStep;
    private static int freeModeCommandLevel;
    private static int freeModeTimer;
    private static int freeModeScore;
    private static int[] effects;
    /**
     * Each unit takes 47 ints.
     */
    private static int[] units;
    private static short[] textIndex;
    private static short[] imageIndex;
    private static int[] pathBuffer;
    private static byte[] visibilityMap;
    private static byte[] selectableTiles;
    /**
     * Six ints per building in 45 slots: type, x, y, level, seed, and a status word in column 5.
     */
    private static int[] buildings;
    private static byte[] buildingLayouts;
    private static byte[] unitTypes;
    private static int[] levelData;
    private static byte[] buildingStats;
    private static int spawnX;
    private static int spawnY;
    private static byte[] enemyQueue;
    private static int introTime;
    private static int elapsedTime;
    private static int waveNumber;
    private static int killCount;
    private static int lossCount;
    private static byte[] reinforcementQueue;
    private static int score;
    private static int bonusScore;
    private static int comboCount;
    private static int reinforcementReadyCount;
    private static int reinforcementCount;
    private static int phase;
    private static int timeLimit;
    private static int timeSpent;
    private static int playerUnit;
    private static int entryGate;
    private static int exitGate;
    private static int frontHeavySlot;
    private static int frontLightSlot;
    private static int headquartersSlot;
    private static int nearestGuardSlot;
    private static int farthestGuardSlot;
    private static int defenseUnlocks;
    private static int levelOffset;
    private static int goldEarned;
    private static int goldSpent;
    private static int itemsUsed;
    private static int armorLevel;
    private static int hitsTaken;
    private static int hitsDealt;
    private static boolean battleStarted;
    private static String statusText;
    private static short[] typeResources;
    private static int[] typeResourceIndex;
    private static int[] sortBuffer;
    private static int difficultyLevel;
    private static boolean bonusActive;
    private static String titleText;
    private static int tutorialMode;
    private static int gameMode;
    private static int subMode;
    private static int levelNumber;
    private static boolean[] unlocks;

    private static String getText(int id) {
        short index;
        // Ids past the index table, or mapped to -1, give an empty string rather than null.
        if (id < textIndex.length && (index = textIndex[id]) != -1) {
            return texts[index];
        }
        return "";
    }

    // The first 12 parameters are packed as bytes, the next 16 as shorts, the rest as whole ints.
    private static int getLevelParam(int index) {
        int shift = 0;
        int mask = 0;
        if (index < 12) {
            mask = 0xff;
            // Index 6 reads word 1 shifted by 16, giving bits 16 to 23. Index 8 gives the low byte
            // of word 2.
            shift = (index & 3) << 3;
        } else if (index < 28) {
            mask = 0xffff;
            shift = (index >> 1 & 1) << 4;
        }
        int value = levelData[levelOffset + (index >> 2)];
        if (mask != 0) {
            value = value >> shift & mask;
        }
        return value;
    }

    private static int getBuildingStat(int id, int column) {
        for (int i = 0; i < buildingStats.length; i += 6) {
            if (id == buildingStats[i]) {
                int value = buildingStats[i + column];
                // Columns 2 to 4 are stored in hundreds, so a stored 3 reads as 300. Zero and
                // negative values come back unscaled, and unknown ids give 0. Rows are 6 bytes
                // with the id in column 0.
                if (column >= 2 && column <= 4 && value > 0) {
                    value *= 100;
                }
                return value;
            }
        }
        return 0;
    }

    private static void loadBuildings(int layout) {
        buildings = new int[270];
        int pos = 0;
        int count = 0;
        // Entries 16 to 60 of sortBuffer hold one building each, and -1 marks the unused ones.
        for (int i = 0; i < 45; i++) {
            sortBuffer[i + 16] = -1;
        }
        // Layouts are lists of (type, x, y) triples, each list ended by -1.
        for (int i = 0; i < layout; i++) {
            int slot = 0;
            for (; buildingLayouts[pos] != -1; pos += 3) {
                // Earlier lists are only skipped. Only list number layout, counted from 1, is
                // copied, starting at slot 0.
                if (i == layout - 1) {
                    byte type = buildingLayouts[pos];
                    byte x = buildingLayouts[pos + 1];
                    byte y = buildingLayouts[pos + 2];
                    buildings[slot] = type;
                    buildings[slot + 1] = x;
                    buildings[slot + 2] = y;
                    buildings[slot + 4] = randomSeedForTile(x, y);
                    // The key sorts by y, then x, with the building's array offset in the low 10
                    // bits. x must fit in 10 bits or it spills into y. After the sort only the
                    // offset is kept.
                    sortBuffer[16 + count++] = y << 20 | x << 10 | slot;
                    slot += 6;
                }
            }
            pos++;
        }
        sortRange(sortBuffer, 16, count + 16 - 1);
        for (int i = 0; i < count; i++) {
            sortBuffer[i + 16] &= 0x3ff;
        }
        boolean clearType19 = false;
        if (gameMode == 1) {
            clearType19 = true;
            for (int i = 0; i < 270; i += 6) {
                int type;
                if ((type = buildings[i]) >= 1 && type <= 6) {
                    buildings[i + 3] = 0;
                }
            }
        } else {
            for (int type = 1; type <= 6; type++) {
                int levels = getLevelParam(type - 1) + getSaveValue(290 + ((type - 1) << 1));
                // A non-forced call raises only the first building of this type that sits exactly
                // one level below. Calling it n times therefore brings n buildings to level 1, and
                // the upgrade loop then lifts up to that many from 1 to 2.
                for (int i = 0; i < levels; i++) {
                    setBuildingLevel(type, 1, false);
                }
                int upgrades = getSaveValue(302 + ((type - 1) << 1));
                for (int i = 0; i < upgrades; i++) {
                    setBuildingLevel(type, 2, false);
                }
            }
            for (int type = 14; type <= 17; type++) {
                if (isTypeUnlocked(type)) {
                    setBuildingLevel(type, 1, false);
                }
                boolean upgraded = gameMode != 1 && (getSaveFlags(282) & 1 << type) != 0;
                if (upgraded) {
                    setBuildingLevel(type, 2, false);
                }
            }
            for (int type = 9; type <= 12; type++) {
                int levels = getSaveValue(320 + ((type - 9) << 1));
                for (int i = 0; i < levels; i++) {
                    setBuildingLevel(type, 1, false);
                }
            }
            setBuildingLevel(7, getWeaponLevel(), true);
            setBuildingLevel(8, getArmorLevel(), true);
            applyCommandLevel();
            if (gameMode != 1 && levelNumber >= 3) {
                setBuildingLevel(19, getSaveValue(338), true);
            } else {
                clearType19 = true;
            }
        }
        int slot;
        // Type 19 is dropped by clearing its type directly, without the packed column 5 that
        // removeBuilding writes.
        if (clearType19 && (slot = findBuilding(19)) > 0) {
            buildings[(slot - 1) * 6] = 0;
        }
    }

    private static boolean isTypeUnlocked(int type) {
        if (gameMode == 1) {
            return false;
        }
        // Save flags 274 hold one bit per type. Free mode never counts anything as unlocked.
        return (getSaveFlags(274) & 1 << type) != 0;
    }

    private static int applyCommandLevel() {
        int level;
        if (gameMode == 1) {
            level = freeModeCommandLevel;
        } else {
            level = getSaveValue(316);
        }
        setBuildingLevel(13, level, true);
        return level;
    }

    private static void applyPlayerStats() {
        int level = applyCommandLevel();
        int value = 100;
        // Command levels 0 to 3 give 100, 120, 140 and 160; any other level falls back to 100.
        // Field 2 stores level + 1.
        if (level == 1) {
            value = 120;
        } else if (level == 2) {
            value = 140;
        } else if (level == 3) {
            value = 160;
        }
        units[(playerUnit - 1) * 47 + 17] = value;
        units[(playerUnit - 1) * 47 + 2] = level + 1;
    }

    private static int getWeaponLevel() {
        if (gameMode == 1) {
            // In free mode the level comes from the best free building of this type, or 0 if there
            // is none. Otherwise it comes from the save.
            int slot = findBuilding(7);
            int level = 0;
            if (slot > 0) {
                level = buildings[(slot - 1) * 6 + 3];
            }
            return level;
        }
        return getSaveValue(318);
    }

    private static int getArmorLevel() {
        if (gameMode == 1) {
            int slot = findBuilding(8);
            int level = 0;
            if (slot > 0) {
                level = buildings[(slot - 1) * 6 + 3];
            }
            return level;
        }
        return getSaveValue(314);
    }

    private static void spawnIntroEffects() {
        resetEffects();
        spawnPackedEffect(1677722210, 805306368);
        spawnPackedEffect(1694499426, 805306371);
        spawnPackedEffect(1711276642, 1073741824);
        spawnPackedEffect(1728053858, 1342177280);
        spawnPackedEffect(1744831074, 1610612736);
    }

    private static void loadLevelResources() {
        loadResource(3);
        if (gameMode == 1) {
            for (int type = 1; type <= 20; type++) {
                short resource;
                // A -1 in typeResources means the type has no resource to load.
                if (typeResourceIndex[type] != -1 && (resource = typeResources[typeResourceIndex[type] - 4 + 1]) != -1) {
                    loadResource(resource);
                }
            }
        } else {
            int pos = levelOffset + 8;
            int entry;
            // The level's enemy list is a run of words ending with -1. The low 16 bits hold a
            // one-bit kind mask, and bitIndex turns it into a row of unitTypes, 19 bytes per row
            // with the type first.
            while ((entry = levelData[pos++]) != -1) {
                byte type = unitTypes[bitIndex(entry & 0xffff) * 19];
                short resource;
                if ((resource = typeResources[typeResourceIndex[type] - 4 + 1]) != -1) {
                    loadResource(resource);
                }
            }
            loadResource(21 + getSaveValue(316));
        }
        loadResource(25);
    }

    private static void unloadLevel() {
        resetLevelState();
        pathBuffer = null;
        selectableTiles = null;
        visibilityMap = null;
        buildings = null;
        buildingLayouts = null;
        enemyQueue = null;
        reinforcementQueue = null;
        for (int i = 4; i <= 8; i++) {
            releaseResource(i);
        }
        // All 20 types are released, which covers what either mode loaded.
        for (int type = 1; type <= 20; type++) {
            short resource;
            if (typeResourceIndex[type] != -1 && (resource = typeResources[typeResourceIndex[type] - 4 + 1]) != -1) {
                releaseResource(resource);
            }
        }
        releaseResource(25);
        releaseResource(3);
    }

    private static void resetLevelState() {
        resetEntities();
        setPhase(1);
        introTime = 0;
        elapsedTime = 0;
        waveNumber = 0;
        killCount = 0;
        lossCount = 0;
        timeLimit = 0;
        timeSpent = 0;
        goldEarned = 0;
        goldSpent = 0;
        itemsUsed = 0;
        armorLevel = 0;
        hitsTaken = 0;
        hitsDealt = 0;
        score = 0;
        bonusScore = 0;
        comboCount = 0;
        reinforcementReadyCount = 0;
        reinforcementCount = 0;
        frontHeavySlot = 0;
        frontLightSlot = 0;
        headquartersSlot = 0;
        nearestGuardSlot = 0;
        farthestGuardSlot = 0;
        defenseUnlocks = 0;
        bonusActive = false;
        tutorialMode = 0;
    }

    private static void startLevel() {
        resetLevelState();
        playerUnit = spawnUnit(1, applyCommandLevel() + 1);
        applyPlayerStats();
        // Mark the first gate as taken so the second search finds the other one.
        entryGate = findBuilding(20);
        buildings[(entryGate - 1) * 6 + 5] = 1;
        // The first gate now has a nonzero column 5, so findBuilding skips it. With only one gate,
        // exitGate ends up 0.
        exitGate = findBuilding(20);
        buildings[(entryGate - 1) * 6 + 5] = 0;
        // Param 8 is in seconds: 120 gives 120000 here and 125000 once the 5000 intro is added
        // below.
        timeLimit = getLevelParam(8) * 1000;
        timeSpent = 0;
        armorLevel = getArmorLevel();
        int base = findBuilding(18);
        spawnX = buildings[(base - 1) * 6 + 1];
        spawnY = buildings[(base - 1) * 6 + 2];
        fillBytes(reinforcementQueue, -1);
        centerCameraOn(spawnX, spawnY);
        clampCamera();
        refreshView(true);
        battleStarted = true;
        introTime = 5000;
        timeLimit += introTime;
        boolean hard = (getLevelParam(6) & 1) != 0;
        if (gameMode == 1) {
            if (waveNumber <= 10) {
                difficultyLevel = 1;
            } else if (waveNumber <= 20) {
                difficultyLevel = 3;
            } else {
                difficultyLevel = 5;
            }
        } else if (subMode == 1) {
            difficultyLevel = !hard ? 1 : 5;
        } else {
            difficultyLevel = !hard ? 1 : 5;
        }
        if (gameMode != 1) {
            // Nested calls run innermost first, so types 14, 15, 16 and 17 spawn in that order.
            // Each guard is placed with a delay of 400 times its running count.
            spawnGuard(17, 5, 5, spawnGuard(16, 18, 8, spawnGuard(15, 8, 6, spawnGuard(14, 10, 7, 0))));
        }
        if (gameMode == 1) {
            fillInts(freeModeCounters, 0);
            fillBytes(freeModeFlags, 0);
            freeModeTarget = -1;
            freeModeTargetX = -1;
            freeModeTargetY = -1;
            freeModeStep = 0;
            freeModeCommandLevel = 0;
            freeModeTimer = 0;
            freeModeScore = 0;
            setFreeModeStage(0);
        }
        // This runs after spawnGuard, which reads the levels of types 14 to 17, and before
        // updateSelectableTiles and findKeyBuildings, so those two see only what stays. Types 13
        // to 17 always go; types 1 to 12 go while still at level 0.
        for (int i = 0; i < 270; i += 6) {
            int type = buildings[i];
            boolean remove = type >= 14 && type <= 17 || type == 13;
            if (buildings[i + 3] == 0) {
                remove |= type >= 1 && type <= 6 || type >= 9 && type <= 12 || type == 8 || type == 7;
            }
            if (remove) {
                removeBuilding(i / 6 + 1);
            }
        }
        updateSelectableTiles();
        findKeyBuildings();
        if (gameMode != 1) {
            fillBytes(enemyQueue, 0);
            int budget = getLevelParam(7);
            int listStart = levelOffset + 8;
            int totalWeight = 0;
            int queued = 0;
            int cost = 0;
            int entry;
            // Entries with the top bit set are fixed counts, the others are random weights.
            for (int k = 0; (entry = levelData[listStart + k]) != -1; k++) {
                boolean fixed = (entry & 0x80000000) != 0;
                int amount = entry >> 16 & 0x7fff;
                int mask = entry & 0xffff;
                if (fixed) {
                    while (amount-- > 0) {
                        enemyQueue[queued++] = (byte) bitIndex(mask);
                        cost += (mask == 256 || mask == 512 ? 1 : 0) + 1;
                    }
                } else {
                    totalWeight += amount;
                }
            }
            // Weighted picks go on until the cost reaches the budget, so a final pick costing 2
            // can overshoot by one. With weights 3 and 1, a roll of 3 ends on the first entry,
            // since 3 - 3 = 0.
            while (cost < budget) {
                int roll = random(totalWeight);
                for (int k = 0; (entry = levelData[listStart + k]) != -1; k++) {
                    boolean fixed = (entry & 0x80000000) != 0;
                    int weight = entry >> 16 & 0x7fff;
                    int mask = entry & 0xffff;
                    if (!fixed && (roll -= weight) <= 0) {
                        enemyQueue[queued++] = (byte) bitIndex(mask);
                        cost += (mask == 256 || mask == 512 ? 1 : 0) + 1;
                        break;
                    }
                }
            }
            shuffle(enemyQueue, 0, queued);
            int front = 0;
            if (gameMode != 1) {
                // Priority kinds move to the front in the order they are met; the others keep
                // their shuffled order behind them.
                for (int k = 0; k < queued; k++) {
                    byte kind;
                    if (isPriorityUnit(kind = enemyQueue[k], unitTypes[kind * 19])) {
                        for (int j = k; j > front; j--) {
                            enemyQueue[j] = enemyQueue[j - 1];
                        }
                        enemyQueue[front++] = (byte) kind;
                    }
                }
            }
            // Walking backwards, every entry whose kind has bit 256 or 512 gets the kind for mask
            // 512 inserted right after it. These units therefore take two queue entries, just as
            // they cost 2 above. Everything behind them shifts right, the array's last byte falls
            // off, and queued is not raised.
            for (int k = queued - 1; k >= 0; k--) {
                int bit;
                if ((bit = 1 << enemyQueue[k]) == 256 || bit == 512) {
                    for (int j = enemyQueue.length - 1; j > k; j--) {
                        enemyQueue[j] = enemyQueue[j - 1];
                    }
                    enemyQueue[k] = enemyQueue[k + 1];
                    enemyQueue[k + 1] = (byte) bitIndex(512);
                }
            }
            if (gameMode != 1 && levelNumber >= 3) {
                // Pass 0 queues the ready reserve of every kind and pass 1 the rest. The two parts
                // are shuffled separately, so ready units always come first.
                for (int pass = 0; pass < 2; pass++) {
                    for (int kind = 0; kind < 10; kind++) {
                        int total = getReserveCount(kind, false);
                        int ready = getReserveCount(kind, true);
                        int count;
                        if (pass == 0) {
                            count = ready;
                            reinforcementReadyCount += count;
                        } else {
                            count = total - ready;
                        }
                        for (; count > 0; count--) {
                            reinforcementQueue[reinforcementCount++] = (byte) kind;
                        }
                    }
                }
                shuffle(reinforcementQueue, 0, reinforcementReadyCount);
                shuffle(reinforcementQueue, reinforcementReadyCount, reinforcementCount - reinforcementReadyCount);
            }
        }
    }

    private static void setPhase(int newPhase) {
        // Setting the current phase again does nothing.
        if (newPhase != phase) {
            phase = newPhase;
            if (newPhase == 2) {
                setHudMode(0);
            }
            if (phase == 4) {
                setHudMode(1);
            }
            // Entering phase 2 with a player places it on the type 18 building and returns before
            // the checks below.
            if (newPhase == 2 && playerUnit > 0) {
                placeUnit(playerUnit, findBuilding(18), 0);
                return;
            }
            if (newPhase != 3) {
                if (newPhase == 5) {
                    onLevelEnd();
                    // Outside free mode, phase 5 moves straight on to 6 through a second call,
                    // which plays sound 25. Free mode stays at 5.
                    if (gameMode != 1) {
                        setPhase(6);
                    }
                    return;
                }
                if (newPhase == 6) {
                    playSound(25);
                }
            }
        }
    }

    private static void beginBattle() {
        resetBattle();
        spawnIntroEffects();
        prepareEffect(13);
        prepareEffect(10);
        int effect;
        // Only a positive result is used as a slot. Each effect takes 8 ints starting at (effect -
        // 1) << 3.
        if ((effect = addEffect(13, 0, 5000, 805306370, true, true)) > 0) {
            effects[((effect - 1) << 3) + 4] = gameMode == 1 ? 316 : 319;
        }
        setTypeState(18, 1, 1);
        setPhase(2);
    }

    private static int spawnGuard(int type, int statId, int unitLevel, int spawned) {
        int slot;
        // A locked type, a missing building or no built target leaves the count unchanged. Only
        // the first matching target gets a guard.
        if (isTypeUnlocked(type) && (slot = findBuilding(type)) > 0) {
            int level = buildings[(slot - 1) * 6 + 3];
            int targetType = getBuildingStat(statId, 1);
            for (int i = 0; i < 270; i += 6) {
                if (buildings[i] == targetType && buildings[i + 3] > 0) {
                    int target = i / 6 + 1;
                    int unit = spawnUnit(2, unitLevel);
                    spawned++;
                    placeUnit(unit, target, spawned * 400);
                    // The stat id goes into bits 26 to 31 of field 19, where findGuardUnit reads
                    // it back. The building level goes into the bits from 20 up.
                    int flags = units[(unit - 1) * 47 + 19] | statId << 26 | level << 20;
                    units[(unit - 1) * 47 + 19] = flags;
                    return spawned;
                }
            }
            return spawned;
        }
        return spawned;
    }

    private static int findGuardUnit(int statId) {
        // 1645 is 35 units of 47 ints. The result is a 1-based unit number, or 0 when none
        // matches.
        for (int i = 0; i < 1645; i += 47) {
            int id;
            if (units[i] == 2 && (id = units[i + 19] >> 26 & 0x3f) == statId) {
                return 1 + i / 47;
            }
        }
        return 0;
    }

    private static int findBuildingAt(int x, int y) {
        int pos = 0;
        for (int i = 0; i < 45; i++) {
            // Empty slots (type 0) are skipped even when their coordinates match. The result is
            // 1-based, or 0 for none.
            if (buildings[pos] != 0 && buildings[pos + 1] == x && buildings[pos + 2] == y) {
                return i + 1;
            }
            pos += 6;
        }
        return 0;
    }

    private static void setBuildingLevel(int type, int level, boolean force) {
        for (int i = 0; i < 270; i += 6) {
            // Forced calls set the first building of the type whatever its level. Only one
            // building changes per call.
            if (buildings[i] == type && (force || buildings[i + 3] == level - 1)) {
                buildings[i + 3] = level;
                return;
            }
        }
    }

    private static void removeBuilding(int slot) {
        int pos = (slot - 1) * 6;
        // Keep the old type and level packed in the last column.
        buildings[pos + 5] = buildings[pos] << 16 & ~0xffff | buildings[pos + 3] & 0xffff;
        // Level -1 and type 0 keep the slot out of every search. Column 5 becomes nonzero for any
        // nonzero old type.
        buildings[pos + 3] = -1;
        buildings[pos] = 0;
    }

    private static int countBuildings(int type) {
        int count = 0;
        for (int i = 0; i < 270; i += 6) {
            if (buildings[i] == type) {
                count++;
            }
        }
        return count;
    }

    private static int findBuilding(int type) {
        int found = 0;
        int bestLevel = -1;
        for (int i = 0; i < 270; i += 6) {
            // Only slots with a zero column 5 count, and the highest level wins, with ties going
            // to the lowest slot. Removed slots at level -1 never win. The result is 1-based, and
            // 0 when nothing matches.
            if (buildings[i] == type && buildings[i + 5] == 0 && buildings[i + 3] > bestLevel) {
                found = i / 6 + 1;
                bestLevel = buildings[i + 3];
            }
        }
        return found;
    }

    private static boolean updateSelectableTiles() {
        fillBytes(selectableTiles, 0);
        boolean tutorial = tutorialStage > 0 && getScriptValue(0) == 21;
        int selectableCount = 0;
        for (int i = 0; i < 1645; i += 47) {
            // The 0x20 mark is cleared on every unit first. It is set again below only for
            // tutorial occupants of kind 3 or 4, so marks from an earlier call never linger.
            units[i + 19] &= ~0x20;
        }
        for (int i = 0; i < 270; i += 6) {
            int slot = i / 6 + 1;
            // A column 5 of 100 excludes the slot. Otherwise its low 8 bits hold the 1-based unit
            // standing there, or 0 for none.
            if (buildings[(slot - 1) * 6 + 5] != 100) {
                int type = buildings[i];
                int occupant = buildings[i + 5] & 0xff;
                boolean selectable;
                if (tutorial) {
                    selectable = false;
                    int kind;
                    if (occupant > 0 && (kind = units[(occupant - 1) * 47 + 1]) == 3) {
                        if (tutorialMode == 1) {
                            // Field 13 is rounded up to whole steps of 16384 before the roll, e.g.
                            // 40000 gives (40000 + 16383) >> 14 = 3.
                            selectable = randomRange(0, units[(occupant - 1) * 47 + 13] + 16384 - 1 >> 14) < 5;
                        } else if (tutorialMode == 2) {
                            selectable = (units[(occupant - 1) * 47 + 19] & 2) == 0
                                    && (type == 1 || type == 3 || type == 5 || type == 6 || type == 2 && kind == 3);
                        }
                    }
                    if (tutorialMode == 1 && type == 7 || tutorialMode == 2 && type == 8) {
                        selectable = true;
                    }
                } else if (type == 22) {
                    selectable = !unlocks[4];
                } else if (type == 19) {
                    int best = findBuilding(type);
                    selectable = unlocks[4] && best > 0 && buildings[(best - 1) * 6 + 3] < getSaveValue(340);
                } else if (type >= 9 && type <= 12) {
                    selectable = unlocks[4] || defenseUnlocks >= 1;
                } else if (type == 18) {
                    selectable = !unlocks[4];
                } else {
                    selectable = type != 0 && type != 20 && type != 21 && type != 23 && type != 24 && type != 25 && type != 26;
                }
                if (selectable) {
                    int kind = occupant > 0 ? units[(occupant - 1) * 47] : -1;
                    if (tutorial && occupant > 0 && (kind == 3 || kind == 4)) {
                        units[(occupant - 1) * 47 + 19] |= 0x20;
                    }
                    int x = buildings[i + 1];
                    int y = buildings[i + 2];
                    // The selectable bitmap is 40 tiles wide, so each tile is bit y * 40 + x.
                    setBit(selectableTiles, y * 40 + x);
                    selectableCount++;
                }
            }
        }
        // Outside the tutorial this is always true. Inside it, false means at most one tile could
        // be picked.
        return !tutorial || selectableCount > 1;
    }

    private static void findKeyBuildings() {
        frontHeavySlot = 0;
        frontLightSlot = 0;
        headquartersSlot = 0;
        nearestGuardSlot = 0;
        farthestGuardSlot = 0;
        int maxHeavyX = -1;
        int maxLightX = -1;
        int minGuardX = Integer.MAX_VALUE;
        int maxGuardX = -1;
        int slot = 1;
        for (int i = 0; i < 270; i += 6) {
            int type = buildings[i];
            int x = buildings[i + 1];
            // Front means the largest x, with ties keeping the earlier slot.
            if (type == 5 && x > maxHeavyX) {
                maxHeavyX = x;
                frontHeavySlot = slot;
            } else if (type == 4 && x > maxLightX) {
                maxLightX = x;
                frontLightSlot = slot;
            } else if (type == 18) {
                headquartersSlot = slot;
            } else if (type >= 9 && type <= 12) {
                // The nearest guard post has the smallest x and the farthest has the largest.
                if (x < minGuardX) {
                    minGuardX = x;
                    nearestGuardSlot = slot;
                }
                if (x > maxGuardX) {
                    maxGuardX = x;
                    farthestGuardSlot = slot;
                }
            }
            slot++;
        }
        // When a heavy front building exists, the light one is dropped.
        if (frontHeavySlot > 0) {
            frontLightSlot = 0;
        }
    }

    private static int randomSeedForTile(int x, int y) {
        // Tile coordinates are scaled by 16384 before seeding.
        return randomSeedFor(x << 14, y << 14);
    }

    private static int randomSeedFor(int x, int y) {
        // The low 8 bits of the result are always zero, and bits 28 and up are cleared.
        return randomRange(0, y * 40 + x) >> 7 << 8 & 0xfffff00;
    }
}
