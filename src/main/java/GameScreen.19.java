import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏界面类，实现游戏所有整体游戏逻辑、画面展示等。
 */
public final class GameScreen
		extends GameCanvas
		implements Runnable, CommandListener {
	private static int[] rgbBuffer;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] pngEndChunk = "IEND".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static int chunkLength;
	private static int chunkCrc;
	private static byte[] resourceData = new byte[122211];
	private static int resourceOffset = 0;
	private static int zoomLevel = 1;
	private static int lastScreen = -1;
	private static Graphics graphics = null;
	private static int clipX2;
	private static int clipY3;
	private static int clipWidth2;
	private static int clipHeight;
	private static int frameCount;
	private static int tickCount;
	private static int idleTime;
	private static boolean paused;
	private static boolean soundOn;
	private static int keyDown;
	private static int keyHeld;
	private static int keyUp;
	private static String[] labels = new String[266];
	private static boolean[] stateFlags = new boolean[75];
	private static ByteArrayOutputStream output;
	private static DataOutputStream saveStream;
	private static ByteArrayInputStream loadBuffer;
	private static DataInputStream loadReader;
	private static boolean running;
	private static int stateTimer;
	private static boolean cDirty;
	private static boolean boardChanged;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static int scrollX;
	private static int scrollY;
	private static int scrollTarget;
	private static int scrollSpeed;
	private static int animFrame;
	private static int animTimer;
	private static int[] frameWidths;
	private static int[] counters;
	private static int[] inputPrev;
	private static int pendingAction;
	private static int exitFlag;
	private static int[] clipBounds;
	private static int activePanel;
	private static int boardWidth;
	private static int gameMode;
	private static int[] enemyHp;
	private static byte[] recordBuffer;
	private static int blinkTimer;
	private static int clearedCount;
	private static int progressValue;
	private static int boardTop;
	private static int rowHeight2;
	private static int itemCount;
	private static boolean empty;
	private static int[] gridTable;
	private static boolean confirmPending;
	private static int[] hashTable;
	private static int[] itemTable;
	private static int[] itemCounts;
	private static int[] itemLevels;
	private static int[] levelTable;
	private static int lifeLevel;
	private static int bonusLevel;
	private static int flagBits;
	private static int currentCell;
	private static int cellOffset;
	private static int flagBitsLow;
	private static int flagBitsHigh;
	private static int score;
	private static int totalScore;
	private static int[] levelLocks;
	private static int doorCount;
	private static int doorLimit;
	private static int[] netTable;
	private static int[] flagArray;
	private static int failCount;
	private static int bossStage;
	private static int bossState;
	private static int itemTimer;
	private static int itemBonus;
	private static int itemTotal;
	private static int goalTimer;
	private static boolean goalActive;
	private static boolean goalCountReached;
	private static boolean goalTriggered;
	private static int goalType;
	private static int goalDuration;
	private static int goalRow;
	private static int clearTarget;
	private static int progressTarget;
	private static boolean rowSweepActive;
	private static int sweepLeft;
	private static int sweepRight;
	private static int[] costTable;
	private static int menuChoice;
	private static int lastStage;
	private static boolean hasSpawn;
	private static int newStage;
	private static boolean isGameOver;
	private static boolean canBuy;
	private static int fadeProgress;

	/**
	 * Draws a panel centred on x and y: a cap sprite at each end, with the frame before it tiled
	 * across the middle. For example, width 180 with 20 px caps leaves a 140 px middle starting at
	 * x - 90 + 20.
	 */
	private static void drawFramedPanel(int x, int y, int width,
			boolean highlighted) {
		int topFrameId = (highlighted ? 43 : 41);
		int cornerWidth = getSpriteWidth(topFrameId);
		// The panel height comes from the middle frame, not from the cap.
		int cornerHeight = getSpriteHeight(topFrameId - 1);
		int left = x - (width >> 1);
		int top = y - (cornerHeight >> 1);

		drawSprite(topFrameId, left, top, 20, 0);

		int centerHeight = cornerHeight;
		int centerWidth = width - cornerWidth * 2;
		int centerY = top;
		int centerX = left + cornerWidth;
		int centerFrame = topFrameId - 1;

		// The current clip is saved because the middle is drawn under a narrowed clip that must be
		// undone.
		int savedClipX = clipX2;
		int savedClipY = clipY3;
		int savedClipWidth = clipWidth2;
		int savedClipHeight = clipHeight;

		clipBounds[0] = savedClipX;
		clipBounds[1] = savedClipY;
		clipBounds[2] = savedClipWidth;
		clipBounds[3] = savedClipHeight;

		// 将裁剪区域收缩到中间区域内
		for (int i = 0; i < 2; i++) {
			// i = 0 handles the horizontal axis and i = 1 the vertical. The far edge is pulled in
			// to the middle's end first, then the near edge is pushed to its start.
			int boundary = (i == 0 ? centerX : centerY) + (i == 0 ? centerWidth : centerHeight);
			if ((boundary = clipBounds[i] + clipBounds[i + 2] - boundary) > 0) {
				clipBounds[i + 2] -= boundary;
			}
			if ((boundary = (i == 0 ? centerX : centerY) - clipBounds[i]) > 0) {
				clipBounds[i] += boundary;
				clipBounds[i + 2] -= boundary;
			}
		}

		// If the current clip does not overlap the middle, nothing is tiled.
		if (clipBounds[2] > 0 && clipBounds[3] > 0) {
			setClipRect(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
			int tileW = getSpriteWidth(centerFrame);
			int tileH = getSpriteHeight(centerFrame);
			// The last tile may run past the middle; the clip cuts it off so it does not cover the
			// right cap.
			for (int cy = centerY; cy < centerY + centerHeight; cy += tileH) {
				for (int cx = centerX; cx < centerX + centerWidth; cx += tileW) {
					drawSprite(centerFrame, cx, cy, 20, 0);
				}
			}
		}

		// Restored before the right cap is drawn, because the cap lies outside the middle area and
		// would otherwise be clipped away.
		setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		drawSprite(topFrameId, left + width - cornerWidth, top, 20, 4);
	}

	private static void drawTitleBar() {
		drawSprite(8, 120, 240, 17, 0);
	}

	private static void drawBackdrop(int frameId) {
		if (frameId == -1) { // -1: 整屏渐变
			fillGradientRect(0, 0, 240, 320, 755138, 16777215, 80);
			return;
		}
		// fadeProgress counts in 1/4096 px, so 409600 gives a 100 px band and values below 4096
		// draw nothing.
		int bandHeight = fadeProgress >> 12;
		if (bandHeight > 0) {
			fillGradientRect(0, 0, 240, bandHeight, 755138, 12377839, 40);
		}
	}

	/**
	 * 按当前面板计算可选项数量并构建滚动选择菜单。
	 *
	 * @param rebuild      为 true 时校正选中位置并保存存档
	 * @param keepPos      是否保留各面板的滚动位置
	 * @param updateIndex  未使用
	 */
	private static void prepareMenu(boolean rebuild, boolean keepPos, boolean updateIndex) {
		empty = false;
		itemCount = 1;
		switch (activePanel) {
			case 0:
				// Panels 0 to 4 show one entry past the unlocked level, capped at 20. levelLocks 4
				// gives 5 entries, and 25 gives 20.
				itemCount = minOf(levelLocks[activePanel] + 1, 20);
				break;
			case 1:
				itemCount = minOf(levelLocks[activePanel] + 1, 20);
				break;
			case 2:
				itemCount = minOf(levelLocks[activePanel] + 1, 20);
				break;
			case 3:
				itemCount = minOf(levelLocks[activePanel] + 1, 20);
				break;
			case 4:
				itemCount = minOf(levelLocks[activePanel] + 1, 20);
				break;
			case 5:
				// Panels 5 and 6 always have one entry, and are marked empty unless their boss
				// flag is exactly 1. While empty, resetCursor does nothing.
				if (bossStage != 1) {
					empty = true;
				}
				itemCount = 1;
				break;
			case 6:
				if (bossState != 1) {
					empty = true;
				}
				itemCount = 1;
				break;
			default:
				break;
		}
		if (!keepPos) {
			for (int i = 0; i < 5; i++) {
				// Every slot gets the current panel's count, not its own.
				gridTable[i] = minOf(levelLocks[activePanel] + 1, 20);
			}
		}
		/* 布局初始化 */
		confirmPending = false;
		layoutMainMenu();

		/* 保存存档或恢复滚动位置 */
		if (rebuild) {
			if (boardWidth >= 0) {
				int i2 = boardWidth;
				// boardWidth is pulled back to the last entry when it is past the end.
				if (boardWidth >= itemCount) {
					boardWidth = itemCount - 1;
				}
				jumpTo(0, i2);
			}
			// Every rebuild saves, after the layout has been made.
			saveGameData();
		} else if (activePanel < 5) {
			jumpTo(0, gridTable[activePanel]);
		}
	}

	private static void layoutMainMenu() {
		int itemCount2 = itemCount;
		reset();
		// Row height is a quarter more than the item height, so 32 gives 40.
		rowHeight2 = getCurrentItemY() + (getCurrentItemY() >> 2);

		// The list's y is at most 200, leaving room below for one item and a block at least 36 px
		// tall.
		int centerY = minOf(320 - maxOf(getBlockSize(1024), 36) - getCurrentItemY(), 200);
		addSprite(0, itemCount2, false, true, 5, 20, 30, centerY, 180, rowHeight2);

		getBlockSize(1024);
		int arrowY = 20 + (getBlockSize(1024) >> 1);
		createSprite(1, null, 5, 6, 0, arrowY, 37, 42);
		createSprite(2, null, 5, 10, 240, arrowY, 37, 42);
		createSprite(3, null, 5, 33, 120, centerY, 42, 42);
		createSprite(4, null, 5, 17, 120, centerY + rowHeight2, 42, 42);
		createSprite(5, null, 5, 3, 0, 0, 1, 1);

		lowerPriority(1);
		lowerPriority(2);
		lowerPriority(5);
	}

	private static void resetCursor() {
		if (!empty) {
			blinkTimer = 0;
			int level = currentFrame(0);
			int newIndex = (boardWidth = level);
			gameMode = 1;
			refreshScreen();
		}
	}

	private static void resetGameData() {
		totalScore = 0;
		currentCell = 0;
		cellOffset = 0;
		lifeLevel = 0;
		bonusLevel = 0;
		flagBits = 0;
		flagBitsLow = 0;
		flagBitsHigh = 0;
		score = 0;
		fill(hashTable, 0);
		fill(itemTable, 0);
		fill(itemCounts, 0);
		fill(itemLevels, 0);
		fill(netTable, 0);
		fill(flagArray, 0);
		fill(levelTable, 0);
		doorCount = 0;
		doorLimit = 0;
		// Set after the fill above, which would otherwise clear it. The first entry starts at 1.
		itemCounts[0] = 1;
		fill(levelLocks, 0);
		bossStage = 0;
		bossState = 0;
		failCount = 0;
		itemTotal = 0;
		itemTimer = 0;
		itemBonus = 0;
		resetAnimState();
		resetState2();
	}

	/**
	 * 从 RMS 记录 "col" 读取全部游戏存档字段，字段顺序与 {@link #saveGameData()} 对应。
	 *
	 * @return false = "col" 记录不存在；否则为 true
	 */
	private static boolean loadGameData() {
		// Resetting first means a missing record, or one that ends early, leaves defaults in every
		// field not yet read.
		resetGameData();
		byte[] data = readRecord("col");
		if (data == null) {
			return false;
		}
		try {
			loadBuffer = new ByteArrayInputStream(data);
			loadReader = new DataInputStream(loadBuffer);

			// Field order and widths must match saveGameData exactly, and the record is 266 bytes.
			// readByte sign-extends, so the byte fields only round-trip values from -128 to 127.
			currentCell = loadReader.readByte();
			cellOffset = loadReader.readByte();
			lifeLevel = loadReader.readByte();
			bonusLevel = loadReader.readByte();
			totalScore = loadReader.readInt();
			flagBits = loadReader.readInt();
			flagBitsLow = loadReader.readInt();
			flagBitsHigh = loadReader.readInt();
			score = loadReader.readInt();

			for (int i = 0; i < 14; ++i) {
				itemTable[i] = loadReader.readInt();
			}
			for (int i = 0; i < 7; ++i) {
				itemCounts[i] = loadReader.readInt();
			}
			for (int i = 0; i < 11; ++i) {
				hashTable[i] = loadReader.readByte();
			}
			for (int i = 0; i < 7; ++i) {
				itemLevels[i] = loadReader.readByte();
			}
			for (int i = 0; i < 7; ++i) {
				levelTable[i] = loadReader.readInt();
			}
			for (int i = 0; i < 7; ++i) {
				levelLocks[i] = loadReader.readInt();
			}

			doorCount = loadReader.readInt();
			doorLimit = loadReader.readInt();

			for (int i = 0; i < 5; ++i) {
				flagArray[i] = loadReader.readInt();
			}
			for (int i = 0; i < 8; ++i) {
				netTable[i] = loadReader.readInt();
			}

			failCount = loadReader.readInt();
			bossStage = loadReader.readInt();
			bossState = loadReader.readInt();
			itemTotal = loadReader.readInt();
			itemTimer = loadReader.readInt();
			itemBonus = loadReader.readInt();

			loadBuffer = null;
			loadReader = null;
		} catch (Exception e) {
			// 忽略读取异常，保留已读入的数据
		}
		// A read failure part way through still returns true. Fields read so far are kept and the
		// rest stay at their defaults.
		return true;
	}

	/**
	 * 将当前游戏状态写入 RMS 记录 "col"，字段顺序与 {@link #loadGameData()} 完全对应。
	 * @see #loadGameData() 读取逻辑
	 */
	private static void saveGameData() {
		try {
			output = new ByteArrayOutputStream();
			saveStream = new DataOutputStream(output);

			// writeByte keeps only the low 8 bits of these four values, and of hashTable and
			// itemLevels below.
			saveStream.writeByte(currentCell);
			saveStream.writeByte(cellOffset);
			saveStream.writeByte(lifeLevel);
			saveStream.writeByte(bonusLevel);
			saveStream.writeInt(totalScore);
			saveStream.writeInt(flagBits);
			saveStream.writeInt(flagBitsLow);
			saveStream.writeInt(flagBitsHigh);
			saveStream.writeInt(score);

			for (int i = 0; i < 14; ++i) {
				saveStream.writeInt(itemTable[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveStream.writeInt(itemCounts[i]);
			}
			for (int i = 0; i < 11; ++i) {
				saveStream.writeByte(hashTable[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveStream.writeByte(itemLevels[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveStream.writeInt(levelTable[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveStream.writeInt(levelLocks[i]);
			}

			saveStream.writeInt(doorCount);
			saveStream.writeInt(doorLimit);

			for (int i = 0; i < 5; ++i) {
				saveStream.writeInt(flagArray[i]);
			}
			for (int i = 0; i < 8; ++i) {
				saveStream.writeInt(netTable[i]);
			}

			saveStream.writeInt(failCount);
			saveStream.writeInt(bossStage);
			saveStream.writeInt(bossState);
			saveStream.writeInt(itemTotal);
			saveStream.writeInt(itemTimer);
			saveStream.writeInt(itemBonus);

			byte[] arr = output.toByteArray();
			output = null;
			saveStream = null;
			writeRecord("col", arr);
		} catch (Exception e) {
			// 忽略写入异常
		}
	}

	/**
	 * 在 gameMode 为 2 时开始一个目标检测。
	 *
	 * @param type  目标类型（0~5）
	 * @param value 该类型使用的参数
	 */
	private static void startGoal(int type, int value) {
		// Goals only start while gameMode is 2. Otherwise the previous goal state is left
		// untouched.
		if (gameMode == 2) {
			goalTimer = 0;
			goalTriggered = false;
			goalCountReached = false;
			goalActive = true;
			goalType = type;
			rowSweepActive = false;
			switch (type) {
				case 0:
					goalDuration = value;
					return;
				case 1:
					goalRow = value;
					sweepLeft = 0;
					sweepRight = 0;
					return;
				case 2:
					goalRow = value;
					return;
				case 3:
					clearTarget = value;
					return;
				case 4:
					return;
				case 5:
					progressTarget = value;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 推进目标计时并检测完成条件，同时更新行扫过效果。
	 */
	private static void updateGoal(int delta) {
		if (goalActive) {
			goalTimer += delta;
			if (!goalCountReached && !goalTriggered) {
				int emptyCells = 0;
				switch (goalType) {
					case 0:
						if (goalTimer >= goalDuration) {
							goalTriggered = true;
						}
						break;
					case 1:
						// 目标行出现格子时触发，并从该列向两侧扫过
						for (int col = 0; col < 8; col++) {
							// The board is 8 columns wide, so row 2, column 3 is cell 19.
							int cell = (goalRow << 3) + col;
							// Cells -1 and 48 both count as vacant here, but case 2 below treats
							// only -1 as empty.
							if (getCell(cell) != -1 && getCell(cell) != 48) {
								goalTriggered = true;
								rowSweepActive = true;
								// Both sweeps start at the centre of the hit column, at 150 units
								// per column. For column 3, left is 525 and right is 675, and both
								// map to x = 106 below.
								sweepLeft = (col + 1) * 150 - 75;
								sweepRight = (8 - col) * 150 - 75;
								break;
							}
						}
						break;
					case 2:
						// 目标行全部为空时触发
						for (int col = 0; col < 8 && getCell((goalRow << 3) + col) == -1; col++) {
							emptyCells++;
						}
						if (emptyCells == 8) {
							goalTriggered = true;
						}
						break;
					case 3:
						if (clearedCount >= clearTarget) {
							// Count goals set goalCountReached rather than goalTriggered, and
							// either flag stops further checks. Type 4 has no check here.
							goalCountReached = true;
						}
						break;
					case 5:
						if (progressValue > progressTarget) {
							goalTriggered = true;
						}
						break;
					default:
						break;
				}
			}
			if (rowSweepActive) {
				// The sweep ends one tick after both sides have reached zero.
				if (sweepLeft == 0 && sweepRight == 0) {
					rowSweepActive = false;
					return;
				}
				sweepLeft -= delta;
				sweepRight -= delta;
				// Rows are 27 px apart, so row 0 puts the effect at boardTop + 27.
				int rowY = boardTop + (goalRow + 1) * 27;
				if (sweepLeft < 0) {
					sweepLeft = 0;
				} else {
					// Columns are 28 px wide starting at x = 8, so sweepLeft 525 gives 8 + 28 *
					// 525 / 150 = 106. As sweepLeft falls to 0, the effect moves to x = 8.
					spawnEffect(8 + 28 * sweepLeft / 150, rowY);
				}
				if (sweepRight < 0) {
					sweepRight = 0;
					return;
				}
				// Mirrors the left sweep, moving towards x = 232, the right edge of the eighth
				// column.
				spawnEffect(232 - 28 * sweepRight / 150, rowY);
			}
		}
	}

	/**
	 * 按键码 2069 进入子界面 2，其他键码回到 0。
	 */
	private static void selectStageByKey(int k) {
		if (k == 2069) {
			menuChoice = 2;
		} else {
			menuChoice = 0;
		}
		canBuy = false;
	}

	/**
	 * 按 {@link #menuChoice} 布局子界面：滚动菜单及左右按钮。
	 */
	private static void buildStageScreen() {
		canBuy = false;
		reset();
		if (menuChoice == 1) {
			addSprite(3, 11, true, false, 5, 20, 30, 70, 180, 80);
			resetScale(3, 1536);
			setSpeed(3, 300);
			createSprite(6, null, 5, 20, 10, 70, 220, 80);
			selectById(3);
			setTitle(labels[250]);
			setMenuIndex(0);
			enemyHp[0] = 134;
			enemyHp[1] = 108;
			enemyHp[2] = 26;
			enemyHp[3] = 26;
			layoutMenuItems(enemyHp, 15);
			inputPrev[10] = 0;
			counters[10] = 0;
			// Only choices 1 and 3 allow buying; choices 0 and 2 leave canBuy false.
			canBuy = true;
		} else if (menuChoice == 2) {
			// Option rows have 3 + failCount + 1 entries, so 4 with no failures. drawSlotRow wraps
			// its index with the same count.
			addSprite(4, 3 + failCount + 1, true, false, 5, 20, 30, 95, 180, 80);
			jumpTo(4, doorCount);
			setSpeed(4, 300);
			addSprite(5, 3 + failCount + 1, true, false, 5, 20, 30, 175, 180, 80);
			jumpTo(5, doorLimit);
			setSpeed(5, 300);
			resetScale(4, 1536);
			resetScale(5, 1536);
			selectById(4);
		} else if (menuChoice == 3) {
			addSprite(9, 5, true, false, 5, 20, 30, 70, 180, 80);
			resetScale(9, 1536);
			setSpeed(9, 300);
			selectById(9);
			refreshMenu();
			setTitle(labels[261]);
			setMenuIndex(0);
			enemyHp[0] = 176;
			enemyHp[1] = 60;
			enemyHp[2] = 26;
			enemyHp[3] = 26;
			layoutMenuItems(enemyHp, 15);
			inputPrev[10] = 0;
			counters[10] = 0;
			canBuy = true;
		}
		int leftButtonX = 0;
		int leftButtonY = 0;
		int rightButtonX = 0;
		int rightButtonY = 0;
		if (menuChoice != 0) {
			if (menuChoice == 1) {
				leftButtonX = 10;
				leftButtonY = 91;
				rightButtonX = 230;
				rightButtonY = 91;
			} else if (menuChoice == 2) {
				leftButtonX = 10;
				leftButtonY = 95 + getSpriteHeight(1034) / 4;
				rightButtonX = 230;
				rightButtonY = 95 + getSpriteHeight(1034) / 4;
			} else if (menuChoice == 3) {
				leftButtonX = 10;
				leftButtonY = 97;
				rightButtonX = 230;
				rightButtonY = 97;
			}
			if (menuChoice == 2) {
				// Choice 2 has two rows, so each row gets its own pair of arrow buttons, at y 135
				// and 200.
				createSprite(10, null, 5, 3, 10, 135, 42, 42);
				createSprite(11, null, 5, 3, 230, 135, 42, 42);
				createSprite(12, null, 5, 3, 10, 200, 42, 42);
				createSprite(13, null, 5, 3, 230, 200, 42, 42);
			} else {
				createSprite(10, null, 5, 3, leftButtonX, leftButtonY, 42, 42);
				createSprite(11, null, 5, 3, rightButtonX, rightButtonY, 42, 42);
			}
			boolean bool = true;
			cDirty = true;
		} else {
			boolean bool = false;
			cDirty = false;
		}
		paintScreen(peekScreen());
	}

	/**
	 * 选中项变化时刷新标题。
	 */
	private static void refreshStageTitle() {
		if (menuChoice == 1 || menuChoice == 3) {
			int index;
			newStage = currentFrame(index = ((menuChoice == 1) ? 3 : 9));
			// 选项发生变化
			if (lastStage != newStage) {
				int flag = 2;
				playSoundEffect(flag, 1, 1);
				if (menuChoice == 1) {
					refreshMenu();
					String title;
					// Titles for choice 1 start at labels[250] and titles for choice 3 at
					// labels[261], one per entry.
					setTitle(title = labels[250 + newStage]);
					setMenuIndex(0);
					enemyHp[0] = 134;
					enemyHp[1] = 108;
					enemyHp[2] = 26;
					enemyHp[3] = 26;
					layoutMenuItems(enemyHp, 15);
					inputPrev[10] = 0;
					counters[10] = 0;
				} else if (menuChoice == 3) {
					refreshMenu();
					String title;
					setTitle(title = labels[261 + newStage]);
					setMenuIndex(0);
					enemyHp[0] = 176;
					enemyHp[1] = 60;
					enemyHp[2] = 26;
					enemyHp[3] = 26;
					layoutMenuItems(enemyHp, 15);
					inputPrev[10] = 0;
					counters[10] = 0;
				}
				lastStage = newStage;
			}
		}
	}

	/**
	 * 按索引（0~2）返回对应的文字。
	 */
	private static String stageLabel(int id) {
		if (id == 0) {
			return labels[246];
		} else if (id == 1) {
			return labels[247];
		} else if (id == 2) {
			return labels[248];
		}
		// Any id other than 0 to 2 yields null.
		return null;
	}

	private static void handleTransition(int keyCode) {
		// hasSpawn is cleared here, so a pending transition is handled at most once.
		if (!hasSpawn) {
			return;
		}
		hasSpawn = false;
		// Leaving from choice 0, or pressing key 2069 in choice 2, saves and pops the screen. Any
		// other choice returns to choice 0.
		if (menuChoice == 0 || (keyCode == 2069 && menuChoice == 2)) {
			saveGameData();
			popScreen();
			reset();
			// If the revealed screen is pendingAction, it is resumed rather than entered again.
			if (peekScreen() == pendingAction) {
				resumeScreen();
			} else {
				enterScreen(peekScreen());
			}
			if (keyCode == 2069 && isGameOver) {
				exitFlag = 0;
				leaveStage();
			}
		} else if (menuChoice == 1 || menuChoice == 2 || menuChoice == 3) {
			menuChoice = 0;
			refreshMenu();
			resetMenu();
			buildStageScreen();
		}
	}

	/**
	 * 绘制横向滚动的选项行。
	 */
	private static void drawSlotRow(int mode, int center, int centerX, int scrollShift, int baseY) {
		int itemX;
		int clip_x = clipX2;
		int clip_y = clipY3;
		int clip_w = clipWidth2;
		int clip_h = clipHeight;

		if (mode == 3) {
			setClipRect(20, 35, 200, 275);
			int centerY = baseY + (getSpriteHeight(9) >> 1);
			for (int i = center - 2; i <= center + 2; ++i) {
				// Five entries are drawn 70 px apart around the selection. The scroll offset is
				// centerX * 70 shifted right by scrollShift, so centerX 128 with shift 8 moves 35
				// px.
				int draw_x = (i - center) * 70 - ((centerX * 70) >> scrollShift);
				int index;
				// Java % keeps the dividend's sign, so -1 % 11 is -1, which is wrapped to 10.
				if ((index = i % 11) < 0) {
					index += 11;
				}
				if (index == 10) {
					drawSprite(19, draw_x + 120, centerY, 3, 0);
				} else {
					drawSprite(index + 9, draw_x + 120, centerY, 3, 0);
				}
				// The price shows only once the centre entry has stopped moving.
				if (i == center && draw_x == 0) {
					int price = costTable[index];
					String priceStr = new StringBuffer().append("").append(price).toString();
					// The icon and price text together span itemX px, centred on 240. Text 20 px
					// wide gives itemX 36, with the icon starting at x 102 and the text ending at
					// 138.
					itemX = 11 + measureText(5, priceStr) + 5;
					drawSprite(500, (240 - itemX) >> 1, 103 + (getBlockSize(5) >> 1), 6, 0);
					drawText(5, priceStr, (itemX + 240) >> 1, 103, 24);
				}
			}
		} else if (mode == 4) {
			int k = 240;
			setClipRect(20, 40, 200, k);
			int startY = baseY;
			for (int i = center - 2; i <= center + 2; ++i) {
				int draw_x = (i - center) * 70 - ((centerX * 70) >> scrollShift);
				int index;
				if ((index = i % (3 + failCount + 1)) < 0) {
					index += (3 + failCount + 1);
				}
				int drawY = startY + ((short) getImageHeight(1034) >> 1);
				if (index == center && 4 == getSelectedId()) {
					drawAligned(1042, 120, drawY, 3, 0);
				}
				drawAligned(1034, draw_x + 120, drawY, 3, 0);
				drawAligned(1033, draw_x + 120, drawY, 3, 0);
				if (index == 0) {
					// Entry 0 uses frame 1073 instead of 1034, which is already drawn as the slot
					// background.
					drawAligned(1073, draw_x + 120, drawY, 3, 0);
				} else {
					drawAligned(index + 1034, draw_x + 120, drawY, 3, 0);
				}
			}
		} else if (mode == 5) {
			int itemH = 240;
			int itemW = 200 + 8;
			setClipRect(20, 40, itemW, itemH);
			int startY = baseY + 0;
			for (int i = center - 2; i <= center + 2; ++i) {
				int draw_x = (i - center) * 70 - ((centerX * 70) >> scrollShift);
				int index;
				if ((index = i % (3 + failCount + 1)) < 0) {
					index += (3 + failCount + 1);
				}
				if (index == center && 5 == getSelectedId()) {
					drawAligned(1043, 120, startY, 3, 0);
				}
				drawAligned(1044, draw_x + 120, startY, 3, 0);
				drawAligned(index + 1044, draw_x + 120, startY, 3, 0);
			}
		} else if (mode == 9) {
			setClipRect(20, 35, 200, 275);
			int centerY = baseY + (getSpriteHeight(1052) >> 1);
			for (int i = center - 2; i <= center + 2; ++i) {
				int draw_x = (i - center) * 70 - ((centerX * 70) >> scrollShift);
				int index;
				if ((index = i % 5) < 0) {
					index += 5;
				}
				drawSprite(index + 1052, draw_x + 120, centerY, 3, 0);
				if (i == center && draw_x == 0) {
					// Entries whose flagArray value is 0 show the price 200; the others show
					// labels[249].
					if (flagArray[index] == 0) {
						String priceStr = new StringBuffer().append("").append(200).toString();
						itemX = 11 + measureText(5, priceStr) + 5;
						drawSprite(500, (240 - itemX) >> 1, baseY + 55 + 5, 20, 0);
						drawText(5, priceStr, (itemX + 240) >> 1, baseY + 55 + 2, 24);
					} else {
						drawText(0, labels[249], 120, baseY + 55 + 2, 17);
					}
				}
			}
		}
		// Restores the clip that was saved on entry.
		setClipRect(clip_x, clip_y, clip_w, clip_h);
	}

}
