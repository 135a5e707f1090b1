import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so there is one game per process. Positions passed to addNode use 12
 * fractional bits (px << 12). Board cells are 28x27 px in 8 columns starting at x=8, y=boardTop,
 * and a cell's index is row * 8 + column.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] valueTable;
    private static int valueCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageData = new byte[122211];
    private static int imageDataLength;
    private static byte[] inflatedData = new byte[122211];
    private static int readPosition = 0;
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static int screenState;
    private static int nextScreenState;
    private static int frameCounter;
    private static int tickCounter;
    private static int keyCode;
    private static boolean paused;
    private static int soundId;
    private static short[] shortTable;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static ByteArrayOutputStream outputStream;
    private static boolean dataLoaded;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int animationFrame;
    private static int animationTimer;
    private static int scoreValue;
    private static int levelValue;
    private static int comboCount;
    private static int bonusTimer;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static boolean redrawNeeded;
    private static boolean touchActive;
    private static int messageTimer;
    private static int messageId;
    private static int hintTimer;
    private static int pointerMode;
    private static int[] rowBuffer;
    private static boolean hasSecondary;
    private static int[] columnBuffer;
    private static int modeKind;
    private static int boardKind;
    private static int matchCount;
    private static int fillCount;
    private static boolean mergeReady;
    private static boolean pendingFlag;
    private static boolean waitingMove;
    private static boolean cutscene;
    private static int bonusCount2;
    private static boolean boardReady;
    private static int boardTop;
    private static int dpCount;
    private static boolean confirmPending;
    private static int[] itemLevels;
    private static int currentCell;
    private static int savedRound;
    private static int[] modeFlags;
    private static int bossStage;
    private static int bossState;
    private static int menuChoice;
    private static int activeItem;
    private static int moveTargetX;
    private static int moveTargetY;
    private static int savedRound2;
    private static int queueStep;
    private static boolean queueActive;
    private static int savedStateA;
    private static int savedStateB;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int camOffsetX;
    private static int camOffsetY;
    private static boolean hasPendingReward;
    private static int dropCount;
    private static int dropIndex;
    private static int itemDurability;
    private static int facingIndex;
    private static int prevFacingIndex;
    private static int anchorX2;
    private static int anchorY;
    private static int[] iconOffsets;
    private static int[] layoutData;
    private static int[] arrowOffsets;
    private static int levelKind;
    private static boolean stageFinished;

    /**
     * Sets the touch regions for a screen. The region ids chosen here are the keyIndex values
     * handleCommand tests for the same screen, so they must change together.
     */
    private static void paintScreen(int screenId) {
        pointerMode = 1;
        if (screenId == 2002) {
            if (queueActive) {
                int qLen = queueStep;
                for (int c = 0; c < 3; c++) {
                    for (int n = 0; n < qLen; n++) {
                        // Queue cells are 58 px squares in 3 columns with id n * 3 + c. Normally
                        // only alternating cells and the n + c == 2 cell respond; the boardKind /
                        // 2064 case with modeFlags[0] == 1 makes every cell respond.
                        if ((boardKind == 2 || peekScreen() == 2064) && modeFlags[0] == 1
                        || (n + c) % 2 != 0 || n + c == 2)
                            setHitRegion(n * 3 + c, 26 + c * 58, 80 + n * 58, 58, 58, 0, 20);
                    }
                }
            }
            else {
                int idx = getRowCount();
                for (int bx = 0; bx < 8; bx++)
                    for (int by = 0; by < idx; by++)
                        setHitRegion((by << 3) + bx, 8 + bx * 28, boardTop + by * 27, 28, 27, 0, 20);
                int i1 = boardTop + getRowCount() * 27;
                // Id getCellCount() covers the area from the board's bottom edge down to the 320
                // px screen bottom. handleCommand maps this id to fillRowsUp, and id
                // getCellCount() + 1 to fillRowsDown.
                setHitRegion(getCellCount(), 64, i1, 112, 320 - i1, 0, 20);
                i1 = boardTop;
                setHitRegion(getCellCount() + 1, 64, i1, 112, i1, 0, 36);
            }
            return;
        }
        if (screenId == 2096) {
            for (int i = 0; i < 7; i++)
                setHitRegion(i, (savedStateA >> 12) + iconOffsets[i << 1], (savedStateB >> 12) + iconOffsets[(i << 1) + 1], 40, 40, 0, 3);
            setHitRegion(7, 80, 160, 30, 30, 0, 10);
            setHitRegion(8, 160, 160, 30, 30, 0, 6);
            setHitRegion(9, 120, 140 - fontHeightFor(0), 30, 30, 0, 33);
            setHitRegion(10, 120, 180 + fontHeightFor(0), 30, 30, 0, 17);
            return;
        }
        if (screenId == 2101) {
            // layoutData holds 11 ints per node: [0] x, [1] y, [2] type, and [4], [5] the values
            // passed to hasBit. With 89 nodes the array needs at least 979 entries.
            for (int i = 0; i < 89; i++) {
                int iX = (savedStateA >> 12) + layoutData[i * 11];
                int iY = (savedStateB >> 12) + layoutData[i * 11 + 1];
                int iT = layoutData[i * 11 + 2];
                boolean unlocked = false;
                // Types 15..21 give iDx 1..7, but only iDx 1..5 can meet the condition. A matching
                // node gets an 80x80 region shifted by its arrowOffsets pair instead of the usual
                // 40x40.
                if (iT > 14 && iT <= 21) {
                    int iDx = iT - 14;
                    if (iDx < 3 && isCurrentOrUnlocked(iDx - 1) && !isUnlocked(iDx - 1)
                      || iDx == 3 && (isCurrentOrUnlocked(iDx - 1) || isCurrentOrUnlocked(iDx))
                      && !isUnlocked(iDx) || iDx == 4 && (isCurrentOrUnlocked(iDx)
                      || isCurrentOrUnlocked(iDx + 1)) && !isUnlocked(iDx + 1) || iDx == 5
                      && isCurrentOrUnlocked(iDx + 1) && !isUnlocked(iDx + 1)) {
                        iX += arrowOffsets[iDx - 1 << 1];
                        iY += arrowOffsets[(iDx - 1 << 1) + 1];
                        setHitRegion(i, iX, iY, 80, 80, 0, 3);
                        unlocked = true;
                    }
                }
                if (unlocked == false)
                    setHitRegion(i, iX, iY, 40, 40, 0, 3);
            }
            return;
        }
        if (screenId == 2064 && menuChoice == 0) {
            fontHeightFor(1024);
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
                    // gap. Id 0..2 still maps to menuChoice 1..3 in handleCommand.
                    setHitRegion(idx, 120, sY, wM, rH, 0, 3);
                    sY += rH;
                }
            }
            return;
        }
        if (screenId == 2001 || screenId == 2149)
            setHitRegion(0, 0, 0, 240, 320, 0, 20);
    }

    private static void handleCommand(int screenId, int keyIndex) {
        if (screenId == 2002) {
            // The order matters: the finished stage blocks everything, then a pending queue or
            // move takes the tap before the board sees it.
            if (boardKind == 2 && levelKind == 5 && stageFinished)
                return;
            if (queueActive) {
                applyPending();
                return;
            }
            if (waitingMove) {
                flushOutput(false, keyIndex);
                return;
            }
            if (boardReady && !cutscene) {
                if (keyIndex == getCellCount() && modeKind != 2
                && (boardKind != 2 || levelKind != 5))
                    fillRowsUp();
                else if (keyIndex == getCellCount() + 1 && modeKind == 3)
                    fillRowsDown();
                else if (keyIndex >= 0 && keyIndex < getCellCount())
                    placeBlock(keyIndex, false);
                // Any board command drops the drag selection that pointerDragged2 extends.
                bonusCount2 = -1;
            }
            return;
        }
        if (screenId == 2096 || screenId == 2101) {
            if (hasSecondary == false)
                return;
            int cmdIdx = keyIndex;
            int savedScreen = screenId;
            if (screenId == 2096) {
                if (cmdIdx < 7) {
                    prevFacingIndex = facingIndex;
                    facingIndex = cmdIdx;
                    modeKind = cmdIdx;
                    prepareMenu(false, true, false);
                    centerCamera(savedScreen, false);
                }
                return;
            }
            int rowI = rowOf(cmdIdx);
            int colI = columnOf(cmdIdx);
            int pA = layoutData[cmdIdx * 11 + 4];
            int pB = layoutData[cmdIdx * 11 + 5];
            // Tapping the node that is already selected enters it instead of selecting it again.
            if (savedRound == colI && currentCell == rowI) {
                enterSelectedCell();
                return;
            }
            // A node responds only if one of its two linked bits is set for its row.
            if (!hasBit(rowI, pA) && !hasBit(rowI, pB))
                return;
            int targetT;
            if ((targetT = layoutData[cmdIdx * 11 + 2]) == 8 || targetT == 12) {
                if (rowI == 1) {
                    // The sound plays only when the state actually changes, so repeated taps stay
                    // silent.
                    if (bossStage != 1)
                        playSoundEffect(8, 1, 1);
                    bossStage = 1;
                    return;
                }
                if (rowI == 3) {
                    if (bossState != 1)
                        playSoundEffect(8, 1, 1);
                    bossState = 1;
                    return;
                }
                else if (rowI == 5 && targetT == 8) {
                    // Row 5 type 8 nodes use slot rowI - 1 (slot 4), not slot rowI like the branch
                    // below. This branch also ignores hasPendingReward.
                    if (itemLevels[rowI - 1] >= 1)
                        return;
                    dropIndex = cmdIdx;
                    hasPendingReward = true;
                    dropCount = 0;
                    itemLevels[rowI - 1]++;
                    // This test is true only when the level was exactly 0 before the increment.
                    if (itemLevels[rowI - 1] >= 1) {
                        activeItem = cmdIdx;
                        itemDurability = 200;
                        playSoundEffect(8, 1, 1);
                    }
                    return;
                }
                else if (!hasPendingReward && itemLevels[rowI] < 1) {
                    dropIndex = cmdIdx;
                    hasPendingReward = true;
                    dropCount = 0;
                    itemLevels[rowI]++;
                    if (itemLevels[rowI] >= 1) {
                        activeItem = cmdIdx;
                        itemDurability = 200;
                        playSoundEffect(8, 1, 1);
                    }
                    return;
                }
                return;
            }
            else if (targetT >= 15 && targetT <= 19 && !isUnlocked(rowOf(cmdIdx))) {
                currentCell = rowI;
                savedRound2 = colI;
                moveTargetX = layoutData[cmdIdx * 11];
                moveTargetY = layoutData[cmdIdx * 11 + 1];
                startTransition(targetT - 14);
                return;
            }
            else {
// select this node and store the camera offset that centres it on screen
                currentCell = rowI;
                savedRound = colI;
                dragOriginX = savedStateA;
                dragOriginY = savedStateB;
                int nX = layoutData[cmdIdx * 11];
                int nY = layoutData[cmdIdx * 11 + 1];
                anchorX2 = nX;
                anchorY = nY;
                // nX * 512 >> 9 equals nX, so tX is the view origin that puts the node at the
                // screen centre (120, 160).
                int tX = 120 - (nX * 512 >> 9);
                int tY = 160 - (nY * 512 >> 9);
                camOffsetX = dragOriginX - (tX << 12);
                camOffsetY = dragOriginY - (tY << 12);
                // This sum equals dragOriginX, so the view does not move here. The remaining
                // distance is kept in camOffsetX.
                savedStateA = (tX << 12) + camOffsetX;
                savedStateB = (tY << 12) + camOffsetY;
            }
            return;
        }
        else if (screenId == 2064) {
            if (menuChoice == 0) {
                if (keyIndex == 0) {
                    menuChoice = 1;
                    buildStageScreen();
                    paintScreen(2064);
                    return;
                }
                if (keyIndex == 1) {
                    menuChoice = 2;
                    buildStageScreen();
                    paintScreen(2064);
                    return;
                }
                if (keyIndex == 2) {
                    menuChoice = 3;
                    buildStageScreen();
                    paintScreen(2064);
                    return;
                }
            }
        }
        else if (screenId == 2001 || screenId == 2149) {
            if (keyIndex == 0)
                handleKey(screenId, 3);
        }
    }

    private static void pointerDragged2(int screenId, int by, int bz)
    {
        // These guards mirror handleCommand's board checks. While mergeReady is set, dragging is
        // blocked until fillCount reaches 75.
        if (screenId == 2002 && !queueActive
        && (!waitingMove && (boardKind != 2 || levelKind != 5 || stageFinished != true))
        && boardReady == true && cutscene != true && (!mergeReady || fillCount >= 75) && pendingFlag != true) {
            if (isAdjacentFilled(by, bz) && bonusCount2 > -1 && bonusCount2 < getCellCount())
                placeBlock(bonusCount2, false);
            else {
                // A drag that leaves the chain clears the whole selection: the match count, plus
                // the face-up and locked flags of every cell.
                matchCount = 0;
                for (int i = 0; i < getCellCount(); i++) {
                    clearFaceUp(i);
                    clearLocked(i);
                }
                bonusCount2 = -1;
            }
        }
    }

    private static void pointerPressed2(int screenId, int by, int bz) {
        // && binds tighter than ||, so 2101 always passes and 2096 passes only without a pending
        // confirmation.
        if (screenId == 2101 || screenId == 2096 && confirmPending == false)
            setView(screenId, false, by, bz);
    }

    private static void clearPending(int screenId) {
        if (screenId == 2101 || screenId == 2096 && confirmPending != true)
            return;
        confirmPending = false;
    }

    private static void pointerReleased2 (int screenId, int by, int bz) {
        if (screenId == 2101 || screenId == 2096 && confirmPending != true) {
            setView(screenId, true, by, bz);
            return;
        }
        if (screenId == 2002 && !queueActive && !waitingMove) {
            if (boardKind != 2 || levelKind != 5 || stageFinished != true)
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
                a = 250 + (300 * (absOf((cell / 8 - nextCell / 8 << 12) / getRowCount()) / 2) >> 12);
            } else {
                a = 250 + (300 * (absOf(cell % 8 - nextCell % 8 << 12) / 8) / 2 >> 12);
            }
            int srcD;
            // Any existing mark on the source cell is removed before the moving node is added.
            if ((srcD = getMark(cell)) > -1)
                clearMark(cell, srcD);
            addNode(10, a, cell, a - 250, getCard(cell), 0, 0);
            return;
        }
        addNode(3, 250, cell, 0, 0, 0, 0);
    }

    private static void spawnBurst(int themCloset, int monsterId, int numMonsters, int params) {
        // 106496 is 26 px; subtracting 53248 (13 px) below centres the spread on the burst point.
        int bX = nextRandom() % 106496;
        int bY = nextRandom() % 106496;
        int ctrX = (120 << 12) + bX;
        int ctrY = (monsterId << 12) + bY;
        addNode(4, 550, 5 * (ctrX - ((120 << 12) + 53248) << 1) >> 1, 5 * (ctrY - ((monsterId << 12) + 53248) << 1) >> 1, ctrX, ctrY, 6 << 16 & ~0xffff | numMonsters & 0xffff);
    }

    private static void addUnitSprite(int attackedCell, int justKilledCell, int moveNotAttack, int justDefinedCell) {
        int fX = nextRandom() % 28;
        int fY = nextRandom() % 27;
        // The end point is random inside the cell, the start point is the cell centre (+14, +13),
        // and the velocity is 5 times the difference.
        int finalX = 8 + attackedCell % 8 * 28 + fX << 12;
        int finalY = boardTop + attackedCell / 8 * 27 + fY << 12;
        int startX = 8 + attackedCell % 8 * 28 + 14 << 12;
        int startY = boardTop + attackedCell / 8 * 27 + 13 << 12;
        int defX = 5 * (finalX - startX << 1) >> 1;
        int defY = 5 * (finalY - startY << 1) >> 1;
        int compassIdx = (moveNotAttack << 1) - 1;
        if (justDefinedCell != -1) {
            int a;
            if (attackedCell % 8 == justDefinedCell % 8)
                a = 250 + 300 * (absOf(attackedCell - justDefinedCell) / 8);
            else
                a = 250 + 300 * (absOf(attackedCell % 8 - justDefinedCell % 8) / 8);
            // The last argument packs two 16-bit halves: the delay in the high half, the cell in
            // the low half. Masking turns a -1 cell into 0xffff.
            addNode(11, a, defX, defY, finalX, finalY, (a - 250) << 16 & ~0xffff | justKilledCell & 0xffff);
        } else
            addNode(4, compassIdx * 50, defX, defY, finalX, finalY, moveNotAttack << 16 & ~0xffff | justKilledCell & 0xffff);
    }

    private static void addBeamSprite(int cell, int previousCell, int justDefinedCell) {
        int startX = 8 + cell % 8 * 28 + nextRandom() % 28 << 12;
        int startY = boardTop + cell / 8 * 27 + nextRandom() % 27 << 12;
        int targetX = 8 + cell % 8 * 28 + 14 << 12;
        int targetY = boardTop + cell / 8 * 27 + 13 << 12;
        int offsetX = 5 * ((startX - targetX) * 10) >> 1;
        int offsetY = 5 * ((startY - targetY) * 10) >> 1;
        if (justDefinedCell == -1)
            addNode(5, 500, offsetX, offsetY, startX, startY, 0);
    }

    private static void addFlashSprite(int attackedCell, int justKilledCell, int cardId) {
        // This keeps the point within the inner part of the cell: x offset 7..20, y offset 6..18.
        int bX = 7 + nextRandom() % 14;
        int bY = 6 + nextRandom() % 13;
        int finalX = 8 + attackedCell % 8 * 28 + bX << 12;
        int finalY = boardTop + attackedCell / 8 * 27 + bY << 12;
        int startX = 8 + attackedCell % 8 * 28 + 14 << 12;
        int startY = boardTop + attackedCell / 8 * 27 + 13 << 12;
        int defX = 5 * (finalX - startX << 2) >> 1;
        int defY = 5 * (finalY - startY << 2) >> 1;
        int spd;
        if (justKilledCell == 0)
            spd = 20;
        else
            spd = 15;
        addNode(6, 3000, defX, defY, finalX, finalY, spd << 16 & ~0xffff | justKilledCell & 0xffff);
    }

    private static void addIconSprite(int m) {
        addNode(7, 250, m, 0, 0, 0, 0);
    }

    private static void addRingSprites(int i) {
        int fX = (8 + i % 8 * 28) << 12;
        int fY = (boardTop + i / 8 * 27 + 13) << 12;
        addNode(9, 300, fX, fY, 0, fX, fY);
        // 114688 is 28 << 12, so the second ring sits on the cell's right edge and the first on
        // its left edge, both at mid-height.
        fX += 114688;
        addNode(9, 300, fX, fY, 1, fX, fY);
    }

    private static void addDoubleRingSprites(int i) {
        addRingSprites(i);
        int iX = (8 + i % 8 * 28 + 14) << 12;
        int iY = (boardTop + i / 8 * 27) << 12;
        addNode(9, 300, iX, iY, 2, iX, iY);
        // 110592 is 27 << 12, which gives the cell's bottom edge; the first of this pair is on the
        // top edge.
        iY += 110592;
        addNode(9, 300, iX, iY, 3, iX, iY);
    }

    private static void addCursorSprite(int i) {
        int iX = 8 + i % 8 * 28 + 14;
        int iY = (boardTop + i / 8 * 27) + 27;
        addPulseSprite(iX, iY, false);
    }

    private static void addPulseSprite(int bX, int bY, boolean goUp) {
        int ctrX = bX << 12;
        int ctrY = bY << 12;
        int destY;
        if (goUp == true)
            destY = 80;
        else
            destY = boardTop + 81;
        destY <<= 12;
        // 368640 is 90 << 12. The last two arguments are the distance from the start to (90,
        // destY).
        addNode(15, 700, ctrX, ctrY, 2, 368640 - ctrX, destY - ctrY);
        dpCount = 0;
    }

    private static void addDebrisSprite(int source, int target, int attackedRow) {
        // attackedRow is a divisor here, so it must be positive or % throws ArithmeticException.
        addNode(20, 450, source - (attackedRow << 12) + (nextRandom() % (attackedRow << 1) << 12),
        target + (attackedRow >> 1 << 12) - (nextRandom() % attackedRow << 12), attackedRow * -2048 - 2048 * (nextRandom() % attackedRow),
        75, 0);
    }

    private static void addSparkSprite(int iX, int iY) {
        // The horizontal speed ranges from -20 px (-81920) down to -58 px.
        int sX = -81920 - 2 * (nextRandom() % 20 << 12);
        addNode(28, 150, iX << 12, iY << 12, sX, 0, 0);
    }

    private static int addTargetSprite(int iX, int iY) {
        // Throws ArithmeticException if getCellCount() is 0.
        int dY = nextRandom() % getCellCount();
        addNode(25, 500, iX << 12, iY << 12, 8 + dY % 8 * 28 + 14 - iX << 12, boardTop + dY / 8 * 27 + 13 - iY << 12, 0);
        return dY;
    }

    private static void addLabelSprite(int attackedCell, int justDefinedCell, int attackedRow, int justKilledCell) {
        int startX = 8 + attackedCell % 8 * 28 + 14;
        int startY = boardTop + attackedCell / 8 * 27 + 13;
        int finalX = startX - 162;
        int finalY = startY - attackedRow;
        int ctrX = 159 + (nextRandom() & 7);
        int ctrY = 3;
        // ctrY = attackedRow - 3 plus an even offset 0..6 (nextRandom() & 6).
        ctrY = attackedRow - ctrY;
        ctrY += nextRandom() & 6;
        addNode(23, 250, ctrX << 12, ctrY << 12, finalX << 12, finalY << 12, 747 + justKilledCell);
    }

    private static void addFlashBurst(int m) {
        addNode(26, 300, m, 0, 0, 0, 0);
    }

    private static int addRandomTargetSprite(int iX, int iY) {
        int numTargets = 0;
        // Only the last 24 cells (bottom 3 rows) count. The first pass counts occupied cells and
        // the second picks the sT-th, so each occupied cell is equally likely. Returns -1 when
        // none are occupied.
        for (int c = getCellCount() - 24; c < getCellCount(); c++)
            if (getCard(c) > -1)
                numTargets++;
        if (numTargets == 0)
            return -1;
        int sT = nextRandom() % numTargets;
        numTargets = 0;
        for (int c = getCellCount() - 24; c < getCellCount(); c++) {
            if (getCard(c) > -1) {
                if (numTargets == sT) {
                    addNode(22, 500, iX << 12, iY << 12, 8 + c % 8 * 28 + 14 - iX << 12,
                    boardTop + c / 8 * 27 + 13 - iY << 12, 0);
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
        int bY = boardTop + (getRowCount() * 27 - 108 >> 1);
        for (int r = 0; r < bX; r++) {
            int iX = 64 + nextRandom() % 112;
            int iY = bY + (nextRandom() % 108);
            int sD = boardTop + getRowCount() * 27 - iY;
            int speed = 5000 + 5000 * (375 - (boardTop + getRowCount() * 27)) / sD + 500;
            int bZ = 375 - iY;
            addNode(21, speed, iX << 12, iY << 12, bZ << 12, 0, 0);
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
                addNode(21, speed, bB << 12, bC << 12, bZ << 12, 1, 0);
            }
        }
    }
}
