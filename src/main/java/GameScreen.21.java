import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] lookupTable;
	private static int lookupSize;
	private static int lookupOffset;
	private static byte[] idatChunk = "IDAT".getBytes();
	private static int frameIndex = 0;
	private static int frameTimer = 0;
	private static int frameStep = 1;
	private static Graphics graphics = null;
	private static int clockMillis;
	private static boolean randomReady;
	private static int screenId;
	private static int menuIndex;
	private static int currentScreen;
	private static boolean screenStackEmpty;
	private static int menuState;
	private static int hitRegionCount;
	private static int screenState;
	private static String[] labels = new String[266];
	private static Graphics offscreenGraphics;
	private static ByteArrayOutputStream output;
	private static boolean absolutePositions;
	private static int playState;
	private static int paintMode;
	private static int bonusModeTimer;
	private static int cellEffect;
	private static int scoreAccumulator;
	private static int removedCount;
	private static int shuffleSeed;
	private static int faceUpCount;
	private static int lockedCount;
	private static boolean cardsDealt;
	private static boolean groupedSteps;
	private static int stepTextIndex;
	private static int timerTick;
	private static int hitCount;
	private static int bonusTier;
	private static int effectDelta;
	private static int saveState;
	private static int keyBits;
	private static int selectedCell;
	private static int stepState;
	private static int moveState;
	private static int recentSlot;
	private static int colorSlot;
	private static int idleTimer;
	private static int awardState;
	private static int bonusIconFrame;
	private static int highlightFrame;
	private static int iconSetId;
	private static int[] menuSelection;
	private static int[] menuScroll;
	private static int pendingAction;
	private static int lastInputTime;
	private static int selectedItem;
	private static short[] tileAreas;
	private static int[] menuRect;
	private static int[] extraSteps;
	private static int[] specialKinds;
	private static int[] hitTable;
	private static int activePanel;
	private static int gameMode;
	private static int timerStart;
	private static int timerStep;
	private static int timerCount;
	private static int timerLimit;
	private static int[] flags2;
	private static int comboCount2;
	private static int cursorCol;
	private static int cursorRow2;
	private static int clearTimer;
	private static boolean blockLanded;
	private static int flashTimer;
	private static int bonusTimer2;
	private static int pendingColumn;
	private static boolean isLocked;
	private static int effectTimer;
	private static int accumulatedScroll;
	private static int awardHint;
	private static boolean chainPending;
	private static boolean fastDrop;
	private static boolean isFlashing;
	private static int focusCell;
	private static int colorCount;
	private static int attempts;
	private static int captureCounter;
	private static boolean isLevelEnding;
	private static boolean chainActive;
	private static int animClock;
	private static int glowTicks;
	private static int baseY;
	private static int[] hashTable;
	private static int bonusLevel;
	private static int cellOffset;
	private static int[] netTable;
	private static int[] flagArray;
	private static boolean isGameOver;
	private static int animState;
	private static int animFrame;
	private static int animLength;
	private static int animType;
	private static int animStart;
	private static boolean busy;
	private static int savedX;
	private static int savedY;
	private static boolean hasHud;
	private static boolean ambientActive;
	private static int targetDir;
	private static int[] iconIndexes;
	private static int cellCol;
	private static int cellRow;
	private static int boardHeight;
	private static boolean timerActive;
	private static int angle;
	private static int animStage;
	private static int animLength2;
	private static int animType2;
	private static int extraIconOffset;
	private static int[] recentStamps;
	private static int[] colorUse;
	private static int recentCount;
	private static int colorsUsed;
	private static int bitmask;
	private static int introTicks;
	private static boolean hasResult;
	private static int resultRow;
	private static int resultColumn;
	private static int pressTicks;
	private static boolean showHelp;
	private static boolean showMap;
	private static boolean hintsOn;
	private static int hoverIndex2;
	private static int iconBase;
	private static int iconAltBase;
	private static int iconSelBase;
	private static int spriteL;
	private static int iconBase3;
	private static int spriteN;
	private static int iconBase4;
	private static int spriteP;
	private static int cameraX;
	private static int cameraY;
	private static boolean isReloading;
	private static int charClass;
	private static int accumulator2;

	/**
	 * Runs one frame of the step caption sequence; once animFrame reaches animLength it resolves
	 * the outcome and stamps the time instead of drawing.
	 */
	private static void drawStepText(int step) {
		if (menuSelection[9] > -1)
			refreshMenu();

		if (animFrame >= animLength) {
			animState = resolveOutcome();
			animStart = lastInputTime;
			return;
		}

		// step 17 always shows the same label; the other steps advance with animFrame
		setTitle(labels[step == 0 ? animFrame + 143 : (step == 17 ? 142 : step + 144 + animFrame + (step < 2 || step > 16 ? 0 : (step - 2) / 3))]);

		// Kinds 3, 6, 9, 12 and 15 get a 24x24 menu item at (32, 160) with its selection and
		// scroll reset; the others only play a sound.
		if (isSpecialKind(step)) {
			setMenuIndex(4);
			menuRect[0] = 32;
			menuRect[1] = 160;
			menuRect[2] = 24;
			menuRect[3] = 24;
			layoutMenuItems(menuRect, 15);
			menuSelection[10] = 0;
			menuScroll[10] = 0;
		} else
			playSoundEffect(4, 1, 1);
		animFrame++;
	}

	private static boolean needsExtraStep(int step) {
		if (step == 2149) {
			if (animType > 1)
				return true;
			return false;
		}
		return false;
	}

	private static int groupOf(int step) {
		if (step == 4 || step == 7 || step == 10 || step == 13 || step == 0)
			return 2;
		return 1;
	}

	/**
	 * Maps animType and animState to the next animState; every pair not listed falls through to 4.
	 */
	private static int resolveOutcome() {
		if (animType == 0) {
			if (animState == 2)
				return 3;
			if (animState == 3)
				return 1;
		} else if (animType == 1 && animState == 1)
			return 2;
		return 4;
	}

	/**
	 * After the type-specific branch, the top screen is refreshed if it is already pendingAction,
	 * otherwise entered.
	 */
	private static void beginStep() {
		isReloading = true;
		busy = false;
		ambientActive = false;
		if (animType == 2 || animType == 0) {
			saveGameData();
			if (animType == 2) {
				hasHud = false;
				playSoundEffect(5, 1, 1);
				popScreen();
			} else
				pushScreenState(2101, true);
		} else if (isSpecialKind(animType)) {
			cellOffset = targetDir;
			cameraX = savedX;
			cameraY = savedY;
			enterSelectedCell();
		} else if ((animType > 2 && animType <= 16) || animType == 17) {
			saveGameData();
			playSoundEffect(5, 1, 1);
			popScreen();
			// The same kinds for which groupOf returns 2, plus 17; these clear the game-over flag
			// and push screen 2069 after popping.
			if (animType == 4 || animType == 7 || animType == 10 || animType == 13 || animType == 17) {
				isGameOver = false;
				pushScreenId(2069);
			}
		} else if (animType == 1) {
			saveGameData();
			playSoundEffect(5, 1, 1);
			beginPlay();
		}
		if (peekScreen() == pendingAction)
			refreshScreen();
		else
			enterScreen(peekScreen());
	}

	private static boolean isSpecialKind(int kind) {
		if (kind == 3 || kind == 6 || kind == 9 || kind == 12 || kind == 15)
			return true;
		return false;
	}

	/**
	 * The fast timer runs 250 and stays active after its stage ends; the slow one runs 150 and
	 * then turns itself off in tickTimer.
	 */
	private static void setupTimer(boolean fast) {
		angle = 0;
		animStage = 1;
		if (fast) {
			animType2 = 0;
			animLength2 = 250;
		} else {
			animType2 = 1;
			animLength2 = 150;
		}
		extraIconOffset = -1;
		isFlashing = false;
	}

	private static void tickTimer(int delta) {
		angle += delta;
		if (animStage > 0 && angle >= animLength2) {
			angle = 0;
			animStage = 0;
		}
		if (animStage == 0 && animType2 == 1)
			animType2 = -1;
		timerActive = animType2 != -1;
		// Once the timer is off, hit regions are rebuilt and screen 2002 is repainted.
		if (!timerActive) {
			clearHitRegions();
			paintScreen(2002);
		}
	}

	/**
	 * Expands hashTable counts into iconIndexes in ascending kind order, e.g. hashTable[2] = 2 and
	 * hashTable[5] = 1 give 2, 2, 5.
	 */
	private static void fillQueue(boolean useExtra) {
		if (useExtra && extraIconOffset > -1)
			registerHit(extraIconOffset);
		int count = 0;
		for (int kind = 0; kind < 11; kind++) {
			if (hashTable[kind] > 0) {
				for (int copyIndex = 0, n = hashTable[kind]; copyIndex < n; copyIndex++) {
					iconIndexes[count] = kind;
					count++;
				}
			}
		}
		if (count > 0) {
			// The cursor starts in the centre of the 3x3 picker.
			boardHeight = 3;
			cellCol = 1;
			cellRow = 1;
			setupTimer(true);
			timerActive = true;
			clearHitRegions();
			paintScreen(2002);
		}
	}

	private static void resolveMove() {
		// Picker index on the 3x3 grid; 4 is the centre, which only closes the picker.
		int index = cellRow * 3 + cellCol;
		if (!((gameMode == 2 || peekScreen() == 2064) && flagArray[0] == 1) && index != 4)
			index = index >> 1;
		if (index == 4) {
			setupTimer(false);
		} else if ((index < bonusLevel) || (index < (bonusLevel + 1) && index > 4)) {
			int cell = index < 4 ? iconIndexes[index] : iconIndexes[index - 1];
			// Kinds 6 to 8 are not applied now; they are held in extraIconOffset and placed later
			// by placePending.
			if (cell < 6 || cell > 8) {
				setupTimer(false);
				unregisterHit(cell);

				int kind = cell;
				captureCounter++;
				attempts++;
				chainPending = false;
				chainActive = false;
				boolean wide = false;

				for (int slot = 0; slot < getCellCount(); slot++) {
					clearFaceUp(slot);
					clearLocked(slot);
					comboCount2 = 0;
				}

				// Kind 9 removes matches without setting blockLanded; other kinds below 10 do set
				// it; 10 and above shuffle instead.
				if (kind == 9) {
					removeMatchingCards(kind);
				} else if (kind < 10) {
					wide = kind >= 6;
					removeMatchingCards(kind);
					blockLanded = true;
				} else {
					pendingColumn = -1;
					shuffleDeck(-1);
					isLocked = true;
					effectTimer = 0;
				}

				// Scoring and awards run only if a block landed and clearTimer is below 75;
				// otherwise the face-up and locked marks are cleared again.
				if (blockLanded && clearTimer < 75) {
					applyCellEffect(-1);
					accumulateScore(comboCount2);
					accumulatedScroll -= comboCount2;

					checkAwards();

					updateHint(comboCount2, wide, kind + 16);

					if (activePanel == 4) {
						if (comboCount2 >= 7) {
							startBonusMode();
						} else if (comboCount2 >= 5) {
							setDropDelay(true);
						}
					}
				} else {
					for (int slot = 0; slot < getCellCount(); slot++) {
						clearFaceUp(slot);
						clearLocked(slot);
						comboCount2 = 0;
					}
				}

				if (activePanel == 1)
					isLevelEnding = true;

				if ((gameMode == 2 && charClass == 5))
					accumulator2 = 0;
			} else {
				setupTimer(false);
				unregisterHit(cell);
				extraIconOffset = cell;
				isFlashing = true;
				for (int slot = 0; slot < getCellCount(); slot++)
					clearLocked(slot);
			}
		}
	}

	/**
	 * Board is 8 columns by 10 rows (80 cells); cursor row 3, column 5 gives index 29.
	 * Out-of-range indexes do nothing.
	 */
	private static void placePending(boolean useCursor, int index) {
		if (useCursor)
			index = (cursorRow2 << 3) + cursorCol;
		if (index < 0 || index >= 80)
			return;
		int pending = extraIconOffset;
		if (getCard(index) == -1)
			accumulatedScroll++;
		// The held kind is stored with a +16 offset, the same range drawn as alternate icons.
		flags2[index] = pending + 16;
		placeBlock(index, true);
		extraIconOffset = -1;
		isFlashing = false;
	}

	/**
	 * netTable stores kind + 1 so 0 marks a free slot; it has 8 usable slots in the wide layout
	 * and 4 otherwise. If all are full the count still rises but no slot is written.
	 */
	private static void registerHit(int kind) {
		bonusLevel++;
		hashTable[kind]++;
		int slotValue = kind + 1;

		int i = 0;
		int n = ((gameMode == 2 || peekScreen() == 2064) && flagArray[0] == 1) ? 2 * 4 : 4;
		while (i < n) {
			if (netTable[i] == 0) {
				netTable[i] = slotValue;
				return;
			}
			i++;
		}
	}

	/**
	 * Returns false and changes nothing when no icon of this kind is held.
	 */
	private static boolean unregisterHit(int kind) {
		if (hashTable[kind] > 0) {
			hashTable[kind]--;
			bonusLevel--;
			if (bonusLevel <= 0)
				selectedItem = -1;

			int value = kind + 1;
			int i = 0;
			int n = ((gameMode == 2 || peekScreen() == 2064) && flagArray[0] == 1) ? 2 * 4 : 4;
			// Only the first n slots are searched, but the shift below spans the whole array.
			while (i < n) {
				if (netTable[i] == value) {
					// shift the rest of the table left over the removed slot and clear the last one
					int[] tmp = netTable;
					int removed = tmp[i];
					int start = i;
					int length = netTable.length - i;
					for (int k = start; k < (start + length - 1); k++)
						tmp[k] = tmp[k + 1];
					for (int k = start + length - 1; k < (start + length); k++)
						tmp[k] = 0;
					break;
				}
				i++;
			}
			return true;
		}
		return false;
	}

	private static void clearRecentA() {
		fill(recentStamps, 0);
		recentCount = 0;
	}

	private static void clearRecentB() {
		fill(colorUse, 0);
		colorsUsed = 0;
	}

	private static void awardBonus(int tier) {
		bonusTimer2 += 500;
		flashTimer = 0;
		if (tier == 0) {
			addMessage(95, 160, -1);
			setKeyBit(0);
		} else if (tier == 1) {
			addMessage(96, 160, -1);
			setKeyBit(1);
		} else if (tier == 2) {
			addMessage(97, 160, -1);
			setKeyBit(2);
		}
	}

	private static void resetTimerIfIdle() {
		if (!isTimerRunning()) {
			timerCount = 3;
			timerLimit = 6;
			timerStart = 0;
			timerStep = 1;
		}
	}

	private static void checkAwards() {
		awardHint = -1;
		// Only the highest combo tier reached is awarded: 40, 30 or 20.
		if (activePanel != 2) {
			if (comboCount2 >= 40) {
				awardHint = 2;
				bitmask |= 4;
				awardBonus(2);
				playSoundEffect(30, 1, 1);
			} else if (comboCount2 >= 30) {
				awardHint = 1;
				bitmask |= 2;
				awardBonus(1);
				playSoundEffect(30, 1, 1);
			} else if (comboCount2 >= 20) {
				awardHint = 0;
				bitmask |= 1;
				awardBonus(0);
				playSoundEffect(30, 1, 1);
			}
		}

		for (int award = 3; award < (3 + 3); award++) {
			if (award == 3) {
				if (activePanel != 2) {
					boolean allFree = false;
					// The board-clear award fires at most once while fastDrop stays set.
					if (!fastDrop) {
						allFree = true;
						for (int cell = 0; cell < getCellCount(); cell++) {
							if ((getCard(cell) != -1) && !isFaceUp(cell)) {
								allFree = false;
								break;
							}
						}
						if (allFree)
							fastDrop = true;
					} else
						allFree = false;

					if (allFree) {
						awardHint = award;
						bitmask |= 1 << award;
						bonusTimer2 += 500;
						flashTimer = 0;
						addMessage(98, 160, -1);
						setKeyBit(3);
						resetTimerIfIdle();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			} else if (award == 4) {
				if (activePanel != 2 && (recentCount >= 5)) {
					int span = 5;
					// recentStamps is a ring of five; (recentCount - 5) % 5 is the oldest of the
					// last five, which must lie within 4000 ms.
					boolean ok = (clockMillis - (recentStamps[(recentCount - span) % 5])) < 4000;
					if (ok) {
						awardHint = award;
						bitmask |= 1 << award;
						bonusTimer2 += 500;
						flashTimer = 0;
						addMessage(99, 160, -1);
						setKeyBit(4);
						resetTimerIfIdle();
						clearRecentA();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			} else if (award == 5) {
				// Every one of the colorCount slots must hold a nonzero stamp, all within
				// (colorCount - 1) seconds, e.g. 4 colours within 3000 ms.
				if (activePanel != 2 && (colorsUsed >= colorCount)) {
					int needed = colorCount;
					int oldestStamp = clockMillis;
					int filledSlots = 0;
					for (int i = 0; i < needed; i++) {
						int stamp = colorUse[i];
						if (stamp > 0) {
							filledSlots++;
							if (stamp < oldestStamp)
								oldestStamp = stamp;
						}
					}
					if (filledSlots == needed && (clockMillis - oldestStamp) < (needed - 1) * 1000) {
						awardHint = award;
						bitmask |= 1 << award;
						bonusTimer2 += 500;
						flashTimer = 0;
						addMessage(100, 160, -1);
						setKeyBit(5);
						resetTimerIfIdle();
						clearRecentB();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			}
		}
	}

	private static void drawBonusIcons() {
		if (hasResult) {
			// Pass 0 draws the last accumulatedScroll cells; panel 3 adds a second pass for the
			// first accumulatedScroll cells.
			int passes = (activePanel == 3) ? 2 : 1;
			for (int pass = 0; pass < passes; pass++) {
				int start = 0;
				int end = accumulatedScroll;
				if (pass == 0) {
					start = getCellCount() - accumulatedScroll;
					end = getCellCount();
				}

				for (int cell = start; cell < end; cell++) {
					int card = getCard(cell);
					if (card <= -1)
						continue;

					int face = card;
					if (face >= 16) {
						face -= 16;
						if (face >= colorCount)
							face = 0;
					}

					int origin = isSelected(cell) ? resultColumn : resultRow;
					int dist = absOf((cell % 8) - (origin % 8)) + absOf((cell / 8) - (origin / 8));
					// Each cell starts later by its grid distance from the origin, so icons ripple
					// outward.
					int elapsed = introTicks - (dist * 1000 / ((accumulatedScroll / 8) + 8));
					if (elapsed < 0)
						continue;

					// Cells are 28x27 pixels from x = 8; cell 10 (column 2, row 1) is centred at x
					// = 78, y = baseY + 40.
					int x = 8 + (cell % 8) * 28 + 14;
					int y = baseY + (cell / 8) * 27 + 13;
					int spriteId = -1;

					int drawX = x;
					int drawY = y;
					// 0 to 300 ms flies in with an advancing sprite, 300 to 500 ms plays a
					// four-frame loop, then the resting icon is drawn.
					if (elapsed < 300) {
						// fly in from the nearest board edge (12-bit fixed point)
						int centerY = baseY + (getRowCount() * 13);
						// 4096 stands for 1.0; dx is scaled by 112, half the 224-pixel board width
						// around x = 120.
						int dx = (x - 120) << 12;
						int dy = (y - centerY) << 12;
						int absX = absOf(dx / 112);
						int absY = absOf(dy / (getRowCount() * 13));

						int sx;
						int sy;
						// The edge the icon enters from is the one the cell lies nearer to,
						// horizontally or vertically.
						if (absX >= absY) {
							sx = ((cell % 8) < 4) ? (8 << 12) : (232 << 12);
							sy = (y << 12) + tileArea(4096 - absX, dy);
						} else {
							sy = ((cell / 8) < (getRowCount() >> 1)) ? (baseY << 12) : (baseY + (getRowCount() * 27) << 12);
							sx = (x << 12) + tileArea(4096 - absY, dx);
						}
						int px = sx >> 12;
						int py = sy >> 12;
						spriteId = 741 + face * 6;
						drawX = lerp(px, x, elapsed, 300);
						drawY = lerp(py, y, elapsed, 300);
						spriteId += elapsed / (500 / 10);
					} else if (elapsed < 500) {
						spriteId = 781 + ((elapsed - 300) / (500 / 10) % 4);
					} else if (card < 16) {
						spriteId = iconBase + card;
					} else if (card < 32) {
						if (card == 11)
							spriteId = iconBase4;
						else {
							spriteId = iconAltBase + (card - 16);
							if (card == 26)
								spriteId += animClock / 100;
						}
					} else if (card == 32 || card == 64) {
						spriteId = iconBase3;
					}
					if (spriteId > -1)
						drawSprite(spriteId, drawX, drawY, 3, 0);
				}
			}
		}
	}

	private static boolean pickHighlightCell() {
		if (activePanel == 3) {
			if (focusCell != -1) {
				pressTicks = focusCell;
				showHelp = true;
				hoverIndex2 = 0;
				return true;
			}
		} else {
			// Outside panel 3 the focus is the first occupied cell in the top row; returns false
			// if that row is empty.
			for (int i = 0; i < 8; i++) {
				if (getCard(i) != -1) {
					pressTicks = i;
					showHelp = true;
					hoverIndex2 = 0;
					return true;
				}
			}
		}
		return false;
	}

	private static boolean pickHintCell() {
		hintsOn = true;
		hoverIndex2 = 0;
		int openCells = getCellCount() - accumulatedScroll;
		if (openCells > 0 && (gameMode != 2 || charClass != 5)) {
			// Picks the pick-th occupied cell (counting from 0) as the glow cell.
			int pick = nextRandom() % (getCellCount() - accumulatedScroll);
			int seen = -1;
			for (int cell = 0; cell < getCellCount(); cell++) {
				if (getCard(cell) != -1)
					seen++;
				if (seen == pick) {
					glowTicks = cell;
					break;
				}
			}
		} else if (gameMode != 2 || charClass != 5)
			hintsOn = false;
		return hintsOn;
	}

	/**
	 * Help and map each last 2000 ms; help leads to map, map ends the round with false, hints end
	 * it with true.
	 */
	private static void advanceEffect(int delta) {
		if (showHelp) {
			hoverIndex2 += delta;
			if (hoverIndex2 >= 2000) {
				showHelp = false;
				showMap = true;
				hoverIndex2 = 0;
			}
		} else if (showMap) {
			hoverIndex2 += delta;
			if (hoverIndex2 >= 2000) {
				showMap = false;
				finishRound(false);
			}
		} else if (hintsOn) {
			hoverIndex2 += delta;
			// Panel 3 fills empty cells outward from the middle in both directions, each slot
			// starting later by its share of 2000 ms.
			if (activePanel == 3) {
				for (int slot = 0; slot < getCellCount() / 2; slot++) {
					if (getCard(getCellCount() / 2 - 1 - slot) == -1) {
						int lead = hoverIndex2 - slot * 2000 / (getCellCount() >> 1);
						if (lead > 0)
							flags2[getCellCount() / 2 - 1 - slot] = 48;
					}
					if (getCard(getCellCount() / 2 + slot) == -1) {
						int trail = hoverIndex2 - slot * 2000 / (getCellCount() >> 1);
						if (trail > 0)
							flags2[getCellCount() / 2 + slot] = 48;
					}
				}
			} else {
				for (int slot = 0; slot < getCellCount(); slot++) {
					if (getCard(slot) == -1) {
						int lead = hoverIndex2 - slot * 2000 / getCellCount();
						if (lead > 0)
							flags2[slot] = 48;
					}
				}
			}
			if (hoverIndex2 >= 2000)
				finishRound(true);
		}
	}

	private static void drawHighlights() {
		if (showHelp) {
			for (int cell = 0; cell < getCellCount(); cell++) {
				int card = getCard(cell);
				if (card <= -1)
					continue;

				int focus = pressTicks;
				int dist = absOf((cell % 8) - (focus % 8)) + absOf((cell / 8) - (focus / 8));
				// Same ripple as the result view, spread over 1800 ms; each icon shows a 200 ms
				// burst then the plain icon.
				int elapsed = hoverIndex2 - dist * 1800 / (getCellCount() / 8 + 8);
				int x = 8 + (cell % 8) * 28 + 14;
				int y = baseY + (cell / 8) * 27 + 13;
				int spriteId;
				if (elapsed >= 0) {
					if (elapsed < 200)
						spriteId = 781 + (elapsed / (500 / 10) % 4);
					else
						spriteId = iconBase3;
				} else if (card < 16) {
					spriteId = iconBase + card;
				} else if (card < 32) {
					if (card == 11)
						spriteId = iconBase4;
					else {
						spriteId = iconAltBase + (card - 16);
						if (card == 26)
							spriteId += animClock / 100;
					}
				} else if (card == 32 || card == 64) {
					spriteId = iconBase3;
				} else
					spriteId = -1;
				if (spriteId > -1)
					drawSprite(spriteId, x, y, 3, 0);
			}
		} else if (showMap) {
			for (int cell = 0; cell < getCellCount(); cell++) {
				int card = getCard(cell);
				if (card <= -1)
					continue;

				int x = 8 + (cell % 8) * 28 + 14;
				int y = baseY + (cell / 8) * 27 + 13;
				// Delay is 75 ms per grid step from the cell four before the end.
				int anchor = getCellCount() - 4;
				int rowDist = absOf((cell / 8) - (anchor / 8));
				int colDist = absOf((cell % 8) - (anchor % 8)) + rowDist;
				int delay = colDist * 75;
				int elapsed = hoverIndex2 - delay;
				if (elapsed < 0)
					elapsed = 0;

				int span = 1000;
				int t = elapsed;
				int start = 320;
				int zero = 0;
				// The argument is negative until t = 250 and reaches span at t = 1000, e.g. t =
				// 100 gives -20.
				int y2 = y + lerp(0, 320, (t * 4 * t / span - t) / 3, span);
				drawSprite(iconBase3, x, y2, 3, 0);
			}
		}
	}

	/**
	 * Cards 16 to 31 draw at iconAltBase + (card - 16).
	 */
	private static void initIconBases() {
		iconBase = 700;
		iconSelBase = 700 + 6;
		iconAltBase = 722 - 254;
		spriteL = 712 + 7;
		iconBase3 = 722 - 10;
		spriteN = 853;
		iconBase4 = 722 - 4;
		spriteP = 722 + 11;
	}

}
