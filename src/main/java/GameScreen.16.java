import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // Shifts the whole board by one row and inserts the queued row; returns false when a blocking cell stops it.
    private static boolean pushRow(boolean fromBottom) {
        if (!statsVisible) {
            boolean breakerFired = false;
            if (fromBottom) {
                // Walks top to bottom so each cell reads the cell below before that cell is
                // overwritten. Only cells with a card beneath them change.
                for (int cell = 0; cell < cellCount() - 8; cell++) {
                    if (getCard(cell + 8) != -1) {
                        // An occupied unselected cell in the top row would be pushed off the
                        // board, so it blocks the push. Character 2 at skill level 5 is the
                        // exception: the breaker destroys that card instead.
                        if (cell < 8 && !isSelected(cell) && getCard(cell) != -1) {
                            if (bossPhase != 2 || minimapX != 5) {
                                buttonIndex = cell;
                                return false;
                            }
                            introTimer = pathFound ? 2 : 1;
                            breakerFired = true;
                            for (int n = 0; n < 25; n++) {
                                addUnitSprite(cell, getCard(cell), 3, -1);
                            }
                            for (int n = 0; n < 2; n++) {
                                addBeamSprite(cell, 500, -1);
                                addCellSpark(cell, nextRandom() % 3, 3000);
                            }
                            trackX[cell] = -1;
                        } else {
                            // An occupied selected cell blocks the push unless the cell below is
                            // also selected, in which case it is left in place.
                            if (getCard(cell) != -1 && isSelected(cell) && !isSelected(cell + 8)) {
                                buttonIndex = cell;
                                return false;
                            }
                            if (!isSelected(cell) || getCard(cell) == -1) {
                                trackX[cell] = trackX[cell + 8];
                                if (isSelected(cell + 8)) {
                                    markCell(cell);
                                } else {
                                    unmarkCell(cell);
                                }
                            }
                        }
                    }
                }
                buttonHeight = 0;
            } else if (bossY == 4) {
                // In mode 4 the rows are not shifted down. The new top row is only written when
                // row 0 is completely empty.
                for (int cell = 0; cell < 8; cell++) {
                    if (getCard(cell) != -1) {
                        return false;
                    }
                }
            } else {
                // Walks bottom to top so each cell reads the cell above before it is overwritten.
                // A selected card in the bottom row cannot be pushed out.
                for (int cell = cellCount() - 1; cell >= 8; cell--) {
                    if (getCard(cell - 8) != -1) {
                        if (cell >= cellCount() - 8 && isSelected(cell) && getCard(cell) != -1) {
                            buttonIndex = cell;
                            return false;
                        }
                        if (getCard(cell) != -1 && !isSelected(cell) && isSelected(cell - 8)) {
                            buttonIndex = cell;
                            return false;
                        }
                        if (isSelected(cell) || getCard(cell) == -1) {
                            trackX[cell] = trackX[cell - 8];
                            if (isSelected(cell - 8)) {
                                markCell(cell);
                            } else {
                                unmarkCell(cell);
                            }
                        }
                    }
                }
            }
            if (fromBottom) {
                for (int column = 0; column < 8; column++) {
                    trackX[column + cellCount() - 8] = trackAngles[column];
                    unmarkCell(column + cellCount() - 8);
                }
                shiftCursorRow(fromBottom);
            } else {
                for (int column = 0; column < 8; column++) {
                    trackX[column] = trackWidths[column];
                    // Mode 4 writes the new top row without marking it.
                    if (bossY != 4) {
                        markCell(column);
                    }
                }
                shiftCursorRow(fromBottom);
            }
            pulseTimer += 8;
            // A top push in mode 4 costs no move.
            if (levelUnlocked && (fromBottom || bossY != 4)) {
                boostAmount--;
                // Every levelParam(9) moves used, one more color enters play, up to levelParam(4).
                // With levelParam(12) at 30 and levelParam(9) at 5, that happens when 25, 20,
                // 15... moves are left. The item index equal to the new color is released first.
                if ((levelParam(12) - boostAmount) % levelParam(9) == 0 && levelParam(4) > hintIndex) {
                    achievements[hintIndex] = false;
                    hintIndex++;
                }
                if (boostAmount == 5) {
                    addFloatingText(244, 160, -1);
                }
            }
            if (fromBottom) {
                if (breakerFired) {
                    int stage = introTimer;
                    int y = 48;
                    if (stage == 2) {
                        y += 144;
                    }
                    // Coordinates are shifted left 12 bits into fixed point, and 327680 is 80 <<
                    // 12. With currentLevel 320 the effect starts at x 48 (192 at stage 2) and y
                    // 160. The velocity takes the sign of -effectY, so it is negative.
                    int halfHeight = currentLevel >> 1;
                    int effectX = y << 12;
                    int effectY = halfHeight << 12;
                    int offset = -effectY;
                    int velocity = sign(offset) * fixedMul(abs(offset), 327680);
                    addTimedNode(29, 1000, effectX, effectY, 65535, 0, velocity);
                    levelMessageId = 600;
                }
                pulseActive = true;
                buttonX = 0;
                refreshCursorSelection();
            } else {
                buttonPressed = true;
                buttonWidth = 0;
                refreshCursorSelection();
            }
            if (levelUnlocked) {
                playSoundEffect(38, 1, 1);
            }
            // Lets mode 1 queue the next row again.
            purchaseDone = false;
        }
        return true;
    }

    /**
     * Picks a card for one column of a queued row, normally uniform over hintIndex colors. A roll
     * below repeat copies the color queued to its left in trackAngles. A roll in [repeat, 2 *
     * repeat) reuses the card already in that column of the bottom row, or of the top row when
     * bottom is false. With repeat 20, each rule gets 20% of rolls. When a rule's card is not a
     * plain color, the roll falls through to the uniform pick.
     */
    private static int pickRowColor(int column, boolean bottom) {
        int bottomCard = getCard(cellCount() - 8 + column);
        int topCard = getCard(column);
        int roll = nextRandom() % 100;
        int repeat = 20;
        // With option 4 set, modes 5 and 6 halve the repeat chance and mode 1 uses bossHealth.
        if (levelData[4] == 1) {
            if (bossY != 5 && bossY != 6) {
                if (bossY == 1) {
                    repeat = bossHealth;
                }
            } else {
                repeat = 10;
            }
        }
        if (column > 0 && roll < repeat && trackAngles[column - 1] < hintIndex && trackAngles[column - 1] >= 0) {
            return trackAngles[column - 1];
        }
        if (bottom && bottomCard > -1 && bottomCard < hintIndex && roll >= repeat && roll < repeat << 1) {
            return bottomCard;
        }
        if (!bottom && topCard > -1 && topCard < hintIndex && roll >= repeat && roll < repeat << 1) {
            return topCard;
        }
        return nextRandom() % hintIndex;
    }

    /**
     * Queues one card for a column of the next bottom or top row. A forced cell gets card 48 and
     * skips the bonus and item rolls.
     */
    private static void generateRowCell(int column, boolean bottom, boolean forced) {
        // In mode 1 only one row is queued until pushRow clears purchaseDone. Filling column 7
        // closes it.
        if (bossY != 1 || !purchaseDone) {
            if (bossY == 1 && column == 7) {
                purchaseDone = true;
            }
            int value;
            if (!forced) {
                value = pickRowColor(column, bottom);
            } else {
                value = 48;
            }
            if (bottom) {
                trackAngles[column] = value;
            } else {
                trackWidths[column] = value;
            }
            int bonus = max(eventState, trapX[0] + trapX[3] + trapX[1] + trapX[4]);
            int roll = -1;
            // With a stat bonus of at least 4, about one bottom cell in 200 becomes bonus card 32,
            // except for character 2 at skill level 5.
            if (bonus >= 4 && (bossPhase != 2 || minimapX != 5)) {
                roll = nextRandom() % 200;
            }
            if (bottom && roll == 0 && !forced) {
                trackAngles[column] = 32;
            }
            if (levelUnlocked && rewardAmount > 0 && !forced) {
                // Modes 5 and 6 count moves from Integer.MAX_VALUE instead of from levelParam(12).
                int movesUsed = bossY != 5 && bossY != 6 ? levelParam(12) - boostAmount : Integer.MAX_VALUE - boostAmount;
                int stage = movesUsed / levelParam(5);
                int window = levelParam(6) - levelParam(5);
                int step = movesUsed % levelParam(5);
                // Moves used are split into stages of levelParam(5), and stage must be at least
                // levelParam(11) - rewardAmount + 1. Only steps 0..window of a stage can place
                // an item. The chance is about 1 in 8 - column + 8 * (window - step), so it grows
                // across the row and toward the end of the window. Window 2, step 0, column 0
                // gives 1 in 24, and column 7 at step == window always places one.
                if (stage >= levelParam(11) - rewardAmount + 1 && step <= window
                        && nextRandom() % (8 - column + (window - step << 3)) == 0) {
                    // at least two items must still be free
                    boolean hasFreeItems = false;
                    int needed = 2;
                    for (int index = 0; index < 12; index++) {
                        if (!achievements[index]) {
                            needed--;
                        }
                        if (needed == 0) {
                            hasFreeItems = true;
                            break;
                        }
                    }
                    if (hasFreeItems) {
                        int item;
                        // This loop ends only once it draws a free index, which the check above
                        // guarantees exists.
                        do {
                            // Upgraded character 2 draws half the time from 0..6 and half from
                            // 6..11, so index 6 comes up about twice as often as the others.
                            if (bossPhase == 2 && eventTimes[1] == 1) {
                                if (nextRandom() % 4 < 2) {
                                    item = nextRandom() % 7;
                                } else {
                                    item = 6 + nextRandom() % 6;
                                }
                            } else {
                                item = nextRandom() % 12;
                            }
                        } while (achievements[item]);
                        achievements[item] = true;
                        // In mode 1, index 9 is recorded active but card 26 (item 10) is placed.
                        if (bossY == 1 && item == 9) {
                            item++;
                        }
                        if (bottom) {
                            trackAngles[column] = item + 16;
                        } else {
                            trackWidths[column] = item + 16;
                        }
                        rewardAmount--;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Marks every plain card of the color and the item card of the same index (color + 16).
     * trackLength counts every marked cell seen in the pass, including cells marked before the
     * call. Any marked cell that is not the plain color sets boosting.
     */
    private static void markColorForClear(int color) {
        if (color < 6) {
            for (int cell = 0; cell < cellCount(); cell++) {
                if (getCard(cell) == color || getCard(cell) - 16 == color) {
                    mark(cell);
                }
                if (isMarked(cell)) {
                    if (getCard(cell) == color) {
                        trackLength++;
                    } else {
                        boosting = true;
                        trackLength++;
                    }
                }
            }
            return;
        }
        // Color 9 marks nothing and only triggers the bonus effect.
        if (color == 9) {
            markPendingRefresh();
        }
    }

    // Marks the cells an item clears; commit marks them for clearing, otherwise only for preview.
    private static void applyItem(int cell, int type, boolean commit) {
        // Same rule as markColorForClear, but previewed cells are counted too.
        if (type < 6) {
            for (int target = 0; target < cellCount(); target++) {
                int card;
                if ((card = getCard(target)) == type || card - 16 == type) {
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
                if (isMarked(target) || isPreviewed(target)) {
                    if (card != type) {
                        boosting = true;
                    }
                    trackLength++;
                }
            }
            return;
        }
        // Type 6 hits a 5x5 square around the cell without its four corners (21 cells), or the
        // full square for character 2 with upgrade 4. Plain colors count in both preview and
        // commit. Other cards count only on commit, which also releases their item index. Card 32
        // is collected by character 2 and is otherwise worth 1000 bestLapTime.
        if (type == 6) {
            int column = cell % 8;
            int row = cell / 8;
            for (int target = 0; target < cellCount(); target++) {
                int card = getCard(target);
                int targetColumn = target % 8;
                int targetRow = target / 8;
                if ((bossPhase == 2 && eventTimes[4] == 1 ? abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 2
                        : abs(column - targetColumn) <= 1 && abs(row - targetRow) <= 2 || abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 1) && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (bossPhase == 2) {
                                    addCursorSprite(target);
                                } else {
                                    bestLapTime += 1000;
                                }
                            }
                            trackLength++;
                        }
                    } else {
                        trackLength++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            boosting = true;
            return;
        }
        // Type 11 is the type 6 area plus the whole row and column. Cells in both are counted
        // again, while marking a cell twice has no further effect.
        if (type == 11) {
            int column = cell % 8;
            int row = cell / 8;
            for (int target = 0; target < cellCount(); target++) {
                int card = getCard(target);
                int targetColumn = target % 8;
                int targetRow = target / 8;
                if ((bossPhase == 2 && eventTimes[4] == 1 ? abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 2
                        : abs(column - targetColumn) <= 1 && abs(row - targetRow) <= 2 || abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 1) && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (bossPhase == 2) {
                                    addCursorSprite(target);
                                } else {
                                    bestLapTime += 1000;
                                }
                            }
                            trackLength++;
                        }
                    } else {
                        trackLength++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            boosting = true;
            for (int offset = 0; offset < 8; offset++) {
                int target;
                int card;
                if ((card = getCard(target = (row << 3) + offset)) > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (bossPhase == 2) {
                                    addCursorSprite(target);
                                } else {
                                    bestLapTime += 1000;
                                }
                            }
                            trackLength++;
                        }
                    } else {
                        trackLength++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            // The column pass skips the item's own cell, which the row pass already covered.
            for (int offset = 0; offset < rowCount(); offset++) {
                int target;
                int card = getCard(target = column + offset * 8);
                if (target != cell && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (bossPhase == 2) {
                                    addCursorSprite(target);
                                } else {
                                    bestLapTime += 1000;
                                }
                            }
                            trackLength++;
                        }
                    } else {
                        trackLength++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            return;
        }
        // Type 7 hits the whole row and column of the cell.
        if (type == 7) {
            int column = cell % 8;
            int row = cell / 8;
            for (int offset = 0; offset < 8; offset++) {
                int target;
                int card;
                if ((card = getCard(target = (row << 3) + offset)) > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (bossPhase == 2) {
                                    addCursorSprite(target);
                                } else {
                                    bestLapTime += 1000;
                                }
                            }
                            trackLength++;
                        }
                    } else {
                        trackLength++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            for (int offset = 0; offset < rowCount(); offset++) {
                int target;
                int card = getCard(target = column + offset * 8);
                if (target != cell && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (bossPhase == 2) {
                                    addCursorSprite(target);
                                } else {
                                    bestLapTime += 1000;
                                }
                            }
                            trackLength++;
                        }
                    } else {
                        trackLength++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            return;
        }
        // Type 8 hits the row only.
        if (type == 8) {
            int row = cell / 8;
            for (int offset = 0; offset < 8; offset++) {
                int target;
                int card;
                if ((card = getCard(target = (row << 3) + offset)) > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (bossPhase == 2) {
                                    addCursorSprite(target);
                                } else {
                                    bestLapTime += 1000;
                                }
                            }
                            trackLength++;
                        }
                    } else {
                        trackLength++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            return;
        }
        // Type 9 clears only its own cell. On commit, getCard(cell) must be an item card so the
        // index falls in 0..11.
        if (type == 9) {
            trackLength++;
            if (commit) {
                markPendingRefresh();
                achievements[getCard(cell) - 16] = false;
                mark(cell);
                return;
            }
            markPreview(cell);
        }
    }

    // Shuffles all cards on the board and animates each card moving to its new cell.
    private static void shuffleBoard(int removedCell) {
        // Emptying removedCell first keeps its card out of the shuffle.
        if (removedCell > -1) {
            trackX[removedCell] = -1;
        }
        int nextSource = 0;
        System.arraycopy(trackX, 0, itemAmounts, 0, cellCount());
        System.arraycopy(trackX, 0, levelLocks, 0, cellCount());
        int[] shuffled = itemAmounts;
        int count = cellCount();
        // Fisher–Yates shuffle over all cells, empty ones included.
        for (int n = 0; n < count - 1; n++) {
            int swap = n + nextRandom() % (count - n);
            int tmp = shuffled[n];
            shuffled[n] = shuffled[swap];
            shuffled[swap] = tmp;
        }
        // Occupied cells take the shuffled non-empty cards in order and empty cells stay empty.
        // Both counts match, so the layout of holes is kept.
        for (int cell = 0; cell < cellCount(); cell++) {
            if (getCard(cell) > -1) {
                for (int index = nextSource; index < cellCount(); index++) {
                    if (itemAmounts[index] > -1) {
                        nextSource = index + 1;
                        int fromCell = 0;
                        // The source is the first unused cell holding an equal value. Clearing it
                        // to -1 stops two cards from animating out of one cell. fromCell stays 0
                        // if nothing matches.
                        for (int source = 0; source < cellCount(); source++) {
                            if (itemAmounts[index] == levelLocks[source]) {
                                fromCell = source;
                                levelLocks[source] = -1;
                                break;
                            }
                        }
                        if (isSelected(cell)) {
                            trackX[cell] = itemAmounts[index];
                            markCell(cell);
                        } else {
                            trackX[cell] = itemAmounts[index];
                            unmarkCell(cell);
                        }
                        int effect = addTimedNode(19, 350, fromCell, cell, getCard(cell), 0, 0);
                        // An effect with a nonzero priority slot is already linked, so it is
                        // removed before reinsertion.
                        if (bulletDirX[effect + 1] != 0) {
                            unlinkNode(effect);
                        }
                        // insert the effect into the list ordered by priority
                        int priority = 1;
                        int previous = 0;
                        int next;
                        // bulletDirX is a singly linked list: entry + 1 holds the priority, entry
                        // + 2 the next entry, and index 0 is the head. The walk passes every entry
                        // with priority up to 1, so the new effect goes after others of equal
                        // priority.
                        for (next = bulletDirX[2]; next > 0 && priority >= bulletDirX[next + 1]; next = bulletDirX[previous + 2]) {
                            previous = next;
                        }
                        bulletDirX[effect + 2] = next;
                        bulletDirX[previous + 2] = effect;
                        bulletDirX[effect + 1] = priority;
                        break;
                    }
                }
            }
        }
        // Shuffling releases item index 10.
        achievements[10] = false;
        playSoundEffect(44, 1, 1);
    }

    // Marks the connected group of cells of one color starting at the given cell.
    private static void floodMark(int cell, int color, boolean commit) {
        // Left, right and upward neighbours are visited by recursion, while the downward one
        // continues this loop. The walk stops at empty cells, at other cards (item cards never
        // equal a plain color) and at cells already handled. A preview pass also stops at
        // committed marks. trackLength grows once per newly marked cell.
        while (true) {
            if (getCard(cell) == -1) {
                return;
            }
            int column = cell % 8;
            int row = cell / 8;
            if (column < 0 || column >= 8 || row < 0 || row >= rowCount()) {
                return;
            }
            if (getCard(cell) != color) {
                return;
            }
            if (commit) {
                if (isMarked(cell)) {
                    return;
                }
                mark(cell);
            } else {
                if (isPreviewed(cell) || isMarked(cell)) {
                    return;
                }
                markPreview(cell);
            }
            trackLength++;
            // Columns are checked before stepping sideways, so a step never wraps into the next
            // row.
            if (column - 1 >= 0) {
                floodMark(cell - 1, color, commit);
            }
            if (column + 1 < 8) {
                floodMark(cell + 1, color, commit);
            }
            if (row - 1 >= 0) {
                floodMark(cell - 8, color, commit);
            }
            if (row + 1 >= rowCount()) {
                break;
            }
            cell += 8;
        }
    }

    private static void showComboFeedback(int chainSize, boolean itemUsed, int cardType) {
        // Sound tiers by chain size are 1–2, 3–4, 5–7, 8–14 and 15 or more, played only while
        // pulseRadius is negative.
        if (pulseRadius < 0) {
            if (chainSize <= 2) {
                playSoundEffect(6, 1, 1);
            } else if (chainSize > 2 && chainSize <= 4) {
                playSoundEffect(26, 1, 1);
            } else if (chainSize > 4 && chainSize <= 7) {
                playSoundEffect(27, 1, 1);
            } else if (chainSize > 7 && chainSize <= 14) {
                playSoundEffect(28, 1, 1);
            } else if (chainSize > 14) {
                playSoundEffect(29, 1, 1);
            }
        }
        if (cardType > -1 && !isInputLocked()) {
            // A plain-color chain of at least 20 sets combo kind 1. An item card below 22 sets
            // kind 2 and always starts the animation. The 40 and 30 branches behave like the 20
            // branch.
            if (!itemUsed && cardType < 22) {
                if (cardType < 6 && chainSize >= 20) {
                    speed = 1;
                    altitude = cardType;
                } else if (cardType >= 16) {
                    speed = 2;
                    altitude = cardType - 16;
                    windForce = 0;
                }
                if (chainSize >= 40) {
                    gravity = 1;
                    windForce = 0;
                    return;
                }
                if (chainSize >= 30) {
                    gravity = 1;
                    windForce = 0;
                    return;
                }
                if (chainSize >= 20 || cardType >= 16) {
                    gravity = 1;
                    windForce = 0;
                    return;
                }
            } else {
                if (itemUsed) {
                    altitude = 6;
                    speed = 0;
                    windForce = 0;
                    return;
                }
                // Item cards 23..27 map to items 7..11. Items 7 and 8 give kind 3, 9 gives kind 4,
                // 10 gives kind 5 and 11 gives kind 0.
                if (!itemUsed && cardType >= 23 && cardType < 28) {
                    int item;
                    altitude = item = cardType - 16;
                    if (item == 7 || item == 8) {
                        speed = 3;
                        return;
                    }
                    if (item == 9) {
                        speed = 4;
                        return;
                    }
                    if (item == 10) {
                        speed = 5;
                        return;
                    }
                    if (item == 11) {
                        speed = 0;
                    }
                }
            }
        }
    }

    private static int countEmptyInColumn(int column) {
        int empty = 0;
        for (int row = 0; row < rowCount(); row++) {
            if (getCard((row << 3) + column) == -1) {
                empty++;
            }
        }
        return empty;
    }

    private static int firstFilledRow(int column) {
        for (int row = 0; row < rowCount(); row++) {
            if (getCard((row << 3) + column) != -1) {
                return row;
            }
        }
        // Returns rowCount() when the column is empty.
        return rowCount();
    }

    // Bit 0x10000000 of a cell: marked for clearing.
    private static boolean isMarked(int cell) {
        // Negative means empty. Checking this first keeps -1, whose bits are all set, from reading
        // as flagged.
        if (trackX[cell] < 0) {
            return false;
        }
        if ((trackX[cell] & 0x10000000) == 268435456) {
            return true;
        }
        return false;
    }

    private static void mark(int cell) {
        // Empty cells never receive flags.
        if (trackX[cell] > -1) {
            trackX[cell] |= 0x10000000;
        }
    }

    private static void unmark(int cell) {
        if (isMarked(cell)) {
            // The bit is subtracted only when it is set, so the card bits below it stay untouched.
            trackX[cell] -= 268435456;
        }
    }

    // Card value of a cell with all flag bits stripped.
    private static int getCard(int cell) {
        // Empty cells carry no flags, so they come back as -1.
        int card = trackX[cell];
        if (isMarked(cell)) {
            card -= 268435456;
        }
        if (isPreviewed(cell)) {
            card -= 1073741824;
        }
        if (isSelected(cell)) {
            card -= 536870912;
        }
        return card;
    }

    // Bit 0x40000000 of a cell: marked for preview.
    private static boolean isPreviewed(int cell) {
        if (trackX[cell] < 0) {
            return false;
        }
        if ((trackX[cell] & 0x40000000) == 1073741824) {
            return true;
        }
        return false;
    }

    private static void markPreview(int cell) {
        if (trackX[cell] > -1) {
            trackX[cell] |= 0x40000000;
        }
    }

    private static void unmarkPreview(int cell) {
        if (isPreviewed(cell)) {
            trackX[cell] -= 1073741824;
        }
    }

    // Bit 0x20000000 of a cell.
    private static boolean isSelected(int cell) {
        if (trackX[cell] < 0) {
            return false;
        }
        if ((trackX[cell] & 0x20000000) == 536870912) {
            return true;
        }
        return false;
    }

    /**
     * Unlike !isSelected, this also reports false for an empty cell.
     */
    private static boolean isNotSelected(int cell) {
        if (trackX[cell] < 0) {
            return false;
        }
        if ((trackX[cell] & 0x20000000) != 536870912) {
            return true;
        }
        return false;
    }

    // Level parameter n of the current stage. The 1600-byte table at auxBytes holds 16 parameters
    // for each of 100 stages, parameter by parameter, so parameter n of stage s is at n * 100 + s.
    // Parameter 12 is the move count, 9 the moves per new colour, 4 the most colours, and 5, 6
    // and 11 set the item window.
    private static int levelParam(int n) {
        return auxBytes[n * 100 + bossHealth];
    }

    // True while a combo animation plays: it has a kind and its timer has not reached the idle
    // value 512.
    private static boolean isInputLocked() {
        return speed > -1 && windForce < 512;
    }
}
