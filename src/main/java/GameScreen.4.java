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

    public final void paint(Graphics graphics) {
        lastKey = -1;
        // Only paint when saving has been set. It is cleared at once so each request draws a
        // single frame.
        if (!saving) {
            return;
        }
        saving = false;
        bufferGraphics = graphics;
        invulnerable = false;
        if (paused) {
            if (levelComplete) {
                String dots = labels[18];
                // The dot count cycles 1, 2, 3 with levelWidth. The box width below is measured
                // against the three-dot text, so the box does not change size as the dots animate.
                for (int i = 0; i < 1 + levelWidth % 3; i++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                }
                levelWidth++;
                int measured;
                // Pad the box by a quarter of the text width. For example, text 120 pixels wide
                // gives a box 150 pixels wide.
                int boxW = (measured = measureText(0, new StringBuffer().append(labels[18]).append("...").toString())) + (measured >> 2);
                int lineH = largeFont.getHeight();
                int boxY = SCREEN_HEIGHT / 2 - (lineH >> 1) - lineH;
                bufferGraphics.setColor(0);
                // The first fill is offset one pixel left and two down as a drop shadow. The box
                // and its outline are drawn over it.
                bufferGraphics.fillRect(SCREEN_WIDTH / 2 - (boxW >> 1) - 1, boxY + 2, boxW, lineH << 1);
                bufferGraphics.setColor(7829367);
                bufferGraphics.fillRect(SCREEN_WIDTH / 2 - (boxW >> 1), boxY, boxW, lineH << 1);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawRect(SCREEN_WIDTH / 2 - (boxW >> 1), boxY, boxW, lineH << 1);
                drawText(0, dots, SCREEN_WIDTH / 2 - (measureText(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), SCREEN_HEIGHT / 2, 36);
                levelComplete = false;
            } else {
                paintMenu();
            }
        } else if (!vibrationOn) {
            paintMenuScreen();
        } else {
            updateCommands();
        }
        if (!invulnerable) {
            drawSprites();
        }
        // Setting saveDirty here is how the game thread learns a frame was drawn. The wait loops in
        // waitForFrame and run yield until it is true.
        saveDirty = true;
    }

    private static void waitForFrame() {
        if (!saveDirty) {
            return;
        }
        hideNotified = false;
        // paused makes paint take the loading-box or menu branch while the thread waits for that
        // frame.
        paused = true;
        instance.repaintNow();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!saveDirty);
        paused = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(S owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    public final void run() {
        levelLoaded = false;
        saveDirty = true;
        activeCell = 0;
        startListAnimation(0, 0);
        boardHeight = 0;
        cursorColumn = 0;
        gridColumns = 0;
        statusText = null;
        try {
            // The read order must match the resource layout: 3923 bytes, then 4157 shorts, then
            // 208 ints. If any read throws, the later tables are left unfilled.
            openResource("i", 0L);
            levelBlocks = new byte[3923];
            readFully(0, 3923, levelBlocks);
            levelMonsters = new short[4157];
            for (int i2 = 0; i2 < 4157; i2++) {
                levelMonsters[i2] = resourceStream.readShort();
            }
            tileMap = new int[208];
            for (int i3 = 0; i3 < 208; i3++) {
                tileMap[i3] = resourceStream.readInt();
            }
            closeResource();
        } catch (Exception ex0) {
        }
        soundOn = false;
        vibrationOn = false;
        paused = false;
        hideNotified = false;
        if (!levelLoaded) {
            previousState = (int) System.currentTimeMillis();
            keyTimer = 0;
            frameTime = 0;
            frameDelay = 0;
            resetTimer();
            // The options record must be exactly 10 bytes. Anything else is replaced by defaults
            // ([0] = 1, all others 0), which are written back before use.
            if ((levelData = loadRecord("ropt")) == null || levelData.length != 10) {
                if (levelData != null) {
                    levelData = null;
                }
                levelData = new byte[10];
                for (int i4 = 0; i4 < 10; i4++) {
                    levelData[i4] = 0;
                }
                levelData[0] = 1;
                levelData[1] = 0;
                saveOptions();
            }
            // These changes are made only in memory, after any save. The stored slider byte
            // survives in levelType while fontHeightFor runs with 0.
            levelData[0] = 0;
            levelType = levelData[1];
            levelData[1] = 0;
            fontHeightFor(0);
            effects = new Effect[10];
            effectTimers = new int[10];
            effectCount = 0;
            shipY = -1;
            shipX = -1;
            bombCount = -1;
            firing = false;
            shipVisible = false;
            fitsOnScreen = false;
            sprites = new Entity[10];
            spriteCount = 0;
            setPausing(false);
            resetState();
            loadComplete = true;
            menuY = -1;
            dialogVisible = false;
            confirmPending = false;
            menuCount = -1;
            menuWidth = -1;
            menuVisible = false;
            menuHeight = 0;
            itemHeight = 0;
            scrollable = false;
            currentPage = 0;
            totalPages = 0;
            bulletSpeed = 0;
            enemyMask = 0;
            enemyCount = 0;
            powerUpType = 0;
            powerUpVisible = false;
            bulletX = null;
            enemyHp = new int[16];
            bulletY = new int[4];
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
            bossPattern = quarterSineTable;
            clearKeys();
            resetSelection();
            enemyX = new int[16];
            enemyY = new int[16];
            resetMenu();
            bulletsActive = false;
            enemyTypes = new short[400];
            enemyStates = new int[2];
            rewardTimer = keyTimer;
            explosionY = 0;
            smokeStrength = 0;
            windForce = 512;
            gravity = 1;
            altitude = 0;
            speed = -1;
            popupVisible = false;
            bulletDirY = null;
            bulletOwners = null;
            reset();
            stopPlayer();
            trapX = new int[5];
            trapY = new int[11];
            coinX = new int[14];
            coinY = new int[7];
            coinStates = new int[7];
            eventTimes = new int[5];
            eventTypes = new int[8];
            gemStates = new int[7];
            modeFlags = new int[7];
            actors = new Actor[8];
            for (int i4 = 0; i4 < 8; i4++) {
                actors[i4] = new Actor();
            }
            actorCount = 0;
            resultPage = -1;
            introTimer = 1;
            compassVisible = false;
            autoMove = false;
            searchQueue = new int[15];
            answerPending = false;
            messageY = -1;
            upDirState = 0;
            ladderCount = 0;
            facing = 0;
            onLadder = false;
            onWall = false;
            wallJumpTimer = 0;
            drawShadow = false;
            resetEvent();
            targetList = new int[7];
            spawnPoints = new int[10];
            bossTimer = 6000;
            bossDefeated = false;
            bossHealth = 0;
            exploding = false;
            // These overrides must come after the resource read, or the loaded levelMonsters would
            // overwrite them.
            levelMonsters[2780] = 36;
            if (levelData[8] == 1) {
                levelMonsters[2843] = 0;
            }
            powerUpTaken = false;
            bossActive = false;
            loadTexts(0);
            levelLoaded = true;
            loadSpriteGroup(0);
            levelStarted = true;
        }
        soundOn = false;
        vibrationOn = false;
        paused = false;
        hideNotified = false;
        levelComplete = false;
        exitRequested = false;
        restartLevel();
        clearKeys();
        // stopGame sets gameThread to null to end this loop. The check is repeated after each step
        // that can block or switch screens, so the thread stops without finishing the frame.
        while (gameThread != null) {
            loading = false;
            while (exitRequested) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (activeCell != 0) {
                if ((activeCell & 1) != 0) {
                    // Bit 1 of activeCell enables key paging. Each held frame adds keyCode·48 of
                    // fling in the 1/1024-pixel units used by boardHeight, but only while there is
                    // room to move in that direction.
                    if (isKeyDown(131089) && !isListAnimating() && (friction > 0 || boardHeight > 0)) {
                        addListVelocity(-keyCode * 48);
                    }
                    if (isKeyDown(131091) && !isListAnimating() && friction < waypointCount - 1) {
                        addListVelocity(keyCode * 48);
                    }
                }
                if ((activeCell & 2) != 0) {
                    if ((activeCell & 4) != 0 && isKeyDown(57) && (isLeftSoftArea() || isRightSoftArea()) && !dragging) {
                        if (isLeftSoftArea() && (friction > 0 || boardHeight > 0)) {
                            addListVelocity(-keyCode * 48);
                        }
                        if (isRightSoftArea() && friction < waypointCount - 1) {
                            addListVelocity(keyCode * 48);
                        }
                        dragging = false;
                    } else if (isKeyDown(57) && dragging) {
                        // Dragging up increases boardHeight. The pixel offset is shifted left by 10
                        // into 1/1024-pixel units.
                        boardHeight = dragStartX + (levelStage - levelNumber << 10);
                        clampListPosition();
                        gridRows = boardHeight;
                        cursorRow = 0;
                        // This keeps the last frame's movement so that releasing the pointer can
                        // turn it into a fling through alarmOn.
                        dragOffset = dragStartY - levelNumber;
                        dragStartY = levelNumber;
                        alarmOn = true;
                    } else if (alarmOn) {
                        addListVelocity(dragOffset << 10);
                        alarmOn = false;
                    }
                }
            }
            if (falling) {
                selectById(-1);
            }
            if (gameOver) {
                if (shipY != -1 && !effects[shipY].unclipped) {
                    scrollToSprite(shipY);
                }
                if (comboActive) {
                    int deltaX = 0;
                    int deltaY = 0;
                    // The camera only follows the cursor on an axis where the bounds reach past
                    // the visible view. Otherwise that delta stays 0.
                    if (shakeTimer + invulnerableTimer < hitStreak || shakeX + invulnerableTimer >= hitStreak + shotCount) {
                        deltaX = getCursorX() - boardOffsetY;
                    }
                    if (shakeY + shieldTimer < missCount || shakeStrength + shieldTimer >= missCount + comboMultiplier) {
                        deltaY = getCursorY() - boardWidth;
                    }
                    int newX = invulnerableTimer + deltaX;
                    int newY = shieldTimer + deltaY;
                    int clampedX = clampScrollX(newX);
                    int clampedY = clampScrollY(newY);
                    invulnerableTimer = clampedX;
                    lives = clampedX;
                    shieldTimer = clampedY;
                    score = clampedY;
                    bonusScore = keyTimer;
                    boardOffsetY = getCursorX();
                    boardWidth = getCursorY();
                }
            }
            for (int o = 0; o < effectCount; o++) {
                switch (effects[o].kind) {
                    case 1: {
                        Effect entity = effects[o];
                        int cell;
                        // attrs[8] holds the cell from the previous frame, so action 11 is queued
                        // only when the cell changes. The new cell is stored after the comparison.
                        if ((cell = getSelectedIndex(effects[o].id)) != entity.attrs[8]) {
                            sendEvent(o, 11);
                        }
                        if (energy == 0 && shieldActive && entity.attrs[6] == 0) {
                            energy = activeCell;
                            setSelectedRow(0, true);
                        }
                        entity.attrs[8] = cell;
                        break;
                    }
                    default:
                        break;
                }
            }
            updateList();
            updatePointer();
            if (vibrationOn) {
                if (!updateState()) {
                    // initialized brackets the screen switch. It is cleared only after the new
                    // screen's state and input have been reset.
                    initialized = true;
                    if (gameThread == null) {
                        return;
                    }
                    changeScreen(1000, true);
                    resetTimer();
                    soundOn = false;
                    vibrationOn = false;
                    hideNotified = false;
                    restartLevel();
                    clearKeys();
                    initialized = false;
                }
            } else if (!updateStartup()) {
                initialized = true;
                if (gameThread == null) {
                    return;
                }
                hideNotified = false;
                vibrationOn = true;
                if (!soundOn) {
                    freeTexts(2);
                    message = null;
                    resetTimer();
                    soundOn = true;
                    resetMenu();
                    if (bossPhase != 1) {
                        stopPlayer();
                    }
                    changeScreen(2000, true);
                    fastMode = false;
                } else if (titleText != null) {
                    layoutText(animScale, flashFrames, titleText, flashColor, blinkTimer, false, isCursorBlinking);
                    hudRow = transitionType;
                    hudColumn = checkpointX;
                    linesColumn = checkpointY;
                    bonusColumn = minX;
                    transitionColumn = minY;
                    transitionTimer = maxX;
                    activeCell = selectedCell;
                }
                clearKeys();
                initialized = false;
            }
            if (gameThread == null) {
                return;
            }
            updateAutoRepeat();
            if (hideNotified) {
                instance.repaintNow();
                do {
                    // saveLoaded is cleared on every spin, so the wait continues until paint
                    // has run and no further repaint was flagged during the yield.
                    saveLoaded = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!saveDirty || saveLoaded);
                hideNotified = false;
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
            // lock for up to 10 seconds unless lock is notified first. loading is cleared at the
            // top of each iteration, so it must be set again in that same pass.
            if (!vibrationOn & loading & loadProgress + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception ex) {
                        loadProgress = (int) System.currentTimeMillis();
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
        vibrationOn = false;
        restartLevel();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // This wakes any thread waiting on backCommand.
            synchronized (backCommand) {
                backCommand.notifyAll();
            }
            return;
        }
    }

    private static void restartLevel() {
        // While the intro is pending, only dialog 7 is shown and the menus are skipped.
        if (loadComplete) {
            loadSpriteGroup(1);
            loadTexts(1);
            levelData[0] = 0;
            openDialog(7);
            return;
        }
        loading = false;
        cellCount = -1;
        if (soundOn) {
            // menuWidth is a one-shot override for the menu to reopen in game. Menu 2 is the
            // default.
            if (menuWidth != -1) {
                pushMenu(menuWidth);
                menuWidth = -1;
            } else {
                pushMenu(2);
            }
            stopPlayer();
            return;
        }
        loadTexts(2);
        if (!confirmPending && !confirmPending) {
            loadResources();
            autoRepeat = false;
            confirmPending = true;
        }
        pushMenu(0);
        // menuY is pushed on top of the main menu once, then cleared.
        if (menuY != -1) {
            pushMenu(menuY);
            menuY = -1;
        }
    }

    private static boolean updateStartup() {
        if (loadComplete) {
            if (!dialogVisible && !menuVisible) {
                loadResources();
                changeScreen(0, true);
                dialogVisible = true;
            }
            hideNotified = true;
            return true;
        }
        // This is the only path that returns false, which makes run switch screens.
        if (loading) {
            return false;
        }
        if (isKeyDown(57)) {
            int rowHeight = getFontHeight(1024);
            if (menuSelection == 5) {
                rowHeight = getCurrentItemY();
            }
            int delta;
            // A drag starts only after 5 pixels of movement from the press point, so small jitter
            // still counts as a tap. Once dragging, it continues regardless of distance.
            if ((delta = levelStage - levelNumber) <= -5 || delta >= 5 || scrollable) {
                if (!scrollable) {
                    itemHeight = menuHeight;
                }
                currentPage = itemHeight + (delta << 10) - menuHeight;
                // menuHeight is in 1/1024 pixels. The upper clamp comes first so that a list shorter
                // than the view, whose limit is negative, ends up at 0 after the lower clamp.
                if ((menuHeight = itemHeight + (delta << 10)) > (menuScroll - menuX) * rowHeight << 10) {
                    menuHeight = (menuScroll - menuX) * rowHeight << 10;
                }
                if (menuHeight < 0) {
                    menuHeight = 0;
                }
                scrollable = true;
            }
            if (scrollable) {
                // While dragging, this moves the selection so it stays inside the visible rows
                // instead of moving the view.
                while (menuTop * rowHeight << 10 < menuHeight) {
                    menuTop++;
                }
                while (((menuTop + 1) * rowHeight << 10) - menuHeight > menuX * rowHeight << 10) {
                    menuTop--;
                }
            } else {
                selectAtPointer();
            }
        } else if (needsReload) {
            selectAtPointer();
        }
        if (!scrollable && !isKeyDown(57) && currentPage != 0) {
            totalPages += keyCode;
            // Inertia runs in fixed 10 ms steps regardless of frame rate. Each step keeps 920/1024
            // of the velocity, so 10240 becomes 9200. Speeds under 10 units stop the scroll.
            while (totalPages > 10) {
                menuHeight += currentPage;
                if ((currentPage = currentPage * 920 >> 10) > -10 && currentPage < 10) {
                    currentPage = 0;
                }
                int rowHeight = getFontHeight(1024);
                if (menuSelection == 5) {
                    rowHeight = getCurrentItemY();
                }
                if (menuHeight > (menuScroll - menuX) * rowHeight << 10) {
                    menuHeight = (menuScroll - menuX) * rowHeight << 10;
                }
                if (menuHeight < 0) {
                    menuHeight = 0;
                }
                totalPages -= 10;
            }
        }
        if (!isQuitting) {
            textLines = friction;
        } else if (menuSelection == 1) {
            // The friction follows the drag in whole row heights from textLines. On clamping,
            // textLines is reset to the edge so that reversing the drag moves away from the edge
            // at once.
            int move = textCount / getFontHeight(1024);
            if ((friction = textLines + move) < 0) {
                friction = 0;
                textLines = 0;
            }
            if (friction > fadeStep) {
                friction = fadeStep;
                textLines = fadeStep;
            }
        }
        // This adjusts menuTimer so the selected row is always among the visible rows.
        while (menuTimer > menuTop) {
            menuTimer--;
        }
        while (menuTimer + menuX <= menuTop) {
            menuTimer++;
        }
        refreshMetrics();
        checkReload();
        hideNotified = true;
        return true;
    }

    private static boolean selectAtPointer() {
        int px = levelHeight;
        int py = levelNumber;
        // Hits count only between the top panel and the bottom bar.
        if (px >= 0 && px < SCREEN_WIDTH && py >= getPanelOffset() && py < SCREEN_HEIGHT - max(getFontHeight(1024), 36)) {
            int rowHeight = getFontHeight(1024);
            if (menuSelection == 5) {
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
            if ((row = ((contentY = py + (menuHeight >> 10)) - getPanelOffset()) / rowHeight) >= 0 && row < menuScroll
                    && contentY - getPanelOffset() > 0
                    && levelMonsters[2741 + ((inputHistory[row] << 2) + 2)] == 0) {
                menuTop = row;
                if (levelMonsters[2741 + (inputHistory[row] << 2)] == 5 && inputHistory[row] == 6) {
                    if (isKeyDown(57)) {
                        // slider: the label is left of the bar, the bar is 80 pixels wide with 8 steps
                        int w;
                        // The label and the 80-pixel bar are centred together, and x is the bar's
                        // left edge. A press on the label gives 0. A press on the bar gives 8..64
                        // in steps of 8, for example x+0 gives 8 and x+79 gives 64.
                        int x = SCREEN_WIDTH / 2 - ((w = measureText(1024,
                                new StringBuffer().append(labels[levelMonsters[2741 + ((inputHistory[row] << 2) + 3)]]).append(" : ")
                                .toString())) + 80 >> 1) + w;
                        byte previous;
                        int value = previous = levelData[1];
                        if (levelHeight >= x - w && levelHeight < x) {
                            value = 0;
                        } else if (levelHeight >= x && levelHeight < x + 80) {
                            value = ((levelHeight - x << 3) / 80 + 1) << 3;
                        }
                        if (value != previous) {
                            levelData[1] = (byte) value;
                            adjustSoundVolume(0, 0);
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
        short kind = levelMonsters[2741 + ((i << 2) + 1)];
        if (!menuVisible && kind == 1) {
            menuVisible = true;
            menuIndex = i;
            // The current activeCell is kept so it can be restored when the dialog closes.
            pageSize = activeCell;
            message = replaceParam(labels[3], labels[levelMonsters[2741 + ((i << 2) + 3)]], 1);
            // The box is 226 pixels wide at x = 7, leaving 7 pixels on each side of the 240-pixel
            // screen.
            showPagedMessage(1024, new StringBuffer().append("\u0016").append(message).toString(), 7, getPanelOffset(), 226,
                    SCREEN_HEIGHT - max(getFontHeight(1024), 36) - getPanelOffset(), 0, 0, 15, false);
            setSelectedRow(-1, false);
            textScroll = 0;
            // This returns false when the dialog was opened and true when nothing was done.
            return false;
        }
        return true;
    }

    // The screen stack: enemyHp holds up to 16 screen ids, enemyCount of them in use, the top one
    // last. Every change sets powerUpTaken, so the next update rebuilds the screen's touch areas
    // and layout; entering a screen also restarts its running time bulletSpeed.
    private static int peekScreen() {
        if (enemyCount == 0) {
            return -1;
        }
        return enemyHp[enemyCount - 1];
    }

    private static int previousScreen() {
        if (enemyCount < 2) {
            return -1;
        }
        return enemyHp[enemyCount - 2];
    }

    private static void pushScreen(int id) {
        // A full stack keeps its depth: the new screen replaces the top one.
        if (enemyCount < enemyHp.length) {
            enemyCount++;
        }
        enemyHp[enemyCount - 1] = id;
        enterScreen(id);
    }

    // With clear false, id replaces the top screen; with clear true, the stack is emptied and id
    // becomes its only (root) screen, as 1000 for the menus and 2000 for the game.
    private static void changeScreen(int id, boolean clear) {
        if (clear || enemyCount == 0) {
            enemyCount = 1;
        }
        enemyHp[enemyCount - 1] = id;
        enterScreen(id);
    }

    // The revealed screen is only marked changed; the caller then enters or refreshes it.
    private static void popScreen() {
        if (enemyCount > 0) {
            enemyCount--;
        }
        powerUpTaken = true;
    }

    // Enters id as the top screen (-1 keeps the current top): its running time starts again.
    private static void enterScreen(int id) {
        if (id != -1) {
            if (enemyCount == 0) {
                enemyCount = 1;
            }
            enemyHp[enemyCount - 1] = id;
        }
        bulletSpeed = 0;
        powerUpTaken = true;
    }

    // Rebuilds the top screen's layout without entering it again, so its running time goes on.
    private static void refreshScreen() {
        powerUpTaken = true;
    }

    // Loads what the splash and the menus need: the startup tables and the saved game.
    private static void loadResources() {
        loadTables();
        loadGameData();
    }

    // Frees every loaded module before the midlet is destroyed.
    private static void releaseResources() {
        unloadModules(-1);
    }

    // Called every menu frame: resources marked stale by autoRepeat are loaded again.
    private static void checkReload() {
        if (autoRepeat) {
            loadResources();
            autoRepeat = false;
        }
    }
}
