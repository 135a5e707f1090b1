import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Advances the opponent and end-of-round logic by dt. Apart from the end countdown, decisions
     * run only once creditsLines has built up to 500; any pause of 500 subtracted elsewhere delays
     * the next one.
     */
    private static void updateDuel(final int dt) {
        logoTimer += dt;
        // creditsSpeed is kept within ±5000. Reaching either limit is what ends the round below.
        if (creditsSpeed >= 5000) {
            creditsSpeed = 5000;
        }
        if (creditsSpeed <= -5000) {
            creditsSpeed = -5000;
        }

        // creditsSpeed << 12 stays within int range because of the clamp above: 5000 << 12 =
        // 20,480,000.
        logoAlpha = approach(logoAlpha, creditsSpeed << 12, 1 << 9, 256);

        if (introDone || creditsLines >= 500) {
            if (!introDone) {
                if (creditsSpeed >= 5000) {
                    introDone = true;
                    splashDone = true;
                    splashTimer = 450;
                    playSoundEffect(32, 1, 1);
                } else if (creditsSpeed <= -5000) {
                    introDone = true;
                    splashDone = false;
                    splashTimer = 450;
                    playSoundEffect(32, 1, 1);
                } else {
                    // More than 100 attempts forces level 0; otherwise a positive offset selects
                    // level 2, and the level is left as it is when neither holds.
                    if (achievementCount > 100)
                        logoY = 0;
                    else if (creditsSpeed > 0)
                        logoY = 2;

                    // logoX is consumed only when it matches the side currently on turn, so a
                    // signal for the other side waits.
                    if (confirmExit && logoX == 2 || !confirmExit && logoX == 1) {
                        achievementIndex++;
                        achievementCount++;
                        logoX = 0;
                    }
                    // The turn flips every three attempts: attempts 0-2 give false, 3-5 give true,
                    // 6-8 give false again.
                    if (achievementCount / 3 % 2 == 1)
                        setPlayerTurn(true);
                    else if (achievementCount / 3 % 2 == 0)
                        setPlayerTurn(false);
                    // Resetting exitTimer here means any half-finished opponent move is re-planned
                    // from scratch next time.
                    if (!confirmExit || (raceStarted && lapTime < 75) || braking) {
                        exitTimer = 0;
                        return;
                    }
                    if (exitTimer == 0) {
                        int best = 0;
                        int bestCell = -1;
                        int bestCard = -1;
                        for (int cl = 0; cl < cellCount(); cl++) {
                            int c1;
                            int s1;
                            // A cell qualifies if it holds a card and either belongs to a group of
                            // at least 3 or is a special piece (16 and up). floodFillCount is
                            // evaluated for every non-empty cell, so s1 is always set before it is
                            // compared.
                            if ((c1 = getCard(cl)) > -1 && ((s1 = floodFillCount(cl, c1, false)) >= 3 || c1 >= 16)
                                    && s1 > best) {
                                best = s1;
                                bestCell = cl;
                                bestCard = c1;
                            }
                        }
                        int target = bestCell;
                        // attempts % 3 + 1 numbers the moves inside a turn as 1, 2 and 3. Level 0
                        // plays the smallest group on move 2.
                        if (logoY == 0 && achievementCount % 3 + 1 == 2) {
                            // on this turn the opponent goes for the smallest group instead
                            int smallest = cellCount();
                            int smallestCell = -1;
                            for (int cl = 0; cl < cellCount(); cl++) {
                                int c1;
                                int s1;
                                if ((c1 = getCard(cl)) > -1 && ((s1 = floodFillCount(cl, c1, false)) >= 3 || c1 >= 16)
                                        && s1 < smallest) {
                                    smallest = s1;
                                    smallestCell = cl;
                                }
                            }
                            if (smallestCell > -1)
                                target = smallestCell;
                        } else if (logoY == 2 && achievementCount % 3 + 1 < 3) {
                            boolean topRowUsed = false;
                            // Cells 0-7 form row 0.
                            for (int cl = 0; cl < 8; cl++) {
                                if (getCard(cl) > -1) {
                                    topRowUsed = true;
                                    break;
                                }
                            }
                            if (!topRowUsed) {
                                // look ahead including the appended cells
                                int previewBest = best;
                                int previewCell = -1;
                                int previewCard = -1;
                                // Passing true to floodFillCount treats the eight appended cells
                                // as one extra row below the board.
                                for (int cl = 0; cl < cellCount() + 8; cl++) {
                                    int c1;
                                    int s1;
                                    if ((c1 = getCard(cl)) > -1
                                            && ((s1 = floodFillCount(cl, c1, true)) >= 3 || c1 >= 16)
                                            && s1 > previewBest) {
                                        previewBest = s1;
                                        previewCell = cl;
                                        previewCard = c1;
                                    }
                                }
                                if (previewCell == bestCell || previewCard == bestCard + 16) {
                                    int second = 0;
                                    int secondCell = -1;
                                    for (int cl = 0; cl < cellCount(); cl++) {
                                        int c1;
                                        int s1;
                                        if ((c1 = getCard(cl)) > -1 && c1 != bestCell
                                                && ((s1 = floodFillCount(cl, c1, false)) >= 3 || c1 >= 16)
                                                && s1 > second) {
                                            second = s1;
                                            secondCell = cl;
                                        }
                                    }
                                    if (secondCell > -1)
                                        target = secondCell;
                                }
                            }
                        }
                        creditsY = target;
                        // If no cell qualifies, exitTimer stays 0 and the search is repeated on the
                        // next update.
                        if (target > -1) {
                            exitTimer = 1;
                        }
                    } else if (exitTimer == 1) {
                        // The cursor moves one cell per 300 of accumulated dt. The remainder is
                        // kept rather than reset, so a large dt is not lost.
                        if ((creditsTimer += dt) >= 300) {
                            // Cell index = row * 8 + column. For example, target 19 is column 3,
                            // row 2.
                            if (creditsY != (lapCount << 3) + trackPosition) {
                                int tx = creditsY % 8;
                                int ty = creditsY / 8;
                                int ddx = tx - trackPosition;
                                int ddy = ty - lapCount;
                                int mx = 0;
                                int my = 0;
                                // The cursor steps along the axis with the larger distance, and
                                // ties go horizontal. This gives an L-shaped path of one cell per
                                // step.
                                if (abs(ddx) >= abs(ddy))
                                    mx = ddx < 0 ? -1 : 1;
                                else
                                    my = ddy < 0 ? -1 : 1;
                                shiftPiece(mx, my);
                                creditsTimer -= 300;
                            }
                        }
                        // The drop waits until the cursor has stopped blinking.
                        if (!levelUnlocked && creditsY == (lapCount << 3) + trackPosition)
                            exitTimer = 2;
                    } else if (exitTimer == 2) {
                        // The target may have been emptied while the cursor travelled. In that
                        // case the opponent plans again.
                        if (getCard(creditsY) > -1) {
                            dropCursorBlock();
                            if (achievementCount % 3 + 1 != 1)
                                creditsLines -= 500;
                            exitTimer = 3;
                        } else {
                            exitTimer = 0;
                        }
                    } else if (exitTimer == 3) {
                        if (creditsLines >= 500) {
                            exitTimer = 0;
                        }
                    }
                }
            } else if (splashTimer <= 0) {
                // splashDone is true only when the round ended at +5000.
                shopOpen = true;
                if (splashDone)
                    pickHintCell();
                else
                    finishRound(false);
            }
        } else {
            creditsLines += dt;
        }
    }

    /**
     * Records the previous side in exitShown. Only an actual change of side shows message 193 or
     * 194, plays sound 33 and adds a 500 pause.
     */
    private static void setPlayerTurn(final boolean turn) {
        exitShown = confirmExit;
        confirmExit = turn;
        if (turn != exitShown) {
            addFloatingText(turn ? 193 : 194, 160, -1);
            creditsLines -= 500;
            final int n = 33;
            playSoundEffect(33, 1, 1);
        }
    }

    /**
     * Counts how many cells a move at start would clear. itemAmounts must hold getCellCount() +
     * 8 entries. Regular values use an orthogonal flood fill. Special values clear by pattern, and
     * the start cell itself is not counted. Pieces above 8 (values from 25 up) clear nothing and
     * return 0.
     */
    private static int floodFillCount(final int start, final int value, final boolean aiS) {
        for (int i = 0; i < cellCount(); ++i)
            itemAmounts[i] = getCard(i);
        // eight extra cells are appended after the board
        System.arraycopy(trackAngles, 0, itemAmounts, cellCount(), 8);
        fill(levelLocks, -1);
        if (value < 16)
            return fillRegion(itemAmounts, start, value, levelLocks, 0, aiS);

        // values from 16 up are special pieces
        final int piece = value - 16;
        final int extraRows = aiS ? 1 : 0;
        int listIndex = 0;
        // The start is emptied first, so the patterns below never count it, and a cell covered
        // twice by a pattern is counted once.
        itemAmounts[start] = -1;
        int removed = 0;
        levelLocks[0] = start;
        listIndex++;
        if (piece < 6) {
            for (int i = 0; i < cellCount() + (extraRows << 3); i++) {
                // Matches plain cards of that colour as well as special pieces of the same colour.
                if (itemAmounts[i] == piece || itemAmounts[i] - 16 == piece) {
                    itemAmounts[i] = -1;
                    removed++;
                    levelLocks[listIndex] = start;
                    listIndex++;
                }
            }
        } else if (piece == 6) {
            final int col = start % 8;
            final int row = start / 8;
            for (int i = 0; i < cellCount() + (extraRows << 3); i++) {
                final int c = i % 8;
                final int r = i / 8;
                // Covers a 5x5 square minus its four corners around the start, which is 21 cells
                // including the start.
                if ((abs(col - c) <= 1 && abs(row - r) <= 2
                        || abs(col - c) <= 2 && abs(row - r) <= 1)
                        && itemAmounts[i] > -1) {
                    itemAmounts[i] = -1;
                    removed++;
                    levelLocks[listIndex] = start;
                    listIndex++;
                }
            }
        } else if (piece == 7) {
            final int col = start % 8;
            final int row = start / 8;
            for (int i = 0; i < 8; i++) {
                final int cell = (row << 3) + i;
                if (itemAmounts[cell] > -1) {
                    itemAmounts[cell] = -1;
                    removed++;
                    levelLocks[listIndex] = start;
                    listIndex++;
                }
            }
            // Together with the row loop above, this clears a cross through the start. The
            // crossing cell is already empty here, so it is counted once.
            for (int i = 0; i < rowCount() + extraRows; i++) {
                final int cell = col + i * 8;
                if (itemAmounts[cell] > -1) {
                    itemAmounts[cell] = -1;
                    removed++;
                    levelLocks[listIndex] = start;
                    listIndex++;
                }
            }
        } else if (piece == 8) {
            final int row = start / 8;
            for (int i = 0; i < 8; i++) {
                final int cell = (row << 3) + i;
                if (itemAmounts[cell] > -1) {
                    itemAmounts[cell] = -1;
                    removed++;
                    levelLocks[listIndex] = start;
                    listIndex++;
                }
            }
        }
        return removed;
    }

    /**
     * Recursive orthogonal flood fill. It empties every visited cell, so each cell is counted at
     * most once, and the recursion depth can reach the number of matching cells.
     */
    private static int fillRegion(final int[] array, final int n, final int n2, final int[] array2,
                                  final int n3, final boolean aiS) {
        final int n4 = aiS ? 1 : 0;
        final int n5 = n % 8;
        final int n6 = n / 8;
        int n7 = 0;
        // The row limit grows by one when aiS is set, which lets the fill reach the appended
        // cells.
        if (n5 >= 0 && n5 < 8 && n6 >= 0 && n6 < rowCount() + n4)
            if (array[n] == n2) {
                array[n] = -1;
                ++n7;
                array2[n3] = n;
                int c = n3 + 1;
                if (n5 - 1 >= 0)
                    n7 += fillRegion(array, n - 1, n2, array2, c, aiS);
                if (n5 + 1 < 8)
                    n7 += fillRegion(array, n + 1, n2, array2, c, aiS);
                if (n6 - 1 >= 0)
                    n7 += fillRegion(array, n - 8, n2, array2, c, aiS);
                if (n6 + 1 < rowCount() + n4)
                    n7 += fillRegion(array, n + 8, n2, array2, c, aiS);
            }
        return n7;
    }

    // flags 0-29 live in totalGems, the rest in coCount
    private static boolean isBitClear(int n) {
        if (n < 30) {
            final int mask = 1 << n;
            // True when the bit is not set.
            return (mask & totalGems) != mask;
        }
        n -= 30;
        final int mask = 1 << n;
        return (mask & coCount) != mask;
    }

    private static void setBit(int n) {
        if (n < 30) {
            totalGems |= 1 << n;
            return;
        }
        n -= 30;
        coCount |= 1 << n;
    }

    /**
     * Only flags 0-30 can be unlocked, and only while screen 2080 is not already showing. A second
     * unlock in the same moment is refused and its flag stays clear, so it can succeed later.
     */
    private static boolean tryUnlock(final int n) {
        if (isBitClear(n) && peekScreen() != 2080 && n > -1 && n < 31) {
            introPage = n;
            pushScreen(2080);
            setBit(n);
            return true;
        }
        return false;
    }

    /**
     * Returns true while the flag is still clear. For flags 29 and 30 the flag is set later by
     * flushPendingBits; for other flags it is not set.
     */
    private static boolean checkPendingBit(final int n) {
        if (!isBitClear(n)) return false;
        if (n == 30)
            endingShown = true;
        if (n == 29)
            endingActive = true;
        return true;
    }

    private static void flushPendingBits() {
        if (endingShown) {
            setBit(30);
            endingShown = false;
        }
        if (endingActive) {
            setBit(29);
            endingActive = false;
        }
    }

    /**
     * resultTimer ends up as the widest of the eight icon labels plus 18, and never less than 192.
     */
    private static void initLayout() {
        resultTimer = -1;

        for (int i = 0; i < 4; i++) {
            int w;
            w = measureText(1024, labels[getIconIndex(i, false)]) + 18;
            if (w > resultTimer) resultTimer = w;
            w = measureText(1024, labels[getIconIndex(i, true)]) + 18;
            if (w > resultTimer) resultTimer = w;
        }
        resultTimer = max(192, resultTimer);

        bonusRound = false;
        bonusTimer = 0;
        bonusTarget = 0;
        bonusCount = -1;
        finalScore = -1;
        bonusWon = false;
        resultShown = false;
        finalRank = -1;
        finalTime = finalBonus = 0;

        // For example, with a font size of 20: 320 - 36 = 284, capped at 240.
        bonusLevel = min(240, 320 - max(getFontHeight(1024), 36));
        reset();
        addList(0, 4, true, false, 5, 20, 0, 0, 240, bonusLevel);
        // Subtraction binds tighter than >>, so this is half of 320 - max(fontSize, 36): 284 >> 1
        // = 142.
        int PSX = 320 - max(getFontHeight(1024), 36) >> 1;
        addTouchArea(1, null, 5, 6, 0, PSX, 37, 42);
        addTouchArea(2, null, 5, 10, 240, PSX, 37, 42);
        addTouchArea(3, null, 5, 3, 0, 0, 1, 1);
        lowerPriority(1);
        lowerPriority(2);
        lowerPriority(3);
    }

    /**
     * Pieces 0-3 map to save bytes 8, 9, 6 and 7. Any other id reads as not set.
     */
    private static boolean isPieceFlagSet(final int pieceId) {
        switch (pieceId) {
            case 0:
                return levelData[8] == 1;
            case 1:
                return levelData[9] == 1;
            case 2:
                return levelData[6] == 1;
            case 3:
                return levelData[7] == 1;
            default:
                return false;
        }
    }

    private static void updateStatusText() {
        if (finalScore > -1) {
            pushScreen(2161);
            return;
        }
        final int n = bonusTimer;
        bonusTarget = getSelectedIndex(0);
        // The box is rebuilt only when focus changes. initLayout sets cur to -1 so the first call
        // always builds it.
        if (bonusCount != bonusTarget) {
            final boolean pieceFlagSet = isPieceFlagSet(bonusTarget);

            // For bonusLevel 240 and fontSize 20: (80 >> 2) + 20 + 18 = 58.
            int n2 = (320 - bonusLevel >> 1 >> 1) + getFontHeight(1024) + 18;
            int n3 = bonusLevel - getFontHeight(1024) - 36 - 18;
            final int n4 = resultTimer - 18;
            final int n5 = 120 - (resultTimer >> 1) + n;

            if (bonusTarget < 2 && !pieceFlagSet) {
                n3 -= getCurrentItemY();
            }

            // Labels 74+ are shown while the piece flag is clear, and 78+ once it is set.
            showPagedMessage(0, !pieceFlagSet ? labels[74 + bonusTarget] : labels[78 + bonusTarget], n5 + 9, n2, n4, n3, 9, 0, 0, true);

            bonusCount = bonusTarget;
            bonusRound = false;
        } else if (n == 0) {
            setSelectedRow(-1, true);
            bonusRound = true;
        }
    }

    /**
     * Returns -1 for indices outside 0-3, which must not be used to index labels.
     */
    private static int getIconIndex(final int index, final boolean alternate) {
        switch (index) {
            case 0:
                return !alternate ? 82 : 72;
            case 1:
                return !alternate ? 83 : 72;
            case 2:
                return !alternate ? 73 : 85;
            case 3:
                return !alternate ? 73 : 86;
            default:
                return -1;
        }
    }

    private static void promptPassword(final int slot) {
        resultShown = true;
        final String input = promptText(labels[70], "", 22, 12);
        resultShown = false;
        final String upper = input.toUpperCase();
        // The comparison ignores case because the input is upper-cased. Only slots 0 and 1 can
        // enable menu mode, but finalScore is set either way.
        bonusWon = slot == 0 && upper.equals(labels[87]) || slot == 1 && upper.equals(labels[88]);
        finalScore = slot;
    }

    private static void paintMenu() {
        // Maps progress within each block of 1000 onto a 0-119 pixel bar. For example, 2500 gives
        // 500 * 120 / 1000 = 60. Multiplying first keeps precision, and the largest product, 999 *
        // 120, fits easily.
        final int n2 = keyTimer % 1000 * 120 / 1000;
        if (levelLoaded) {
            drawScene(-1);
            drawSprite(45, 60, 145, 20, 0);
            setClip(82, 145, 76, 30);
            for (int i = 82; i <= 158; i += 22)
                drawSprite(46, i, 145, 20, 0);
            setClip(0, 0, 240, 320);
            drawSprite(47, 180, 145, 24, 0);
            setClip(60, 145, min(n2, 98), 30);
            for (int j = 82; j <= 158; j += 22)
                drawSprite(49, j, 145, 20, 0);
            setClip(60, 145, n2, 30);
            drawSprite(48, 60, 145, 20, 0);
            drawSprite(50, 180, 145, 24, 0);
            setClip(0, 0, 240, 320);
            bufferGraphics.setColor(16761650);
            drawText(0, labels[18], 120, 145, 33);
            return;
        }
        if (levelLoaded) {
            drawBackdrop(-1);
            drawTitleBar();
        } else {
            drawBackdrop(-1);
        }
        bufferGraphics.setColor(16711680);
        bufferGraphics.fillRect(60, 145, 120, 30);
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(60, 145, n2, 30);
        bufferGraphics.setColor(16777215);
        bufferGraphics.drawRect(60, 145, 120, 30);
    }
}
