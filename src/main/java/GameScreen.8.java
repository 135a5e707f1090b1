import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

  // ------------------------------------------------------------ static fields
  private static int[] pixelData;
  private static int pixelCount;
  private static byte[] idatChunk = "IDAT".getBytes();
  private static short[][] shortTables;
  private static int imageWidth;
  private static int imageHeight;
  private static int imageIndex;
  private static Image[] frameImages = new Image[1233];
  private static int phase = 0;
  private static int turnCount = 0;
  private static int loadStep;

  // host objects
  private static Player musicPlayer;
  private static boolean musicPaused = false;
  private static int volume;

  // saved clip rectangle
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;

  private static int frameStart;
  private static int currentTime;
  private static int frameCount;
  private static int frameTime;
  private static boolean paused;
  private static int keyCode;
  private static int keyStates;
  private static byte[] saveData;
  private static boolean saveDirty;

  // pointer / drag state
  private static int offsetX;
  private static int offsetY;
  private static boolean autoRepeat = false;
  private static boolean soundOn;
  private static int[] counters = new int[20];
  private static boolean vibrationOn;
  private static boolean firstRun = false;
  private static boolean menuOpen;
  private static boolean exitRequested;
  private static boolean paintRequested;

  // content bounds
  private static int contentLeft;
  private static int contentRight;
  private static int contentTop;
  private static int contentBottom;

  // scene graph
  private static int itemCount;
  private static Sprite2[] sprites;
  private static int[] drawOrder;
  private static int hoverSprite;
  private static int activeSprite;
  private static boolean spritesHidden;
  private static int touchFocus;
  private static boolean horizontalScroll;
  private static boolean inputLocked;
  private static int pressStartX;
  private static int pressStartY;
  private static boolean pointerDown;
  private static int comboCount;
  private static int lastPointerX;
  private static int lastPointerY;
  private static int dragSprite;
  private static boolean draggingItem;
  private static boolean spritesDrawn;

  // view scrolling
  private static int scrollX;
  private static int scrollY;
  private static int scrollFromX;
  private static int scrollFromY;
  private static int scrollStartTime;
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static boolean draggingView;
  private static boolean viewScrollable;
  private static int scrollMargin;
  private static int scrollDuration;
  private static int panStartX;
  private static int panStartY;

  // text list scrolling (position in 1/1024 units)
  private static int listPosition;
  private static int listOrigin;
  private static int listAnimDuration;
  private static int listAnimStart;
  private static int listAnimDelta;
  private static int listVelocity;
  private static int listTimeAccumulator;
  private static int selectedRow;
  private static int savedRow;
  private static String listText;
  private static short[] itemCodes = new short[300];
  private static int lineCount;
  private static int wrappedLineCount;
  private static int pageHeight;
  private static int linesPerPage;
  private static int pageCount;
  private static int lastLine;
  private static int topLine;
  private static int[] levelScores;
  private static String statusText;
  private static int pageTotal;
  private static boolean highlightHidden;
  private static boolean arrowsHidden;

  // --------------------------------------------------------------- methods

  private static void selectItem(int idx, boolean flag) {
    int i = indexOfId(idx);
    if (i == -1) return;
    sprites[i].active = flag;
    if (flag) {
      sprites[i].pressX = offsetX;
      sprites[i].pressY = offsetY;
    }

    if (sprites[i].kind == 1) {
      if (flag) {
        if (!draggingItem) sprites[i].properties[12] = 1;
        // computeOffset runs with active cleared, and the flag is restored right after.
        sprites[i].active = false;
        sprites[i].properties[5] = computeOffset(i);
        sprites[i].active = true;
      } else {
        // A pending combo count is committed as the selected row on release, then reset.
        if (comboCount != 0) {
          setSelectedRow(comboCount, true);
          comboCount = 0;
        }
        int old = sprites[i].properties[12];
        sprites[i].properties[12] = 0;
        // stepSprite runs only when properties[12] was already 0 before this release cleared it.
        if (old == 0) {
          stepSprite(i);
        }
      }
    }
  }

  private static void handlePointerRelease() {
    if (!pointerDown) return;
    pointerDown = false;
    // pointerDown is already cleared, so a release arriving while input is locked is dropped, not
    // deferred.
    if (inputLocked) return;
    if (draggingView) {
      draggingView = false;
    }
    int hit = spriteAt(offsetX, offsetY);
    if (dragSprite == -1) {
      // A release on the sprite that took the press gets event 1. Otherwise every sprite left in
      // touch state 2 gets event 3 and the active sprite is cleared.
      if (activeSprite == hit) {
        sendSpriteEvent(hit, 1, false);
      } else {
        if (activeSprite != -1 && sprites[activeSprite].touchState == 2) {
          sendSpriteEvent(activeSprite, 3, false);
        }
        for (int i = 0; i < itemCount; i++) {
          if (sprites[i].touchState == 2) {
            sendSpriteEvent(i, 3, false);
          }
        }
        setActiveSprite(-1);
      }
    } else {
      finishDrag();
    }
    hoverSprite = -1;
    draggingItem = false;
  }

  private static void finishDrag() {
    if (dragSprite != -1) {
      sendSpriteEvent(dragSprite, 9, false);
      dragSprite = -1;
    }
    draggingItem = false;
  }

  private static void updatePointer() {
    // Release is checked before press, so one call handles at most one transition of the held
    // state.
    if (pointerDown && !isKeyHeld(57)) {
      handlePointerRelease();
    }
    if (!pointerDown && isKeyHeld(57)) {
      handlePointerPress();
    }
    if (inputLocked) return;

    int px = offsetX;
    int py = offsetY;
    int prevX = lastPointerX;
    int prevY = lastPointerY;
    int hit = spriteAt(px, py);
    int prevHover = hoverSprite;
    int dx = px - pressStartX;
    int dy = py - pressStartY;
    // Horizontal travel beyond 10 px marks an item drag, which stops a later press in selectItem
    // from setting properties[12].
    if (pointerDown && (dx < -10 || dx > 10)) {
      draggingItem = true;
    }
    if (pointerDown && dragSprite == -1) {
      boolean movedX = !(dx >= -10 && dx <= 10);
      boolean movedY = !(dy >= -10 && dy <= 10);
      if (movedX || movedY) {
        if (hit != -1 && (movedX && sprites[hit].draggableX || movedY && sprites[hit].draggableY)
            && !draggingView) {
          if (hit == activeSprite) {
            dragSprite = hit;
            sendSpriteEvent(hit, 10, false);
          }
        } else {
          boolean fitsY = contentTop + scrollY >= viewY && contentBottom + scrollY < viewY + viewHeight;
          boolean fitsX = contentLeft + scrollX >= viewX && contentRight + scrollX < viewX + viewWidth;
          // start panning the view when the content does not fit into it
          if (viewScrollable && !(fitsY && fitsX) && !draggingView) {
            draggingView = true;
            panStartX = offsetX;
            panStartY = offsetY;
            setFocus(-1);
          }
        }
      }
    }
    if (activeSprite != -1) {
      // Pointer speed in pixels per second, since frameTime is in milliseconds: 6 px over 20 ms
      // gives 300. A zero frame time yields 0 instead of a division fault.
      sprites[activeSprite].velocityX = frameTime != 0 ? 1000 * (px - prevX) / frameTime : 0;
      sprites[activeSprite].velocityY = frameTime != 0 ? 1000 * (py - prevY) / frameTime : 0;
    }
    if (!draggingView && dragSprite == -1 && hit != prevHover && touchFocus != -1) {
      if (pointerDown) {
        setActiveSprite(hit);
        if (activeSprite != -1 && sprites[activeSprite].touchState != 3) {
          sendSpriteEvent(activeSprite, 3, false);
        }
        if (spriteAt(offsetX, offsetY) == hit) {
          sendSpriteEvent(hit, 2, false);
        }
      } else if (prevHover == activeSprite && pointerDown) {
        sendSpriteEvent(prevHover, 3, false);
      }
    }
    lastPointerX = px;
    lastPointerY = py;
    hoverSprite = hit;
  }

  private static void drawSprites() {
    // This is set even when drawing is skipped because sprites are hidden.
    spritesDrawn = true;
    if (spritesHidden) return;

    int savedClipX = clipX;
    int savedClipY = clipY;
    int savedClipWidth = clipWidth;
    int savedClipHeight = clipHeight;
    // 0: clip untouched, 1: clipped to the view, 2: full screen
    int clipMode = 0;
    // The clip is switched only when a sprite needs a different mode than the previous one. The
    // rectangle saved above is restored once at the end, only if it changed.
    for (int n = 0; n < itemCount; n++) {
      int id = drawOrder[n];
      int style = sprites[id].style;
      int sx = spriteScreenX(id);
      int sy = spriteScreenY(id);
      int w = sprites[id].width;
      int h = sprites[id].height;
      if (!sprites[id].visible) continue;

      if (!sprites[id].unclipped) {
        if (clipMode != 1) {
          clipMode = 1;
          setClipRect(viewX, viewY, viewWidth, viewHeight);
        }
      } else if (clipMode != 2) {
        clipMode = 2;
        setClipRect(0, 0, 240, 320);
      }

      switch (sprites[id].kind) {
        case 0: {
          int elapsed = currentTime - sprites[id].stateTime;
          boolean highlighted = activeSprite == id;
          // screen-specific arrow icons, lit briefly after a press
          if (currentScreen() == 2144) {
            if (style == 1) {
              drawFrame(6 + (highlighted && !highlightHidden && elapsed < 200 ? 1 : 0),
                  sx + (w >> 2), sy + (h >> 1), 6, 0);
              break;
            }
            if (style == 2) {
              drawFrame(6 + (highlighted && !highlightHidden && elapsed < 200 ? 1 : 0),
                  sx + w - (w >> 2), sy + (h >> 1), 10, 2);
            }
            break;
          }
          if (currentScreen() != 2160 && previousScreen() != 2160) {
            if (currentScreen() == 2096) {
              if (style == 1) {
                drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
              } else if (style == 2) {
                drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
              }
              if (pageTotal > 1) {
                if (style == 3 && currentPage(0) > 0) {
                  drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h, 33, 1);
                  break;
                }
                if (style == 4 && currentPage(0) < pageTotal - 1) {
                  drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy, 17, 3);
                }
              }
              break;
            }
            if (style != 10 && style != 12) {
              if (style != 11 && style != 13) {
                break;
              }
              drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
              break;
            }
            drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
            break;
          }
          if (!arrowsHidden && currentScreen() != 2161) {
            if (style == 1) {
              drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
            } else if (style == 2) {
              drawFrame(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
            }
          }
          if (style == 3) {
            if (currentScreen() == 2161) {
              prepareOverlay();
            }
            drawOverlay();
          }
          break;
        }
        case 1:
          drawList(id);
          break;
        default:
          break;
      }
    }
    if (clipMode != 0) {
      setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
  }

  private static int currentScrollX() {
    return interpolate(scrollFromX, scrollX, currentTime - scrollStartTime, scrollDuration);
  }

  private static int currentScrollY() {
    return interpolate(scrollFromY, scrollY, currentTime - scrollStartTime, scrollDuration);
  }

  private static int clampScrollX(int target) {
    // With horizontal scrolling off, the current offset is kept whatever target is asked for.
    if (!horizontalScroll) {
      return scrollX;
    }
    int span = contentRight - contentLeft + 2 * scrollMargin;
    boolean leftInside = contentLeft - scrollMargin + target > viewX;
    boolean rightInside = contentRight + scrollMargin + target < viewX + viewWidth;
    // When the content is narrower than the view, any target that puts the left edge at or left of
    // the margin snaps to viewX + margin + 1. Otherwise the content may float anywhere inside.
    // With view 0..240, margin 10 and content 0..100, target -20 becomes 11.
    if (span < viewWidth) {
      if (leftInside && !rightInside) {
        target = viewX + viewWidth - scrollMargin - contentRight - 1;
      }
      if (!leftInside && rightInside || !leftInside) {
        target = viewX + scrollMargin - contentLeft + 1;
      }
    } else {
      if (leftInside && !rightInside) {
        target = viewX + scrollMargin - contentLeft;
      }
      if (!leftInside && rightInside) {
        target = viewX + viewWidth - scrollMargin - contentRight;
      }
    }
    return target;
  }

  private static int clampScrollY(int target) {
    int span = contentBottom - contentTop + 2 * scrollMargin;
    boolean topInside = contentTop - scrollMargin + target > viewY;
    boolean bottomInside = contentBottom + scrollMargin + target < viewY + viewHeight;
    if (span < viewHeight) {
      if (topInside && !bottomInside) {
        target = viewY + viewHeight - scrollMargin - contentBottom - 1;
      }
      if (!topInside && bottomInside || !topInside) {
        target = viewY + scrollMargin - contentTop + 1;
      }
    } else {
      if (topInside && !bottomInside) {
        target = viewY + scrollMargin - contentTop;
      }
      if (!topInside && bottomInside) {
        target = viewY + viewHeight - scrollMargin - contentBottom;
      }
    }
    return target;
  }

  private static void scrollToSprite(int id) {
    int x = spriteX(id) + scrollX;
    int y = spriteY(id) + scrollY;
    int w = sprites[id].width;
    int h = sprites[id].height;
    int dx = 0;
    int dy = 0;
    if (x + w + scrollMargin > viewX + viewWidth) {
      dx = viewX + viewWidth - x - w - scrollMargin;
    }
    if (y + h + scrollMargin > viewY + viewHeight) {
      dy = viewY + viewHeight - y - h - scrollMargin;
    }
    // The left and top checks come after the right and bottom checks. For a sprite larger than the
    // view, its top-left edge wins.
    if (x - scrollMargin < viewX) {
      dx = viewX - x + scrollMargin;
    }
    if (y - scrollMargin < viewY) {
      dy = viewY - y + scrollMargin;
    }
    int targetX = scrollX + dx;
    int targetY = scrollY + dy;
    int clampedX = clampScrollX(targetX);
    int clampedY = clampScrollY(targetY);
    if (clampedX != scrollX || clampedY != scrollY) {
      scrollDuration = 400;
      // The start point is read before scrollX and scrollY are overwritten. A retarget in
      // mid-animation then continues from the position on screen instead of jumping.
      scrollFromX = currentScrollX();
      scrollFromY = currentScrollY();
      scrollX = clampedX;
      scrollY = clampedY;
      scrollStartTime = currentTime;
    }
  }

  private static boolean isListAnimating() {
    if (listAnimStart + listAnimDuration > currentTime) {
      return true;
    }
    return false;
  }

  /**
   * Starting a timed animation cancels any fling and takes the current position as its origin.
   */
  private static void startListAnimation(int duration, int delta) {
    listOrigin = listPosition;
    listAnimStart = currentTime;
    listAnimDelta = delta;
    listAnimDuration = duration;
    listVelocity = 0;
  }

  /**
   * A fling clears the timed delta, so the fling alone moves the list.
   */
  private static void addListVelocity(int amount) {
    listVelocity += amount;
    listAnimDelta = 0;
  }

  private static void clampListPosition() {
    if (listPosition < 0) {
      listPosition = 0;
      return;
    }
    // Positions are in 1/1024 units and itemCodes holds line offsets, so the upper limit is the
    // last line's offset shifted by 10. With no lines, only the lower bound applies.
    if (lineCount > 0 && listPosition > itemCodes[lineCount - 1] << 10) {
      listPosition = itemCodes[lineCount - 1] << 10;
    }
  }

  private static void updateList() {
    if (listText == null) return;

    if (listAnimStart + listAnimDuration > currentTime && listAnimDuration != 0) {
      // ease in and out around the middle of the animation
      int half = listAnimDuration >> 1;
      int fromMiddle = (currentTime - listAnimStart) - half;
      int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
      int remaining = half - distance;
      int eased = remaining * remaining / half;
      int offset = half - eased;
      if (fromMiddle < 0) {
        offset = -offset;
      }
      int progress = offset + half;
      listPosition = listOrigin + progress * listAnimDelta / listAnimDuration;
      return;
    }
    if (listVelocity != 0) {
      // Leftover time under one 10 ms step carries into the next frame, so the fling speed does
      // not depend on the frame rate.
      listTimeAccumulator += frameTime;
      // fling in 10 ms steps with friction
      while (listTimeAccumulator > 10) {
        // listOrigin tracks listPosition during the fling. Once velocity reaches zero, line 505
        // adds the delta that addListVelocity cleared, so the list rests where the fling stopped.
        listOrigin = listPosition += listVelocity;
        // Each 10 ms step keeps 920/1024 of the velocity: 1000 becomes 898, then 806, and so on.
        // It stops inside (-10, 10). Negative values shift toward minus infinity, so the cutoff is
        // what ends them.
        if ((listVelocity = listVelocity * 920 >> 10) > -10 && listVelocity < 10) {
          listVelocity = 0;
        }
        clampListPosition();
        listTimeAccumulator -= 10;
      }
    } else {
      listPosition = listOrigin + listAnimDelta;
    }
    clampListPosition();
    for (int i = 0; i < lineCount; i++) {
      // This reads itemCodes[i + 1], so one entry past the last line must be filled. With 300
      // slots, lineCount stays at most 299. If no line matches, topLine keeps its old value.
      if (itemCodes[i] <= listPosition >> 10 && itemCodes[i + 1] > listPosition >> 10) {
        topLine = i;
        return;
      }
    }
  }

  private static void setSelectedRow(int row, boolean commit) {
    if (commit) {
      savedRow = row;
    }
    selectedRow = row;
  }

  private static void layoutText(int font, String text, int width, int height, boolean flag) {
    wrapText(-1, font, text, width - 2, height, flag, true);
    // linesPerPage is kept at 1 or more so that it is never zero.
    if ((linesPerPage = height / lineHeight(font)) < 1) {
      linesPerPage = 1;
    }
    pageCount = 1;
    // A new page begins at the line before the first one whose offset from topLine reaches
    // pageHeight. With pageHeight 100 and offsets 0, 40, 80, 120, the page break moves topLine to
    // 2. This loop overwrites topLine.
    for (int i = 1; i < wrappedLineCount; i++) {
      if (itemCodes[i] - itemCodes[topLine] >= pageHeight) {
        topLine = i - 1;
        pageCount++;
      }
    }
    lastLine = lineCount - 1;
  }
}
