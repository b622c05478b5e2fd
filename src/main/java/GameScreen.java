import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] tileMap;
    private static boolean isPaused = false;
    /**
     * Scratch buffer for one frame's raw bytes. ARGB frames take 4 bytes per pixel, so they fit up
     * to 236022 / 4 = 59005 pixels; palette frames fit up to 236022 pixels.
     */
    private static byte[] mapData = new byte[236022];
    private static int[] pixelData;
    private static Image[] frameImages = new Image[1012];
    /**
     * tileFlags[k] holds the transform code of the copy stored in frameImages[k + 1], or 15 on a
     * frame's last copy. The two arrays share slot numbers.
     */
    private static int[] tileFlags = new int[1012];
    private static int frameWidth;
    private static int frameHeight;
    private static int[] colorBuffer;
    private static int cursor = 0;
    private static int tickCount = 0;
    private static byte[] scriptData;
    private static Player currentPlayer;
    /**
     * Current volume in VolumeControl's 0..100 range, applied to every player created later.
     */
    private static int speed = 100;
    private static Object[] objects;
    private static boolean showSplash = false;
    private static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int canvasWidth;
    private static int currentBGM = -1;
    private static int selectedCity = -1;
    private static Graphics screenGraphics = null;
    private static int canvasHeight;
    private static int gameState;
    private static int nextGameState;
    private static int menuSelection;
    private static int menuItemCount;
    private static int scrollY;
    private static int keyStates;
    private static int keyPressedStates;
    private static boolean inputLocked;
    private static int frameCounter;
    private static boolean gameRunning;
    private static int cameraX;
    private static int cameraY;
    private static int textPosX;
    private static int textPosY;
    private static int textLineHeight;
    private static int[] clipRect = new int[4];
    private static byte[] flags;
    private static byte[] saveBuffer2;
    private static short[] indexTable;
    private static int[] offsets;
    private static boolean needsRepaint;
    private static boolean isSuspended;
    private static byte languageIndex;
    private static boolean exitRequested;
    private static int elapsedTime;
    private static DataInputStream dataStream;
    private static Hashtable resourceCache = null;
    private static String[] texts = new String[422];
    private static int[] levelScores = new int[20];
    private static boolean[] eventFlags = new boolean[110];
    private static boolean[] levelUnlocked = new boolean[20];
    private static int animTick = 0;
    private static boolean isInitialized;
    private static Graphics cachedG;
    private static boolean isLoading = false;
    private static boolean loadComplete;
    private static ByteArrayOutputStream saveOutBuffer;
    private static DataOutputStream saveOut;
    private static ByteArrayInputStream saveInBuffer;
    private static DataInputStream saveIn;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean isHidden;
    public static boolean isRunning;
    private static boolean isPainting;
    private static Game midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int sleepTime;
    private static Object lock = new Object();
    private static boolean keyFirePressed;
    private static boolean keyUpPressed;
    private static boolean keyDownPressed;
    private static boolean keyLeftPressed;
    private static boolean keyRightPressed;
    private static boolean softKeyPressed;
    private static int lastKeyCode;
    private static String statusText;
    private static int[] menuItems = new int[5];
    private static int[] menuItemStates = new int[5];
    private static int[] hudValues = new int[15];
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupType;
    private static int dialogState;
    private static int dialogSelection;
    private static int dialogLineCount;
    private static int dialogScroll;
    private static int dialogTextId;
    private static int[] lineBreaks;
    private static String[] textLines;
    private static int textScroll;
    private static int textLineCount;
    private static int textPage;
    private static int textPageCount;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textColor;
    private static int textTimer;
    private static String messageText;
    private static short[] objectData = new short[1218];
    private static short[] levelData = new short[203];
    private static short[] animData = new short[80];
    private static int levelIndex;
    private static int levelWidth;
    private static int levelHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapColumns;
    private static int mapRows;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollSpeed;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static String levelName;
    private static boolean levelLoaded;
    private static int playerX;
    private static int playerY;
    private static int playerDirection;
    private static int playerFrame;
    private static int playerState;
    private static int playerSpeed;
    private static int playerAmmo;
    private static int playerScore;
    private static int playerHealth;
    private static int playerTimer;
    private static int targetX;
    private static int targetY;
    private static int moveDeltaX;
    private static int moveDeltaY;
    private static int moveSteps;
    private static boolean isMoving;
    private static String scoreText;
    private static int highScore;
    private static boolean newHighScore;
    private static int bonusTimer;
    private static int bonusValue;
    private static int comboCount;
    private static int comboTimer;
    private static byte[] tileAttributes;
    private static byte[] tileLayers;
    private static boolean randomSeeded;
    private static Random random;
    private static int[] spawnTimers;
    private static int spawnCount;
    private static int spawnIndex;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectState;
    private static byte[] objectTypes;
    private static int objectCount;
    private static int activeObjectCount;
    private static int selectedObject;
    private static int objectAnimTick;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int effectType;
    private static byte[] collisionMask;
    private static boolean shakeActive;
    private static boolean flashActive;
    private static int shakeTimer;
    private static int flashTimer;
    private static int[] flashColors;
    private static boolean fadeActive;
    private static int[] fadeColors;
    private static long lastFrameTime;
    private static int frameDelay;
    private static int fadeLevel;
    private static int fadeStep;
    private static int[] particleData;
    private static int particleCount;
    private static int particleTimer;
    private static boolean gameOver;
    private static int gameOverTimer;
    private static short[] waveData;
    private static int waveIndex;
    private static int waveTimer;
    private static int waveCount;
    private static int enemiesLeft;
    private static int enemiesKilled;
    private static int enemySpawnTimer;
    private static int enemyTypeCount;
    private static boolean waveActive;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static short[] pathData;
    private static int[] pathX;
    private static int[] pathY;
    private static byte[] pathLengths;
    private static byte[] pathDirections;
    private static int[] enemyX;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    private static int[] enemyY;
    private static byte[] enemyFrames;
    private static int enemyCount;
    private static int enemyAnimTick;
    private static byte[] towerTypes;
    private static int towerCount;
    private static int selectedTower;
    private static int towerCursorX;
    private static int towerCursorY;
    private static int buildCost;
    private static byte[] towerLevels;
    private static int gold;
    private static int lives;
    private static int score;
    private static int kills;
    private static int levelTime;
    private static int levelTimer;
    private static int bonusScore;
    private static int totalScore;
    private static int displayScore;
    private static int displayGold;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int iconSize;
    private static int barWidth;
    private static int barHeight;
    private static int barValue;
    private static int barMax;
    private static int hintTimer;
    private static int hintIndex;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialState;
    private static boolean tutorialActive;
    private static short[] tutorialData;
    private static int infoX;
    private static int infoY;
    private static int infoTimer;
    private static boolean infoVisible;
    private static int infoTextId;
    private static String infoText;
    private static int cursorX;
    private static int cursorY;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletTargets;
    private static int[] bulletTimers;
    private static int bulletCount;
    private static int bulletSpeed;
    private static int[] explosionX;
    private static int[] explosionY;
    private static int[] explosionFrames;
    private static int[] floatTextX;
    private static int[] floatTextY;
    private static int[] floatTextTimers;
    private static short[] floatTextValues;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemTypes;
    private static int[] itemTimers;
    private static int[] itemValues;
    private static int itemCount;
    private static int menuScroll;
    private static int menuCursor;
    private static boolean menuOpen;
    private static int menuType;
    private static boolean confirmActive;
    private static boolean soundMenuActive;
    private static boolean helpActive;
    private static boolean aboutActive;
    private static int helpPage;
    private static int helpPageCount;
    private static int helpScroll;
    private static int helpLineCount;
    private static int loadStep;
    private static int loadStepCount;
    private static int loadProgress;
    private static int loadTarget;
    private static int[] loadQueue;
    private static boolean splashDone;
    private static String versionText;
    private static boolean demoMode;
    private static int[] mapLayer;
    private static byte[] mapTiles;
    private static byte[] mapFlags;
    private static int[] mapTileIndex;
    private static boolean mapDirty;
    private static int mapImageCount;
    private static boolean mapCached;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapVisibleCols;
    private static int mapVisibleRows;
    private static int mapStartCol;
    private static int mapStartRow;
    private static int[] layerScrollX;
    private static int[] layerScrollY;
    private static boolean[] layerVisible;
    private static byte[] layerTypes;
    private static byte[] layerSpeeds;
    private static short[] spriteData;
    private static int spriteCount;
    private static int spriteIndex;
    private static int spriteFrame;
    private static int spriteTimer;
    private static int spriteAnimCount;
    private static short[] animSequences;
    private static int animIndex;
    private static int animFrame;
    private static int animTimer;
    private static int animLength;
    private static int animSpeed;
    private static boolean animLooping;
    private static boolean animFinished;
    private static short[] frameDurations;
    private static byte[] frameOffsetsX;
    private static byte[] frameOffsetsY;
    private static int[] colorTable;
    private static int[] fadeTable;
    private static int transitionTimer;
    private static int transitionType;
    private static int transitionStep;
    private static int nextScreen;
    private static int currentScreen;
    private static int previousScreen;
    private static int screenTimer;
    private static int idleTimer;
    private static int blinkTimer;
    private static int keyRepeatTimer;
    private static int keyRepeatDelay;
    private static int lastKeyAction;
    private static int heldKeys;
    private static String titleText;
    private static int titleX;
    private static int titleY;
    private static int titleTimer;
    private static int titleFrame;
    private static boolean titleVisible;
    private static boolean pressKeyVisible;
    private static int creditsScroll;
    private static int[] creditsLines;
    private static String creditsText;
    private static int[] scoreTable;
    private static String playerName;
    private static boolean nameEntryActive;
    private static boolean scoreSaved;
    private static int nameCursor;
    private static int nameCharIndex;
    private static int rankIndex;
    private static int rankCount;
    private static int[] rankScores;
    private static boolean vibrationEnabled;
    private static boolean vibrating;
    private static int vibrationTimer;
    private static int vibrationLength;
    private static short[] messageQueue;
    private static int[] messageTimers;
    private static int messageCount;
    private static int messageIndex;
    private static int messageX;
    private static int messageY;
    private static boolean messageVisible;
    private static int lastError;
    private static int memoryFree;

    // Copies pixelData into colorBuffer mirrored horizontally and/or vertically
    private static void flipPixels(boolean flipX, boolean flipY) {
        // Both arrays must hold frameWidth * frameHeight entries. src always walks pixelData in
        // order; only dst jumps.
        int step = 1;
        int rowSkip = 0;
        int dst = 0;
        int src = 0;
        if (flipX) {
            step = -1;
            dst = frameWidth - 1;
            if (!flipY) {
                // A row written right to left leaves dst one before the row start. Adding two
                // widths lands on the last pixel of the next row. With width 4: 3, 2, 1, 0, then
                // -1 + 8 = 7.
                rowSkip = frameWidth << 1;
            }
        }
        if (flipY) {
            // Start at the first pixel of the last row.
            dst += frameWidth * (frameHeight - 1);
            if (!flipX) {
                // A row written left to right leaves dst at the start of the next row. Subtracting
                // two widths reaches the start of the row above.
                rowSkip = -frameWidth << 1;
            }
        }
        // With both flags, step is -1 and rowSkip stays 0, so the buffer is written in reverse
        // from the last pixel. With neither flag it is a plain copy.
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                colorBuffer[dst] = pixelData[src];
                dst += step;
                src++;
            }
            dst += rowSkip;
        }
    }

    // Copies pixelData into colorBuffer transposed (width and height swap), with optional mirroring
    private static void rotatePixels(boolean rotateLeft, boolean flipY) {
        // The output is frameHeight pixels wide and frameWidth tall. One source pixel to the right
        // is one output row down, frameHeight entries. With neither flag, source (x, y) lands at
        // output column y, row x.
        int step = frameHeight;
        // After a source row, dst has advanced width * height; this brings it back to the top of
        // the next output column. With width 3 and height 2: 0, 2, 4, then 6 - 6 + 1 = 1.
        int rowReturn = -frameWidth * frameHeight + 1;
        int dst = 0;
        int src = 0;
        // With both flags, source (x, y) goes to column h-1-y, row w-1-x, filled backwards from
        // the last entry.
        if (rotateLeft && flipY) {
            step = -frameHeight;
            rowReturn = frameHeight * frameWidth - 1;
            dst = frameWidth * frameHeight - 1;
        } else if (rotateLeft) {
            // With rotateLeft only, source (x, y) goes to column h-1-y, row x, so source rows fill
            // output columns from the right edge leftwards.
            rowReturn = -frameHeight * frameWidth - 1;
            dst = frameHeight - 1;
        } else if (flipY) {
            // With flipY only, source (x, y) goes to column y, row w-1-x, filling each column from
            // the bottom up.
            rowReturn = frameHeight * frameWidth + 1;
            step = -frameHeight;
            dst = frameHeight * (frameWidth - 1);
        }
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                colorBuffer[dst] = pixelData[src];
                dst += step;
                src++;
            }
            dst += rowReturn;
        }
    }

    /**
     * Returns the frameImages slot for a frame and transform code. indexTable[frameIndex + 0x40]
     * is the slot of the untransformed image, returned as is for transform 0.
     */
    private static int findFrame(int frameIndex, int transform) {
        int index = indexTable[frameIndex + 0x40];
        if (transform != 0) {
            // Transformed copies follow the base frame; 15 ends the list
            int trans;
            do {
                // tileFlags[index] describes slot index + 1. On a match, the increment below makes
                // index the matching copy and the loop ends. If no code matches, the scan stops at
                // the 15 marker and returns that last copy.
                if ((trans = tileFlags[index]) == 15) {
                    return index;
                }
                ++index;
            } while (trans != transform);
            return index;
        }
        return index;
    }

    /**
     * Size of the untransformed image, or 0 while its group is unloaded. For rotated copies,
     * drawFrame swaps width and height.
     */
    private static int getFrameHeight(int index) {
        index = findFrame(index, 0);
        if (frameImages[index] == null) {
            return 0;
        }
        return frameImages[index].getHeight();
    }

    private static int getFrameWidth(int index) {
        index = findFrame(index, 0);
        if (frameImages[index] == null) {
            return 0;
        }
        return frameImages[index].getWidth();
    }

    /**
     * The group's slots run from indexTable[0x22 + index] up to, but not including,
     * indexTable[0x23 + index].
     */
    private static void loadImageGroup(int index) {
        int frameIndex = indexTable[index + 0x22];

        // isPaused here marks the palettes as read. It is set only after the whole file parsed, so
        // a failed read is retried on the next call.
        if (!isPaused) {
            // The file 'p' is a table of 16-bit colors for each palette
            try {
                openResource("p", 0L);
                int tileCount;
                // Number of palettes
                if ((tileCount = dataStream.readByte()) < 0) {
                    // readByte is signed; a count byte of 0xC8 reads as -56 and becomes 200.
                    tileCount += 256;
                }

                tileMap = new short[tileCount][];
                for (int i = 0; i < tileCount; ++i) {
                    // Read size of palette
                    int size;
                    if ((size = dataStream.readByte()) < 0) {
                        size += 256;
                    }
                    short[] palette = tileMap[i] = new short[size];
                    // Entry 0 is never read and stays 0. Pixel index 0 is drawn transparent
                    // without looking it up.
                    for (int c = 1; c < size; ++c) {
                        palette[c] = dataStream.readShort();
                    }
                }

                isPaused = true;
            } catch (Exception e) {
            }
        }

        // Only the group's first slot is checked, so a group is loaded or unloaded as a whole.
        if (frameImages[frameIndex] != null) {
            return;
        }

        // The file 'g' + index holds all the frames of the group
        try {
            openResource("g" + index, 0L);
            while (frameIndex < indexTable[0x22 + index + 1]) {
                pumpTick(2, frameIndex);
                // loadFrame returns the slot after the frame's last transformed copy, so each pass
                // consumes one whole frame.
                frameIndex = loadFrame(frameIndex);
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    // Unloads the frames of a group to allow the GC collect the old images
    private static void unloadImageGroup(int index) {
        // Only the images are dropped. tileFlags keeps its codes, so findFrame still resolves
        // slots, while the size getters report 0 until the group is loaded again.
        int frameIndex = indexTable[index + 0x22];
        int countIndex = 0x22 + index + 1;
        int nextIndex = indexTable[countIndex];
        while (frameIndex < nextIndex) {
            frameImages[frameIndex] = null;
            ++frameIndex;
        }
    }

    /* Reads one frame and its transformed copies from the open resource.
     * Returns the next free frame slot. */
    private static int loadFrame(int frameIndex) {
        try {
            // Record layout: width and height as unsigned 16-bit values, a palette byte, the raw
            // pixels, a count byte, then one transform code per copy.
            int width = dataStream.readUnsignedShort();
            int height = dataStream.readUnsignedShort();
            int paletteIndex;
            // Raw pixels: 4 bytes each for palette 255 (ARGB), else one palette index each
            readFully(0, ((
                    paletteIndex = dataStream.readUnsignedByte())
                    == 255 ? width << 2 : width) * height + 5 - 5, mapData);
            // The image gets alpha only for ARGB data, or when at least one palette pixel is index
            // 0.
            boolean hasAlpha = false;
            pixelData = new int[width * height];
            frameWidth = width;
            frameHeight = height;
            colorBuffer = pixelData;
            if (paletteIndex == 255) {
                hasAlpha = true;
                for (int i = 0; i < width * height; ++i) {
                    // Bytes come in blue, green, red, alpha order. Each is shifted and masked so
                    // the byte's sign extension cannot spill into other channels. Bytes 0x10,
                    // 0x20, 0x30, 0xFF give 0xFF302010.
                    pixelData[i] = (mapData[(i << 2) + 3] << 24) & 0xFF000000
                            | (mapData[(i << 2) + 2] << 16) & 0x00FF0000 | (mapData[(i << 2) + 1] << 8) & 0x0000FF00 | (mapData[(i << 2)]) & 0x000000FF;
                }
            } else {
                // indices into the palette
                short[] palette = tileMap[paletteIndex];
                for (int i = 0; i < width * height; ++i) {
                    // convert byte to int
                    int index = mapData[i] & 0x000000FF;
                    short col = palette[index];
                    int color = 0;
                    if (index != 0) {
                        // transparent is pixel value 0
                        // 5-6-5 bit to 8-8-8 bit color
                        color = (col << 3) & 0xF8 | (col << 5) & 0xFC00 | (col << 8) & 0xF80000 | 0xFF000000;
                    } else {
                        hasAlpha = true;
                    }
                    pixelData[i] = color;
                }
            }
            frameImages[frameIndex] = Image.createRGBImage(pixelData, width, height, hasAlpha);
            int arraySize = width * height;
            // The low nibble is the number of transformed copies that follow.
            // The 0x0F flag marks the end of the group
            byte flags;
            int numFlags = (flags = dataStream.readByte()) & 0x0F;
            if (numFlags > 0) {
                for (int t = 0; t < numFlags; ++t) {
                    // Transforms read pixelData, which still holds the base frame; each copy gets
                    // a fresh buffer.
                    colorBuffer = new int[arraySize];
                    // A transform flag
                    byte trans = dataStream.readByte();
                    boolean swap = false;
                    // Codes 1, 3, 6 and 7 rotate, giving an image height wide and width tall.
                    // Codes 2, 4 and 5 keep the size. drawFrame swaps dimensions for the same four
                    // codes, so both lists must agree.
                    switch (trans) {
                        case 1:
                            rotatePixels(true, false);
                            swap = true;
                            break;
                        case 2:
                            flipPixels(true, true);
                            break;
                        case 3:
                            rotatePixels(false, true);
                            swap = true;
                            break;
                        case 4:
                            flipPixels(true, false);
                            break;
                        case 5:
                            flipPixels(false, true);
                            break;
                        case 6:
                            rotatePixels(false, false);
                            swap = true;
                            break;
                        case 7:
                            rotatePixels(true, true);
                            swap = true;
                            break;
                        default:
                            break;
                    }    // switch the flag

                    if (!swap) {
                        frameImages[frameIndex + 1] = Image.createRGBImage(colorBuffer, width, height, hasAlpha);
                    } else {
                        frameImages[frameIndex + 1] = Image.createRGBImage(colorBuffer, height, width, hasAlpha);
                    }
                    // The code goes on the slot before its copy; findFrame depends on that offset.
                    tileFlags[frameIndex] = trans;
                    ++frameIndex;
                    colorBuffer = null;
                }
                // Mark the end of the frames
                tileFlags[frameIndex] = 15;
            }
        } catch (Exception e) {
        }
        // Drops the pixel array so it can be collected. This is also reached after a read error,
        // in which case only the base slot is consumed.
        pixelData = null;
        ++frameIndex;
        return frameIndex;
    }

    /**
     * Draws a frame
     * @param trans    A transform flag as stored by loadFrame
     */
    private static void drawFrame(int frameIndex, int x, int y, int anchor, int trans) {
        // Adjust the coordinates
        int width = getFrameWidth(frameIndex);
        int height = getFrameHeight(frameIndex);
        // Anchoring uses the drawn size. A 16x8 frame drawn with code 1 and HCENTER | VCENTER is 8
        // wide and 16 tall, so x moves back 4 and y back 8.
        if (trans == 1
                || trans == 3
                || trans == 6
                || trans == 7) {
            int temp = width;
            width = height;
            height = temp;
        }
        x -= getAnchorX(anchor, width);
        y -= getAnchorY(anchor, height);

        int index = findFrame(frameIndex, trans);

        // Anchor 0 draws from the top-left corner, because the offset is already applied.
        cachedG.drawImage(frameImages[index], x, y, 0);
    }

    /**
     * Maps the sound type codes kept in saveBuffer2 to content types; any other code gives null.
     */
    private static String getMimeType(int type) {
        switch (type) {
            case 1:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
            default:
                return null;
        }
    }

    /**
     * level runs 0..64 and is scaled to 0..100: 64 gives 100, 32 gives 50, 10 gives 15. Results
     * outside the range are clamped.
     */
    private static void setVolume(int level) {
        if (!showSplash) {
            initSound();
        }
        int volume = (level * 100) >> 6;
        volume = (volume * 256) >> 8;

        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        speed = volume;
        // Updates every bank player in the 16 slots and the shared currentPlayer. A player without
        // VolumeControl fails silently.
        for (int i = 0; i < 16; i++) {
            if (objects[i] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) objects[i]).
                            getControl("VolumeControl")).setLevel(speed);
                } catch (Exception e) {
                }
            }
        }
        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl) currentPlayer.
                        getControl("VolumeControl")).setLevel(speed);
            } catch (Exception e) {
            }
        }
    }

    private static void initSound() {
        // scriptData holds one state per sound bank: 0 not requested, 1 requested, 2 loaded.
        // showSplash marks these arrays as created, and each sound entry point checks it first.
        scriptData = new byte[3];
        // One entry per sound: a prefetched Player for type 3, otherwise the raw bytes.
        objects = new Object[16];
        for (int i = 0; i < 3; ++i) {
            scriptData[i] = 0;
        }
        showSplash = true;
    }

    /**
     * Loads every bank in state 1. Bank b starts at sound indexTable[0x3D9 + b], has
     * indexTable[0x3D6 + b] sounds and is read from resource "s" at offsets[first + 4]. Sound s is
     * offsets[s + 68] bytes long, has type saveBuffer2[4 + s] and is stored in
     * objects[indexTable[s + 0x3DC]].
     */
    private static void loadSoundBank() {
        if (!showSplash) {
            initSound();
        }

        for (int soundIndex = 0; soundIndex < 3; ++soundIndex) {
            if (scriptData[soundIndex] != 1) {
                continue;
            }
            int startIndex = indexTable[soundIndex + 0x3D9];
            int numSounds = indexTable[soundIndex + 0x3D6];
            openResource("s", offsets[startIndex + 4]);

            // Lets released sounds be collected before the bank's buffers are allocated.
            System.gc();
            for (int b = startIndex; b < startIndex + numSounds; ++b) {
                pumpTick(3, b);

                byte soundType;
                if ((soundType = saveBuffer2[4 + b]) != 0) {
                    int soundDataLength = offsets[b + 68];
                    // Data array index
                    short index = indexTable[b + 0x3DC];
                    if ((soundType == 1
                            || soundType == 4
                            || soundType == 3
                            || soundType == 9
                            || soundType == 16
                            || soundType == 15) && objects[index] != null) {
                        // Don't load a playable sound that is already loaded
                        continue;
                    }
                    try {
                        byte[] data = new byte[soundDataLength];
                        readFully(0, soundDataLength, data);
                        try {
                            if (soundType == 0) {
                                // empty sound
                                objects[index] = null;
                            } else if (soundType != 3) {
                                objects[index] = data;
                            } else {
                                // Only WAV gets a player up front. Other types keep their bytes
                                // and get a new player each time they play.
                                objects[index] = Manager.createPlayer(
                                        new ByteArrayInputStream(data),
                                        getMimeType(soundType));
                                ((Player) objects[index]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) objects[index]).
                                            getControl("VolumeControl")).setLevel(speed);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                }    // if not empty
            }    // foreach sound within the bank
            // The bank is loaded
            scriptData[soundIndex] = 2;
        }
    }

    private static void requestSound(int soundType) {
        if (!showSplash) {
            initSound();
        }

        // A bank already requested or loaded is left alone.
        if (scriptData[soundType] <= 0) {
            // Add a request to load the sounds
            scriptData[soundType] = 1;

            // With flags[0] zero, the request stays pending at state 1. The next loadSoundBank
            // call loads every pending bank.
            if (flags[0] == 0) {
                return;
            }
            loadSoundBank();
        } else {
            return;
        }
    }

    private static void releaseSounds(int from) {
        if (!showSplash) {
            return;
        }
        stopSound(1);
        if (scriptData[1] == 2) {
            // 986 and 983 are 0x3D9 + 1 and 0x3D6 + 1: the first sound and the sound count of bank
            // 1, the only bank released here.
            int clipFirstSound = indexTable[986];
            int numClipSounds = indexTable[983];
            for (int b = clipFirstSound; b < clipFirstSound + numClipSounds; ++b) {
                byte soundType;
                if ((soundType = saveBuffer2[4 + b]) == 1
                        || soundType == 4
                        || soundType == 3
                        || soundType == 9
                        || soundType == 16
                        || soundType == 15) {
                    short index = indexTable[b + 0x3DC];
                    try {
                        if (objects[index] instanceof Player) {
                            ((Player) objects[index]).close();
                        }
                        // Release memory anyway
                        objects[index] = null;
                    } catch (Exception e) {
                    }
                }
            }    // for each sound in the bank
        }
        // Bank not loaded
        scriptData[1] = 0;
    }

    // Play a given sound from the sound bank
    // or starts up the preloaded one.
    private static void playSound(int i, int intensity, int loops) {
        byte soundType = saveBuffer2[4 + i];
        if (flags[0] == 0 || soundType == 0) {
            return;
        }
        // A weaker sound doesn't interrupt a stronger one that is still playing
        if (soundType != 3 && intensity < tickCount) {
            // cursor holds the moment the current sound ends, on the same clock as scrollY. While
            // scrollY is before it, a lower-intensity request is dropped; equal intensity passes.
            if (scrollY < cursor) {
                return;
            }
        }
        if (soundType != 3) {
            // loops 0 means endless, so the sound never expires. Otherwise it ends after offsets[i
            // + 36] times the loop count. Type 3 sounds neither check nor set this priority.
            cursor = (loops == 0 ? Integer.MAX_VALUE : scrollY + offsets[i + 36] * loops);
            // Set the intensity as "used" until the sound ends
            tickCount = intensity;
        }
        short index = indexTable[i + 0x3DC];
        if (soundType == 1
                || soundType == 4
                || soundType == 3
                || soundType == 9
                || soundType == 16
                || soundType == 15) {
            try {
                if (objects[index] instanceof Player) {
                    // -1 requests endless looping and 1 is the default count, so setLoopCount is
                    // only needed otherwise.
                    if (loops != 1) {
                        try {
                            ((Player) objects[index]).setLoopCount(loops == 0 ? -1 : loops);
                        } catch (Exception e) {
                            // Play the sound even if the player doesn't support looping
                        }
                    }
                    ((Player) objects[index]).setMediaTime(0);
                    ((Player) objects[index]).start();
                } else {
                    // All non-WAV sounds share this one player; starting one closes whichever was
                    // playing.
                    if (currentPlayer != null) {
                        currentPlayer.close();
                    }
                    currentPlayer = Manager.createPlayer(
                            new ByteArrayInputStream((byte[]) objects[index]),
                            getMimeType(soundType));
                    // Realized before asking for VolumeControl, since controls are only available
                    // from the REALIZED state on.
                    currentPlayer.realize();
                    try {
                        ((VolumeControl) currentPlayer.
                                getControl("VolumeControl")).setLevel(speed);
                    } catch (Exception e) {
                    }
                    currentPlayer.prefetch();
                    if (loops != 1) {
                        currentPlayer.setLoopCount(loops == 0 ? -1 : loops);
                    }
                    currentPlayer.setMediaTime(0);
                    currentPlayer.start();
                }
            } catch (Exception e) {
            }
        }    // if there is a sound in this index
    }

    private static void stopSound(int clip) {
        // If the clip is supposed to be loaded
        if (scriptData[clip] == 2) {
            int clipFirstSound = indexTable[clip + 0x3D9];
            int numClipSounds = indexTable[clip + 0x3D6];
            for (int b = clipFirstSound; b < clipFirstSound + numClipSounds; ++b) {
                short index = indexTable[b + 0x3DC];

                byte soundType = saveBuffer2[b + 4];
                if (!showSplash || (
                        soundType != 1
                        && soundType != 4
                        && soundType != 3
                        && soundType != 9
                        && soundType != 16
                        && soundType != 15)) {
                    continue;
                }
                // Integer.MIN_VALUE + 1 makes scrollY < cursor false, so the next playSound passes
                // the intensity check.
                if (soundType != 3) {
                    // Let any sound play from now on
                    cursor = Integer.MIN_VALUE + 1;
                }
                // A raw-bytes slot has no player of its own, so the shared currentPlayer is closed
                // instead.
                try {
                    if (objects[index] instanceof Player) {
                        ((Player) objects[index]).stop();
                    } else if (currentPlayer != null) {
                        currentPlayer.close();
                    }
                } catch (Exception e) {
                }
            }    // foreach sound in the bank
        }
    }

    private static void stopAllSounds() {
        if (!showSplash) {
            return;
        }
        for (int clip = 0; clip < 3; ++clip) {
            stopSound(clip);
        }
    }

    /**
     * HCENTER wins over RIGHT; LEFT or no horizontal bit gives 0. Centering rounds down: width 7
     * gives 3.
     */
    private static int getAnchorX(int anchor, int regionWidth) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return regionWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            return regionWidth;
        }
        return 0;
    }

    private static int getAnchorY(int anchor, int regionHeight) {
        // VCENTER wins over BOTTOM; TOP, BASELINE or no vertical bit gives 0. Height 7 gives 3.
        if ((anchor & Graphics.VCENTER) != 0) {
            return regionHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            return regionHeight;
        }
        return 0;
    }
}
