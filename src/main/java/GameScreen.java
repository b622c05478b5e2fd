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
            // cursor holds the moment the current sound ends, on the same clock as scrollY. While
            // scrollY is before it, a lower-intensity request is dropped; equal intensity passes.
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
	 * Clears the loaded strings of a string group.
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
                            // menuVisibleRows). For example, with 5 rows, a cursor of 7 and a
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
                    // is set and no pass has set redrawAgain, so the next frame never updates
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
            // form. An int 0 ends the list. If recordCache is null, the exception is caught and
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
                // 28 passes 0 to startGame and item 29 passes 1.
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
								// cameraMatrix[6] equal to [7] means the transition has settled.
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
			// One to five dots cycle, advancing every 8 units of scrollY.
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

    private static void initGameData() {
        throw new RuntimeException("unwritten: initGameData");
    }

    private static void clearScreen() {
        throw new RuntimeException("unwritten: clearScreen");
    }

    private static void drawFramedBox(int frameBase, int x, int y, int w, int h) {
        throw new RuntimeException("unwritten: drawFramedBox");
    }

    private static int drawIconAt(int iconType, int centerX, int centerY, int iconW, int iconH, int animState, int animTime) {
        throw new RuntimeException("unwritten: drawIconAt");
    }

    private static String formatNumberLabel(int value) {
        throw new RuntimeException("unwritten: formatNumberLabel");
    }

    private static String formatTime(int totalSeconds, boolean includeHours) {
        throw new RuntimeException("unwritten: formatTime");
    }

    private static void loadResourcesOnce() {
        throw new RuntimeException("unwritten: loadResourcesOnce");
    }

    private static void loadStage(boolean first, int cutsceneTime) {
        throw new RuntimeException("unwritten: loadStage");
    }

    private static void setViewportForBoard(int firstValue, int secondValue, int badges, int extra) {
        throw new RuntimeException("unwritten: setViewportForBoard");
    }

    private static void handleInput(int state, int action, int dx, int dy) {
        throw new RuntimeException("unwritten: handleInput");
    }

    private static void finishLevel(int action, boolean confirmed) {
        throw new RuntimeException("unwritten: finishLevel");
    }

    private static void loadTables() {
        throw new RuntimeException("unwritten: loadTables");
    }

    private static void paintScreen(int screen) {
        throw new RuntimeException("unwritten: paintScreen");
    }

    private static void checkAchievements() {
        throw new RuntimeException("unwritten: checkAchievements");
    }

    private static void layoutMessageBox() {
        throw new RuntimeException("unwritten: layoutMessageBox");
    }

    private static void resetState() {
        throw new RuntimeException("unwritten: resetState");
    }

    private static void showMessage(int type, String text) {
        throw new RuntimeException("unwritten: showMessage");
    }

    private static void drawGlyphs(int font, String text, int x, int y) {
        throw new RuntimeException("unwritten: drawGlyphs");
    }

    private static void drawLayout(int fontId, int x, int y, int offsetY) {
        throw new RuntimeException("unwritten: drawLayout");
    }

    private static int findCharIndex(int font, char ch) {
        throw new RuntimeException("unwritten: findCharIndex");
    }

    private static boolean handleScrollKey(int key) {
        throw new RuntimeException("unwritten: handleScrollKey");
    }

    private static void layoutText(int styleId, int fontId, String text, int maxWidth, int maxHeight, boolean store, boolean centered) {
        throw new RuntimeException("unwritten: layoutText");
    }

    private static void setupBox(int fontId, String text, int x, int y, int width, int height, int padX, int padY, int flags, boolean store) {
        throw new RuntimeException("unwritten: setupBox");
    }

    private static void shiftView(int newX, int newY) {
        throw new RuntimeException("unwritten: shiftView");
    }

    private static String showDialog(String prompt, String initialText, int mode, int maxLength) {
        throw new RuntimeException("unwritten: showDialog");
    }

    private static void changeScreen(int screen, int index) {
        throw new RuntimeException("unwritten: changeScreen");
    }

    private static int clampValue(int value, int lo, int hi) {
        throw new RuntimeException("unwritten: clampValue");
    }

    private static void clearFlags(boolean[] marks, boolean value) {
        throw new RuntimeException("unwritten: clearFlags");
    }

    private static void drawStage(int sound) {
        throw new RuntimeException("unwritten: drawStage");
    }

    private static void fillShorts(short[] values, int value) {
        throw new RuntimeException("unwritten: fillShorts");
    }

    private static void flushSaveData() {
        throw new RuntimeException("unwritten: flushSaveData");
    }

    private static void initPalette() {
        throw new RuntimeException("unwritten: initPalette");
    }

    private static void initTables() {
        throw new RuntimeException("unwritten: initTables");
    }

    private static void loadSettingsDefaults() {
        throw new RuntimeException("unwritten: loadSettingsDefaults");
    }

    private static int maxOf(int first, int second) {
        throw new RuntimeException("unwritten: maxOf");
    }

    private static int peekState(int depth) {
        throw new RuntimeException("unwritten: peekState");
    }

    private static int popStateValue() {
        throw new RuntimeException("unwritten: popStateValue");
    }

    private static void pushState(int value) {
        throw new RuntimeException("unwritten: pushState");
    }

    private static int readSaveInt(int offset) {
        throw new RuntimeException("unwritten: readSaveInt");
    }

    private static void resetStackWith(int value) {
        throw new RuntimeException("unwritten: resetStackWith");
    }

    private static void sortRange(int[] values, int lo, int hi) {
        throw new RuntimeException("unwritten: sortRange");
    }

    private static int sumSlotField(int slot, int field) {
        throw new RuntimeException("unwritten: sumSlotField");
    }

    private static void advanceClock(int t) {
        throw new RuntimeException("unwritten: advanceClock");
    }

    private static int findSlotByType(int num) {
        throw new RuntimeException("unwritten: findSlotByType");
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

    private static String getText(int id) {
        throw new RuntimeException("unwritten: getText");
    }

    private static void unloadLevel() {
        throw new RuntimeException("unwritten: unloadLevel");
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
