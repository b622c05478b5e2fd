import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static short[][] spriteFrames;
   private static byte[] resourceData = new byte[236022];
   private static int[] palette;
   private static int frameCount = 0;
   private static int volume = 100;
   private static int pendingState = -1;
   private static int screenWidth;
   private static int screenHeight;
   private static int keyState;
   private static boolean soundEnabled;
   private static int lastKey;
   private static int keyRepeat;
   private static int frameDelay;
   private static byte[] unlockFlags;
   private static int loadProgress;
   private static Hashtable imageCache = null;
   private static String[] texts = new String[422];
   private static int textCount = 0;
   private static boolean resourcesLoaded = false;
   private static DataInputStream resourceStream;
   private static boolean vibrationEnabled;
   private static boolean musicEnabled;
   private static boolean firstRun;
   private static String messageText;
   private static int[] stateStack = new int[5];
   private static int[] stateParams = new int[5];
   private static int[] counters = new int[15];
   private static int scrollX;
   private static int scrollY;
   private static int targetScrollX;
   private static int targetScrollY;
   private static int menuCount;
   private static int menuSelection;
   private static int menuOffset;
   private static int menuVisible;
   private static int messageLines;
   private static int messageScroll;
   private static int messageTimer;
   private static int fadeLevel;
   private static int fadeStep;
   private static int animFrame;
   private static int animTimer;
   private static int blinkTimer;
   private static String titleText;
   private static int textX;
   private static int textY;
   private static int textWidth;
   private static int lineHeight;
   private static int fontHeight;
   private static int popupX;
   private static int popupY;
   private static int popupWidth;
   private static int popupHeight;
   private static byte[] levelData;
   private static Random random;
   private static int randomSeed;
   private static int canvasHeight;
   private static int canvasWidth;
   private static int score;
   private static byte[] saveData;
   private static boolean saveDirty;
   private static boolean endingUnlocked;
   private static int[] units;
   private static int inputLock;
   private static int highlightedLevel;
   private static int selectedLevel;
   private static int[] nodeLinks;
   private static byte[] tileMap;
   private static int[] nodes;
   private static byte[] starRewardBuffer;
   private static int cursorX;
   private static int cursorY;
   private static byte[] stageBuffer;
   private static int stagesCleared;
   private static int bestChain;
   private static int killCount;
   private static int currentLevel;
   private static int Enemies;
   private static int rampNode;
   private static int rampAltNode;
   private static int liftNode;
   private static int upperNode;
   private static int liftTopNode;
   private static int cursorLayer;
   private static int goldIncome;
   private static int greenCount;
   private static int bankCoins;
   private static boolean perfectRun;
   private static short[] resourceTable;
   private static int selectedItem;
   private static int selectedCategory;
   private static boolean resumeFlag;
   private static int[] keyBuffer;
   private static boolean queueParticle;
   private static int dialogState;
   private static int playMode;
   private static int slotIndex;
   private static int lives;
   private static int levelNumber;
   private static int menuCursor;
   private static int[] resultValues;
   private static boolean[] stateGroups;
   private static short[] layerData;
   private static short[] routePoints;
   private static int screenCode;
   private static int storedHeight;
   private static int menuTop;
   private static boolean specialActive;
   private static int[] specialState;
   private static String pendingText;
   private static boolean messageShown;
   private static int layoutMode;
   private static int commandSet;
   private static boolean paused;
   private static boolean pauseQueued;

   /**
    * Sets up layout, command set and pause state for stateId. Unless fullReset is set, it then
    * runs that state's entry actions.
    */
   private static void showScreen(
      int stateId, boolean fullReset
   ) { // init the given state
      loadResourcesOnce();
      paused = true;
      pauseQueued = false;
      clearFlags(stateGroups, false);
      int size = 0;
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

         size++;
         n = peekState(size);
      }

      specialActive = false;
      pendingText = "";
      setSelectedSfx(0, true);
      if (stateId < 2) {
         commandSet = 7;
      } else {
         commandSet = 8;
      }

      if (stateId == 20) {
         prepareBattle();
         initViewport();
      } else if (stateId == 21) {
         layoutMode = 5;
         commandSet = 7;
      } else if (stateId == 3) {
         layoutMode = 3;
         commandSet = 7;
         initCityScreen();
      } else if (stateId == 5) {
         layoutMode = 6;
      } else if (stateId == 11) {
         layoutMode = 4;
         commandSet = 11;
      } else if (stateId == 12 || stateId == 4) {
         layoutMode = 9;
         commandSet = 10;
      } else if (stateId == 13) {
         commandSet = 7;
      } else if (stateId == 14 || stateId == 15 || stateId == 7) {
         layoutMode = 6;
      } else if (stateId == 16) {
         layoutMode = 6;
         prepareSelection();
      } else if (stateId == 17) {
         setSelectedSfx(0, true);
         layoutMode = 1;
         commandSet = 11;
         storedHeight = canvasHeight;
         OrnateCastleHitTime();
         initChunks();
      } else if (stateId == 18) {
         if (screenCode == 157) {
            layoutMode = 9;
            commandSet = 10;
         } else {
            layoutMode = 6;
         }

         showMessage(18, texts[screenCode]);
      } else if (stateId == 23) {
         prepareLineup();
      } else if (stateId != 31) {
         if (stateGroups[3]) {
            // This is the same gold threshold that fails a level in the result state 25. A run
            // still below it gets the layout-9 / command-10 variant.
            if (stateId == 25 && playMode != 1
               && goldIncome + greenCount + bankCoins < readPackedValue(12) + readPackedValue(24)) {
               layoutMode = 9;
               commandSet = 10;
            } else {
               layoutMode = 6;
            }
         }
      } else {
         layoutMode = 6;
      }

      // Dialog states unpause here unless dialogState is 4 or 5.
      if (stateGroups[2]) {
         boolean keepPause = dialogState == 4 || dialogState == 5;
         if (!keepPause) {
            pauseQueued = false;
            paused = false;
         }
      }

      // With fullReset set, the per-state setup switch is skipped entirely. Only dialog states
      // refresh their menu.
      if (fullReset) {
         if (stateGroups[2]) {
            refreshMenu();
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
                  changeScreen(6, 0);
               }

               openWorldMap();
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
               selectedLevel = highlightedLevel;
               loadLevel();
               startLevel();
               break;
            case 7:
               if (!advanceSelection()) {
                  messageShown = true;
                  showNextMessage();
               }
               break;
            case 10:
               resourceTable = loadShortTable(0, 17910, 184, (short[]) null);
               clearMenuState();
               if (readSaveInt(250) > 0) {
                  if (resumeGame()) {
                     changeScreen(31, 0);
                     popState(resumeFlag ? 14 : 11);
                     drawStatusIcons();
                  }
               } else {
                  popState(16);
               }
               break;
            case 12: {
               int itemId = getItemTextId(selectedItem, selectedCategory); // 12 = get item description
               int cost = getItemDataId(selectedItem, selectedCategory);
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
               if (selectedItem >= 14 && selectedItem <= 17) {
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
               if (!advanceSelection()) {
                  popStateValue();
               }
               break;
            case 12 + 7:
               buildRenderList();
               loadImageGroup(26);
               queueParticle = false;
               // lives % 2 picks screen 5 or 6.
               changeScreen(5 + lives % 2, 0);
               initViewport();
               startNewGame();
               popState(12 + 8);
               if (playMode != 1) {
                  int stageCount = readPackedValue(7);

                  for (int t = 0; t < stageCount; t++) {
                     // starRewardBuffer holds 19 bytes per stage id.
                     tryActivateMenu(stageBuffer[t], starRewardBuffer[stageBuffer[t] * 19]);
                  }
               }
               break;
            case 12 + 8:
               if (currentLevel < 2) {
                  initWorld();
               }
               break;
            case 12 + 9:
               if (tryBeginBoard()) {
                  drawStage(12 + 13);
               } else {
                  drawStage(12 + 14);
               }
               break;
            case 12 + 11:
               queueActionEvent();
               break;
            case 12 + 12:
               resumeMenu();
               break;
            case 12 + 13: {
               int gold = goldIncome + greenCount + bankCoins;
               String resultText;
               if (playMode == 1) {
                  resultText = texts[318];
                  // In playMode 1 only the best score, gold and chain are kept. Each save int is
                  // raised, never lowered.
                  writeSaveInt(422, maxOf(score, readSaveInt(422)));
                  writeSaveInt(426, maxOf(gold, readSaveInt(426)));
                  writeSaveInt(430, maxOf(bestChain, readSaveInt(430)));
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
                  boolean noKill = killCount == 0 && stagesCleared == readPackedValue(7);

                  perfectRun &= noKill;
                  // Gold below readPackedValue(12) + readPackedValue(24) fails the level with 0
                  // stars. At or above readPackedValue(14) + readPackedValue(24) it earns 3 stars,
                  // or 4 if perfect. Anything in between earns 2.
                  if (gold
                     < readPackedValue(12) + readPackedValue(24)) {
                     resultText = texts[305];
                     changeScreen(22, 1);
                  } else {
                     if (gold >= readPackedValue(14) + readPackedValue(24)) {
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
                     changeScreen(24, 1);
                  }

                  resultValues[4] = stars;
                  if (levelNumber > 0 && stars > 0) {
                     // Stored gold, bank and star records only ever rise, so replaying a level
                     // cannot lower them.
                     gold = maxOf(gold, resultValues[0]); // take highest score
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
                     if (levelNumber == 25 && unlockFlags[3] <= 0) {
                        unlockFlags[3] = (byte)1;
                        endingUnlocked = true;
                     } else if (levelNumber < 25
                        && getSlotLevel(slotIndex, levelNumber) == 0) {
                        writeSaveByte(330, levelNumber + 1); // unlock the next level
                     }
                  }
               }

               checkAchievements();
               // Integer division drops the remainder, so Enemies = 2500 adds 2.
               writeSaveInt(418, Enemies / 1000 + readSaveInt(418));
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
               if (!advanceSelection()) {
                  openMenu(stateId, true);
               }
               break;
            case 12 + 18:
               showMessage(stateId, texts[68]);
               break;
            case 12 + 19:
               String text = buildCredits();
               showMessage(stateId, text);
               break;
            case 12 + 20:
               showCityLabel();
         }
      }
   }

   private static void handleInput(int state, int action, int dx, int dy) {
      // This branch runs before the input-lock check. Because currentLevel must equal 2, it only
      // fires for confirm (action 3) on board state 20 at level 2. It then moves on to level 3.
      if (state == 20 && currentLevel >= 2 && currentLevel < 5 && currentLevel == 2 && action == 3) {
         int unit = 1;

         // units holds 35 records of 47 ints each, and unit numbers start at 1 to match the route
         // table.
         for (int offset = 0; offset < 1645; offset += 47) {
            if (units[offset] != 0 && units[offset + 1] == 1) {
               int point;
               // walk to the last point of this unit's route
               for (point = (unit - 1) * 3 * 20; routePoints[point + 3] > 0; point += 3) {
               }

               if (isPathOpen(unit, routePoints[point])) {
                  units[offset + 6] = units[offset + 10] = units[offset + 8] + 1;
                  units[offset + 7] = units[offset + 11] = units[offset + 9] + 1;
                  units[offset + 16] = -1;
               }
            }

            unit++;
         }

         setCurrentLevel(3);
         if (inputLock > 0
            || peekState(0) == 32 && specialActive && specialState[11] != 0 && specialState[10] < specialState[13]) {
            queueEvent(13);
            queueEvent(10);
         }
         return;
      }

      // All other input is dropped while inputLock is positive, or while a special on top state 32
      // is still running (specialState[10] < specialState[13]).
      if (inputLock <= 0
         && (peekState(0) != 32 || !specialActive || specialState[11] == 0 || specialState[10] >= specialState[13])) {
         // On canvases 280 pixels tall or less, state 22 is handled like board state 20.
         boolean compactBoard = state == 22 && canvasHeight <= 280;
         // Actions 1 and 2 always go to the default handler, whatever the state.
         if (action != 1 && action != 2) {
            if (state == 0) {
               // The chosen entry combines menuTop and menuCursor over 17 entries for state 0 and
               // 4 entries for state 1.
               showMenu(wrapIndex(menuTop + menuCursor, 17));
               return;
            }

            if (state == 1) {
               showMenu(wrapIndex(menuTop + menuCursor, 4));
               return;
            }

            if (state != 32 || action != 3) {
               if (state == 3) {
                  handleCityInput(action, dx, dy);
                  return;
               }

               if (state == 20 || compactBoard || state == 21 || state == 11) {
                  if (currentLevel >= 2 && currentLevel < 5 || stateGroups[4]) {
                     if (action == 4) {
                        if (compactBoard) {
                           state = 20;
                        }

                        // direction packed as (dx << 16) | dy
                        int direction = dx << 16 & ~0xffff | dy & 0xffff;
                        int node = nodeAt(cursorX, cursorY);
                        int nodeType = 0;
                        if (node > 0) {
                           // Node ids are 1-based and each node record holds 6 ints: [0] type, [1]
                           // x, [2] y. The loop below covers 45 records.
                           nodeType = nodes[(node - 1) * 6];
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
                           // Layer switches happen only at fixed nodes: a ramp leads up to
                           // upperNode, and the lift leads up to liftTopNode. Leaving upperNode to
                           // the left needs a rampAltNode. Leaving liftTopNode to the right needs
                           // the lift to be at least 3 columns right of the cursor.
                           if (node == rampNode && right || node == rampAltNode && down) {
                              layer = 1;
                              target = upperNode;
                           } else if (node == liftNode && down) {
                              layer = 1;
                              target = liftTopNode;
                           } else if (node == upperNode && left) {
                              if (rampAltNode != 0) {
                                 layer = 0;
                                 target = rampAltNode;
                              }
                           } else if (node == liftTopNode && right
                              && nodes[(liftNode - 1) * 6 + 1] - cursorX >= 3) {
                              layer = 0;
                              target = liftNode;
                           }
                        }

                        if (layer != cursorLayer) {
                           cursorLayer = layer;
                           updateCursorLayer();
                        }

                        if (target <= 0) {
                           // pick the nearest node lying in the pressed direction
                           int screenPos = nodeScreenPos(cursorX, cursorY);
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
                              if (nodes[n] != 0) {
                                 int nodeX = nodes[n + 1];
                                 int nodeY = nodes[n + 2];
                                 if ((nodeX != originX || nodeY != originY)
                                    && readTileValue(tileMap, nodeY * 40 + nodeX) > 0) {
                                    int pos = nodeScreenPos(nodeX, nodeY);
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
                                       && (horizontal && absValue(deltaY) <= absValue(deltaX)
                                          || !horizontal && absValue(deltaX) <= absValue(deltaY))) {
                                       int distance = deltaX * deltaX + deltaY * deltaY;
                                       // Nodes within 5 units across the axis are scored as main
                                       // distance plus twice the cross distance. For example,
                                       // deltaX 4 and deltaY 3 on a horizontal move score 4 + 6 =
                                       // 10. Nodes outside that band are only a fallback, picked
                                       // by squared distance.
                                       if (absValue(deltaX) <= maxX && absValue(deltaY) <= maxY) {
                                          int nodeScore;
                                          if (horizontal) {
                                             nodeScore = absValue(deltaX) + absValue(deltaY) * 200 / 100;
                                          } else {
                                             nodeScore = absValue(deltaY) + absValue(deltaX) * 200 / 100;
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
                              moveCursor(chosen >> 16, (short) chosen);
                           }
                        } else {
                           moveCursor(nodes[(target - 1) * 6 + 1], nodes[(target - 1) * 6 + 2]);
                        }

                        queueEvent(51);
                        if (state == 11) {
                           updateShopCursor();
                        }
                        return;
                     }

                     if (action == 3 && currentLevel != 2) {
                        if (state == 20 || compactBoard) {
                           confirmSelection();
                           return;
                        }

                        if (state == 21) {
                           confirmBoardAction();
                           return;
                        }

                        if (state == 11) {
                           handleDefaultInput(state, action);
                        }
                     }
                  }
                  // On board states, any action other than move (4) or confirm (3) is swallowed.
                  // So is any action when the level is outside 2..4 and group 4 is not marked.
                  return;
               }

               // Confirm in states 12, 14, 15, 7, 4 and 5 goes straight to the default handler.
               // Other input goes to dialog (group 2, except 22), list (group 5), or default
               // (group 3 and state 31). Everything else is ignored.
               if (state != 12 && state != 14 && state != 15 && state != 7 && state != 4 && state != 5
                  || action != 3) {
                  if (stateGroups[2] && state != 22) {
                     handleDialogInput(state, action, dx, dy);
                     return;
                  }

                  if (stateGroups[5]) {
                     handleListInput(state, action, dx, dy);
                     return;
                  }

                  if (!stateGroups[3] && state != 31) {
                     return;
                  }
               }
            }

            handleDefaultInput(state, action);
            return;
         }

         handleDefaultInput(state, action);
      }
   }
}
