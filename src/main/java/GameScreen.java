import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	public final static int GUI_ITEM_COUNT=5;
	// first layout slot of the item positions / item order
	public final static int GUI_ITEM_SELECTED=16;
	public final static int MODE_TARGET = 3;
	public final static int MODE_MULTI_SELECTION = 4;
	public final static int MODE_SLIDER = 5;
	public final static int MODE_LOCK = 6;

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
    private static Font fontSystem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int canvasWidth;
    private static int lastFontId = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int canvasHeight;
    private static int clipY;
    private static int clipW;
    private static int cameraX;
    private static int frameCount;
    private static int currentTime;
    private static int gameTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean gameRunning;
    private static int rawTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int startTime;
    private static int[] timeSamples = new int[4];
    private static byte[] options;
    private static byte[] fontData;
    private static short[] indexTable;
    private static int[] offsets;
    private static boolean initialized;
    private static boolean isSuspended;
    private static byte savedSoundOption;
    private static boolean showLoadingMessage;
    private static int dotCount;
    private static DataInputStream dataStream;
    private static Hashtable cache = null;
    private static String[] texts = new String[422];
    private static int[] keyQueue = new int[20];
    private static boolean[] keysDown = new boolean[110];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean inputReceived;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream saveOutBuffer;
    private static DataOutputStream saveOut;
    private static ByteArrayInputStream saveInBuffer;
    private static DataInputStream saveIn;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean loadingPaint;
    public static boolean paused;
    private static boolean fullRedraw;
    private static S currentScreen;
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
    private static int[] buttonStates = new int[5];
    private static int[] menuItemStates = new int[5];
    private static int[] menuItems = new int[15];
    private static int menuLevel;
    private static int menuCursor;
    private static int menuItemCount;
    private static int popupHeight;
    private static int popupTimer;
    private static int menuScroll;
    private static int returnMenu;
    private static int resumeMenu;
    private static int dialogLineCount;
    private static int confirmCursor;
    private static int soundSlot;
    private static int[] hpValues;
    private static String[] textLines;
    private static int camX;
    private static int textLineCount;
    private static int textPage;
    private static int textPageCount;
    private static int actionFlags;
    private static int savedFlags;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textColor;
    private static int textTimer;
    private static String messageText;
    private static short[] animationFrames = new short[1218];
    private static short[] lineBreaks = new short[203];
    private static short[] animFrames = new short[80];
    private static int armor;
    private static int multiplier;
    private static int pageCount;
    private static int tileWidth;
    private static int coins;
    private static int mapColumns;
    private static int mapRows;
    private static int boxStyle;
    private static int charsPerLine;
    private static int boxLines;
    private static int bulletX;
    private static int scrollSpeed;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static String boxText;
    private static boolean levelLoaded;
    private static int playerX;
    private static int playerY;
    private static int playerDirection;
    private static int playerFrame;
    private static int playerState;
    private static int playerSpeed;
    private static int viewX;
    private static int viewY;
    private static int boxW;
    private static int boxH;
    private static int attackTarget;
    private static int barY;
    private static int activeCount;
    private static int animSpeed;
    private static int pageIndex;
    private static boolean drawShadow;
    private static String inputText;
    private static int highScore;
    private static boolean textInputActive;
    private static int bonusTimer;
    private static int lastInputKey;
    private static int lastInputTime;
    private static int charCycleIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean randomSeeded;
    private static Random random;
    private static int[] keyTimers;
    private static int aiState;
    private static int aiTimer;
    private static int[] stats;
    private static int[] itemFlags;
    private static int[] customParams;
    private static byte[] levelData;
    private static int hitCount;
    private static int animStep;
    private static int currentSlot;
    private static int objectAnimTick;
    private static int freeModeCommandLevel;
    private static int effectY;
    private static int effectTimer;
    private static int boostTimer;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean bossFlag;
    private static int pendingEvent;
    private static int entityIndex;
    private static int[] timers;
    private static boolean battleStarted;
    private static int[] slotSet;
    private static long offsetAT;
    private static int currentAT;
    private static int freeSlotHead;
    private static int firstSlot;
    private static int[] units;
    private static int delayTimer;
    private static int pendingMessage;
    private static boolean forceMessage;
    private static int nextMessage;
    private static short[] commandQueue;
    private static int eventIndex;
    private static int scriptPos;
    private static int eventType;
    private static int eventCode;
    private static int enemiesKilled;
    private static int bonusIndex;
    private static int eventBase;
    private static boolean exitRequested;
    private static int selectedLevel;
    private static int selectedWorld;
    private static short[] layoutTable;
    private static int[] combinedData;
    private static int[] scriptState;
    private static byte[] pathLengths;
    private static byte[] selectableTiles;
    private static int[] buildings;
    private static byte[] buildingLayouts;
    private static byte[] unitTypes;
    private static int[] animOffsets;
    private static byte[] animLengths;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static byte[] enemyQueue;
    private static int introTime;
    private static int bonusCount;
    private static int waveNumber;
    private static int killCount;
    private static int buildCost;
    private static byte[] reinforcementQueue;
    private static int gold;
    private static int buildCount;
    private static int maxSlot;
    private static int reinforcementReadyCount;
    private static int reinforcementCount;
    private static int stage;
    private static int timeLimit;
    private static int elapsedMs;
    private static int selectedUnit;
    private static int entryGate;
    private static int hudX;
    private static int frontHeavySlot;
    private static int frontLightSlot;
    private static int headquartersSlot;
    private static int nearestGuardSlot;
    private static int farthestGuardSlot;
    private static int cursorLayer;
    private static int levelOffset;
    private static int goldIncome;
    private static int greenCount;
    private static int bankCoins;
    private static int armorLevel;
    private static int bonusTotal;
    private static int burstType;
    private static boolean allowAttack;
    private static short[] itemTable;
    private static int promptItemSlot;
    private static int buildingType;
    private static int promptItemLevel;
    private static boolean promptSuppressed;
    private static int infoTextId;
    private static String promptText;
    private static int enemyWave;
    private static int buildTimer;
    private static int[] markers;
    private static int[] point;
    private static int[] markerRect;
    private static int[] otherRect;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int[] viewBounds;
    private static int[] cameraRect;
    private static int[] cameraFixed;
    private static int[] cameraPos;
    private static int[] enemyType;
    private static int[] bossSpeed;
    private static short[] actionCodes;
    private static int[] shotX;
    private static int[] typeResourceIndex;
    private static int[] fontGlyphs;
    private static int[] events;
    private static int[] barSize;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int difficulty;
    private static boolean coverVisible;
    private static int gameMode;
    private static boolean hasBonus;
    private static boolean soundMenuActive;
    private static boolean gameEnded;
    private static boolean confirmPressed;
    private static int currentPage;
    private static int selection;
    private static int confirmMode;
    private static int barrelX;
    private static int barrelAngle;
    private static int chestCount;
    private static int baseOffset;
    private static int loadTarget;
    private static int[] chestContents;
    private static boolean splashDone;
    private static String doorName;
    private static boolean compact;
    private static int[] layout;
    private static byte[] levelLayout;
    private static byte[] levelHeader;
    private static int[] bounds;
    private static boolean canSkip;
    private static int tutorialMode;
    private static boolean hasLoadedGameData;
    private static int playMode;
    private static int slotIndex;
    private static int badgeCount;
    private static int levelNumber;
    private static int dialogueSpeaker;
    private static int dialogueEmotion;
    private static int[] waveTable;
    private static int[] resultValues;
    private static boolean[] stateGroups;
    private static byte[] particleType;
    private static byte[] blockedCells;
    private static short[] pathNodes;
    private static int freeNode;
    private static int openList;
    private static int spriteFrame;
    private static int spriteTimer;
    private static int startDelay;
    private static short[] waypoints;
    private static int screenCode;
    private static int messageIndex;
    private static int introStep;
    private static int resultStep;
    private static int bonusStep;
    private static boolean needsMessage;
    private static boolean bonusShown;
    private static short[] decorData;
    private static byte[] decorTypes;
    private static byte[] decorFlags;
    private static int[] itemCounts;
    private static int[] cellData;
    private static int itemTimer;
    private static int itemState;
    private static int itemValue;
    private static int gridCols;
    private static int gridRows;
    private static int cursorIndex;
    private static int screenTimer;
    private static int selectedIndex;
    private static int anchorTarget;
    private static int slidePos;
    private static int cellIndex;
    private static int achievementMask;
    private static int chosenIndex;
    private static String computeChoice;
    private static int titleX;
    private static int arrowY;
    private static int arrowX;
    private static int columnWidth;
    private static boolean cutsceneActive;
    private static boolean pressKeyVisible;
    private static int creditsScroll;
    private static int[] cutsceneState;
    private static String lastMessage;
    private static int[] cutsceneBase;
    private static String statusText;
    private static boolean returnToMenu;
    private static boolean resumeAvailable;
    private static int animFrame;
    private static int pendingLives;
    private static int layoutMode;
    private static int commandSet;
    private static int[] softKeyTable;
    private static boolean busy;
    private static boolean needsRepaint;
    private static int cameraShakeTime;
    private static int cameraShakeAmount;
    private static short[] sinTable;
    private static int[] splashScript;
    private static int messageCount;
    private static int splashTime;
    private static int messageX;
    private static int messageY;
    private static boolean messageVisible;
    private static int lastLoadingRepaint;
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
        graphics.drawImage(frameImages[index], x, y, 0);
    }

    /**
     * Maps the sound type codes kept in fontData to content types; any other code gives null.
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
     * offsets[s + 68] bytes long, has type fontData[4 + s] and is stored in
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
                if ((soundType = fontData[4 + b]) != 0) {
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
            if (options[0] == 0) {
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
                if ((soundType = fontData[4 + b]) == 1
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
        byte soundType = fontData[4 + i];
        if (options[0] == 0 || soundType == 0) {
            return;
        }
        // A weaker sound doesn't interrupt a stronger one that is still playing
        if (soundType != 3 && intensity < tickCount) {
            // cursor holds the moment the current sound ends, on the same clock as currentTime. While
            // currentTime is before it, a lower-intensity request is dropped; equal intensity passes.
            if (currentTime < cursor) {
                return;
            }
        }
        if (soundType != 3) {
            // loops 0 means endless, so the sound never expires. Otherwise it ends after offsets[i
            // + 36] times the loop count. Type 3 sounds neither check nor set this priority.
            cursor = (loops == 0 ? Integer.MAX_VALUE : currentTime + offsets[i + 36] * loops);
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

                byte soundType = fontData[b + 4];
                if (!showSplash || (
                        soundType != 1
                        && soundType != 4
                        && soundType != 3
                        && soundType != 9
                        && soundType != 16
                        && soundType != 15)) {
                    continue;
                }
                // Integer.MIN_VALUE + 1 makes currentTime < cursor false, so the next playSound passes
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


	/**
	 * Draws a string (either via the system Graphics font or the
	 * compiled Xfont).
	 *
	 * @param fontid font+flags (bit 10 = outline, low 7 bits of 3 or
	 *               more select the Xfont renderer)
	 * @param s string
	 * @param x screen X
	 * @param y screen Y
	 * @param anchor Graphics anchor constant
	 */
	private static void drawText( final int fontid, final String s,
	                                     int x, int y,
	                              final int anchor )
	{
		// adjust for Xfont (which is rendered at top-left)
		if( ( fontid & 0x7F ) >= 3 )
		{
			x -= getAnchorX( anchor, measureText( fontid, s ) );
			y -= getAnchorY( anchor, getFontHeight( fontid ) );
		}

		final Graphics g2 = graphics;
		final int fontIndex = fontid & 0x7F;
		// setFont is skipped while the same Graphics, frame and font are in use. paint resets
		// lastFontId so each paint sets the font again.
		if( lastFontGraphics != g2 || lastFontFrame != frameCount || lastFontId != fontIndex )
		{
			lastFontGraphics = g2;
			lastFontFrame    = frameCount;
			lastFontId       = fontIndex;
			final Font newFont = getFont( fontIndex );
			
			g2.setFont( newFont );
		}

		final int prevColor = graphics.getColor();
		// The outline is always black. The caller's colour is restored before the main text is
		// drawn.
		graphics.setColor( 0x000000 ); // outline color

		// check for outline (drawn offset in 4 dirs)
		if( ( fontid & 0x400 ) != 0 )
		{
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x - 1, y );
			else
				graphics.drawString( s, x - 1, y, anchor );
			
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x, y - 1 );
			else
				graphics.drawString( s, x, y - 1, anchor );
			
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x + 1, y );
			else
				graphics.drawString( s, x + 1, y, anchor );
			
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x, y + 1 );
			else
				graphics.drawString( s, x, y + 1, anchor );
		}
		
		graphics.setColor( prevColor ); // revert and draw string
		
		if( ( fontid & 0x7F ) >= 3 )
		{
			drawGlyphs( fontid & 0x7F, s, x, y );
		}
		else
		{
			graphics.drawString( s, x, y, anchor );
		}
	}
	
	/**
	 * Measure string width using the selected font.
	 *
	 * @param fontid font+flags (only low 7 bits matter)
	 * @param s string
	 * @return width
	 */
	private static int measureText( final int fontid, final String s )
	{
		int width = 0;

		// check for Xfont
		if( ( fontid & 0x7F ) >= 3 )
		{
			final String str   = s;
			final int       id = fontid & 0x7F;
			
			for( int i = 0; i < str.length(); ++i )
			{
				final int glyph = findCharIndex( id, str.charAt( i ) );
				// fontData[id - 3] is the start of that font's width table. Widths are signed
				// bytes, so each glyph is at most 127 pixels.
				width  += fontData[ 1 + ( fontData[ id - 3 ] + glyph ) ];
			}
		}
		else
		{
			final Font font = getFont( fontid );
			width = font.stringWidth( s );
		}

		return width;
	}

	/**
	 * Retrieves the built-in font selected by id.
	 *
	 * @param fontid font+flags (only low 7 bits matter)
	 * @return font object or null
	 */
	private static Font getFont( int fontid )
	{
		final int fontid0 = fontid & 0x7F;
		
		switch( fontid0 )
		{
			case 0 : return  fontSmall;
			case 1 : return fontMedium;
			case 2 : return  fontLarge;
			case 16 : return fontSystem;
		}

		return null;
	}

	/**
	 * Returns the pixel height of a font/Xfont.
	 *
	 * @param fontid font+flags (only low 7 bits matter)
	 * @return height or -1
	 */
	private static int getFontHeight( final int fontid )
	{
		final int fontID0 = fontid & 0x7F;
		
		if( fontID0 >= 3 )
			return fontData[ 4 + ( fontID0 - 3 ) ];

		switch( fontID0 )
		{
			case 0 : return  fontSmall.getHeight();
			case 1 : return fontMedium.getHeight();
			case 2 : return  fontLarge.getHeight();
			case 16 : return fontSystem.getHeight();
		}

		return -1;
	}

	/**
	 * Sets a clip rectangle.
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	private static void setClipRect( final int x,    final int y,
			                         final int width, final int height )
	{
		// The clip is stored so later code can read it without asking Graphics.
		canvasHeight = x;
		clipY = y;
		clipW = width;
		cameraX = height;

		graphics.setClip( canvasHeight, clipY,
				          clipW, cameraX );
	}

	/**
	 * Draws a horizontal line from x1,y to x2,y (1 pixel high).
	 * @param x1
	 * @param y
	 * @param x2
	 */
	private static void drawHLine( int x1, final int y, int x2 )
	{
		// order them first so that the rectangle is not drawn
		// 'upside-down'
		if( x2 < x1 )
		{
			final int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}

		// Width is x2 - x1, so the pixel at x2 is excluded and equal ends draw nothing.
		graphics.fillRect( x1, y, x2 - x1, 1 );
	}

	/**
	 * Renders a filled triangle with fixed-point slope interpolation.
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 */
	private static void fillTriangle( int x1, int y1, int x2, int y2,
			                          int x3, int y3 )
	{
		int d0, d1, d2, a, b;
		int ux0;
		int s0, s1, s2;
		int t;

		// order by Y
		if( y2 < y1 )
		{
			t = y2; y2 = y1; y1 = t;
			t = x2; x2 = x1; x1 = t;
		}

		if( y3 < y2 )
		{
			t = y3; y3 = y2; y2 = t;
			t = x3; x3 = x2; x2 = t;
		}

		if( y2 < y1 )
		{
			t = y2; y2 = y1; y1 = t;
			t = x2; x2 = x1; x1 = t;
		}

		// Skip triangles that lie wholly above the screen or below row 320. Partly visible ones
		// are still drawn row by row.
		if( ( y3 < 0 ) || ( y1 > 320 ) )
		{
			return;
		}

		d0 = y2 - y1;
		d1 = y3 - y1;
		d2 = y3 - y2;

		a = b = 0;
		s0 = s1 = s2 = 0;

		if( d0 != 0 )
		{
			// Slopes are 8.8 fixed point, in pixels per row times 256. For example, x2 - x1 = 10
			// over d0 = 4 rows gives 2560 / 4 = 640, which is 2.5 pixels per row.
			s0 = ( ( x2 - x1 ) << 8 ) / d0;
		}

		if( d1 != 0 )
		{
			s1 = ( ( x3 - x1 ) << 8 ) / d1;
		}

		if( d2 != 0 )
		{
			s2 = ( ( x3 - x2 ) << 8 ) / d2;
		}

		for( int y = y1 ; y < y2 ; ++y )
		{
			drawHLine( x1 + ( a >> 8 ), y, x1 + (b >> 8 ) );
			a += s0;
			b += s1;
		}

		ux0 = 0;

		// The long edge keeps its accumulated b from the upper half, so both halves meet without a
		// seam. Row y3 itself is never drawn.
		for( int y = y2 ; y < y3 ; ++y )
		{
			drawHLine( x2 + ( ux0 >> 8 ), y, x1 + ( b >> 8 ) );
			ux0 += s2;
			b += s1;
		}
	}

	/** Resets the timing variables. */
	private static void resetTiming()
	{
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		gameTime = 0;
		gameRunning = false;

		// Restarting from the current clock keeps the first smoothed step from covering the time
		// spent before the reset.
		currentTime = (int) System.currentTimeMillis()
		                      - startTime;

		// clear time buffer
		for( int u = 0 ; u < 4 ; ++u )
			timeSamples[ u ] = 0;

		blinkOn = true;
		lastBlinkTime = 0;
	}

	/**
	 * Updates the smoothed frame timing and toggles the blink flag
	 * every 300 ms.
	 */
	private static void updateTiming()
	{
		++frameCount;

		previousTime = currentTime;
		rawTime = (int) System.currentTimeMillis() - startTime;

		final int d1 = rawTime - previousTime;

		for( int i = 0 ; i < 3 ; ++i )
		{
			timeSamples[ i ] = timeSamples[ i + 1 ];
		}

		timeSamples[ 3 ] = rawTime;

		if( sampleCount < 4 )
			++sampleCount;

		if( sampleCount > 1 )
		{
			// Average step over the valid samples, which number up to 3 intervals. With samples 0,
			// 40, 80, 120 and sampleCount 4, this gives (120 - 0) / 3 = 40.
			averageInterval = ( rawTime - timeSamples[ 4 - sampleCount ] ) / ( sampleCount - 1 );
		}
		else
		{
			averageInterval = 0;
		}

		// advance by the average interval, then pull a quarter of the
		// way towards the measured time
		frameDelta = currentTime;
		currentTime += averageInterval;
		currentTime += ( rawTime - currentTime ) >> 2;
		frameDelta = currentTime - frameDelta;

		// A jump of more than a second (clock change or long stall) is replaced by a fixed 10 ms
		// step so game time does not leap.
		if( d1 < -1000 || d1 > 1000 )
			frameDelta = 10;

		if( frameDelta < 0 )
			frameDelta = 0;

		// gameTime only advances while the game runs. frameDelta still updates otherwise.
		if( inGame )
			gameTime += frameDelta;

		if( currentTime - lastBlinkTime > 300 )
		{
			blinkOn = !blinkOn;
			lastBlinkTime = currentTime;
		}
	}

	/** Stores the options in the record cache. */
	private static void saveOptions()
	{
		putCachedBytes( "ropt", options );
	}

	/**
	 * Called while loading; repaints the loading screen at most every
	 * 200 ms.
	 * @param x
	 * @param stackDepth
	 */
	private static void pumpTick( final int x, final int stackDepth )
	{
		if( !initialized )
			return;

		updateTiming();

		// currentTime can fall below the last repaint after a timing reset. Moving the mark 1000
		// ms back forces the next check to repaint.
		if( lastLoadingRepaint > currentTime )
			lastLoadingRepaint = currentTime - 1000;

		if( currentTime - lastLoadingRepaint > 200 )
		{
			pauseRendering();
			lastLoadingRepaint = currentTime;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void hideNotify()
	{
		if( inSplash && !confirmOpen )
		{
			// keyPressed adds 50 to every code, so subtracting 50 here makes the queued value
			// exactly indexTable[14].
			instance.keyPressed( indexTable[ 14 ] - 50 );
		}

		stopAllSounds();

		if( inGame )
		{
			leaveGame();
		}

		paused = true;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void showNotify()
	{
		resetKeys();

		fullRedraw = true;

		if( inSplash && !confirmOpen )
		{
			instance.keyPressed( indexTable[ 14 ] - 50 );
		}

		paused = false;
	}

	/**
	 * Reads the record-name index stored in RMS.
	 * @param rst RecordStore
	 * @return Map name to record id
	 */
	private static Hashtable readRecordIndex( final RecordStore rst )
	{
		final Hashtable index = new Hashtable();

		try
		{
			final byte[] arr = rst.getRecord( 1 );

			if( arr != null )
			{
				final DataInputStream dis =
					new DataInputStream
					(
						new ByteArrayInputStream( arr )
					);
				
				int rid;

				// Record 1 holds (int id, UTF name) pairs ended by Integer.MAX_VALUE. Entries read
				// before any exception are kept and returned.
				while( ( rid = dis.readInt() ) != Integer.MAX_VALUE )
				{
					index.put( dis.readUTF(), new Integer( rid ) );
				}
			}
		}
		catch( final InvalidRecordIDException e )
		{
			try//first record isn't set yet - set it
			{
				final ByteArrayOutputStream bos =
					new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream( bos );
				// Only the terminator is parsed back, so the string written after it is never
				// read.
				dos.writeInt( Integer.MAX_VALUE );
				dos.writeUTF( "foo" );
				final byte[] arr = bos.toByteArray();
				rst.addRecord( arr, 0, arr.length );
			}
			catch( final Exception ex )
			{}
		}
		catch( final Exception e )
		{}

		return index;
	}

	/**
	 * Writes a record-name index back into record 1.
	 * @param rstore RecordStore
	 * @param index Map
	 */
	private static void writeRecordIndex( final RecordStore rstore,
			                              final Hashtable index )
	{
		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( bos );

			for( final Enumeration en = index.keys() ;
			     en.hasMoreElements() ; )
			{
				final String key = (String) en.nextElement();

				dos.writeInt( ( (Integer) index.get( key ) ).intValue() );
				dos.writeUTF( key );
			}

			final byte[] arr = bos.toByteArray();

			// either add the first record or overwrite record 1 (index)
			if( rstore.getNumRecords() == 0 )
				rstore.addRecord( arr, 0, arr.length );
			else
				rstore.setRecord( 1, arr, 0, arr.length );

		}
		catch( final Exception e )
		{}
	}

	/**
	 * Loads RecordStore data (name->id mapping stored separately).
	 * @param key
	 * @return Bytes
	 */
	private static byte[] readRecord( final String key )
	{
		byte[] byteArray = null;

		try
		{
			final RecordStore rstore
			    = RecordStore.openRecordStore( "mrg_rms", true );
			final Hashtable index = readRecordIndex( rstore );

			final Integer iRid = (Integer) index.get( key );

			if( iRid != null )
			{
				byteArray = rstore.getRecord( iRid.intValue() );
			}

			if( rstore != null )
				rstore.closeRecordStore();

		}
		catch( final Exception e )
		{}

		return byteArray;
	}

	/** Writes an RMS record, keeping the name->record id index in sync. */
	private static boolean writeRecord( final String key, final byte[] data )
	{
		try
		{
			final RecordStore rstore
			    = RecordStore.openRecordStore( "mrg_rms", true );
			final Hashtable index = readRecordIndex( rstore );

			final Integer iRid = (Integer) index.get( key );

			if( iRid == null )
			{
				// A new key takes the id returned by addRecord. An existing key is overwritten in
				// place.
				index.put( key,
						new Integer( rstore.addRecord( data, 0, data.length ) ) );
			}
			else
			{
				rstore.setRecord( iRid.intValue(), data, 0, data.length );
			}

			writeRecordIndex( rstore, index );

			if( rstore != null )
				rstore.closeRecordStore();

			return true;
		}
		catch( final Exception re )
		{
			re.getMessage();
		}

		return false;
	}

	// ----------------------------------------------------------- //

	/**Closes the resource file**/
	private static void closeResource()
	{
		if( dataStream != null )
		{
			try
			{
				dataStream.close();
			}
			catch( final Exception e )
			{}

			dataStream = null;
		}
	}

	/**
	 * Opens a resource file and skips i bytes.
	 * @param filename
	 * @param i
	 */
	private static void openResource( final String filename, final long i )
	{
		try
		{
			// Opening a resource is also a chance to refresh the loading screen.
			pumpTick( 4, (int) i );

			closeResource();

			final DataInputStream ds = new DataInputStream(
			    instance.getClass()
			        .getResourceAsStream( "/" + filename ) );

			// skip bytes
			long skipped = i;

			// skip may return fewer bytes than asked, so repeat until the offset is reached.
			while( skipped > 0 )
				skipped -= ds.skip( skipped );

			dataStream = ds;
		}
		catch( final Exception e )
		{}
	}

	/**
	 * Reads i bytes from the open resource into b, starting at start.
	 * @param start
	 * @param i
	 * @param b
	 */
	private static void readFully( int start, int i, final byte[] b )
		throws IOException
	{
		int r;

		// read may return fewer bytes than requested, so keep reading until i bytes are in.
		while( i > 0 )
		{
			r   = dataStream.read( b, start, i );
			i   -= r;
			start += r;
		}
	}

	/**
	 * Reads i bytes from resource file b&lt;_file&gt; at offset p.
	 *
	 * @param _file
	 * @param p
	 * @param i
	 * @param orig unused
	 * @return byte[]
	 */
	private static byte[] readBytes( final int _file, final int p, final int i, final byte[] orig )
	{
		byte[] b = new byte[ i ];

		try
		{
			openResource( "b" + _file, p );

			readFully( 0, i, b );

			closeResource();
		}
		catch( final IOException ex )
		{}

		return b;
	}

	private static int[] readIntArray( final int _file, final int p, final int i, final int[] orig )
	{
		int[] tmp = orig;

		// The caller's array is reused when it is large enough. i is a byte count, and it should
		// be a multiple of 4.
		if( tmp == null || tmp.length < ( i >> 2 ) )
			tmp = new int[ i >> 2 ];
		
		final int t = 0;
		final byte[] b = readBytes( _file, p, i, null );
		
		for( int j = t ; j < i ; j += 4 )
		{
			// Big-endian: bytes 00 00 01 02 become 258.
			tmp[ j >> 2 ] = ( ( b[ j ] & 255 ) << 24 ) +
			       ( ( b[ j + 1 ] & 255 ) << 16 ) +
			       ( ( b[ j + 2 ] & 255 ) << 8 ) +
			       ( b[  j + 3 ] & 255 );
		}

		return tmp;
	}

	/**
	 * Reads a big-endian short array from resource file b0.
	 * @param _file unused
	 * @param p offset
	 * @param i length in bytes
	 * @param orig unused
	 * @return the shorts read
	 */
	private static short[] readShortArray( final int _file, final int p, final int i, final short[] orig )
	{
		short[] dst = new short[ i >> 1 ];

		final int offset = 0;
		// This always reads resource b0, whatever _file is.
		final byte[] b = readBytes( 0, p, i, null );
		
		for( int index = offset ; index < i ; index += 2 )
		{
			// The cast keeps the sign, so bytes FF FF give -1.
			dst[ index >> 1 ]
			    = (short) ( ( ( b[ index ] & 255 ) << 8 )
			              + ( b[ index + 1 ] & 255 ) );
		}

		return dst;
	}
	
	/**
	 * @param key key
	 * @return bytes or null
	 */
	private static byte[] getCachedBytes( final String key )
	{
		if( cache == null )
		{
			try
			{
				final byte[] arr = readRecord( "mrg_rms" );
				// The table is created before parsing, so a failed parse leaves whatever entries
				// were read so far.
				cache = new Hashtable();
				final DataInputStream dis =
				    new DataInputStream
				    ( new ByteArrayInputStream( arr ) );

				int size;

				// The cached record is a sequence of (int size, bytes, UTF key) ended by
				// Integer.MAX_VALUE.
				while( ( size = dis.readInt() ) != Integer.MAX_VALUE )
				{
					final byte[] crb = new byte[ size ];
					dis.read( crb, 0, crb.length );

					final String key2 = dis.readUTF();
					cache.put( key2, crb );

				}
			}
			catch( final Exception e )
			{}
		}

		return (byte[]) cache.get( key );
	}

	/**
	 * @param key
	 * @param value
	 * @return boolean
	 */
	private static boolean putCachedBytes( final String key,
			                               final byte[] value )
	{
		// This only updates the in-memory table, and getCachedBytes must have created it first.
		// Nothing is written to RMS here.
		cache.put( key, value );
		return true;
	}

	/**
	 * Clears the loaded texts of a string group.
	 * @param lineID
	 */
	private static void clearStrings( final int lineID )
	{
		// Group lineID owns the string slots from indexTable[29 + lineID] up to, but not
		// including, indexTable[30 + lineID].
		for( int t = indexTable[ lineID + 29 ]
		    ; t < indexTable[ 29 + ( lineID + 1 ) ] ; ++t )
		{
			texts[ t ] = null;
		}
	}

	/**
	 * Loads a string group from resource "l" via readUTF.
	 * @param lineID
	 */
	private static void loadStrings( final int lineID )
	{
		// A group counts as loaded when its first slot is non-null.
		if( texts[ indexTable[ lineID + 29 ] ] != null )
			return;

		try
		{
			// open string resource
			openResource( "l", offsets[ lineID ] );

			for( int u = indexTable[ lineID + 29 ]
			    ; u < indexTable[ 29 + ( lineID + 1 ) ] ; ++u )
			{
				texts[ u ] = dataStream.readUTF();
			}

			closeResource();
		}
		catch( final Exception e )
		{}
	}

	/**
	 * @param text text
	 * @param by replacement
	 * @param index %n index
	 * @return result
	 */
	private static String replacePlaceholder( final String text, final String by,
			                                  final int index )
	{
		final String search  = "%" + index;
		// get position
		final int    pos = text.indexOf( search );

		if( pos == -1 ) // not found
			return text;

		final String repl = text.substring( 0, pos ) + by
		                    + text.substring( pos + search.length(),
				                              text.length() );

		return repl;
	}

	/**
	 * @param text text
	 * @param args replacements (%1,%2,...)
	 * @return result
	 */
	private static String formatString( String text,
			                            final String[] args )
	{
		// Arguments are applied in order, so a replacement containing a later "%n" is itself
		// replaced.
		for( int a = 0 ; a < args.length ; ++a )
			text = replacePlaceholder( text, args[ a ],
					                   a + 1 );

		return text;
	}

	// ----------------------------------------------------------- //

	/**Input handling**/

	/** Clears the key queue and the held key state. */
	private static void resetKeys()
	{
		keyQueueSize = 0;

		for( int u = 0 ; u < 110 ; ++u )
			keysDown[ u ] = false;
	}

	/** Queues a key press. */
	public final void keyPressed( int keyCode )
	{
		lastActiveTime = (int) System.currentTimeMillis();

		synchronized( lock )
		{
			lock.notifyAll();
		}

		// Codes from -50 to 59 are stored shifted into 0..109. Anything else is dropped, but it
		// has already woken waiters on lock.
		if( keyCode + 50 >= 110 || keyCode < -50 )
			return;

		inputReceived = true;

		// When the queue is nearly full, all pending events and held keys are discarded rather
		// than overwritten.
		if( keyQueueSize >= 20 - 1 )
			resetKeys();

		keyCode += 50;
		// push onto queue
		keyQueue[ keyQueueSize ]        = keyCode;
		keyQueuePressed[ keyQueueSize ] = true;
		++keyQueueSize;
	}

	/** Queues a key release. */
	public final void keyReleased( int keyCode )
	{
		if( keyCode + 50 >= 110 || keyCode < -50 )
			return;

		inputReceived = true;

		if( keyQueueSize >= 20 - 1 )
			resetKeys();

		keyCode += 50;
		// push onto queue and mark as released
		keyQueue[ keyQueueSize ]        = keyCode;
		keyQueuePressed[ keyQueueSize ] = false;
		++keyQueueSize;
	}

	/**
	 * Processes queued key presses/releases once per tick.
	 */
	private static void processKeys()
	{
		for( int i = 0 ; i < keyQueueSize ; ++i )
		{
			final int keyCode = keyQueue[ i ];

			if( keyQueuePressed[ i ] )
			{
				keysDown[ keyCode ] = true;

				// text entry mode
				if( textInputActive )
				{
					if( matchesKey( keyCode, 46 ) )
					{
						lastInputKey = -1;
					}
					else
					{
						// Stored codes 98..107 are raw codes 48..57. For example, raw 53 is stored
						// as 103 and gives digit 5.
						final int digit = keyCode - 98;
						final int key = ( digit >= 0 && digit <= 9 ) ? digit : -1;

						if( key != -1 )
						{
							// T9 keys: same key within a second cycles
							// through its characters
							if( lastInputKey == key &&
							        ( currentTime - lastInputTime ) < 1000 )
							{
								if( ++charCycleIndex == keyCharOffsets[ key + 1 ]
								            - keyCharOffsets[ key ] )
									charCycleIndex = 0;

								if( inputText.length() > 0 )
									inputText = inputText.substring( 0,
										               inputText.length() - 1 );

								inputText += (char) keyChars
								   [ keyCharOffsets[ key ] + charCycleIndex ];
							}
							else
							{
								charCycleIndex = 0;

								// At the length limit, a new key overwrites the last character
								// instead of growing the text.
								if( inputText.length()
										== bonusTimer )
									inputText = inputText.substring( 0,
										               inputText.length() - 1 );

								inputText += (char) keyChars
								   [ keyCharOffsets[ key ] + charCycleIndex ];
							}

							lastInputTime = currentTime;
							lastInputKey  = key;
						}
						else if( matchesKey( keyCode, 196622 ) )
						{
							randomSeeded = true;
						}	// remove character
						else if( matchesKey( keyCode, 131099 ) )
						{
							if( inputText.length() > 0 )
							{
								inputText = inputText.substring( 0,
									               inputText.length() - 1 );
								charCycleIndex = 0;
								blinkOn = true;
							}

							lastInputTime = currentTime;
							lastInputKey  = -1;
						}
					}
				}
				else
				{
					if( actionFlags != 0 )
					{
						boolean handled;

						if( ( actionFlags & 1 ) == 1 )
						{
							if( matchesKey( keyCode, 131082 ) )
							{
								handleScrollKey( 4 );
								handled = true;
							}
							else if( matchesKey( keyCode, 131084 ) )
							{
								handleScrollKey( 2 );
								handled = true;
							}
							else
							{
								handled = false;
							}
						}
						else
						{
							handled = false;
						}

						// A handled scroll key still sets keysDown but skips normal dispatch.
						if( handled )
							continue; // skip further
					}

					if( !inGame )
					{
						handleMenuKey( keyCode );
					}
					else
					{
						onKeyPressed( keyCode );
					}
				}
			}
			else if( keysDown[ keyCode ] )
			{
				keysDown[ keyCode ] = false;

				if( !textInputActive )
				{
					if( !inGame )
					{
						if( popupHeight == 2 && !matchesKey( keyCode, 43 ) )
							clearDpad();
					}
					else
					{
						clearDpad();
					}
				}
			}
		}

		keyQueueSize = 0;
	}

	/**
	 * Checks whether a key or composite token is currently held.
	 * @param token
	 * @return true on hit
	 */
	private static boolean isKeyHeld( final int token )
	{
		// Tokens of 0x10000 or more hold a synonym count in the high 16 bits and a start index
		// into indexTable in the low 16 bits. For example, 0x30005 checks indexTable[5], [6] and
		// [7].
		if( token >= 0x00010000 )
		{
			for( int u = 0 ; u < token >> 16 ; ++u )
			{
				final short key = indexTable[ ( token & 0xFFFF ) + u ];

				// Synonym entries of 110 or more are ignored because keysDown has no slot for
				// them.
				if( key < 110 && keysDown[ key ] )
					return true;
			}

			return false;
		}

		if( token < 110 )
			return keysDown[ token ];

		return false;
	}

	/**
	 * Checks if symbol matches an encoded index (high 16 bits hold
	 * count of synonyms).
	 * @param key key
	 * @param code token
	 * @return match
	 */
	private static boolean matchesKey( final int key, final int code )
	{
		if( code < 0x00010000 )
		{
			return key == code;
		}
		else
		{
			for( int u = 0 ; u < code >> 16 ; ++u )
			{
				if( indexTable[ ( code & 0xFFFF ) + u ] == key )
					return true;
			}

		}

		return false;
	}

	/**
	 * Requests a GameCanvas repaint and waits until it is serviced.
	 */
	private void requestRepaint()
	{
		paintDone        = false;
		repaintRequested = true;
		repaint();
		// let finish
		serviceRepaints();
	}
		
	/**
	 * {@inheritDoc}
	 */
	public final void paint( final Graphics g )
	{
		lastFontId = -1;

		// Only repaints requested through requestRepaint draw anything, so repaints raised by the
		// system are ignored.
		if( !repaintRequested )
			return;

		repaintRequested = false;
		graphics = g;

		if( loadingPaint )
		{
			if( showLoadingMessage )
			{
				String info = texts[ 18 ];

				// Shows one to three dots, cycling on each loading paint.
				for( int u = 0 ; u < 1 + dotCount % 3 ; ++u )
					info += '.';

				++dotCount;
				// Measuring with three dots keeps the box from changing size as the dots cycle.
				// For example, infoW 80 plus a quarter gives oW 100.
				final int    infoW  = measureText( 0, texts[ 18 ] + "..." );
				final int oW    = infoW + ( infoW >> 2 ); // 25% margin
				final int oH    = fontSmall.getHeight();
				final int oX1   = ( 240 >> 1 ) - ( oW >> 1 );
				final int oY1   = ( 320 >> 1 ) - ( oH >> 1 ) - oH;

				g.setColor( 0x000000 );
				// The black box one pixel left and two down acts as a drop shadow.
				g.fillRect( oX1 - 1, oY1 + 2, oW, oH << 1 );
				g.setColor( 0x777777 );
				g.fillRect( oX1, oY1, oW, oH << 1 );
				g.setColor( 0xFFFFFF );
				g.drawRect( oX1, oY1, oW, oH << 1 );

				drawText( 0, info
				          , ( 240 >> 1 ) - ( measureText( 0, texts[ 18 ] + "..." ) >> 1 )
				          , ( 320 >> 1 ),  0x0024 );
				showLoadingMessage = false;
			}
			else
				drawLoading();
		}
		else if( textInputActive )
		{
			paintScreen( peekState( 0 ) );
			drawTitles( highScore, 33 );
		}
		else if( !inGame )
			render();
		else
			drawSoftKeys();

		paintDone = true;
	}

	/** Renders one loading frame and waits until it has been painted. */
	private static void pauseRendering()
	{
		// Nothing is drawn until a previous paint has completed, which also blocks re-entry from
		// the paint path.
		if( !paintDone )
			return;

		fullRedraw = false;
		loadingPaint = true;

		// repaint screen
		instance.requestRepaint();

		// Busy-wait with yield until paint has run for this request.
		do
		{
			try
			{
				Thread.yield();
			}
			catch( final Exception e )
			{}
		}
		while( !paintDone );

		loadingPaint = false;
	}

    public final void run() {
        initialized = false;
        soundSlot = -1;
        paintDone = true;
        actionFlags = 0;
        scrollTo(0, 0);
        camX = 0;
        textPageCount = 0;
        textLineCount = 0;
        messageText = null;
        try {
            // The header bytes, the short table and the int table are read one after another from
            // the same stream, so this order and these counts (37 bytes, 1241 shorts, 190 ints)
            // must match the resource layout exactly.
            openResource("i", 0L);
            fontData = new byte[37];
            readFully(0, 37, fontData);
            indexTable = new short[1241];
            for (int idx = 0; idx < 1241; idx++) {
                indexTable[idx] = dataStream.readShort();
            }
            offsets = new int[190];
            for (int idx = 0; idx < 190; idx++) {
                offsets[idx] = dataStream.readInt();
            }
            initSound();
        } catch (IOException ignored) {}
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            currentTime = 0;
            rawTime = 0;
            previousTime = 0;
            resetTiming();
            // A stored "ropt" record is used only if it is exactly 5 bytes long; a missing or
            // differently sized record is replaced by defaults.
            if ((options = getCachedBytes("ropt")) == null || options.length != 5) {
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
            requestSound(0);
            inSplash = true;
            returnMenu = -1;
            splashShown = false;
            menuInitialized = false;
            popupTimer = -1;
            resumeMenu = -1;
            confirmOpen = false;
            saveDirty = false;
            bossFlag = false;
            aiState = 0;
            aiTimer = 0;
            keyTimers = new int[8];
            clearSoftKeys();
            timers = new int[21];
            initPalette();
            cameraTargetX = 0;
            delayTimer = 0;
            barSize = new int[96];
            point = new int[25];
            markerRect = new int[4];
            stateGroups = new boolean[7];
            hasLoadedGameData = false;
            cutsceneState = new int[17];
            cutsceneBase = new int[17];
            resetState();
            resumeAvailable = false;
            stopAllSounds();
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
            sinTable = table;
            loadStrings(0);
            initialized = true;
            loadImageGroup(0);
            isSuspended = true;
        }
        gameLoaded = false;
        inGame = false;
        loadingPaint = false;
        fullRedraw = false;
        textInputActive = false;
        showLoadingMessage = false;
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
                    updateTiming();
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
                    if (textInputActive) {
                        fullRedraw = true;
                    } else if (inGame) {
                        int handled;
                        // Progress is stored and written before any level data is released below.
                        if (returnToMenu) {
                            storeProgress();
                            flushSaveData();
                            handled = 0;
                        } else {
                            updateGame(frameDelta);
                            fullRedraw = true;
                            handled = 1;
                        }
                        if (handled == 0) {
                            if (thread == null) {
                                return;
                            }
                            clearStrings(3);
                            unloadImageGroup(2);
                            stopAllSounds();
                            pendingEvent = -1;
                            requestSound(2);
                            stopAllSounds();
                            pendingEvent = -1;
                            // Tears down everything the level load allocated and then reopens the
                            // menu. Keys are reset last so the menu starts with no key state left
                            // over from play.
                            unloadLevel();
                            unitTypes = null;
                            unitTypes = null;
                            animOffsets = null;
                            animOffsets = null;
                            animLengths = null;
                            animLengths = null;
                            particleType = null;
                            particleType = null;
                            blockedCells = null;
                            blockedCells = null;
                            pathNodes = null;
                            pathNodes = null;
                            waypoints = null;
                            waypoints = null;
                            units = null;
                            units = null;
                            releaseResources();
                            itemTable = null;
                            itemTable = null;
                            unloadImageGroup(9);
                            unloadImageGroup(26);
                            layout = null;
                            layout = null;
                            levelLayout = null;
                            levelLayout = null;
                            levelHeader = null;
                            levelHeader = null;
                            chestContents = null;
                            chestContents = null;
                            bounds = null;
                            bounds = null;
                            stats = null;
                            stats = null;
                            itemFlags = null;
                            itemFlags = null;
                            customParams = null;
                            customParams = null;
                            levelData = null;
                            levelData = null;
                            otherRect = null;
                            otherRect = null;
                            viewBounds = null;
                            viewBounds = null;
                            cameraRect = null;
                            cameraRect = null;
                            cameraFixed = null;
                            cameraFixed = null;
                            cameraPos = null;
                            cameraPos = null;
                            enemyType = null;
                            enemyType = null;
                            bossSpeed = null;
                            bossSpeed = null;
                            actionCodes = null;
                            actionCodes = null;
                            shotX = null;
                            shotX = null;
                            typeResourceIndex = null;
                            typeResourceIndex = null;
                            fontGlyphs = null;
                            fontGlyphs = null;
                            markers = null;
                            markers = null;
                            events = null;
                            events = null;
                            slotSet = null;
                            slotSet = null;
                            unloadImageGroup(28);
                            decorTypes = null;
                            decorTypes = null;
                            decorData = null;
                            decorData = null;
                            decorFlags = null;
                            decorFlags = null;
                            cellData = null;
                            cellData = null;
                            itemCounts = null;
                            itemCounts = null;
                            waveTable = null;
                            waveTable = null;
                            resultValues = null;
                            resultValues = null;
                            resetTiming();
                            gameLoaded = false;
                            inGame = false;
                            fullRedraw = false;
                            openMenu();
                            resetKeys();
                        }
                    } else {
                        int handled;
                        if (inSplash) {
                            if (!splashShown && !confirmOpen) {
                                loadResourcesOnce();
                                boolean canResume = false;
                                // A resume is offered only when both save bytes 444 and 443 are
                                // positive. In that case a synthetic key press is sent instead of
                                // starting the splash script.
                                if (saveData[444] > 0 && saveData[443] > 0) {
                                    canResume = true;
                                }
                                resumeAvailable = canResume;
                                if (canResume) {
                                    instance.keyPressed(indexTable[14] - 50);
                                } else {
                                    // The splash script is 124 ints read from offset 18346. Its
                                    // step and time start at 0 and -1.
                                    splashScript = readIntArray(0, 18346, 124, (int[]) null);
                                    messageCount = 0;
                                    splashTime = -1;
                                    messageVisible = false;
                                }
                                splashShown = true;
                            }
                            fullRedraw = true;
                            handled = 1;
                        } else if (!menuDone) {
                            // Keeps the cursor inside the visible window [menuScroll, menuScroll +
                            // dialogLineCount). For example, with 5 rows, a cursor of 7 and a
                            // scroll of 0, the scroll ends at 3.
                            while (menuScroll > menuCursor) {
                                menuScroll--;
                            }
                            while (menuScroll + dialogLineCount <= menuCursor) {
                                menuScroll++;
                            }
                            updateMenu();
                            fullRedraw = true;
                            handled = 1;
                        } else {
                            handled = 0;
                        }
                        if (handled == 0) {
                            if (thread == null) {
                                return;
                            }
                            fullRedraw = false;
                            inGame = true;
                            // The full level load runs once per game. gameLoaded stays true until
                            // the teardown path above clears it.
                            if (!gameLoaded) {
                                unloadImageGroup(1);
                                clearStrings(2);
                                releaseSounds(1);
                                confirmText = null;
                                resetTiming();
                                gameLoaded = true;
                                stopAllSounds();
                                pendingEvent = -1;
                                loadStrings(3);
                                loadImageGroup(2);
                                requestSound(2);
                                animFrame = 0;
                                pendingLives = 0;
                                clearSoftKeys();
                                needsRepaint = false;
                                indexTable[1219] = 2;
                                indexTable[1183] = 2;
                                indexTable[1151] = 2;
                                aiState = 0;
                                battleStarted = false;
                                clearFlags(stateGroups, false);
                                units = new int[1645];
                                layout = new int[56];
                                levelLayout = readBytes(0, 19838, 703, (byte[]) null);
                                levelHeader = readBytes(0, 17619, 51, (byte[]) null);
                                chestContents = new int[3];
                                bounds = new int[4];
                                coverVisible = false;
                                tutorialMode = 0;
                                particleType = new byte[200];
                                blockedCells = new byte[200];
                                pathNodes = new short[9600];
                                // Every trail slot starts at -1.
                                fillShorts(waypoints = new short[2100], -1);
                                unitTypes = readBytes(0, 16067, 228, (byte[]) null);
                                animOffsets = readIntArray(0, 16295, 1240, (int[]) null);
                                animLengths = readBytes(0, 17535, 84, (byte[]) null);
                                loadTables();
                                itemTimer = 0;
                                slotSet = new int[4000];
                                resetTimers();
                                if (playMode == 1) {
                                    initTables();
                                }
                                resetHintQueue();
                                clearBuffers();
                                initGameData();
                                waveTable = readIntArray(0, 18166, 180, (int[]) null);
                                resultValues = new int[5];
                                if (playMode == 1) {
                                    loadStage(false, -1);
                                    resetStackWith(19);
                                } else if (playMode == 0) {
                                    resetStackWith(2);
                                }
                                returnToMenu = false;
                            } else if (boxText != null) {
                                layoutText(boxStyle, scrollSpeed, boxText, scrollTargetX, scrollTargetY, false, levelLoaded);
                                viewX = playerX;
                                viewY = playerY;
                                boxW = playerDirection;
                                boxH = playerFrame;
                                attackTarget = playerState;
                                barY = playerSpeed;
                                actionFlags = textBoxWidth;
                            }
                            resetKeys();
                        }
                    }
                    if (thread == null) {
                        return;
                    }
                    tickFrame();
                    // This is a handshake with the paint side. The thread yields until paintDone
                    // is set and no pass has set inputReceived, so the next frame never updates
                    // state during a paint.
                    if (fullRedraw) {
                        instance.requestRepaint();
                        do {
                            inputReceived = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        } while (!paintDone || inputReceived);
                        fullRedraw = false;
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
        stopAllSounds();
        saveOptions();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each cache entry is written as an int length, then the bytes, then the key in UTF
            // form. An int 0 ends the list. If cache is null, the exception is caught and
            // nothing is written.
            Enumeration enumeration = cache.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                byte[] value = (byte[]) cache.get(key);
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
        stopAllSounds();
        inGame = false;
        openMenu();
    }

    private static void openMenu() {
        // Until the splash ends, opening the menu only sets up the confirm box for item 9.
        // Confirming it restores sound.
        if (inSplash) {
            loadStrings(1);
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
                showMenuPage(resumeMenu);
                resumeMenu = -1;
            } else {
                showMenuPage(2);
            }
            stopAllSounds();
            return;
        }
        loadImageGroup(1);
        loadStrings(2);
        requestSound(1);
        // One-time setup on the first visit to the main menu. It clears the splash script and
        // fires event 4.
        if (!menuInitialized && !menuInitialized) {
            loadResourcesOnce();
            splashScript = null;
            splashScript = null;
            applyIntroState();
            changeScreen(4, 0);
            menuInitialized = true;
        }
        showMenuPage(0);
        // A pending returnMenu is opened on top of menu 0 and then cleared, so it applies only
        // once.
        if (returnMenu != -1) {
            showMenuPage(returnMenu);
            returnMenu = -1;
        }
    }

    // Menu entries are four shorts each: type, value, enabled flag, text index.
    private static boolean requestConfirm(int item) {
        // Returns true when the item needs no confirmation (mode other than 1) or when a confirm
        // box is already open. Otherwise it opens the box, stores the item and the current flags,
        // and returns false, so the caller must not act yet.
        short mode = indexTable[1121 + ((item << 2) + 1)];
        if (!confirmOpen && mode == 1) {
            confirmOpen = true;
            confirmItem = item;
            savedFlags = actionFlags;
            int index = item;
            // Item 15 uses its own fixed text. Every other item formats texts[3] with the item's
            // text entry (field 3).
            if ((confirmText = item == 15 ? texts[35] : null) == null) {
                confirmText = replacePlaceholder(texts[3], texts[indexTable[1121 + ((item << 2) + 3)]], 1);
            }
            // The box height is 320 minus the larger of the line height and 31, minus 8, minus the
            // margin. With a line height of 20 that is 281 minus the margin.
            setupBox(1024, new StringBuffer("\u0016").append(confirmText).toString(), 17, getMenuHeight(), 206,
                    320 - maxOf(getFontHeight(1024), 31) - 8 - getMenuHeight(), 0, 0, 15, false);
            applyFlags(-1, false);
            confirmCursor = 0;
            return false;
        }
        return true;
    }

    private static void activateMenuItem(int item, int action) {
        short type = indexTable[1121 + (item << 2)];
        short value = indexTable[1121 + ((item << 2) + 1)];
        // Type 1 opens the submenu whose number is the entry's value field.
        if (type == 1 && action == 1) {
            showMenuPage(value);
        }
        if (type == 4 && action == 1) {
            // 1 - x switches a 0/1 option between 0 and 1. Toggling option 0 stops any sound
            // whichever way it goes.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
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
                stopAllSounds();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && requestConfirm(item)) {
            int selected = item;
            if (item == 10) {
                menuDone = true;
            }
            if (selected == 5) {
                S host;
                (host = currentScreen).destroyApp(false);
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
                    drawStage(0);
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
                loadSoundBank();
            }
        }
        if (type == 3 && action == 1 && requestConfirm(item)) {
            int selected = item;
            // Before a new run, a pending continue level is moved into save byte 442 and byte 443
            // is cleared and written out.
            if (item == 25) {
                if (saveData[443] > 0) {
                    saveData[442] = (byte) slotIndex;
                    saveData[443] = 0;
                    saveDirty = true;
                    flushSaveData();
                }
                setViewportForBoard(1, 2, 3, 0);
                menuDone = true;
                return;
            }
            // Continues from the level stored in byte 442 and marks byte 444 so a resume is
            // offered next time.
            if (selected == 16) {
                setViewportForBoard(0, saveData[442], 0, 0);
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
                    flushSaveData();
                    returnToMenu = true;
                    applyIntroState();
                    return;
                }
                // Closes the menu and fires the pending event, but only when its delay has already
                // reached 0.
                if (selected == 10) {
                    menuDone = true;
                    if (pendingEvent >= 0 && entityIndex == 0) {
                        int event = pendingEvent;
                        pendingEvent = -1;
                        changeScreen(event, 0);
                    }
                    return;
                }
                if (selected == 15) {
                    loadSettingsDefaults();
                }
            } else {
                // Item 29 needs option 3 to be positive; otherwise menu 15 is shown instead. Item
                // 28 passes 0 to setViewportForBoard and item 29 passes 1.
                if (options[3] > 0 || selected != 29) {
                    if (saveData[443] > 0) {
                        saveData[442] = (byte) slotIndex;
                        saveData[443] = 0;
                        saveDirty = true;
                        flushSaveData();
                    }
                    int firstLevel = 0;
                    if (selected == 28) {
                        firstLevel = 1;
                    }
                    setViewportForBoard(0, 1 - firstLevel, 0, 0);
                    menuDone = true;
                    return;
                }
                showMenuPage(15);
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
            if (matchesKey(key, 196622)) {
                playSound(1, 128, 1);
                activateMenuItem(13, 1);
            }
            if (matchesKey(key, 43)) {
                playSound(1, 128, 1);
                activateMenuItem(14, 1);
            }
            // The confirm cursor is clamped to 0..boxLines-1.
            if (matchesKey(key, 131082) && --confirmCursor < 0) {
                confirmCursor = 0;
            }
            if (matchesKey(key, 131084) && ++confirmCursor >= boxLines - 1) {
                confirmCursor = boxLines - 1;
            }
            return;
        }
        // Leaving the splash needs the splash to have been shown first.
        if (inSplash) {
            if (splashShown && matchesKey(key, 262163)) {
                inSplash = false;
                clearStrings(1);
                openMenu();
                resetKeys();
            }
            return;
        }
        switch (popupHeight) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (matchesKey(key, 131082)) {
                        step = -1;
                        playSound(2, 128, 1);
                    }
                    if (matchesKey(key, 131084)) {
                        step = 1;
                        playSound(2, 128, 1);
                    }
                    // Move the cursor, wrapping around and skipping disabled entries.
                    while (step != 0) {
                        blinkOn = true;
                        lastBlinkTime = currentTime;
                        // The cursor wraps at both ends. With 4 items, stepping back from 0 gives
                        // 3. At least one entry must be enabled, or this loop never ends.
                        if ((menuCursor += step) < 0) {
                            menuCursor = menuItemCount - 1;
                        }
                        if (menuCursor >= menuItemCount) {
                            menuCursor = 0;
                        }
                        short disabled;
                        if ((disabled = indexTable[1121 + ((menuItems[menuCursor] << 2) + 2)]) == 0) {
                            step = 0;
                        }
                    }
                    int selected = menuItems[menuCursor];
                    // Only the three activation keys go on. Only the first one plays a tone, and
                    // the other two map to actions 2 and 3.
                    if (!matchesKey(key, 196622) && !matchesKey(key, 131095) && !matchesKey(key, 131097)) {
                        break;
                    }
                    int action = 1;
                    if (matchesKey(key, 196622)) {
                        playSound(1, 128, 1);
                    } else if (matchesKey(key, 131095)) {
                        action = 2;
                    } else if (matchesKey(key, 131097)) {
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
                    if (matchesKey(key, 131082) || matchesKey(key, 131084)) {
                        blinkOn = true;
                        lastBlinkTime = currentTime;
                    }
                    return;
                }
            default:
                break;
        }
        // Back at the top level exits through item 5 when no game is loaded, or closes the menu
        // through item 10 during a game. At deeper levels it uses item 12.
        if (matchesKey(key, 43)) {
            playSound(0, 128, 1);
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

	private static String buildCredits() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i< 10; i++){
			// Uses hpValues[0..19]: entries 10 to 19 fill placeholder 1 and entries 0 to 9 fill
			// placeholder 3, over ten lines.
			String tmpStr = replacePlaceholder(texts[67], hpValues[i + 10] + "", 1);
			tmpStr = replacePlaceholder(tmpStr, textLines[i], 2);
			tmpStr = replacePlaceholder(tmpStr, formatNumberLabel(hpValues[i]), 3);
			sb.append(tmpStr);
		}
		return sb.toString();
	}
	private static void drawCutscene(){
		
		if (cutsceneActive){
			int tmpPage = cutsceneState[12];
			boolean isFinished = (tmpPage < 0);
			pressKeyVisible = isFinished;
			if (isFinished){
				return;
			}
			int tmpViewY = viewY, tmpViewX = viewX, tmpH = boxH, tmpW = boxW;
			int sh = 0;
			// Mode 2 slides in and mode 3 slides out horizontally. The offset is scaled by
			// cutsceneState[14] and the screen width of 240, then the page is treated as fully
			// shown.
			if (cutsceneState[11] == 2){
				sh = computeAttenuation( 16384- tmpPage, 0, 8192, 4915);
				sh = sh*(cutsceneState[14] >> 16) *240>>14;
				tmpPage = 16384;
			} else if (cutsceneState[11] == 3){
				sh = computeAttenuation(tmpPage, 8192, 0, 4915);
				sh = sh*(cutsceneState[14] >> 16) *240>>14;
				tmpPage = 16384;
			}
			creditsScroll = sh;
			drawIconAt(cutsceneState[5], tmpViewX + sh, tmpViewY, tmpW, tmpH,0, tmpPage);
			if (tmpPage == 16384){
				if (cutsceneState[4] == 26){
					if (cutsceneState[7] >= 0x20500000){
						int cont2Id = -1;
						if (resultValues[4] == 4)
							cont2Id = 342;
						else if (resultValues[4] == 3)
							cont2Id = 341;
						int stripH = maxOf(93, 93);
						int stripY = tmpViewY + tmpH - stripH / 2;
						// The strip is drawn only when it fits entirely within the 320-pixel
						// height.
						if (cont2Id != -1 && stripY >= 0 && stripY + stripH < 320)
							drawFrame(cont2Id, viewX + (tmpW >> 1), stripY, 17, 0);
					}
				}
				if (sh == 0){
					graphics.setColor(0);
					drawLayout(animSpeed, attackTarget, barY, camX >> 10);
				}else{
					shiftView(12+cutsceneState[15],172-cutsceneState[3]/2);
					drawLayout(animSpeed, attackTarget, barY, camX >> 10);
				}
				boolean drawKhungTren = false;
				if (pageIndex > 0 || camX > 0)
					drawKhungTren = true;
				boolean drawKhungDuoi = false;				
				if (pageIndex < pageCount - 1)
					drawKhungDuoi = true;
				drawScrollArrows(drawKhungTren, drawKhungDuoi);				
			}			
		}
	}

	private static void applyIntroState() {
		indexTable[1187] = (short) (saveData[443] > 0 ? 0 : 2);
		indexTable[1183] = 0;
		indexTable[1151] = 0;

		// A one-shot flag: the viewport and save update run once, and saveDirty marks the save for
		// writing.
		if (resumeAvailable) {
			resumeAvailable = false;
			setViewportForBoard(0, saveData[442], 0, 0);
			saveData[444] = (byte) (1);
			saveDirty = true;
			menuDone = true;
		}
	}	
	
	private static void advanceCutscene(int dt) {
		// Queued status text starts a new cutscene only when none is running or the current one is
		// idle. It resets all 17 state entries from the template.
		if (statusText.length() > 0)
			if (!cutsceneActive || cutsceneState[11] == 0){
				lastMessage = statusText;
				statusText = "";
				System.arraycopy(cutsceneBase, 0, cutsceneState, 0, 17);
				cutsceneActive = true;
				layoutMessageBox();
			}
		
		if (cutsceneActive){
			// cutsceneState[12] is progress in 14-bit fixed point, with 16384 meaning complete.
			// For example, 150 elapsed of 300 gives 8192. A finished mode-3 cutscene stores -1,
			// which drawCutscene treats as gone.
			int ns = cutsceneState[10] += dt;
			ns -= cutsceneState[13];
			int tmpSteps = cutsceneState[11];			
			if (tmpSteps != 0 && ns <= 0 ){
				cutsceneState[12] = (cutsceneState[10] << 14)/cutsceneState[13];							
				return;
			}else if (tmpSteps != 0){
				cutsceneState[11] = 0;
				cutsceneState[12] = (tmpSteps == 3 ? -1 : 16384);
			}
			if (cutsceneState[9] > 0){
				int count = events.length;
				for (int i = 0; i < count; i++)
				if (events[i] == cutsceneState[9]) {
					int time = 0;
					i++;
					int soundId = 0, intro = 0;
					for (int duration; ns >= time && i < count && events[i] != -1; time += duration, i++)
					{
						duration = events[i] & 0x3fff;
						int sid = events[i] >> 20 & 0xff;
						if (sid > 0) {
							soundId = sid;
							intro = 16384;
							if (duration != 0 && ns < time + duration)
								intro = (ns - time << 14) / duration;
						}
					}
					cutsceneState[7] = 0x20000000 | soundId<<20;
					cutsceneState[8] = intro;
					break;
				}
			}
	
		}
	}

	private static void clearBuffers() {
		clearFlags(stateGroups, false);
		battleStarted = false;
	}

	/**
	 * Returns 16384 once cutsceneState[7] has passed soundId, the stored fraction while equal, and
	 * 0 before that or when negative. soundId must carry the same 0x20000000 tag bit.
	 */
	private static int cutsceneAlpha(int soundId) {
		return cutsceneState[7] >= 0 && cutsceneState[7] >= soundId ? 16384 - (cutsceneState[7] == soundId ? 16384 - cutsceneState[8] : 0) : 0;
	}
	
	private static int getLineHeight() {
		return getFontHeight(1024)+ 2*4;
	}	

	private static void drawMenuTitle() {
		clearScreen();
		if (buttonStates[menuLevel] == 0) {
			if (!confirmOpen) {
				drawFrame(60, 0, 320, 36, 0);
				drawFrame(59, 240, 320, 40, 0);
				drawFrame(61, 240, 0, 24, 0);
			}
			drawFrame(0, 120, getMenuHeight() / 2, 3, 0);
		} else {
			graphics.setColor(0xd47cae);
			int titleId = popupTimer;
			if (titleId != -1) {
				drawText(1024, texts[titleId], 120, getFontHeight(1024) >> 1, 17);
			}
		}
		if (popupHeight == 1) {
			drawFramedBox(2, viewX - 12, viewY - 12, boxW + 24, boxH + 24);
		}
	}

	private static int getMenuHeight() {
		if (buttonStates[menuLevel] == 0) {
			return 76;
		} else {
			int h1 = getFontHeight(1024);
			// For example, a font height of 16 gives 27 here and a total of 43.
			int h2 = (h1 * 3)/4 + 15;
			return h1 + maxOf(h1, h2);
		}
	}

	private static void clearSoftKeys() {
		layoutMode = -1;
		commandSet = -1;
	}

	private static void clearDpad() {
		dialogueSpeaker = 0;
		dialogueEmotion = 0;
		// The -1, 0 or 1 values left in dialogueSpeaker and dialogueEmotion are cleared so no held
		// direction keeps acting after the keys are released.
		needsRepaint = false;
		boolean flag = (aiState > 0);
		if (!flag) {
			return;
		}
	}

	private static void onKeyPressed(int key) {
		boolean flag1 = needsRepaint;
		needsRepaint = false;
		boolean flag = (aiState > 0);
		int op = flag ? peekState(0)	: -1;
		if (matchesKey(key, 44)) {
			if (flag)
				handleInput(op, 1, 0, 0);
		} else if (matchesKey(key, 43)) {
			if (flag)
				handleInput(op, 2, 0, 0);
		} else {
			// start key repeat for a newly held key
			if (busy) {
				// Holding the same key again does not restart its repeat timer.
				if (flag1 == false || key != cameraShakeTime) {
					needsRepaint = true;
					cameraShakeTime = key;
					cameraShakeAmount = 400;
				}
			}
			// A press also acts once immediately as a repeat.
			onKeyRepeat(key);
		}
	}	

	private static void onKeyRepeat(int key) {
		boolean flag = aiState > 0;
		int op = (flag ? peekState(0) : -1);

		boolean flag1 = matchesKey(key, 131080);

		dialogueSpeaker = (matchesKey(key, 131076) ? -1
				: matchesKey(key, 131078) ? 1 : 0);

		dialogueEmotion = (matchesKey(key, 131072) ? -1
				: matchesKey(key, 131074) ? 1 : 0);
		if (flag1) {
			if (flag)
				handleInput(op, 3, 0, 0);
		} else if (dialogueSpeaker != 0 || dialogueEmotion != 0) {
			if (flag)
				handleInput(op, 4, dialogueSpeaker,
						dialogueEmotion);
		}
	}	

	private static void updateGame(int paramInt1) {
		int siid = 0;
		int limit = 25;
		// Elapsed time is capped at 300 and consumed in fixed steps of 25, so a long stall runs at
		// most about 12 steps. For example, pendingLives 10 with 60 elapsed gives -50, two steps,
		// and 0 left over.
		int ticks = clampValue(paramInt1, 0, 300);
		pendingLives -= ticks;

		while (pendingLives < 0) {
				pendingLives += limit;
				siid++;
		}
		
		if (siid > 0) {
			animFrame += siid * limit;
			aiTimer += siid * limit;			
			if (busy) {

				if (needsRepaint) {
					// Repeat timing for a held key: the first repeat comes 400 after the press,
					// then one every 200 after that. The maxOf floor keeps a large step from
					// building up a negative backlog.
					cameraShakeAmount -= siid * limit;
					if (cameraShakeAmount <= 0) {
						cameraShakeAmount = maxOf(0, cameraShakeAmount + 200);
						onKeyRepeat(cameraShakeTime);
					}
				}
			}

			boolean flag1 = (aiState > 0);
			if (flag1) {
				int curS = peekState(0);
				int ticks2 = limit * siid;
				if (curS >= 2) {
					
					if (stateGroups[0]) {
						int ticks3 = ticks2;
						int curS3 = curS;
						if (curS == 5) {
							int state6 = timers[6];
							if (state6 == timers[7]) {
								String cutsceneStr = "";
								// timers[6] equal to [7] means the transition has settled.
								// At 0 the next queued message is shown, and at 16384 the queue
								// advances.
								if (state6 == 0) {
									if (!cutsceneActive) {
										cutsceneStr = getText(scriptPos + 1);
										
										if (cutsceneStr.length() > 0) {
											int cmdId = commandQueue[scriptPos + 1];
											if (cmdId == 408) {
												cutsceneStr = formatString(cutsceneStr, 
														new String[] {
																formatTime(readSaveInt(418),false),
																formatNumberLabel(sumSlotField(0,0) + sumSlotField(1,0)),
																readSaveInt(434) +"",
														});
											}
											showMessage(peekState(0),cutsceneStr);
											cutsceneBase[11] = 0;
											cutsceneBase[13] = 0;
											cutsceneBase[12] = 16384;
										}
									}
								}

								if (state6 == 16384) {
									// The queue ends at a -1 entry or at the array end. A finished
									// queue either closes out (eventIndex 5) or pops back to the
									// previous state.
									if (scriptPos >= commandQueue.length
											|| commandQueue[scriptPos] == -1) {
										if (eventIndex == 5) {

											checkAchievements();
											resetStackWith(7);
										} else {
											popStateValue();
											restoreSelection();
										}
									} else
										updateEventState();
								}
							}

						}
						advanceClock(ticks3);
						if (curS3 == 3) {
							if (exitRequested) {
								if (cameraRect[0] == cameraPos[0]
										&& cameraRect[1] == cameraPos[1]) {
									exitRequested = false;
									selectNearestCity();
									computeCellRect(markerRect, selectedWorld);
									markerRect[1] += barSize[6] >> 1;
									markerRect[2] = getFrameWidth(858 + selectedWorld);
									markerRect[3] = getFrameHeight(858 + selectedWorld);
									markerRect[0] -= markerRect[2] >> 1;
									markerRect[1] -= markerRect[3];
									drawPanel((50 << 16), 800, 2);
								}

							}
						}

					} else if (!stateGroups[5]) {
						boolean flag5 = curS != 21 && curS != 32;
						boolean flag6 = findSlotByType(22) > 0;
						if (flag5)
							advanceClock(ticks2);

						if (stateGroups[6]) {
							tick(curS, (flag5 ? ticks2 : 0), flag6);
							if (curS == 21) {
								int idx = 14;
								int ticks3 = ticks2 >> 4;
								// 500 records of 8 ints, with the type in the top byte of the
								// first word. The low 18 bits of the second word count down by
								// steps/16, floored at 0, and bits 18 to 31 are kept. For example,
								// 50 elapsed takes 3 off.
								for (int k = 0; k < 4000; k += 8) {
									if (idx == (slotSet[k] >>> 24)) {
										int v = maxOf(
												0,
												(slotSet[k + 1] & 0x3ffff)
														- ticks3);
										v |= ((slotSet[k + 1] >> 18) & 0x3fff) << 18;
										slotSet[k + 1] = v;
									}
								}
								updateSlots(14);
							}
						} else if (stateGroups[4]) {
							if (buildTimer > 0) {
								buildTimer -= ticks2;
								if (buildTimer <= 0) {
									checkAchievements();
									if (achievementMask!= 0) {
										pushState(15);
										playSound(23, 1, 1);
									}
								}
							}

						}
						if (delayTimer > 0) {
							delayTimer -= ticks2;
							if (delayTimer <= 0) {
								boolean flag3 = (findSlotByType(13) != 0 ? false: true);
								if (flag3) {
									pushState(32);
								} else {
									// While a slot of type 13 exists, the push of state 32 is
									// retried on every step.
									delayTimer = 1;
								}
							}
						}
						

					}
				}
				advanceCutscene(ticks2);
				if (curS == 0x1e) {
					
					int newScore = goldIncome + greenCount + bankCoins;
					if (rankOf(0, newScore) <= -1 || aiTimer >= 400) {
						boolean flag3 = false;
						newScore = goldIncome + greenCount + bankCoins;
						if (rankOf(0, newScore) > -1) {
							addScore(
									0,
									showDialog(texts[31], "", 13 << 1,
											8), newScore, 0, 0, null);
							flag3 = true;
						}
						if (!flag3)
							finishLevel(curS, true);
						finishLevel(curS, true);
					}
				}				

			}
			for (int k = 0; k < siid; k++) {
				updateTimers(false);
			}
			// rebuild the sorted list of occupied city slots
			if (battleStarted) {
				// Rebuilds barSize[61..95] as the 35 city records (47 ints each) sorted by bits 8
				// to 27 of field 5. The slot number rides in the low byte, which the mask leaves
				// clear, so ties fall back to slot order. For example, slot 3 with 0x1200 gives
				// key 0x1203, which becomes offset 141. Unused entries stay -1.
				final int offset = 61;
				for (int k = 0; k < 35; k++) {
					barSize[k + offset] = -1;
				}
				int k = 0;
				for (int k1 = 0; k1 < 47 * 35; k1 += 47) {
					if (units[k1] != 0) {
						barSize[offset + (k++)] = ((k1 / 47) + (((units[k1 + 5]) & 0xfffff00)));
					}
				}
				sortRange(barSize, offset, offset + k - 1);
				for (int k1 = offset; k1 < offset + k; k1++) {
					barSize[k1] = ((barSize[k1]) & 0xff) * 47;
				}
				battleStarted = false;
			}
		}
	}

	private static void drawSoftKeys() {
		if (aiState > 0) {
			paintScreen(peekState(0));
			// softKeyTable holds pairs of label and icon per key. A present icon replaces the
			// label.
			int leftLabel = layoutMode < 0 ? -1 : softKeyTable[layoutMode << 1];
			int rightLabel = commandSet < 0 ? -1 : softKeyTable[commandSet << 1];
			int leftIcon = layoutMode < 0 ? -1 : softKeyTable[1 + (layoutMode << 1)];
			int rightIcon = commandSet < 0 ? -1 : softKeyTable[1 + (commandSet << 1)];
			if (leftIcon != -1) {
				drawFrame(leftIcon, 1, 319, 36, 0);
				leftLabel = -1;
			}
			if (rightIcon != -1) {
				drawFrame(rightIcon, 239, 319, 40, 0);
				rightLabel = -1;
			}
			drawSoftKeyLabels(leftLabel, rightLabel);
		}
	}

	private static void drawLoading() {
		int phase = currentTime >> 3;
		if (initialized) {
			clearScreen();
			graphics.setColor(0xacdfe8);
			drawText(1024, texts[18], 120, 160, 33);
			// One to five dots cycle, advancing every 8 units of currentTime.
			int num = ((currentTime >> 3) % 5);
			int midX = 98;
			int midY = 160 + getFontHeight(1024);
			for (int i = 0; i <= num; i++) {
				drawText(1024, texts[80], midX + i * 9, midY, 33);
			}
		} else {
			graphics.setColor(0xa2f7ff);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xc61161);
			graphics.fillRect(phase % 240, 160, 7, 10);
		}
	}

	public GameScreen() {
		super(false);
	}

	/**
	 * The thread is created here but not started. The static instance makes this the only screen
	 * the static methods use.
	 */
	public GameScreen(S midlet) {
		super(false);
		currentScreen = midlet;
		instance = this;
		setFullScreenMode(true);
		thread = new Thread(this);
	}

   private static void layoutText(int styleId, int fontId, String text, int maxWidth, int maxHeight, boolean store, boolean centered) {
      pageIndex = 0;
      tileWidth = 0;
      resetKeys();
      camX = 0;
      scrollTo(0, 0);
      int lastTick = (int) System.currentTimeMillis();
      // drawLayout draws nothing until layout finishes and sets this back to true.
      drawShadow = false;
      if (store) {
         boxStyle = styleId;
         scrollSpeed = fontId;
         scrollTargetX = maxWidth;
         scrollTargetY = maxHeight;
         boxText = text;
         levelLoaded = centered;
      }

      mapRows = styleId;
      messageText = null;
      messageText = text;
      coins = maxHeight;
      armor = 0;
      pageCount = 0;
      activeCount = 0;
      int wordPos = 0;
      int pos = 0;
      int itemX = 0;
      int lineY = 0;
      int lineHeight = getFontHeight(fontId);
      int spaceWidth = measureText(fontId, " ");
      int rowHeight = 0;
      // 0 = left, 1 = right, 2 = centred
      int align = centered ? 2 : 0;
      lineBreaks[0] = 0;
      int lineCount = 1;
      int x = 0;
      int rightEdge = maxWidth;
      int itemPos = 0;
      int leftMargin = 0;
      int rightMargin = maxWidth;
      int floatBottom = -1;
      int rowItemStart = 0;
      int alignItemStart = 0;
      int wordWidth = 0;
      int rowWordStart = 0;
      int alignChanged = 0;
      int alignWordStart = 0;
      int segmentStart = 0;
      int segmentEnd = 0;
      int nextAlign = align;
      int length = text.length();

      while (pos < length) {
         if ((!gameLoaded || !inGame && gameLoaded) && (int) (System.currentTimeMillis() - lastTick) > 250) {
            showLoadingMessage = true;
            pauseRendering();
            lastTick = (int) System.currentTimeMillis();
         }

         char ch = text.charAt(pos);
         pos++;
         int lineBreak = 0;
         int hardBreak = 0;
         switch (ch) {
         case '\n':
            // A newline beside a float moves down so the next line starts below the float's
            // bottom.
            if (lineY < floatBottom - rowHeight) {
               lineY = floatBottom - rowHeight;
            }

            floatBottom = -1;
            lineBreak = 1;
            hardBreak = 1;
            break;
         case '\u0013':
         case '\u0019':
         case '\u001b':
         case '\u001c':
            {
               // control codes carry a decimal number terminated by ':'
               int tagStart = pos - 1;
               int value = 0;
               // The number must be followed by ':' somewhere later in the text, since this scan
               // has no end check.
               for (; text.charAt(pos) != ':'; pos++) {
                  value = value * 10 + (text.charAt(pos) - 48);
               }

               pos++;
               if (ch != '\u0019' && ch != '\u001c') {
                  if (ch == '\u001b') {
                     // colour change marker
                     animationFrames[wordPos++] = (short) -(value + 1 + 16383);
                     break;
                  }

                  // font change marker
                  animationFrames[wordPos++] = (short) -(value + 1);
                  fontId = 1024;
                  spaceWidth = measureText(1024, " ");
                  lineHeight = getFontHeight(1024);
                  if (x == segmentStart) {
                     rowHeight = lineHeight;
                  }
                  break;
               }

               int metrics = getCellMetrics(value);
               int cellWidth = metrics >> 16 & 0xffff;
               int cellHeight = metrics & 0xffff;
               if (ch == '\u0019') {
                  // inline cell
                  itemX = x;
                  // A cell that overflows is retried on the next line by rewinding to its tag,
                  // unless it is wider than the whole box, in which case it is placed anyway.
                  if ((x += cellWidth) > rightEdge && maxWidth >= cellWidth) {
                     pos = tagStart;
                     lineBreak = 1;
                     break;
                  }

                  animFrames[itemPos++] = (short) value;
                  animFrames[itemPos++] = (short) itemX;
                  animFrames[itemPos++] = (short) lineY;
                  animFrames[itemPos++] = (short) cellHeight;
                  if (rowHeight < cellHeight) {
                     rowHeight = cellHeight;
                  }

                  segmentEnd = x;
                  if (pos == length) {
                     lineBreak = 1;
                  }
                  break;
               }

               // floating cell, only placed at the start of a line
               if (x == 0) {
                  switch (align) {
                  case 0:
                     itemX = 0;
                     leftMargin = cellWidth;
                     x = cellWidth;
                     break;
                  case 1:
                     {
                        int left = maxWidth - cellWidth;
                        itemX = left;
                        rightMargin = left;
                        rightEdge = left;
                        break;
                     }
                  case 2:
                     itemX = (maxWidth - cellWidth) / 2;
                     rowHeight = cellHeight;
                     lineBreak = 1;
                     hardBreak = 1;
                     // A centred float takes whole rows, so one line start is added for every line
                     // height it covers.
                     for (int offset = lineHeight; offset < cellHeight; offset += lineHeight) {
                        lineBreaks[lineCount] = (short) (lineY + offset);
                        lineCount++;
                     }
                     break;
                  default:
                     break;
                  }

                  segmentStart = x;
                  // The 2 pixels keep a gap under a float; lines above this bottom keep the
                  // float's margins.
                  floatBottom = lineY + cellHeight + 2;
                  animFrames[itemPos++] = (short) value;
                  animFrames[itemPos++] = (short) itemX;
                  animFrames[itemPos++] = (short) lineY;
                  animFrames[itemPos++] = (short) cellHeight;
                  rowItemStart = itemPos;
                  alignItemStart = itemPos;
                  break;
               }

               // A floating cell met mid-line ends the line and is parsed again, so it always
               // starts a fresh line.
               lineBreak = 1;
               hardBreak = 1;
               pos = tagStart;
               break;
            }
         case '\u0014':
         case '\u0015':
         case '\u0016':
            alignChanged = 1;
            // Codes 0x14, 0x15 and 0x16 give alignment 0, 1 and 2.
            nextAlign = ch - 20;
            if (centered && align == 1 && nextAlign == 0 && x > segmentStart) {
               lineBreak = 1;
            }

            if (align == 2 && nextAlign != 2 && x > segmentStart) {
               lineBreak = 1;
            }
            break;
         case ' ':
            if (x > segmentStart) {
               x += spaceWidth;
            }

            while (pos < length && text.charAt(pos) == ' ') {
               pos++;
            }
            break;
         default:
            {
               pos--;
               int wordStart = pos;
               int lastFit = -1;
               int room = rightEdge - x;
               int breakAfter = 0;
               int fullWidth = rightMargin - leftMargin;
               // The run is extended space by space while it still fits, so one entry can hold
               // several words; it ends at a newline, tab, control code or end of text.
               for (; pos <= length; pos++) {
                  int next;
                  if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                        || next >= 19 && next <= 28 || next == -1) {
                     int width;
                     if ((width = measureText(fontId, text.substring(wordStart, pos))) > room) {
                        if (lastFit >= 0) {
                           pos = lastFit;
                           // Ends the line after this run when the next word, measured from the
                           // last fit, would fit a whole empty line.
                           if (next == 32 && width - wordWidth < fullWidth) {
                              breakAfter = 1;
                           }
                           break;
                        }

                        // A word that does not fit the rest of this line but fits an empty one is
                        // moved down whole by rewinding to its start.
                        if (room < fullWidth && width < fullWidth) {
                           pos = wordStart;
                           lineBreak = 1;
                           break;
                        }

                        // the word is wider than a line: split it
                        pos = wordStart + 1;
                        int partWidth;
                        int fitWidth = partWidth = measureText(fontId, text.substring(wordStart, pos));
                        for (; partWidth < room; partWidth = measureText(fontId, text.substring(wordStart, pos))) {
                           pos++;
                           fitWidth = partWidth;
                        }

                        wordWidth = fitWidth;
                        // If not even one character fits: break the line when that character fits
                        // a full line, otherwise place it anyway so the loop always advances.
                        if (wordStart == --pos) {
                           if (partWidth < fullWidth) {
                              lineBreak = 1;
                              break;
                           }

                           pos++;
                           wordWidth = measureText(fontId, text.substring(wordStart, pos));
                        }
                        break;
                     }

                     lastFit = pos;
                     wordWidth = width;
                     if (next != 32) {
                        // Trailing spaces before a hard terminator are dropped so they add no
                        // width to the entry.
                        while (text.charAt(pos - 1) == ' ') {
                           pos--;
                        }

                        int trimmedWidth = 0;
                        if (pos > wordStart) {
                           trimmedWidth = measureText(fontId, text.substring(wordStart, pos));
                        }

                        wordWidth = trimmedWidth;
                        break;
                     }
                  }
               }

               if (lineBreak == 0) {
                  itemX = x;
                  segmentEnd = x += wordWidth;
                  animationFrames[wordPos++] = (short) wordStart;
                  animationFrames[wordPos++] = (short) (pos - wordStart);
                  animationFrames[wordPos++] = (short) itemX;
                  animationFrames[wordPos++] = (short) lineY;
                  animationFrames[wordPos++] = (short) wordWidth;
                  animationFrames[wordPos++] = (short) lineHeight;
                  if (breakAfter != 0) {
                     lineBreak = 1;
                  }

                  if (rowHeight < lineHeight) {
                     rowHeight = lineHeight;
                  }
               }
               break;
            }
         }

         if (pos == length) {
            lineBreak = 1;
         }

         if (alignChanged != 0 || lineBreak != 0) {
            if (activeCount < x) {
               activeCount = x;
            }

            if (align != 0) {
               // shift the finished segment for right or centred alignment
               int shift = rightEdge - segmentEnd;
               if (align == 2) {
                  // Centred shift rounds up: a segment ending at 61 on a 100-pixel edge gives
                  // shift 39, then 20.
                  shift = (shift + 1) / 2;
               }

               while (alignWordStart < wordPos) {
                  if (animationFrames[alignWordStart] >= 0) {
                     animationFrames[alignWordStart + 2] += shift;
                     alignWordStart += 6;
                     continue;
                  }

                  alignWordStart++;
               }

               for (; alignItemStart < itemPos; alignItemStart += 4) {
                  animFrames[alignItemStart + 1] += shift;
               }

               // After a right-aligned run, the right edge becomes that run's new left edge, so
               // later text on the line must stay left of it.
               if (align == 1) {
                  activeCount = rightEdge;
                  x = segmentStart;
                  rightEdge = segmentStart + shift;
               } else if (nextAlign == 1) {
                  x = segmentEnd;
               } else {
                  x = segmentStart;
                  rightEdge -= segmentEnd;
               }
            } else {
               // Left-aligned entries need no shift, so the cursors skip past them.
               alignWordStart = wordPos;
               alignItemStart = itemPos;
            }

            segmentStart = x;
            alignChanged = 0;
            align = nextAlign;
         }

         if (lineBreak != 0) {
            // centre the row's entries vertically within the row height
            while (rowWordStart < wordPos) {
               if (animationFrames[rowWordStart] >= 0) {
                  // Each entry is centred in its row, e.g. a 10-pixel word on a 16-pixel row moves
                  // down 3.
                  animationFrames[rowWordStart + 3] += (rowHeight - animationFrames[rowWordStart + 5]) / 2;
                  rowWordStart += 6;
                  continue;
               }

               rowWordStart++;
            }

            for (; rowItemStart < itemPos; rowItemStart += 4) {
               animFrames[rowItemStart + 2] += (rowHeight - animFrames[rowItemStart + 3]) / 2;
            }

            lineY += rowHeight;
            rowHeight = lineHeight;
            // Margins set by a float hold until a line starts below its bottom.
            if (lineY > floatBottom) {
               x = 0;
               rightEdge = maxWidth;
               leftMargin = 0;
               rightMargin = maxWidth;
            } else {
               x = leftMargin;
               rightEdge = rightMargin;
            }

            segmentStart = x;
            segmentEnd = x;
            lineBreaks[lineCount] = (short) lineY;
            lineCount++;
         }
      }

      // Adds line starts until the text extends past any float still open.
      while (lineY <= floatBottom) {
         lineY += lineHeight;
         lineBreaks[lineCount] = (short) lineY;
         lineCount++;
      }

      // mapColumns is the total height, armor and multiplier the used lengths of the two entry
      // arrays, tileWidth the number of line starts and activeCount the widest line.
      mapColumns = lineY;
      armor = wordPos;
      multiplier = itemPos;
      tileWidth = lineCount;

      // first line from which the rest of the text fits in the visible height
      while (lineCount > 1) {
         lineCount--;
         if (lineBreaks[tileWidth - 1] - lineBreaks[lineCount - 1] > maxHeight) {
            lineCount++;
            break;
         }
      }

      // pageCount is the first line from which the remaining text fits maxHeight, so pageCount - 1
      // is the last scroll stop.
      pageCount = lineCount;
      drawShadow = true;
      showLoadingMessage = false;
   }

   private static void drawLayout(int fontId, int x, int y, int offsetY) {
      if (!drawShadow) {
         return;
      }

      int color = graphics.getColor();
      int baseFont = fontId;
      int index = 0;
      int clipX = canvasHeight;
      int clipTop = clipY;
      int clipWidth = clipW;
      int clipHeight = cameraX;
      int clipRight = clipX + clipWidth;
      int clipBottom = clipTop + clipHeight;
      int top = y - 1;
      // The clip spans the box minus the vertical centring offset on both sides, and its right
      // edge never exceeds 240.
      int bottom = top + boxH - ((barY - viewY) << 1) + 2;
      int left = clipX < 0 ? 0 : clipX;
      int upper = top > clipTop ? top : clipTop;
      setClipRect(left, upper, (240 < clipRight ? 240 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);

      while (index < armor) {
         if (animationFrames[index] >= 0) {
            int rowY;
            // Entries are stored top to bottom, so the first one below the visible height ends the
            // loop; those above are skipped while their markers are still applied.
            if ((rowY = animationFrames[index + 3] - offsetY) > -animationFrames[index + 5] && rowY <= coins) {
               int drawY = rowY + y;
               int drawX = x + animationFrames[index + 2];
               short start = animationFrames[index];
               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               drawText(fontId, messageText.substring(start, start + animationFrames[index + 1]), drawX, drawY, 20);
            } else if (rowY >= 0) {
               break;
            }

            index += 6;
            continue;
         }

         int code;
         // Font code 0 restores the font passed in; colour code 0 restores the colour in effect on
         // entry.
         if ((code = -animationFrames[index] - 1) < 16383) {
            fontId = code == 0 ? baseFont : 1024;
         } else {
            code -= 16383;
            int newColor;
            if (code == 0) {
               newColor = color;
            } else {
               switch (code) {
               case 2:
                  newColor = 8108741;
                  break;
               case 3:
                  newColor = 13925550;
                  break;
               default:
                  newColor = 11329512;
                  break;
               }
            }

            graphics.setColor(newColor);
         }

         index++;
      }

      for (int item = 0; item < multiplier; item += 4) {
         int itemY;
         if ((itemY = animFrames[item + 2] - offsetY) >= -animFrames[item + 3] && itemY < coins) {
            int itemX = x + animFrames[item + 1];
            drawItem(animFrames[item], itemX, itemY + y);
         } else if (itemY >= 0) {
            break;
         }
      }

      // Clip and colour are restored so markers never leak into later drawing.
      setClipRect(clipX, clipTop, clipWidth, clipHeight);
      graphics.setColor(color);
   }

   private static void setupBox(int fontId, String text, int x, int y, int width, int height, int padX, int padY, int flags, boolean store) {
      int innerHeight = height - (padY << 1);
      int innerWidth = width - (padX << 1);
      // Two pixels of width are held back from the text area.
      layoutText(-1, fontId, text, innerWidth - 2, innerHeight, store, true);
      if ((charsPerLine = innerHeight / getFontHeight(fontId)) < 1) {
         charsPerLine = 1;
      }

      boxLines = 1;
      // Counts pages; pageIndex is scratch here and is reset to 0 further down.
      for (int line = 1; line < tileWidth; line++) {
         if (lineBreaks[line] - lineBreaks[pageIndex] >= coins) {
            pageIndex = line - 1;
            boxLines++;
         }
      }

      bulletX = pageCount - 1;
      viewX = x + padX;
      viewY = y + padY;
      boxW = width - (padX << 1);
      boxH = height - (padY << 1);
      attackTarget = viewX;
      barY = viewY;
      int textHeight;
      if ((textHeight = mapColumns) < boxH) {
         // Text shorter than the box is centred vertically by moving barY down half the spare
         // height.
         barY += (boxH - textHeight) >> 1;
      }

      // Bits 4 and 8 fit the box height to one-page text (both centre, 4 alone bottom, 8 alone
      // top); bits 1 and 2 trim the width to the widest line.
      if (flags != 0) {
         if (boxLines == 1) {
            int spare = height - (padY << 1) - textHeight;
            if ((flags & 4) != 0 && (flags & 8) != 0) {
               viewY += spare >> 1;
               boxH -= spare;
            } else if ((flags & 4) != 0) {
               viewY = barY = viewY + boxH - textHeight;
               boxH = textHeight;
            } else if ((flags & 8) != 0) {
               barY = viewY;
               boxH = textHeight;
            }
         }

         int spareX = width - (padX << 1) - activeCount;
         if ((flags & 1) != 0 && (flags & 2) != 0) {
            viewX += spareX >> 1;
            boxW -= spareX;
         } else if ((flags & 1) != 0) {
            viewX += spareX >> 1;
            boxW -= spareX >> 1;
         } else if ((flags & 2) != 0) {
            boxW -= spareX >> 1;
         }
      }

      // Padding is added back only after the flags have shrunk the inner box.
      viewX -= padX;
      viewY -= padY;
      boxW += padX << 1;
      boxH += padY << 1;
      animSpeed = fontId;
      pageIndex = 0;
      if (store) {
         playerX = viewX;
         playerY = viewY;
         playerDirection = boxW;
         playerFrame = boxH;
         playerState = attackTarget;
         playerSpeed = barY;
      }
   }

   private static boolean handleScrollKey(int key) {
      // camX is a line offset shifted left by 10; key 4 off a line boundary first snaps back to
      // the current line, unless a flick is paused.
      if (key == 4 && (camX & 1023) != 0 && !isFlicking()) {
         scrollTo(250, -(camX - (lineBreaks[pageIndex] << 10)));
         return true;
      }

      // Keys 2 and 4 step one page and return false at either end without moving.
      if (key == 2 && ++pageIndex > bulletX) {
         pageIndex = bulletX;
         return false;
      }

      if (key == 4 && --pageIndex < 0) {
         pageIndex = 0;
         return false;
      }

      scrollTo(250, (lineBreaks[pageIndex] << 10) - camX);
      return true;
   }

   private static void shiftView(int newX, int newY) {
      // View and text origin move by the same amount, keeping the centring offset.
      int dx = newX - attackTarget;
      int dy = newY - barY;
      attackTarget = newX;
      barY = newY;
      viewX += dx;
      viewY += dy;
   }

   private static String showDialog(String prompt, String initialText, int mode, int maxLength) {
      highScore = 26;
      keyChars = readBytes(0, 0, 51, (byte[]) null);
      keyCharOffsets = readBytes(0, 51, 11, (byte[]) null);
      bonusTimer = 8;
      // A null initial text starts the entry empty, and the returned string is never null.
      if (initialText == null) {
         inputText = "";
      } else {
         inputText = initialText;
      }

      charCycleIndex = 0;
      textInputActive = true;
      randomSeeded = false;
      lastInputKey = -1;
      lastInputTime = currentTime;
      // Sound is off while the dialog runs and restored on return.
      boolean savedSound = inGame;
      inGame = false;
      resetKeys();
      fullRedraw = true;
      // Runs until the entry is finished or thread is cleared; while paused is true it only
      // sleeps in 100 ms steps.
      while (!randomSeeded && thread != null) {
         while (paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (thread == null) {
               break;
            }
         }

         updateTiming();
         processKeys();
         if (thread == null) {
            break;
         }

         instance.requestRepaint();
         // wait until the frame has been painted
         do {
            // inputReceived is cleared every pass, so this spins until paintDone is set with no inputReceived
            // set since.
            inputReceived = false;
            try {
               Thread.yield();
            } catch (Exception e) {
            }
         } while (!paintDone || inputReceived);

         fullRedraw = false;
      }

      keyChars = null;
      keyCharOffsets = null;
      textInputActive = false;
      inGame = savedSound;
      return inputText;
   }

   private static int findCharIndex(int font, char ch) {
      // Characters not in the font's table give index 0.
      for (int index = 0; index < fontData[3 + (font + 1 - 3)] - fontData[3 + (font - 3)]; ++index) {
         if (fontData[4 + (fontData[3 + (font - 3)] + index)] == ch) {
            return index;
         }
      }

      return 0;
   }

   private static void drawGlyphs(int font, String text, int x, int y) {
      for (int i = 0; i < text.length(); ++i) {
         int glyph = findCharIndex(font, text.charAt(i));
         byte frame;
         // A frame of 0 draws nothing but still advances x by the glyph's width.
         if ((frame = fontData[37 + (fontData[36 + (font - 3)] + glyph)]) > 0) {
            drawFrame(frame - 1, x + fontData[2 + (fontData[1 + (font - 3)] + glyph)], y + fontData[3 + (fontData[2 + (font - 3)] + glyph)], 20, 0);
         }

         x += fontData[1 + (fontData[font - 3] + glyph)];
      }
   }

   private static int abs(int value) {
      return value < 0 ? -value : value;
   }

   private static int nextRandom() {
      if (random == null) {
         random = new Random();
      }

      // The mask keeps the result non-negative; the generator is created on first use.
      return random.nextInt() & Integer.MAX_VALUE;
   }

   private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
      if (x < 240 && x + width >= 0 && y < 320 && y + height >= 0 && width >= 0 && height >= 0) {
         // Colour and row run in 8.8 fixed point; steps must be non-zero. Height 100 in 8 steps
         // gives bands every 12.5 pixels, each drawn 13 high so truncation leaves no gaps.
         int stepY = (height << 8) / steps;
         int bandHeight = (stepY >> 8) + 1;
         int red = fromColor >> 16 & 255;
         int green = fromColor >> 8 & 255;
         int blue = fromColor & 255;
         int redStep = ((toColor >> 16 & 255) - red << 8) / steps;
         int greenStep = ((toColor >> 8 & 255) - green << 8) / steps;
         int blueStep = ((toColor & 255) - blue << 8) / steps;
         int redAcc = red << 8;
         int greenAcc = green << 8;
         int blueAcc = blue << 8;
         for (int rowY = y << 8; rowY < y + height << 8; rowY += stepY) {
            // Rows from 320 down are never drawn.
            if (rowY >> 8 >= 320) {
               return;
            }

            graphics.setColor(redAcc << 8 & 0xff0000 | greenAcc & 0xff00 | blueAcc >> 8 & 0xff);
            graphics.fillRect(x, rowY >> 8, width, bandHeight);
            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
         }
      }
   }

   private static String insertSeparators(String digits, String separator) {
      StringBuffer buffer = new StringBuffer();
      int length = digits.length();
      // Leading group holds length % 3 digits: "1234567" with "," gives "1,234,567"; with 6 digits
      // no separator leads, and empty input gives "".
      int start = length % 3;
      buffer.append(digits.substring(0, start));

      for (int pos = start; pos < length; pos += 3) {
         if (pos > 0) {
            buffer.append(separator);
         }

         buffer.append(digits.substring(pos, pos + 3));
      }

      return buffer.toString();
   }

   private static void fillPattern(int frame) {
      int frameWidth = getFrameWidth(frame);
      int frameHeight = getFrameHeight(frame);

      // Tiles the whole 240 by 320 screen; frame width and height must be positive or the loops
      // never end.
      for (int y = 0; y < 320; y += frameHeight) {
         for (int x = 0; x < 240; x += frameWidth) {
            drawFrame(frame, x, y, 20, 0);
         }
      }
   }

   private static void fillPatternArea(int frame, int x, int y, int width, int height) {
      // The clip kept in canvasHeight, clipY, clipW and cameraX is saved and restored around the
      // tiling.
      int savedX = canvasHeight;
      int savedY = clipY;
      int savedWidth = clipW;
      int savedHeight = cameraX;
      setClipRect(x, y, width, height);
      int frameWidth = getFrameWidth(frame);
      int frameHeight = getFrameHeight(frame);

      for (int rowY = y; rowY < y + height; rowY += frameHeight) {
         for (int colX = x; colX < x + width; colX += frameWidth) {
            drawFrame(frame, colX, rowY, 20, 0);
         }
      }

      setClipRect(savedX, savedY, savedWidth, savedHeight);
   }

   // Eased blend between from and to, t paused from 0 to 1024
   private static int easeInterpolate(int from, int to, int t, int unused1, int unused2) {
      if (t < 0) {
         return from;
      }
      if (t > 1024) {
         return to;
      }

      int slope = 131072 - (-1 << 16);
      return (from * (1024 - (t * (t * -128 + slope) >> 16)) + to * (t * (t * -128 + slope) >> 16)) / 1024;
   }

    // Fixed-point helpers; operands are shifted right by 7 bits before use
    private static int mulFixed(int a, int b) { return (a >> 7) * (b >> 7); }
    /**
     * With 14-bit fixed values, shifting each operand by 7 keeps products and quotients at 14
     * bits, dropping the low 7 bits.
     */
    private static int divFixed(int a, int b) { return ((a << 7) / b) << 7; }

    // Move 'cur' toward 'target' by a scaled step plus drag, stopping at target
    private static int clampStep(int cur, int target, int speed, int drag) {
        int delta = target - cur;
        // Equals delta * speed >> 14; drag pushes the step further along the motion, and any
        // overshoot lands exactly on target.
        int step  = (delta >> 7) * (speed >> 7);
        if (delta < 0) { if (step - drag < delta) return target; step -= drag; }
        else           { if (step + drag > delta) return target; step += drag; }
        return cur + step;
    }

    /**
     * Moves the point held in ctx[0], ctx[1] (shifted left by 14) toward (tx, ty),
     * snapping to the target once the step factor reaches one.
     */
    private static void steerToward(int[] ctx, int tx, int ty, int dragBase, int dragScale) {
        int target_a = tx << 14;
        int target_b = ty << 14;

        int delta_a = target_a - ctx[0];
        int delta_b = target_b - ctx[1];

        int absA = abs(delta_a);
        int absB = abs(delta_b);

        if (absA <= 0 && absB <= 0) {
            ctx[0] = target_a;
            ctx[1] = target_b;
            return;
        }

        // The factor is dragBase plus dragScale over the longer distance, so when dragBase is 0
        // any distance up to dragScale snaps at once.
        int drag = dragBase + divFixed(dragScale, (absA > absB) ? absA : absB);

        // Below 16384 (one in 14-bit) both axes move the same fraction of their distance, keeping
        // the path straight.
        if (drag < (1 << 14)) {
            ctx[0] += mulFixed(drag, delta_a);
            ctx[1] += mulFixed(drag, delta_b);

        } else {
            ctx[0] = target_a;
            ctx[1] = target_b;

        }
    }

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
            if ((width = measureText(1024, texts[start + k])) > best) {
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
        clearSoftKeys();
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
        clearSoftKeys();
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
        clearSoftKeys();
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
        customParams = new int[24];
        levelData = new byte[16];
    }

    private static void updateGame2(final int elapsed) {
        effectY = elapsedMs / 1000;
        final int stage = timers[3] >> 14;
        final int step = waveNumber;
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
                final int[] counts = customParams;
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
        if (effectTimer > 0) {
            effectTimer -= elapsed;
        }
        if (levelData[0] != 0 && effectTimer <= 0) {
            final byte first = levelData[0];
            for (int i = 0; i < 14; ++i) {
                levelData[i] = levelData[i + 1];
            }
            levelData[15] = 0;
            // A queued slot is a 1-based building record index. Non-positive entries are removed
            // without starting the 800 ms delay.
            if (first > 0) {
                if (buildings[(first - 1) * 6 + 5] == 100) {
                    buildings[(first - 1) * 6 + 5] = 0;
                }
                int kindNow = 0;
                if ((kindNow = buildings[(first - 1) * 6]) >= 9 && kindNow <= 12) {
                    // Kinds 9..12 map to slot types 24..27.
                    freeSlotsOfType(kindNow + 24 - 9);
                }
                computeBuildingBounds(markers, first);
                final int drawX = randomSeedForTile(buildings[(first - 1) * 6 + 1], buildings[(first - 1) * 6 + 2]) + (randomSeedForTile(0, 1) >> 1 & 0xFFFFF00);
                drawPanel(drawX, 1200, 2);
                final int sound = 19;
                playSound(19, 1, 1);
                updateSelectableTiles();
                findKeyBuildings();
                effectTimer = 800;
            }
        }
        int seconds = 0;
        if ((seconds = (elapsedMs - boostTimer) / 1000) >= customParams[23] && findBuilding(1) == 0 && findTypePair(26, markers)) {
            boolean ok = false;
            if (1 << getCurrentSlot() == 256 || 1 << getCurrentSlot() == 512) {
                ok = true;
            }
            final boolean flag = ok;
            spawnUnit(markers[0], flag, false, 0);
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
            if ((delta = value - countBuildings(kind)) > 0) {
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
            ++freeModeCommandLevel;
            applyCommandLevel();
            applyPlayerStats();
            slot = -1;
        }
        else if (event == 17) {
            customParams[event] = value;
            pickSlot();
        }
        else if (event == 18) {
            customParams[event] = value;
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
                    if (buildings[offset] == 0 && buildings[offset + 3] == -1 && (buildings[offset + 5] >> 16) == kind) {
                        buildings[offset] = kind;
                        buildings[offset + 3] = (short) buildings[offset + 5];
                        buildings[offset + 5] = 0;
                        index = offset / 6 + 1;
                        break;
                    }
                    offset += 6;
                }
                int found = index;
                if (target == 8) {
                    ++armorLevel;
                }
                if (found > 0) {
                    buildings[(found - 1) * 6 + 3] = 1;
                    if (stage >= 2 && stage < 5) {
                        buildings[(found - 1) * 6 + 5] = 100;
                    }
                    slot = found;
                    changed = true;
                }
                else {
                    final int other = findBuilding(target);
                    if (other > 0) {
                        final int count = 1 + buildings[(other - 1) * 6 + 3];
                        buildings[(other - 1) * 6 + 3] = count;
                        slot = other;
                        changed = true;
                    }
                }
            }
            findKeyBuildings();
        }
        // Only the last slot touched is queued. When all 16 queue entries are full it is dropped.
        // A -1 from event 16 is taken off the queue later without drawing anything.
        if (stage >= 2 && stage < 5 && slot != 0) {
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
        if (customParams[17] == 0) {
            currentSlot = -1;
        }
        else {
            int candidate;
            do {
                // Draws until it hits a set bit of the mask, so it ends only because the mask is
                // non-zero.
                candidate = randomBelow(32);
            } while ((customParams[17] & 1 << candidate) == 0x0);
            currentSlot = candidate;
        }
        boostTimer = elapsedMs;
    }

    private static void flushSaveData() {
        if (saveDirty) {
            if (bossFlag) {
                saveOptions();
                bossFlag = false;
            }
            // Written only when something changed since the last flush.
            putCachedBytes("ssp", saveData);
            saveDirty = false;
        }
    }

    private static void loadSettingsDefaults() {
        for (int i = 3; i <= 4; ++i) {
            options[i] = 0;
        }
        options[4] = 1;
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
            saveData[442] = (byte) slotIndex;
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
        return saveData[offset + slotIndex];
    }

    private static void writeSaveByte(final int offset, final int value) {
        saveData[offset + slotIndex] = (byte) value;
        saveDirty = true;
    }

    private static int readSaveInt(final int offset) {
        // Offsets below 394 have one 4-byte int per difficulty. Offsets from 394 up are shared.
        final int pos = (offset >= 394) ? offset : (offset + (slotIndex << 2));
        return ((saveData[pos] & 0xFF) << 24) + ((saveData[pos + 1] & 0xFF) << 16) + ((saveData[pos + 2] & 0xFF) << 8) + (saveData[pos + 3] & 0xFF);
    }

    private static void writeSaveInt(final int offset, final int value) {
        final int pos = (offset >= 394) ? offset : (offset + (slotIndex << 2));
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
        if (pendingEvent != screen) {
            stopAllSounds();
            pendingEvent = -1;
            pendingEvent = screen;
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
            timers[i + 2] = (high << 16 & 0xFFFF0000) | (low & 0xFFFF);
            timers[i + 1] = 0;
        }
        // Overrides the zero just written to the first triple.
        timers[1] = 16384;
        updateTimers(true);
    }

    private static void drawHeroSprite() {
        int heroFrame = -1;
        int heroAnim = 0;

        // A result above 0 is a 1-based index into the six-int building records.
        int slideIdx = findBuildingAt(cameraTargetX, cameraTargetY);
        if (slideIdx > 0) {
            heroAnim = buildings[(slideIdx - 1) * 6];
        }
        int animBase = heroAnim;

        // Only the integer part of the 14-bit fixed-point offset moves the hero.
        int heroX = mapOriginX + (enemyType[0] >> 14);
        int heroY = mapOriginY + (enemyType[1] >> 14);

        int st = peekState(0);
        int stateVal = st;

        if (stateVal == 21) {
            heroFrame = tutorialMode == 1 ? 205 : (tutorialMode == 2 ? 206 : 65);
        } else if (stateGroups[4] || animBase < 9 || animBase > 12) {
            int slotParam;
            if ((stateVal == 20 || stateVal == 11) && (slotParam = getSlotParam(34)) > 0) {
                // sway sideways with the slot parameter as the sine phase
                heroFrame = 67;
                // The index is slotParam / 8, masked to the table. The sway is at most an eighth
                // of frame 67's width each way.
                heroX += (sinTable[slotParam << 2 >> 5 & 511] * (getFrameWidth(67) >> 3) >> 14);
            } else {
                heroFrame = 65;
            }
        } else {
            heroFrame = 200;
            heroY -= 22;
            heroX -= 5;
            drawFrame(201 + (aiTimer / 200 % 4), heroX, heroY, 20, 0);
        }

        drawFrame(heroFrame, heroX, heroY, 20, 0);
    }

    /**
     * Moves an icon from the centre of a 10-unit grid cell to its target centre, arriving at
     * animTime 8192, and scales it per axis. The cell comes from building record animState, which
     * is 1-based, with 0 meaning no move. animTime is 14-bit fixed point, and from 16384 on the
     * icon sits unscaled at its target. Returns the top-left corner even when iconType has no
     * frame.
     */
    private static int drawIconAt(int iconType, int centerX, int centerY, int iconW, int iconH, int animState, int animTime) {
        int cx = centerX + (iconW >> 1);
        int cy = centerY + (iconH >> 1);
        int resultX = cx;
        int resultY = cy;

        if (animTime < 16384) {
            if (animState > 0) {
                int gridX = buildings[(animState - 1) * 6 + 1];
                int gridY = buildings[(animState - 1) * 6 + 2];
                // Cell centre: for gridX 3 this is (30 + 40) / 2 = 35, before the cameraPos
                // offset.
                int mx0 = (gridX * 10 + ((gridX + 1) * 10)) / 2 - cameraPos[0];
                int my0 = (gridY * 10 + ((gridY + 1) * 10)) / 2 - cameraPos[1];
                int t = minOf(animTime, 8192);
                resultX = mx0 + ((cx - mx0) * t / 8192);
                resultY = my0 + ((cy - my0) * t / 8192);
            }
            iconW = iconW * computeScale(animTime, 0) >> 14;
            iconH = iconH * computeScale(animTime, 1) >> 14;
        }

        int drawX = resultX - (iconW >> 1);
        int drawY = resultY - (iconH >> 1);

        int frame = -1;
        if (iconType == 0) {
            frame = 31;
        } else if (iconType == 1) {
            frame = 11;
        } else if (iconType == 2) {
            frame = 2;
        } else if (iconType == 3) {
            frame = 885;
        }

        if (frame != -1) {
            drawFramedBox(frame, drawX, drawY, iconW, iconH);
        }

        // packs the top-left corner as x in the high and y in the low 16 bits
        return drawX << 16 & -65536 | drawY & 65535;
    }

    /**
     * Returns a scale per axis in 14-bit fixed point, where 16384 is 1.0. Below t = 8192 it grows
     * linearly as 200 * t >> 14 percent, so t = 4096 gives 50%. From 8192 to 16384 it wobbles
     * around 100% by up to 20%, with the amplitude fading to 0 while the phase runs once round the
     * 512-entry sine table. From 16384 on, minS is 0 or negative, so the result is exactly 1.0.
     */
    private static int computeScale(int t, int axis) {
        int maxS = 100;
        int minS;
        // This local shadows the static phase field, so nothing here changes the field.
        int phase = 0;
        int scale2 = 0;

        if (t >= 8192) {
            int midT = 8192;
            int range = 50;
            int localT = (t - midT) * 100 / range;
            scale2 = 50 * localT >> 14;
            int sweep = 32768;
            // Example: t = 12288 gives localT 8192, scale2 25, phase 8192 (table index 256, half a
            // turn) and minS 10.
            phase = scale2 * sweep / range / 2;
            minS = 20 * (50 - scale2) / 50;
        } else {
            maxS = 100 * (t * 100 / 50) >> 14;
            minS = 0;
        }

        int result = maxS;
        if (minS > 0) {
            // wobble around 100% with a fading sine amplitude
            result = 100 + (minS * (axis == 0 ? sinTable[(phase >> 5) & 0x1FF] : sinTable[((phase >> 5) + 128) & 0x1FF]) >> 14);
        }

        result = result * 16384 / 100;

        return result;
    }

    /**
     * Nine-slice box. The base frame is the top-left corner, +6 top-right, +2 bottom-left and +8
     * bottom-right. +3 and +5 are the top and bottom edges, +1 and +7 the left and right edges,
     * and +4 the centre. All corners take the base frame's size.
     */
    private static void drawFramedBox(int frameBase, int x, int y, int w, int h) {
        int cornerW = getFrameWidth(frameBase);
        int cornerH = getFrameHeight(frameBase);

        int innerW = w - (cornerW << 1);
        int innerH = h - (cornerH << 1);

        // A box narrower than two corners grows to exactly two corners and stays centred: w 10
        // with cornerW 8 gives innerW -6, so x moves 3 left and w becomes 16.
        if (innerW < 0) {
            x += innerW / 2;
            innerW = 0;
            w = cornerW << 1;
        }
        if (innerH < 0) {
            y += innerH / 2;
            innerH = 0;
            h = cornerH << 1;
        }

        int right = x + w;
        int bottom = y + h;

        drawFrame(frameBase, x, y, 20, 0);
        drawFrame(frameBase + 6, right - cornerW, y, 20, 0);
        drawFrame(frameBase + 2, x, bottom - cornerH, 20, 0);
        drawFrame(frameBase + 8, right - cornerW, bottom - cornerH, 20, 0);

        if (innerW > 0) {
            fillPatternArea(frameBase + 3, x + cornerW, y, innerW, cornerH);
            fillPatternArea(frameBase + 5, x + cornerW, bottom - cornerH, innerW, cornerH);
        }

        if (innerH > 0) {
            fillPatternArea(frameBase + 1, x, y + cornerH, cornerW, innerH);
            fillPatternArea(frameBase + 7, right - cornerW, y + cornerH, cornerW, innerH);

            if (innerW > 0) {
                fillPatternArea(frameBase + 4, x + cornerW, y + cornerH, innerW, innerH);
            }
        }
    }

    private static void drawHeader() {
        fillPattern(63);
    }

    /**
     * texts[78] gets the value, with texts[79] separators inserted, at placeholder 1.
     */
    private static String formatNumberLabel(int value) {
        String formatStr = texts[78];
        String commaStr = texts[79];
        String formattedNumber = insertSeparators(new StringBuffer().append(value).toString(), commaStr);
        return replacePlaceholder(formatStr, formattedNumber, 1);
    }

    /**
     * Splits the time into six digit texts: hour tens, hour ones, minute tens, minute ones,
     * second tens, second ones. texts[66] takes them with hours and texts[65] without. 59
     * seconds gives 0, 0, 0, 0, 5, 9.
     */
    private static String formatTime(int totalSeconds, boolean includeHours) {
        int secs = totalSeconds % 60;
        int secTens = secs / 10;
        int secOnes = secs % 10;

        int minutesTotal = totalSeconds / 60;
        int hoursTotal = minutesTotal / 60;

        int hoursStr = hoursTotal / 10;
        int hoursOnes = hoursTotal % 10;
        int minSt = minutesTotal;
        if (!includeHours) {
            minSt = minutesTotal % 60;
        }
        int minTens = minSt / 10;
        int minOnes = minSt % 10;

        String formatted;
        String[] args = {
                new StringBuffer().append(hoursStr).toString(),
                new StringBuffer().append(hoursOnes).toString(),
                new StringBuffer().append(minTens).toString(),
                new StringBuffer().append(minOnes).toString(),
                new StringBuffer().append(secTens).toString(),
                new StringBuffer().append(secOnes).toString()
            };
        formatted = formatString(includeHours ? texts[66] : texts[65], args);
        return formatted;
    }

    private static void drawRowList(int playerValue, boolean drawTwoRows) {
        int rowOffset = 0;
        int rowH = 14;

        for (int row = 0; row < 2; row++) {
            int i = barSize[0];
            int j = i >> 1;
            int k = i - barSize[3] >> 1;
            int slideScale = timers[0];

            // slides the bar in while the scale is below 1.0
            int l1 = 0;
            if (slideScale != 16384) {
                l1 = -i + (slideScale * i >> 14);
            }
            int centerY = l1 + rowOffset;

            int l4 = maxOf(0, i - rowH - j);

            int tileStart = 0;
            if (row == 1 || !drawTwoRows) {
                tileStart = 24;
                drawFrame(165 + row * 3, 240, centerY + j + l4, 24, 0);
            }

            for (int l6 = 240 - tileStart; l6 > -24; l6 -= 24) {
                drawFrame(164 + row * 3, l6, centerY + j + l4, 24, 0);
            }

            graphics.setColor(row == 0 ? 13562357 : 16109289);
            graphics.fillRect(0, centerY, 240, j);
            drawFrame(163 + row * 3, 240, centerY + j, 40, 0);
            graphics.setColor(row == 0 ? 10413563 : 16490193);
            graphics.fillRect(0, centerY + j, 240, l4);

            graphics.setColor(11329512);
            if (row == 0) {
                String message = formatNumberLabel(playerValue);
                if (playMode == 1) {
                    int textY = centerY + j - getFontHeight(1024) / 2;
                    drawText(1024, message, 72, textY, 17);
                    drawText(1024, formatTime(effectY, true), 168, textY, 17);
                } else if (stateGroups[4]) {
                    drawText(1024, replacePlaceholder(texts[217], formatNumberLabel(readSaveInt(258)), 1), 120, centerY + (i - getFontHeight(1024) >> 1), 17);
                } else {
                    int totalHp = getLevelParam(12) + getLevelParam(24);
                    int currentHp = getLevelParam(14) + getLevelParam(24);
                    playerValue = minOf(playerValue, currentHp);
                    int barDrawW = barSize[2];
                    int barDrawX = 139 - barDrawW / 2;
                    int playerBarW = barDrawW * 80 / 100;
                    int enemyBarW = barDrawW - playerBarW;
                    int barH = barSize[3];
                    int playerBarX = barDrawX;
                    int enemyBarX = barDrawX + 17;
                    int enemyBarEndX = barDrawX + barDrawW - 17;
                    int barY = centerY + k;

                    drawVerticalFrame(playerBarX, barY, barH, 259);
                    drawHorizontalFrame(enemyBarX, barY, playerBarW - 17, barH, 262);
                    drawHorizontalFrame(playerBarX + playerBarW, barY, enemyBarW - 17, barH, 265);
                    drawVerticalFrame(enemyBarEndX, barY, barH, 268);
                    // totalHp must be nonzero. The first 80% of the bar shows playerValue up to
                    // totalHp; a barDrawW of 100 splits into 80 and 20.
                    int filledW = playerBarW * playerValue / totalHp;
                    drawHorizontalFrame(playerBarX, barY, minOf(filledW, 17), barH, 271);
                    // drawHorizontalFrame draws nothing for widths of zero or less, so a fill
                    // shorter than the 17-pixel cap leaves this segment empty.
                    drawHorizontalFrame(enemyBarX, barY, minOf(filledW - 17, playerBarW - 17), barH, 274);

                    if (playerValue > totalHp) {
                        // Only reached when playerValue > totalHp. Since playerValue was capped at
                        // currentHp, currentHp - totalHp is positive here. The surplus fills the
                        // last 20%.
                        int extraW = enemyBarW * (playerValue - totalHp) / (currentHp - totalHp);
                        drawHorizontalFrame(playerBarX + playerBarW, barY, minOf(extraW, enemyBarW - 17), barH, 277);
                        drawHorizontalFrame(enemyBarEndX, barY, minOf(extraW + 17 - enemyBarW, 17), barH, 280);
                    }

                    graphics.setColor(8108741);
                    drawText(1024, message, playerBarX + (barDrawW >> 1), centerY + j + getFontHeight(1024) * -50 / 100, 17);

                    int iconFrame = 242;
                    int iconX = 0;
                    if (slideScale != 16384) {
                        iconX = -getFrameWidth(242) + (slideScale * getFrameWidth(242) >> 14);
                    }

                    if (stage >= 4) {
                        iconFrame += 8;
                    } else {
                        int c6;
                        if (stage == 3 && (c6 = getLevelParam(8) * 1000) > 0) {
                            if (timeLimit == 0) {
                                iconFrame = 242 + maxOf(0, 8);
                            } else {
                                // Example: c6 5000 and timeLimit 2500 give 9 * 2500 / 5000 = 4,
                                // so frame 246. The clamp keeps it within 242..249.
                                iconFrame = 242 + clampValue(9 * (c6 - timeLimit) / c6, 0, 7);
                            }
                        }
                    }

                    drawFrame(iconFrame, iconX, 0, 20, 0);
                }
            } else if (row == 1 && enemyWave > 0) {
                // text wider than the screen scrolls and wraps around
                int j2 = 120 - (enemyWave >> 1);
                int i3 = centerY + (i - getFontHeight(1024) >> 1);
                int j1 = 0;
                if (j2 < 0) {
                    j2 = 0;
                    int j3;
                    // Scrolling starts 500 ticks after infoTextId and repeats every 4000 ticks.
                    // Each period moves the text by its width plus a 60-pixel gap, and the second
                    // copy fills that gap; enemyWave 300 scrolls 360 pixels per period.
                    if ((j3 = aiTimer - infoTextId - 500) > 0) {
                        j1 = enemyWave + 60;
                        j2 = 0 - j1 * (j3 % 4000) / 4000;
                    }
                }

                drawText(1024, promptText, j2, i3, 20);

                int wrapX;
                if (j1 > 0 && (wrapX = j2 + j1) < 240) {
                    drawText(1024, promptText, wrapX, i3, 20);
                }
            }

            // With a single row, only row 0 is drawn, and it gets the end cap at x 240.
            if (!drawTwoRows) {
                return;
            }
            // The next row starts j + l4 + 13 below this one.
            rowOffset += j + l4 + rowH - 1;
        }
    }

    private static void clearScreen() {
        fillPatternArea(20, 0, 0, 240, 320);
    }

    private static void drawScrollingText(int fontId, String text, int x, int y, int textWidth, int width, int marginPx) {
        if (textWidth + (marginPx << 1) <= width) {
            drawText(1024, text, x + (width - textWidth) / 2, y, 20);
        } else {
            // ping-pong scroll with a pause of 200 ticks at each end
            setClipRect(x, y - marginPx, width, 320 - y);
            int t;
            int shift = 0;
            // Example: textWidth 300, width 200 and marginPx 10 leave 180 visible and 120 to
            // scroll. That makes scrollRange 120 * 1000 / 180 + 400 = 1066 and a full cycle 2132
            // ticks.
            int scrollRange = (textWidth - (width - (marginPx << 1))) * 1000 / (width - (marginPx << 1)) + 400;
            t = aiTimer % (scrollRange * 2);
            // Folding the second half back makes the text return the way it came.
            if (t > scrollRange) {
                t = scrollRange * 2 - t;
            }
            if (t >= 200 && t <= scrollRange - 200) {
                shift = -(textWidth - (width - (marginPx << 1))) * (t - 200) / (scrollRange - 400);
            } else if (t > scrollRange - 200) {
                shift = -(textWidth - (width - (marginPx << 1)));
            }
            drawText(1024, text, marginPx + x + shift, y, 20);
            // Restores the full 240 by 320 clip for later drawing.
            setClipRect(0, 0, 240, 320);
        }
    }

    /**
     * Draws one corner frame four times with transforms 0..3. The anchors 20, 24, 40 and 36 equal
     * Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|RIGHT and BOTTOM|LEFT, matching where each corner is
     * placed. Edges are solid fills of borderThickness; only the frame width is measured, so
     * corners count as square.
     */
    private static void drawPanel(int x, int y, int w, int h, int frameBase, int borderThickness, int color) {
        int cornerSize = getFrameWidth(frameBase);
        int innerWidth = w - (cornerSize << 1);
        int innerHeight = h - (cornerSize << 1);

        drawFrame(frameBase, x, y, 20, 0);
        drawFrame(frameBase, x + w, y, 24, 1);
        drawFrame(frameBase, x + w, y + h, 40, 2);
        drawFrame(frameBase, x, y + h, 36, 3);

        graphics.setColor(color);
        graphics.fillRect(x + cornerSize, y, innerWidth, borderThickness);
        graphics.fillRect(x, y + cornerSize, borderThickness, innerHeight);
        graphics.fillRect(x + cornerSize, y + h - borderThickness, innerWidth, borderThickness);
        graphics.fillRect(x + w - borderThickness, y + cornerSize, borderThickness, innerHeight);
    }

    /**
     * When height is under two caps, the caps overlap and the middle is skipped.
     */
    private static void drawVerticalFrame(int x, int y, int height, int frameBase) {
        int frameHeight = getFrameHeight(frameBase);
        drawFrame(frameBase, x, y, 20, 0);
        drawFrame(frameBase + 2, x, y + height - frameHeight, 20, 0);
        int remainingHeight = height - (frameHeight << 1);
        if (remainingHeight > 0) {
            fillPatternArea(frameBase + 1, x, y + frameHeight, getFrameWidth(frameBase), remainingHeight);
        }
    }

    /**
     * Widths of zero or less draw nothing; drawRowList relies on this for segments that come out
     * negative.
     */
    private static void drawHorizontalFrame(int x, int y, int width, int height, int frameBase) {
        if (width > 0) {
            int frameHeight = getFrameHeight(frameBase);
            fillPatternArea(frameBase, x, y, width, frameHeight);
            fillPatternArea(frameBase + 2, x, y + height - frameHeight, width, frameHeight);
            int remainingHeight = height - (frameHeight << 1);
            if (remainingHeight > 0) {
                fillPatternArea(frameBase + 1, x, y + frameHeight, width, remainingHeight);
            }
        }
    }

    /**
     * Must run after layout[6], layout[7] and gameMode are set, as setupStage does last. Example:
     * a 202-wide text gives layout[0] 216, layout[12] 7 and layout[5] min((216 + 38) >> 1, 103) =
     * 103.
     */
    private static void layoutMenu() {
        int spacingPercent = 100;
        int optionSpacing = 0;
        int extraRows = 0;

        if (gameMode == 4) {
            optionSpacing = 3;
            spacingPercent = 100;
        } else if (gameMode == 6) {
            optionSpacing = 14;
            spacingPercent = 0;
        } else if (gameMode == 5) {
            extraRows = maxOf(20, 20) + 5;
            spacingPercent = 0;
        } else if (gameMode == 3) {
            extraRows = 47;
        }

        // widest of the menu texts, capped at 202
        int maxWidth = layout[6];
        int optionIdx = 319;
        while (optionIdx <= 353) {
            maxWidth = maxOf(maxWidth, measureText(1024, texts[optionIdx]));
            optionIdx++;
        }

        int textWidth = minOf(maxWidth, 202);
        layout[10] = textWidth;

        // Line height is four thirds of the fontSystem height.
        layout[11] = (getFontHeight(1024) << 2) / 3;

        layout[0] = textWidth + 14;

        layout[1] = 14 + layout[11] + layout[7] + optionSpacing;
        layout[4] = layout[1] + extraRows;

        layout[12] = layout[0] - layout[10] >> 1;
        layout[13] = 7;

        layout[8] = layout[0] - layout[6] >> 1;
        int titleBottom = 7 + layout[11];
        layout[9] = titleBottom + optionSpacing * spacingPercent / 100;

        int mag20x = layout[0] + 33 + 5 >> 1;
        layout[5] = minOf(mag20x, 103);
    }

    static {
        isPaused = false;
        tickCount = 0;
        speed = 100;
        // The arguments equal Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        fontSystem = Font.getFont(0, 0, 8);
        lastFontId = -1;
        lastFontFrame = -1;
        texts = new String[422];
        repaintRequested = false;
    }

    private static void setupStage(int subType, int levelIdx) {
        // The random placement below treats a zero entry as free, so the clear must come first.
        fillInts(layout, 0);

        // levelIdx is 1-based and each city record holds 47 ints.
        int slotBase = (levelIdx - 1) * 47;
        int armyType = units[slotBase + 2];

        // layout[15] is 0 or 1 and offsets the frame ids chosen below.
        layout[15] = armyType == 16 ? 1 : 0;

        int typeIdx = typeResourceIndex[armyType];
        int armyVariant = actionCodes[typeIdx - 4];
        int armyBonus = armyVariant == 1 ? 1 : 0;

        splashDone = false;
        selection = 0;
        confirmMode = 0;
        hasBonus = armyBonus != 0;
        gameEnded = false;
        confirmPressed = false;
        soundMenuActive = true;

        if (subType == 9) {
            gameMode = 4;
            for (int k = 0; k < 5; k++) {
                int c4 = 805 + k;
                int c5 = getPackedOffset(c4);
                layout[26 + (k << 1)] = (c5 >> 16) + (getFrameWidth(c4) / 2);
                // The packed offset carries x in the high 16 bits and a signed y in the low 16,
                // hence the shift and the (short) cast.
                layout[26 + (k << 1) + 1] = (short) c5 + (getFrameHeight(c4) / 2);
                // layout[16..20] starts in the order 1..5, which the swaps then scramble.
                layout[16 + k] = k + 1;
            }

            // swap two distinct slots, and a second distinct pair on higher difficulty
            int c6 = randomBelow(5);
            int i3;
            // Redrawing until the values differ makes sure the swap changes the order; the second
            // pair shares neither slot with the first.
            while ((i3 = randomBelow(5)) == c6) {
            }

            swapSlots(c6, i3);

            if (difficulty >= 5) {
                int c7;
                while ((c7 = randomBelow(5)) == c6 || c7 == i3) {
                }
                int c8;
                while ((c8 = randomBelow(5)) == c6 || c8 == i3 || c8 == c7) {
                }

                swapSlots(c7, c8);
            }

            // start every slot just outside the screen
            int maxBubbleRadius = 0;
            for (int pass = 0; pass < 2; pass++) {
                for (int k = 0; k < 5; k++) {
                    if (pass == 0) {
                        int c8 = 805 + k;
                        maxBubbleRadius = maxOf(maxBubbleRadius, maxOf(getFrameWidth(c8), getFrameHeight(c8)));
                    } else {
                        int c9 = layout[16 + k] - 1;
                        int bubbleX = 0;
                        int bubbleY = 0;
                        if (k == 0) {
                            bubbleX = -maxBubbleRadius;
                            bubbleY = -maxBubbleRadius;
                        } else if (k == 1) {
                            bubbleX = 240 + maxBubbleRadius;
                            bubbleY = -maxBubbleRadius;
                        } else if (k == 2) {
                            bubbleX = -maxBubbleRadius;
                            bubbleY = 160;
                        } else if (k == 3) {
                            bubbleX = 240 + maxBubbleRadius;
                            bubbleY = 320 + maxBubbleRadius;
                        } else if (k == 4) {
                            bubbleX = 120;
                            bubbleY = 320 + maxBubbleRadius;
                        }

                        // Positions are stored under the slot's value, not under k, in 14-bit
                        // fixed point.
                        layout[36 + (c9 << 1)] = bubbleX << 14;
                        layout[36 + (c9 << 1) + 1] = bubbleY << 14;
                    }
                }
            }

            selection = 4;
            syncLayoutPositions();
            int c11 = 803 + layout[15];
            layout[6] = getFrameWidth(c11);
            layout[7] = getFrameHeight(c11);
            setTitleText(texts[337]);
        } else if (subType == 13 || subType == 12) {
            compact = subType == 12;
            gameMode = 5 + armyBonus;

            int b;
            if (compact) {
                b = 11;
                layout[16] = b;
                b = 16;
                layout[17] = b;
                b = 38;
                layout[18] = b;
                b = 81;
                layout[19] = b;
                b = 65;
                layout[20] = b;
                b = 93;
                layout[21] = b;
                b = 95;
                layout[22] = b;
                b = 87;
                layout[23] = b;
                b = 120;
                layout[24] = b;
                b = 66;
                layout[25] = b;
            } else {
                b = 32;
                layout[16] = b;
                b = 72;
                layout[17] = b;
                b = 69;
                layout[18] = b;
                b = 92;
                layout[19] = b;
                b = 94;
                layout[20] = b;
                b = 81;
                layout[21] = b;
                b = 118;
                layout[22] = b;
                b = 67;
                layout[23] = b;
                b = 137;
                layout[24] = b;
                b = 47;
                layout[25] = b;
            }

            if (gameMode == 6) {
                for (int k = 0; k < 5; k++) {
                    layout[26 + k] = 0;
                }

                // Difficulty thresholds 1, 3 and 6 give 1 to 4 marked slots; difficulty 4 gives 3.
                // With fewer marks than the five slots, the search can always find a free one.
                int i3 = 1;
                if (difficulty >= 1) {
                    i3++;
                }
                if (difficulty >= 3) {
                    i3++;
                }
                if (difficulty >= 6) {
                    i3++;
                }

                // mark i3 distinct random slots
                do {
                    int b1 = 26 + randomBelow(5);
                    if (layout[b1] == 0) {
                        layout[b1] = 1;
                        i3--;
                    }
                } while (i3 > 0);

                barrelAngle = -1;
                setTitleText(compact ? texts[349] : texts[348]);
            } else {
                barrelX = 4;
                // 4 << 14 = 65536, barrelX in 14-bit fixed point.
                barrelAngle = barrelX << 14;
                baseOffset = randomBelow(16);
                chestCount = randomBelow(8);
                loadTarget = randomBelow(5);

                // chestCount never ends up equal to 4; a 4 becomes 5.
                if (chestCount == barrelX) {
                    chestCount++;
                }

                setTitleText(texts[346]);
            }

            int frameId = (compact ? 815 : 821) + layout[15];
            layout[6] = getFrameWidth(frameId);
            layout[7] = getFrameHeight(frameId);
        } else if (subType == 6 || subType == 7 || subType == 11) {
            if (subType == 6) {
                gameMode = 1;
                setTitleText(texts[323]);
                // layout[25] holds the index of the string right after the title.
                layout[25] = 324;
            } else if (subType == 7) {
                gameMode = 2;
                setTitleText(texts[330]);
                layout[25] = 331;
            } else {
                gameMode = 3;
                setTitleText(texts[339]);
                layout[25] = 340;
                layout[28] = maxOf(0, 8);
                layout[27] = maxOf(1, layout[28]);
                // With layout[28] and layout[27] both 8, this gives 105 + 32 + 16 = 153.
                layout[29] = 105 + 4 * layout[28] + 2 * layout[27];
            }

            int spriteEntry = findSpriteEntry(armyType, 40);
            short b = actionCodes[spriteEntry + 1];
            layout[23] = b;
            layout[21] = b + 1;
            layout[24] = b + 3;
            layout[22] = 839 + layout[15];
            layout[26] = actionCodes[spriteEntry + 3];

            // Difficulty 0 places two 1s and one -1, 2 places one and two, 4 places one and three,
            // and others two and two. At most 4 of the 5 slots fill, so the search for a free slot
            // always ends.
            int v = 2;
            int reportIdx = 2;
            if (difficulty == 0) {
                reportIdx = 1;
            } else if (difficulty == 2) {
                v = 1;
            } else if (difficulty == 4) {
                v = 1;
                reportIdx = 3;
            }

            // place v slots marked 1 and reportIdx slots marked -1 on free random positions
            while (v > 0 || reportIdx > 0) {
                int c4;
                do {
                    c4 = randomBelow(5);
                } while (layout[16 + c4] != 0);

                if (v > 0) {
                    layout[16 + c4] = 1;
                    v--;
                    continue;
                }
                layout[16 + c4] = -1;
                reportIdx--;
            }

            int c15 = getPackedExtent(layout[22]);
            layout[6] = c15 >> 16;
            // Width is in the high and height in the low 16 bits.
            layout[7] = (short) c15;
            selection = -1;
        }

        canSkip = false;
        if (gameMode == 5 || gameMode == 6 || gameMode == 4) {
            canSkip = true;
        }

        // layoutMenu reads layout[6], layout[7] and gameMode, so it runs last.
        layoutMenu();
    }

    /**
     * A negative t gives palette entry 0, unblended. Otherwise levelHeader needs 17 entries of three
     * bytes, read unsigned. Example: t = 57344 (3 << 14 plus 128 << 6) gives an even mix of
     * entries 4 and 5.
     */
    private static void blendPaletteColor(int[] outRGB, int t) {
        int idxA = 0;
        int idxB = 0;
        int blend = 0;
        int wrapBonus = 0;

        if (t >= 0) {
            // t >> 14 selects the palette entry, bits 6..13 the blend towards the next one
            idxA = 1 + (t >> 14) % 16;
            idxB = 1 + idxA % 16;
            if (idxB == 1) {
                // On the wrap from entry 16 to 1, entry 1's red gets 256 added, so red can exceed
                // 255 here.
                wrapBonus = 256;
            }
            blend = t >> 6 & 255;
        }

        for (int ch = 0; ch < 3; ch++) {
            int cA = (levelHeader[idxA * 3 + ch] & 255) * (256 - blend);
            int cB = (levelHeader[idxB * 3 + ch] & 255) + (ch == 0 ? wrapBonus : 0);
            outRGB[ch] = cA + cB * blend >> 8;
        }
    }


	// Sets the result title and plays the sound depending on the result of the game
	private static void refreshMenu()
	{
		int res = computeChoice();

		int idText= 353;
		if( res <0 )
		{
			idText=353;
			playSound( hasBonus?0xC:0x9, 1, 0x1 );
		}
		else if( res == 0)
		{
			idText=352;
			playSound( hasBonus?0xB:0x8, 1, 0x1 );
		}
		else
		{
			if(gameMode == MODE_MULTI_SELECTION)
			{
				idText=338;
				// Save counters are bumped only on a win.
				writeSaveInt( 414, readSaveInt( 414 ) + 1 );
			}
			else if(gameMode == MODE_LOCK || gameMode == MODE_SLIDER)
			{
				idText = gameMode==MODE_LOCK?350:347;
				writeSaveInt( 410, readSaveInt( 410) + 1 );
			}
			else
			if( gameMode == 1)
				idText=329;
			else if( gameMode == 2)
				idText=336;
			else
				idText=345;

			playSound( hasBonus?0xA:0x7, 1, 0x1 );
		}

		setTitleText( texts[idText] );

		if( gameMode == MODE_TARGET )
		{
			// buildings holds 6 ints per page and currentPage is 1-based. selection+1 is ORed
			// into bits 8 and up of the sixth int, so the other bits are kept.
			int flags= buildings[ (currentPage-1)* 6 +5 ];
			buildings[ (currentPage-1)* 6 +5 ] = flags | ((selection+1)<<8 );
		}

	}

	private static void setTitleText( String title)
	{
		doorName= title;
		// refresh
		layout[ 0xE ] = measureText( 0x400 , doorName );
	}

	private static int computeChoice()
	{
		if(gameMode == MODE_MULTI_SELECTION )
		{
			boolean ok =true;
			for(int i = 0 ; i< GUI_ITEM_COUNT ; i++)
			{
				// The multi-selection round is won only when every slot holds its own 1-based
				// number (slot i holds i+1), so any misplaced item gives -1; this branch never
				// returns 0.
				ok&= (( layout[ i + 0x10 ] == i+1 )?(1):(0))!=0;
			}

			if(ok)
				return 1;
			else
				return -1;
		}
		else if(gameMode == MODE_LOCK )
		{
			boolean ok =true;
			for(int i = 0 ; i< GUI_ITEM_COUNT ; i++)
			{
				// The lock round is won only when all five flags in layout[26..30] are 0. drawSlot
				// shows a slot as locked while the same flag is 1.
				ok&= (( layout[ i + 26 ] == 0 )?(1):(0))!=0;
			}

			if(ok)
				return 1;
			else
				return -1;
		}
		else if(gameMode == MODE_SLIDER )
			return clampValue( 1 - abs( barrelX - chestCount ) , -1 , 1);
		else
		if( selection == -1 )
			return 0 ;
		else
			return layout[ 0x10+ selection ];
	}

	// Manage LOGICS
	private static void updateTick( int mode2 , int tt  )
	{
		// State 22 ends after 400 timer units, the same span paintScreen uses for its intro.
		if( mode2 == 0x16 && aiTimer >= 400 )
			popState( 0x17 );
		else if( mode2 == 23 )
		{
			if( computeChoice() > 0 && gameMode == MODE_MULTI_SELECTION && confirmMode == 0)
			gameEnded=true;

			if( gameEnded )
				handleAction( mode2 , 3 );
		}
		else if( mode2 == 0x18 )
		{
			if( aiTimer >= 1000 )
				confirmPressed=true;
			if( confirmPressed )
			{
				// exit
				handleAction( peekState(0) , 3 );

				int scrollPos= 0x60000000 ;

				// slotSet holds 8 ints per slot (500 slots in 4000 ints). i/8+1 is the 1-based
				// slot id that freeSlot and findSlotByType use.
				for(int i=0 ; i< 4000 ; i += 8 )
				if( slotSet[i] != 0 && ( slotSet[i]  & 0x20 ) == 0 && slotSet[i+6]>=scrollPos  )
				freeSlot( i/8 +1 );
			}

		}

		if( gameMode == MODE_SLIDER )
		{
			// force position
			int shootX = barrelX<<14;
			// barrelX is scaled into the same 14-bit fixed point as barrelAngle. The step fires
			// only when the angle lands exactly on the whole position.
			int pos=shootX-barrelAngle;
			if( dialogueSpeaker != 0 && pos == 0 )
				moveTarget( dialogueSpeaker + barrelX );
		}
		else if( gameMode == MODE_LOCK )
		{
			if( soundMenuActive )
			{
				int binSlot= findSlotByType( 0x1E );
				int shotSlot= findSlotByType( 0x1F );

				if( binSlot >0 )
				{
					// (slot-1)<<3 has its low three bits clear, so OR-ing 2 is the same as adding
					// 2.
					int bombZ = slotSet[ (binSlot-1)<<3 | 0x2 ];
					// Frame 199 is shown once bombZ is within 3276 of 16384, about the last fifth
					// of its range; before that frame 198 is shown.
					layout[ 0x23 ] = 198 + ( ( 16384 - bombZ < 3276 ) ? (1):(0) );
				}
				else if( shotSlot >0 )
				{
					int bombZ = slotSet[ (shotSlot-1)<<3 | 0x2 ];
					int bombX = slotSet[ (shotSlot-1)<<3 | 0x4 ];
					// In slotSet the x is packed into the high 16 bits, and the y into the low
					// 16 bits as a signed short.
					int lineX = ( ( ( bombZ * 66/10 ) >>14 ) + (bombX>>16) ) ;

					int bombX2 = lineX;
					int bombY2 = layout[3] + layout[9] +layout[7];
					layout[ 0x21 ] = bombX2<<14;
					layout[ 0x22 ] = bombY2<<14;
					layout[ 0x23 ] = 198;
				}
				else
				{
					// move left right
					layout[ 0x24 ] += tt;
					int lineSin=layout[ 0x24 ]%1500;
					// This maps the phase 0..1499 onto 0..16383, so 750 becomes 8192.
					int sin01 = ( ( 16384 * lineSin )  / 1500 );
					short sinValue = sinTable [ (sin01/4)>>5 &511 ];
					int v= mulFixed( sinValue  , mulFixed( sinValue , sinValue ) );
					// On every second half-period the curve is mirrored, so the marker goes back
					// instead of jumping.
					if( layout[ 0x24 ] % 3000 >=1500 )
					v = 16384- v;

					int value =16384- v;
					// Only 90% of the width is swept, centred. A width of 200 gives widthLine 180
					// and offsetX 10.
					int widthLine = ( (layout[ 6 ] *90)/100);
					int offsetX = (layout[ 6 ]  - (widthLine) ) >>1;

					int bombX2= layout[ 2 ] + layout[ 8 ]+ offsetX + ((value * widthLine)>>14);

					int offsetY = layout[3] + layout[9] +layout[7];

					int areaSin =layout[7]/2;
					// cosv is 0 at mid-sweep and 8192 at both ends, so the marker is lowest in the
					// middle and rises toward the edges.
					int cosv= abs( 8192 - value );
					int bombY2= offsetY - ((areaSin * mulFixed( cosv, cosv ) ) >>14) ;

					layout[ 0x21 ] = bombX2<<14;
					layout[ 0x22 ] = bombY2<<14;
					layout[ 0x23 ] = 198;
				}
			}
		}

	}

	private static void moveTarget( int nx)
	{

		if(peekState(0) != 23)
			return ;
		barrelX=clampValue( nx ,0 , 8 );
		if( gameMode == MODE_SLIDER )
		placeMarker( false );
	}

	// copies the item positions into the slots of their current order
	private static void syncLayoutPositions()
	{
		if( gameMode ==  MODE_MULTI_SELECTION )
		{
			for(int i=0; i < GUI_ITEM_COUNT ; i++ )
			{
				// layout[0x10+i] is the 1-based slot of item i. Item 2 in slot 4 writes its target
				// pair at 0x2E+6. Pixel values are shifted into 14-bit fixed point.
				int pos = (layout[ i + GUI_ITEM_SELECTED ]-1) << 1 ;
				int pos2= i << 1;
				layout[ 0x2E+pos ] = layout[ 0x1A + pos2 ]<<14;// POSX
				layout[ 0x2E+pos+1 ] = layout[ 0x1A + pos2 + 1 ]<<14;// POSY

				if( selection == i )
				{
					layout[ 0x18 ] = layout[ 0x1A + pos2 ] << 14;
					layout[ 0x19 ] = layout[ 0x1A + pos2+1 ] << 14;
				}
			}
		}
	}

	private static void paintScreen()
	{
		int globalProgression=peekState( 0 );
		int localProgression= 400;

		if(globalProgression == 22 )
			localProgression= aiTimer;

		int animSizeW= layout[0];
		int animSizeH= layout[1];

		// The intro progress is scaled to 0..16384, so 200 of 400 gives 8192.
		int timeFactor= (( localProgression *16384 )/400); 
		// The result packs x in the high 16 bits and y in the low 16 bits; cy recovers the y with
		// a short cast.
		int centerPos= drawIconAt( 1, 120 - animSizeW / 2 , 160 - layout[4] / 2 , animSizeW , animSizeH , currentPage , timeFactor 	);

		if( localProgression >= 0x50 )
		{
			drawFrame( 0x318, (centerPos>>16)-21 , (short)centerPos - 29, 20 ,  0 );
		}

		// show text
		if( localProgression >= 400 )
		{
			splashDone=true;
			int cx=centerPos>>16 ;
			short cy=(short)centerPos ;

			layout[ 2 ] = cx;
			layout[ 3 ] = cy;

			int textPosX = cx + layout[ 12 ];
			int textPosY = cy + layout[ 13 ];

			drawFramedBox( 0x319 , textPosX , textPosY , layout[ 10 ] , layout[ 11 ] );
			int textLocalPosY=textPosY+((layout[ 11 ] - getFontHeight(0x400)   )>>1);
			graphics.setColor( 0xD47CAE );

			drawScrollingText( 0x400 , doorName , textPosX, textLocalPosY, layout[0xE ] , layout[10] ,1 );

			int posX=cx+layout[8];
			int posY=cy + layout[9];

			if( gameMode == MODE_MULTI_SELECTION )
			{
				drawFrame( 0x323+layout[ 0xF ], posX , posY, 20 , 0 );

				// draw order: unmoved items first, then moving ones
				int orderFlag=0;
				int order=0;

				// Pass 0 adds nothing. Pass 1 takes items whose current position differs from
				// their target, and pass 2 takes the rest. orderFlag keeps each of the five items
				// from being listed twice.
				for(int z=0; z< 3 ; z++)
				for(int i=0; i< 5 ; i++)
				{
					boolean sort=false;

					if( z == 0 );
					else if( z == 1 )
					sort= layout[ 0x24 +( i<<1 )   ]  !=layout[ 0x2E +( i<<1 )  ]
					 || layout[ 0x24 +( (i<<1)+1) ] !=layout[ 0x2E +( (i<<1)+1) ] ;
					else
					sort=true;

					if(sort)
					if(  ( orderFlag & ( 1<<i ) ) ==0 )
					{
						markers[ order ++ ]=i;
						orderFlag |= ( ( 1<<i ) );
					}
				}

				// draw slided and moving
				for( int i=0 ; i< 5 ; i++ )
				{
					// The list is walked backwards, so moving items, listed first, are drawn last
					// and appear on top.
					int slotPosition= 4-  i  ;
					int slotID = markers[ slotPosition ];
					int slotOffset = 0x24 + (slotID<<1);
					int position = layout [ slotOffset + 0 ] ;
					drawFrame( 0x325 + slotID , posX +(position >>14) , posY+(layout[ slotOffset+1 ] >>14) , 3 , 0 );
				}

				if( globalProgression == 23 )
				{
					int selectionX= posX+(layout[ 0x16 ] >>14);
					int selectionY= posY+(layout[ 0x17 ] >>14);

					// With soundMenuActive, the highlight also shows once the cursor reaches the
					// selected item's target, which syncLayoutPositions stores in 0x18/0x19.
					if( confirmMode == 1 || ( soundMenuActive && layout[ 0x16 ] ==layout[ 0x18 ]  && layout[ 0x17 ] ==layout[ 0x19 ] )  )
					{
						drawFrame( 0x32A+layout[ 0x10 + selection ]-1, selectionX , selectionY , 3 , 0 );
					}
					drawFrame(confirmMode==0?(0x42):(0xC3), selectionX,selectionY+getFrameHeight(confirmMode==0?(0x42):(0xC3))/3,6,0);
				}
			}
			else if(  gameMode == MODE_LOCK  || gameMode == MODE_SLIDER )
			{
				boolean  b = gameMode==MODE_LOCK;
				if(!b)
				{
					computeBounds( bounds );
					int lineHeight=maxOf( 20 , 20 );

					// Show color bar
					for( int x= 0 ;x< bounds[2] ;x++  )
					{
						// The bar spans 10 whole units in 14-bit fixed point across bounds[2]
						// pixels.
						int slot= (x<<14) *( 10 )/ bounds[2] + ((baseOffset+16-1)<<14);
						blendPaletteColor( chestContents ,slot );
						int holeRow = hslToRgb(chestContents[0],chestContents[1],chestContents[2]);
						graphics.setColor( holeRow );
						graphics.fillRect( bounds[0] + x , ( bounds[1] ),  1 , lineHeight );
					}

					drawPanel( bounds[0] - 5 , bounds[1] -5  ,bounds[2]+10 , bounds[3]+10 , 0x322 , 5,  0xFFFFFF );

					// Draw cursor
					int wpnX = bounds[0] + ( bounds[2] * ( 16384+barrelAngle ) / 163840 ) - 15;
					int wpnY = bounds[1] + (( lineHeight >>1 ) )- 15;
					blendPaletteColor( chestContents ,( barrelAngle)+(baseOffset<<14) );
					int holeRow = hslToRgb(chestContents[0],chestContents[1],chestContents[2]);
					graphics.setColor( holeRow );
					graphics.fillRect( wpnX + (5), wpnY + ( 5 ), 20 ,20 );
					drawFrame( 0x33B , wpnX, wpnY , 20 , 0 );
				}

				drawFrame( ( compact ? 815 : 821 ) + layout[ 15 ] , posX , posY , 20  , 0 );

				// display slot
				for(int i=0 ;i< GUI_ITEM_COUNT ;i++)
				{
					int gposX=posX+layout[GUI_ITEM_SELECTED+(i<<1)+0];
					int gposY=posY+layout[GUI_ITEM_SELECTED+(i<<1)+1];

					int trans=i;
					boolean locked =false;

					if( gameMode == MODE_LOCK && layout[ 0x1A + i ] ==1 )
					locked= true ;

					drawSlot( gposX , gposY , trans , locked );
				}

				if( b && soundMenuActive )
				{
					int binX= layout[ 0x1F ] >> 14;
					int binY= layout[ 0x20] >> 14;

					int binSlot= findSlotByType( 0x1E );

					if( binSlot >0 )
					{
						int bombZ = slotSet[ (binSlot-1)<<3 | 0x2 ];
						int value = slotSet[ (binSlot-1)<<3 | 0x4 ] ;
						short value3= (short)value;
						binX = binX + ( (bombZ * ( (value>>16) -binX) ) >> 14  );
						binY = binY + ( (bombZ * ( value3 -binY) ) >> 14 );
					}
					drawFrame( layout[ 0x23 ] ,  binX -5 ,  binY , 20 , 0  );
				}
			}
			else
			{
				int lastSelection= computeChoice();
				// print background texture
				drawObject( layout[ 0x15 ] , posX , posY , 20 , 0 );

				int currentY=posY+layout[ 26 ];

				drawObject( layout[ 0x16 ] , posX , currentY , 20 , 0 );

				// draw wrong or right
				if( gameMode == 1 )
				{
					if( selection  != -1 )
					drawObject( 0x342+selection , posX , currentY , 20 , 0  );
				}
				else if(lastSelection < 0 )
					drawObject( 0x349 , posX , currentY , 20 , 0 );

				drawObject( layout[ 0x18 ]+lastSelection , posX , currentY , 20 , 0 );

				drawObject( layout[ 0x17 ] , posX, currentY , 20 , 0 );

				int mode=0x33C;

				if(gameMode == 2 )
					mode= 0x33D+selection;
				drawObject( mode , posX, currentY , 20 , 0 );

				if( gameMode == MODE_TARGET )
				{
					int targetW= layout[ 0x1D ];
					int targetH = 42;

					int x=120-( targetW >>1 );
					int y=cy+animSizeH;

					int ex= x-5;
					int ey= y-5;

					fillPatternArea( 0x351 , x , y , targetW , targetH );

					x+= layout[ 0x1B ];
					y+= 21;

					for(int j=0; j< GUI_ITEM_COUNT ; j++ )
					{
						drawFrame( 0x34B+j , x,y,6,0 );

						// mark the selected target
						if( j == selection )
						drawFrame( 0x350 , x-4,y,6,0 );

						x+=21+ layout[ 0x1C ];
					}

					drawPanel( ex , ey ,targetW+10 , targetH+10 , 0x322 , 5,  0xFFFFFF  );

					// draw bar
					int x2=cx+5;
					int y2=cy+layout[1]-5;
					int w2=layout[0]-10;

					graphics.setColor( colorForIndex( selection ) );
					setClipRect( x2 , 0 , w2 , 320 );

					while( x2 < w2 + w2  )
					{
						drawRleSprite(levelLayout, 12, x2 , y2 ,36  ,  false  );
						drawObject( 0x353 +selection  , x2 , y2 , 36 , 0 );
						x2+= findTableOffset(levelLayout, 12)  ;
					}

					// The clip is reset to the full 240x320 screen so later drawing is not cut
					// off.
					setClipRect( 0, 0 , 240 , 320 );

					int loth = cy+layout[1];
					drawFrame( 0x322 ,  cx ,  loth , 36 , 3  );
					drawFrame( 0x322 ,  cx+layout[0] ,  loth , 40 , 2  );
				}
			}
		}

		if( globalProgression == 23 )
		{
			if( gameMode == 1  || gameMode == 2 )
			{
				drawFrame( 0x316 , 120 -layout[ 5 ] , 160 , 3 , 0  );
				drawFrame( 0x316 , 120 +layout[ 5 ] , 160 , 3 , 4  );
			}
		}
		else if(  globalProgression == 24 )
		{
			int lastSelection= computeChoice();

			int anim=-1;
			int sin=0;

			if( lastSelection > 0 )
			{
				anim=0x12D;
				// The win markers move from 6 down to -7 pixels over 1000 timer units.
				sin=6 - 13 * aiTimer / 1000;
			}
			else if( lastSelection < 0 )
			{
				// min caps the step at 999, so the frame offset runs 0..7 and never reaches 8. For
				// example, a timer of 400 gives 600*8/1000 = 4.
				anim= 0X124 + minOf( 999 , aiTimer * 3 / 2 ) * 8 / 1000;
			}

			if( anim  != -1 )
			{
				int posX=120 - (animSizeW>>1);
				int posY=160 - (animSizeH>>1);
				int posX2=(120 +(animSizeW>>1));
				int posY2=(160 +(animSizeH>>1));

				drawFrame( anim ,  posX , sin+160 , 3 , 0 );
				drawFrame( anim ,  posX2 , sin+160 , 3 , 0 );
				drawFrame( anim ,  120 , posY+sin , 3 , 0 );
				drawFrame( anim ,  120 , posY2+sin , 3 , 0 );
			}
		}
	}

	private static void computeBounds( int [] result)
	{
		if( gameMode == MODE_LOCK || gameMode == MODE_SLIDER )
		{
			result[2]=layout[0]-( layout[0]>>3 );
			result[3]=maxOf( 20 , 20 );
			result[ 0 ] = 120-result[ 2 ]/2;
			result[ 1 ] = 160 - (layout[4]/2) + layout[1];
		}
		else if( gameMode == MODE_TARGET )
		{
			// This width matches the 21+gap step used for each target in paintScreen.
			result[ 2 ] = GUI_ITEM_COUNT * ( 21 + layout [ 0x1C ] ) ;
			result[ 3 ] = 42 ;
			result[ 0 ] = 120 - (result[2]>>1);
			result[ 1 ] = 160 - ( layout[4]/2 ) + layout[1] ;
		}
		else if( gameMode == 1 || gameMode == 2 )
		{
			result[2]= 33 ;
			result[3]= 45 ;
			result[0]= 120 - layout[5] - result[2]/2;
			result[1]= 160 - result[3]/2;
		}
	}

	private static void	drawSlot( int gx , int gy , int index , boolean hoverByBot  )
	{
		boolean fire = index == 0;

		if( hoverByBot )
		{
			int id= 817 + ( ( compact )?(0):(6) ) + ( (fire)?(0):(2) );
			drawFrame( id , gx , gy, 17,0 );
			return ;
		}

		int baseY =( compact )? 0 : 6;
		baseY +=( (fire)?(0):(3) );

		boolean lockedMode=gameMode == MODE_LOCK ;

		if( lockedMode )
			graphics.setColor( 0xDED0BC );
		else
		{
			// Only slot loadTarget follows the live angle; the other slots show the fixed
			// chestCount colour.
			int x1 = index       ==     loadTarget ?         ( barrelAngle         )  :    (chestCount<<14) ;
			blendPaletteColor( chestContents, x1 +( baseOffset<<14 )  );
			int rgb24b= hslToRgb( chestContents[0],chestContents[1],chestContents[2] );
			graphics.setColor( rgb24b );
		}
		drawRleSprite(levelLayout,  baseY,  gx , gy , 17 , false );

		drawFrame( 0x332+((compact )?(0):(6)) + ( (fire)?(0):(2) ) , gx , gy, 17,0 );

	}

	private static int labelIdFor(boolean vertical)
	{
		if( compact )
			return vertical ? 18 : 13;
		return vertical ? 39 : 19;
	}

	private static int iconIdFor(boolean vertical)
	{
		if( compact )
			return 17;
		return vertical ? 44 : 21;
	}

  private static void buildBoard()
  {
    if(playMode != 1 && levelNumber >= 3)
    {
      if(saveData[443] >= 3)
        finishLevel();
      else
      {
        loadImageGroup(28);
        fillInts(cellData, 0);
        fillInts(itemCounts, 0);
        int _totalExp = sumSlotField(slotIndex, 1);
        int newRank = 0;
        int oldRank = readSaveByte(336);
        // The search starts at the stored rank, so the rank never drops and stops at 7.
        for(newRank = oldRank; newRank < 7; newRank++)
          if(_totalExp < getThreshold(newRank + 1))
            break;
        writeSaveByte(336, newRank);
        int tier = 0;
        if(newRank >= 4)
          tier = 3;
        else if(newRank >= 2)
          tier = 2;
        else if(newRank >= 1)
          tier = 1;
        writeSaveByte(340, tier);
        // Each rank adds one row of four items: rank 0 gives 12 items (3 rows), rank 7 gives 40
        // (10 rows). finishLevel's ten rows cover the largest case.
        itemValue = (newRank + 3) * 4;
        int topBit = 0;
        int topIsNew = 0;
        int _i = 0;
        // Finds the highest type bit among bits 3..1 over all rows. topIsNew ends as 1 only when
        // the last row raised that maximum, since any later row resets it.
        for(;_i < newRank + 3;_i++)
        {
          int bit = 0;
          int _flags = getTypeFlag(_i, 1);
          for(bit = 3; bit > 0; bit--)
            if((_flags & 1 << bit) != 0)
              break;
          if(bit > topBit)
          {
            topBit = bit;
            topIsNew = 1;
          }
          else
            topIsNew = 0;
        }
        introStep = 0;
        resultStep = 0;
        bonusStep = 0;
        if(oldRank != newRank)
        {
          introStep = 1;
          resultStep = 1;
          if(topIsNew != 0)
            bonusStep = topBit + 1;
        }
        // The first board ever uses pattern 0 and the six tutorial messages; bit 20 of save flags
        // 386 marks that as done.
        if(readFlagBit(386, 20) != 0)
        {
          int first = 0;
          int last = 0;
          // getRowLevel returns 4 from row 20 on, so both scans stop there at the latest.
          for(;getRowLevel(first) < topBit;first++)
            ;
          // The range holds the rows whose level is at most topBit, limited to patterns with value
          // 3 at topBit when the top type is new.
          for(last = first;getRowLevel(last) <= topBit && (topIsNew == 0 || getCellBits(last, topBit) == 3);last++)
            ;
          int span = last - first;
          itemState = first + randomBelow(span);
          messageIndex = 0;
        }
        else
        {
          itemState = 0;
          messageIndex = 1;
          setFlagBit(386, 20, 1);
        }
        int sizeCode = readSaveByte(338);
        // Grid shape comes from save byte 338, and capacity is always (sizeCode + 1) * 4. For
        // example, 0 gives 1x4, 1 gives 1x8, 2 gives 2 rows of 6 and 3 gives 2 rows of 8.
        // isBoardFull compares against gridCols * gridRows.
        gridRows = (sizeCode >> 1) + 1;
        gridCols = (sizeCode + 1 << 2) / gridRows;
        needsMessage = true;
        nextMessage();
        cursorIndex = 0;
        selectedIndex = -1;
        // 16384 is 1.0 in 14-bit fixed point; drawScreen hides the panel only while anchorTarget
        // equals exactly this.
        anchorTarget = 16384;
        itemTimer = 0;
        bonusShown = false;
        layoutCells();
        // Current positions start at the targets so nothing slides in on the first frame.
        copyCellPositions();
        int pattern = decorFlags[itemState];
        writeSaveByte(342, pattern);
        updateCellFlags();
      }
    }
    else
      finishLevel();
  }

  /**
   * Messages are taken in priority order: tutorial, rank intro, result, bonus, then the pattern
   * text once. Returns false when none is left, and after the sixth tutorial message.
   */
  private static boolean nextMessage()
  {
    String text = "";
    if(messageIndex > 0)
    {
      if(messageIndex > 6)
        return false;
      // messageIndex 1..6 maps to texts 188..193.
      text = texts[(188 + messageIndex) - 1];
      messageIndex++;
    }
    else if(introStep == 1)
    {
      text = texts[152];
      introStep++;
    }
    else if(introStep == 2)
    {
      String rankName = texts[69 + readSaveByte(336)];
      text = replacePlaceholder(texts[153], rankName, 1);
      introStep++;
    }
    else if(introStep == 3 && readSaveByte(336) == 7)
    {
      text = texts[154];
      introStep++;
    }
    else if(resultStep == 1)
    {
      // itemValue >> 2 is the row count, 3..10, so this picks texts 170..177.
      String firstPart = texts[168 + (itemValue >> 2) - 1];
      text = (replacePlaceholder(
        replacePlaceholder(texts[155], firstPart, 1),
        texts[178 + (itemValue >> 2) - 1], 2));
      resultStep++;
    }
    else if(bonusStep > 0)
    {
      // bonusStep is topBit + 1, at least 2, because topBit only rises above 0.
      String firstPart = texts[160 + bonusStep - 1];
      String secondPart = texts[164 + bonusStep - 1];
      text = (replacePlaceholder(
        replacePlaceholder(texts[156], firstPart, 1), secondPart, 2));
      bonusStep = 0;
    }
    else
    {
      if(!needsMessage)
        return false;
      needsMessage = false;
      text = texts[194 + itemState];
    }
    showMessage(peekState(0), text);
    cutsceneBase[11] = 0;
    cutsceneBase[13] = 0;
    cutsceneBase[12] = 16384;
    return true;
  }

  private static void setScreenState(int code)
  {
    // The code is stored before the push so the pushed state can read it.
    screenCode = code;
    pushState(18);
  }

  private static void handleSoftKey(int key)
  {
    if(screenCode == 157 && (key == 1 || key == 3))
    {
      finishLevel();
      return;
    }
    popStateValue();
  }

  private static void finishLevel()
  {
    // Per-row results are written once; save byte 443 reaching 3 marks the level as finished, so
    // it is set only after the rows.
    if(saveData[443] < 3)
    {
      int columns = itemValue >> 2;
      for(int row = 0; row < 10; row++)
      {
        int placed = 0;
        int hasMatch = 0;
        if(row < columns)
        {
          for(int idx = 0; idx < 4; idx++)
          {
            int slot = getCellValue((row << 2) + idx, 0);
            if(slot > 0)
            {
              placed++;
              hasMatch |= (itemTimer & 1 << slot) != 0 ? 1 : 0;
            }
          }
        }
        // A row is credited with its placed count only if none of its items matched; otherwise it
        // gets 0.
        int credited = hasMatch == 0 ? placed : 0;
        int _i = row;
        // Two bytes per row: 344..362 for placed and 366..384 for credited. Rows beyond the board
        // get 0.
        writeSaveByte(344 + (_i << 1), placed);
        writeSaveByte(366 + (_i << 1), credited);
      }
    }
    if(saveData[443] < 3)
    {
      saveData[442] = (byte)slotIndex;
      saveData[443] = 3;
      saveDirty = true;
    }
    flushSaveData();
    stopAllSounds();
    pendingEvent = -1;
    unloadImageGroup(28);
    resetStackWith(19);
  }

  private static void handleInput2(int state, int action, int dx, int dy)
  {
    // While a message or cutscene is up only action 3 is handled.
    if(state == 16 || state == 18)
    {
      if(action == 3)
      {
        handleAction(state, action);
        needsRepaint = false;
      }
      return;
    }
    int prevSelected = selectedIndex;
    if(action == 4)
    {
      if(selectedIndex < 0)
      {
        if(dy < 0)
        {
          selectedIndex = 2;
          layoutCells();
          updateCellFlags();
        }
        else
          moveCursor(cursorIndex, dx);
      }
      else
      {
        int current = selectedIndex;
        int stepY = dy;
        int stepX = dx;
        int from = current;
        int oldRow = selectedIndex >= 0 && getCellInfo(selectedIndex, 1) != 0
                   ? getCellInfo(selectedIndex, 0)
                   : -1;
        int col = positiveModulo(from + stepX, 4);
        // Lines count upward, so pressing up (dy < 0) raises the line. Moving down from line 0
        // gives a negative target, which passes the check below and leaves column selection.
        int line = (from / 4) - stepY;
        // With 6 columns the upper line holds only two cells drawn one place right (see
        // computeSpritePos), so the column is clamped into that shorter line.
        if(stepY != 0 && gridCols == 6 && line >= 0)
          col = clampValue(col + stepY, 0, 2 + stepY);
        int target = col + (line * 4);
        if(target < gridCols)
        {
          selectedIndex = target;
          int newRow = target >= 0 && getCellInfo(selectedIndex, 1) != 0
                       ? getCellInfo(selectedIndex, 0)
                       : -1;
          if(newRow != oldRow)
            updateCellFlags();
        }
        layoutCells();
      }
    }
    else if(action == 3)
    {
      if(selectedIndex < 0)
      {
        // Prefers a column already holding the cursor's row that still has room, then the first
        // empty column.
        int column = -1;
        int _row = cursorIndex >> 2;
        for(int index = 0; index < gridCols; index++)
        {
          int rowHere = getCellInfo(index, 0);
          int countHere = getCellInfo(index, 1);
          if(_row == rowHere && countHere > 0 && countHere < gridRows)
          {
            column = index;
            break;
          }
        }
        if(column < 0)
        {
          for(int index = 0; index < gridCols; index++)
          {
            int countHere = getCellInfo(index, 1);
            if(countHere == 0)
            {
              column = index;
              break;
            }
          }
        }
        if(column >= 0)
        {
          int count = getCellInfo(column, 1) + 1;
          int target = column;
          setCellInfo(target, 0, _row);
          setCellInfo(target, 1, count);
          // Slot encoding is column * 2 + count, where count is 1 or 2, so slots are 1-based and 0
          // means not placed. layoutCells decodes slot - 1: column 3, second item gives slot 8,
          // then 7, which is column 7 >> 1 = 3 and position 7 & 1 = 1.
          int _slot = column * 2 + count;
          setCellValue(cursorIndex, 0, _slot);
          // After placing, the cursor jumps to the next free item on the right, else on the left.
          if(!moveCursor(cursorIndex, 1))
            moveCursor(cursorIndex, -1);
          boolean matches = true;
          int flags = getTypeFlag(_row, 1);
          // A placement matches when every type bit of its row has pattern value 0 or 1.
          for(int bit = 0; bit < 4; bit++)
            if((flags & 1 << bit) != 0 && getCellBits(itemState, bit) > 1)
            {
              matches = false;
              break;
            }
          if(matches)
          {
            itemTimer |= 1 << _slot;
            // The first match opens screen 159; later, a full board opens screen 158 once, guarded
            // by flag bit 21.
            if(!bonusShown)
            {
              layoutMode = 6;
              setScreenState(159);
              bonusShown = true;
            }
            else if(isBoardFull() && readFlagBit(386, 21) == 0)
            {
              setScreenState(158);
              setFlagBit(386, 21, 1);
            }
          }
          else if(isBoardFull() && readFlagBit(386, 21) == 0)
          {
            setScreenState(158);
            setFlagBit(386, 21, 1);
          }
        }
      }
      else
      {
        int count = getCellInfo(selectedIndex, 1);
        if(count != 0)
        {
          setCellInfo(selectedIndex, 1, count - 1);
          for(int _i = 0; _i < itemValue; _i++)
          {
            int _slot = getCellValue(_i, 0);
            // Only the most recently stacked item of the column matches, so removal is last-in
            // first-out.
            if(_slot == (selectedIndex << 1) + count)
            {
              setCellValue(_i, 0, 0);
              itemTimer &= ~(1 << _slot);
              // Removing an item left of the cursor frees a place before it, so the rail offset
              // moves by one cell (16384 = one 49 px step in drawScreen).
              if(cursorIndex > _i)
                slidePos += 16384;
              break;
            }
          }
          updateCellFlags();
          layoutCells();
        }
      }
      needsRepaint = false;
    }
    // layoutMode 1 means selection was left, 2 means it changed.
    if(selectedIndex < 0 && prevSelected != selectedIndex)
      layoutMode = 1;
    else if(prevSelected != selectedIndex)
      layoutMode = 2;
  }

  // Each cell record holds five ints: slot, current x/y, target x/y.
  private static int getCellValue(int index, int field)
  {
    return itemCounts[index * 5];
  }

  private static void setCellValue(int index, int field, int value)
  {
    itemCounts[index * 5] = value;
  }

  /**
   * Two ints per column: the row index placed there and how many items are stacked.
   */
  private static int getCellInfo(int index, int field)
  {
    return cellData[(index << 1) + field];
  }

  private static void setCellInfo(int index, int field, int value)
  {
    cellData[(index << 1) + field] = value;
  }

  // Two bits per type, packed in one byte per pattern.
  private static int getCellBits(int index, int bit)
  {
    return (int)(decorFlags[index] >> (bit << 1) & 3);
  }

  /**
   * Returns the highest bit with a non-zero value, or -1 when none.
   */
  private static int getRowLevel(int row)
  {
    if(row >= 20)
      return 4;
    int bit = 0;
    for(bit = 3; bit >= 0; bit--)
      if(getCellBits(row, bit) > 0)
        break;
    return bit;
  }

  /**
   * Two bytes per row: field 0 is the type shown as a label, field 1 the type bit mask.
   */
  private static int getTypeFlag(int row, int field)
  {
    return (int)decorTypes[(row << 1) + field];
  }

  private static int getThreshold(int rank)
  {
    // Thresholds are the first value of each pair; past the table the threshold reads 0.
    rank <<= 1;
    return rank < decorData.length
            ? (int)decorData[rank]
            : (int)0;
  }

  private static boolean isBoardFull()
  {
    int _count = 0;
    for(int i = 0; i < itemValue; i++)
    {
      int _slot = getCellValue(i, 0);
      if(_slot > 0)
        _count++;
    }
    boolean full = false;
    if(_count == gridCols * gridRows)
      full = true;
    return full;
  }

  // Target positions are stored in 14-bit fixed point.
  private static void layoutCells()
  {
    // Free items left of the cursor are counted so the free row starts at -49 per item and the
    // cursor item lands at x 0. With 3 free before it the row starts at -147.
    screenTimer = 0;
    for(int offset = 0; offset != cursorIndex * 5; offset += 5)
      if(itemCounts[offset] == 0)
        screenTimer++;
    int freeX = -1 * (49 * screenTimer);
    for(int cell = 0; cell < itemValue; cell++)
    {
      int _slot = getCellValue(cell, 0);
      int base = cell * 5;
      int target = base + 3;
      if(_slot > 0)
      {
        _slot--;
        int stacked = getCellInfo(_slot >> 1, 1);
        int shift = 0;
        if(stacked > 1)
          shift = ((_slot & 1) << 1) - 1;
        int offsetDir = shift;
        computeSpritePos(point, _slot >> 1);
        itemCounts[target] = 23 + point[0] + offsetDir * 5;
        itemCounts[target + 1] = (-2 + point[1])
                                   + ((offsetDir * 5) >> 2);
      }
      else
      {
        itemCounts[target] = freeX;
        itemCounts[target + 1] = 28 + barSize[7] + barSize[9];
        // The cursor item is raised 10 px while no column is selected.
        if(cell == cursorIndex && selectedIndex < 0)
          itemCounts[target + 1] = (int)(itemCounts[target + 1]
                                       - 10);
        freeX += 49;
      }
      // Both targets are stored in 14-bit fixed point.
      itemCounts[target] <<= 14;
      itemCounts[target + 1] <<= 14;
    }
  }

  private static void copyCellPositions()
  {
    for(int cell = 0; cell < itemValue; cell++)
    {
      int base = cell * 5;
      int target = base + 3;
      int current = base + 1;
      itemCounts[current] = itemCounts[target];
      itemCounts[current + 1] = itemCounts[target + 1];
    }
  }

  private static void computeSpritePos(int[] pos, int column)
  {
    if(column >= 0)
    {
      int col = column % 4;
      int line = column / 4;
      if(line == 1 && gridCols == 6)
        col++;
      // Columns 0..3 sit at x -94, -47, 0 and 47 before the callers' +23 centering offset.
      pos[0] = 47 * (col - 2);
      pos[1] = barSize[7] + barSize[8] - 4 - 44 * line;
    }
    else
    {
      pos[0] = -23;
      pos[1] = 28 + barSize[7] + barSize[9] - 10 - -2;
    }
  }

  /**
   * Steps from the given index until a free item is found; returns false and leaves the cursor
   * unchanged when none lies that way.
   */
  private static boolean moveCursor(int from, int step)
  {
    int _flags = getTypeFlag(cursorIndex >> 2, 1);
    from += step;
    for(;from >= 0 && from < itemValue;from += step)
    {
      int occupied = itemCounts[from * 5];
      if(occupied > 0)
      {
        if(step == 0)
          break;
      }
      else
      {
        cursorIndex = from;
        layoutCells();
        // Type flags are refreshed only when the cursor crosses into a row with different flags.
        if(_flags != getTypeFlag(cursorIndex >> 2, 1))
          updateCellFlags();
        return true;
      }
    }
    return false;
  }

  private static void drawScreen()
  {
    int pulse = 0;
    int bob = 0;
    int bobScaled = 0;
    int panelSlide = 0;
    int panelY = 0;
    int cellY = 0;
    int cellSlot = 0;
    int infoRow = 0;
    int infoType = 0;
    String infoLabel = null;
    fillPatternArea(894, 0, 0, 240, 320);
    int _screen = peekState(0);
    int slide = anchorTarget;
    // Header y slides between barSize[14] and barSize[7] by anchorTarget in 14-bit fixed point.
    int raised = slide * barSize[14] >> 14;
    int lowered = (16384 - slide) * barSize[7] >> 14;
    int headerY = raised + lowered + 10;
    drawFrame(895, 3, headerY, 20, 0);
    int clipRight = 125;
    int barY = headerY;
    int barLeft = 111;
    int barFrame = 899;
    int leftWidth = getFrameWidth(899);
    int midWidth = getFrameWidth(900);
    int rightWidth = getFrameWidth(901);
    drawFrame(899, 111, barY, 20, 0);
    int barEnd = 236 - rightWidth - midWidth;
    int tileX = leftWidth + 111;
    for(;tileX <= barEnd;tileX += midWidth)
      drawFrame(900, tileX, barY, 20, 0);
    // The last middle tile is clipped so the bar ends where the right cap begins.
    setClipRect(tileX, 0, barEnd - tileX + 125, 320);
    drawFrame(900, tileX, barY, 20, 0);
    setClipRect(0, 0, 240, 320);
    drawFrame(901, 236, barY, 24, 0);
    drawFrame(902, 173, headerY, 17, 0);
    for(int slot = 0; slot < 4; slot++)
    {
      int bits = getCellBits(itemState, slot);
      if(bits > 0)
      {
        int iconX = 117 + ((slot & 1) * 58);
        int iconY = 4 + 17 + headerY + ((slot >> 1) * 28) + 12;
        int frame = 903;
        int offsetY = 0;
        pulse = timers[(slot + 3) * 3];
        if(pulse <= 0)
          offsetY = 0;
        else
        {
          if(_screen == 17)
          {
            int phase = aiTimer - cellIndex;
            // The sine table has 512 entries, hence the mask. Negative values are cut to 0, so
            // icons bounce up to 6 px.
            bob = sinTable[(phase * 16 >> 5) & 0x1ff];
            bob = maxOf(0, bob);
            bobScaled = bob * 6 >> 14;
            offsetY = -1 * bobScaled;
          }
          frame = 903 + ((pulse * 3) >> 14);
        }
        drawFrame(frame, iconX, iconY, 6, 0);
        drawFrame(slot + 914, iconX + 5, iconY + offsetY, 6, 0);
        drawFrame((bits + 907) - 1, iconX + 13 + 10, iconY, 6, 0);
      }
    }
    if(anchorTarget != 16384)
    {
      panelSlide = anchorTarget;
      // The panel moves from y 10 at anchorTarget 0 to 419 - (barSize[7] + barSize[8]) at 16384.
      panelY = (419 - (barSize[7] + barSize[8])) * panelSlide
                  + (16384 - panelSlide) * 10 >> 14;
      drawFrame(910 + readSaveByte(338), 120, panelY + (barSize[7] + barSize[8]), 33, 0);
      int railY = panelY + (barSize[7] + barSize[9]);
      int railX = 120 - (49 * slidePos >> 14);
      int railStep = 49;
      // positiveModulo makes the first rail tile start at or left of the screen edge for any
      // offset.
      int railStart = positiveModulo(railX, railStep) - railStep;
      for(railX = railStart;railX < 240;railX += railStep)
        drawFrame(897, railX, railY, 20, 0);
      for(int cell = 0; cell < itemValue; cell++)
      {
        int field = 1;
        int base = cell * 5;
        int pos = base + field;
        int cellX = 120 + (itemCounts[pos] >> 14);
        // Cells more than 24 px outside the 240 px screen are skipped.
        if(cellX >= -1 * 24 && cellX < 264)
        {
          cellY = itemCounts[pos + 1] >> 14;
          if(cellY < 28 + barSize[7] + barSize[9]
                 && cellY >= 28 + barSize[7] + barSize[9] - 10)
            drawFrame(898, cellX, panelY + (barSize[7] + barSize[9] + 28), 33, 0);
          drawFrame((cell >> 2) + 182, cellX, panelY + cellY, 33, 0);
          cellSlot = getCellValue(cell, 0);
          if(cellSlot > 0 && (itemTimer & 1 << cellSlot) != 0)
            drawFrame(896, cellX, panelY + cellY - 20, 3, 0);
        }
      }
      computeSpritePos(point, selectedIndex);
      graphics.setColor(16777215);
      drawFrame(65, 120 + point[0] + 23, panelY + point[1], 6, 0);
      infoRow = -1;
      if(selectedIndex < 0)
        infoRow = cursorIndex >> 2;
      else if(getCellInfo(selectedIndex, 1) > 0)
        infoRow = getCellInfo(selectedIndex, 0);
      if(infoRow != -1)
      {
        infoType = getTypeFlag(infoRow, 0);
        graphics.setColor(13925550);
        infoLabel = formatNumberLabel(infoType);
        drawText(1024, infoLabel, 120, 320, 33);
      }
    }
    if(_screen == 16 || _screen == 18)
    {
      drawCutscene();
      setClipRect(0, 0, 240, 320);
    }
  }

  private static void updateCellFlags()
  {
    // Stores the animation time so icon bobbing restarts from phase 0.
    cellIndex = aiTimer;
    int flags = 0;
    int typeFlags = 0;
    if(selectedIndex < 0)
    {
      flags = getTypeFlag(cursorIndex >> 2, 1);
      typeFlags = flags;
    }
    else if(getCellInfo(selectedIndex, 1) > 0)
    {
      int _row = getCellInfo(selectedIndex, 0);
      int rowFlags = _row >= 0 ? getTypeFlag(_row, 1) : 0;
      flags = rowFlags;
      typeFlags = rowFlags;
    }
    // Each type bit of the current row sets its icon's entry to 16384 or 0. An empty selected
    // column clears all four.
    for(int bit = 0; bit < 4; bit++)
      timers[(bit + 3) * 3 + 1] = (typeFlags >> bit & 1) != 0
                                        ? 16384
                                        : 0;
  }

  private static void showMenu(int index)
  {
    if(index != chosenIndex)
      chosenIndex = index;
    if(peekState(0) == 0)
    {
      computeChoice = replacePlaceholder(
        texts[93], String.valueOf(chosenIndex + 1), 1);
      computeChoice = replacePlaceholder(computeChoice,
        texts[47 + chosenIndex], 2);
    }
    else
    {
      computeChoice = replacePlaceholder(
        texts[114], String.valueOf(chosenIndex + 1), 1);
      computeChoice = replacePlaceholder(computeChoice,
        "4", 2);
    }
    titleX = measureText(1024, computeChoice);
    if(peekState(0) == 0)
    {
      showMessage(0, replacePlaceholder(
        texts[94], texts[95 + chosenIndex], 1));
    }
    else
    {
      String data;
      if(chosenIndex == 3)
        data = formatString(texts[118], new String[] {
                           String.valueOf(texts[69 +
                               maxOf(saveData[336], saveData[337])]),
                           String.valueOf(readSaveInt(398)),
                           formatNumberLabel(
                             sumSlotField(0, 1) + sumSlotField(1, 1))});
      else if(chosenIndex == 2)
        data = formatString(texts[117], new String[] {
                           formatNumberLabel(readSaveInt(426)),
                           formatTime(readSaveInt(422), true)});
      else if(chosenIndex == 0)
      {
        int playTime = readSaveInt(418);
        data = formatString(texts[115], new String[] {
                           formatTime(playTime, false),
                           formatNumberLabel(
                             sumSlotField(0, 0) + sumSlotField(1, 0)),
                           String.valueOf(readSaveInt(434)),
                           String.valueOf(readSaveInt(438))});
      }
      else
      {
        data = formatString(texts[116], new String[] {String.valueOf(countAtLeast(2)), "50",
                           String.valueOf(countAtLeast(3)), String.valueOf(countAtLeast(2)),
                           String.valueOf(countAtLeast(4)), String.valueOf(countAtLeast(2))});
      }
      showMessage(1, data);
    }
    if(peekState(0) == 0 && lastMessage.length() > 0)
    {
      cutsceneBase[11] = 0;
      cutsceneBase[13] = 0;
      cutsceneBase[12] = 16384;
    }
    cutsceneBase[11] = 0;
    cutsceneBase[13] = 0;
    cutsceneBase[12] = 16384;
    arrowY = 160;
    arrowX = maxOf(7, cutsceneState[0] - 7);
  }

  private static void checkAchievements()
  {
    achievementMask = 0;
    int _itemCount = countAtLeast(4);
    // Only the first set flag among 4, 3 and 0 is checked.
    if(stateGroups[4])
    {
      boolean allFour = true;
      for(int stage = 14; stage <= 17; stage++)
      {
        int best = findBuilding(stage);
        allFour &= best > 0 && buildings[(best - 1) * 6 + 3] == 2;
      }
      if(allFour)
        unlockAchievement(49);
      if(allowAttack)
        unlockAchievement(48);
    }
    else if(stateGroups[3])
    {
      int streak = readSaveInt(430);
      if(streak >= 10)
        unlockAchievement(50);
      if(streak >= 15)
        unlockAchievement(51);
      if(streak >= 25)
        unlockAchievement(52);
      if(_itemCount >= 1)
        unlockAchievement(53);
      if(_itemCount >= 10)
        unlockAchievement(54);
      if(_itemCount >= 25)
        unlockAchievement(55);
      if(readSaveInt(398) >= 100)
        unlockAchievement(56);
      if(readSaveInt(402) >= 24)
        unlockAchievement(57);
      if(readSaveInt(406) >= 24)
        unlockAchievement(58);
      if(readSaveInt(410) >= 50)
        unlockAchievement(59);
      if(readSaveInt(414) >= 50)
        unlockAchievement(60);
      if(readSaveByte(336) >= 7)
        unlockAchievement(61);
    }
    else if(stateGroups[0])
    {
      if(getSlotLevel(0, 24) >= 2)
        unlockAchievement(45);
      if(getSlotLevel(1, 24) >= 2)
        unlockAchievement(46);
      if(_itemCount == 50)
        unlockAchievement(47);
    }
  }

  private static boolean unlockAchievement(int id)
  {
    if(readFlagBit(386, id) == 0)
    {
      // Ids 45..61 map to mask bits 0..16. The save flag makes each unlock report true only once.
      achievementMask |= 1 << id - 45;
      setFlagBit(386, id, 1);
      return true;
    }
    return false;
  }

    // Returns the size of an item cell packed as width << 16 | height.
    private static int getCellMetrics(int item)
    {
        switch(item)
        {
        case 1:
            {
                String[] args = {
                    new StringBuffer().append(bonusCount - killCount).toString(), new StringBuffer().append(bonusCount).toString()
                };
                // Because + binds tighter than |, the 34 is added to the height only. It is added
                // only when bonusCount > 0, which matches drawIconRow returning 0 for an empty
                // selectedWorld.
                return measureText(0x400, formatString(texts[81], args)) << 16 | getFontHeight(0x400) + (bonusCount > 0 ? 34 : 0);
            }

        case 2:
            {
                String[] args = {
                    new StringBuffer().append(buildCount).toString(), new StringBuffer().append(maxSlot).toString()
                };
                return measureText(0x400, formatString(texts[81], args)) << 16 | getFontHeight(0x400) + (maxSlot > 0 ? 40 : 0);
            }

        case 3:
        case 4:
        case 5:
        case 6:
            return columnWidth << 16 | getFontHeight(0x400);

        case 10:
        case 11:
        case 12:
        case 13:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 40:
        case 41:
        case 50:
            return columnWidth << 16 | getFontHeight(0x400);

        case 56:
        case 57:
        case 58:
        case 59:
            {
                int sprite = getUnitFrame(19, 1 + (item - 56));
                int height = maxOf(getFrameHeight(58), getFrameHeight(sprite));
                int width = maxOf(getFrameWidth(58), getFrameWidth(sprite));
                return width << 16 | height;
            }

        case 60:
            // In "a + b << 16 | c" the sum binds before the shift, so the packed width is both
            // frames side by side. The same holds in the other two-frame cases.
            return getFrameWidth(70) + getFrameWidth(207) << 16 | getFrameHeight(70);

        case 61:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 62:
            return getFrameWidth(74) + getFrameWidth(207) << 16 | getFrameHeight(74);

        case 63:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 64:
            return getFrameWidth(76) + getFrameWidth(207) << 16 | getFrameHeight(76);

        case 65:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 66:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 67:
            return getFrameWidth(58) << 16 | getFrameHeight(78);

        case 68:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 69:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 70:
            return getFrameWidth(58) << 16 | getFrameHeight(80);

        case 71:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 72:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 73:
            return getFrameWidth(82) + getFrameWidth(207) << 16 | getFrameHeight(82);

        case 74:
            return getFrameWidth(250) << 16 | getFrameHeight(250);

        case 75:
            return getFrameWidth(207) << 16 | getFrameHeight(207);

        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
        case 88:
        case 89:
            // 65625 is 0x10059, which packs a cell 1 pixel wide and 89 pixels high.
            return 65625;

        case 90:
            break;

        case 91:
            {
                if(buildingType >= 13 && buildingType <= 17)
                    return 65625;
                int sprite;
                if((sprite = getUnitFrame(buildingType, promptItemLevel)) != -1)
                {
                    int height = maxOf(getFrameHeight(sprite), 57);
                    if(buildingType == 7)
                        height = maxOf(height, getFrameHeight(sprite) + (short)getPackedOffset(sprite));
                    return getFrameWidth(sprite) << 16 | height;
                }
                break;
            }

        case 92:
            {
                int sprite;
                // The sprite choice here must match the one drawItem makes for item 92, or the
                // cell size and the drawn frame disagree.
                return getFrameWidth(sprite = readFlagBit(386, 45 + chosenIndex) != 0 ? 41 + chosenIndex : 62) << 16 | getFrameHeight(sprite);
            }

        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
            {
                int index = item - 101;
                return maxOf(getFrameWidth(58), getFrameWidth(index + 182)) << 16 | maxOf(getFrameHeight(58), getFrameHeight(index + 182));
            }

        case 111:
            return getFrameWidth(914) + getFrameWidth(909) << 16 | getFrameHeight(914);

        case 112:
            return getFrameWidth(915) + getFrameWidth(907) << 16 | getFrameHeight(915);

        case 113:
            return getFrameWidth(916) + getFrameWidth(909) << 16 | getFrameHeight(916);

        case 114:
            return getFrameWidth(917) + getFrameWidth(909) << 16 | getFrameHeight(917);

        default:
            return 0;
        }
        // Reached from case 90, and from case 91 when getUnitFrame gives -1. Both then take the size
        // of frame 160.
        return getFrameWidth(160) << 16 | getFrameHeight(160);
    }

    private static void drawItem(int item, int x, int y)
    {
        graphics.setColor(0xd47cae);
        if(item == 10)
        {
            // The alpha is a fixed-point fraction where 16384 shows the full value. At 8192, a
            // goldIncome of 300 is drawn as 150.
            drawText(0x400, formatNumberLabel(cutsceneAlpha(0x20100000) * goldIncome >> 14), x + columnWidth, y, 24);
            return;
        }
        if(item == 11)
        {
            drawText(0x400, formatNumberLabel(cutsceneAlpha(0x20200000) * greenCount >> 14), x + columnWidth, y, 24);
            return;
        }
        if(item == 12)
        {
            drawText(0x400, formatNumberLabel(cutsceneAlpha(0x20300000) * bankCoins >> 14), x + columnWidth, y, 24);
            return;
        }
        if(item == 13)
        {
            drawText(0x400, formatNumberLabel(cutsceneAlpha(0x20400000) * (goldIncome + greenCount + bankCoins) >> 14), x + columnWidth, y, 24);
            return;
        }
        if(item == 1)
        {
            int alpha = cutsceneAlpha(0x20100000);
            int textY = y + drawIconRow(1, y, alpha, bonusCount, killCount, buildCost, 24, 34, 6);
            // The shown count climbs with alpha but never goes past bonusCount - killCount.
            int shown = minOf(alpha * bonusCount >> 14, bonusCount - killCount);
            String[] args = {
                new StringBuffer().append(shown).toString(), new StringBuffer().append(bonusCount).toString()
            };
            drawText(0x400, formatString(texts[81], args), x, textY, 20);
            return;
        }
        if(item == 2)
        {
            int mask = 0;
            // This sets bits buildCount to maxSlot-1. For example, buildCount 2 and maxSlot 5 give
            // 0b11100. Java takes shift counts mod 32, so slots from 32 up reuse low bits.
            for(int slot = buildCount; slot < maxSlot; slot++)
                mask |= 1 << slot;

            int alpha = cutsceneAlpha(0x20200000);
            int textY = y + drawIconRow(2, y, alpha, maxSlot, maxSlot - buildCount, mask, 40, 40, 10);
            int shown = minOf(alpha * maxSlot >> 14, buildCount);
            String[] args = {
                new StringBuffer().append(shown).toString(), new StringBuffer().append(maxSlot).toString()
            };
            drawText(0x400, formatString(texts[81], args), x, textY, 20);
            return;
        }
        if(item == 20)
        {
            drawText(0x400, formatNumberLabel(resultValues[0]), x + columnWidth, y, 24);
            return;
        }
        if(item == 21)
        {
            drawText(0x400, formatNumberLabel(goldIncome + greenCount + bankCoins), x + columnWidth, y, 24);
            return;
        }
        if(item == 22)
        {
            drawText(0x400, formatNumberLabel(resultValues[1]), x + columnWidth, y, 24);
            return;
        }
        if(item == 23)
        {
            drawText(0x400, formatNumberLabel(resultValues[2]), x + columnWidth, y, 24);
            return;
        }
        if(item == 24)
        {
            drawText(0x400, formatNumberLabel(bankCoins), x + columnWidth, y, 24);
            return;
        }
        if(item == 25)
        {
            drawText(0x400, formatNumberLabel(resultValues[3]), x + columnWidth, y, 24);
            return;
        }
        if(item == 40)
        {
            drawText(0x400, formatNumberLabel(readSaveInt(266)), x + columnWidth, y, 24);
            return;
        }
        if(item == 41)
        {
            drawText(0x400, formatNumberLabel(getThreshold(readSaveByte(336) + 1)), x + columnWidth, y, 24);
            return;
        }
        if(item == 50)
        {
            // The table is read as five cells per selectedWorld.
            int cell = selectedWorld * 5 + selectedLevel;
            drawText(0x400, formatNumberLabel(readSlotField(slotIndex, cell, 0)), x + columnWidth, y, 24);
            return;
        }
        if(item == 91)
        {
            int sprite;
            int frameX;
            int unitY;
            if((sprite = getUnitFrame(buildingType, promptItemLevel)) != -1)
            {
                int extent = getPackedExtent(sprite);
                int offset = getPackedOffset(sprite);
                // The high halves of extent and offset are x values and the low (short) halves are
                // y values. frameX moves to the horizontal middle of the sprite's extent.
                frameX = x - (offset >> 16) + (extent >> 16 >> 1);
                int top = y - (short)offset + (short)extent;
                short lift = 0;
                if(buildingType == 7)
                    lift = (short)offset;
                // (57 - height) >> 1 centres the sprite in a 57-pixel cell. For type 7 the offset
                // is used instead when it is larger.
                unitY = top + maxOf(lift, 57 - getFrameHeight(sprite) >> 1);
            } else
            {
                frameX = x;
                unitY = y + 89;
            }
            drawFrame(58, frameX, y, 0x11, 0);
            drawUnitEntry(frameX, unitY, buildingType, promptItemLevel, 1);
            return;
        }
        if(item == 90)
        {
            int width = getFrameWidth(160);
            // The selectedWorld uses 80% of the box width. With boxW 200 and a frame width of 16, it draws
            // 160 / 16 = 10 frames starting 80 pixels left of x.
            int count = (boxW << 3) / 10 / width;
            int frameX = x - count * width / 2;
            for(int n = 0; n < count; n++)
            {
                drawFrame(160, frameX, y, 0x14, 0);
                frameX += width;
            }

            return;
        }
        if(item == 60)
        {
            drawFrame(209, x - getFrameWidth(207) / 2, y + getFrameHeight(70) / 2, 3, 0);
            drawFrame(219, x - getFrameWidth(207) * 3 / 4, y + getFrameHeight(70) / 2, 3, 0);
            drawFrame(70, x + getFrameWidth(207) / 2, y, 0x14, 0);
            return;
        }
        if(item == 61)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(232, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 62)
        {
            drawFrame(211, x - getFrameWidth(207) / 2, y + getFrameHeight(74) / 2, 3, 0);
            drawFrame(219, x - getFrameWidth(207) * 3 / 4, y + getFrameHeight(74) / 2, 3, 0);
            drawFrame(74, x + getFrameWidth(207) / 2, y, 0x14, 0);
            return;
        }
        if(item == 63)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(233, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 75)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(234, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 64)
        {
            drawFrame(213, x - getFrameWidth(207) / 2, y + getFrameHeight(76) / 2, 3, 0);
            drawFrame(219, x - getFrameWidth(207) * 3 / 4, y + getFrameHeight(76) / 2, 3, 0);
            drawFrame(76, x + getFrameWidth(207) / 2, y, 0x14, 0);
            return;
        }
        if(item == 65)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(235, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 66)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(236, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 67)
        {
            drawFrame(58, x, y, 0x14, 0);
            drawFrame(78, x + getFrameWidth(58) / 3, y, 0x14, 0);
            return;
        }
        if(item == 68)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(238, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 69)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(237, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 70)
        {
            drawFrame(58, x, y, 0x14, 0);
            drawFrame(80, x + getFrameWidth(58) / 3, y, 0x14, 0);
            return;
        }
        if(item == 71)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(239, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 72)
        {
            drawFrame(207, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            drawFrame(240, x + getFrameWidth(207) / 2, y + getFrameHeight(207) / 2, 3, 0);
            return;
        }
        if(item == 73)
        {
            drawFrame(207, x - getFrameWidth(207) / 2, y + getFrameHeight(82) / 2, 3, 0);
            drawFrame(241, x - getFrameWidth(207) / 2, y + getFrameHeight(82) / 2, 3, 0);
            drawFrame(82, x + getFrameWidth(207) / 2, y, 0x14, 0);
            return;
        }
        if(item == 74)
        {
            drawFrame(250, x, y, 0x14, 0);
            return;
        }
        if(item == 92)
        {
            int sprite;
            drawFrame(sprite = readFlagBit(386, 45 + chosenIndex) != 0 ? 41 + chosenIndex : 62, x, y, 0x14, 0);
            return;
        }
        if(item >= 56 && item <= 59)
        {
            drawFrame(58, x, y, 0x14, 0);
            drawFrame(getUnitFrame(19, 1 + (item - 56)), x + getFrameWidth(58) / 2, y, 0x11, 0);
            return;
        }
        if(item >= 101 && item <= 110)
        {
            int index = item - 101;
            drawFrame(58, x, y, 0x14, 0);
            drawFrame(index + 182, x + getFrameWidth(58) / 2, y, 0x11, 0);
            return;
        }
        if(item == 111)
        {
            drawFrame(914, x, y, 0x14, 0);
            drawFrame(909, x + 19, y, 0x14, 0);
            return;
        }
        if(item == 112)
        {
            drawFrame(915, x, y, 0x14, 0);
            drawFrame(907, x + 19, y, 0x14, 0);
            return;
        }
        if(item == 113)
        {
            drawFrame(916, x, y, 0x14, 0);
            drawFrame(909, x + 19, y, 0x14, 0);
            return;
        }
        if(item == 114)
        {
            drawFrame(917, x, y, 0x14, 0);
            drawFrame(909, x + 19, y, 0x14, 0);
            return;
        }
        if(item >= 78 && item <= 89)
        {
            drawFrame(58, x, y + 44, 3, 0);
            int index = item - 78;
            // Items 8 and 9 are drawn as a pair side by side
            if(1 << index == 256 || 1 << index == 512)
                x -= 14;
            // Starting from index 8, this draws unit 8 and then unit 9 28 pixels to the right, and
            // leaves when the index reaches 10. Any index other than 8 or 9 returns after one
            // pass.
            do
            {
                // Unit records in unitTypes are 19 bytes apart, and the first byte is the unit id.
                byte unit = unitTypes[index * 19];
                short body = actionCodes[findSpriteEntry(unit, 1) + 1];
                short head = actionCodes[findSpriteEntry(unit, 22) + 1];
                // The body is shifted by the difference of the two low offsets so that the head
                // frame lands on it.
                drawFrame(body, x, y + (short)getPackedOffset(body) - (short)getPackedOffset(head), 0x11, 0);
                drawFrame(head, x + actionCodes[typeResourceIndex[unit] - 4 + 2], y + actionCodes[typeResourceIndex[unit] - 4 + 3], 0x11, 0);
                if(1 << index != 256 && 1 << index != 512)
                    return;
                index++;
                x += 28;
            } while(1 << index == 256 || 1 << index == 512);
            return;
        }
        if(item == 3)
        {
            drawText(0x400, formatTime(effectY, true), x + columnWidth, y, 24);
            return;
        }
        if(item == 4)
        {
            drawText(0x400, new StringBuffer().append(waveNumber).toString(), x + columnWidth, y, 24);
            return;
        }
        if(item == 5)
        {
            drawText(0x400, formatTime(readSaveInt(422), true), x + columnWidth, y, 24);
            return;
        }
        if(item == 6)
        {
            graphics.setColor(0xd47cae);
            String name = inputText;
            drawText(0x400, name, 120, y, 17);
            if(blinkOn)
            {
                graphics.setColor(0xacdfe8);
                // The name is centred on 120, so 120 plus half its width is its right edge. The
                // cursor starts there.
                drawText(0x400, "_", 120 + measureText(0x400, name) / 2, y, 20);
            }
        }
    }

    // Draws a centred selectedWorld of icons and returns the height it used.
    private static int drawIconRow(int kind, int y, int fraction, int count, int split,
            int mask, int size, int height, int gap)
    {
        // fraction is a share of the icons to reveal, where 16384 means all of them. The icons
        // whose bits are set in mask form a second group that is drawn after the first; the barSize
        // reserves room for split of them.
        int bottom = y;
        if(count > 0)
        {
            int visibleCount = fraction * count >> 14;
            int rowWidth = (boxW << 3) / 10;
            int step = 0;
            if(count > 0)
            {
                int span = size;
                int gaps = count - 1;
                if(count > 1)
                {
                    // When both groups are non-empty, one extra cell plus gap separates them. That
                    // takes one step out of the count.
                    if(split > 0 && split < count)
                    {
                        span = size + (size + gap);
                        gaps--;
                    }
                    if(gaps > 0)
                        step = minOf((rowWidth - span) / gaps, size >> 1);
                }
                rowWidth = span + gaps * step;
            }
            for(int pass = 0; pass < 2; pass++)
            {
                int left = viewX + (boxW - rowWidth >> 1);
                if(pass == 1)
                {
                    if(split == 0)
                        continue;
                    // The marked group is pushed so that its last icon ends at the selectedWorld's right
                    // edge. In the example above, left moves right by 90 - 24 - 12 = 54.
                    left += rowWidth - size - (split - 1) * step;
                }
                int iconX = left;
                int iconY = y + (height >> 1);
                for(int index = 0; index < count; index++)
                {
                    int marked = 0;
                    if((mask & 1 << index) != 0)
                        marked = 1;
                    if((pass == 0 && marked == 0) || (pass == 1 && marked != 0))
                    {
                        // visibleCount is shared by both passes, so unmarked icons are revealed
                        // before marked ones.
                        if(visibleCount-- > 0)
                        {
                            int sprite = -1;
                            if(kind == 1)
                            {
                                byte slot = enemyQueue[index];
                                byte unit = unitTypes[slot * 19];
                                int entry;
                                if((entry = findSpriteEntry(unit, 22)) != -1)
                                    sprite = actionCodes[entry + 1];
                            } else
                            if(kind == 2)
                                sprite = 182 + reinforcementQueue[index];
                            if(sprite != -1)
                                drawFrame(sprite, iconX, iconY, 6, 0);
                        }
                        iconX += step;
                    }
                }
                if(pass == 1)
                    fillPatternArea(64, left, y, iconX - step + size - left, height);
            }

            bottom = y + height;
        }
        // This returns 0 when count is 0 or less, and height otherwise.
        return bottom - y;
    }

    private static void resetState()
    {
        cutsceneActive = false;
        pressKeyVisible = true;
        creditsScroll = 0;
        cutsceneState[11] = 0;
        lastMessage = "";
        statusText = "";
    }

    private static boolean advanceSelection()
    {
        needsRepaint = false;
        int index = -1;
        // The lowest set bit is taken first. Each call clears one bit, so repeated calls walk the
        // mask in ascending order and return false once it is empty.
        for(int bit = 0; bit <= 31; bit++)
        {
            if((achievementMask & (1 << bit)) == 0)
                continue;
            index = bit;
            break;
        }

        if(index < 0)
        {
            return false;
        } else
        {
            achievementMask &= ~(1 << index);
            String s = texts[139];
            s = replacePlaceholder(s, texts[137], 1);
            s = replacePlaceholder(s, texts[47 + index], 2);
            s = replacePlaceholder(s, texts[120 + index], 3);
            // chosenIndex later selects the frame drawn for item 92.
            chosenIndex = index;
            showMessage(peekState(0), s);
            return true;
        }
    }

    private static void showMessage(int type, String text)
    {
        byte style;
        // Type 32, or either of stateGroups 4 and 5, forces style 2. Otherwise only type 5 gets style
        // 3.
        if(type == 32 || stateGroups[4] || stateGroups[5])
            style = 2;
        else
        if(type == 5)
            style = 3;
        else
            style = 2;
        byte padding = 15;
        int effect = 0;
        if(type == 25)
            effect = 0x10100000;
        else
        if(type == 26)
            effect = 0x10200000;
        else
        if(type == 1 || type == 0)
            padding = 8;
        cutsceneBase[10] = 0;
        cutsceneBase[12] = 0;
        cutsceneBase[11] = 1;
        cutsceneBase[13] = 400;
        cutsceneBase[14] = 0;
        cutsceneBase[7] = -1;
        cutsceneBase[8] = 0;
        cutsceneBase[9] = effect;
        cutsceneBase[4] = type;
        cutsceneBase[5] = style;
        cutsceneBase[6] = padding;
        statusText = new StringBuffer().append(texts[20]).append(text).toString();
        statusText = text;
    }

    // Computes the message box bounds for the current message type and opens it.
    private static void layoutMessageBox()
    {
        if(cutsceneActive)
        {
            int type;
            if((type = cutsceneState[4]) != 16 && type != 18)
            {
                // Negative types keep whatever bounds cutsceneState already holds.
                if(type >= 0)
                {
                    // The minOf calls give a box of 228 x 256. Centred on (120, 160), that puts
                    // its corner at (6, 32).
                    cutsceneState[2] = minOf(228, 320);
                    cutsceneState[3] = minOf(304, 256);
                    cutsceneState[0] = 120 - (cutsceneState[2] >> 1);
                    cutsceneState[1] = 160 - (cutsceneState[3] >> 1);
                }
            } else
            {
                int[] box = cutsceneState;
                box[2] = 228;
                box[3] = barSize[14] - 10;
                box[0] = 120 - box[2] / 2;
                box[1] = 10;
            }
            if(type == 1 || type == 0)
            {
                int top = getMenuHeight() - 12;
                // The bottom stays clear of a strip at least 31 pixels high, less an 8-pixel
                // margin, then reaches 12 pixels back down. The overflow check below uses the same
                // strip.
                int bottom = 320 - maxOf(getFontHeight(0x400), 31) - 8 + 12;
                cutsceneState[1] = top;
                cutsceneState[3] = bottom - top;
                // The max and min give 11 and 229, so the box is 218 wide.
                int left = maxOf(11, 5);
                int right = minOf(229, 235);
                cutsceneState[0] = left;
                cutsceneState[2] = right - left;
                cutsceneState[6] = 0;
            }
            if(type == 5)
            {
                cutsceneState[3] = 304;
                // 160 - (304 >> 1) puts the top at 8.
                cutsceneState[1] = 160 - (cutsceneState[3] >> 1);
                int[] box = cutsceneState;
                // Integer.MIN_VALUE in barSize[11] means there is no fixed position and height, so
                // the banner rule applies.
                if(barSize[11] != Integer.MIN_VALUE)
                {
                    box[1] = barSize[10];
                    box[3] = barSize[11];
                } else
                if(bonusIndex != -1)
                {
                    // This is the height left with equal margins at top and bottom; with top 8 it
                    // is 320 - 16 = 304.
                    int available = 320 - (box[1] << 1);
                    if(eventType == 2)
                    {
                        box[3] = available - getFrameHeight(bonusIndex) * 3 / 4;
                    } else
                    {
                        box[3] = available - getFrameHeight(bonusIndex);
                        cutsceneState[6] = 11;
                    }
                    // The height never drops below barSize[13].
                    box[3] = maxOf(box[3], barSize[13]);
                }
            }
            // Cells 3 to 6 and 10 to 50 report columnWidth as their width. Measuring the combined
            // total sizes the right-aligned number selectedLevel to its widest value.
            columnWidth = measureText(0x400, formatNumberLabel(goldIncome + greenCount + bankCoins));
            int overflow;
            // If the box bottom would reach the bottom strip, the height is cut back by exactly
            // that overlap.
            if((overflow = cutsceneState[1] + cutsceneState[3] - (320 - maxOf(getFontHeight(0x400), 31))) > 0)
                cutsceneState[3] -= overflow;
            setupBox(0, lastMessage, cutsceneState[0], cutsceneState[1], cutsceneState[2], cutsceneState[3], 12, 12, cutsceneState[6], true);
            applyFlags(-1, true);
            // The view position is recorded after applyFlags has run.
            cutsceneState[15] = viewX;
            cutsceneState[16] = viewY;
        }
    }

    private static boolean findTypePair(int type, int[] outIndices) {
        throw new RuntimeException("unwritten: findTypePair");
    }

    private static void initGameData() {
        throw new RuntimeException("unwritten: initGameData");
    }

    private static void drawObject(int frame, int x, int y, int anchor, int transform) {
        throw new RuntimeException("unwritten: drawObject");
    }

    private static void drawUnitEntry(int x, int y, int type, int level, int flags) {
        throw new RuntimeException("unwritten: drawUnitEntry");
    }

    private static int findSpriteEntry(int spriteId, int action) {
        throw new RuntimeException("unwritten: findSpriteEntry");
    }

    private static int getPackedExtent(int frame) {
        throw new RuntimeException("unwritten: getPackedExtent");
    }

    private static int getPackedOffset(int frame) {
        throw new RuntimeException("unwritten: getPackedOffset");
    }

    private static int getUnitFrame(int type, int level) {
        throw new RuntimeException("unwritten: getUnitFrame");
    }

    private static int colorForIndex(int index) {
        throw new RuntimeException("unwritten: colorForIndex");
    }

    private static void loadResourcesOnce() {
        throw new RuntimeException("unwritten: loadResourcesOnce");
    }

    private static void loadStage(boolean first, int cutsceneTime) {
        throw new RuntimeException("unwritten: loadStage");
    }

    private static void placeMarker(boolean enabled) {
        throw new RuntimeException("unwritten: placeMarker");
    }

    private static void setViewportForBoard(int firstValue, int secondValue, int badges, int extra) {
        throw new RuntimeException("unwritten: setViewportForBoard");
    }

    private static void swapSlots(int a, int b) {
        throw new RuntimeException("unwritten: swapSlots");
    }

    private static void handleInput(int state, int action, int dx, int dy) {
        throw new RuntimeException("unwritten: handleInput");
    }

    private static void showScreen(int stateId, boolean fullReset) {
        throw new RuntimeException("unwritten: showScreen");
    }

    private static void finishLevel(int action, boolean confirmed) {
        throw new RuntimeException("unwritten: finishLevel");
    }

    private static void handleAction(int action, int key) {
        throw new RuntimeException("unwritten: handleAction");
    }

    private static void loadTables() {
        throw new RuntimeException("unwritten: loadTables");
    }

    private static void paintScreen(int screen) {
        throw new RuntimeException("unwritten: paintScreen");
    }

    private static void advanceClock(int t) {
        throw new RuntimeException("unwritten: advanceClock");
    }

    private static int findSlotByType(int num) {
        throw new RuntimeException("unwritten: findSlotByType");
    }

    private static void freeSlotsOfType(int num) {
        throw new RuntimeException("unwritten: freeSlotsOfType");
    }

    private static void freeSlot(int slotID) {
        throw new RuntimeException("unwritten: freeSlot");
    }

    private static int getSlotParam(int num) {
        throw new RuntimeException("unwritten: getSlotParam");
    }

    private static void resetTimers() {
        throw new RuntimeException("unwritten: resetTimers");
    }

    private static void updateSlots(int type) {
        throw new RuntimeException("unwritten: updateSlots");
    }

    private static void updateTimers(boolean singleFrame) {
        throw new RuntimeException("unwritten: updateTimers");
    }

    private static int computeAttenuation(int v, int flatRadius, int fadeStart, int angle) {
        throw new RuntimeException("unwritten: computeAttenuation");
    }

    private static void computeBuildingBounds(int[] bb, int i) {
        throw new RuntimeException("unwritten: computeBuildingBounds");
    }

    private static void computeCellRect(int[] rect, int cell) {
        throw new RuntimeException("unwritten: computeCellRect");
    }

    private static void drawPanel(int slot, int side, int style) {
        throw new RuntimeException("unwritten: drawPanel");
    }

    private static void releaseResources() {
        throw new RuntimeException("unwritten: releaseResources");
    }

    private static void resetHintQueue() {
        throw new RuntimeException("unwritten: resetHintQueue");
    }

    private static void restoreSelection() {
        throw new RuntimeException("unwritten: restoreSelection");
    }

    private static void selectNearestCity() {
        throw new RuntimeException("unwritten: selectNearestCity");
    }

    private static void updateEventState() {
        throw new RuntimeException("unwritten: updateEventState");
    }

    private static int applyCommandLevel() {
        throw new RuntimeException("unwritten: applyCommandLevel");
    }

    private static void applyPlayerStats() {
        throw new RuntimeException("unwritten: applyPlayerStats");
    }

    private static int countBuildings(int type) {
        throw new RuntimeException("unwritten: countBuildings");
    }

    private static int findBuildingAt(int x, int y) {
        throw new RuntimeException("unwritten: findBuildingAt");
    }

    private static int findBuilding(int type) {
        throw new RuntimeException("unwritten: findBuilding");
    }

    private static void findKeyBuildings() {
        throw new RuntimeException("unwritten: findKeyBuildings");
    }

    private static int getLevelParam(int index) {
        throw new RuntimeException("unwritten: getLevelParam");
    }

    private static String getText(int id) {
        throw new RuntimeException("unwritten: getText");
    }

    private static int randomSeedForTile(int x, int y) {
        throw new RuntimeException("unwritten: randomSeedForTile");
    }

    private static void unloadLevel() {
        throw new RuntimeException("unwritten: unloadLevel");
    }

    private static boolean updateSelectableTiles() {
        throw new RuntimeException("unwritten: updateSelectableTiles");
    }

    private static int spawnUnit(int site, boolean checkStock, boolean giveOrder, int delay) {
        throw new RuntimeException("unwritten: spawnUnit");
    }

    private static void tick(int mode, int elapsed, boolean frozen) {
        throw new RuntimeException("unwritten: tick");
    }

    private static void addMomentum(int delta) {
        throw new RuntimeException("unwritten: addMomentum");
    }

    private static void addScore(int table, String name, int score, int extraA, int extraB, Object extra) {
        throw new RuntimeException("unwritten: addScore");
    }

    private static void adjustOption(int index, int delta) {
        throw new RuntimeException("unwritten: adjustOption");
    }

    private static void applyFlags(int flags, boolean store) {
        throw new RuntimeException("unwritten: applyFlags");
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        throw new RuntimeException("unwritten: drawScrollArrows");
    }

    private static void drawSoftKeyLabels(int leftTextId, int rightTextId) {
        throw new RuntimeException("unwritten: drawSoftKeyLabels");
    }

    private static void drawTitles(int textId, int anchor) {
        throw new RuntimeException("unwritten: drawTitles");
    }

    private static void handleListKey(int key) {
        throw new RuntimeException("unwritten: handleListKey");
    }

    private static boolean isFlicking() {
        throw new RuntimeException("unwritten: isFlicking");
    }

    private static int rankOf(int table, int score) {
        throw new RuntimeException("unwritten: rankOf");
    }

    private static void render() {
        throw new RuntimeException("unwritten: render");
    }

    private static void resetScores(int table) {
        throw new RuntimeException("unwritten: resetScores");
    }

    private static void restartGame() {
        throw new RuntimeException("unwritten: restartGame");
    }

    private static void scrollTo(int durationMs, int delta) {
        throw new RuntimeException("unwritten: scrollTo");
    }

    private static void showMenuPage(int menuId) {
        throw new RuntimeException("unwritten: showMenuPage");
    }

    private static void storeProgress() {
        throw new RuntimeException("unwritten: storeProgress");
    }

    private static void tickFrame() {
        throw new RuntimeException("unwritten: tickFrame");
    }

    private static void updateMenu() {
        throw new RuntimeException("unwritten: updateMenu");
    }
}
