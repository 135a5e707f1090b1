import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {
    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] idatChunk = "IDAT".getBytes();
    private static int readOffset = 0;
    private static int level = 1;
    private static boolean[] keyStates;
    private static int menuIndex;
    private static Player musicPlayer;
    private static boolean musicPlaying = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int frameDelay;
    private static int pendingScreen = -1;
    private static int previousScreen = -1;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int timer;
    private static int lastTime;
    private static int tick;
    private static boolean running;
    private static int delay;
    private static byte[] auxBytes;
    private static int[] chunkOffsets;
    private static boolean loaded;
    private static int cursorX;
    private static int cursorY;
    private static boolean repaintNeeded;
    private static boolean dirty = false;
    private static boolean hasFocus;
    private static int[] pointerHistory = new int[20];
    private static boolean[] gameFlags = new boolean[75];
    private static boolean[] buttonLatch = new boolean[20];
    private static boolean shown;
    private static boolean initialized = false;
    private static boolean paused;
    private static boolean soundOn;
    private static boolean navigationEnabled;
    private static int focusMode;
    private static boolean allowWrap;
    private static int overflowLeft;
    private static int overflowRight;
    private static int overflowBottom;
    private static int overflowTop;
    private static int scrollAmount;
    private static boolean inputHandled;
    private static boolean tapHandled;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int spriteCount;
    private static Sprite2[] sprites;
    /**
     * Sprite indices sorted by ascending priority. findSpriteAt scans it from the end, so later
     * entries are treated as lying on top.
     */
    private static int[] drawOrder;
    private static boolean keyMode;
    private static int lastSelected;
    private static int activeSprite;
    private static boolean inputLocked;
    private static int touchStartSprite;
    private static boolean canMoveX;
    private static boolean verticalOnly;
    private static boolean busy;
    private static boolean cancelled;
    private static boolean touchDisabled;
    private static boolean allowDeselect;
    private static int touchStartX;
    private static int touchStartY;
    private static boolean pointerDown;
    private static int dragOffset;
    private static int touchLastX;
    private static int touchLastY;
    private static int dragTarget;
    private static boolean dragging;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollTimer;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean longPressActive;
    private static boolean canScroll;
    private static int gestureX;
    private static int gestureY;
    private static int selectedMode;
    private static int[] pieceFlags;
    private static boolean confirmPending;
    private static boolean navigationPending;
    private static int pieceIndex;
    private static int pressStartX;
    private static int pressStartY;
    private static boolean hintShown;

    /*
     * Moves the focus between sprites with the keys. Sprite references may carry
     * 0x1000000/0x2000000 (copy above/below) and 0x4000000/0x8000000 (copy left/right)
     * to look for a target across the wrapped edges.
     */
    private static void navigate(int keys) {
        if (!inputLocked && spriteCount > 0) {
            busy = true;
            busy = false;
            if (!navigationEnabled) {
                return;
            }
            // This is read before focus may be set below, so a key press that only establishes
            // focus does not also move or press it.
            boolean hadSelection = activeSprite != -1;
            busy = true;
            if (keyMode && activeSprite == -1) {
                setSelected(0);
            }
            if (!keyMode) {
                setKeyMode(true);
                if (activeSprite == -1) {
                    focusDefault(0);
                }
            }
            boolean handled = false;
            if (hadSelection) {
                // Key 5 presses the focused sprite. For kind 1 sprites the left and right codes
                // press with direction 1 or 2 instead of moving, so focus can never leave such a
                // sprite sideways.
                if (hasKey(keys, 5)) {
                    pressSprite(activeSprite, 0, 0);
                    handled = true;
                } else if (activeSprite != -1 && sprites[activeSprite].kind == 1) {
                    if (hasKey(keys, 131076)) {
                        pressSprite(activeSprite, 1, 0);
                        handled = true;
                    } else if (hasKey(keys, 131078)) {
                        pressSprite(activeSprite, 2, 0);
                        handled = true;
                    }
                }
                if (!handled) {
                    int dx = 0;
                    int dy = 0;
                    // Sideways keys are ignored while canMoveX is false. Opposite keys pressed
                    // together cancel to zero and nothing moves.
                    if (hasKey(keys, 131076) && canMoveX) {
                        dx--;
                    }
                    if (hasKey(keys, 131078) && canMoveX) {
                        dx++;
                    }
                    if (hasKey(keys, 131072)) {
                        dy--;
                    }
                    if (hasKey(keys, 131074)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int fromX;
                        int fromY;
                        int fromW;
                        int fromH;
                        if (activeSprite != -1) {
                            fromX = focusX(activeSprite);
                            fromY = focusY(activeSprite);
                            fromW = sprites[activeSprite].width;
                            fromH = sprites[activeSprite].height;
                        } else {
                            // With no focus, the search starts from a 1 by 1 box at the cursor.
                            fromX = cursorX;
                            fromY = cursorY;
                            fromH = 1;
                            fromW = 1;
                        }
                        // For visible unclipped sprites that lie outside the clip rectangle but
                        // overlap the bounds band, this keeps the greatest distance from the
                        // bounds edge. All four values restart at zero on every move.
                        overflowLeft = 0;
                        overflowRight = 0;
                        overflowBottom = 0;
                        overflowTop = 0;
                        for (int i = 0; i < spriteCount; i++) {
                            if (sprites[i].unclipped && sprites[i].visible) {
                                int sx = spriteX(i);
                                int sy = spriteY(i);
                                int width = sprites[i].width;
                                if (sy + sprites[i].height > minY && sy < maxY) {
                                    if (sx < clipX && sx > minX) {
                                        int distance;
                                        if ((distance = sx - minX) > overflowLeft) {
                                            overflowLeft = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (sx > clipX + clipWidth && sx < maxX
                                                && (distance = maxX - sx) > overflowRight) {
                                            overflowRight = distance;
                                        }
                                    }
                                }
                                if (sx + width > minX && sx < maxX) {
                                    if (sy < clipY && sy > minY) {
                                        int distance;
                                        if ((distance = sy - minY) > overflowTop) {
                                            overflowTop = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (sy > clipY + clipHeight && sy < maxY
                                                && (distance = maxY - sy) > overflowBottom) {
                                            overflowBottom = distance;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < spriteCount; i++) {
                            if (i != activeSprite && sprites[i].active) {
                                int toX = focusX(i);
                                int toY = focusY(i);
                                int toW = sprites[i].width;
                                int toH = sprites[i].height;
                                if (verticalOnly) {
                                    // Zero x values and width 1 make the candidate test compare
                                    // rows only.
                                    best = pickCandidate(0, dy, 0, fromY, 1, fromH, 0, toY, 1, toH, i, best);
                                } else {
                                    best = pickCandidate(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH, i, best);
                                }
                                // Each sprite is also tried at its copy one wrap span away in the
                                // direction of travel. The copy keeps its flag bit in the
                                // candidate, so the winner's position can be told apart.
                                if (allowWrap) {
                                    if (dy > 0) {
                                        toY = focusY(i | 0x2000000);
                                        best = pickCandidate(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH,
                                                i | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        toY = focusY(i | 0x1000000);
                                        best = pickCandidate(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH,
                                                i | 0x1000000, best);
                                    }
                                    if (canMoveX) {
                                        if (dx < 0) {
                                            best = pickCandidate(dx, dy, fromX, fromY, fromW, fromH,
                                                    focusX(i | 0x4000000), toY, toW, toH, i | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = pickCandidate(dx, dy, fromX, fromY, fromW, fromH,
                                                    focusX(i | 0x8000000), toY, toW, toH, i | 0x8000000, best);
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
            busy = false;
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
        if (activeSprite == -1) {
            return -1;
        }
        return sprites[activeSprite].id;
    }

    private static int indexOf(
            int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    private static void lowerPriority(int id) {
        int i = Integer.MAX_VALUE;
        int l = indexOf(id);
        if (l != -1) {
            sprites[l].priority = i;
            if (i > sprites[l].priority) {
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
        int moved = drawOrder[position];
        int end = position + 1;
        while (end < spriteCount &&
                sprites[moved].priority >= sprites[drawOrder[end]].priority) {
            end++;
        }
        for (int k = position; k < end - 1; k++) {
            drawOrder[k] = drawOrder[k + 1];
        }
        drawOrder[end - 1] = moved;
    }

    /**
     * This only ever moves a sprite later in drawOrder. A sprite whose priority dropped stays
     * where it is.
     */
    private static void reorderFirst(int spriteIndex) {
        for (int i = 0; i < spriteCount; i++) {
            if (drawOrder[i] == spriteIndex) {
                reorderDown(i);
                break;
            }
        }
    }

    private static void addSprite(
            Sprite2 src,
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

        sprites[spriteCount] = new Sprite2();
        // Every event stamp starts at Integer.MIN_VALUE, so no event appears to have happened at
        // any tick.
        sprites[spriteCount].stamps = new int[12];
        for (int j = 0; j < 12; j++) {
            sprites[spriteCount].stamps[j] = Integer.MIN_VALUE;
        }
        Sprite2 fresh = sprites[spriteCount];
        Sprite2 from = src;
        Sprite2 to = fresh;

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
        to.solid = from.solid;
        to.fixed = from.fixed;

        if (from.parts == null) {
            to.parts = null;
        } else {
            // parts gets its own array, so later writes to src's array do not reach the stored
            // sprite.
            to.parts = new int[from.parts.length];
            for (int i = 0; i < from.parts.length; i++) {
                to.parts[i] = from.parts[i];
            }
        }

        // index is overwritten with the slot number, so whatever src.index held is dropped.
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].state = -1;
        sprites[spriteCount].active = true;
        sprites[spriteCount].visible = true;
        sprites[spriteCount].raised = true;
        sprites[spriteCount].priority = 0;
        sprites[spriteCount].pinned = false;

        // The new slot goes to the front of drawOrder. reorderDown(0) at the end then moves it
        // behind every sprite of priority 0 or less.
        for (int j = spriteCount - 1; j >= 0; j--) {
            drawOrder[j + 1] = drawOrder[j];
        }
        drawOrder[0] = spriteCount;

        sprites[spriteCount].unclipped = unclipped;
        if (!unclipped) {
            // clipped sprites widen the bounds of the scrollable area
            int px = spriteX(spriteCount);
            int py = spriteY(spriteCount);
            int right = px + src.width;
            int bottom = py + src.height;
            // minX to maxY start at the extreme values set in reset, so the first clipped sprite
            // sets all four.
            if (px < minX) {
                minX = px;
            }
            if (py < minY) {
                minY = py;
            }
            if (right > maxX) {
                maxX = right;
            }
            if (bottom > maxY) {
                maxY = bottom;
            }
        }
        // The count is raised before the event so the new slot is in range. Event 6 does nothing
        // in the switch but still records state and a stamp.
        dispatchEvent(++spriteCount - 1, 6, false);

        reorderDown(0);
    }

    private static void reset() {
        // Drops references so old sprites can be collected. Only slots below the old count are
        // cleared.
        for (int i = 0; i < spriteCount; i++) {
            Sprite2 s;
            if ((s = sprites[i]).parts != null) {
                s.parts = null;
            }
            s.label = null;
            s.stamps = null;
            sprites[i] = null;
        }
        spriteCount = 0;
        activeSprite = -1;
        lastSelected = -1;
        cancelled = false;
        dragOffset = 0;
        allowDeselect = true;
        if (inputLocked) {
            for (int k = 0; k < spriteCount; k++) {
                dispatchEvent(k, 6, false);
            }
        }
        inputLocked = false;
        navigationEnabled = false;
        focusMode = 0;
        canMoveX = true;
        verticalOnly = false;
        gestureX = 0;
        gestureY = 400;
        allowWrap = false;
        pointerDown = false;
        canScroll = false;
        clipX = 0;
        clipY = 0;
        // The clip rectangle returns to the full 240 by 320 area that spriteX and spriteY measure
        // from.
        clipWidth = 240;
        clipHeight = 320;
        scrollTimer = 0;
        scrollTargetY = 0;
        scrollTargetX = 0;
        scrollY = 0;
        scrollX = 0;
        longPressActive = false;
        touchDisabled = false;
        scrollAmount = 0;
        busy = false;
        canMoveX = true;
        dragging = false;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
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
        Sprite2 fresh = new Sprite2();
        fresh.kind = 0;
        fresh.id = id;
        fresh.x = x;
        fresh.y = y;
        fresh.width = w;
        fresh.height = h;
        fresh.label = null;
        fresh.group = 1;
        fresh.flags = 5;
        fresh.parts = null;
        fresh.solid = false;
        fresh.fixed = false;
        addSprite(fresh, anchor, false);
    }

    private static int getCursorX() {
        return cursorX;
    }

    private static int getCursorY() {
        return cursorY;
    }

    /**
     * Flag 4 measures x from the left edge, and flag 0x10 centres the sprite on 120. Otherwise the
     * left side lies x in from 240: flags 0 and x 30 give 210. Wrap bits add four times the bounds
     * width, so bounds 100 wide put the copy 400 away.
     */
    private static int spriteX(int index) {
        int delta = maxX - minX;
        int left = 0;
        if ((index & 0x4000000) != 0) {
            left = -delta << 2;
        }
        if ((index & 0x8000000) != 0) {
            left = delta << 2;
        }
        int real = index & 0xf0ffffff;
        int w = sprites[real].width;
        if ((sprites[real].flags & 4) != 0) {
            return sprites[real].x + left;
        }
        if ((sprites[real].flags & 0x10) != 0) {
            return 120 + sprites[real].x - (w >> 1) + left;
        }
        return 240 - sprites[real].x + left;
    }

    /**
     * Same scheme vertically: flag 1 measures from the top, flag 0x20 centres on 160, otherwise
     * the sprite lies y up from 320. Wrap bits add four times the bounds height.
     */
    private static int spriteY(int index) {
        int delta = maxY - minY;
        int top = 0;
        if ((index & 0x1000000) != 0) {
            top = -delta << 2;
        }
        if ((index & 0x2000000) != 0) {
            top = delta << 2;
        }
        int real = index & 0xf0ffffff;
        int h = sprites[real].height;
        if ((sprites[real].flags & 1) != 0) {
            return sprites[real].y + top;
        }
        if ((sprites[real].flags & 0x20) != 0) {
            return 160 + sprites[real].y - (h >> 1) + top;
        }
        return 320 - sprites[real].y + top;
    }

    /**
     * Clipped sprites move with the scroll offset, while unclipped ones stay fixed on screen.
     */
    private static int screenX(int index) {
        int real = index & 0xf0ffffff;
        if (!sprites[real].unclipped) {
            return spriteX(real) + scrollOffsetX();
        }
        return spriteX(real);
    }

    private static int screenY(int index) {
        int real = index & 0xf0ffffff;
        if (!sprites[real].unclipped) {
            return spriteY(real) + scrollOffsetY();
        }
        return spriteY(real);
    }

    /**
     * Scans drawOrder from the end so the topmost active sprite wins. Clipped sprites only match
     * inside the clip rectangle; unclipped ones match anywhere.
     */
    private static int findSpriteAt(int x, int y) {
        for (int k = spriteCount - 1; k >= 0; k--) {
            int idx = drawOrder[k];
            int w = sprites[idx].width;
            int h = sprites[idx].height;
            if (!sprites[idx].active) continue;
            if (x < screenX(idx)) continue;
            if (y < screenY(idx)) continue;
            if (x >= (screenX(idx) + w)) continue;
            if (y >= (screenY(idx) + h)) continue;
            if (x < clipX || x >= clipX + clipWidth || y < clipY || y >= clipY + clipHeight)
                if (!sprites[idx].unclipped) {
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
        if (selected == -1 && !allowDeselect) {
            return;
        }
        if (selected != -1 && !sprites[selected].active) {
            return;
        }

        if (activeSprite != selected) {
            int prev = activeSprite;
            activeSprite = selected;
            dispatchEvent(prev, 5, false);

            int now = activeSprite;
            dispatchEvent(now, 4, false);
        }

        if (selected != -1) {
            // Runs even when the focus did not change, moving the sprite later among equal
            // priorities.
            reorderFirst(selected);
        }
    }

    private static void beginTouch() {
        if (pointerDown) {
            return;
        }
        // This is latched before the touchDisabled check, so a press while disabled still blocks
        // further beginTouch calls until pointerDown is cleared.
        pointerDown = true;

        if (touchDisabled) {
            return;
        }

        setKeyMode(false);

        int x = cursorX;
        int y = cursorY;

        touchStartX = x;
        touchLastX = x;
        touchStartY = y;
        touchLastY = y;

        int hit = findSpriteAt(x, y);

        if (hit != -1) {
            if (!sprites[hit].active) {
                return;
            }
        }

        // A press on empty space passes -1, which clears the focus if allowed.
        setSelected(hit);

        touchStartSprite = activeSprite;
        dragTarget = -1;

        dispatchEvent(hit, 2, false);
    }

    private static void sendEvent(int index, int event) {
        dispatchEvent(index, event, false);
    }

    private static void dispatchEvent(int index, int event, boolean flag) {
        // Nothing is delivered while inputLocked is set or for an index below zero. Inactive
        // sprites receive only event 7. Events must be 1 to 12 to fit the stamps array.
        if (inputLocked) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (!sprites[index].active && event != 7) {
            return;
        }

        inputHandled = true;

        if (event == 1) {
            tapHandled = true;
        }

        sprites[index].state = event;
        sprites[index].stateTick = tick;
        sprites[index].stamps[event - 1] = tick;

        switch (event) {
            case 1: {
                if ((sprites[index].group & 1) == 0) {
                    break;
                }

                // The tap is handled through the first sprite with the same id, which need not be
                // the sprite that was tapped.
                int bId = sprites[index].id;
                int foundIdx = -1;

                for (int scan = 0; scan < spriteCount; scan++) {
                    if (sprites[scan].id == bId) {
                        foundIdx = scan;
                        break;
                    }
                }

                if (foundIdx < -1 || sprites[foundIdx].active) {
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

                    if (sprites[foundIdx].kind == 1) {
                        stepSprite(foundIdx);
                    }

                    if (currentScreen() == 2144) {
                        if (bId == 1) {
                            stepBack(0);
                            navigationPending = false;
                        } else if (bId == 2) {
                            stepForward(0);
                            navigationPending = false;
                        } else if (bId == 0) {
                            markPending(bId);
                        }
                    } else if (currentScreen() != 2160 && currentScreen() != 2161) {
                        if (currentScreen() == 2096) {
                            if (bId == 1) {
                                handleMove(2096, -1, 0);
                            } else if (bId == 2) {
                                handleMove(2096, 1, 0);
                            }

                            if (bId == 3) {
                                stepBack(0);
                            } else if (bId == 4) {
                                stepForward(0);
                            } else if (bId == 0) {
                                resetCursor();
                            }

                            selectById(-1);
                            break;
                        }
                        handleMenuKey(bId);
                    } else {
                        if (currentScreen() == 2161) {
                            playSoundEffect(5, 1, 1);
                            refreshScreen();
                        } else if (bId == 1) {
                            stepBack(0);
                        } else if (bId == 2) {
                            stepForward(0);
                        } else if (bId == 0 && pieceIndex < 2 && !isPieceFlagSet(pieceIndex) && !hintShown) {
                            // only a tap that stayed near where it was pressed counts
                            int dxPress = cursorX - pressStartX;
                            int dyPress = cursorY - pressStartY;
                            // The press position is the one event 2 stored on screen 2160; the tap
                            // counts only if it moved fewer than 11 pixels on each axis.
                            if (abs(dxPress) < 11 && abs(dyPress) < 11) {
                                setPlayerMode(pieceIndex);
                            }
                        }
                    }
                }
                break;
            }

            case 2: {
                int bId = sprites[index].id;

                if (currentScreen() == 2096) {
                    if (bId == 0) {
                        // Events 3 and 9 clear this again on this screen.
                        confirmPending = true;
                    } else {
                        setView(2096, false, cursorX, cursorY);
                    }
                }

                if (currentScreen() == 2160) {
                    pressStartX = cursorX;
                    pressStartY = cursorY;
                }
                break;
            }

            case 3:
                if (currentScreen() == 2096) {
                    confirmPending = false;
                }
                break;

            case 6:
                break;

            case 9: {
                setItemActive(sprites[index].id, false);

                int bId = sprites[index].id;

                if (currentScreen() == 2144) {
                    markPending(bId);
                }

                if (currentScreen() == 2096) {
                    confirmPending = false;
                    if (bId == 0) {
                        selectById(-1);
                    }
                }
                break;
            }

            case 10:
                setItemActive(sprites[index].id, true);
                break;

            default:
                break;
        }
    }

}
