import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {

    /*
     * Moves the focus between sprites with the keys. Sprite references may carry
     * 0x1000000/0x2000000 (copy above/below) and 0x4000000/0x8000000 (copy left/right)
     * to look for a target across the wrapped edges.
     */
    private static void navigate(int keys) {
        if (!shipVisible && effectCount > 0) {
            movingUp = true;
            movingUp = false;
            if (!fitsOnScreen) {
                return;
            }
            // This is read before focus may be set below, so a key press that only establishes
            // focus does not also move or press it.
            boolean hadSelection = shipY != -1;
            movingUp = true;
            if (effectsActive && shipY == -1) {
                setSelected(0);
            }
            if (!effectsActive) {
                setPausing(true);
                if (shipY == -1) {
                    focusIfActive(0);
                }
            }
            boolean handled = false;
            if (hadSelection) {
                // Key 5 presses the focused sprite. For kind 1 sprites the left and right codes
                // press with direction 1 or 2 instead of moving, so focus can never leave such a
                // sprite sideways.
                if (keyMatches(keys, 5)) {
                    handleListAction(shipY, 0, 0);
                    handled = true;
                } else if (shipY != -1 && effects[shipY].kind == 1) {
                    if (keyMatches(keys, 131076)) {
                        handleListAction(shipY, 1, 0);
                        handled = true;
                    } else if (keyMatches(keys, 131078)) {
                        handleListAction(shipY, 2, 0);
                        handled = true;
                    }
                }
                if (!handled) {
                    int dx = 0;
                    int dy = 0;
                    // Sideways keys are ignored while canMoveX is false. Opposite keys pressed
                    // together cancel to zero and nothing moves.
                    if (keyMatches(keys, 131076) && movingLeft) {
                        dx--;
                    }
                    if (keyMatches(keys, 131078) && movingLeft) {
                        dx++;
                    }
                    if (keyMatches(keys, 131072)) {
                        dy--;
                    }
                    if (keyMatches(keys, 131074)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int fromX;
                        int fromY;
                        int fromW;
                        int fromH;
                        if (shipY != -1) {
                            fromX = getScreenX(shipY);
                            fromY = getScreenY(shipY);
                            fromW = effects[shipY].width;
                            fromH = effects[shipY].height;
                        } else {
                            // With no focus, the search starts from a 1 by 1 box at the cursor.
                            fromX = levelHeight;
                            fromY = levelNumber;
                            fromH = 1;
                            fromW = 1;
                        }
                        // For visible unclipped sprites that lie outside the clip rectangle but
                        // overlap the bounds band, this keeps the greatest distance from the
                        // bounds edge. All four values restart at zero on every move.
                        cameraX = 0;
                        cameraY = 0;
                        cameraTargetX = 0;
                        cameraTargetY = 0;
                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i].unclipped && effects[i].visible) {
                                int sx = spriteX(i);
                                int sy = spriteY(i);
                                int width = effects[i].width;
                                if (sy + effects[i].height > shakeY && sy < shakeStrength) {
                                    if (sx < hitStreak && sx > shakeTimer) {
                                        int distance;
                                        if ((distance = sx - shakeTimer) > cameraX) {
                                            cameraX = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (sx > hitStreak + shotCount && sx < shakeX
                                                && (distance = shakeX - sx) > cameraY) {
                                            cameraY = distance;
                                        }
                                    }
                                }
                                if (sx + width > shakeTimer && sx < shakeX) {
                                    if (sy < missCount && sy > shakeY) {
                                        int distance;
                                        if ((distance = sy - shakeY) > cameraTargetY) {
                                            cameraTargetY = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (sy > missCount + comboMultiplier && sy < shakeStrength
                                                && (distance = shakeStrength - sy) > cameraTargetX) {
                                            cameraTargetX = distance;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < effectCount; i++) {
                            if (i != shipY && effects[i].active) {
                                int toX = getScreenX(i);
                                int toY = getScreenY(i);
                                int toW = effects[i].width;
                                int toH = effects[i].height;
                                if (movingRight) {
                                    // Zero x values and width 1 make the candidate test compare
                                    // rows only.
                                    best = compareDepth(0, dy, 0, fromY, 1, fromH, 0, toY, 1, toH, i, best);
                                } else {
                                    best = compareDepth(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH, i, best);
                                }
                                // Each sprite is also tried at its copy one wrap span away in the
                                // direction of travel. The copy keeps its flag bit in the
                                // candidate, so the winner's position can be told apart.
                                if (spritesVisible) {
                                    if (dy > 0) {
                                        toY = getScreenY(i | 0x2000000);
                                        best = compareDepth(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH,
                                                i | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        toY = getScreenY(i | 0x1000000);
                                        best = compareDepth(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH,
                                                i | 0x1000000, best);
                                    }
                                    if (movingLeft) {
                                        if (dx < 0) {
                                            best = compareDepth(dx, dy, fromX, fromY, fromW, fromH,
                                                    getScreenX(i | 0x4000000), toY, toW, toH, i | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = compareDepth(dx, dy, fromX, fromY, fromW, fromH,
                                                    getScreenX(i | 0x8000000), toY, toW, toH, i | 0x8000000, best);
                                        }
                                    }
                                }
                            }
                        }
                        if (best != -1) {
                            // Clears the wrap bits so the result is a real slot. This holds only
                            // while sprite indices stay below 0x1000000.
                            setSelected(best & 0xf0ffffff);
                        }
                    }
                }
            }
            movingUp = false;
        }
    }

    // Eases from one value to another over total steps, clamped to the range between them.
    private static int ease(int from, int to, int step, int total) {
        if (step < 0) {
            return from;
        }
        if (step > total) {
            return to;
        }
        // eased runs from 0 to total, fast at first and then slowing. With total 10, step 5 gives
        // 5*(512-128)>>8 = 7 and step 10 gives 10. total must be above zero or the division
        // throws.
        int eased = step * (-(step << 8) / total + 512) >> 8;
        int value;
        // Integer rounding can put the blend outside the two ends, so it is clamped between them
        // whichever is larger.
        if ((value = (from * (total - eased) + to * eased) / total) < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int activeSpriteId() {
        if (shipY == -1) {
            return -1;
        }
        return effects[shipY].id;
    }

    private static int indexOf(
            int id) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    private static void lowerPriority(int id) {
        int i = Integer.MAX_VALUE;
        int l = indexOf(id);
        if (l != -1) {
            effects[l].priority = i;
            if (i > effects[l].priority) {
                reorderFirst(l);
            }
        }
    }

    /**
     * Moves the entry at position later, past every following entry whose priority is not greater,
     * shifting those back one place. Priorities [5,1,5,7] from position 0 become [1,5,5,7], with
     * the moved sprite after the other 5. Entries after position must already be sorted.
     */
    private static void reorderDown(int position) {
        int moved = effectTimers[position];
        int end = position + 1;
        while (end < effectCount &&
                effects[moved].priority >= effects[effectTimers[end]].priority) {
            end++;
        }
        for (int k = position; k < end - 1; k++) {
            effectTimers[k] = effectTimers[k + 1];
        }
        effectTimers[end - 1] = moved;
    }

    /**
     * This only ever moves a sprite later in drawOrder. A sprite whose priority dropped stays
     * where it is.
     */
    private static void reorderFirst(int spriteIndex) {
        for (int i = 0; i < effectCount; i++) {
            if (effectTimers[i] == spriteIndex) {
                reorderDown(i);
                break;
            }
        }
    }

    private static void addSprite(
            Effect src,
            int anchorIn,
            boolean unclipped) {
        // src is changed in place: its x and y become the anchored top-left. Adding the same
        // object twice therefore shifts it twice.
        src.baseX = src.x;
        src.baseY = src.y;
        src.anchor = anchorIn;
        int anchor = src.anchor;
        int flags = src.flags;

        int dx = 0, dy = 0;

        // dx and dy count half-sizes to subtract. Without flag 0x10, anchor 8 gives a full width
        // and anchor 1 a half width (1 wins if both are set), and flag 8 reverses the shift. With
        // 0x10, anchors 4 and 8 give plus or minus a half. Width 40 with dx 1 moves x left by 20.
        if ((flags & 0x10) == 0) {
            if ((anchor & 8) != 0)
                dx = 2;
            if ((anchor & 1) != 0)
                dx = 1;
            if ((flags & 8) != 0)
                dx = -dx;
        } else {
            if ((anchor & 4) != 0)
                dx = 1;
            if ((anchor & 8) != 0)
                dx = -1;
        }

        // The same scheme applies vertically, with flag 0x20, anchors 0x20, 2 and 0x10, and
        // reversing flag 2.
        if ((flags & 0x20) == 0) {
            if ((anchor & 0x20) != 0)
                dy = 2;
            if ((anchor & 2) != 0)
                dy = 1;
            if ((flags & 2) != 0)
                dy = -dy;
        } else {
            if ((anchor & 0x10) != 0)
                dy = 1;
            if ((anchor & 0x20) != 0)
                dy = -1;
        }

        src.x = src.baseX - ((dx * src.width) >> 1);
        src.y = src.baseY - ((dy * src.height) >> 1);

        effects[effectCount] = new Effect();
        // Every event stamp starts at Integer.MIN_VALUE, so no event appears to have happened at
        // any tick.
        effects[effectCount].stamps = new int[12];
        for (int j = 0; j < 12; j++) {
            effects[effectCount].stamps[j] = Integer.MIN_VALUE;
        }
        Effect fresh = effects[effectCount];
        Effect from = src;
        Effect to = fresh;

        to.kind = from.kind;
        to.id = from.id;
        to.index = from.index;

        to.flags = from.flags;
        to.anchor = from.anchor;

        to.x = from.x;
        to.y = from.y;

        to.width = from.width;
        to.height = from.height;

        to.label = from.label;
        to.group = from.group;
        to.draggableX = from.draggableX;
        to.draggableY = from.draggableY;

        if (from.attrs == null) {
            to.attrs = null;
        } else {
            // parts gets its own array, so later writes to src's array do not reach the stored
            // sprite.
            to.attrs = new int[from.attrs.length];
            for (int i = 0; i < from.attrs.length; i++) {
                to.attrs[i] = from.attrs[i];
            }
        }

        // index is overwritten with the slot number, so whatever src.index held is dropped.
        effects[effectCount].index = effectCount;
        effects[effectCount].state = -1;
        effects[effectCount].active = true;
        effects[effectCount].visible = true;
        effects[effectCount].raised = true;
        effects[effectCount].priority = 0;
        effects[effectCount].pinned = false;

        // The new slot goes to the front of drawOrder. reorderDown(0) at the end then moves it
        // behind every sprite of priority 0 or less.
        for (int j = effectCount - 1; j >= 0; j--) {
            effectTimers[j + 1] = effectTimers[j];
        }
        effectTimers[0] = effectCount;

        effects[effectCount].unclipped = unclipped;
        if (!unclipped) {
            // clipped sprites widen the bounds of the scrollable area
            int px = spriteX(effectCount);
            int py = spriteY(effectCount);
            int right = px + src.width;
            int bottom = py + src.height;
            // minX to maxY start at the extreme values set in reset, so the first clipped sprite
            // sets all four.
            if (px < shakeTimer) {
                shakeTimer = px;
            }
            if (py < shakeY) {
                shakeY = py;
            }
            if (right > shakeX) {
                shakeX = right;
            }
            if (bottom > shakeStrength) {
                shakeStrength = bottom;
            }
        }
        // The count is raised before the event so the new slot is in range. Event 6 does nothing
        // in the switch but still records state and a stamp.
        dispatchEvent(++effectCount - 1, 6, false);

        reorderDown(0);
    }

    private static void reset() {
        // Drops references so old sprites can be collected. Only slots below the old count are
        // cleared.
        for (int i = 0; i < effectCount; i++) {
            Effect s;
            if ((s = effects[i]).attrs != null) {
                s.attrs = null;
            }
            s.label = null;
            s.stamps = null;
            effects[i] = null;
        }
        effectCount = 0;
        shipY = -1;
        shipX = -1;
        movingDown = false;
        energy = 0;
        jumping = true;
        if (shipVisible) {
            for (int k = 0; k < effectCount; k++) {
                dispatchEvent(k, 6, false);
            }
        }
        shipVisible = false;
        fitsOnScreen = false;
        spriteCount = 0;
        movingLeft = true;
        movingRight = false;
        gameOverTimer = 0;
        boardOffsetX = 400;
        spritesVisible = false;
        isDocked = false;
        gameOver = false;
        hitStreak = 0;
        missCount = 0;
        // The clip rectangle returns to the full 240 by 320 area that spriteX and spriteY measure
        // from.
        shotCount = 240;
        comboMultiplier = 320;
        bonusScore = 0;
        score = 0;
        lives = 0;
        shieldTimer = 0;
        invulnerableTimer = 0;
        comboActive = false;
        firing = false;
        viewWidth = 0;
        movingUp = false;
        movingLeft = true;
        shieldActive = false;
        shakeTimer = Integer.MAX_VALUE;
        shakeY = Integer.MAX_VALUE;
        shakeX = Integer.MIN_VALUE;
        shakeStrength = Integer.MIN_VALUE;
    }

    // The label is not stored; touch areas are created without one.
    private static void addTouchArea(
            int id,
            String label,
            int style,
            int anchor,
            int x,
            int y,
            int w,
            int h) {
        Effect fresh = new Effect();
        fresh.kind = 0;
        fresh.id = id;
        fresh.x = x;
        fresh.y = y;
        fresh.width = w;
        fresh.height = h;
        fresh.label = null;
        fresh.group = 1;
        fresh.flags = 5;
        fresh.attrs = null;
        fresh.draggableX = false;
        fresh.draggableY = false;
        addSprite(fresh, anchor, false);
    }

    private static int getCursorX() {
        return levelHeight;
    }

    private static int getCursorY() {
        return levelNumber;
    }

    /**
     * Flag 4 measures x from the left edge, and flag 0x10 centres the sprite on 120. Otherwise the
     * left side lies x in from 240: flags 0 and x 30 give 210. Wrap bits add four times the bounds
     * width, so bounds 100 wide put the copy 400 away.
     */
    private static int spriteX(int index) {
        int delta = shakeX - shakeTimer;
        int left = 0;
        if ((index & 0x4000000) != 0) {
            left = -delta << 2;
        }
        if ((index & 0x8000000) != 0) {
            left = delta << 2;
        }
        int real = index & 0xf0ffffff;
        int w = effects[real].width;
        if ((effects[real].flags & 4) != 0) {
            return effects[real].x + left;
        }
        if ((effects[real].flags & 0x10) != 0) {
            return 120 + effects[real].x - (w >> 1) + left;
        }
        return 240 - effects[real].x + left;
    }

    /**
     * Same scheme vertically: flag 1 measures from the top, flag 0x20 centres on 160, otherwise
     * the sprite lies y up from 320. Wrap bits add four times the bounds height.
     */
    private static int spriteY(int index) {
        int delta = shakeStrength - shakeY;
        int top = 0;
        if ((index & 0x1000000) != 0) {
            top = -delta << 2;
        }
        if ((index & 0x2000000) != 0) {
            top = delta << 2;
        }
        int real = index & 0xf0ffffff;
        int h = effects[real].height;
        if ((effects[real].flags & 1) != 0) {
            return effects[real].y + top;
        }
        if ((effects[real].flags & 0x20) != 0) {
            return 160 + effects[real].y - (h >> 1) + top;
        }
        return 320 - effects[real].y + top;
    }

    /**
     * Clipped sprites move with the scroll offset, while unclipped ones stay fixed on screen.
     */
    private static int screenX(int index) {
        int real = index & 0xf0ffffff;
        if (!effects[real].unclipped) {
            return spriteX(real) + currentScrollX();
        }
        return spriteX(real);
    }

    private static int screenY(int index) {
        int real = index & 0xf0ffffff;
        if (!effects[real].unclipped) {
            return spriteY(real) + currentScrollY();
        }
        return spriteY(real);
    }

    /**
     * Scans drawOrder from the end so the topmost active sprite wins. Clipped sprites only match
     * inside the clip rectangle; unclipped ones match anywhere.
     */
    private static int findSpriteAt(int x, int y) {
        for (int k = effectCount - 1; k >= 0; k--) {
            int idx = effectTimers[k];
            int w = effects[idx].width;
            int h = effects[idx].height;
            if (!effects[idx].active) continue;
            if (x < screenX(idx)) continue;
            if (y < screenY(idx)) continue;
            if (x >= (screenX(idx) + w)) continue;
            if (y >= (screenY(idx) + h)) continue;
            if (x < hitStreak || x >= hitStreak + shotCount || y < missCount || y >= missCount + comboMultiplier)
                if (!effects[idx].unclipped) {
                    continue;
                }
            return idx;
        }
        return -1;
    }

    private static void selectById(int id) {
        if (id == -1) {
            setSelected(-1);
        }

        int selectedA = indexOf(id);
        if (selectedA != -1) {
            setSelected(selectedA);
        }
    }

    /**
     * Clearing focus is refused while allowDeselect is false, and an inactive sprite cannot take
     * focus. The old sprite gets event 5 and the new one event 4; dispatchEvent ignores -1.
     */
    private static void setSelected(int selected) {
        if (selected == -1 && !jumping) {
            return;
        }
        if (selected != -1 && !effects[selected].active) {
            return;
        }

        if (shipY != selected) {
            int prev = shipY;
            shipY = selected;
            dispatchEvent(prev, 5, false);

            int now = shipY;
            dispatchEvent(now, 4, false);
        }

        if (selected != -1) {
            // Runs even when the focus did not change, moving the sprite later among equal
            // priorities.
            reorderFirst(selected);
        }
    }

    private static void beginTouch() {
        if (isDocked) {
            return;
        }
        // This is latched before the touchDisabled check, so a press while disabled still blocks
        // further beginTouch calls until pointerDown is cleared.
        isDocked = true;

        if (firing) {
            return;
        }

        setPausing(false);

        int x = levelHeight;
        int y = levelNumber;

        shipSpeedX = x;
        armor = x;
        shipSpeedY = y;
        ammo = y;

        int hit = findSpriteAt(x, y);

        if (hit != -1) {
            if (!effects[hit].active) {
                return;
            }
        }

        // A press on empty space passes -1, which clears the focus if allowed.
        setSelected(hit);

        shipFrame = shipY;
        bombCount = -1;

        dispatchEvent(hit, 2, false);
    }

    private static void sendEvent(int index, int event) {
        dispatchEvent(index, event, false);
    }

    private static void dispatchEvent(int index, int event, boolean flag) {
        // Nothing is delivered while inputLocked is set or for an index below zero. Inactive
        // sprites receive only event 7. Events must be 1 to 12 to fit the stamps array.
        if (shipVisible) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (!effects[index].active && event != 7) {
            return;
        }

        cameraLocked = true;

        if (event == 1) {
            shaking = true;
        }

        effects[index].state = event;
        effects[index].stateTime = keyTimer;
        effects[index].stamps[event - 1] = keyTimer;

        switch (event) {
            case 1: {
                if ((effects[index].group & 1) == 0) {
                    break;
                }

                // The tap is handled through the first sprite with the same id, which need not be
                // the sprite that was tapped.
                int bId = effects[index].id;
                int foundIdx = -1;

                for (int scan = 0; scan < effectCount; scan++) {
                    if (effects[scan].id == bId) {
                        foundIdx = scan;
                        break;
                    }
                }

                if (foundIdx < -1 || effects[foundIdx].active) {
                    if (bId == 268435456) {
                        reset();
                        runScriptCommand(11, 1);
                    } else if (bId == 268435457) {
                        reset();
                        runScriptCommand(12, 1);
                    } else if (bId == 268435458) {
                        reset();
                        runScriptCommand(10, 1);
                    }

                    if (effects[foundIdx].kind == 1) {
                        stepSprite(foundIdx);
                    }

                    if (peekScreen() == 2144) {
                        if (bId == 1) {
                            scrollPrevious(0);
                            drawShadow = false;
                        } else if (bId == 2) {
                            scrollNext(0);
                            drawShadow = false;
                        } else if (bId == 0) {
                            markPending(bId);
                        }
                    } else if (peekScreen() != 2160 && peekScreen() != 2161) {
                        if (peekScreen() == 2096) {
                            if (bId == 1) {
                                handleMove(2096, -1, 0);
                            } else if (bId == 2) {
                                handleMove(2096, 1, 0);
                            }

                            if (bId == 3) {
                                scrollPrevious(0);
                            } else if (bId == 4) {
                                scrollNext(0);
                            } else if (bId == 0) {
                                resetCursor();
                            }

                            selectById(-1);
                            break;
                        }
                        handleShopKey(bId);
                    } else {
                        if (peekScreen() == 2161) {
                            playSoundEffect(5, 1, 1);
                            refreshScreen();
                        } else if (bId == 1) {
                            scrollPrevious(0);
                        } else if (bId == 2) {
                            scrollNext(0);
                        } else if (bId == 0 && bonusTarget < 2 && !isPieceFlagSet(bonusTarget) && !resultShown) {
                            // only a tap that stayed near where it was pressed counts
                            int dxPress = levelHeight - finalTime;
                            int dyPress = levelNumber - finalBonus;
                            // The press position is the one event 2 stored on screen 2160; the tap
                            // counts only if it moved fewer than 11 pixels on each axis.
                            if (abs(dxPress) < 11 && abs(dyPress) < 11) {
                                promptPassword(bonusTarget);
                            }
                        }
                    }
                }
                break;
            }

            case 2: {
                int bId = effects[index].id;

                if (peekScreen() == 2096) {
                    if (bId == 0) {
                        // Events 3 and 9 clear this again on this screen.
                        trapTriggered = true;
                    } else {
                        setView(2096, false, levelHeight, levelNumber);
                    }
                }

                if (peekScreen() == 2160) {
                    finalTime = levelHeight;
                    finalBonus = levelNumber;
                }
                break;
            }

            case 3:
                if (peekScreen() == 2096) {
                    trapTriggered = false;
                }
                break;

            case 6:
                break;

            case 9: {
                selectItem(effects[index].id, false);

                int bId = effects[index].id;

                if (peekScreen() == 2144) {
                    markPending(bId);
                }

                if (peekScreen() == 2096) {
                    trapTriggered = false;
                    if (bId == 0) {
                        selectById(-1);
                    }
                }
                break;
            }

            case 10:
                selectItem(effects[index].id, true);
                break;

            default:
                break;
        }
    }

}
