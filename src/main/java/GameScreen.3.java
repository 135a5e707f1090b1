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

	////////////////////////////////////////////////////////
	/////////////// 图像解码 (static) ////////////////////////
	////////////////////////////////////////////////////////

	private static int[] paletteColors;
	private static int pngWidth;
	private static int pngHeight;

	private static byte[] chunkPLTE = "PLTE".getBytes();
	private static byte[] chunkTRNS = "tRNS".getBytes();
	private static byte[] chunkIEND = "IEND".getBytes();
	private static byte[] chunkIDAT = "IDAT".getBytes();

	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] inflateBuffer = new byte[122211];
	private static boolean decodeFlag;
	private static int decodeOffset;
	private static byte[] imageBuffer = new byte[122211];

	private static Image[] imageCache = new Image[1233];
	private static int[] imageInfo = new int[1233];

	private static int lostEvents = 0;
	private static int curLevel = 0;
	private static int keyRepeatTime = 0;
	private static int level2 = 1;

	private static boolean[] optionFlags;
	private static int missCount;

	private static PlayerListener playerListener = new PlayerEventListener();

	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font font3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font font4 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int nHighLightRow = -1;

	// 裁剪区域
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	////////////////////////////////////////////////////////
	////////////////// 计时 (static) ////////////////////////
	////////////////////////////////////////////////////////

	private static int frameCount;
	private static int gameTime;
	private static int activeTime;
	private static int frameDelta;
	private static boolean blinkOn; // 每 300 毫秒翻转一次
	private static int lastBlinkTime;
	private static boolean timerFlag;
	private static int realTime;
	private static int previousTime;
	private static int sampleCount;
	private static int averageInterval;
	private static int timeBase;
	private static int[] frameTimes = new int[4];

	////////////////////////////////////////////////////////
	////////////////// 数据 / 资源 (static) /////////////////
	////////////////////////////////////////////////////////

	private static byte[] optionsData;
	private static byte[] byteTable;
	private static short[] shortTable;
	private static int[] textOffsets;
	private static boolean timerRunning;
	private static long lastTickMillis;

	////////////////////////////////////////////////////////
	////////////////// 触摸 / 按键 (static) /////////////////
	////////////////////////////////////////////////////////

	private static int pointerX;
	private static int pointerY;
	private static int pressX;
	private static int pressY;
	private static boolean pointerEvent;
	private static DataInputStream resourceStream;
	private static String[] texts = new String[266];
	private static boolean pointerChanged = false;
	private static boolean pointerDragging;
	private static int dragDx;
	private static int dragDy;

	// 按键队列
	private static int[] keyQueue = new int[20];
	private static boolean[] keyDown = new boolean[75];
	private static boolean[] keyQueuePressed = new boolean[20];
	private static int keyQueueLength = 0;
	private static boolean keyEventPending;

	private static Graphics graphics;
	private static boolean repaintAll = false;
	private static boolean repaintPartial;
	private static boolean altBackAction;
	private static boolean inGame;
	public static boolean isHidden;
	private static boolean shownAgain;
	private static boolean suppressPauseKey = false;
	private static GameScreen instance;
	private static int lastKeyTime;
	private static Object keyLock = new Object();

	////////////////////////////////////////////////////////
	////////////////// 菜单 / UI 状态 (static) //////////////
	////////////////////////////////////////////////////////

	private static boolean inputLocked;
	private static boolean splashActive;
	private static boolean dialogOpen;
	private static boolean splashSkippable;
	private static int[] itemCounts = new int[5];
	private static int[] menuItems = new int[8];
	private static int menuLevel;
	private static int menuSelection;
	private static int menuItemCount;
	private static int screenState;
	private static int visibleItems;
	private static int scrollOffset;
	private static boolean ignoreRelease;
	private static int dialogSelection;
	private static boolean controlsEnabled;
	private static int heldKey;
	private static int heldKeyRepeat;
	private static int heldKeyTime;
	private static boolean keyHandled;
	private static boolean keyConsumed;
	private static int controlCount;
	private static TouchControl[] controls;
	private static int activeControl;
	private static boolean controlsLocked;
	private static boolean controlReleased;
	private static boolean inputBlocked;
	private static int scrollPosition;
	private static int scrollMode;
	private static boolean scrollGrabbed;
	private static int scrollGrabOffset;
	private static int scrollGrabY;
	private static short[] shortBuffer = new short[80];
	private static int dialogOptionCount;
	private static int scrollAreaX;
	private static int scrollAreaY;
	private static int scrollAreaWidth;
	private static int scrollAreaHeight;
	private static boolean noAutoPause = false;
	private static boolean resumed;
	private static int lastTickTime;

	// 0..2 为系统字体，其余从数据表读取
	private static int getFontHeight(int fontId) {
		// The high bit of fontId is ignored, so 0x81 selects font2.
		int id;
		if ((id = fontId & 0x7f) >= 3) {
			return byteTable[3870 + (id - 3)];
		}
		switch (id) {
			case 0:
				return font.getHeight();
			case 1:
				return font2.getHeight();
			case 2:
				return font3.getHeight();
			case 16:
				return font4.getHeight();
			default:
				return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
		}
		graphics.fillRect(x1, y, x2 - x1, 1);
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
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		activeTime = 0;
		timerFlag = false;
		// Starting gameTime at the current clock keeps the first delta small after a reset.
		gameTime = (int) System.currentTimeMillis() - timeBase;
		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}
		blinkOn = true;
		lastBlinkTime = 0;
	}

	// 用最近几帧的平均间隔平滑游戏时间
	private static void updateTimer() {
		frameCount++;
		previousTime = gameTime;
		int elapsed = (realTime = (int) System.currentTimeMillis() - timeBase) - previousTime;
		for (int i = 0; i < 3; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[3] = realTime;
		if (sampleCount < 4) {
			sampleCount++;
		}
		if (sampleCount > 1) {
			averageInterval = (realTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
		} else {
			averageInterval = 0;
		}
		frameDelta = gameTime;
		// Game time advances by the average interval, then closes a quarter of the remaining gap
		// to real time. Starting at 1000 with an interval of 33 and a real time of 1053, it
		// becomes 1033 + (20 >> 2) = 1038, so frameDelta is 38.
		frameDelta = (gameTime = (gameTime += averageInterval) + (realTime - gameTime >> 2)) - frameDelta;
		// A jump of more than a second either way, such as a clock change or a long stall, counts
		// as a 10 ms frame instead.
		if (elapsed < -1000 || elapsed > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		// Only time spent in game accumulates into activeTime.
		if (inGame) {
			activeTime += frameDelta;
		}
		if (gameTime - lastBlinkTime > 300) {
			blinkOn = !blinkOn;
			lastBlinkTime = gameTime;
		}
	}

	private static void saveOptions() {
		saveRecord("ropt", optionsData);
	}

	private static void serviceTimer(int phase, int amount) {
		long sinceLast;
		// Runs at most once per 50 ms. A negative difference, meaning the clock went back, does
		// not throttle.
		if ((sinceLast = System.currentTimeMillis() - lastTickMillis) >= 0L && sinceLast < 50L) {
			return;
		}
		if (!timerRunning) {
			return;
		}
		updateTimer();
		// If game time went backwards, the last tick is moved 1000 ms into the past so the next
		// check fires at once.
		if (lastTickTime > gameTime) {
			lastTickTime = gameTime - 1000;
		}
		if (gameTime - lastTickTime > 200) {
			periodicUpdate();
			lastTickTime = gameTime;
		}
		lastTickMillis = System.currentTimeMillis();
	}

	/**
	 * On the splash screen with no dialog open, the pause key is injected, both here and in
	 * showNotify.
	 */
	public final void hideNotify() {
		if (splashActive && !dialogOpen && !suppressPauseKey) {
			instance.keyPressed(shortTable[21] - 10);
		}
		suspendActivity();
		if (inGame && !noAutoPause) {
			pauseGame();
		}
		isHidden = true;
	}

	public final void showNotify() {
		if (!suppressPauseKey) {
			resumed = true;
		}
		// Keys held while hidden would otherwise stay down, because their releases may never
		// arrive.
		clearKeys();
		shownAgain = true;
		if (splashActive && !dialogOpen && !suppressPauseKey) {
			instance.keyPressed(shortTable[21] - 10);
		}
		isHidden = false;
	}

	private static boolean isLeftSoftArea() {
		if (pointerY > 284 && pointerX < 60) {
			return true;
		}
		return false;
	}

	private static boolean isRightSoftArea() {
		if (pointerY > 284 && pointerX > 180) {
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
		// shortTable[1357 + group] to shortTable[1358 + group] is the half-open range of text
		// indices belonging to the group.
		for (int i = shortTable[group + 1357]; i < shortTable[1357 + (group + 1)]; i++) {
			texts[i] = null;
		}
	}

	private static void loadTexts(int group) {
		// A group counts as loaded when its first text is non-null.
		if (texts[shortTable[group + 1357]] != null) {
			return;
		}
		try {
			openResource("l", textOffsets[group + 0]);
			for (int i = shortTable[group + 1357]; i < shortTable[1357 + (group + 1)]; i++) {
				texts[i] = resourceStream.readUTF();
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
		pointerDragging = true;
		// The deltas are press minus current, so they are positive when dragging left or up.
		dragDx = pressX - x;
		dragDy = pressY - y;
		pointerX = x;
		pointerY = y;
		pointerChanged = true;
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pressX = x;
		pressY = y;
		pointerChanged = true;
		dragDy = 0;
		dragDx = 0;
		if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 320) {
			keyPressed(47);
		}
	}

	public final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerChanged = true;
		pointerDragging = false;
		dragDy = 0;
		dragDx = 0;
		if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 320) {
			keyReleased(47);
		}
	}

	private static void clearKeys() {
		keyQueueLength = 0;
		for (int i = 0; i < 75; i++) {
			keyDown[i] = false;
		}
		// -1 places the pointer outside every hit area until the next touch.
		pointerX = -1;
		pointerY = -1;
		pressX = -1;
		pressY = -1;
	}

	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();
		boolean tooHigh;
		boolean tooLow;
		synchronized (keyLock) {
			keyLock.notifyAll();
			// Stored codes are shifted by 10, so raw codes -10..64 become keyDown indices 0..74.
			// Anything outside that range is dropped. Touch code 47 becomes index 57.
			tooHigh = keyCode + 10 >= 75;
			tooLow = keyCode < -10;
		}
		if (tooHigh || tooLow) {
			return;
		}
		keyEventPending = true;
		// The queue is never written past index 18. On overflow, every queued event and held state
		// is discarded, not only the oldest.
		if (keyQueueLength >= 19) {
			clearKeys();
		}
		keyCode += 10;
		keyQueue[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = true;
		keyQueueLength++;
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 10 >= 75 || keyCode < -10) {
			return;
		}
		keyEventPending = true;
		if (keyQueueLength >= 19) {
			clearKeys();
		}
		keyCode += 10;
		keyQueue[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = false;
		keyQueueLength++;
	}

	// 处理队列中的按下/松开事件
	private static void processKeys() {
		if (pointerChanged) {
			pointerChanged = false;
			pointerEvent = true;
		} else {
			pointerEvent = false;
		}
		// The bound is re-read on every pass. Synthetic keys queued while handling a release
		// (58/59 scroll, 60/61 buttons, 62/63 soft keys) are therefore handled in this same call,
		// before the queue is emptied.
		for (int index = 0; index < keyQueueLength; index++) {
			int key = keyQueue[index];
			if (keyQueuePressed[index]) {
				keyDown[key] = true;
				if (scrollMode != 0) {
					if (scrollMode == 0) {
						continue;
					}
					boolean handled;
					scroll: {
						if ((scrollMode & 1) == 1) {
							if (keyMatches(key, 131089)) {
								scrollBy(4);
								handled = true;
								break scroll;
							}
							if (keyMatches(key, 131091)) {
								scrollBy(2);
								handled = true;
								break scroll;
							}
						}
						if ((scrollMode & 2) == 2 && keyMatches(key, 57)) {
							scrollGrabbed = false;
							if (pointerX > scrollAreaX && pointerY > scrollAreaY && pointerX < scrollAreaX + scrollAreaWidth
									&& pointerY < scrollAreaY + scrollAreaHeight) {
								if (!isScrollDownHit() && !isScrollUpHit()) {
									scrollGrabbed = true;
								}
								scrollGrabOffset = scrollPosition;
								scrollGrabY = pointerY;
							}
						}
						handled = false;
					}
					if (handled) {
						continue;
					}
				}
				keyHandled = false;
				keyConsumed = false;
				if (keyMatches(key, 57)) {
					onTouchDown();
				} else {
					if (!inputBlocked) {
						heldKey = key;
						heldKeyRepeat = 0;
						heldKeyTime = gameTime;
						handleKeyDown(key);
					}
				}
				if (!keyHandled || activeControl == -1 && !keyConsumed) {
					if (!inGame) {
						if (!inputLocked) {
							if (dialogOpen) {
								if (keyMatches(key, 196629)) {
									menuAction(11, 1);
								}
								if (keyMatches(key, 262168)) {
									menuAction(12, 1);
								}
								if (keyMatches(key, 131089) && --dialogSelection < 0) {
									dialogSelection = 0;
								}
								if (keyMatches(key, 131091) && ++dialogSelection >= dialogOptionCount - 1) {
									dialogSelection = dialogOptionCount - 1;
								}
							} else if (splashActive) {
								if (splashSkippable && keyMatches(key, 327712)) {
									splashActive = false;
									switchScreen(1);
									freeTexts(1);
									openMainMenu();
									clearKeys();
								}
							} else {
								switch (screenState) {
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
												blinkOn = true;
												lastBlinkTime = gameTime;
												if ((menuSelection += step) < 0) {
													menuSelection = menuItemCount - 1;
												}
												if (menuSelection >= menuItemCount) {
													menuSelection = 0;
												}
												int firstVisible;
												int lastVisible = (firstVisible = scrollOffset / menuItemHeight() >> 10) + visibleItems;
												if (menuSelection <= firstVisible) {
													// scrollOffset is stored as pixels << 10. With a 20
													// pixel item height, selecting item 3 gives 3 * 20
													// << 10 = 61440.
													scrollOffset = menuSelection * menuItemHeight() << 10;
												}
												if (menuSelection >= lastVisible) {
													scrollOffset = (menuSelection - visibleItems + 1) * menuItemHeight() << 10;
												}
												if (shortTable[2741 + ((menuItems[menuSelection] << 2) + 2)] == 0) {
													step = 0;
												}
											}
											int item = menuItems[menuSelection];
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
											menuAction(item, mode);
											break;
										}
									case 2:
										if (menuLevel >= 0) {
											gameKeyPressed(key);
										}
										if (!keyMatches(key, 131089) && !keyMatches(key, 131091)) {
											continue;
										}
										blinkOn = true;
										lastBlinkTime = gameTime;
										continue;
									default:
										break;
								}
								if (keyMatches(key, 262168)) {
									if (menuLevel == 0) {
										if (altBackAction) {
											menuAction(8, 1);
										} else {
											menuAction(5, 1);
										}
									} else {
										menuAction(10, 1);
									}
								}
							}
						}
					} else {
						gameKeyPressed(key);
					}
				}
			} else if (keyDown[key]) {
				keyDown[key] = false;
				keyHandled = false;
				if (keyMatches(key, 57)) {
					onTouchUp();
				} else {
					if (!inputBlocked && (!controlsLocked && controlCount > 0)) {
						controlReleased = true;
						controlReleased = false;
						if (controlsEnabled && activeControl != -1) {
							if (keyMatches(key, 5)) {
								controlEvent(activeControl, 0, 1);
							} else if (activeControl != -1 && controls[activeControl].type == 1) {
								if (keyMatches(key, 131076)) {
									controlEvent(activeControl, 1, 1);
								} else if (keyMatches(key, 131078)) {
									controlEvent(activeControl, 2, 1);
								}
							}
						}
					}
				}
				if (!keyHandled || activeControl == -1) {
					if (!inGame) {
						if (screenState == 2 && !keyMatches(key, 262168) && menuLevel >= 0) {
							gameKeyReleased(key);
						}
						if (!ignoreRelease && keyMatches(key, 57)) {
							if (scrollMode == 0 && (screenState == 0 || screenState == 5) && screenState != 2) {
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
							if (pointerY > 284 && (!pauseButtonVisible() || dialogOpen)) {
								if (pointerX < 60) {
									instance.keyPressed(62);
								}
								if (pointerX > 180) {
									instance.keyPressed(63);
								}
								if (scrollMode == 0 && screenState != 2) {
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
							} else if (!dialogOpen && (screenState == 0 || screenState == 5) && pauseButtonVisible()) {
								instance.keyPressed(shortTable[21] - 10);
								continue;
							}
							if (screenState == 4) {
								instance.keyPressed(shortTable[21] - 10);
							}
						}
						ignoreRelease = false;
					} else {
						gameKeyReleased(key);
					}
				}
			}
		}
		keyQueueLength = 0;
	}

	// 大于 65536 的值表示映射表中的一组按键：高 16 位为数量，低 16 位为起始位置
	private static boolean isKeyDown(int key) {
		if (key < 65536) {
			if (key < 75) {
				return keyDown[key];
			}
		} else {
			for (int i = 0; i < key >> 16; i++) {
				short mapped;
				if ((mapped = shortTable[(key & 0xffff) + i]) < 75 && keyDown[mapped]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same group encoding as isKeyDown. 196629 = 3 << 16 | 21 matches shortTable[21..23],
	 * which is why shortTable[21] - 10 is sent as a raw key code elsewhere.
	 */
	private static boolean keyMatches(int key, int keySet) {
		if (keySet < 65536) {
			if (key == keySet) {
				return true;
			}
			return false;
		}
		for (int i = 0; i < keySet >> 16; i++) {
			if (shortTable[(keySet & 0xffff) + i] == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Blocks until the full repaint has been painted.
	 */
	private void repaintNow() {
		repaintPartial = false;
		repaintAll = true;
		repaint();
		serviceRepaints();
	}
}
