import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Screen, input and list state live in static fields, and the layout assumes a 240x320 screen.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int readOffset;
    private static int chunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] shortTables;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] resourceData = new byte[122211];
    private static int resourceOffset;
    private static int resourceLength;
    private static byte[] pngData = new byte[122211];
    private static int pngLength;
    private static Image[] images = new Image[1233];
    private static int imageCount;
    private static int state = 0;
    private static int subState = 0;
    private static int screenMode = 1;
    private static int frameCount;
    private static Player player;
    private static Font font = Font.getFont(0, 0, 8);
    private static int menuIndex;
    private static int selectedIndex = -1;
    private static int elapsedTime;
    private static int timer;
    private static int currentTime;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int pointerX;
    private static int pointerY;
    private static boolean suspended;
    private static String[] texts = new String[266];
    private static boolean loaded = false;
    private static boolean running;
    private static boolean repaintNeeded;
    private static Graphics graphics;
    private static boolean initialized = false;
    private static boolean keyPressed;
    private static int slideLeft;
    private static int slideRight;
    private static int slideBottom;
    private static int slideTop;
    private static int repeatKey;
    private static int repeatCount;
    private static int repeatTime;
    private static int elementCount;
    private static Sprite[] sprites;
    private static boolean pausing;
    private static int focusedElement;
    private static boolean verticalOnly;
    private static boolean pointerDown;
    private static int slideAreaX;
    private static int slideAreaY;
    private static int slideAreaWidth;
    private static int slideAreaHeight;
    private static int scrollPosition;
    private static int pageCount;
    private static int markerX;
    private static int markerY;
    private static int markerType;
    private static int page;
    private static int[] keyStates;
    private static int[] modeFlags;
    private static int slotCount;
    private static boolean hasSave;
    private static int unlockedMask;
    private static int cardHeight;
    private static int selectedCard;
    private static int targetCard;
    private static int cardScroll;
    private static boolean showCardArrows;
    private static int cardMargin;
    private static int cardWidth;
    private static boolean showModeArrows;
    private static int modeScroll;
    private static int selectedMode;
    private static int targetMode;
    private static int modeCardHeight;
    private static boolean modeHidden;
    private static int modeCardWidth;

    /**
     * Draws a scrolling list element; the look depends on the current screen.
     */
    private static void paintList(int index) {
        int id = sprites[index].id;
        int drawX = getDrawX(index);
        int drawY = getDrawY(index);
        int width = sprites[index].width;
        int height = sprites[index].height;
        int fraction = getScrollPosition(index) & 0x3ff;
        int current = clampIndex(index, getScrollPosition(index) >> 10);
        int wraps;
        // Non-wrapping lists scrolled before the first item use -1 as the current item, so offsets
        // stay continuous. A position of -256 gives fraction 768, and item 0 is drawn a quarter
        // step right of centre. Clamping to 0 would draw it three quarters of a step to the left.
        if ((wraps = sprites[index].attrs[1] != 0 ? 1 : 0) == 0 && getScrollPosition(index) < 0) {
            current = -1;
        }
        if (getCurrentScreen() == 2144) {
            int cardStep = cardWidth + 18;
            for (int card = current - 1; card <= current + 2; card++) {
                // The row shifts left by the fraction of a step. With fraction 512 and a step of
                // 200 px, every card moves 100 px.
                int offset = (card - current) * cardStep - (fraction * cardStep >> 10);
                int slot;
                // Java's % keeps the sign, so card -1 gives -1 and is lifted to slot 9.
                if ((slot = card % 10) < 0) {
                    slot += 10;
                }
                int bit = 1 << slot;
                boolean unlocked = (bit & unlockedMask) == bit;
                int centerX = offset + 120;
                // Minus binds tighter than shift, so this is a quarter of the free height, not
                // half. A card height of 200 puts the panel at 30.
                int panelY = 320 - cardHeight >> 1 >> 1;
                int panelWidth = cardWidth;
                int panelX = centerX - (panelWidth >> 1);
                int panelHeight = cardHeight;
                drawPanel(22, panelX, panelY, panelWidth, panelHeight, true);
                int innerX = centerX - (cardWidth >> 1);
                int innerY = panelY + cardMargin + (cardMargin + getFontHeight(1024));
                drawPanel(31, innerX + 9, innerY, panelWidth - 18,
                        panelHeight - ((cardMargin << 1) + 9 + getFontHeight(1024)), true);
                drawImage((unlocked ? 968 : 978) + slot, centerX, innerY + cardMargin, 17, 0);
                int textY = innerY - getFontHeight(1024);
                graphics.setColor(16777215);
                drawText(1024, texts[slot + 95], centerX, textY, 17);
            }
            cardScroll = -(fraction * cardStep >> 10);
            // No marker is drawn while the carousel is moving toward another card.
            if (targetCard == selectedCard) {
                int offset = (selectedCard - current) * cardStep + cardScroll;
                int markerTop = (320 - cardHeight >> 1 >> 1) + getFontHeight(1024) + 54 + 2 * cardMargin + 9;
                setMarkerPosition(120 - (cardWidth >> 1) + offset + 18, markerTop);
                drawMarker(markerType, markerX, markerY, scrollPosition >> 10);
            }
            if (showCardArrows) {
                drawScrollArrows(page > 0 || scrollPosition > 0, page < pageCount - 1);
            }
            modeScroll = -(fraction * cardStep >> 10);
            return;
        }
        // The mode carousel draws while 2160 is either current or pending, so it stays visible
        // during the switch.
        if (getCurrentScreen() != 2160 && getPendingScreen() != 2160) {
            if (getCurrentScreen() == 2096) {
                if (id == 0) {
                    setClip(drawX, drawY, width, height);
                    // Rows are spaced one and a quarter button heights apart.
                    int rowStep = getButtonHeight() + (getButtonHeight() >> 2);
                    if (slotCount > 1) {
                        for (int row = current - 1; row <= current + 1; row++) {
                            int offset = (row - current) * rowStep - (fraction * rowStep >> 10);
                            // Rows outside 0..slotCount-1 are skipped, including row -1 when
                            // overscrolled.
                            if (row >= 0 && row < slotCount) {
                                String label = formatText(texts[46], "" + (row + 1), 1);
                                drawButton(120, drawY + (height >> 1) + offset, textWidth(1024, label) + 30,
                                        row == getSelectedIndex(0));
                                graphics.setColor(16777215);
                                drawText(1024, label, 120, drawY + (height >> 1) + offset - (getFontHeight(1024) >> 1),
                                        17);
                            }
                        }
                    } else if (!hasSave) {
                        String label;
                        if (hasSave) {
                            label = texts[53];
                        } else {
                            label = texts[20];
                        }
                        int focusTarget;
                        drawButton(120, drawY + (height >> 1), textWidth(1024, label) + 30,
                                id == -1 ? focusedElement == -1
                                        : (focusTarget = findElement(id)) != -1 && focusedElement == focusTarget);
                        graphics.setColor(16777215);
                        drawText(1024, label, 120, drawY + (height >> 1) - (getFontHeight(1024) >> 1), 17);
                    }
                    // Restores the full 240x320 clip.
                    setClip(0, 0, 240, 320);
                }
                return;
            }
            drawListItems(id, current, fraction, 10, drawY);
            return;
        }
        if (!modeHidden) {
            int cardStep = modeCardWidth + 18;
            for (int card = current - 1; card <= current + 1; card++) {
                int offset = (card - current) * cardStep - (fraction * cardStep >> 10);
                int mode;
                if ((mode = card % 4) < 0) {
                    mode += 4;
                }
                int centerX = offset + 120;
                int panelY = 320 - modeCardHeight >> 1 >> 1;
                int panelX = centerX - (modeCardWidth >> 1);
                int panelWidth = modeCardWidth;
                int panelHeight = modeCardHeight;
                boolean unlocked = isModeUnlocked(mode);
                drawPanel(22, panelX, panelY, panelWidth, panelHeight, true);
                int innerX = centerX - (modeCardWidth >> 1);
                int innerY = panelY + 9 + (9 + getFontHeight(1024));
                int innerHeight = panelHeight - (27 + getFontHeight(1024));
                // locked modes leave room for a button below the panel
                if (mode < 2 && !unlocked) {
                    innerHeight -= getButtonHeight();
                }
                drawPanel(31, innerX + 9, innerY, modeCardWidth - 18, innerHeight - 9, true);
                int textY = innerY - getFontHeight(1024);
                graphics.setColor(16777215);
                int title;
                // A negative title index draws no title.
                if ((title = getModeTitle(mode, unlocked)) > -1) {
                    drawText(1024, texts[title], centerX, textY, 17);
                }
                if (mode < 2 && !unlocked) {
                    int buttonY = innerY + innerHeight;
                    String label = texts[84];
                    int labelWidth = textWidth(1024, label);
                    drawButton(centerX, buttonY + (getButtonHeight() >> 1), labelWidth + 15, true);
                    drawText(1024, label, centerX, buttonY + (getButtonHeight() - getFontHeight(1024) >> 1), 17);
                }
            }
            modeScroll = -(fraction * cardStep >> 10);
            // Screen 2161 shows the mode cards without the marker.
            if (getCurrentScreen() != 2161 && targetMode == selectedMode) {
                int offset = (selectedMode - current) * cardStep + modeScroll;
                int markerTop = (320 - modeCardHeight >> 1 >> 1) + getFontHeight(1024) + 27;
                setMarkerPosition(120 - (modeCardWidth >> 1) + offset + 18, markerTop);
                drawMarker(markerType, markerX, markerY, scrollPosition >> 10);
            }
            // Arrows appear only when the mode cards rest exactly on an item.
            if (modeScroll == 0 && showModeArrows) {
                drawScrollArrows(page > 0 || scrollPosition > 0, page < pageCount - 1);
            }
        }
    }

    /**
     * Clamps an item index to the list, or wraps it around when the list loops.
     */
    private static int clampIndex(int index, int position) {
        int wraps = sprites[index].attrs[1] != 0 ? 1 : 0;
        int count = sprites[index].attrs[0];
        if (wraps == 0) {
            if (position < 0) {
                return 0;
            }
            if (position > count - 1) {
                return count - 1;
            }
            return position;
        }
        if (position >= 0) {
            return position % count;
        }
        // Floor-style wrap for negative positions, so the result stays in 0..count-1. With a count
        // of 10, -1 gives 9, -10 gives 0 and -11 gives 9. Wrapping lists need a positive count in
        // attrs[0], since it is the divisor.
        return position - count * ((position + 1) / count - 1);
    }

    private static int getSelectedIndex(int id) {
        int index;
        // Adding 512 rounds to the nearest item: 1535 selects item 1, and 1536 selects item 2.
        return clampIndex(index = findElement(id), getScrollPosition(index) + 512 >> 10);
    }

    private static int getTargetIndex(int id) {
        int index;
        return clampIndex(index = findElement(id), sprites[index].attrs[2] + 512 >> 10);
    }

    private static void boostScrollSpeed(int id, int unused) {
        int index;
        if ((index = findElement(id)) != -1) {
            int[] attrs = sprites[index].attrs;
            // 1536 is 1.5 times the default drag scale of 1024.
            sprites[index].attrs[7] = 1536;
            attrs[10] = 1536;
        }
    }

    private static int getTargetItem(int index) {
        // Reads the target, not the animated position, so repeated previous/next presses add up
        // even mid-animation.
        return sprites[index].attrs[2] >> 10;
    }

    /**
     * Current scroll position in 1/1024 item units; follows the pointer while dragging.
     */
    private static int getScrollPosition(int index) {
        Sprite sprite;
        if ((sprite = sprites[index]).dragging && pointerDown && sprite.attrs[12] == 0) {
            int delta;
            if (sprite.attrs[6] != 0) {
                delta = sprite.pressY - pointerY;
            } else {
                delta = sprite.pressX - pointerX;
            }
            // A drag of 240 px moves attrs[10]/1024 items. That is one item at the default 1024,
            // or one and a half after boostScrollSpeed. Dragging toward smaller coordinates
            // increases the position.
            int position = sprite.attrs[5] + sprite.attrs[10] * delta / 240;
            if (sprites[index].attrs[1] == 0) {
                // last is the final item's position plus one, so a count of 5 gives 4097. For
                // non-wrapping lists, any excess beyond 0 or last is passed through interpolate
                // toward attrs[9] (half an item by default), so dragging past an edge only
                // stretches.
                int last = (sprites[index].attrs[0] << 10) - 1024 + 1;
                int overshoot = sprites[index].attrs[9];
                position = position >= 0 && position <= last ? position
                        : position < 0 ? interpolate(0, -overshoot, -position, 1024)
                                : interpolate(last, last + overshoot, position - last, 1024);
            }
            // Backdates the start by one full duration, so once the pointer lifts, the
            // interpolation below is already at its end and the list stays where it was dropped.
            // The dragged position also becomes the target.
            sprite.attrs[4] = currentTime - sprite.attrs[3];
            sprite.attrs[2] = position;
            return position;
        }
        // When not dragging, the position eases from attrs[5] to attrs[2] over attrs[3] ms,
        // counted from time attrs[4].
        return interpolate(sprite.attrs[5], sprite.attrs[2], currentTime - sprite.attrs[4], sprite.attrs[3]);
    }

    private static void scrollTo(int index, int target) {
        if (sprites[index].attrs[1] == 0) {
            target = target < 0 ? 0 : target > sprites[index].attrs[0] - 1 ? sprites[index].attrs[0] - 1 : target;
        }
        // Starts from the position on screen now, so a new scroll during an animation continues
        // without a jump. Only non-wrapping lists clamp the target; wrapping targets may run past
        // either end and are wrapped by clampIndex when read.
        sprites[index].attrs[5] = getScrollPosition(index);
        sprites[index].attrs[2] = target << 10;
        sprites[index].attrs[4] = currentTime;
    }

    private static void scrollPrevious(int id) {
        int index;
        if ((index = findElement(id)) != -1) {
            scrollTo(index, getTargetItem(index) - 1);
        }
    }

    private static void scrollNext(int id) {
        int index;
        if ((index = findElement(id)) != -1) {
            scrollTo(index, getTargetItem(index) + 1);
        }
    }

    private static void jumpTo(int id, int target) {
        int index;
        scrollTo(index = findElement(id), target);
        // Backdating the start by one duration makes the list land on the target at once instead
        // of animating.
        sprites[index].attrs[4] -= sprites[index].attrs[3];
        sendEvent(index, 11, false);
    }

    private static void setFastScroll(int id, int unused) {
        int index = findElement(id);
        // 300 ms instead of the default 500.
        sprites[index].attrs[3] = 300;
    }

    private static void addList(int id, int count, boolean wraps, boolean vertical, int ignoredFirst,
            int ignoredSecond, int left, int top, int width, int height) {
        Sprite sprite = new Sprite();
        sprite.type = 1;
        sprite.id = id;
        sprite.left = left;
        sprite.top = top;
        sprite.width = width;
        sprite.height = height;
        sprite.label = "";
        sprite.state = 1;
        sprite.style = 5;
        sprite.horizontal = !vertical;
        sprite.vertical = vertical;
        // Attribute layout: 0 item count, 1 wraps, 2 target position, 3 animation duration, 4
        // start time, 5 start position, 6 vertical, 7 and 10 drag scale, 9 edge overshoot, 12
        // non-zero disables dragging. Positions are in 1/1024 item units.
        sprite.attrs = new int[14];
        sprite.attrs[0] = count;
        sprite.attrs[1] = wraps ? 1 : 0;
        sprite.attrs[2] = 0;
        sprite.attrs[5] = 0;
        sprite.attrs[8] = 0;
        sprite.attrs[3] = 500;
        sprite.attrs[4] = 0;
        sprite.attrs[6] = vertical ? 1 : 0;
        sprite.attrs[7] = 1024;
        sprite.attrs[10] = 1024;
        sprite.attrs[9] = 512;
        sprite.attrs[12] = 0;
        sprite.attrs[11] = 1;
        sprite.attrs[13] = 512;
        addElement(sprite, 20, false);
        sprite.attrs = null;
    }

    /**
     * Handles a list action; phase 2 runs phase 0 first and then phase 1.
     */
    private static void handleListAction(int element, int action, int phase) {
        if (element == -1) {
            return;
        }
        // Phase 2 runs phase 0 first, then continues as phase 1. For the actions here, phase 1
        // does nothing more.
        if (phase == 2) {
            handleListAction(element, action, 0);
            phase = 1;
        }
        switch (action) {
            case 0:
                if (phase == 0) {
                    sendEvent(element, 1, true);
                    return;
                }
                break;
            case 1:
                if (phase == 0) {
                    scrollPrevious(sprites[element].id);
                    return;
                }
                break;
            case 2:
                if (phase == 0) {
                    scrollNext(sprites[element].id);
                }
                break;
            default:
                return;
        }
    }

    private static void focusIfActive(int index) {
        if (sprites[index].active) {
            setFocus(index);
        }
    }

    private static void setPausing(boolean enabled) {
        if (pausing != enabled) {
            pausing = enabled;
            // Acts only when pausing turns on and elements exist. If nothing is focused
            // afterwards, the element with id 0 gets focus if it is active.
            if (enabled && elementCount > 0) {
                refreshFocus();
                if (focusedElement == -1) {
                    int first;
                    if ((first = findElement(0)) != -1) {
                        focusIfActive(first);
                    }
                }
            }
        }
    }

    /**
     * Calculate the X of a sprite, shifted aside when it slides out.
     */
    private static int getScreenX(int id) {
        int x = getBaseX(id);
        // Bits 24 to 27 of the id are cleared before it indexes sprites. Elements left of the
        // slide area's centre move left by slideLeft, and the others move right by slideRight.
        if (!sprites[id & 0xf0ffffff].scrolled) {
            return x;
        }
        if (x < slideAreaX + (slideAreaWidth >> 1)) {
            return x - slideLeft;
        }
        return x + slideRight;
    }

    /**
     * Calculate the Y of a sprite, shifted aside when it slides out.
     */
    private static int getScreenY(int id) {
        int y = getBaseY(id);
        // Same split vertically: the upper half moves up by slideTop, and the lower half moves
        // down by slideBottom.
        if (!sprites[id & 0xf0ffffff].scrolled) {
            return y;
        }
        if (y < slideAreaY + (slideAreaHeight >> 1)) {
            return y - slideTop;
        }
        return y + slideBottom;
    }

    /**
     * Compares how close two candidates lie to the source along the main axis.
     */
    private static int chooseTop(int sourcePos, int sourceSize, int firstPos, int firstSize, int secondPos,
            int secondSize, int ignored, int sourceCross, int sourceCrossSize, int firstCross, int firstCrossSize,
            int secondCross, int secondCrossSize) {
        int firstMain = sourcePos + (sourceSize >> 1) - (firstPos + (firstSize >> 1)) < 0
                ? -(sourcePos + (sourceSize >> 1) - (firstPos + (firstSize >> 1)))
                : sourcePos + (sourceSize >> 1) - (firstPos + (firstSize >> 1));
        int secondMain = sourcePos + (sourceSize >> 1) - (secondPos + (secondSize >> 1)) < 0
                ? -(sourcePos + (sourceSize >> 1) - (secondPos + (secondSize >> 1)))
                : sourcePos + (sourceSize >> 1) - (secondPos + (secondSize >> 1));
        int firstOff = sourceCross + (sourceCrossSize >> 1) - (firstCross + (firstCrossSize >> 1)) < 0
                ? -(sourceCross + (sourceCrossSize >> 1) - (firstCross + (firstCrossSize >> 1)))
                : sourceCross + (sourceCrossSize >> 1) - (firstCross + (firstCrossSize >> 1));
        int secondOff = sourceCross + (sourceCrossSize >> 1) - (secondCross + (secondCrossSize >> 1)) < 0
                ? -(sourceCross + (sourceCrossSize >> 1) - (secondCross + (secondCrossSize >> 1)))
                : sourceCross + (sourceCrossSize >> 1) - (secondCross + (secondCrossSize >> 1));
        // The score is 65536 times the main distance over the squared distance. Off-axis offset
        // lowers it: 10 and 0 give 6553, while 10 and 10 give 3276. Both distances zero would
        // divide by zero.
        int firstScore = (firstMain << 16) / (firstMain * firstMain + firstOff * firstOff);
        int secondScore = (secondMain << 16) / (secondMain * secondMain + secondOff * secondOff);
        // -1 means the first candidate scores higher.
        return firstScore == secondScore ? 0 : firstScore > secondScore ? -1 : 1;
    }

    private static int compareDepth(int dx, int dy, int areaX, int areaY, int areaWidth, int areaHeight, int x,
            int y, int width, int height, int candidate, int best) {
        // Skips inactive candidates and those that do not reach past the area's edge in the
        // direction of movement.
        if ((dx > 0 && x + width <= areaX + areaWidth)
                || (dx < 0 && x >= areaX)
                || (dy > 0 && y + height <= areaY + areaHeight)
                || (dy < 0 && y >= areaY)
                || !sprites[candidate & 0xf0ffffff].active) {
            return best;
        }
        // The first candidate that passes becomes best without comparison.
        if (best == -1) {
            return candidate;
        }

        int focused = focusedElement;

        int focusX = getScreenX(focused);
        int focusY = getScreenY(focused);
        int focusWidth = sprites[focused & 0xf0ffffff].width;
        int focusHeight = sprites[focused & 0xf0ffffff].height;
        int candidateX = getScreenX(candidate);
        int candidateY = getScreenY(candidate);
        int candidateWidth = sprites[candidate & 0xf0ffffff].width;
        int candidateHeight = sprites[candidate & 0xf0ffffff].height;
        int bestX = getScreenX(best);
        int bestY = getScreenY(best);
        int bestWidth = sprites[best & 0xf0ffffff].width;
        int bestHeight = sprites[best & 0xf0ffffff].height;
        // With verticalOnly, X is flattened so only vertical distance counts.
        if (verticalOnly) {
            focusX = 0;
            candidateX = 0;
            bestX = 0;
            focusWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        if (dy == 0) {
            int order = chooseTop(focusX, focusWidth, candidateX, candidateWidth, bestX, bestWidth, 0, focusY,
                    focusHeight, candidateY, candidateHeight, bestY, bestHeight);
            return order != -1 ? best : candidate;
        }
        if (dx == 0) {
            int order = chooseTop(focusY, focusHeight, candidateY, candidateHeight, bestY, bestHeight, 0, focusX,
                    focusWidth, candidateX, candidateWidth, bestX, bestWidth);
            return order != -1 ? best : candidate;
        }
        // Diagonal moves keep the current best.
        return best;
    }

    /**
     * Repeats a held key: first after 400 ms, then every 100 ms.
     */
    private static void updateAutoRepeat() {
        // Releasing the key ends repeating.
        if (!isKeyHeld(repeatKey)) {
            repeatKey = 0;
            return;
        }
        int elapsed;
        // The loop catches up when several repeats fell due between calls. Advancing repeatTime in
        // fixed steps, rather than setting it to now, keeps the rate steady.
        while ((elapsed = currentTime - repeatTime) > 400 && repeatCount < 1 || elapsed > 100 && repeatCount >= 1) {
            handleKeys(repeatKey);
            if (repeatCount < 1) {
                repeatTime += 400;
            } else {
                repeatTime += 100;
            }
            repeatCount++;
        }
    }
}
