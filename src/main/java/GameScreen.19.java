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
		int savedClipX = screenHeight;
		int savedClipY = keyState;
		int savedClipWidth = pressedKeys;
		int savedClipHeight = releasedKeys;

		bulletY[0] = savedClipX;
		bulletY[1] = savedClipY;
		bulletY[2] = savedClipWidth;
		bulletY[3] = savedClipHeight;

		// 将裁剪区域收缩到中间区域内
		for (int i = 0; i < 2; i++) {
			// i = 0 handles the horizontal axis and i = 1 the vertical. The far edge is pulled in
			// to the middle's end first, then the near edge is pushed to its start.
			int boundary = (i == 0 ? centerX : centerY) + (i == 0 ? centerWidth : centerHeight);
			if ((boundary = bulletY[i] + bulletY[i + 2] - boundary) > 0) {
				bulletY[i + 2] -= boundary;
			}
			if ((boundary = (i == 0 ? centerX : centerY) - bulletY[i]) > 0) {
				bulletY[i] += boundary;
				bulletY[i + 2] -= boundary;
			}
		}

		// If the current clip does not overlap the middle, nothing is tiled.
		if (bulletY[2] > 0 && bulletY[3] > 0) {
			setClip(bulletY[0], bulletY[1], bulletY[2], bulletY[3]);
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
		setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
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
		// moveStep counts in 1/4096 px, so 409600 gives a 100 px band and values below 4096
		// draw nothing.
		int bandHeight = moveStep >> 12;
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
		trapsArmed = false;
		trapDelay = 1;
		switch (bossY) {
			case 0:
				// Panels 0 to 4 show one entry past the unlocked level, capped at 20. modeFlags 4
				// gives 5 entries, and 25 gives 20.
				trapDelay = min(modeFlags[bossY] + 1, 20);
				break;
			case 1:
				trapDelay = min(modeFlags[bossY] + 1, 20);
				break;
			case 2:
				trapDelay = min(modeFlags[bossY] + 1, 20);
				break;
			case 3:
				trapDelay = min(modeFlags[bossY] + 1, 20);
				break;
			case 4:
				trapDelay = min(modeFlags[bossY] + 1, 20);
				break;
			case 5:
				// Panels 5 and 6 always have one entry, and are marked empty unless their boss
				// flag is exactly 1. While empty, resetCursor does nothing.
				if (eventIndex != 1) {
					trapsArmed = true;
				}
				trapDelay = 1;
				break;
			case 6:
				if (eventTimer != 1) {
					trapsArmed = true;
				}
				trapDelay = 1;
				break;
			default:
				break;
		}
		if (!keepPos) {
			for (int i = 0; i < 5; i++) {
				// Every slot gets the current panel's count, not its own.
				trapX[i] = min(modeFlags[bossY] + 1, 20);
			}
		}
		/* 布局初始化 */
		trapTriggered = false;
		layoutMainMenu();

		/* 保存存档或恢复滚动位置 */
		if (rebuild) {
			if (bossHealth >= 0) {
				int i2 = bossHealth;
				// bossHealth is pulled back to the last entry when it is past the end.
				if (bossHealth >= trapDelay) {
					bossHealth = trapDelay - 1;
				}
				jumpTo(0, i2);
			}
			// Every rebuild saves, after the layout has been made.
			saveGameData();
		} else if (bossY < 5) {
			jumpTo(0, trapX[bossY]);
		}
	}

	private static void layoutMainMenu() {
		int itemCount2 = trapDelay;
		reset();
		// Row height is a quarter more than the item height, so 32 gives 40.
		trapDamage = getCurrentItemY() + (getCurrentItemY() >> 2);

		// The list's y is at most 200, leaving room below for one item and a block at least 36 px
		// tall.
		int centerY = min(320 - maxOf(getFontHeight(1024), 36) - getCurrentItemY(), 200);
		addList(0, itemCount2, false, true, 5, 20, 30, centerY, 180, trapDamage);

		getFontHeight(1024);
		int arrowY = 20 + (getFontHeight(1024) >> 1);
		addTouchArea(1, null, 5, 6, 0, arrowY, 37, 42);
		addTouchArea(2, null, 5, 10, 240, arrowY, 37, 42);
		addTouchArea(3, null, 5, 33, 120, centerY, 42, 42);
		addTouchArea(4, null, 5, 17, 120, centerY + trapDamage, 42, 42);
		addTouchArea(5, null, 5, 3, 0, 0, 1, 1);

		lowerPriority(1);
		lowerPriority(2);
		lowerPriority(5);
	}

	private static void resetCursor() {
		if (!trapsArmed) {
			distance = 0;
			int level = getSelectedIndex(0);
			int newIndex = (bossHealth = level);
			bossPhase = 1;
			advanceScreen();
		}
	}

	private static void resetGameData() {
		style = 0;
		collectedGems = 0;
		totalCoins = 0;
		coinCount = 0;
		gemCount = 0;
		collectedCoins = 0;
		totalGems = 0;
		coCount = 0;
		animationFrame = 0;
		fill(trapY, 0);
		fill(coinX, 0);
		fill(coinY, 0);
		fill(coinStates, 0);
		fill(eventTypes, 0);
		fill(eventTimes, 0);
		fill(gemStates, 0);
		mode = 0;
		eventCount = 0;
		// Set after the fill above, which would otherwise clear it. The first entry starts at 1.
		coinY[0] = 1;
		fill(modeFlags, 0);
		eventIndex = 0;
		eventTimer = 0;
		eventState = 0;
		anchorY = 0;
		captureCounter = 0;
		anchorX = 0;
		resetEvent();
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
		byte[] data = loadRecord("col");
		if (data == null) {
			return false;
		}
		try {
			saveInput = new ByteArrayInputStream(data);
			saveDataInput = new DataInputStream(saveInput);

			// Field order and widths must match saveGameData exactly, and the record is 266 bytes.
			// readByte sign-extends, so the byte fields only round-trip values from -128 to 127.
			collectedGems = saveDataInput.readByte();
			totalCoins = saveDataInput.readByte();
			coinCount = saveDataInput.readByte();
			gemCount = saveDataInput.readByte();
			style = saveDataInput.readInt();
			collectedCoins = saveDataInput.readInt();
			totalGems = saveDataInput.readInt();
			coCount = saveDataInput.readInt();
			animationFrame = saveDataInput.readInt();

			for (int i = 0; i < 14; ++i) {
				coinX[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 7; ++i) {
				coinY[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 11; ++i) {
				trapY[i] = saveDataInput.readByte();
			}
			for (int i = 0; i < 7; ++i) {
				coinStates[i] = saveDataInput.readByte();
			}
			for (int i = 0; i < 7; ++i) {
				gemStates[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 7; ++i) {
				modeFlags[i] = saveDataInput.readInt();
			}

			mode = saveDataInput.readInt();
			eventCount = saveDataInput.readInt();

			for (int i = 0; i < 5; ++i) {
				eventTimes[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 8; ++i) {
				eventTypes[i] = saveDataInput.readInt();
			}

			eventState = saveDataInput.readInt();
			eventIndex = saveDataInput.readInt();
			eventTimer = saveDataInput.readInt();
			anchorY = saveDataInput.readInt();
			captureCounter = saveDataInput.readInt();
			anchorX = saveDataInput.readInt();

			saveInput = null;
			saveDataInput = null;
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
			saveOutput = new ByteArrayOutputStream();
			saveDataOutput = new DataOutputStream(saveOutput);

			// writeByte keeps only the low 8 bits of these four values, and of trapY and
			// coinStates below.
			saveDataOutput.writeByte(collectedGems);
			saveDataOutput.writeByte(totalCoins);
			saveDataOutput.writeByte(coinCount);
			saveDataOutput.writeByte(gemCount);
			saveDataOutput.writeInt(style);
			saveDataOutput.writeInt(collectedCoins);
			saveDataOutput.writeInt(totalGems);
			saveDataOutput.writeInt(coCount);
			saveDataOutput.writeInt(animationFrame);

			for (int i = 0; i < 14; ++i) {
				saveDataOutput.writeInt(coinX[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeInt(coinY[i]);
			}
			for (int i = 0; i < 11; ++i) {
				saveDataOutput.writeByte(trapY[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeByte(coinStates[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeInt(gemStates[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeInt(modeFlags[i]);
			}

			saveDataOutput.writeInt(mode);
			saveDataOutput.writeInt(eventCount);

			for (int i = 0; i < 5; ++i) {
				saveDataOutput.writeInt(eventTimes[i]);
			}
			for (int i = 0; i < 8; ++i) {
				saveDataOutput.writeInt(eventTypes[i]);
			}

			saveDataOutput.writeInt(eventState);
			saveDataOutput.writeInt(eventIndex);
			saveDataOutput.writeInt(eventTimer);
			saveDataOutput.writeInt(anchorY);
			saveDataOutput.writeInt(captureCounter);
			saveDataOutput.writeInt(anchorX);

			byte[] arr = saveOutput.toByteArray();
			saveOutput = null;
			saveDataOutput = null;
			saveRecord("col", arr);
		} catch (Exception e) {
			// 忽略写入异常
		}
	}

	/**
	 * 在 bossPhase 为 2 时开始一个目标检测。
	 *
	 * @param type  目标类型（0~5）
	 * @param value 该类型使用的参数
	 */
	private static void startGoal(int type, int value) {
		// Goals only start while bossPhase is 2. Otherwise the previous goal state is left
		// untouched.
		if (bossPhase == 2) {
			anchorOffset = 0;
			swinging = false;
			ropeActive = false;
			anchored = true;
			ropeLength = type;
			climbing = false;
			switch (type) {
				case 0:
					ropeAngle = value;
					return;
				case 1:
					swingSpeed = value;
					climbSpeed = 0;
					climbHeight = 0;
					return;
				case 2:
					swingSpeed = value;
					return;
				case 3:
					swingDirection = value;
					return;
				case 4:
					return;
				case 5:
					swingTimer = value;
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
		if (anchored) {
			anchorOffset += delta;
			if (!ropeActive && !swinging) {
				int emptyCells = 0;
				switch (ropeLength) {
					case 0:
						if (anchorOffset >= ropeAngle) {
							swinging = true;
						}
						break;
					case 1:
						// 目标行出现格子时触发，并从该列向两侧扫过
						for (int col = 0; col < 8; col++) {
							// The board is 8 columns wide, so row 2, column 3 is cell 19.
							int cell = (swingSpeed << 3) + col;
							// Cells -1 and 48 both count as vacant here, but case 2 below treats
							// only -1 as empty.
							if (getCard(cell) != -1 && getCard(cell) != 48) {
								swinging = true;
								climbing = true;
								// Both sweeps start at the centre of the hit column, at 150 units
								// per column. For column 3, left is 525 and right is 675, and both
								// map to x = 106 below.
								climbSpeed = (col + 1) * 150 - 75;
								climbHeight = (8 - col) * 150 - 75;
								break;
							}
						}
						break;
					case 2:
						// 目标行全部为空时触发
						for (int col = 0; col < 8 && getCard((swingSpeed << 3) + col) == -1; col++) {
							emptyCells++;
						}
						if (emptyCells == 8) {
							swinging = true;
						}
						break;
					case 3:
						if (fuel >= swingDirection) {
							// Count goals set ropeActive rather than swinging, and
							// either flag stops further checks. Type 4 has no check here.
							ropeActive = true;
						}
						break;
					case 5:
						if (opponentCount > swingTimer) {
							swinging = true;
						}
						break;
					default:
						break;
				}
			}
			if (climbing) {
				// The sweep ends one tick after both sides have reached zero.
				if (climbSpeed == 0 && climbHeight == 0) {
					climbing = false;
					return;
				}
				climbSpeed -= delta;
				climbHeight -= delta;
				// Rows are 27 px apart, so row 0 puts the effect at lavaLevel + 27.
				int rowY = lavaLevel + (swingSpeed + 1) * 27;
				if (climbSpeed < 0) {
					climbSpeed = 0;
				} else {
					// Columns are 28 px wide starting at x = 8, so climbSpeed 525 gives 8 + 28 *
					// 525 / 150 = 106. As climbSpeed falls to 0, the effect moves to x = 8.
					addSparkSprite(8 + 28 * climbSpeed / 150, rowY);
				}
				if (climbHeight < 0) {
					climbHeight = 0;
					return;
				}
				// Mirrors the left sweep, moving towards x = 232, the right edge of the eighth
				// column.
				addSparkSprite(232 - 28 * climbHeight / 150, rowY);
			}
		}
	}

	/**
	 * 按键码 2069 进入子界面 2，其他键码回到 0。
	 */
	private static void selectStageByKey(int k) {
		if (k == 2069) {
			ladderCount = 2;
		} else {
			ladderCount = 0;
		}
		onGround = false;
	}

	/**
	 * 按 {@link #ladderCount} 布局子界面：滚动菜单及左右按钮。
	 */
	private static void buildStageScreen() {
		onGround = false;
		reset();
		if (ladderCount == 1) {
			addList(3, 11, true, false, 5, 20, 30, 70, 180, 80);
			boostScrollSpeed(3, 1536);
			setFastScroll(3, 300);
			addTouchArea(6, null, 5, 20, 10, 70, 220, 80);
			selectById(3);
			setTitle(labels[250]);
			setMenuIndex(0);
			starX[0] = 134;
			starX[1] = 108;
			starX[2] = 26;
			starX[3] = 26;
			layoutMenuItems(starX, 15);
			enemyY[10] = 0;
			enemyX[10] = 0;
			// Only choices 1 and 3 allow buying; choices 0 and 2 leave onGround false.
			onGround = true;
		} else if (ladderCount == 2) {
			// Option rows have 3 + eventState + 1 entries, so 4 with no failures. drawSlotRow wraps
			// its index with the same count.
			addList(4, 3 + eventState + 1, true, false, 5, 20, 30, 95, 180, 80);
			jumpTo(4, mode);
			setFastScroll(4, 300);
			addList(5, 3 + eventState + 1, true, false, 5, 20, 30, 175, 180, 80);
			jumpTo(5, eventCount);
			setFastScroll(5, 300);
			boostScrollSpeed(4, 1536);
			boostScrollSpeed(5, 1536);
			selectById(4);
		} else if (ladderCount == 3) {
			addList(9, 5, true, false, 5, 20, 30, 70, 180, 80);
			boostScrollSpeed(9, 1536);
			setFastScroll(9, 300);
			selectById(9);
			refreshMenu();
			setTitle(labels[261]);
			setMenuIndex(0);
			starX[0] = 176;
			starX[1] = 60;
			starX[2] = 26;
			starX[3] = 26;
			layoutMenuItems(starX, 15);
			enemyY[10] = 0;
			enemyX[10] = 0;
			onGround = true;
		}
		int leftButtonX = 0;
		int leftButtonY = 0;
		int rightButtonX = 0;
		int rightButtonY = 0;
		if (ladderCount != 0) {
			if (ladderCount == 1) {
				leftButtonX = 10;
				leftButtonY = 91;
				rightButtonX = 230;
				rightButtonY = 91;
			} else if (ladderCount == 2) {
				leftButtonX = 10;
				leftButtonY = 95 + getSpriteHeight(1034) / 4;
				rightButtonX = 230;
				rightButtonY = 95 + getSpriteHeight(1034) / 4;
			} else if (ladderCount == 3) {
				leftButtonX = 10;
				leftButtonY = 97;
				rightButtonX = 230;
				rightButtonY = 97;
			}
			if (ladderCount == 2) {
				// Choice 2 has two rows, so each row gets its own pair of arrow buttons, at y 135
				// and 200.
				addTouchArea(10, null, 5, 3, 10, 135, 42, 42);
				addTouchArea(11, null, 5, 3, 230, 135, 42, 42);
				addTouchArea(12, null, 5, 3, 10, 200, 42, 42);
				addTouchArea(13, null, 5, 3, 230, 200, 42, 42);
			} else {
				addTouchArea(10, null, 5, 3, leftButtonX, leftButtonY, 42, 42);
				addTouchArea(11, null, 5, 3, rightButtonX, rightButtonY, 42, 42);
			}
			boolean bool = true;
			resumeRequested = true;
		} else {
			boolean bool = false;
			resumeRequested = false;
		}
		paintScreen(peekScreen());
	}

	/**
	 * 选中项变化时刷新标题。
	 */
	private static void refreshStageTitle() {
		if (ladderCount == 1 || ladderCount == 3) {
			int index;
			wallJumpTimer = getSelectedIndex(index = ((ladderCount == 1) ? 3 : 9));
			// 选项发生变化
			if (ladderIndex != wallJumpTimer) {
				int flag = 2;
				playSoundEffect(flag, 1, 1);
				if (ladderCount == 1) {
					refreshMenu();
					String title;
					// Titles for choice 1 start at labels[250] and titles for choice 3 at
					// labels[261], one per entry.
					setTitle(title = labels[250 + wallJumpTimer]);
					setMenuIndex(0);
					starX[0] = 134;
					starX[1] = 108;
					starX[2] = 26;
					starX[3] = 26;
					layoutMenuItems(starX, 15);
					enemyY[10] = 0;
					enemyX[10] = 0;
				} else if (ladderCount == 3) {
					refreshMenu();
					String title;
					setTitle(title = labels[261 + wallJumpTimer]);
					setMenuIndex(0);
					starX[0] = 176;
					starX[1] = 60;
					starX[2] = 26;
					starX[3] = 26;
					layoutMenuItems(starX, 15);
					enemyY[10] = 0;
					enemyX[10] = 0;
				}
				ladderIndex = wallJumpTimer;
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
		// onLadder is cleared here, so a pending transition is handled at most once.
		if (!onLadder) {
			return;
		}
		onLadder = false;
		// Leaving from choice 0, or pressing key 2069 in choice 2, saves and pops the screen. Any
		// other choice returns to choice 0.
		if (ladderCount == 0 || (keyCode == 2069 && ladderCount == 2)) {
			saveGameData();
			popScreen();
			reset();
			// If the revealed screen is enemyWave, it is resumed rather than entered again.
			if (peekScreen() == enemyWave) {
				refreshScreen();
			} else {
				enterScreen(peekScreen());
			}
			if (keyCode == 2069 && onWall) {
				powerUpType = 0;
				resetState();
			}
		} else if (ladderCount == 1 || ladderCount == 2 || ladderCount == 3) {
			ladderCount = 0;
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
		int clip_x = screenHeight;
		int clip_y = keyState;
		int clip_w = pressedKeys;
		int clip_h = releasedKeys;

		if (mode == 3) {
			setClip(20, 35, 200, 275);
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
					int price = ladderPositions[index];
					String priceStr = new StringBuffer().append("").append(price).toString();
					// The icon and price text together span itemX px, centred on 240. Text 20 px
					// wide gives itemX 36, with the icon starting at x 102 and the text ending at
					// 138.
					itemX = 11 + measureText(5, priceStr) + 5;
					drawSprite(500, (240 - itemX) >> 1, 103 + (getFontHeight(5) >> 1), 6, 0);
					drawText(5, priceStr, (itemX + 240) >> 1, 103, 24);
				}
			}
		} else if (mode == 4) {
			int k = 240;
			setClip(20, 40, 200, k);
			int startY = baseY;
			for (int i = center - 2; i <= center + 2; ++i) {
				int draw_x = (i - center) * 70 - ((centerX * 70) >> scrollShift);
				int index;
				if ((index = i % (3 + eventState + 1)) < 0) {
					index += (3 + eventState + 1);
				}
				int drawY = startY + ((short) packedSize(1034) >> 1);
				if (index == center && 4 == activeSpriteId()) {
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
			setClip(20, 40, itemW, itemH);
			int startY = baseY + 0;
			for (int i = center - 2; i <= center + 2; ++i) {
				int draw_x = (i - center) * 70 - ((centerX * 70) >> scrollShift);
				int index;
				if ((index = i % (3 + eventState + 1)) < 0) {
					index += (3 + eventState + 1);
				}
				if (index == center && 5 == activeSpriteId()) {
					drawAligned(1043, 120, startY, 3, 0);
				}
				drawAligned(1044, draw_x + 120, startY, 3, 0);
				drawAligned(index + 1044, draw_x + 120, startY, 3, 0);
			}
		} else if (mode == 9) {
			setClip(20, 35, 200, 275);
			int centerY = baseY + (getSpriteHeight(1052) >> 1);
			for (int i = center - 2; i <= center + 2; ++i) {
				int draw_x = (i - center) * 70 - ((centerX * 70) >> scrollShift);
				int index;
				if ((index = i % 5) < 0) {
					index += 5;
				}
				drawSprite(index + 1052, draw_x + 120, centerY, 3, 0);
				if (i == center && draw_x == 0) {
					// Entries whose eventTimes value is 0 show the price 200; the others show
					// labels[249].
					if (eventTimes[index] == 0) {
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
		setClip(clip_x, clip_y, clip_w, clip_h);
	}

	/**
	 * Fills x, y, width, height with steps horizontal bands that fade from topColor to
	 * bottomColor. Band edges are rounded down, so a band may be empty when steps exceeds the
	 * height.
	 */
	private static void fillGradientRect(int x, int y, int width, int height, int topColor,
			int bottomColor, int steps) {
		for (int i = 0; i < steps; i++) {
			int bandTop = y + height * i / steps;
			int bandBottom = y + height * (i + 1) / steps;
			if (bandBottom <= bandTop) {
				continue;
			}
			// percent runs from 0 on the first band to 256 on the last; the red-blue and green
			// parts are mixed apart, as elsewhere in the class.
			int percent = steps > 1 ? (i << 8) / (steps - 1) : 0;
			int color = ((((topColor & 0xff00ff) * (256 - percent)
					+ (bottomColor & 0xff00ff) * percent) & 0xff00ff00)
					| (((topColor & 0xff00) * (256 - percent)
					+ (bottomColor & 0xff00) * percent) & 0xff0000)) >> 8;
			bufferGraphics.setColor(color);
			bufferGraphics.fillRect(x, bandTop, width, bandBottom - bandTop);
		}
	}

	/**
	 * Lays the caption box out again from four margins, as a screen change does: the margins go
	 * to entries 5 to 8 of both scroll arrays and flags to entry 4, then both axes are laid out.
	 */
	private static void layoutMenuItems(int[] margins, int flags) {
		enemyY[4] = flags;
		for (int index = 0; index < 4; index++) {
			enemyY[index + 5] = margins[index];
			enemyX[index + 5] = margins[index];
		}
		layoutScrollAxis(1);
		layoutScrollAxis(0);
	}

	/**
	 * Sets the caption box style in entry 15. On screen 2149 a style other than 4 keeps taps from
	 * passing through the open box.
	 */
	private static void setMenuIndex(int style) {
		enemyX[15] = style;
	}

	/**
	 * Closes the caption box; entry 9 at -1 marks it closed.
	 */
	private static void refreshMenu() {
		enemyX[9] = -1;
	}

}
