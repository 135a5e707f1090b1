import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] decodedPixels;
	private static int decodeWidth;
	private static int decodeHeight;
	private static int decodeOffset;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] compressedData = new byte[122211];
	private static int compressedLength;
	private static byte[] inflatedData = new byte[122211];
	private static int inflatedLength;
	private static int[] codeTable = new int[1233];
	private static int bitBuffer = 0;
	private static int bitCount = 0;
	private static boolean[] keyStates;
	private static int frameCount;
	private static int canvasWidth;
	private static int canvasHeight;
	private static int offsetX;
	private static int offsetY;
	private static int frameDelay;
	private static short[] settings;
	private static boolean running;
	private static int lastTick;
	private static int pointerX;
	private static int pointerY;
	private static int pointerStartX;
	private static int pointerStartY;
	private static boolean pointerDown;
	private static String[] texts = new String[266];
	private static boolean pointerMoved;
	private static int dragDeltaX;
	private static int dragDeltaY;
	private static int soundTimer = 0;
	private static DataInputStream dataStream;
	private static boolean shopUnlocked;
	private static boolean fullVersion;
	private static boolean soundEnabled;
	private static GameScreen instance;
	private static int fps;
	private static boolean suspended;
	private static int fontHeight;
	private static int layoutX;
	private static int layoutY;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int lineHeight;
	private static int[] layoutValues;
	private static int scrollOffset;
	private static boolean needsRepaint;
	private static int menuIndex;
	private static int menuCount;
	private static int menuScroll;
	private static int messageIndex;
	private static int messageTimer;
	private static int fadeLevel;
	private static int fadeTarget;
	private static String messageText;
	private static short[] textOffsets = new short[300];
	private static int highScore;
	private static int lastScore;
	private static int bestTime;
	private static int scrollAreaX;
	private static int scrollAreaY;
	private static int scrollAreaWidth;
	private static int scrollAreaHeight;
	private static int[] scrollBarData;
	private static int totalTime;
	private static int[] scrollState;
	private static int[] scrollLayout;
	private static int touchMode;
	private static int touchScreen;
	// four shorts per area: x, y, width, height
	private static short[] touchAreas;
	private static int pressedArea;
	private static boolean tapPending;
	private static int screenTime;
	private static int heldKey;
	private static int keyDirX;
	private static int keyDirY;
	private static int keyRepeatTimer;
	private static int pressX;
	private static int pressY;
	private static int leftCommand;
	private static int rightCommand;
	private static int initPhase;
	private static boolean keyRepeated;
	private static boolean screenChanged;
	private static int resultType;
	private static int difficulty;
	private static int gameMode;
	private static int splashTimer;
	private static int gameResult;
	private static int introTimer;
	private static byte[] saveData;
	private static boolean commandsHidden;
	private static int spawnTimer;
	private static int[] columnHeights;
	private static int[] rowCounts;
	private static int gameTime;
	private static int activeTime;
	private static boolean dangerWarned;
	private static int cursorColumn;
	private static int cursorRow;
	private static int fallProgress;
	private static boolean piecesFalling;
	private static boolean piecesClearing;
	private static int pendingDrops;
	private static int pendingClears;
	private static boolean hintAvailable;
	private static int comboIndex;
	private static int comboTimer;
	private static boolean roundLost;
	private static boolean roundEndPending;
	private static boolean gamePaused;
	private static boolean spawnDisabled;
	private static int cursorIndex;
	private static boolean hintShown;
	private static int stepAccumulator;
	private static boolean timerActive;
	private static boolean playing;
	private static Effect[] effects;
	private static int effectCount;
	private static int boardTop;
	private static int powerUpCount;
	private static int spawnColumn;
	private static int coins;
	private static int[] clearedCounts;
	private static int[] inventory;
	private static int score;
	private static int medal;
	private static int[] prices;
	private static int shopTab;
	private static byte selectedOption;
	private static boolean shopOpen;
	private static int gridColumn;
	private static int gridRow;
	private static boolean gridMenuOpen;
	private static int resumeTimer;
	private static boolean resumePending;
	private static int layoutStage;
	private static int[] colorTable;
	private static int[] levelData;
	private static int[] spriteTable;
	private static int[] frameTable;
	private static int[] animTable;
	private static int[] fontTable;
	private static int[] bonusTable;
	private static int[] rewardTable;
	private static boolean mapLoaded;
	private static int[] mapData;
	private static int stageNumber;
	private static int idleTime;
	private static boolean specialActive;

	// position of the scroll value inside [start, start + length] as a 12-bit fraction
	private static int scrollFraction(int start, int length) {
		if (scrollState[9] == 0 && start >= 0 && length > 0) {
			int position = scrollState[12];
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
			int mode = scrollState[9];
			if (mode == 0) {
				// scrollState[10] holds two 16-bit marks: mode 0 uses the high half and mode 1 the
				// low half. Clearing a mark also cancels any pending key repeat.
				if (scrollState[10] >> 16 != 0) {
					scrollState[10] = scrollState[10] & 0xffff;
					keyRepeatTimer = 0;
					return true;
				}
			} else if (mode == 1 && (short) scrollState[10] != 0) {
				scrollState[10] = scrollState[10] & ~0xffff;
				keyRepeatTimer = 0;
				return true;
			}
		}
		return false;
	}

	private static boolean inScrollArea(int x, int y) {
		if (scrollState[9] != -1) {
			return x >= scrollAreaX && x < scrollAreaX + scrollAreaWidth && y >= scrollAreaY
					&& y < scrollAreaY + scrollAreaHeight;
		}
		return false;
	}

	private static void clearTouchAreas() {
		short[] areas = touchAreas;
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
		touchAreas[offset++] = (short) left;
		touchAreas[offset++] = (short) top;
		touchAreas[offset++] = (short) width;
		touchAreas[offset] = (short) height;
	}

	// index of the touch area containing the point whose centre is nearest, or -1
	private static int findTouchArea(int x, int y) {
		int nearest = -1;
		int nearestDistance = Integer.MAX_VALUE;
		// This scans the first 100 areas. A width of 0 marks an empty slot, and clearTouchAreas
		// sets every slot to that state.
		for (int offset = 0; offset < 400; offset += 4) {
			if (touchAreas[offset + 2] > 0 && x >= touchAreas[offset] && y >= touchAreas[offset + 1]
					&& x < touchAreas[offset] + touchAreas[offset + 2]
					&& y < touchAreas[offset + 1] + touchAreas[offset + 3]) {
				int dx = touchAreas[offset] + (touchAreas[offset + 2] >> 1) - x;
				int dy = touchAreas[offset + 1] + (touchAreas[offset + 3] >> 1) - y;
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
			pressX = x;
			pressY = y;
			pressedArea = findTouchArea(x, y);
			tapPending = true;
			if (touchMode != 0) {
				if (touchMode != 2 && touchMode != 3) {
					if (pressedArea > -1) {
						int screen = touchScreen;
						int area = pressedArea;
						if (screen == 2002) {
							if (gridMenuOpen) {
								gridColumn = area % 3;
								gridRow = area / 3;
								return;
							}
							if ((gameMode != 2 || stageNumber != 5 || !specialActive) && !roundLost) {
								if (playing && !gamePaused && area < getCellCount()
										&& (!piecesFalling || fallProgress >= 75) && !piecesClearing) {
									// The board has 8 columns per row, and the grid menu has 3.
									cursorColumn = area % 8;
									cursorRow = area / 8;
									cursorIndex = area;
									selectCell();
								}
								onBoardTouched();
								return;
							}
						} else {
							if (screen == 2064) {
								selectedOption = (byte) area;
								return;
							}
							if (screen == 2101 || screen == 2096) {
								handleListTouch(screen, false, x, y);
							}
						}
						return;
					}
					onTouchPressed(touchScreen, x, y);
					return;
				}
				onTouchPressed(touchScreen, x, y);
				return;
			}
			if (pressedArea >= 0) {
				onAreaSelected(touchScreen, pressedArea);
				return;
			}
		} else if (type == 7) {
			// a short tap inside the scroll area counts as a select
			if (scrollState[9] != -1 && inScrollArea(pressX, pressY) && inScrollArea(x, y)
					&& absolute(x - pressX) < 11 && absolute(y - pressY) < 11) {
				performAction(3);
				return;
			}
			if (getScreen() == 2149 && scrollState[9] > -1 && (scrollState[15] & 0x7fff) != 4
					&& !isLeftSoftKeyTouched() && !isRightSoftKeyTouched()) {
				return;
			}
			int area = findTouchArea(x, y);
			// On screen 2101 the soft keys take priority over any touch area under the point.
			if (area == -1 || getScreen() == 2101 && (isLeftSoftKeyTouched() || isRightSoftKeyTouched())) {
				// The left soft key acts and still falls through to the release handler. The right
				// soft key acts and returns.
				if (isLeftSoftKeyTouched() && tapPending) {
					performAction(3);
				}
				if (isRightSoftKeyTouched() && tapPending) {
					performAction(4);
					return;
				}
				onTouchReleased(touchScreen);
				return;
			}
			if (touchMode != 2) {
				if (touchMode == 3) {
					if (area >= 0 && area == pressedArea) {
						onAreaSelected(touchScreen, area);
						return;
					}
					if (area >= 0) {
						onAreaMissed(touchScreen, pointerX, pointerY);
						return;
					}
				} else if (touchMode == 1 || touchMode == 0) {
					if (area >= 0 && area == pressedArea) {
						onAreaSelected(touchScreen, area);
						return;
					}
					if (area >= 0) {
						onAreaMissed(touchScreen, pointerX, pointerY);
					}
				}
				return;
			}
			if (area >= 0 && area == pressedArea) {
				onAreaSelected(touchScreen, area);
			} else if (area >= 0) {
				onAreaMissed(touchScreen, pointerX, pointerY);
			}
			onTouchReleased(touchScreen);
		} else if (type == 6) {
			// The squared distance is compared, so a drag counts once the pointer has moved more
			// than 8 pixels. After that the release is no longer a tap.
			boolean dragged = dragDeltaX * dragDeltaX + dragDeltaY * dragDeltaY > 64;
			if (dragged) {
				tapPending = false;
			}
			if (touchMode == 0) {
				int area = findTouchArea(x, y);
				// In mode 0, sliding onto a different area selects it immediately, and each area
				// fires only once per entry.
				if (area >= 0 && area != pressedArea) {
					pressedArea = area;
					onAreaSelected(touchScreen, area);
				}
				return;
			}
			if (touchMode == 2) {
				// In mode 2, a drag past the threshold gives up the pressed area, and from then on
				// relative deltas are sent instead of absolute coordinates.
				if (pressedArea >= 0 && dragged) {
					pressedArea = -1;
				}
				if (pressedArea < 0) {
					onTouchDragged(touchScreen, dragDeltaX, dragDeltaY);
					return;
				}
			} else if (touchMode != 3 || pressedArea >= 0) {
				onTouchDragged(touchScreen, x, y);
			}
		}
	}

	private static void setTouchScreen(int screen) {
		touchScreen = screen;
		// This drops the pressed area so that a release on the new screen cannot match an area
		// from the old one.
		pressedArea = -1;
		clearTouchAreas();
		buildTouchAreas(touchScreen);
	}

	private static void refreshTouchAreas() {
		if (touchScreen > 0) {
			buildTouchAreas(touchScreen);
		}
	}

	private static void loadTables() {
		// Tables are read only during init phase 0. mapData is marked as not yet loaded after
		// reading.
		if (initPhase == 0) {
			touchScreen = 0;
			clearTouchAreas();
			resetKeys();
			loadGroup(1);
			colorTable = readTable(0, 10792, 56, (int[]) null);
			levelData = readTable(0, 10848, 3916, (int[]) null);
			spriteTable = readTable(0, 26328, 1488, (int[]) null);
			readTable(0, 27816, 120, (int[]) null);
			fontTable = readTable(0, 29544, 256, (int[]) null);
			frameTable = readTable(0, 27936, 1568, (int[]) null);
			animTable = readTable(0, 29504, 40, (int[]) null);
			mapData = readTable(0, 14764, 11564, (int[]) null);
			mapLoaded = false;
			bonusTable = readTable(0, 30112, 24, (int[]) null);
			rewardTable = readTable(0, 30136, 24, (int[]) null);
			prices = readTable(0, 30048, 64, (int[]) null);
		}
	}

	private static void update(int elapsed) {
		if (screenChanged) {
			// For the same screen, the areas are rebuilt without clearing them or the pressed
			// area.
			if (getScreen() == touchScreen) {
				refreshTouchAreas();
			} else {
				setTouchScreen(getScreen());
			}
			scrollLayout[4] = 15;
			for (int index = 0; index < 4; index++) {
				int size = index < 2
						? limit(adjustValue(32, 0), 320 - adjustValue(scaleX(1024), 36) + 13)
						: limit(30, adjustValue(24, 0));
				if (getScreen() == 2080 && index < 2) {
					size = adjustValue(size, 35);
				}
				scrollLayout[index + 5] = size;
				scrollState[index + 5] = size;
			}
			layoutScrollAxis(1);
			layoutScrollAxis(0);
			int current = getScreen();
			layoutStage = 1;
			if (current == 2064 || current == 2069) {
				initShop();
			}
			if (current == 2096) {
				initList();
			}
			if (current >= 2001 && current <= 2006
					|| current == 2080 && getPreviousScreen() >= 2001 && getPreviousScreen() <= 2006) {
				initGame();
			}
			screenChanged = false;
		}
		processInput();
		if (pointerDown && pointerMoved) {
			handlePointer(6, pointerX, pointerY);
		}
		// All timers below use step rather than the raw elapsed time.
		int step = limit(elapsed, 400);
		if (keyRepeatTimer > 0) {
			if (heldKey != -1) {
				// The first repeat fires 200 ms after the press, then every 200 ms while the key
				// is held.
				if ((keyRepeatTimer -= step) <= 0) {
					keyRepeated = true;
					handleKeyPress(heldKey);
					keyRepeatTimer = 200;
				}
			} else {
				stopKeyRepeat();
			}
		}
		screenTime += step;
		totalTime += step;
		int screen = getScreen();
		switch (screen) {
			case 0:
				// When the splash time runs out, a key press is simulated, and this frame skips
				// the sound and transition updates.
				if ((splashTimer -= step) < 0) {
					instance.keyPressed(settings[21] - 10);
					return;
				}
				break;
			case 2001:
				if ((introTimer += step) > 3000) {
					introTimer = 0;
					changeScreen(2006, false);
				}
				break;
			case 2002:
				if (screen >= 2001 && screen <= 2006) {
					if ((spawnTimer += step) >= 8000) {
						int column = spawnColumn;
						if (!spawnDisabled) {
							int top = boardTop;
							int boardHeight = 27 * getRowCount();
							if (gameMode == 1) {
								// In mode 1 the spawn column is always 0.
								column = 0;
							}
							int kind = getColumnType(column);
							if (kind != 0 && kind != 3 && kind != 1 && kind != 4) {
								if (kind == 2) {
									int bottom = top + boardHeight + 20;
									int above = top - 20;
									int duration = random(5000) + 5000;
									// The horizontal start ranges from 8 to 231.
									int left = random(224) + 8;
									// Positions are packed as two 16-bit halves, first value in
									// the high half. For example, left 100 packs as (100 << 16) |
									// 100.
									spawnObject(24, duration, left << 16 & ~0xffff | left & 0xffff,
											above << 16 & ~0xffff | bottom & 0xffff, left, bottom, 131072);
								}
							} else {
								int duration = random(20000) + 10000;
								int variant = random(3);
								int targetY;
								if (kind == 3) {
									// Kind 3 divides the height by 6..15, other kinds by 3..12, so
									// kind 3 targets sit nearer the top. With 10 rows (270 px),
									// kind 3 lands 18..45 px below boardTop.
									targetY = top + boardHeight / (random(10) + 6);
								} else {
									targetY = top + boardHeight / (random(10) + 3);
								}
								spawnObject(24, duration, -42 << 16 & ~0xffff | 0x11a,
										targetY << 16 & ~0xffff | targetY & 0xffff, -42, targetY,
										0x10000 | variant & 0xffff);
							}
						}
						spawnTimer = 0;
						random(8000);
					}
					if (!gridMenuOpen && !roundLost) {
						if (playing && !gamePaused) {
							markAchievement(0);
							markProgress(29);
							markAchievement(1 + difficulty);
							int rating = adjustValue(score,
									clearedCounts[0] + clearedCounts[3] + clearedCounts[1] + clearedCounts[4]);
							// Rating achievements are never granted on difficulty 2, and
							// achievement 13 is not granted on difficulty 1 either.
							if (rating >= 1 && difficulty != 2) {
								markAchievement(9);
							}
							if (rating >= 4 && difficulty != 2) {
								markAchievement(10);
							}
							if (rating >= 5 && difficulty != 2) {
								markAchievement(11);
							}
							if (rating >= 6 && difficulty != 2) {
								markAchievement(12);
							}
							if (rating >= 7 && difficulty != 1 && difficulty != 2) {
								markAchievement(13);
							}
							if (medal != -1) {
								markAchievement(15 + medal);
							}
							if (medal == 0) {
								markAchievement(25);
								markProgress(30);
							}
							if (gameMode == 2 && stageNumber == 5) {
								markAchievement(28);
							}
							// the board advances in fixed 15 ms steps
							stepAccumulator += step;
							while (stepAccumulator >= 15) {
								stepBoard(15);
								stepAccumulator -= 15;
							}
							if (roundEndPending) {
								// When the round is about to end, every fall and clear is run to
								// completion in one frame. This relies on stepBoard eventually
								// clearing all four conditions, or the loop never exits.
								while (piecesFalling || piecesClearing || pendingDrops != 0 || pendingClears != 0) {
									stepBoard(15);
								}
							}
							if (timerActive) {
								updateTimer(step);
								if (comboIndex > -1) {
									comboTimer -= step;
								}
								if (gameMode == 2 && stageNumber == 5) {
									if (specialActive && leftCommand != -1) {
										leftCommand = -1;
									}
									if (!specialActive && leftCommand == -1 && powerUpCount > 0) {
										leftCommand = 67;
									}
								}
							}
							if (difficulty == 2) {
								if (hintAvailable && !hintShown) {
									leftCommand = 68;
									hintShown = true;
								} else if (!hintAvailable && hintShown) {
									leftCommand = -1;
									hintShown = false;
								}
							}
							if (playing && difficulty != 2 && leftCommand == -1 && powerUpCount > 0 && gameMode == 2) {
								leftCommand = 67;
							}
						} else if (playing && timerActive) {
							// This adds 320/512 of the step, so a 400 ms step adds 250.
							idleTime += step * 320 >> 9;
						}
						if (effectCount > 0) {
							// effects[0] is the head of the queue. When it finishes, later entries
							// are copied down field by field and the objects stay in their slots.
							if (!updateEffect(effects[0], step)) {
								if (effectCount > 1) {
									// move the queue up by one
									for (int index = 1; index < effectCount; index++) {
										Effect source = effects[index];
										Effect destination = effects[index - 1];
										destination.kind = source.kind;
										destination.phase = source.phase;
										destination.owner = source.owner;
										destination.x = source.x;
										destination.y = source.y;
										destination.speedX = source.speedX;
										destination.speedY = source.speedY;
										destination.timer = source.timer;
										destination.duration = source.duration;
										destination.value = source.value;
									}
									onEffectsShifted();
								}
								effectCount--;
								// The new head is updated here as well, because the update above
								// belonged to the effect that just ended.
								for (int index = 0; index < effectCount; index++) {
									if (isEffectActive(effects[index]) && isEffectBlocking(effects[index])) {
										updateEffect(effects[index], step);
										if (index + 1 < effectCount && !isEffectActive(effects[index + 1])
												&& isEffectReleased(effects[index])) {
											// The next queued effect starts only once the one
											// before it reports release.
											startEffect(effects[index + 1]);
										}
									}
								}
							} else if (effectCount > 1) {
								for (int index = 0; index < effectCount; index++) {
									if (isEffectActive(effects[index]) && isEffectBlocking(effects[index])) {
										// Index 0 was already updated above this frame.
										if (index > 0) {
											updateEffect(effects[index], step);
										}
										if (index + 1 < effectCount && !isEffectActive(effects[index + 1])
												&& isEffectReleased(effects[index])) {
											startEffect(effects[index + 1]);
										}
									}
								}
							}
						}
						updateScore(step);
						// Play resumes 1500 ms after a resume is requested.
						if (resumePending && (resumeTimer += step) >= 1500) {
							playing = true;
							resumePending = false;
						}
						updateBonuses(step);
						updateMessages(step);
					}
					if (!gridMenuOpen) {
						updateAnimations(step);
					}
					if (gridMenuOpen) {
						updateGridMenu(step);
					}
					// A round finishes only when it is lost or the board has fully settled.
					if (playing && !gamePaused && roundEndPending && (roundLost
							|| !piecesFalling && !piecesClearing && pendingDrops == 0 && pendingClears == 0)) {
						finishRound(roundLost);
						roundEndPending = false;
					}
					activeTime += step;
					if (isDanger()) {
						// The warning sound plays once per danger period and re-arms when danger
						// clears.
						if (!dangerWarned) {
							playSound(37);
							dangerWarned = true;
						}
					} else {
						dangerWarned = false;
					}
				}
				gameTime += step;
				// The result screen waits until all effects have finished. Result 1 goes to 2003,
				// and any other result goes to 2004.
				if (gameResult != 0 && effectCount == 0) {
					if (gameResult == 1) {
						resultType = 3;
						changeScreen(2003, false);
						break;
					}
					changeScreen(2004, false);
					gameResult = 2;
				}
				break;
			case 2064:
				updateShop();
				updateShopScreen(screen);
				break;
			case 2069:
				updateShop();
				updateShopScreen(screen);
				break;
			case 2096:
				updateList(step, screen);
				break;
			case 2101:
				updateList(step, screen);
				updateListSelection();
				break;
			case 2144:
				updateHelp();
				break;
			case 2149:
				updateScroll(step);
				break;
			case 2160:
				updateAbout();
				break;
			default:
				break;
		}
		updateSound(step);
		updateTransition(step);
	}

	private static void updateCommands() {
		int screen = getScreen();
		prepareCommands(screen);
		if (screen != 0 && screen != 2002) {
			if (screen == 2064 && shopTab == 2) {
				setCommands(leftCommand, -1);
			} else {
				boolean hideLeft;
				// This branch is reached only when the shop is unlocked, the full version is on
				// and the shop screen is open.
				if (shopUnlocked && (fullVersion || !shopUnlocked) && getScreen() == 2064 && shopOpen) {
					if (shopTab == 1) {
						int selection = getSelection(3);
						// On screen 2064 the power-up cap is 8 when inventory[0] is 1, and
						// otherwise 4. The buy command is hidden when the cap is reached or the
						// price cannot be paid.
						hideLeft = powerUpCount >= (gameMode != 2 && getScreen() != 2064 || inventory[0] != 1 ? 4 : 8)
								|| coins < prices[selection];
					} else if (shopTab == 3) {
						int selection = getSelection(9);
						// A tab 3 item costs 200 and can be bought only once.
						hideLeft = inventory[selection] != 0 || coins < 200;
					} else {
						hideLeft = false;
					}
				} else {
					hideLeft = false;
				}
				if (hideLeft) {
					setCommands(-1, rightCommand);
				} else {
					setCommands(leftCommand, rightCommand);
				}
			}
		}
		// On screen 2002 the commands are shown unless commandsHidden is set.
		if (screen == 2002 && !commandsHidden) {
			setCommands(leftCommand, rightCommand);
		}
	}

	private static void handleKeyPress(int keyCode) {
		int previousKey = heldKey;
		boolean repeating = false;
		heldKey = keyCode;
		keyDirX = isKey(keyCode, 131076) ? -1 : isKey(keyCode, 131078) ? 1 : 0;
		keyDirY = isKey(keyCode, 131072) ? -1 : isKey(keyCode, 131074) ? 1 : 0;
		if (isKey(keyCode, 131083)) {
			performAction(3);
		} else if (isKey(keyCode, 262157)) {
			performAction(4);
		} else if (isKey(keyCode, 5)) {
			performAction(1);
		} else if (keyDirX == 0 && keyDirY == 0) {
			// Key 57 acts as a pointer press at the current pointer position and never repeats.
			if (isKey(keyCode, 57)) {
				handlePointer(5, pointerX, pointerY);
				keyRepeatTimer = 0;
			}
		} else {
			performAction(2);
			repeating = true;
		}
		// Only directional keys repeat, and repeat is armed only if no key was held before or the
		// same key is pressed again.
		if (repeating && (previousKey == -1 || previousKey == keyCode)) {
			keyRepeatTimer = 200;
		}
	}

	private static void handleKeyRelease(int keyCode) {
		// Releasing a different key leaves an active repeat running.
		if (keyRepeatTimer <= 0 || heldKey == keyCode) {
			stopKeyRepeat();
		}
		if (isKey(keyCode, 57)) {
			handlePointer(7, pointerX, pointerY);
		}
	}
}
