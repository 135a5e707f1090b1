import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	// 0..2 为系统字体，其余从数据表读取
	private static int getFontHeight(int fontId) {
		// The high bit of fontId is ignored, so 0x81 selects boldFont.
		int id;
		if ((id = fontId & 0x7f) >= 3) {
			return levelBlocks[3870 + (id - 3)];
		}
		switch (id) {
			case 0:
				return largeFont.getHeight();
			case 1:
				return boldFont.getHeight();
			case 2:
				return titleFont.getHeight();
			case 16:
				return smallFont.getHeight();
			default:
				return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		screenHeight = x;
		keyState = y;
		pressedKeys = width;
		releasedKeys = height;
		applyClip();
	}

	private static void applyClip() {
		bufferGraphics.setClip(screenHeight, keyState, pressedKeys, releasedKeys);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
		}
		bufferGraphics.fillRect(x1, y, x2 - x1, 1);
	}

	// 按 y 排序三个顶点后逐行填充
	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (y2 < y1) {
			int swapY = y2;
			y2 = y1;
			y1 = swapY;
			int swapX = x2;
			x2 = x1;
			x1 = swapX;
		}
		if (y3 < y2) {
			int swapY = y3;
			y3 = y2;
			y2 = swapY;
			int swapX = x3;
			x3 = x2;
			x2 = swapX;
		}
		if (y2 < y1) {
			int swapY = y2;
			y2 = y1;
			y1 = swapY;
			int swapX = x2;
			x2 = x1;
			x1 = swapX;
		}
		// Triangles lying wholly above row 0 or below row 320 draw nothing.
		if (y3 >= 0 && y1 <= 320) {
			int height12 = y2 - y1;
			int height13 = y3 - y1;
			int height23 = y3 - y2;
			int slope12 = 0;
			int slope13 = 0;
			int slope23 = 0;
			if (height12 != 0) {
				slope12 = (x2 - x1 << 8) / height12;
			}
			if (height13 != 0) {
				slope13 = (x3 - x1 << 8) / height13;
			}
			if (height23 != 0) {
				slope23 = (x3 - x2 << 8) / height23;
			}
			int edge12 = 0;
			int edge13 = 0;
			for (int row = y1; row < y2; row++) {
				drawHLine(x1 + (edge12 >> 8), row, x1 + (edge13 >> 8));
				edge12 += slope12;
				edge13 += slope13;
			}
			int edge23 = 0;
			for (int row = y2; row < y3; row++) {
				// The long edge keeps accumulating from y1, so the second half continues the
				// edge13 offset built up in the first loop.
				drawHLine(x2 + (edge23 >> 8), row, x1 + (edge13 >> 8));
				edge23 += slope23;
				edge13 += slope13;
			}
			return;
		}
	}

	private static void resetTimer() {
		keyRepeat = 0;
		state = 0;
		keyCode = 0;
		softKey = 0;
		running = false;
		// Starting keyTimer at the current clock keeps the first delta small after a reset.
		keyTimer = (int) System.currentTimeMillis() - previousState;
		for (int i = 0; i < 4; i++) {
			clipRect[i] = 0;
		}
		keyHeld = true;
		tickCount = 0;
	}

	// 用最近几帧的平均间隔平滑游戏时间
	private static void updateTimer() {
		keyRepeat++;
		frameDelay = keyTimer;
		int elapsed = (frameTime = (int) System.currentTimeMillis() - previousState) - frameDelay;
		for (int i = 0; i < 3; i++) {
			clipRect[i] = clipRect[i + 1];
		}
		clipRect[3] = frameTime;
		if (state < 4) {
			state++;
		}
		if (state > 1) {
			nextState = (frameTime - clipRect[4 - state]) / (state - 1);
		} else {
			nextState = 0;
		}
		keyCode = keyTimer;
		// Game time advances by the average interval, then closes a quarter of the remaining gap
		// to real time. Starting at 1000 with an interval of 33 and a real time of 1053, it
		// becomes 1033 + (20 >> 2) = 1038, so keyCode is 38.
		keyCode = (keyTimer = (keyTimer += nextState) + (frameTime - keyTimer >> 2)) - keyCode;
		// A jump of more than a second either way, such as a clock change or a long stall, counts
		// as a 10 ms frame instead.
		if (elapsed < -1000 || elapsed > 1000) {
			keyCode = 10;
		}
		if (keyCode < 0) {
			keyCode = 0;
		}
		// Only time spent in game accumulates into softKey.
		if (vibrationOn) {
			softKey += keyCode;
		}
		if (keyTimer - tickCount > 300) {
			keyHeld = !keyHeld;
			tickCount = keyTimer;
		}
	}

	private static void saveOptions() {
		saveRecord("ropt", levelData);
	}

	private static void serviceTimer(int phase, int amount) {
		long sinceLast;
		// Runs at most once per 50 ms. A negative difference, meaning the clock went back, does
		// not throttle.
		if ((sinceLast = System.currentTimeMillis() - lastFrameTime) >= 0L && sinceLast < 50L) {
			return;
		}
		if (!levelLoaded) {
			return;
		}
		updateTimer();
		// If game time went backwards, the last tick is moved 1000 ms into the past so the next
		// check fires at once.
		if (rewardTimer > keyTimer) {
			rewardTimer = keyTimer - 1000;
		}
		if (keyTimer - rewardTimer > 200) {
			waitForFrame();
			rewardTimer = keyTimer;
		}
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * On the splash screen with no dialog open, the pause key is injected, both here and in
	 * showNotify.
	 */
	public final void hideNotify() {
		if (loadComplete && !menuVisible && !initialized) {
			instance.keyPressed(levelMonsters[21] - 10);
		}
		stopPlayer();
		if (vibrationOn && !hasMenu) {
			resetAndRepaint();
		}
		exitRequested = true;
	}

	public final void showNotify() {
		if (!initialized) {
			cutscene = true;
		}
		// Keys held while hidden would otherwise stay down, because their releases may never
		// arrive.
		clearKeys();
		hideNotified = true;
		if (loadComplete && !menuVisible && !initialized) {
			instance.keyPressed(levelMonsters[21] - 10);
		}
		exitRequested = false;
	}

	private static boolean isLeftSoftArea() {
		if (levelNumber > 284 && levelHeight < 60) {
			return true;
		}
		return false;
	}

	private static boolean isRightSoftArea() {
		if (levelNumber > 284 && levelHeight > 180) {
			return true;
		}
		return false;
	}

	/**
	 * Each store holds a single record with id 1. Returns null if the store or record is absent.
	 * Closing is attempted either way.
	 */
	private static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		} catch (Exception e) {}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {}
		return data;
	}

	/**
	 * Creates the store on first save and overwrites record 1 afterwards. Any failure, including
	 * null data, returns false.
	 */
	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean success = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			success = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {}
		return success;
	}

	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long offset) {
		try {
			serviceTimer(4, (int) offset);
			// The previous stream is closed first, so resourceStream stays null if opening or
			// skipping fails.
			closeResource();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
			// skip may skip fewer bytes than asked, so it repeats until the offset is consumed.
			for (; offset > 0L; offset -= stream.skip(offset)) {}
			resourceStream = stream;
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void readFully(int offset, int length, byte[] buffer) throws IOException {
		int read;
		// read may return fewer bytes than asked, so reading repeats until length bytes are in
		// place.
		for (; length > 0; length -= read) {
			read = resourceStream.read(buffer, offset, length);
			offset += read;
		}
	}

	/**
	 * Reads from resource "b" followed by the index. On failure the zero-filled array of the
	 * requested length is still returned.
	 */
	private static byte[] readBlock(int fileIndex, int offset, int length, byte[] unused) {
		byte[] data = new byte[length];
		try {
			openResource(new StringBuffer().append("b").append(fileIndex).toString(), offset);
			readFully(0, length, data);
			closeResource();
		} catch (Exception e) {}
		return data;
	}

	// 按大端序把字节块转换为 int 数组
	private static int[] readIntBlock(int fileIndex, int offset, int length, int[] target) {
		// An existing target is reused when it is long enough. length should be a multiple of 4.
		// Bytes 00 00 01 02 give 258.
		if (target == null || target.length < length >> 2) {
			target = new int[length >> 2];
		}
		byte[] data = readBlock(fileIndex, offset, length, (byte[]) null);
		for (int i = 0; i < length; i += 4) {
			target[i >> 2] = ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8)
					+ (data[i + 3] & 0xff);
		}
		return target;
	}

	private static void freeTexts(int group) {
		// levelMonsters[1357 + group] to levelMonsters[1358 + group] is the half-open range of text
		// indices belonging to the group.
		for (int i = levelMonsters[group + 1357]; i < levelMonsters[1357 + (group + 1)]; i++) {
			labels[i] = null;
		}
	}

	private static void loadTexts(int group) {
		// A group counts as loaded when its first text is non-null.
		if (labels[levelMonsters[group + 1357]] != null) {
			return;
		}
		try {
			openResource("l", tileMap[group + 0]);
			for (int i = levelMonsters[group + 1357]; i < levelMonsters[1357 + (group + 1)]; i++) {
				labels[i] = resourceStream.readUTF();
			}
			closeResource();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// 把文本中的 %n 替换为 value
	private static String replaceParam(String text, String value, int index) {
		String marker = new StringBuffer().append("%").append(index).toString();
		int indexOf;
		if ((indexOf = text.indexOf(marker)) == -1) {
			return text;
		}
		return new StringBuffer().append(text.substring(0, indexOf)).append(value)
				.append(text.substring(indexOf + marker.length(), text.length())).toString();
	}

	public final void pointerDragged(int x, int y) {
		isQuitting = true;
		// The deltas are press minus current, so they are positive when dragging left or up.
		language = levelTimer - x;
		textCount = levelStage - y;
		levelHeight = x;
		levelNumber = y;
		textLoaded = true;
	}

	public final void pointerPressed(int x, int y) {
		levelHeight = x;
		levelNumber = y;
		levelTimer = x;
		levelStage = y;
		textLoaded = true;
		textCount = 0;
		language = 0;
		if (levelHeight >= 0 && levelHeight < 240 && levelNumber >= 0 && levelNumber < 320) {
			keyPressed(47);
		}
	}

	public final void pointerReleased(int x, int y) {
		levelHeight = x;
		levelNumber = y;
		textLoaded = true;
		isQuitting = false;
		textCount = 0;
		language = 0;
		if (levelHeight >= 0 && levelHeight < 240 && levelNumber >= 0 && levelNumber < 320) {
			keyReleased(47);
		}
	}

	private static void clearKeys() {
		highScore = 0;
		for (int i = 0; i < 75; i++) {
			unlockedItems[i] = false;
		}
		// -1 places the pointer outside every hit area until the next touch.
		levelHeight = -1;
		levelNumber = -1;
		levelTimer = -1;
		levelStage = -1;
	}

	public final void keyPressed(int keyCode) {
		loadProgress = (int) System.currentTimeMillis();
		boolean tooHigh;
		boolean tooLow;
		synchronized (lock) {
			lock.notifyAll();
			// Stored codes are shifted by 10, so raw codes -10..64 become unlockedItems indices 0..74.
			// Anything outside that range is dropped. Touch code 47 becomes index 57.
			tooHigh = keyCode + 10 >= 75;
			tooLow = keyCode < -10;
		}
		if (tooHigh || tooLow) {
			return;
		}
		saveLoaded = true;
		// The queue is never written past index 18. On overflow, every queued event and held state
		// is discarded, not only the oldest.
		if (highScore >= 19) {
			clearKeys();
		}
		keyCode += 10;
		scores[highScore] = keyCode;
		completedLevels[highScore] = true;
		highScore++;
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 10 >= 75 || keyCode < -10) {
			return;
		}
		saveLoaded = true;
		if (highScore >= 19) {
			clearKeys();
		}
		keyCode += 10;
		scores[highScore] = keyCode;
		completedLevels[highScore] = false;
		highScore++;
	}

	// 处理队列中的按下/松开事件
	private static void processKeys() {
		if (textLoaded) {
			textLoaded = false;
			needsReload = true;
		} else {
			needsReload = false;
		}
		// The bound is re-read on every pass. Synthetic keys queued while handling a release
		// (58/59 scroll, 60/61 buttons, 62/63 soft keys) are therefore handled in this same call,
		// before the queue is emptied.
		for (int index = 0; index < highScore; index++) {
			int key = scores[index];
			if (completedLevels[index]) {
				unlockedItems[key] = true;
				if (activeCell != 0) {
					if (activeCell == 0) {
						continue;
					}
					boolean handled;
					scroll: {
						if ((activeCell & 1) == 1) {
							if (keyMatches(key, 131089)) {
								scrollByKey(4);
								handled = true;
								break scroll;
							}
							if (keyMatches(key, 131091)) {
								scrollByKey(2);
								handled = true;
								break scroll;
							}
						}
						if ((activeCell & 2) == 2 && keyMatches(key, 57)) {
							dragging = false;
							if (levelHeight > transitionType && levelNumber > checkpointX && levelHeight < transitionType + checkpointY
									&& levelNumber < checkpointX + minX) {
								if (!isScrollDownHit() && !isScrollUpHit()) {
									dragging = true;
								}
								dragStartX = boardHeight;
								dragStartY = levelNumber;
							}
						}
						handled = false;
					}
					if (handled) {
						continue;
					}
				}
				cameraLocked = false;
				shaking = false;
				if (keyMatches(key, 57)) {
					beginTouch();
				} else {
					if (!firing) {
						viewWidth = key;
						viewHeight = 0;
						scrollSpeed = keyTimer;
						navigate(key);
					}
				}
				if (!cameraLocked || shipY == -1 && !shaking) {
					if (!vibrationOn) {
						if (!loading) {
							if (menuVisible) {
								if (keyMatches(key, 196629)) {
									runScriptCommand(11, 1);
								}
								if (keyMatches(key, 262168)) {
									runScriptCommand(12, 1);
								}
								if (keyMatches(key, 131089) && --textScroll < 0) {
									textScroll = 0;
								}
								if (keyMatches(key, 131091) && ++textScroll >= waypointCount - 1) {
									textScroll = waypointCount - 1;
								}
							} else if (loadComplete) {
								if (dialogVisible && keyMatches(key, 327712)) {
									loadComplete = false;
									unloadSpriteGroup(1);
									freeTexts(1);
									restartLevel();
									clearKeys();
								}
							} else {
								switch (menuSelection) {
									case 0:
									case 5:
										{
											int step = 0;
											if (keyMatches(key, 131089)) {
												step = -1;
											}
											if (keyMatches(key, 131091)) {
												step = 1;
											}
											// 跳过不可选的菜单项
											while (step != 0) {
												keyHeld = true;
												tickCount = keyTimer;
												if ((menuTop += step) < 0) {
													menuTop = menuScroll - 1;
												}
												if (menuTop >= menuScroll) {
													menuTop = 0;
												}
												int firstVisible;
												int lastVisible = (firstVisible = menuHeight / getRowHeight() >> 10) + menuX;
												if (menuTop <= firstVisible) {
													// menuHeight is stored as pixels << 10. With a 20
													// pixel item height, selecting item 3 gives 3 * 20
													// << 10 = 61440.
													menuHeight = menuTop * getRowHeight() << 10;
												}
												if (menuTop >= lastVisible) {
													menuHeight = (menuTop - menuX + 1) * getRowHeight() << 10;
												}
												if (levelMonsters[2741 + ((inputHistory[menuTop] << 2) + 2)] == 0) {
													step = 0;
												}
											}
											int item = inputHistory[menuTop];
											if (!keyMatches(key, 196629) && !keyMatches(key, 131109) && !keyMatches(key, 131111)) {
												break;
											}
											int mode = 1;
											if (!keyMatches(key, 196629)) {
												if (keyMatches(key, 131109)) {
													mode = 2;
												} else if (keyMatches(key, 131111)) {
													mode = 3;
												}
											}
											runScriptCommand(item, mode);
											break;
										}
									case 2:
										if (menuCount >= 0) {
											handleKeyPress(key);
										}
										if (!keyMatches(key, 131089) && !keyMatches(key, 131091)) {
											continue;
										}
										keyHeld = true;
										tickCount = keyTimer;
										continue;
									default:
										break;
								}
								if (keyMatches(key, 262168)) {
									if (menuCount == 0) {
										if (soundOn) {
											runScriptCommand(8, 1);
										} else {
											runScriptCommand(5, 1);
										}
									} else {
										runScriptCommand(10, 1);
									}
								}
							}
						}
					} else {
						handleKeyPress(key);
					}
				}
			} else if (unlockedItems[key]) {
				unlockedItems[key] = false;
				cameraLocked = false;
				if (keyMatches(key, 57)) {
					handlePointerRelease();
				} else {
					if (!firing && (!shipVisible && effectCount > 0)) {
						movingUp = true;
						movingUp = false;
						if (fitsOnScreen && shipY != -1) {
							if (keyMatches(key, 5)) {
								handleListAction(shipY, 0, 1);
							} else if (shipY != -1 && effects[shipY].kind == 1) {
								if (keyMatches(key, 131076)) {
									handleListAction(shipY, 1, 1);
								} else if (keyMatches(key, 131078)) {
									handleListAction(shipY, 2, 1);
								}
							}
						}
					}
				}
				if (!cameraLocked || shipY == -1) {
					if (!vibrationOn) {
						if (menuSelection == 2 && !keyMatches(key, 262168) && menuCount >= 0) {
							handleKeyRelease(key);
						}
						if (!scrollable && keyMatches(key, 57)) {
							if (activeCell == 0 && (menuSelection == 0 || menuSelection == 5) && menuSelection != 2) {
								if (isScrollUpHit()) {
									instance.keyPressed(58);
									instance.keyReleased(58);
									continue;
								}
								if (isScrollDownHit()) {
									instance.keyPressed(59);
									instance.keyReleased(59);
									continue;
								}
							}
							// The bottom 36 rows (y > 284) are the soft key strip: x < 60 is left
							// and x > 180 is right, matching isLeftSoftArea and isRightSoftArea.
							if (levelNumber > 284 && (!selectAtPointer() || menuVisible)) {
								if (levelHeight < 60) {
									instance.keyPressed(62);
								}
								if (levelHeight > 180) {
									instance.keyPressed(63);
								}
								if (activeCell == 0 && menuSelection != 2) {
									if (isButtonHit(1)) {
										instance.keyPressed(61);
									}
									if (isButtonHit(0)) {
										instance.keyPressed(60);
									}
								}
							} else if (isButtonHit(1)) {
								instance.keyPressed(61);
							} else if (isButtonHit(0)) {
								instance.keyPressed(60);
							} else if (!menuVisible && (menuSelection == 0 || menuSelection == 5) && selectAtPointer()) {
								instance.keyPressed(levelMonsters[21] - 10);
								continue;
							}
							if (menuSelection == 4) {
								instance.keyPressed(levelMonsters[21] - 10);
							}
						}
						scrollable = false;
					} else {
						handleKeyRelease(key);
					}
				}
			}
		}
		highScore = 0;
	}

	// 大于 65536 的值表示映射表中的一组按键：高 16 位为数量，低 16 位为起始位置
	private static boolean isKeyDown(int key) {
		if (key < 65536) {
			if (key < 75) {
				return unlockedItems[key];
			}
		} else {
			for (int i = 0; i < key >> 16; i++) {
				short mapped;
				if ((mapped = levelMonsters[(key & 0xffff) + i]) < 75 && unlockedItems[mapped]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same group encoding as isKeyDown. 196629 = 3 << 16 | 21 matches levelMonsters[21..23],
	 * which is why levelMonsters[21] - 10 is sent as a raw key code elsewhere.
	 */
	private static boolean keyMatches(int key, int keySet) {
		if (keySet < 65536) {
			if (key == keySet) {
				return true;
			}
			return false;
		}
		for (int i = 0; i < keySet >> 16; i++) {
			if (levelMonsters[(keySet & 0xffff) + i] == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Blocks until the full repaint has been painted.
	 */
	private void repaintNow() {
		saveDirty = false;
		saving = true;
		repaint();
		serviceRepaints();
	}
}
