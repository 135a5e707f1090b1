import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

  // --------------------------------------------------------------- methods

  private static void selectItem(int idx, boolean flag) {
    int i = indexOf(idx);
    if (i == -1) return;
    effects[i].dragging = flag;
    if (flag) {
      effects[i].pressX = levelHeight;
      effects[i].pressY = levelNumber;
    }

    if (effects[i].kind == 1) {
      if (flag) {
        if (!shieldActive) effects[i].attrs[12] = 1;
        // getScrollPosition runs with dragging cleared, and the flag is restored right after.
        effects[i].dragging = false;
        effects[i].attrs[5] = getScrollPosition(i);
        effects[i].dragging = true;
      } else {
        // A pending combo count is committed as the selected row on release, then reset.
        if (energy != 0) {
          setSelectedRow(energy, true);
          energy = 0;
        }
        int old = effects[i].attrs[12];
        effects[i].attrs[12] = 0;
        // stepSprite runs only when attrs[12] was already 0 before this release cleared it.
        if (old == 0) {
          stepSprite(i);
        }
      }
    }
  }

  private static void handlePointerRelease() {
    if (!isDocked) return;
    isDocked = false;
    // pointerDown is already cleared, so a release arriving while input is locked is dropped, not
    // deferred.
    if (firing) return;
    if (comboActive) {
      comboActive = false;
    }
    int hit = findSpriteAt(levelHeight, levelNumber);
    if (bombCount == -1) {
      // A release on the sprite that took the press gets event 1. Otherwise every sprite left in
      // touch state 2 gets event 3 and the active sprite is cleared.
      if (shipY == hit) {
        dispatchEvent(hit, 1, false);
      } else {
        if (shipY != -1 && effects[shipY].state == 2) {
          dispatchEvent(shipY, 3, false);
        }
        for (int i = 0; i < effectCount; i++) {
          if (effects[i].state == 2) {
            dispatchEvent(i, 3, false);
          }
        }
        setSelected(-1);
      }
    } else {
      finishDrag();
    }
    shipX = -1;
    shieldActive = false;
  }

  private static void finishDrag() {
    if (bombCount != -1) {
      dispatchEvent(bombCount, 9, false);
      bombCount = -1;
    }
    shieldActive = false;
  }

  private static void updatePointer() {
    // Release is checked before press, so one call handles at most one transition of the held
    // state.
    if (isDocked && !isKeyDown(57)) {
      handlePointerRelease();
    }
    if (!isDocked && isKeyDown(57)) {
      beginTouch();
    }
    if (firing) return;

    int px = levelHeight;
    int py = levelNumber;
    int prevX = armor;
    int prevY = ammo;
    int hit = findSpriteAt(px, py);
    int prevHover = shipX;
    int dx = px - shipSpeedX;
    int dy = py - shipSpeedY;
    // Horizontal travel beyond 10 px marks an item drag, which stops a later press in selectItem
    // from setting attrs[12].
    if (isDocked && (dx < -10 || dx > 10)) {
      shieldActive = true;
    }
    if (isDocked && bombCount == -1) {
      boolean movedX = !(dx >= -10 && dx <= 10);
      boolean movedY = !(dy >= -10 && dy <= 10);
      if (movedX || movedY) {
        if (hit != -1 && (movedX && effects[hit].draggableX || movedY && effects[hit].draggableY)
            && !comboActive) {
          if (hit == shipY) {
            bombCount = hit;
            dispatchEvent(hit, 10, false);
          }
        } else {
          boolean fitsY = shakeY + shieldTimer >= missCount && shakeStrength + shieldTimer < missCount + comboMultiplier;
          boolean fitsX = shakeTimer + invulnerableTimer >= hitStreak && shakeX + invulnerableTimer < hitStreak + shotCount;
          // start panning the view when the content does not fit into it
          if (gameOver && !(fitsY && fitsX) && !comboActive) {
            comboActive = true;
            boardOffsetY = levelHeight;
            boardWidth = levelNumber;
            selectById(-1);
          }
        }
      }
    }
    if (shipY != -1) {
      // Pointer speed in pixels per second, since frameTime is in milliseconds: 6 px over 20 ms
      // gives 300. A zero frame time yields 0 instead of a division fault.
      effects[shipY].velocityX = keyCode != 0 ? 1000 * (px - prevX) / keyCode : 0;
      effects[shipY].velocityY = keyCode != 0 ? 1000 * (py - prevY) / keyCode : 0;
    }
    if (!comboActive && bombCount == -1 && hit != prevHover && shipFrame != -1) {
      if (isDocked) {
        setSelected(hit);
        if (shipY != -1 && effects[shipY].state != 3) {
          dispatchEvent(shipY, 3, false);
        }
        if (findSpriteAt(levelHeight, levelNumber) == hit) {
          dispatchEvent(hit, 2, false);
        }
      } else if (prevHover == shipY && isDocked) {
        dispatchEvent(prevHover, 3, false);
      }
    }
    armor = px;
    ammo = py;
    shipX = hit;
  }

  private static void drawSprites() {
    // This is set even when drawing is skipped because sprites are hidden.
    invulnerable = true;
    if (shipVisible) return;

    int savedClipX = screenHeight;
    int savedClipY = keyState;
    int savedClipWidth = pressedKeys;
    int savedClipHeight = releasedKeys;
    // 0: clip untouched, 1: clipped to the view, 2: full screen
    int clipMode = 0;
    // The clip is switched only when a sprite needs a different mode than the previous one. The
    // rectangle saved above is restored once at the end, only if it changed.
    for (int n = 0; n < effectCount; n++) {
      int id = effectTimers[n];
      int style = effects[id].id;
      int sx = screenX(id);
      int sy = screenY(id);
      int w = effects[id].width;
      int h = effects[id].height;
      if (!effects[id].visible) continue;

      if (!effects[id].unclipped) {
        if (clipMode != 1) {
          clipMode = 1;
          setClip(hitStreak, missCount, shotCount, comboMultiplier);
        }
      } else if (clipMode != 2) {
        clipMode = 2;
        setClip(0, 0, 240, 320);
      }

      switch (effects[id].kind) {
        case 0: {
          int elapsed = keyTimer - effects[id].stateTime;
          boolean highlighted = shipY == id;
          // screen-specific arrow icons, lit briefly after a press
          if (peekScreen() == 2144) {
            if (style == 1) {
              drawSprite(6 + (highlighted && !ropeActive && elapsed < 200 ? 1 : 0),
                  sx + (w >> 2), sy + (h >> 1), 6, 0);
              break;
            }
            if (style == 2) {
              drawSprite(6 + (highlighted && !ropeActive && elapsed < 200 ? 1 : 0),
                  sx + w - (w >> 2), sy + (h >> 1), 10, 2);
            }
            break;
          }
          if (peekScreen() != 2160 && previousScreen() != 2160) {
            if (peekScreen() == 2096) {
              if (style == 1) {
                drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
              } else if (style == 2) {
                drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
              }
              if (mode > 1) {
                if (style == 3 && getSelectedIndex(0) > 0) {
                  drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h, 33, 1);
                  break;
                }
                if (style == 4 && getSelectedIndex(0) < mode - 1) {
                  drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy, 17, 3);
                }
              }
              break;
            }
            if (style != 10 && style != 12) {
              if (style != 11 && style != 13) {
                break;
              }
              drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
              break;
            }
            drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
            break;
          }
          if (!swinging && peekScreen() != 2161) {
            if (style == 1) {
              drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
            } else if (style == 2) {
              drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
            }
          }
          if (style == 3) {
            if (peekScreen() == 2161) {
              prepareOverlay();
            }
            drawOverlay();
          }
          break;
        }
        case 1:
          paintList(id);
          break;
        default:
          break;
      }
    }
    if (clipMode != 0) {
      setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
  }

  private static int currentScrollX() {
    return ease(lives, invulnerableTimer, keyTimer - bonusScore, boardOffsetX);
  }

  private static int currentScrollY() {
    return ease(score, shieldTimer, keyTimer - bonusScore, boardOffsetX);
  }

  private static int clampScrollX(int target) {
    // With horizontal scrolling off, the current offset is kept whatever target is asked for.
    if (!movingLeft) {
      return invulnerableTimer;
    }
    int span = shakeX - shakeTimer + 2 * gameOverTimer;
    boolean leftInside = shakeTimer - gameOverTimer + target > hitStreak;
    boolean rightInside = shakeX + gameOverTimer + target < hitStreak + shotCount;
    // When the content is narrower than the view, any target that puts the left edge at or left of
    // the margin snaps to viewX + margin + 1. Otherwise the content may float anywhere inside.
    // With view 0..240, margin 10 and content 0..100, target -20 becomes 11.
    if (span < shotCount) {
      if (leftInside && !rightInside) {
        target = hitStreak + shotCount - gameOverTimer - shakeX - 1;
      }
      if (!leftInside && rightInside || !leftInside) {
        target = hitStreak + gameOverTimer - shakeTimer + 1;
      }
    } else {
      if (leftInside && !rightInside) {
        target = hitStreak + gameOverTimer - shakeTimer;
      }
      if (!leftInside && rightInside) {
        target = hitStreak + shotCount - gameOverTimer - shakeX;
      }
    }
    return target;
  }

  private static int clampScrollY(int target) {
    int span = shakeStrength - shakeY + 2 * gameOverTimer;
    boolean topInside = shakeY - gameOverTimer + target > missCount;
    boolean bottomInside = shakeStrength + gameOverTimer + target < missCount + comboMultiplier;
    if (span < comboMultiplier) {
      if (topInside && !bottomInside) {
        target = missCount + comboMultiplier - gameOverTimer - shakeStrength - 1;
      }
      if (!topInside && bottomInside || !topInside) {
        target = missCount + gameOverTimer - shakeY + 1;
      }
    } else {
      if (topInside && !bottomInside) {
        target = missCount + gameOverTimer - shakeY;
      }
      if (!topInside && bottomInside) {
        target = missCount + comboMultiplier - gameOverTimer - shakeStrength;
      }
    }
    return target;
  }

  private static void scrollToSprite(int id) {
    int x = spriteX(id) + invulnerableTimer;
    int y = spriteY(id) + shieldTimer;
    int w = effects[id].width;
    int h = effects[id].height;
    int dx = 0;
    int dy = 0;
    if (x + w + gameOverTimer > hitStreak + shotCount) {
      dx = hitStreak + shotCount - x - w - gameOverTimer;
    }
    if (y + h + gameOverTimer > missCount + comboMultiplier) {
      dy = missCount + comboMultiplier - y - h - gameOverTimer;
    }
    // The left and top checks come after the right and bottom checks. For a sprite larger than the
    // view, its top-left edge wins.
    if (x - gameOverTimer < hitStreak) {
      dx = hitStreak - x + gameOverTimer;
    }
    if (y - gameOverTimer < missCount) {
      dy = missCount - y + gameOverTimer;
    }
    int targetX = invulnerableTimer + dx;
    int targetY = shieldTimer + dy;
    int clampedX = clampScrollX(targetX);
    int clampedY = clampScrollY(targetY);
    if (clampedX != invulnerableTimer || clampedY != shieldTimer) {
      boardOffsetX = 400;
      // The start point is read before scrollX and scrollY are overwritten. A retarget in
      // mid-animation then continues from the position on screen instead of jumping.
      lives = currentScrollX();
      score = currentScrollY();
      invulnerableTimer = clampedX;
      shieldTimer = clampedY;
      bonusScore = keyTimer;
    }
  }

  private static boolean isListAnimating() {
    if (cellSize + gridColumns > keyTimer) {
      return true;
    }
    return false;
  }

  /**
   * Starting a timed animation cancels any fling and takes the current position as its origin.
   */
  private static void startListAnimation(int duration, int delta) {
    gridRows = boardHeight;
    cellSize = keyTimer;
    totalGrids = delta;
    gridColumns = duration;
    cursorRow = 0;
  }

  /**
   * A fling clears the timed delta, so the fling alone moves the list.
   */
  private static void addListVelocity(int amount) {
    cursorRow += amount;
    totalGrids = 0;
  }

  private static void clampListPosition() {
    if (boardHeight < 0) {
      boardHeight = 0;
      return;
    }
    // Positions are in 1/1024 units and itemCodes holds line offsets, so the upper limit is the
    // last line's offset shifted by 10. With no lines, only the lower bound applies.
    if (waypointCount > 0 && boardHeight > pathPoints[waypointCount - 1] << 10) {
      boardHeight = pathPoints[waypointCount - 1] << 10;
    }
  }

  private static void updateList() {
    if (statusText == null) return;

    if (cellSize + gridColumns > keyTimer && gridColumns != 0) {
      // ease in and out around the middle of the animation
      int half = gridColumns >> 1;
      int fromMiddle = (keyTimer - cellSize) - half;
      int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
      int remaining = half - distance;
      int eased = remaining * remaining / half;
      int offset = half - eased;
      if (fromMiddle < 0) {
        offset = -offset;
      }
      int progress = offset + half;
      boardHeight = gridRows + progress * totalGrids / gridColumns;
      return;
    }
    if (cursorRow != 0) {
      // Leftover time under one 10 ms step carries into the next frame, so the fling speed does
      // not depend on the frame rate.
      cursorColumn += keyCode;
      // fling in 10 ms steps with friction
      while (cursorColumn > 10) {
        // listOrigin tracks listPosition during the fling. Once velocity reaches zero, line 505
        // adds the delta that addListVelocity cleared, so the list rests where the fling stopped.
        gridRows = boardHeight += cursorRow;
        // Each 10 ms step keeps 920/1024 of the velocity: 1000 becomes 898, then 806, and so on.
        // It stops inside (-10, 10). Negative values shift toward minus infinity, so the cutoff is
        // what ends them.
        if ((cursorRow = cursorRow * 920 >> 10) > -10 && cursorRow < 10) {
          cursorRow = 0;
        }
        clampListPosition();
        cursorColumn -= 10;
      }
    } else {
      boardHeight = gridRows + totalGrids;
    }
    clampListPosition();
    for (int i = 0; i < waypointCount; i++) {
      // This reads itemCodes[i + 1], so one entry past the last line must be filled. With 300
      // slots, lineCount stays at most 299. If no line matches, topLine keeps its old value.
      if (pathPoints[i] <= boardHeight >> 10 && pathPoints[i + 1] > boardHeight >> 10) {
        friction = i;
        return;
      }
    }
  }

  private static void setSelectedRow(int row, boolean commit) {
    if (commit) {
      selectedCell = row;
    }
    activeCell = row;
  }

  private static void layoutMessage(int font, String text, int width, int height, boolean flag) {
    layoutText(-1, font, text, width - 2, height, flag, true);
    // linesPerPage is kept at 1 or more so that it is never zero.
    if ((animTimer = height / getFontHeight(font)) < 1) {
      animTimer = 1;
    }
    fadeAlpha = 1;
    // A new page begins at the line before the first one whose offset from topLine reaches
    // pageHeight. With pageHeight 100 and offsets 0, 40, 80, 120, the page break moves topLine to
    // 2. This loop overwrites topLine.
    for (int i = 1; i < animFrame; i++) {
      if (pathPoints[i] - pathPoints[friction] >= animStep) {
        friction = i - 1;
        fadeAlpha++;
      }
    }
    fadeStep = waypointCount - 1;
  }
}
