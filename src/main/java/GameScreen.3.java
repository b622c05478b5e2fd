import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] tileMap;
    private static boolean resourcesReady = false;
    private static byte[] resourceData = new byte[236022];
    private static int[] resourceOffsets = new int[1012];
    private static int resourceCount;
    private static int[] imageTable;
    private static int loadCounter = 0;
    private static int loadStep = 0;
    private static byte[] soundData;
    private static Player player;
    private static int volume = 100;
    private static Object[] objects;
    private static Font font = Font.getFont(0, 0, 8);
    private static int frameCounter;
    private static int currentTrack = -1;
    private static int pendingTrack = -1;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static int keyState;
    private static int tickCount;
    private static int frameDelta;
    private static boolean cursorMoved;
    private static int lastMoveTick;
    private static int elapsedTime;
    private static int lastFrameTime;
    private static int frameTime;
    private static int startTime;
    private static byte[] options;
    private static byte[] headerData;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean initialized;
    private static boolean startupDone;
    private static byte savedSoundOption;
    private static boolean interrupted;
    private static DataInputStream input;
    private static Hashtable recordCache = null;
    private static String[] texts = new String[422];
    private static boolean[] keyFlags = new boolean[20];
    private static int pressedKeys = 0;
    private static boolean redrawAgain;
    private static boolean paintDone;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean transitionPending;
    public static boolean paused;
    private static boolean needsRepaint;
    private static MidletHost midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastActiveTime;
    private static Object lock = new Object();
    private static boolean idle;
    private static boolean menuDone;
    private static boolean inSplash;
    private static boolean confirmOpen;
    private static boolean splashShown;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    private static int[] menuItems = new int[15];
    private static int menuLevel;
    private static int menuCursor;
    private static int menuItemCount;
    private static int menuType;
    private static int selectedOption;
    private static int menuScroll;
    private static int returnMenu;
    private static int resumeMenu;
    private static int menuVisibleRows;
    private static int confirmCursor;
    private static int soundSlot;
    private static int camX;
    private static int overlayState;
    private static int overlayTimer;
    private static int overlayIndex;
    private static int actionFlags;
    private static int savedFlags;
    private static int restoreFlags;
    private static String message;
    private static int pageCount;
    private static int boxStyle;
    private static int boxLines;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static String boxText;
    private static boolean boxCentered;
    private static int savedBoxLeft;
    private static int savedBoxTop;
    private static int savedBoxRight;
    private static int savedBoxBottom;
    private static int savedBoxOffset;
    private static int savedBoxHeight;
    private static int boxLeft;
    private static int boxTop;
    private static int boxRight;
    private static int boxBottom;
    private static int boxOffset;
    private static int boxHeight;
    private static int scrollTarget;
    private static int pageIndex;
    private static boolean loading;
    private static int[] playerStats;
    private static int bonusCount;
    private static int bonusLevel;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitType;
    private static byte[] unitFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapSize;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean saveLoaded;
    private static int pendingEvent;
    private static int eventDelay;
    private static int[] counters;
    private static boolean levelCleared;
    private static int[] pathBuffer;
    private static int[] cellData;
    private static int bulletCount;
    private static byte[] animFrames;
    private static int[] animOffsets;
    private static byte[] animLengths;
    private static int effectCount;
    private static short[] effectData;
    private static int[] spriteX;
    private static int[] enemyStates;
    private static int[] bossStats;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyDx;
    private static int[] enemyDy;
    private static int[] enemyHp;
    private static int[] enemyType;
    private static int[] enemyTimer;
    private static short[] enemyFrames;
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotDx;
    private static int[] shotDy;
    private static int[] itemSlots;
    private static boolean bossDefeated;
    private static int[] scoreDigits;
    private static int[] levelStats;
    private static byte[] levelLayout;
    private static byte[] levelHeader;
    private static int[] viewport;
    private static int comboCount;
    private static boolean tutorialShown;
    private static int gameMode;
    private static int continueLevel;
    private static int[] waveTable;
    private static int[] waveState;
    private static boolean[] achievements;
    private static byte[] particleType;
    private static byte[] particleLife;
    private static short[] particleBuffer;
    private static short[] trailBuffer;
    private static short[] decorData;
    private static byte[] decorTypes;
    private static byte[] decorFlags;
    private static int[] decorX;
    private static int[] decorY;
    private static int particleCount;
    private static int[] highScores;
    private static int[] highLevels;
    private static String playerName;
    private static boolean returnToMenu;
    private static boolean resumeAvailable;
    private static int hitCount;
    private static int missCount;
    private static boolean cheatUsed;
    private static short[] sineTable;
    private static int[] splashScript;
    private static int splashStep;
    private static int splashTime;
    private static boolean splashSkipped;

    public final void run() {
        initialized = false;
        soundSlot = -1;
        paintDone = true;
        actionFlags = 0;
        setMenuState(0, 0);
        camX = 0;
        overlayIndex = 0;
        overlayState = 0;
        message = null;
        try {
            // The header bytes, the short table and the int table are read one after another from
            // the same stream, so this order and these counts (37 bytes, 1241 shorts, 190 ints)
            // must match the resource layout exactly.
            openResource("i", 0L);
            headerData = new byte[37];
            readInto(0, 37, headerData);
            shortTable = new short[1241];
            for (int idx = 0; idx < 1241; idx++) {
                shortTable[idx] = input.readShort();
            }
            intTable = new int[190];
            for (int idx = 0; idx < 190; idx++) {
                intTable[idx] = input.readInt();
            }
            initDisplay();
        } catch (IOException ignored) {}
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            tickCount = 0;
            elapsedTime = 0;
            lastFrameTime = 0;
            resetInput();
            // A stored "ropt" record is used only if it is exactly 5 bytes long; a missing or
            // differently sized record is replaced by defaults.
            if ((options = loadRecord("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int idx = 0; idx < 5; idx++) {
                    options[idx] = 0;
                }
                options[0] = 1;
                options[1] = 0;
            }
            // Sound starts off. The stored level is kept in savedSoundOption and put back only
            // when menu item 9 is activated.
            options[0] = 0;
            savedSoundOption = options[1];
            options[1] = 0;
            loadSoundSet(0);
            inSplash = true;
            returnMenu = -1;
            splashShown = false;
            menuInitialized = false;
            selectedOption = -1;
            resumeMenu = -1;
            confirmOpen = false;
            saveDirty = false;
            saveLoaded = false;
            bonusCount = 0;
            bonusLevel = 0;
            playerStats = new int[8];
            resetPlayer();
            counters = new int[21];
            resetCounters();
            effectCount = 0;
            bulletCount = 0;
            itemSlots = new int[96];
            enemyStates = new int[25];
            bossStats = new int[4];
            achievements = new boolean[7];
            tutorialShown = false;
            highScores = new int[17];
            highLevels = new int[17];
            resetHighScores();
            resumeAvailable = false;
            stopSound();
            pendingEvent = -1;
            int scale = 1;
            int bits = 14;
            // 512-entry sine table scaled by 16384, built by the cosine recurrence;
            // index 128 holds the peak.
            short[] table = new short[512];
            // 1073741824 is 2^30, the cosine of angle 0 at 30-bit scale. 1073660973 is about 2^30
            // times the cosine of one step of 2*pi/512. The multiplier is about twice that cosine
            // at the same scale, so each pass computes next = 2*cos(step)*cur - prev.
            long prev = 1073741824L;
            long cur = 1073660973L;
            table[128] = 16384;
            table[129] = 16382;
            for (int idx = 2; idx < 128; idx++) {
                long next = (cur * 2147321946L >> 30) - prev;
                // Shifting the 30-bit value right by 16 leaves a 14-bit scale. An angle of 0 gives
                // 16384, and entries 128..255 hold the first quarter of the cosine wave.
                table[idx + 128 & 0x1ff] = (short) (int) (next >> 16);
                prev = cur;
                cur = next;
            }
            // Mirrors the quarter wave into 257..384 using sin(384 - k) = -cos(k). Entry 256 is
            // never written and stays 0, which is the value at half a turn.
            for (int idx = 127; idx >= 0; idx--) {
                table[384 - idx & 0x1ff] = (short) -table[idx + 128 & 0x1ff];
            }
            // This pass must run after the previous loop because it reads entries 257..383 that
            // the previous loop filled. Indices above 511 wrap through the 0x1ff mask, so 385..511
            // and 0..127 are filled here.
            for (int idx = 255; idx > 0; idx--) {
                table[idx + 384 & 0x1ff] = (short) -table[idx + 128 & 0x1ff];
            }
            sineTable = table;
            loadImageSet(0);
            initialized = true;
            loadPaletteSet(0);
            startupDone = true;
        }
        gameLoaded = false;
        inGame = false;
        transitionPending = false;
        needsRepaint = false;
        loading = false;
        interrupted = false;
        paused = false;
        openMenu();
        resetKeys();
        // Every check of thread == null is an exit point. shutdown() clears the field, and the
        // loop returns at the next check without doing more work.
        mainLoop: while (true) {
            if (thread == null) {
                return;
            }
            idle = false;
            do {
                if (!paused) {
                    flush();
                    processKeys();
                    if (thread == null) {
                        return;
                    }
                    // Scrolling by held keys applies only while bit 0 of actionFlags is set and no
                    // flick is in progress. The momentum scales with frameDelta, so a frameDelta
                    // of 2 adds 96 in either direction.
                    if (actionFlags != 0 && (actionFlags & 1) != 0) {
                        // Moving back is allowed only when something lies behind: a page index
                        // above 0 or a camera offset above 0.
                        if (isKeyHeld(131082) && !isFlicking() && (pageIndex > 0 || camX > 0)) {
                            addMomentum(-frameDelta * 48);
                        }
                        if (isKeyHeld(131084) && !isFlicking() && pageIndex < pageCount - 1) {
                            addMomentum(frameDelta * 48);
                        }
                    }
                    if (loading) {
                        needsRepaint = true;
                    } else if (inGame) {
                        int handled;
                        // Progress is stored and written before any level data is released below.
                        if (returnToMenu) {
                            storeProgress();
                            writeSaveData();
                            handled = 0;
                        } else {
                            updateGame(frameDelta);
                            needsRepaint = true;
                            handled = 1;
                        }
                        if (handled == 0) {
                            if (thread == null) {
                                return;
                            }
                            playMusic(3);
                            releaseGroup(2);
                            stopSound();
                            pendingEvent = -1;
                            loadSoundSet(2);
                            stopSound();
                            pendingEvent = -1;
                            // Tears down everything the level load allocated and then reopens the
                            // menu. Keys are reset last so the menu starts with no key state left
                            // over from play.
                            clearLevel();
                            animFrames = null;
                            animFrames = null;
                            animOffsets = null;
                            animOffsets = null;
                            animLengths = null;
                            animLengths = null;
                            particleType = null;
                            particleType = null;
                            particleLife = null;
                            particleLife = null;
                            particleBuffer = null;
                            particleBuffer = null;
                            trailBuffer = null;
                            trailBuffer = null;
                            cellData = null;
                            cellData = null;
                            releaseEffects();
                            effectData = null;
                            effectData = null;
                            releaseGroup(9);
                            releaseGroup(26);
                            levelStats = null;
                            levelStats = null;
                            levelLayout = null;
                            levelLayout = null;
                            levelHeader = null;
                            levelHeader = null;
                            scoreDigits = null;
                            scoreDigits = null;
                            viewport = null;
                            viewport = null;
                            unitX = null;
                            unitX = null;
                            unitY = null;
                            unitY = null;
                            unitType = null;
                            unitType = null;
                            unitFlags = null;
                            unitFlags = null;
                            enemyX = null;
                            enemyX = null;
                            enemyY = null;
                            enemyY = null;
                            enemyDx = null;
                            enemyDx = null;
                            enemyDy = null;
                            enemyDy = null;
                            enemyHp = null;
                            enemyHp = null;
                            enemyType = null;
                            enemyType = null;
                            enemyTimer = null;
                            enemyTimer = null;
                            enemyFrames = null;
                            enemyFrames = null;
                            shotX = null;
                            shotX = null;
                            shotY = null;
                            shotY = null;
                            shotDx = null;
                            shotDx = null;
                            spriteX = null;
                            spriteX = null;
                            shotDy = null;
                            shotDy = null;
                            pathBuffer = null;
                            pathBuffer = null;
                            releaseGroup(28);
                            decorTypes = null;
                            decorTypes = null;
                            decorData = null;
                            decorData = null;
                            decorFlags = null;
                            decorFlags = null;
                            decorY = null;
                            decorY = null;
                            decorX = null;
                            decorX = null;
                            waveTable = null;
                            waveTable = null;
                            waveState = null;
                            waveState = null;
                            resetInput();
                            gameLoaded = false;
                            inGame = false;
                            needsRepaint = false;
                            openMenu();
                            resetKeys();
                        }
                    } else {
                        int handled;
                        if (inSplash) {
                            if (!splashShown && !confirmOpen) {
                                clearScreen();
                                boolean canResume = false;
                                // A resume is offered only when both save bytes 444 and 443 are
                                // positive. In that case a synthetic key press is sent instead of
                                // starting the splash script.
                                if (saveData[444] > 0 && saveData[443] > 0) {
                                    canResume = true;
                                }
                                resumeAvailable = canResume;
                                if (canResume) {
                                    instance.keyPressed(shortTable[14] - 50);
                                } else {
                                    // The splash script is 124 ints read from offset 18346. Its
                                    // step and time start at 0 and -1.
                                    splashScript = readInts(0, 18346, 124, (int[]) null);
                                    splashStep = 0;
                                    splashTime = -1;
                                    splashSkipped = false;
                                }
                                splashShown = true;
                            }
                            needsRepaint = true;
                            handled = 1;
                        } else if (!menuDone) {
                            // Keeps the cursor inside the visible window [menuScroll, menuScroll +
                            // menuVisibleRows). For example, with 5 rows, a cursor of 7 and a
                            // scroll of 0, the scroll ends at 3.
                            while (menuScroll > menuCursor) {
                                menuScroll--;
                            }
                            while (menuScroll + menuVisibleRows <= menuCursor) {
                                menuScroll++;
                            }
                            updateMenu();
                            needsRepaint = true;
                            handled = 1;
                        } else {
                            handled = 0;
                        }
                        if (handled == 0) {
                            if (thread == null) {
                                return;
                            }
                            needsRepaint = false;
                            inGame = true;
                            // The full level load runs once per game. gameLoaded stays true until
                            // the teardown path above clears it.
                            if (!gameLoaded) {
                                releaseGroup(1);
                                playMusic(2);
                                selectBank(1);
                                confirmText = null;
                                resetInput();
                                gameLoaded = true;
                                stopSound();
                                pendingEvent = -1;
                                loadImageSet(3);
                                loadPaletteSet(2);
                                loadSoundSet(2);
                                hitCount = 0;
                                missCount = 0;
                                resetPlayer();
                                cheatUsed = false;
                                shortTable[1219] = 2;
                                shortTable[1183] = 2;
                                shortTable[1151] = 2;
                                bonusCount = 0;
                                levelCleared = false;
                                fillFlags(achievements, false);
                                cellData = new int[1645];
                                levelStats = new int[56];
                                levelLayout = readByteBlock(0, 19838, 703, (byte[]) null);
                                levelHeader = readByteBlock(0, 17619, 51, (byte[]) null);
                                scoreDigits = new int[3];
                                viewport = new int[4];
                                bossDefeated = false;
                                comboCount = 0;
                                particleType = new byte[200];
                                particleLife = new byte[200];
                                particleBuffer = new short[9600];
                                // Every trail slot starts at -1.
                                fillShorts(trailBuffer = new short[2100], -1);
                                animFrames = readByteBlock(0, 16067, 228, (byte[]) null);
                                animOffsets = readInts(0, 16295, 1240, (int[]) null);
                                animLengths = readByteBlock(0, 17535, 84, (byte[]) null);
                                initLevel();
                                particleCount = 0;
                                pathBuffer = new int[4000];
                                initEnemies();
                                if (gameMode == 1) {
                                    initTutorial();
                                }
                                initEffects();
                                initParticles();
                                initCamera();
                                waveTable = readInts(0, 18166, 180, (int[]) null);
                                waveState = new int[5];
                                if (gameMode == 1) {
                                    setHud(false, -1);
                                    showScreen(19);
                                } else if (gameMode == 0) {
                                    showScreen(2);
                                }
                                returnToMenu = false;
                            } else if (boxText != null) {
                                drawTextBox(boxStyle, boxX, boxText, boxY, boxWidth, false, boxCentered);
                                boxLeft = savedBoxLeft;
                                boxTop = savedBoxTop;
                                boxRight = savedBoxRight;
                                boxBottom = savedBoxBottom;
                                boxOffset = savedBoxOffset;
                                boxHeight = savedBoxHeight;
                                actionFlags = restoreFlags;
                            }
                            resetKeys();
                        }
                    }
                    if (thread == null) {
                        return;
                    }
                    tick();
                    // This is a handshake with the paint side. The thread yields until paintDone
                    // is set and no pass has set redrawAgain, so the next frame never updates
                    // state during a paint.
                    if (needsRepaint) {
                        instance.requestRepaint();
                        do {
                            redrawAgain = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        } while (!paintDone || redrawAgain);
                        needsRepaint = false;
                    } else {
                        if (thread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {}
                    }
                    // Outside a game, after the idle flag has been set and 10 s have passed with
                    // no activity, the thread blocks on lock for up to 10 s. A notify on lock ends
                    // the wait early.
                    boolean idleOutsideGame = !inGame & idle;
                    boolean inactiveLong = false;
                    if (lastActiveTime + 10000 < (int) System.currentTimeMillis()) {
                        inactiveLong = true;
                    }
                    if (idleOutsideGame & inactiveLong) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ignored) {
                                lastActiveTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                // While paused, the thread polls every 100 ms until it is resumed or shut down.
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
            } while (thread != null);
            return;
        }
    }

    public static void shutdown() {
        // Clearing thread first makes the run loop stop at its next check.
        thread = null;
        stopSound();
        saveOptions();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each cache entry is written as an int length, then the bytes, then the key in UTF
            // form. An int 0 ends the list. If recordCache is null, the exception is caught and
            // nothing is written.
            Enumeration enumeration = recordCache.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                byte[] value = (byte[]) recordCache.get(key);
                out.writeInt(value.length);
                out.write(value, 0, value.length);
                out.writeUTF(key);
            }
            out.writeInt(0);
            writeRecord("mrg_rms", bytes.toByteArray());
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Leaves play without the save and teardown steps of the run loop.
     */
    private static void leaveGame() {
        int unused = 1;
        stopSound();
        inGame = false;
        openMenu();
    }

    private static void openMenu() {
        // Until the splash ends, opening the menu only sets up the confirm box for item 9.
        // Confirming it restores sound.
        if (inSplash) {
            loadImageSet(1);
            options[0] = 0;
            requestConfirm(9);
            return;
        }
        menuDone = false;
        menuLevel = -1;
        // During a game, a pending resumeMenu is shown once and then cleared. Otherwise menu 2 is
        // shown.
        if (gameLoaded) {
            if (resumeMenu != -1) {
                showMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                showMenu(2);
            }
            stopSound();
            return;
        }
        loadPaletteSet(1);
        loadImageSet(2);
        loadSoundSet(1);
        // One-time setup on the first visit to the main menu. It clears the splash script and
        // fires event 4.
        if (!menuInitialized && !menuInitialized) {
            clearScreen();
            splashScript = null;
            splashScript = null;
            stopLevel();
            triggerEvent(4, 0);
            menuInitialized = true;
        }
        showMenu(0);
        // A pending returnMenu is opened on top of menu 0 and then cleared, so it applies only
        // once.
        if (returnMenu != -1) {
            showMenu(returnMenu);
            returnMenu = -1;
        }
    }

    // Menu entries are four shorts each: type, value, enabled flag, text index.
    private static boolean requestConfirm(int item) {
        // Returns true when the item needs no confirmation (mode other than 1) or when a confirm
        // box is already open. Otherwise it opens the box, stores the item and the current flags,
        // and returns false, so the caller must not act yet.
        short mode = shortTable[1121 + ((item << 2) + 1)];
        if (!confirmOpen && mode == 1) {
            confirmOpen = true;
            confirmItem = item;
            savedFlags = actionFlags;
            int index = item;
            // Item 15 uses its own fixed text. Every other item formats texts[3] with the item's
            // text entry (field 3).
            if ((confirmText = item == 15 ? texts[35] : null) == null) {
                confirmText = formatText(texts[3], texts[shortTable[1121 + ((item << 2) + 3)]], 1);
            }
            // The box height is 320 minus the larger of the line height and 31, minus 8, minus the
            // margin. With a line height of 20 that is 281 minus the margin.
            openBox(1024, new StringBuffer("\u0016").append(confirmText).toString(), 17, boxMargin(), 206,
                    320 - maxOf(lineHeight(1024), 31) - 8 - boxMargin(), 0, 0, 15, false);
            applyFlags(-1, false);
            confirmCursor = 0;
            return false;
        }
        return true;
    }

    private static void activateMenuItem(int item, int action) {
        short type = shortTable[1121 + (item << 2)];
        short value = shortTable[1121 + ((item << 2) + 1)];
        // Type 1 opens the submenu whose number is the entry's value field.
        if (type == 1 && action == 1) {
            showMenu(value);
        }
        if (type == 4 && action == 1) {
            // 1 - x switches a 0/1 option between 0 and 1. Toggling option 0 stops any sound
            // whichever way it goes.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0) {
                stopSound();
            }
        }
        // For type 5, action 1 passes 100 and actions 2 and 3 pass +1 and -1. Sound stops when
        // option 0 ends at 0.
        if (type == 5) {
            if (action == 1) {
                adjustOption(value, 100);
            }
            if (action == 2) {
                adjustOption(value, 1);
            }
            if (action == 3) {
                adjustOption(value, -1);
            }
            if (value == 0 && options[value] == 0) {
                stopSound();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && requestConfirm(item)) {
            int selected = item;
            if (item == 10) {
                menuDone = true;
            }
            if (selected == 5) {
                MidletHost host;
                (host = midlet).destroyApp(false);
            }
            if (selected == 12) {
                restartGame();
            }
            // Item 13 is the "yes" answer. It runs the stored item while confirmOpen is still
            // true, so requestConfirm lets it through instead of opening the box again. The box is
            // closed only after that call.
            if (selected == 13) {
                activateMenuItem(confirmItem, 1);
                confirmOpen = false;
                applyFlags(savedFlags, false);
            }
            if (selected == 14) {
                confirmOpen = false;
                applyFlags(savedFlags, false);
            }
            // soundSlot is saved and restored so that the test effect does not change it.
            if (selected == 7) {
                int slot = soundSlot;
                for (int count = 0; count < 1; count++) {
                    playEffect(0);
                }
                soundSlot = slot;
            }
            // Puts back the sound level saved at startup. A saved 0 becomes 32, so confirming
            // always turns sound on.
            if (selected == 9) {
                options[1] = savedSoundOption;
                if (options[1] == 0) {
                    options[1] = 32;
                }
                options[0] = 1;
                setVolume(options[1]);
                startMusic();
            }
        }
        if (type == 3 && action == 1 && requestConfirm(item)) {
            int selected = item;
            // Before a new run, a pending continue level is moved into save byte 442 and byte 443
            // is cleared and written out.
            if (item == 25) {
                if (saveData[443] > 0) {
                    saveData[442] = (byte) continueLevel;
                    saveData[443] = 0;
                    saveDirty = true;
                    writeSaveData();
                }
                startGame(1, 2, 3, 0);
                menuDone = true;
                return;
            }
            // Continues from the level stored in byte 442 and marks byte 444 so a resume is
            // offered next time.
            if (selected == 16) {
                startGame(0, saveData[442], 0, 0);
                saveData[444] = 1;
                saveDirty = true;
                menuDone = true;
                return;
            }
            if (selected != 28 && selected != 29) {
                // Byte 444 is cleared so no resume is offered. returnToMenu makes the run loop
                // save and tear down the level on its next pass.
                if (selected == 11) {
                    menuDone = true;
                    saveData[444] = 0;
                    saveDirty = true;
                    writeSaveData();
                    returnToMenu = true;
                    stopLevel();
                    return;
                }
                // Closes the menu and fires the pending event, but only when its delay has already
                // reached 0.
                if (selected == 10) {
                    menuDone = true;
                    if (pendingEvent >= 0 && eventDelay == 0) {
                        int event = pendingEvent;
                        pendingEvent = -1;
                        triggerEvent(event, 0);
                    }
                    return;
                }
                if (selected == 15) {
                    showHelp();
                }
            } else {
                // Item 29 needs option 3 to be positive; otherwise menu 15 is shown instead. Item
                // 28 passes 0 to startGame and item 29 passes 1.
                if (options[3] > 0 || selected != 29) {
                    if (saveData[443] > 0) {
                        saveData[442] = (byte) continueLevel;
                        saveData[443] = 0;
                        saveDirty = true;
                        writeSaveData();
                    }
                    int firstLevel = 0;
                    if (selected == 28) {
                        firstLevel = 1;
                    }
                    startGame(0, 1 - firstLevel, 0, 0);
                    menuDone = true;
                    return;
                }
                showMenu(15);
            }
        }
    }

    /**
     * Nothing is handled once the menu has finished. An open confirm box takes all keys before the
     * splash or the menu gets any.
     */
    private static void handleMenuKey(int key) {
        if (menuDone) {
            return;
        }
        if (confirmOpen) {
            if (isKey(key, 196622)) {
                playTone(1, 128, 1);
                activateMenuItem(13, 1);
            }
            if (isKey(key, 43)) {
                playTone(1, 128, 1);
                activateMenuItem(14, 1);
            }
            // The confirm cursor is clamped to 0..boxLines-1.
            if (isKey(key, 131082) && --confirmCursor < 0) {
                confirmCursor = 0;
            }
            if (isKey(key, 131084) && ++confirmCursor >= boxLines - 1) {
                confirmCursor = boxLines - 1;
            }
            return;
        }
        // Leaving the splash needs the splash to have been shown first.
        if (inSplash) {
            if (splashShown && isKey(key, 262163)) {
                inSplash = false;
                playMusic(1);
                openMenu();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (isKey(key, 131082)) {
                        step = -1;
                        playTone(2, 128, 1);
                    }
                    if (isKey(key, 131084)) {
                        step = 1;
                        playTone(2, 128, 1);
                    }
                    // Move the cursor, wrapping around and skipping disabled entries.
                    while (step != 0) {
                        cursorMoved = true;
                        lastMoveTick = tickCount;
                        // The cursor wraps at both ends. With 4 items, stepping back from 0 gives
                        // 3. At least one entry must be enabled, or this loop never ends.
                        if ((menuCursor += step) < 0) {
                            menuCursor = menuItemCount - 1;
                        }
                        if (menuCursor >= menuItemCount) {
                            menuCursor = 0;
                        }
                        short disabled;
                        if ((disabled = shortTable[1121 + ((menuItems[menuCursor] << 2) + 2)]) == 0) {
                            step = 0;
                        }
                    }
                    int selected = menuItems[menuCursor];
                    // Only the three activation keys go on. Only the first one plays a tone, and
                    // the other two map to actions 2 and 3.
                    if (!isKey(key, 196622) && !isKey(key, 131095) && !isKey(key, 131097)) {
                        break;
                    }
                    int action = 1;
                    if (isKey(key, 196622)) {
                        playTone(1, 128, 1);
                    } else if (isKey(key, 131095)) {
                        action = 2;
                    } else if (isKey(key, 131097)) {
                        action = 3;
                    }
                    activateMenuItem(selected, action);
                    break;
                }
            case 2:
                {
                    // Type 2 menus handle keys in handleListKey and return early, so the back
                    // handling below does not apply to them.
                    int pressed = key;
                    handleListKey(key);
                    if (isKey(key, 131082) || isKey(key, 131084)) {
                        cursorMoved = true;
                        lastMoveTick = tickCount;
                    }
                    return;
                }
            default:
                break;
        }
        // Back at the top level exits through item 5 when no game is loaded, or closes the menu
        // through item 10 during a game. At deeper levels it uses item 12.
        if (isKey(key, 43)) {
            playTone(0, 128, 1);
            if (menuLevel == 0) {
                if (!gameLoaded) {
                    activateMenuItem(5, 1);
                    return;
                }
                activateMenuItem(10, 1);
            } else {
                activateMenuItem(12, 1);
            }
        }
    }
}
