import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable{
    private static Graphics graphics;
    private static int lightY;
    private static short[] actionCodes;
    private static int frameDelta;
    
    
    private static int[] animIndex;
    private static int[] bossDefense;
    private static int[] bossSpeed;
    private static int timer;
    private static int[] bossRewards;
    private static boolean battleAllowed = false;
    private static int selectedUnit;
    private static int cursorX = 0;
    private static boolean hasBonus3;
    
    private static int cursor2 = 0;
    
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int[] fontGlyphs;
    private static int dialogId;
    private static int animFrame;
    private static boolean flags2[];
    private static short[][] tileMap;
    
    private static short[] sinTable;
    
    private static int aiTimer;
    private static int percentage = 100;
    private static int pendingId = -1;
    private static int lastId = -1;
    private static boolean updated;
    private static boolean locked = false;
    private static boolean shown;
    private static int tickCount;
    private static int tickLimit;
    private static int tickStep;
    private static boolean active;
    private static boolean ready;
    private static int[] cityData;
    private static int[] buildingTable;
    private static int maxSlot;
    private static int barracksCount;
    private static int baseY;
    private static int baseTick;
    
    
    
    private static void updateScreenPosition(boolean force)
    {
        int packed = encodeTilePosition(cameraTargetX, cameraTargetY);
        // The arithmetic shift keeps the sign of x, and the short cast sign-extends y from the low
        // half.
        int tileX = packed >> 16;
        short tileY = (short)packed;
        // Stored with 14 fraction bits, the fixed-point format used for positions here.
        bossDefense[0] = tileX << 14;
        bossDefense[1] = tileY << 14;
    }
    
    // Entries are groups of four shorts: action, frame, frame count, attached action.
    private static int findSpriteEntry(int spriteId, int action)
    {
        // A start of -1 means the sprite has no entries, and the list ends at an action of -1. The
        // returned index points at the action.
        for (int index = animIndex[spriteId]; index != -1 && actionCodes[index] != -1; index += 4)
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
        // bossSpeed rows are five ints: frame, offset x, offset y, width, height.
        int length = bossSpeed.length;
        for (int index = 0; index < length; index += 5)
        {
            if (bossSpeed[index] == frame)
            {
                // Masking the low half stops a negative height from sign-extending over the width.
                return (bossSpeed[index + 3] << 16 & -65536) | (bossSpeed[index + 4] & '\uffff');
            }
        }
        // Without a table row, the frame's own size is used.
        return (getFrameWidth(frame) << 16 & -65536) | (getFrameHeight(frame) & '\uffff');
    }

    // Offset x in the high half, offset y in the low half.
    private static int getPackedOffset(int frame)
    {
        int length = bossSpeed.length;
        for (int index = 0; index < length; index += 5)
        {
            if (bossSpeed[index] == frame)
            {
                return (bossSpeed[index + 1] << 16 & -65536) | (bossSpeed[index + 2] & '\uffff');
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
            int length = bossSpeed.length;
            for (int index = 0; index < length; index += 5)
            {
                if (bossSpeed[index] == frame)
                {
                    int offsetX = bossSpeed[index + 1];
                    int offsetY = bossSpeed[index + 2];
                    int width = bossSpeed[index + 3];
                    int height = bossSpeed[index + 4];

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
                    if ((anchor & 13) == 8)
                    {
                        drawX -= width;
                    }
                    else if ((anchor & 13) == 1)
                    {
                        drawX -= width / 2;
                    }

                    if ((anchor & 50) == 32)
                    {
                        drawY -= height;
                    }
                    else if ((anchor & 50) == 2)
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
                        script[8] = scaleFixed(script[pc++] * 40, script[pc++] << 5);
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

    private static int getUnitDef(int type, int field)
    {
        int base = type * 6;
        // Six ints per type. Types past the table give 0, but field must stay below 6.
        return base < fontGlyphs.length ? fontGlyphs[base + field] : 0;
    }
    
    private static int getUnitFrame(int type, int level)
    {
        int base = type * 6;
        // Type 0 and below, or past the table, has no frame.
        if (type <= 0 || base >= fontGlyphs.length)
        {
            return -1;
        }
        else
        {
            int frame = -1;

            // Field 0 is a separate level-0 frame, used only when flags2[4] is set. If it is -1,
            // the leveled frames are used.
            if (flags2[4] && level == 0)
            {
                frame = fontGlyphs[base];
                if (frame == -1)
                {
                    level = 1;
                }
            }

            if (frame == -1)
            {
                frame = fontGlyphs[base + 1];
                if (frame > -1)
                {
                    // Field 1 is the first leveled frame and field 2 their count, with the level
                    // clamped into range. With first 50 and count 3, level 5 gives 52, and level 0
                    // or 1 gives 50.
                    frame += minOf(maxOf(0, level - 1), fontGlyphs[base + 2] - 1);
                }
            }
            return frame;
        }
    }

    private static void drawUnitEntry(int x, int y, int type, int level, int flags)
    {
        boolean anchorTop = false;
        int bob = 0;
        // Flag 8 takes the level from baseY and bobs the marker. The sine index advances one step
        // per two ticks of aiTimer - baseTick and wraps at 512.
        if ((flags & 8) != 0)
        {
            level = baseY;
            bob = 5 * sinTable[aiTimer - baseTick << 4 >> 5 & 511] >> 14;
        }

        // Flag 1 draws at x, y as given, skipping the per-type offsets in fields 4 and 5.
        if ((flags & 1) > 0)
        {
            anchorTop = true;
        }

        int frame = getUnitFrame(type, level);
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

        int yOffset = getUnitDef(type, 4);
        int drawX = x;
        if (!anchorTop)
        {
            drawX = x - getUnitDef(type, 5);
        }

        int drawY = anchorTop ? y : y + yOffset;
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

        if (type == 7 && barracksCount > 0)
        {
            graphics.setColor(11329512);
            TEXT(1024, (new StringBuffer()).append(barracksCount).toString(), drawX, y, 33);
        }
        else if (type == 19)
        {
            int stackX = drawX;
            int stackY = drawY;
            int piece = 93;

            // Stacks maxSlot pieces upward, each overlapping the last by one pixel. From slot
            // maxSlot - lightY on, piece 94 replaces 93 for good: maxSlot 5 and lightY 2 switch at
            // slot 3.
            for (int slot = 0; slot < maxSlot; ++slot)
            {
                if (slot == maxSlot - lightY)
                {
                    piece = 94;
                }

                drawFrame(piece, stackX, stackY, 33, 0);
                stackY -= getFrameHeight(piece) - 1;
            }
        }
    }

    
    private static void drawUnitCard(int x, int y, int city, boolean showIcons, int clipMode)
    {
        // cityData holds 47 ints per city, numbered from 1. Field 18 is a 1-based index into
        // buildingTable rows of six ints, 0 meaning none.
        int building = cityData[(city - 1) * 47 + 18];
        int buildingType = 0;
        if (building > 0)
        {
            buildingType = buildingTable[(building - 1) * 6];
        }

        int owner = cityData[(city - 1) * 47 + 1];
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
        int showBadge = 0;
        if (buildingType == 5 && owner != 1)
        {
            showBadge = 1;
        }

        int drawBadge = showBadge;
        // Building type 2 owned by owner 2 replaces the unit with its badge.
        if (buildingType == 2 && owner == 2)
        {
            hideUnit = 1;
            drawBadge = 1;
        }

        int kind = cityData[(city - 1) * 47];
        boolean isUnit = false;
        if (kind == 3 || kind == 4)
        {
            isUnit = true;
        }

        boolean showStatus = isUnit;
        int drawY = y;
        if (isUnit && buildingType >= 1 && buildingType <= 6 && cityData[(city - 1) * 47 + 1] != 1)
        {
            drawY = buildingType == 2 ? drawY + 20 : drawY + getUnitDef(buildingType, 4);
        }
        else
        {
            drawY = y + 30;
        }

        // Health is 14-bit fixed point, rounded up to whole segments: 40000 gives 3. The fraction
        // is how far into the top segment it reaches.
        int health = cityData[(city - 1) * 47 + 13] + 16384 - 1 >> 14;
        health = maxOf(0, health);
        int healthFraction = health > 0 ? cityData[(city - 1) * 47 + 13] & 16383 : 0;
        boolean highlighted = false;
        if (hideUnit == 0)
        {
            int spriteId = cityData[(city - 1) * 47 + 2];
            int action = cityData[(city - 1) * 47 + 3];
            int flip = 0;
            if (action == 2)
            {
                // Walking: pick the action from the dominant movement direction.
                int dx = cityData[(city - 1) * 47 + 6] - cityData[(city - 1) * 47 + 10];
                int dy = cityData[(city - 1) * 47 + 7] - cityData[(city - 1) * 47 + 11];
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
                // bossRewards holds two ints per action: a non-negative first value enables
                // cycling, and the second is the period. Time 1350, period 600 and four frames
                // give 150 * 4 / 600 = 1.
                if (bossRewards[action << 1] >= 0 && (frameCount = actionCodes[entry + 2]) > 1)
                {
                    int period = bossRewards[(action << 1) + 1];
                    frame += cityData[(city - 1) * 47 + 4] % period * frameCount / period;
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
                    drawObject(attachFrame + attachOffset, x + actionCodes[animIndex[spriteId] - 4 + 2], drawY + actionCodes[animIndex[spriteId] - 4 + 3], 33, flip);
                }

                if ((cityData[(city - 1) * 47 + 19] & 2) != 0)
                {
                    drawObject(101, x, drawY, 33, 0);
                    highlighted = true;
                }
            }
        }

        if (drawBadge != 0)
        {
            int badgeY = y + getUnitDef(buildingType, 4) + 5;
            int badgeX = x - getUnitDef(buildingType, 5);

            if (buildingType == 2)
            {
                drawObject(72 + buildingTable[(building - 1) * 6 + 3] - 1, badgeX, badgeY, 33, 0);
            }
            else if (buildingType == 5)
            {
                // Bits 8 to 15 of field 5 pick the badge icon.
                int badgeIcon = buildingTable[(building - 1) * 6 + 5] >> 8 & 255;
                drawObject(95 + badgeIcon, badgeX, badgeY, 33, 0);
            }
        }

        if (hideUnit == 0)
        {
            if (!highlighted && (getBonusLevel(22) > 0 || getBonusLevel(20) > 0))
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
                if (buildingType != 26 && (cityData[(city - 1) * 47 + 19] & 1) == 0)
                {
                    if ((cityData[(city - 1) * 47 + 19] & 16) != 0)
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
                            int unitIndex = findCityUnit(selectedUnit, building);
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
                                if ((order = cityData[(city - 1) * 47 + 21]) == 14)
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
                                    int itemType = lookupItemField(order, 1);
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

            if (showStatus)
            {
                // Bars show for owner 3, and for owner 2 only while state 21 is on top.
                if (owner == 3 || owner == 2 && peekState(0) == 21)
                {
                    int fillPiece = highlighted ? 254 : 252;
                    int progressPiece = highlighted ? 306 : 302;
                    int pendingPiece = highlighted ? 255 : 253;
                    boolean marked = false;
                    if ((cityData[(city - 1) * 47 + 19] & 8) != 0)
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
                        int progress = getSlotParam(city + 150);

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
                                    // piece if param city+200 is positive.
                                    if (progress != 0 || segment != health - 1)
                                    {
                                        if (segment == health && progress > 0)
                                        {
                                            // Progress is a 14-bit fraction choosing one of four
                                            // pieces: 8192 adds 2.
                                            piece = (isLast ? lastProgressPiece : progressPiece) + (progress << 2 >> 14);
                                        }
                                    }
                                    else if (getSlotParam(city + 200) > 0)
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

                if ((cityData[(city - 1) * 47 + 19] & 4) != 0)
                {
                    // Anchor 40 is RIGHT|BOTTOM.
                    drawFrame(231, x, drawY - 18, 40, 0);
                }
            }
        }
    }
}
