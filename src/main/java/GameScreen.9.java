import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so these helpers act on one shared screen. instance receives the
 * prompt's commands and is shown again afterwards.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Computes the layout of styled text: breaks the string into runs/words,
     * wraps them over lines up to the given width, resolves alignment and
     * fills in hitRegions/waypoints with draw records.
     */
    private static void layoutText(int opts, int font, String text, int maxWidth, int viewHeight, boolean remember, boolean centered) {
        friction = 0;
        animFrame = 0;
        boardHeight = 0;
        // friction, bonus (the scroll offset) and the fling are reset, so new text shows from its
        // top.
        startListAnimation(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        fastMode = false;
        if (remember) {
            animScale = opts;
            flashFrames = font;
            flashColor = maxWidth;
            blinkTimer = viewHeight;
            titleText = text;
            isCursorBlinking = centered;
        }
        animOffset = opts;
        statusText = null;
        statusText = text;
        animStep = viewHeight;
        regionCount = 0;
        waypointCount = 0;
        maxY = 0;
        int levelCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int textHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        pathPoints[0] = 0;
        int rowCount = 1;
        int cursorX = 0;
        int rightEdge = maxWidth;
        int iconIndex = 0;
        int floatLeft = 0;
        int floatRight = maxWidth;
        int floatBottom = -1;
        int iconVAlignStart = 0;
        int iconHAlignStart = 0;
        int wordWidth = 0;
        int textVAlignStart = 0;
        int alignChanged = 0;
        int textHAlignStart = 0;
        int segmentStartX = 0;
        int segmentEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // let the rest of the game run now and then during long layouts
            if ((!soundOn || !vibrationOn && soundOn) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                levelComplete = true;
                waitForFrame();
                lastYield = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int breakLine = 0;
            int newLine = 0;
            switch (ch) {
                case '\n':
                    // A newline beside a float jumps below it. Once rowHeight is added at the line
                    // break, lineY lands on floatBottom.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    breakLine = 1;
                    newLine = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // inline tag: control character, decimal number, then ':'
                        int tagStart = pos - 1;
                        int tagValue = 0;
                        // A tag must end in ':' and hold only decimal digits, so "12:" yields 12.
                        // Without the ':' charAt runs past the end and throws
                        // StringIndexOutOfBoundsException. Other characters give a wrong value.
                        for (; text.charAt(pos) != ':'; pos++) {
                            tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Colour tags are stored as -(value + 1 + 16383), offset past
                                // every font tag so paintLayout can tell the two apart. A font tag
                                // value of 16383 or more would read back as a colour.
                                hitRegions[levelCount++] = (short) -(tagValue + 1 + 16383);
                                break;
                            }
                            // A font switch takes a single negative short, -(value + 1). Value 0
                            // becomes -1, so it never matches a text record, whose first field is
                            // a start index of 0 or more.
                            hitRegions[levelCount++] = (short) -(tagValue + 1);
                            spaceWidth = measureText(font = mapVolumeCode(tagValue), " ");
                            textHeight = getFontHeight(font);
                            if (cursorX == segmentStartX) {
                                rowHeight = textHeight;
                            }
                            break;
                        }
                        int size = packedSize(tagValue);
                        // buildHudField packs the icon width into the high 16 bits and the height
                        // into the low 16. For example, 0x00200010 is 32 wide and 16 high.
                        int iconWidth = size >> 16 & 0xffff;
                        int iconHeight = size & 0xffff;
                        if (ch == '\u0019') {
                            // inline icon
                            itemX = cursorX;
                            // An icon that overflows the line is pushed back and re-read after a
                            // line break, but only when it could fit on an empty line. An icon
                            // wider than maxWidth is placed anyway, so the loop still advances.
                            if ((cursorX += iconWidth) > rightEdge && maxWidth >= iconWidth) {
                                pos = tagStart;
                                breakLine = 1;
                                cursorX -= iconWidth;
                                break;
                            }
                            // layout: [type, x, y, height]
                            waypoints[iconIndex++] = (short) tagValue;
                            waypoints[iconIndex++] = (short) itemX;
                            waypoints[iconIndex++] = (short) lineY;
                            waypoints[iconIndex++] = (short) iconHeight;
                            if (rowHeight < iconHeight) {
                                rowHeight = iconHeight;
                            }
                            segmentEndX = cursorX;
                            if (pos == length) {
                                breakLine = 1;
                            }
                            break;
                        }
                        // floating icon, only placed at the start of a line
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    floatLeft = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int rightX = maxWidth - iconWidth;
                                        itemX = rightX;
                                        floatRight = rightX;
                                        rightEdge = rightX;
                                        break;
                                    }
                                // A centred float gets a line of its own. Extra row starts are
                                // added every textHeight pixels inside the icon so paging can stop
                                // within it. With textHeight 10 and iconHeight 35, rows are added
                                // at +10, +20 and +30.
                                case 2:
                                    itemX = (maxWidth - iconWidth) / 2;
                                    rowHeight = iconHeight;
                                    breakLine = 1;
                                    newLine = 1;
                                    for (int offsetY = textHeight; offsetY < iconHeight; offsetY += textHeight) {
                                        pathPoints[rowCount] = (short) (lineY + offsetY);
                                        rowCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            segmentStartX = cursorX;
                            // Text flows beside the float until lineY passes this bottom, which
                            // leaves a 2-pixel gap under the icon.
                            floatBottom = lineY + iconHeight + 2;
                            waypoints[iconIndex++] = (short) tagValue;
                            waypoints[iconIndex++] = (short) itemX;
                            waypoints[iconIndex++] = (short) lineY;
                            waypoints[iconIndex++] = (short) iconHeight;
                            iconVAlignStart = iconIndex;
                            iconHAlignStart = iconIndex;
                            break;
                        }
                        breakLine = 1;
                        newLine = 1;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change: left, right or centre
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > segmentStartX) {
                        breakLine = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > segmentStartX) {
                        breakLine = 1;
                    }
                    break;
                case ' ':
                    if (cursorX > segmentStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastFit = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int floatWidth = floatRight - floatLeft;
                        for (; pos <= length; pos++) {
                            int next;
                            // A word ends at a space, newline, tab, any control code from 19 to 28
                            // (tags and alignment), or the end of the text, marked by -1.
                            if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int width;
                                if ((width = measureText(font, text.substring(wordStart, pos))) > available) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        // breakAfter ends the line after this record when the word
                                        // that did not fit would fit between the floats. That word
                                        // then moves to the next line instead of being cut.
                                        if (next == 32 && width - wordWidth < floatWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // Nothing has fitted yet, but the word fits in the width
                                    // between the floats, so the line is ended and the word is
                                    // retried there.
                                    if (available < floatWidth && width < floatWidth) {
                                        pos = wordStart;
                                        breakLine = 1;
                                        break;
                                    }
                                    // word longer than the line: cut it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // If not even one character fits, the line breaks when the
                                    // character fits between the floats. Otherwise one character
                                    // is taken anyway, so every pass consumes at least one.
                                    if (wordStart == --pos) {
                                        if (partWidth < floatWidth) {
                                            breakLine = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = measureText(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                // Words keep being joined across spaces into one record while the
                                // whole run fits. lastFit remembers the last boundary that still
                                // fitted.
                                lastFit = pos;
                                wordWidth = width;
                                if (next != 32) {
                                    // Trailing spaces before a non-space boundary are trimmed from
                                    // both the record and its width.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    wordWidth = pos > wordStart ? measureText(font, text.substring(wordStart, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (breakLine == 0) {
                            itemX = cursorX;
                            segmentEndX = cursorX += wordWidth;
                            // layout: [start, length, x, y, width, height]
                            hitRegions[levelCount++] = (short) wordStart;
                            hitRegions[levelCount++] = (short) (pos - wordStart);
                            hitRegions[levelCount++] = (short) itemX;
                            hitRegions[levelCount++] = (short) lineY;
                            hitRegions[levelCount++] = (short) wordWidth;
                            hitRegions[levelCount++] = (short) textHeight;
                            if (breakAfter != 0) {
                                breakLine = 1;
                            }
                            if (rowHeight < textHeight) {
                                rowHeight = textHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                breakLine = 1;
            }
            if (alignChanged != 0 || breakLine != 0) {
                if (maxY < cursorX) {
                    maxY = cursorX;
                }
                if (align != 0) {
                    // shift the finished segment for right or centre alignment
                    int deltaX = rightEdge - segmentEndX;
                    if (align == 2) {
                        deltaX = (deltaX + 1) / 2;
                    }
                    // Only entries from textHAlignStart on are shifted, so each segment moves
                    // once. Negative codes are stepped over one short at a time.
                    while (textHAlignStart < levelCount) {
                        if (hitRegions[textHAlignStart] >= 0) {
                            hitRegions[textHAlignStart + 2] += deltaX;
                            textHAlignStart += 6;
                            continue;
                        }
                        textHAlignStart++;
                    }
                    for (; iconHAlignStart < iconIndex; iconHAlignStart += 4) {
                        waypoints[iconHAlignStart + 1] += deltaX;
                    }
                    if (align == 1) {
                        maxY = rightEdge;
                        cursorX = segmentStartX;
                        // After a right-aligned segment, the next segment may only use the gap to
                        // the left of it.
                        rightEdge = segmentStartX + deltaX;
                    } else if (nextAlign == 1) {
                        cursorX = segmentEndX;
                    } else {
                        cursorX = segmentStartX;
                        rightEdge -= segmentEndX;
                    }
                } else {
                    // Left-aligned items need no shift; the markers just move past them.
                    textHAlignStart = levelCount;
                    iconHAlignStart = iconIndex;
                }
                segmentStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (breakLine != 0) {
                // centre the items of the finished line vertically
                while (textVAlignStart < levelCount) {
                    if (hitRegions[textVAlignStart] >= 0) {
                        // Each item is centred in its row. With rowHeight 20 and an item height of
                        // 14, the item moves down 3.
                        hitRegions[textVAlignStart + 3] += (rowHeight - hitRegions[textVAlignStart + 5]) / 2;
                        textVAlignStart += 6;
                        continue;
                    }
                    textVAlignStart++;
                }
                for (; iconVAlignStart < iconIndex; iconVAlignStart += 4) {
                    waypoints[iconVAlignStart + 2] += (rowHeight - waypoints[iconVAlignStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = textHeight;
                // The full width returns once the row passes floatBottom; until then, lines start
                // beside the float.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = maxWidth;
                    floatLeft = 0;
                    floatRight = maxWidth;
                } else {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                segmentStartX = cursorX;
                segmentEndX = cursorX;
                // pathPoints gets the top y of each row. Entry 0 is 0, and the last entry is the
                // total height. There are 300 slots.
                pathPoints[rowCount] = (short) lineY;
                rowCount++;
            }
        }
        // Rows are added until a trailing float is covered, so the total height includes it.
        while (lineY <= floatBottom) {
            lineY += textHeight;
            pathPoints[rowCount] = (short) lineY;
            rowCount++;
        }
        animationY = lineY;
        regionCount = levelCount;
        pathLength = iconIndex;
        animFrame = rowCount;
        // find the first row from which the rest fits into the view
        while (rowCount > 1) {
            rowCount--;
            if (pathPoints[animFrame - 1] - pathPoints[rowCount - 1] > viewHeight) {
                rowCount++;
                break;
            }
        }
        waypointCount = rowCount;
        fastMode = true;
        levelComplete = false;
    }

    private static void paintLayout(int font, int x, int y, int scroll) {
        if (!fastMode) {
            return;
        }
        int currentColor = bufferGraphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = screenHeight;
        int oldClipY = keyState;
        int oldClipW = pressedKeys;
        int oldClipH = releasedKeys;
        int clipRight = oldClipX + oldClipW;
        int clipBottom = oldClipY + oldClipH;
        int top;
        // The clip is the current clip cut to 240 pixels wide and to the text area starting one
        // pixel above y. The vertical centring offset (maxX - checkpointX) is removed from both
        // ends.
        int textBottom = (top = y - 1) + minX - (maxX - checkpointX << 1) + 2;
        int left = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        setClip(left, clipTop, (240 < clipRight ? 240 : clipRight) - left, (textBottom < clipBottom ? textBottom : clipBottom) - clipTop);
        while (index < regionCount) {
            if (hitRegions[index] >= 0) {
                int destY;
                if ((destY = hitRegions[index + 3] - scroll) > -hitRegions[index + 5] && destY <= animStep) {
                    int drawY = destY + y;
                    int drawX = x + hitRegions[index + 2];
                    short start = hitRegions[index];
                    drawText(font, statusText.substring(start, start + hitRegions[index + 1]), drawX, drawY, 20);
                } else if (destY >= 0) {
                    // Records are in row order, so the first one below the view ends the loop,
                    // while those above it are skipped.
                    break;
                }
                index += 6;
                continue;
            }
            // negative entries switch the font or the colour
            int code;
            // Font code 0 restores the font passed in. Colour code 0 restores the colour that was
            // current on entry.
            if ((code = -hitRegions[index] - 1) < 16383) {
                font = code == 0 ? baseFont : mapVolumeCode(code);
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = currentColor;
                } else {
                    newColor = code == 3 ? 14191616 : code == 4 ? 16761650 : code == 1 ? 16777215 : 16743282;
                }
                bufferGraphics.setColor(newColor);
            }
            index++;
        }
        for (int i = 0; i < pathLength; i += 4) {
            int iconY;
            if ((iconY = waypoints[i + 2] - scroll) >= -waypoints[i + 3] && iconY < animStep) {
                int iconX = x + waypoints[i + 1];
                short iconType = waypoints[i];
                iconY += y;
                // Icons draw in this colour. The colour from entry is restored only after the
                // loop.
                bufferGraphics.setColor(16761650);
                switch (iconType) {
                    case 1:
                        // Anchor 24 is Graphics.TOP | RIGHT, so these values end at the offset; 20
                        // is TOP | LEFT. The product is shifted down 12 bits, so a factor of 4096
                        // leaves the value unchanged and 2048 halves it.
                        drawText(0, formatLevelText(bossDefeated ? position : position * scrollFraction(200, 1800) >> 12), iconX + distance, iconY, 24);
                        break;
                    case 2:
                        {
                            int maxScore = bossDefeated ? getScorePercent() : getScorePercent() * scrollFraction(2000, 500) >> 12;
                            drawText(0, replaceParam(labels[203], String.valueOf(maxScore), 1), iconX + fuel, iconY,
                                    24);
                            break;
                        }
                    case 3:
                        {
                            int value = bossDefeated ? achievementCount : achievementCount * scrollFraction(2000, 500) >> 12;
                            drawText(0, String.valueOf(value), iconX + maxFuel, iconY, 24);
                            break;
                        }
                    case 5:
                        drawText(0, String.valueOf(boostAmount), iconX, iconY, 20);
                        break;
                    case 6:
                        drawText(0, String.valueOf(itemLevels[bossHealth]), iconX + fuelUsage, iconY, 24);
                        break;
                    case 7:
                        {
                            int remaining = ropeLength == 2 ? rowCount() - swingSpeed - 1 : rowCount() - swingSpeed;
                            drawText(0, String.valueOf(remaining), iconX, iconY, 20);
                            break;
                        }
                    case 8:
                        drawText(0, formatTime(ropeAngle), iconX, iconY, 20);
                        break;
                    case 9:
                        drawText(0, formatLevelText(swingDirection), iconX, iconY, 20);
                        break;
                    case 10:
                        drawText(0, String.valueOf(bossHealth + 1), iconX, iconY, 20);
                        break;
                    case 11:
                        drawSprite(891, iconX, iconY + 9, 20, 0);
                        break;
                    case 12:
                        drawSprite(892, iconX, iconY + 9, 20, 0);
                        break;
                    case 15:
                        {
                            int bossSprite = ropeActive ? 896 : 895;
                            if (peekScreen() == 2150) {
                                bossSprite = 896;
                            }
                            if (itemAvailable) {
                                drawSprite(bossSprite, iconX, iconY + 4, 20, 0);
                            }
                            break;
                        }
                    case 16:
                        drawText(0, formatLevelText(bossDefeated ? buttonHeight : buttonHeight * scrollFraction(2500, 250) >> 12), iconX + heading, iconY, 24);
                        break;
                    case 18:
                        drawText(0, formatLevelText(gemStates[bossY]), iconX, iconY, 20);
                        break;
                    case 20:
                        {
                            int iconSprite = -1;
                            if (swingTimer == 9) {
                                iconSprite = 9;
                            } else if (swingTimer == 10) {
                                iconSprite = 15;
                            } else if (swingTimer == 11) {
                                iconSprite = 19;
                            } else if (swingTimer == 12) {
                                iconSprite = 917;
                            } else if (swingTimer == 13) {
                                iconSprite = 18;
                            }
                            if (iconSprite > -1) {
                                drawSprite(iconSprite, iconX, iconY, 20, 0);
                            }
                            break;
                        }
                    case 21:
                        {
                            int partX = iconX - 10;
                            drawAligned(502, partX, iconY, 20, 0);
                            drawAligned(510, partX, iconY, 20, 0);
                            drawAligned(501, partX, iconY, 20, 0);
                            drawAligned(505 + eventState, partX, iconY, 20, 0);
                            drawAligned(513 + eventState, partX, iconY, 20, 0);
                            break;
                        }
                    case 61:
                        drawSprite(9, iconX, iconY, 20, 0);
                        break;
                    case 62:
                        drawSprite(15, iconX, iconY, 20, 0);
                        break;
                    case 63:
                        drawSprite(19, iconX, iconY, 20, 0);
                        break;
                    case 64:
                        drawSprite(917, iconX, iconY, 20, 0);
                        break;
                    case 65:
                        drawSprite(18, iconX, iconY, 20, 0);
                        break;
                    case 66:
                        drawSprite(17, iconX, iconY, 20, 0);
                        break;
                    case 67:
                        drawSprite(16, iconX, iconY, 20, 0);
                        break;
                    case 68:
                        drawSprite(21, iconX, iconY, 20, 0);
                        break;
                    default:
                        break;
                }
            } else if (iconY >= 0) {
                // Icons are also in row order, so the first one below the view stops drawing.
                break;
            }
        }
        // The clip and colour are put back so callers keep their own state.
        setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        bufferGraphics.setColor(currentColor);
    }

    private static void showPagedMessage(int font, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean remember) {
        // The layout gets the inner size, with padding taken from both sides.
        layoutMessage(font, text, width - (padX << 1), height - (padY << 1), remember);
        transitionType = x + padX;
        checkpointX = y + padY;
        checkpointY = width - (padX << 1);
        minX = height - (padY << 1);
        minY = transitionType;
        maxX = checkpointX;
        int textHeight;
        // Text shorter than the box is centred vertically. A box of 100 with text of 60 moves the
        // text down 20.
        if ((textHeight = animationY) < minX) {
            maxX += minX - textHeight >> 1;
        }
        if (alignFlags != 0) {
            if (fadeAlpha == 1) {
                int extraH = height - (padY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    checkpointX += extraH >> 1;
                    minX -= extraH;
                } else if ((alignFlags & 4) != 0) {
                    checkpointX = maxX = checkpointX + minX - textHeight;
                    minX = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    maxX = checkpointX;
                    minX = textHeight;
                }
            }
            // Bits 1 and 2 shrink the box horizontally to the widest line. Bits 4 and 8, only in
            // fadeAlpha 1, shrink it vertically to the text height. With width 200, padX 8 and a
            // widest line of 120, extraW is 64. With both bits 1 and 2 set, the inner box moves
            // right 32 and becomes 120 wide.
            int extraW = width - (padX << 1) - maxY;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                transitionType += extraW >> 1;
                checkpointY -= extraW;
            } else if ((alignFlags & 1) != 0) {
                transitionType += extraW >> 1;
                checkpointY -= extraW >> 1;
            } else if ((alignFlags & 2) != 0) {
                checkpointY -= extraW >> 1;
            }
        }
        // Padding is added back so the box covers the text plus padding. minY and maxX keep
        // the text origin.
        transitionType -= padX;
        checkpointX -= padY;
        checkpointY += padX << 1;
        minX += padY << 1;
        ceiling = font;
        friction = 0;
        if (remember) {
            hudRow = transitionType;
            hudColumn = checkpointX;
            linesColumn = checkpointY;
            bonusColumn = minX;
            transitionColumn = minY;
            transitionTimer = maxX;
        }
    }

    private static boolean scrollByKey(int keyCode) {
        // bonus is the scroll position with 10 fraction bits (row y << 10). If key 4 arrives while
        // bonus is not on a whole pixel and no fling runs, it first flings back to the current row
        // instead of changing row.
        if (keyCode == 4 && (boardHeight & 0x3ff) != 0 && !isListAnimating()) {
            startListAnimation(250, -(boardHeight - (pathPoints[friction] << 10)));
            return true;
        }
        // friction is clamped to 0..fadeStep. At either end, no fling starts and false is
        // returned.
        if (keyCode == 2 && ++friction > fadeStep) {
            friction = fadeStep;
            return false;
        }
        if (keyCode == 4 && --friction < 0) {
            friction = 0;
            return false;
        }
        // The distance uses the same units, so a row top of 36 is 36864.
        startListAnimation(250, (pathPoints[friction] << 10) - boardHeight);
        return true;
    }

    /**
     * Moves the text origin to (textX, textY) and the box by the same amount, leaving the size
     * unchanged.
     */
    private static void moveBox(int textX, int textY) {
        int deltaX = textX - minY;
        int deltaY = textY - maxX;
        minY = textX;
        maxX = textY;
        transitionType += deltaX;
        checkpointX += deltaY;
    }

    private static String promptText(String title, String text, int width, int height) {
        hasMenu = true;
        // The box takes at most 12 characters, and constraint 0 is TextField.ANY. Command type 4
        // is Command.OK.
        TextBox textbox = new TextBox(title, text, 12, 0);
        backCommand = new Command(labels[22], 4, 0);
        textbox.addCommand(backCommand);
        textbox.setCommandListener(instance);
        S.display.setCurrent(textbox);
        try {
            // wait until the OK command is handled
            synchronized (backCommand) {
                backCommand.wait();
            }
        } catch (InterruptedException e) {
            hasMenu = false;
            return "";
        }
        S.display.setCurrent(instance);
        backCommand = null;
        hasMenu = false;
        clearKeys();
        return textbox.getString();
    }

    /**
     * Per-font tables are indexed from fontIndex - 3, so font indices start at 3. A font's glyph
     * count is the gap between its start offset and the next font's. A character missing from the
     * font maps to glyph 0.
     */
    private static int charIndex(int fontIndex, char ch) {
        for (int i = 0; i < levelMonsters[61 + (1 + fontIndex) - 3] - levelMonsters[61 + fontIndex - 3]; i++)
            if (levelMonsters[67 + (levelMonsters[61 + fontIndex - 3] + i)] == ch)
                return i;
        return 0;
    }

    private static void drawString(int fontIndex, String text, int x, int y) {
        for (int charIdx = 0; charIdx < text.length(); charIdx++) {
            int idx = charIndex(fontIndex, text.charAt(charIdx));
            short spriteOffset = levelMonsters[2867 + (levelMonsters[2861 + (fontIndex - 3)] + idx)];
            // Sprite ids are stored plus one. A 0 means the glyph has no image but still advances
            // x.
            if (spriteOffset > 0)
                drawSprite(spriteOffset - 1, x + levelBlocks[1290 + (levelMonsters[49 + (fontIndex - 3)] + idx)], y + levelBlocks[2580 + (levelMonsters[55 + (fontIndex - 3)] + idx)], 20, 0);
            x += levelBlocks[0 + (levelMonsters[43 + (fontIndex - 3)] + idx)];
        }

    }

    private static int abs(int n) {
        // Integer.MIN_VALUE stays negative.
        return n >= 0 ? n : -n;
    }

    /**
     * Linearly interpolates between from and to based on the ratio t/max.
     * Returns from when t < 0, to when t > max, otherwise interpolates.
     */
    private static int lerp(int from, int to, int t, int max) {
        if (t < 0)
            return from;
        if (t > max)
            return to;
        // lerp(0, 100, 3, 4) is 75. A max of 0 with t 0 divides by zero, and large values can
        // overflow int.
        return (from * (max - t) + to * t) / max;
    }

    private static int nextRandom() {
        if (random == null)
            random = new Random();
        // Clearing the sign bit gives 0..2147483647. The generator is created on first use.
        return random.nextInt() & 0x7fffffff;
    }

    // Maps the number of a font tag (\u0013n:) to a font id: 1 and 2 are system fonts, 3 to 7
    // bitmap fonts. Any other number gives font 0.
    private static int mapVolumeCode(int code) {
        return code >= 1 && code <= 7 ? code : 0;
    }
}
