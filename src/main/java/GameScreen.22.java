import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * This class keeps all game state in static fields. Positions use 12-bit fixed point, where 4096
 * is one pixel, and time is counted in milliseconds.
 */
public final class GameScreen extends GameCanvas implements Runnable,
        CommandListener {

    static final int BUF_SIZE = 0x1000;

    static final int TOTAL_LABELS = 23 + 243;

    // ========== GAME STATE INITIALIZATION (reset all per-run state) ==========
    private static void resetState2() {
        drawShadow      = false;
        questUpdated  = false;

        // 카메라 초기화
        staminaTimer    = hungerLevel     = 0;
        // The drag origins take the zeroed camera, so the first pan starts from 0.
        dayTime = staminaTimer;
        dayCount = hungerLevel;
        liftTarget    = 120;
        liftSpeed    = 160;
        messageSkipped = false;

        drawColor = lastMessage = messageTimer = 0;
        dialogChoice = false;
        clockTimer = clockSpeed = lightLevel = darknessAlpha = 0;

        // 커서/이동 초기화
        drawWidth   = drawHeight = 0;
        dialogOpen  = false;
        drawAnchor = 0;

        drawX = drawY = 0;
        messageScrolling = messageVisible = false;
        // The first camera step after a reset uses the faster easing values.
        autoRepeat = true;
        messageWaiting = false;
        night = false;
        dialogClosing = false;
        groundY = jumpTimer = dashSpeed = -1;
        doubleJump = false;
        dashTimer = 0;
        jumpHeight = -1;

        messageX = zoneType = 0;
        dialogIndex = 0;
        clipX  = 200;   // Item ready on init
        clipY   = 2000;  // Skill gauge init
        answerIndex        = 200;   // Move  ready on init
        trapDamage     = trapDelay = waterSpeed = rewardStep = 0;
        difficultyLevel     = 1;
        waterLevel = 0;

        questActive = false;
        // 드롭 초기화
        torchLit = false;
        torchTimer    = clipWidth = clipHeight = 0;
        questComplete = false;
        // questFailed starts true so the first tick paints.
        questFailed  = true;
    }

    // ========== SCREEN ENTER (reset camera for the given screen) ==========
    private static void onGameKey(int keyBits) {
        // 공통 초기화
        waterLevel = 0;
        minimapScale = -16;
        mapZoom = -19;
        dialogClosing =  questComplete = false;
        trapTimer = 1500;

        // 리로드 취소
        if (keyBits == 2101 && night) {
            night = false;
            clipX  = 200;
            clipY   = 2000;
            answerIndex        = 200;
            return;
        }

        drawShadow      = false;
        staminaTimer    = hungerLevel     = 0;
        messageSkipped    = false;
        drawColor = lastMessage = messageTimer = 0;
        dialogChoice = false;
        if (keyBits == 2096 || keyBits == 2101) {
            autoRepeat = true;
            centerCamera(keyBits, true);
            if (keyBits == 2096) clampCameraToIcons();
            else               clampCamera();
        }
    }

    // ========== GAME TICK UPDATE ==========
    private static void updateMapScreen(int ticksElapsed, int keyBits) {
        if (keyBits == 2101) {
            if (mapVisible) {
                if (!questUpdated) {
                    rewardTimer += ticksElapsed;
                    while (rewardTimer >= 100) {
                        if (mapScrollY > 0) {
                            for (int i = 0; i < 2891; i++) {
                                // A cell counts as live when its value is above zero and not 64.
                                // Debris falls every 100 ms while mapScrollY is positive.
                                if (mapTiles[i] > 0 && mapTiles[i] != 64) {
                                    int pos = cellPosition(i);
                                    addDebrisSprite(pos >> 16 << 12, (short) pos << 12, 20);
                                }
                            }
                        }

                        rewardTimer -= 100;
                        mapScrollY -= 100;
                    }

                    mapWidth += ticksElapsed;
                    if (mapWidth >= 500) {
                        mapScrollY = 500;
                        mapWidth -= 500;

                        // Every 500 ms, every live cell is set to 64. Cells already holding 64 are
                        // also passed to markGridNeighbours again.
                        for (int i = 0; i < 2891; i++) {
                            if (mapTiles[i] > 0 && mapTiles[i] != 64)
                                mapTiles[i] = 64;
                        }

                        for (int i = 0; i < 2891; i++) {
                            if (mapTiles[i] == 64) {
                                markGridNeighbours(i);
                            }
                        }
                    }

                    boolean remaining = false;
                    for (int i = 0; i < 2891; i++) {
                        if (mapTiles[i] > 0 && mapTiles[i] != 64) {
                            remaining = true;
                            break;
                        }
                    }
                    // triggerCellEvents runs on the one tick when the last live cell disappears.
                    // After that, mapVisible stays false and this block no longer runs.
                    mapVisible = remaining;
                    if (!mapVisible) {
                        finishReveal();
                    }
                } else {
                    // A tick taken with questUpdated set is skipped and its elapsed time is dropped.
                    questUpdated = false;
                }
            }
            if (drawShadow) {
                trapDamage += ticksElapsed;
                while (trapDamage >= 50) {
                    if (answerIndex > 0) {
                        int hover = jumpHeight;
                        if (hover > -1) {
                            // questProgress holds 2-int records. The first packs x in its high 16 bits
                            // and a signed y in its low 16. The second packs the row in the top
                            // byte, a signed column in the next byte and listRow in the low 16
                            // bits.
                            for (int i = 0; i < 372; i += 2) {
                                int tempB = questProgress[i + 1];
                                int listRow = tempB & 0xFFFF;
                                int row = tempB >> 24;
                                int col = (tempB << 8) >> 24;
                                // hover packs the row in its high 16 bits and the column in its
                                // low 16.
                                if (row != hover >> 16 || col != (short) hover)
                                    continue;
                                int tempA = questProgress[i];
                                int tx = tempA >> 16 << 12;
                                int ty = (short) tempA << 12;

                                // 남은 에너지가 이 적의 단계 구간(200 단위)에 있을 때만
                                int stage = countPaths(row, col, i);
                                // Energy only counts while it lies in this enemy's 200-wide band
                                // (stage * 200, stage * 200 + 200]. With energy at 200 or below,
                                // only stage 0 qualifies.
                                if (answerIndex > stage * 200 && answerIndex <= stage * 200 + 200) {
                                    int damage = 15;
                                    int size = calcCellSize(getWorldLabel(row, listRow));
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
                                    size = calcCellSize(getWorldLabel(row, listRow));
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

                            // questTargets holds 11-int records (979 / 11 = 89 cells). Fields 0 and
                            // 1 are x and y, 2 is the type, 4 and 5 are neighbours, and 7 to 10
                            // are the top, bottom, left and right exits.
                            for (int i = 0; i < 979; i += 11) {
                                int idx = i / 11;
                                int listRow = getWorld(idx);
                                int neighA = questTargets[i + 4];
                                int neighB = questTargets[i + 5];
                                int r = questTargets[i + 2];
                                if (r < 14 && listRow == hover >> 16 &&
                                        (neighA == (short) hover || neighB == (short) hover)) {
                                    int tx = questTargets[i] << 12;
                                    int ty = questTargets[i + 1] << 12;
                                    if (answerIndex <= 200) {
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
                    trapDamage -= 50;
                    answerIndex -= 50;
                }
            }

            dialogIndex += ticksElapsed;

            trapTimer += ticksElapsed;

            // 이펙트 업데이트
            updateEntities(ticksElapsed);

            // 이벤트: 플래그가 비어 있을 때 1회 발동
            if (eventIndex == 1 && isBitClear(22)) {
                // The bit is set first so the dialog appears only once for each flag.
                setBit(22);
                setTitle(labels[139]);
                playSoundEffect(4, 1, 1);
                levelPreview = true;
            }
            if (eventTimer == 1 && isBitClear(23)) {
                setBit(23);
                setTitle(labels[140]);
                playSoundEffect(4, 1, 1);
                levelPreview = true;
            }
            int step = ticksElapsed;
            // 스킬 이펙트: 게이지 감소 및 파티클 생성
            if (groundY > -1) {
                waterSpeed += step;
                // The skill gauge of 2000 lasts 80 steps of 25 ms. Once it runs out, groundY
                // becomes -1 and the block stops.
                while (waterSpeed >= 25) {
                    if (clipY > 0)
                        spawnNodeParticles(groundY);
                    else
                        groundY = -1;

                    waterSpeed         -= 25;
                    clipY      -= 25;
                }
            }

            // 아이템 이펙트
            trapDelay += step;
            // This drains every 5 ms whether or not an item is active. A durability of 200 lasts
            // 40 steps.
            while (trapDelay >= 5) {
                if (clipX > 0)
                    spawnNodeParticles(jumpTimer);
                else
                    jumpTimer = -1;

                trapDelay         -= 5;
                clipX -= 5;
            }

            int interval = ticksElapsed;

            // 드롭: 방 종류에 따른 개수만큼 150 ms 간격으로 아이템 팝
            if (torchLit) {
                int roomIdx = getWorld(clipHeight);
                // At most one item pops per tick. Item n needs more than n * 150 ms, so the first
                // needs at least one tick of accumulated time.
                if (clipWidth > torchTimer * 150) {
                    int rx = questTargets[clipHeight * 11];
                    int ry = questTargets[clipHeight * 11 + 1];
                    addPulseSprite((staminaTimer >> 12) + rx, (hungerLevel >> 12) + ry, true);
                    torchTimer++;
                }
                int maxCount = 5;
                if (roomIdx == 2)
                    maxCount = 10;
                else if (roomIdx == 5) maxCount = 15;
                else if (roomIdx == 6) maxCount = 20;
                // Room 2 drops 10 items, room 5 drops 15, room 6 drops 20, and every other room
                // drops 5.
                if (torchTimer >= maxCount) {
                    torchLit = false;
                    clipWidth = 0;
                } else {
                    clipWidth += interval;
                }
            }

            // 보스 쿨다운 (2초)
            if (markerVisible) {
                compassAngle += ticksElapsed;
                if (compassAngle >= 2000) {
                    markerVisible = false;
                    compassAngle = 0;
                    // After the 2-second cooldown, minimapY is cleared to -1.
                    minimapY = -1;
                }
            }
        }

        // 카메라 업데이트: 15 ms 단위로 처리, 플레이 시작 시 중단
        waterLevel += ticksElapsed;
        // Time is consumed in 15 ms steps, and a remainder of 15 or less carries over. The loop
        // stops early when updateCamera starts play, leaving the rest in waterLevel.
        while (waterLevel > 15 && !updateCamera(keyBits)) {
            waterLevel -= 15;
        }
        // messageWaiting 해제: 카메라 오프셋이 0이 된 후
        if (messageWaiting && clockTimer == 0 && clockSpeed == 0) messageWaiting = false;

        if (keyBits == 2101 || keyBits == 2096) {
            // The screen repaints only on every second tick.
            if (questFailed) {
                paintScreen(keyBits);
                questFailed = false;
            } else {
                questFailed = true;
            }
        }
    }

    // ========== GAME CAMERA UPDATE (process one 15 ms camera step) ==========
    private static boolean updateCamera(int keyBits) {
        if (keyBits == 2101) {
            int cellIndex = getFirstNode(collectedGems) + totalCoins;
            // 새 방 진입 (스크롤 완료 상태)
            if (questActive && lightLevel == 0 && darknessAlpha == 0 && !dialogOpen) {
                questActive = false;
                drawWidth = questTargets[cellIndex * 11 + 0];
                drawHeight = questTargets[cellIndex * 11 + 1];
            }
            // 카메라 이동 완료 → 연결점 기준으로 카메라 재설정
            if (lightLevel == 0 && darknessAlpha == 0 && dialogOpen) {
                dialogOpen = false;
                drawWidth = questTargets[cellIndex * 11 + 0];
                drawHeight = questTargets[cellIndex * 11 + 1];
                int prevX = drawWidth, prevY = drawHeight;
                // npcY holds 4-int records: a pair of cell indices with the lower one first,
                // then the x and y of the point joining them. The comparison puts the pair in that
                // order before matching.
                for (int i = 0; i < 392; i += 4) {
                    if ((cellIndex > drawAnchor) ?
                            (npcY[i] == drawAnchor && npcY[i + 1] == cellIndex) :
                            (npcY[i + 1] == drawAnchor && npcY[i] == cellIndex)) {
                        prevX = npcY[i + 2]; prevY = npcY[i + 3]; break;
                    }
                }
                lightLevel = (drawWidth - prevX) << 12;
                darknessAlpha = (drawHeight - prevY) << 12;
                // Multiplying by 512 and shifting right by 9 leaves the coordinate unchanged
                // unless it overflows (40 * 512 >> 9 = 40). The camera places the point at (120,
                // 160), the same point resetState2 gives liftTarget and liftSpeed.
                int cx = 120 - (drawWidth * 512 >> 9), cy = 160 - (drawHeight * 512 >> 9);
                dayTime = staminaTimer; dayCount = hungerLevel;
                // Each offset is the old camera minus the new target, so the next line puts the
                // camera back exactly where it was. The view then pans smoothly as the offsets
                // decay to zero, instead of jumping.
                clockTimer = dayTime - (cx << 12); clockSpeed = dayCount - (cy << 12);
                staminaTimer = (cx << 12) + clockTimer; hungerLevel = (cy << 12) + clockSpeed;
            }
        }

        // 카메라 위치를 오프셋 기준으로 갱신
        if (clockTimer != 0 || clockSpeed != 0) {
            int tcx, tcy, targetY;
            if (keyBits == 2101) {
                int ci = getFirstNode(collectedGems) + totalCoins;
                tcx = questTargets[ci * 11 + 0];
                tcy = questTargets[ci * 11 + 1];
                if (dialogOpen) {
                    for (int i = 0; i < 392; i += 4) {
                        if ((ci > drawAnchor) ?
                                (npcY[i] == drawAnchor && npcY[i + 1] == ci) :
                                (npcY[i + 1] == drawAnchor && npcY[i] == ci)) {
                            tcx = npcY[i + 2]; tcy = npcY[i + 3];
                            dialogOpen = true; break;
                        }
                    }
                }
                targetY = 160; // 카메라 수직 기준 높이
            } else {
                tcx = questStates[drawX * 2];
                tcy = questStates[drawX * 2 + 1];
                targetY = 0x008C;
            }
            staminaTimer = ((120 - (tcx * 512 >> 9)) << 12) + clockTimer;
            hungerLevel = ((targetY - (tcy * 512 >> 9)) << 12) + clockSpeed;
        }
        {
            int yTarget, xTarget;
            if (autoRepeat) {
                yTarget = 5;
                xTarget = 0;
            } else {
                yTarget = 3;
                xTarget = 3;
            }
            if (messageWaiting) {
                // camOffsetY를 0xF0000 쪽으로 가속 이동
                int ti = clockSpeed, i = 0xF0000, num = i - ti;
                int sign = (num < 0 ? -1 : 1);
                num = sign * num;
                // The step is the distance already covered divided by 34, plus one pixel (4096).
                // It grows as the offset closes in, and it snaps to the target once the step
                // reaches the remaining distance. Starting at 0, the first step is 0 / 34 + 4096.
                int ni = ((i - num) / 34) + 4096;
                clockSpeed = ((ni >= num) ? i : ti + sign * ni);
            } else {
                // When autoRepeat is set, the vertical offset eases by 4096 >> 5 = 128 and the
                // horizontal by 4096 >> 0 = 4096. Otherwise both use 4096 >> 3 = 512.
                if (keyBits == 2101 && !autoRepeat) {
                    clockTimer = approach(clockTimer, 0, 16, 4096);
                    clockSpeed = approach(clockSpeed, 0, 16, 4096);
                } else {
                    clockTimer = approach(clockTimer, 0, 4096 >> xTarget, 4096);
                    clockSpeed = approach(clockSpeed, 0, 4096 >> yTarget, 4096);
                }
                lightLevel = approach(lightLevel, 0, 64, 4096);
                darknessAlpha = approach(darknessAlpha, 0, 64, 4096);
            }
        }

        // 펄스 Z 오프셋
        if (keyBits == 2096) {
            if (lastMessage == 0 && drawColor == 0) {
                // messageTimer swings between 0 and 0x14000. It moves only while the facing slide
                // offsets are both zero.
                if (messageTimer <= 0) dialogChoice = true;
                else if (messageTimer >= 0x014000) dialogChoice = false;
                if (dialogChoice)
                    messageTimer = approach(messageTimer, 0x14000, 16, 0x0800);
                else
                    messageTimer = approach(messageTimer, 0, 16, 0x0800);
            }
            lastMessage = approach(lastMessage, 0, 128, 4096);
            drawColor = approach(drawColor, 0, 128, 4096);
        }

        // autoRepeat affects exactly one camera step after a reset or screen entry.
        if (autoRepeat) autoRepeat = false;

        // Returning true stops the caller's 15 ms loop once play begins.
        if (messageWaiting) {
            messageWaiting = false;
            beginPlay();
            return true;
        }

        if (messageSkipped) {
            resetCursor();
            messageSkipped = false;
        }
        if (keyBits == 2096) clampCameraToIcons();
        else               clampCamera();

        return false;
    }

    // ========== PLAYER MOVEMENT (direction input) ==========
    private static void handleMove(int key, int deltaX, int deltaY) {
        // Input is ignored while dragging. Horizontal input wins over vertical.
        if (trapTriggered) return;
        int screenDeg = key;
        if (screenDeg == 2101) {
            // Nothing moves until the previous camera travel has finished.
            if (lightLevel == 0 && darknessAlpha == 0 && !dialogOpen) { // 카메라 이동 완료 후에만

                int dy = deltaY;
                int dx = deltaX;
                int i = getFirstNode(collectedGems) + totalCoins;

                int destLeft = questTargets[i * 11 + 9];
                int destRight = questTargets[i * 11 + 10];
                int destTop = questTargets[i * 11 + 7];
                int destBottom = questTargets[i * 11 + 8];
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
                if (nextCell >= 0 && isCellOccupied(getFirstNode(collectedGems)
                        + nextCell)
                        || nextCell == -2 && isWorldCompleted(collectedGems - 1)
                        || nextCell == -3 && isWorldCompleted(collectedGems)) {
                    int dest = i;
                    if (nextCell == -3) {
                        dest++;
                    } else if (nextCell == -2) {
                        dest--;
                    } else {
                        dest = getFirstNode(collectedGems) + nextCell;
                    }

                    int cellRef = i;
                    int dir = nextCell;
                    nextCell = dest;
                    int v = questTargets[nextCell * 11 + 2];
                    // Types 8 and 12 never move the player. In rooms 1 and 3 they only raise
                    // eventIndex or eventTimer, and the sound plays the first time only. Elsewhere
                    // they start a reward, at most once per coinStates entry.
                    if (v == 8 || v == 12) {

                        if (collectedGems == 1) {
                            if (eventIndex != 1) {
                                playSoundEffect(8, 1, 1);
                            }
                            eventIndex = 1;
                            return;
                        } else if (collectedGems == 3) {
                            if (eventTimer != 1) {
                                playSoundEffect(8, 1, 1);
                            }
                            eventTimer = 1;
                            return;
                        } else if (collectedGems == 5 && v == 8) {
                            // Room 5 with type 8 uses the entry for room 4. Unlike the other
                            // rooms, it does not wait for a pending reward to finish.
                            if (coinStates[collectedGems - 1] < 1) {
                                clipHeight = nextCell;
                                torchLit = true;
                                torchTimer = 0;
                                coinStates[collectedGems - 1]++;
                                if (coinStates[collectedGems - 1] >= 1) {
                                    jumpTimer = nextCell;
                                    clipX = 200;
                                    playSoundEffect(8, 1, 1);
                                    return;
                                }
                            }
                        } else {
                            if (!torchLit && coinStates[collectedGems] < 1) {
                                clipHeight = nextCell;
                                torchLit = true;
                                torchTimer = 0;
                                coinStates[collectedGems]++;
                                if (coinStates[collectedGems] >= 1) {
                                    jumpTimer = nextCell;
                                    clipX = 200;
                                    playSoundEffect(8, 1, 1);
                                }
                            }
                        }
                        return;
                    }
                    // Types 15 to 19 in a locked room start transition 1 to 5 and remember where
                    // the move was headed. In an unlocked room the move goes ahead normally.
                    if (v >= 15 && v <= 19) {// 특수 셀: 잠긴 방이면 전환 시작

                        if (!isWorldCompleted(getWorld(nextCell))) {
                            healTimer = dir;
                            recoveryTimer = questTargets[nextCell
                                    * 11 + 0];
                            health = questTargets[nextCell
                                    * 11 + 1];

                            startCameraEvent(v - 14);
                            return;
                        }
                    }

                    if (v == 10 || v == 11) {

                        int type = questTargets[cellRef * 11 + 2];
                        // 출발 셀과 도착 셀이 모두 10/11이면 이동하지 않음
                        if (type == 10 || type == 11)
                            return;
                    }
                    int prevX = questTargets[i * 11];
                    int prevY = questTargets[i * 11 + 1];

                    if (dir == -2) {
                        // The offset is computed before collectedGems is decremented. It is the
                        // position of cell i - 1 counted from the previous room's first index.
                        setPlayerCell(-1, i - getFirstNode(collectedGems - 1) - 1);
                    } else if (dir == -3) {
                        // Offset 0 means cell i + 1 must be the next room's first cell.
                        setPlayerCell(1, 0);
                    } else {

                        totalCoins = dir;
                    }

                    dayTime = staminaTimer;
                    dayCount = hungerLevel;

                    int nextX = questTargets[nextCell * 11];
                    int nextY = questTargets[nextCell * 11 + 1];

                    for (int j = 0; j < 392; j += 4) {
                        if ((nextCell > i)
                                ? (npcY[j] == i && npcY[j + 1] == nextCell)
                                : (npcY[j + 1] == i && npcY[j] == nextCell)) {
                            nextX = npcY[j + 2];
                            nextY = npcY[j + 3];

                            dialogOpen = true;
                            break;
                        }
                    }
                    drawAnchor = i;
                    drawWidth = nextX;
                    drawHeight = nextY;

                    lightLevel = (nextX - prevX) << 12;
                    darknessAlpha = (nextY - prevY) << 12;

                    int cx = 120 - (nextX * 512 >> 9);
                    int cy = 160 - (nextY * 512 >> 9);
                    clockTimer = dayTime - (cx << 12);
                    clockSpeed = dayCount - (cy << 12);
                    staminaTimer = ((120 - (nextX * 512 >> 9)) << 12) + clockTimer;
                    hungerLevel = ((160 - (nextY * 512 >> 9)) << 12) + clockSpeed;
                } else if (nextCell == -2 &&
                        isWorldCompleted(collectedGems - 1)) {
                    collectedGems--;
                }
            }
        } else {
            if (deltaX != 0) {
                drawY = drawX;
                drawX += deltaX;
                // There are seven facings, 0 to 6, and the index wraps at both ends.
                if (drawX >= 7)
                    drawX = 0;
                if (drawX < 0)
                    drawX = 6;

                centerCamera(key, false);
                int curInst = getSelectedIndex(0);
                // The current instance is saved only for panels 0 to 4.
                if (bossY < 5)
                    trapX[bossY] = curInst;
                bossY = drawX;
                prepareMenu(false, true, false);
            }
            int deltaY2 = deltaY;
            if (deltaY2 > 0)
                scrollNext(0);
            if (deltaY2 < 0)
                scrollPrevious(0);
        }
    }

    // ========== ROOM TRANSITION ==========
    private static boolean setPlayerCell(int k, int i) {
        collectedGems += k;
        // The room index wraps from 7 back to 0. There is no wrap below 0.
        if (collectedGems >= 7)
            collectedGems = 0;
        totalCoins = i;
        // A non-zero offset makes the next camera step recompute the camera position.
        clockTimer = 1;
        selectMenuItem();
        return false;
    }

    // ========== MAP HELPERS ==========
    // Area in pixels of a sprite. A plain map tile (22 by 18) stays at or below 400.
    private static int calcCellSize(int spriteId) {
        return getSpriteWidth(spriteId) * getSpriteHeight(spriteId);
    }

    // True when the map node (an index over all worlds) is unlocked, so the cursor may move onto it.
    private static boolean isCellOccupied(int node) {
        int world = getWorld(node);
        return isNodeUnlocked(world, getNodeInWorld(node));
    }

    // ========== CAMERA CENTER (aim camera at current cursor position) ==========
    private static void centerCamera(int key, boolean accel) {

        dayTime = staminaTimer;
        dayCount = hungerLevel;
        int cx, cy, targetY;
        if (key == 2101) {
            int si = getFirstNode(collectedGems) + totalCoins;
            cx = questTargets[si * 11 + 0];
            cy = questTargets[si * 11 + 1];
            drawWidth = cx;
            drawHeight = cy;
            targetY = 160; // 카메라 수직 기준 높이
        } else {
            cx = questStates[drawX * 2];
            cy = questStates[drawX * 2 + 1];
            targetY = 0x008C;
        }

        int scX = 120 - (cx * 512 >> 9);
        int scY = targetY - (cy * 512 >> 9);

        // Without accel, the camera stays where it was and the offsets pan it to the target. On
        // screen 2101, these offsets also block movement until they reach zero.
        if (!accel) {
            clockTimer = dayTime - (scX << 12);
            clockSpeed = dayCount - (scY << 12);
            if (key == 2101) {
                lightLevel = clockTimer;
                darknessAlpha = clockSpeed;
            } else {
                int pcx = questStates[drawY * 2];
                int pcy = questStates[drawY * 2 + 1];
                drawColor = (cx - pcx) << 12;
                lastMessage = (cy - pcy) << 12;
            }
        } else {
            // With accel, the camera snaps straight to the target.
            clockTimer = 0;
            clockSpeed = 0;
            if (key == 2101) {
                lightLevel = 0;
                darknessAlpha = 0;
            } else {
                drawColor = 0;
                lastMessage = 0;
            }
        }

        staminaTimer = ((120 - (cx * 512 >> 9)) << 12) + clockTimer;
        hungerLevel = ((targetY - (cy * 512 >> 9)) << 12) + clockSpeed;
    }

    // ========== VIEW SHIFT (move camera by the change of newViewX/Y) ==========
    private static void setView(int key, boolean toggle, int newViewX, int newViewY) {
        if (toggle) {
            questComplete = true;
            int dx = newViewX - liftTarget;
            int dy = newViewY - liftSpeed;
            liftTarget = newViewX;
            liftSpeed = newViewY;
            // Moving the camera by the same amount as the view origin keeps the content fixed on
            // screen. With toggle false, only the new values are stored.
            staminaTimer += dx << 12;
            hungerLevel += dy << 12;

            if (key != 2096) clampCamera();
            else               clampCameraToIcons();
        } else {
            liftTarget = newViewX;
            liftSpeed = newViewY;
        }
    }

}
