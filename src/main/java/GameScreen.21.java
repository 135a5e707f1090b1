import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	/**
	 * Runs one frame of the step caption sequence; once slideTimer reaches crouchTimer it resolves
	 * the outcome and stamps the time instead of drawing.
	 */
	private static void drawStepText(int step) {
		if (enemyX[9] > -1)
			refreshMenu();

		if (slideTimer >= crouchTimer) {
			dashCooldown = resolveOutcome();
			attackPower = bulletSpeed;
			return;
		}

		// step 17 always shows the same label; the other steps advance with slideTimer
		setTitle(labels[step == 0 ? slideTimer + 143 : (step == 17 ? 142 : step + 144 + slideTimer + (step < 2 || step > 16 ? 0 : (step - 2) / 3))]);

		// Kinds 3, 6, 9, 12 and 15 get a 24x24 menu item at (32, 160) with its selection and
		// scroll reset; the others only play a sound.
		if (isSpecialKind(step)) {
			setMenuIndex(4);
			bulletY[0] = 32;
			bulletY[1] = 160;
			bulletY[2] = 24;
			bulletY[3] = 24;
			layoutMenuItems(bulletY, 15);
			enemyX[10] = 0;
			enemyY[10] = 0;
		} else
			playSoundEffect(4, 1, 1);
		slideTimer++;
	}

	private static boolean needsExtraStep(int step) {
		if (step == 2149) {
			if (attackTimer > 1)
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
	 * Maps attackTimer and dashCooldown to the next dashCooldown; every pair not listed falls through to 4.
	 */
	private static int resolveOutcome() {
		if (attackTimer == 0) {
			if (dashCooldown == 2)
				return 3;
			if (dashCooldown == 3)
				return 1;
		} else if (attackTimer == 1 && dashCooldown == 1)
			return 2;
		return 4;
	}

	/**
	 * After the type-specific branch, the top screen is refreshed if it is already enemyWave,
	 * otherwise entered.
	 */
	private static void beginStep() {
		night = true;
		attacking = false;
		healing = false;
		if (attackTimer == 2 || attackTimer == 0) {
			saveGameData();
			if (attackTimer == 2) {
				lowHealth = false;
				playSoundEffect(5, 1, 1);
				popScreen();
			} else
				changeScreen(2101, true);
		} else if (isSpecialKind(attackTimer)) {
			totalCoins = groundY;
			staminaTimer = damageTaken;
			hungerLevel = damageTimer;
			enterNode();
		} else if ((attackTimer > 2 && attackTimer <= 16) || attackTimer == 17) {
			saveGameData();
			playSoundEffect(5, 1, 1);
			popScreen();
			// The same kinds for which groupOf returns 2, plus 17; these clear the game-over flag
			// and push screen 2069 after popping.
			if (attackTimer == 4 || attackTimer == 7 || attackTimer == 10 || attackTimer == 13 || attackTimer == 17) {
				onWall = false;
				pushScreen(2069);
			}
		} else if (attackTimer == 1) {
			saveGameData();
			playSoundEffect(5, 1, 1);
			beginPlay();
		}
		if (peekScreen() == enemyWave)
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
		levelUpTimer = 0;
		skillPoints = 1;
		if (fast) {
			agility = 0;
			strength = 250;
		} else {
			agility = 1;
			strength = 150;
		}
		defense = -1;
		hintVisible = false;
	}

	private static void tickTimer(int delta) {
		levelUpTimer += delta;
		if (skillPoints > 0 && levelUpTimer >= strength) {
			levelUpTimer = 0;
			skillPoints = 0;
		}
		if (skillPoints == 0 && agility == 1)
			agility = -1;
		levelUp = agility != -1;
		// Once the timer is off, hit regions are rebuilt and screen 2002 is repainted.
		if (!levelUp) {
			clearTouchAreas();
			paintScreen(2002);
		}
	}

	/**
	 * Expands trapY counts into healthHistory in ascending kind order, e.g. trapY[2] = 2 and
	 * trapY[5] = 1 give 2, 2, 5.
	 */
	private static void fillQueue(boolean useExtra) {
		if (useExtra && defense > -1)
			registerHit(defense);
		int count = 0;
		for (int kind = 0; kind < 11; kind++) {
			if (trapY[kind] > 0) {
				for (int copyIndex = 0, n = trapY[kind]; copyIndex < n; copyIndex++) {
					healthHistory[count] = kind;
					count++;
				}
			}
		}
		if (count > 0) {
			// The cursor starts in the centre of the 3x3 picker.
			nextLevelExperience = 3;
			experience = 1;
			experienceLevel = 1;
			setupTimer(true);
			levelUp = true;
			clearTouchAreas();
			paintScreen(2002);
		}
	}

	private static void resolveMove() {
		// Picker index on the 3x3 grid; 4 is the centre, which only closes the picker.
		int index = experienceLevel * 3 + experience;
		if (!((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1) && index != 4)
			index = index >> 1;
		if (index == 4) {
			setupTimer(false);
		} else if ((index < gemCount) || (index < (gemCount + 1) && index > 4)) {
			int cell = index < 4 ? healthHistory[index] : healthHistory[index - 1];
			// Kinds 6 to 8 are not applied now; they are held in defense and placed later
			// by placePending.
			if (cell < 6 || cell > 8) {
				setupTimer(false);
				unregisterHit(cell);

				int kind = cell;
				achievementIndex++;
				achievementCount++;
				popupVisible = false;
				itemSelected = false;
				boolean wide = false;

				for (int slot = 0; slot < cellCount(); slot++) {
					unmark(slot);
					unmarkPreview(slot);
					trackLength = 0;
				}

				// Kind 9 removes matches without setting raceStarted; other kinds below 10 do set
				// it; 10 and above shuffle instead.
				if (kind == 9) {
					markColorForClear(kind);
				} else if (kind < 10) {
					wide = kind >= 6;
					markColorForClear(kind);
					raceStarted = true;
				} else {
					turnRate = -1;
					shuffleBoard(-1);
					braking = true;
					pulseCount = 0;
				}

				// Scoring and awards run only if a block landed and lapTime is below 75;
				// otherwise the face-up and locked marks are cleared again.
				if (raceStarted && lapTime < 75) {
					applyCellEffect(-1);
					accumulateScore(trackLength);
					pulseTimer -= trackLength;

					checkAwards();

					showComboFeedback(trackLength, wide, kind + 16);

					if (bossY == 4) {
						if (trackLength >= 7) {
							startBonusMode();
						} else if (trackLength >= 5) {
							setDropDelay(true);
						}
					}
				} else {
					for (int slot = 0; slot < cellCount(); slot++) {
						unmark(slot);
						unmarkPreview(slot);
						trackLength = 0;
					}
				}

				if (bossY == 1)
					shopConfirm = true;

				if ((bossPhase == 2 && minimapX == 5))
					logoTimer = 0;
			} else {
				setupTimer(false);
				unregisterHit(cell);
				defense = cell;
				hintVisible = true;
				for (int slot = 0; slot < cellCount(); slot++)
					unmarkPreview(slot);
			}
		}
	}

	/**
	 * Board is 8 columns by 10 rows (80 cells); cursor row 3, column 5 gives index 29.
	 * Out-of-range indexes do nothing.
	 */
	private static void placePending(boolean useCursor, int index) {
		if (useCursor)
			index = (lapCount << 3) + trackPosition;
		if (index < 0 || index >= 80)
			return;
		int pending = defense;
		if (getCard(index) == -1)
			pulseTimer++;
		// The held kind is stored with a +16 offset, the same range drawn as alternate icons.
		trackX[index] = pending + 16;
		placeBlock(index, true);
		defense = -1;
		hintVisible = false;
	}

	/**
	 * eventTypes stores kind + 1 so 0 marks a free slot; it has 8 usable slots in the wide layout
	 * and 4 otherwise. If all are full the count still rises but no slot is written.
	 */
	private static void registerHit(int kind) {
		gemCount++;
		trapY[kind]++;
		int slotValue = kind + 1;

		int i = 0;
		int n = ((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1) ? 2 * 4 : 4;
		while (i < n) {
			if (eventTypes[i] == 0) {
				eventTypes[i] = slotValue;
				return;
			}
			i++;
		}
	}

	/**
	 * Returns false and changes nothing when no icon of this kind is held.
	 */
	private static boolean unregisterHit(int kind) {
		if (trapY[kind] > 0) {
			trapY[kind]--;
			gemCount--;
			if (gemCount <= 0)
				weaponType = -1;

			int value = kind + 1;
			int i = 0;
			int n = ((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1) ? 2 * 4 : 4;
			// Only the first n slots are searched, but the shift below spans the whole array.
			while (i < n) {
				if (eventTypes[i] == value) {
					// shift the rest of the table left over the removed slot and clear the last one
					int[] tmp = eventTypes;
					int removed = tmp[i];
					int start = i;
					int length = eventTypes.length - i;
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
		fill(skillLevels, 0);
		skillIndex = 0;
	}

	private static void clearRecentB() {
		fill(skillCosts, 0);
		skillCount = 0;
	}

	private static void awardBonus(int tier) {
		bestLapTime += 500;
		raceTimer = 0;
		if (tier == 0) {
			addFloatingText(95, 160, -1);
			setKeyBit(0);
		} else if (tier == 1) {
			addFloatingText(96, 160, -1);
			setKeyBit(1);
		} else if (tier == 2) {
			addFloatingText(97, 160, -1);
			setKeyBit(2);
		}
	}

	private static void resetTimerIfIdle() {
		if (!isInputLocked()) {
			altitude = 3;
			speed = 6;
			windForce = 0;
			gravity = 1;
		}
	}

	private static void checkAwards() {
		pulseRadius = -1;
		// Only the highest combo tier reached is awarded: 40, 30 or 20.
		if (bossY != 2) {
			if (trackLength >= 40) {
				pulseRadius = 2;
				magic |= 4;
				awardBonus(2);
				playSoundEffect(30, 1, 1);
			} else if (trackLength >= 30) {
				pulseRadius = 1;
				magic |= 2;
				awardBonus(1);
				playSoundEffect(30, 1, 1);
			} else if (trackLength >= 20) {
				pulseRadius = 0;
				magic |= 1;
				awardBonus(0);
				playSoundEffect(30, 1, 1);
			}
		}

		for (int award = 3; award < (3 + 3); award++) {
			if (award == 3) {
				if (bossY != 2) {
					boolean allFree = false;
					// The board-clear award fires at most once while popupClosing stays set.
					if (!popupClosing) {
						allFree = true;
						for (int cell = 0; cell < cellCount(); cell++) {
							if ((getCard(cell) != -1) && !isMarked(cell)) {
								allFree = false;
								break;
							}
						}
						if (allFree)
							popupClosing = true;
					} else
						allFree = false;

					if (allFree) {
						pulseRadius = award;
						magic |= 1 << award;
						bestLapTime += 500;
						raceTimer = 0;
						addFloatingText(98, 160, -1);
						setKeyBit(3);
						resetTimerIfIdle();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			} else if (award == 4) {
				if (bossY != 2 && (skillIndex >= 5)) {
					int span = 5;
					// skillLevels is a ring of five; (skillIndex - 5) % 5 is the oldest of the
					// last five, which must lie within 4000 ms.
					boolean ok = (keyTimer - (skillLevels[(skillIndex - span) % 5])) < 4000;
					if (ok) {
						pulseRadius = award;
						magic |= 1 << award;
						bestLapTime += 500;
						raceTimer = 0;
						addFloatingText(99, 160, -1);
						setKeyBit(4);
						resetTimerIfIdle();
						clearRecentA();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			} else if (award == 5) {
				// Every one of the hintIndex slots must hold a nonzero stamp, all within
				// (hintIndex - 1) seconds, e.g. 4 colours within 3000 ms.
				if (bossY != 2 && (skillCount >= hintIndex)) {
					int needed = hintIndex;
					int oldestStamp = keyTimer;
					int filledSlots = 0;
					for (int i = 0; i < needed; i++) {
						int stamp = skillCosts[i];
						if (stamp > 0) {
							filledSlots++;
							if (stamp < oldestStamp)
								oldestStamp = stamp;
						}
					}
					if (filledSlots == needed && (keyTimer - oldestStamp) < (needed - 1) * 1000) {
						pulseRadius = award;
						magic |= 1 << award;
						bestLapTime += 500;
						raceTimer = 0;
						addFloatingText(100, 160, -1);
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
		if (casting) {
			// Pass 0 draws the last pulseTimer cells; panel 3 adds a second pass for the
			// first pulseTimer cells.
			int passes = (bossY == 3) ? 2 : 1;
			for (int pass = 0; pass < passes; pass++) {
				int start = 0;
				int end = pulseTimer;
				if (pass == 0) {
					start = cellCount() - pulseTimer;
					end = cellCount();
				}

				for (int cell = start; cell < end; cell++) {
					int card = getCard(cell);
					if (card <= -1)
						continue;

					int face = card;
					if (face >= 16) {
						face -= 16;
						if (face >= hintIndex)
							face = 0;
					}

					int origin = isSelected(cell) ? spellIndex : castTimer;
					int dist = abs((cell % 8) - (origin % 8)) + abs((cell / 8) - (origin / 8));
					// Each cell starts later by its grid distance from the origin, so icons ripple
					// outward.
					int elapsed = maxMagic - (dist * 1000 / ((pulseTimer / 8) + 8));
					if (elapsed < 0)
						continue;

					// Cells are 28x27 pixels from x = 8; cell 10 (column 2, row 1) is centred at x
					// = 78, y = lavaLevel + 40.
					int x = 8 + (cell % 8) * 28 + 14;
					int y = lavaLevel + (cell / 8) * 27 + 13;
					int spriteId = -1;

					int drawX = x;
					int drawY = y;
					// 0 to 300 ms flies in with an advancing sprite, 300 to 500 ms plays a
					// four-frame loop, then the resting icon is drawn.
					if (elapsed < 300) {
						// fly in from the nearest board edge (12-bit fixed point)
						int centerY = lavaLevel + (rowCount() * 13);
						// 4096 stands for 1.0; dx is scaled by 112, half the 224-pixel board width
						// around x = 120.
						int dx = (x - 120) << 12;
						int dy = (y - centerY) << 12;
						int absX = abs(dx / 112);
						int absY = abs(dy / (rowCount() * 13));

						int sx;
						int sy;
						// The edge the icon enters from is the one the cell lies nearer to,
						// horizontally or vertically.
						if (absX >= absY) {
							sx = ((cell % 8) < 4) ? (8 << 12) : (232 << 12);
							sy = (y << 12) + fixedMul(4096 - absX, dy);
						} else {
							sy = ((cell / 8) < (rowCount() >> 1)) ? (lavaLevel << 12) : (lavaLevel + (rowCount() * 27) << 12);
							sx = (x << 12) + fixedMul(4096 - absY, dx);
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
						spriteId = spellY + card;
					} else if (card < 32) {
						if (card == 27)
							spriteId = staminaLevel;
						else {
							spriteId = spellRadius + (card - 16);
							if (card == 26)
								spriteId += spawnY / 100;
						}
					} else if (card == 32 || card == 64) {
						spriteId = manaRegen;
					}
					if (spriteId > -1)
						drawSprite(spriteId, drawX, drawY, 3, 0);
				}
			}
		}
	}

	private static boolean pickHighlightCell() {
		if (bossY == 3) {
			if (hintTimer != -1) {
				spellCost = hintTimer;
				spellReady = true;
				spellX = 0;
				return true;
			}
		} else {
			// Outside panel 3 the focus is the first occupied cell in the top row; returns false
			// if that row is empty.
			for (int i = 0; i < 8; i++) {
				if (getCard(i) != -1) {
					spellCost = i;
					spellReady = true;
					spellX = 0;
					return true;
				}
			}
		}
		return false;
	}

	private static boolean pickHintCell() {
		spellBlocked = true;
		spellX = 0;
		int openCells = cellCount() - pulseTimer;
		if (openCells > 0 && (bossPhase != 2 || minimapX != 5)) {
			// Picks the pick-th occupied cell (counting from 0) as the glow cell.
			int pick = nextRandom() % (cellCount() - pulseTimer);
			int seen = -1;
			for (int cell = 0; cell < cellCount(); cell++) {
				if (getCard(cell) != -1)
					seen++;
				if (seen == pick) {
					spawnInterval = cell;
					break;
				}
			}
		} else if (bossPhase != 2 || minimapX != 5)
			spellBlocked = false;
		return spellBlocked;
	}

	/**
	 * Help and map each last 2000 ms; help leads to map, map ends the round with false, hints end
	 * it with true.
	 */
	private static void advanceEffect(int delta) {
		if (spellReady) {
			spellX += delta;
			if (spellX >= 2000) {
				spellReady = false;
				spellActive = true;
				spellX = 0;
			}
		} else if (spellActive) {
			spellX += delta;
			if (spellX >= 2000) {
				spellActive = false;
				finishRound(false);
			}
		} else if (spellBlocked) {
			spellX += delta;
			// Panel 3 fills empty cells outward from the middle in both directions, each slot
			// starting later by its share of 2000 ms.
			if (bossY == 3) {
				for (int slot = 0; slot < cellCount() / 2; slot++) {
					if (getCard(cellCount() / 2 - 1 - slot) == -1) {
						int lead = spellX - slot * 2000 / (cellCount() >> 1);
						if (lead > 0)
							trackX[cellCount() / 2 - 1 - slot] = 48;
					}
					if (getCard(cellCount() / 2 + slot) == -1) {
						int trail = spellX - slot * 2000 / (cellCount() >> 1);
						if (trail > 0)
							trackX[cellCount() / 2 + slot] = 48;
					}
				}
			} else {
				for (int slot = 0; slot < cellCount(); slot++) {
					if (getCard(slot) == -1) {
						int lead = spellX - slot * 2000 / cellCount();
						if (lead > 0)
							trackX[slot] = 48;
					}
				}
			}
			if (spellX >= 2000)
				finishRound(true);
		}
	}

	private static void drawHighlights() {
		if (spellReady) {
			for (int cell = 0; cell < cellCount(); cell++) {
				int card = getCard(cell);
				if (card <= -1)
					continue;

				int focus = spellCost;
				int dist = abs((cell % 8) - (focus % 8)) + abs((cell / 8) - (focus / 8));
				// Same ripple as the result view, spread over 1800 ms; each icon shows a 200 ms
				// burst then the plain icon.
				int elapsed = spellX - dist * 1800 / (cellCount() / 8 + 8);
				int x = 8 + (cell % 8) * 28 + 14;
				int y = lavaLevel + (cell / 8) * 27 + 13;
				int spriteId;
				if (elapsed >= 0) {
					if (elapsed < 200)
						spriteId = 781 + (elapsed / (500 / 10) % 4);
					else
						spriteId = manaRegen;
				} else if (card < 16) {
					spriteId = spellY + card;
				} else if (card < 32) {
					if (card == 27)
						spriteId = staminaLevel;
					else {
						spriteId = spellRadius + (card - 16);
						if (card == 26)
							spriteId += spawnY / 100;
					}
				} else if (card == 32 || card == 64) {
					spriteId = manaRegen;
				} else
					spriteId = -1;
				if (spriteId > -1)
					drawSprite(spriteId, x, y, 3, 0);
			}
		} else if (spellActive) {
			for (int cell = 0; cell < cellCount(); cell++) {
				int card = getCard(cell);
				if (card <= -1)
					continue;

				int x = 8 + (cell % 8) * 28 + 14;
				int y = lavaLevel + (cell / 8) * 27 + 13;
				// Delay is 75 ms per grid step from the cell four before the end.
				int anchor = cellCount() - 4;
				int rowDist = abs((cell / 8) - (anchor / 8));
				int colDist = abs((cell % 8) - (anchor % 8)) + rowDist;
				int delay = colDist * 75;
				int elapsed = spellX - delay;
				if (elapsed < 0)
					elapsed = 0;

				int span = 1000;
				int t = elapsed;
				int start = 320;
				int zero = 0;
				// The argument is negative until t = 250 and reaches span at t = 1000, e.g. t =
				// 100 gives -20.
				int y2 = y + lerp(0, 320, (t * 4 * t / span - t) / 3, span);
				drawSprite(manaRegen, x, y2, 3, 0);
			}
		}
	}

	/**
	 * Cards 16 to 31 draw at spellRadius + (card - 16).
	 */
	private static void initIconBases() {
		spellY = 700;
		spellDuration = 700 + 6;
		spellRadius = 722 - 254;
		spellPower = 712 + 7;
		manaRegen = 722 - 10;
		regenTimer = 853;
		staminaLevel = 722 - 4;
		maxStamina = 722 + 11;
	}

}
