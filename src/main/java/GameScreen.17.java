import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] shortTables;
    private static boolean initialized = false;
    private static int[] intBuffer = new int[1012];
    private static int[] intTable;
    private static int counter = 0;
    private static int percent = 100;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int status;
    private static int selection = -1;
    private static int previousSelection = -1;
    private static int cursor;
    private static int frame;
    private static int timer;
    private static int tick;
    private static int offsetX;
    private static int offsetY;
    private static int score;
    private static boolean dirty;
    private static int count;
    private static boolean visible;
    private static int width;
    private static DataInputStream inputStream;
    private static String[] texts = new String[422];
    private static int[] stack = new int[20];
    private static Graphics graphics;
    private static DataInputStream resourceStream;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean paused;
    private static boolean loaded;
    private static int[] keyStates = new int[5];
    private static int[] keyTimes = new int[5];
    private static int phase;
    private static int subPhase;
    private static int stage;
    private static int step;
    private static int delay;
    private static int elapsed;
    private static int duration;
    private static int target;
    private static int scrollBase;
    private static int level;
    private static int turn;
    private static short[] shortData = new short[1218];
    private static short[] lineOffsets = new short[203];
    private static int lineCount;
    private static int lineLimit;
    private static int pageHeight;
    private static int firstLine;
    private static int maxLine;
    private static int listTop;
    private static int listBottom;
    private static int listSize;
    private static int listIndex;
    private static int listOffset;
    private static int currentLine;
    private static int lineStart;
    private static int scrollSpeed;
    private static byte[] byteData;
    private static int animFrame;
    private static int animTimer;
    private static byte[] tileFlags;
    private static int hintIndex;
    private static int[] dialogState;
    private static int entityLayer;
    private static int[] unitData;
    private static int pendingScript;
    private static int queuedScript;
    private static short[] scriptData;
    private static int scriptPos;
    private static int dialogMode;
    private static int dialogSide;
    private static int portraitSprite;
    private static int selectedLevel;
    private static int selectedWorld;
    private static int[] worldAnim;
    private static int[] slots;
    private static int gameState;
    private static int activeUnit;
    private static int collectedCoins;
    private static int collectedGems;
    private static int collectedStars;
    private static int selectedSlot;
    private static int itemType;
    private static int itemLevel;
    private static int effectTimer;
    private static int[] anchorPoint;
    private static int[] point;
    private static int[] slotPoint;
    private static int[] camera;
    private static short[] animData;
    private static int[] layout;
    private static int originX;
    private static int originY;
    private static boolean inputLocked;
    private static boolean canContinue;
    private static int gameMode;
    private static int campaign;
    private static int nextLevel;
    private static int retryCount;
    private static int[] pendingRewards;
    private static boolean[] screenFlags;
    private static byte[] closedSet;
    private static byte[] blockedTiles;
    private static short[] nodes;
    private static int freeNode;
    private static int openHead;
    private static int goalX;
    private static int goalY;
    private static short[] waypoints;
    private static short[] spawnTable;
    private static byte[] spawnTypes;
    private static byte[] spawnCounts;
    private static int[] spawnQueue;
    private static int[] spawnSlots;
    private static int bonusFlag;
    private static String tickerText;
    private static int tickerX;
    private static int arrowY;
    private static int arrowX;
    private static boolean promptActive;
    private static boolean arrowsHidden;
    private static int tickerMode;
    private static int[] promptState;
    private static String hintText;
    private static boolean levelComplete;
    private static int hintState;
    private static boolean needsRepaint;

    private static void handleAction(int action, int key) {
        int ready = 0;
        // Menu actions and paging act only once any active prompt has finished. A prompt counts as
        // finished when promptState[11] is 0 or promptState[10] has reached promptState[13].
        if (promptActive && (promptState[11] == 0 || promptState[10] >= promptState[13])) {
            ready = 1;
        }
        int canAct = ready;
        // Keys 1 and 3 share the confirm branch below. Key 2 takes this branch. Any other key does
        // nothing.
        if (key != 1 && key != 3) {
            if (key == 2) {
                if (action < 2) {
                    resumeGame();
                    return;
                }
                if (action == 3) {
                    openSubmenu(key, 0, 0);
                    return;
                }
                if (action == 4) {
                    if (canAct != 0) {
                        closeMenu();
                    }
                    return;
                }
                if (action == 11) {
                    openOptions();
                    return;
                }
                if (action == 17) {
                    if (canPurchase()) {
                        openStore();
                        return;
                    }
                    showNotice(157);
                } else {
                    if (action == 18) {
                        if (canAct != 0) {
                            selectOption(key);
                        }
                        return;
                    }
                    if (action == 12 || action == 13) {
                        if (canAct != 0) {
                            closeMenu();
                        }
                        return;
                    }
                    if (action == 21) {
                        previousPage();
                        return;
                    }
                    if (action == 25) {
                        if (canAct != 0) {
                            finishLevel(action, false);
                        }
                        return;
                    }
                    returnToMenu();
                }
            }
        } else {
            // While a prompt is still running (mode non-zero and promptState[10] below
            // promptState[13]), keys 1 and 3 are ignored entirely.
            if (promptActive && promptState[11] != 0 && promptState[10] < promptState[13]) {
                return;
            }
            // first scroll the text page forward while there is more to show
            if (canAct != 0 && currentLine < lineCount - 1) {
                int moved = 1;
                int line = currentLine + 1;
                while (true) {
                    int scrolled;
                    // Once lineLimit is reached nothing scrolls, and the press falls through to
                    // the action handling below.
                    if (line >= lineLimit) {
                        scrolled = 0;
                    } else {
                        // Advance while the next line still ends within one page of the current
                        // line and stays at or below maxLine.
                        if (lineOffsets[line] - lineOffsets[currentLine] <= pageHeight && line <= maxLine) {
                            line++;
                            continue;
                        }
                        // Step back to the last line that fits. If that is the current line,
                        // meaning one line is taller than a page, move one line anyway so each
                        // press still scrolls.
                        line--;
                        if (currentLine != line) {
                            currentLine = line;
                        } else {
                            currentLine++;
                        }
                        // The scroll target is the line offset shifted left by 10, relative to
                        // scrollBase. For example, an offset of 40 gives 40960 - scrollBase.
                        scrollTo(500, (lineOffsets[currentLine] << 10) - scrollBase);
                        scrolled = 1;
                    }
                    if (scrolled != 0) {
                        needsRepaint = false;
                        return;
                    }
                    break;
                }
            }
            if (action == 20) {
                startGame();
            } else if (action == 21) {
                nextPage();
            } else if (action == 3) {
                openSubmenu(key, 0, 0);
            } else if (action == 4) {
                confirmSelection();
            } else {
                if (action != 5) {
                    if (action != 11 && action != 12 && action != 14) {
                        if (action == 15 || action == 7) {
                            showPrompt(action);
                            return;
                        }
                        if (action == 16) {
                            if (!hasSavedGame()) {
                                showPrompt(17);
                            }
                            return;
                        }
                        if (action == 17) {
                            openConfirm(action, 3, 0, 0);
                            return;
                        }
                        if (action == 18) {
                            selectOption(key);
                            return;
                        }
                        // Without canContinue, action 23 falls through and can still reach
                        // finishLevel when screenFlags[3] is set.
                        if (action == 23 && canContinue) {
                            showPrompt(24);
                            return;
                        }
                        if (action == 24) {
                            // Input is unlocked before the menu closes and the active unit gets
                            // its target.
                            inputLocked = false;
                            closeMenu();
                            assignTarget(activeUnit, findTarget());
                            return;
                        }
                        // While screenFlags[3] is set, every action not handled above is sent to
                        // finishLevel as confirmed.
                        if (screenFlags[3] || action == 31) {
                            finishLevel(action, true);
                            return;
                        }
                        if (action == 32) {
                            pendingScript = -1;
                            needsRepaint = false;
                            if (queuedScript < 0) {
                                closeMenu();
                                return;
                            }
                            // The queued script is cleared before it runs, so it runs only once.
                            pendingScript = queuedScript;
                            queuedScript = -1;
                            runScript();
                        }
                    } else {
                        int choice = action;
                        if (action == 14) {
                            openOptions();
                        } else {
                            if (choice != 11) {
                                if (choice == 12) {
                                    // buy the selected item and apply it to the slot
                                    int cost = itemCost(itemType, itemLevel);
                                    // The cost is deducted from flag 258 and the balance is
                                    // clamped at 0.
                                    setFlags(258, max(0, getFlags(258) - cost));
                                    int slot = selectedSlot;
                                    int type = itemType;
                                    int tier = itemLevel;
                                    int kind = type;
                                    // slots holds 6 ints per slot, and slot numbers start at 1.
                                    // Field 3 stores the bought tier.
                                    slots[(slot - 1) * 6 + 3] = tier;
                                    if (kind >= 1 && kind <= 6) {
                                        if (tier == 1) {
                                            // Kinds 1 to 6 use stats two apart: 290..300 for tier
                                            // 1 and 302..312 for higher tiers. For example, kind 3
                                            // at tier 2 increments stat 306.
                                            setStat(290 + (kind - 1 << 1), getStat(290 + (kind - 1 << 1)) + 1);
                                        } else {
                                            setStat(302 + (kind - 1 << 1), getStat(302 + (kind - 1 << 1)) + 1);
                                        }
                                    } else if (kind >= 9 && kind <= 12) {
                                        // Kinds 9 to 12 map to stats 320, 322, 324 and 326.
                                        setStat(320 + (kind - 9 << 1), 1 + getStat(320 + (kind - 9 << 1)));
                                    } else if (kind >= 14 && kind <= 17) {
                                        // For kinds 14 to 17, the first purchase sets the kind's
                                        // bit in flag 274 and a repeat purchase sets it in flag
                                        // 282.
                                        if ((getFlags(274) & 1 << kind) != 0) {
                                            setFlags(282, 1 << kind | getFlags(282));
                                        } else {
                                            setFlags(274, 1 << kind | getFlags(274));
                                        }
                                    } else if (kind == 8) {
                                        setStat(314, tier);
                                    } else if (kind == 7) {
                                        setStat(318, tier);
                                    } else if (kind == 13) {
                                        setStat(316, tier);
                                    } else if (kind == 19) {
                                        setStat(338, tier);
                                    }
                                    effectTimer = 600;
                                    loadSlotPoint(slotPoint, selectedSlot);
                                    int position;
                                    spawnEffect(position = packCoords(slots[(selectedSlot - 1) * 6 + 1], slots[(selectedSlot - 1) * 6 + 2])
                                            + (packCoords(0, 1) >> 1 & 0xfffff00), 600, 0);
                                    startAnimation(51, 0, 600, true);
                                    int sound = 17;
                                    playSound(17, 1, 1);
                                    closeMenu();
                                    // Saving happens only after every stat, flag and effect has
                                    // been applied.
                                    saveGame();
                                }
                                return;
                            }
                            int cost;
                            if ((cost = itemCost(itemType, itemLevel)) > 0) {
                                int affordable = 0;
                                if (getFlags(258) >= cost) {
                                    affordable = 1;
                                }
                                // This opens menu 12 when the flag-258 balance covers the cost,
                                // and menu 13 otherwise. Items with no cost open nothing.
                                openMenu(13 - affordable);
                            }
                        }
                    }
                    return;
                }
                // Dialog advances only when neither the in nor the out transition is running.
                int progressIn = dialogState[6];
                int progressOut = dialogState[7];
                if (progressIn == 0 && progressOut == 0) {
                    if (scriptPos < scriptData.length) {
                        scriptPos += 2;
                        // In campaign 1, an entry whose second value is 409 is skipped.
                        if (scriptData[scriptPos] != -1 && scriptData[scriptPos + 1] == 409 && campaign == 1) {
                            scriptPos += 2;
                        }
                        promptActive = false;
                        hintText = "";
                        // A change in the script entry's first value starts a transition
                        // (dialogState[7] = 16384) instead of showing the next line directly. A
                        // value of -1 is not shown as a line.
                        if (scriptData[scriptPos] != scriptData[scriptPos - 2]) {
                            dialogState[7] = 16384;
                            dialogState[8] = 1024;
                        } else if (scriptData[scriptPos] != -1) {
                            nextScriptLine();
                        }
                    }
                    needsRepaint = false;
                }
            }
        }
    }

    private static void paintScreen(int screen) {
        graphics.setColor(0);
        // The whole 240 by 320 screen is cleared before each frame.
        graphics.fillRect(0, 0, 240, 320);
        if (screen != 1 && screen != 0) {
            if (screenFlags[0]) {
                originX = -camera[0];
                originY = -camera[1];
                int mode = screen;
                if (screen == 5 && dialogMode == 0) {
                    drawBackground();
                } else if (mode != 7 && (mode != 5 || dialogMode != 2)) {
                    int baseX = -camera[0];
                    int cameraY;
                    int baseY = (cameraY = -camera[1]) + (layout[6] >> 1);
                    drawBackground();
                    for (int world = 0; world < 5; world++) {
                        loadWorldPoint(point, world);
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
                            int clamped = clamp(angle = wrapValue(worldAnim[world + 25], 10240) - (levelIndex << 11), 0, 16384);
                            int front = 0;
                            if (clamped > 8192) {
                                front = 1;
                            }
                            int isFront = front;
                            int radius = front != 0 ? 39 : 28;
                            // Distance is 0 when the clamped angle is at 8192 and reaches the full
                            // radius at either end. For example, 16384 with radius 39 gives 8192 *
                            // 39 >> 13 = 39.
                            int distance = abs(clamped - 8192) * radius >> 13;
                            polarOffset(point, levelIndex, distance);
                            int x = worldX + point[0];
                            int y = worldY + point[1];
                            int sprite;
                            drawSprite(sprite = (isFront != 0 ? 873 : 878) + getLevelState(campaign, world * 5 + levelIndex), x, y, 3, 0);
                        }
                        int selected = 0;
                        if (selectedWorld == world) {
                            selected = 1;
                        }
                        int isSelected = selected;
                        // This rounds worldAnim[world] / 4096 to the nearest whole number. For
                        // example, 16384 gives (65536 + 8192) >> 14 = 4 pixels of lift.
                        int lift = (worldAnim[world] << 2) + 8192 >> 14;
                        drawSprite(857, worldX, worldY, 33, 0);
                        int icon;
                        // Each world has three icons: +0 for open and unselected, +1 for open and
                        // selected, +2 for closed.
                        drawSprite(icon = 858 + world * 3 + (isWorldOpen(campaign, world) ? isSelected : 2), worldX, worldY - lift, 33, 0);
                        if (isSelected != 0 && selectedLevel >= 0) {
                            polarOffset(point, selectedLevel, 39);
                            int markerX = worldX + point[0];
                            int markerY = worldY + point[1];
                            // The drop is 39 * 4 = 156 when worldAnim[world + 25] is 0, and
                            // shrinks to 0 as it reaches 16384.
                            int drop = (16384 - worldAnim[world + 25]) * 39 >> 12;
                            // The anchor is bottom-centre and the clip ends at markerY. The marker
                            // therefore stays hidden below its resting point and rises into view
                            // as the drop shrinks.
                            setClip(0, 0, 240, markerY);
                            drawSprite(856, markerX, markerY + drop, 33, 0);
                            setClip(0, 0, 240, 320);
                        }
                    }
                    int showInfo = 0;
                    if (mode != 5) {
                        showInfo = 1;
                    }
                    int hasInfo = showInfo;
                    if (showInfo != 0) {
                        drawPanel(2, 120 - (layout[4] >> 1), 5, layout[4], layout[5]);
                        graphics.setColor(11329512);
                        drawText(1024, texts[142 + selectedWorld], 120, 13, 17);
                        if (selectedLevel >= 0) {
                            int textY = 13 + lineHeight(1024);
                            // Level numbers start at 1. For example, world 2 level 3 is level 14.
                            int levelNumber = selectedWorld * 5 + selectedLevel + 1;
                            drawText(1024, replaceToken(texts[141], new StringBuffer().append(levelNumber).toString(), 1), 120, textY, 17);
                            int messageId = -1;
                            int state;
                            // Level state 4 shows text 151 and state 3 shows text 150. Other
                            // states show no extra line.
                            if ((state = getLevelState(campaign, selectedWorld * 5 + selectedLevel)) == 4) {
                                messageId = 151;
                            } else if (state == 3) {
                                messageId = 150;
                            }
                            if (messageId != -1) {
                                int nextY = textY + lineHeight(1024);
                                drawText(1024, texts[messageId], 120, nextY, 17);
                            }
                        }
                    }
                } else {
                    drawBackground();
                }
                if (mode == 5) {
                    int progressIn = dialogState[6];
                    int progressOut = dialogState[7];
                    if (portraitSprite != -1) {
                        if (dialogMode == 1) {
                            drawOverlay(63);
                        }
                        int slide;
                        if (progressIn > progressOut) {
                            slide = interpolate(progressIn, 0, 8192, 0);
                        } else {
                            slide = interpolate(progressIn, 8192, 0, 0);
                        }
                        if (slide > 0) {
                            slide = -slide;
                        }
                        int spriteW;
                        int margin;
                        // The margin is the smaller of a quarter of the sprite width and an eighth
                        // of the space left after two sprite widths. For example, width 80 gives
                        // min(20, 10) = 10 and x = 50, which mirrors to 190 when dialogSide is 0.
                        int portraitX = (margin = min((spriteW = spriteWidth(portraitSprite)) >> 2, 240 - (spriteW << 1) >> 3)) + (spriteW >> 1);
                        if (dialogSide == 0) {
                            portraitX = 240 - portraitX;
                        }
                        // The portrait sits at the bottom edge and is pushed down by |slide| /
                        // 16384 of its height. A slide of 8192 hides half of it.
                        int portraitY = 320 + (abs(slide) * spriteHeight(portraitSprite) >> 14);
                        drawSprite(portraitSprite, portraitX, portraitY, 33, 0);
                    }
                }
                drawEntities(entityLayer, Integer.MAX_VALUE);
                drawHud();
                return;
            }
            if (screenFlags[5]) {
                drawMap();
                return;
            }
            if (screenFlags[1]) {
                originX = -camera[0];
                originY = layout[0] - camera[1];
                drawLevel(screen);
            }
            return;
        }
        drawBackground();
        graphics.setColor(13925550);
        if (tickerMode == 0) {
            int textY = lineHeight(1024) >> 1;
            drawScrollingText(1024, tickerText, 0, textY, tickerX, 240, 0);
        }
        graphics.setColor(11329512);
        drawHud();
        if (!arrowsHidden) {
            int shift = 0;
            int progress = promptState[12];
            int arrowMode;
            if ((arrowMode = promptState[11]) == 2 || arrowMode == 3) {
                if (arrowMode == 2) {
                    progress = 16384 - progress;
                }
                // The arrows shift by up to 60 pixels at progress 16384. Mode 2 counts the
                // progress the other way.
                shift = progress * 15 << 2 >> 14;
            }
            drawSprite(1, arrowX - shift, arrowY, 3, 1);
            drawSprite(1, 240 - arrowX + shift, arrowY, 3, 3);
        }
    }

    private static void finishLevel(int action, boolean confirmed) {
        if (confirmed) {
            if (action == 25 && gameMode != 1) {
                // If the collected total reaches the sum of the two level values, prompt 26 is
                // shown instead of loading the next level.
                if (collectedCoins + collectedGems + collectedStars >= levelValue(12) + levelValue(24)) {
                    showPrompt(26);
                    return;
                }
                loadLevel(nextLevel);
                setState(19);
            } else {
                // Each prompt threshold is tested in turn. The action sent back by the prompt is
                // higher, so each prompt (27 to 31) is shown at most once on the way to finishing.
                if (action < 27 && gameMode != 1 && retryCount >= 3) {
                    showPrompt(27);
                    return;
                }
                if (action < 28 && gameMode != 1 && pendingRewards[0] > 0) {
                    showPrompt(28);
                    return;
                }
                if (action <= 29 && bonusFlag != 0) {
                    showPrompt(29);
                    int sound = 23;
                    playSound(23, 1, 1);
                    return;
                }
                if (gameMode == 1 && action < 30) {
                    showPrompt(30);
                    return;
                }
                if (gameMode == 1 && action < 31) {
                    showPrompt(31);
                    return;
                }
                if (gameMode != 1) {
                    resetLevel();
                    hintIndex = -1;
                    clearUnits();
                    clearEffects();
                    changeScreen(26);
                    setState(2);
                    return;
                }
                levelComplete = true;
                completeLevel();
            }
            return;
        }
        // Unconfirmed action 25 completes the level only while the collected total is below the
        // threshold. Every other unconfirmed case goes back to the menu.
        if (action == 25 && gameMode != 1 && collectedCoins + collectedGems + collectedStars < levelValue(12) + levelValue(24)) {
            levelComplete = true;
            completeLevel();
            return;
        }
        returnToMenu();
    }

    private static void updateHint() {
        hintState = -1;
        if (gameState >= 2 && gameState < 5 && activeUnit > 0) {
            int ammo = unitAmmo(activeUnit);
            // When field 1 of the unit (47 ints per unit, numbered from 1) is 2, one ammo is held
            // back and does not count towards the hint.
            if (unitData[(activeUnit - 1) * 47 + 1] == 2) {
                ammo = max(0, ammo - 1);
            }
            if (ammo > 0) {
                hintState = 0;
            }
        }
    }

    private static void markRow(int x, int y, int length) {
        while (length-- > 0) {
            // The grid is 50 tiles wide. A run that goes past column 49 continues onto the next
            // row.
            setBit(blockedTiles, y * 50 + x);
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
        return (abs(goalX - x) + abs(goalY - y)) * 10;
    }

    // takes a node from the free list and inserts it into the open list
    private static int addNode(int x, int y, int parent, int cost) {
        // Requires a non-empty free list, because freeNode is used without checking for -1.
        int node = freeNode;
        freeNode = nodes[freeNode * 6 + 5];
        int estimate = cost + heuristic(x, y);
        // Each node holds 6 shorts: cost, estimate, x, y, parent and next. Values above 32767
        // wrap.
        nodes[node * 6] = (short) cost;
        nodes[node * 6 + 1] = (short) estimate;
        nodes[node * 6 + 2] = (short) x;
        nodes[node * 6 + 3] = (short) y;
        nodes[node * 6 + 4] = (short) parent;
        nodes[node * 6 + 5] = -1;
        insertOpen(node);
        // The tile is marked as soon as it is queued, so no tile enters the open list twice.
        setBit(closedSet, y * 50 + x);
        return node;
    }

    // keeps the open list sorted by estimated total cost
    private static void insertOpen(int node) {
        if (openHead == -1) {
            openHead = node;
            return;
        }
        short estimate = nodes[node * 6 + 1];
        int current = openHead;
        // A new node with an estimate equal to the head goes first. Further along the list it goes
        // after existing nodes with the same estimate.
        if (estimate <= nodes[current * 6 + 1]) {
            nodes[node * 6 + 5] = (short) openHead;
            openHead = node;
            return;
        }
        short next;
        short nextEstimate = (next = nodes[current * 6 + 5]) != -1 ? nodes[next * 6 + 1] : (short) -1;
        while (next != -1 && nextEstimate <= estimate) {
            current = next;
            if ((next = nodes[current * 6 + 5]) != -1) {
                nextEstimate = nodes[next * 6 + 1];
            }
        }
        nodes[current * 6 + 5] = (short) node;
        nodes[node * 6 + 5] = next;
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
        int time = distance * 100 / unitData[(unit - 1) * 47 + 17];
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
            int isEmpty = empty;
            int pointX = empty != 0 ? x : waypoints[index + 1];
            int pointY = isEmpty != 0 ? y : waypoints[index + 2];
            int deltaX = 0;
            if (k > 0) {
                deltaX = pointX - prevX;
            }
            int dx = deltaX;
            int deltaY = 0;
            if (k > 0) {
                deltaY = pointY - prevY;
            }
            int dy = deltaY;
            if (isEmpty != 0) {
                // same direction as the previous segment: replace its end point
                if (k > 0 && sign(prevDx) == sign(dx) && sign(prevDy) == sign(dy)) {
                    index -= 3;
                }
                waypoints[index] = (short) time;
                waypoints[index + 1] = (short) x;
                waypoints[index + 2] = (short) y;
                return;
            }
            prevX = pointX;
            prevY = pointY;
            prevDx = dx;
            prevDy = dy;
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
                setUnitPosition(unit, startX, startY);
            } else {
                // Positions are interpolated in 14-bit fixed point. For example, from x 2 to x 4
                // over times 100 to 200, time 150 gives 3 << 14.
                setUnitPosition(unit, startX + (endX - startX) * (time - startTime) / (endTime - startTime), startY + (endY - startY) * (time - startTime) / (endTime - startTime));
            }
        } else {
            setUnitPosition(unit, endX, endY);
        }
        return finished;
    }

    private static void loadTables() {
        spawnTypes = loadBytes(0, 17838, 20, (byte[]) null);
        spawnTable = loadShorts(0, 17858, 32, (short[]) null);
        spawnCounts = loadBytes(0, 17890, 20, (byte[]) null);
        // Room for 200 queued spawns and 16 slots. These sizes are fixed here.
        spawnQueue = new int[200];
        spawnSlots = new int[16];
    }
}
