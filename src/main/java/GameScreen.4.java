import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static final int SCREEN_WIDTH = 240;

    private static final int SCREEN_HEIGHT = 320;

    private static int[] scratchInts;

    private static int scratchInt;

    private static boolean auxFlag;

    // PNG chunk tags
    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] shortGrid;

    private static boolean imageFlag = false;

    private static byte[] imageBuffer = new byte[122211];

    private static int imageBufferLength;

    private static byte[] imageBuffer2 = new byte[122211];

    private static int imageBuffer2Length;

    private static Image[] images = new Image[1233];

    private static int imageIndex = 0;

    private static int imageOffset = 0;

    private static int imageStep = 0;

    private static int screenMode;

    private static Font font = Font.getFont(64, 1, 16);

    private static int hoveredIndex = -1;

    private static int auxCount;

    private static int auxIndex;

    private static int auxTotal;

    private static int auxLimit;

    private static int gameTime;

    private static int auxValue;

    private static int frameDelta;

    private static int auxStep;

    private static int timeAccumulator;

    private static int timeOffset;

    private static int startTime;

    private static byte[] saveData;

    private static byte[] auxBytes;

    private static short[] stateTable;

    private static int[] intTable;

    private static boolean setupDone;

    private static boolean started;

    private static byte savedSliderValue;

    private static boolean showLoadingBox;

    private static int loadingTick;

    private static int pointerY;

    private static int dragStartY;

    private static DataInputStream resourceStream;

    private static String[] labels = new String[266];

    private static int dragDistance;

    private static boolean[] buttonLatch = new boolean[20];

    private static int messageIndex = 0;

    private static boolean repaintPending;

    private static Graphics graphics2;

    private static boolean firstRun = false;

    private static boolean running;

    private static boolean inGame;

    private static boolean inputLocked;

    private static boolean isPaused;

    public static boolean suspended;

    private static boolean repaintRequested;

    private static boolean transitioning = false;

    private static GameMidlet midlet;

    public static Thread gameThread;

    private static GameScreen instance;

    private static int lastWakeTime;

    private static Object lock = new Object();

    private static boolean canSleep;

    private static boolean introPending;

    private static boolean dialogOpen;

    private static boolean introShown;

    private static boolean resourcesLoaded;

    private static String dialogText;

    private static int[] spareValues = new int[5];

    private static int[] spareCounts = new int[5];

    private static int[] menuEntries = new int[8];

    private static int selectedEntry;

    private static int firstVisibleRow;

    private static int pendingMenu;

    private static int returnMenu;

    private static int scrollY;

    private static int dragStartScroll;

    private static boolean dragging;

    private static int scrollVelocity;

    private static int scrollTimer;

    private static boolean panelsBusy;

    private static Panel[] panels;

    private static int panelCount;

    private static int minX;

    private static int maxX;

    private static int minY;

    private static int maxY;

    private static int entityCount;

    private static Sprite2[] entities;

    private static int[] entityOrder;

    private static int hoverEntity;

    private static int selectedEntity;

    private static boolean entitiesChanged;

    private static boolean entitiesLocked;

    private static boolean resetSelectionPending;

    private static int savedInputMode;

    private static int focusEntity;

    private static boolean pauseOnStop;

    private static boolean paintRequested;

    private static int cameraX;

    private static int cameraY;

    private static int targetCameraX;

    private static int targetCameraY;

    private static int cameraTime;

    private static int viewX;

    private static int viewY;

    private static int viewWidth;

    private static int viewHeight;

    private static boolean cameraFollow;

    private static boolean cameraActive;

    private static int lastPointerX;

    private static int lastPointerY;

    private static int pageScroll;

    private static int pageScrollStart;

    private static int pageScrollCounter;

    private static int pageScrollSpeed;

    private static int pageScrollLimit;

    private static int inputMode;

    private static int restoredInputMode;

    private static boolean pageDrag;

    private static int dragStartPageScroll;

    private static int lastDragY;

    private static int dragDeltaY;

    private static boolean flingPending;

    private static String statusText;

    private static int pageCount;

    private static int hintFont;

    private static int maxColumn;

    private static int hintWidth;

    private static int hintX;

    private static int hintY;

    private static String hintText;

    private static boolean hintCentered;

    private static int layoutLeft;

    private static int layoutTop;

    private static int layoutWidth;

    private static int layoutHeight;

    private static int layoutTextX;

    private static int layoutTextY;

    private static int savedBoxX;

    private static int savedBoxY;

    private static int savedBoxWidth;

    private static int savedBoxHeight;

    private static int savedTextX;

    private static int savedTextY;

    private static int pageIndex;

    private static boolean introHintShown;

    private static int[] scoreTable;

    private static int bonusStep;

    private static int bonusTotal;

    private static int[] inputCurrent;

    private static String pendingLabel;

    private static int[] inputPrev;

    private static short[] hitRegions;

    private static int[] cellTypes;

    private static boolean needsReload;

    private static int bonusCounter;

    private static int[] focusHistory;

    private static int bonusTimer;

    private static boolean historyActive;

    private static boolean pendingSave;

    private static boolean pendingLoad;

    private static short[] sineTable;

    private static int[] spriteFrame;

    private static int[] utilityIds;

    private static int[] utilityValues;

    private static int bonusElapsed;

    private static int gameMode;

    private static int bonusTimeLimit;

    private static boolean bonusActive;

    private static boolean bonusClaimed;

    private static int waveTimer;

    private static int timeTotal;

    private static int timerStart;

    private static int timerStep;

    private static int timerCount;

    private static int timerLimit;

    private static boolean alarmOn;

    private static Sprite[] slots2;

    private static int messageCount;

    private static int[] levelResults;

    private static int[] levelScores;

    private static int[] bulletPool;

    private static int[] animationTimers;

    private static int[] itemValues;

    private static int[] enemyCounts;

    private static int[] enemyHealth;

    private static int[] saveSlots;

    private static int[] completedLevels;

    private static int[] unlockedItems;

    private static int[] flagValues;

    private static int eventCount;

    private static boolean eventActive;

    private static int eventTimer;

    private static boolean eventDone;

    private static byte eventType;

    private static boolean eventQueued;

    private static int trackIndex;

    private static boolean trackPlaying;

    private static int trackPosition;

    private static int[] trackData;

    private static int pageDirection;

    private static int lastPage;

    public final void paint(Graphics graphics) {
        hoveredIndex = -1;
        // Only paint when firstRun has been set. It is cleared at once so each request draws a
        // single frame.
        if (!firstRun) {
            return;
        }
        firstRun = false;
        graphics2 = graphics;
        paintRequested = false;
        if (isPaused) {
            if (showLoadingBox) {
                String dots = labels[18];
                // The dot count cycles 1, 2, 3 with loadingTick. The box width below is measured
                // against the three-dot text, so the box does not change size as the dots animate.
                for (int i = 0; i < 1 + loadingTick % 3; i++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                }
                loadingTick++;
                int measured;
                // Pad the box by a quarter of the text width. For example, text 120 pixels wide
                // gives a box 150 pixels wide.
                int boxW = (measured = measureText(0, new StringBuffer().append(labels[18]).append("...").toString())) + (measured >> 2);
                int lineH = font.getHeight();
                int boxY = SCREEN_HEIGHT / 2 - (lineH >> 1) - lineH;
                graphics2.setColor(0);
                // The first fill is offset one pixel left and two down as a drop shadow. The box
                // and its outline are drawn over it.
                graphics2.fillRect(SCREEN_WIDTH / 2 - (boxW >> 1) - 1, boxY + 2, boxW, lineH << 1);
                graphics2.setColor(7829367);
                graphics2.fillRect(SCREEN_WIDTH / 2 - (boxW >> 1), boxY, boxW, lineH << 1);
                graphics2.setColor(16777215);
                graphics2.drawRect(SCREEN_WIDTH / 2 - (boxW >> 1), boxY, boxW, lineH << 1);
                drawText(0, dots, SCREEN_WIDTH / 2 - (measureText(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), SCREEN_HEIGHT / 2, 36);
                showLoadingBox = false;
            } else {
                paintMenu();
            }
        } else if (!inputLocked) {
            paintScreen();
        } else {
            handleAction();
        }
        if (!paintRequested) {
            paintItems();
        }
        // Setting running here is how the game thread learns a frame was drawn. The wait loops in
        // handleCommand and run yield until it is true.
        running = true;
    }

    private static void handleCommand() {
        if (!running) {
            return;
        }
        repaintRequested = false;
        // isPaused makes paint take the loading-box or menu branch while the thread waits for that
        // frame.
        isPaused = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!running);
        isPaused = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    public final void run() {
        setupDone = false;
        running = true;
        inputMode = 0;
        setView(0, 0);
        pageScroll = 0;
        pageScrollLimit = 0;
        pageScrollCounter = 0;
        statusText = null;
        try {
            // The read order must match the resource layout: 3923 bytes, then 4157 shorts, then
            // 208 ints. If any read throws, the later tables are left unfilled.
            openResource("i", 0L);
            auxBytes = new byte[3923];
            readBytes(0, 3923, auxBytes);
            stateTable = new short[4157];
            for (int i2 = 0; i2 < 4157; i2++) {
                stateTable[i2] = resourceStream.readShort();
            }
            intTable = new int[208];
            for (int i3 = 0; i3 < 208; i3++) {
                intTable[i3] = resourceStream.readInt();
            }
            closeResource();
        } catch (Exception ex0) {
        }
        inGame = false;
        inputLocked = false;
        isPaused = false;
        repaintRequested = false;
        if (!setupDone) {
            startTime = (int) System.currentTimeMillis();
            gameTime = 0;
            timeAccumulator = 0;
            timeOffset = 0;
            resetTimer();
            // The options record must be exactly 10 bytes. Anything else is replaced by defaults
            // ([0] = 1, all others 0), which are written back before use.
            if ((saveData = readRecord("ropt")) == null || saveData.length != 10) {
                if (saveData != null) {
                    saveData = null;
                }
                saveData = new byte[10];
                for (int i4 = 0; i4 < 10; i4++) {
                    saveData[i4] = 0;
                }
                saveData[0] = 1;
                saveData[1] = 0;
                saveOptions();
            }
            // These changes are made only in memory, after any save. The stored slider byte
            // survives in savedSliderValue while applySettings runs with 0.
            saveData[0] = 0;
            savedSliderValue = saveData[1];
            saveData[1] = 0;
            applySettings(0);
            entities = new Sprite2[10];
            entityOrder = new int[10];
            entityCount = 0;
            selectedEntity = -1;
            hoverEntity = -1;
            focusEntity = -1;
            entitiesLocked = false;
            entitiesChanged = false;
            panelsBusy = false;
            panels = new Panel[10];
            panelCount = 0;
            initLevel(false);
            resetState();
            introPending = true;
            pendingMenu = -1;
            introShown = false;
            resourcesLoaded = false;
            selectedEntry = -1;
            returnMenu = -1;
            dialogOpen = false;
            scrollY = 0;
            dragStartScroll = 0;
            dragging = false;
            scrollVelocity = 0;
            scrollTimer = 0;
            bonusCounter = 0;
            bonusTotal = 0;
            bonusStep = 0;
            bonusTimer = 0;
            historyActive = false;
            focusHistory = null;
            scoreTable = new int[16];
            spriteFrame = new int[4];
            // sine table with 512 steps per turn, scaled by 4096, built by recurrence
            short[] quarterSineTable = new short[512];
            // The recurrence runs in Q30 fixed point. g starts at 1.0 (1 << 30) and h is roughly
            // cos(2π/512) in Q30, so each pass computes cos((k)·2π/512) = 2·cos(2π/512)·cos(k−1) −
            // cos(k−2). 2147321946 is exactly 2·h, and the >> 30 brings the product back to Q30.
            long g = 1073741824L;
            long h = 1073660973L;
            // Index 128 is a quarter turn, so it holds the peak (4096 = 1.0). Index 129 is seeded
            // with cos of one step scaled by 4096 and truncated to 4095. The loop therefore starts
            // at k = 2.
            quarterSineTable[128] = 4096;
            quarterSineTable[129] = 4095;
            for (int i4 = 2; i4 < 128; i4++) {
                long j = (h * 2147321946L >> 30) - g;
                // cos(k steps) equals sin(128 + k steps), so the first quarter of cosine fills
                // indices 130..255. The >> 18 converts Q30 to the table's 4096 scale.
                quarterSineTable[i4 + 128 & 0x1ff] = (short) (int) (j >> 18);
                g = h;
                h = j;
            }
            // This mirrors indices 128..255 into 257..384 using sin(270° − x) = −cos(x). For
            // example, index 384 gets −4096. It must run before the next loop, which reads up to
            // index 383.
            for (int i4 = 127; i4 >= 0; i4--) {
                quarterSineTable[384 - i4 & 0x1ff] = (short) -quarterSineTable[i4 + 128 & 0x1ff];
            }
            // This fills the remaining half using sin(x + 180°) = −sin(x), reading indices
            // 129..383 and writing 385..511 and 0..127. Index 256 is never written and keeps its
            // default 0, and index 0 then becomes −0 = 0.
            for (int i4 = 255; i4 > 0; i4--) {
                quarterSineTable[i4 + 384 & 0x1ff] = (short) -quarterSineTable[i4 + 128 & 0x1ff];
            }
            sineTable = quarterSineTable;
            clearPendingKeys();
            resetSelection();
            inputCurrent = new int[16];
            inputPrev = new int[16];
            resetMenu();
            needsReload = false;
            hitRegions = new short[400];
            cellTypes = new int[2];
            lastTime = gameTime;
            waveTimer = 0;
            timeTotal = 0;
            timerStart = 512;
            timerStep = 1;
            timerCount = 0;
            timerLimit = -1;
            alarmOn = false;
            utilityIds = null;
            utilityValues = null;
            resetSprites();
            resetCommand();
            bulletPool = new int[5];
            animationTimers = new int[11];
            itemValues = new int[14];
            enemyCounts = new int[7];
            enemyHealth = new int[7];
            flagValues = new int[5];
            unlockedItems = new int[8];
            saveSlots = new int[7];
            completedLevels = new int[7];
            slots2 = new Sprite[8];
            for (int i4 = 0; i4 < 8; i4++) {
                slots2[i4] = new Sprite();
            }
            messageCount = 0;
            lastPage = -1;
            pageDirection = 1;
            trackLoop = false;
            trackMuted = false;
            trackData = new int[15];
            trackPlaying = false;
            trackIndex = -1;
            trackPosition = 0;
            eventCount = 0;
            eventType = 0;
            eventActive = false;
            eventDone = false;
            eventTimer = 0;
            eventQueued = false;
            resetEvents();
            levelResults = new int[7];
            levelScores = new int[10];
            bonusTimeLimit = 6000;
            bonusActive = false;
            bonusElapsed = 0;
            bonusClaimed = false;
            // These overrides must come after the resource read, or the loaded stateTable would
            // overwrite them.
            stateTable[2780] = 36;
            if (saveData[8] == 1) {
                stateTable[2843] = 0;
            }
            pendingSave = false;
            pendingLoad = false;
            loadStrings(0);
            setupDone = true;
            setScreen(0);
            started = true;
        }
        inGame = false;
        inputLocked = false;
        isPaused = false;
        repaintRequested = false;
        showLoadingBox = false;
        suspended = false;
        restartLevel();
        resetInput();
        // stopGame sets gameThread to null to end this loop. The check is repeated after each step
        // that can block or switch screens, so the thread stops without finishing the frame.
        while (gameThread != null) {
            canSleep = false;
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            processInput();
            if (gameThread == null) {
                return;
            }
            if (inputMode != 0) {
                if ((inputMode & 1) != 0) {
                    // Bit 1 of inputMode enables key paging. Each held frame adds frameDelta·48 of
                    // fling in the 1/1024-pixel units used by pageScroll, but only while there is
                    // room to move in that direction.
                    if (isKeyHeld(131089) && !isFlingActive() && (pageIndex > 0 || pageScroll > 0)) {
                        accumulateFling(-frameDelta * 48);
                    }
                    if (isKeyHeld(131091) && !isFlingActive() && pageIndex < pageCount - 1) {
                        accumulateFling(frameDelta * 48);
                    }
                }
                if ((inputMode & 2) != 0) {
                    if ((inputMode & 4) != 0 && isKeyHeld(57) && (swipeLeft() || swipeRight()) && !pageDrag) {
                        if (swipeLeft() && (pageIndex > 0 || pageScroll > 0)) {
                            accumulateFling(-frameDelta * 48);
                        }
                        if (swipeRight() && pageIndex < pageCount - 1) {
                            accumulateFling(frameDelta * 48);
                        }
                        pageDrag = false;
                    } else if (isKeyHeld(57) && pageDrag) {
                        // Dragging up increases pageScroll. The pixel offset is shifted left by 10
                        // into 1/1024-pixel units.
                        pageScroll = dragStartPageScroll + (dragStartY - pointerY << 10);
                        clampScroll();
                        pageScrollStart = pageScroll;
                        pageScrollSpeed = 0;
                        // This keeps the last frame's movement so that releasing the pointer can
                        // turn it into a fling through flingPending.
                        dragDeltaY = lastDragY - pointerY;
                        lastDragY = pointerY;
                        flingPending = true;
                    } else if (flingPending) {
                        accumulateFling(dragDeltaY << 10);
                        flingPending = false;
                    }
                }
            }
            if (resetSelectionPending) {
                selectById(-1);
            }
            if (cameraActive) {
                if (selectedEntity != -1 && !entities[selectedEntity].done) {
                    clampItemPosition(selectedEntity);
                }
                if (cameraFollow) {
                    int deltaX = 0;
                    int deltaY = 0;
                    // The camera only follows the cursor on an axis where the bounds reach past
                    // the visible view. Otherwise that delta stays 0.
                    if (minX + cameraX < viewX || maxX + cameraX >= viewX + viewWidth) {
                        deltaX = getCursorX() - lastPointerX;
                    }
                    if (minY + cameraY < viewY || maxY + cameraY >= viewY + viewHeight) {
                        deltaY = getCursorY() - lastPointerY;
                    }
                    int newX = cameraX + deltaX;
                    int newY = cameraY + deltaY;
                    int clampedX = clampScrollX(newX);
                    int clampedY = clampScrollY(newY);
                    cameraX = clampedX;
                    targetCameraX = clampedX;
                    cameraY = clampedY;
                    targetCameraY = clampedY;
                    cameraTime = gameTime;
                    lastPointerX = getCursorX();
                    lastPointerY = getCursorY();
                }
            }
            for (int o = 0; o < entityCount; o++) {
                switch (entities[o].type) {
                    case 1: {
                        Sprite2 entity = entities[o];
                        int cell;
                        // props[8] holds the cell from the previous frame, so action 11 is queued
                        // only when the cell changes. The new cell is stored after the comparison.
                        if ((cell = cellOf(entities[o].link)) != entity.props[8]) {
                            queueAction(o, 11);
                        }
                        if (savedInputMode == 0 && pauseOnStop && entity.props[6] == 0) {
                            savedInputMode = inputMode;
                            setInputState(0, true);
                        }
                        entity.props[8] = cell;
                        break;
                    }
                    default:
                        break;
                }
            }
            updateScroll();
            updateScrollAnimation();
            if (inputLocked) {
                if (!updateState()) {
                    // transitioning brackets the screen switch. It is cleared only after the new
                    // screen's state and input have been reset.
                    transitioning = true;
                    if (gameThread == null) {
                        return;
                    }
                    pushScreen(1000);
                    resetTimer();
                    inGame = false;
                    inputLocked = false;
                    repaintRequested = false;
                    restartLevel();
                    resetInput();
                    transitioning = false;
                }
            } else if (!updateCamera()) {
                transitioning = true;
                if (gameThread == null) {
                    return;
                }
                repaintRequested = false;
                inputLocked = true;
                if (!inGame) {
                    unloadScreen(2);
                    dialogText = null;
                    resetTimer();
                    inGame = true;
                    resetMenu();
                    if (gameMode != 1) {
                        resetCommand();
                    }
                    pushScreen(2000);
                    introHintShown = false;
                } else if (hintText != null) {
                    layoutText(hintFont, hintWidth, hintText, hintX, hintY, false, hintCentered);
                    savedBoxX = layoutLeft;
                    savedBoxY = layoutTop;
                    savedBoxWidth = layoutWidth;
                    savedBoxHeight = layoutHeight;
                    savedTextX = layoutTextX;
                    savedTextY = layoutTextY;
                    inputMode = restoredInputMode;
                }
                resetInput();
                transitioning = false;
            }
            if (gameThread == null) {
                return;
            }
            updateEntitiesTick();
            if (repaintRequested) {
                instance.requestRepaint();
                do {
                    // repaintPending is cleared on every spin, so the wait continues until paint
                    // has run and no further repaint was flagged during the yield.
                    repaintPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!running || repaintPending);
                repaintRequested = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // The non-short-circuit & evaluates all three terms. When idle, the thread blocks on
            // lock for up to 10 seconds unless lock is notified first. canSleep is cleared at the
            // top of each iteration, so it must be set again in that same pass.
            if (!inputLocked & canSleep & lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception ex) {
                        lastWakeTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopPlayer();
        releaseResources();
    }

    private static void resetAndRepaint() {
        stopPlayer();
        inputLocked = false;
        restartLevel();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // This wakes any thread waiting on okCommand.
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
            return;
        }
    }

    private static void restartLevel() {
        // While the intro is pending, only dialog 7 is shown and the menus are skipped.
        if (introPending) {
            setScreen(1);
            loadStrings(1);
            saveData[0] = 0;
            openDialog(7);
            return;
        }
        leaveScreen = false;
        highlighted = -1;
        if (inGame) {
            // returnMenu is a one-shot override for the menu to reopen in game. Menu 2 is the
            // default.
            if (returnMenu != -1) {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else {
                pushMenu(2);
            }
            stopPlayer();
            return;
        }
        loadStrings(2);
        if (!resourcesLoaded && !resourcesLoaded) {
            loadResources();
            resourcesStale = false;
            resourcesLoaded = true;
        }
        pushMenu(0);
        // pendingMenu is pushed on top of the main menu once, then cleared.
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean updateCamera() {
        if (introPending) {
            if (!introShown && !dialogOpen) {
                loadResources();
                pushScreenState(0, true);
                introShown = true;
            }
            repaintRequested = true;
            return true;
        }
        // This is the only path that returns false, which makes run switch screens.
        if (leaveScreen) {
            return false;
        }
        if (isKeyHeld(57)) {
            int rowHeight = lineHeight(1024);
            if (menuType == 5) {
                rowHeight = getCurrentItemY();
            }
            int delta;
            // A drag starts only after 5 pixels of movement from the press point, so small jitter
            // still counts as a tap. Once dragging, it continues regardless of distance.
            if ((delta = dragStartY - pointerY) <= -5 || delta >= 5 || dragging) {
                if (!dragging) {
                    dragStartScroll = scrollY;
                }
                scrollVelocity = dragStartScroll + (delta << 10) - scrollY;
                // scrollY is in 1/1024 pixels. The upper clamp comes first so that a list shorter
                // than the view, whose limit is negative, ends up at 0 after the lower clamp.
                if ((scrollY = dragStartScroll + (delta << 10)) > (rowCount - visibleRows) * rowHeight << 10) {
                    scrollY = (rowCount - visibleRows) * rowHeight << 10;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                dragging = true;
            }
            if (dragging) {
                // While dragging, this moves the selection so it stays inside the visible rows
                // instead of moving the view.
                while (selectedRow * rowHeight << 10 < scrollY) {
                    selectedRow++;
                }
                while (((selectedRow + 1) * rowHeight << 10) - scrollY > visibleRows * rowHeight << 10) {
                    selectedRow--;
                }
            } else {
                selectAtPointer();
            }
        } else if (pointerClicked) {
            selectAtPointer();
        }
        if (!dragging && !isKeyHeld(57) && scrollVelocity != 0) {
            scrollTimer += frameDelta;
            // Inertia runs in fixed 10 ms steps regardless of frame rate. Each step keeps 920/1024
            // of the velocity, so 10240 becomes 9200. Speeds under 10 units stop the scroll.
            while (scrollTimer > 10) {
                scrollY += scrollVelocity;
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                int rowHeight = lineHeight(1024);
                if (menuType == 5) {
                    rowHeight = getCurrentItemY();
                }
                if (scrollY > (rowCount - visibleRows) * rowHeight << 10) {
                    scrollY = (rowCount - visibleRows) * rowHeight << 10;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                scrollTimer -= 10;
            }
        }
        if (!columnDrag) {
            baseColumn = column;
        } else if (menuType == 1) {
            // The column follows the drag in whole row heights from baseColumn. On clamping,
            // baseColumn is reset to the edge so that reversing the drag moves away from the edge
            // at once.
            int move = dragDistance / lineHeight(1024);
            if ((column = baseColumn + move) < 0) {
                column = 0;
                baseColumn = 0;
            }
            if (column > maxColumn) {
                column = maxColumn;
                baseColumn = maxColumn;
            }
        }
        // This adjusts firstVisibleRow so the selected row is always among the visible rows.
        while (firstVisibleRow > selectedRow) {
            firstVisibleRow--;
        }
        while (firstVisibleRow + visibleRows <= selectedRow) {
            firstVisibleRow++;
        }
        refreshMetrics();
        checkReload();
        repaintRequested = true;
        return true;
    }

    private static boolean selectAtPointer() {
        int px = pointerX;
        int py = pointerY;
        // Hits count only between the top panel and the bottom bar.
        if (px >= 0 && px < SCREEN_WIDTH && py >= getPanelOffset() && py < SCREEN_HEIGHT - barHeight(lineHeight(1024), 36)) {
            int rowHeight = lineHeight(1024);
            if (menuType == 5) {
                rowHeight = getCurrentItemY();
            }
            if (py + rowHeight < getPanelOffset()) {
                return false;
            }
            int contentY;
            int row;
            // The content y includes the scroll, converted from 1/1024 pixels. Menu entries at
            // 2741 take four shorts each; slot 2 must be 0 for the row to be selectable, and slot
            // 3 indexes labels.
            if ((row = ((contentY = py + (scrollY >> 10)) - getPanelOffset()) / rowHeight) >= 0 && row < rowCount
                    && contentY - getPanelOffset() > 0
                    && stateTable[2741 + ((menuEntries[row] << 2) + 2)] == 0) {
                selectedRow = row;
                if (stateTable[2741 + (menuEntries[row] << 2)] == 5 && menuEntries[row] == 6) {
                    if (isKeyHeld(57)) {
                        // slider: the label is left of the bar, the bar is 80 pixels wide with 8 steps
                        int w;
                        // The label and the 80-pixel bar are centred together, and x is the bar's
                        // left edge. A press on the label gives 0. A press on the bar gives 8..64
                        // in steps of 8, for example x+0 gives 8 and x+79 gives 64.
                        int x = SCREEN_WIDTH / 2 - ((w = measureText(1024,
                                new StringBuffer().append(labels[stateTable[2741 + ((menuEntries[row] << 2) + 3)]]).append(" : ")
                                .toString())) + 80 >> 1) + w;
                        byte previous;
                        int value = previous = saveData[1];
                        if (pointerX >= x - w && pointerX < x) {
                            value = 0;
                        } else if (pointerX >= x && pointerX < x + 80) {
                            value = ((pointerX - x << 3) / 80 + 1) << 3;
                        }
                        if (value != previous) {
                            saveData[1] = (byte) value;
                            applyOption(0, 0);
                        }
                    }
                    // The slider row only changes its value. It returns false so the row is not
                    // activated.
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean openDialog(int index) {
        int i = index;
        // Slot 1 of a menu entry must be 1 for it to open a dialog, and only one dialog can be
        // open at a time.
        short kind = stateTable[2741 + ((i << 2) + 1)];
        if (!dialogOpen && kind == 1) {
            dialogOpen = true;
            dialogEntry = i;
            // The current inputMode is kept so it can be restored when the dialog closes.
            dialogInputMode = inputMode;
            dialogText = replacePlaceholder(labels[3], labels[stateTable[2741 + ((i << 2) + 3)]], 1);
            // The box is 226 pixels wide at x = 7, leaving 7 pixels on each side of the 240-pixel
            // screen.
            setBox(1024, new StringBuffer().append("\u0016").append(dialogText).toString(), 7, getPanelOffset(), 226,
                    SCREEN_HEIGHT - barHeight(lineHeight(1024), 36) - getPanelOffset(), 0, 0, 15, false);
            setInputState(-1, false);
            dialogScroll = 0;
            // This returns false when the dialog was opened and true when nothing was done.
            return false;
        }
        return true;
    }
}
