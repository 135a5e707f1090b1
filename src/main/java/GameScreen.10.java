import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	// four shorts per area: x, y, width, height

	// position of the scroll value inside [start, start + length] as a 12-bit fraction
	private static int scrollFraction(int start, int length) {
		if (enemyX[9] == 0 && start >= 0 && length > 0) {
			int position = enemyX[12];
			int end = start + length;
			int clamped = position <= start ? start : position >= end ? end : position;
			// The shift binds after the subtraction, so this is (clamped - start) * 4096 / length.
			// For example, start 0, length 200 and position 50 give 204800 / 200 = 1024, a quarter
			// of the 0..4096 range. Positions outside the range are clamped first, so the result
			// never exceeds 4096.
			return (clamped - start << 12) / length;
		}
		return 0;
	}

	private static boolean consumeScrollMark(int action) {
		if (action == 1) {
			int mode = enemyX[9];
			if (mode == 0) {
				// enemyX[10] holds two 16-bit marks: mode 0 uses the high half and mode 1 the
				// low half. Clearing a mark also cancels any pending key repeat.
				if (enemyX[10] >> 16 != 0) {
					enemyX[10] = enemyX[10] & 0xffff;
					fireRate = 0;
					return true;
				}
			} else if (mode == 1 && (short) enemyX[10] != 0) {
				enemyX[10] = enemyX[10] & ~0xffff;
				fireRate = 0;
				return true;
			}
		}
		return false;
	}

	private static boolean inScrollArea(int x, int y) {
		if (enemyX[9] != -1) {
			return x >= transitionType && x < transitionType + checkpointY && y >= checkpointX
					&& y < checkpointX + minX;
		}
		return false;
	}

	private static void clearTouchAreas() {
		short[] areas = enemyTypes;
		for (int index = 0; index < areas.length; index++) {
			areas[index] = 0;
		}
	}

	private static void setTouchArea(int index, int x, int y, int width, int height, int style, int anchor) {
		int left = alignX(x, width, anchor);
		int top = alignY(y, height, anchor);
		// Each area takes four consecutive shorts, so index n starts at 4n. Coordinates beyond the
		// short range are truncated.
		int offset = index << 2;
		enemyTypes[offset++] = (short) left;
		enemyTypes[offset++] = (short) top;
		enemyTypes[offset++] = (short) width;
		enemyTypes[offset] = (short) height;
	}

	// index of the touch area containing the point whose centre is nearest, or -1
	private static int findTouchArea(int x, int y) {
		int nearest = -1;
		int nearestDistance = Integer.MAX_VALUE;
		// This scans the first 100 areas. A width of 0 marks an empty slot, and clearTouchAreas
		// sets every slot to that state.
		for (int offset = 0; offset < 400; offset += 4) {
			if (enemyTypes[offset + 2] > 0 && x >= enemyTypes[offset] && y >= enemyTypes[offset + 1]
					&& x < enemyTypes[offset] + enemyTypes[offset + 2]
					&& y < enemyTypes[offset + 1] + enemyTypes[offset + 3]) {
				int dx = enemyTypes[offset] + (enemyTypes[offset + 2] >> 1) - x;
				int dy = enemyTypes[offset + 1] + (enemyTypes[offset + 3] >> 1) - y;
				int distance = dx * dx + dy * dy;
				// With the strict comparison, equal distances keep the lower-indexed area.
				if (distance < nearestDistance) {
					nearest = offset >> 2;
					nearestDistance = distance;
				}
			}
		}
		return nearest;
	}

	// type 5 = press, 6 = drag, 7 = release
	private static void handlePointer(int type, int x, int y) {
		if (type == 5) {
			fireCooldown = x;
			reloadTimer = y;
			bulletCount = findTouchArea(x, y);
			bulletsActive = true;
			if (enemySpawnTimer != 0) {
				if (enemySpawnTimer != 2 && enemySpawnTimer != 3) {
					if (bulletCount > -1) {
						int screen = enemyWave;
						int area = bulletCount;
						if (screen == 2002) {
							if (levelUp) {
								experience = area % 3;
								experienceLevel = area / 3;
								return;
							}
							if ((bossPhase != 2 || minimapX != 5 || !moveBlocked) && !rewardShown) {
								if (levelSelectOpen && !shopOpen && area < cellCount()
										&& (!raceStarted || lapTime >= 75) && !braking) {
									// The board has 8 columns per row, and the grid menu has 3.
									trackPosition = area % 8;
									lapCount = area / 8;
									itemCode = area;
									refreshCursorSelection();
								}
								flushPendingBits();
								return;
							}
						} else {
							if (screen == 2064) {
								facing = (byte) area;
								return;
							}
							if (screen == 2101 || screen == 2096) {
								setView(screen, false, x, y);
							}
						}
						return;
					}
					pointerPressed2(enemyWave, x, y);
					return;
				}
				pointerPressed2(enemyWave, x, y);
				return;
			}
			if (bulletCount >= 0) {
				handleCommand(enemyWave, bulletCount);
				return;
			}
		} else if (type == 7) {
			// a short tap inside the scroll area counts as a select
			if (enemyX[9] != -1 && inScrollArea(fireCooldown, reloadTimer) && inScrollArea(x, y)
					&& abs(x - fireCooldown) < 11 && abs(y - reloadTimer) < 11) {
				handleAction(3);
				return;
			}
			if (peekScreen() == 2149 && enemyX[9] > -1 && (enemyX[15] & 0x7fff) != 4
					&& !isLeftSoftArea() && !isRightSoftArea()) {
				return;
			}
			int area = findTouchArea(x, y);
			// On screen 2101 the soft keys take priority over any touch area under the point.
			if (area == -1 || peekScreen() == 2101 && (isLeftSoftArea() || isRightSoftArea())) {
				// The left soft key acts and still falls through to the release handler. The right
				// soft key acts and returns.
				if (isLeftSoftArea() && bulletsActive) {
					handleAction(3);
				}
				if (isRightSoftArea() && bulletsActive) {
					handleAction(4);
					return;
				}
				clearPending(enemyWave);
				return;
			}
			if (enemySpawnTimer != 2) {
				if (enemySpawnTimer == 3) {
					if (area >= 0 && area == bulletCount) {
						handleCommand(enemyWave, area);
						return;
					}
					if (area >= 0) {
						pointerReleased2(enemyWave, levelHeight, levelNumber);
						return;
					}
				} else if (enemySpawnTimer == 1 || enemySpawnTimer == 0) {
					if (area >= 0 && area == bulletCount) {
						handleCommand(enemyWave, area);
						return;
					}
					if (area >= 0) {
						pointerReleased2(enemyWave, levelHeight, levelNumber);
					}
				}
				return;
			}
			if (area >= 0 && area == bulletCount) {
				handleCommand(enemyWave, area);
			} else if (area >= 0) {
				pointerReleased2(enemyWave, levelHeight, levelNumber);
			}
			clearPending(enemyWave);
		} else if (type == 6) {
			// The squared distance is compared, so a drag counts once the pointer has moved more
			// than 8 pixels. After that the release is no longer a tap.
			boolean dragged = language * language + textCount * textCount > 64;
			if (dragged) {
				bulletsActive = false;
			}
			if (enemySpawnTimer == 0) {
				int area = findTouchArea(x, y);
				// In mode 0, sliding onto a different area selects it immediately, and each area
				// fires only once per entry.
				if (area >= 0 && area != bulletCount) {
					bulletCount = area;
					handleCommand(enemyWave, area);
				}
				return;
			}
			if (enemySpawnTimer == 2) {
				// In mode 2, a drag past the threshold gives up the pressed area, and from then on
				// relative deltas are sent instead of absolute coordinates.
				if (bulletCount >= 0 && dragged) {
					bulletCount = -1;
				}
				if (bulletCount < 0) {
					pointerDragged2(enemyWave, language, textCount);
					return;
				}
			} else if (enemySpawnTimer != 3 || bulletCount >= 0) {
				pointerDragged2(enemyWave, x, y);
			}
		}
	}

	private static void setTouchScreen(int screen) {
		enemyWave = screen;
		// This drops the pressed area so that a release on the new screen cannot match an area
		// from the old one.
		bulletCount = -1;
		clearTouchAreas();
		paintScreen(enemyWave);
	}

	private static void refreshTouchAreas() {
		if (enemyWave > 0) {
			paintScreen(enemyWave);
		}
	}

	private static void loadTables() {
		// Tables are read only during init phase 0. minimapColors is marked as not yet loaded after
		// reading.
		if (powerUpType == 0) {
			enemyWave = 0;
			clearTouchAreas();
			clearKeys();
			loadSpriteGroup(1);
			questStates = readIntBlock(0, 10792, 56, (int[]) null);
			questTargets = readIntBlock(0, 10848, 3916, (int[]) null);
			questProgress = readIntBlock(0, 26328, 1488, (int[]) null);
			readIntBlock(0, 27816, 120, (int[]) null);
			npcY = readIntBlock(0, 29544, 256, (int[]) null);
			questRewards = readIntBlock(0, 27936, 1568, (int[]) null);
			npcX = readIntBlock(0, 29504, 40, (int[]) null);
			minimapColors = readIntBlock(0, 14764, 11564, (int[]) null);
			mapVisible = false;
			mapFlags = readIntBlock(0, 30112, 24, (int[]) null);
			mapObjects = readIntBlock(0, 30136, 24, (int[]) null);
			ladderPositions = readIntBlock(0, 30048, 64, (int[]) null);
		}
	}

	private static void update(int elapsed) {
		if (powerUpTaken) {
			// For the same screen, the areas are rebuilt without clearing them or the pressed
			// area.
			if (peekScreen() == enemyWave) {
				refreshTouchAreas();
			} else {
				setTouchScreen(peekScreen());
			}
			enemyY[4] = 15;
			for (int index = 0; index < 4; index++) {
				int size = index < 2
						? min(max(32, 0), 320 - max(getFontHeight(1024), 36) + 13)
						: min(30, max(24, 0));
				if (peekScreen() == 2080 && index < 2) {
					size = max(size, 35);
				}
				enemyY[index + 5] = size;
				enemyX[index + 5] = size;
			}
			layoutScrollAxis(1);
			layoutScrollAxis(0);
			int current = peekScreen();
			answerCount = 1;
			if (current == 2064 || current == 2069) {
				buildStageScreen();
			}
			if (current == 2096) {
				layoutMainMenu();
			}
			if (current >= 2001 && current <= 2006
					|| current == 2080 && previousScreen() >= 2001 && previousScreen() <= 2006) {
				computeLayout();
			}
			powerUpTaken = false;
		}
		processKeys();
		if (needsReload && isQuitting) {
			handlePointer(6, levelHeight, levelNumber);
		}
		// All timers below use step rather than the raw elapsed time.
		int step = min(elapsed, 400);
		if (fireRate > 0) {
			if (bulletDamage != -1) {
				// The first repeat fires 200 ms after the press, then every 200 ms while the key
				// is held.
				if ((fireRate -= step) <= 0) {
					powerUpVisible = true;
					handleKeyPress(bulletDamage);
					fireRate = 200;
				}
			} else {
				resetSelection();
			}
		}
		bulletSpeed += step;
		enemyMask += step;
		int screen = peekScreen();
		switch (screen) {
			case 0:
				// When the splash time runs out, a key press is simulated, and this frame skips
				// the sound and transition updates.
				if ((bossTimer -= step) < 0) {
					instance.keyPressed(levelMonsters[21] - 10);
					return;
				}
				break;
			case 2001:
				if ((explosionX += step) > 3000) {
					explosionX = 0;
					changeScreen(2006, false);
				}
				break;
			case 2002:
				if (screen >= 2001 && screen <= 2006) {
					if ((starCount += step) >= 8000) {
						int column = doorY;
						if (!purchaseDone) {
							int top = lavaLevel;
							int boardHeight = 27 * rowCount();
							if (bossPhase == 1) {
								// In mode 1 the spawn column is always 0.
								column = 0;
							}
							int kind = menuActionFor(column);
							if (kind != 0 && kind != 3 && kind != 1 && kind != 4) {
								if (kind == 2) {
									int bottom = top + boardHeight + 20;
									int above = top - 20;
									int duration = randomBelow(5000) + 5000;
									// The horizontal start ranges from 8 to 231.
									int left = randomBelow(224) + 8;
									// Positions are packed as two 16-bit halves, first value in
									// the high half. For example, left 100 packs as (100 << 16) |
									// 100.
									addTimedNode(24, duration, left << 16 & ~0xffff | left & 0xffff,
											above << 16 & ~0xffff | bottom & 0xffff, left, bottom, 131072);
								}
							} else {
								int duration = randomBelow(20000) + 10000;
								int variant = randomBelow(3);
								int targetY;
								if (kind == 3) {
									// Kind 3 divides the height by 6..15, other kinds by 3..12, so
									// kind 3 targets sit nearer the top. With 10 rows (270 px),
									// kind 3 lands 18..45 px below lavaLevel.
									targetY = top + boardHeight / (randomBelow(10) + 6);
								} else {
									targetY = top + boardHeight / (randomBelow(10) + 3);
								}
								addTimedNode(24, duration, -42 << 16 & ~0xffff | 0x11a,
										targetY << 16 & ~0xffff | targetY & 0xffff, -42, targetY,
										0x10000 | variant & 0xffff);
							}
						}
						starCount = 0;
						randomBelow(8000);
					}
					if (!levelUp && !rewardShown) {
						if (levelSelectOpen && !shopOpen) {
							tryUnlock(0);
							checkPendingBit(29);
							tryUnlock(1 + bossY);
							int rating = statBonus(eventState,
									trapX[0] + trapX[3] + trapX[1] + trapX[4]);
							// Rating achievements are never granted on difficulty 2, and
							// achievement 13 is not granted on difficulty 1 either.
							if (rating >= 1 && bossY != 2) {
								tryUnlock(9);
							}
							if (rating >= 4 && bossY != 2) {
								tryUnlock(10);
							}
							if (rating >= 5 && bossY != 2) {
								tryUnlock(11);
							}
							if (rating >= 6 && bossY != 2) {
								tryUnlock(12);
							}
							if (rating >= 7 && bossY != 1 && bossY != 2) {
								tryUnlock(13);
							}
							if (eventIndex != -1) {
								tryUnlock(15 + eventIndex);
							}
							if (eventIndex == 0) {
								tryUnlock(25);
								checkPendingBit(30);
							}
							if (bossPhase == 2 && minimapX == 5) {
								tryUnlock(28);
							}
							// the board advances in fixed 15 ms steps
							inventorySize += step;
							while (inventorySize >= 15) {
								stepBoard(15);
								inventorySize -= 15;
							}
							if (statsVisible) {
								// When the round is about to end, every fall and clear is run to
								// completion in one frame. This relies on stepBoard eventually
								// clearing all four conditions, or the loop never exits.
								while (raceStarted || braking || pulseRadius != 0 || pulseColor != 0) {
									stepBoard(15);
								}
							}
							if (inventoryFull) {
								updateTimer(step);
								if (tutorialTimer > -1) {
									tutorialPage -= step;
								}
								if (bossPhase == 2 && minimapX == 5) {
									if (moveBlocked && weaponType != -1) {
										weaponType = -1;
									}
									if (!moveBlocked && weaponType == -1 && gemCount > 0) {
										weaponType = 67;
									}
								}
							}
							if (bossY == 2) {
								if (tutorialShown && !itemAvailable) {
									weaponType = 68;
									itemAvailable = true;
								} else if (!tutorialShown && itemAvailable) {
									weaponType = -1;
									itemAvailable = false;
								}
							}
							if (levelSelectOpen && bossY != 2 && weaponType == -1 && gemCount > 0 && bossPhase == 2) {
								weaponType = 67;
							}
						} else if (levelSelectOpen && inventoryFull) {
							// This adds 320/512 of the step, so a 400 ms step adds 250.
							dirY += step * 320 >> 9;
						}
						if (actorCount > 0) {
							// effects[0] is the head of the queue. When it finishes, later entries
							// are copied down field by field and the objects stay in their slots.
							if (!advanceFloatingText(actors[0], step)) {
								if (actorCount > 1) {
									// move the queue up by one
									for (int index = 1; index < actorCount; index++) {
										Actor source = actors[index];
										Actor destination = actors[index - 1];
										destination.textId = source.textId;
										destination.time = source.time;
										destination.started = source.started;
										destination.imageId = source.imageId;
										destination.y = source.y;
										destination.typeDuration = source.typeDuration;
										destination.holdDuration = source.holdDuration;
										destination.fadeDuration = source.fadeDuration;
										destination.totalDuration = source.totalDuration;
										destination.length = source.length;
									}
									startFirstFloatingText();
								}
								actorCount--;
								// The new head is updated here as well, because the update above
								// belonged to the effect that just ended.
								for (int index = 0; index < actorCount; index++) {
									if (isFloatingTextStarted(actors[index]) && isFloatingTextActive(actors[index])) {
										advanceFloatingText(actors[index], step);
										if (index + 1 < actorCount && !isFloatingTextStarted(actors[index + 1])
												&& isFloatingTextTyped(actors[index])) {
											// The next queued effect starts only once the one
											// before it reports release.
											startFloatingText(actors[index + 1]);
										}
									}
								}
							} else if (actorCount > 1) {
								for (int index = 0; index < actorCount; index++) {
									if (isFloatingTextStarted(actors[index]) && isFloatingTextActive(actors[index])) {
										// Index 0 was already updated above this frame.
										if (index > 0) {
											advanceFloatingText(actors[index], step);
										}
										if (index + 1 < actorCount && !isFloatingTextStarted(actors[index + 1])
												&& isFloatingTextTyped(actors[index])) {
											startFloatingText(actors[index + 1]);
										}
									}
								}
							}
						}
						updateScore(step);
						// Play resumes 1500 ms after a resume is requested.
						if (drawShadow && (lightRadius += step) >= 1500) {
							levelSelectOpen = true;
							drawShadow = false;
						}
						updateStage(step);
						updateEffects(step);
					}
					if (!levelUp) {
						updateEntities(step);
					}
					if (levelUp) {
						tickTimer(step);
					}
					// A round finishes only when it is lost or the board has fully settled.
					if (levelSelectOpen && !shopOpen && statsVisible && (rewardShown
							|| !raceStarted && !braking && pulseRadius == 0 && pulseColor == 0)) {
						finishRound(rewardShown);
						statsVisible = false;
					}
					particleTimer += step;
					if (isBonusWindowOpen()) {
						// The warning sound plays once per danger period and re-arms when danger
						// clears.
						if (!weatherActive) {
							playSound(37);
							weatherActive = true;
						}
					} else {
						weatherActive = false;
					}
				}
				particleCount += step;
				// The result screen waits until all effects have finished. Result 1 goes to 2003,
				// and any other result goes to 2004.
				if (explosionTimer != 0 && actorCount == 0) {
					if (explosionTimer == 1) {
						bossX = 3;
						changeScreen(2003, false);
						break;
					}
					changeScreen(2004, false);
					explosionTimer = 2;
				}
				break;
			case 2064:
				refreshStageTitle();
				handleTransition(screen);
				break;
			case 2069:
				refreshStageTitle();
				handleTransition(screen);
				break;
			case 2096:
				updateMapScreen(step, screen);
				break;
			case 2101:
				updateMapScreen(step, screen);
				checkEvents();
				break;
			case 2144:
				refreshLabel();
				break;
			case 2149:
				updateEvent(step);
				break;
			case 2160:
				updateStatusText();
				break;
			default:
				break;
		}
		updateSound(step);
		updateTransition(step);
	}

	private static void updateCommands() {
		int screen = peekScreen();
		drawScreen(screen);
		if (screen != 0 && screen != 2002) {
			if (screen == 2064 && ladderCount == 2) {
				drawSideLabels(weaponType, -1);
			} else {
				boolean hideLeft;
				// This branch is reached only when the shop is unlocked, the full version is on
				// and the shop screen is open.
				if (soundOn && (vibrationOn || !soundOn) && peekScreen() == 2064 && onGround) {
					if (ladderCount == 1) {
						int selection = getSelectedIndex(3);
						// On screen 2064 the power-up cap is 8 when inventory[0] is 1, and
						// otherwise 4. The buy command is hidden when the cap is reached or the
						// price cannot be paid.
						hideLeft = gemCount >= (bossPhase != 2 && peekScreen() != 2064 || eventTimes[0] != 1 ? 4 : 8)
								|| animationFrame < ladderPositions[selection];
					} else if (ladderCount == 3) {
						int selection = getSelectedIndex(9);
						// A tab 3 item costs 200 and can be bought only once.
						hideLeft = eventTimes[selection] != 0 || animationFrame < 200;
					} else {
						hideLeft = false;
					}
				} else {
					hideLeft = false;
				}
				if (hideLeft) {
					drawSideLabels(-1, weaponLevel);
				} else {
					drawSideLabels(weaponType, weaponLevel);
				}
			}
		}
		// On screen 2002 the commands are shown unless starsVisible is set.
		if (screen == 2002 && !starsVisible) {
			drawSideLabels(weaponType, weaponLevel);
		}
	}

	private static void handleKeyPress(int keyCode) {
		int previousKey = bulletDamage;
		boolean repeating = false;
		bulletDamage = keyCode;
		bulletTimer = keyMatches(keyCode, 131076) ? -1 : keyMatches(keyCode, 131078) ? 1 : 0;
		bulletRange = keyMatches(keyCode, 131072) ? -1 : keyMatches(keyCode, 131074) ? 1 : 0;
		if (keyMatches(keyCode, 131083)) {
			handleAction(3);
		} else if (keyMatches(keyCode, 262157)) {
			handleAction(4);
		} else if (keyMatches(keyCode, 5)) {
			handleAction(1);
		} else if (bulletTimer == 0 && bulletRange == 0) {
			// Key 57 acts as a pointer press at the current pointer position and never repeats.
			if (keyMatches(keyCode, 57)) {
				handlePointer(5, levelHeight, levelNumber);
				fireRate = 0;
			}
		} else {
			handleAction(2);
			repeating = true;
		}
		// Only directional keys repeat, and repeat is armed only if no key was held before or the
		// same key is pressed again.
		if (repeating && (previousKey == -1 || previousKey == keyCode)) {
			fireRate = 200;
		}
	}

	private static void handleKeyRelease(int keyCode) {
		// Releasing a different key leaves an active repeat running.
		if (fireRate <= 0 || bulletDamage == keyCode) {
			resetSelection();
		}
		if (keyMatches(keyCode, 57)) {
			handlePointer(7, levelHeight, levelNumber);
		}
	}

    // One fixed 15 ms board step. A move that landed runs its animation towards 75 (up from 0
    // after a match, down from 150 after a miss), then settleBlocks moves the cards one step;
    // settleBlocks keeps lapTime at 75 while more can settle and clears raceStarted when done.
    // A shuffle (braking) ends after 350 ms of pulseCount. The score count-up ends after 150 ms,
    // when the pending points (pulseColor) are added to buttonHeight.
    private static void stepBoard(int step) {
        if (raceStarted) {
            if (lapTime > 75) {
                if ((lapTime -= step) < 75) {
                    lapTime = 75;
                }
            } else if (lapTime < 75) {
                if ((lapTime += step) >= 75) {
                    lapTime = 75;
                    settleBlocks();
                }
            } else {
                settleBlocks();
            }
        }
        if (braking && (pulseCount += step) >= 350) {
            braking = false;
            pulseCount = 0;
        }
        if (pulseColor != 0 || pulseRadius != 0) {
            if ((pulseRadius += step) >= 150) {
                buttonHeight += pulseColor;
                pulseColor = 0;
                pulseRadius = 0;
            }
        }
    }

    // Per-frame timers of screen 2002 that keep their own clocks: the cursor slide and the
    // end-of-round help/map/hint sequence.
    private static void updateScore(int step) {
        updateCursor(step);
        advanceEffect(step);
    }

    // The goal clock and its checks run only while the round timer is on.
    private static void updateTimer(int step) {
        updateGoal(step);
    }

    // Not reconstructed: no field read by the sound code is left without an advance.
    private static void updateSound(int step) {
    }

    // Not reconstructed: no transition state was found that nothing advances.
    private static void updateTransition(int step) {
    }

    // Not reconstructed: the layout of the message box along one axis (1 then 0) from the margins
    // in enemyY/enemyX[5..8].
    private static void layoutScrollAxis(int axis) {
    }
}
