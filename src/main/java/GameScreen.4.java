import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static short[][] tileMap;
   private static boolean paused = false;
   private static int[] colorBuffer;
   private static int speed = 100;
   private static Font font = Font.getFont(0, 0, 8);
   private static int level;
   private static Graphics activeGraphics = null;
   private static int cursorX2;
   private static int clipY;
   private static int clipW;
   private static int cameraX;
   private static int scrollX;
   private static int scrollY;
   private static int scrollX2;
   private static boolean paused2;
   private static int[] frameTimes = new int[4];
   private static byte[] saveBuffer2;
   private static short[] indexTable;
   private static int[] offsets;
   private static boolean needsRedraw;
   private static byte dataVersion;
   private static boolean hasFocus;
   private static boolean[] commandEnabled = new boolean[20];
   private static boolean inMenu;
   private static Graphics graphics;
   private static boolean gameOver2;
   private static boolean hasSave;
   private static boolean soundOn;
   public static boolean running;
   private static boolean battleAllowed;
   public static Thread gameThread;
   private static GameScreen instance;
   private static int camX;
   private static String message2;
   /**
    * Text entries are six shorts (start, length, x, y, width, height); with no bounds checks, one
    * layout may produce at most 1218 shorts of entries and markers.
    */
   private static short[] animationFrames = new short[1218];
   /**
    * Line start offsets; lineBreaks[0] is always 0 and a layout may use at most 203.
    */
   private static short[] lineBreaks = new short[203];
   /**
    * Cell entries are four shorts (value, x, y, height), so at most 20 cells per layout.
    */
   private static short[] animFrames = new short[80];
   private static int armor;
   private static int multiplier;
   private static int pageCount;
   private static int cameraY2;
   private static int coins;
   private static int attackPower2;
   private static int comboCount;
   private static int boxWidth;
   private static int charsPerLine;
   private static int bulletCount3;
   private static int bulletX;
   private static int boxY;
   private static int battleRound;
   private static int ammo2;
   private static String levelName;
   private static boolean activeFlag;
   private static int anchorX;
   private static int anchorY;
   private static int actionType;
   private static int anchorH;
   private static int anchorMode;
   private static int anchorFlags;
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
   private static String playerName;
   private static int boardTop;
   private static boolean fxActive;
   private static int boardSpan;
   private static int bulletCount;
   private static int blinkTimer;
   private static int dialogState;
   private static byte[] tileData;
   private static byte[] collisionData;
   private static boolean needsRedraw2;
   private static Random random;
   private static boolean exitRequested;

   private static void layoutText(int styleId, int fontId, String text, int maxWidth, int maxHeight, boolean store, boolean centered) {
      pageIndex = 0;
      cameraY2 = 0;
      resetKeys();
      camX = 0;
      startDrag(0, 0);
      int lastTick = (int) System.currentTimeMillis();
      // drawLayout draws nothing until layout finishes and sets this back to true.
      drawShadow = false;
      if (store) {
         boxWidth = styleId;
         boxY = fontId;
         battleRound = maxWidth;
         ammo2 = maxHeight;
         levelName = text;
         activeFlag = centered;
      }

      comboCount = styleId;
      message2 = null;
      message2 = text;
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
         if ((!hasSave || !soundOn && hasSave) && (int) (System.currentTimeMillis() - lastTick) > 250) {
            hasFocus = true;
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

      // attackPower2 is the total height, armor and multiplier the used lengths of the two entry
      // arrays, cameraY2 the number of line starts and activeCount the widest line.
      attackPower2 = lineY;
      armor = wordPos;
      multiplier = itemPos;
      cameraY2 = lineCount;

      // first line from which the rest of the text fits in the visible height
      while (lineCount > 1) {
         lineCount--;
         if (lineBreaks[cameraY2 - 1] - lineBreaks[lineCount - 1] > maxHeight) {
            lineCount++;
            break;
         }
      }

      // pageCount is the first line from which the remaining text fits maxHeight, so pageCount - 1
      // is the last scroll stop.
      pageCount = lineCount;
      drawShadow = true;
      hasFocus = false;
   }

   private static void drawLayout(int fontId, int x, int y, int offsetY) {
      if (!drawShadow) {
         return;
      }

      int color = graphics.getColor();
      int baseFont = fontId;
      int index = 0;
      int clipX = cursorX2;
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
               drawText(fontId, message2.substring(start, start + animationFrames[index + 1]), drawX, drawY, 20);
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

      bulletCount3 = 1;
      // Counts pages; pageIndex is scratch here and is reset to 0 further down.
      for (int line = 1; line < cameraY2; line++) {
         if (lineBreaks[line] - lineBreaks[pageIndex] >= coins) {
            pageIndex = line - 1;
            bulletCount3++;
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
      if ((textHeight = attackPower2) < boxH) {
         // Text shorter than the box is centred vertically by moving barY down half the spare
         // height.
         barY += (boxH - textHeight) >> 1;
      }

      // Bits 4 and 8 fit the box height to one-page text (both centre, 4 alone bottom, 8 alone
      // top); bits 1 and 2 trim the width to the widest line.
      if (flags != 0) {
         if (bulletCount3 == 1) {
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
         anchorX = viewX;
         anchorY = viewY;
         actionType = boxW;
         anchorH = boxH;
         anchorMode = attackTarget;
         anchorFlags = barY;
      }
   }

   private static boolean handleScrollKey(int key) {
      // camX is a line offset shifted left by 10; key 4 off a line boundary first snaps back to
      // the current line, unless a flick is running.
      if (key == 4 && (camX & 1023) != 0 && !isFlicking()) {
         startDrag(250, -(camX - (lineBreaks[pageIndex] << 10)));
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

      startDrag(250, (lineBreaks[pageIndex] << 10) - camX);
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
      boardTop = 26;
      collisionData = loadBytes(0, 0, 51, (byte[]) null);
      tileData = loadBytes(0, 51, 11, (byte[]) null);
      boardSpan = 8;
      // A null initial text starts the entry empty, and the returned string is never null.
      if (initialText == null) {
         playerName = "";
      } else {
         playerName = initialText;
      }

      dialogState = 0;
      fxActive = true;
      needsRedraw2 = false;
      bulletCount = -1;
      blinkTimer = scrollY;
      // Sound is off while the dialog runs and restored on return.
      boolean savedSound = soundOn;
      soundOn = false;
      resetKeys();
      battleAllowed = true;
      // Runs until the entry is finished or gameThread is cleared; while running is true it only
      // sleeps in 100 ms steps.
      while (!needsRedraw2 && gameThread != null) {
         while (running) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (gameThread == null) {
               break;
            }
         }

         updateTextEntry();
         processKeys();
         if (gameThread == null) {
            break;
         }

         instance.renderFrame();
         // wait until the frame has been painted
         do {
            // inMenu is cleared every pass, so this spins until gameOver2 is set with no inMenu
            // set since.
            inMenu = false;
            try {
               Thread.yield();
            } catch (Exception e) {
            }
         } while (!gameOver2 || inMenu);

         battleAllowed = false;
      }

      collisionData = null;
      tileData = null;
      fxActive = false;
      soundOn = savedSound;
      return playerName;
   }

   private static int findCharIndex(int font, char ch) {
      // Characters not in the font's table give index 0.
      for (int index = 0; index < saveBuffer2[3 + (font + 1 - 3)] - saveBuffer2[3 + (font - 3)]; ++index) {
         if (saveBuffer2[4 + (saveBuffer2[3 + (font - 3)] + index)] == ch) {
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
         if ((frame = saveBuffer2[37 + (saveBuffer2[36 + (font - 3)] + glyph)]) > 0) {
            drawFrame(frame - 1, x + saveBuffer2[2 + (saveBuffer2[1 + (font - 3)] + glyph)], y + saveBuffer2[3 + (saveBuffer2[2 + (font - 3)] + glyph)], 20, 0);
         }

         x += saveBuffer2[1 + (saveBuffer2[font - 3] + glyph)];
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
      // The clip kept in cursorX2, clipY, clipW and cameraX is saved and restored around the
      // tiling.
      int savedX = cursorX2;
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
}
