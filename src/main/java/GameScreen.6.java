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

    /**
     * Draws a scrolling list element; the look depends on the current screen.
     */
    private static void paintList(int index) {
        int id = effects[index].id;
        int drawX = screenX(index);
        int drawY = screenY(index);
        int width = effects[index].width;
        int height = effects[index].height;
        int fraction = getScrollPosition(index) & 0x3ff;
        int current = clampIndex(index, getScrollPosition(index) >> 10);
        int wraps;
        // Non-wrapping lists scrolled before the first item use -1 as the current item, so offsets
        // stay continuous. A position of -256 gives fraction 768, and item 0 is drawn a quarter
        // step right of centre. Clamping to 0 would draw it three quarters of a step to the left.
        if ((wraps = effects[index].attrs[1] != 0 ? 1 : 0) == 0 && getScrollPosition(index) < 0) {
            current = -1;
        }
        if (peekScreen() == 2144) {
            int cardStep = mapY + 18;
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
                boolean unlocked = (bit & ropeLength) == bit;
                int centerX = offset + 120;
                // Minus binds tighter than shift, so this is a quarter of the free height, not
                // half. A card height of 200 puts the panel at 30.
                int panelY = 320 - npcCount >> 1 >> 1;
                int panelWidth = mapY;
                int panelX = centerX - (panelWidth >> 1);
                int panelHeight = npcCount;
                drawPanel(22, panelX, panelY, panelWidth, panelHeight, true);
                int innerX = centerX - (mapY >> 1);
                int innerY = panelY + mapX + (mapX + getFontHeight(1024));
                drawPanel(31, innerX + 9, innerY, panelWidth - 18,
                        panelHeight - ((mapX << 1) + 9 + getFontHeight(1024)), true);
                drawSprite((unlocked ? 968 : 978) + slot, centerX, innerY + mapX, 17, 0);
                int textY = innerY - getFontHeight(1024);
                bufferGraphics.setColor(16777215);
                drawText(1024, labels[slot + 95], centerX, textY, 17);
            }
            npcState = -(fraction * cardStep >> 10);
            // No marker is drawn while the carousel is moving toward another card.
            if (npcTimer == npcIndex) {
                int offset = (npcIndex - current) * cardStep + npcState;
                int markerTop = (320 - npcCount >> 1 >> 1) + getFontHeight(1024) + 54 + 2 * mapX + 9;
                moveBox(120 - (mapY >> 1) + offset + 18, markerTop);
                paintLayout(ceiling, minY, maxX, boardHeight >> 10);
            }
            if (npcTalking) {
                drawScrollArrows(friction > 0 || boardHeight > 0, friction < waypointCount - 1);
            }
            bonusTimer = -(fraction * cardStep >> 10);
            return;
        }
        // The mode carousel draws while 2160 is either current or pending, so it stays visible
        // during the switch.
        if (peekScreen() != 2160 && previousScreen() != 2160) {
            if (peekScreen() == 2096) {
                if (id == 0) {
                    setClip(drawX, drawY, width, height);
                    // Rows are spaced one and a quarter button heights apart.
                    int rowStep = getCurrentItemY() + (getCurrentItemY() >> 2);
                    if (mode > 1) {
                        for (int row = current - 1; row <= current + 1; row++) {
                            int offset = (row - current) * rowStep - (fraction * rowStep >> 10);
                            // Rows outside 0..slotCount-1 are skipped, including row -1 when
                            // overscrolled.
                            if (row >= 0 && row < mode) {
                                String label = replaceParam(labels[46], "" + (row + 1), 1);
                                drawFramedPanel(120, drawY + (height >> 1) + offset, measureText(1024, label) + 30,
                                        row == getSelectedIndex(0));
                                bufferGraphics.setColor(16777215);
                                drawText(1024, label, 120, drawY + (height >> 1) + offset - (getFontHeight(1024) >> 1),
                                        17);
                            }
                        }
                    } else if (!anchored) {
                        String label;
                        if (anchored) {
                            label = labels[53];
                        } else {
                            label = labels[20];
                        }
                        int focusTarget;
                        drawFramedPanel(120, drawY + (height >> 1), measureText(1024, label) + 30,
                                id == -1 ? shipY == -1
                                        : (focusTarget = indexOf(id)) != -1 && shipY == focusTarget);
                        bufferGraphics.setColor(16777215);
                        drawText(1024, label, 120, drawY + (height >> 1) - (getFontHeight(1024) >> 1), 17);
                    }
                    // Restores the full 240x320 clip.
                    setClip(0, 0, 240, 320);
                }
                return;
            }
            drawSlotRow(id, current, fraction, 10, drawY);
            return;
        }
        if (!resultShown) {
            int cardStep = resultTimer + 18;
            for (int card = current - 1; card <= current + 1; card++) {
                int offset = (card - current) * cardStep - (fraction * cardStep >> 10);
                int mode;
                if ((mode = card % 4) < 0) {
                    mode += 4;
                }
                int centerX = offset + 120;
                int panelY = 320 - bonusLevel >> 1 >> 1;
                int panelX = centerX - (resultTimer >> 1);
                int panelWidth = resultTimer;
                int panelHeight = bonusLevel;
                boolean unlocked = isPieceFlagSet(mode);
                drawPanel(22, panelX, panelY, panelWidth, panelHeight, true);
                int innerX = centerX - (resultTimer >> 1);
                int innerY = panelY + 9 + (9 + getFontHeight(1024));
                int innerHeight = panelHeight - (27 + getFontHeight(1024));
                // locked modes leave room for a button below the panel
                if (mode < 2 && !unlocked) {
                    innerHeight -= getCurrentItemY();
                }
                drawPanel(31, innerX + 9, innerY, resultTimer - 18, innerHeight - 9, true);
                int textY = innerY - getFontHeight(1024);
                bufferGraphics.setColor(16777215);
                int title;
                // A negative title index draws no title.
                if ((title = getIconIndex(mode, unlocked)) > -1) {
                    drawText(1024, labels[title], centerX, textY, 17);
                }
                if (mode < 2 && !unlocked) {
                    int buttonY = innerY + innerHeight;
                    String label = labels[84];
                    int labelWidth = measureText(1024, label);
                    drawFramedPanel(centerX, buttonY + (getCurrentItemY() >> 1), labelWidth + 15, true);
                    drawText(1024, label, centerX, buttonY + (getCurrentItemY() - getFontHeight(1024) >> 1), 17);
                }
            }
            bonusTimer = -(fraction * cardStep >> 10);
            // Screen 2161 shows the mode cards without the marker.
            if (peekScreen() != 2161 && bonusCount == bonusTarget) {
                int offset = (bonusTarget - current) * cardStep + bonusTimer;
                int markerTop = (320 - bonusLevel >> 1 >> 1) + getFontHeight(1024) + 27;
                moveBox(120 - (resultTimer >> 1) + offset + 18, markerTop);
                paintLayout(ceiling, minY, maxX, boardHeight >> 10);
            }
            // Arrows appear only when the mode cards rest exactly on an item.
            if (bonusTimer == 0 && bonusRound) {
                drawScrollArrows(friction > 0 || boardHeight > 0, friction < waypointCount - 1);
            }
        }
    }

    /**
     * Clamps an item index to the list, or wraps it around when the list loops.
     */
    private static int clampIndex(int index, int position) {
        int wraps = effects[index].attrs[1] != 0 ? 1 : 0;
        int count = effects[index].attrs[0];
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
        return clampIndex(index = indexOf(id), getScrollPosition(index) + 512 >> 10);
    }

    private static int getTargetIndex(int id) {
        int index;
        return clampIndex(index = indexOf(id), effects[index].attrs[2] + 512 >> 10);
    }

    private static void boostScrollSpeed(int id, int unused) {
        int index;
        if ((index = indexOf(id)) != -1) {
            int[] attrs = effects[index].attrs;
            // 1536 is 1.5 times the default drag scale of 1024.
            effects[index].attrs[7] = 1536;
            attrs[10] = 1536;
        }
    }

    private static int getTargetItem(int index) {
        // Reads the target, not the animated position, so repeated previous/next presses add up
        // even mid-animation.
        return effects[index].attrs[2] >> 10;
    }

    /**
     * Current scroll position in 1/1024 item units; follows the pointer while dragging.
     */
    private static int getScrollPosition(int index) {
        Effect sprite;
        if ((sprite = effects[index]).dragging && isDocked && sprite.attrs[12] == 0) {
            int delta;
            if (sprite.attrs[6] != 0) {
                delta = sprite.pressY - levelNumber;
            } else {
                delta = sprite.pressX - levelHeight;
            }
            // A drag of 240 px moves attrs[10]/1024 items. That is one item at the default 1024,
            // or one and a half after boostScrollSpeed. Dragging toward smaller coordinates
            // increases the position.
            int position = sprite.attrs[5] + sprite.attrs[10] * delta / 240;
            if (effects[index].attrs[1] == 0) {
                // last is the final item's position plus one, so a count of 5 gives 4097. For
                // non-wrapping lists, any excess beyond 0 or last is passed through interpolate
                // toward attrs[9] (half an item by default), so dragging past an edge only
                // stretches.
                int last = (effects[index].attrs[0] << 10) - 1024 + 1;
                int overshoot = effects[index].attrs[9];
                position = position >= 0 && position <= last ? position
                        : position < 0 ? ease(0, -overshoot, -position, 1024)
                                : ease(last, last + overshoot, position - last, 1024);
            }
            // Backdates the start by one full duration, so once the pointer lifts, the
            // interpolation below is already at its end and the list stays where it was dropped.
            // The dragged position also becomes the target.
            sprite.attrs[4] = keyTimer - sprite.attrs[3];
            sprite.attrs[2] = position;
            return position;
        }
        // When not dragging, the position eases from attrs[5] to attrs[2] over attrs[3] ms,
        // counted from time attrs[4].
        return ease(sprite.attrs[5], sprite.attrs[2], keyTimer - sprite.attrs[4], sprite.attrs[3]);
    }

    private static void scrollTo(int index, int target) {
        if (effects[index].attrs[1] == 0) {
            target = target < 0 ? 0 : target > effects[index].attrs[0] - 1 ? effects[index].attrs[0] - 1 : target;
        }
        // Starts from the position on screen now, so a new scroll during an animation continues
        // without a jump. Only non-wrapping lists clamp the target; wrapping targets may run past
        // either end and are wrapped by clampIndex when read.
        effects[index].attrs[5] = getScrollPosition(index);
        effects[index].attrs[2] = target << 10;
        effects[index].attrs[4] = keyTimer;
    }

    private static void scrollPrevious(int id) {
        int index;
        if ((index = indexOf(id)) != -1) {
            scrollTo(index, getTargetItem(index) - 1);
        }
    }

    private static void scrollNext(int id) {
        int index;
        if ((index = indexOf(id)) != -1) {
            scrollTo(index, getTargetItem(index) + 1);
        }
    }

    private static void jumpTo(int id, int target) {
        int index;
        scrollTo(index = indexOf(id), target);
        // Backdating the start by one duration makes the list land on the target at once instead
        // of animating.
        effects[index].attrs[4] -= effects[index].attrs[3];
        dispatchEvent(index, 11, false);
    }

    private static void setFastScroll(int id, int unused) {
        int index = indexOf(id);
        // 300 ms instead of the default 500.
        effects[index].attrs[3] = 300;
    }

    private static void addList(int id, int count, boolean wraps, boolean vertical, int ignoredFirst,
            int ignoredSecond, int left, int top, int width, int height) {
        Effect sprite = new Effect();
        sprite.kind = 1;
        sprite.id = id;
        sprite.x = left;
        sprite.y = top;
        sprite.width = width;
        sprite.height = height;
        sprite.label = "";
        sprite.group = 1;
        sprite.flags = 5;
        sprite.draggableX = !vertical;
        sprite.draggableY = vertical;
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
        addSprite(sprite, 20, false);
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
                    dispatchEvent(element, 1, true);
                    return;
                }
                break;
            case 1:
                if (phase == 0) {
                    scrollPrevious(effects[element].id);
                    return;
                }
                break;
            case 2:
                if (phase == 0) {
                    scrollNext(effects[element].id);
                }
                break;
            default:
                return;
        }
    }

    private static void focusIfActive(int index) {
        if (effects[index].active) {
            setSelected(index);
        }
    }

    private static void setPausing(boolean enabled) {
        if (effectsActive != enabled) {
            effectsActive = enabled;
            // Acts only when pausing turns on and elements exist. If nothing is focused
            // afterwards, the element with id 0 gets focus if it is active.
            if (enabled && effectCount > 0) {
                refreshFocus();
                if (shipY == -1) {
                    int first;
                    if ((first = indexOf(0)) != -1) {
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
        int x = spriteX(id);
        // Bits 24 to 27 of the id are cleared before it indexes sprites. Elements left of the
        // slide area's centre move left by slideLeft, and the others move right by slideRight.
        if (!effects[id & 0xf0ffffff].unclipped) {
            return x;
        }
        if (x < hitStreak + (shotCount >> 1)) {
            return x - cameraX;
        }
        return x + cameraY;
    }

    /**
     * Calculate the Y of a sprite, shifted aside when it slides out.
     */
    private static int getScreenY(int id) {
        int y = spriteY(id);
        // Same split vertically: the upper half moves up by slideTop, and the lower half moves
        // down by slideBottom.
        if (!effects[id & 0xf0ffffff].unclipped) {
            return y;
        }
        if (y < missCount + (comboMultiplier >> 1)) {
            return y - cameraTargetY;
        }
        return y + cameraTargetX;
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
                || !effects[candidate & 0xf0ffffff].active) {
            return best;
        }
        // The first candidate that passes becomes best without comparison.
        if (best == -1) {
            return candidate;
        }

        int focused = shipY;

        int focusX = getScreenX(focused);
        int focusY = getScreenY(focused);
        int focusWidth = effects[focused & 0xf0ffffff].width;
        int focusHeight = effects[focused & 0xf0ffffff].height;
        int candidateX = getScreenX(candidate);
        int candidateY = getScreenY(candidate);
        int candidateWidth = effects[candidate & 0xf0ffffff].width;
        int candidateHeight = effects[candidate & 0xf0ffffff].height;
        int bestX = getScreenX(best);
        int bestY = getScreenY(best);
        int bestWidth = effects[best & 0xf0ffffff].width;
        int bestHeight = effects[best & 0xf0ffffff].height;
        // With verticalOnly, X is flattened so only vertical distance counts.
        if (movingRight) {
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
        if (!isKeyDown(viewWidth)) {
            viewWidth = 0;
            return;
        }
        int elapsed;
        // The loop catches up when several repeats fell due between calls. Advancing repeatTime in
        // fixed steps, rather than setting it to now, keeps the rate steady.
        while ((elapsed = keyTimer - scrollSpeed) > 400 && viewHeight < 1 || elapsed > 100 && viewHeight >= 1) {
            navigate(viewWidth);
            if (viewHeight < 1) {
                scrollSpeed += 400;
            } else {
                scrollSpeed += 100;
            }
            viewHeight++;
        }
    }

    /**
     * Drops the focus when the focused element can no longer take it.
     */
    private static void refreshFocus() {
        if (shipY != -1 && !effects[shipY].active) {
            shipY = -1;
        }
    }
}
