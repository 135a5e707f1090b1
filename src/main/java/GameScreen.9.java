import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so these helpers act on one shared screen. commandTarget receives the
 * prompt's commands and is shown again afterwards.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int gameState;
    private static int subState;
    private static int fontHeight;
    private static byte[] backBuffer2 = new byte[122211];
    private static int turnCount = 0;
    private static int difficulty = 1;
    private static int clipX2;
    private static int clipY3;
    private static int clipWidth2;
    private static int clipHeight;
    private static boolean paused3;
    private static byte[] auxBytes;
    private static short[] stateTable;
    private static long lastUpdateMillis;
    private static boolean paused4;
    private static String[] labels = new String[266];
    private static Graphics graphics2;
    private static boolean inputLocked;
    private static boolean fastRefresh;
    private static boolean soundOn3;
    private static GameScreen commandTarget;
    private static boolean paused5;
    private static boolean gameOver;
    private static int bonus;
    private static String hintText;
    private static short[] levelData = new short[1800];
    private static short[] itemCodes = new short[300];
    private static short[] iconLayout = new short[80];
    private static int bufferPhase;
    private static int iconCount;
    private static int cursorPhase;
    private static int columnCount;
    private static int loadState;
    private static int pendingX;
    private static int anchorX;
    private static int dialogX;
    private static int layoutMode;
    private static int lastPageRow;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static String playerName;
    private static boolean scrollable;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int boxX;
    private static int barWidth;
    private static int boxWidth;
    private static int barBaseWidth;
    private static int bgIndex;
    private static int bgFrame;
    private static int maxLineWidth;
    private static int bgTile;
    private static int pageIndex;
    private static boolean layoutReady;
    private static boolean modalOpen = false;
    private static Command okCommand;
    private static Random random;
    private static String lastMessage;
    private static int activePanel;
    private static int boardWidth;
    private static boolean fixedValues;
    private static int labelOffset;
    private static int countOffset;
    private static int linesLabelX;
    private static int levelLabelX;
    private static int hintLabelX;
    private static int baseIndex;
    private static int chainCount;
    private static int bestScore;
    private static int attempts;
    private static byte[] codeTable;
    private static boolean bossAlive;
    private static int[] levelTable;
    private static int failCount;
    private static boolean flagB;
    private static int mode;
    private static int count;
    private static int modeOffset;
    private static int labelIndex;
    private static int achievementIndex;

    /**
     * Computes the layout of styled text: breaks the string into runs/words,
     * wraps them over lines up to the given width, resolves alignment and
     * fills in levelData/iconLayout with draw records.
     */
    private static void layoutText(int opts, int font, String text, int maxWidth, int viewHeight, boolean remember, boolean centered) {
        pageIndex = 0;
        columnCount = 0;
        bonus = 0;
        // pageIndex, bonus (the scroll offset) and the fling are reset, so new text shows from its
        // top.
        startFling(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            dialogX = opts;
            dialogY = font;
            dialogWidth = maxWidth;
            dialogHeight = viewHeight;
            playerName = text;
            scrollable = centered;
        }
        anchorX = opts;
        hintText = null;
        hintText = text;
        loadState = viewHeight;
        bufferPhase = 0;
        cursorPhase = 0;
        maxLineWidth = 0;
        int levelCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int textHeight = lineHeight(font);
        int spaceWidth = measureText(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        itemCodes[0] = 0;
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
            if ((!inputLocked || !fastRefresh && inputLocked) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                paused4 = true;
                handleCommand();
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
                                levelData[levelCount++] = (short) -(tagValue + 1 + 16383);
                                break;
                            }
                            // A font switch takes a single negative short, -(value + 1). Value 0
                            // becomes -1, so it never matches a text record, whose first field is
                            // a start index of 0 or more.
                            levelData[levelCount++] = (short) -(tagValue + 1);
                            spaceWidth = measureText(font = mapVolumeCode(tagValue), " ");
                            textHeight = lineHeight(font);
                            if (cursorX == segmentStartX) {
                                rowHeight = textHeight;
                            }
                            break;
                        }
                        int size = buildHudField(tagValue);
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
                            iconLayout[iconIndex++] = (short) tagValue;
                            iconLayout[iconIndex++] = (short) itemX;
                            iconLayout[iconIndex++] = (short) lineY;
                            iconLayout[iconIndex++] = (short) iconHeight;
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
                                        itemCodes[rowCount] = (short) (lineY + offsetY);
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
                            iconLayout[iconIndex++] = (short) tagValue;
                            iconLayout[iconIndex++] = (short) itemX;
                            iconLayout[iconIndex++] = (short) lineY;
                            iconLayout[iconIndex++] = (short) iconHeight;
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
                            levelData[levelCount++] = (short) wordStart;
                            levelData[levelCount++] = (short) (pos - wordStart);
                            levelData[levelCount++] = (short) itemX;
                            levelData[levelCount++] = (short) lineY;
                            levelData[levelCount++] = (short) wordWidth;
                            levelData[levelCount++] = (short) textHeight;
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
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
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
                        if (levelData[textHAlignStart] >= 0) {
                            levelData[textHAlignStart + 2] += deltaX;
                            textHAlignStart += 6;
                            continue;
                        }
                        textHAlignStart++;
                    }
                    for (; iconHAlignStart < iconIndex; iconHAlignStart += 4) {
                        iconLayout[iconHAlignStart + 1] += deltaX;
                    }
                    if (align == 1) {
                        maxLineWidth = rightEdge;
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
                    if (levelData[textVAlignStart] >= 0) {
                        // Each item is centred in its row. With rowHeight 20 and an item height of
                        // 14, the item moves down 3.
                        levelData[textVAlignStart + 3] += (rowHeight - levelData[textVAlignStart + 5]) / 2;
                        textVAlignStart += 6;
                        continue;
                    }
                    textVAlignStart++;
                }
                for (; iconVAlignStart < iconIndex; iconVAlignStart += 4) {
                    iconLayout[iconVAlignStart + 2] += (rowHeight - iconLayout[iconVAlignStart + 3]) / 2;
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
                // itemCodes gets the top y of each row. Entry 0 is 0, and the last entry is the
                // total height. There are 300 slots.
                itemCodes[rowCount] = (short) lineY;
                rowCount++;
            }
        }
        // Rows are added until a trailing float is covered, so the total height includes it.
        while (lineY <= floatBottom) {
            lineY += textHeight;
            itemCodes[rowCount] = (short) lineY;
            rowCount++;
        }
        pendingX = lineY;
        bufferPhase = levelCount;
        iconCount = iconIndex;
        columnCount = rowCount;
        // find the first row from which the rest fits into the view
        while (rowCount > 1) {
            rowCount--;
            if (itemCodes[columnCount - 1] - itemCodes[rowCount - 1] > viewHeight) {
                rowCount++;
                break;
            }
        }
        cursorPhase = rowCount;
        layoutReady = true;
        paused4 = false;
    }

    private static void paintLayout(int font, int x, int y, int scroll) {
        if (!layoutReady) {
            return;
        }
        int currentColor = graphics2.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = clipX2;
        int oldClipY = clipY3;
        int oldClipW = clipWidth2;
        int oldClipH = clipHeight;
        int clipRight = oldClipX + oldClipW;
        int clipBottom = oldClipY + oldClipH;
        int top;
        // The clip is the current clip cut to 240 pixels wide and to the text area starting one
        // pixel above y. The vertical centring offset (bgFrame - barWidth) is removed from both
        // ends.
        int textBottom = (top = y - 1) + barBaseWidth - (bgFrame - barWidth << 1) + 2;
        int left = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        setClipRect(left, clipTop, (240 < clipRight ? 240 : clipRight) - left, (textBottom < clipBottom ? textBottom : clipBottom) - clipTop);
        while (index < bufferPhase) {
            if (levelData[index] >= 0) {
                int destY;
                if ((destY = levelData[index + 3] - scroll) > -levelData[index + 5] && destY <= loadState) {
                    int drawY = destY + y;
                    int drawX = x + levelData[index + 2];
                    short start = levelData[index];
                    drawText(font, hintText.substring(start, start + levelData[index + 1]), drawX, drawY, 20);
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
            if ((code = -levelData[index] - 1) < 16383) {
                font = code == 0 ? baseFont : mapVolumeCode(code);
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = currentColor;
                } else {
                    newColor = code == 3 ? 14191616 : code == 4 ? 16761650 : code == 1 ? 16777215 : 16743282;
                }
                graphics2.setColor(newColor);
            }
            index++;
        }
        for (int i = 0; i < iconCount; i += 4) {
            int iconY;
            if ((iconY = iconLayout[i + 2] - scroll) >= -iconLayout[i + 3] && iconY < loadState) {
                int iconX = x + iconLayout[i + 1];
                short iconType = iconLayout[i];
                iconY += y;
                // Icons draw in this colour. The colour from entry is restored only after the
                // loop.
                graphics2.setColor(16761650);
                switch (iconType) {
                    case 1:
                        // Anchor 24 is Graphics.TOP | RIGHT, so these values end at the offset; 20
                        // is TOP | LEFT. The product is shifted down 12 bits, so a factor of 4096
                        // leaves the value unchanged and 2048 halves it.
                        drawText(0, levelLabel(fixedValues ? baseIndex : baseIndex * fractionOf(200, 1800) >> 12), iconX + labelOffset, iconY, 24);
                        break;
                    case 2:
                        {
                            int maxScore = fixedValues ? getScorePercent() : getScorePercent() * fractionOf(2000, 500) >> 12;
                            drawText(0, replacePlaceholder(labels[203], String.valueOf(maxScore), 1), iconX + countOffset, iconY,
                                    24);
                            break;
                        }
                    case 3:
                        {
                            int value = fixedValues ? attempts : attempts * fractionOf(2000, 500) >> 12;
                            drawText(0, String.valueOf(value), iconX + linesLabelX, iconY, 24);
                            break;
                        }
                    case 5:
                        drawText(0, String.valueOf(chainCount), iconX, iconY, 20);
                        break;
                    case 6:
                        drawText(0, String.valueOf(codeTable[boardWidth]), iconX + levelLabelX, iconY, 24);
                        break;
                    case 7:
                        {
                            int remaining = mode == 2 ? getRowCount() - modeOffset - 1 : getRowCount() - modeOffset;
                            drawText(0, String.valueOf(remaining), iconX, iconY, 20);
                            break;
                        }
                    case 8:
                        drawText(0, countLabel(count), iconX, iconY, 20);
                        break;
                    case 9:
                        drawText(0, levelLabel(labelIndex), iconX, iconY, 20);
                        break;
                    case 10:
                        drawText(0, String.valueOf(boardWidth + 1), iconX, iconY, 20);
                        break;
                    case 11:
                        drawSprite(891, iconX, iconY + 9, 20, 0);
                        break;
                    case 12:
                        drawSprite(892, iconX, iconY + 9, 20, 0);
                        break;
                    case 15:
                        {
                            int bossSprite = flagB ? 896 : 895;
                            if (peekScreen() == 2150) {
                                bossSprite = 896;
                            }
                            if (bossAlive) {
                                drawSprite(bossSprite, iconX, iconY + 4, 20, 0);
                            }
                            break;
                        }
                    case 16:
                        drawText(0, levelLabel(fixedValues ? bestScore : bestScore * fractionOf(2500, 250) >> 12), iconX + hintLabelX, iconY, 24);
                        break;
                    case 18:
                        drawText(0, levelLabel(levelTable[activePanel]), iconX, iconY, 20);
                        break;
                    case 20:
                        {
                            int iconSprite = -1;
                            if (achievementIndex == 9) {
                                iconSprite = 9;
                            } else if (achievementIndex == 10) {
                                iconSprite = 15;
                            } else if (achievementIndex == 11) {
                                iconSprite = 19;
                            } else if (achievementIndex == 12) {
                                iconSprite = 917;
                            } else if (achievementIndex == 13) {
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
                            drawAligned(505 + failCount, partX, iconY, 20, 0);
                            drawAligned(513 + failCount, partX, iconY, 20, 0);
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
        setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
        graphics2.setColor(currentColor);
    }

    private static void showPagedMessage(int font, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean remember) {
        // The layout gets the inner size, with padding taken from both sides.
        layoutMessage(font, text, width - (padX << 1), height - (padY << 1), remember);
        boxX = x + padX;
        barWidth = y + padY;
        boxWidth = width - (padX << 1);
        barBaseWidth = height - (padY << 1);
        bgIndex = boxX;
        bgFrame = barWidth;
        int textHeight;
        // Text shorter than the box is centred vertically. A box of 100 with text of 60 moves the
        // text down 20.
        if ((textHeight = pendingX) < barBaseWidth) {
            bgFrame += barBaseWidth - textHeight >> 1;
        }
        if (alignFlags != 0) {
            if (layoutMode == 1) {
                int extraH = height - (padY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    barWidth += extraH >> 1;
                    barBaseWidth -= extraH;
                } else if ((alignFlags & 4) != 0) {
                    barWidth = bgFrame = barWidth + barBaseWidth - textHeight;
                    barBaseWidth = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    bgFrame = barWidth;
                    barBaseWidth = textHeight;
                }
            }
            // Bits 1 and 2 shrink the box horizontally to the widest line. Bits 4 and 8, only in
            // layoutMode 1, shrink it vertically to the text height. With width 200, padX 8 and a
            // widest line of 120, extraW is 64. With both bits 1 and 2 set, the inner box moves
            // right 32 and becomes 120 wide.
            int extraW = width - (padX << 1) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += extraW >> 1;
                boxWidth -= extraW;
            } else if ((alignFlags & 1) != 0) {
                boxX += extraW >> 1;
                boxWidth -= extraW >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= extraW >> 1;
            }
        }
        // Padding is added back so the box covers the text plus padding. bgIndex and bgFrame keep
        // the text origin.
        boxX -= padX;
        barWidth -= padY;
        boxWidth += padX << 1;
        barBaseWidth += padY << 1;
        bgTile = font;
        pageIndex = 0;
        if (remember) {
            savedBoxX = boxX;
            savedBoxY = barWidth;
            savedBoxWidth = boxWidth;
            savedBoxHeight = barBaseWidth;
            savedTextX = bgIndex;
            savedTextY = bgFrame;
        }
    }

    private static boolean scrollByKey(int keyCode) {
        // bonus is the scroll position with 10 fraction bits (row y << 10). If key 4 arrives while
        // bonus is not on a whole pixel and no fling runs, it first flings back to the current row
        // instead of changing row.
        if (keyCode == 4 && (bonus & 0x3ff) != 0 && !isFlingActive()) {
            startFling(250, -(bonus - (itemCodes[pageIndex] << 10)));
            return true;
        }
        // pageIndex is clamped to 0..lastPageRow. At either end, no fling starts and false is
        // returned.
        if (keyCode == 2 && ++pageIndex > lastPageRow) {
            pageIndex = lastPageRow;
            return false;
        }
        if (keyCode == 4 && --pageIndex < 0) {
            pageIndex = 0;
            return false;
        }
        // The distance uses the same units, so a row top of 36 is 36864.
        startFling(250, (itemCodes[pageIndex] << 10) - bonus);
        return true;
    }

    /**
     * Moves the text origin to (textX, textY) and the box by the same amount, leaving the size
     * unchanged.
     */
    private static void moveBox(int textX, int textY) {
        int deltaX = textX - bgIndex;
        int deltaY = textY - bgFrame;
        bgIndex = textX;
        bgFrame = textY;
        boxX += deltaX;
        barWidth += deltaY;
    }

    private static String promptText(String title, String text, int width, int height) {
        modalOpen = true;
        // The box takes at most 12 characters, and constraint 0 is TextField.ANY. Command type 4
        // is Command.OK.
        TextBox textbox = new TextBox(title, text, 12, 0);
        okCommand = new Command(labels[22], 4, 0);
        textbox.addCommand(okCommand);
        textbox.setCommandListener(commandTarget);
        GameMidlet.display.setCurrent(textbox);
        try {
            // wait until the OK command is handled
            synchronized (okCommand) {
                okCommand.wait();
            }
        } catch (InterruptedException e) {
            modalOpen = false;
            return "";
        }
        GameMidlet.display.setCurrent(commandTarget);
        okCommand = null;
        modalOpen = false;
        resetInput();
        return textbox.getString();
    }

    /**
     * Per-font tables are indexed from fontIndex - 3, so font indices start at 3. A font's glyph
     * count is the gap between its start offset and the next font's. A character missing from the
     * font maps to glyph 0.
     */
    private static int charIndex(int fontIndex, char ch) {
        for (int i = 0; i < stateTable[61 + (1 + fontIndex) - 3] - stateTable[61 + fontIndex - 3]; i++)
            if (stateTable[67 + (stateTable[61 + fontIndex - 3] + i)] == ch)
                return i;
        return 0;
    }

    private static void drawString(int fontIndex, String text, int x, int y) {
        for (int charIdx = 0; charIdx < text.length(); charIdx++) {
            int idx = charIndex(fontIndex, text.charAt(charIdx));
            short spriteOffset = stateTable[2867 + (stateTable[2861 + (fontIndex - 3)] + idx)];
            // Sprite ids are stored plus one. A 0 means the glyph has no image but still advances
            // x.
            if (spriteOffset > 0)
                drawSprite(spriteOffset - 1, x + auxBytes[1290 + (stateTable[49 + (fontIndex - 3)] + idx)], y + auxBytes[2580 + (stateTable[55 + (fontIndex - 3)] + idx)], 20, 0);
            x += auxBytes[0 + (stateTable[43 + (fontIndex - 3)] + idx)];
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

}
