import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static short[][] shortTables;
    private static boolean paused = false;
    private static int[] counters;
    private static int volume = 100;
    private static Font font = Font.getFont(0, 0, 8);
    private static int focusIndex = -1;
    private static int hoverIndex = -1;
    private static int elapsed;
    private static int scrollOffset;
    private static boolean hasTarget;
    private static String[] strings = new String[422];
    private static Graphics graphics;
    private static boolean started = false;
    private static boolean dirty;
    private static boolean visible;
    private static GameMidlet midlet;
    private static int frame;
    private static String title;
    private static int phase;
    private static int viewX;
    private static int viewY;
    private static int boxW;
    private static String playerName;
    private static boolean pending;
    private static int timer;
    private static int delay;
    private static int coins2;
    private static boolean editing;
    private static boolean confirmed;
    private static int displayMode;
    private static int bannerSprite;
    private static boolean loaded;
    private static int column;
    private static int row;
    private static byte[] unitData;
    private static byte[] unitSlots;
    private static int bonusCount;
    private static int currentStep;
    private static int killCount;
    private static int manaCost;
    private static byte[] itemIds;
    private static int buildCount;
    private static int maxSlot;
    private static int goldIncome;
    private static int greenCount;
    private static int bankCoins;
    private static boolean waiting;
    private static int buildingType;
    private static int baseY;
    private static short[] actionCodes;
    private static int[] frameOffsets;
    private static int[] layout;
    private static int tableId;
    private static int[] cooldowns;
    private static boolean[] options;
    private static short[] shortValues;
    private static int achievementMask;
    private static int chosenIndex;
    private static int columnWidth;
    private static boolean messageOpen;
    private static boolean armorBroken;
    private static int introTimer;
    private static int[] cutsceneState;
    private static String lastMessage;
    private static int[] cutsceneBase;
    private static String statusText;
    private static boolean busy2;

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
                // row.
                return measureText(0x400, formatString(strings[81], args)) << 16 | getFontHeight(0x400) + (bonusCount > 0 ? 34 : 0);
            }

        case 2:
            {
                String[] args = {
                    new StringBuffer().append(buildCount).toString(), new StringBuffer().append(maxSlot).toString()
                };
                return measureText(0x400, formatString(strings[81], args)) << 16 | getFontHeight(0x400) + (maxSlot > 0 ? 40 : 0);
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
                int sprite = peekState(19, 1 + (item - 56));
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
                if((sprite = peekState(buildingType, baseY)) != -1)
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
                return getFrameWidth(sprite = hasSave(386, 45 + chosenIndex) != 0 ? 41 + chosenIndex : 62) << 16 | getFrameHeight(sprite);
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
        // Reached from case 90, and from case 91 when peekState gives -1. Both then take the size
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
            int textY = y + drawIconRow(1, y, alpha, bonusCount, killCount, manaCost, 24, 34, 6);
            // The shown count climbs with alpha but never goes past bonusCount - killCount.
            int shown = minOf(alpha * bonusCount >> 14, bonusCount - killCount);
            String[] args = {
                new StringBuffer().append(shown).toString(), new StringBuffer().append(bonusCount).toString()
            };
            drawText(0x400, formatString(strings[81], args), x, textY, 20);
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
            drawText(0x400, formatString(strings[81], args), x, textY, 20);
            return;
        }
        if(item == 20)
        {
            drawText(0x400, formatNumberLabel(cooldowns[0]), x + columnWidth, y, 24);
            return;
        }
        if(item == 21)
        {
            drawText(0x400, formatNumberLabel(goldIncome + greenCount + bankCoins), x + columnWidth, y, 24);
            return;
        }
        if(item == 22)
        {
            drawText(0x400, formatNumberLabel(cooldowns[1]), x + columnWidth, y, 24);
            return;
        }
        if(item == 23)
        {
            drawText(0x400, formatNumberLabel(cooldowns[2]), x + columnWidth, y, 24);
            return;
        }
        if(item == 24)
        {
            drawText(0x400, formatNumberLabel(bankCoins), x + columnWidth, y, 24);
            return;
        }
        if(item == 25)
        {
            drawText(0x400, formatNumberLabel(cooldowns[3]), x + columnWidth, y, 24);
            return;
        }
        if(item == 40)
        {
            drawText(0x400, formatNumberLabel(getTotal(266)), x + columnWidth, y, 24);
            return;
        }
        if(item == 41)
        {
            drawText(0x400, formatNumberLabel(getNextLevelXp(getStat(336) + 1)), x + columnWidth, y, 24);
            return;
        }
        if(item == 50)
        {
            // The table is read as five cells per row.
            int cell = row * 5 + column;
            drawText(0x400, formatNumberLabel(getTableValue(tableId, cell, 0)), x + columnWidth, y, 24);
            return;
        }
        if(item == 91)
        {
            int sprite;
            int frameX;
            int unitY;
            if((sprite = peekState(buildingType, baseY)) != -1)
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
            drawUnitEntry(frameX, unitY, buildingType, baseY, 1);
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
            int sprite;
            drawFrame(sprite = hasSave(386, 45 + chosenIndex) != 0 ? 41 + chosenIndex : 62, x, y, 0x14, 0);
            return;
        }
        if(item >= 56 && item <= 59)
        {
            drawFrame(58, x, y, 0x14, 0);
            drawFrame(peekState(19, 1 + (item - 56)), x + getFrameWidth(58) / 2, y, 0x11, 0);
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
                // Unit records in unitData are 19 bytes apart, and the first byte is the unit id.
                byte unit = unitData[index * 19];
                short body = actionCodes[findSpriteEntry(unit, 1) + 1];
                short head = actionCodes[findSpriteEntry(unit, 22) + 1];
                // The body is shifted by the difference of the two low offsets so that the head
                // frame lands on it.
                drawFrame(body, x, y + (short)getPackedOffset(body) - (short)getPackedOffset(head), 0x11, 0);
                drawFrame(head, x + actionCodes[frameOffsets[unit] - 4 + 2], y + actionCodes[frameOffsets[unit] - 4 + 3], 0x11, 0);
                if(1 << index != 256 && 1 << index != 512)
                    return;
                index++;
                x += 28;
            } while(1 << index == 256 || 1 << index == 512);
            return;
        }
        if(item == 3)
        {
            drawText(0x400, formatTime(coins2, true), x + columnWidth, y, 24);
            return;
        }
        if(item == 4)
        {
            drawText(0x400, new StringBuffer().append(currentStep).toString(), x + columnWidth, y, 24);
            return;
        }
        if(item == 5)
        {
            drawText(0x400, formatTime(getTotal(422), true), x + columnWidth, y, 24);
            return;
        }
        if(item == 6)
        {
            graphics.setColor(0xd47cae);
            String name = playerName;
            drawText(0x400, name, 120, y, 17);
            if(hasTarget)
            {
                graphics.setColor(0xacdfe8);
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
        // whose bits are set in mask form a second group that is drawn after the first; the layout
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
                                byte slot = unitSlots[index];
                                byte unit = unitData[slot * 19];
                                int entry;
                                if((entry = findSpriteEntry(unit, 22)) != -1)
                                    sprite = actionCodes[entry + 1];
                            } else
                            if(kind == 2)
                                sprite = 182 + itemIds[index];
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
        messageOpen = false;
        armorBroken = true;
        introTimer = 0;
        cutsceneState[11] = 0;
        lastMessage = "";
        statusText = "";
    }

    private static boolean advanceSelection()
    {
        busy2 = false;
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
            String s = strings[139];
            s = replacePlaceholder(s, strings[137], 1);
            s = replacePlaceholder(s, strings[47 + index], 2);
            s = replacePlaceholder(s, strings[120 + index], 3);
            // chosenIndex later selects the frame drawn for item 92.
            chosenIndex = index;
            showMessage(messageTypeFor(0), s);
            return true;
        }
    }

    private static void showMessage(int type, String text)
    {
        byte style;
        // Type 32, or either of options 4 and 5, forces style 2. Otherwise only type 5 gets style
        // 3.
        if(type == 32 || options[4] || options[5])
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
        statusText = new StringBuffer().append(strings[20]).append(text).toString();
        statusText = text;
    }

    // Computes the message box bounds for the current message type and opens it.
    private static void layoutMessageBox()
    {
        if(messageOpen)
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
                box[3] = layout[14] - 10;
                box[0] = 120 - box[2] / 2;
                box[1] = 10;
            }
            if(type == 1 || type == 0)
            {
                int top = getContentTop() - 12;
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
                // Integer.MIN_VALUE in layout[11] means there is no fixed position and height, so
                // the banner rule applies.
                if(layout[11] != Integer.MIN_VALUE)
                {
                    box[1] = layout[10];
                    box[3] = layout[11];
                } else
                if(bannerSprite != -1)
                {
                    // This is the height left with equal margins at top and bottom; with top 8 it
                    // is 320 - 16 = 304.
                    int available = 320 - (box[1] << 1);
                    if(displayMode == 2)
                    {
                        box[3] = available - getFrameHeight(bannerSprite) * 3 / 4;
                    } else
                    {
                        box[3] = available - getFrameHeight(bannerSprite);
                        cutsceneState[6] = 11;
                    }
                    // The height never drops below layout[13].
                    box[3] = maxOf(box[3], layout[13]);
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
            openTextBox(0, lastMessage, cutsceneState[0], cutsceneState[1], cutsceneState[2], cutsceneState[3], 12, 12, cutsceneState[6], true);
            updateTextBox(-1, true);
            // The view position is recorded after updateTextBox has run.
            cutsceneState[15] = viewX;
            cutsceneState[16] = viewY;
        }
    }

}
