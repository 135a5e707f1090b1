import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * Board cells are stored row by row, 8 columns wide, so a cell index is row * 8 + column. Cells
 * draw 28 px wide and 27 px high on a 240 by 320 screen, and timings are in milliseconds.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // Bit 29 of a board cell marks it.
    private static void markCell(int cell) {
        // Only non-negative cells get the bit; -1 and other negative values stay unchanged.
        if (trackX[cell] > -1) {
            trackX[cell] |= 0x20000000;
        }
    }

    private static void unmarkCell(int cell) {
        if (isSelected(cell)) {
            // Subtracting the bit clears it only because the test above proves it is set.
            trackX[cell] -= 536870912;
        }
    }

    private static boolean isColumnOccupied(int cell) {
        // The board is 8 columns wide and stored row by row, so cell % 8 is the column.
        int column = cell % 8;
        if ((hintTimer & 1 << column) == 1 << column) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds one bit per column, set when the row 0 cell of that column is non-negative. In
     * bossY 2 the previous mask is kept as it is.
     */
    private static void updateColumnMask() {
        if (bossY != 2) {
            hintTimer = 0;
            for (int column = 0; column < 8; column++) {
                if (getCard(column) > -1) {
                    hintTimer |= 1 << column;
                }
            }
        }
    }

    private static void shiftCursorRow(boolean up) {
        // Only when settings[3] is 1. Steps the cursor up off a raised cell, or down off a marked
        // one, without leaving the board.
        if (purchaseDone && levelData[3] == 1) {
            int cell = (lapCount << 3) + trackPosition;
            if (up && lapCount > 0 && isNotSelected(cell)) {
                moveCursor(0, -1, false, true);
                return;
            }
            if (!up && lapCount < rowCount() - 1 && isSelected(cell)) {
                moveCursor(0, 1, false, true);
            }
        }
    }

    /**
     * Play mode 2 with stage type 5 uses 8 rows; every other case uses 10. cellCount must stay
     * rowCount() * 8.
     */
    private static int rowCount() {
        if (bossPhase == 2 && minimapX == 5) {
            return 8;
        }
        return 10;
    }

    private static int cellCount() {
        if (bossPhase == 2 && minimapX == 5) {
            return 64;
        }
        return 80;
    }

    // Eases the cursor's pixel offset back to zero in fixed 15 ms steps.
    private static void updateCursor(int elapsed) {
        levelMessageId += elapsed;
        while (levelMessageId >= 15) {
            int step = 15;
            if (itemAvailable) {
                currentLevel += 15;
                // 877/4096 is about 0.21, so each 15 ms step removes about a fifth of the offset.
                // An offset of 28 gives a step of 5 and leaves 23. The shift floors, so a negative
                // offset steps a little harder: -28 gives -6.
                int stepX = 877 * itemCode >> 12;
                int stepY = 877 * itemTimer >> 12;
                // Once the proportional step rounds to zero, move by one pixel so the offset still
                // reaches zero instead of stalling.
                if (abs(itemCode) > 0 && stepX == 0) {
                    stepX = itemCode < 0 ? -1 : 1;
                }
                if (abs(itemTimer) > 0 && stepY == 0) {
                    stepY = itemTimer < 0 ? -1 : 1;
                }
                // Never step past zero, so the slide ends exactly on the cell.
                if (abs(stepX) > abs(itemCode)) {
                    stepX = itemCode;
                }
                if (abs(stepY) > abs(itemTimer)) {
                    stepY = itemTimer;
                }
                itemCode -= stepX;
                itemTimer -= stepY;
                if (itemCode == 0 && itemTimer == 0) {
                    itemAvailable = false;
                }
                // During a wrap the drawn column starts just off the edge, at -1 or 8. Once the
                // drawn position leaves the 0..196 px span of the 8 columns, it jumps to the
                // opposite edge and keeps sliding in from there.
                if (inventoryFull && levelCursor * 28 + itemCode < 0) {
                    inventoryFull = false;
                    levelCursor = 7;
                }
                if (itemLocked && levelCursor * 28 + itemCode > 196) {
                    itemLocked = false;
                    levelCursor = 0;
                }
                // The same applies to rows, where the last row sits at (rowCount() - 1) * 27 px.
                if (inventoryFull && levelPage * 27 + itemTimer < 0) {
                    inventoryFull = false;
                    levelPage = rowCount() - 1;
                }
                if (itemLocked && levelPage * 27 + itemTimer > (rowCount() - 1) * 27) {
                    itemLocked = false;
                    levelPage = 0;
                }
            }
            // Time left under 15 ms carries into the next call, so the slide speed does not depend
            // on frame rate.
            levelMessageId -= 15;
        }
        // While a wrap is pending, the drawn column keeps the off-edge value set by moveCursor.
        if (!inventoryFull && !itemLocked) {
            levelCursor = trackPosition;
        }
        levelPage = lapCount;
    }

    // Moves the cursor; without clamping it wraps around the board edges.
    private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
        // A clamp on either axis sets blocked, which cancels both the slide and the refreshCursorSelection
        // call for the whole move.
        int blocked = 0;
        // The position is updated inside the test. On a wrap the unwrapped value is kept in
        // levelCursor so the cursor can be drawn leaving the board.
        if ((trackPosition += dx) < 0 && !clamp) {
            levelCursor = trackPosition;
            trackPosition = 7;
            inventoryFull = true;
        } else if (trackPosition < 0) {
            trackPosition = 0;
            blocked = 1;
        }
        if (trackPosition >= 8 && !clamp) {
            levelCursor = trackPosition;
            trackPosition = 0;
            itemLocked = true;
        } else if (trackPosition >= 8) {
            trackPosition = 7;
            blocked = 1;
        }
        if ((lapCount += dy) < 0 && !clamp) {
            levelPage = lapCount;
            lapCount = rowCount() - 1;
            inventoryFull = true;
        } else if (lapCount < 0) {
            lapCount = 0;
            blocked = 1;
        }
        if (lapCount >= rowCount() && !clamp) {
            levelPage = lapCount;
            lapCount = 0;
            itemLocked = true;
        } else if (lapCount >= rowCount()) {
            lapCount = rowCount() - 1;
            blocked = 1;
        }
        if (blocked == 0) {
            itemAvailable = true;
            currentLevel = 0;
            // The offset starts one cell back and updateCursor eases it to zero, so the cursor
            // visibly slides out of the old cell.
            itemCode += -dx * 28;
            itemTimer += -dy * 27;
            if (notify && trackPosition >= 0 && trackPosition < 8) {
                refreshCursorSelection();
            }
        }
    }

    private static void addFloatingText(int textId, int y, int flags) {
        // The queue holds at most 8 texts; further requests are dropped.
        if (actorCount < 8) {
            Actor text = actors[actorCount];
            int imageId = -1;
            int textY = y;
            int textIndex = textId;
            Actor target = text;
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
                target.length = labels[textIndex].length();
                // Each letter adds 50 ms after a 200 ms lead. A 5-letter text types in 400 ms and
                // lasts 1400 ms with hold and fade.
                target.typeDuration = 200 + (target.length - 1) * 50;
                target.holdDuration = 500;
                target.fadeDuration = 500;
                target.totalDuration = target.typeDuration + target.holdDuration + target.fadeDuration;
            }
            target.imageId = imageId;
            // Only the head of the queue is started here. Later entries stay unstarted.
            if (actorCount == 0) {
                startFirstFloatingText();
            }
            actorCount++;
        }
    }

    private static void startFirstFloatingText() {
        Actor first;
        if (!(first = actors[0]).started) {
            startFloatingText(actors[0]);
        }
    }

    // Draws each active text: letters drop in one by one, then the line rises and spreads apart.
    private static void drawFloatingTexts() {
        for (int index = 0; index < actorCount; index++) {
            Actor text;
            if (isFloatingTextActive(text = actors[index])) {
                String line = labels[text.textId];
                int lineWidth = measureText(1024, line);
                int lineHeight = getFontHeight(1024);
                int startX = 120 - (lineWidth >> 1);
                if (text.imageId > -1) {
                    drawSprite(text.imageId, 120, 160, 3, 0);
                }
                bufferGraphics.setColor(16777215);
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
                        settledWidth = measureText(1024, prefix);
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
                            settledWidth += measureText(1024, glyph);
                        }
                    }
                    setClip(0, 0, 240, 320);
                    continue;
                }
                if (text.time < text.typeDuration + text.holdDuration) {
                    // The divisor is type plus hold time, so by the end of the hold the line has
                    // risen only hold / (type + hold) of four line heights.
                    drawText(1024, line, startX, text.y - 4 * getFontHeight(1024) * (text.time - text.typeDuration) / (text.typeDuration + text.holdDuration), 36);
                } else {
                    int fadeDuration = text.fadeDuration;
                    // spread grows from 0 to 120 px over the fade. Letters move apart by it and up
                    // by twice it, and letters farther from x 120 rise less.
                    int spread = (text.time - (text.totalDuration - text.fadeDuration)) * 120 / fadeDuration;
                    int letterX = startX - (text.length - 1) * spread / 2;
                    for (int letter = 0; letter < text.length; letter++) {
                        String glyph = line.substring(letter, letter + 1);
                        int glyphWidth = measureText(1024, glyph);
                        drawText(1024, glyph, letterX, text.y - 4 * getFontHeight(1024) - spread * 2 + abs(120 - letterX) / 4, 36);
                        letterX += spread + glyphWidth;
                    }
                }
            }
        }
    }

    private static void startFloatingText(Actor text) {
        text.time = 0;
        text.started = true;
    }

    private static boolean isFloatingTextActive(Actor text) {
        if (text.time <= text.totalDuration) {
            return true;
        }
        return false;
    }

    private static boolean isFloatingTextStarted(Actor text) {
        return text.started;
    }

    private static boolean isFloatingTextTyped(Actor text) {
        if (text.time >= text.typeDuration) {
            return true;
        }
        return false;
    }

    private static boolean advanceFloatingText(Actor text, int elapsed) {
        text.time += elapsed;
        if (text.time > text.totalDuration) {
            return false;
        }
        return true;
    }

    private static void computeLayout() {
        bossDefeated = true;
        spawning = false;
        spawnBlocked = false;
        int boardHeight = 27 * rowCount();
        if (bossY != 3 && bossY != 4) {
            // Shift binds looser than minus. With 10 rows, (320 - 270) >> 1 puts the board at y
            // 25. With 8 rows it would be 52, which is then raised to 70.
            lavaLevel = 320 - rowCount() * 27 >> 1;
            if (bossPhase == 2 && minimapX == 5) {
                lavaLevel = max(lavaLevel, 70);
            }
            lavaTimer = 18;
        } else {
            // In modes 3 and 4, a 10-row board (270 px) gets the compact raised header with
            // lavaLevel 37. An 8-row board (216 px) is centered in 347 px at 65.
            if (boardHeight > 253) {
                spawnBlocked = true;
                spawning = true;
                lavaLevel = 320 - (rowCount() * 27 + 13);
            } else if (boardHeight > 239) {
                spawning = true;
                lavaLevel = 320 - (rowCount() + 1) * 27;
            } else {
                lavaLevel = 347 - rowCount() * 27 >> 1;
            }
            if (spawnBlocked) {
                lavaTimer = 10;
            } else {
                lavaTimer = 18;
            }
        }
        // bossDefeated clears only when more than 22 px remain below one extra row under the board.
        if (320 - (lavaLevel + (rowCount() + 1) * 27) > 22) {
            bossDefeated = false;
        }
        refreshTouchAreas();
    }

    private static void updateEffects(int elapsed) {
        updateWave(elapsed);
        if (actorsFrozen) {
            if ((targetX += elapsed) >= 300) {
                actorsFrozen = false;
                actorIndex = 0;
                actorTimer = 0;
            } else {
                switchState += elapsed;
                while (switchState >= 15) {
                    // Each shake lasts 300 ms in 15 ms steps: toward +3 px until 75 ms, toward -3
                    // px until 225 ms, then toward 0. The amount is passed to approach as 20.12
                    // fixed point, where 12288 is 3 << 12, and shifted back to whole pixels.
                    if (targetX <= 75) {
                        targetIndex = approach(targetIndex << 12, 12288, 1024, 3072) >> 12;
                    } else if (targetX <= 225) {
                        targetIndex = approach(targetIndex << 12, -12288, 256, 1536) >> 12;
                    } else {
                        targetIndex = approach(targetIndex << 12, 0, 1024, 3072) >> 12;
                    }
                    // targetY picks one of four diagonals; any other value leaves the offsets
                    // unchanged.
                    switch (targetY) {
                        case 0:
                            actorIndex = targetIndex;
                            actorTimer = -targetIndex;
                            break;
                        case 1:
                            actorIndex = targetIndex;
                            actorTimer = targetIndex;
                            break;
                        case 2:
                            actorIndex = -targetIndex;
                            actorTimer = targetIndex;
                            break;
                        case 3:
                            actorIndex = -targetIndex;
                            actorTimer = -targetIndex;
                            break;
                        default:
                            break;
                    }
                    switchState -= 15;
                }
            }
        }
        // A second, independent shake with the same timing.
        if (waterRising) {
            if ((platformRange += elapsed) >= 300) {
                waterRising = false;
                platformX = 0;
                platformY = 0;
            } else {
                liftY += elapsed;
                while (liftY >= 15) {
                    if (platformRange <= 75) {
                        platformSpeed = approach(platformSpeed << 12, 12288, 1024, 3072) >> 12;
                    } else if (platformRange <= 225) {
                        platformSpeed = approach(platformSpeed << 12, -12288, 256, 1536) >> 12;
                    } else {
                        platformSpeed = approach(platformSpeed << 12, 0, 1024, 3072) >> 12;
                    }
                    switch (platformDirection) {
                        case 0:
                            platformX = platformSpeed;
                            platformY = -platformSpeed;
                            break;
                        case 1:
                            platformX = platformSpeed;
                            platformY = platformSpeed;
                            break;
                        case 2:
                            platformX = -platformSpeed;
                            platformY = platformSpeed;
                            break;
                        case 3:
                            platformX = -platformSpeed;
                            platformY = -platformSpeed;
                            break;
                        default:
                            break;
                    }
                    liftY -= 15;
                }
            }
        }
        if ((spawnX += elapsed) >= 300) {
            spawnX = 0;
        }
        if ((spawnY += elapsed) >= 400) {
            spawnY = 0;
        }
        // Every 250 ms pick a random filled cell to hint at.
        if (spellBlocked && (spawnTimer += elapsed) >= 250) {
            spawnTimer = 0;
            // target counts filled cells only. If no cell is filled, seen never reaches target and
            // spawnInterval keeps its old value.
            int target = 0;
            int filled;
            if ((filled = cellCount() - tutorialPage) > 0) {
                target = nextRandom() % filled;
            }
            int seen = -1;
            for (int cell = 0; cell < cellCount(); cell++) {
                if (getCard(cell) != -1) {
                    seen++;
                }
                if (seen == target) {
                    spawnInterval = cell;
                    break;
                }
            }
        }
        trapTimer += elapsed;
        if (bossPhase == 2 && minimapX == 5) {
            trapIndex += elapsed;
            if (splashTimer > 0) {
                splashTimer -= elapsed;
            }
        }
    }

    private static void updateWave(int elapsed) {
        doorY += elapsed;
        keyY += elapsed;
        while (keyY >= 15) {
            // spawnCount swings between plus and minus 4 in 20.12 fixed point, reversing direction
            // when it reaches its target.
            if ((spawnCount = approach(spawnCount, doorX << 2 << 12, 256, 128)) == doorX << 2 << 12) {
                doorX = -doorX;
            }
            keyY -= 15;
        }
        // switchCount advances 4 units per ms while moving, 1 when idle and 0 when paused.
        int speed = 4;
        if (spellActive) {
            speed = 0;
        } else if (clockTimer == 0 && clockSpeed == 0) {
            speed = 1;
        }
        switchCount += speed * elapsed;
    }

    private static void drawScore() {
        // Counts from buttonHeight up to buttonHeight + pulseColor as pulseRadius runs from 0 to 150.
        String scoreText = formatLevelText(buttonHeight + pulseColor * pulseRadius / 150);
        measureText(5, scoreText);
        int x = 232 + actorIndex;
        int lineHeight = getFontHeight(5);
        // The second term is (lavaLevel - lineHeight) >> 1. max keeps the lower of the two
        // positions. With lavaLevel 25 and lineHeight 16 this gives max(1, 4) = 4.
        int y = max(lavaLevel - lineHeight * 3 / 2, lavaLevel - lineHeight >> 1);
        if (bossY != 3 && bossY != 4) {
            y -= 2;
        } else if (spawning) {
            int top;
            // Raised headers measure from 13 px above the board, others from one full row (27 px)
            // above it.
            y = max((top = lavaLevel - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = lavaLevel - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        bufferGraphics.setColor(14191616);
        drawText(5, scoreText, x, y, 24);
    }

    private static void drawCounter() {
        int lineHeight = getFontHeight(5);
        int y = max(lavaLevel - lineHeight * 3 / 2, lavaLevel - lineHeight >> 1);
        if (bossY != 3 && bossY != 4) {
            y -= 2;
        } else if (spawning) {
            int top;
            y = max((top = lavaLevel - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = lavaLevel - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(697, 8 + actorIndex, y + actorTimer + (lineHeight >> 1), 6, 0);
        int iconWidth = getSpriteWidth(697);
        drawSprite(698, 8 + actorIndex + iconWidth, y + actorTimer + (lineHeight >> 1), 6, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, replaceParam(labels[201], formatNumber(buttonIndex, labels[199]), 1), iconWidth + 8 + 9 + actorIndex, y + actorTimer, 20);
    }

    private static void drawRemainingCounter() {
        int lineHeight = getFontHeight(5);
        int y = max(lavaLevel - lineHeight * 3 / 2, lavaLevel - lineHeight >> 1);
        y -= 2;
        drawSprite(697, 8 + actorIndex, y + actorTimer + (lineHeight >> 1), 6, 0);
        int iconWidth = getSpriteWidth(697);
        drawSprite(698, 8 + actorIndex + iconWidth, y + actorTimer + (lineHeight >> 1), 6, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, replaceParam(labels[201], formatNumber(Integer.MAX_VALUE - buttonIndex, labels[199]), 1), iconWidth + 8 + 9 + actorIndex, y + actorTimer, 20);
    }

    private static void drawMeter(int value) {
        int centerY = lavaLevel >> 1;
        int left;
        drawMarker((left = max(0, -9)) - 10, centerY, 6, false);
        // left is always 0, so the bar runs from x 40 over 160 px. A meter value of 2500 puts the
        // marker at 40 + 80 + 40 = 160.
        int right = 240 - left;
        drawCharacter(100, right + 10, centerY, value, exitShown);
        int barStart = left + 40;
        int barLength = right - 40 - barStart;
        fillTiles(937, barStart, centerY - 2, barLength, 5);
        int activeEnd = exitShown ? barStart + barLength : barStart;
        int otherEnd = exitShown ? barStart : barStart + barLength;
        drawSprite(939, activeEnd, centerY, 3, 0);
        drawSprite(938, otherEnd, centerY, 3, 0);
        bufferGraphics.setColor(14191616);
        // Evaluates to 3 - rewardType % 3, counting 3, 2, 1 across each group of three turns.
        drawText(5, new StringBuffer().append("").append(3 - (rewardType % 3 + 1) + 1).toString(), activeEnd, centerY - (getFontHeight(5) >> 1), 17);
        // logoAlpha is 20.12 fixed point in the range -5000..5000.
        int markerX = barStart + (barLength >> 1) + (logoAlpha >> 12) * (barLength >> 1) / 5000;
        if (splashTimer > 0) {
            // The flash steps from frame 948 onward, one frame per 50 ms, as splashTimer counts
            // down from 450.
            drawAligned(948 + (450 - splashTimer) / 50, markerX, centerY, 3, 0);
            return;
        }
        if (!statsVisible) {
            drawAligned(940, markerX, centerY - 3, 3, 0);
            // The idle marker loops through 7 frames at 50 ms each.
            drawAligned(941 + trapIndex / 50 % 7, markerX, centerY - 3, 3, 0);
        }
    }

    private static void drawTime() {
        int lineHeight = getFontHeight(5);
        int y = max(lavaLevel - lineHeight * 3 / 2, lavaLevel - lineHeight >> 1);
        if (bossY != 3 && bossY != 4) {
            y -= 2;
        } else if (spawning) {
            int top;
            y = max((top = lavaLevel - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = lavaLevel - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(699, 8 + actorIndex, y + actorTimer + (lineHeight >> 1), 6, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, formatTime(popupTimer), 27 + actorIndex + 9, y + actorTimer, 20);
    }

    private static void drawCenteredTimer() {
        int lineHeight = getFontHeight(5);
        int y = max(lavaLevel - lineHeight * 3 / 2, lavaLevel - lineHeight >> 1);
        if (bossY != 3 && bossY != 4) {
            y -= 2;
        } else if (spawning) {
            int top;
            y = max((top = lavaLevel - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = lavaLevel - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        getSpriteWidth(699);
        int x = 120 - (measureText(5, formatTime(ropeAngle - anchorOffset)) >> 1) + actorIndex;
        drawSprite(699, x, y + actorTimer + (lineHeight >> 1), 10, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, formatTime(ropeAngle - anchorOffset), x, y + actorTimer, 20);
    }

    private static void drawGoal(int goalType) {
        // Shown for the first 1500 ms of trapTimer. It flashes between 600 and 800 ms through
        // four 50 ms frames.
        if (trapTimer < 1500) {
            // Goal type 2101 shows trapCount at a fixed y of 80. Any other type shows rewardAmount
            // three rows (81 px) below lavaLevel.
            int y = goalType == 2101 ? 80 : lavaLevel + 81;
            int goal = goalType == 2101 ? trapCount : rewardAmount;
            int lineHeight = getFontHeight(5);
            drawSprite(490, 90, y - (lineHeight >> 1), 3, 0);
            bufferGraphics.setColor(14191616);
            drawText(5, replaceParam(labels[196], formatNumber(goal, labels[199]), 1), 129, y - lineHeight, 20);
            int goalWidth = measureText(5, replaceParam(labels[196], formatNumber(goal, labels[199]), 1));
            if (trapTimer >= 600 && trapTimer < 800) {
                int flashTime = trapTimer - 600;
                drawAligned(491 + flashTime / 50, 90, y - (lineHeight >> 1), 3, 0);
                drawSprite(495 + flashTime / 50, 129 + (goalWidth >> 1), y - (lineHeight >> 1), 3, 0);
            }
        }
    }

    private static void drawGoalFlash() {
        if (trapTimer >= 600 && trapTimer < 800) {
            int flashTime = trapTimer - 600;
            int x = 48;
            // Player side 2 draws the flash at x 192 instead of 48.
            if (logoX == 2) {
                x += 144;
            }
            int y = lavaLevel >> 1;
            drawSprite(495 + flashTime / 50, x, y, 3, 0);
        }
    }

    private static void drawBarFrame() {
        int row = swingSpeed + 1;
        int y = lavaLevel + row * 27;
        fillTiles(893, 8, y - 2, 224, 4);
        drawSprite(894, 8, y, 6, 0);
        drawSprite(894, 232, y, 10, 4);
    }

    private static void drawBarProgress() {
        int row = swingSpeed + 1;
        int y = lavaLevel + row * 27;
        // A fill of 150 covers one cell width (28 px), so 75 gives 14 px. The right bar grows
        // leftward from x 232.
        fillTiles(893, 8, y - 2, 28 * climbSpeed / 150, 4);
        int rightStart = 224 - 28 * climbHeight / 150;
        fillTiles(893, rightStart + 8, y - 2, 224 - rightStart, 4);
        drawSprite(894, 8, y, 6, 0);
        drawSprite(894, 232, y, 10, 4);
    }

    private static void drawFooterDivider(int phase) {
        drawSprite(835, 120, lavaLevel + rowCount() * 27 + lavaTimer + 1, 3, 0);
        if (bossY == 3 || bossY == 4) {
            int gap = spawning ? 11 : 18;
            drawSprite(835, 120, lavaLevel - gap, 3, 0);
        }
    }

    private static void drawBoardBottom() {
        int bottom;
        drawSprite(919, 120, bottom = lavaLevel + rowCount() * 27, 33, 1);
    }

    private static void drawSoftKeys(boolean highlighted) {
        int y = lavaLevel + rowCount() * 27 + lavaTimer;
        int leftImage = bossY == 2 ? 841 : 839;
        if (weaponType != -1) {
            drawSprite(leftImage, 36, y, 3, 0);
        }
        drawSprite(837, 204, y, 3, 0);
    }

    private static void fillBackground() {
        fillTiles(20, 0, 0, 240, 320);
    }

    // Writes value in decimal with separator between groups of three digits, so 1234567 with ","
    // gives "1,234,567". A minus sign stays in front of the first group.
    private static String formatNumber(int value, String separator) {
        String digits = String.valueOf(value);
        int start = value < 0 ? 1 : 0;
        StringBuffer result = new StringBuffer().append(digits.substring(0, start));
        for (int index = start; index < digits.length(); index++) {
            if (index > start && (digits.length() - index) % 3 == 0) {
                result.append(separator);
            }
            result.append(digits.charAt(index));
        }
        return result.toString();
    }
}
