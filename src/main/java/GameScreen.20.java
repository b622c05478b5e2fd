import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static short[][] tileMap;
	private static boolean soundOn = false;
	private static int[] colorTable;
	private static int ammo = 0;
	private static Object[] objects;
	private static boolean hasMap = false;
	private static Font font = Font.getFont(0,0,8);
	private static int frameIndex;
	private static int selectedIndex2 = -1;
	private static int keyState;
	private static int scrollY;
	private static int menuOffset;
	private static boolean loaded;
	private static short[] indexTable;
	private static boolean actionPressed;
	private static int waitCounter;
	private static DataInputStream dataIn;
	private static String[] strings = new String[422];
	private static int loadStep = 0;
	private static Graphics graphics;
	private static boolean paused = false;
	private static DataInputStream dataStream;
	private static boolean repaintNeeded;
	private static boolean keyLocked;
	public static boolean running;
	private static MidletHost currentScreen;
	public static Thread gameThread;
	private static GameScreen instance;
	private static boolean bossActive2;
	private static boolean hideMenuDecor;
	private static String message;
	private static int[] buttonStates = new int[5];
	private static int cursorX;
	private static int highlightMode;
	private static int titleIndex;
	private static int cameraY;
	private static int menuState;
	private static int[] hpValues;
	private static String[] eventNames;
	private static int camX;
	private static int moveTarget;
	private static int moveCount;
	private static int moveIndex;
	private static int moveBase;
	private static int moveDelta;
	private static int slotTimer;
	private static int tickCount;
	private static short[] valueTable = new short[1218];
	private static int pageCount;
	private static int leftX;
	private static int viewX;
	private static int viewY;
	private static int boxW;
	private static int boxH;
	private static int attackTarget;
	private static int barY;
	private static int animSpeed;
	private static int pageIndex;
	private static byte[] tileData;
	private static Random random;
	private static int aiState;
	private static int aiTimer;
	private static int hoverA;
	private static int hoverB;
	private static int bonusCount;
	private static int bonusIndex;
	private static int bonusTimer;
	private static int barX;
	private static int barY2;
	private static int cameraY2;
	private static byte[] saveData;
	private static boolean saveDirty;
	private static int animStep;
	private static int[] cameraMatrix;
	private static boolean battleStarted;
	private static int[] spriteData;
	private static int[] cityData;
	private static int delayTimer;
	private static short[] commandQueue;
	private static int eventIndex;
	private static int eventSlot;
	private static boolean exitRequested;
	private static int bossDamage;
	private static int goldIncome;
	private static int greenCount;
	private static int bankCoins;
	private static boolean bossActive;
	private static int buildTimer;
	private static int[] bonusCells;
	private static int[] bossY;
	private static int[] bossAttack;
	private static int[] events;
	private static int[] barSize;
	private static int dialogueSpeaker;
	private static int dialogueEmotion;
	private static int[] cooldowns;
	private static boolean[] flags2;
	private static int achievementMask;
	private static boolean cutsceneActive;
	private static boolean armorBroken;
	private static int introTimer;
	private static int[] cutsceneState;
	private static String lastMessage;
	private static int[] cutsceneBase;
	private static String statusText;
	private static boolean bonusShown2;
	private static int animFrame;
	private static int pendingLives;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static int[] softKeyTable;
	private static boolean busy;
	private static boolean busy2;
	private static int cameraShakeTime;
	private static int cameraShakeAmount;

	private static String buildCredits() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i< 10; i++){
			// Uses hpValues[0..19]: entries 10 to 19 fill placeholder 1 and entries 0 to 9 fill
			// placeholder 3, over ten lines.
			String tmpStr = formatString(strings[67], hpValues[i + 10] + "", 1);
			tmpStr = formatString(tmpStr, eventNames[i], 2);
			tmpStr = formatString(tmpStr, formatNumberLabel(hpValues[i]), 3);
			sb.append(tmpStr);
		}
		return sb.toString();
	}
	private static void drawCutscene(){
		
		if (cutsceneActive){
			int tmpPage = cutsceneState[12];
			boolean isFinished = (tmpPage < 0);
			armorBroken = isFinished;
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
			introTimer = sh;
			drawIconAt(cutsceneState[5], tmpViewX + sh, tmpViewY, tmpW, tmpH,0, tmpPage);
			if (tmpPage == 16384){
				if (cutsceneState[4] == 26){
					if (cutsceneState[7] >= 0x20500000){
						int cont2Id = -1;
						if (cooldowns[4] == 4)
							cont2Id = 342;
						else if (cooldowns[4] == 3)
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
		if (bonusShown2) {
			bonusShown2 = false;
			setViewport(0, saveData[442], 0, 0);
			saveData[444] = (byte) (1);
			saveDirty = true;
			bossActive2 = true;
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
				layoutPanels();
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
		clearFlags(flags2, false);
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
		if (buttonStates[cursorX] == 0) {
			if (!hideMenuDecor) {
				drawFrame(60, 0, 320, 36, 0);
				drawFrame(59, 240, 320, 40, 0);
				drawFrame(61, 240, 0, 24, 0);
			}
			drawFrame(0, 120, getMenuHeight() / 2, 3, 0);
		} else {
			graphics.setColor(0xd47cae);
			int titleId = titleIndex;
			if (titleId != -1) {
				drawText(1024, strings[titleId], 120, getFontHeight(1024) >> 1, 17);
			}
		}
		if (highlightMode == 1) {
			drawHighlight(2, viewX - 12, viewY - 12, boxW + 24, boxH + 24);
		}
	}

	private static int getMenuHeight() {
		if (buttonStates[cursorX] == 0) {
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
		dialogueSpeaker = 0;
		dialogueEmotion = 0;
		// The -1, 0 or 1 values left in dialogueSpeaker and dialogueEmotion are cleared so no held
		// direction keeps acting after the keys are released.
		busy2 = false;
		boolean flag = (aiState > 0);
		if (!flag) {
			return;
		}
	}

	private static void onKeyPressed(int key) {
		boolean flag1 = busy2;
		busy2 = false;
		boolean flag = (aiState > 0);
		int op = flag ? peekState(0)	: -1;
		if (matchesKey(key, 44)) {
			if (flag)
				handleAction(op, 1, 0, 0);
		} else if (matchesKey(key, 43)) {
			if (flag)
				handleAction(op, 2, 0, 0);
		} else {
			// start key repeat for a newly held key
			if (busy) {
				// Holding the same key again does not restart its repeat timer.
				if (flag1 == false || key != cameraShakeTime) {
					busy2 = true;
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
				handleAction(op, 3, 0, 0);
		} else if (dialogueSpeaker != 0 || dialogueEmotion != 0) {
			if (flag)
				handleAction(op, 4, dialogueSpeaker,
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

				if (busy2) {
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
					
					if (flags2[0]) {
						int ticks3 = ticks2;
						int curS3 = curS;
						if (curS == 5) {
							int state6 = cameraMatrix[6];
							if (state6 == cameraMatrix[7]) {
								String cutsceneStr = "";
								// cameraMatrix[6] equal to [7] means the transition has settled.
								// At 0 the next queued message is shown, and at 16384 the queue
								// advances.
								if (state6 == 0) {
									if (!cutsceneActive) {
										cutsceneStr = getStringAt(eventSlot + 1);
										
										if (cutsceneStr.length() > 0) {
											int cmdId = commandQueue[eventSlot + 1];
											if (cmdId == 408) {
												cutsceneStr = formatArgs(cutsceneStr, 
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
									if (eventSlot >= commandQueue.length
											|| commandQueue[eventSlot] == -1) {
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
								if (bossY[0] == bossAttack[0]
										&& bossY[1] == bossAttack[1]) {
									exitRequested = false;
									selectNearestCity();
									computeCellRect(bonusCells, bossDamage);
									bonusCells[1] += barSize[6] >> 1;
									bonusCells[2] = getFrameWidth(858 + bossDamage);
									bonusCells[3] = getFrameHeight(858 + bossDamage);
									bonusCells[0] -= bonusCells[2] >> 1;
									bonusCells[1] -= bonusCells[3];
									drawPanel((50 << 16), 800, 2);
								}

							}
						}

					} else if (!flags2[5]) {
						boolean flag5 = curS != 21 && curS != 32;
						boolean flag6 = findSlotByType(22) > 0;
						if (flag5)
							advanceClock(ticks2);

						if (flags2[6]) {
							tick(curS, (flag5 ? ticks2 : 0), flag6);
							if (curS == 21) {
								int idx = 14;
								int ticks3 = ticks2 >> 4;
								// 500 records of 8 ints, with the type in the top byte of the
								// first word. The low 18 bits of the second word count down by
								// steps/16, floored at 0, and bits 18 to 31 are kept. For example,
								// 50 elapsed takes 3 off.
								for (int k = 0; k < 4000; k += 8) {
									if (idx == (spriteData[k] >>> 24)) {
										int v = maxOf(
												0,
												(spriteData[k + 1] & 0x3ffff)
														- ticks3);
										v |= ((spriteData[k + 1] >> 18) & 0x3fff) << 18;
										spriteData[k + 1] = v;
									}
								}
								updateSlots(14);
							}
						} else if (flags2[4]) {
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
									showDialog(strings[31], "", 13 << 1,
											8), newScore, 0, 0, null);
							flag3 = true;
						}
						if (!flag3)
							openMenu(curS, true);
						openMenu(curS, true);
					}
				}				

			}
			for (int k = 0; k < siid; k++) {
				updateFrame(false);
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
					if (cityData[k1] != 0) {
						barSize[offset + (k++)] = ((k1 / 47) + (((cityData[k1 + 5]) & 0xfffff00)));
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
			drawStateScreen(peekState(0));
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
		int phase = scrollY >> 3;
		if (actionPressed) {
			clearScreen();
			graphics.setColor(0xacdfe8);
			drawText(1024, strings[18], 120, 160, 33);
			// One to five dots cycle, advancing every 8 units of scrollY.
			int num = ((scrollY >> 3) % 5);
			int midX = 98;
			int midY = 160 + getFontHeight(1024);
			for (int i = 0; i <= num; i++) {
				drawText(1024, strings[80], midX + i * 9, midY, 33);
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
	public GameScreen(MidletHost midlet) {
		super(false);
		currentScreen = midlet;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}

}
