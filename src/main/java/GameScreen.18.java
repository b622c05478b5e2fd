import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  private static short[][] tileMap;
  private static boolean paused = false;
  private static byte[] mapData = new byte[236022];
  private static int[] tileFlags = new int[1012];
  private static int[] colorBuffer;
  private static int tickCount = 0;
  private static int level;
  private static int selectedIndex2 = -1;
  private static int cursorX2;
  private static int clipY;
  private static int clipW;
  private static int cameraX;
  private static int scrollX;
  private static int scrollY;
  private static int frameDelta;
  private static byte[] saveBuffer2;
  private static boolean actionPressed;
  private static DataInputStream dataStream;
  private static String[] strings = new String[422];
  private static int cursor2 = 0;
  private static Graphics graphics;
  private static boolean paused3 = false;
  private static boolean gameOver2;
  private static DataInputStream dataIn;
  private static boolean hasSave;
  private static boolean soundOn;
  private static MidletHost currentScreen;
  private static boolean isNight;
  private static String message;
  private static int[] buttonStates = new int[5];
  private static int selectedItem;
  private static int health;
  private static int kills;
  private static int ammo;
  private static int cursorRow;
  private static int camX;
  private static int camBase;
  private static int pageIndex;
  private static int boardTop;
  private static int boardSpan;
  private static int bulletCount;
  private static int blinkTimer;
  private static int dialogState;
  private static int aiState;
  private static int aiTimer;
  private static int animStep;
  private static byte[] saveData;
  private static boolean saveDirty;
  private static int cameraY3;
  private static int[] cameraMatrix;
  private static boolean battleStarted;
  private static boolean gameOver;
  private static byte[] layerTiles;
  private static int[] buildingTable;
  private static boolean fastMode;
  private static int[] cellLinks;
  private static int[] enemySpeed;
  private static short[] actionCodes;
  private static int[] barSize;
  private static int difficulty2;
  private static int difficulty3;
  private static int cutsceneTimer;
  private static boolean[] flags2;
  private static int screenCode;
  private static int messageIndex;
  private static int introStep;
  private static int resultStep;
  private static int bonusStep;
  private static boolean needsMessage;
  private static boolean bonusShown;
  private static short[] commandTable;
  private static byte[] itemData;
  private static byte[] cellBits;
  private static int[] itemCounts;
  private static int[] cellData;
  private static int itemTimer;
  private static int itemState;
  private static int itemValue;
  private static int gridCols;
  private static int gridRows;
  private static int cursorIndex;
  private static int anchorX2;
  private static int selectedIndex;
  private static int anchorTarget;
  private static int anchorPos;
  private static int cellIndex;
  private static int achievementMask;
  private static int chosenIndex;
  private static int armorLevel;
  private static int armorValue;
  private static int hudX;
  private static String computeChoice;
  private static int[] cutsceneState;
  private static String lastMessage;
  private static int[] cutsceneBase;
  private static int commandCode;
  private static boolean busy2;
  private static short[] sinTable;

  private static void buildBoard()
  {
    if(difficulty2 != 1 && cutsceneTimer >= 3)
    {
      if(saveData[443] >= 3)
        finishLevel();
      else
      {
        loadImageGroup(28);
        fillInts(cellData, 0);
        fillInts(itemCounts, 0);
        int _totalExp = sumSlotField(difficulty3, 1);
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
          itemState = first + randomIndex(span);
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
        int pattern = cellBits[itemState];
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
      // messageIndex 1..6 maps to strings 188..193.
      text = strings[(188 + messageIndex) - 1];
      messageIndex++;
    }
    else if(introStep == 1)
    {
      text = strings[152];
      introStep++;
    }
    else if(introStep == 2)
    {
      String rankName = strings[69 + readSaveByte(336)];
      text = replacePlaceholder(strings[153], rankName, 1);
      introStep++;
    }
    else if(introStep == 3 && readSaveByte(336) == 7)
    {
      text = strings[154];
      introStep++;
    }
    else if(resultStep == 1)
    {
      // itemValue >> 2 is the row count, 3..10, so this picks strings 170..177.
      String firstPart = strings[168 + (itemValue >> 2) - 1];
      text = (replacePlaceholder(
        replacePlaceholder(strings[155], firstPart, 1),
        strings[178 + (itemValue >> 2) - 1], 2));
      resultStep++;
    }
    else if(bonusStep > 0)
    {
      // bonusStep is topBit + 1, at least 2, because topBit only rises above 0.
      String firstPart = strings[160 + bonusStep - 1];
      String secondPart = strings[164 + bonusStep - 1];
      text = (replacePlaceholder(
        replacePlaceholder(strings[156], firstPart, 1), secondPart, 2));
      bonusStep = 0;
    }
    else
    {
      if(!needsMessage)
        return false;
      needsMessage = false;
      text = strings[194 + itemState];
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
      saveData[442] = (byte)difficulty3;
      saveData[443] = 3;
      saveDirty = true;
    }
    flushSaveData();
    stopAllSounds();
    cameraY3 = -1;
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
        handleKeyPress(state, action);
        busy2 = false;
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
              commandCode = 6;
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
                anchorPos += 16384;
              break;
            }
          }
          updateCellFlags();
          layoutCells();
        }
      }
      busy2 = false;
    }
    // commandCode 1 means selection was left, 2 means it changed.
    if(selectedIndex < 0 && prevSelected != selectedIndex)
      commandCode = 1;
    else if(prevSelected != selectedIndex)
      commandCode = 2;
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
    return (int)(cellBits[index] >> (bit << 1) & 3);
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
    return (int)itemData[(row << 1) + field];
  }

  private static int getThreshold(int rank)
  {
    // Thresholds are the first value of each pair; past the table the threshold reads 0.
    rank <<= 1;
    return rank < commandTable.length
            ? (int)commandTable[rank]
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
    anchorX2 = 0;
    for(int offset = 0; offset != cursorIndex * 5; offset += 5)
      if(itemCounts[offset] == 0)
        anchorX2++;
    int freeX = -1 * (49 * anchorX2);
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
        computeSpritePos(enemySpeed, _slot >> 1);
        itemCounts[target] = 23 + enemySpeed[0] + offsetDir * 5;
        itemCounts[target + 1] = (-2 + enemySpeed[1])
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
        pulse = cameraMatrix[(slot + 3) * 3];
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
      int railX = 120 - (49 * anchorPos >> 14);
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
      computeSpritePos(enemySpeed, selectedIndex);
      graphics.setColor(16777215);
      drawFrame(65, 120 + enemySpeed[0] + 23, panelY + enemySpeed[1], 6, 0);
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
      cameraMatrix[(bit + 3) * 3 + 1] = (typeFlags >> bit & 1) != 0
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
        strings[93], String.valueOf(chosenIndex + 1), 1);
      computeChoice = replacePlaceholder(computeChoice,
        strings[47 + chosenIndex], 2);
    }
    else
    {
      computeChoice = replacePlaceholder(
        strings[114], String.valueOf(chosenIndex + 1), 1);
      computeChoice = replacePlaceholder(computeChoice,
        "4", 2);
    }
    armorLevel = measureText(1024, computeChoice);
    if(peekState(0) == 0)
    {
      showMessage(0, replacePlaceholder(
        strings[94], strings[95 + chosenIndex], 1));
    }
    else
    {
      String data;
      if(chosenIndex == 3)
        data = formatString(strings[118], new String[] {
                           String.valueOf(strings[69 +
                               maxOf(saveData[336], saveData[337])]),
                           String.valueOf(readSaveInt(398)),
                           formatNumberLabel(
                             sumSlotField(0, 1) + sumSlotField(1, 1))});
      else if(chosenIndex == 2)
        data = formatString(strings[117], new String[] {
                           formatNumberLabel(readSaveInt(426)),
                           formatTime(readSaveInt(422), true)});
      else if(chosenIndex == 0)
      {
        int playTime = readSaveInt(418);
        data = formatString(strings[115], new String[] {
                           formatTime(playTime, false),
                           formatNumberLabel(
                             sumSlotField(0, 0) + sumSlotField(1, 0)),
                           String.valueOf(readSaveInt(434)),
                           String.valueOf(readSaveInt(438))});
      }
      else
      {
        data = formatString(strings[116], new String[] {String.valueOf(countAtLeast(2)), "50",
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
    armorValue = 160;
    hudX = maxOf(7, cutsceneState[0] - 7);
  }

  private static void checkAchievements()
  {
    achievementMask = 0;
    int _itemCount = countAtLeast(4);
    // Only the first set flag among 4, 3 and 0 is checked.
    if(flags2[4])
    {
      boolean allFour = true;
      for(int stage = 14; stage <= 17; stage++)
      {
        int best = findBestItem(stage);
        allFour &= best > 0 && buildingTable[(best - 1) * 6 + 3] == 2;
      }
      if(allFour)
        unlockAchievement(49);
      if(fastMode)
        unlockAchievement(48);
    }
    else if(flags2[3])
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
    else if(flags2[0])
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

}
