import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] tileMap;
    private static boolean paused;
    private static int[] colorBuffer;
    private static int tickCount;
    private static int speed;
    private static Font font;

    private static int level;
    private static int slot2;
    private static int hoverIndex;
    private static int scrollX;
    private static int stage;
    private static boolean actionPressed;

    private static DataInputStream dataStream;
    private static String[] strings;

    private static Graphics graphics;
    private static boolean paused3;
    private static boolean soundOn;

    public static boolean running;

    private static boolean battleAllowed;
    private static MidletHost currentScreen;
    public static Thread gameThread;
    private static int timer;
    private static boolean canQuit;
    private static int gold;
    private static int anchorX;
    private static int anchorY;
    private static int actionType;
    private static int anchorH;
    private static int anchorFlags;
    private static boolean needsRedraw2;
    private static int aiTimer;
    private static int coins2;

    private static boolean saveDirty;
    private static int[] cameraMatrix;

    private static int[] cityData;

    private static int[] layerY;
    private static int[] buildingTable;
    private static int[] dialogWidths;

    private static int cameraTargetX;
    private static int cameraTargetY;

    private static int phase;
    private static int blinkState;
    private static int battleTimer;
    private static String helpText;
    private static int enemyWave;
    private static int[] bossAttack;
    private static int[] bossDefense;
    private static short[] actionCodes;
    private static int[] animIndex;
    private static int[] barSize;
    private static int inventoryCount;
    private static int inventoryIndex;

    private static int difficulty;

    private static int gameMode;
    private static boolean hasBonus;
    private static boolean hasBonus2;
    private static boolean gameEnded;
    private static boolean confirmPressed;
    private static int selection;
    private static int confirmMode;
    private static int barrelX;
    private static int barrelAngle;
    private static int chestCount;
    private static int baseOffset;
    private static int chestTimer;
    private static boolean active;
    private static boolean compact;
    private static int[] layout;
    private static byte[] lavaData;

    private static boolean canSkip;
    private static int cheatMode;
    private static int difficulty2;
    private static boolean[] flags2;

    /**
     * Indexed with & 511, with a 128 offset for a quarter turn; values are scaled so 16384 is 1.0.
     */
    private static short[] sinTable;

    private static void drawHeroSprite() {
        int heroFrame = -1;
        int heroAnim = 0;

        // A result above 0 is a 1-based index into the six-int building records.
        int slideIdx = findItemSlot(cameraTargetX, cameraTargetY);
        if (slideIdx > 0) {
            heroAnim = buildingTable[(slideIdx - 1) * 6];
        }
        int animBase = heroAnim;

        // Only the integer part of the 14-bit fixed-point offset moves the hero.
        int heroX = inventoryCount + (bossDefense[0] >> 14);
        int heroY = inventoryIndex + (bossDefense[1] >> 14);

        int st = peekState(0);
        int stateVal = st;

        if (stateVal == 21) {
            heroFrame = cheatMode == 1 ? 205 : (cheatMode == 2 ? 206 : 65);
        } else if (flags2[4] || animBase < 9 || animBase > 12) {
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
                int gridX = buildingTable[(animState - 1) * 6 + 1];
                int gridY = buildingTable[(animState - 1) * 6 + 2];
                // Cell centre: for gridX 3 this is (30 + 40) / 2 = 35, before the bossAttack
                // offset.
                int mx0 = (gridX * 10 + ((gridX + 1) * 10)) / 2 - bossAttack[0];
                int my0 = (gridY * 10 + ((gridY + 1) * 10)) / 2 - bossAttack[1];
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
     * strings[78] gets the value, with strings[79] separators inserted, at placeholder 1.
     */
    private static String formatNumberLabel(int value) {
        String formatStr = strings[78];
        String commaStr = strings[79];
        String formattedNumber = insertSeparators(new StringBuffer().append(value).toString(), commaStr);
        return replacePlaceholder(formatStr, formattedNumber, 1);
    }

    /**
     * Splits the time into six digit strings: hour tens, hour ones, minute tens, minute ones,
     * second tens, second ones. strings[66] takes them with hours and strings[65] without. 59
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
        formatted = formatString(includeHours ? strings[66] : strings[65], args);
        return formatted;
    }

    private static void drawRowList(int playerValue, boolean drawTwoRows) {
        int rowOffset = 0;
        int rowH = 14;

        for (int row = 0; row < 2; row++) {
            int i = barSize[0];
            int j = i >> 1;
            int k = i - barSize[3] >> 1;
            int slideScale = cameraMatrix[0];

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
                if (difficulty2 == 1) {
                    int textY = centerY + j - getFontHeight(1024) / 2;
                    drawText(1024, message, 72, textY, 17);
                    drawText(1024, formatTime(coins2, true), 168, textY, 17);
                } else if (flags2[4]) {
                    drawText(1024, replacePlaceholder(strings[217], formatNumberLabel(readSaveInt(258)), 1), 120, centerY + (i - getFontHeight(1024) >> 1), 17);
                } else {
                    int totalHp = readPackedValue(12) + readPackedValue(24);
                    int currentHp = readPackedValue(14) + readPackedValue(24);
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

                    if (phase >= 4) {
                        iconFrame += 8;
                    } else {
                        int c6;
                        if (phase == 3 && (c6 = readPackedValue(8) * 1000) > 0) {
                            if (blinkState == 0) {
                                iconFrame = 242 + maxOf(0, 8);
                            } else {
                                // Example: c6 5000 and blinkState 2500 give 9 * 2500 / 5000 = 4,
                                // so frame 246. The clamp keeps it within 242..249.
                                iconFrame = 242 + clampValue(9 * (c6 - blinkState) / c6, 0, 7);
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
                    // Scrolling starts 500 ticks after battleTimer and repeats every 4000 ticks.
                    // Each period moves the text by its width plus a 60-pixel gap, and the second
                    // copy fills that gap; enemyWave 300 scrolls 360 pixels per period.
                    if ((j3 = aiTimer - battleTimer - 500) > 0) {
                        j1 = enemyWave + 60;
                        j2 = 0 - j1 * (j3 % 4000) / 4000;
                    }
                }

                drawText(1024, helpText, j2, i3, 20);

                int wrapX;
                if (j1 > 0 && (wrapX = j2 + j1) < 240) {
                    drawText(1024, helpText, wrapX, i3, 20);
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
            maxWidth = maxOf(maxWidth, measureText(1024, strings[optionIdx]));
            optionIdx++;
        }

        int textWidth = minOf(maxWidth, 202);
        layout[10] = textWidth;

        // Line height is four thirds of the font height.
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
        paused = false;
        tickCount = 0;
        speed = 100;
        // The arguments equal Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        slot2 = -1;
        hoverIndex = -1;
        strings = new String[422];
        paused3 = false;
    }

    private static void setupStage(int subType, int levelIdx) {
        // The random placement below treats a zero entry as free, so the clear must come first.
        fillInts(layout, 0);

        // levelIdx is 1-based and each city record holds 47 ints.
        int slotBase = (levelIdx - 1) * 47;
        int armyType = cityData[slotBase + 2];

        // layout[15] is 0 or 1 and offsets the frame ids chosen below.
        layout[15] = armyType == 16 ? 1 : 0;

        int typeIdx = animIndex[armyType];
        int armyVariant = actionCodes[typeIdx - 4];
        int armyBonus = armyVariant == 1 ? 1 : 0;

        active = false;
        selection = 0;
        confirmMode = 0;
        hasBonus = armyBonus != 0;
        gameEnded = false;
        confirmPressed = false;
        hasBonus2 = true;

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
            setTitle(strings[337]);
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
                setTitle(compact ? strings[349] : strings[348]);
            } else {
                barrelX = 4;
                // 4 << 14 = 65536, barrelX in 14-bit fixed point.
                barrelAngle = barrelX << 14;
                baseOffset = randomBelow(16);
                chestCount = randomBelow(8);
                chestTimer = randomBelow(5);

                // chestCount never ends up equal to 4; a 4 becomes 5.
                if (chestCount == barrelX) {
                    chestCount++;
                }

                setTitle(strings[346]);
            }

            int frameId = (compact ? 815 : 821) + layout[15];
            layout[6] = getFrameWidth(frameId);
            layout[7] = getFrameHeight(frameId);
        } else if (subType == 6 || subType == 7 || subType == 11) {
            if (subType == 6) {
                gameMode = 1;
                setTitle(strings[323]);
                // layout[25] holds the index of the string right after the title.
                layout[25] = 324;
            } else if (subType == 7) {
                gameMode = 2;
                setTitle(strings[330]);
                layout[25] = 331;
            } else {
                gameMode = 3;
                setTitle(strings[339]);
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
     * A negative t gives palette entry 0, unblended. Otherwise lavaData needs 17 entries of three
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
            int cA = (lavaData[idxA * 3 + ch] & 255) * (256 - blend);
            int cB = (lavaData[idxB * 3 + ch] & 255) + (ch == 0 ? wrapBonus : 0);
            outRGB[ch] = cA + cB * blend >> 8;
        }
    }
}
