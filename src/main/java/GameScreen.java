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
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int SLOT_GROW_EFFECT = 65536;
    private static final int UNIT_MODE_CAN_SELECT = 3;
    private static final int SPR_WALL_V = 192;
    private static final int SPR_WALL_H_HI = 193;
    private static final int SPR_WALL_H_LO = 194;
    private static final int TEXTCOLOR_MAIN = 11329512;
	public final static int GUI_ITEM_COUNT=5;
	// first layout slot of the item positions / item order
	public final static int GUI_ITEM_SELECTED=16;
	public final static int MODE_TARGET = 3;
	public final static int MODE_MULTI_SELECTION = 4;
	public final static int MODE_SLIDER = 5;
	public final static int MODE_LOCK = 6;

    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Scratch buffer for one frame's raw bytes. ARGB frames take 4 bytes per pixel, so they fit up
     * to 236022 / 4 = 59005 pixels; palette frames fit up to 236022 pixels.
     */
    private static byte[] frameBytes = new byte[236022];
    private static int[] pixelData;
    private static Image[] frameImages = new Image[1012];
    /**
     * frameTransforms[k] holds the transform code of the copy stored in frameImages[k + 1], or 15 on a
     * frame's last copy. The two arrays share slot numbers.
     */
    private static int[] frameTransforms = new int[1012];
    private static int frameWidth;
    private static int frameHeight;
    private static int[] colorBuffer;
    private static int soundEndTime = 0;
    private static int soundIntensity = 0;
    private static byte[] soundBankStates;
    private static Player currentPlayer;
    /**
     * Current volume in VolumeControl's 0..100 range, applied to every player created later.
     */
    private static int soundVolume = 100;
    private static Object[] objects;
    private static boolean soundInitialized = false;
    private static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font fontSystem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int canvasWidth;
    private static int lastFontId = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int clipRectX;
    private static int clipRectY;
    private static int clipRectWidth;
    private static int clipRectHeight;
    private static int frameCount;
    private static int currentTime;
    private static int gameTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timingPaused;
    private static int rawTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int startTime;
    private static int[] timeSamples = new int[4];
    private static byte[] options;
    private static byte[] headerBytes;
    private static short[] indexTable;
    private static int[] offsets;
    private static boolean initialized;
    private static boolean startupDone;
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
    private static S hostMidlet;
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
    private static int[] menuPageStack = new int[5];
    private static int[] menuCursorStack = new int[5];
    private static int[] menuItems = new int[15];
    private static int menuLevel;
    private static int menuCursor;
    private static int menuItemCount;
    private static int controlMode;
    private static int menuTitleTextId;
    private static int menuScroll;
    private static int returnMenu;
    private static int resumeMenu;
    private static int menuVisibleRows;
    private static int confirmCursor;
    private static int soundSlot;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int textScrollY;
    private static int scrollStartY;
    private static int scrollStartTime;
    private static int scrollDelta;
    private static int actionFlags;
    private static int savedFlags;
    private static int restoreFlags;
    private static int textBoxHeight;
    private static int textColor;
    private static int scrollDuration;
    private static String message;
    private static short[] textRuns = new short[1218];
    private static short[] lineBreaks = new short[203];
    private static short[] inlineCells = new short[80];
    private static int textRunLength;
    private static int inlineCellLength;
    private static int pageCount;
    private static int lineLimit;
    private static int visibleTextHeight;
    private static int totalTextHeight;
    private static int layoutStyleId;
    private static int boxStyle;
    private static int linesPerPage;
    private static int boxPageCount;
    private static int lastScrollLine;
    private static int layoutFontId;
    private static int layoutMaxWidth;
    private static int layoutMaxHeight;
    private static String boxText;
    private static boolean boxCentered;
    private static int savedBoxLeft;
    private static int savedBoxTop;
    private static int savedBoxW;
    private static int savedBoxH;
    private static int savedTextX;
    private static int savedTextY;
    private static int viewX;
    private static int viewY;
    private static int boxW;
    private static int boxH;
    private static int textOriginX;
    private static int textOriginY;
    private static int widestLineWidth;
    private static int boxFontId;
    private static int pageIndex;
    private static boolean layoutReady;
    private static String inputText;
    private static int titleTextId;
    private static boolean textInputActive;
    private static int inputMaxLength;
    private static int lastInputKey;
    private static int lastInputTime;
    private static int charCycleIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputConfirmed;
    private static Random random;
    private static int[] stateStack;
    private static int stateDepth;
    private static int stateTime;
    private static int[] goldEvents;
    private static int[] waveEvents;
    private static int[] customParams;
    private static byte[] buildingRevealQueue;
    private static int lastGoldChecked;
    private static int lastWaveChecked;
    private static int nextSpawnType;
    private static int lastKilledUnit;
    private static int freeModeCommandLevel;
    private static int elapsedSeconds;
    private static int revealDelay;
    private static int lastSpawnTime;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean optionsDirty;
    private static int currentMusicId;
    private static int currentMusicLoops;
    private static int[] timers;
    private static boolean unitDrawOrderDirty;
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
    private static short[] dialogScript;
    private static int eventIndex;
    private static int scriptPos;
    private static int eventType;
    private static int speakerCode;
    private static int dialogStartPos;
    private static int portraitFrame;
    private static int pendingUnlockStage;
    private static boolean pageScrollPending;
    private static int selectedLevel;
    private static int selectedWorld;
    private static short[] layoutTable;
    private static int[] worldAnimProgress;
    private static int[] scriptState;
    private static byte[] terrainBlockBits;
    private static byte[] selectableTiles;
    private static int[] buildings;
    private static byte[] buildingLayouts;
    private static byte[] unitTypes;
    private static int[] stageData;
    private static byte[] buildingStats;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static byte[] enemyQueue;
    private static int spawnTimer;
    private static int spawnedCount;
    private static int waveNumber;
    private static int killCount;
    private static int killedSpawnMask;
    private static byte[] reinforcementQueue;
    private static int reinforcementsAssigned;
    private static int reinforcementsCollected;
    private static int reinforcementsDelivered;
    private static int reinforcementReadyCount;
    private static int reinforcementCount;
    private static int stage;
    private static int timeLimit;
    private static int elapsedMs;
    private static int playerUnit;
    private static int entryGate;
    private static int exitGate;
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
    private static int payoutPopupCount;
    private static boolean perfectRun;
    private static short[] itemTable;
    private static int promptItemSlot;
    private static int buildingType;
    private static int promptItemLevel;
    private static boolean promptSuppressed;
    private static int promptStartTime;
    private static String promptText;
    private static int promptTextWidth;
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
    private static int[] heroPos;
    private static int[] frameBoxTable;
    private static short[] actionCodes;
    private static int[] actionCycleTable;
    private static int[] typeResourceIndex;
    private static int[] buildingDefs;
    private static int[] events;
    private static int[] screenLayout;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int difficulty;
    private static boolean coverVisible;
    private static int gameMode;
    private static boolean hasBonus;
    private static boolean boardReady;
    private static boolean gameEnded;
    private static boolean confirmPressed;
    private static int boardSiteSlot;
    private static int selection;
    private static int slotHeld;
    private static int sliderPos;
    private static int sliderDrawPos;
    private static int sliderGoal;
    private static int paletteShift;
    private static int liveSlot;
    private static int[] blendedHsl;
    private static boolean active;
    private static String boardTitle;
    private static boolean compact;
    private static int[] layout;
    private static byte[] boardRleSprites;
    private static byte[] sliderPalette;
    private static int[] bounds;
    private static boolean canConfirm;
    private static int placementMode;
    private static boolean hasLoadedGameData;
    private static int playMode;
    private static int slotIndex;
    private static int worldNumber;
    private static int levelNumber;
    private static int dpadX;
    private static int dpadY;
    private static int[] messageTextIds;
    private static int[] resultValues;
    private static boolean[] stateGroups;
    private static byte[] queuedCells;
    private static byte[] blockedCells;
    private static short[] pathNodes;
    private static int freeNode;
    private static int openList;
    private static int targetX;
    private static int targetY;
    private static int startDelay;
    private static short[] waypoints;
    private static int promptTextId;
    private static int messageIndex;
    private static int introStep;
    private static int resultStep;
    private static int bonusStep;
    private static boolean needsMessage;
    private static boolean bonusShown;
    private static short[] rankThresholds;
    private static byte[] rowTable;
    private static byte[] patternBits;
    private static int[] itemCells;
    private static int[] columnStacks;
    private static int matchedSlots;
    private static int patternIndex;
    private static int boardItemCount;
    private static int gridCols;
    private static int gridRows;
    private static int cursorIndex;
    private static int slideTarget;
    private static int selectedIndex;
    private static int panelHideAmount;
    private static int slidePos;
    private static int iconBobStart;
    private static int achievementMask;
    private static int chosenIndex;
    private static String tickerText;
    private static int tickerWidth;
    private static int arrowY;
    private static int arrowX;
    private static int columnWidth;
    private static boolean cutsceneActive;
    private static boolean arrowsHidden;
    private static int messageSlideX;
    private static int[] cutsceneState;
    private static String lastMessage;
    private static int[] cutsceneBase;
    private static String queuedMessage;
    private static boolean returnToMenu;
    private static boolean resumeAvailable;
    private static int animFrame;
    private static int stepRemainder;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int[] softKeyTable;
    private static boolean keyRepeatEnabled;
    private static boolean keyRepeatActive;
    private static int repeatKey;
    private static int keyRepeatDelay;
    private static short[] sinTable;
    private static int[] splashScript;
    private static int splashStep;
    private static int splashTime;
    private static int messageX;
    private static int messageY;
    private static boolean splashSkipped;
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
                // frameTransforms[index] describes slot index + 1. On a match, the increment below makes
                // index the matching copy and the loop ends. If no code matches, the scan stops at
                // the 15 marker and returns that last copy.
                if ((trans = frameTransforms[index]) == 15) {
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

        // palettesLoaded here marks the palettes as read. It is set only after the whole file parsed, so
        // a failed read is retried on the next call.
        if (!palettesLoaded) {
            // The file 'p' is a table of 16-bit colors for each palette
            try {
                openResource("p", 0L);
                int paletteCount;
                // Number of palettes
                if ((paletteCount = dataStream.readByte()) < 0) {
                    // readByte is signed; a count byte of 0xC8 reads as -56 and becomes 200.
                    paletteCount += 256;
                }

                palettes = new short[paletteCount][];
                for (int i = 0; i < paletteCount; ++i) {
                    // Read size of palette
                    int size;
                    if ((size = dataStream.readByte()) < 0) {
                        size += 256;
                    }
                    short[] palette = palettes[i] = new short[size];
                    // Entry 0 is never read and stays 0. Pixel index 0 is drawn transparent
                    // without looking it up.
                    for (int c = 1; c < size; ++c) {
                        palette[c] = dataStream.readShort();
                    }
                }

                palettesLoaded = true;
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
        // Only the images are dropped. frameTransforms keeps its codes, so findFrame still resolves
        // slots, while the size getters report 0 until the group is loaded again.
        int frameIndex = indexTable[index + 0x22];
        int nextIndex = indexTable[0x22 + index + 1];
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
                    == 255 ? width << 2 : width) * height + 5 - 5, frameBytes);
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
                    pixelData[i] = (frameBytes[(i << 2) + 3] << 24) & 0xFF000000
                            | (frameBytes[(i << 2) + 2] << 16) & 0x00FF0000 | (frameBytes[(i << 2) + 1] << 8) & 0x0000FF00 | (frameBytes[(i << 2)]) & 0x000000FF;
                }
            } else {
                // indices into the palette
                short[] palette = palettes[paletteIndex];
                for (int i = 0; i < width * height; ++i) {
                    // convert byte to int
                    int index = frameBytes[i] & 0x000000FF;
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
            int numFlags = dataStream.readByte() & 0x0F;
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
                    frameTransforms[frameIndex] = trans;
                    ++frameIndex;
                    colorBuffer = null;
                }
                // Mark the end of the frames
                frameTransforms[frameIndex] = 15;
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
     * Maps the sound type codes kept in headerBytes to content types; any other code gives null.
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
        if (!soundInitialized) {
            initSound();
        }
        int volume = (level * 100) >> 6;
        volume = (volume * 256) >> 8;

        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        soundVolume = volume;
        // Updates every bank player in the 16 slots and the shared currentPlayer. A player without
        // VolumeControl fails silently.
        for (int i = 0; i < 16; i++) {
            if (objects[i] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) objects[i]).
                            getControl("VolumeControl")).setLevel(soundVolume);
                } catch (Exception e) {
                }
            }
        }
        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl) currentPlayer.
                        getControl("VolumeControl")).setLevel(soundVolume);
            } catch (Exception e) {
            }
        }
    }

    private static void initSound() {
        // soundBankStates holds one state per sound bank: 0 not requested, 1 requested, 2 loaded.
        // soundInitialized marks these arrays as created, and each sound entry point checks it first.
        soundBankStates = new byte[3];
        // One entry per sound: a prefetched Player for type 3, otherwise the raw bytes.
        objects = new Object[16];
        for (int i = 0; i < 3; ++i) {
            soundBankStates[i] = 0;
        }
        soundInitialized = true;
    }

    /**
     * Loads every bank in state 1. Bank b starts at sound indexTable[0x3D9 + b], has
     * indexTable[0x3D6 + b] sounds and is read from resource "s" at offsets[first + 4]. Sound s is
     * offsets[s + 68] bytes long, has type headerBytes[4 + s] and is stored in
     * objects[indexTable[s + 0x3DC]].
     */
    private static void loadSoundBank() {
        if (!soundInitialized) {
            initSound();
        }

        for (int bank = 0; bank < 3; ++bank) {
            if (soundBankStates[bank] != 1) {
                continue;
            }
            int startIndex = indexTable[bank + 0x3D9];
            int numSounds = indexTable[bank + 0x3D6];
            openResource("s", offsets[startIndex + 4]);

            // Lets released sounds be collected before the bank's buffers are allocated.
            System.gc();
            for (int b = startIndex; b < startIndex + numSounds; ++b) {
                pumpTick(3, b);

                byte soundType;
                if ((soundType = headerBytes[4 + b]) != 0) {
                    int soundDataLength = offsets[b + 68];
                    // Data array index
                    short index = indexTable[b + 0x3DC];
                    try {
                        byte[] data = new byte[soundDataLength];
                        readFully(0, soundDataLength, data);
                        if ((soundType == 1
                                || soundType == 4
                                || soundType == 3
                                || soundType == 9
                                || soundType == 16
                                || soundType == 15) && objects[index] != null) {
                            // Don't load a playable sound that is already loaded; its bytes are
                            // read all the same, so the next sound starts at its own offset.
                            continue;
                        }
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
                                            getControl("VolumeControl")).setLevel(soundVolume);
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
            soundBankStates[bank] = 2;
        }
    }

    private static void requestSound(int bank) {
        if (!soundInitialized) {
            initSound();
        }

        // A bank already requested or loaded is left alone.
        if (soundBankStates[bank] <= 0) {
            // Add a request to load the sounds
            soundBankStates[bank] = 1;

            // With options[0] zero, the request stays pending at state 1. The next loadSoundBank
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
        if (!soundInitialized) {
            return;
        }
        stopSoundBank(1);
        if (soundBankStates[1] == 2) {
            // 986 and 983 are 0x3D9 + 1 and 0x3D6 + 1: the first sound and the sound count of bank
            // 1, the only bank released here.
            int clipFirstSound = indexTable[986];
            int numClipSounds = indexTable[983];
            for (int b = clipFirstSound; b < clipFirstSound + numClipSounds; ++b) {
                byte soundType;
                if ((soundType = headerBytes[4 + b]) == 1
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
        soundBankStates[1] = 0;
    }

    // Play a given sound from the sound bank
    // or starts up the preloaded one.
    private static void playSound(int soundNumber, int intensity, int loops) {
        byte soundType = headerBytes[4 + soundNumber];
        if (options[0] == 0 || soundType == 0) {
            return;
        }
        // A weaker sound doesn't interrupt a stronger one that is still playing
        if (soundType != 3 && intensity < soundIntensity) {
            // soundEndTime holds the moment the current sound ends, on the same clock as currentTime. While
            // currentTime is before it, a lower-intensity request is dropped; equal intensity passes.
            if (currentTime < soundEndTime) {
                return;
            }
        }
        if (soundType != 3) {
            // loops 0 means endless, so the sound never expires. Otherwise it ends after offsets[soundNumber
            // + 36] times the loop count. Type 3 sounds neither check nor set this priority.
            soundEndTime = (loops == 0 ? Integer.MAX_VALUE : currentTime + offsets[soundNumber + 36] * loops);
            // Set the intensity as "used" until the sound ends
            soundIntensity = intensity;
        }
        short index = indexTable[soundNumber + 0x3DC];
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
                                getControl("VolumeControl")).setLevel(soundVolume);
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

    private static void stopSoundBank(int bank) {
        // If the bank is supposed to be loaded
        if (soundBankStates[bank] == 2) {
            int clipFirstSound = indexTable[bank + 0x3D9];
            int numClipSounds = indexTable[bank + 0x3D6];
            for (int b = clipFirstSound; b < clipFirstSound + numClipSounds; ++b) {
                short index = indexTable[b + 0x3DC];

                byte soundType = headerBytes[b + 4];
                if (!soundInitialized || (
                        soundType != 1
                        && soundType != 4
                        && soundType != 3
                        && soundType != 9
                        && soundType != 16
                        && soundType != 15)) {
                    continue;
                }
                // Integer.MIN_VALUE + 1 makes currentTime < soundEndTime false, so the next playSound passes
                // the intensity check.
                if (soundType != 3) {
                    // Let any sound play from now on
                    soundEndTime = Integer.MIN_VALUE + 1;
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
        if (!soundInitialized) {
            return;
        }
        for (int bank = 0; bank < 3; ++bank) {
            stopSoundBank(bank);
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

		final int fontIndex = fontid & 0x7F;
		// setFont is skipped while the same Graphics, frame and font are in use. paint resets
		// lastFontId so each paint sets the font again.
		if( lastFontGraphics != graphics || lastFontFrame != frameCount || lastFontId != fontIndex )
		{
			lastFontGraphics = graphics;
			lastFontFrame    = frameCount;
			lastFontId       = fontIndex;
			graphics.setFont( getFont( fontIndex ) );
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
			final int       id = fontid & 0x7F;
			
			for( int i = 0; i < s.length(); ++i )
			{
				final int glyph = findCharIndex( id, s.charAt( i ) );
				// headerBytes[id - 3] is the start of that font's width table. Widths are signed
				// bytes, so each glyph is at most 127 pixels.
				width  += headerBytes[ 1 + ( headerBytes[ id - 3 ] + glyph ) ];
			}
		}
		else
		{
			width = getFont( fontid ).stringWidth( s );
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
		switch( fontid & 0x7F )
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
		final int baseFontId = fontid & 0x7F;
		
		if( baseFontId >= 3 )
			return headerBytes[ 4 + ( baseFontId - 3 ) ];

		switch( baseFontId )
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
		clipRectX = x;
		clipRectY = y;
		clipRectWidth = width;
		clipRectHeight = height;

		graphics.setClip( clipRectX, clipRectY,
				          clipRectWidth, clipRectHeight );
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
		timingPaused = false;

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

		final int rawStep = rawTime - previousTime;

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
		if( rawStep < -1000 || rawStep > 1000 )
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
	 * @param loadPhase
	 * @param loadProgress
	 */
	private static void pumpTick( final int loadPhase, final int loadProgress )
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
			paintLoadingFrame();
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
	 * Writes a record-name index back into record 1. A failed write is thrown to the caller.
	 * @param rstore RecordStore
	 * @param index Map
	 */
	private static void writeRecordIndex( final RecordStore rstore,
			                              final Hashtable index )
		throws IOException, RecordStoreException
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
		RecordStore rstore = null;

		try
		{
			rstore = RecordStore.openRecordStore( "mrg_rms", true );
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

			return true;
		}
		catch( final Exception re )
		{
			re.getMessage();
		}
		finally
		{
			// The store is closed also when a write fails.
			try
			{
				if( rstore != null )
					rstore.closeRecordStore();
			}
			catch( final Exception e )
			{}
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
	 * Opens a resource file and skips byteOffset bytes.
	 * @param filename
	 * @param byteOffset
	 */
	private static void openResource( final String filename, final long byteOffset )
	{
		try
		{
			// Opening a resource is also a chance to refresh the loading screen.
			pumpTick( 4, (int) byteOffset );

			closeResource();

			final DataInputStream ds = new DataInputStream(
			    instance.getClass()
			        .getResourceAsStream( "/" + filename ) );

			// skip bytes
			long bytesLeft = byteOffset;

			// skip may return fewer bytes than asked, so repeat until the offset is reached.
			while( bytesLeft > 0 )
				bytesLeft -= ds.skip( bytesLeft );

			dataStream = ds;
		}
		catch( final Exception e )
		{}
	}

	/**
	 * Reads byteCount bytes from the open resource into b, starting at start.
	 * @param start
	 * @param byteCount
	 * @param b
	 */
	private static void readFully( int start, int byteCount, final byte[] b )
		throws IOException
	{
		int bytesRead;

		// read may return fewer bytes than requested, so keep reading until byteCount bytes are in.
		while( byteCount > 0 )
		{
			bytesRead   = dataStream.read( b, start, byteCount );
			byteCount   -= bytesRead;
			start += bytesRead;
		}
	}

	/**
	 * Reads byteCount bytes from resource file b&lt;resourceNumber&gt; at offset byteOffset.
	 *
	 * @param resourceNumber
	 * @param byteOffset
	 * @param byteCount
	 * @param orig unused
	 * @return byte[]
	 */
	private static byte[] readBytes( final int resourceNumber, final int byteOffset, final int byteCount, final byte[] orig )
	{
		byte[] b = new byte[ byteCount ];

		try
		{
			openResource( "b" + resourceNumber, byteOffset );

			readFully( 0, byteCount, b );

			closeResource();
		}
		catch( final IOException ex )
		{}

		return b;
	}

	private static int[] readIntArray( final int resourceNumber, final int byteOffset, final int byteCount, final int[] orig )
	{
		int[] intArray = orig;

		// The caller's array is reused when it is large enough. byteCount is a byte count, and it should
		// be a multiple of 4.
		if( intArray == null || intArray.length < ( byteCount >> 2 ) )
			intArray = new int[ byteCount >> 2 ];
		
		final byte[] b = readBytes( resourceNumber, byteOffset, byteCount, null );
		
		for( int j = 0 ; j < byteCount ; j += 4 )
		{
			// Big-endian: bytes 00 00 01 02 become 258.
			intArray[ j >> 2 ] = ( ( b[ j ] & 255 ) << 24 ) +
			       ( ( b[ j + 1 ] & 255 ) << 16 ) +
			       ( ( b[ j + 2 ] & 255 ) << 8 ) +
			       ( b[  j + 3 ] & 255 );
		}

		return intArray;
	}

	/**
	 * Reads a big-endian short array from resource file b0.
	 * @param resourceNumber unused
	 * @param byteOffset offset
	 * @param byteCount length in bytes
	 * @param orig unused
	 * @return the shorts read
	 */
	private static short[] readShortArray( final int resourceNumber, final int byteOffset, final int byteCount, final short[] orig )
	{
		short[] dst = new short[ byteCount >> 1 ];

		// This always reads resource b0, whatever resourceNumber is.
		final byte[] b = readBytes( 0, byteOffset, byteCount, null );
		
		for( int index = 0 ; index < byteCount ; index += 2 )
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
					final byte[] entryBytes = new byte[ size ];
					dis.read( entryBytes, 0, entryBytes.length );

					cache.put( dis.readUTF(), entryBytes );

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
	 * @param textGroup
	 */
	private static void clearStrings( final int textGroup )
	{
		// Group textGroup owns the string slots from indexTable[29 + textGroup] up to, but not
		// including, indexTable[30 + textGroup].
		for( int t = indexTable[ textGroup + 29 ]
		    ; t < indexTable[ 29 + ( textGroup + 1 ) ] ; ++t )
		{
			texts[ t ] = null;
		}
	}

	/**
	 * Loads a string group from resource "l" via readUTF.
	 * @param textGroup
	 */
	private static void loadStrings( final int textGroup )
	{
		// A group counts as loaded when its first slot is non-null.
		if( texts[ indexTable[ textGroup + 29 ] ] != null )
			return;

		try
		{
			// open string resource
			openResource( "l", offsets[ textGroup ] );

			for( int u = indexTable[ textGroup + 29 ]
			    ; u < indexTable[ 29 + ( textGroup + 1 ) ] ; ++u )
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

		return text.substring( 0, pos ) + by
		       + text.substring( pos + search.length(),
		                         text.length() );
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
		synchronized( lock )
		{
			keyQueueSize = 0;
		}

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

		synchronized( lock )
		{
			// When the queue is nearly full, all pending events and held keys are discarded
			// rather than overwritten.
			if( keyQueueSize >= 20 - 1 )
				resetKeys();

			keyCode += 50;
			// push onto queue
			keyQueue[ keyQueueSize ]        = keyCode;
			keyQueuePressed[ keyQueueSize ] = true;
			++keyQueueSize;
		}
	}

	/** Queues a key release. */
	public final void keyReleased( int keyCode )
	{
		if( keyCode + 50 >= 110 || keyCode < -50 )
			return;

		inputReceived = true;

		synchronized( lock )
		{
			if( keyQueueSize >= 20 - 1 )
				resetKeys();

			keyCode += 50;
			// push onto queue and mark as released
			keyQueue[ keyQueueSize ]        = keyCode;
			keyQueuePressed[ keyQueueSize ] = false;
			++keyQueueSize;
		}
	}

	/**
	 * Processes queued key presses/releases once per tick.
	 */
	private static void processKeys()
	{
		for( int i = 0 ; ; ++i )
		{
			final int keyCode;
			final boolean pressed;

			// The queue is read and emptied under the lock that the key callbacks fill it under,
			// so a key queued while this loop runs is handled in this pass, not dropped.
			synchronized( lock )
			{
				if( i >= keyQueueSize )
				{
					keyQueueSize = 0;
					break;
				}

				keyCode = keyQueue[ i ];
				pressed = keyQueuePressed[ i ];
			}

			if( pressed )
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
										== inputMaxLength )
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
							inputConfirmed = true;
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
						if( controlMode == 2 && !matchesKey( keyCode, 43 ) )
							clearDpad();
					}
					else
					{
						clearDpad();
					}
				}
			}
		}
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
				// For example, infoW 80 plus a quarter gives loadingBoxWidth 100.
				final int    infoW  = measureText( 0, texts[ 18 ] + "..." );
				final int loadingBoxWidth    = infoW + ( infoW >> 2 ); // 25% margin
				final int loadingBoxHeight    = fontSmall.getHeight();
				final int loadingBoxX   = ( 240 >> 1 ) - ( loadingBoxWidth >> 1 );
				final int loadingBoxY   = ( 320 >> 1 ) - ( loadingBoxHeight >> 1 ) - loadingBoxHeight;

				g.setColor( 0x000000 );
				// The black box one pixel left and two down acts as a drop shadow.
				g.fillRect( loadingBoxX - 1, loadingBoxY + 2, loadingBoxWidth, loadingBoxHeight << 1 );
				g.setColor( 0x777777 );
				g.fillRect( loadingBoxX, loadingBoxY, loadingBoxWidth, loadingBoxHeight << 1 );
				g.setColor( 0xFFFFFF );
				g.drawRect( loadingBoxX, loadingBoxY, loadingBoxWidth, loadingBoxHeight << 1 );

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
			drawNameEntry( titleTextId, 33 );
		}
		else if( !inGame )
			render();
		else
			drawSoftKeys();

		paintDone = true;
	}

	/** Renders one loading frame and waits until it has been painted. */
	private static void paintLoadingFrame()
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
        textScrollY = 0;
        scrollDelta = 0;
        scrollStartY = 0;
        message = null;
        try {
            // The header bytes, the short table and the int table are read one after another from
            // the same stream, so this order and these counts (37 bytes, 1241 shorts, 190 ints)
            // must match the resource layout exactly.
            openResource("i", 0L);
            headerBytes = new byte[37];
            readFully(0, 37, headerBytes);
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
            menuTitleTextId = -1;
            resumeMenu = -1;
            confirmOpen = false;
            saveDirty = false;
            optionsDirty = false;
            stateDepth = 0;
            stateTime = 0;
            stateStack = new int[8];
            clearSoftKeys();
            timers = new int[21];
            initTimers();
            cameraTargetX = 0;
            delayTimer = 0;
            screenLayout = new int[96];
            point = new int[25];
            markerRect = new int[4];
            stateGroups = new boolean[7];
            hasLoadedGameData = false;
            cutsceneState = new int[17];
            cutsceneBase = new int[17];
            resetState();
            resumeAvailable = false;
            stopAllSounds();
            currentMusicId = -1;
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
                table[idx + 128 & 0x1ff] = (short) (next >> 16);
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
            startupDone = true;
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
                        if (isKeyHeld(131082) && !isFlicking() && (pageIndex > 0 || textScrollY > 0)) {
                            scrollBy(-frameDelta * 48);
                        }
                        if (isKeyHeld(131084) && !isFlicking() && pageIndex < pageCount - 1) {
                            scrollBy(frameDelta * 48);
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
                            currentMusicId = -1;
                            requestSound(2);
                            stopAllSounds();
                            currentMusicId = -1;
                            // Tears down everything the level load allocated and then reopens the
                            // menu. Keys are reset last so the menu starts with no key state left
                            // over from play.
                            unloadLevel();
                            unitTypes = null;
                            unitTypes = null;
                            stageData = null;
                            stageData = null;
                            buildingStats = null;
                            buildingStats = null;
                            queuedCells = null;
                            queuedCells = null;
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
                            boardRleSprites = null;
                            boardRleSprites = null;
                            sliderPalette = null;
                            sliderPalette = null;
                            blendedHsl = null;
                            blendedHsl = null;
                            bounds = null;
                            bounds = null;
                            goldEvents = null;
                            goldEvents = null;
                            waveEvents = null;
                            waveEvents = null;
                            customParams = null;
                            customParams = null;
                            buildingRevealQueue = null;
                            buildingRevealQueue = null;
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
                            heroPos = null;
                            heroPos = null;
                            frameBoxTable = null;
                            frameBoxTable = null;
                            actionCodes = null;
                            actionCodes = null;
                            actionCycleTable = null;
                            actionCycleTable = null;
                            typeResourceIndex = null;
                            typeResourceIndex = null;
                            buildingDefs = null;
                            buildingDefs = null;
                            markers = null;
                            markers = null;
                            events = null;
                            events = null;
                            slotSet = null;
                            slotSet = null;
                            unloadImageGroup(28);
                            rowTable = null;
                            rowTable = null;
                            rankThresholds = null;
                            rankThresholds = null;
                            patternBits = null;
                            patternBits = null;
                            columnStacks = null;
                            columnStacks = null;
                            itemCells = null;
                            itemCells = null;
                            messageTextIds = null;
                            messageTextIds = null;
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
                                    splashScript = readIntArray(0, 18346, 124, null);
                                    splashStep = 0;
                                    splashTime = -1;
                                    splashSkipped = false;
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
                            while (menuScroll + menuVisibleRows <= menuCursor) {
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
                                currentMusicId = -1;
                                loadStrings(3);
                                loadImageGroup(2);
                                requestSound(2);
                                animFrame = 0;
                                stepRemainder = 0;
                                clearSoftKeys();
                                keyRepeatActive = false;
                                indexTable[1219] = 2;
                                indexTable[1183] = 2;
                                indexTable[1151] = 2;
                                stateDepth = 0;
                                unitDrawOrderDirty = false;
                                clearFlags(stateGroups, false);
                                units = new int[1645];
                                layout = new int[56];
                                boardRleSprites = readBytes(0, 19838, 703, null);
                                sliderPalette = readBytes(0, 17619, 51, null);
                                blendedHsl = new int[3];
                                bounds = new int[4];
                                coverVisible = false;
                                placementMode = 0;
                                queuedCells = new byte[200];
                                blockedCells = new byte[200];
                                pathNodes = new short[9600];
                                // Every trail slot starts at -1.
                                fillShorts(waypoints = new short[2100], -1);
                                unitTypes = readBytes(0, 16067, 228, null);
                                stageData = readIntArray(0, 16295, 1240, null);
                                buildingStats = readBytes(0, 17535, 84, null);
                                loadTables();
                                matchedSlots = 0;
                                slotSet = new int[4000];
                                resetTimers();
                                if (playMode == 1) {
                                    initTables();
                                }
                                resetHintQueue();
                                clearStateFlags();
                                initGameData();
                                messageTextIds = readIntArray(0, 18166, 180, null);
                                resultValues = new int[5];
                                // loadStage ends by entering state 19 itself.
                                if (playMode == 1) {
                                    loadStage(false, -1);
                                } else if (playMode == 0) {
                                    resetStackWith(2);
                                }
                                returnToMenu = false;
                            } else if (boxText != null) {
                                layoutText(boxStyle, layoutFontId, boxText, layoutMaxWidth, layoutMaxHeight, false, boxCentered);
                                viewX = savedBoxLeft;
                                viewY = savedBoxTop;
                                boxW = savedBoxW;
                                boxH = savedBoxH;
                                textOriginX = savedTextX;
                                textOriginY = savedTextY;
                                actionFlags = restoreFlags;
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
            playMusic(4, 0);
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

    // Menu entries are four shorts each: type, value, disabled flag, text index.
    private static boolean requestConfirm(int item) {
        // Returns true when the item needs no confirmation (mode other than 1) or when a confirm
        // box is already open. Otherwise it opens the box, stores the item and the current flags,
        // and returns false, so the caller must not act yet.
        short mode = indexTable[1121 + ((item << 2) + 1)];
        if (!confirmOpen && mode == 1) {
            confirmOpen = true;
            confirmItem = item;
            savedFlags = actionFlags;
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
                hostMidlet.destroyApp(false);
            }
            if (selected == 12) {
                popMenuPage();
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
                    playSoundOnce(0);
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
                setSessionParams(1, 2, 3, 0);
                menuDone = true;
                return;
            }
            // Continues from the level stored in byte 442 and marks byte 444 so a resume is
            // offered next time.
            if (selected == 16) {
                setSessionParams(0, saveData[442], 0, 0);
                saveData[444] = 1;
                saveDirty = true;
                menuDone = true;
                return;
            }
            if (selected != 28 && selected != 29) {
                // Byte 444 is cleared so no resume is offered. returnToMenu makes the run loop
                // save and tear down the level on its next pass.
                // Achievements (state 0) and statistics (state 1) open over the game; their back
                // key pops them again.
                if (selected == 17 || selected == 18) {
                    menuDone = true;
                    pushState(selected - 17);
                    return;
                }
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
                    if (currentMusicId >= 0 && currentMusicLoops == 0) {
                        int event = currentMusicId;
                        currentMusicId = -1;
                        playMusic(event, 0);
                    }
                    return;
                }
                if (selected == 15) {
                    loadSettingsDefaults();
                }
            } else {
                // Item 29 needs option 3 to be positive; otherwise menu 15 is shown instead. Item
                // 28 passes 0 to setSessionParams and item 29 passes 1.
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
                    setSessionParams(0, 1 - firstLevel, 0, 0);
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
            // The confirm cursor is clamped to 0..boxPageCount-1.
            if (matchesKey(key, 131082) && --confirmCursor < 0) {
                confirmCursor = 0;
            }
            if (matchesKey(key, 131084) && ++confirmCursor >= boxPageCount - 1) {
                confirmCursor = boxPageCount - 1;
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
        switch (controlMode) {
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

   private static void layoutText(int styleId, int fontId, String text, int maxWidth, int maxHeight, boolean store, boolean centered) {
      pageIndex = 0;
      lineLimit = 0;
      resetKeys();
      textScrollY = 0;
      scrollTo(0, 0);
      int lastTick = (int) System.currentTimeMillis();
      // drawLayout draws nothing until layout finishes and sets this back to true.
      layoutReady = false;
      if (store) {
         boxStyle = styleId;
         layoutFontId = fontId;
         layoutMaxWidth = maxWidth;
         layoutMaxHeight = maxHeight;
         boxText = text;
         boxCentered = centered;
      }

      layoutStyleId = styleId;
      message = null;
      message = text;
      visibleTextHeight = maxHeight;
      textRunLength = 0;
      pageCount = 0;
      widestLineWidth = 0;
      int wordPos = 0;
      int pos = 0;
      int itemX = 0;
      int lineY = 0;
      int baseFont = fontId;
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
            paintLoadingFrame();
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
                     textRuns[wordPos++] = (short) -(value + 1 + 16383);
                     break;
                  }

                  // font change marker; 0 restores the font passed in, as drawLayout does
                  textRuns[wordPos++] = (short) -(value + 1);
                  fontId = value == 0 ? baseFont : 1024;
                  spaceWidth = measureText(fontId, " ");
                  lineHeight = getFontHeight(fontId);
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

                  inlineCells[itemPos++] = (short) value;
                  inlineCells[itemPos++] = (short) itemX;
                  inlineCells[itemPos++] = (short) lineY;
                  inlineCells[itemPos++] = (short) cellHeight;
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
                  inlineCells[itemPos++] = (short) value;
                  inlineCells[itemPos++] = (short) itemX;
                  inlineCells[itemPos++] = (short) lineY;
                  inlineCells[itemPos++] = (short) cellHeight;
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
                  textRuns[wordPos++] = (short) wordStart;
                  textRuns[wordPos++] = (short) (pos - wordStart);
                  textRuns[wordPos++] = (short) itemX;
                  textRuns[wordPos++] = (short) lineY;
                  textRuns[wordPos++] = (short) wordWidth;
                  textRuns[wordPos++] = (short) lineHeight;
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
            if (widestLineWidth < x) {
               widestLineWidth = x;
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
                  if (textRuns[alignWordStart] >= 0) {
                     textRuns[alignWordStart + 2] += shift;
                     alignWordStart += 6;
                     continue;
                  }

                  alignWordStart++;
               }

               for (; alignItemStart < itemPos; alignItemStart += 4) {
                  inlineCells[alignItemStart + 1] += shift;
               }

               // After a right-aligned run, the right edge becomes that run's new left edge, so
               // later text on the line must stay left of it.
               if (align == 1) {
                  widestLineWidth = rightEdge;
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
               if (textRuns[rowWordStart] >= 0) {
                  // Each entry is centred in its row, e.g. a 10-pixel word on a 16-pixel row moves
                  // down 3.
                  textRuns[rowWordStart + 3] += (rowHeight - textRuns[rowWordStart + 5]) / 2;
                  rowWordStart += 6;
                  continue;
               }

               rowWordStart++;
            }

            for (; rowItemStart < itemPos; rowItemStart += 4) {
               inlineCells[rowItemStart + 2] += (rowHeight - inlineCells[rowItemStart + 3]) / 2;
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

      // totalTextHeight is the total height, textRunLength and inlineCellLength the used lengths of the two entry
      // arrays, lineLimit the number of line starts and widestLineWidth the widest line.
      totalTextHeight = lineY;
      textRunLength = wordPos;
      inlineCellLength = itemPos;
      lineLimit = lineCount;

      // first line from which the rest of the text fits in the visible height
      while (lineCount > 1) {
         lineCount--;
         if (lineBreaks[lineLimit - 1] - lineBreaks[lineCount - 1] > maxHeight) {
            lineCount++;
            break;
         }
      }

      // pageCount is the first line from which the remaining text fits maxHeight, so pageCount - 1
      // is the last scroll stop.
      pageCount = lineCount;
      layoutReady = true;
      showLoadingMessage = false;
   }

   private static void drawLayout(int fontId, int x, int y, int offsetY) {
      if (!layoutReady) {
         return;
      }

      int color = graphics.getColor();
      int baseFont = fontId;
      int index = 0;
      int clipX = clipRectX;
      int clipTop = clipRectY;
      int clipWidth = clipRectWidth;
      int clipHeight = clipRectHeight;
      int clipRight = clipX + clipWidth;
      int clipBottom = clipTop + clipHeight;
      int top = y - 1;
      // The clip spans the box minus the vertical centring offset on both sides, and its right
      // edge never exceeds 240.
      int bottom = top + boxH - ((textOriginY - viewY) << 1) + 2;
      int left = clipX < 0 ? 0 : clipX;
      int upper = top > clipTop ? top : clipTop;
      setClipRect(left, upper, (240 < clipRight ? 240 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);

      while (index < textRunLength) {
         if (textRuns[index] >= 0) {
            int rowY;
            // Entries are stored top to bottom, so the first one below the visible height ends the
            // loop; those above are skipped while their markers are still applied.
            if ((rowY = textRuns[index + 3] - offsetY) > -textRuns[index + 5] && rowY <= visibleTextHeight) {
               int drawY = rowY + y;
               int drawX = x + textRuns[index + 2];
               short start = textRuns[index];
               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               drawText(fontId, message.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
            } else if (rowY >= 0) {
               break;
            }

            index += 6;
            continue;
         }

         int code;
         // Font code 0 restores the font passed in; colour code 0 restores the colour in effect on
         // entry.
         if ((code = -textRuns[index] - 1) < 16383) {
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
                  newColor = TEXTCOLOR_MAIN;
                  break;
               }
            }

            graphics.setColor(newColor);
         }

         index++;
      }

      for (int item = 0; item < inlineCellLength; item += 4) {
         int itemY;
         if ((itemY = inlineCells[item + 2] - offsetY) >= -inlineCells[item + 3] && itemY < visibleTextHeight) {
            int itemX = x + inlineCells[item + 1];
            drawItem(inlineCells[item], itemX, itemY + y);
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
      if ((linesPerPage = innerHeight / getFontHeight(fontId)) < 1) {
         linesPerPage = 1;
      }

      boxPageCount = 1;
      // Counts pages; pageIndex is scratch here and is reset to 0 further down.
      for (int line = 1; line < lineLimit; line++) {
         if (lineBreaks[line] - lineBreaks[pageIndex] >= visibleTextHeight) {
            pageIndex = line - 1;
            boxPageCount++;
         }
      }

      lastScrollLine = pageCount - 1;
      viewX = x + padX;
      viewY = y + padY;
      boxW = width - (padX << 1);
      boxH = height - (padY << 1);
      textOriginX = viewX;
      textOriginY = viewY;
      int textHeight;
      if ((textHeight = totalTextHeight) < boxH) {
         // Text shorter than the box is centred vertically by moving textOriginY down half the spare
         // height.
         textOriginY += (boxH - textHeight) >> 1;
      }

      // Bits 4 and 8 fit the box height to one-page text (both centre, 4 alone bottom, 8 alone
      // top); bits 1 and 2 trim the width to the widest line.
      if (flags != 0) {
         if (boxPageCount == 1) {
            int spare = height - (padY << 1) - textHeight;
            if ((flags & 4) != 0 && (flags & 8) != 0) {
               viewY += spare >> 1;
               boxH -= spare;
            } else if ((flags & 4) != 0) {
               viewY = textOriginY = viewY + boxH - textHeight;
               boxH = textHeight;
            } else if ((flags & 8) != 0) {
               textOriginY = viewY;
               boxH = textHeight;
            }
         }

         int spareX = width - (padX << 1) - widestLineWidth;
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
      boxFontId = fontId;
      pageIndex = 0;
      if (store) {
         savedBoxLeft = viewX;
         savedBoxTop = viewY;
         savedBoxW = boxW;
         savedBoxH = boxH;
         savedTextX = textOriginX;
         savedTextY = textOriginY;
      }
   }

   private static boolean handleScrollKey(int key) {
      // textScrollY is a line offset shifted left by 10; key 4 off a line boundary first snaps back to
      // the current line, unless a flick is in progress.
      if (key == 4 && (textScrollY & 1023) != 0 && !isFlicking()) {
         scrollTo(250, -(textScrollY - (lineBreaks[pageIndex] << 10)));
         return true;
      }

      // Keys 2 and 4 step one page and return false at either end without moving.
      if (key == 2 && ++pageIndex > lastScrollLine) {
         pageIndex = lastScrollLine;
         return false;
      }

      if (key == 4 && --pageIndex < 0) {
         pageIndex = 0;
         return false;
      }

      scrollTo(250, (lineBreaks[pageIndex] << 10) - textScrollY);
      return true;
   }

   private static void shiftView(int newX, int newY) {
      // View and text origin move by the same amount, keeping the centring offset.
      int dx = newX - textOriginX;
      int dy = newY - textOriginY;
      textOriginX = newX;
      textOriginY = newY;
      viewX += dx;
      viewY += dy;
   }

   private static String showDialog(String prompt, String initialText, int mode, int maxLength) {
      titleTextId = 26;
      keyChars = readBytes(0, 0, 51, null);
      keyCharOffsets = readBytes(0, 51, 11, null);
      inputMaxLength = 8;
      // A null initial text starts the entry empty, and the returned string is never null.
      if (initialText == null) {
         inputText = "";
      } else {
         inputText = initialText;
      }

      charCycleIndex = 0;
      textInputActive = true;
      inputConfirmed = false;
      lastInputKey = -1;
      lastInputTime = currentTime;
      // inGame is cleared while the dialog runs and restored on return.
      boolean wasInGame = inGame;
      inGame = false;
      resetKeys();
      fullRedraw = true;
      // Runs until the entry is finished or thread is cleared; while paused is true it only
      // sleeps in 100 ms steps.
      while (!inputConfirmed && thread != null) {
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
      inGame = wasInGame;
      return inputText;
   }

   private static int findCharIndex(int font, char ch) {
      // Characters not in the font's table give index 0.
      for (int index = 0; index < headerBytes[3 + (font + 1 - 3)] - headerBytes[3 + (font - 3)]; ++index) {
         if (headerBytes[4 + (headerBytes[3 + (font - 3)] + index)] == ch) {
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
         if ((frame = headerBytes[37 + (headerBytes[36 + (font - 3)] + glyph)]) > 0) {
            drawFrame(frame - 1, x + headerBytes[2 + (headerBytes[1 + (font - 3)] + glyph)], y + headerBytes[3 + (headerBytes[2 + (font - 3)] + glyph)], 20, 0);
         }

         x += headerBytes[1 + (headerBytes[font - 3] + glyph)];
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
      // The clip kept in clipRectX, clipRectY, clipRectWidth and clipRectHeight is saved and restored around the
      // tiling.
      int savedX = clipRectX;
      int savedY = clipRectY;
      int savedWidth = clipRectWidth;
      int savedHeight = clipRectHeight;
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

   // Eased blend between from and to, t running from 0 to 1024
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

    // Move 'cur' toward 'target' by a scaled step plus minStep, stopping at target
    private static int clampStep(int cur, int target, int speed, int minStep) {
        int delta = target - cur;
        // Equals delta * speed >> 14; minStep pushes the step further along the motion, and any
        // overshoot lands exactly on target.
        int step  = (delta >> 7) * (speed >> 7);
        if (delta < 0) { if (step - minStep < delta) return target; step -= minStep; }
        else           { if (step + minStep > delta) return target; step += minStep; }
        return cur + step;
    }

    /**
     * Moves the point held in ctx[0], ctx[1] (shifted left by 14) toward (tx, ty),
     * snapping to the target once the step factor reaches one.
     */
    private static void steerToward(int[] ctx, int tx, int ty, int baseFraction, int minStep) {
        int goalX = tx << 14;
        int goalY = ty << 14;

        int gapX = goalX - ctx[0];
        int gapY = goalY - ctx[1];

        int absGapX = abs(gapX);
        int absGapY = abs(gapY);

        if (absGapX <= 0 && absGapY <= 0) {
            ctx[0] = goalX;
            ctx[1] = goalY;
            return;
        }

        // The factor is baseFraction plus minStep over the longer distance, so when baseFraction is 0
        // any distance up to minStep snaps at once.
        int moveFraction = baseFraction + divFixed(minStep, (absGapX > absGapY) ? absGapX : absGapY);

        // Below 16384 (one in 14-bit) both axes move the same fraction of their distance, keeping
        // the path straight.
        if (moveFraction < (1 << 14)) {
            ctx[0] += mulFixed(moveFraction, gapX);
            ctx[1] += mulFixed(moveFraction, gapY);

        } else {
            ctx[0] = goalX;
            ctx[1] = goalY;

        }
    }

    private static void nudgeVector(final int[] vec, final int dst, final int src, final int baseFraction, final int minStep) {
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
        final int moveFraction = baseFraction + divFixed(minStep, (adx > ady) ? adx : ady);
        // 16384 is the whole gap, so a fraction at or above it lands exactly on src.
        if (moveFraction >= 16384) {
            vec[dst] = vec[src];
            vec[dst + 1] = vec[src + 1];
            return;
        }
        vec[dst] += mulFixed(moveFraction, dx);
        vec[dst + 1] += mulFixed(moveFraction, dy);
    }

    /**
     * Per axis, index axis is the position, axis + 2 is the size, and limits[axis] is the target
     * size. Growth is centred: position 100, size 40, limit 60 becomes position 90, size 60.
     */
    private static void growExtent(final int[] state, final int[] origin, final int[] limits, final int unused) {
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
        stateDepth = 0;
        stateStack[stateDepth] = value;
        ++stateDepth;
        stateTime = 0;
        clearSoftKeys();
        showScreen(value, false);
    }

    /**
     * Replaces the top screen instead of stacking a new one.
     */
    private static void replaceState(final int value) {
        --stateDepth;
        pushState(value);
    }

    /**
     * stateStack is used as a screen stack with stateDepth as its depth. Each push resets stateTime and
     * the hover, then shows the new screen.
     */
    private static void pushState(final int value) {
        stateStack[stateDepth] = value;
        ++stateDepth;
        stateTime = 0;
        clearSoftKeys();
        showScreen(value, false);
    }

    /**
     * Shows the screen now on top, passing true for a return. The result is -1 when the stack is
     * empty.
     */
    private static int popStateValue() {
        --stateDepth;
        final int value = peekState(0);
        stateTime = 0;
        clearSoftKeys();
        showScreen(value, true);
        return value;
    }

    /**
     * Depth 0 is the top. Going past the bottom gives -1.
     */
    private static int peekState(final int depth) {
        final int index = stateDepth - depth;
        if (index <= 0) {
            return -1;
        }
        return stateStack[index - 1];
    }

    private static void initTables() {
        goldEvents = readIntArray(0, 18470, 328, null);
        waveEvents = readIntArray(0, 18798, 456, null);
        customParams = new int[24];
        buildingRevealQueue = new byte[16];
    }

    private static void updateFreeMode(final int elapsed) {
        elapsedSeconds = elapsedMs / 1000;
        final int stage = timers[3] >> 14;
        final int step = waveNumber;
        if (stage != lastGoldChecked || step != lastWaveChecked) {
            for (int idx = 0; idx < goldEvents.length; idx += 2) {
                // Entries are pairs of threshold and packed event, with the event in the low byte
                // and its value above bit 8. An entry fires only when the stage moves forward past
                // its threshold, so each one fires once per crossing and never when the stage goes
                // back.
                if (lastGoldChecked < goldEvents[idx] && stage >= goldEvents[idx]) {
                    applyEvent(goldEvents[idx + 1] & 0xFF, goldEvents[idx + 1] >> 8);
                }
            }
            for (int idx = 0; idx < waveEvents.length; idx += 3) {
                // Entries are triples of step, event and value, and they use the same
                // forward-crossing rule as the stage table.
                if (lastWaveChecked < waveEvents[idx] && step >= waveEvents[idx]) {
                    applyEvent(waveEvents[idx + 1], waveEvents[idx + 2]);
                }
            }
            // slots 19..23 are interpolated between the surrounding table entries
            for (int slot = 19; slot < 24; ++slot) {
                final int stepNow = step;
                final int[] list = waveEvents;
                int prev = -1;
                int next = -1;
                // The scan stops at the first later entry, so the entries of each kind must be in
                // ascending step order.
                for (int pos = 0; pos < list.length; pos += 3) {
                    if (list[pos + 1] == slot) {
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
                customParams[slot] = ((prev == -1) ? 0 : ((next == -1 || list[prev] == stepNow) ? list[prev + 2] : (list[prev + 2] + (list[next + 2] - list[prev + 2]) * (stepNow - list[prev]) / (list[next] - list[prev]))));
            }
            lastGoldChecked = stage;
            lastWaveChecked = step;
        }
        if (revealDelay > 0) {
            revealDelay -= elapsed;
        }
        if (buildingRevealQueue[0] != 0 && revealDelay <= 0) {
            final byte first = buildingRevealQueue[0];
            for (int i = 0; i < 15; ++i) {
                buildingRevealQueue[i] = buildingRevealQueue[i + 1];
            }
            buildingRevealQueue[15] = 0;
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
                computeBuildingBounds(markerRect, first);
                final int sortOrder = drawOrderForTile(buildings[(first - 1) * 6 + 1], buildings[(first - 1) * 6 + 2]) + (drawOrderForTile(0, 1) >> 1 & 0xFFFFF00);
                addSpritesOverMarker(sortOrder, 1200, 2);
                playSound(19, 1, 1);
                updateSelectableTiles();
                findKeyBuildings();
                revealDelay = 800;
            }
        }
        int seconds = 0;
        if ((seconds = (elapsedMs - lastSpawnTime) / 1000) >= customParams[23] && findBuilding(1) == 0 && findTypePair(26, markerRect)) {
            boolean ok = false;
            if (1 << getNextSpawnType() == 256 || 1 << getNextSpawnType() == 512) {
                ok = true;
            }
            spawnUnit(markerRect[0], ok, false, 0);
            lastSpawnTime = elapsedMs;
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
            pickNextSpawnType();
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
            for (int k = 0; k < buildingRevealQueue.length; ++k) {
                if (buildingRevealQueue[k] == 0) {
                    buildingRevealQueue[k] = (byte) slot;
                    return changed;
                }
            }
        }
        return changed;
    }

    private static int getNextSpawnType() {
        if (nextSpawnType < 0) {
            pickNextSpawnType();
        }
        return nextSpawnType;
    }

    private static void pickNextSpawnType() {
        int nextType;
        // Types 8 and 9 are the two values tested with 1 << type against 256 and 512. From type 8
        // this moves to 9 (highestSetBit(512)). In that case lastSpawnTime is not reset.
        if (nextSpawnType >= 0 && (1 << nextSpawnType == 256 || 1 << nextSpawnType == 512) && (nextType = highestSetBit(512)) != nextSpawnType) {
            nextSpawnType = nextType;
            return;
        }
        if (customParams[17] == 0) {
            nextSpawnType = -1;
        }
        else {
            int candidate;
            do {
                // Draws until it hits a set bit of the mask, so it ends only because the mask is
                // non-zero.
                candidate = randomBelow(32);
            } while ((customParams[17] & 1 << candidate) == 0x0);
            nextSpawnType = candidate;
        }
        lastSpawnTime = elapsedMs;
    }

    private static void flushSaveData() {
        if (saveDirty) {
            if (optionsDirty) {
                saveOptions();
                optionsDirty = false;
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
        optionsDirty = true;
        flushSaveData();
        applyIntroState();
    }

    private static boolean isWorldUnlocked(final int slot, final int index) {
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

    private static int readReserveCount(final int index, final boolean flag) {
        return readSaveByte((flag ? 366 : 344) + (index << 1));
    }

    private static int findTableOffset(final byte[] data, final int unused) {
        // Bytes 24..25 point to a 16-bit big-endian value, which is returned.
        final int base = ((data[24] & 0xFF) << 8) | (data[25] & 0xFF);
        return ((data[base] & 0xFF) << 8) | (data[base + 1] & 0xFF);
    }

    private static void drawRleSprite(final byte[] data, final int index, int x, int y, final int anchor, final boolean unused) {
        // The offset table holds 16-bit big-endian starts. A frame ends where the next one starts.
        final int start = ((data[index << 1] & 0xFF) << 8) | (data[(index << 1) + 1] & 0xFF);
        final int end = ((data[index + 1 << 1] & 0xFF) << 8) | (data[(index + 1 << 1) + 1] & 0xFF);
        final int width = ((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF);
        final int height = ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
        // The masks pick the horizontal (HCENTER 1, LEFT 4, RIGHT 8) and vertical (VCENTER 2, TOP
        // 16, BOTTOM 32) anchor bits of MIDP Graphics. LEFT and TOP leave the point unchanged.
        if ((anchor & 0xD) == Graphics.HCENTER) {
            x -= width >> 1;
        }
        else if ((anchor & 0xD) == Graphics.RIGHT) {
            x -= width;
        }
        if ((anchor & 0x32) == Graphics.VCENTER) {
            y -= height >> 1;
        }
        else if ((anchor & 0x32) == Graphics.BOTTOM) {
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

    private static void playMusic(final int screen, final int index) {
        // Sounds restart only when the screen actually changes.
        if (currentMusicId != screen) {
            stopAllSounds();
            currentMusicId = -1;
            currentMusicId = screen;
            currentMusicLoops = index;
            playSound(screen, 200, currentMusicLoops);
        }
    }

    private static void playSoundOnce(final int sound) {
        playSound(sound, 1, 1);
    }

    private static void initTimers() {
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


    private static void updateTimers(boolean singleFrame) {
        for (int i = 0; i < 21; i += 3) {
            if (singleFrame) {
                // A single-frame update snaps every timer to its target and skips all the easing
                // below.
                timers[i] = timers[i + 1];
            } else {
                timers[i] = clampStep(timers[i], timers[i + 1], timers[i + 2] >> 16, (short) timers[i + 2]);
            }
        }
        if (!singleFrame && stateDepth > 0) {
            int topScreen = peekState(0);
            if (stateGroups[0]) {
                for (int i = 0; i < 5; i++) {
                    int target = (i == selectedWorld ? 0x4000 : 0);
                    if (worldAnimProgress[i] != target) {
                        worldAnimProgress[i] = clampStep(worldAnimProgress[i], target, 0x400, 0x100);
                    }
                    // The second set of five values (25-29) aims at full only while selectedLevel
                    // is non-negative.
                    target = (i == selectedWorld && selectedLevel >= 0 ? 0x4000 : 0);
                    if (worldAnimProgress[i + 25] != target) {
                        worldAnimProgress[i + 25] = clampStep(worldAnimProgress[i + 25], target, 0x400, 0x100);
                    }
                }
            }
            if (gameMode == MODE_MULTI_SELECTION) {
                if (topScreen == 23 || topScreen == 24) {
                    for (int i = 0; i < 10; i++) {
                        layout[i + 36] = clampStep(layout[i + 36], layout[i + 46], 0x1000, 0x2000);
                    }
                    for (int i = 0; i < 2; i++) {
                        layout[i + 22] = clampStep(layout[i + 22], layout[i + 24], 0x1000, 0x2000);
                    }
                }
            } else if (gameMode == MODE_SLIDER) {
                int dd = (sliderPos << 14) - sliderDrawPos;
                // sliderPos is in whole units and sliderDrawPos in 14-bit fixed point. Within one
                // unit (0x4000) of the target, the first speed argument drops to 0.
                sliderDrawPos = clampStep(sliderDrawPos, (sliderPos << 14), (abs(dd) < 0x4000 ? 0 : 0x800), 0x800);
            } else if (gameMode == MODE_LOCK && boardReady) {
                for (int i = 0; i < 2; i++) {
                    layout[i + 31] = clampStep(layout[i + 31], layout[i + 33], (i == 0 ? 0x2000 : 0x800), 0x2000);
                }
            }
            if (topScreen == 21) {
                for (int i = 0; i < 8; i++) {
                    layout[i] = clampStep(layout[i], layout[i + 8], 0x800, 0x2000);
                }
            }
            if (stateGroups[5]) {
                slidePos = clampStep(slidePos, slideTarget << 14, 0x400, 0x400);
                panelHideAmount = clampStep(panelHideAmount, (topScreen == 17 ? 0 : 0x4000), 0x400, 0x200);
                for (int i = 0; i < boardItemCount; i++) {
                    int i5 = i * 5;
                    nudgeVector(itemCells, i5 + 1, i5 + 3, 0x400, 0xC400);
                }
            }
            if (cameraPos != null) {
                steerToward(cameraFixed, cameraRect[0], cameraRect[1], 0x444, 0x7800);
                // 14-bit fixed point to pixels, so 0x14000 becomes 5.
                cameraPos[0] = cameraFixed[0] >> 14;
                cameraPos[1] = cameraFixed[1] >> 14;
            }
            if (stateGroups[1]) {
                int targetPos = encodeTilePosition(cameraTargetX, cameraTargetY);
                steerToward(heroPos, targetPos >> 16, (short) targetPos, 0x666, 0xF000);
            }
            if (stage >= 2 && stage <= 5) {
                // 35 records of 47 ints. Fields 6-7 move toward 8-9, and the record ID passed to
                // setUnitMode is 1-based.
                for (int q = 0; q < 1645; q += 47) {
                    if (units[q] != 0 && units[q + 1] == 1 // moving
                            && (units[q + 6] != units[q + 8] || units[q + 7] != units[q + 9])) {
                        nudgeVector( // we need to move towards fields 8-9 (target) at the current speed.
                                units,
                                q + 6, // fields 6-7 (position)
                                q + 8, // fields 8-9 (target)
                                0x666, // speed
                                0x1000);
                        units[q + 5] =
                                drawOrderFor(
                                        units[q + 6],
                                        units[q + 7]);
                        // Selectable mode is set only once both coordinates have arrived and field
                        // 16 is -1.
                        if (units[q + 6] == units[q + 8] && units[q + 7] == units[q + 9]
                                && units[q + 16] == -1) {
                            setUnitMode((q / 47) + 1, UNIT_MODE_CAN_SELECT);
                        }
                        unitDrawOrderDirty = true;
                    }
                }
            }
        } // if not singleFrame
    }


    private static void resetTimers() {
        offsetAT = 0;
        currentAT = 0;
        fillInts(slotSet, 0);
        freeSlotHead = 0;
        for (int i = 0; i < 4000; i += 8) {
            // Threads all 500 slots into the free list through +7, as 0 -> 8 -> ... -> 3992 -> -1.
            slotSet[i + 7] = (i == 3992 ? -1 : i + 8);
        }
        firstSlot = -1;
    }

    private static int allocSlot(int flags, int duration) {
        if (duration <= 0) {
            duration = drawOrderForTile(0, 33);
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
        // With no free slot, -1 >> 3 gives ID 0.
        return (pslot >> 3) + 1;
    }

    private static void freeSlot(int slotID) {
        int pslot = (slotID - 1) * 8;
        // Unlinking has to come first, because it reads +7 to relink the predecessor. Only then is
        // +7 reused as the free-list link.
        unlinkSlot(pslot);
        // A zero flag word makes the update, find and rebase loops treat the slot as empty.
        slotSet[pslot + 0] = 0;
        // we set the next slot to the current freeSlotHead
        slotSet[pslot + 7] = freeSlotHead;
        // and this slot then becomes the freeSlotHead
        freeSlotHead = pslot;
    }

    // slot: offset of the slot to insert (e.g. 16)
    private static void insertSlotInOrder(int slot) {
        int when = slotSet[slot + 6];
        if (firstSlot == -1
                || when < slotSet[firstSlot + 6]) {
            slotSet[slot + 7] = firstSlot;
            firstSlot = slot; // firstSlot -> 16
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

    // unlink a slot (either firstSlot or not)
    private static void unlinkSlot(int slot) {
        if (slot == firstSlot) {
            firstSlot = slotSet[slot + 7];
        } else {
            int pslot = firstSlot;
            int cslot = slotSet[pslot + 7];
            while (cslot != -1) {
                // A slot that is not in the list leaves the list unchanged.
                if (cslot == slot) {
                    slotSet[pslot + 7] = slotSet[slot + 7];
                    break;
                }
                pslot = cslot;
                cslot = slotSet[pslot + 7];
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
    private static int findSlotByType(int slotType) {
        int ptr = 0;
        while (ptr < 4000) {
            // Scans by offset, not list order, so the lowest matching ID wins. A freed slot has
            // flag word 0 and reads as type 0.
            if ((slotSet[ptr] >>> 24) == slotType) {
                return (ptr / 8) + 1;
            }
            ptr += 8;
        }
        return 0;
    }

    private static void freeSlotsOfType(int slotType) {
        int ptr = 0;
        do {
            if ((slotSet[ptr] >>> 24) == slotType) {
                freeSlot((ptr / 8) + 1);
            }
            ptr += 8;
        } while (ptr < 4000);
    }

    private static int spawnEffect(int type, int delay, int duration, boolean enableTransition) {
        int slotId;
        if (((slotId = allocSlot(8 | 1, 0)) > 0)) {
            // Word +1 packs the start tick in the low 18 bits and the duration in ticks in the 14
            // bits above, both in 1/16 of the offsetAT unit. A duration of 1200 is stored as 75
            // ticks, and the longest that fits is 16383 ticks.
            slotSet[((slotId - 1) * 8) + 1] = (int) ((offsetAT + delay) >> 4) | ((duration >> 4) << 18);
        }
        if (slotId > 0) {
            slotSet[((slotId - 1) * 8)] |= (type << 24);
        }
        return slotId;
    }

    private static int getSlotParam(int slotType) {
        int slot;
        if (((slot = findSlotByType(slotType)) > 0)) {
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
                                // type 1 adds to the bonus total, type 32 clears a gameMode value
                                if ((kind = slotSet[((slotnr - 1) * 8)] >>> 24) == 1) {
                                    if (playMode == 1) {
                                        int best;
                                        if ((best = findBuilding(7)) > 0) {
                                            bonusTotal += buildings[(best - 1) * 6 + 3];
                                        }
                                    } else {
                                        bonusTotal += getWeaponLevel();
                                    }
                                } else if (kind == 0x20) {
                                    int guiItem = slotSet[((slotnr - 1) * 8) + 4];
                                    layout[guiItem + 26] = 0;
                                    if (computeBoardResult() > 0) {
                                        gameEnded = true;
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
                        int slotProgress = 0;
                        if (currentAT >= offset) {
                            if (damp > 1) {
                                // With a damp factor above 1 the progress is masked to 14 bits, so
                                // it runs from 0 to 16383 damp times over one duration. Example:
                                // damp 3, duration 300, elapsed 150 gives 24576 & 16383 = 8192,
                                // halfway through the second cycle.
                                slotProgress = ((damp * (currentAT - offset)) << 14) / duration & 0x3FFF;
                            } else {
                                slotProgress = ((currentAT - offset) << 14) / duration;
                            }
                        }
                        if (rsType > 0) {
                            int eased;
                            if (rsType == 10) {
                                // Type 10 runs four times faster and is capped at 16383, so it
                                // reaches its end a quarter of the way through the duration.
                                eased = minOf(slotProgress << 2, 16383);
                            } else if (rsType == 13) {
                                int t = slotProgress;
                                // Type 13 ramps up over the first 2048, holds at 16384, and
                                // mirrors the ramp over the last 2048 from 14336 on.
                                if (slotProgress >= 14336) {
                                    t = 16384 - t;
                                }
                                eased = t < 2048 ? divFixed(t, 2048) : 16384;
                            } else {
                                // Type 30 indexes 0..255 over the run (half of the 512-entry
                                // table), and type 31 indexes it twice through.
                                eased = rsType == 30 ? sinTable[((slotProgress >> 1) >> 5) & 0x1FF]
                                        : rsType == 31 ? sinTable[((slotProgress << 1) >> 5) & 0x1FF] : slotProgress;
                            }
                            slotProgress = eased;
                        }
                        slotSet[i + 2] = slotProgress;
                        // Bit 512 marks the progress as valid. drawSlots skips slots without it,
                        // so a slot whose start tick has not come yet is never drawn.
                        slotSet[i] |= 512;
                    }
                } // if offset <= currentAT
            }
        }
    }

    private static int drawSlots(int slot, int limit) {
        // Walks the list from the given slot in sort-key order and stops at the first key not
        // below the limit. The returned offset lets the caller resume there with a higher limit,
        // so other layers can be drawn between the runs. -1 means the list is done.
        for (; slot != -1 && slotSet[slot + 6] < limit; slot = slotSet[slot + 7]) {
            int drawBits;
            if (((drawBits = slotSet[slot] & 7) & 6) != 0 && (slotSet[slot] & 512) != 0) {
                int sx = slotSet[slot + 3] >> 16;
                int sy = (short) slotSet[slot + 3];
                // Only bit 128 without bit 64 adds the scroll offset. addSprite and non-relative
                // timed effects follow the map, and relative ones (bit 64) stay in screen
                // coordinates.
                if ((slotSet[slot] & 192) == 128) {
                    sx += mapOriginX;
                    sy += mapOriginY;
                }
                int spriteFrame = -1;
                if ((drawBits & 4) != 0) {
                    spriteFrame = slotSet[slot + 4] >> 16;
                    short frames;
                    if ((frames = (short) slotSet[slot + 4]) > 1) {
                        // The frame advances through frame .. frame + count - 1 over the run.
                        // Example: first frame 40, count 4, progress 8192 draws frame 42.
                        spriteFrame += (frames * slotSet[slot + 2]) >> 14;
                    }
                    if ((slotSet[slot + 5] & 512) != 0) {
                        // Bit 512 in +5 lifts the sprite by up to 15 px as progress rises.
                        sy -= (slotSet[slot + 2] * 15) >> 14;
                    }
                    int anchor = 3;
                    if ((slotSet[slot + 5] & 128) != 0) {
                        anchor = 33;
                    }
                    if ((slotSet[slot + 5] & 256) != 0) {
                        drawObject(spriteFrame, sx, sy, anchor, 0);
                    } else {
                        drawFrame(spriteFrame, sx, sy, anchor, 0);
                    }
                }
                if ((drawBits & 2) != 0) {
                    int slotProgress = slotSet[slot + 2];
                    int elapsedTicks = currentAT - (slotSet[slot + 1] & 0x3FFFF);
                    switch (slotSet[slot] >>> 24) {
                        case 3:
                            // the falling text
                            if (slotProgress > 0) {
                                int frame = slotSet[slot + 4] >> 16;
                                short cycleFrames;
                                if ((cycleFrames = (short) slotSet[slot + 4]) > 1) {
                                    frame += (cycleFrames * slotProgress) >> 14;
                                }
                                drawFrame(frame, sx, sy - ((slotProgress * 15) >> 14), 3, 0);
                            }
                            break;
                        case 4:
                            if (slotProgress > 0) {
                                int frame = slotSet[slot + 4] >> 16;
                                short cycleFrames;
                                if ((cycleFrames = (short) slotSet[slot + 4]) > 1) {
                                    frame += (cycleFrames * slotProgress) >> 14;
                                }
                                int flyFromX = slotSet[slot + 5] >> 16;
                                int flyFromY = (short) slotSet[slot + 5];
                                if ((slotSet[slot] & 192) == 128) {
                                    flyFromX += mapOriginX;
                                    flyFromY += mapOriginY;
                                }
                                drawFrame(frame,
                                        flyFromX + ((slotProgress * (sx - flyFromX)) >> 14),
                                        flyFromY + ((slotProgress * (sy - flyFromY)) >> 14),
                                        3,
                                        0);
                            }
                            break;
                        case 5:
                            if (slotProgress > 0) {
                                int frame = slotSet[slot + 4] >> 16;
                                short cycleFrames;
                                if ((cycleFrames = (short) slotSet[slot + 4]) > 1) {
                                    frame += ((cycleFrames * 3 * slotProgress) >> 14) % cycleFrames;
                                }
                                drawFrame(frame, sx, sy - ((sinTable[((slotProgress >> 1) >> 5) & 0x1FF] * 15) >> 14), 3, 0);
                            }
                            break;
                        case 10: {
                            // letters fly one by one from above into a centred line
                            int fontH = getFontHeight(1024);
                            int lineH = fontH * 3 / 2;
                            String text = texts[slotSet[slot + 4]];
                            graphics.setColor(TEXTCOLOR_MAIN);
                            int progress = slotProgress >> 1;
                            int endY = screenLayout[0] + (lineH >> 1);
                            int startY = -fontH;
                            int length = text.length();
                            int textWidth = measureText(1024, text);
                            // The line ends centred on x = 120 and starts 60 px further left.
                            int startX = 60 - (textWidth >> 1);
                            int endX = 120 - (textWidth >> 1);
                            int fromY = startY + (fontH >> 1);
                            int toY = endY + (fontH >> 1);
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
                                        easeInterpolate(startX + before, endX + before, progress - (c << 7), 1024, 1),
                                        easeInterpolate(fromY, toY, progress - (c << 7), 1024, 1), 36);
                            }
                            break;
                        }
                        case 12: {
                            int py = sy - (93 + ((slotProgress * 15) >> 14));
                            String label = formatNumberLabel(slotSet[slot + 4] >> 16);
                            short second;
                            if ((second = (short) slotSet[slot + 4]) > 0) {
                                String secondLabel = formatNumberLabel(second);
                                String[] labelArgs = {label, secondLabel};
                                label = formatString(texts[0x130], labelArgs);
                            }
                            graphics.setColor(TEXTCOLOR_MAIN);
                            drawText(1024, label, sx, py, 17);
                            break;
                        }
                        case 13: {
                            String land = texts[slotSet[slot + 4]];
                            int textWidth = measureText(1024, land);
                            int bannerWidth = textWidth + 4;
                            // The number of middle pieces is the rounded-up count of 37 px pieces
                            // needed beyond the 38 px taken by the end pieces. Example: text 100
                            // px wide gives 104, so 2 pieces and a 112 px banner starting at x =
                            // 64.
                            int tiles = (bannerWidth - 38 + 37 - 1) / 37;
                            int px = 120 - ((38 + tiles * 37) >> 1);
                            // The banner slides down from 59 px above screenLayout[0] as progress goes
                            // from 0 to full.
                            int py = screenLayout[0] - 59 + ((slotProgress * 59) >> 14);
                            drawFrame(SPR_WALL_V, px, py, 20, 0);
                            px += 19;
                            for (int k = 0; k < tiles; k++) {
                                drawFrame(SPR_WALL_H_HI, px, py, 20, 0);
                                px += 37;
                            }
                            drawFrame(SPR_WALL_H_LO, px, py, 20, 0);
                            graphics.setColor(TEXTCOLOR_MAIN);
                            drawText(1024, land, 120, py + ((59 - getFontHeight(1024)) >> 1), 17);
                            break;
                        }
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            drawFrame(326 + (animFrame / 200) % 3, sx, sy - getFrameHeight(spriteFrame) * 21 / 20, 3, 0);
                            break;
                        case 33: {
                            int radiusX = slotSet[slot + 4] >> 16 >> 2;
                            int radiusY = (short) slotSet[slot + 4] >> 2;
                            // x reads the 512-entry table twice per run, while y reads it once,
                            // offset by 128 entries. The radii are the +4 halves divided by 4, and
                            // 12 px is taken off both axes.
                            int px = sx + ((sinTable[((slotProgress << 1) >> 5) & 0x1FF] * radiusX) >> 14) - 12;
                            int py = sy + ((sinTable[((slotProgress >> 5) + 128) & 0x1FF] * radiusY) >> 14) - 12;
                            drawFrame(197, px, py, 20, 0);
                            drawFrame(196, px, py, 20, 0);
                            break;
                        }
                        case 40: {
                            // Ping-pong cycle 0,1,2,3,2,1 with each frame shown for 8 ticks. Steps
                            // 4 and 5 map back to 2 and 1.
                            int f = (elapsedTicks >> 3) % 6;
                            if (f >= 4) {
                                f = 6 - f;
                            }
                            drawFrame(f + 332, sx, sy, 3, 0);
                            break;
                        }
                        case 41:
                            // Cycles three frames, 8 ticks each, counted from the slot's own
                            // start.
                            drawFrame(323 + (elapsedTicks >> 3) % 3, sx, sy, 3, 0);
                            break;
                        case 42:
                            drawFrame(329 + (elapsedTicks >> 3) % 3, sx, sy, 3, 0);
                            break;
                        case 50:
                            // The sprite drifts 30 px left over the run and arcs up to 40 px using
                            // the first half of the table.
                            drawFrame(182 + slotSet[slot + 4], sx + 10 - ((slotProgress * 10 * 3) >> 14),
                                    sy - ((40 * sinTable[((slotProgress >> 1) >> 5) & 0x1FF]) >> 14), 3, 0);
                            break;
                        case 100:
                            drawSpriteGroups();
                            if (stateGroups[2] && (peekState(0) != 22 || stateTime > 280) || stateGroups[3]
                                    || peekState(0) == 21
                                    || (stage < 2 || stage >= 5) && !stateGroups[4]) {
                                break;
                            }
                            drawHeroSprite();
                            break;
                        case 101:
                            if (stateGroups[4]) {
                                int playerValue = readSaveInt(0x102);
                                boolean up = false;
                                if (promptText.length() > 0) {
                                    up = true;
                                }
                                drawRowList(playerValue, up);
                                break;
                            }
                            drawRowList(timers[3] >> 14, false);
                            break;
                        case 102: {
                            int topScreen;
                            if ((topScreen = peekState(0)) != 21 && !stateGroups[3] && topScreen != 32 && !coverVisible) {
                                break;
                            }
                            drawHeader();
                            break;
                        }
                        case 103:
                            if (placementMode != 0) {
                                drawHighlightedUnits();
                                for (int markerIndex = 0; markerIndex < layout[16]; markerIndex++) {
                                    int mx = layout[markerIndex << 1] >> 14;
                                    int my = layout[(markerIndex << 1) + 1] >> 14;
                                    if (placementMode == 1) {
                                        drawFrame(138, mx, my, 3, 0);
                                    } else if (placementMode == 2) {
                                        drawFrame(139, mx, my, 3, 0);
                                    }
                                }
                                drawHeroSprite();
                            }
                            break;
                        case 104:
                            if (coverVisible) {
                                drawBoardOverlay();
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
        int slotId;
        // The order argument becomes the sort key at +6 that drawSlots compares against its limit,
        // not a time.
        if ((slotId = allocSlot(0xa | (relative ? 64 : 128) | type << 24, order)) > 0) {
            slotSet[((slotId - 1) * 8) + 1] = (int) ((offsetAT + delay) >> 4) | ((duration >> 4) << 18);
        }
        return slotId;
    }

    private static int addSprite(int type, int frame, int frameCount, int delay, int duration, int x, int y, int order) {
        int slotId;
        if (((slotId = allocSlot(0x8c | (type << 24), order)) > 0)) {
            slotSet[((slotId - 1) * 8) + 4] =
                    (frame << 16
                            & 0xFFFF0000)
                            | (frameCount & 0xFFFF);
            slotSet[((slotId - 1) * 8) + 1] =
                    (int) ((offsetAT
                            + delay)
                            >> 4)
                            | ((duration >> 4)
                            << 18);
        }
        if (slotId > 0) {
            // x goes in the high half and y in the low half; y is read back as a signed short.
            slotSet[((slotId - 1) * 8) + 3] =
                    (x << 16 & 0xFFFF0000) | (y & 0xFFFF);
        }
        return slotId;
    }

    private static int addCenteredSprite(int type, int frame, int frameCount, int layer, int col, int row) {
        // Column col maps to the centre of a 10 px cell (col * 10 + 5). The sprite lasts 1200
        // units, 75 ticks.
        int slotId = addSprite(type, frame, frameCount, 0, 1200, col * 10 + 5, row * 10, drawOrderForTile(col, row + 2));
        slotSet[((slotId - 1) * 8) + 5] |= 0x200;
        return slotId;
    }

    private static void addSprites(
        int kind, int firstFrame, int frameTotal, int delay,
        int spriteDuration, int lifetime, int cx, int cy,
        int areaW, int areaH, int density, int sortOrder, boolean relative
    ) {
        // Sprite count is area over density, e.g. 200 x 100 at density 100 gives 200 sprites. A
        // density of 0 throws.
        int count = (areaW * areaH) / density;
        // With a lifetime above 1 the base is split evenly across it; otherwise a quarter of the
        // base is used as the spread.
        int baseStep = lifetime > 1 ? spriteDuration / lifetime : spriteDuration >> 2;
        for (int i = 0; i < count; i++) {
            int rx = cx + randomSymmetric(areaW >> 1);
            int ry = cy + randomSymmetric(areaH >> 1);
            int idx;
            if (lifetime >= 1) {
                idx = addSprite(kind, firstFrame, frameTotal, delay, spriteDuration, rx, ry, sortOrder);
                if (lifetime > 1) {
                    // Each slotSet record is 8 ints and idx is 1-based, so record idx starts at
                    // (idx - 1) * 8. Bits 16-23 of word 0 carry the lifetime.
                    slotSet[((idx - 1) << 3) + 0] |= (lifetime & 0xFF) << 16;
                }
            } else {
                idx = addTimedEffect(kind, delay, spriteDuration, sortOrder, true, relative);
                if (kind == 4) {
                    slotSet[((idx - 1) << 3) + 5] = ((cx << 16) & 0xFFFF0000) | (cy & 0xFFFF);
                }
                // Packs x in the high 16 bits and y in the low 16 bits. Each coordinate is
                // truncated to 16 bits.
                slotSet[((idx - 1) << 3) + 3] = ((rx << 16) & 0xFFFF0000) | (ry & 0xFFFF);
                slotSet[((idx - 1) << 3) + 4] = ((firstFrame << 16) & 0xFFFF0000) | (frameTotal & 0xFFFF);
            }
            if (baseStep > 0) {
                // Keeps the top 14 bits of word 1. The start time computed below fills the low 18
                // bits, so it must fit in 18 bits or it ORs into the kept bits.
                int ts = slotSet[((idx - 1) << 3) + 1] & 0xFFFC0000;
                // spread the start times of the sprites over the whole duration
                int frac = (int) (offsetAT + (delay + baseStep * i / count) >> 4);
                slotSet[((idx - 1) << 3) + 1] = ts | frac;
            }
        }
    }

    private static void addSpritesOverMarker(int slot, int side, int style) {
        int panelX = markerRect[2];
        int panelY = markerRect[3];
        int frame = 178, anim = 4;
        if (style == 1) { frame = 174; anim = 4; }
        else if (style == 2) { frame = 169; anim = 5; }
        int vx, vy;
        vx = markerRect[0] + panelX / 2;
        vy = markerRect[1] + panelY / 2;
        // Lifetime 1 takes the addSprite path without lifetime bits, and the centre is the middle
        // of the menu rectangle (markerRect holds x, y, width, height).
        addSprites(4, frame, anim, 0, side, 1, vx, vy, panelX, panelY, 100, slot, false);
    }

    /**
     * Odd curve on values clamped to 16384 in magnitude. It rises quadratically up to flatRadius,
     * then linearly, then eases quadratically over the last fadeStart. flatRadius + fadeStart must
     * stay below 16384 or frontEnd is zero and divides.
     */
    private static int computeAttenuation(int v, int flatRadius, int fadeStart, int angle) {
        int sign = 1;
        if (v < 0) { v = -v; sign = -1; }
        v = clampValue(v, 0, 16384);

        int frontEnd = 16384 - flatRadius - fadeStart;
        int deltaAngle = divFixed(16384 - angle, frontEnd);

        int result = mulFixed(v, angle);

        if (flatRadius > 0) {
            int rampArea = mulFixed(flatRadius, deltaAngle) / 2;
            if (v >= flatRadius) {
                result += rampArea;
            } else {
                int rampT = divFixed(v, flatRadius);
                result += mulFixed(rampArea, mulFixed(rampT, rampT));
            }
        }

        if (v > flatRadius) {
            int amt = minOf(frontEnd, v - flatRadius);
            result += mulFixed(amt, deltaAngle);

            int start = 16384 - fadeStart;
            int over = v - start;
            // When fadeStart is 0, start is 16384 and the clamp keeps over at or below 0, so the
            // division by fadeStart is never reached.
            if (over > 0) {
                int rampArea = mulFixed(fadeStart, deltaAngle) / 2;
                int rampT = divFixed(over, fadeStart);
                result += mulFixed(rampArea, 16384 - mulFixed(rampT, rampT));
            }
        }
        // The sign is reapplied so negative inputs mirror positive ones.
        return sign * result;
    }

    private static void computeBuildingBounds(int[] bb, int i) {
        int off = (i - 1) * 6;
        int cx = buildings[off + 1];
        int cy = buildings[off + 2];
        int type = buildings[off + 0];

        int w = 0, h = 0, offset = 0;
        bb[2] = 0; bb[3] = 0;

        if ((type >= 13 && type <= 17) || type == 20) {
            w = 29;
            h = 89;
        } else {
            int id = getBuildingFrame(type, 1);
            if (id != -1) { w = getFrameWidth(id); h = getFrameHeight(id); }
            if (type == 1 || type == 3 || type == 6 || type == 7) offset = 40;
        }
        // When no size is found bb keeps width and height 0, and x and y are left untouched.
        if (w <= 0 || h <= 0) return;

        bb[2] = w; bb[3] = h;
        // Grid cells are 10 units wide, so +5 centres the box on the cell. bb holds x, y, width,
        // height.
        bb[0] = cx * 10 + 5 - (w >> 1) - getBuildingDef(type, 5);
        bb[1] = cy * 10 + 5 - (h >> 1) - getBuildingDef(type, 3) + getBuildingDef(type, 4);
        if (offset > 0) {
            // Extends the box upward by offset percent of its height, e.g. height 50 at 40% moves
            // y up by 20 and gives height 70.
            int extraHeight = (bb[3] * offset) / 100;
            bb[1] -= extraHeight;
            bb[3] += extraHeight;
        }
    }

    private static void clearUnitData() {
        fillInts(units, 0);
        fillShorts(waypoints, -1);
        unitDrawOrderDirty = true;
    }

    // units holds 35 records of 47 ints each; returns the 1-based record index or -1
    private static int createUnit(int type, int level) {
        final int STRIDE = 47;
        unitDrawOrderDirty = true;
        for (int s = 0; s < STRIDE * 35; s += STRIDE) {
            // A zero type marks a free record, so a unit of type 0 would be treated as free.
            if (units[s] == 0) {
                for (int k = 0; k < STRIDE; k++) units[s + k] = 0;
                units[s + 0] = type;
                units[s + 2] = level;
                units[s + 17] = 100;
                final int idx = 1 + s / STRIDE;
                // The record was just zeroed, so mode 0 differs from 3 and the transition runs.
                // The oldMode == 2 branch is skipped here.
                setUnitMode(idx, UNIT_MODE_CAN_SELECT);
                int path = findBuilding(23);
                // Packs 41 in the high half and the building's field 2 in the low half. When
                // findBuilding returns 0 both coordinates become 0.
                int val = path == 0 ? 0
                        : (((41 << 16) & 0xFFFF0000)
                           | (buildings[(path - 1) * 6 + 2] & 0xFFFF));
                // The (short) cast sign-extends the low half before scaling by 2^14.
                int posX = (((val >> 16)) << 14), posY = ((short) val << 14);
                int base = (idx - 1) * STRIDE;
                units[base + 6] = posX;
                units[base + 7] = posY;
                units[base + 5] = drawOrderFor(posX, posY);
                return idx;
            }
        }
        return -1;
    }

    private static void setUnitMoveTarget(int unitId, int moveX, int moveY) {
        units[(unitId - 1) * 47 + 8] = moveX;
        units[(unitId - 1) * 47 + 9] = moveY;
        setUnitMode(unitId, 1);
    }

    private static void setUnitAction(int unitId, int action) {
        units[(unitId - 1) * 47 + 3] = action;
        units[(unitId - 1) * 47 + 4] = 0;
    }

    private static boolean enqueueUnitOrder(int unitId, int orderId) {
        // Fields 21-45 hold up to 25 unit ids. Zero means empty, and duplicates are accepted.
        final int base = (unitId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (units[base + i] == 0) {
            units[base + i] = orderId;
            return true;
        }
        return false;
    }

    private static int popUnitOrder(int unitId) {
        int order = units[(unitId - 1) * 47 + 21];
        removeUnitOrder(unitId, order);
        return order;
    }

    private static boolean removeUnitOrder(final int unitId, final int orderId) {
        final int base = (unitId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (units[base + i] == orderId) {
            // Shifts later entries left so the list stays packed and slot 0 is always the head
            // popUnitOrder takes.
            for (int j = i; j < 25; j++) units[base + j] = j == 24 ? 0 : units[base + j + 1];
            return true;
        }
        return false;
    }

    private static int findUnitOrder(final int unitId, final int orderId) {
        final int base = (unitId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (units[base + i] == orderId) return i;
        return -1;
    }

    private static int findFreeOrderSlot(final int unitId) {
        final int base = (unitId - 1) * 47 + 21;
        for (int i = 0; i < 25; i++) if (units[base + i] == 0) return i;
        return 21;
    }

    private static void setUnitMode(int unitId, int mode) {
        // Repeating the current mode does nothing, so the side effects below run only on a change.
        if (mode == units[(unitId - 1) * 47 + 1]) return;

        int type = units[(unitId - 1) * 47 + 0];
        int level = units[(unitId - 1) * 47 + 2];
        boolean special = false;
        if (type == 3 || type == 4) special = true;

        int queued = units[(unitId - 1) * 47 + 18];
        int queuedBuildingType = 0;
        if (queued > 0) queuedBuildingType = buildings[(queued - 1) * 6];

        // nextAction is chosen from the queued building before the new mode is written.
        int nextAction = 1;
        if (special && queuedBuildingType == 4) nextAction = 7;
        else if (special && queuedBuildingType >= 1 && queuedBuildingType <= 6) nextAction = 6;

        final int oldMode = units[(unitId - 1) * 47 + 1];
        units[(unitId - 1) * 47 + 1] = mode;

        if (mode == 2) {
            units[(unitId - 1) * 47 + 15] = units[(unitId - 1) * 47 + 14];
            if (!special) {
                nextAction = 8;
                if (findSpriteEntry(level, 8) == -1) {
                    nextAction = 9;
                }
            }
            setUnitAction(unitId, nextAction);
        } else if (mode == UNIT_MODE_CAN_SELECT) {
            setUnitAction(unitId, nextAction);
            units[(unitId - 1) * 47 + 16] = -1;
            clearPath(unitId);
            if (oldMode == 2) {
                if (special) {
                    addUnitHealth(unitId, 0);
                    int poppedUnit = popUnitOrder(unitId);
                    // Bits 8-13 of field 19 hold a 1-based partner unit. Bit 4 (value 16) is
                    // cleared on the partner if set there, otherwise set on this unit.
                    int partnerUnit = units[(unitId - 1) * 47 + 19] >> 8 & 63;
                    if (partnerUnit > 0) {
                        if ((units[(partnerUnit - 1) * 47 + 19] & 16) != 0) {
                            units[(partnerUnit - 1) * 47 + 19] = units[(partnerUnit - 1) * 47 + 19] & 0xFFFFFFEF;
                        } else {
                            units[(unitId - 1) * 47 + 19] |= 16;
                        }
                    }
                    processUnitTurn(unitId);
                    if (poppedUnit == 14) {
                        fillEmptyGates();
                        playSound(17, 1, 1);
                    }
                } else {
                    int queuedUnit = units[(unitId - 1) * 47 + 21];
                    if (queuedUnit > 0) {
                        boolean ok = true;
                        int queuedUnitType = buildings[(queuedUnit - 1) * 6];
                        if (queuedUnitType == 18) {
                            int gateUnit = buildings[(entryGate - 1) * 6 + 5] & 255;
                            int gateUnitMode = gateUnit > 0 ? units[(gateUnit - 1) * 47 + 1] : 0;
                            if (gateUnitMode == UNIT_MODE_CAN_SELECT) ok = false;
                            if (ok) payoutPopupCount = 0;
                        }
                        if (ok) popUnitOrder(unitId);
                    }
                }
            }
            if (special) checkUnitOrderHint(unitId, mode);
        } else if (mode == 1) {
            // Copies the position fields 6 and 7 into 10 and 11.
            units[(unitId - 1) * 47 + 10] = units[(unitId - 1) * 47 + 6];
            units[(unitId - 1) * 47 + 11] = units[(unitId - 1) * 47 + 7];
            setUnitAction(unitId, 2);
        }
    }

    private static int addUnitHealth(int unitId, int d) {
        // Rounds the stored value up to whole levels of 16384, e.g. 20000 gives 2. The result is
        // clamped to 0..5 and written back as whole levels.
        int start = units[(unitId - 1) * 47 + 13] + 16384 - 1 >> 14;
        int res = clampValue(start + d, 0, 5);
        units[(unitId - 1) * 47 + 13] = res << 14;
        // d now becomes the change after clamping, so a request past the limits returns less than
        // asked. Slots are freed only when the level actually changed.
        if ((d = res - start) != 0) {
            freeSlotsOfType(unitId + 150);
            freeSlotsOfType(unitId + 200);
        }
        return d;
    }

    private static void resetHintQueue() {
        delayTimer = 0;
        pendingMessage = -1;
        nextMessage = -1;
        forceMessage = false;
    }

    private static boolean tryEnqueueHint(int messageId) {
        // forceMessage bypasses only the blocking and stateGroups[2] checks. The other conditions
        // still apply.
        if ((!coverVisible && !stateGroups[2]) || forceMessage) {
            if (options[4] > 0 && playMode != 1 && readFlagBit(386, messageId) == 0
                    && (pendingMessage < 0 || nextMessage < 0)) {
                // The flag is set when queued, so each message id is offered at most once per
                // save.
                setFlagBit(386, messageId, 1);
                if (pendingMessage < 0) { pendingMessage = messageId; delayTimer = 300; }
                else { nextMessage = messageId; }
                return true;
            }
            return false;
        }
        return false;
    }

    private static void checkUnitOrderHint(int unitId, int mode) {
        int queued = units[(unitId - 1) * 47 + 21];
        int queuedBuilding = units[(unitId - 1) * 47 + 18];
        int queuedBuildingType = 0;
        if (queuedBuilding > 0) queuedBuildingType = buildings[(queuedBuilding - 1) * 6];
        if (mode == UNIT_MODE_CAN_SELECT) {
            if (queued >= 5 && queued <= 13) {
                int bt = getBuildingStat(queued, 1);
                // Item ids 5-13 map to messages 11-19 when the item matches the queued building's
                // type, otherwise to bt + 3.
                if (queuedBuildingType == bt) tryEnqueueHint(queued + 11 - 5);
                else tryEnqueueHint(bt + 5 - 2);
            } else if (queued == 14) {
                tryEnqueueHint(10);
            }
        }
    }

    private static void queueActionEvent() {
        // forceMessage is held only for this call and reset afterwards, so later requests obey the
        // normal checks.
        forceMessage = true;
        if (gameMode == 1) tryEnqueueHint(22);
        else if (gameMode == 2) tryEnqueueHint(23);
        else if (gameMode == MODE_TARGET) tryEnqueueHint(25);
        else if (gameMode == MODE_LOCK) tryEnqueueHint(26);
        else if (gameMode == MODE_SLIDER) tryEnqueueHint(27);
        else if (gameMode == MODE_MULTI_SELECTION) tryEnqueueHint(24);
        forceMessage = false;
    }

    private static boolean tryEnqueueEnemyHint(int index, int arg) {
        int id = index + 33;
        // Id 0x2a, i.e. index 9, is never enqueued from here.
        boolean unseen = id != 0x2a && readFlagBit(386, id) == 0;
        if (unseen) return tryEnqueueHint(index + 33);
        return false;
    }

    private static void showPendingHint() {
        showMessage(peekState(0), texts[messageTextIds[pendingMessage]]);
        leftSoftKey = 6;
    }

    private static void initWorldMapScreen() {
        eventIndex = -1;
        // Byte 443 at 1 or more means a stage was already chosen, so the screen goes straight to
        // confirmStageChoice.
        final boolean hasSave = saveData[443] >= 0x1;
        if (!hasSave) {
            loadImageGroup(27);
            layoutTable = readShortArray(0, 17670, 40, null);
            worldAnimProgress = new int[50];
            updateLayoutRects();
            resetStoryTransition();
            resetCursor();
            setupWorldMapView();
        }
        pendingUnlockStage = readSaveByte(330) - 1;
        pageScrollPending = false;
        if (hasSave) {
            int savedStage = readSaveByte(328);
            // Byte 328 is a 1-based index over 5 pages of 5 stages, e.g. 7 gives page 1, stage 1.
            selectedWorld = (savedStage - 1) / 5;
            selectedLevel = (savedStage - 1) % 5;
            confirmStageChoice();
        } else {
            clampPage();
            syncCamera();
            replaceState(3);
            boolean push = false;
            int idx = 0, j = 0;
            dialogScript = readShortArray(0, 17710, 128, null);
            while (idx < dialogScript.length) {
                int requiredStage = dialogScript[idx++];
                // Bit j of save byte 334 marks entry j as already seen. When several entries
                // qualify, the last one wins.
                if ((readSaveByte(334) & (1 << j)) == 0 && (requiredStage == 0 || getSlotLevel(slotIndex, requiredStage - 1) >= 2)) {
                    writeSaveByte(334, readSaveByte(334) | (1 << j));
                    portraitFrame = -1;
                    eventType = 1;
                    if (j == 0) eventType = 0;
                    if (j == 5) eventType = 2;
                    eventIndex = j;
                    scriptPos = idx;
                    push = true;
                }
                while (dialogScript[idx] != -1) idx += 2; // skip text
                idx++; // skip marker
                j++;
            }
            if (push) pushState(5);
            else restoreSelection();
        }
    }

    private static void releaseResources() {
        unloadImageGroup(27);
        layoutTable = null;
        layoutTable = null;
        worldAnimProgress = null;
        worldAnimProgress = null;
        dialogScript = null;
        dialogScript = null;
    }

    private static void setupWorldMapView() {
        setViewport(0, minOf(0, -160), 576, 320, 0, 0);
        updateViewport();
        syncCamera();
    }

    private static void handleNavigation(int navCommand, int navDx, final int navDy) {
        boolean stageSelected = selectedLevel >= 0;
        if (pageScrollPending) return;

        // A scroll key (navCommand 4) acts as confirm when positive with no stage selected, and as
        // back when negative with one selected.
        if (navCommand == 4 && navDy != 0) {
            if (navDy > 0 && !stageSelected) navCommand = 1;
            else if (navDy < 0 && stageSelected) navCommand = 2;
        }

        if (navCommand == 4) {
            if (navDx != 0) {
                if (stageSelected) moveSelection(selectedLevel + navDx);
                else setPage(selectedWorld + navDx);
            }
            return;
        }
        if (navCommand == 1 || navCommand == 3) {
            if (stageSelected) {
                // Stages with status below 2 are entered directly; others open state 4 first.
                if (getSlotLevel(slotIndex, selectedWorld * 5 + selectedLevel) < 2) confirmStageChoice();
                else pushState(4);
            } else {
                selectLatestOpenStage();
            }
        } else if (navCommand == 2) {
            if (stageSelected) setPage(selectedWorld);
            else {
                returnToMenu = true;
                applyIntroState();
            }
        }
    }

    private static void computeCellRect(int[] rect, int cell) {
        if (cell < 0) {
            rect[0] = 120 - (screenLayout[4] >> 1);
            rect[1] = 5;
            rect[2] = screenLayout[4];
            rect[3] = screenLayout[5];
        } else {
            // Layout entries are in 1/256 of the 576 x 160 map, rounded by adding 128, e.g. 128
            // gives x 288.
            rect[0] = (layoutTable[cell << 1] * 576 + 128) >> 8;
            rect[1] = (layoutTable[(cell << 1) + 1] * 160 + 128) >> 8;
        }
    }

    private static void computeLabelRect(int[] r, int i, final int radius) {
        // Label positions start at pair 5 of layoutTable and are drawn 16 units above their point.
        int cx = layoutTable[(i + 5) << 1] * radius + 128 >> 8;
        r[0] = cx;
        int cy = layoutTable[((i + 5) << 1) + 1] * radius + 128 >> 8;
        r[1] = cy - 16;
    }

    private static void selectLatestOpenStage() {
        // Picks the highest stage on the page with status 1, or stage 0 if none.
        int j = 4;
        while (j > 0 && getSlotLevel(slotIndex, selectedWorld * 5 + j) != 1) j--;
        moveSelection(j);
    }

    private static void moveSelection(int i) {
        // Stepping past either end of the page moves to the neighbouring page (pages 0-4).
        if (i < 0 && selectedWorld > 0) {
            i = 4;
            setPage(--selectedWorld);
        } else if (i >= 5 && selectedWorld + 1 < 5) {
            i = 0;
            setPage(++selectedWorld);
        }
        i = clampValue(i, 0, 4);
        // The cursor moves only to stages with status above 0. After a page change setPage has set
        // it to -1, so a locked target leaves nothing selected.
        if (getSlotLevel(slotIndex, selectedWorld * 5 + i) > 0) selectedLevel = i;
        updateViewport();
        leftSoftKey = 11;
        updateLayoutRects();
    }

    private static void setPage(final int page) {
        selectedWorld = clampValue(page, 0, 4);
        updateViewport();
        selectedLevel = -1;
        leftSoftKey = 3;
        updateLayoutRects();
    }

    private static void updateViewport() {
        if (layoutTable != null) {
            int x = layoutTable[selectedWorld << 1] * 576 >> 8;
            int y = (layoutTable[(selectedWorld << 1) + 1] * 160 >> 8) - 40;
            centerCamera(x, y);
        }
    }

    private static void updateLayoutRects() {
        // The panel is wide enough for the wider of the two texts plus 34 units of padding.
        int w = maxOf(maxLabelWidth(1024, 142, 5), maxLabelWidth(1024, 150, 2));
        screenLayout[4] = w + 34;
        int h = 1;
        // The panel has one to three lines: a second when a stage is selected, a third when its
        // status is 3 or more.
        if (selectedLevel >= 0) h++;
        if (selectedLevel >= 0 && getSlotLevel(slotIndex, selectedWorld * 5 + selectedLevel) >= 3) h++;
        screenLayout[5] = getFontHeight(1024) * h + 17;
    }

    private static void confirmStageChoice() {
        // 1-based stage number, 1..25.
        int stageNumber = selectedWorld * 5 + selectedLevel + 1;
        writeSaveByte(328, stageNumber);
        stopAllSounds();
        currentMusicId = -1;
        releaseResources();
        if (saveData[443] < 0x1) {
            saveData[442] = (byte) slotIndex;
            saveData[443] = 0x1;
            saveDirty = true;
        }
        saveData[444] = 0x1;
        saveDirty = true;
        // getSlotLevel takes a 0-based index, so this checks the stage after the chosen one.
        if (stageNumber != 25 && getSlotLevel(slotIndex, stageNumber) == 0) writeSaveByte(332, 0);
        else writeSaveByte(332, stageNumber - 1 + 1);
        flushSaveData();
        loadStage(true, readSaveByte(328));
    }

    private static void restoreSelection() {
        if (pendingUnlockStage >= 0) {
            if (getSlotLevel(slotIndex, pendingUnlockStage) == 0) {
                setSlotLevel(slotIndex, pendingUnlockStage, 1);
            }
            writeSaveByte(330, 0);
            pendingUnlockStage = -1;
        }
        int oldPage = selectedWorld;
        clampPage();
        if (oldPage != selectedWorld) {
            pageScrollPending = true;
            setPage(selectedWorld);
        }
        int lastStage;
        // Byte 332 holds the last stage 1-based; 0 means none to restore.
        if (!pageScrollPending && (lastStage = readSaveByte(332) - 1) >= 0) {
            int page = lastStage / 5;
            setPage(page);
            selectLatestOpenStage();
            moveSelection(lastStage - page * 5);
            syncCamera();
        }
    }

    private static void clampPage() {
        int page = 4;
        if (pendingUnlockStage > 0) {
            page = (pendingUnlockStage - 1) / 5;
        }
        while (page > 0 && !isWorldUnlocked(slotIndex, page)) page--;
        setPage(page);
        if (pendingUnlockStage < 0 || (pendingUnlockStage % 5) != 0) selectLatestOpenStage();
    }

    private static void updateEventState() {
        speakerCode = dialogScript[scriptPos];
        int oldPortraitFrame = portraitFrame;
        // Code 0 gives 0x374, code 2 gives -1, any other code gives 0x373. The motion is reset
        // only when the value changes.
        portraitFrame = speakerCode != 2 ? (speakerCode == 0 ? 1 : 0) + 0x373 : -1;
        if (oldPortraitFrame != portraitFrame) {
            timers[6] = -16384;
            timers[7] = 0;
            timers[8] = 0x400;
        }
    }

    private static void renderEventText() {
        screenLayout[11] = Integer.MIN_VALUE;
        screenLayout[12] = Integer.MIN_VALUE;
        if (dialogScript == null || eventIndex == -1) return;
        String old = cutsceneActive ? lastMessage : "";
        // The cutscene state and last message are saved here and restored after the text pass, so
        // rendering the event text leaves them unchanged.
        System.arraycopy(cutsceneState, 0, point, 0, 17);
        resetState();

        int entry = dialogStartPos;
        // Entries come in pairs from dialogStartPos; the string id is the second short, and -1 ends
        // the list.
        while (entry < dialogScript.length && dialogScript[entry] != -1) {
            showMessage(6, getText(entry + 1));
            cutsceneBase[11] = 0;
            cutsceneBase[13] = 0;
            cutsceneBase[12] = 0x4000;
            advanceCutscene(0);
            entry += 2;
        }
        resetState();
        lastMessage = old;
        System.arraycopy(point, 0, cutsceneState, 0, 17);
        cutsceneActive = lastMessage.length() > 0;
        if (cutsceneActive) layoutMessageBox();
    }

    private static String getText(int id) {
        short index;
        // Ids past the index table, or mapped to -1, give an empty string rather than null.
        if (id < dialogScript.length && (index = dialogScript[id]) != -1) {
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
        int value = stageData[levelOffset + (index >> 2)];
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
        // Entries 16 to 60 of screenLayout hold one building each, and -1 marks the unused ones.
        for (int i = 0; i < 45; i++) {
            screenLayout[i + 16] = -1;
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
                    buildings[slot + 4] = drawOrderForTile(x, y);
                    // The key sorts by y, then x, with the building's array offset in the low 10
                    // bits. x must fit in 10 bits or it spills into y. After the sort only the
                    // offset is kept.
                    screenLayout[16 + count++] = y << 20 | x << 10 | slot;
                    slot += 6;
                }
            }
            pos++;
        }
        sortRange(screenLayout, 16, count + 16 - 1);
        for (int i = 0; i < count; i++) {
            screenLayout[i + 16] &= 0x3ff;
        }
        boolean clearType19 = false;
        if (playMode == 1) {
            clearType19 = true;
            for (int i = 0; i < 270; i += 6) {
                int type;
                if ((type = buildings[i]) >= 1 && type <= 6) {
                    buildings[i + 3] = 0;
                }
            }
        } else {
            for (int type = 1; type <= 6; type++) {
                int levels = getLevelParam(type - 1) + readSaveByte(290 + ((type - 1) << 1));
                // A non-forced call raises only the first building of this type that sits exactly
                // one level below. Calling it n times therefore brings n buildings to level 1, and
                // the upgrade loop then lifts up to that many from 1 to 2.
                for (int i = 0; i < levels; i++) {
                    setBuildingLevel(type, 1, false);
                }
                int upgrades = readSaveByte(302 + ((type - 1) << 1));
                for (int i = 0; i < upgrades; i++) {
                    setBuildingLevel(type, 2, false);
                }
            }
            for (int type = 14; type <= 17; type++) {
                if (isTypeUnlocked(type)) {
                    setBuildingLevel(type, 1, false);
                }
                boolean upgraded = playMode != 1 && (readSaveInt(282) & 1 << type) != 0;
                if (upgraded) {
                    setBuildingLevel(type, 2, false);
                }
            }
            for (int type = 9; type <= 12; type++) {
                int levels = readSaveByte(320 + ((type - 9) << 1));
                for (int i = 0; i < levels; i++) {
                    setBuildingLevel(type, 1, false);
                }
            }
            setBuildingLevel(7, getWeaponLevel(), true);
            setBuildingLevel(8, getArmorLevel(), true);
            applyCommandLevel();
            if (playMode != 1 && levelNumber >= 3) {
                setBuildingLevel(19, readSaveByte(338), true);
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
        if (playMode == 1) {
            return false;
        }
        // Save flags 274 hold one bit per type. Free mode never counts anything as unlocked.
        return (readSaveInt(274) & 1 << type) != 0;
    }

    private static int applyCommandLevel() {
        int level;
        if (playMode == 1) {
            level = freeModeCommandLevel;
        } else {
            level = readSaveByte(316);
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
        if (playMode == 1) {
            // In free mode the level comes from the best free building of this type, or 0 if there
            // is none. Otherwise it comes from the save.
            int slot = findBuilding(7);
            int level = 0;
            if (slot > 0) {
                level = buildings[(slot - 1) * 6 + 3];
            }
            return level;
        }
        return readSaveByte(318);
    }

    private static int getArmorLevel() {
        if (playMode == 1) {
            int slot = findBuilding(8);
            int level = 0;
            if (slot > 0) {
                level = buildings[(slot - 1) * 6 + 3];
            }
            return level;
        }
        return readSaveByte(314);
    }

    private static void spawnIntroEffects() {
        resetTimers();
        allocSlot(1677722210, 805306368);
        allocSlot(1694499426, 805306371);
        allocSlot(1711276642, 1073741824);
        allocSlot(1728053858, 1342177280);
        allocSlot(1744831074, 1610612736);
    }

    private static void loadLevelResources() {
        loadImageGroup(3);
        if (playMode == 1) {
            for (int type = 1; type <= 20; type++) {
                short resource;
                // A -1 in actionCodes means the type has no resource to load.
                if (typeResourceIndex[type] != -1 && (resource = actionCodes[typeResourceIndex[type] - 4 + 1]) != -1) {
                    loadImageGroup(resource);
                }
            }
        } else {
            int pos = levelOffset + 8;
            int entry;
            // The level's enemy list is a run of words ending with -1. The low 16 bits hold a
            // one-bit kind mask, and highestSetBit turns it into a row of unitTypes, 19 bytes per row
            // with the type first.
            while ((entry = stageData[pos++]) != -1) {
                byte type = unitTypes[highestSetBit(entry & 0xffff) * 19];
                short resource;
                if ((resource = actionCodes[typeResourceIndex[type] - 4 + 1]) != -1) {
                    loadImageGroup(resource);
                }
            }
            loadImageGroup(21 + readSaveByte(316));
        }
        loadImageGroup(25);
    }

    private static void unloadLevel() {
        resetLevelState();
        scriptState = null;
        selectableTiles = null;
        terrainBlockBits = null;
        buildings = null;
        buildingLayouts = null;
        enemyQueue = null;
        reinforcementQueue = null;
        for (int i = 4; i <= 8; i++) {
            unloadImageGroup(i);
        }
        // All 20 types are released, which covers what either mode loaded.
        for (int type = 1; type <= 20; type++) {
            short resource;
            if (typeResourceIndex[type] != -1 && (resource = actionCodes[typeResourceIndex[type] - 4 + 1]) != -1) {
                unloadImageGroup(resource);
            }
        }
        unloadImageGroup(21 + readSaveByte(316));
        unloadImageGroup(25);
        unloadImageGroup(3);
    }

    private static void resetLevelState() {
        clearUnitData();
        setPhase(1);
        spawnTimer = 0;
        spawnedCount = 0;
        waveNumber = 0;
        killCount = 0;
        killedSpawnMask = 0;
        timeLimit = 0;
        elapsedMs = 0;
        goldIncome = 0;
        greenCount = 0;
        bankCoins = 0;
        armorLevel = 0;
        bonusTotal = 0;
        payoutPopupCount = 0;
        reinforcementsAssigned = 0;
        reinforcementsCollected = 0;
        reinforcementsDelivered = 0;
        reinforcementReadyCount = 0;
        reinforcementCount = 0;
        frontHeavySlot = 0;
        frontLightSlot = 0;
        headquartersSlot = 0;
        nearestGuardSlot = 0;
        farthestGuardSlot = 0;
        cursorLayer = 0;
        coverVisible = false;
        placementMode = 0;
    }

    private static void startLevel() {
        resetLevelState();
        playerUnit = createUnit(1, applyCommandLevel() + 1);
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
        elapsedMs = 0;
        armorLevel = getArmorLevel();
        int base = findBuilding(18);
        cameraTargetX = buildings[(base - 1) * 6 + 1];
        cameraTargetY = buildings[(base - 1) * 6 + 2];
        fillBytes(reinforcementQueue, -1);
        setPlayerTile(cameraTargetX, cameraTargetY);
        syncCamera();
        updateScreenPosition(true);
        perfectRun = true;
        spawnTimer = 5000;
        timeLimit += spawnTimer;
        boolean hard = (getLevelParam(6) & 1) != 0;
        if (playMode == 1) {
            if (waveNumber <= 10) {
                difficulty = 1;
            } else if (waveNumber <= 20) {
                difficulty = 3;
            } else {
                difficulty = 5;
            }
        } else if (slotIndex == 1) {
            difficulty = !hard ? 1 : 5;
        } else {
            difficulty = !hard ? 1 : 5;
        }
        if (playMode != 1) {
            // Nested calls run innermost first, so types 14, 15, 16 and 17 spawn in that order.
            // Each guard is placed with a delay of 400 times its running count.
            spawnGuard(17, 5, 5, spawnGuard(16, 18, 8, spawnGuard(15, 8, 6, spawnGuard(14, 10, 7, 0))));
        }
        if (playMode == 1) {
            fillInts(customParams, 0);
            fillBytes(buildingRevealQueue, 0);
            lastGoldChecked = -1;
            lastWaveChecked = -1;
            nextSpawnType = -1;
            lastKilledUnit = 0;
            freeModeCommandLevel = 0;
            revealDelay = 0;
            lastSpawnTime = 0;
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
        if (playMode != 1) {
            fillBytes(enemyQueue, 0);
            int budget = getLevelParam(7);
            int listStart = levelOffset + 8;
            int totalWeight = 0;
            int queued = 0;
            int cost = 0;
            int entry;
            // Entries with the top bit set are fixed counts, the others are randomBelow weights.
            for (int k = 0; (entry = stageData[listStart + k]) != -1; k++) {
                boolean fixed = (entry & 0x80000000) != 0;
                int amount = entry >> 16 & 0x7fff;
                int mask = entry & 0xffff;
                if (fixed) {
                    while (amount-- > 0) {
                        enemyQueue[queued++] = (byte) highestSetBit(mask);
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
                int roll = randomBelow(totalWeight);
                for (int k = 0; (entry = stageData[listStart + k]) != -1; k++) {
                    boolean fixed = (entry & 0x80000000) != 0;
                    int weight = entry >> 16 & 0x7fff;
                    int mask = entry & 0xffff;
                    if (!fixed && (roll -= weight) <= 0) {
                        enemyQueue[queued++] = (byte) highestSetBit(mask);
                        cost += (mask == 256 || mask == 512 ? 1 : 0) + 1;
                        break;
                    }
                }
            }
            shuffleBytes(enemyQueue, 0, queued);
            int front = 0;
            if (playMode != 1) {
                // Priority kinds move to the front in the order they are met; the others keep
                // their shuffled order behind them.
                for (int k = 0; k < queued; k++) {
                    byte kind;
                    if (tryEnqueueEnemyHint(kind = enemyQueue[k], unitTypes[kind * 19])) {
                        for (int j = k; j > front; j--) {
                            enemyQueue[j] = enemyQueue[j - 1];
                        }
                        enemyQueue[front++] = kind;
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
                    enemyQueue[k + 1] = (byte) highestSetBit(512);
                }
            }
            if (playMode != 1 && levelNumber >= 3) {
                // Pass 0 queues the ready reserve of every kind and pass 1 the rest. The two parts
                // are shuffled separately, so ready units always come first.
                for (int pass = 0; pass < 2; pass++) {
                    for (int kind = 0; kind < 10; kind++) {
                        int total = readReserveCount(kind, false);
                        int ready = readReserveCount(kind, true);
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
                shuffleBytes(reinforcementQueue, 0, reinforcementReadyCount);
                shuffleBytes(reinforcementQueue, reinforcementReadyCount, reinforcementCount - reinforcementReadyCount);
            }
        }
    }

    private static void setPhase(int newPhase) {
        // Setting the current stage again does nothing.
        if (newPhase != stage) {
            stage = newPhase;
            if (newPhase == 2) {
                setHudMode(0);
            }
            if (stage == 4) {
                setHudMode(1);
            }
            // Entering stage 2 with a player walks it to the type 18 building, leaving it free, and
            // returns before the checks below.
            if (newPhase == 2 && playerUnit > 0) {
                routeToSite(playerUnit, findBuilding(18), 0);
                return;
            }
            if (newPhase != 3) {
                if (newPhase == 5) {
                    clearPlayerOrders();
                    // Outside free mode, stage 5 moves straight on to 6 through a second call,
                    // which plays sound 25. Free mode stays at 5.
                    if (playMode != 1) {
                        setPhase(6);
                    }
                    return;
                }
                if (newPhase == 6) {
                    playSoundOnce(25);
                }
            }
        }
    }

    private static void beginBattle() {
        resetLevelGold();
        spawnIntroEffects();
        freeSlotsOfType(13);
        freeSlotsOfType(10);
        int effect;
        // Only a positive result is used as a slot. Each effect takes 8 ints starting at (effect -
        // 1) << 3.
        if ((effect = addTimedEffect(13, 0, 5000, 805306370, true, true)) > 0) {
            slotSet[((effect - 1) << 3) + 4] = playMode == 1 ? 316 : 319;
        }
        playSound(18, 1, 1);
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
                    int unit = createUnit(2, unitLevel);
                    spawned++;
                    routeToSite(unit, target, spawned * 400);
                    // The stat id goes into bits 26 to 31 of field 19, where findGuardUnit reads
                    // it back. The building level goes into the bits from 20 up.
                    units[(unit - 1) * 47 + 19] |= statId << 26 | level << 20;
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
            if (units[i] == 2 && (units[i + 19] >> 26 & 0x3f) == statId) {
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
        boolean tutorial = stateDepth > 0 && peekState(0) == 21;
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
                    int occupantMode;
                    if (occupant > 0 && (occupantMode = units[(occupant - 1) * 47 + 1]) == UNIT_MODE_CAN_SELECT) {
                        if (placementMode == 1) {
                            // Field 13 is rounded up to whole steps of 16384 before the roll, e.g.
                            // 40000 gives (40000 + 16383) >> 14 = 3.
                            selectable = maxOf(0, units[(occupant - 1) * 47 + 13] + 16384 - 1 >> 14) < 5;
                        } else if (placementMode == 2) {
                            selectable = (units[(occupant - 1) * 47 + 19] & 2) == 0
                                    && (type == 1 || type == 3 || type == 5 || type == 6 || type == 2 && occupantMode == 3);
                        }
                    }
                    if (placementMode == 1 && type == 7 || placementMode == 2 && type == 8) {
                        selectable = true;
                    }
                } else if (type == 22) {
                    selectable = !stateGroups[4];
                } else if (type == 19) {
                    int best = findBuilding(type);
                    selectable = stateGroups[4] && best > 0 && buildings[(best - 1) * 6 + 3] < readSaveByte(340);
                } else if (type >= 9 && type <= 12) {
                    selectable = stateGroups[4] || cursorLayer >= 1;
                } else if (type == 18) {
                    selectable = !stateGroups[4];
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

    private static int drawOrderForTile(int x, int y) {
        // Tile coordinates are scaled by 16384 before seeding.
        return drawOrderFor(x << 14, y << 14);
    }

    private static int drawOrderFor(int x, int y) {
        // The low 8 bits of the result are always zero, and bits 28 and up are cleared.
        return maxOf(0, y * 40 + x) >> 7 << 8 & 0xfffff00;
    }

    /**
     * Advances the stage machine and all units by elapsed ms. While frozen, the stage clock and
     * spawning stop. Units update only while stage < 6 and elapsed > 0.
     */
    private static void tick(int mode, int elapsed, boolean frozen) {
        // Stage 2 moves on to 3 once the guide unit leaves state 1.
        if (stage == 2 && playerUnit > 0 && units[(playerUnit - 1) * 47 + 1] != 1) {
            setPhase(3);
        }
        if (stage == 3 && !frozen) {
            elapsedMs += elapsed;
            // Outside mode 1 the remaining stage time counts down, clamped at 0, and reaching 0
            // moves to stage 4.
            if (playMode != 1 && (timeLimit = maxOf(0, timeLimit - elapsed)) == 0) {
                setPhase(4);
            }
        }
        if (stage == 3) {
            if (!frozen && (playMode == 1 || spawnedCount < getLevelParam(7)) && (spawnTimer -= elapsed) <= 0) {
                int site;
                // Spawning needs both a kind 1 and a kind 26 site. Otherwise only the retry wait
                // below is added.
                if ((site = findBuilding(1)) != 0 && findBuilding(26) != 0) {
                    int type = playMode == 1 ? getNextSpawnType() : enemyQueue[spawnedCount];
                    // Types 8 and 9 spawn as a linked pair.
                    if (1 << type == 256 || 1 << type == 512) {
                        boolean paired;
                        // giveOrder is set only when no kind 1 pair existed and the kind 26 pair
                        // was used instead.
                        if (!(paired = findTypePair(1, markerRect))) {
                            findTypePair(26, markerRect);
                        }
                        int firstSite = markerRect[0];
                        int secondSite = markerRect[1];
                        int first = spawnUnit(firstSite, true, !paired, 0);
                        if (playMode == 1) {
                            pickNextSpawnType();
                        }
                        int second = spawnUnit(secondSite, true, !paired, 250);
                        // Each partner's id is stored from bit 8 of the other's flags. Fields 21
                        // to 45 of the second unit copy the first.
                        int partner = first;
                        units[(partner - 1) * 47 + 19] |= second << 8;
                        units[(second - 1) * 47 + 19] |= partner << 8;
                        for (int k = 0; k < 25; k++) {
                            units[(second - 1) * 47 + (k + 21)] = units[(partner - 1) * 47 + (k + 21)];
                        }
                    } else {
                        spawnUnit(site, false, false, 0);
                    }
                    playSound(16, 1, 1);
                    if (playMode == 1) {
                        pickNextSpawnType();
                    }
                    int minDelay = playMode == 1 ? customParams[19] * 1000 : getLevelParam(9) * 1000;
                    int maxDelay = playMode == 1 ? customParams[19] * 1000 : getLevelParam(10) * 1000;
                    // In mode 1 the minimum and maximum are equal, so the wait is fixed. Otherwise
                    // a randomBelow part of the span between getLevelParam(9) and getLevelParam(10) seconds
                    // is added.
                    spawnTimer += minDelay + randomBelow(maxDelay - minDelay);
                } else {
                    // Mode 1 retries after a quarter of its interval: customParams[19] of 8 gives
                    // 8000 >> 2 = 2000 ms.
                    spawnTimer += playMode == 1 ? customParams[19] * 1000 >> 2 : getLevelParam(11) * 1000;
                }
            }
            if (playMode == 1) {
                updateFreeMode(elapsed);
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
                setPhase(6);
            }
        }
        if (stage < 6 && elapsed > 0) {
            int drainFlag = 0;
            if (mode == 20 && !frozen) {
                drainFlag = 1;
            }
            int drain = 0;
            // Drain runs only in mode 20, when not frozen and up to stage 4. Upgrade 22 turns it
            // off.
            if (stage <= 4 && drainFlag != 0) {
                drain = 1;
            }
            int delta = elapsed;
            if (findSlotByType(22) > 0) {
                drain = 0;
            }
            int speedPercent = findSlotByType(20) > 0 ? 150 : 100;
            for (int offset = 0; offset < 1645; offset += 47) {
                if (units[offset] != 0) {
                    int unit = offset / 47 + 1;
                    int kind = units[offset];
                    int state = units[offset + 1];
                    units[offset + 4] += delta;
                    int progress;
                    // Field 16 is -1 when no path is being followed. It is set back to -1 once
                    // updatePathPosition reports the end.
                    if (state == 1 && (progress = units[offset + 16]) >= 0) {
                        int next = progress + delta;
                        if (updatePathPosition(unit, next)) {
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
                            setUnitMode(unit, UNIT_MODE_CAN_SELECT);
                        }
                    } else if (state == UNIT_MODE_CAN_SELECT && (kind == 3 || kind == 4)) {
                        int percent = speedPercent;
                        // Flag 8 raises the speed to at least 150 percent. A field 21 of 1 then
                        // cuts the result to 30 percent of itself, and flag 2 adds 35.
                        if ((units[offset + 19] & 8) != 0) {
                            percent = maxOf(speedPercent, 150);
                        }
                        if (units[offset + 21] == 1) {
                            percent = percent * 30 / 100;
                        }
                        if ((units[offset + 19] & 2) != 0) {
                            percent = percent * 100 / 100 + 35;
                        }
                        // The final speed factor is kept within 30 to 250 percent.
                        int clamped = clampValue(percent, 30, 250);
                        int rate = units[offset + 12] * clamped / 100;
                        if (drain != 0 && rate >= 4) {
                            // Whole units left, rounded up and never below 0. An amount of 20000
                            // gives (20000 + 16383) >> 14 = 2.
                            int wholeBefore = maxOf(0, units[(unit - 1) * 47 + 13] + 16384 - 1 >> 14);
                            // Milliseconds left inside the current whole unit: the 14-bit fraction
                            // scaled by rate.
                            int partBefore = rate * (units[offset + 13] & 0x3fff) >> 14;
                            // Subtracts about delta * 16384 / rate, so one whole unit of amount
                            // (16384) lasts rate ms. With rate 8000 and delta 100 this is 409600 /
                            // 2000 = 204. The rate >= 4 test keeps rate >> 2 from being zero.
                            units[offset + 13] -= delta * 4096 / (rate >> 2);
                            int wholeAfter = maxOf(0, units[(unit - 1) * 47 + 13] + 16384 - 1 >> 14);
                            int partAfter = rate * (units[offset + 13] & 0x3fff) >> 14;
                            if (wholeBefore != wholeAfter) {
                                spawnEffect(unit + 150, 0, 1000, true);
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
                                    spawnEffect(unit + 200, 0, 200, true);
                                }
                            }
                        }
                        processUnitTurn(unit);
                    }
                }
            }
            for (int offset = 0; offset < 1645; offset += 47) {
                if ((units[offset] == 1 || units[offset] == 2) && units[offset + 1] == UNIT_MODE_CAN_SELECT) {
                    int unit = offset / 47 + 1;
                    int group;
                    // The group is the 6-bit type that spawnGuard stores from bit 26 of the flags.
                    if (units[(unit - 1) * 47] == 2 && (group = units[(unit - 1) * 47 + 19] >> 26 & 0x3f) == 18
                            && findFreeOrderSlot(unit) == 0) {
                        if (bonusTotal == 0 && findSlotByType(1) <= 0) {
                            int site;
                            if ((site = findBuilding(getBuildingStat(group, 1))) > 0) {
                                enqueueUnitOrder(unit, site);
                            }
                        } else if (readFlagBit(386, 61) != 0 && (buildings[(entryGate - 1) * 6 + 5] & 0xff) != 0) {
                            int site = findBuilding(18);
                            if (findUnitOrder(unit, site) < 0) {
                                enqueueUnitOrder(unit, site);
                            }
                        }
                    }
                    // With stateGroups[2] set, this site handling is skipped and autoplay runs
                    // instead.
                    if (!stateGroups[2]) {
                        int siteIndex = units[(unit - 1) * 47 + 21];
                        int occupant = 0;
                        if (siteIndex > 0) {
                            occupant = siteOccupant(siteIndex);
                        }
                        if (siteIndex > 0 && !routeToSite(unit, siteIndex, 0) && (occupant == 0 || units[(occupant - 1) * 47 + 1] == UNIT_MODE_CAN_SELECT)) {
                            int target = siteIndex;
                            int holder;
                            int holderOrder;
                            int handled;
                            // Only holders whose own field 21 is 6, 7, 9, 11, 12 or 13 raise a
                            // site event. Otherwise the unit's target is reset.
                            if ((holder = buildings[(target - 1) * 6 + 5] & 0xff) > 0 && ((holderOrder = units[(holder - 1) * 47 + 21]) == 9
                                    || holderOrder == 13 || holderOrder == 12 || holderOrder == 6 || holderOrder == 7 || holderOrder == 11)) {
                                boardSiteSlot = target;
                                coverVisible = true;
                                setupBoard(holderOrder, holder);
                                pushState(22);
                                handled = 1;
                            } else {
                                handled = 0;
                            }
                            if (handled == 0) {
                                resolveCombat(unit, 0);
                            }
                        }
                    }
                }
            }
            if (stateGroups[2]) {
                updateTick(mode, elapsed);
            }
            return;
        }
    }

    /**
     * Creates a kind 3 unit of the next type, then sets rate, amount and flags, picks items,
     * issues orders and sends it to site after delay ms. spawnedCount advances on every call.
     */
    private static int spawnUnit(int site, boolean checkStock, boolean giveOrder, int delay) {
        int type = playMode == 1 ? getNextSpawnType() : enemyQueue[spawnedCount];
        int targetSite = site;
        int unit = createUnit(3, unitTypes[type * 19]);
        int life = unitTypes[type * 19 + 2] * 1000;
        int lifeBonus = 0;
        if (playMode == 1) {
            lifeBonus = customParams[21] * 1000;
        }
        int rate = life - lifeBonus;
        int patience = unitTypes[type * 19 + 1] << 14;
        int patienceBonus = 0;
        if (playMode == 1) {
            patienceBonus = customParams[20];
        }
        int amount = patience - patienceBonus;
        // Difficulty 1 cuts rate to 75 percent and amount by one whole unit, but not below 1.5
        // units. Patience 3 gives 49152 - 16384 = 32768, and patience 1 gives 24576.
        if (slotIndex == 1) {
            rate = rate * 75 / 100;
            amount = maxOf(amount - 16384, 24576);
        }
        units[(unit - 1) * 47 + 12] = rate;
        units[(unit - 1) * 47 + 13] = amount;
        units[(unit - 1) * 47 + 17] = unitTypes[type * 19 + 3];
        int flags = units[(unit - 1) * 47 + 19] | type << 26;
        if (playMode != 1) {
            flags |= spawnedCount << 20;
        }
        units[(unit - 1) * 47 + 19] = flags;
        spawnedCount++;
        writeSaveInt(434, 1 + readSaveInt(434));
        if (findSlotByType(21) > 0) {
            addUnitHealth(unit, 1);
        }
        int budget = playMode == 1 ? customParams[22] + randomSymmetric(customParams[22] >> 4) : getLevelParam(16) + randomBelow(getLevelParam(18) - getLevelParam(16));
        int allowed;
        if (playMode == 1) {
            allowed = customParams[18];
        } else {
            allowed = getLevelParam(28);
            // With checkStock, items with fewer than 2 in stock are dropped from the allowed mask.
            if (checkStock) {
                for (int bit = 5; bit <= 13; bit++) {
                    if ((allowed & 1 << bit) != 0 && countBuildings(getBuildingStat(bit, 1)) < 2) {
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
                    int item = getBuildingStat(bit, 1);
                    if ((chosen & 1 << bit) == 0 && countBuildings(item) > 0) {
                        byte chance;
                        // Each round takes the highest chance below ceiling among the allowed,
                        // unchosen items in stock. Every item in that tier is then picked with
                        // that percent chance if the budget covers its cost.
                        if ((chance = unitTypes[chanceBase + n]) > best && chance < ceiling) {
                            count = 0;
                            best = chance;
                        }
                        if (chance == best && chance < ceiling) {
                            markerRect[count++] = bit;
                        }
                        cheapest = minOf(getBuildingStat(bit, 5), cheapest);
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
                int cost = getBuildingStat(bit = markerRect[n], 5);
                if (randomBelow(100) < best && budget >= cost) {
                    chosen |= 1 << bit;
                    budget -= cost;
                }
            }
            // The next round looks only at chances below this tier.
            ceiling = best;
        }
        if (giveOrder) {
            enqueueUnitOrder(unit, 1);
        }
        if (playMode != 1 && levelNumber >= 3) {
            int paired = 0;
            if (1 << type == 256 || 1 << type == 512) {
                paired = 1;
            }
            // From level 3 on, only unpaired units can get a bonus. Bonuses are used in reinforcementQueue
            // sequence, stored from bit 14, and send the unit to the kind 25 site.
            if (reinforcementsAssigned < reinforcementCount && (paired ^ 1) != 0) {
                int bonusChance = getLevelParam(22);
                if (randomBelow(100) < bonusChance) {
                    units[(unit - 1) * 47 + 19] |= reinforcementQueue[reinforcementsAssigned] << 14;
                    reinforcementsAssigned++;
                    enqueueUnitOrder(unit, 4);
                    targetSite = findBuilding(25);
                }
            }
        }
        // Orders always follow this sequence: 3, then the chosen items by ascending bit, then 14,
        // 16 and 17.
        enqueueUnitOrder(unit, 3);
        for (int bit = 5; bit <= 13; bit++) {
            if ((chosen & 1 << bit) != 0) {
                enqueueUnitOrder(unit, bit);
            }
        }
        enqueueUnitOrder(unit, 14);
        enqueueUnitOrder(unit, 16);
        enqueueUnitOrder(unit, 17);
        assignSite(unit, targetSite, delay);
        return unit;
    }

    /**
     * Forces state 3 and frees fromSite before claiming toSite. For kinds 3 and 4, the unit at the
     * field 21 site is also sent to toSite.
     */
    private static void relocateUnit(int unit, int fromSite, int toSite) {
        units[(unit - 1) * 47 + 1] = UNIT_MODE_CAN_SELECT;
        releaseSite(unit, fromSite);
        assignSite(unit, toSite, 0);
        addUnitHealth(unit, 0);
        int kind;
        int linked;
        if (((kind = units[(unit - 1) * 47]) == 3 || kind == 4) && (linked = findGuardUnit(units[(unit - 1) * 47 + 21])) > 0) {
            enqueueUnitOrder(linked, toSite);
        }
    }

    private static void releaseSite(int unit, int site) {
        // Flag 2 is counted in armorLevel only once, when it is cleared. The whole occupant
        // field is then cleared, including bits above the low 8.
        if ((units[(unit - 1) * 47 + 19] & 2) != 0) {
            units[(unit - 1) * 47 + 19] &= ~2;
            armorLevel++;
        }
        buildings[(site - 1) * 6 + 5] = 0;
        units[(unit - 1) * 47 + 18] = 0;
    }

    private static void assignSite(int unit, int site, int delay) {
        // Links unit and site both ways before routing, so the occupant stays set even when no
        // path is found.
        buildings[(site - 1) * 6 + 5] = unit;
        units[(unit - 1) * 47 + 18] = site;
        routeToSite(unit, site, delay);
    }

    /**
     * Returns false, with field 16 left at -1, when the unit is already on the destination cell.
     * Kinds 1 and 2 aim at an offset that depends on the site kind. Other kinds only shift 2 cells
     * left at kind 19 buildings.
     */
    private static boolean routeToSite(int unit, int site, int delay) {
        int currentX = units[(unit - 1) * 47 + 6] >> 14;
        int currentY = units[(unit - 1) * 47 + 7] >> 14;
        int siteKind = buildings[(site - 1) * 6];
        int destX = buildings[(site - 1) * 6 + 1];
        int destY = buildings[(site - 1) * 6 + 2];
        int kind = units[(unit - 1) * 47];
        units[(unit - 1) * 47 + 16] = -1;
        if (kind != 1 && kind != 2) {
            if (siteKind == 19) {
                destX -= 2;
            }
        } else {
            // packed offset: x in the high 16 bits, y in the low 16 bits
            int offset = siteKind == 4 ? kind == 1 ? 65542 : 196612
                    : siteKind == 2 ? 131073 : siteKind == 5 ? kind == 1 ? 65540 : -65531 : siteKind >= 1 && siteKind <= 6 ? 65537 : 0;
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
        int terrainBase = (worldNumber - 1) * 161 << 3;
        for (int row = 0; row < 32; row++) {
            int cell = 0;
            for (int col = 0; col < 40; col++) {
                if ((cell = readBit(terrainBlockBits, terrainBase + row * 40 + col)) != 0) {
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
            if (buildings[offset] != 0) {
                int siteX = buildings[offset + 1];
                int siteY = buildings[offset + 2];
                int siteKind;
                if ((siteKind = buildings[offset]) == 4) {
                    markRow(siteX - 1, siteY - 1, 4);
                    setBit(blockedCells, siteY * 50 + (siteX - 1));
                    markRow(siteX - 1, siteY + 1, 4);
                } else if (siteKind >= 1 && siteKind <= 6) {
                    markRow(siteX - 1, siteY - 1, 3);
                    setBit(blockedCells, siteY * 50 + (siteX - 1));
                    setBit(blockedCells, siteY * 50 + (siteX + 1));
                }
            }
        }
        clearPath(mover);
        int found;
        if (fromX != endX || fromY != endY) {
            fillBytes(queuedCells, 0);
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
            addNode(fromX, fromY, -1, 0);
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
                            if (nx >= 0 && nx < 50 && ny >= 0 && ny < 32 && readBit(blockedCells, ny * 50 + nx) == 0) {
                                // A cell seen before is never added again. Only an open entry for
                                // it with a larger estimate takes the new cost and parent and is
                                // re-sorted.
                                if (readBit(queuedCells, ny * 50 + nx) != 0) {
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
                                                pathNodes[previous * 6 + 5] = next;
                                            }
                                            insertOpen(scan);
                                        }
                                        previous = scan;
                                    }
                                    continue;
                                }
                                int added = addNode(nx, ny, current, cost + stepCost(dx, dy));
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
                                            addWaypoint(walker, stepX, stepY, 0);
                                        }
                                        if (lastX != -100 && lastY != -100) {
                                            // A distance of 2 means a diagonal move, which takes
                                            // 140 ms against 100 ms for a straight one.
                                            if (abs(stepX - lastX) + abs(stepY - lastY) == 2) {
                                                time += 140;
                                            } else {
                                                time += 100;
                                            }
                                        }
                                        lastX = stepX;
                                        lastY = stepY;
                                        addWaypoint(walker, stepX, stepY, time);
                                    } while ((step = pathNodes[step * 6 + 4]) != -1);
                                    // Each unit owns 60 shorts in waypoints (20 steps of 3). Progress
                                    // starts at 0 only when the first step slot is in use.
                                    if (waypoints[(mover - 1) * 3 * 20] >= 0) {
                                        units[(mover - 1) * 47 + 16] = 0;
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
            setUnitMode(unit, 1);
            return true;
        }
        return false;
    }

    /**
     * Kind 18 buildings report the occupant of entryGate. Only the low 8 bits hold the unit id.
     */
    private static int siteOccupant(int site) {
        int kind = buildings[(site - 1) * 6];
        int occupant = buildings[(site - 1) * 6 + 5] & 0xff;
        if (kind == 18) {
            occupant = buildings[(entryGate - 1) * 6 + 5] & 0xff;
        }
        return occupant;
    }

    private static void resolveCombat(int unit, int growth) {
        int buildingId = units[(unit - 1) * 47 + 21];
        int buildingType = buildings[(buildingId - 1) * 6];
        int occupantUnit;
        if ((occupantUnit = siteOccupant(buildingId)) > 0) {
            int enemyOrderIdx = units[(occupantUnit - 1) * 47 + 21];
            int buildingLevel = 0;
            // A building whose field 3 is 1 reads item field 2 instead of 3.
            if (buildings[(buildingId - 1) * 6 + 3] == 1) {
                buildingLevel = 1;
            }
            int occupantBusyTime = getBuildingStat(enemyOrderIdx, 3 - buildingLevel);
            int unitBusyTime;
            // A negative field 4 means no separate counter value, so the base value is reused.
            if ((unitBusyTime = getBuildingStat(enemyOrderIdx, 4)) < 0) {
                unitBusyTime = occupantBusyTime;
            }
            units[(occupantUnit - 1) * 47 + 14] = occupantBusyTime;
            setUnitMode(occupantUnit, 2);
            units[(unit - 1) * 47 + 14] = unitBusyTime;
            setUnitMode(unit, 2);
            addUnitHealth(occupantUnit, growth);
            // Marks the enemy with bit 8 when a type-2 attacker has a nonzero faction in bits 20
            // to 25.
            if (units[(unit - 1) * 47] == 2 && (units[(unit - 1) * 47 + 19] >> 20 & 0x3F) > 0) {
                units[(occupantUnit - 1) * 47 + 19] |= 8;
            }
            int reward = getBuildingStat(enemyOrderIdx, 5);
            int income = units[(occupantUnit - 1) * 47 + 20] + reward;
            int effectBuilding = buildingId;
            if (enemyOrderIdx == 14) {
                int level = units[(occupantUnit - 1) * 47 + 19] >> 26 & 0x3F;
                // (field13 + 16383) >> 14 is field13 / 16384 rounded up. Taking one off and
                // clamping at 0 gives the column, for example 40000 -> 3 -> 2. That column selects
                // one of the 19-byte unitTypes rows at offset 4.
                int health = maxOf(0, maxOf(0, units[(occupantUnit - 1) * 47 + 13] + 16384 - 1 >> 14) - 1);
                int percent = unitTypes[level * 19 + (health + 4)];
                if (findSlotByType(23) > 0) {
                    // Any active type-23 slot replaces the health-based percent with the column-8
                    // value (health 4) raised by 20 percent.
                    percent = unitTypes[level * 19 + 8] * 120 / 100;
                }
                int bonus = income * percent / 100;
                // Stays true only while every payout so far came from a target at health 4.
                perfectRun = perfectRun & health == 4;
                byte coins = 0;
                if ((units[(occupantUnit - 1) * 47 + 19] & 4) != 0) {
                    int itemIdx = units[(occupantUnit - 1) * 47 + 19] >> 14 & 0x3F;
                    coins = rowTable[itemIdx << 1];
                    reinforcementsDelivered++;
                    writeSaveInt(398, 1 + readSaveInt(398));
                }
                int previousTotal = goldIncome + greenCount + bankCoins;
                goldIncome += income;
                greenCount += bonus;
                bankCoins += coins;
                int total = goldIncome + greenCount + bankCoins;
                // The total is stored with 14 fractional bits, the fixed-point scale used for unit
                // fields.
                timers[4] = total << 14;
                if (playMode != 1) {
                    // Announce when the running total first crosses a threshold
                    if (total >= getLevelParam(14) + getLevelParam(24) && previousTotal < getLevelParam(14) + getLevelParam(24)) {
                        freeSlotsOfType(13);
                        freeSlotsOfType(10);
                        int slotId;
                        if ((slotId = addTimedEffect(10, 0, 7000, 805306370, true, true)) > 0) {
                            slotSet[(slotId - 1 << 3) + 4] = 321;
                        }
                        playSound(21, 1, 1);
                        tryEnqueueHint(4);
                    } else if (total >= getLevelParam(12) + getLevelParam(24) && previousTotal < getLevelParam(12) + getLevelParam(24)) {
                        freeSlotsOfType(13);
                        freeSlotsOfType(10);
                        int slotId;
                        if ((slotId = addTimedEffect(10, 0, 7000, 805306370, true, true)) > 0) {
                            slotSet[(slotId - 1 << 3) + 4] = 320;
                        }
                        playSound(20, 1, 1);
                        tryEnqueueHint(3);
                    }
                }
                int tileX = buildings[(buildingId - 1) * 6 + 1];
                // Each payout this turn lifts its popup two tiles higher so successive ones don't
                // overlap.
                int tileY = buildings[(buildingId - 1) * 6 + 2] - (payoutPopupCount << 1);
                int slotId;
                if ((slotId = addTimedEffect(12, 0, 1000, 805306369, true, false)) > 0) {
                    // Tile coordinates become pixels at 10 per tile, packed as x in the high half
                    // and y in the low half.
                    slotSet[(slotId - 1 << 3) + 3] = tileX * 10 << 16 & ~0xFFFF | tileY * 10 & 0xFFFF;
                    slotSet[(slotId - 1 << 3) + 4] = income << 16 & ~0xFFFF | bonus & 0xFFFF;
                }
                payoutPopupCount++;
                waveNumber++;
                effectBuilding = findBuilding(18);
            }
            units[(occupantUnit - 1) * 47 + 20] = income;
            int tileX = buildings[(effectBuilding - 1) * 6 + 1];
            int tileY = buildings[(effectBuilding - 1) * 6 + 2];
            int effectType = buildings[(effectBuilding - 1) * 6];
            int duration = occupantBusyTime;
            int effectCenterX = tileX * 10 + 5;
            int effectCenterY = tileY * 10 + 5;
            int panelW = 56;
            int panelH = 11;
            int spriteDensity = 25;
            int depth = drawOrderForTile(tileX, tileY) + (drawOrderForTile(0, 1) >> 1 & 0xfffff00);
            if (effectType == 2) {
                panelW = 28;
                panelH = 69;
                effectCenterY -= 46;
                // Overlapping 800 ms sprites start every 400 ms while they end before the
                // duration. For duration 2000 that gives starts at 0, 400 and 800. Setting
                // spriteDensity to 0 afterwards suppresses the generic panel below.
                for (int offset = 0; offset + 800 < duration; offset += 400) {
                    addSprites(3, 169, 5, offset, 800, -1, effectCenterX, effectCenterY, 28, 69, 200, depth, false);
                }
                spriteDensity = 0;
            } else if (effectType == 3) {
                panelW = 37;
                panelH = 7;
                effectCenterY -= 46;
            } else if (effectType == 6) {
                panelW = 37;
                panelH = 7;
                effectCenterY -= 23;
            } else if (effectType == 4) {
                panelW = 28;
                panelH = 46;
                effectCenterY += 31;
                spriteDensity = 100;
            } else if (effectType == 5) {
                panelW = 28;
                panelH = 46;
                effectCenterY += 31;
                for (int offset = 0; offset + 1000 < duration; offset += 500) {
                    addSprites(3, 174, 4, offset, 1000, -1, effectCenterX, effectCenterY, 28, 46, 200, depth, false);
                    addSprites(3, 320, 3, offset, 1000, -1, effectCenterX, effectCenterY, 28, 46, 200, depth + 1, false);
                }
                spriteDensity = 0;
            } else if (effectType == 18) {
                panelW = 28;
                panelH = 46;
                effectCenterY -= 46;
                int shadowDepth = depth - drawOrderForTile(0, 1) * 49 / 100;
                addSprites(3, 174, 4, 0, 700, -1, effectCenterX, effectCenterY, 28, 46, 170, shadowDepth, false);
                addSprites(5, 336, 4, 0, 1000, -1, effectCenterX, effectCenterY, 28, 46, 250, shadowDepth + 1, false);
                spriteDensity = 0;
            }
            if (spriteDensity > 0) {
                // The fifth argument rounds the duration up to whole seconds, for example 2500 ->
                // 3.
                addSprites(2, 169, 5, 0, duration, (duration + 1000 - 1) / 1000, effectCenterX, effectCenterY, panelW, panelH, spriteDensity, depth, false);
                if (effectType == 3 || effectType == 6) {
                    addSprites(4, 178, 4, duration - 500, 1000, -1, effectCenterX, effectCenterY, panelW * 3 / 2, panelH << 1, spriteDensity, depth + 1, false);
                }
            }
            int iconType = -1;
            // Orders 8 and 9 share icon 40. Orders 6 and 7 also shift the icon 11 pixels left.
            if (enemyOrderIdx != 8 && enemyOrderIdx != 9) {
                if (enemyOrderIdx == 6) {
                    iconType = 41;
                    effectCenterY -= 11;
                } else if (enemyOrderIdx == 7) {
                    iconType = 42;
                    effectCenterY -= 11;
                }
            } else {
                iconType = 40;
            }
            if (iconType > 0) {
                int iconSlot = addTimedEffect(iconType, 0, duration, depth + 2, true, false);
                slotSet[(iconSlot - 1 << 3) + 3] = effectCenterX << 16 & ~0xFFFF | effectCenterY & 0xFFFF;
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
            if ((slotId = addSprite(1, 283, 9, 0, 10000, buildings[(buildingId - 1) * 6 + 1] * 10, buildings[(buildingId - 1) * 6 + 2] * 10, 0)) > 0) {
                slotSet[slotId - 1 << 3] = slotSet[slotId - 1 << 3] | 1;
            }
            popUnitOrder(unit);
        }
        updateHint();
    }

    private static void processUnitTurn(int unit) {
        boolean needsMerge = false;
        // A unit with no health left takes its partner down with it.
        if (units[(unit - 1) * 47 + 13] <= 0) {
            killUnit(unit);
            killUnit(units[(unit - 1) * 47 + 19] >> 8 & 0x3F);
        }
        int order;
        if ((order = units[(unit - 1) * 47 + 21]) == 1) {
            int partner = units[(unit - 1) * 47 + 19] >> 8 & 0x3F;
            // Only the lower-numbered unit of a pair acts, so a pair's shared order runs once per
            // turn and both queues advance together.
            if (unit < partner && moveToNearestFree(unit, 1)) {
                popUnitOrder(unit);
                popUnitOrder(partner);
            }
        } else if (order == 4) {
            int target = units[(unit - 1) * 47 + 18];
            int targetType = 0;
            if (target > 0) {
                targetType = buildings[(target - 1) * 6];
            }
            if (targetType != 19) {
                int best;
                if ((best = findBuilding(19)) > 0) {
                    relocateUnit(unit, target, best);
                }
            } else {
                // Each use consumes the next byte of reinforcementQueue as the amount shown.
                byte amount = reinforcementQueue[reinforcementsCollected++];
                units[(unit - 1) * 47 + 19] |= 4;
                units[(unit - 1) * 47 + 14] = 500;
                setUnitMode(unit, 2);
                int tileX = buildings[(target - 1) * 6 + 1];
                int tileY = buildings[(target - 1) * 6 + 2];
                int slotId = addTimedEffect(50, 0, 450, drawOrderForTile(tileX, tileY + 1), true, false);
                slotSet[(slotId - 1 << 3) + 3] = tileX * 10 << 16 & ~0xFFFF | tileY * 10 & 0xFFFF;
                slotSet[(slotId - 1 << 3) + 4] = amount;
            }
        } else if (order == 3) {
            int target = units[(unit - 1) * 47 + 18];
            int targetType = 0;
            if (target > 0) {
                targetType = buildings[(target - 1) * 6];
            }
            if (targetType != 1) {
                int best;
                if ((best = findBuilding(1)) > 0) {
                    relocateUnit(unit, target, best);
                }
            } else {
                popUnitOrder(unit);
                checkUnitOrderHint(unit, units[(unit - 1) * 47 + 1]);
            }
        } else if (order == 14) {
            int target = units[(unit - 1) * 47 + 18];
            int targetType = 0;
            if (target > 0) {
                targetType = buildings[(target - 1) * 6];
            }
            if (targetType != 20) {
                moveToNearestFree(unit, 20);
            }
        } else if (order == 16) {
            int target;
            if ((target = units[(unit - 1) * 47 + 18]) > 0) {
                releaseSite(unit, target);
                needsMerge = true;
            }
            int exit;
            // With no exit building the destination is 0. Otherwise x is fixed at 42 and y comes
            // from the exit's row.
            int destination = (exit = findBuilding(24)) == 0 ? 0 : 42 << 16 & ~0xFFFF | buildings[(exit - 1) * 6 + 2] & 0xFFFF;
            findPath(unit, destination >> 16, (short) destination, 0);
            popUnitOrder(unit);
        } else if (order == 17) {
            if (unit >= 1) {
                unitDrawOrderDirty = true;
                units[(unit - 1) * 47] = 0;
            }
            if (playMode == 1 && unit == lastKilledUnit) {
                setPhase(6);
            }
        }
        if (needsMerge) {
            fillEmptyGates();
        }
    }

    private static boolean killUnit(int unit) {
        // Already-dead units (bit 0 of field 19) and ids of 0 or less return false. That makes the
        // unconditional partner kill in processUnitTurn harmless when there is no partner or it is
        // already dead.
        if (unit <= 0 || (units[(unit - 1) * 47 + 19] & 1) != 0) {
            return false;
        }
        // Pops queued orders until order 16 is current. The loop ends only when popUnitOrder brings
        // order 16 forward, so the queue must be able to reach it.
        while (units[(unit - 1) * 47 + 21] != 16) {
            popUnitOrder(unit);
        }
        units[(unit - 1) * 47 + 19] |= 1;
        units[(unit - 1) * 47 + 19] &= ~0x10;
        if ((units[(unit - 1) * 47 + 19] & 2) != 0) {
            units[(unit - 1) * 47 + 19] &= ~2;
            armorLevel++;
        }
        int target;
        if (unit > 0 && (target = units[(unit - 1) * 47 + 18]) > 0) {
            // 1645 is 35 records of 47. Every kind-1 or kind-2 unit drops the dead unit's target
            // from its queue.
            for (int offset = 0; offset < 1645; offset += 47) {
                if (units[offset] == 1 || units[offset] == 2) {
                    removeUnitOrder(offset / 47 + 1, target);
                }
            }
        }
        if (playMode != 1) {
            int faction = units[(unit - 1) * 47 + 19] >> 20 & 0x3F;
            // Records which factions lost a unit as a bit mask.
            killedSpawnMask |= 1 << faction;
        }
        killCount++;
        writeSaveInt(438, 1 + readSaveInt(438));
        if (playMode == 1) {
            setPhase(5);
            lastKilledUnit = unit;
            freeSlotsOfType(13);
            freeSlotsOfType(10);
            int slotId;
            if ((slotId = addTimedEffect(13, 0, 5000, 805306370, true, true)) > 0) {
                slotSet[(slotId - 1 << 3) + 4] = 317;
            }
        }
        return true;
    }

    private static void handleSelection() {
        int slot;
        if ((slot = findBuildingAt(cameraTargetX, cameraTargetY)) > 0) {
            int type = buildings[(slot - 1) * 6];
            boolean isBuilding = false;
            if (type >= 1 && type <= 6) {
                isBuilding = true;
            }
            // The occupant id lives in the low byte of field 5, and 0 means empty.
            int occupant = buildings[(slot - 1) * 6 + 5] & 0xFF;
            int occupantMode = 0;
            if (occupant > 0) {
                occupantMode = units[(occupant - 1) * 47 + 1];
            }
            if (occupant == 0) {
                boolean canOpenMenu = false;
                if (peekState(0) == 20) {
                    canOpenMenu = true;
                }
                if (type == 7 && bonusTotal > 0) {
                    if (canOpenMenu) {
                        placementMode = 1;
                        pushState(21);
                    }
                } else {
                    if (type != 8 || armorLevel <= 0) {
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
                            int frame = getBuildingFrame(type, 1);
                            int x = buildings[(slot - 1) * 6 + 1] * 10 + 5;
                            int y = buildings[(slot - 1) * 6 + 2] * 10;
                            int first;
                            if ((first = addSprite(spriteType, frame, 5, 0, duration, x, y + 10, 0)) > 0) {
                                slotSet[first - 1 << 3] = slotSet[first - 1 << 3] | 1 | 2;
                                slotSet[(first - 1 << 3) + 5] = slotSet[(first - 1 << 3) + 5] | 0x80;
                            }
                            int second;
                            if ((second = addSprite(type + 24 - 9, frame + 5 - 1, 1, duration, 0, x, y + 3, 0)) > 0) {
                                slotSet[second - 1 << 3] = slotSet[second - 1 << 3] | 0x100;
                                slotSet[(second - 1 << 3) + 5] = slotSet[(second - 1 << 3) + 5] | 0x80;
                            }
                            playSound(15, 1, 1);
                            removeBuilding(slot);
                            cursorLayer = 2;
                            findKeyBuildings();
                            updateSelectableTiles();
                            if (type == 10) {
                                // Type 10 grows every kind-3 or kind-4 unit by 1. Kind-3 units
                                // that grew and have a target get the growth sprite on it.
                                for (int offset = 0; offset < 1645; offset += 47) {
                                    if ((units[offset] == 3 || units[offset] == 4) && addUnitHealth(offset / 47 + 1, 1) > 0) {
                                        int target = units[offset + 18];
                                        if (units[offset + 1] == UNIT_MODE_CAN_SELECT && target > 0) {
                                            addCenteredSprite(14, 300, 0, 1200, buildings[(target - 1) * 6 + 1], buildings[(target - 1) * 6 + 2]);
                                        }
                                    }
                                }
                                return;
                            }
                        } else {
                            // && binds tighter than ||. Either type 7 with no barracks and no
                            // type-1 slot, or type 18 whose linked building has an occupant, goes
                            // straight to tryIssueOrder.
                            if (type == 7 && bonusTotal == 0 && findSlotByType(1) <= 0 || type == 18 && (buildings[(entryGate - 1) * 6 + 5] & 0xFF) != 0) {
                                tryIssueOrder(slot, type, occupant);
                                return;
                            }
                            if (units[(playerUnit - 1) * 47 + 1] != 2 && findFreeOrderSlot(playerUnit) == 0 && isBuilding && type != 1) {
                                routeToSite(playerUnit, slot, 0);
                            }
                        }
                        return;
                    }
                    if (canOpenMenu) {
                        placementMode = 2;
                        pushState(21);
                    }
                }
            } else if (isBuilding) {
                if ((units[(occupant - 1) * 47 + 19] & 0x10) != 0) {
                    playSound(26, 1, 1);
                    freeSlotsOfType(34);
                    spawnEffect(34, 0, 500, true);
                    return;
                }
                int occupantOrder;
                if ((occupantOrder = units[(occupant - 1) * 47 + 21]) != 0 && occupantOrder >= 5) {
                    int helper = findGuardUnit(occupantOrder);
                    if (getBuildingStat(occupantOrder, 1) == buildings[(slot - 1) * 6] && helper == 0) {
                        if (occupantMode != 2) {
                            tryIssueOrder(slot, type, occupant);
                        }
                        return;
                    }
                    if (occupantMode == UNIT_MODE_CAN_SELECT) {
                        if (moveToNearestFree(occupant, getBuildingStat(occupantOrder, 1))) {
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
            if (buildings[i] == type) {
                outIndices[count++] = buildings[i + 1] << 16 | i;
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
            if (buildings[first + 5] == 0 && buildings[second + 5] == 0) {
                outIndices[0] = first / 6 + 1;
                outIndices[1] = second / 6 + 1;
                return true;
            }
        }
        return false;
    }

    private static boolean moveToNearestFree(int unit, int type) {
        // Fields 6 and 7 hold positions with 14 fractional bits. Shifting by 14 gives tile
        // coordinates, packed as x high and y low.
        int packedPos = units[(unit - 1) * 47 + 6] >> 14 << 16 & ~0xFFFF | units[(unit - 1) * 47 + 7] >> 14 & 0xFFFF;
        int destination;
        if (type != 20) {
            int posX = packedPos >> 16;
            short posY = (short) packedPos;
            int nearest = -1;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < 270; i += 6) {
                if (buildings[i] == type && buildings[i + 5] == 0) {
                    int dx = posX - buildings[i + 1];
                    int dy = posY - buildings[i + 2];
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
            destination = findBuilding(type);
        }
        if (destination > 0) {
            int partner;
            // A partner with a different current order, or either unit flagged 0x10, sets partner
            // to -1. That skips both branches below and returns false.
            if ((partner = units[(unit - 1) * 47 + 19] >> 8 & 0x3F) > 0 && (units[(unit - 1) * 47 + 21] != units[(partner - 1) * 47 + 21]
                    || (units[(unit - 1) * 47 + 19] & 0x10) != 0 || (units[(partner - 1) * 47 + 19] & 0x10) != 0)) {
                partner = -1;
            }
            if (partner == 0) {
                relocateUnit(unit, units[(unit - 1) * 47 + 18], destination);
                return true;
            }
            // markers serves as the scratch buffer for findTypePair, so its contents are
            // overwritten here.
            if (partner > 0 && units[(partner - 1) * 47 + 1] == UNIT_MODE_CAN_SELECT && findTypePair(type, markers)) {
                int first = markers[0];
                int second = markers[1];
                // Give each partner the building on its own side
                if ((unit - partner) * (buildings[(first - 1) * 6 + 1] - buildings[(second - 1) * 6 + 1]) < 0) {
                    int swap = first;
                    first = second;
                    second = swap;
                }
                relocateUnit(unit, units[(unit - 1) * 47 + 18], first);
                relocateUnit(partner, units[(partner - 1) * 47 + 18], second);
                return true;
            }
        }
        return false;
    }

    private static void tryIssueOrder(int slot, int type, int occupant) {
        int order = 0;
        int helperOrder = 0;
        if (occupant > 0) {
            order = units[(occupant - 1) * 47 + 21];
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
            if ((unit = findGuardUnit(helperOrder)) == 0) {
                unit = playerUnit;
            }
            // The same slot is never queued twice, and the value from findFreeUnitSlot must be
            // below 9 to add one.
            if (findUnitOrder(unit, slot) < 0 && findFreeOrderSlot(unit) < 9) {
                enqueueUnitOrder(unit, slot);
                playSound(25, 1, 1);
                int partner;
                // A partner on the same order also gets the occupant's partner's target queued.
                if (occupant > 0 && (partner = units[(occupant - 1) * 47 + 19] >> 8 & 0x3F) > 0 && units[(partner - 1) * 47 + 21] == order) {
                    enqueueUnitOrder(unit, units[(partner - 1) * 47 + 18]);
                }
                updateHint();
                return;
            }
            playSound(26, 1, 1);
            freeSlotsOfType(34);
            spawnEffect(34, 0, 500, true);
        }
    }

    /**
     * Unit ids are 1-based and each unit takes 47 ints in units. The value at field 21 is read
     * before fields 21 to 45 are zeroed, so it can be re-added for units whose field 1 is 2.
     */
    private static void clearPlayerOrders() {
        if (playerUnit > 0) {
            int queueHead = units[(playerUnit - 1) * 47 + 21];
            int base = (playerUnit - 1) * 47 + 21;
            for (int d = 0; d < 25; d++) {
                units[base + d] = 0;
            }
            if (units[(playerUnit - 1) * 47 + 1] == 2) {
                enqueueUnitOrder(playerUnit, queueHead);
            }
        }
        updateHint();
    }

    /**
     * Scans buildings 1 to 45. Each type 20 building with an extra field of 0 gets the first later
     * type 20 building whose extra low byte is nonzero. Only the first match is used per building.
     */
    private static void fillEmptyGates() {
        for (int building = 1; building <= 45; building++) {
            if (buildings[(building - 1) * 6] == 20 && buildings[(building - 1) * 6 + 5] == 0) {
                for (int other = building + 1; other <= 45; other++) {
                    if (buildings[(other - 1) * 6] == 20 && (buildings[(other - 1) * 6 + 5] & 0xFF) > 0) {
                        relocateUnit(buildings[(other - 1) * 6 + 5] & 0xFF, other, building);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws map content in time order by merging four streams: the draw script, buildings
     * (screenLayout[16..], ended by -1), units (screenLayout[61..], ended by -1) and active sprite slots. Each
     * exhausted stream reports Integer.MAX_VALUE.
     */
    private static void drawMapContent(int screenId) {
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
            if ((unitOffset = screenLayout[unitIndex + 61]) != -1) {
                unitIndex++;
            }
        } while (unitOffset != -1 && !showAll && (units[(unitOffset / 47 + 1 - 1) * 47 + 19] & 0x20) != 0);

        int unitStreamTime = unitOffset != -1 ? units[unitOffset + 5] + (drawOrderForTile(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;

        int j = 0;
        int buildingOffset;
        int buildingStreamTime = (buildingOffset = screenLayout[16]) != -1 ? buildings[buildingOffset + 4] : Integer.MAX_VALUE;

        int scriptStreamTime = scriptState[12] == scriptState.length ? Integer.MAX_VALUE : scriptState[8];

        int slotCursor;
        // A negative firstSlot means no sprite slots, so that stream starts exhausted.
        int nextSlotTime = (slotCursor = firstSlot) < 0 ? Integer.MAX_VALUE : slotSet[slotCursor + 6];

        // Slot parameter 51 above zero turns the pending-upgrade marker into a plain icon with no
        // status bits.
        boolean showUpgradeMarker = !(getSlotParam(51) > 0);

        // The script stream is finished once scriptState[12] reaches the array length. The loop
        // ends only when all four streams are finished.
        while (unitStreamTime != Integer.MAX_VALUE || buildingStreamTime != Integer.MAX_VALUE || scriptState[12] != scriptState.length
                || slotCursor >= 0) {
            // Several streams can share the earliest time. Each matching stream is handled in the
            // same pass, in the order script, building, unit, sprites.
            int nextTime = minOf(minOf(minOf(minOf(Integer.MAX_VALUE, unitStreamTime), buildingStreamTime), scriptStreamTime), nextSlotTime);

            // Once the earliest pending time passes 2^29 - 1, which includes the exhausted-stream
            // sentinel, the clip returns to the full 240x320 screen.
            if (nextTime > 536870911) {
                setClipRect(0, 0, 240, 320);
            }

            if (nextTime == scriptStreamTime) {
                runDrawScript(scriptState, scriptStreamTime);

                scriptStreamTime = scriptState[12] == scriptState.length ? Integer.MAX_VALUE : scriptState[8];
            }

            if (nextTime == buildingStreamTime) {
                int entry = screenLayout[j + 16];

                if (buildings[entry + 5] != 100) {
                    int building = entry / 6 + 1;

                    int posX = buildings[entry + 1];
                    int posY = buildings[entry + 2];

                    // Tile centre in pixels with 10-pixel tiles: posX 3 gives (30 + 40) / 2 = 35.
                    int x = mapOriginX + (posX * 10 + (posX + 1) * 10) / 2;
                    int y = mapOriginY + (posY * 10 + (posY + 1) * 10) / 2;

                    int entryType = buildings[entry];
                    int entryLevel = buildings[entry + 3];
                    int statusBits = 0;
                    if (stateGroups[4]) {
                        int levelCap;
                        if ((levelCap = getMaxLevel(entryType)) > 0) {
                            // Status bits: 2 for an unbuilt building, 4 for one below its maximum
                            // level, plus 8 for the prompted building while its level differs from
                            // the prompt level.
                            if (entryLevel == 0) {
                                statusBits = 2;
                            } else if (entryLevel < levelCap) {
                                statusBits = 4;
                            }
                            if (building == promptItemSlot && entryLevel != promptItemLevel) {
                                if (showUpgradeMarker) {
                                    statusBits |= 8;
                                } else {
                                    statusBits = 0;
                                }
                            }
                        }
                    } else if (entryType == 8) {
                        // When stateGroups[4] is off, a type 8 building shows the bonus slot
                        // count, and is not drawn at all when there are none.
                        entryLevel = (armorLevel > 0) ? armorLevel : -1;
                    }
                    // A negative level skips the icon, but the unit marker below is still
                    // considered.
                    if (entryLevel >= 0) {
                        drawBuilding(x, y, entryType, entryLevel, statusBits);
                    }

                    int queuePos;
                    if (screenId == 20 && (queuePos = findUnitOrder(playerUnit, building)) >= 0 && buildings[entry + 5] == 0) {
                        addSprite(310, queuePos + 311, -1, false, x, y + getBuildingDef(entryType, 4));
                    }
                }

                j++;
                buildingStreamTime = (buildingOffset = screenLayout[j + 16]) != -1 ? buildings[buildingOffset + 4] : Integer.MAX_VALUE;
            }

            int drawnUnitOffset;
            if (nextTime == unitStreamTime && (drawnUnitOffset = screenLayout[unitIndex + 61 - 1]) != -1) {
                int cx = units[drawnUnitOffset + 6];
                int cy = units[drawnUnitOffset + 7];

                // Unit coordinates use 14-bit fixed point. Adding 8192, half a tile, centres them,
                // so cx 16384 gives (24576 * 10) >> 14 = 15.
                int x = mapOriginX + ((cx + 8192) * 10 >> 14);
                int y = mapOriginY + (cy * 10 >> 14);

                boolean showCard = showAll;
                if (!showAll) {
                    boolean carrier = false;
                    if ((units[drawnUnitOffset] == 3 || units[drawnUnitOffset] == 4) && units[drawnUnitOffset + 1] != 1) {
                        carrier = true;
                    }
                    showCard = carrier;
                }

                if (showCard) {
                    drawUnitCard(x, y, drawnUnitOffset / 47 + 1, showAll, 0);
                }

                // Advances past hidden units with the same rule used before the loop, so unitStreamTime
                // always belongs to the next drawable unit.
                while (true) {
                    int nextOffset;
                    if ((nextOffset = screenLayout[unitIndex + 61]) != -1) {
                        unitIndex++;
                    }
                    if (nextOffset == -1 || showAll || (units[(nextOffset / 47 + 1 - 1) * 47 + 19] & 0x20) == 0) {
                        unitStreamTime = nextOffset != -1 ? units[nextOffset + 5] + (drawOrderForTile(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;
                        break;
                    }
                }
            }

            if (nextTime == nextSlotTime) {
                // Sprites are drawn up to the earliest time still pending in the other streams, so
                // they interleave with them correctly.
                nextSlotTime = (slotCursor = drawSlots(slotCursor, minOf(scriptStreamTime, minOf(unitStreamTime, buildingStreamTime)))) < 0
                        ? Integer.MAX_VALUE : slotSet[slotCursor + 6];
            }
        }

        setClipRect(0, 0, 240, 320);
    }

    private static void drawHighlightedUnits() {
        int unit = 1;
        int offset = 0;
        // 1645 is 35 units of 47 ints. Only units with bit 0x20 in field 19 are drawn.
        while (offset < 1645) {
            if ((units[(unit - 1) * 47 + 19] & 0x20) != 0) {
                int x = mapOriginX + ((units[offset + 6] + 8192) * 10 >> 14);
                int y = mapOriginY + (units[offset + 7] * 10 >> 14);
                int building = units[(unit - 1) * 47 + 18];
                int type = 0;
                if (building > 0) {
                    type = buildings[(building - 1) * 6];
                }
                int onBridge = 0;
                // Units standing on a type 20 building are drawn with flag 1.
                if (type == 20) {
                    onBridge = 1;
                }
                drawUnitCard(x, y, unit, false, onBridge);
            }
            offset += 47;
            unit++;
        }
    }

    private static void queueStatusHints() {
        tryEnqueueHint(28);

        // 270 is 45 buildings of 6 ints. Only built buildings with level above 0 queue hints.
        for (int sec = 0; sec < 270; sec += 6) {
            if (buildings[sec] != 0 && buildings[sec + 3] > 0) {
                int type;
                if ((type = buildings[sec]) == 5) {
                    tryEnqueueHint(8);
                } else if (type == 6) {
                    tryEnqueueHint(9);
                }
            }
        }

        if (playMode != 1 && levelNumber >= 3) {
            tryEnqueueHint(29);
        }
        int rankTier;
        // Save byte 340 selects at most one of hints 30, 31 or 32.
        if ((rankTier = readSaveByte(340)) == 1) {
            tryEnqueueHint(30);
            return;
        }
        if (rankTier == 2) {
            tryEnqueueHint(31);
            return;
        }
        if (rankTier == 3) {
            tryEnqueueHint(32);
        }
    }

    private static void initViewport() {
        int top = screenLayout[0];
        int height = maxOf(320, 320);
        setViewport(0, minOf(0, 0), 400, height, 0, top);
    }

    /**
     * Returns false and goes to the save menu when the save is already marked finished (byte 443
     * >= 2) or every building is at full level. findBuilding(13) must return a slot of 1 or more,
     * or the index goes negative.
     */
    private static boolean openUpgradeScreen() {
        promptItemSlot = -1;
        boolean finished = false;
        if (saveData[443] >= 2 || allBuildingsMaxed()) {
            finished = true;
        }
        if (finished) {
            enterSaveMenu();
            return false;
        }
        loadImageGroup(9);
        initViewport();

        int startSlot = findBuilding(13);
        cameraTargetX = buildings[(startSlot - 1) * 6 + 1];
        cameraTargetY = buildings[(startSlot - 1) * 6 + 2];

        centerOnTile(cameraTargetX, cameraTargetY);
        syncCamera();
        updateScreenPosition(true);
        updateSelectableTiles();
        buildTimer = 0;

        prepareItemPrompt();
        return true;
    }

    private static void enterSaveMenu() {
        unloadImageGroup(9);
        // Difficulty and the finished mark are written only the first time. Later calls leave them
        // as they are.
        if (saveData[443] < 2) {
            saveData[442] = (byte) slotIndex;
            saveData[443] = 2;
            saveDirty = true;
        }
        flushSaveData();
        replaceState(16);
    }

    /**
     * True when every used building slot is at its maximum level, and also when no slot is used.
     * Type 19 takes its maximum from save byte 340.
     */
    private static boolean allBuildingsMaxed() {
        boolean flags = true;

        for (int i = 0; i < 270; i += 6) {
            if (buildings[i] != 0) {
                flags &= buildings[i + 3] == getMaxLevel(buildings[i]);
            }
        }
        return flags;
    }

    private static void prepareItemPrompt() {
        buildingType = -1;
        promptItemLevel = -1;
        promptItemSlot = 0;
        promptText = "";
        promptTextWidth = -1;

        // The prompt is suppressed only when progress is at least 4, save byte 340 is 3 and all
        // buildings are complete.
        boolean advanced = worldNumber >= 4;
        promptSuppressed = advanced;
        boolean fullyUpgraded = readSaveByte(340) == 3;
        promptSuppressed = advanced & fullyUpgraded & allBuildingsMaxed();

        int slot;
        if (!promptSuppressed && (slot = findBuildingAt(cameraTargetX, cameraTargetY)) > 0) {
            int upgradeType = buildings[(slot - 1) * 6];
            int level = buildings[(slot - 1) * 6 + 3];
            int maxLevel;
            if ((maxLevel = getMaxLevel(upgradeType)) > 0 && level < maxLevel) {
                promptItemSlot = slot;
                buildingType = upgradeType;
                // The prompt offers the next level, so a level 0 building prompts for level 1 and
                // uses string 223 rather than 224.
                promptItemLevel = level + 1;
                String name = texts[getItemTextId(buildingType, promptItemLevel)];

                String[] args = {level == 0 ? texts[223] : texts[224], name, formatNumberLabel(getUpgradeCost(buildingType, promptItemLevel))};
                promptText = formatString(texts[225], args);

                promptTextWidth = measureText(1024, promptText);
            }
        }
        // The start time is reset even when no prompt text was built.
        promptStartTime = stateTime;
    }

    private static int findItemIndex(int upgradeType) {
        // Records vary in length: 3 header shorts plus one per level. A type with 2 levels spans 5
        // shorts.
        for (int i = 0; i < itemTable.length; i += 3 + itemTable[i + 1]) {
            if (itemTable[i] == upgradeType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown types report 0 levels, which callers treat as not upgradable.
     */
    private static int getMaxLevel(int upgradeType) {
        int index;
        if ((index = findItemIndex(upgradeType)) < 0) {
            return 0;
        }
        if (upgradeType == 19) {
            return readSaveByte(340);
        }
        return itemTable[index + 1];
    }

    private static int getItemTextId(int upgradeType, int level) {
        int index;
        if ((index = findItemIndex(upgradeType)) >= 0 && level > 0) {
            // Text ids are two apart per level, so level 3 uses base + 4. Level 0 or an unknown
            // type gives -1.
            return itemTable[index + 2] + (level - 1 << 1);
        }
        return -1;
    }

    private static int getUpgradeCost(int upgradeType, int level) {
        int index;
        if ((index = findItemIndex(upgradeType)) >= 0 && level > 0) {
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
    private static void measureSprite(int[] out, int spriteFrame, int x, int y) {
        int size = getFrameWidth(spriteFrame) << 16 & ~0xFFFF | getFrameHeight(spriteFrame) & 0xFFFF;

        int w = minOf(23, size >> 16);
        int h = minOf(23, (short) size);
        out[0] = x - (w >> 1);
        out[1] = y - (h >> 1);
        out[2] = w;
        out[3] = h;
    }

    /**
     * Keeps the rect 1 pixel inside the screen and below the header height screenLayout[0]. Returns true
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

        if (rect[1] < screenLayout[0] + 1) {
            rect[1] = screenLayout[0] + 1;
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
                    int groupMask = 1 << d;
                    drawn |= 1 << d;
                    measureSprite(markerRect, markers[i], markers[i + 3] >> 16, (short) markers[i + 3]);

                    // grow the group while other markers overlap it
                    while (true) {
                        int mergedNow = 0;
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
                                    groupMask |= 1 << d2;
                                    drawn |= 1 << d2;
                                    mergedNow++;
                                    count++;
                                }
                            }
                        }
                        if (mergedNow > 0) {
                            // Group height grows by half a sprite per extra marker: 3 markers give
                            // 23 + 23 = 46.
                            int groupHeight = 23 + (count - 1) * 23 / 2;
                            if (23 > markerRect[2] || groupHeight > markerRect[3]) {
                                markerRect[0] -= (23 - markerRect[2]) / 2;
                                markerRect[1] -= (groupHeight - markerRect[3]) / 2;
                                markerRect[2] = 23;
                                markerRect[3] = groupHeight;

                                clampToScreen(markerRect, 1);
                            }
                        }
                        if (mergedNow <= 0) {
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
                                if ((groupMask & 1 << d3) != 0) {
                                    drawSpriteStack(d3 * 5, x, y);
                                    y += 11;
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
            // The overlay alone shifts by -1, 0 or 1 pixel, changing every 200 animFrame units.
            shake = animFrame / 200 % 3 - 1;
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
        heroPos = new int[2];

        frameBoxTable = readIntArray(0, 5799, 8380, null);

        actionCodes = readShortArray(0, 14179, 1808, null);

        actionCycleTable = readIntArray(0, 15987, 80, null);
        typeResourceIndex = new int[21];

        buildingDefs = readIntArray(0, 19358, 480, null);

        markers = new int[150];

        events = readIntArray(0, 18094, 72, null);
        fillInts(typeResourceIndex, -1);

        // each entry: id, four header values, then groups of four ended by -1
        int readPos = 0;
        // typeResourceIndex maps each id (below 21) to the index just after its four header values. The
        // inner loop skips groups of four until a -1 code.
        while (readPos < actionCodes.length) {
            short id = actionCodes[readPos++];
            readPos += 4;
            typeResourceIndex[id] = readPos;
            for (short code = actionCodes[readPos++]; code != -1; code = actionCodes[readPos++]) {
                readPos += 3;
            }
        }
        screenLayout[15] = 0;
        fillInts(cameraRect, 0);
        fillInts(cameraFixed, 0);
        fillInts(cameraPos, 0);

        // Marks all 80 building order entries empty. Drawing stops at the first -1.
        for (int i = 0; i < 80; i++) {
            screenLayout[i + 16] = -1;
        }

        int fontH = getFontHeight(1024);
        screenLayout[3] = maxOf(12, fontH);
        // Header height is 140% of the line height: with a 14-pixel font it is 19.
        screenLayout[0] = screenLayout[3] * 140 / 100;
        screenLayout[2] = minOf(144, 162);
        screenLayout[15] |= 8;
        int y = clampValue(77, 0, 40) + 190;
        screenLayout[8] = y;
        y += 10;
        screenLayout[9] = y;
        y += 86;
        screenLayout[7] = maxOf(0, 320 - y);
        int top = getFontHeight(1024) * 3 + 24;
        screenLayout[13] = top;
        screenLayout[14] = maxOf(top + 10, 156);
        if (stateGroups[0]) {
            setupWorldMapView();
            updateLayoutRects();
            renderEventText();
        } else if (stateGroups[5]) {
            layoutCells();
            copyCellPositions();
        } else if (stateGroups[1]) {
            initViewport();
        }
        centerOnTile(cameraTargetX, cameraTargetY);
        syncCamera();

        // The visible message is saved before showScreen and restored afterwards, so it survives
        // the story screen.
        if (stateDepth > 0) {
            String savedMessage = lastMessage;
            boolean hadCutscene = cutsceneActive;

            showScreen(peekState(0), true);

            if (hadCutscene) {
                lastMessage = savedMessage;
                cutsceneActive = true;
            }
        }
    }

    private static void setViewport(int left, int y, int width, int height, int viewX, int top) {
        viewOffsetX = 0;
        // Only the top offset is kept. point subtracts it from the 320-pixel screen height.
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

        point[0] = 240 - viewOffsetX;

        point[1] = 320 - viewOffsetY;

        growExtent(cameraRect, viewBounds, point, 0);
        growExtent(cameraRect, null, point, 0);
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

        int buildingSlot = findBuildingAt(tileX, tileY);

        int buildingType = 0;
        if (buildingSlot > 0) {
            buildingType = buildings[(buildingSlot - 1) * 6];
        }

        return screenX - getBuildingDef(buildingType, 5) << 16 & ~0xFFFF
                | screenY - getBuildingDef(buildingType, 3) + getBuildingDef(buildingType, 4) & 0xFFFF;
    }
    
    
    
    private static void updateScreenPosition(boolean force)
    {
        int packed = encodeTilePosition(cameraTargetX, cameraTargetY);
        // The arithmetic shift keeps the sign of x, and the short cast sign-extends y from the low
        // half.
        int pixelX = packed >> 16;
        short pixelY = (short)packed;
        // Stored with 14 fraction bits, the fixed-point format used for positions here.
        heroPos[0] = pixelX << 14;
        heroPos[1] = pixelY << 14;
    }
    
    // Entries are groups of four shorts: action, frame, frame count, attached action.
    private static int findSpriteEntry(int spriteId, int action)
    {
        // A start of -1 means the sprite has no entries, and the list ends at an action of -1. The
        // returned index points at the action.
        for (int index = typeResourceIndex[spriteId]; index != -1 && actionCodes[index] != -1; index += 4)
        {
            if (actionCodes[index] == action)
            {
                return index;
            }
        }

        return -1;
    }

    // Width in the high half, height in the low half.
    private static int getPackedExtent(int frame)
    {
        // frameBoxTable rows are five ints: frame, offset x, offset y, width, height.
        int length = frameBoxTable.length;
        for (int index = 0; index < length; index += 5)
        {
            if (frameBoxTable[index] == frame)
            {
                // Masking the low half stops a negative height from sign-extending over the width.
                return (frameBoxTable[index + 3] << 16 & -65536) | (frameBoxTable[index + 4] & '\uffff');
            }
        }
        // Without a table row, the frame's own size is used.
        return (getFrameWidth(frame) << 16 & -65536) | (getFrameHeight(frame) & '\uffff');
    }

    // Offset x in the high half, offset y in the low half.
    private static int getPackedOffset(int frame)
    {
        int length = frameBoxTable.length;
        for (int index = 0; index < length; index += 5)
        {
            if (frameBoxTable[index] == frame)
            {
                return (frameBoxTable[index + 1] << 16 & -65536) | (frameBoxTable[index + 2] & '\uffff');
            }
        }
        // Zero means no offset in either half.
        return 0;
    }

    /**
     * A negative frame draws nothing. A frame listed in the five-int table has a box (width,
     * height) and a place in it (offset). The anchor is applied to the box, so the frame is passed
     * on with anchor 0.
     */
    private static void drawObject(int frame, int x, int y, int anchor, int transform)
    {
        if (frame >= 0)
        {
            int length = frameBoxTable.length;
            for (int index = 0; index < length; index += 5)
            {
                if (frameBoxTable[index] == frame)
                {
                    int offsetX = frameBoxTable[index + 1];
                    int offsetY = frameBoxTable[index + 2];
                    int width = frameBoxTable[index + 3];
                    int height = frameBoxTable[index + 4];

                    if (transform != 0)
                    {
                        // Mirroring reflects the offset inside the box: a box 40 wide, a frame 30
                        // wide and offset 2 give offset 8.
                        if (transform == 4)
                        {
                            offsetX = width - getFrameWidth(frame) - offsetX;
                        }
                        else if (transform == 5)
                        {
                            offsetY = height - getFrameHeight(frame) - offsetY;
                        }
                    }

                    int drawX = x + offsetX;
                    int drawY = y + offsetY;
                    // The masks pick MIDP Graphics anchor bits: 13 is LEFT|HCENTER|RIGHT and 50 is
                    // TOP|VCENTER|BOTTOM. The 33 used by callers is HCENTER|BOTTOM.
                    if ((anchor & 13) == Graphics.RIGHT)
                    {
                        drawX -= width;
                    }
                    else if ((anchor & 13) == Graphics.HCENTER)
                    {
                        drawX -= width / 2;
                    }

                    if ((anchor & 50) == Graphics.BOTTOM)
                    {
                        drawY -= height;
                    }
                    else if ((anchor & 50) == Graphics.VCENTER)
                    {
                        drawY -= height / 2;
                    }

                    drawFrame(frame, drawX, drawY, 0, transform);
                    return;
                }
            }

            // A frame without a table row keeps the caller's anchor.
            drawFrame(frame, x, y, anchor, transform);
        }
    }

    // Runs the script from its saved position (slot 12) while its wait time (slot 8) has passed.
    private static void runDrawScript(int[] script, int time)
    {
        int frame = -1;
        int repeat = 0;
        int flipFlag = 0;
        // Slots: 0-1 scale for relative values, 2-3 pen, 4-5 saved pen, 6-7 loop count and loop
        // start, 8 wait time, 9 alignment bits, 10 advance bits, 11 clip switch, 13-14 origin.
        int pc = script[12];
        int length = script.length;
        int rectW = 0;
        int rectH = 0;
        int color1 = 0;
        int color2 = 0;
        int rectMode = 0;

        // Stops at the end of the script or at the first op whose wait time is still ahead. The
        // position is stored back in slot 12, so the next call resumes there.
        while (pc < length && script[8] <= time)
        {
            int op = script[pc++];
            // The end op is compared before masking, so it only matches with no flag bits set.
            // Jumping pc to the end keeps the script finished on later calls.
            if (op == -2147483636)
            {
                pc = length;
            }
            else
            {
                // The mask keeps the sign bit and the low byte, dropping the flag fields carried
                // in the op: 0xFF0000 alignment, 0xF00 advance, 0x1000000 mirror.
                int opcode = op & -2147483393;
                switch (opcode)
                {
                    case -2147483647:
                        script[0] = script[pc++];
                        script[1] = script[pc++];
                        if (script[11] > 0)
                        {
                            // With clipping on, a new scale also clips to the origin x, from y 0
                            // down to the origin y plus the new height.
                            setClipRect(script[13], 0, script[0], script[14] + script[1]);
                        }
                        break;
                    case -2147483646:
                        script[8] = script[pc++];
                        break;
                    case -2147483645:
                        int relX = script[pc++];
                        int relY = script[pc++];
                        if (relX != -1)
                        {
                            // Relative values are 14-bit fractions of the scale: with a width of
                            // 200, relX 8192 puts the pen 100 right of the origin. -1 leaves that
                            // axis unchanged.
                            script[2] = script[13] + (script[0] * relX >> 14);
                        }
                        if (relY != -1)
                        {
                            script[3] = script[14] + (script[1] * relY >> 14);
                        }
                        script[9] = op & 16711680;
                        script[10] = op & 3840;
                        break;
                    case -2147483644:
                        frame = script[pc++];
                        repeat = script[pc++];
                        flipFlag = op & 16777216;
                        break;
                    case -2147483643:
                        frame = script[pc++];
                        flipFlag = op & 16777216;
                        repeat = 0;
                        break;
                    case -2147483642:
                        script[2] += script[0] * script[pc++] >> 14;
                        script[3] += script[1] * script[pc++] >> 14;
                        break;
                    case -2147483641:
                        script[6] = script[pc++];
                        script[7] = pc;
                        break;
                    case -2147483640:
                        // The body runs count times, and at least once: a count of 3 runs it,
                        // jumps back at 2 and 1, and falls through at 0.
                        script[6]--;
                        if (script[6] > 0)
                        {
                            pc = script[7];
                        }
                        break;
                    case -2147483638:
                        script[4] = script[2];
                        script[5] = script[3];
                        break;
                    case -2147483637:
                        script[2] = script[4];
                        script[3] = script[5];
                        break;
                    case -2147483635:
                        // Java evaluates operands left to right, so the first operand read is the
                        // one multiplied by 40.
                        script[8] = drawOrderFor(script[pc++] * 40, script[pc++] << 5);
                        break;
                    case -2147483634:
                        script[9] = op & 16711680;
                        break;
                    case -2147483633:
                        script[10] = op & 3840;
                        break;
                    case -2147483632:
                    case -2147483631:
                    case -2147483630:
                        // Rect sizes are 14-bit fractions of the scale, like positions.
                        rectW = script[pc++] * script[0] >> 14;
                        rectH = script[pc++] * script[1] >> 14;
                        color1 = script[pc++];
                        if (opcode == -2147483632)
                        {
                            rectMode = 1;
                        }
                        else
                        {
                            color2 = script[pc++];
                            int outlined = 0;
                            if (opcode == -2147483630)
                            {
                                outlined = 1;
                            }
                            // Op 0x80000011 yields mode 3, a gradient between the two colours.
                            // 0x80000012 yields mode 2, a fill outlined in the second colour.
                            rectMode = 3 - outlined;
                        }
                        break;
                    case -2147483629:
                        graphics.setColor(script[pc++]);
                        // Fills the scale width at the pen x, from y 0 down to the pen y.
                        graphics.fillRect(script[2], 0, script[0], script[3]);
                }

                // A frame is drawn in the same pass as the op that set it, before the next op is
                // read. It is then cleared so it is drawn once.
                if (frame != -1)
                {
                    int frameW = getFrameWidth(frame);
                    int frameH = getFrameHeight(frame);
                    // The low byte of repeat gives columns and the next byte rows, each at least
                    // 1: 0x0203 tiles 3 across and 2 down.
                    int cols = maxOf(1, repeat & 255);
                    int rows = maxOf(1, repeat >> 8 & 255);
                    int totalW = frameW * cols;
                    int totalH = frameH * rows;
                    int drawX = script[2];
                    int drawY = script[3];
                    int align = script[9];

                    // 0x10000 right-aligns and 0x20000 centres on the pen x. 0x100000
                    // bottom-aligns and 0x200000 centres on the pen y.
                    if ((align & 65536) != 0)
                    {
                        drawX -= totalW;
                    }
                    else if ((align & 131072) != 0)
                    {
                        drawX -= totalW / 2;
                    }

                    if ((align & 1048576) != 0)
                    {
                        drawY -= totalH;
                    }
                    else if ((align & 2097152) != 0)
                    {
                        drawY -= totalH / 2;
                    }

                    int transform = 0;
                    if ((flipFlag & 16777216) != 0)
                    {
                        transform = 4;
                    }

                    if (repeat != 0)
                    {
                        int rowY = drawY;

                        for (int row = 0; row < rows; ++row)
                        {
                            int colX = drawX;

                            for (int col = 0; col < cols; ++col)
                            {
                                drawFrame(frame, colX, rowY, 0, transform);
                                colX += frameW;
                            }

                            rowY += frameH;
                        }
                    }
                    else
                    {
                        drawFrame(frame, drawX, drawY, 0, transform);
                    }

                    // Advance bits move the pen by the drawn size (0x100 up, 0x200 down, 0x400
                    // left, 0x800 right), so consecutive draws stack without explicit moves.
                    int advance = script[10];
                    if ((advance & 256) != 0)
                    {
                        script[3] -= totalH;
                    }
                    else if ((advance & 512) != 0)
                    {
                        script[3] += totalH;
                    }

                    if ((advance & 1024) != 0)
                    {
                        script[2] -= totalW;
                    }
                    else if ((advance & 2048) != 0)
                    {
                        script[2] += totalW;
                    }

                    frame = -1;
                }

                if (rectMode > 0)
                {
                    int rectX = script[2];
                    int rectY = script[3];
                    int advance = script[10];
                    int align = script[9];
                    if ((align & 65536) != 0)
                    {
                        rectX -= rectW;
                    }
                    else if ((align & 131072) != 0)
                    {
                        rectX -= rectW / 2;
                    }

                    if ((align & 1048576) != 0)
                    {
                        rectY -= rectH;
                    }
                    else if ((align & 2097152) != 0)
                    {
                        rectY -= rectH / 2;
                    }

                    if (rectMode == 3)
                    {
                        // When stacking upward the two colours are swapped, reversing the
                        // gradient.
                        if ((advance & 256) != 0)
                        {
                            int swap = color1;
                            color1 = color2;
                            color2 = swap;
                        }

                        fillGradient(rectX, rectY, rectW, rectH, color1, color2, 64);
                    }
                    else
                    {
                        graphics.setColor(color1);
                        graphics.fillRect(rectX, rectY, rectW, rectH);
                        if (rectMode == 2)
                        {
                            graphics.setColor(color2);
                            graphics.drawRect(rectX, rectY, rectW, rectH);
                        }
                    }

                    if ((advance & 256) != 0)
                    {
                        script[3] -= rectH;
                    }
                    else if ((advance & 512) != 0)
                    {
                        script[3] += rectH;
                    }

                    if ((advance & 1024) != 0)
                    {
                        script[2] -= rectW;
                    }
                    else if ((advance & 2048) != 0)
                    {
                        script[2] += rectW;
                    }

                    rectMode = 0;
                }
            }
        }

        script[12] = pc;
    }

    private static int getBuildingDef(int type, int field)
    {
        int base = type * 6;
        // Six ints per type. Types past the table give 0, but field must stay below 6.
        return base < buildingDefs.length ? buildingDefs[base + field] : 0;
    }
    
    private static int getBuildingFrame(int type, int level)
    {
        int base = type * 6;
        // Type 0 and below, or past the table, has no frame.
        if (type <= 0 || base >= buildingDefs.length)
        {
            return -1;
        }
        else
        {
            int frame = -1;

            // Field 0 is a separate level-0 frame, used only when stateGroups[4] is set. If it is -1,
            // the leveled frames are used.
            if (stateGroups[4] && level == 0)
            {
                frame = buildingDefs[base];
                if (frame == -1)
                {
                    level = 1;
                }
            }

            if (frame == -1)
            {
                frame = buildingDefs[base + 1];
                if (frame > -1)
                {
                    // Field 1 is the first leveled frame and field 2 their count, with the level
                    // clamped into range. With first 50 and count 3, level 5 gives 52, and level 0
                    // or 1 gives 50.
                    frame += minOf(maxOf(0, level - 1), buildingDefs[base + 2] - 1);
                }
            }
            return frame;
        }
    }

    private static void drawBuilding(int x, int y, int type, int level, int flags)
    {
        boolean useRawPosition = false;
        int bob = 0;
        // Flag 8 takes the level from promptItemLevel and bobs the marker. The sine index advances one step
        // per two ticks of stateTime - promptStartTime and wraps at 512.
        if ((flags & 8) != 0)
        {
            level = promptItemLevel;
            bob = 5 * sinTable[stateTime - promptStartTime << 4 >> 5 & 511] >> 14;
        }

        // Flag 1 draws at x, y as given, skipping the per-type offsets in fields 4 and 5.
        if ((flags & 1) > 0)
        {
            useRawPosition = true;
        }

        int frame = getBuildingFrame(type, level);
        int overlay = -1;
        int extra = -1;
        int marker = -1;

        if (type == 7 && level > 0)
        {
            overlay = 87;
        }
        else if (type >= 14 && type <= 17 && level > 0)
        {
            int spriteId = -1;

            if (type == 14)
            {
                spriteId = 7;
            }
            else if (type == 15)
            {
                spriteId = 6;
            }
            else if (type == 16)
            {
                spriteId = 8;
            }
            else if (type == 17)
            {
                spriteId = 5;
            }

            if (spriteId != -1)
            {
                frame = actionCodes[findSpriteEntry(spriteId, 1) + 1];
                overlay = actionCodes[findSpriteEntry(spriteId, 21) + 1];
            }

            if (level > 1)
            {
                extra = 136;
            }
        }
        else
        {
            if (type == 13)
            {
                overlay = 119;

                if (level == 0)
                {
                    frame = 118;
                }
                else if (level == 1)
                {
                    frame = 122;
                }
                else if (level == 2)
                {
                    frame = 123;
                }
                else if (level == 3)
                {
                    frame = 124;
                    overlay = 125;
                }
            }
        }

        // Flag 2 takes precedence over flag 4.
        if ((flags & 2) > 0)
        {
            marker = 474;
        }
        else if ((flags & 4) > 0)
        {
            marker = 473;
        }

        int yOffset = getBuildingDef(type, 4);
        int drawX = x;
        if (!useRawPosition)
        {
            drawX = x - getBuildingDef(type, 5);
        }

        int drawY = useRawPosition ? y : y + yOffset;
        // The copies, overlay, extra and marker are only drawn when the unit has a frame.
        if (frame != -1)
        {
            if (type == 8 && level > 0)
            {
                int frameWidth = getFrameWidth(frame);
                int step = frameWidth >> 2;
                // Draws level copies a quarter frame-width apart, centred on drawX: width 32 and
                // level 3 give copies at drawX-8, drawX and drawX+8.
                int copyX = drawX - (level - 1) * step / 2;

                for (int copy = 0; copy < level; ++copy)
                {
                    drawObject(frame, copyX, drawY, 33, 0);
                    copyX += step;
                }
            }
            else
            {
                drawObject(frame, drawX, drawY, 33, 0);
            }

            if (overlay != -1)
            {
                drawObject(overlay, drawX, drawY, 33, 0);
            }

            if (extra != -1)
            {
                drawObject(extra, drawX, drawY, 33, 0);
            }

            if (marker != -1)
            {
                // The low half of the extent is the height, so the marker is centred half a height
                // above the bottom anchor, raised further by the bob.
                int markerY = drawY - ((short)getPackedExtent(frame) >> 1) - bob;
                drawObject(marker, drawX, markerY, 3, 0);
            }
        }

        if (type == 7 && bonusTotal > 0)
        {
            graphics.setColor(TEXTCOLOR_MAIN);
            drawText(1024, (new StringBuffer()).append(bonusTotal).toString(), drawX, y, 33);
        }
        else if (type == 19)
        {
            int stackX = drawX;
            int stackY = drawY;
            int piece = 93;

            // Stacks reinforcementCount pieces upward, each overlapping the last by one pixel. From slot
            // reinforcementCount - reinforcementsCollected on, piece 94 replaces 93 for good: reinforcementCount 5 and reinforcementsCollected 2 switch at
            // slot 3.
            for (int slot = 0; slot < reinforcementCount; ++slot)
            {
                if (slot == reinforcementCount - reinforcementsCollected)
                {
                    piece = 94;
                }

                drawFrame(piece, stackX, stackY, 33, 0);
                stackY -= getFrameHeight(piece) - 1;
            }
        }
    }

    
    private static void drawUnitCard(int x, int y, int unitId, boolean showIcons, int clipMode)
    {
        // units holds 47 ints per unit, numbered from 1. Field 18 is a 1-based index into
        // buildings rows of six ints, 0 meaning none.
        int building = units[(unitId - 1) * 47 + 18];
        int buildingType = 0;
        if (building > 0)
        {
            buildingType = buildings[(building - 1) * 6];
        }

        int owner = units[(unitId - 1) * 47 + 1];
        // Building type 5 not owned by owner 1 forces clip mode 2 unless the caller chose a mode.
        if (clipMode == 0 && owner != 1 && buildingType == 5)
        {
            clipMode = 2;
        }

        int clipX = -1;
        int clipY = -1;
        int clipW = -1;
        int clipH = -1;

        // Mode 1 clips to a 56 by 93 box ending at y. Mode 2 clips to a 24 by 50 box from y-7 to
        // y+43.
        if (clipMode == 1)
        {
            clipX = x - 28;
            clipY = y - 93;
            clipW = 56;
            clipH = 93;
        }
        else if (clipMode == 2)
        {
            clipX = x - 13;
            clipY = y + 43 - 50;
            clipW = 24;
            clipH = 50;
        }

        int hideUnit = 0;
        int drawBadge = 0;
        if (buildingType == 5 && owner != 1)
        {
            drawBadge = 1;
        }

        // Building type 2 owned by owner 2 replaces the unit with its badge.
        if (buildingType == 2 && owner == 2)
        {
            hideUnit = 1;
            drawBadge = 1;
        }

        int kind = units[(unitId - 1) * 47];
        boolean isUnit = false;
        if (kind == 3 || kind == 4)
        {
            isUnit = true;
        }

        int drawY = y;
        if (isUnit && buildingType >= 1 && buildingType <= 6 && units[(unitId - 1) * 47 + 1] != 1)
        {
            drawY = buildingType == 2 ? drawY + 20 : drawY + getBuildingDef(buildingType, 4);
        }
        else
        {
            drawY = y + 30;
        }

        // Health is 14-bit fixed point, rounded up to whole segments: 40000 gives 3. The fraction
        // is how far into the top segment it reaches.
        int health = units[(unitId - 1) * 47 + 13] + 16384 - 1 >> 14;
        health = maxOf(0, health);
        int healthFraction = health > 0 ? units[(unitId - 1) * 47 + 13] & 16383 : 0;
        boolean highlighted = false;
        if (hideUnit == 0)
        {
            int spriteId = units[(unitId - 1) * 47 + 2];
            int action = units[(unitId - 1) * 47 + 3];
            int flip = 0;
            if (action == 2)
            {
                // Walking: pick the action from the dominant movement direction.
                int dx = units[(unitId - 1) * 47 + 6] - units[(unitId - 1) * 47 + 10];
                int dy = units[(unitId - 1) * 47 + 7] - units[(unitId - 1) * 47 + 11];
                // Vertical wins only when strictly larger, so equal nonzero movement counts as
                // horizontal. dy > 0 gives action 3, otherwise 4. dx > 0 mirrors action 5.
                if (abs(dy) > abs(dx))
                {
                    int down = dy > 0 ? 1 : 0;
                    action = 4 - down;
                }
                else if (abs(dx) > 0)
                {
                    action = 5;
                    if (dx > 0)
                    {
                        flip = 4;
                    }
                }
                else
                {
                    action = 1;
                }
            }

            int entry;
            if ((entry = findSpriteEntry(spriteId, action)) != -1)
            {
                int frame = actionCodes[entry + 1];
                int frameCount;
                // actionCycleTable holds two ints per action: a non-negative first value enables
                // cycling, and the second is the period. Time 1350, period 600 and four frames
                // give 150 * 4 / 600 = 1.
                if (actionCycleTable[action << 1] >= 0 && (frameCount = actionCodes[entry + 2]) > 1)
                {
                    int period = actionCycleTable[(action << 1) + 1];
                    frame += units[(unitId - 1) * 47 + 4] % period * frameCount / period;
                }

                // Actions 6 and 7 get no frame 102 underneath.
                if (action != 6 && action != 7)
                {
                    drawObject(102, x, drawY, 33, 0);
                }

                if (clipMode != 0)
                {
                    setClipRect(clipX, clipY, clipW, clipH);
                }

                drawObject(frame, x, drawY, 33, flip);
                if (clipMode != 0)
                {
                    // Restores clipping to the full 240 by 320 area.
                    setClipRect(0, 0, 240, 320);
                }

                int attachAction = actionCodes[entry + 3];
                int attachEntry;
                if ((attachEntry = findSpriteEntry(spriteId, attachAction)) != -1)
                {
                    int attachFrame = actionCodes[attachEntry + 1];
                    int attachOffset = 0;
                    if (attachAction == 22 || attachAction == 24 || attachAction == 26)
                    {
                        // For actions 22, 24 and 26, the next frame is used once health is 2 or
                        // less.
                        attachOffset = health > 2 ? 1 : 0;
                        attachOffset = 1 - attachOffset;
                    }

                    // The attachment offset comes from fields 2 and 3 of the group just before the
                    // sprite's first entry.
                    drawObject(attachFrame + attachOffset, x + actionCodes[typeResourceIndex[spriteId] - 4 + 2], drawY + actionCodes[typeResourceIndex[spriteId] - 4 + 3], 33, flip);
                }

                if ((units[(unitId - 1) * 47 + 19] & 2) != 0)
                {
                    drawObject(101, x, drawY, 33, 0);
                    highlighted = true;
                }
            }
        }

        if (drawBadge != 0)
        {
            int badgeY = y + getBuildingDef(buildingType, 4) + 5;
            int badgeX = x - getBuildingDef(buildingType, 5);

            if (buildingType == 2)
            {
                drawObject(72 + buildings[(building - 1) * 6 + 3] - 1, badgeX, badgeY, 33, 0);
            }
            else if (buildingType == 5)
            {
                // Bits 8 to 15 of field 5 pick the badge icon.
                int badgeIcon = buildings[(building - 1) * 6 + 5] >> 8 & 255;
                drawObject(95 + badgeIcon, badgeX, badgeY, 33, 0);
            }
        }

        if (hideUnit == 0)
        {
            if (!highlighted && (findSlotByType(22) > 0 || findSlotByType(20) > 0))
            {
                highlighted = true;
            }

            if (isUnit && showIcons)
            {
                int icon = -1;
                int iconFrame = -1;
                int iconBase = -1;
                boolean iconAlt = false;

                // Partial means the top segment is nonzero and under a quarter full, below 4096 of
                // 16384.
                int partial = healthFraction > 0 && healthFraction < 4096 ? 1 : 0;
                if (buildingType != 26 && (units[(unitId - 1) * 47 + 19] & 1) == 0)
                {
                    if ((units[(unitId - 1) * 47 + 19] & 16) != 0)
                    {
                        icon = 207 + partial;
                        // Frames alternate every 400 units of animFrame. In the last branch, 228
                        // to 230 cycle every 200.
                        iconFrame = 226 + animFrame / 400 % 2;
                        if (partial == 0)
                        {
                            iconBase = 225;
                        }
                    }
                    else if (owner == 3)
                    {
                        if (building > 0)
                        {
                            int unitIndex = findUnitOrder(playerUnit, building);
                            if (unitIndex >= 0)
                            {
                                icon = 310;
                                iconFrame = 311 + unitIndex;
                            }
                        }

                        if (icon == -1)
                        {
                            if (buildingType >= 1 && buildingType <= 6)
                            {
                                int order;
                                if ((order = units[(unitId - 1) * 47 + 21]) == 14)
                                {
                                    icon = 207 + partial;
                                    iconFrame = 241;
                                    if (partial == 0)
                                    {
                                        iconBase = 225;
                                    }
                                }
                                else if (order >= 5)
                                {
                                    int itemType = getBuildingStat(order, 1);
                                    if (buildingType == itemType)
                                    {
                                        icon = 207 + partial;
                                        iconFrame = 232 + (order - 5);
                                        if (partial == 0)
                                        {
                                            iconBase = 225;
                                        }
                                    }
                                    else
                                    {
                                        // Each item type from 2 up has a pair of icons, whole then
                                        // partial: item type 4 with partial set gives 214.
                                        icon = 209 + (itemType - 2 << 1) + partial;
                                        iconFrame = 219;
                                        if (partial == 0)
                                        {
                                            iconBase = 220 + (itemType - 2);
                                        }

                                        iconAlt = true;
                                    }
                                }
                            }
                            else if (buildingType == 20)
                            {
                                icon = 207 + partial;
                                iconFrame = 241;
                                if (partial == 0)
                                {
                                    iconBase = 225;
                                }
                            }
                        }
                    }
                }
                else
                {
                    icon = 207 + partial;
                    iconFrame = 228 + (animFrame / 200 % 3);
                    if (partial == 0)
                    {
                        iconBase = 225;
                    }
                }

                if (icon != -1)
                {
                    // iconBase stays -1 whenever partial is set.
                    addSprite(icon, iconFrame, iconBase, iconAlt, x, drawY - 93);
                }
            }

            if (isUnit)
            {
                // Bars show for owner 3, and for owner 2 only while state 21 is on top.
                if (owner == 3 || owner == 2 && peekState(0) == 21)
                {
                    int fillPiece = highlighted ? 254 : 252;
                    int progressPiece = highlighted ? 306 : 302;
                    int pendingPiece = highlighted ? 255 : 253;
                    boolean marked = false;
                    if ((units[(unitId - 1) * 47 + 19] & 8) != 0)
                    {
                        marked = true;
                    }

                    boolean lastHighlighted = highlighted || marked;
                    int lastFillPiece = lastHighlighted ? 254 : 252;
                    int lastProgressPiece = lastHighlighted ? 306 : 302;
                    int lastPendingPiece = lastHighlighted ? 255 : 253;
                    // In state 21, no progress or pending pieces are shown.
                    boolean showProgress = peekState(0) != 21;

                    // First pass draws the empty bar, second pass the filled segments.
                    for (int pass = 0; pass < 2; ++pass)
                    {
                        int barX = x + 8;
                        int barY = drawY - 55;
                        int progress = getSlotParam(unitId + 150);

                        // Five segments are drawn right to left, 4 pixels apart, from x+8 down to
                        // x-8.
                        for (int segment = 4; segment >= 0; --segment)
                        {
                            boolean isLast = false;
                            // The top filled segment uses the marked variant when flag 8 is set.
                            if (segment == health - 1)
                            {
                                isLast = true;
                            }

                            int piece;
                            if (pass == 0)
                            {
                                piece = 257;
                            }
                            else
                            {
                                piece = 256;
                                if (segment < health)
                                {
                                    piece = isLast ? lastFillPiece : fillPiece;
                                }

                                if (showProgress)
                                {
                                    // With no progress, the top filled segment shows the pending
                                    // piece if param unitId+200 is positive.
                                    if (progress != 0 || segment != health - 1)
                                    {
                                        if (segment == health && progress > 0)
                                        {
                                            // Progress is a 14-bit fraction choosing one of four
                                            // pieces: 8192 adds 2.
                                            piece = (isLast ? lastProgressPiece : progressPiece) + (progress << 2 >> 14);
                                        }
                                    }
                                    else if (getSlotParam(unitId + 200) > 0)
                                    {
                                        piece = isLast ? lastPendingPiece : pendingPiece;
                                    }
                                }
                            }

                            if (piece != -1)
                            {
                                drawFrame(piece, barX, barY, 3, 0);
                            }

                            barX -= 4;
                        }
                    }
                }

                if ((units[(unitId - 1) * 47 + 19] & 4) != 0)
                {
                    // Anchor 40 is RIGHT|BOTTOM.
                    drawFrame(231, x, drawY - 18, 40, 0);
                }
            }
        }
    }

    private static void drawHeroSprite() {
        int heroFrame = -1;
        int tileType = 0;

        // A result above 0 is a 1-based index into the six-int building records.
        int tileSlot = findBuildingAt(cameraTargetX, cameraTargetY);
        if (tileSlot > 0) {
            tileType = buildings[(tileSlot - 1) * 6];
        }

        // Only the integer part of the 14-bit fixed-point offset moves the hero.
        int heroX = mapOriginX + (heroPos[0] >> 14);
        int heroY = mapOriginY + (heroPos[1] >> 14);

        int stateVal = peekState(0);

        if (stateVal == 21) {
            heroFrame = placementMode == 1 ? 205 : (placementMode == 2 ? 206 : 65);
        } else if (stateGroups[4] || tileType < 9 || tileType > 12) {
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
            drawFrame(201 + (stateTime / 200 % 4), heroX, heroY, 20, 0);
        }

        drawFrame(heroFrame, heroX, heroY, 20, 0);
    }

    /**
     * Moves an icon from the centre of a 10-unit grid cell to its target centre, arriving at
     * animTime 8192, and scales it per axis. The cell comes from building record fromBuilding, which
     * is 1-based, with 0 meaning no move. animTime is 14-bit fixed point, and from 16384 on the
     * icon sits unscaled at its target. Returns the top-left corner even when iconType has no
     * frame.
     */
    private static int drawIconAt(int iconType, int boxLeft, int boxTop, int iconW, int iconH, int fromBuilding, int animTime) {
        int cx = boxLeft + (iconW >> 1);
        int cy = boxTop + (iconH >> 1);
        int resultX = cx;
        int resultY = cy;

        if (animTime < 16384) {
            if (fromBuilding > 0) {
                int gridX = buildings[(fromBuilding - 1) * 6 + 1];
                int gridY = buildings[(fromBuilding - 1) * 6 + 2];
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
     * 512-entry sine table. From 16384 on, wobbleAmp is 0 or negative, so the result is exactly 1.0.
     */
    private static int computeScale(int t, int axis) {
        int maxS = 100;
        int wobbleAmp;
        int phase = 0;
        int wobbleStep = 0;

        if (t >= 8192) {
            int midT = 8192;
            int range = 50;
            int localT = (t - midT) * 100 / range;
            wobbleStep = 50 * localT >> 14;
            int sweep = 32768;
            // Example: t = 12288 gives localT 8192, wobbleStep 25, phase 8192 (table index 256, half a
            // turn) and wobbleAmp 10.
            phase = wobbleStep * sweep / range / 2;
            wobbleAmp = 20 * (50 - wobbleStep) / 50;
        } else {
            maxS = 100 * (t * 100 / 50) >> 14;
            wobbleAmp = 0;
        }

        int result = maxS;
        if (wobbleAmp > 0) {
            // wobble around 100% with a fading sine amplitude
            result = 100 + (wobbleAmp * (axis == 0 ? sinTable[(phase >> 5) & 0x1FF] : sinTable[((phase >> 5) + 128) & 0x1FF]) >> 14);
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

        int hoursTens = hoursTotal / 10;
        int hoursOnes = hoursTotal % 10;
        int minutesShown = minutesTotal;
        if (includeHours) {
            minutesShown = minutesTotal % 60;
        }
        int minTens = minutesShown / 10;
        int minOnes = minutesShown % 10;

        String[] args = {
                new StringBuffer().append(hoursTens).toString(),
                new StringBuffer().append(hoursOnes).toString(),
                new StringBuffer().append(minTens).toString(),
                new StringBuffer().append(minOnes).toString(),
                new StringBuffer().append(secTens).toString(),
                new StringBuffer().append(secOnes).toString()
            };
        return formatString(includeHours ? texts[66] : texts[65], args);
    }

    private static void drawRowList(int playerValue, boolean drawTwoRows) {
        int rowOffset = 0;
        int rowH = 14;

        for (int row = 0; row < 2; row++) {
            int i = screenLayout[0];
            int j = i >> 1;
            int k = i - screenLayout[3] >> 1;
            int slideScale = timers[0];

            // slides the bar in while the scale is below 1.0
            int slideY = 0;
            if (slideScale != 16384) {
                slideY = -i + (slideScale * i >> 14);
            }
            int hudRowTop = slideY + rowOffset;

            int lowerBandH = maxOf(0, i - rowH - j);

            int tileStart = 0;
            if (row == 1 || !drawTwoRows) {
                tileStart = 24;
                drawFrame(165 + row * 3, 240, hudRowTop + j + lowerBandH, 24, 0);
            }

            for (int bandTileX = 240 - tileStart; bandTileX > -24; bandTileX -= 24) {
                drawFrame(164 + row * 3, bandTileX, hudRowTop + j + lowerBandH, 24, 0);
            }

            graphics.setColor(row == 0 ? 13562357 : 16109289);
            graphics.fillRect(0, hudRowTop, 240, j);
            drawFrame(163 + row * 3, 240, hudRowTop + j, 40, 0);
            graphics.setColor(row == 0 ? 10413563 : 16490193);
            graphics.fillRect(0, hudRowTop + j, 240, lowerBandH);

            graphics.setColor(TEXTCOLOR_MAIN);
            if (row == 0) {
                String message = formatNumberLabel(playerValue);
                if (playMode == 1) {
                    int textY = hudRowTop + j - getFontHeight(1024) / 2;
                    drawText(1024, message, 72, textY, 17);
                    drawText(1024, formatTime(elapsedSeconds, true), 168, textY, 17);
                } else if (stateGroups[4]) {
                    drawText(1024, replacePlaceholder(texts[217], formatNumberLabel(readSaveInt(258)), 1), 120, hudRowTop + (i - getFontHeight(1024) >> 1), 17);
                } else {
                    int passGold = getLevelParam(12) + getLevelParam(24);
                    int starGold = getLevelParam(14) + getLevelParam(24);
                    playerValue = minOf(playerValue, starGold);
                    int barDrawW = screenLayout[2];
                    int barDrawX = 139 - barDrawW / 2;
                    int passBarW = barDrawW * 80 / 100;
                    int bonusBarW = barDrawW - passBarW;
                    int barH = screenLayout[3];
                    int playerBarX = barDrawX;
                    int enemyBarX = barDrawX + 17;
                    int enemyBarEndX = barDrawX + barDrawW - 17;
                    int barY = hudRowTop + k;

                    drawVerticalFrame(playerBarX, barY, barH, 259);
                    drawHorizontalFrame(enemyBarX, barY, passBarW - 17, barH, 262);
                    drawHorizontalFrame(playerBarX + passBarW, barY, bonusBarW - 17, barH, 265);
                    drawVerticalFrame(enemyBarEndX, barY, barH, 268);
                    // passGold must be nonzero. The first 80% of the bar shows playerValue up to
                    // passGold; a barDrawW of 100 splits into 80 and 20.
                    int filledW = passBarW * playerValue / passGold;
                    drawHorizontalFrame(playerBarX, barY, minOf(filledW, 17), barH, 271);
                    // drawHorizontalFrame draws nothing for widths of zero or less, so a fill
                    // shorter than the 17-pixel cap leaves this segment empty.
                    drawHorizontalFrame(enemyBarX, barY, minOf(filledW - 17, passBarW - 17), barH, 274);

                    if (playerValue > passGold) {
                        // Only reached when playerValue > passGold. Since playerValue was capped at
                        // starGold, starGold - passGold is positive here. The surplus fills the
                        // last 20%.
                        int extraW = bonusBarW * (playerValue - passGold) / (starGold - passGold);
                        drawHorizontalFrame(playerBarX + passBarW, barY, minOf(extraW, bonusBarW - 17), barH, 277);
                        drawHorizontalFrame(enemyBarEndX, barY, minOf(extraW + 17 - bonusBarW, 17), barH, 280);
                    }

                    graphics.setColor(8108741);
                    drawText(1024, message, playerBarX + (barDrawW >> 1), hudRowTop + j + getFontHeight(1024) * -50 / 100, 17);

                    int iconFrame = 242;
                    int iconX = 0;
                    if (slideScale != 16384) {
                        iconX = -getFrameWidth(242) + (slideScale * getFrameWidth(242) >> 14);
                    }

                    if (stage >= 4) {
                        iconFrame += 8;
                    } else {
                        int stageTimeMs;
                        if (stage == 3 && (stageTimeMs = getLevelParam(8) * 1000) > 0) {
                            if (timeLimit == 0) {
                                iconFrame = 242 + maxOf(0, 8);
                            } else {
                                // Example: stageTimeMs 5000 and timeLimit 2500 give 9 * 2500 / 5000 = 4,
                                // so frame 246. The clamp keeps it within 242..249.
                                iconFrame = 242 + clampValue(9 * (stageTimeMs - timeLimit) / stageTimeMs, 0, 7);
                            }
                        }
                    }

                    drawFrame(iconFrame, iconX, 0, 20, 0);
                }
            } else if (row == 1 && promptTextWidth > 0) {
                // text wider than the screen scrolls and wraps around
                int tickerTextX = 120 - (promptTextWidth >> 1);
                int tickerY = hudRowTop + (i - getFontHeight(1024) >> 1);
                int scrollSpan = 0;
                if (tickerTextX < 0) {
                    tickerTextX = 0;
                    int scrollTime;
                    // Scrolling starts 500 ticks after promptStartTime and repeats every 4000 ticks.
                    // Each period moves the text by its width plus a 60-pixel gap, and the second
                    // copy fills that gap; promptTextWidth 300 scrolls 360 pixels per period.
                    if ((scrollTime = stateTime - promptStartTime - 500) > 0) {
                        scrollSpan = promptTextWidth + 60;
                        tickerTextX = 0 - scrollSpan * (scrollTime % 4000) / 4000;
                    }
                }

                drawText(1024, promptText, tickerTextX, tickerY, 20);

                int wrapX;
                if (scrollSpan > 0 && (wrapX = tickerTextX + scrollSpan) < 240) {
                    drawText(1024, promptText, wrapX, tickerY, 20);
                }
            }

            // With a single row, only row 0 is drawn, and it gets the end cap at x 240.
            if (!drawTwoRows) {
                return;
            }
            // The next row starts j + lowerBandH + 13 below this one.
            rowOffset += j + lowerBandH + rowH - 1;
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
            t = stateTime % (scrollRange * 2);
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
     * Must run after layout[6], layout[7] and gameMode are set, as setupBoard does last. Example:
     * a 202-wide text gives layout[0] 216, layout[12] 7 and layout[5] min((216 + 38) >> 1, 103) =
     * 103.
     */
    private static void layoutMenu() {
        int spacingPercent = 100;
        int optionSpacing = 0;
        int extraRows = 0;

        if (gameMode == MODE_MULTI_SELECTION) {
            optionSpacing = 3;
            spacingPercent = 100;
        } else if (gameMode == MODE_LOCK) {
            optionSpacing = 14;
            spacingPercent = 0;
        } else if (gameMode == MODE_SLIDER) {
            extraRows = maxOf(20, 20) + 5;
            spacingPercent = 0;
        } else if (gameMode == MODE_TARGET) {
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

        int arrowOffset = layout[0] + 33 + 5 >> 1;
        layout[5] = minOf(arrowOffset, 103);
    }

    static {
        palettesLoaded = false;
        soundIntensity = 0;
        soundVolume = 100;
        // The arguments equal Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        fontSystem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lastFontId = -1;
        lastFontFrame = -1;
        texts = new String[422];
        repaintRequested = false;
    }

    private static void setupBoard(int subType, int holderUnit) {
        // The random placement below treats a zero entry as free, so the clear must come first.
        fillInts(layout, 0);

        // holderUnit is 1-based and each unit record holds 47 ints.
        int slotBase = (holderUnit - 1) * 47;
        int armyType = units[slotBase + 2];

        // layout[15] is 0 or 1 and offsets the frame ids chosen below.
        layout[15] = armyType == 16 ? 1 : 0;

        int typeIdx = typeResourceIndex[armyType];
        int armyVariant = actionCodes[typeIdx - 4];
        int armyBonus = armyVariant == 1 ? 1 : 0;

        active = false;
        selection = 0;
        slotHeld = 0;
        hasBonus = armyBonus != 0;
        gameEnded = false;
        confirmPressed = false;
        boardReady = true;

        if (subType == 9) {
            gameMode = MODE_MULTI_SELECTION;
            for (int k = 0; k < GUI_ITEM_COUNT; k++) {
                int itemFrame = 805 + k;
                int itemOffset = getPackedOffset(itemFrame);
                layout[26 + (k << 1)] = (itemOffset >> 16) + (getFrameWidth(itemFrame) / 2);
                // The packed offset carries x in the high 16 bits and a signed y in the low 16,
                // hence the shift and the (short) cast.
                layout[26 + (k << 1) + 1] = (short) itemOffset + (getFrameHeight(itemFrame) / 2);
                // layout[16..20] starts in the order 1..5, which the swaps then scramble.
                layout[16 + k] = k + 1;
            }

            // swap two distinct slots, and a second distinct pair on higher difficulty
            int swapA = randomBelow(5);
            int swapB;
            // Redrawing until the values differ makes sure the swap changes the order; the second
            // pair shares neither slot with the first.
            while ((swapB = randomBelow(5)) == swapA) {
            }

            swapSlots(swapA, swapB);

            if (difficulty >= 5) {
                int swapC;
                while ((swapC = randomBelow(5)) == swapA || swapC == swapB) {
                }
                int swapD;
                while ((swapD = randomBelow(5)) == swapA || swapD == swapB || swapD == swapC) {
                }

                swapSlots(swapC, swapD);
            }

            // start every slot just outside the screen
            int maxBubbleRadius = 0;
            for (int pass = 0; pass < 2; pass++) {
                for (int k = 0; k < GUI_ITEM_COUNT; k++) {
                    if (pass == 0) {
                        int bubbleFrame = 805 + k;
                        maxBubbleRadius = maxOf(maxBubbleRadius, maxOf(getFrameWidth(bubbleFrame), getFrameHeight(bubbleFrame)));
                    } else {
                        int valueIdx = layout[16 + k] - 1;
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
                        layout[36 + (valueIdx << 1)] = bubbleX << 14;
                        layout[36 + (valueIdx << 1) + 1] = bubbleY << 14;
                    }
                }
            }

            selection = 4;
            syncLayoutPositions();
            int boardFrame = 803 + layout[15];
            layout[6] = getFrameWidth(boardFrame);
            layout[7] = getFrameHeight(boardFrame);
            setTitleText(texts[337]);
        } else if (subType == 13 || subType == 12) {
            compact = subType == 12;
            gameMode = MODE_SLIDER + armyBonus;

            if (compact) {
                layout[16] = 11;
                layout[17] = 16;
                layout[18] = 38;
                layout[19] = 81;
                layout[20] = 65;
                layout[21] = 93;
                layout[22] = 95;
                layout[23] = 87;
                layout[24] = 120;
                layout[25] = 66;
            } else {
                layout[16] = 32;
                layout[17] = 72;
                layout[18] = 69;
                layout[19] = 92;
                layout[20] = 94;
                layout[21] = 81;
                layout[22] = 118;
                layout[23] = 67;
                layout[24] = 137;
                layout[25] = 47;
            }

            if (gameMode == MODE_LOCK) {
                for (int k = 0; k < GUI_ITEM_COUNT; k++) {
                    layout[26 + k] = 0;
                }

                // Difficulty thresholds 1, 3 and 6 give 1 to 4 marked slots; difficulty 4 gives 3.
                // With fewer marks than the five slots, the search can always find a free one.
                int marksLeft = 1;
                if (difficulty >= 1) {
                    marksLeft++;
                }
                if (difficulty >= 3) {
                    marksLeft++;
                }
                if (difficulty >= 6) {
                    marksLeft++;
                }

                // mark marksLeft distinct random slots
                do {
                    int markIdx = 26 + randomBelow(5);
                    if (layout[markIdx] == 0) {
                        layout[markIdx] = 1;
                        marksLeft--;
                    }
                } while (marksLeft > 0);

                sliderDrawPos = -1;
                setTitleText(compact ? texts[349] : texts[348]);
            } else {
                sliderPos = 4;
                // 4 << 14 = 65536, sliderPos in 14-bit fixed point.
                sliderDrawPos = sliderPos << 14;
                paletteShift = randomBelow(16);
                sliderGoal = randomBelow(8);
                liveSlot = randomBelow(5);

                // sliderGoal never ends up equal to 4; a 4 becomes 5.
                if (sliderGoal == sliderPos) {
                    sliderGoal++;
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
                gameMode = MODE_TARGET;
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
            int plusMarks = 2;
            int minusMarks = 2;
            if (difficulty == 0) {
                minusMarks = 1;
            } else if (difficulty == 2) {
                plusMarks = 1;
            } else if (difficulty == 4) {
                plusMarks = 1;
                minusMarks = 3;
            }

            // place plusMarks slots marked 1 and minusMarks slots marked -1 on free random positions
            while (plusMarks > 0 || minusMarks > 0) {
                int c4;
                do {
                    c4 = randomBelow(5);
                } while (layout[16 + c4] != 0);

                if (plusMarks > 0) {
                    layout[16 + c4] = 1;
                    plusMarks--;
                    continue;
                }
                layout[16 + c4] = -1;
                minusMarks--;
            }

            int frameExtent = getPackedExtent(layout[22]);
            layout[6] = frameExtent >> 16;
            // Width is in the high and height in the low 16 bits.
            layout[7] = (short) frameExtent;
            selection = -1;
        }

        canConfirm = false;
        if (gameMode == MODE_SLIDER || gameMode == MODE_LOCK || gameMode == MODE_MULTI_SELECTION) {
            canConfirm = true;
        }

        // layoutMenu reads layout[6], layout[7] and gameMode, so it runs last.
        layoutMenu();
    }

    /**
     * A negative t gives palette entry 0, unblended. Otherwise sliderPalette needs 17 entries of three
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
            int cA = (sliderPalette[idxA * 3 + ch] & 255) * (256 - blend);
            int cB = (sliderPalette[idxB * 3 + ch] & 255) + (ch == 0 ? wrapBonus : 0);
            outRGB[ch] = cA + cB * blend >> 8;
        }
    }


	// Sets the result title and plays the sound depending on the result of the game
	private static void showBoardResult()
	{
		int res = computeBoardResult();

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
			// buildings holds 6 ints per record and boardSiteSlot is 1-based. selection+1 is ORed
			// into bits 8 and up of the sixth int, so the other bits are kept.
			int flags= buildings[ (boardSiteSlot-1)* 6 +5 ];
			buildings[ (boardSiteSlot-1)* 6 +5 ] = flags | ((selection+1)<<8 );
		}

	}

	private static void setTitleText( String title)
	{
		boardTitle= title;
		// refresh
		layout[ 0xE ] = measureText( 0x400 , boardTitle );
	}

	private static int computeBoardResult()
	{
		if(gameMode == MODE_MULTI_SELECTION )
		{
			boolean ok =true;
			for(int i = 0 ; i< GUI_ITEM_COUNT ; i++)
			{
				// The multi-selection round is won only when every slot holds its own 1-based
				// number (slot i holds i+1), so any misplaced item gives -1; this branch never
				// returns 0.
				ok&= (( layout[ i + GUI_ITEM_SELECTED ] == i+1 )?(1):(0))!=0;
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
			return clampValue( 1 - abs( sliderPos - sliderGoal ) , -1 , 1);
		else
		if( selection == -1 )
			return 0 ;
		else
			return layout[ GUI_ITEM_SELECTED+ selection ];
	}

	// Manage LOGICS
	private static void updateTick( int boardState , int dt  )
	{
		// State 22 ends after 400 timer units, the same span drawBoardOverlay uses for its intro.
		if( boardState == 0x16 && stateTime >= 400 )
			replaceState( 0x17 );
		else if( boardState == 23 )
		{
			if( computeBoardResult() > 0 && gameMode == MODE_MULTI_SELECTION && slotHeld == 0)
			gameEnded=true;

			if( gameEnded )
				handleAction( boardState , 3 );
		}
		else if( boardState == 0x18 )
		{
			if( stateTime >= 1000 )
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
			int targetAngle = sliderPos<<14;
			// sliderPos is scaled into the same 14-bit fixed point as sliderDrawPos. The step fires
			// only when the angle lands exactly on the whole position.
			int angleGap=targetAngle-sliderDrawPos;
			if( dpadX != 0 && angleGap == 0 )
				moveTarget( dpadX + sliderPos );
		}
		else if( gameMode == MODE_LOCK )
		{
			if( boardReady )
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
					int sweepX = ( ( ( bombZ * 66/10 ) >>14 ) + (bombX>>16) ) ;
					int sweepY = layout[3] + layout[9] +layout[7];
					layout[ 0x21 ] = sweepX<<14;
					layout[ 0x22 ] = sweepY<<14;
					layout[ 0x23 ] = 198;
				}
				else
				{
					// move left right
					layout[ 0x24 ] += dt;
					int lineSin=layout[ 0x24 ]%1500;
					// This maps the phase 0..1499 onto 0..16383, so 750 becomes 8192.
					int sweepT = ( ( 16384 * lineSin )  / 1500 );
					short sinValue = sinTable [ (sweepT/4)>>5 &511 ];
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

					int sweepX= layout[ 2 ] + layout[ 8 ]+ offsetX + ((value * widthLine)>>14);

					int offsetY = layout[3] + layout[9] +layout[7];

					int areaSin =layout[7]/2;
					// cosv is 0 at mid-sweep and 8192 at both ends, so the marker is lowest in the
					// middle and rises toward the edges.
					int cosv= abs( 8192 - value );
					int sweepY= offsetY - ((areaSin * mulFixed( cosv, cosv ) ) >>14) ;

					layout[ 0x21 ] = sweepX<<14;
					layout[ 0x22 ] = sweepY<<14;
					layout[ 0x23 ] = 198;
				}
			}
		}

	}

	private static void moveTarget( int nx)
	{

		if(peekState(0) != 23)
			return ;
		sliderPos=clampValue( nx ,0 , 8 );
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
				int itemPair= i << 1;
				layout[ 0x2E+pos ] = layout[ 0x1A + itemPair ]<<14;// POSX
				layout[ 0x2E+pos+1 ] = layout[ 0x1A + itemPair + 1 ]<<14;// POSY

				if( selection == i )
				{
					layout[ 0x18 ] = layout[ 0x1A + itemPair ] << 14;
					layout[ 0x19 ] = layout[ 0x1A + itemPair+1 ] << 14;
				}
			}
		}
	}

	private static void drawBoardOverlay()
	{
		int boardState=peekState( 0 );
		int introElapsed= 400;

		if(boardState == 22 )
			introElapsed= stateTime;

		int boardW= layout[0];
		int boardH= layout[1];

		// The intro progress is scaled to 0..16384, so 200 of 400 gives 8192.
		int timeFactor= (( introElapsed *16384 )/400); 
		// The result packs x in the high 16 bits and y in the low 16 bits; cy recovers the y with
		// a short cast.
		int boardCorner= drawIconAt( 1, 120 - boardW / 2 , 160 - layout[4] / 2 , boardW , boardH , boardSiteSlot , timeFactor 	);

		if( introElapsed >= 0x50 )
		{
			drawFrame( 0x318, (boardCorner>>16)-21 , (short)boardCorner - 29, 20 ,  0 );
		}

		// show text
		if( introElapsed >= 400 )
		{
			active=true;
			int cx=boardCorner>>16 ;
			short cy=(short)boardCorner ;

			layout[ 2 ] = cx;
			layout[ 3 ] = cy;

			int textPosX = cx + layout[ 12 ];
			int textPosY = cy + layout[ 13 ];

			drawFramedBox( 0x319 , textPosX , textPosY , layout[ 10 ] , layout[ 11 ] );
			int textLocalPosY=textPosY+((layout[ 11 ] - getFontHeight(0x400)   )>>1);
			graphics.setColor( 0xD47CAE );

			drawScrollingText( 0x400 , boardTitle , textPosX, textLocalPosY, layout[0xE ] , layout[10] ,1 );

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
				for(int i=0; i< GUI_ITEM_COUNT ; i++)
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
				for( int i=0 ; i< GUI_ITEM_COUNT ; i++ )
				{
					// The list is walked backwards, so moving items, listed first, are drawn last
					// and appear on top.
					int slotPosition= 4-  i  ;
					int slotID = markers[ slotPosition ];
					int slotOffset = 0x24 + (slotID<<1);
					drawFrame( 0x325 + slotID , posX +(layout[ slotOffset ] >>14) , posY+(layout[ slotOffset+1 ] >>14) , 3 , 0 );
				}

				if( boardState == 23 )
				{
					int selectionX= posX+(layout[ 0x16 ] >>14);
					int selectionY= posY+(layout[ 0x17 ] >>14);

					// With boardReady, the highlight also shows once the cursor reaches the
					// selected item's target, which syncLayoutPositions stores in 0x18/0x19.
					if( slotHeld == 1 || ( boardReady && layout[ 0x16 ] ==layout[ 0x18 ]  && layout[ 0x17 ] ==layout[ 0x19 ] )  )
					{
						drawFrame( 0x32A+layout[ GUI_ITEM_SELECTED + selection ]-1, selectionX , selectionY , 3 , 0 );
					}
					drawFrame(slotHeld==0?(0x42):(0xC3), selectionX,selectionY+getFrameHeight(slotHeld==0?(0x42):(0xC3))/3,6,0);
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
						int slot= (x<<14) *( 10 )/ bounds[2] + ((paletteShift+16-1)<<14);
						blendPaletteColor( blendedHsl ,slot );
						int rgb = hslToRgb(blendedHsl[0],blendedHsl[1],blendedHsl[2]);
						graphics.setColor( rgb );
						graphics.fillRect( bounds[0] + x , ( bounds[1] ),  1 , lineHeight );
					}

					drawPanel( bounds[0] - 5 , bounds[1] -5  ,bounds[2]+10 , bounds[3]+10 , 0x322 , 5,  0xFFFFFF );

					// Draw cursor
					int knobX = bounds[0] + ( bounds[2] * ( 16384+sliderDrawPos ) / 163840 ) - 15;
					int knobY = bounds[1] + (( lineHeight >>1 ) )- 15;
					blendPaletteColor( blendedHsl ,( sliderDrawPos)+(paletteShift<<14) );
					int rgb = hslToRgb(blendedHsl[0],blendedHsl[1],blendedHsl[2]);
					graphics.setColor( rgb );
					graphics.fillRect( knobX + (5), knobY + ( 5 ), 20 ,20 );
					drawFrame( 0x33B , knobX, knobY , 20 , 0 );
				}

				drawFrame( ( compact ? 815 : 821 ) + layout[ 15 ] , posX , posY , 20  , 0 );

				// display slot
				for(int i=0 ;i< GUI_ITEM_COUNT ;i++)
				{
					int gposX=posX+layout[GUI_ITEM_SELECTED+(i<<1)+0];
					int gposY=posY+layout[GUI_ITEM_SELECTED+(i<<1)+1];

					boolean locked =false;

					if( gameMode == MODE_LOCK && layout[ 0x1A + i ] ==1 )
					locked= true ;

					drawSlot( gposX , gposY , i , locked );
				}

				if( b && boardReady )
				{
					int binX= layout[ 0x1F ] >> 14;
					int binY= layout[ 0x20] >> 14;

					int binSlot= findSlotByType( 0x1E );

					if( binSlot >0 )
					{
						int bombZ = slotSet[ (binSlot-1)<<3 | 0x2 ];
						int value = slotSet[ (binSlot-1)<<3 | 0x4 ] ;
						short endY= (short)value;
						binX = binX + ( (bombZ * ( (value>>16) -binX) ) >> 14  );
						binY = binY + ( (bombZ * ( endY -binY) ) >> 14 );
					}
					drawFrame( layout[ 0x23 ] ,  binX -5 ,  binY , 20 , 0  );
				}
			}
			else
			{
				int lastSelection= computeBoardResult();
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
					int y=cy+boardH;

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
					int stripX=cx+5;
					int stripTop=cy+layout[1]-5;
					int stripW=layout[0]-10;

					graphics.setColor( colorForIndex( selection ) );
					setClipRect( stripX , 0 , stripW , 320 );

					while( stripX < stripW + stripW  )
					{
						drawRleSprite(boardRleSprites, 12, stripX , stripTop ,36  ,  false  );
						drawObject( 0x353 +selection  , stripX , stripTop , 36 , 0 );
						stripX+= findTableOffset(boardRleSprites, 12)  ;
					}

					// The clip is reset to the full 240x320 screen so later drawing is not cut
					// off.
					setClipRect( 0, 0 , 240 , 320 );

					int panelBottom = cy+layout[1];
					drawFrame( 0x322 ,  cx ,  panelBottom , 36 , 3  );
					drawFrame( 0x322 ,  cx+layout[0] ,  panelBottom , 40 , 2  );
				}
			}
		}

		if( boardState == 23 )
		{
			if( gameMode == 1  || gameMode == 2 )
			{
				drawFrame( 0x316 , 120 -layout[ 5 ] , 160 , 3 , 0  );
				drawFrame( 0x316 , 120 +layout[ 5 ] , 160 , 3 , 4  );
			}
		}
		else if(  boardState == 24 )
		{
			int lastSelection= computeBoardResult();

			int anim=-1;
			int bobY=0;

			if( lastSelection > 0 )
			{
				anim=0x12D;
				// The win markers move from 6 down to -7 pixels over 1000 timer units.
				bobY=6 - 13 * stateTime / 1000;
			}
			else if( lastSelection < 0 )
			{
				// min caps the step at 999, so the frame offset runs 0..7 and never reaches 8. For
				// example, a timer of 400 gives 600*8/1000 = 4.
				anim= 0X124 + minOf( 999 , stateTime * 3 / 2 ) * 8 / 1000;
			}

			if( anim  != -1 )
			{
				int posX=120 - (boardW>>1);
				int posY=160 - (boardH>>1);
				int rightX=(120 +(boardW>>1));
				int bottomY=(160 +(boardH>>1));

				drawFrame( anim ,  posX , bobY+160 , 3 , 0 );
				drawFrame( anim ,  rightX , bobY+160 , 3 , 0 );
				drawFrame( anim ,  120 , posY+bobY , 3 , 0 );
				drawFrame( anim ,  120 , bottomY+bobY , 3 , 0 );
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
			// This width matches the 21+gap step used for each target in drawBoardOverlay.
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

	private static void	drawSlot( int gx , int gy , int index , boolean isLocked  )
	{
		boolean fire = index == 0;

		if( isLocked )
		{
			int id= 817 + ( ( compact )?(0):(6) ) + ( (fire)?(0):(2) );
			drawFrame( id , gx , gy, 17,0 );
			return ;
		}

		int spriteIndex =( compact )? 0 : 6;
		spriteIndex +=( (fire)?(0):(3) );

		boolean lockedMode=gameMode == MODE_LOCK ;

		if( lockedMode )
			graphics.setColor( 0xDED0BC );
		else
		{
			// Only slot liveSlot follows the live angle; the other slots show the fixed
			// sliderGoal colour.
			int colorT = index       ==     liveSlot ?         ( sliderDrawPos         )  :    (sliderGoal<<14) ;
			blendPaletteColor( blendedHsl, colorT +( paletteShift<<14 )  );
			int rgb= hslToRgb( blendedHsl[0],blendedHsl[1],blendedHsl[2] );
			graphics.setColor( rgb );
		}
		drawRleSprite(boardRleSprites,  spriteIndex,  gx , gy , 17 , false );

		drawFrame( 0x332+((compact )?(0):(6)) + ( (fire)?(0):(2) ) , gx , gy, 17,0 );

	}

	private static int slotCellWidth(boolean isFirstSlot)
	{
		if( compact )
			return isFirstSlot ? 18 : 13;
		return isFirstSlot ? 39 : 19;
	}

	private static int slotCellHeight(boolean isFirstSlot)
	{
		if( compact )
			return 17;
		return isFirstSlot ? 44 : 21;
	}

    /**
     * Handles a key event for the current selection screen.
     */
    private static void handleBoardInput(int action, int key, int dx, int dy) {
        if (!active) return;
        int oldSlot = selection;
        boolean couldConfirm = canConfirm;

        if (gameEnded) {
            if (action == 24 && key == 3) {
                confirmPressed = true;
            }
            return;
        }

        if (key == 3) {
            if (gameMode == MODE_MULTI_SELECTION) {
                if (boardReady) {
                    selectSlot(selection);
                }
            } else if (gameMode == MODE_LOCK) {
                if (boardReady && findSlotByType(30) <= 0 && findSlotByType(31) <= 0) {
                    // Layout positions are 14-bit fixed point, so the shift turns the cursor into
                    // whole pixels.
                    int cursorPx = layout[31] >> 14;
                    int bestSlot = -1;
                    int minDiff = Integer.MAX_VALUE;

                    // Find the slot under the horizontal cursor position
                    for (int slot = 0; slot < GUI_ITEM_COUNT; slot++) {
                        // The cell is rebuilt from layout on every pass, because the branches
                        // below add offsets to it.
                        markerRect[2] = layout[6];
                        markerRect[3] = layout[7];
                        markerRect[0] = 120 - markerRect[2] / 2;
                        markerRect[1] = 160 - layout[4] / 2 + layout[9];

                        int w, h;
                        if (gameMode == MODE_LOCK) {
                            w = slotCellWidth(slot == 0);
                            h = slotCellHeight(slot == 0);
                            int pad = 0;
                            // Padding is zero only for slot 0 in non-compact mode. Otherwise it is
                            // half the smaller side, e.g. w 20, h 10 gives pad 5 and a 30 x 20
                            // cell.
                            if (!compact && slot <= 0) pad = 0;
                            else pad = minOf(w, h) >> 1;
                            markerRect[2] = w + (pad << 1);
                            markerRect[3] = h + (pad << 1);
                            markerRect[0] += layout[16 + slot * 2] - pad - (w >> 1);
                            markerRect[1] += layout[16 + slot * 2 + 1] - pad;
                        } else if (gameMode == MODE_MULTI_SELECTION) {
                            w = getFrameWidth(805 + slot);
                            h = getFrameHeight(805 + slot);
                            int pos = getPackedOffset(805 + slot);
                            markerRect[0] += (pos >> 16) - (w >> 2);
                            markerRect[1] += (short) pos - (h >> 2);
                            markerRect[2] = w + (w >> 1);
                            markerRect[3] = h + (h >> 1);
                        }

                        // The hit test uses the half-open range [x, x + width). The strict < below
                        // keeps the earlier slot on a tie.
                        if (cursorPx >= markerRect[0] && cursorPx < markerRect[0] + markerRect[2]) {
                            int dist = abs(cursorPx - markerRect[0] - (markerRect[2] >> 1));
                            if (dist < minDiff) {
                                minDiff = dist;
                                bestSlot = slot;
                            }
                        }
                    }

                    // A new effect is only spawned while computeBoardResult() is not positive and the
                    // top state is at most 23.
                    if (computeBoardResult() <= 0 && peekState(0) <= 23) {
                        if (bestSlot != -1) {
                            int rx = layout[2] + layout[8] + layout[16 + bestSlot * 2];
                            int ry = layout[3] + layout[9] + layout[16 + bestSlot * 2 + 1];
                            int bw = slotCellWidth(bestSlot == 0);
                            int bh = slotCellHeight(bestSlot == 0);
                            // A marker follows only for slots whose layout[26 + slot] entry is 1.
                            int markedSlot = layout[26 + bestSlot] == 1 ? bestSlot : -1;
                            boolean flagged = !boardReady;
                            int spawned;
                            freeSlotsOfType(30);
                            if ((spawned = spawnEffect(30, 0, 550, true)) > 0) {
                                if (flagged) {
                                    // Slots in slotSet are 1-based with 8 ints each; "spawned -
                                    // 1 << 3" is (spawned - 1) * 8, because subtraction binds
                                    // tighter than the shift.
                                    slotSet[spawned - 1 << 3] |= 2;
                                }
                                // X goes in the high 16 bits and y in the low 16 bits, e.g. rx
                                // 100, ry 50 gives 6553650. A negative y is kept as 16-bit two's
                                // complement, which a (short) cast recovers.
                                slotSet[(spawned - 1 << 3) + 4] = rx << 16 & ~65535 | ry & 65535;
                                slotSet[(spawned - 1 << 3) + 5] = markedSlot;
                                setSlotTime(spawned, 1610612737);
                            }
                            if (markedSlot != -1) {
                                int marker;
                                if ((marker = spawnEffect(32, 275, 0, true)) > 0) {
                                    slotSet[(marker - 1 << 3) + 4] = markedSlot;
                                }
                                int base = 1610612736;
                                int cy = ry + (bh >> 1);
                                // Markers are drawn at double size in compact mode or for any slot
                                // after the first.
                                if (compact || markedSlot > 0) {
                                    bw <<= 1;
                                    bh <<= 1;
                                }
                                addSprites(4, 174, 4, 275, 500, -1, rx, cy, bw, bh, 50, base, true);
                                addSprites(5, 340, 1, 275, 700, -1, rx, cy, bw, bh, 500, base + 1, true);
                            }
                        } else if (boardReady) {
                            int cursorX = layout[31] >> 14;
                            freeSlotsOfType(30);
                            freeSlotsOfType(31);
                            int cursorEffect;
                            if ((cursorEffect = spawnEffect(31, 0, 350, true)) > 0) {
                                slotSet[(cursorEffect - 1 << 3) + 4] = cursorX << 16 & ~65535;
                                setSlotTime(cursorEffect, 1610612737);
                            }
                        }
                    }
                }
            } else if (gameMode == MODE_SLIDER) {
                placeMarker(true);
            } else if (selection != -1) {
                gameEnded = true;
            }
        } else if (key == 4 && action == 23) {
            if (gameMode == MODE_MULTI_SELECTION) {
                if (boardReady) {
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
            } else if (gameMode == MODE_SLIDER) {
                moveTarget(sliderPos + dx);
            } else if (gameMode != MODE_LOCK) {
                if (dx != 0) {
                    // The selection wraps over five slots, e.g. 4 + 1 gives 0, and the title is
                    // read from the string block starting at layout[25].
                    selection = positiveModulo(selection + dx, 5);
                    setTitleText(texts[layout[25] + selection]);
                }
            }
            // canConfirm latches: once the selection has changed it stays true.
            canConfirm = canConfirm | oldSlot != selection;
        }

        // The command code is set only on the false-to-true change of canConfirm, not on every key.
        if (canConfirm && !couldConfirm) {
            updateSoftKeys();
        }
    }

    /**
     * Spawns the marker effects at the current slot and ends the selection when enabled.
     */
    private static void placeMarker(boolean enabled) {
        // liveSlot is used as the slot index here.
        int fireSlot = liveSlot;
        int ax = layout[2] + layout[8] + layout[16 + fireSlot * 2];
        int ay = layout[3] + layout[9] + layout[16 + fireSlot * 2 + 1];
        int w = slotCellWidth(fireSlot == 0);
        int h = slotCellHeight(fireSlot == 0);
        int spriteID;
        if (enabled) {
            int sy = ay + (h >> 1);
            if (fireSlot > 0) {
                w <<= 1;
                h <<= 1;
            }
            addSprites(4, 174, 4, 0, 555, -1, ax, sy, w, h, 50, 1610612737, true);
            spriteID = addTimedEffect(33, 0, 833, 1610612736, true, true);
            if (spriteID > 0) {
                slotSet[(spriteID - 1 << 3) + 3] = ax << 16 & ~65535 | sy & 65535;
                slotSet[(spriteID - 1 << 3) + 4] = w << 16 & ~65535 | h & 65535;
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
    private static void updateSoftKeys() {
        if (canConfirm) {
            if (gameMode == MODE_LOCK || gameMode == MODE_MULTI_SELECTION) leftSoftKey = 12;
            else leftSoftKey = 6;
        }
    }

    /**
     * Moves the selection to the given slot or toggles the pick of the current one.
     */
    private static void selectSlot(int newSelection) {
        if (peekState(0) != 23) return;

        // Picking the same slot again toggles slotHeld. Moving to another slot keeps it.
        int newHeld = newSelection != selection ? slotHeld : 1 - slotHeld;
        // A negative slot means "go back to the held slot" recorded in layout[21].
        if (newSelection < 0) newSelection = layout[21];

        if (newHeld != slotHeld || newSelection != selection) {
            // While a slot is held, moving swaps the held entry along with the cursor, so the held
            // item travels with it.
            if (newHeld == 1 && newSelection != selection) {
                swapSlots(selection, layout[21]);
                swapSlots(newSelection, layout[21]);
            }
            if (newHeld != slotHeld) {
                if (newHeld == 1) {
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
            slotHeld = newHeld;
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
        if (placementMode == 1) {
            best = findBuilding(7);
            amount = bonusTotal;
        } else if (placementMode == 2) {
            best = findBuilding(8);
            amount = armorLevel;
        }

        // The board starts only when a matching item exists and at least one placement remains.
        if (best > 0 && amount > 0) {
            updateScreenPosition(true);
            if (updateSelectableTiles()) {
                fillInts(layout, 0);
                layout[17] = 33;
                int spacing = layout[17];
                for (int slotIdx = 0; slotIdx < amount; slotIdx++) {
                    int posX = 120 - (amount - 1) * spacing / 2 + slotIdx * spacing;
                    layout[slotIdx << 1] = posX << 14;
                    layout[(slotIdx << 1) + 1] = (320 + (slotIdx + 1) * 93 / 2) << 14;
                }
                layout[16] = amount;
                layoutSlots();
                timers[1] = 0;
                return true;
            }
        }
        resetBoard();
        return false;
    }

    private static void layoutSlots() {
        int count = layout[16];
        int spacing = layout[17];
        for (int slotIdx = 0; slotIdx < count; slotIdx++) {
            // Slots are centred on x 120. Three slots at spacing 33 land at 87, 120 and 153, all
            // on y 283.
            int x = 120 - (count - 1) * spacing / 2 + slotIdx * spacing;
            layout[8 + (slotIdx << 1)] = x << 14;
            layout[8 + (slotIdx << 1) + 1] = 283 << 14;
        }
        layout[18] = 283;
    }

    private static void resetBoard() {
        placementMode = 0;
        // 16384 is 1.0 in 14-bit fixed point. tryBeginBoard sets this entry to 0 while the board
        // is shown.
        timers[1] = 16384;
        popStateValue();
        updateScreenPosition(true);

        int idx = findBuildingAt(cameraTargetX, cameraTargetY);
        int found = 0;
        // buildings rows are 6 ints: type, tile x, tile y, and the occupant unit id in the low byte of
        // the sixth. Indices from findBuildingAt are 1-based, and 0 means none.
        if (idx > 0) found = buildings[(idx - 1) * 6];

        if (found == 20 || found == 26) {
            int hqSlot = findBuilding(18);
            setPlayerTile(buildings[(hqSlot - 1) * 6 + 1], buildings[(hqSlot - 1) * 6 + 2]);
        }
        updateSelectableTiles();
    }

    private static void handleSlotAction() {
        int idx = findBuildingAt(cameraTargetX, cameraTargetY);
        int found = 0;
        if (idx > 0) found = buildings[(idx - 1) * 6];

        int occupantUnit = 0;
        if (idx > 0) occupantUnit = buildings[(idx - 1) * 6 + 5] & 255;

        if (placementMode == 1) {
            // Selecting the board's own item type (7 here, 8 in mode 2) cancels placement with
            // sound 25.
            if (found != 7) {
                int dx = 0;
                // This rounds a 14-bit fixed-point value up to whole units, floored at 0, e.g.
                // 20000 gives 2. Growth is applied only for results 1 to 4.
                if (occupantUnit > 0) dx = maxOf(0, units[(occupantUnit - 1) * 47 + 13] + 16384 - 1 >> 14);
                if (occupantUnit > 0 && dx > 0 && dx < 5) {
                    addUnitHealth(occupantUnit, 1);
                    layout[16]--;
                    int retI = addCenteredSprite(14, 300, 0, 1200, buildings[(idx - 1) * 6 + 1], buildings[(idx - 1) * 6 + 2]);
                    setSlotTime(retI, 1342177281);
                    // Using the last placement closes the board. Otherwise the remaining slots are
                    // re-centred.
                    if (layout[16] == 0) resetBoard();
                    else layoutSlots();
                    bonusTotal--;
                    playSound(13, 1, 1);
                    // A persistent counter is kept in save slot 402, and slot 406 is used below
                    // for the other mode.
                    writeSaveInt(402, 1 + readSaveInt(402));
                }
            } else {
                playSound(25, 1, 1);
                resetBoard();
            }
        } else if (placementMode == 2) {
            if (found != 8) {
                if (occupantUnit > 0 && units[(occupantUnit - 1) * 47 + 1] == UNIT_MODE_CAN_SELECT) {
                    // Bit 2 in the unit flags marks a unit as already chosen, so it cannot be
                    // counted twice.
                    if ((units[(occupantUnit - 1) * 47 + 19] & 2) == 0) {
                        units[(occupantUnit - 1) * 47 + 19] |= 2;
                        layout[16]--;
                        if (layout[16] == 0) resetBoard();
                        else layoutSlots();
                        armorLevel--;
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
            if (softKeyTable == null) softKeyTable = readIntArray(0, 19254, 104, null);
            // The flag is set even when the save was rejected, so defaults are not reloaded on
            // later calls.
            hasLoadedGameData = true;
        }
    }

    private static void setSessionParams(int firstValue, int secondValue, int badges, int extra) {
        playMode = firstValue;
        slotIndex = secondValue;
        worldNumber = clampValue(badges, 1, 5);
        levelNumber = clampValue(extra, 1, 25);
    }

    /**
     * Loads the data of the given stage, or of the first stage of the current badge when none is given.
     */
    private static void loadStage(boolean first, int levelNo) {
        if (levelNo > 0) {
            // Each badge covers five stages, e.g. stage 12 is in badge 3, and badge 3 starts at
            // stage 11.
            worldNumber = 1 + (levelNo - 1) / 5;
            levelNumber = levelNo;
        } else {
            levelNo = (worldNumber - 1) * 5 + 1;
            // levelNumber 0 marks a stage chosen from the badge rather than given directly.
            levelNumber = 0;
        }
        // The stage is clamped to 1..25, so the group is always 1..5.
        int clampedLevel = clampValue(levelNo, 1, 25);
        int group = 1 + (clampedLevel - 1) / 5;
        int offset = 0;
        // Skip the entries of the preceding stages, each ended by -1
        for (int priorLevel = 1; priorLevel < clampedLevel; priorLevel++) {
            offset += 8;
            for (; stageData[offset] != -1; offset++) {
            }
            offset++;
        }
        levelOffset = offset;
        clearUnitData();
        loadLevelResources();
        int[] buf = new int[300];
        scriptState = buf;
        fillInts(buf, 0);
        // offsets holds three ints per group, starting at index 100.
        readIntArray(offsets[100 + (group + 2 - 1) * 3], offsets[100 + (group + 2 - 1) * 3 + 1],
                offsets[100 + (group + 2 - 1) * 3 + 2], buf);
        loadImageGroup(group + 4 - 1);
        buildingLayouts = readBytes(0, 5239, 560, null);
        terrainBlockBits = readBytes(0, 4434, 805, null);
        enemyQueue = new byte[30];
        selectableTiles = new byte[161];
        reinforcementQueue = new byte[16];
        loadBuildings(group);
        updateSelectableTiles();
        boolean multi = false;
        if (clampedLevel >= 2) multi = true;
        // Stack 10 is used only for the first entry into stage 2 or later. Every other case uses
        // 19.
        resetStackWith(first & multi ? 10 : 19);
    }

   /**
    * Sets up layout, command set and pause state for stateId. Unless fullReset is set, it then
    * runs that state's entry actions.
    */
   private static void showScreen(
      int stateId, boolean fullReset
   ) { // init the given state
      loadResourcesOnce();
      keyRepeatEnabled = true;
      keyRepeatActive = false;
      clearFlags(stateGroups, false);
      int peekDepth = 0;
      int n = stateId;

      // mark the state groups of this state and of the states stacked under it
      while (n > 0) {
         // Group ranges: 0 = 2..9, 1 = 10 and up, 2 = 22..24, 3 = 25..31, 4 = 10..15, 5 = 16..18,
         // 6 = 19 and up. Flags are OR-ed, so a state 32 overlay keeps the groups of the states
         // beneath it.
         stateGroups[0] |= n >= 2 && n < 10;
         stateGroups[1] |= n >= 10;
         stateGroups[2] |= n >= 22 && n <= 24;
         stateGroups[3] |= n >= 25 && n <= 31;
         stateGroups[4] |= n >= 10 && n < 16;
         stateGroups[5] |= n >= 16 && n <= 18;
         stateGroups[6] |= n >= 19;
         // Only state 32 lets the walk look one entry deeper through peekState. Any other state
         // stops after marking its own groups.
         if (n != 32) {
            break;
         }

         peekDepth++;
         n = peekState(peekDepth);
      }

      cutsceneActive = false;
      lastMessage = "";
      applyFlags(0, true);
      if (stateId < 2) {
         rightSoftKey = 7;
      } else {
         rightSoftKey = 8;
      }

      if (stateId == 20) {
         updateHint();
         initViewport();
      } else if (stateId == 21) {
         leftSoftKey = 5;
         rightSoftKey = 7;
      } else if (stateId == 3) {
         leftSoftKey = 3;
         rightSoftKey = 7;
         setupWorldMapView();
      } else if (stateId == 5) {
         leftSoftKey = 6;
      } else if (stateId == 11) {
         leftSoftKey = 4;
         rightSoftKey = 11;
      } else if (stateId == 12 || stateId == 4) {
         leftSoftKey = 9;
         rightSoftKey = 10;
      } else if (stateId == 13) {
         rightSoftKey = 7;
      } else if (stateId == 14 || stateId == 15 || stateId == 7) {
         leftSoftKey = 6;
      } else if (stateId == 16) {
         leftSoftKey = 6;
         buildBoard();
      } else if (stateId == 17) {
         applyFlags(0, true);
         leftSoftKey = 1;
         rightSoftKey = 11;
         iconBobStart = stateTime;
         layoutCells();
         copyCellPositions();
      } else if (stateId == 18) {
         if (promptTextId == 157) {
            leftSoftKey = 9;
            rightSoftKey = 10;
         } else {
            leftSoftKey = 6;
         }

         showMessage(18, texts[promptTextId]);
      } else if (stateId == 23) {
         updateSoftKeys();
      } else if (stateId != 31) {
         if (stateGroups[3]) {
            // This is the same gold threshold that fails a level in the result state 25. A run
            // still below it gets the layout-9 / command-10 variant.
            if (stateId == 25 && playMode != 1
               && goldIncome + greenCount + bankCoins < getLevelParam(12) + getLevelParam(24)) {
               leftSoftKey = 9;
               rightSoftKey = 10;
            } else {
               leftSoftKey = 6;
            }
         }
      } else {
         leftSoftKey = 6;
      }

      // Dialog states unpause here unless gameMode is 4 or 5.
      if (stateGroups[2]) {
         boolean keepPause = gameMode == MODE_MULTI_SELECTION || gameMode == MODE_SLIDER;
         if (!keepPause) {
            keyRepeatActive = false;
            keyRepeatEnabled = false;
         }
      }

      // With fullReset set, the per-state setup switch is skipped entirely. Only dialog states
      // refresh their menu.
      if (fullReset) {
         if (stateGroups[2]) {
            layoutMenu();
         }
      } else {
         switch (stateId) {
            case 0:
            case 1:
               showMenu(0);
               break;
            case 2:
               // Saving a result sets byte 443 to 0, so the next world-map entry also switches to
               // screen 6 first.
               if (saveData[443] < 1) {
                  playMusic(6, 0);
               }

               initWorldMapScreen();
               break;
            case 3:
            case 6:
            case 8:
            case 9:
            case 11:
            case 16:
            case 17:
            case 18:
            case 22:
            default:
               break;
            case 4:
               showMessage(stateId, texts[148]);
               break;
            case 5:
               dialogStartPos = scriptPos;
               updateEventState();
               renderEventText();
               break;
            case 7:
               if (!showNextAchievement()) {
                  returnToMenu = true;
                  applyIntroState();
               }
               break;
            case 10:
               itemTable = readShortArray(0, 17910, 184, null);
               spawnIntroEffects();
               if (readSaveInt(250) > 0) {
                  if (openUpgradeScreen()) {
                     playMusic(31, 0);
                     replaceState(promptSuppressed ? 14 : 11);
                     queueStatusHints();
                  }
               } else {
                  replaceState(16);
               }
               break;
            case 12: {
               int itemId = getItemTextId(buildingType, promptItemLevel); // 12 = get item description
               int cost = getUpgradeCost(buildingType, promptItemLevel);
               String description = texts[itemId];
               String[] args = new String[]{
                  description, texts[itemId + 1], formatNumberLabel(cost)
               };
               String message = formatString(texts[218], args);
               showMessage(stateId, message);
               break;
            }
            case 12 + 1: {
               String detail;
               if (buildingType >= 14 && buildingType <= 17) {
                  detail = texts[221];
               } else {
                  detail = texts[220];
               }

               showMessage(stateId, detail);
               break;
            }
            case 12 + 2:
               showMessage(stateId, texts[222]);
               break;
            case 12 + 3:
               if (!showNextAchievement()) {
                  popStateValue();
               }
               break;
            case 12 + 7:
               loadLevelResources();
               loadImageGroup(26);
               coverVisible = false;
               // worldNumber % 2 picks screen 5 or 6.
               playMusic(5 + worldNumber % 2, 0);
               initViewport();
               startLevel();
               replaceState(12 + 8);
               if (playMode != 1) {
                  int stageCount = getLevelParam(7);

                  for (int t = 0; t < stageCount; t++) {
                     // unitTypes holds 19 bytes per stage id.
                     tryEnqueueEnemyHint(enemyQueue[t], unitTypes[enemyQueue[t] * 19]);
                  }
               }
               break;
            case 12 + 8:
               if (stage < 2) {
                  beginBattle();
               }
               break;
            case 12 + 9:
               if (tryBeginBoard()) {
                  playSoundOnce(12 + 13);
               } else {
                  playSoundOnce(12 + 14);
               }
               break;
            case 12 + 11:
               queueActionEvent();
               break;
            case 12 + 12:
               showBoardResult();
               break;
            case 12 + 13: {
               int gold = goldIncome + greenCount + bankCoins;
               String resultText;
               if (playMode == 1) {
                  resultText = texts[318];
                  // In playMode 1 only the best freeModeCommandLevel, gold and chain are kept. Each save int is
                  // raised, never lowered.
                  writeSaveInt(422, maxOf(freeModeCommandLevel, readSaveInt(422)));
                  writeSaveInt(426, maxOf(gold, readSaveInt(426)));
                  writeSaveInt(430, maxOf(waveNumber, readSaveInt(430)));
               } else {
                  // Levels are 1-based, while slot fields use levelNumber - 1.
                  resultValues[0] = readSlotField(slotIndex, levelNumber - 1, 0);
                  resultValues[1] = maxOf(
                     0, goldIncome + greenCount + bankCoins - resultValues[0]
                  ); // only gold surpass record by this
                  resultValues[2] = readSlotField(slotIndex, levelNumber - 1, 1);
                  resultValues[3] = maxOf(0, bankCoins - resultValues[2]); // banks surpass record by this
                  int stars = 0;
                  String perfect = texts[313];

                  // A perfect run needs zero kills and every stage cleared. It can only be lost
                  // here, never regained.
                  boolean noKill = killCount == 0 && spawnedCount == getLevelParam(7);

                  perfectRun &= noKill;
                  // Gold below getLevelParam(12) + getLevelParam(24) fails the level with 0
                  // stars. At or above getLevelParam(14) + getLevelParam(24) it earns 3 stars,
                  // or 4 if perfect. Anything in between earns 2.
                  if (gold
                     < getLevelParam(12) + getLevelParam(24)) {
                     resultText = texts[305];
                     playMusic(22, 1);
                  } else {
                     if (gold >= getLevelParam(14) + getLevelParam(24)) {
                        if (perfectRun) {
                           stars = 4;
                        } else {
                           stars = 3;
                        }
                     } else {
                        stars = 2;
                     }

                     String bonus = "";
                     if (playMode != 1 && levelNumber >= 3) {
                        bonus = texts[307];
                     }

                     String[] args = new String[]{perfect, bonus};
                     resultText = formatString(texts[306], args);
                     playMusic(24, 1);
                  }

                  resultValues[4] = stars;
                  if (levelNumber > 0 && stars > 0) {
                     // Stored gold, bank and star records only ever rise, so replaying a level
                     // cannot lower them.
                     gold = maxOf(gold, resultValues[0]); // keep the higher gold record
                     writeSlotField(
                        slotIndex, levelNumber - 1, 0, gold
                     ); // gold last map
                     int banks = maxOf(bankCoins, resultValues[2]);
                     writeSlotField(
                        slotIndex, levelNumber - 1, 1, banks
                     );
                     stars = maxOf(stars, getSlotLevel(slotIndex, levelNumber - 1)); // star
                     setSlotLevel(slotIndex, levelNumber - 1, stars);
                     // Level 25 is the last one. Clearing it sets unlock flag 3 and the ending
                     // once. Other levels unlock the next level only if it has no stars yet.
                     if (levelNumber == 25 && options[3] <= 0) {
                        options[3] = (byte)1;
                        optionsDirty = true;
                     } else if (levelNumber < 25
                        && getSlotLevel(slotIndex, levelNumber) == 0) {
                        writeSaveByte(330, levelNumber + 1); // unlock the next level
                     }
                  }
               }

               checkAchievements();
               // Integer division drops the remainder, so elapsedMs = 2500 adds 2.
               writeSaveInt(418, elapsedMs / 1000 + readSaveInt(418));
               saveData[442] = (byte)slotIndex;
               saveData[443] = 0;
               saveDirty = true;
               saveData[444] = 0;
               saveDirty = true;
               flushSaveData();
               showMessage(stateId, resultText);
               break;
            }
            case 12 + 14: {
               String value = texts[313];
               // This reads the star count stored by state 25 (resultValues[4]), so it must follow
               // that state.
               if (resultValues[4] == 4) {
                  value = texts[315];
               } else if (resultValues[4] == 3) {
                  value = texts[314];
               }

               String perfect = value;
               String bonus = "";
               if (playMode != 1 && levelNumber >= 3) {
                  bonus = texts[309];
               }

               String[] args = new String[]{perfect, bonus};
               showMessage(stateId, formatString(texts[308], args));
               break;
            }
            case 12 + 15: {
               // readSaveByte(336) offsets into the text block starting at 69.
               String value = texts[69 + readSaveByte(336)];
               String message = texts[312];
               showMessage(stateId, replacePlaceholder(message, value, 1));
               break;
            }
            case 12 + 16:
               String suffix = playMode != 1 && levelNumber >= 3 ? texts[311] : "";
               showMessage(
                  stateId, replacePlaceholder(texts[310], suffix, 1)
               );
               break;
            case 12 + 17:
               if (!showNextAchievement()) {
                  finishLevel(stateId, true);
               }
               break;
            case 12 + 18:
               showMessage(stateId, texts[68]);
               break;
            case 12 + 19:
               showMessage(stateId, buildHighScoreText());
               break;
            case 12 + 20:
               showPendingHint();
         }
      }
   }

   private static void handleInput(int state, int action, int dx, int dy) {
      // This branch runs before the input-lock check. Because stage must equal 2, it only
      // fires for confirm (action 3) on board state 20 at stage 2. It then moves on to stage 3.
      if (state == 20 && stage >= 2 && stage < 5 && stage == 2 && action == 3) {
         int unit = 1;

         // units holds 35 records of 47 ints each, and unit numbers start at 1 to match the route
         // table.
         for (int offset = 0; offset < 1645; offset += 47) {
            if (units[offset] != 0 && units[offset + 1] == 1) {
               int routeEnd;
               // walk to the last point of this unit's route
               for (routeEnd = (unit - 1) * 3 * 20; waypoints[routeEnd + 3] > 0; routeEnd += 3) {
               }

               if (updatePathPosition(unit, waypoints[routeEnd])) {
                  units[offset + 6] = units[offset + 10] = units[offset + 8] + 1;
                  units[offset + 7] = units[offset + 11] = units[offset + 9] + 1;
                  units[offset + 16] = -1;
               }
            }

            unit++;
         }

         setPhase(3);
         if (delayTimer > 0
            || peekState(0) == 32 && cutsceneActive && cutsceneState[11] != 0 && cutsceneState[10] < cutsceneState[13]) {
            freeSlotsOfType(13);
            freeSlotsOfType(10);
         }
         return;
      }

      // All other input is dropped while delayTimer is positive, or while a special on top state 32
      // is still running (cutsceneState[10] < cutsceneState[13]).
      if (delayTimer <= 0
         && (peekState(0) != 32 || !cutsceneActive || cutsceneState[11] == 0 || cutsceneState[10] >= cutsceneState[13])) {
         // On canvases 280 pixels tall or less, state 22 is handled like board state 20.
         boolean compactBoard = state == 22 && stateTime <= 280;
         // Actions 1 and 2 always go to the default handler, whatever the state.
         if (action != 1 && action != 2) {
            if (state == 0) {
               // The chosen entry combines chosenIndex and dpadX over 17 entries for state 0 and
               // 4 entries for state 1.
               showMenu(positiveModulo(chosenIndex + dpadX, 17));
               return;
            }

            if (state == 1) {
               showMenu(positiveModulo(chosenIndex + dpadX, 4));
               return;
            }

            if (state != 32 || action != 3) {
               if (state == 3) {
                  handleNavigation(action, dx, dy);
                  return;
               }

               if (state == 20 || compactBoard || state == 21 || state == 11) {
                  if (stage >= 2 && stage < 5 || stateGroups[4]) {
                     if (action == 4) {
                        if (compactBoard) {
                           state = 20;
                        }

                        // direction packed as (dx << 16) | dy
                        int direction = dx << 16 & ~0xffff | dy & 0xffff;
                        int node = findBuildingAt(cameraTargetX, cameraTargetY);
                        int nodeType = 0;
                        if (node > 0) {
                           // Node ids are 1-based and each node record holds 6 ints: [0] type, [1]
                           // x, [2] y. The loop below covers 45 records.
                           nodeType = buildings[(node - 1) * 6];
                        }

                        int layer = cursorLayer;
                        int target = 0;
                        // Only node types 9..12 keep the cursor on layer 1. Any other node drops
                        // it back to layer 0.
                        if (cursorLayer == 1 && (nodeType < 9 || nodeType > 12)) {
                           layer = 0;
                        }

                        if (node > 0) {
                           boolean down = (short) direction > 0;
                           boolean right = direction >> 16 > 0;
                           boolean left = direction >> 16 < 0;
                           // Layer switches happen only at fixed buildings: a ramp leads up to
                           // nearestGuardSlot, and the lift leads up to farthestGuardSlot. Leaving nearestGuardSlot to
                           // the left needs a frontLightSlot. Leaving farthestGuardSlot to the right needs
                           // the lift to be at least 3 columns right of the cursor.
                           if (node == frontHeavySlot && right || node == frontLightSlot && down) {
                              layer = 1;
                              target = nearestGuardSlot;
                           } else if (node == headquartersSlot && down) {
                              layer = 1;
                              target = farthestGuardSlot;
                           } else if (node == nearestGuardSlot && left) {
                              if (frontLightSlot != 0) {
                                 layer = 0;
                                 target = frontLightSlot;
                              }
                           } else if (node == farthestGuardSlot && right
                              && buildings[(headquartersSlot - 1) * 6 + 1] - cameraTargetX >= 3) {
                              layer = 0;
                              target = headquartersSlot;
                           }
                        }

                        if (layer != cursorLayer) {
                           cursorLayer = layer;
                           updateSelectableTiles();
                        }

                        if (target <= 0) {
                           // pick the nearest node lying in the pressed direction
                           int screenPos = encodeTilePosition(cameraTargetX, cameraTargetY);
                           // The origin is the cursor's screen position with each coordinate
                           // divided by 10 and repacked in the same high/low layout. Candidates
                           // are compared against it at the same scale.
                           int origin = (screenPos >> 16) / 10 << 16 & ~0xffff
                              | (short) screenPos / 10 & 0xffff;
                           int best = -1;
                           int fallback = -1;
                           int bestScore = Integer.MAX_VALUE;
                           int bestDistance = Integer.MAX_VALUE;
                           int originX = origin >> 16;
                           short originY = (short) origin;
                           boolean horizontal = direction >> 16 != 0;

                           for (int n = 0; n < 270; n += 6) {
                              if (buildings[n] != 0) {
                                 int nodeX = buildings[n + 1];
                                 int nodeY = buildings[n + 2];
                                 if ((nodeX != originX || nodeY != originY)
                                    && readBit(selectableTiles, nodeY * 40 + nodeX) > 0) {
                                    int pos = encodeTilePosition(nodeX, nodeY);
                                    int posX = (pos >> 16) / 10;
                                    int posY = (short) pos / 10;
                                    int deltaX = -(originX - posX);
                                    int deltaY = -(originY - posY);
                                    int maxX;
                                    int maxY;
                                    if (horizontal) {
                                       maxX = Integer.MAX_VALUE;
                                       maxY = 5;
                                    } else {
                                       maxX = 5;
                                       maxY = Integer.MAX_VALUE;
                                    }

                                    // A node qualifies only if the dot product with the pressed
                                    // direction is positive and it lies within 45 degrees of that
                                    // axis. Nodes behind the cursor or mostly off to the side are
                                    // ignored.
                                    if (deltaX * (direction >> 16) + deltaY * (short) direction > 0
                                       && (horizontal && abs(deltaY) <= abs(deltaX)
                                          || !horizontal && abs(deltaX) <= abs(deltaY))) {
                                       int distance = deltaX * deltaX + deltaY * deltaY;
                                       // Nodes within 5 units across the axis are scored as main
                                       // distance plus twice the cross distance. For example,
                                       // deltaX 4 and deltaY 3 on a horizontal move scores 4 + 6 =
                                       // 10. Nodes outside that band are only a fallback, picked
                                       // by squared distance.
                                       if (abs(deltaX) <= maxX && abs(deltaY) <= maxY) {
                                          int nodeScore;
                                          if (horizontal) {
                                             nodeScore = abs(deltaX) + abs(deltaY) * 200 / 100;
                                          } else {
                                             nodeScore = abs(deltaY) + abs(deltaX) * 200 / 100;
                                          }

                                          if (nodeScore < bestScore) {
                                             bestScore = nodeScore;
                                             best = nodeX << 16 & ~0xffff | nodeY & 0xffff;
                                          }
                                       } else if (distance < bestDistance) {
                                          bestDistance = distance;
                                          fallback = nodeX << 16 & ~0xffff | nodeY & 0xffff;
                                       }
                                    }
                                 }
                              }
                           }

                           // A banded candidate always beats a fallback. If both stay -1 the
                           // cursor does not move, but event 51 is still queued below.
                           int chosen = best != -1 ? best : fallback;
                           if (chosen >= 0) {
                              setPlayerTile(chosen >> 16, (short) chosen);
                           }
                        } else {
                           setPlayerTile(buildings[(target - 1) * 6 + 1], buildings[(target - 1) * 6 + 2]);
                        }

                        freeSlotsOfType(51);
                        if (state == 11) {
                           prepareItemPrompt();
                        }
                        return;
                     }

                     if (action == 3 && stage != 2) {
                        if (state == 20 || compactBoard) {
                           handleSelection();
                           return;
                        }

                        if (state == 21) {
                           handleSlotAction();
                           return;
                        }

                        if (state == 11) {
                           handleAction(state, action);
                        }
                     }
                  }
                  // On board states, any action other than move (4) or confirm (3) is swallowed.
                  // So is any action when stage is outside 2..4 and group 4 is not marked.
                  return;
               }

               // Confirm in states 12, 14, 15, 7, 4 and 5 goes straight to the default handler.
               // Other input goes to dialog (group 2, except 22), list (group 5), or default
               // (group 3 and state 31). Everything else is ignored.
               if (state != 12 && state != 14 && state != 15 && state != 7 && state != 4 && state != 5
                  || action != 3) {
                  if (stateGroups[2] && state != 22) {
                     handleBoardInput(state, action, dx, dy);
                     return;
                  }

                  if (stateGroups[5]) {
                     handlePlacementInput(state, action, dx, dy);
                     return;
                  }

                  if (!stateGroups[3] && state != 31) {
                     return;
                  }
               }
            }

            handleAction(state, action);
            return;
         }

         handleAction(state, action);
      }
   }

    private static void handleAction(int action, int key) {
        int canAct = 0;
        // Menu actions and paging act only once any active prompt has finished. A prompt counts as
        // finished when cutsceneState[11] is 0 or cutsceneState[10] has reached cutsceneState[13].
        if (cutsceneActive && (cutsceneState[11] == 0 || cutsceneState[10] >= cutsceneState[13])) {
            canAct = 1;
        }
        // Keys 1 and 3 share the confirm branch below. Key 2 takes this branch. Any other key does
        // nothing.
        if (key != 1 && key != 3) {
            if (key == 2) {
                if (action < 2) {
                    popStateValue();
                    return;
                }
                if (action == 3) {
                    handleNavigation(key, 0, 0);
                    return;
                }
                if (action == 4) {
                    if (canAct != 0) {
                        popStateValue();
                    }
                    return;
                }
                if (action == 11) {
                    enterSaveMenu();
                    return;
                }
                if (action == 17) {
                    if (isBoardFull()) {
                        finishBoard();
                        return;
                    }
                    showPrompt(157);
                } else {
                    if (action == 18) {
                        if (canAct != 0) {
                            handleSoftKey(key);
                        }
                        return;
                    }
                    if (action == 12 || action == 13) {
                        if (canAct != 0) {
                            popStateValue();
                        }
                        return;
                    }
                    if (action == 21) {
                        resetBoard();
                        return;
                    }
                    if (action == 25) {
                        if (canAct != 0) {
                            finishLevel(action, false);
                        }
                        return;
                    }
                    leaveGame();
                }
            }
        } else {
            // While a prompt is still running (mode non-zero and cutsceneState[10] below
            // cutsceneState[13]), keys 1 and 3 are ignored entirely.
            if (cutsceneActive && cutsceneState[11] != 0 && cutsceneState[10] < cutsceneState[13]) {
                return;
            }
            // first scroll the text page forward while there is more to show
            if (canAct != 0 && pageIndex < pageCount - 1) {
                int line = pageIndex + 1;
                while (true) {
                    int scrolled;
                    // Once lineLimit is reached nothing scrolls, and the press falls through to
                    // the action handling below.
                    if (line >= lineLimit) {
                        scrolled = 0;
                    } else {
                        // Advance while the next line still ends within one page of the current
                        // line and stays at or below lastScrollLine.
                        if (lineBreaks[line] - lineBreaks[pageIndex] <= visibleTextHeight && line <= lastScrollLine) {
                            line++;
                            continue;
                        }
                        // Step back to the last line that fits. If that is the current line,
                        // meaning one line is taller than a page, move one line anyway so each
                        // press still scrolls.
                        line--;
                        if (pageIndex != line) {
                            pageIndex = line;
                        } else {
                            pageIndex++;
                        }
                        // The scroll target is the line offset shifted left by 10, relative to
                        // textScrollY. For example, an offset of 40 gives 40960 - textScrollY.
                        scrollTo(500, (lineBreaks[pageIndex] << 10) - textScrollY);
                        scrolled = 1;
                    }
                    if (scrolled != 0) {
                        keyRepeatActive = false;
                        return;
                    }
                    break;
                }
            }
            if (action == 20) {
                clearPlayerOrders();
            } else if (action == 21) {
                handleSlotAction();
            } else if (action == 3) {
                handleNavigation(key, 0, 0);
            } else if (action == 4) {
                confirmStageChoice();
            } else {
                if (action != 5) {
                    if (action != 11 && action != 12 && action != 14) {
                        if (action == 15 || action == 7) {
                            replaceState(action);
                            return;
                        }
                        if (action == 16) {
                            if (!nextMessage()) {
                                replaceState(17);
                            }
                            return;
                        }
                        if (action == 17) {
                            handlePlacementInput(action, 3, 0, 0);
                            return;
                        }
                        if (action == 18) {
                            handleSoftKey(key);
                            return;
                        }
                        // Without canConfirm, action 23 falls through and can still reach
                        // finishLevel when stateGroups[3] is set.
                        if (action == 23 && canConfirm) {
                            replaceState(24);
                            return;
                        }
                        if (action == 24) {
                            // Input is unlocked before the menu closes and the active unit gets
                            // its target.
                            coverVisible = false;
                            popStateValue();
                            resolveCombat(playerUnit, computeBoardResult());
                            return;
                        }
                        // While stateGroups[3] is set, every action not handled above is sent to
                        // finishLevel as confirmed.
                        if (stateGroups[3] || action == 31) {
                            finishLevel(action, true);
                            return;
                        }
                        if (action == 32) {
                            pendingMessage = -1;
                            keyRepeatActive = false;
                            if (nextMessage < 0) {
                                popStateValue();
                                return;
                            }
                            // The queued script is cleared before it runs, so it runs only once.
                            pendingMessage = nextMessage;
                            nextMessage = -1;
                            showPendingHint();
                        }
                    } else {
                        if (action == 14) {
                            enterSaveMenu();
                        } else {
                            if (action != 11) {
                                if (action == 12) {
                                    // buy the selected item and apply it to the slot
                                    int cost = getUpgradeCost(buildingType, promptItemLevel);
                                    // The cost is deducted from flag 258 and the balance is
                                    // clamped at 0.
                                    writeSaveInt(258, maxOf(0, readSaveInt(258) - cost));
                                    int slot = promptItemSlot;
                                    int tier = promptItemLevel;
                                    int kind = buildingType;
                                    // buildings holds 6 ints per slot, and slot numbers start at 1.
                                    // Field 3 stores the bought tier.
                                    buildings[(slot - 1) * 6 + 3] = tier;
                                    if (kind >= 1 && kind <= 6) {
                                        if (tier == 1) {
                                            // Kinds 1 to 6 use stats two apart: 290..300 for tier
                                            // 1 and 302..312 for higher tiers. For example, kind 3
                                            // at tier 2 increments stat 306.
                                            writeSaveByte(290 + (kind - 1 << 1), readSaveByte(290 + (kind - 1 << 1)) + 1);
                                        } else {
                                            writeSaveByte(302 + (kind - 1 << 1), readSaveByte(302 + (kind - 1 << 1)) + 1);
                                        }
                                    } else if (kind >= 9 && kind <= 12) {
                                        // Kinds 9 to 12 map to stats 320, 322, 324 and 326.
                                        writeSaveByte(320 + (kind - 9 << 1), 1 + readSaveByte(320 + (kind - 9 << 1)));
                                    } else if (kind >= 14 && kind <= 17) {
                                        // For kinds 14 to 17, the first purchase sets the kind's
                                        // bit in flag 274 and a repeat purchase sets it in flag
                                        // 282.
                                        if ((readSaveInt(274) & 1 << kind) != 0) {
                                            writeSaveInt(282, 1 << kind | readSaveInt(282));
                                        } else {
                                            writeSaveInt(274, 1 << kind | readSaveInt(274));
                                        }
                                    } else if (kind == 8) {
                                        writeSaveByte(314, tier);
                                    } else if (kind == 7) {
                                        writeSaveByte(318, tier);
                                    } else if (kind == 13) {
                                        writeSaveByte(316, tier);
                                    } else if (kind == 19) {
                                        writeSaveByte(338, tier);
                                    }
                                    buildTimer = 600;
                                    computeBuildingBounds(markerRect, promptItemSlot);
                                    int position;
                                    addSpritesOverMarker(position = drawOrderForTile(buildings[(promptItemSlot - 1) * 6 + 1], buildings[(promptItemSlot - 1) * 6 + 2])
                                            + (drawOrderForTile(0, 1) >> 1 & 0xfffff00), 600, 0);
                                    spawnEffect(51, 0, 600, true);
                                    playSound(17, 1, 1);
                                    popStateValue();
                                    // The bought level is now the building's own, so the prompt
                                    // offers the next one, or nothing at the top level.
                                    prepareItemPrompt();
                                    // Saving happens only after every stat, flag and effect has
                                    // been applied.
                                    flushSaveData();
                                }
                                return;
                            }
                            int cost;
                            if ((cost = getUpgradeCost(buildingType, promptItemLevel)) > 0) {
                                int affordable = 0;
                                if (readSaveInt(258) >= cost) {
                                    affordable = 1;
                                }
                                // This opens menu 12 when the flag-258 balance covers the cost,
                                // and menu 13 otherwise. Items with no cost open nothing.
                                pushState(13 - affordable);
                            }
                        }
                    }
                    return;
                }
                // Dialog advances only when neither the in nor the out transition is running.
                int progressIn = timers[6];
                int progressOut = timers[7];
                if (progressIn == 0 && progressOut == 0) {
                    if (scriptPos < dialogScript.length) {
                        scriptPos += 2;
                        // In slotIndex 1, an entry whose second value is 409 is skipped.
                        if (dialogScript[scriptPos] != -1 && dialogScript[scriptPos + 1] == 409 && slotIndex == 1) {
                            scriptPos += 2;
                        }
                        cutsceneActive = false;
                        lastMessage = "";
                        // A change in the script entry's first value starts a transition
                        // (timers[7] = 16384) instead of showing the next line directly. A
                        // value of -1 is not shown as a line.
                        if (dialogScript[scriptPos] != dialogScript[scriptPos - 2]) {
                            timers[7] = 16384;
                            timers[8] = 1024;
                        } else if (dialogScript[scriptPos] != -1) {
                            updateEventState();
                        }
                    }
                    keyRepeatActive = false;
                }
            }
        }
    }

    private static void paintScreen(int screen) {
        graphics.setColor(0);
        // The whole 240 by 320 screen is cleared before each frame.
        graphics.fillRect(0, 0, 240, 320);
        if (screen != 1 && screen != 0) {
            if (stateGroups[0]) {
                mapOriginX = -cameraPos[0];
                mapOriginY = -cameraPos[1];
                if (screen == 5 && eventType == 0) {
                    clearScreen();
                } else if (screen != 7 && (screen != 5 || eventType != 2)) {
                    int baseX = -cameraPos[0];
                    int cameraY;
                    int baseY = (cameraY = -cameraPos[1]) + (screenLayout[6] >> 1);
                    clearScreen();
                    for (int world = 0; world < 5; world++) {
                        computeCellRect(point, world);
                        int worldX = baseX + point[0];
                        int worldY = baseY + point[1];
                        // draw the back levels first, alternating from both ends
                        for (int k = 0; k < 5; k++) {
                            // For k = 0..4 this gives level indices 0, 4, 1, 3, 2, so the outer
                            // levels are drawn before the middle one. Keep this order, or the
                            // levels will overlap differently.
                            int levelIndex = (k & 1) == 1 ? 4 - (k >> 1) : k >> 1;
                            int angle;
                            // The world's wrapped angle, minus 2048 per level index, is clamped to
                            // 0..16384. Values above 8192 put the level on the front ring (radius
                            // 39, sprite base 873). Lower values put it on the back ring (radius
                            // 28, sprite base 878).
                            int clamped = clampValue(angle = positiveModulo(worldAnimProgress[world + 25], 10240) - (levelIndex << 11), 0, 16384);
                            int front = 0;
                            if (clamped > 8192) {
                                front = 1;
                            }
                            int radius = front != 0 ? 39 : 28;
                            // Distance is 0 when the clamped angle is at 8192 and reaches the full
                            // radius at either end. For example, 16384 with radius 39 gives 8192 *
                            // 39 >> 13 = 39.
                            int distance = abs(clamped - 8192) * radius >> 13;
                            computeLabelRect(point, levelIndex, distance);
                            int x = worldX + point[0];
                            int y = worldY + point[1];
                            int sprite;
                            drawFrame(sprite = (front != 0 ? 873 : 878) + getSlotLevel(slotIndex, world * 5 + levelIndex), x, y, 3, 0);
                        }
                        int selected = 0;
                        if (selectedWorld == world) {
                            selected = 1;
                        }
                        // This rounds worldAnimProgress[world] / 4096 to the nearest whole number. For
                        // example, 16384 gives (65536 + 8192) >> 14 = 4 pixels of lift.
                        int lift = (worldAnimProgress[world] << 2) + 8192 >> 14;
                        drawFrame(857, worldX, worldY, 33, 0);
                        int icon;
                        // Each world has three icons: +0 for open and unselected, +1 for open and
                        // selected, +2 for closed.
                        drawFrame(icon = 858 + world * 3 + (isWorldUnlocked(slotIndex, world) ? selected : 2), worldX, worldY - lift, 33, 0);
                        if (selected != 0 && selectedLevel >= 0) {
                            computeLabelRect(point, selectedLevel, 39);
                            int markerX = worldX + point[0];
                            int markerY = worldY + point[1];
                            // The drop is 39 * 4 = 156 when worldAnimProgress[world + 25] is 0, and
                            // shrinks to 0 as it reaches 16384.
                            int drop = (16384 - worldAnimProgress[world + 25]) * 39 >> 12;
                            // The anchor is bottom-centre and the clip ends at markerY. The marker
                            // therefore stays hidden below its resting point and rises into view
                            // as the drop shrinks.
                            setClipRect(0, 0, 240, markerY);
                            drawFrame(856, markerX, markerY + drop, 33, 0);
                            setClipRect(0, 0, 240, 320);
                        }
                    }
                    int showInfo = 0;
                    if (screen != 5) {
                        showInfo = 1;
                    }
                    if (showInfo != 0) {
                        drawFramedBox(2, 120 - (screenLayout[4] >> 1), 5, screenLayout[4], screenLayout[5]);
                        graphics.setColor(TEXTCOLOR_MAIN);
                        drawText(1024, texts[142 + selectedWorld], 120, 13, 17);
                        if (selectedLevel >= 0) {
                            int textY = 13 + getFontHeight(1024);
                            // Level numbers start at 1. For example, world 2 level 3 is level 14.
                            int levelNumber = selectedWorld * 5 + selectedLevel + 1;
                            drawText(1024, replacePlaceholder(texts[141], new StringBuffer().append(levelNumber).toString(), 1), 120, textY, 17);
                            int messageId = -1;
                            int levelState;
                            // Level state 4 shows text 151 and state 3 shows text 150. Other
                            // states show no extra line.
                            if ((levelState = getSlotLevel(slotIndex, selectedWorld * 5 + selectedLevel)) == 4) {
                                messageId = 151;
                            } else if (levelState == 3) {
                                messageId = 150;
                            }
                            if (messageId != -1) {
                                int nextY = textY + getFontHeight(1024);
                                drawText(1024, texts[messageId], 120, nextY, 17);
                            }
                        }
                    }
                } else {
                    clearScreen();
                }
                if (screen == 5) {
                    int progressIn = timers[6];
                    int progressOut = timers[7];
                    if (portraitFrame != -1) {
                        if (eventType == 1) {
                            fillPattern(63);
                        }
                        int slide;
                        if (progressIn > progressOut) {
                            slide = computeAttenuation(progressIn, 0, 8192, 0);
                        } else {
                            slide = computeAttenuation(progressIn, 8192, 0, 0);
                        }
                        if (slide > 0) {
                            slide = -slide;
                        }
                        int spriteW;
                        int margin;
                        // The margin is the smaller of a quarter of the sprite width and an eighth
                        // of the space left after two sprite widths. For example, width 80 gives
                        // minOf(20, 10) = 10 and x = 50, which mirrors to 190 when speakerCode is 0.
                        int portraitX = (margin = minOf((spriteW = getFrameWidth(portraitFrame)) >> 2, 240 - (spriteW << 1) >> 3)) + (spriteW >> 1);
                        if (speakerCode == 0) {
                            portraitX = 240 - portraitX;
                        }
                        // The portrait sits at the bottom edge and is pushed down by |slide| /
                        // 16384 of its height. A slide of 8192 hides half of it.
                        int portraitY = 320 + (abs(slide) * getFrameHeight(portraitFrame) >> 14);
                        drawFrame(portraitFrame, portraitX, portraitY, 33, 0);
                    }
                }
                drawSlots(firstSlot, Integer.MAX_VALUE);
                drawCutscene();
                return;
            }
            if (stateGroups[5]) {
                drawScreen();
                return;
            }
            if (stateGroups[1]) {
                mapOriginX = -cameraPos[0];
                mapOriginY = screenLayout[0] - cameraPos[1];
                drawMapContent(screen);
            }
            return;
        }
        clearScreen();
        graphics.setColor(13925550);
        if (messageSlideX == 0) {
            int textY = getFontHeight(1024) >> 1;
            drawScrollingText(1024, tickerText, 0, textY, tickerWidth, 240, 0);
        }
        graphics.setColor(TEXTCOLOR_MAIN);
        drawCutscene();
        if (!arrowsHidden) {
            int shift = 0;
            int progress = cutsceneState[12];
            int arrowMode;
            if ((arrowMode = cutsceneState[11]) == 2 || arrowMode == 3) {
                if (arrowMode == 2) {
                    progress = 16384 - progress;
                }
                // The arrows shift by up to 60 pixels at progress 16384. Mode 2 counts the
                // progress the other way.
                shift = progress * 15 << 2 >> 14;
            }
            drawFrame(1, arrowX - shift, arrowY, 3, 1);
            drawFrame(1, 240 - arrowX + shift, arrowY, 3, 3);
        }
    }

    private static void finishLevel(int action, boolean confirmed) {
        if (confirmed) {
            if (action == 25 && playMode != 1) {
                // If the collected total reaches the sum of the two level values, prompt 26 is
                // shown instead of loading the next level.
                if (goldIncome + greenCount + bankCoins >= getLevelParam(12) + getLevelParam(24)) {
                    replaceState(26);
                    return;
                }
                loadBuildings(worldNumber);
                resetStackWith(19);
            } else {
                // Each prompt threshold is tested in turn. The action sent back by the prompt is
                // higher, so each prompt (27 to 31) is shown at most once on the way to finishing.
                if (action < 27 && playMode != 1 && levelNumber >= 3) {
                    replaceState(27);
                    return;
                }
                if (action < 28 && playMode != 1 && resultValues[0] > 0) {
                    replaceState(28);
                    return;
                }
                if (action <= 29 && achievementMask != 0) {
                    replaceState(29);
                    playSound(23, 1, 1);
                    return;
                }
                if (playMode == 1 && action < 30) {
                    replaceState(30);
                    return;
                }
                if (playMode == 1 && action < 31) {
                    replaceState(31);
                    return;
                }
                if (playMode != 1) {
                    unloadLevel();
                    currentMusicId = -1;
                    clearUnitData();
                    resetTimers();
                    unloadImageGroup(26);
                    resetStackWith(2);
                    return;
                }
                returnToMenu = true;
                applyIntroState();
            }
            return;
        }
        // Unconfirmed action 25 completes the level only while the collected total is below the
        // threshold. Every other unconfirmed case goes back to the menu.
        if (action == 25 && playMode != 1 && goldIncome + greenCount + bankCoins < getLevelParam(12) + getLevelParam(24)) {
            returnToMenu = true;
            applyIntroState();
            return;
        }
        leaveGame();
    }

    private static void updateHint() {
        leftSoftKey = -1;
        if (stage >= 2 && stage < 5 && playerUnit > 0) {
            int ammo = findFreeOrderSlot(playerUnit);
            // When field 1 of the unit (47 ints per unit, numbered from 1) is 2, one ammo is held
            // back and does not count towards the hint.
            if (units[(playerUnit - 1) * 47 + 1] == 2) {
                ammo = maxOf(0, ammo - 1);
            }
            if (ammo > 0) {
                leftSoftKey = 0;
            }
        }
    }

    private static void markRow(int x, int y, int length) {
        while (length-- > 0) {
            // The grid is 50 tiles wide. A run that goes past column 49 continues onto the next
            // row.
            setBit(blockedCells, y * 50 + x);
            x++;
        }
    }

    // diagonal steps cost 14, straight steps 10
    private static int stepCost(int dx, int dy) {
        int sum;
        if ((sum = abs(dx) + abs(dy)) == 2) {
            return 14;
        }
        return 10;
    }

    private static int heuristic(int x, int y) {
        // This is the Manhattan distance in the same units as stepCost. One diagonal step away
        // gives 20, while the step actually costs 14.
        return (abs(targetX - x) + abs(targetY - y)) * 10;
    }

    // takes a node from the free list and inserts it into the open list
    private static int addNode(int x, int y, int parent, int cost) {
        // Requires a non-empty free list, because freeNode is used without checking for -1.
        int node = freeNode;
        freeNode = pathNodes[freeNode * 6 + 5];
        int estimate = cost + heuristic(x, y);
        // Each node holds 6 shorts: cost, estimate, x, y, parent and next. Values above 32767
        // wrap.
        pathNodes[node * 6] = (short) cost;
        pathNodes[node * 6 + 1] = (short) estimate;
        pathNodes[node * 6 + 2] = (short) x;
        pathNodes[node * 6 + 3] = (short) y;
        pathNodes[node * 6 + 4] = (short) parent;
        pathNodes[node * 6 + 5] = -1;
        insertOpen(node);
        // The tile is marked as soon as it is queued, so no tile enters the open list twice.
        setBit(queuedCells, y * 50 + x);
        return node;
    }

    // keeps the open list sorted by estimated total cost
    private static void insertOpen(int node) {
        if (openList == -1) {
            openList = node;
            return;
        }
        short estimate = pathNodes[node * 6 + 1];
        int current = openList;
        // A new node with an estimate equal to the head goes first. Further along the list it goes
        // after existing pathNodes with the same estimate.
        if (estimate <= pathNodes[current * 6 + 1]) {
            pathNodes[node * 6 + 5] = (short) openList;
            openList = node;
            return;
        }
        short next;
        short nextEstimate = (next = pathNodes[current * 6 + 5]) != -1 ? pathNodes[next * 6 + 1] : (short) -1;
        while (next != -1 && nextEstimate <= estimate) {
            current = next;
            if ((next = pathNodes[current * 6 + 5]) != -1) {
                nextEstimate = pathNodes[next * 6 + 1];
            }
        }
        pathNodes[current * 6 + 5] = (short) node;
        pathNodes[node * 6 + 5] = next;
    }

    private static void clearPath(int unit) {
        // Each unit owns 20 waypoints of 3 shorts (time, x, y), and units are numbered from 1. A
        // time of -1 marks the end of the list.
        int index = (unit - 1) * 3 * 20;
        for (int k = 0; k < 20; k++) {
            waypoints[index] = -1;
            index += 3;
        }
    }

    private static void addWaypoint(int unit, int x, int y, int distance) {
        // Time is distance * 100 / speed, where speed is field 17 of the unit. For example,
        // distance 50 at speed 25 gives 200. A speed of 0 throws ArithmeticException.
        int time = distance * 100 / units[(unit - 1) * 47 + 17];
        int index = (unit - 1) * 3 * 20;
        int prevX = -1;
        int prevY = -1;
        int prevDx = 0;
        int prevDy = 0;
        // When all 20 entries are already used, the new point is dropped.
        for (int k = 0; k < 20; k++) {
            int empty = 0;
            if (waypoints[index] == -1) {
                empty = 1;
            }
            int pointX = empty != 0 ? x : waypoints[index + 1];
            int pointY = empty != 0 ? y : waypoints[index + 2];
            int deltaX = 0;
            if (k > 0) {
                deltaX = pointX - prevX;
            }
            int deltaY = 0;
            if (k > 0) {
                deltaY = pointY - prevY;
            }
            if (empty != 0) {
                // same direction as the previous segment: replace its end point
                if (k > 0 && signOf(prevDx) == signOf(deltaX) && signOf(prevDy) == signOf(deltaY)) {
                    index -= 3;
                }
                waypoints[index] = (short) time;
                waypoints[index + 1] = (short) x;
                waypoints[index + 2] = (short) y;
                return;
            }
            prevX = pointX;
            prevY = pointY;
            prevDx = deltaX;
            prevDy = deltaY;
            index += 3;
        }
    }

    // moves the unit along its waypoints to the given time; true once the path is finished
    private static boolean updatePathPosition(int unit, int time) {
        boolean finished = false;
        int index = (unit - 1) * 3 * 20;
        int k = 0;
        while (k < 20) {
            short stamp;
            if ((stamp = waypoints[index]) == -1) {
                finished = true;
                index -= 3;
                break;
            }
            // Scan for the first waypoint stamped after the given time.
            if (stamp <= time) {
                index += 3;
                k++;
                continue;
            }
            if (k == 0) {
                // Before the first stamp, the time is held at that stamp so the unit stays on the
                // first point.
                time = stamp;
            }
            break;
        }
        short endTime = waypoints[index];
        int endX = waypoints[index + 1] << 14;
        int endY = waypoints[index + 2] << 14;
        // On an exact stamp, or once the path is finished, the unit snaps to that point.
        if (time != endTime && !finished) {
            index -= 3;
            short startTime = waypoints[index];
            int startX = waypoints[index + 1] << 14;
            int startY = waypoints[index + 2] << 14;
            if (time == startTime) {
                setUnitMoveTarget(unit, startX, startY);
            } else {
                // Positions are interpolated in 14-bit fixed point. For example, from x 2 to x 4
                // over times 100 to 200, time 150 gives 3 << 14.
                setUnitMoveTarget(unit, startX + (endX - startX) * (time - startTime) / (endTime - startTime), startY + (endY - startY) * (time - startTime) / (endTime - startTime));
            }
        } else {
            setUnitMoveTarget(unit, endX, endY);
        }
        return finished;
    }

    private static void loadTables() {
        rowTable = readBytes(0, 17838, 20, null);
        rankThresholds = readShortArray(0, 17858, 32, null);
        patternBits = readBytes(0, 17890, 20, null);
        // Room for 200 queued spawns and 16 buildings. These sizes are fixed here.
        itemCells = new int[200];
        columnStacks = new int[16];
    }

  private static void buildBoard()
  {
    if(playMode != 1 && levelNumber >= 3)
    {
      if(saveData[443] >= 3)
        finishBoard();
      else
      {
        loadImageGroup(28);
        fillInts(columnStacks, 0);
        fillInts(itemCells, 0);
        int totalExp = sumSlotField(slotIndex, 1);
        int newRank = 0;
        int oldRank = readSaveByte(336);
        // The search starts at the stored rank, so the rank never drops and stops at 7.
        for(newRank = oldRank; newRank < 7; newRank++)
          if(totalExp < getThreshold(newRank + 1))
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
        // (10 rows). finishBoard's ten rows cover the largest case.
        boardItemCount = (newRank + 3) * 4;
        int topBit = 0;
        int topIsNew = 0;
        int typeRow = 0;
        // Finds the highest type bit among bits 3..1 over all rows. topIsNew ends as 1 only when
        // the last row raised that maximum, since any later row resets it.
        for(;typeRow < newRank + 3;typeRow++)
        {
          int bit = 0;
          int rowFlags = getTypeFlag(typeRow, 1);
          for(bit = 3; bit > 0; bit--)
            if((rowFlags & 1 << bit) != 0)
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
          patternIndex = first + randomBelow(span);
          messageIndex = 0;
        }
        else
        {
          patternIndex = 0;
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
        // 16384 is 1.0 in 14-bit fixed point; drawScreen hides the panel only while panelHideAmount
        // equals exactly this.
        panelHideAmount = 16384;
        matchedSlots = 0;
        bonusShown = false;
        layoutCells();
        // Current positions start at the targets so nothing slides in on the first frame.
        copyCellPositions();
        int pattern = patternBits[patternIndex];
        writeSaveByte(342, pattern);
        updateCellFlags();
      }
    }
    else
      finishBoard();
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
      // boardItemCount >> 2 is the row count, 3..10, so this picks texts 170..177.
      String firstPart = texts[168 + (boardItemCount >> 2) - 1];
      text = (replacePlaceholder(
        replacePlaceholder(texts[155], firstPart, 1),
        texts[178 + (boardItemCount >> 2) - 1], 2));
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
      text = texts[194 + patternIndex];
    }
    showMessage(peekState(0), text);
    cutsceneBase[11] = 0;
    cutsceneBase[13] = 0;
    cutsceneBase[12] = 16384;
    return true;
  }

  private static void showPrompt(int code)
  {
    // The code is stored before the push so the pushed state can read it.
    promptTextId = code;
    pushState(18);
  }

  private static void handleSoftKey(int key)
  {
    if(promptTextId == 157 && (key == 1 || key == 3))
    {
      finishBoard();
      return;
    }
    popStateValue();
  }

  private static void finishBoard()
  {
    // Per-row results are written once; save byte 443 reaching 3 marks the level as finished, so
    // it is set only after the rows.
    if(saveData[443] < 3)
    {
      int rowCount = boardItemCount >> 2;
      for(int row = 0; row < 10; row++)
      {
        int placed = 0;
        int hasMatch = 0;
        if(row < rowCount)
        {
          for(int idx = 0; idx < 4; idx++)
          {
            int slot = getItemSlot((row << 2) + idx, 0);
            if(slot > 0)
            {
              placed++;
              hasMatch |= (matchedSlots & 1 << slot) != 0 ? 1 : 0;
            }
          }
        }
        // A row is credited with its placed count only if none of its items matched; otherwise it
        // gets 0.
        int credited = hasMatch == 0 ? placed : 0;
        // Two bytes per row: 344..362 for placed and 366..384 for credited. Rows beyond the board
        // get 0.
        writeSaveByte(344 + (row << 1), placed);
        writeSaveByte(366 + (row << 1), credited);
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
    currentMusicId = -1;
    unloadImageGroup(28);
    resetStackWith(19);
  }

  private static void handlePlacementInput(int state, int action, int dx, int dy)
  {
    // While a message or cutscene is up only action 3 is handled.
    if(state == 16 || state == 18)
    {
      if(action == 3)
      {
        handleAction(state, action);
        keyRepeatActive = false;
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
        int oldRow = selectedIndex >= 0 && getCellInfo(selectedIndex, 1) != 0
                   ? getCellInfo(selectedIndex, 0)
                   : -1;
        int col = positiveModulo(selectedIndex + dx, 4);
        // Lines count upward, so pressing up (dy < 0) raises the line. Moving down from line 0
        // gives a negative target, which passes the check below and leaves column selection.
        int line = (selectedIndex / 4) - dy;
        // With 6 columns the upper line holds only two cells drawn one place right (see
        // computeSpritePos), so the column is clamped into that shorter line.
        if(dy != 0 && gridCols == 6 && line >= 0)
          col = clampValue(col + dy, 0, 2 + dy);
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
        int cursorRow = cursorIndex >> 2;
        for(int index = 0; index < gridCols; index++)
        {
          int rowHere = getCellInfo(index, 0);
          int countHere = getCellInfo(index, 1);
          if(cursorRow == rowHere && countHere > 0 && countHere < gridRows)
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
          setCellInfo(column, 0, cursorRow);
          setCellInfo(column, 1, count);
          // Slot encoding is column * 2 + count, where count is 1 or 2, so slots are 1-based and 0
          // means not placed. layoutCells decodes slot - 1: column 3, second item gives slot 8,
          // then 7, which is column 7 >> 1 = 3 and position 7 & 1 = 1.
          int itemSlot = column * 2 + count;
          setItemSlot(cursorIndex, 0, itemSlot);
          // After placing, the cursor jumps to the next free item on the right, else on the left.
          if(!moveCursor(cursorIndex, 1))
            moveCursor(cursorIndex, -1);
          boolean matches = true;
          int flags = getTypeFlag(cursorRow, 1);
          // A placement matches when every type bit of its row has pattern value 0 or 1.
          for(int bit = 0; bit < 4; bit++)
            if((flags & 1 << bit) != 0 && getCellBits(patternIndex, bit) > 1)
            {
              matches = false;
              break;
            }
          if(matches)
          {
            matchedSlots |= 1 << itemSlot;
            // The first match opens screen 159; later, a full board opens screen 158 once, guarded
            // by flag bit 21.
            if(!bonusShown)
            {
              leftSoftKey = 6;
              showPrompt(159);
              bonusShown = true;
            }
            else if(isBoardFull() && readFlagBit(386, 21) == 0)
            {
              showPrompt(158);
              setFlagBit(386, 21, 1);
            }
          }
          else if(isBoardFull() && readFlagBit(386, 21) == 0)
          {
            showPrompt(158);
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
          for(int item = 0; item < boardItemCount; item++)
          {
            int itemSlot = getItemSlot(item, 0);
            // Only the most recently stacked item of the column matches, so removal is last-in
            // first-out.
            if(itemSlot == (selectedIndex << 1) + count)
            {
              setItemSlot(item, 0, 0);
              matchedSlots &= ~(1 << itemSlot);
              // Removing an item left of the cursor frees a place before it, so the rail offset
              // moves by one cell (16384 = one 49 px step in drawScreen).
              if(cursorIndex > item)
                slidePos += 16384;
              break;
            }
          }
          updateCellFlags();
          layoutCells();
        }
      }
      keyRepeatActive = false;
    }
    // leftSoftKey 1 means selection was left, 2 means it changed.
    if(selectedIndex < 0 && prevSelected != selectedIndex)
      leftSoftKey = 1;
    else if(prevSelected != selectedIndex)
      leftSoftKey = 2;
  }

  // Each cell record holds five ints: slot, current x/y, target x/y.
  private static int getItemSlot(int index, int field)
  {
    return itemCells[index * 5];
  }

  private static void setItemSlot(int index, int field, int value)
  {
    itemCells[index * 5] = value;
  }

  /**
   * Two ints per column: the row index placed there and how many items are stacked.
   */
  private static int getCellInfo(int index, int field)
  {
    return columnStacks[(index << 1) + field];
  }

  private static void setCellInfo(int index, int field, int value)
  {
    columnStacks[(index << 1) + field] = value;
  }

  // Two bits per type, packed in one byte per pattern.
  private static int getCellBits(int index, int bit)
  {
    return patternBits[index] >> (bit << 1) & 3;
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
    return (int)rowTable[(row << 1) + field];
  }

  private static int getThreshold(int rank)
  {
    // Thresholds are the first value of each pair; past the table the threshold reads 0.
    rank <<= 1;
    return rank < rankThresholds.length
            ? rankThresholds[rank]
            : 0;
  }

  private static boolean isBoardFull()
  {
    int placedCount = 0;
    for(int i = 0; i < boardItemCount; i++)
    {
      int itemSlot = getItemSlot(i, 0);
      if(itemSlot > 0)
        placedCount++;
    }
    boolean full = false;
    if(placedCount == gridCols * gridRows)
      full = true;
    return full;
  }

  // Target positions are stored in 14-bit fixed point.
  private static void layoutCells()
  {
    // Free items left of the cursor are counted so the free row starts at -49 per item and the
    // cursor item lands at x 0. With 3 free before it the row starts at -147.
    slideTarget = 0;
    for(int offset = 0; offset != cursorIndex * 5; offset += 5)
      if(itemCells[offset] == 0)
        slideTarget++;
    int freeX = -1 * (49 * slideTarget);
    for(int cell = 0; cell < boardItemCount; cell++)
    {
      int itemSlot = getItemSlot(cell, 0);
      int base = cell * 5;
      int target = base + 3;
      if(itemSlot > 0)
      {
        itemSlot--;
        int stacked = getCellInfo(itemSlot >> 1, 1);
        int shift = 0;
        if(stacked > 1)
          shift = ((itemSlot & 1) << 1) - 1;
        computeSpritePos(point, itemSlot >> 1);
        itemCells[target] = 23 + point[0] + shift * 5;
        itemCells[target + 1] = (-2 + point[1])
                                   + ((shift * 5) >> 2);
      }
      else
      {
        itemCells[target] = freeX;
        itemCells[target + 1] = 28 + screenLayout[7] + screenLayout[9];
        // The cursor item is raised 10 px while no column is selected.
        if(cell == cursorIndex && selectedIndex < 0)
          itemCells[target + 1] = itemCells[target + 1]
                                       - 10;
        freeX += 49;
      }
      // Both targets are stored in 14-bit fixed point.
      itemCells[target] <<= 14;
      itemCells[target + 1] <<= 14;
    }
  }

  private static void copyCellPositions()
  {
    for(int cell = 0; cell < boardItemCount; cell++)
    {
      int base = cell * 5;
      int target = base + 3;
      int current = base + 1;
      itemCells[current] = itemCells[target];
      itemCells[current + 1] = itemCells[target + 1];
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
      pos[1] = screenLayout[7] + screenLayout[8] - 4 - 44 * line;
    }
    else
    {
      pos[0] = -23;
      pos[1] = 28 + screenLayout[7] + screenLayout[9] - 10 - -2;
    }
  }

  /**
   * Steps from the given index until a free item is found; returns false and leaves the cursor
   * unchanged when none lies that way.
   */
  private static boolean moveCursor(int from, int step)
  {
    int rowFlags = getTypeFlag(cursorIndex >> 2, 1);
    from += step;
    for(;from >= 0 && from < boardItemCount;from += step)
    {
      int occupied = itemCells[from * 5];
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
        if(rowFlags != getTypeFlag(cursorIndex >> 2, 1))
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
    int topState = peekState(0);
    int slide = panelHideAmount;
    // Header y slides between screenLayout[14] and screenLayout[7] by panelHideAmount in 14-bit fixed point.
    int raised = slide * screenLayout[14] >> 14;
    int lowered = (16384 - slide) * screenLayout[7] >> 14;
    int headerY = raised + lowered + 10;
    drawFrame(895, 3, headerY, 20, 0);
    int barY = headerY;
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
      int bits = getCellBits(patternIndex, slot);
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
          if(topState == 17)
          {
            int phase = stateTime - iconBobStart;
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
    if(panelHideAmount != 16384)
    {
      panelSlide = panelHideAmount;
      // The panel moves from y 10 at panelHideAmount 0 to 419 - (screenLayout[7] + screenLayout[8]) at 16384.
      panelY = (419 - (screenLayout[7] + screenLayout[8])) * panelSlide
                  + (16384 - panelSlide) * 10 >> 14;
      drawFrame(910 + readSaveByte(338), 120, panelY + (screenLayout[7] + screenLayout[8]), 33, 0);
      int railY = panelY + (screenLayout[7] + screenLayout[9]);
      int railX = 120 - (49 * slidePos >> 14);
      int railStep = 49;
      // positiveModulo makes the first rail tile start at or left of the screen edge for any
      // offset.
      int railStart = positiveModulo(railX, railStep) - railStep;
      for(railX = railStart;railX < 240;railX += railStep)
        drawFrame(897, railX, railY, 20, 0);
      for(int cell = 0; cell < boardItemCount; cell++)
      {
        int field = 1;
        int base = cell * 5;
        int pos = base + field;
        int cellX = 120 + (itemCells[pos] >> 14);
        // Cells more than 24 px outside the 240 px screen are skipped.
        if(cellX >= -1 * 24 && cellX < 264)
        {
          cellY = itemCells[pos + 1] >> 14;
          if(cellY < 28 + screenLayout[7] + screenLayout[9]
                 && cellY >= 28 + screenLayout[7] + screenLayout[9] - 10)
            drawFrame(898, cellX, panelY + (screenLayout[7] + screenLayout[9] + 28), 33, 0);
          drawFrame((cell >> 2) + 182, cellX, panelY + cellY, 33, 0);
          cellSlot = getItemSlot(cell, 0);
          if(cellSlot > 0 && (matchedSlots & 1 << cellSlot) != 0)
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
    if(topState == 16 || topState == 18)
    {
      drawCutscene();
      setClipRect(0, 0, 240, 320);
    }
  }

  private static void updateCellFlags()
  {
    // Stores the animation time so icon bobbing restarts from phase 0.
    iconBobStart = stateTime;
    int typeFlags = 0;
    if(selectedIndex < 0)
    {
      typeFlags = getTypeFlag(cursorIndex >> 2, 1);
    }
    else if(getCellInfo(selectedIndex, 1) > 0)
    {
      int selectedRow = getCellInfo(selectedIndex, 0);
      typeFlags = selectedRow >= 0 ? getTypeFlag(selectedRow, 1) : 0;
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
      tickerText = replacePlaceholder(
        texts[93], String.valueOf(chosenIndex + 1), 1);
      tickerText = replacePlaceholder(tickerText,
        texts[47 + chosenIndex], 2);
    }
    else
    {
      tickerText = replacePlaceholder(
        texts[114], String.valueOf(chosenIndex + 1), 1);
      tickerText = replacePlaceholder(tickerText,
        "4", 2);
    }
    tickerWidth = measureText(1024, tickerText);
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
    int itemCount = countAtLeast(4);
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
      if(perfectRun)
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
      if(itemCount >= 1)
        unlockAchievement(53);
      if(itemCount >= 10)
        unlockAchievement(54);
      if(itemCount >= 25)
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
      if(itemCount == 50)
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
                    new StringBuffer().append(spawnedCount - killCount).toString(), new StringBuffer().append(spawnedCount).toString()
                };
                // Because + binds tighter than |, the 34 is added to the height only. It is added
                // only when spawnedCount > 0, which matches drawIconRow returning 0 for an empty
                // row.
                return measureText(0x400, formatString(texts[81], args)) << 16 | getFontHeight(0x400) + (spawnedCount > 0 ? 34 : 0);
            }

        case 2:
            {
                String[] args = {
                    new StringBuffer().append(reinforcementsDelivered).toString(), new StringBuffer().append(reinforcementCount).toString()
                };
                return measureText(0x400, formatString(texts[81], args)) << 16 | getFontHeight(0x400) + (reinforcementCount > 0 ? 40 : 0);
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
                int sprite = getBuildingFrame(19, 1 + (item - 56));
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
                if((sprite = getBuildingFrame(buildingType, promptItemLevel)) != -1)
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
        // Reached from case 90, and from case 91 when getBuildingFrame gives -1. Both then take the size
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
            int textY = y + drawIconRow(1, y, alpha, spawnedCount, killCount, killedSpawnMask, 24, 34, 6);
            // The shown count climbs with alpha but never goes past spawnedCount - killCount.
            int shown = minOf(alpha * spawnedCount >> 14, spawnedCount - killCount);
            String[] args = {
                new StringBuffer().append(shown).toString(), new StringBuffer().append(spawnedCount).toString()
            };
            drawText(0x400, formatString(texts[81], args), x, textY, 20);
            return;
        }
        if(item == 2)
        {
            int mask = 0;
            // This sets bits reinforcementsDelivered to reinforcementCount-1. For example, reinforcementsDelivered 2 and reinforcementCount 5 give
            // 0b11100. Java takes shift counts mod 32, so slots from 32 up reuse low bits.
            for(int slot = reinforcementsDelivered; slot < reinforcementCount; slot++)
                mask |= 1 << slot;

            int alpha = cutsceneAlpha(0x20200000);
            int textY = y + drawIconRow(2, y, alpha, reinforcementCount, reinforcementCount - reinforcementsDelivered, mask, 40, 40, 10);
            int shown = minOf(alpha * reinforcementCount >> 14, reinforcementsDelivered);
            String[] args = {
                new StringBuffer().append(shown).toString(), new StringBuffer().append(reinforcementCount).toString()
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
            if((sprite = getBuildingFrame(buildingType, promptItemLevel)) != -1)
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
            drawBuilding(frameX, unitY, buildingType, promptItemLevel, 1);
            return;
        }
        if(item == 90)
        {
            int width = getFrameWidth(160);
            // The row uses 80% of the box width. With boxW 200 and a frame width of 16, it draws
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
            drawFrame(readFlagBit(386, 45 + chosenIndex) != 0 ? 41 + chosenIndex : 62, x, y, 0x14, 0);
            return;
        }
        if(item >= 56 && item <= 59)
        {
            drawFrame(58, x, y, 0x14, 0);
            drawFrame(getBuildingFrame(19, 1 + (item - 56)), x + getFrameWidth(58) / 2, y, 0x11, 0);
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
            drawText(0x400, formatTime(elapsedSeconds, true), x + columnWidth, y, 24);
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
                graphics.setColor(TEXTCOLOR_MAIN);
                // The name is centred on 120, so 120 plus half its width is its right edge. The
                // cursor starts there.
                drawText(0x400, "_", 120 + measureText(0x400, name) / 2, y, 20);
            }
        }
    }

    // Draws a centred row of icons and returns the height it used.
    private static int drawIconRow(int kind, int y, int fraction, int count, int split,
            int mask, int size, int height, int gap)
    {
        // fraction is a share of the icons to reveal, where 16384 means all of them. The icons
        // whose bits are set in mask form a second group that is drawn after the first; the row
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
                    // The marked group is pushed so that its last icon ends at the row's right
                    // edge.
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
        arrowsHidden = true;
        messageSlideX = 0;
        cutsceneState[11] = 0;
        lastMessage = "";
        queuedMessage = "";
    }

    private static boolean showNextAchievement()
    {
        keyRepeatActive = false;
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
        queuedMessage = new StringBuffer().append(texts[20]).append(text).toString();
        queuedMessage = text;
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
                box[3] = screenLayout[14] - 10;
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
                // Integer.MIN_VALUE in screenLayout[11] means there is no fixed position and height, so
                // the banner rule applies.
                if(screenLayout[11] != Integer.MIN_VALUE)
                {
                    box[1] = screenLayout[10];
                    box[3] = screenLayout[11];
                } else
                if(portraitFrame != -1)
                {
                    // This is the height left with equal margins at top and bottom; with top 8 it
                    // is 320 - 16 = 304.
                    int available = 320 - (box[1] << 1);
                    if(eventType == 2)
                    {
                        box[3] = available - getFrameHeight(portraitFrame) * 3 / 4;
                    } else
                    {
                        box[3] = available - getFrameHeight(portraitFrame);
                        cutsceneState[6] = 11;
                    }
                    // The height never drops below screenLayout[13].
                    box[3] = maxOf(box[3], screenLayout[13]);
                }
            }
            // Cells 3 to 6 and 10 to 50 report columnWidth as their width. Measuring the combined
            // total sizes the right-aligned number column to its widest value.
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

	private static String buildHighScoreText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i< 10; i++){
			// Uses highScores[0..19]: entries 10 to 19 fill placeholder 1 and entries 0 to 9 fill
			// placeholder 3, over ten lines.
			String entryLine = replacePlaceholder(texts[67], highScores[i + 10] + "", 1);
			entryLine = replacePlaceholder(entryLine, highScoreNames[i], 2);
			entryLine = replacePlaceholder(entryLine, formatNumberLabel(highScores[i]), 3);
			sb.append(entryLine);
		}
		return sb.toString();
	}
	private static void drawCutscene(){
		
		if (cutsceneActive){
			int openProgress = cutsceneState[12];
			boolean isFinished = (openProgress < 0);
			arrowsHidden = isFinished;
			if (isFinished){
				return;
			}
			int tmpViewY = viewY, tmpViewX = viewX, tmpH = boxH, tmpW = boxW;
			int slideOffset = 0;
			// Mode 2 slides in and mode 3 slides out horizontally. The offset is scaled by
			// cutsceneState[14] and the screen width of 240, then the page is treated as fully
			// shown.
			if (cutsceneState[11] == 2){
				slideOffset = computeAttenuation( 16384- openProgress, 0, 8192, 4915);
				slideOffset = slideOffset*(cutsceneState[14] >> 16) *240>>14;
				openProgress = 16384;
			} else if (cutsceneState[11] == 3){
				slideOffset = computeAttenuation(openProgress, 8192, 0, 4915);
				slideOffset = slideOffset*(cutsceneState[14] >> 16) *240>>14;
				openProgress = 16384;
			}
			messageSlideX = slideOffset;
			drawIconAt(cutsceneState[5], tmpViewX + slideOffset, tmpViewY, tmpW, tmpH,0, openProgress);
			if (openProgress == 16384){
				if (cutsceneState[4] == 26){
					if (cutsceneState[7] >= 0x20500000){
						int stripFrame = -1;
						if (resultValues[4] == 4)
							stripFrame = 342;
						else if (resultValues[4] == 3)
							stripFrame = 341;
						int stripH = maxOf(93, 93);
						int stripY = tmpViewY + tmpH - stripH / 2;
						// The strip is drawn only when it fits entirely within the 320-pixel
						// height.
						if (stripFrame != -1 && stripY >= 0 && stripY + stripH < 320)
							drawFrame(stripFrame, viewX + (tmpW >> 1), stripY, 17, 0);
					}
				}
				if (slideOffset == 0){
					graphics.setColor(0);
					drawLayout(boxFontId, textOriginX, textOriginY, textScrollY >> 10);
				}else{
					shiftView(12+cutsceneState[15],172-cutsceneState[3]/2);
					drawLayout(boxFontId, textOriginX, textOriginY, textScrollY >> 10);
				}
				boolean showUpArrow = false;
				if (pageIndex > 0 || textScrollY > 0)
					showUpArrow = true;
				boolean showDownArrow = false;				
				if (pageIndex < pageCount - 1)
					showDownArrow = true;
				drawScrollArrows(showUpArrow, showDownArrow);				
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
			setSessionParams(0, saveData[442], 0, 0);
			saveData[444] = (byte) (1);
			saveDirty = true;
			menuDone = true;
		}
	}	
	
	private static void advanceCutscene(int dt) {
		// Queued status text starts a new cutscene only when none is running or the current one is
		// idle. It resets all 17 state entries from the template.
		if (queuedMessage.length() > 0)
			if (!cutsceneActive || cutsceneState[11] == 0){
				lastMessage = queuedMessage;
				queuedMessage = "";
				System.arraycopy(cutsceneBase, 0, cutsceneState, 0, 17);
				cutsceneActive = true;
				layoutMessageBox();
			}
		
		if (cutsceneActive){
			// cutsceneState[12] is progress in 14-bit fixed point, with 16384 meaning complete.
			// For example, 150 elapsed of 300 gives 8192. A finished mode-3 cutscene stores -1,
			// which drawCutscene treats as gone.
			int sinceOpen = cutsceneState[10] += dt;
			sinceOpen -= cutsceneState[13];
			int openMode = cutsceneState[11];			
			if (openMode != 0 && sinceOpen <= 0 ){
				cutsceneState[12] = (cutsceneState[10] << 14)/cutsceneState[13];							
				return;
			}else if (openMode != 0){
				cutsceneState[11] = 0;
				cutsceneState[12] = (openMode == 3 ? -1 : 16384);
			}
			if (cutsceneState[9] > 0){
				int count = events.length;
				for (int i = 0; i < count; i++)
				if (events[i] == cutsceneState[9]) {
					int time = 0;
					i++;
					int activeStep = 0, stepFraction = 0;
					for (int duration; sinceOpen >= time && i < count && events[i] != -1; time += duration, i++)
					{
						duration = events[i] & 0x3fff;
						int stepId = events[i] >> 20 & 0xff;
						if (stepId > 0) {
							activeStep = stepId;
							stepFraction = 16384;
							if (duration != 0 && sinceOpen < time + duration)
								stepFraction = (sinceOpen - time << 14) / duration;
						}
					}
					cutsceneState[7] = 0x20000000 | activeStep<<20;
					cutsceneState[8] = stepFraction;
					break;
				}
			}
	
		}
	}

	private static void clearStateFlags() {
		clearFlags(stateGroups, false);
		unitDrawOrderDirty = false;
	}

	/**
	 * Returns 16384 once cutsceneState[7] has passed stepTag, the stored fraction while equal, and
	 * 0 before that or when negative. stepTag must carry the same 0x20000000 tag bit.
	 */
	private static int cutsceneAlpha(int stepTag) {
		return cutsceneState[7] >= 0 && cutsceneState[7] >= stepTag ? 16384 - (cutsceneState[7] == stepTag ? 16384 - cutsceneState[8] : 0) : 0;
	}
	
	private static int getLineHeight() {
		return getFontHeight(1024)+ 2*4;
	}	

	private static void drawMenuTitle() {
		clearScreen();
		if (menuPageStack[menuLevel] == 0) {
			if (!confirmOpen) {
				drawFrame(60, 0, 320, 36, 0);
				drawFrame(59, 240, 320, 40, 0);
				drawFrame(61, 240, 0, 24, 0);
			}
			drawFrame(0, 120, getMenuHeight() / 2, 3, 0);
		} else {
			graphics.setColor(0xd47cae);
			int titleId = menuTitleTextId;
			if (titleId != -1) {
				drawText(1024, texts[titleId], 120, getFontHeight(1024) >> 1, 17);
			}
		}
		if (controlMode == 1) {
			drawFramedBox(2, viewX - 12, viewY - 12, boxW + 24, boxH + 24);
		}
	}

	private static int getMenuHeight() {
		if (menuPageStack[menuLevel] == 0) {
			return 76;
		} else {
			int h1 = getFontHeight(1024);
			// For example, a font height of 16 gives 27 here and a total of 43.
			int h2 = (h1 * 3)/4 + 15;
			return h1 + maxOf(h1, h2);
		}
	}

	private static void clearSoftKeys() {
		leftSoftKey = -1;
		rightSoftKey = -1;
	}

	private static void clearDpad() {
		dpadX = 0;
		dpadY = 0;
		// The -1, 0 or 1 values left in dpadX and dpadY are cleared so no held
		// direction keeps acting after the keys are released.
		keyRepeatActive = false;
	}

	private static void onKeyPressed(int key) {
		boolean keyWasRepeating = keyRepeatActive;
		keyRepeatActive = false;
		boolean inState = (stateDepth > 0);
		int topState = inState ? peekState(0)	: -1;
		if (matchesKey(key, 44)) {
			if (inState)
				handleInput(topState, 1, 0, 0);
		} else if (matchesKey(key, 43)) {
			if (inState)
				handleInput(topState, 2, 0, 0);
		} else {
			// start key repeat for a newly held key
			if (keyRepeatEnabled) {
				// Holding the same key again does not restart its repeat timer.
				if (keyWasRepeating == false || key != repeatKey) {
					keyRepeatActive = true;
					repeatKey = key;
					keyRepeatDelay = 400;
				}
			}
			// A press also acts once immediately as a repeat.
			onKeyRepeat(key);
		}
	}	

	private static void onKeyRepeat(int key) {
		boolean inState = stateDepth > 0;
		int topState = (inState ? peekState(0) : -1);

		boolean firePressed = matchesKey(key, 131080);

		dpadX = (matchesKey(key, 131076) ? -1
				: matchesKey(key, 131078) ? 1 : 0);

		dpadY = (matchesKey(key, 131072) ? -1
				: matchesKey(key, 131074) ? 1 : 0);
		if (firePressed) {
			if (inState)
				handleInput(topState, 3, 0, 0);
		} else if (dpadX != 0 || dpadY != 0) {
			if (inState)
				handleInput(topState, 4, dpadX,
						dpadY);
		}
	}	

	private static void updateGame(int deltaMs) {
		int stepCount = 0;
		int stepLength = 25;
		// Elapsed time is capped at 300 and consumed in fixed steps of 25, so a long stall runs at
		// most about 12 steps. For example, stepRemainder 10 with 60 elapsed gives -50, two steps,
		// and 0 left over.
		int ticks = clampValue(deltaMs, 0, 300);
		stepRemainder -= ticks;

		while (stepRemainder < 0) {
				stepRemainder += stepLength;
				stepCount++;
		}
		
		if (stepCount > 0) {
			animFrame += stepCount * stepLength;
			stateTime += stepCount * stepLength;			
			if (keyRepeatEnabled) {

				if (keyRepeatActive) {
					// Repeat timing for a held key: the first repeat comes 400 after the press,
					// then one every 200 after that. The maxOf floor keeps a large step from
					// building up a negative backlog.
					keyRepeatDelay -= stepCount * stepLength;
					if (keyRepeatDelay <= 0) {
						keyRepeatDelay = maxOf(0, keyRepeatDelay + 200);
						onKeyRepeat(repeatKey);
					}
				}
			}

			if (stateDepth > 0) {
				int topState = peekState(0);
				int stepTime = stepLength * stepCount;
				if (topState >= 2) {
					
					if (stateGroups[0]) {
						if (topState == 5) {
							int storyTransition = timers[6];
							if (storyTransition == timers[7]) {
								String cutsceneStr = "";
								// timers[6] equal to [7] means the transition has settled.
								// At 0 the next queued message is shown, and at 16384 the queue
								// advances.
								if (storyTransition == 0) {
									if (!cutsceneActive) {
										cutsceneStr = getText(scriptPos + 1);
										
										if (cutsceneStr.length() > 0) {
											int cmdId = dialogScript[scriptPos + 1];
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

								if (storyTransition == 16384) {
									// The queue ends at a -1 entry or at the array end. A finished
									// queue either closes out (eventIndex 5) or pops back to the
									// previous state.
									if (scriptPos >= dialogScript.length
											|| dialogScript[scriptPos] == -1) {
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
						advanceClock(stepTime);
						if (topState == 3) {
							if (pageScrollPending) {
								if (cameraRect[0] == cameraPos[0]
										&& cameraRect[1] == cameraPos[1]) {
									pageScrollPending = false;
									selectLatestOpenStage();
									computeCellRect(markerRect, selectedWorld);
									markerRect[1] += screenLayout[6] >> 1;
									markerRect[2] = getFrameWidth(858 + selectedWorld);
									markerRect[3] = getFrameHeight(858 + selectedWorld);
									markerRect[0] -= markerRect[2] >> 1;
									markerRect[1] -= markerRect[3];
									addSpritesOverMarker((50 << 16), 800, 2);
								}

							}
						}

					} else if (!stateGroups[5]) {
						boolean clockRuns = topState != 21 && topState != 32;
						boolean isFrozen = findSlotByType(22) > 0;
						if (clockRuns)
							advanceClock(stepTime);

						if (stateGroups[6]) {
							tick(topState, (clockRuns ? stepTime : 0), isFrozen);
							// Stage 6 ends the level: once the battle is on top and no banner (slot type 13)
							// is up, the results replace it.
							if (topState == 20 && stage == 6 && findSlotByType(13) == 0) {
								replaceState(25);
							}
							if (topState == 21) {
								int idx = 14;
								int countdownStep = stepTime >> 4;
								// 500 records of 8 ints, with the type in the top byte of the
								// first word. The low 18 bits of the second word count down by
								// steps/16, floored at 0, and bits 18 to 31 are kept. For example,
								// 50 elapsed takes 3 off.
								for (int k = 0; k < 4000; k += 8) {
									if (idx == (slotSet[k] >>> 24)) {
										int v = maxOf(
												0,
												(slotSet[k + 1] & 0x3ffff)
														- countdownStep);
										v |= ((slotSet[k + 1] >> 18) & 0x3fff) << 18;
										slotSet[k + 1] = v;
									}
								}
								updateSlots(14);
							}
						} else if (stateGroups[4]) {
							if (buildTimer > 0) {
								buildTimer -= stepTime;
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
							delayTimer -= stepTime;
							if (delayTimer <= 0) {
								if (findSlotByType(13) == 0) {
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
				advanceCutscene(stepTime);
				if (topState == 0x1e) {
					
					int newScore = goldIncome + greenCount + bankCoins;
					if (rankOf(0, newScore) <= -1 || stateTime >= 400) {
						newScore = goldIncome + greenCount + bankCoins;
						if (rankOf(0, newScore) > -1) {
							addScore(
									0,
									showDialog(texts[31], "", 13 << 1,
											8), newScore, 0, 0, null);
						}
						finishLevel(topState, true);
					}
				}				

			}
			for (int k = 0; k < stepCount; k++) {
				updateTimers(false);
			}
			// rebuild the sorted list of occupied unit slots
			if (unitDrawOrderDirty) {
				// Rebuilds screenLayout[61..95] as the 35 unit records (47 ints each) sorted by bits 8
				// to 27 of field 5. The slot number rides in the low byte, which the mask leaves
				// clear, so ties fall back to slot order. For example, slot 3 with 0x1200 gives
				// key 0x1203, which becomes offset 141. Unused entries stay -1.
				final int offset = 61;
				for (int k = 0; k < 35; k++) {
					screenLayout[k + offset] = -1;
				}
				int k = 0;
				for (int k1 = 0; k1 < 47 * 35; k1 += 47) {
					if (units[k1] != 0) {
						screenLayout[offset + (k++)] = ((k1 / 47) + (((units[k1 + 5]) & 0xfffff00)));
					}
				}
				sortRange(screenLayout, offset, offset + k - 1);
				for (int k1 = offset; k1 < offset + k; k1++) {
					screenLayout[k1] = ((screenLayout[k1]) & 0xff) * 47;
				}
				unitDrawOrderDirty = false;
			}
		}
	}

	private static void drawSoftKeys() {
		if (stateDepth > 0) {
			paintScreen(peekState(0));
			// softKeyTable holds pairs of label and icon per key. A present icon replaces the
			// label.
			int leftLabel = leftSoftKey < 0 ? -1 : softKeyTable[leftSoftKey << 1];
			int rightLabel = rightSoftKey < 0 ? -1 : softKeyTable[rightSoftKey << 1];
			int leftIcon = leftSoftKey < 0 ? -1 : softKeyTable[1 + (leftSoftKey << 1)];
			int rightIcon = rightSoftKey < 0 ? -1 : softKeyTable[1 + (rightSoftKey << 1)];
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
			graphics.setColor(TEXTCOLOR_MAIN);
			drawText(1024, texts[18], 120, 160, 33);
			// One to five dots cycle, advancing every 8 units of currentTime.
			int lastDot = ((currentTime >> 3) % 5);
			int dotsX = 98;
			int dotsY = 160 + getFontHeight(1024);
			for (int i = 0; i <= lastDot; i++) {
				drawText(1024, texts[80], dotsX + i * 9, dotsY, 33);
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
		hostMidlet = midlet;
		instance = this;
		setFullScreenMode(true);
		thread = new Thread(this);
	}

    // Steps textScrollY at once by delta while a scroll key is held, within 0 .. the last line stop, and
    // keeps pageIndex on the last stop at or above the new offset.
    private static void scrollBy(int delta) {
        textScrollY = clampValue(textScrollY + delta, 0, lineBreaks[pageCount - 1] << 10);
        pageIndex = 0;
        while (pageIndex < pageCount - 1 && lineBreaks[pageIndex + 1] << 10 <= textScrollY) {
            pageIndex++;
        }
    }

    // Puts name and score in at their rank, moves the lower entries down (entry 9 drops out) and
    // stores the table. extraA is the second column; extraB and extra are not kept.
    private static void addScore(int table, String name, int score, int extraA, int extraB, Object extra) {
        int rank = rankOf(table, score);
        if (rank < 0) {
            return;
        }
        for (int i = 9; i > rank; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
            highScores[i + 10] = highScores[i + 9];
        }
        highScoreNames[rank] = name;
        highScores[rank] = score;
        highScores[rank + 10] = extraA;
        try {
            // The layout rankOf reads.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 10; i++) {
                out.writeUTF(highScoreNames[i]);
                out.writeInt(highScores[i]);
                out.writeInt(highScores[i + 10]);
            }
            putCachedBytes("hsc", bytes.toByteArray());
        } catch (Exception ignored) {
        }
    }

    // Sliders run 0..64 (setVolume maps level * 100 >> 6) in steps of 8. Select (100) steps up
    // and wraps from the top back to 0.
    private static void adjustOption(int index, int delta) {
        int value = options[index];
        if (delta == 100) {
            value = value >= 64 ? 0 : value + 8;
        } else {
            value += delta << 3;
        }
        options[index] = (byte) clampValue(value, 0, 64);
        if (index == 1) {
            setVolume(options[1]);
        }
    }

    // actionFlags is the text-box key mask: bit 0 sends up/down to handleScrollKey and lets held
    // keys scroll. store keeps it as the mask the run loop puts back after a re-layout.
    private static void applyFlags(int flags, boolean store) {
        actionFlags = flags;
        if (store) {
            restoreFlags = flags;
        }
    }

    // The arrows sit in the 12-pixel margin between the text and the box's frame, off the lines.
    private static void drawScrollArrows(boolean up, boolean down) {
        int x = viewX + messageSlideX + (boxW >> 1);
        graphics.setColor(0xffffff);
        if (up) {
            fillTriangle(x - 6, viewY - 3, x + 6, viewY - 3, x, viewY - 9);
        }
        if (down) {
            fillTriangle(x - 6, viewY + boxH + 3, x + 6, viewY + boxH + 3, x, viewY + boxH + 9);
        }
    }

    private static void drawSoftKeyLabels(int leftTextId, int rightTextId) {
        graphics.setColor(0xffffff);
        if (leftTextId != -1) {
            drawText(1024, texts[leftTextId], 1, 319, 36);
        }
        if (rightTextId != -1) {
            drawText(1024, texts[rightTextId], 239, 319, 40);
        }
    }

    // Name entry: the prompt above the middle of the screen, the typed text under it with a caret
    // that blinks.
    private static void drawNameEntry(int textId, int anchor) {
        int lineHeight = getLineHeight();
        drawFramedBox(2, 20, 160 - (lineHeight << 1), 200, lineHeight * 3);
        graphics.setColor(0xffffff);
        drawText(1024, texts[textId], 120, 160 - (lineHeight >> 1), anchor);
        drawText(1024, blinkOn ? inputText + "_" : inputText, 120, 160, 17);
    }

    // Type 2 menus: up and down move the cursor without wrapping, select runs the item, back works
    // as in handleMenuKey.
    private static void handleListKey(int key) {
        if (matchesKey(key, 43)) {
            playSound(0, 128, 1);
            if (menuLevel > 0) {
                activateMenuItem(12, 1);
            } else {
                activateMenuItem(gameLoaded ? 10 : 5, 1);
            }
            return;
        }
        if (matchesKey(key, 131082) && menuCursor > 0) {
            playSound(2, 128, 1);
            menuCursor--;
        }
        if (matchesKey(key, 131084) && menuCursor < menuItemCount - 1) {
            playSound(2, 128, 1);
            menuCursor++;
        }
        if (matchesKey(key, 196622) && menuItemCount > 0) {
            playSound(1, 128, 1);
            activateMenuItem(menuItems[menuCursor], 1);
        }
    }

    private static boolean isFlicking() {
        return scrollDuration != 0;
    }

    // Position 0..9 at which score enters the top 10 (highScores[0..9], best first), or -1. The first
    // call loads the table from cache entry "hsc"; without a readable entry the defaults are used.
    private static int rankOf(int table, int score) {
        if (highScores == null) {
            highScores = new int[20];
            highScoreNames = new String[10];
            try {
                // "hsc" holds 10 x (UTF name, int score, int second column), best entry first.
                // A missing entry (null) or a short one ends in the catch below.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(getCachedBytes("hsc")));
                for (int i = 0; i < 10; i++) {
                    highScoreNames[i] = in.readUTF();
                    highScores[i] = in.readInt();
                    highScores[i + 10] = in.readInt();
                }
            } catch (Exception e) {
                resetScores(table);
            }
        }
        // A score equal to an entry ranks below it.
        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                return i;
            }
        }
        return -1;
    }

    // Paints the splash, the outer menus, text pages and the confirm box. It only draws.
    private static void render() {
        setClipRect(0, 0, 240, 320);
        if (inSplash) {
            clearScreen();
            int at = splashStep << 1;
            if (splashScript != null && at < splashScript.length && splashScript[at] >= 0) {
                drawFrame(splashScript[at], 120, 160, 3, 0);
            }
        } else {
            drawMenuTitle();
        }
        if (confirmOpen || controlMode == 1) {
            // The page frame comes with drawMenuTitle; a confirm box gets its own.
            if (controlMode != 1 || inSplash) {
                drawFramedBox(2, viewX - 12, viewY - 12, boxW + 24, boxH + 24);
            }
            graphics.setColor(0xffffff);
            drawLayout(boxFontId, textOriginX, textOriginY, textScrollY >> 10);
            drawScrollArrows(pageIndex > 0 || textScrollY > 0, pageIndex < pageCount - 1);
            return;
        }
        if (inSplash) {
            return;
        }
        int lineHeight = getLineHeight();
        int y = getMenuHeight();
        for (int row = menuScroll; row < menuItemCount && row < menuScroll + menuVisibleRows; row++) {
            int item = menuItems[row] << 2;
            String label = texts[indexTable[1121 + item + 3]];
            // Toggles show on or off, sliders the volume in percent.
            if (indexTable[1121 + item] == 4) {
                label += " " + texts[options[indexTable[1121 + item + 1]] != 0 ? 82 : 83];
            } else if (indexTable[1121 + item] == 5) {
                label += " " + (options[indexTable[1121 + item + 1]] * 100 >> 6) + "%";
            }
            if (indexTable[1121 + item + 2] != 0) {
                graphics.setColor(0x808080);
            } else if (row == menuCursor) {
                graphics.setColor(blinkOn ? 0xffd700 : 0xffffff);
            } else {
                graphics.setColor(0xffffff);
            }
            if (row == menuCursor) {
                drawScrollingText(1024, label, 20, y + 4, measureText(1024, label), 200, 4);
            } else {
                drawText(1024, label, 120, y + 4, 17);
            }
            y += lineHeight;
        }
        drawScrollArrows(menuScroll > 0, menuScroll + menuVisibleRows < menuItemCount);
    }

    // Triple 1 (timers[3] value, [4] target) is the gold the HUD shows for the level. beginBattle
    // zeroes it as each level starts; nothing else resets it between campaign levels, so it would
    // roll on from the last level's total.
    private static void resetLevelGold() {
        timers[3] = 0;
        timers[4] = 0;
    }

    // No stage is under the cursor on a fresh map (selectedLevel -1), so none is left chosen from
    // the last visit before clampPage or restoreSelection select the stage.
    private static void resetCursor() {
        selectedLevel = -1;
    }

    // Default top 10: ten names, scores 1000 down to 100, second column 0 (what addScore's only
    // caller stores), put in through addScore so they are stored too.
    private static void resetScores(int table) {
        highScores = new int[20];
        highScoreNames = new String[10];
        String[] names = {"ANNA", "BEN", "CLARA", "DAVID", "EMMA", "FRANK", "GRACE", "HENRY", "IDA", "JACK"};
        for (int i = 0; i < 10; i++) {
            highScoreNames[i] = "";
        }
        for (int i = 0; i < 10; i++) {
            addScore(table, names[i], (10 - i) * 100, 0, 0, null);
        }
    }

    // The story transition pair (timers[6] in, [7] out) is settled at 0 on a fresh map. A story
    // shows its next line only while both are equal, and updateEventState restarts them only when
    // the entry's picture changes, so left at another value it would never show its first line.
    private static void resetStoryTransition() {
        timers[6] = 0;
        timers[7] = 0;
    }

    // Back one menu level: the page or list below is built again with the cursor it had.
    private static void popMenuPage() {
        applyFlags(0, false);
        int savedCursor = menuCursorStack[menuLevel - 1];
        menuLevel -= 2;
        if (menuLevel >= 0) {
            menuCursor = menuCursorStack[menuLevel];
        }
        showMenuPage(menuPageStack[menuLevel + 1]);
        menuCursor = savedCursor;
    }

    // Starts an eased scroll of textScrollY by delta over durationMs; (0, 0) stops a running one.
    private static void scrollTo(int durationMs, int delta) {
        scrollDuration = 0;
        if (durationMs <= 0) {
            textScrollY += delta;
            return;
        }
        scrollStartY = textScrollY;
        scrollDelta = delta;
        scrollStartTime = currentTime;
        scrollDuration = durationMs;
    }

    // Triple 1 (timers[3] value, [4] target) is the gold total shown in free mode. Both are set so
    // the display snaps; lastGoldChecked goes just below, so updateFreeMode fires the entries at stage once.
    private static void setFreeModeStage(int stage) {
        timers[3] = stage << 14;
        timers[4] = stage << 14;
        lastGoldChecked = stage - 1;
    }

    // setPhase calls it with 0 as play starts (stage 2) and 1 as time runs out (stage 4). It is
    // empty because nothing is left for it to switch: every HUD reader reads stage itself. Layer
    // 100 draws the hero only in stages 2 to 4, drawRowList shows the clock frames in stage 3 and
    // the time-over frame from stage 4 on, and updateHint offers the left key only in stages 2 to 4.
    private static void setHudMode(int mode) {
    }

    // Opens outer menu menuId one level deeper. indexTable[1020 + menuId] is the index in indexTable of its
    // record: control mode, title text, page text, item count, then the items.
    private static void showMenuPage(int menuId) {
        if (menuLevel >= 0) {
            menuCursorStack[menuLevel] = menuCursor;
        }
        menuPageStack[++menuLevel] = menuId;
        int record = indexTable[1020 + menuId];
        controlMode = indexTable[record];
        menuTitleTextId = indexTable[record + 1];
        menuItemCount = indexTable[record + 3];
        for (int item = 0; item < menuItemCount; item++) {
            menuItems[item] = indexTable[record + 4 + item];
        }
        menuCursor = 0;
        while (menuCursor < menuItemCount - 1 && indexTable[1121 + (menuItems[menuCursor] << 2) + 2] != 0) {
            menuCursor++;
        }
        menuScroll = 0;
        menuVisibleRows = (320 - getMenuHeight()) / getLineHeight() - 1;
        if (controlMode == 1) {
            setupBox(1024, texts[indexTable[record + 2]], 17, getMenuHeight(), 206,
                    320 - maxOf(getFontHeight(1024), 31) - 8 - getMenuHeight(), 0, 0, 0, false);
            applyFlags(-1, false);
        } else {
            // A list takes up/down itself; the run loop puts a game's text-box keys back on resume.
            applyFlags(0, false);
        }
    }

    // Adds the play time of the level in progress (elapsedMs, in whole seconds) to save int 418
    // before the records are written on leaving the game. A results state (25 to 31) has added it
    // itself, so nothing is added while a results state is up.
    private static void storeProgress() {
        if (elapsedMs > 0 && !stateGroups[3]) {
            writeSaveInt(418, elapsedMs / 1000 + readSaveInt(418));
        }
    }

    // Once per loop pass: runs the text scroll, snaps a scroll left between lines once the keys
    // are up, and steps the splash script, pairs of (frame, ms) that end at frame -1.
    private static void tickFrame() {
        if (scrollDuration != 0) {
            int elapsed = currentTime - scrollStartTime;
            if (elapsed >= scrollDuration) {
                textScrollY = scrollStartY + scrollDelta;
                scrollDuration = 0;
            } else {
                textScrollY = easeInterpolate(scrollStartY, scrollStartY + scrollDelta, (elapsed << 10) / scrollDuration, 0, 0);
            }
        } else if ((actionFlags & 1) != 0 && (textScrollY & 1023) != 0 && !isKeyHeld(131082) && !isKeyHeld(131084)) {
            scrollTo(250, (lineBreaks[pageIndex] << 10) - textScrollY);
        }
        if (inSplash && splashScript != null && !confirmOpen) {
            if (splashTime < 0) {
                splashTime = currentTime;
            }
            int at = splashStep << 1;
            if (at + 2 < splashScript.length && splashScript[at] >= 0 && currentTime - splashTime >= splashScript[at + 1]) {
                splashStep++;
                splashTime = currentTime;
            }
        }
    }

    // stateTime drives the scrolling label of the cursor row; the run loop may sleep while no text
    // scroll runs.
    private static void updateMenu() {
        stateTime = currentTime;
        idle = !isFlicking();
    }
}
