import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * Board cells are stored row by row, 8 columns wide, so a cell index is row * 8 + column. Cells
 * draw 28 px wide and 27 px high on a 240 by 320 screen, and timings are in milliseconds.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] lookupTable;
    private static int tickCount;
    private static int appState;
    private static int nextState;
    private static byte[] packBuffer = new byte[122211];
    private static int packSize;
    private static byte[] unpackBuffer = new byte[122211];
    private static int soundLevel = 1;
    private static VolumeControl volumeControl;
    private static boolean soundEnabled;
    private static byte[] settings;
    private static long lastFrameTime;
    private static String[] texts = new String[266];
    private static Graphics graphics;
    private static boolean paused;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTimer;
    private static int levelIndex;
    private static int levelCount;
    private static int highScore;
    private static int lastScore;
    private static int comboCount;
    private static int comboTimer;
    private static boolean levelCleared;
    private static int loadStep;
    private static int loadTotal;
    private static int popupTimer;
    private static int popupType;
    private static int transitionTime;
    private static int transitionType;
    private static short[] levelData = new short[1800];
    private static String playerName;
    private static int[] scoreTable;
    private static int leftCommand;
    private static int gameMode;
    private static int playMode;
    private static boolean tightBottom;
    private static int[] board;
    private static int cursorX;
    private static int cursorY;
    private static int scoreAnimTime;
    private static int scoreDelta;
    private static int scoreFrom;
    private static int counterValue;
    private static int elapsedTime;
    private static int emptyCells;
    private static int columnMask;
    private static int goalValue;
    private static int turnCounter;
    private static boolean markerHidden;
    private static boolean cursorEnabled;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static boolean cursorSliding;
    private static boolean wrapForward;
    private static boolean wrapBackward;
    private static int cursorDrawX;
    private static int cursorDrawY;
    private static int cursorSlideTime;
    private static int cursorTickAccum;
    private static FloatingText[] floatingTexts;
    private static int floatingTextCount;
    private static int shakeX;
    private static int shakeY;
    private static boolean shaking;
    private static int shakeTime;
    private static int shakeDir;
    private static int shakeAmount;
    private static int blinkTimer;
    private static int pulseTimer;
    private static int hintTimer;
    private static int hintCell;
    private static boolean raisedHeader;
    private static boolean compactHeader;
    private static int waveValue;
    private static int waveDir;
    private static int waveTime;
    private static int waveTickAccum;
    private static int scrollOffset;
    private static int shakeTickAccum;
    private static int shake2X;
    private static int shake2Y;
    private static int shake2Amount;
    private static int shake2Time;
    private static int shake2Dir;
    private static int shake2TickAccum;
    private static boolean shaking2;
    private static int boardTop;
    private static int footerGap;
    private static int messageTime;
    private static int markerAnimTime;
    private static int bonusGoal;
    private static int timerStart;
    private static int timerEnd;
    private static int barRow;
    private static int barLeftFill;
    private static int barRightFill;
    private static boolean scrollPaused;
    private static boolean hintsEnabled;
    private static int moveX;
    private static int moveY;
    private static int stageType;
    private static boolean meterReversed;
    private static int playerSide;
    private static int meterPosition;
    private static int meterFlashTime;

    // Bit 29 of a board cell marks it.
    private static void markCell(int cell) {
        // Only non-negative cells get the bit; -1 and other negative values stay unchanged.
        if (board[cell] > -1) {
            board[cell] |= 0x20000000;
        }
    }

    private static void unmarkCell(int cell) {
        if (isCellMarked(cell)) {
            // Subtracting the bit clears it only because the test above proves it is set.
            board[cell] -= 536870912;
        }
    }

    private static boolean isColumnOccupied(int cell) {
        // The board is 8 columns wide and stored row by row, so cell % 8 is the column.
        int column = cell % 8;
        if ((columnMask & 1 << column) == 1 << column) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds one bit per column, set when the row 0 cell of that column is non-negative. In
     * gameMode 2 the previous mask is kept as it is.
     */
    private static void updateColumnMask() {
        if (gameMode != 2) {
            columnMask = 0;
            for (int column = 0; column < 8; column++) {
                if (cellAt(column) > -1) {
                    columnMask |= 1 << column;
                }
            }
        }
    }

    private static void shiftCursorRow(boolean up) {
        // Only when settings[3] is 1. Steps the cursor up off a raised cell, or down off a marked
        // one, without leaving the board.
        if (cursorEnabled && settings[3] == 1) {
            int cell = (cursorY << 3) + cursorX;
            if (up && cursorY > 0 && isCellRaised(cell)) {
                moveCursor(0, -1, false, true);
                return;
            }
            if (!up && cursorY < rowCount() - 1 && isCellMarked(cell)) {
                moveCursor(0, 1, false, true);
            }
        }
    }

    /**
     * Play mode 2 with stage type 5 uses 8 rows; every other case uses 10. cellCount must stay
     * rowCount() * 8.
     */
    private static int rowCount() {
        if (playMode == 2 && stageType == 5) {
            return 8;
        }
        return 10;
    }

    private static int cellCount() {
        if (playMode == 2 && stageType == 5) {
            return 64;
        }
        return 80;
    }

    // Eases the cursor's pixel offset back to zero in fixed 15 ms steps.
    private static void updateCursor(int elapsed) {
        cursorTickAccum += elapsed;
        while (cursorTickAccum >= 15) {
            int step = 15;
            if (cursorSliding) {
                cursorSlideTime += 15;
                // 877/4096 is about 0.21, so each 15 ms step removes about a fifth of the offset.
                // An offset of 28 gives a step of 5 and leaves 23. The shift floors, so a negative
                // offset steps a little harder: -28 gives -6.
                int stepX = 877 * cursorOffsetX >> 12;
                int stepY = 877 * cursorOffsetY >> 12;
                // Once the proportional step rounds to zero, move by one pixel so the offset still
                // reaches zero instead of stalling.
                if (abs(cursorOffsetX) > 0 && stepX == 0) {
                    stepX = cursorOffsetX < 0 ? -1 : 1;
                }
                if (abs(cursorOffsetY) > 0 && stepY == 0) {
                    stepY = cursorOffsetY < 0 ? -1 : 1;
                }
                // Never step past zero, so the slide ends exactly on the cell.
                if (abs(stepX) > abs(cursorOffsetX)) {
                    stepX = cursorOffsetX;
                }
                if (abs(stepY) > abs(cursorOffsetY)) {
                    stepY = cursorOffsetY;
                }
                cursorOffsetX -= stepX;
                cursorOffsetY -= stepY;
                if (cursorOffsetX == 0 && cursorOffsetY == 0) {
                    cursorSliding = false;
                }
                // During a wrap the drawn column starts just off the edge, at -1 or 8. Once the
                // drawn position leaves the 0..196 px span of the 8 columns, it jumps to the
                // opposite edge and keeps sliding in from there.
                if (wrapBackward && cursorDrawX * 28 + cursorOffsetX < 0) {
                    wrapBackward = false;
                    cursorDrawX = 7;
                }
                if (wrapForward && cursorDrawX * 28 + cursorOffsetX > 196) {
                    wrapForward = false;
                    cursorDrawX = 0;
                }
                // The same applies to rows, where the last row sits at (rowCount() - 1) * 27 px.
                if (wrapBackward && cursorDrawY * 27 + cursorOffsetY < 0) {
                    wrapBackward = false;
                    cursorDrawY = rowCount() - 1;
                }
                if (wrapForward && cursorDrawY * 27 + cursorOffsetY > (rowCount() - 1) * 27) {
                    wrapForward = false;
                    cursorDrawY = 0;
                }
            }
            // Time left under 15 ms carries into the next call, so the slide speed does not depend
            // on frame rate.
            cursorTickAccum -= 15;
        }
        // While a wrap is pending, the drawn column keeps the off-edge value set by moveCursor.
        if (!wrapBackward && !wrapForward) {
            cursorDrawX = cursorX;
        }
        cursorDrawY = cursorY;
    }

    // Moves the cursor; without clamping it wraps around the board edges.
    private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
        // A clamp on either axis sets blocked, which cancels both the slide and the onCursorMoved
        // call for the whole move.
        int blocked = 0;
        // The position is updated inside the test. On a wrap the unwrapped value is kept in
        // cursorDrawX so the cursor can be drawn leaving the board.
        if ((cursorX += dx) < 0 && !clamp) {
            cursorDrawX = cursorX;
            cursorX = 7;
            wrapBackward = true;
        } else if (cursorX < 0) {
            cursorX = 0;
            blocked = 1;
        }
        if (cursorX >= 8 && !clamp) {
            cursorDrawX = cursorX;
            cursorX = 0;
            wrapForward = true;
        } else if (cursorX >= 8) {
            cursorX = 7;
            blocked = 1;
        }
        if ((cursorY += dy) < 0 && !clamp) {
            cursorDrawY = cursorY;
            cursorY = rowCount() - 1;
            wrapBackward = true;
        } else if (cursorY < 0) {
            cursorY = 0;
            blocked = 1;
        }
        if (cursorY >= rowCount() && !clamp) {
            cursorDrawY = cursorY;
            cursorY = 0;
            wrapForward = true;
        } else if (cursorY >= rowCount()) {
            cursorY = rowCount() - 1;
            blocked = 1;
        }
        if (blocked == 0) {
            cursorSliding = true;
            cursorSlideTime = 0;
            // The offset starts one cell back and updateCursor eases it to zero, so the cursor
            // visibly slides out of the old cell.
            cursorOffsetX += -dx * 28;
            cursorOffsetY += -dy * 27;
            if (notify && cursorX >= 0 && cursorX < 8) {
                onCursorMoved();
            }
        }
    }

    private static void addFloatingText(int textId, int y, int flags) {
        // The queue holds at most 8 texts; further requests are dropped.
        if (floatingTextCount < 8) {
            FloatingText text = floatingTexts[floatingTextCount];
            int imageId = -1;
            int textY = y;
            int textIndex = textId;
            FloatingText target = text;
            text.time = 0;
            target.y = textY;
            target.started = false;
            target.textId = textIndex;
            // A negative id gives durations of -1, so the entry is inactive from time 0 and its
            // text is never looked up.
            if (textIndex < 0) {
                target.length = 0;
                target.typeDuration = -1;
                target.holdDuration = -1;
                target.fadeDuration = -1;
                target.totalDuration = -1;
            } else {
                target.length = texts[textIndex].length();
                // Each letter adds 50 ms after a 200 ms lead. A 5-letter text types in 400 ms and
                // lasts 1400 ms with hold and fade.
                target.typeDuration = 200 + (target.length - 1) * 50;
                target.holdDuration = 500;
                target.fadeDuration = 500;
                target.totalDuration = target.typeDuration + target.holdDuration + target.fadeDuration;
            }
            target.imageId = imageId;
            // Only the head of the queue is started here. Later entries stay unstarted.
            if (floatingTextCount == 0) {
                startFirstFloatingText();
            }
            floatingTextCount++;
        }
    }

    private static void startFirstFloatingText() {
        FloatingText first;
        if (!(first = floatingTexts[0]).started) {
            startFloatingText(floatingTexts[0]);
        }
    }

    // Draws each active text: letters drop in one by one, then the line rises and spreads apart.
    private static void drawFloatingTexts() {
        for (int index = 0; index < floatingTextCount; index++) {
            FloatingText text;
            if (isFloatingTextActive(text = floatingTexts[index])) {
                String line = texts[text.textId];
                int lineWidth = textWidth(1024, line);
                int lineHeight = fontHeight(1024);
                int startX = 120 - (lineWidth >> 1);
                if (text.imageId > -1) {
                    drawSprite(text.imageId, 120, 160, 3, 0);
                }
                graphics.setColor(16777215);
                if (text.time < text.typeDuration) {
                    int settled = 0;
                    int settledWidth = 0;
                    int count = text.length;
                    // The settled prefix is the longest run of letters whose drop has ended.
                    // Letter count - 1 finishes at 200 + count * 50 ms.
                    while (count > 0) {
                        if (text.time < 200 + count * 50) {
                            count--;
                            continue;
                        }
                        String prefix = line.substring(0, count);
                        settledWidth = textWidth(1024, prefix);
                        drawText(1024, prefix, startX, text.y, 36);
                        settled = count;
                        break;
                    }
                    // Clip to the top half while letters drop. The full 240 by 320 clip is
                    // restored before the next text.
                    setClip(0, 0, 240, 160);
                    // Letter i animates from i * 50 to 200 + (i + 1) * 50 ms. In the first half it
                    // moves from one line below the baseline to one line above it, and in the
                    // second half back down to the baseline. Letter 0 runs from 0 to 250 ms with
                    // its peak at 125.
                    for (int letter = settled; letter < text.length; letter++) {
                        int letterStart = letter * 50;
                        int letterEnd = 200 + (letter + 1) * 50;
                        if (text.time >= letterStart && text.time <= letterEnd) {
                            String glyph = line.substring(letter, letter + 1);
                            if (text.time <= (letterEnd + letterStart) / 2) {
                                int halfSpan = (letterEnd + letterStart) / 2 - letterStart;
                                int remaining = (letterEnd + letterStart) / 2 - text.time;
                                drawText(1024, glyph, startX + settledWidth, text.y - lineHeight + lineHeight * 2 * remaining / halfSpan, 36);
                            } else {
                                int halfSpan = (letterEnd + letterStart) / 2 - letterStart;
                                int remaining = letterEnd - text.time;
                                drawText(1024, glyph, startX + settledWidth, text.y - lineHeight * remaining / halfSpan, 36);
                            }
                            settledWidth += textWidth(1024, glyph);
                        }
                    }
                    setClip(0, 0, 240, 320);
                    continue;
                }
                if (text.time < text.typeDuration + text.holdDuration) {
                    // The divisor is type plus hold time, so by the end of the hold the line has
                    // risen only hold / (type + hold) of four line heights.
                    drawText(1024, line, startX, text.y - 4 * fontHeight(1024) * (text.time - text.typeDuration) / (text.typeDuration + text.holdDuration), 36);
                } else {
                    int fadeDuration = text.fadeDuration;
                    // spread grows from 0 to 120 px over the fade. Letters move apart by it and up
                    // by twice it, and letters farther from x 120 rise less.
                    int spread = (text.time - (text.totalDuration - text.fadeDuration)) * 120 / fadeDuration;
                    int letterX = startX - (text.length - 1) * spread / 2;
                    for (int letter = 0; letter < text.length; letter++) {
                        String glyph = line.substring(letter, letter + 1);
                        int glyphWidth = textWidth(1024, glyph);
                        drawText(1024, glyph, letterX, text.y - 4 * fontHeight(1024) - spread * 2 + abs(120 - letterX) / 4, 36);
                        letterX += spread + glyphWidth;
                    }
                }
            }
        }
    }

    private static void startFloatingText(FloatingText text) {
        text.time = 0;
        text.started = true;
    }

    private static boolean isFloatingTextActive(FloatingText text) {
        if (text.time <= text.totalDuration) {
            return true;
        }
        return false;
    }

    private static boolean isFloatingTextStarted(FloatingText text) {
        return text.started;
    }

    private static boolean isFloatingTextTyped(FloatingText text) {
        if (text.time >= text.typeDuration) {
            return true;
        }
        return false;
    }

    private static boolean advanceFloatingText(FloatingText text, int elapsed) {
        text.time += elapsed;
        if (text.time > text.totalDuration) {
            return false;
        }
        return true;
    }

    private static void computeLayout() {
        tightBottom = true;
        raisedHeader = false;
        compactHeader = false;
        int boardHeight = 27 * rowCount();
        if (gameMode != 3 && gameMode != 4) {
            // Shift binds looser than minus. With 10 rows, (320 - 270) >> 1 puts the board at y
            // 25. With 8 rows it would be 52, which is then raised to 70.
            boardTop = 320 - rowCount() * 27 >> 1;
            if (playMode == 2 && stageType == 5) {
                boardTop = max(boardTop, 70);
            }
            footerGap = 18;
        } else {
            // In modes 3 and 4, a 10-row board (270 px) gets the compact raised header with
            // boardTop 37. An 8-row board (216 px) is centered in 347 px at 65.
            if (boardHeight > 253) {
                compactHeader = true;
                raisedHeader = true;
                boardTop = 320 - (rowCount() * 27 + 13);
            } else if (boardHeight > 239) {
                raisedHeader = true;
                boardTop = 320 - (rowCount() + 1) * 27;
            } else {
                boardTop = 347 - rowCount() * 27 >> 1;
            }
            if (compactHeader) {
                footerGap = 10;
            } else {
                footerGap = 18;
            }
        }
        // tightBottom clears only when more than 22 px remain below one extra row under the board.
        if (320 - (boardTop + (rowCount() + 1) * 27) > 22) {
            tightBottom = false;
        }
        applyLayout();
    }

    private static void updateEffects(int elapsed) {
        updateWave(elapsed);
        if (shaking) {
            if ((shakeTime += elapsed) >= 300) {
                shaking = false;
                shakeX = 0;
                shakeY = 0;
            } else {
                shakeTickAccum += elapsed;
                while (shakeTickAccum >= 15) {
                    // Each shake lasts 300 ms in 15 ms steps: toward +3 px until 75 ms, toward -3
                    // px until 225 ms, then toward 0. The amount is passed to approach as 20.12
                    // fixed point, where 12288 is 3 << 12, and shifted back to whole pixels.
                    if (shakeTime <= 75) {
                        shakeAmount = approach(shakeAmount << 12, 12288, 1024, 3072) >> 12;
                    } else if (shakeTime <= 225) {
                        shakeAmount = approach(shakeAmount << 12, -12288, 256, 1536) >> 12;
                    } else {
                        shakeAmount = approach(shakeAmount << 12, 0, 1024, 3072) >> 12;
                    }
                    // shakeDir picks one of four diagonals; any other value leaves the offsets
                    // unchanged.
                    switch (shakeDir) {
                        case 0:
                            shakeX = shakeAmount;
                            shakeY = -shakeAmount;
                            break;
                        case 1:
                            shakeX = shakeAmount;
                            shakeY = shakeAmount;
                            break;
                        case 2:
                            shakeX = -shakeAmount;
                            shakeY = shakeAmount;
                            break;
                        case 3:
                            shakeX = -shakeAmount;
                            shakeY = -shakeAmount;
                            break;
                        default:
                            break;
                    }
                    shakeTickAccum -= 15;
                }
            }
        }
        // A second, independent shake with the same timing.
        if (shaking2) {
            if ((shake2Time += elapsed) >= 300) {
                shaking2 = false;
                shake2X = 0;
                shake2Y = 0;
            } else {
                shake2TickAccum += elapsed;
                while (shake2TickAccum >= 15) {
                    if (shake2Time <= 75) {
                        shake2Amount = approach(shake2Amount << 12, 12288, 1024, 3072) >> 12;
                    } else if (shake2Time <= 225) {
                        shake2Amount = approach(shake2Amount << 12, -12288, 256, 1536) >> 12;
                    } else {
                        shake2Amount = approach(shake2Amount << 12, 0, 1024, 3072) >> 12;
                    }
                    switch (shake2Dir) {
                        case 0:
                            shake2X = shake2Amount;
                            shake2Y = -shake2Amount;
                            break;
                        case 1:
                            shake2X = shake2Amount;
                            shake2Y = shake2Amount;
                            break;
                        case 2:
                            shake2X = -shake2Amount;
                            shake2Y = shake2Amount;
                            break;
                        case 3:
                            shake2X = -shake2Amount;
                            shake2Y = -shake2Amount;
                            break;
                        default:
                            break;
                    }
                    shake2TickAccum -= 15;
                }
            }
        }
        if ((blinkTimer += elapsed) >= 300) {
            blinkTimer = 0;
        }
        if ((pulseTimer += elapsed) >= 400) {
            pulseTimer = 0;
        }
        // Every 250 ms pick a random filled cell to hint at.
        if (hintsEnabled && (hintTimer += elapsed) >= 250) {
            hintTimer = 0;
            // target counts filled cells only. If no cell is filled, seen never reaches target and
            // hintCell keeps its old value.
            int target = 0;
            int filled;
            if ((filled = cellCount() - emptyCells) > 0) {
                target = nextRandom() % filled;
            }
            int seen = -1;
            for (int cell = 0; cell < cellCount(); cell++) {
                if (cellAt(cell) != -1) {
                    seen++;
                }
                if (seen == target) {
                    hintCell = cell;
                    break;
                }
            }
        }
        messageTime += elapsed;
        if (playMode == 2 && stageType == 5) {
            markerAnimTime += elapsed;
            if (meterFlashTime > 0) {
                meterFlashTime -= elapsed;
            }
        }
    }

    private static void updateWave(int elapsed) {
        waveTime += elapsed;
        waveTickAccum += elapsed;
        while (waveTickAccum >= 15) {
            // waveValue swings between plus and minus 4 in 20.12 fixed point, reversing direction
            // when it reaches its target.
            if ((waveValue = approach(waveValue, waveDir << 2 << 12, 256, 128)) == waveDir << 2 << 12) {
                waveDir = -waveDir;
            }
            waveTickAccum -= 15;
        }
        // scrollOffset advances 4 units per ms while moving, 1 when idle and 0 when paused.
        int speed = 4;
        if (scrollPaused) {
            speed = 0;
        } else if (moveX == 0 && moveY == 0) {
            speed = 1;
        }
        scrollOffset += speed * elapsed;
    }

    private static void drawScore() {
        // Counts from scoreFrom up to scoreFrom + scoreDelta as scoreAnimTime runs from 0 to 150.
        String scoreText = formatScore(scoreFrom + scoreDelta * scoreAnimTime / 150);
        textWidth(5, scoreText);
        int x = 232 + shakeX;
        int lineHeight = fontHeight(5);
        // The second term is (boardTop - lineHeight) >> 1. max keeps the lower of the two
        // positions. With boardTop 25 and lineHeight 16 this gives max(1, 4) = 4.
        int y = max(boardTop - lineHeight * 3 / 2, boardTop - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (raisedHeader) {
            int top;
            // Raised headers measure from 13 px above the board, others from one full row (27 px)
            // above it.
            y = max((top = boardTop - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTop - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        graphics.setColor(14191616);
        drawText(5, scoreText, x, y, 24);
    }

    private static void drawCounter() {
        int lineHeight = fontHeight(5);
        int y = max(boardTop - lineHeight * 3 / 2, boardTop - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (raisedHeader) {
            int top;
            y = max((top = boardTop - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTop - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(697, 8 + shakeX, y + shakeY + (lineHeight >> 1), 6, 0);
        int iconWidth = spriteWidth(697);
        drawSprite(698, 8 + shakeX + iconWidth, y + shakeY + (lineHeight >> 1), 6, 0);
        graphics.setColor(14191616);
        drawText(5, replaceToken(texts[201], formatNumber(counterValue, texts[199]), 1), iconWidth + 8 + 9 + shakeX, y + shakeY, 20);
    }

    private static void drawRemainingCounter() {
        int lineHeight = fontHeight(5);
        int y = max(boardTop - lineHeight * 3 / 2, boardTop - lineHeight >> 1);
        y -= 2;
        drawSprite(697, 8 + shakeX, y + shakeY + (lineHeight >> 1), 6, 0);
        int iconWidth = spriteWidth(697);
        drawSprite(698, 8 + shakeX + iconWidth, y + shakeY + (lineHeight >> 1), 6, 0);
        graphics.setColor(14191616);
        drawText(5, replaceToken(texts[201], formatNumber(Integer.MAX_VALUE - counterValue, texts[199]), 1), iconWidth + 8 + 9 + shakeX, y + shakeY, 20);
    }

    private static void drawMeter(int value) {
        int centerY = boardTop >> 1;
        int left;
        drawLeftBadge((left = max(0, -9)) - 10, centerY, 6, false);
        // left is always 0, so the bar runs from x 40 over 160 px. A meter value of 2500 puts the
        // marker at 40 + 80 + 40 = 160.
        int right = 240 - left;
        drawRightBadge(100, right + 10, centerY, value, meterReversed);
        int barStart = left + 40;
        int barLength = right - 40 - barStart;
        tileSprite(937, barStart, centerY - 2, barLength, 5);
        int activeEnd = meterReversed ? barStart + barLength : barStart;
        int otherEnd = meterReversed ? barStart : barStart + barLength;
        drawSprite(939, activeEnd, centerY, 3, 0);
        drawSprite(938, otherEnd, centerY, 3, 0);
        graphics.setColor(14191616);
        // Evaluates to 3 - turnCounter % 3, counting 3, 2, 1 across each group of three turns.
        drawText(5, new StringBuffer().append("").append(3 - (turnCounter % 3 + 1) + 1).toString(), activeEnd, centerY - (fontHeight(5) >> 1), 17);
        // meterPosition is 20.12 fixed point in the range -5000..5000.
        int markerX = barStart + (barLength >> 1) + (meterPosition >> 12) * (barLength >> 1) / 5000;
        if (meterFlashTime > 0) {
            // The flash steps from frame 948 onward, one frame per 50 ms, as meterFlashTime counts
            // down from 450.
            drawOverlaySprite(948 + (450 - meterFlashTime) / 50, markerX, centerY, 3, 0);
            return;
        }
        if (!markerHidden) {
            drawOverlaySprite(940, markerX, centerY - 3, 3, 0);
            // The idle marker loops through 7 frames at 50 ms each.
            drawOverlaySprite(941 + markerAnimTime / 50 % 7, markerX, centerY - 3, 3, 0);
        }
    }

    private static void drawTime() {
        int lineHeight = fontHeight(5);
        int y = max(boardTop - lineHeight * 3 / 2, boardTop - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (raisedHeader) {
            int top;
            y = max((top = boardTop - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTop - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(699, 8 + shakeX, y + shakeY + (lineHeight >> 1), 6, 0);
        graphics.setColor(14191616);
        drawText(5, formatTime(elapsedTime), 27 + shakeX + 9, y + shakeY, 20);
    }

    private static void drawCenteredTimer() {
        int lineHeight = fontHeight(5);
        int y = max(boardTop - lineHeight * 3 / 2, boardTop - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (raisedHeader) {
            int top;
            y = max((top = boardTop - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTop - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        spriteWidth(699);
        int x = 120 - (textWidth(5, formatTime(timerEnd - timerStart)) >> 1) + shakeX;
        drawSprite(699, x, y + shakeY + (lineHeight >> 1), 10, 0);
        graphics.setColor(14191616);
        drawText(5, formatTime(timerEnd - timerStart), x, y + shakeY, 20);
    }

    private static void drawGoal(int goalType) {
        // Shown for the first 1500 ms of messageTime. It flashes between 600 and 800 ms through
        // four 50 ms frames.
        if (messageTime < 1500) {
            // Goal type 2101 shows bonusGoal at a fixed y of 80. Any other type shows goalValue
            // three rows (81 px) below boardTop.
            int y = goalType == 2101 ? 80 : boardTop + 81;
            int goal = goalType == 2101 ? bonusGoal : goalValue;
            int lineHeight = fontHeight(5);
            drawSprite(490, 90, y - (lineHeight >> 1), 3, 0);
            graphics.setColor(14191616);
            drawText(5, replaceToken(texts[196], formatNumber(goal, texts[199]), 1), 129, y - lineHeight, 20);
            int goalWidth = textWidth(5, replaceToken(texts[196], formatNumber(goal, texts[199]), 1));
            if (messageTime >= 600 && messageTime < 800) {
                int flashTime = messageTime - 600;
                drawOverlaySprite(491 + flashTime / 50, 90, y - (lineHeight >> 1), 3, 0);
                drawSprite(495 + flashTime / 50, 129 + (goalWidth >> 1), y - (lineHeight >> 1), 3, 0);
            }
        }
    }

    private static void drawGoalFlash() {
        if (messageTime >= 600 && messageTime < 800) {
            int flashTime = messageTime - 600;
            int x = 48;
            // Player side 2 draws the flash at x 192 instead of 48.
            if (playerSide == 2) {
                x += 144;
            }
            int y = boardTop >> 1;
            drawSprite(495 + flashTime / 50, x, y, 3, 0);
        }
    }

    private static void drawBarFrame() {
        int row = barRow + 1;
        int y = boardTop + row * 27;
        tileSprite(893, 8, y - 2, 224, 4);
        drawSprite(894, 8, y, 6, 0);
        drawSprite(894, 232, y, 10, 4);
    }

    private static void drawBarProgress() {
        int row = barRow + 1;
        int y = boardTop + row * 27;
        // A fill of 150 covers one cell width (28 px), so 75 gives 14 px. The right bar grows
        // leftward from x 232.
        tileSprite(893, 8, y - 2, 28 * barLeftFill / 150, 4);
        int rightStart = 224 - 28 * barRightFill / 150;
        tileSprite(893, rightStart + 8, y - 2, 224 - rightStart, 4);
        drawSprite(894, 8, y, 6, 0);
        drawSprite(894, 232, y, 10, 4);
    }

    private static void drawFooterDivider(int phase) {
        drawSprite(835, 120, boardTop + rowCount() * 27 + footerGap + 1, 3, 0);
        if (gameMode == 3 || gameMode == 4) {
            int gap = raisedHeader ? 11 : 18;
            drawSprite(835, 120, boardTop - gap, 3, 0);
        }
    }

    private static void drawBoardBottom() {
        int bottom;
        drawSprite(919, 120, bottom = boardTop + rowCount() * 27, 33, 1);
    }

    private static void drawSoftKeys(boolean highlighted) {
        int y = boardTop + rowCount() * 27 + footerGap;
        int leftImage = gameMode == 2 ? 841 : 839;
        if (leftCommand != -1) {
            drawSprite(leftImage, 36, y, 3, 0);
        }
        drawSprite(837, 204, y, 3, 0);
    }

    private static void fillBackground() {
        tileSprite(20, 0, 0, 240, 320);
    }
}
