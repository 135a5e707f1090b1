import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * This class keeps all game state in static fields. Positions use 12-bit fixed point, where 4096
 * is one pixel, and time is counted in milliseconds.
 */
public final class GameScreen extends GameCanvas implements Runnable,
        CommandListener {

    private static int lives = 0;
    private static int difficulty = 1;
    private static int viewX;

    private static int prevFacingIndex;

    private static int anchorX2;
    private static boolean isMoving;

    private static int offsetX3;

    private static boolean pulseUp = false;

    private static int camOffsetX;

    private static int ticksAccum;


    private static int blinkCount;

    private static int hitStreak = 0;
    private static int missCount = 0;

    private static int cursorY2 = 0;
    private static int blinkTimer = 0;
    private static int spriteTable[] = null;
    static final int BUF_SIZE = 0x1000;
    private static byte[] readBuffer = new byte[BUF_SIZE];

    private static Graphics textGraphics = null;
    static final int TOTAL_LABELS = 23 + 243;
    private static String[] labels = new String[TOTAL_LABELS];

    private static int cameraTargetX;

    private static int dragOriginX;


    private static boolean hasEnemies;

    private static int selectedIndex;

    private static boolean backPressed;

    private static boolean dialogShown;

    private static int lastHover;
    private static int waveTime;

    private static boolean moving;

    private static int cameraX;
    private static int cameraY;

    private static int dragOriginY;

    private static int viewY;


    private static boolean isFirstTick;


    private static int skillTimer;

    private static int missileBounce;

    private static int energyTick;


    private static int dpCount;

    private static int dpTick;

    private static int[] enemyData;
    private static int[] fontTable;
    private static int[] cellHp;
    private static int accumTicks;

    private static int cursorY3;
    private static int dropTimer;
    private static int cursorY;
    private static int animFrame;

    private static int ammoY2;

    private static int currentFrame = 0x0000;
    private static int ammoX2;
    private static int clipY2;
    private static int ticksHi;
    private static int clipX;
    private static int lastRow;
    private static int bossTimer;


    private static int timerB;
    private static int alphaLevel;
    private static int timerA;

    private static boolean soundOn;

    private static boolean hasPendingReward = false;
    private static boolean ignoreBack = false;

    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean paused;
    private static int scoreCount;
    private static int tickCount;
    private static String statusText;
    private static String messageText;
    private static boolean dragging;
    private static int[] scoreTable;
    private static int activePanel;
    private static int[] itemCounts;
    private static int[] stageFlags;
    private static int moveY;
    private static int[] gridTable;
    private static int[] itemLevels;
    private static int currentCell;
    private static int cellOffset;
    private static int bossStage;
    private static int bossState;
    private static int activeSkill;
    private static int activeItem;
    private static boolean effectActive;
    private static int effectCount;
    private static int activeEffect;
    private static int moveTargetX;
    private static int moveTargetY;
    private static int targetDir;
    private static int camOffsetY;
    private static boolean isReloading;
    private static int dropCount;
    private static int dropTimer2;
    private static int rewardCellIndex;
    private static int itemDurability;
    private static int skillDuration;
    private static int facingIndex;
    private static int anchorY;
    private static int prevLayer;
    private static int offsetY2;
    private static int offsetZ;
    private static boolean isFlashing2;
    private static boolean isHit;
    private static boolean isCharging;
    private static int energy2;
    private static boolean hideCursor;
    private static boolean viewChanged;
    private static boolean toggleFlag;
    private static boolean pathActive;
    private static int[] iconOffsets;
    private static int[] layoutData;
    private static int pathStep;
    private static int enemyCountdown;
    private static boolean bossSpawned;


    // ========== GAME STATE INITIALIZATION (reset all per-run state) ==========
    private static void resetState2() {
        moving      = false;
        pathActive  = false;

        // 카메라 초기화
        cameraX    = cameraY     = 0;
        // The drag origins take the zeroed camera, so the first pan starts from 0.
        dragOriginX = cameraX;
        dragOriginY = cameraY;
        viewX    = 120;
        viewY    = 160;
        isFirstTick = false;

        offsetX3 = offsetY2 = offsetZ = 0;
        pulseUp = false;
        camOffsetX = camOffsetY = cameraTargetX = blinkCount = 0;

        // 커서/이동 초기화
        anchorX2   = anchorY = 0;
        isMoving  = false;
        prevLayer = 0;

        facingIndex = prevFacingIndex = 0;
        isHit = isFlashing2 = false;
        // The first camera step after a reset uses the faster easing values.
        ignoreBack = true;
        backPressed = false;
        isReloading = false;
        isCharging = false;
        activeSkill = activeItem = activeEffect = -1;
        effectActive = false;
        effectCount = 0;
        lastHover = -1;

        cursorY2 = blinkTimer = 0;
        waveTime = 0;
        itemDurability  = 200;   // Item ready on init
        skillDuration   = 2000;  // Skill gauge init
        energy2        = 200;   // Move  ready on init
        energyTick     = dpTick = skillTimer = cursorY = 0;
        moveY     = 1;
        ticksAccum = 0;

        hideCursor = false;
        // 드롭 초기화
        hasPendingReward = false;
        dropCount    = dropTimer2 = rewardCellIndex = 0;
        viewChanged = false;
        // toggleFlag starts true so the first tick paints.
        toggleFlag  = true;
    }

    // ========== SCREEN ENTER (reset camera for the given screen) ==========
    private static void onGameKey(int keyBits) {
        // 공통 초기화
        ticksAccum = 0;
        clipX = -16;
        clipY2 = -19;
        isCharging =  viewChanged = false;
        dpCount = 1500;

        // 리로드 취소
        if (keyBits == 2101 && isReloading) {
            isReloading = false;
            itemDurability  = 200;
            skillDuration   = 2000;
            energy2        = 200;
            return;
        }

        moving      = false;
        cameraX    = cameraY     = 0;
        isFirstTick    = false;
        offsetX3 = offsetY2 = offsetZ = 0;
        pulseUp = false;
        if (keyBits == 2096 || keyBits == 2101) {
            ignoreBack = true;
            centerCamera(keyBits, true);
            if (keyBits == 2096) ammoCount();
            else               bonusPoints();
        }
    }

    // ========== GAME TICK UPDATE ==========
    private static void updateGame(int ticksElapsed, int keyBits) {
        if (keyBits == 2101) {
            if (hasEnemies) {
                if (!pathActive) {
                    accumTicks += ticksElapsed;
                    while (accumTicks >= 100) {
                        if (enemyCountdown > 0) {
                            for (int i = 0; i < 2891; i++) {
                                // A cell counts as live when its value is above zero and not 64.
                                // Debris falls every 100 ms while enemyCountdown is positive.
                                if (cellHp[i] > 0 && cellHp[i] != 64) {
                                    int pos = cellPosition(i);
                                    addDebrisSprite(pos >> 16 << 12, (short) pos << 12, 20);
                                }
                            }
                        }

                        accumTicks -= 100;
                        enemyCountdown -= 100;
                    }

                    pathStep += ticksElapsed;
                    if (pathStep >= 500) {
                        enemyCountdown = 500;
                        pathStep -= 500;

                        // Every 500 ms, every live cell is set to 64. Cells already holding 64 are
                        // also passed to markGridNeighbours again.
                        for (int i = 0; i < 2891; i++) {
                            if (cellHp[i] > 0 && cellHp[i] != 64)
                                cellHp[i] = 64;
                        }

                        for (int i = 0; i < 2891; i++) {
                            if (cellHp[i] == 64) {
                                markGridNeighbours(i);
                            }
                        }
                    }

                    boolean remaining = false;
                    for (int i = 0; i < 2891; i++) {
                        if (cellHp[i] > 0 && cellHp[i] != 64) {
                            remaining = true;
                            break;
                        }
                    }
                    // triggerCellEvents runs on the one tick when the last live cell disappears.
                    // After that, hasEnemies stays false and this block no longer runs.
                    hasEnemies = remaining;
                    if (!hasEnemies) {
                        triggerCellEvents();
                    }
                } else {
                    // A tick taken with pathActive set is skipped and its elapsed time is dropped.
                    pathActive = false;
                }
            }
            if (moving) {
                energyTick += ticksElapsed;
                while (energyTick >= 50) {
                    if (energy2 > 0) {
                        int hover = lastHover;
                        if (hover > -1) {
                            // enemyData holds 2-int records. The first packs x in its high 16 bits
                            // and a signed y in its low 16. The second packs the row in the top
                            // byte, a signed column in the next byte and listRow in the low 16
                            // bits.
                            for (int i = 0; i < 372; i += 2) {
                                int tempB = enemyData[i + 1];
                                int listRow = tempB & 0xFFFF;
                                int row = tempB >> 24;
                                int col = (tempB << 8) >> 24;
                                // hover packs the row in its high 16 bits and the column in its
                                // low 16.
                                if (row != hover >> 16 || col != (short) hover)
                                    continue;
                                int tempA = enemyData[i];
                                int tx = tempA >> 16 << 12;
                                int ty = (short) tempA << 12;

                                // 남은 에너지가 이 적의 단계 구간(200 단위)에 있을 때만
                                int stage = effectStage(row, col, i);
                                // Energy only counts while it lies in this enemy's 200-wide band
                                // (stage * 200, stage * 200 + 200]. With energy at 200 or below,
                                // only stage 0 qualifies.
                                if (energy2 > stage * 200 && energy2 <= stage * 200 + 200) {
                                    int damage = 15;
                                    int size = calcCellSize(getSpriteOffset(row, listRow));
                                    if (size > 6000)
                                        damage = 50;
                                    else if (size > 3000)
                                        damage = 25;
                                    else if (size > 1500)
                                        damage = 15;
                                    else if (size > 800)
                                        damage = 10;
                                    else if (size > 400)
                                        damage = 5;
                                    else
                                        damage = 3;

                                    int delay_interval = 5;
                                    size = calcCellSize(getSpriteOffset(row, listRow));
                                    if (size > 6000)
                                        delay_interval = 2;
                                    else if (size > 3000)
                                        delay_interval = 4;
                                    else if (size > 1500)
                                        delay_interval = 8;
                                    else if (size > 800)
                                        delay_interval = 15;
                                    else if (size > 400)
                                        delay_interval = 25;
                                    else
                                        delay_interval = 50;
                                    int progress = 50;
                                    // This makes 50 / delay_interval + 1 sprites. For example, a
                                    // size of 2000 gives damage 15 and interval 8, so seven
                                    // sprites at j = 50, 42, ..., 2.
                                    for (int j = progress; j >= 0; j -= delay_interval) {
                                        addDebrisSprite(tx, ty, damage);
                                    }
                                }
                            }

                            // layoutData holds 11-int records (979 / 11 = 89 cells). Fields 0 and
                            // 1 are x and y, 2 is the type, 4 and 5 are neighbours, and 7 to 10
                            // are the top, bottom, left and right exits.
                            for (int i = 0; i < 979; i += 11) {
                                int idx = i / 11;
                                int listRow = rowOf(idx);
                                int neighA = layoutData[i + 4];
                                int neighB = layoutData[i + 5];
                                int r = layoutData[i + 2];
                                if (r < 14 && listRow == hover >> 16 &&
                                        (neighA == (short) hover || neighB == (short) hover)) {
                                    int tx = layoutData[i] << 12;
                                    int ty = layoutData[i + 1] << 12;
                                    if (energy2 <= 200) {
                                        int progress = 50;
                                        for (int j = progress; j >= 0; j -= 5) {
                                            addDebrisSprite(tx, ty, 20);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Energy keeps draining by 50 every 50 ms for as long as moving is set, and it
                    // can go below zero. A gauge of 200 gives four active steps.
                    energyTick -= 50;
                    energy2 -= 50;
                }
            }

            waveTime += ticksElapsed;

            dpCount += ticksElapsed;


            // 이펙트 업데이트
            updateWaves(ticksElapsed);

            // 이벤트: 플래그가 비어 있을 때 1회 발동
            if (bossStage == 1 && isBitClear(22)) {
                // The bit is set first so the dialog appears only once for each flag.
                setBit(22);
                setTitle(labels[139]);
                playSoundEffect(4, 1, 1);
                dialogShown = true;
            }
            if (bossState == 1 && isBitClear(23)) {
                setBit(23);
                setTitle(labels[140]);
                playSoundEffect(4, 1, 1);
                dialogShown = true;
            }
            int step = ticksElapsed;
            // 스킬 이펙트: 게이지 감소 및 파티클 생성
            if (activeSkill > -1) {
                skillTimer += step;
                // The skill gauge of 2000 lasts 80 steps of 25 ms. Once it runs out, activeSkill
                // becomes -1 and the block stops.
                while (skillTimer >= 25) {
                    if (skillDuration > 0)
                        spawnParticles(activeSkill);
                    else
                        activeSkill = -1;

                    skillTimer         -= 25;
                    skillDuration      -= 25;
                }
            }

            // 아이템 이펙트
            dpTick += step;
            // This drains every 5 ms whether or not an item is active. A durability of 200 lasts
            // 40 steps.
            while (dpTick >= 5) {
                if (itemDurability > 0)
                    spawnParticles(activeItem);
                else
                    activeItem = -1;

                dpTick         -= 5;
                itemDurability -= 5;
            }

            int interval = ticksElapsed;

            // 드롭: 방 종류에 따른 개수만큼 150 ms 간격으로 아이템 팝
            if (hasPendingReward) {
                int roomIdx = rowOf(rewardCellIndex);
                // At most one item pops per tick. Item n needs more than n * 150 ms, so the first
                // needs at least one tick of accumulated time.
                if (dropTimer2 > dropCount * 150) {
                    int rx = layoutData[rewardCellIndex * 11];
                    int ry = layoutData[rewardCellIndex * 11 + 1];
                    addPulseSprite((cameraX >> 12) + rx, (cameraY >> 12) + ry, true);
                    dropCount++;
                }
                int maxCount = 5;
                if (roomIdx == 2)
                    maxCount = 10;
                else if (roomIdx == 5) maxCount = 15;
                else if (roomIdx == 6) maxCount = 20;
                // Room 2 drops 10 items, room 5 drops 15, room 6 drops 20, and every other room
                // drops 5.
                if (dropCount >= maxCount) {
                    hasPendingReward = false;
                    dropTimer2 = 0;
                } else {
                    dropTimer2 += interval;
                }
            }

            // 보스 쿨다운 (2초)
            if (bossSpawned) {
                bossTimer += ticksElapsed;
                if (bossTimer >= 2000) {
                    bossSpawned = false;
                    bossTimer = 0;
                    // After the 2-second cooldown, lastRow is cleared to -1.
                    lastRow = -1;
                }
            }
        }

        // 카메라 업데이트: 15 ms 단위로 처리, 플레이 시작 시 중단
        ticksAccum += ticksElapsed;
        // Time is consumed in 15 ms steps, and a remainder of 15 or less carries over. The loop
        // stops early when updateCamera starts play, leaving the rest in ticksAccum.
        while (ticksAccum > 15 && !updateCamera(keyBits)) {
            ticksAccum -= 15;
        }
        // backPressed 해제: 카메라 오프셋이 0이 된 후
        if (backPressed && camOffsetX == 0 && camOffsetY == 0) backPressed = false;

        if (keyBits == 2101 || keyBits == 2096) {
            // The screen repaints only on every second tick.
            if (toggleFlag) {
                paintScreen(keyBits);
                toggleFlag = false;
            } else {
                toggleFlag = true;
            }
        }
    }

    // ========== GAME CAMERA UPDATE (process one 15 ms camera step) ==========
    private static boolean updateCamera(int keyBits) {
        if (keyBits == 2101) {
            int cellIndex = rowFirstIndex(currentCell) + cellOffset;
            // 새 방 진입 (스크롤 완료 상태)
            if (hideCursor && cameraTargetX == 0 && blinkCount == 0 && !isMoving) {
                hideCursor = false;
                anchorX2 = layoutData[cellIndex * 11 + 0];
                anchorY = layoutData[cellIndex * 11 + 1];
            }
            // 카메라 이동 완료 → 연결점 기준으로 카메라 재설정
            if (cameraTargetX == 0 && blinkCount == 0 && isMoving) {
                isMoving = false;
                anchorX2 = layoutData[cellIndex * 11 + 0];
                anchorY = layoutData[cellIndex * 11 + 1];
                int prevX = anchorX2, prevY = anchorY;
                // fontTable holds 4-int records: a pair of cell indices with the lower one first,
                // then the x and y of the point joining them. The comparison puts the pair in that
                // order before matching.
                for (int i = 0; i < 392; i += 4) {
                    if ((cellIndex > prevLayer) ?
                            (fontTable[i] == prevLayer && fontTable[i + 1] == cellIndex) :
                            (fontTable[i + 1] == prevLayer && fontTable[i] == cellIndex)) {
                        prevX = fontTable[i + 2]; prevY = fontTable[i + 3]; break;
                    }
                }
                cameraTargetX = (anchorX2 - prevX) << 12;
                blinkCount = (anchorY - prevY) << 12;
                // Multiplying by 512 and shifting right by 9 leaves the coordinate unchanged
                // unless it overflows (40 * 512 >> 9 = 40). The camera places the point at (120,
                // 160), the same point resetState2 gives viewX and viewY.
                int cx = 120 - (anchorX2 * 512 >> 9), cy = 160 - (anchorY * 512 >> 9);
                dragOriginX = cameraX; dragOriginY = cameraY;
                // Each offset is the old camera minus the new target, so the next line puts the
                // camera back exactly where it was. The view then pans smoothly as the offsets
                // decay to zero, instead of jumping.
                camOffsetX = dragOriginX - (cx << 12); camOffsetY = dragOriginY - (cy << 12);
                cameraX = (cx << 12) + camOffsetX; cameraY = (cy << 12) + camOffsetY;
            }
        }

        // 카메라 위치를 오프셋 기준으로 갱신
        if (camOffsetX != 0 || camOffsetY != 0) {
            int tcx, tcy, targetY;
            if (keyBits == 2101) {
                int ci = rowFirstIndex(currentCell) + cellOffset;
                tcx = layoutData[ci * 11 + 0];
                tcy = layoutData[ci * 11 + 1];
                if (isMoving) {
                    for (int i = 0; i < 392; i += 4) {
                        if ((ci > prevLayer) ?
                                (fontTable[i] == prevLayer && fontTable[i + 1] == ci) :
                                (fontTable[i + 1] == prevLayer && fontTable[i] == ci)) {
                            tcx = fontTable[i + 2]; tcy = fontTable[i + 3];
                            isMoving = true; break;
                        }
                    }
                }
                targetY = 160; // 카메라 수직 기준 높이
            } else {
                tcx = iconOffsets[facingIndex * 2];
                tcy = iconOffsets[facingIndex * 2 + 1];
                targetY = 0x008C;
            }
            cameraX = ((120 - (tcx * 512 >> 9)) << 12) + camOffsetX;
            cameraY = ((targetY - (tcy * 512 >> 9)) << 12) + camOffsetY;
        }
        {
            int yTarget, xTarget;
            if (ignoreBack) {
                yTarget = 5;
                xTarget = 0;
            } else {
                yTarget = 3;
                xTarget = 3;
            }
            if (backPressed) {
                // camOffsetY를 0xF0000 쪽으로 가속 이동
                int ti = camOffsetY, i = 0xF0000, num = i - ti;
                int sign = (num < 0 ? -1 : 1);
                num = sign * num;
                // The step is the distance already covered divided by 34, plus one pixel (4096).
                // It grows as the offset closes in, and it snaps to the target once the step
                // reaches the remaining distance. Starting at 0, the first step is 0 / 34 + 4096.
                int ni = ((i - num) / 34) + 4096;
                camOffsetY = ((ni >= num) ? i : ti + sign * ni);
            } else {
                // When ignoreBack is set, the vertical offset eases by 4096 >> 5 = 128 and the
                // horizontal by 4096 >> 0 = 4096. Otherwise both use 4096 >> 3 = 512.
                if (keyBits == 2101 && !ignoreBack) {
                    camOffsetX = moveToward(camOffsetX, 0, 16, 4096);
                    camOffsetY = moveToward(camOffsetY, 0, 16, 4096);
                } else {
                    camOffsetX = moveToward(camOffsetX, 0, 4096 >> xTarget, 4096);
                    camOffsetY = moveToward(camOffsetY, 0, 4096 >> yTarget, 4096);
                }
                cameraTargetX = moveToward(cameraTargetX, 0, 64, 4096);
                blinkCount = moveToward(blinkCount, 0, 64, 4096);
            }
        }

        // 펄스 Z 오프셋
        if (keyBits == 2096) {
            if (offsetY2 == 0 && offsetX3 == 0) {
                // offsetZ swings between 0 and 0x14000. It moves only while the facing slide
                // offsets are both zero.
                if (offsetZ <= 0) pulseUp = true;
                else if (offsetZ >= 0x014000) pulseUp = false;
                if (pulseUp)
                    offsetZ = moveToward(offsetZ, 0x14000, 16, 0x0800);
                else
                    offsetZ = moveToward(offsetZ, 0, 16, 0x0800);
            }
            offsetY2 = moveToward(offsetY2, 0, 128, 4096);
            offsetX3 = moveToward(offsetX3, 0, 128, 4096);
        }

        // ignoreBack affects exactly one camera step after a reset or screen entry.
        if (ignoreBack) ignoreBack = false;

        // Returning true stops the caller's 15 ms loop once play begins.
        if (backPressed) {
            backPressed = false;
            beginPlay();
            return true;
        }

        if (isFirstTick) {
            resetCursor();
            isFirstTick = false;
        }
        if (keyBits == 2096) ammoCount();
        else               bonusPoints();

        return false;
    }

    // ========== PLAYER MOVEMENT (direction input) ==========
    private static void handleMove(int key, int deltaX, int deltaY) {
        // Input is ignored while dragging. Horizontal input wins over vertical.
        if (dragging) return;
        int screenDeg = key;
        if (screenDeg == 2101) {
            // Nothing moves until the previous camera travel has finished.
            if (cameraTargetX == 0 && blinkCount == 0 && !isMoving) { // 카메라 이동 완료 후에만

                int dy = deltaY;
                int dx = deltaX;
                int i = rowFirstIndex(currentCell) + cellOffset;

                int destLeft = layoutData[i * 11 + 9];
                int destRight = layoutData[i * 11 + 10];
                int destTop = layoutData[i * 11 + 7];
                int destBottom = layoutData[i * 11 + 8];
                int nextCell = -1;

                if (dx < 0) {
                    nextCell = destLeft;
                } else if (dx > 0) {
                    nextCell = destRight;
                } else if (dy < 0) {
                    nextCell = destTop;
                } else if (dy > 0) {
                    nextCell = destBottom;
                }
                // -2: 이전 방, -3: 다음 방
                if (nextCell >= 0 && isCellOccupied(rowFirstIndex(currentCell)
                        + nextCell)
                        || nextCell == -2 && isUnlocked(currentCell - 1)
                        || nextCell == -3 && isUnlocked(currentCell)) {
                    int dest = i;
                    if (nextCell == -3) {
                        dest++;
                    } else if (nextCell == -2) {
                        dest--;
                    } else {
                        dest = rowFirstIndex(currentCell) + nextCell;
                    }

                    int cellRef = i;
                    int dir = nextCell;
                    nextCell = dest;
                    int v = layoutData[nextCell * 11 + 2];
                    // Types 8 and 12 never move the player. In rooms 1 and 3 they only raise
                    // bossStage or bossState, and the sound plays the first time only. Elsewhere
                    // they start a reward, at most once per itemLevels entry.
                    if (v == 8 || v == 12) {

                        if (currentCell == 1) {
                            if (bossStage != 1) {
                                playSoundEffect(8, 1, 1);
                            }
                            bossStage = 1;
                            return;
                        } else if (currentCell == 3) {
                            if (bossState != 1) {
                                playSoundEffect(8, 1, 1);
                            }
                            bossState = 1;
                            return;
                        } else if (currentCell == 5 && v == 8) {
                            // Room 5 with type 8 uses the entry for room 4. Unlike the other
                            // rooms, it does not wait for a pending reward to finish.
                            if (itemLevels[currentCell - 1] < 1) {
                                rewardCellIndex = nextCell;
                                hasPendingReward = true;
                                dropCount = 0;
                                itemLevels[currentCell - 1]++;
                                if (itemLevels[currentCell - 1] >= 1) {
                                    activeItem = nextCell;
                                    itemDurability = 200;
                                    playSoundEffect(8, 1, 1);
                                    return;
                                }
                            }
                        } else {
                            if (!hasPendingReward && itemLevels[currentCell] < 1) {
                                rewardCellIndex = nextCell;
                                hasPendingReward = true;
                                dropCount = 0;
                                itemLevels[currentCell]++;
                                if (itemLevels[currentCell] >= 1) {
                                    activeItem = nextCell;
                                    itemDurability = 200;
                                    playSoundEffect(8, 1, 1);
                                }
                            }
                        }
                        return;
                    }
                    // Types 15 to 19 in a locked room start transition 1 to 5 and remember where
                    // the move was headed. In an unlocked room the move goes ahead normally.
                    if (v >= 15 && v <= 19) {// 특수 셀: 잠긴 방이면 전환 시작

                        if (!isUnlocked(rowOf(nextCell))) {
                            targetDir = dir;
                            moveTargetX = layoutData[nextCell
                                    * 11 + 0];
                            moveTargetY = layoutData[nextCell
                                    * 11 + 1];

                            startTransition(v - 14);
                            return;
                        }
                    }


                    if (v == 10 || v == 11) {

                        int type = layoutData[cellRef * 11 + 2];
                        // 출발 셀과 도착 셀이 모두 10/11이면 이동하지 않음
                        if (type == 10 || type == 11)
                            return;
                    }
                    int prevX = layoutData[i * 11];
                    int prevY = layoutData[i * 11 + 1];

                    if (dir == -2) {
                        // The offset is computed before currentCell is decremented. It is the
                        // position of cell i - 1 counted from the previous room's first index.
                        setPlayerCell(-1, i - rowFirstIndex(currentCell - 1) - 1);
                    } else if (dir == -3) {
                        // Offset 0 means cell i + 1 must be the next room's first cell.
                        setPlayerCell(1, 0);
                    } else {

                        cellOffset = dir;
                    }

                    dragOriginX = cameraX;
                    dragOriginY = cameraY;

                    int nextX = layoutData[nextCell * 11];
                    int nextY = layoutData[nextCell * 11 + 1];

                    for (int j = 0; j < 392; j += 4) {
                        if ((nextCell > i)
                                ? (fontTable[j] == i && fontTable[j + 1] == nextCell)
                                : (fontTable[j + 1] == i && fontTable[j] == nextCell)) {
                            nextX = fontTable[j + 2];
                            nextY = fontTable[j + 3];

                            isMoving = true;
                            break;
                        }
                    }
                    prevLayer = i;
                    anchorX2 = nextX;
                    anchorY = nextY;

                    cameraTargetX = (nextX - prevX) << 12;
                    blinkCount = (nextY - prevY) << 12;

                    int cx = 120 - (nextX * 512 >> 9);
                    int cy = 160 - (nextY * 512 >> 9);
                    camOffsetX = dragOriginX - (cx << 12);
                    camOffsetY = dragOriginY - (cy << 12);
                    cameraX = ((120 - (nextX * 512 >> 9)) << 12) + camOffsetX;
                    cameraY = ((160 - (nextY * 512 >> 9)) << 12) + camOffsetY;
                } else if (nextCell == -2 &&
                        isUnlocked(currentCell - 1)) {
                    currentCell--;
                }
            }
        } else {
            if (deltaX != 0) {
                prevFacingIndex = facingIndex;
                facingIndex += deltaX;
                // There are seven facings, 0 to 6, and the index wraps at both ends.
                if (facingIndex >= 7)
                    facingIndex = 0;
                if (facingIndex < 0)
                    facingIndex = 6;

                centerCamera(key, false);
                int curInst = getCurrentInstance(0);
                // The current instance is saved only for panels 0 to 4.
                if (activePanel < 5)
                    gridTable[activePanel] = curInst;
                activePanel = facingIndex;
                prepareMenu(false, true, false);
            }
            int deltaY2 = deltaY;
            if (deltaY2 > 0)
                stepForward(0);
            if (deltaY2 < 0)
                stepBack(0);
        }
    }

    // ========== ROOM TRANSITION ==========
    private static boolean setPlayerCell(int k, int i) {
        currentCell += k;
        // The room index wraps from 7 back to 0. There is no wrap below 0.
        if (currentCell >= 7)
            currentCell = 0;
        cellOffset = i;
        // A non-zero offset makes the next camera step recompute the camera position.
        camOffsetX = 1;
        selectMenuItem();
        return false;
    }

    // ========== CAMERA CENTER (aim camera at current cursor position) ==========
    private static void centerCamera(int key, boolean accel) {

        dragOriginX = cameraX;
        dragOriginY = cameraY;
        int cx, cy, targetY;
        if (key == 2101) {
            int si = rowFirstIndex(currentCell) + cellOffset;
            cx = layoutData[si * 11 + 0];
            cy = layoutData[si * 11 + 1];
            anchorX2 = cx;
            anchorY = cy;
            targetY = 160; // 카메라 수직 기준 높이
        } else {
            cx = iconOffsets[facingIndex * 2];
            cy = iconOffsets[facingIndex * 2 + 1];
            targetY = 0x008C;
        }

        int scX = 120 - (cx * 512 >> 9);
        int scY = targetY - (cy * 512 >> 9);

        // Without accel, the camera stays where it was and the offsets pan it to the target. On
        // screen 2101, these offsets also block movement until they reach zero.
        if (!accel) {
            camOffsetX = dragOriginX - (scX << 12);
            camOffsetY = dragOriginY - (scY << 12);
            if (key == 2101) {
                cameraTargetX = camOffsetX;
                blinkCount = camOffsetY;
            } else {
                int pcx = iconOffsets[prevFacingIndex * 2];
                int pcy = iconOffsets[prevFacingIndex * 2 + 1];
                offsetX3 = (cx - pcx) << 12;
                offsetY2 = (cy - pcy) << 12;
            }
        } else {
            // With accel, the camera snaps straight to the target.
            camOffsetX = 0;
            camOffsetY = 0;
            if (key == 2101) {
                cameraTargetX = 0;
                blinkCount = 0;
            } else {
                offsetX3 = 0;
                offsetY2 = 0;
            }
        }

        cameraX = ((120 - (cx * 512 >> 9)) << 12) + camOffsetX;
        cameraY = ((targetY - (cy * 512 >> 9)) << 12) + camOffsetY;
    }

    // ========== VIEW SHIFT (move camera by the change of newViewX/Y) ==========
    private static void setView(int key, boolean toggle, int newViewX, int newViewY) {
        if (toggle) {
            viewChanged = true;
            int dx = newViewX - viewX;
            int dy = newViewY - viewY;
            viewX = newViewX;
            viewY = newViewY;
            // Moving the camera by the same amount as the view origin keeps the content fixed on
            // screen. With toggle false, only the new values are stored.
            cameraX += dx << 12;
            cameraY += dy << 12;

            if (key != 2096) bonusPoints();
            else               ammoCount();
        } else {
            viewX = newViewX;
            viewY = newViewY;
        }
    }

}
