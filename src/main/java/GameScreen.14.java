import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so there is one game per process. Positions passed to addTimedNode use 12
 * fractional bits (px << 12). Board cells are 28x27 px in 8 columns starting at x=8, y=lavaLevel,
 * and a cell's index is row * 8 + column.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

    /**
     * Sets the touch regions for a screen. The region ids chosen here are the keyIndex values
     * handleCommand tests for the same screen, so they must change together.
     */
    private static void paintScreen(int screenId) {
        enemySpawnTimer = 1;
        if (screenId == 2002) {
            if (levelUp) {
                int qLen = nextLevelExperience;
                for (int c = 0; c < 3; c++) {
                    for (int n = 0; n < qLen; n++) {
                        // Queue cells are 58 px squares in 3 columns with id n * 3 + c. Normally
                        // only alternating cells and the n + c == 2 cell respond; the bossPhase /
                        // 2064 case with eventTimes[0] == 1 makes every cell respond.
                        if ((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1
                        || (n + c) % 2 != 0 || n + c == 2)
                            setTouchArea(n * 3 + c, 26 + c * 58, 80 + n * 58, 58, 58, 0, 20);
                    }
                }
            }
            else {
                int idx = rowCount();
                for (int bx = 0; bx < 8; bx++)
                    for (int by = 0; by < idx; by++)
                        setTouchArea((by << 3) + bx, 8 + bx * 28, lavaLevel + by * 27, 28, 27, 0, 20);
                int i1 = lavaLevel + rowCount() * 27;
                // Id cellCount() covers the area from the board's bottom edge down to the 320
                // px screen bottom. handleCommand maps this id to fillRowsUp, and id
                // cellCount() + 1 to fillRowsDown.
                setTouchArea(cellCount(), 64, i1, 112, 320 - i1, 0, 20);
                i1 = lavaLevel;
                setTouchArea(cellCount() + 1, 64, i1, 112, i1, 0, 36);
            }
            return;
        }
        if (screenId == 2096) {
            for (int i = 0; i < 7; i++)
                setTouchArea(i, (staminaTimer >> 12) + questStates[i << 1], (hungerLevel >> 12) + questStates[(i << 1) + 1], 40, 40, 0, 3);
            setTouchArea(7, 80, 160, 30, 30, 0, 10);
            setTouchArea(8, 160, 160, 30, 30, 0, 6);
            setTouchArea(9, 120, 140 - getFontHeight(0), 30, 30, 0, 33);
            setTouchArea(10, 120, 180 + getFontHeight(0), 30, 30, 0, 17);
            return;
        }
        if (screenId == 2101) {
            // questTargets holds 11 ints per node: [0] x, [1] y, [2] type, and [4], [5] the values
            // passed to isNodeUnlocked. With 89 nodes the array needs at least 979 entries.
            for (int i = 0; i < 89; i++) {
                int iX = (staminaTimer >> 12) + questTargets[i * 11];
                int iY = (hungerLevel >> 12) + questTargets[i * 11 + 1];
                int iT = questTargets[i * 11 + 2];
                boolean unlocked = false;
                // Types 15..21 give iDx 1..7, but only iDx 1..5 can meet the condition. A matching
                // node gets an 80x80 region shifted by its npcX pair instead of the usual
                // 40x40.
                if (iT > 14 && iT <= 21) {
                    int iDx = iT - 14;
                    if (iDx < 3 && isWorldAvailable(iDx - 1) && !isWorldCompleted(iDx - 1)
                      || iDx == 3 && (isWorldAvailable(iDx - 1) || isWorldAvailable(iDx))
                      && !isWorldCompleted(iDx) || iDx == 4 && (isWorldAvailable(iDx)
                      || isWorldAvailable(iDx + 1)) && !isWorldCompleted(iDx + 1) || iDx == 5
                      && isWorldAvailable(iDx + 1) && !isWorldCompleted(iDx + 1)) {
                        iX += npcX[iDx - 1 << 1];
                        iY += npcX[(iDx - 1 << 1) + 1];
                        setTouchArea(i, iX, iY, 80, 80, 0, 3);
                        unlocked = true;
                    }
                }
                if (unlocked == false)
                    setTouchArea(i, iX, iY, 40, 40, 0, 3);
            }
            return;
        }
        if (screenId == 2064 && ladderCount == 0) {
            getFontHeight(1024);
            int rH = getCurrentItemY();
            int wM = 0;
            int rA = 0;
            String label;
            for (int idx = 0; idx < 3; idx++) {
                if ((label = stageLabel(idx)) != null) {
                    rA++;
                    if (measureText(1024, label) > wM)
                        wM = measureText(1024, label);
                }
            }
            wM += 30;
            // This centres the rows vertically and points at the middle of the first row. For
            // example, with 3 labels and rH = 20: (320 - 60) / 2 + 10 = 140.
            int sY = (320 - rA * rH >> 1) + rH / 2;
            for (int idx = 0; idx < 3; idx++) {
                if ((label = stageLabel(idx)) != null) {
                    // The region id is idx, not the running count, so a missing label leaves a
                    // gap. Id 0..2 still maps to ladderCount 1..3 in handleCommand.
                    setTouchArea(idx, 120, sY, wM, rH, 0, 3);
                    sY += rH;
                }
            }
            return;
        }
        if (screenId == 2001 || screenId == 2149)
            setTouchArea(0, 0, 0, 240, 320, 0, 20);
    }

    private static void handleCommand(int screenId, int keyIndex) {
        if (screenId == 2002) {
            // The order matters: the finished stage blocks everything, then a pending queue or
            // move takes the tap before the board sees it.
            if (bossPhase == 2 && minimapX == 5 && moveBlocked)
                return;
            if (levelUp) {
                resolveMove();
                return;
            }
            if (popupVisible) {
                placePending(false, keyIndex);
                return;
            }
            if (levelSelectOpen && !shopOpen) {
                if (keyIndex == cellCount() && bossY != 2
                && (bossPhase != 2 || minimapX != 5))
                    fillRowsUp();
                else if (keyIndex == cellCount() + 1 && bossY == 3)
                    fillRowsDown();
                else if (keyIndex >= 0 && keyIndex < cellCount())
                    placeBlock(keyIndex, false);
                // Any board command drops the drag selection that pointerDragged2 extends.
                coins = -1;
            }
            return;
        }
        if (screenId == 2096 || screenId == 2101) {
            if (bossActive == false)
                return;
            int cmdIdx = keyIndex;
            int savedScreen = screenId;
            if (screenId == 2096) {
                if (cmdIdx < 7) {
                    drawY = drawX;
                    drawX = cmdIdx;
                    bossY = cmdIdx;
                    prepareMenu(false, true, false);
                    centerCamera(savedScreen, false);
                }
                return;
            }
            int rowI = getWorld(cmdIdx);
            int colI = getNodeInWorld(cmdIdx);
            int pA = questTargets[cmdIdx * 11 + 4];
            int pB = questTargets[cmdIdx * 11 + 5];
            // Tapping the node that is already selected enters it instead of selecting it again.
            if (totalCoins == colI && collectedGems == rowI) {
                enterNode();
                return;
            }
            // A node responds only if one of its two linked bits is set for its row.
            if (!isNodeUnlocked(rowI, pA) && !isNodeUnlocked(rowI, pB))
                return;
            int targetT;
            if ((targetT = questTargets[cmdIdx * 11 + 2]) == 8 || targetT == 12) {
                if (rowI == 1) {
                    // The sound plays only when the state actually changes, so repeated taps stay
                    // silent.
                    if (eventIndex != 1)
                        playSoundEffect(8, 1, 1);
                    eventIndex = 1;
                    return;
                }
                if (rowI == 3) {
                    if (eventTimer != 1)
                        playSoundEffect(8, 1, 1);
                    eventTimer = 1;
                    return;
                }
                else if (rowI == 5 && targetT == 8) {
                    // Row 5 type 8 nodes use slot rowI - 1 (slot 4), not slot rowI like the branch
                    // below. This branch also ignores torchLit.
                    if (coinStates[rowI - 1] >= 1)
                        return;
                    clipHeight = cmdIdx;
                    torchLit = true;
                    torchTimer = 0;
                    coinStates[rowI - 1]++;
                    // This test is true only when the level was exactly 0 before the increment.
                    if (coinStates[rowI - 1] >= 1) {
                        jumpTimer = cmdIdx;
                        clipX = 200;
                        playSoundEffect(8, 1, 1);
                    }
                    return;
                }
                else if (!torchLit && coinStates[rowI] < 1) {
                    clipHeight = cmdIdx;
                    torchLit = true;
                    torchTimer = 0;
                    coinStates[rowI]++;
                    if (coinStates[rowI] >= 1) {
                        jumpTimer = cmdIdx;
                        clipX = 200;
                        playSoundEffect(8, 1, 1);
                    }
                    return;
                }
                return;
            }
            else if (targetT >= 15 && targetT <= 19 && !isWorldCompleted(getWorld(cmdIdx))) {
                collectedGems = rowI;
                healTimer = colI;
                recoveryTimer = questTargets[cmdIdx * 11];
                health = questTargets[cmdIdx * 11 + 1];
                startCameraEvent(targetT - 14);
                return;
            }
            else {
// select this node and store the camera offset that centres it on screen
                collectedGems = rowI;
                totalCoins = colI;
                dayTime = staminaTimer;
                dayCount = hungerLevel;
                int nX = questTargets[cmdIdx * 11];
                int nY = questTargets[cmdIdx * 11 + 1];
                drawWidth = nX;
                drawHeight = nY;
                // nX * 512 >> 9 equals nX, so tX is the view origin that puts the node at the
                // screen centre (120, 160).
                int tX = 120 - (nX * 512 >> 9);
                int tY = 160 - (nY * 512 >> 9);
                clockTimer = dayTime - (tX << 12);
                clockSpeed = dayCount - (tY << 12);
                // This sum equals dayTime, so the view does not move here. The remaining
                // distance is kept in clockTimer.
                staminaTimer = (tX << 12) + clockTimer;
                hungerLevel = (tY << 12) + clockSpeed;
            }
            return;
        }
        else if (screenId == 2064) {
            if (ladderCount == 0) {
                if (keyIndex == 0) {
                    ladderCount = 1;
                    buildStageScreen();
                    paintScreen(2064);
                    return;
                }
                if (keyIndex == 1) {
                    ladderCount = 2;
                    buildStageScreen();
                    paintScreen(2064);
                    return;
                }
                if (keyIndex == 2) {
                    ladderCount = 3;
                    buildStageScreen();
                    paintScreen(2064);
                    return;
                }
            }
        }
        else if (screenId == 2001 || screenId == 2149) {
            if (keyIndex == 0)
                sendAction(screenId, 3);
        }
    }

    /**
     * One frame of the current non-menu screen, run while the game has the input: update does
     * the screen's work with the smoothed frame time in keyCode, then a repaint is requested.
     * needsCursor is set once play has been ended (beginPlay); it is taken here, and the false
     * return makes run go back to the menu root 1000.
     */
    private static boolean updateState() {
        if (needsCursor) {
            needsCursor = false;
            return false;
        }
        update(keyCode);
        hideNotified = true;
        return true;
    }

    /**
     * The key counterpart of handleCommand: action 1 is fire, 2 a direction key (its direction is
     * in bulletTimer and bulletRange), 3 the left soft key and 4 the right one. handleAction sends
     * what no focused control has taken, and handleCommand sends action 3 for a tap anywhere on
     * screens 2001 and 2149.
     */
    private static void sendAction(int screenId, int action) {
        if (screenId == 2001) {
            // Skipping the intro does what update does when its 3000 ms have run out.
            if (action == 1 || action == 3) {
                explosionX = 0;
                changeScreen(2006, false);
            }
            return;
        }
        if (screenId == 2149) {
            // An event that has reached state 4 waits for the player (event 1 for up to an hour),
            // and the action ends it.
            if ((action == 1 || action == 3) && dashCooldown == 4)
                beginStep();
            return;
        }
        if (screenId == 2002) {
            // The same order as handleCommand: the finished stage blocks everything, then the 3x3
            // picker and a held item take the keys before the board does.
            if (bossPhase == 2 && minimapX == 5 && moveBlocked)
                return;
            if (action == 4) {
                resetAndRepaint();
                return;
            }
            if (levelUp) {
                if (action == 2) {
                    // The picker cursor stays on the 3x3 grid.
                    experience = max(0, min(2, experience + bulletTimer));
                    experienceLevel = max(0, min(2, experienceLevel + bulletRange));
                }
                else if (action == 1)
                    resolveMove();
                return;
            }
            if (action == 3 && weaponType == 67) {
                // Command 67 (a power-up is held) opens the picker; an item still being placed
                // goes back into it.
                fillQueue(true);
                return;
            }
            if (popupVisible) {
                if (action == 1)
                    placePending(true, -1);
                return;
            }
            // shiftPiece and dropCursorBlock check on their own that the board takes input.
            if (action == 2)
                shiftPiece(bulletTimer, bulletRange);
            else if (action == 1)
                dropCursorBlock();
            return;
        }
        if (screenId == 2096 || screenId == 2101) {
            if (action == 4) {
                resetAndRepaint();
                return;
            }
            if (bossActive == false)
                return;
            if (action == 2)
                handleMove(screenId, bulletTimer, bulletRange);
            // Fire on the world map enters the selected node, as a tap on it does.
            else if (action == 1 && screenId == 2101)
                enterNode();
        }
    }

    private static void pointerDragged2(int screenId, int by, int bz)
    {
        // These guards mirror handleCommand's board checks. While raceStarted is set, dragging is
        // blocked until lapTime reaches 75.
        if (screenId == 2002 && !levelUp
        && (!popupVisible && (bossPhase != 2 || minimapX != 5 || moveBlocked != true))
        && levelSelectOpen == true && shopOpen != true && (!raceStarted || lapTime >= 75) && braking != true) {
            if (isAdjacentFilled(by, bz) && coins > -1 && coins < cellCount())
                placeBlock(coins, false);
            else {
                // A drag that leaves the chain clears the whole selection: the match count, plus
                // the face-up and locked flags of every cell.
                trackLength = 0;
                for (int i = 0; i < cellCount(); i++) {
                    unmark(i);
                    unmarkPreview(i);
                }
                coins = -1;
            }
        }
    }

    private static void pointerPressed2(int screenId, int by, int bz) {
        // && binds tighter than ||, so 2101 always passes and 2096 passes only without a pending
        // confirmation.
        if (screenId == 2101 || screenId == 2096 && trapTriggered == false)
            setView(screenId, false, by, bz);
    }

    private static void clearPending(int screenId) {
        if (screenId == 2101 || screenId == 2096 && trapTriggered != true)
            return;
        trapTriggered = false;
    }

    private static void pointerReleased2 (int screenId, int by, int bz) {
        if (screenId == 2101 || screenId == 2096 && trapTriggered != true) {
            setView(screenId, true, by, bz);
            return;
        }
        if (screenId == 2002 && !levelUp && !popupVisible) {
            if (bossPhase != 2 || minimapX != 5 || moveBlocked != true)
                resetAt(by, bz);
        }
        else if (screenId == 2002)
            resetAt(by, bz);
    }

    private static void addRouteMarker(int cell, int nextCell) {
        if (nextCell != -1) {
            int a;
            if (cell % 8 == nextCell % 8) {
                // The duration is 250 plus up to 150, scaled by distance. For 4 rows apart on an
                // 8-row board: (4 << 12) / 8 = 2048, half is 1024, 300 * 1024 >> 12 = 75, so a =
                // 325.
                a = 250 + (300 * (abs((cell / 8 - nextCell / 8 << 12) / rowCount()) / 2) >> 12);
            } else {
                a = 250 + (300 * (abs(cell % 8 - nextCell % 8 << 12) / 8) / 2 >> 12);
            }
            int srcD;
            // Any existing mark on the source cell is removed before the moving node is added.
            if ((srcD = getMark(cell)) > -1)
                clearMark(cell, srcD);
            addTimedNode(10, a, cell, a - 250, getCard(cell), 0, 0);
            return;
        }
        addTimedNode(3, 250, cell, 0, 0, 0, 0);
    }

    private static void spawnBurst(int themCloset, int monsterId, int numMonsters, int params) {
        // 106496 is 26 px; subtracting 53248 (13 px) below centres the spread on the burst point.
        int bX = nextRandom() % 106496;
        int bY = nextRandom() % 106496;
        int ctrX = (120 << 12) + bX;
        int ctrY = (monsterId << 12) + bY;
        addTimedNode(4, 550, 5 * (ctrX - ((120 << 12) + 53248) << 1) >> 1, 5 * (ctrY - ((monsterId << 12) + 53248) << 1) >> 1, ctrX, ctrY, 6 << 16 & ~0xffff | numMonsters & 0xffff);
    }

    private static void addUnitSprite(int attackedCell, int justKilledCell, int moveNotAttack, int justDefinedCell) {
        int fX = nextRandom() % 28;
        int fY = nextRandom() % 27;
        // The end point is random inside the cell, the start point is the cell centre (+14, +13),
        // and the velocity is 5 times the difference.
        int finalX = 8 + attackedCell % 8 * 28 + fX << 12;
        int finalY = lavaLevel + attackedCell / 8 * 27 + fY << 12;
        int startX = 8 + attackedCell % 8 * 28 + 14 << 12;
        int startY = lavaLevel + attackedCell / 8 * 27 + 13 << 12;
        int defX = 5 * (finalX - startX << 1) >> 1;
        int defY = 5 * (finalY - startY << 1) >> 1;
        int compassIdx = (moveNotAttack << 1) - 1;
        if (justDefinedCell != -1) {
            int a;
            if (attackedCell % 8 == justDefinedCell % 8)
                a = 250 + 300 * (abs(attackedCell - justDefinedCell) / 8);
            else
                a = 250 + 300 * (abs(attackedCell % 8 - justDefinedCell % 8) / 8);
            // The last argument packs two 16-bit halves: the delay in the high half, the cell in
            // the low half. Masking turns a -1 cell into 0xffff.
            addTimedNode(11, a, defX, defY, finalX, finalY, (a - 250) << 16 & ~0xffff | justKilledCell & 0xffff);
        } else
            addTimedNode(4, compassIdx * 50, defX, defY, finalX, finalY, moveNotAttack << 16 & ~0xffff | justKilledCell & 0xffff);
    }

    private static void addBeamSprite(int cell, int previousCell, int justDefinedCell) {
        int startX = 8 + cell % 8 * 28 + nextRandom() % 28 << 12;
        int startY = lavaLevel + cell / 8 * 27 + nextRandom() % 27 << 12;
        int targetX = 8 + cell % 8 * 28 + 14 << 12;
        int targetY = lavaLevel + cell / 8 * 27 + 13 << 12;
        int offsetX = 5 * ((startX - targetX) * 10) >> 1;
        int offsetY = 5 * ((startY - targetY) * 10) >> 1;
        if (justDefinedCell == -1)
            addTimedNode(5, 500, offsetX, offsetY, startX, startY, 0);
    }

    private static void addFlashSprite(int attackedCell, int justKilledCell, int cardId) {
        // This keeps the point within the inner part of the cell: x offset 7..20, y offset 6..18.
        int bX = 7 + nextRandom() % 14;
        int bY = 6 + nextRandom() % 13;
        int finalX = 8 + attackedCell % 8 * 28 + bX << 12;
        int finalY = lavaLevel + attackedCell / 8 * 27 + bY << 12;
        int startX = 8 + attackedCell % 8 * 28 + 14 << 12;
        int startY = lavaLevel + attackedCell / 8 * 27 + 13 << 12;
        int defX = 5 * (finalX - startX << 2) >> 1;
        int defY = 5 * (finalY - startY << 2) >> 1;
        int spd;
        if (justKilledCell == 0)
            spd = 20;
        else
            spd = 15;
        addTimedNode(6, 3000, defX, defY, finalX, finalY, spd << 16 & ~0xffff | justKilledCell & 0xffff);
    }

    private static void addIconSprite(int m) {
        addTimedNode(7, 250, m, 0, 0, 0, 0);
    }

    private static void addRingSprites(int i) {
        int fX = (8 + i % 8 * 28) << 12;
        int fY = (lavaLevel + i / 8 * 27 + 13) << 12;
        addTimedNode(9, 300, fX, fY, 0, fX, fY);
        // 114688 is 28 << 12, so the second ring sits on the cell's right edge and the first on
        // its left edge, both at mid-height.
        fX += 114688;
        addTimedNode(9, 300, fX, fY, 1, fX, fY);
    }

    private static void addDoubleRingSprites(int i) {
        addRingSprites(i);
        int iX = (8 + i % 8 * 28 + 14) << 12;
        int iY = (lavaLevel + i / 8 * 27) << 12;
        addTimedNode(9, 300, iX, iY, 2, iX, iY);
        // 110592 is 27 << 12, which gives the cell's bottom edge; the first of this pair is on the
        // top edge.
        iY += 110592;
        addTimedNode(9, 300, iX, iY, 3, iX, iY);
    }

    private static void addCursorSprite(int i) {
        int iX = 8 + i % 8 * 28 + 14;
        int iY = (lavaLevel + i / 8 * 27) + 27;
        addPulseSprite(iX, iY, false);
    }

    private static void addPulseSprite(int bX, int bY, boolean goUp) {
        int ctrX = bX << 12;
        int ctrY = bY << 12;
        int destY;
        if (goUp == true)
            destY = 80;
        else
            destY = lavaLevel + 81;
        destY <<= 12;
        // 368640 is 90 << 12. The last two arguments are the distance from the start to (90,
        // destY).
        addTimedNode(15, 700, ctrX, ctrY, 2, 368640 - ctrX, destY - ctrY);
        trapTimer = 0;
    }

    private static void addDebrisSprite(int source, int target, int attackedRow) {
        // attackedRow is a divisor here, so it must be positive or % throws ArithmeticException.
        addTimedNode(20, 450, source - (attackedRow << 12) + (nextRandom() % (attackedRow << 1) << 12),
        target + (attackedRow >> 1 << 12) - (nextRandom() % attackedRow << 12), attackedRow * -2048 - 2048 * (nextRandom() % attackedRow),
        75, 0);
    }

    private static void addSparkSprite(int iX, int iY) {
        // The horizontal speed ranges from -20 px (-81920) down to -58 px.
        int sX = -81920 - 2 * (nextRandom() % 20 << 12);
        addTimedNode(28, 150, iX << 12, iY << 12, sX, 0, 0);
    }

    private static int addTargetSprite(int iX, int iY) {
        // Throws ArithmeticException if cellCount() is 0.
        int dY = nextRandom() % cellCount();
        addTimedNode(25, 500, iX << 12, iY << 12, 8 + dY % 8 * 28 + 14 - iX << 12, lavaLevel + dY / 8 * 27 + 13 - iY << 12, 0);
        return dY;
    }

    private static void addLabelSprite(int attackedCell, int justDefinedCell, int attackedRow, int justKilledCell) {
        int startX = 8 + attackedCell % 8 * 28 + 14;
        int startY = lavaLevel + attackedCell / 8 * 27 + 13;
        int finalX = startX - 162;
        int finalY = startY - attackedRow;
        int ctrX = 159 + (nextRandom() & 7);
        int ctrY = 3;
        // ctrY = attackedRow - 3 plus an even offset 0..6 (nextRandom() & 6).
        ctrY = attackedRow - ctrY;
        ctrY += nextRandom() & 6;
        addTimedNode(23, 250, ctrX << 12, ctrY << 12, finalX << 12, finalY << 12, 747 + justKilledCell);
    }

    private static void addFlashBurst(int m) {
        addTimedNode(26, 300, m, 0, 0, 0, 0);
    }

    private static int addRandomTargetSprite(int iX, int iY) {
        int numTargets = 0;
        // Only the last 24 cells (bottom 3 rows) count. The first pass counts occupied cells and
        // the second picks the sT-th, so each occupied cell is equally likely. Returns -1 when
        // none are occupied.
        for (int c = cellCount() - 24; c < cellCount(); c++)
            if (getCard(c) > -1)
                numTargets++;
        if (numTargets == 0)
            return -1;
        int sT = nextRandom() % numTargets;
        numTargets = 0;
        for (int c = cellCount() - 24; c < cellCount(); c++) {
            if (getCard(c) > -1) {
                if (numTargets == sT) {
                    addTimedNode(22, 500, iX << 12, iY << 12, 8 + c % 8 * 28 + 14 - iX << 12,
                    lavaLevel + c / 8 * 27 + 13 - iY << 12, 0);
                    return c;
                }
                numTargets++;
            }
        }
        return -1;
    }

    private static void spawnStarfield(int bX) {
        // The band is 108 px (4 rows) centred on the board. With at least 4 rows, sD below stays
        // at least 1, so the division cannot hit zero.
        int bY = lavaLevel + (rowCount() * 27 - 108 >> 1);
        for (int r = 0; r < bX; r++) {
            int iX = 64 + nextRandom() % 112;
            int iY = bY + (nextRandom() % 108);
            int sD = lavaLevel + rowCount() * 27 - iY;
            int speed = 5000 + 5000 * (375 - (lavaLevel + rowCount() * 27)) / sD + 500;
            int bZ = 375 - iY;
            addTimedNode(21, speed, iX << 12, iY << 12, bZ << 12, 0, 0);
            int bB = 0;
            int bC = 0;
            if (iX < 36)
                bB = iX - 55;
            else if (iX > 92)
                bB = iX + 55;
            if (iY < bY - 27)
                bC = iY - 55;
            else if (iY > bY + 27)
                bC = iY + 55;
            if (bB != 0 || bC != 0) {
                if (bB == 0) bB = iX;
                if (bC == 0) bC = iY;
                addTimedNode(21, speed, bB << 12, bC << 12, bZ << 12, 1, 0);
            }
        }
    }
}
