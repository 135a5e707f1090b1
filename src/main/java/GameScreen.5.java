import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game screen: rendering engine, navigation logic and Canvas/CommandListener host
 * for the whole title script + in-game state machine.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

  private static void runScriptCommand(int cmd, int arg) {
    // each command entry in the state table holds four shorts: kind, operand, state, label
    short kind = levelMonsters[2741 + (cmd << 2)];
    short operand = levelMonsters[2741 + ((cmd << 2) + 1)];
    if (kind == 1 && arg == 1) {
      pushMenu(operand);
    }
    if (kind == 4 && arg == 1) {
      // Toggle entries flip saveData[operand] between 0 and 1. Any other value gives 1 - value.
      levelData[operand] = (byte) (1 - levelData[operand]);
      saveOptions();
      switch (operand) { case 0: stopPlayer();  }
      handleKey2(operand);
    }
    if (kind == 5) {
      if (arg == 1) {
        // arg 1 toggles on/off (delta 100), arg 2 raises the volume and arg 3 lowers it.
        adjustSoundVolume(operand, 100);
      }
      if (arg == 2) {
        adjustSoundVolume(operand, 1);
      }
      if (arg == 3) {
        adjustSoundVolume(operand, -1);
      }
      // Sound output is stopped when the volume entry reaches zero.
      if (operand == 0 && levelData[operand] == 0) {
        stopPlayer();
      }
      saveOptions();
      handleKey2(operand);
    }
    if (kind == 2 && arg == 1 && openDialog(cmd)) {
      int id = cmd;
      if (cmd == 8) {
        loading = true;
      }
      if (id == 5) {
        S holder = midlet;
        (holder).destroyApp(false);
      }
      if (id == 10) {
        popMenu();
      }
      if (id == 11) {
        if (menuIndex != -1) {
          // Runs the command under the cursor as if it were selected, then closes the popup. This
          // recursion goes only one level, because only id 11 re-enters with cursorIndex.
          runScriptCommand(menuIndex, 1);
          menuVisible = false;
          setSelectedRow(pageSize, false);
        } else {
          menuVisible = false;
        }
      }
      if (id == 12) {
        menuVisible = false;
        if (menuIndex != -1) {
          setSelectedRow(pageSize, false);
        }
      }
      if (id == 7) {
        // Restores the volume from colorType2, falling back to full volume 64 when that is zero,
        // and marks sound as on.
        levelData[1] = levelType;
        if (levelData[1] == 0) {
          levelData[1] = 64;
        }
        levelData[0] = 1;
        setVolume(levelData[1]);
      }
    }
    if (kind == 3 && arg == 1 && openDialog(cmd)) {
      int id = cmd;
      switch (id) { case 1:
        beginPlay();
        return;
      case 8:
        loading = true;
        cutscene = true;
        spawnBlocked = true;
        return;
      case 9:
        if (peekScreen() == 2101) {
          returnToStart();
          return;
        }
        resetState();
        if (bossPhase == 2) {
          onStageEnd(false);
          return;
        }
        break;
      case 13:
        bossX = 16;
        bossPhase = 1;
        loading = true;
        break;
      case 14:
        beginPlay();
        return;
      case 21:
        position = 0;
        if (purchaseDone) {
          resetState3();
        }
        changeScreen(2001, false);
        loading = true;
        return;
      case 22:
        onWall = true;
        pushScreen(2069);
        loading = true;
        return;
      default:
        // Any other command resets the game data, saves it, and restores defaults.
        resetGameData();
        saveGameData();
        resetDefaults();
        return; }
    }
  }

  private static void rebuildMenu() {
    int index = menuItems[menuCount];
    // Each menu's definition at 2649 + kind holds: view type (top bit masked off), hover offset,
    // child count, then the child command ids.
    short kind = (short) levelMonsters[index + 2726];
    menuSelection = (short) (levelMonsters[2649 + kind] & ~0x8000);
    itemWidth = (short) levelMonsters[2649 + (kind + 1)];
    menuScroll = 0;
    menuTimer = 0;
    setSelectedRow(0, false);
    int rowH = getFontHeight(1024);
    if (menuSelection == 5) {
      rowH = getCurrentItemY();
    }
    // Visible rows are the height between the top panel and the bottom bar (at least 36 px)
    // divided by the row height. With 20-pixel rows and a 40-pixel panel, (320 - 36 - 40) / 20 =
    // 12.
    menuX = (320 - max(getFontHeight(1024), 36) - getPanelOffset()) / rowH;
    currentPage = 0;
    menuHeight = 0;
    scrollable = false;
    if (menuTop >= menuX) {
      int rowH2 = getFontHeight(1024);
      if (menuSelection == 5) {
        rowH2 = getCurrentItemY();
      }
      // The scroll offset is kept in 1/1024 pixel. With currentPage 14, 12 visible rows and
      // 20-pixel rows, the list scrolls (14 - 12 + 1) * 20 = 60 px, stored as 61440, so the
      // selected row is the last one visible.
      menuHeight = (menuTop - menuX + 1) * rowH2 << 10;
    }
    // These two loops keep currentPage inside the visible window [cellWidth, cellWidth +
    // hoverIndex).
    while (menuTimer > menuTop) {
      menuTimer--;
    }
    while (menuTimer + menuX <= menuTop) {
      menuTimer++;
    }
    if (menuSelection == 5) {
      menuX = (320 - max(getFontHeight(1024), 36) - getPanelOffset())
          / getCurrentItemY();
    } else {
      menuX = (320 - max(getFontHeight(1024), 36) - getPanelOffset())
          / getFontHeight(1024);
    }
    if (menuSelection == 0 || menuSelection == 5) {
      int firstVisible = -1;
      for (int k = 3; k < levelMonsters[2649 + (kind + 2)] + 3; k++) {
        short child;
        if ((child = (short) levelMonsters[2649 + (kind + k)]) != -1
            && levelMonsters[2741 + ((child << 2) + 2)] != 2) {
          inputHistory[menuScroll] = child;
          if (firstVisible == -1 && levelMonsters[2741 + ((child << 2) + 2)] == 0) {
            firstVisible = menuScroll;
          }
          menuScroll++;
        }
      }
      // If the restored selection is not a selectable row (state 0), it moves to the first
      // selectable child. It stays put when no child is selectable.
      if (levelMonsters[2741 + ((inputHistory[menuTop] << 2) + 2)] != 0
          && firstVisible > -1) {
        menuTop = firstVisible;
      }
    } else if (menuSelection == 1) {
      String text = "";
      short textKind = levelMonsters[2649 + (kind + 2)];
      short textIndex = levelMonsters[2649 + (kind + 3)];
      switch (textKind) { case 1:
        text = labels[textIndex];
        if (index == 3) {
          text = new StringBuffer().append(text).append("\n\n").append(labels[209]).toString();
        }
        break;
      default:
        break; }
      showPagedMessage(1024, text, 7, getPanelOffset(), 226, 320 - max(getFontHeight(1024), 36)
          - getPanelOffset(), 0, 0, 15, false);
      setSelectedRow(-1, false);
      keyX = 0;
      menuScroll++;
    } else if (menuSelection == 2) {
      int action = index;
      resetMenu();
      switch (action) { case 6:
        int slot = 2144;
        changeScreen(2144, true);
        break;
      case 12:
        slot = 2160;
        changeScreen(2160, true);
        break;
      default:
        break; }
    }
    int action = index;
    if (index == 0) {
      if (speed > 0) {
        int slot = 1000;
        changeScreen(1000, true);
        if (resumeRequested) {
          resumeRequested = false;
        } else {
          enterScreen(-1);
        }
      }
    } else if (action == 2) {
      reset();
    }
    refreshMetrics();
  }

  private static void pushMenu(int index) {
    if (menuCount >= 0) {
      // Saves the selected row of the level being left. Nothing is saved while focusIndex is
      // negative.
      menuItemStates[menuCount] = menuTop;
    }
    menuCount++;
    // The menu stack has 5 entries, so at most 5 levels can be open.
    menuItems[menuCount] = index;
    menuTop = 0;
    rebuildMenu();
  }

  private static void popMenu() {
    menuCount--;
    // Reopens the parent menu with the row it had selected.
    menuTop = menuItemStates[menuCount];
    rebuildMenu();
  }

  private static int getRowHeight() {
    if (menuSelection == 0 || menuSelection == 5) {
      int rowH = getFontHeight(1024);
      if (menuSelection == 5) {
        rowH = getCurrentItemY();
      }
      return rowH;
    }
    return 0;
  }

  private static boolean isButtonHit(int button) {
    int hi = 0;
    int hi3 = 0;
    int hi2 = 0;
    int hi4 = 0;
    if (itemWidth != -1) {
      int index = inputHistory[menuTop];
      short kind = (short) levelMonsters[2741 + (index << 2)];
      if (levelNumber <= 284 && (kind == 5 || kind == 6)) {
        // Half the width of the label plus its gauge (80 for sliders, 1 otherwise) and 5 pixels of
        // padding. The arrows sit just outside this span.
        int half = measureText(1024, new StringBuffer().append(labels[levelMonsters[2741 + ((index << 2) + 3)]]).append((kind == 5 ? " : " : "")).toString())
            + (kind == 5 ? 80 : 1) + 2 + 3 >> 1;
        int px;
        hi = (px = levelHeight) >= 120 - half && px >= getFontHeight(1024) + 1 >> 1
            || px < 120 - half - (getFontHeight(1024) + 1 >> 1) ? 0 : 1;
        hi3 = px <= half + 120 && px <= 240 - (getFontHeight(1024) + 1 >> 1) || px
            > half + 120 + (getFontHeight(1024) + 1 >> 1) ? 0 : 1;
      }
    }
    // Below y 284, touches within half a line of the centre count as the upper (button 2) or lower
    // (button 3) half, split at y 302.
    if (levelNumber > 284) {
      if (levelHeight > 120 - (getFontHeight(1024) >> 1)
          && levelHeight < 120 + (getFontHeight(1024) >> 1)) {
        if (levelNumber < 302) {
          hi2 = 1;
        }
        if (levelNumber > 302) {
          hi4 = 1;
        }
      }
    }
    switch (button) { case 0:
      if (hi != 0) {
        return true;
      }
      break;
    case 1:
      if (hi3 != 0) {
        return true;
      }
      break;
    case 2:
      if (hi2 != 0) {
        return true;
      }
      break;
    case 3:
      if (hi4 != 0) {
        return true;
      }
      break;
    default:
      break; }
    return false;
  }

  private static void refreshMetrics() {
    if (menuSelection == 0 || menuSelection == 5) {
      getFontHeight(1024);
      if (menuSelection == 5) {
        getCurrentItemY();
      }
      getPanelOffset();
    }
  }

  private static void drawScrollArrows(boolean showUp, boolean showDown) {
    if (needsCursor) {
      return;
    }
    int centerX;
    int topY;
    int bottomY;
    if (soundOn && (vibrationOn || !soundOn)) {
      centerX = transitionType + checkpointY / 2;
      bottomY = (topY = checkpointX) + minX;
    } else {
      centerX = 120;
      if (menuSelection == 2) {
        bottomY = (topY = checkpointX) + minX;
      } else {
        topY = getPanelOffset();
        bottomY = 320 - max(getFontHeight(1024), 36);
      }
    }
    if (showUp) {
      drawSprite(6 + (isScrollUpHit() ? 1 : 0), centerX, topY, 33, 1);
    }
    if (showDown) {
      drawSprite(6 + (isScrollDownHit() ? 1 : 0), centerX, bottomY, 17, 3);
    }
  }

  private static void drawSideLabels(int top, int bottom) {
    if (needsCursor) {
      return;
    }
    // If an icon is drawn for a side, its text label is skipped.
    if (drawHighlightedRow(true, top)) {
      top = -1;
    }
    if (drawHighlightedRow(false, bottom)) {
      bottom = -1;
    }
    coinCount = 0;
    int leftHi = 0;
    int rightHi = 0;
    // A soft key label is shown in white while the touch point is in the bottom strip within 60 px
    // of its screen edge.
    if (levelNumber > 284 && levelNumber < 320) {
      if (levelHeight < 60) {
        leftHi = 1;
      }
      if (levelHeight > 180) {
        rightHi = 1;
      }
    }
    bufferGraphics.setColor(11184810);
    if (leftHi != 0) {
      bufferGraphics.setColor(16777215);
    }
    if (top != -1) {
      drawText(1024, labels[top], 3, 319, 36);
    }
    bufferGraphics.setColor(11184810);
    if (rightHi != 0) {
      bufferGraphics.setColor(16777215);
    }
    if (bottom != -1) {
      drawText(1024, labels[bottom], 237, 319, 40);
    }
  }

  private static void paintMenuScreen() {
    setClip(0, 0, 240, 320);
    if (menuVisible) {
      drawMenuBackground();
      int bz1 = maxX;
      bufferGraphics.setColor(16743282);
      paintLayout(1024, minY, bz1, boardHeight >> 10);
      drawScrollArrows(friction > 0 || boardHeight > 0, friction < waypointCount - 1);
      drawSideLabels(1, 2);
      return;
    }
    if (powerUpTaken) {
      update(keyCode);
      updateCommands();
      drawSideLabels(206, -1);
      return;
    }
    actorsFrozen = true;
    drawMenuBackground();
    int y;
    // Rows start at the panel top, moved up by the whole-pixel part of the scroll offset.
    int row = (y = getPanelOffset()) - (menuHeight >> 10);
    int highlight = -1;
    int hint;
    if (menuCount > 0) {
      hint = 5;
    } else if (soundOn) {
      hint = 8;
    } else {
      hint = 7;
    }
    switch (menuSelection) { case 2:
      int frame = menuItems[menuCount];
      update(keyCode);
      if ((confirmPending && menuCount >= 0 ? menuItems[menuCount] : 0) == frame) {
        updateCommands();
      }
      break;
    case 1:
      bufferGraphics.setColor(16743282);
      paintLayout(1024, 7, checkpointX, boardHeight >> 10);
      drawScrollArrows(friction > 0 || boardHeight > 0, friction < waypointCount - 1);
      drawSideLabels(-1, hint);
      return;
    case 0:
      int savedX = screenHeight;
      int savedY = keyState;
      int savedW = pressedKeys;
      int savedH = releasedKeys;
      // Clips drawing to the list area. The caller's clip is restored after the loop.
      setClip(0, getPanelOffset(), 240, 320 - max(getFontHeight(1024), 36)
          - getPanelOffset() + 1);
      for (int i4 = 0; i4 < menuScroll; i4++) {
        int i5 = inputHistory[i4] << 2;
        short s2 = (short) levelMonsters[i5 + 2741];
        short s3 = (short) levelMonsters[2741 + (i5 + 1)];
        short s4 = (short) levelMonsters[2741 + (i5 + 2)];
        short s5 = (short) levelMonsters[2741 + (i5 + 3)];
        String s6 = labels[s5];
        int i6 = 16743282;
        if (s2 == 4) {
          String s7 = new StringBuffer().append(s6).append(" : ").toString();
          if (levelData[s3] == 1) {
            s6 = new StringBuffer().append(s7).append(labels[9]).toString();
          } else {
            s6 = new StringBuffer().append(s7).append(labels[10]).toString();
          }
        }
        int i7 = 120;
        if (s2 == 5) {
          s6 = new StringBuffer().append(s6).append(" : ").toString();
          int a1;
          int i8;
          // For a slider the label and its 80-pixel gauge are centred together on x 120: with a
          // text width of 60, the gauge starts at 120 - 70 + 60 = 110 and the label is centred at
          // 80, so it spans 50 to 110.
          i7 = (i8 = 120
              - ((a1 = measureText(1024, s6)) + 80 >> 1)
              + a1)
              - (a1 >> 1);
          // Slider operand 0 shows the volume stored in saveData[1].
          if (s3 == 0) {
            drawGrid(i8, row, getFontHeight(1024), levelData[1]);
          } else {
            drawGrid(i8, row, getFontHeight(1024), levelData[s3]);
          }
        }
        if (s4 == 1) {
          i6 = 5592405;
        } else if (i4 == menuTop) {
          i6 = 16777215;
          if (s2 == 4) {
            highlight = 6;
          } else if (s2 == 5) {
            if (s3 == 0) {
              highlight = levelData[1] != 0 ? 10 : 9;
            } else {
              highlight = levelData[s3] != 0 ? 10 : 9;
            }
          } else {
            highlight = 4;
          }
        }
        coinCount = 0;
        bufferGraphics.setColor(i6);
        drawText(1024, s6, i7, row, 17);
        if ((s2 == 5 || s2 == 6) && i4 == menuTop) {
          int a1 = measureText(1024, new StringBuffer().append(labels[levelMonsters[2741 + ((i5
              >> 2 << 2) + 3)]]).append((s2 == 5 ? " : " : "")).toString());
          int i8 = row;
          int i9 = a1 + (s2 == 5 ? 80 : 1) + 2 + 3;
          int i10 = 1;
          int i11 = 1;
          if (!needsCursor) {
            int i12 = i8 + (getFontHeight(1024) >> 1);
            int i13 = getFontHeight(1024) >> 1;
            int i14 = i9 >> 1;
            int i15 = 120 - i14;
            int i16 = i14 + 120;
            // The arrow half-width is forced odd. Arrows pushed in from the screen edge are drawn
            // only while dirty is set.
            int i17 = (i13 & 1) != 0 ? i13 : i13 + 1;
            int i18 = 0;
            if (i15 - i17 < 0) {
              i15 = i17;
              i18 = 1;
            }
            if (i16 + i17 >= 240) {
              i16 = 240 - i17;
              i18 = 1;
            }
            if (i18 == 0 || tutorialShown) {
              bufferGraphics.setColor(isButtonHit(0) ? 16777215 : 16743282);
              fillTriangle(i15 - 1, i12 - i13, i15 - i17, i12, i15 - 1, i12 + i13);
              bufferGraphics.setColor(isButtonHit(1) ? 16777215 : 16743282);
              fillTriangle(i16 + 1, i12 - i13, i16 + i17, i12, i16 + 1, i12 + i13);
            }
          }
        }
        row += getFontHeight(1024);
      }
      setClip(savedX, savedY, savedW, savedH);
      // The down arrow shows until the scroll reaches (rows - visible rows) * row height.
      drawScrollArrows(menuHeight > 0, menuHeight < ((menuScroll - menuX) * getRowHeight()
          << 10) - 1);
      drawSideLabels(highlight, hint);
      return;
    case 5:
      savedX = screenHeight;
      savedY = keyState;
      savedW = pressedKeys;
      savedH = releasedKeys;
      setClip(0, getPanelOffset(), 240, 320 - max(getFontHeight(1024), 36)
          - getPanelOffset() + 1);
      for (int i4 = 0; i4 < menuScroll; i4++) {
        int i5 = inputHistory[i4] << 2;
        short s2 = (short) levelMonsters[i5 + 2741];
        short index1;
        if ((index1 = (short) levelMonsters[2741 + (i5 + 2)]) != 1 && i4 == menuTop) {
          if (s2 == 4 || s2 == 5) {
            highlight = 6;
          } else {
            highlight = 4;
          }
        }
        drawItem(1100, i5 >> 2, 120, row, 0, 0);
        row += getCurrentItemY();
      }
      setClip(savedX, savedY, savedW, savedH);
      drawScrollArrows(menuHeight > 0, menuHeight < ((menuScroll - menuX) * getRowHeight()
          << 10) - 1);
      drawSideLabels(highlight, hint);
      return;
    default:
      break; }
  }

  private static boolean drawHighlightedRow(boolean large, int index) {
    int found;
    int slot;
    // Without sound flag soundOn2 or an icon slot for this label, nothing is drawn and the caller
    // falls back to text.
    if ((slot = levelLoaded && (found = findItemSlot(index)) != -1 ? found : -1) == -1) {
      return false;
    }
    int rowH = large ? 36 : 40;
    int rowCopy = index;
    int idx = index;
    // Loaded once on first use and then reused.
    if (trapX == null) {
      trapX = readIntBlock(0, 3480, 152, (int[]) null);
    }
    int t22 = findItemSlot(idx);
    // slot + 1 holds the pressed variant. It is used only when hasSecondary is set and the box is
    // touched.
    int altSlot = bossActive && t22 != -1 ? t22 + 1 : -1;
    int hit = 0;
    if (isKeyDown(57)) {
      // The row height doubles as the Graphics anchor: 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
      // This selects which 60x36 corner box at y 284 reacts to touch.
      int flags = rowH;
      int x0 = (flags & 0xd) == 4 ? 0 : 180;
      int y0 = (flags & 0x32) == 16 ? 0 : 284;
      int px = levelHeight;
      int py = levelNumber;
      hit = px >= x0 && py >= y0 && px < x0 + 60 && py < y0 + 36 ? 1 : 0;
    }
    int boxY = 1;
    if ((rowH & 0xd) == 8) {
      boxY = 239;
    }
    drawSprite(hit != 0 && altSlot != -1 ? altSlot : slot, boxY, 319, rowH, 0);
    return true;
  }

  private static void adjustSoundVolume(int target, int delta) {
    if (target == 0) {
      byte prev = levelData[1];
      // A delta of 100 toggles between silence and full volume 64.
      if (delta == 100) {
        if (levelData[1] > 0) {
          levelData[1] = 0;
        } else {
          levelData[1] = 64;
        }
      } else if (delta > 0) {
        // Volume in saveData[1] moves in steps of 8 between 0 and 64 and wraps: 64 + 8 gives 0 and
        // 0 - 8 gives 64. The byte never has to hold more than 72.
        if ((levelData[1] += 8) > 64) {
          levelData[1] = 0;
        }
      } else if (delta < 0) {
        if ((levelData[1] -= 8) < 0) {
          levelData[1] = 64;
        }
      }
      // saveData[0] mirrors whether the volume is non-zero.
      if (levelData[1] == 0) {
        levelData[0] = 0;
      } else {
        levelData[0] = 1;
      }
      // handleKey2(1) runs only when the volume crosses zero in either direction, not on every
      // step.
      if (levelData[1] == 0 && prev != 0 || (levelData[1] != 0 && prev == 0)) {
        handleKey2(1);
      }
      setVolume(levelData[1]);
    }
  }

  private static void stepSprite(int index) {
    Effect sprite;
    (sprite = effects[index]).dragging = true;
    int speed;
    if (sprite.attrs[6] != 0) {
      speed = sprite.velocityY;
    } else {
      speed = sprite.velocityX;
    }
    // Offsets are fixed point with 1/1024 units. Adding 512 before the shift of 10 rounds to the
    // nearest whole cell.
    int start = sprite.attrs[5] + 512;
    int targetCell = getScrollPosition(index) + 512 >> 10;
    int diff;
    int sign;
    // The extra step points the same way as the movement and shrinks as attrs[13] approaches 512.
    int step = (sign = (diff = getScrollPosition(index) + 512 - start) >= 0 ? 1 : -1)
        * (512 - sprite.attrs[13]);
    int newPos = getScrollPosition(index) + 512 - (sprite.attrs[7] * speed >> 10) + step
        >> 10;
    int maxDist;
    // A positive attrs[11] caps how many cells the new position may trail or lead the target. Zero
    // or less disables the cap.
    if ((maxDist = sprite.attrs[11]) > 0) {
      if ((targetCell - newPos < 0 ? -(targetCell - newPos) : targetCell - newPos)
          > maxDist) {
        if (newPos - targetCell < 0) {
          newPos = targetCell - maxDist;
        } else {
          newPos = targetCell + maxDist;
        }
      }
    }
    // The current offset is stored so the next step measures its movement from here. dragging is
    // cleared before scrollTo is called.
    sprite.attrs[5] = getScrollPosition(index);
    sprite.dragging = false;
    scrollTo(index, newPos);
  }

  /**
   * Height of one framed row (view type 5), the height of the frame drawn around each item.
   */
  private static int getCurrentItemY() {
    return getSpriteHeight(40);
  }

  /**
   * Top of the list area: the height of the menu header band, as drawItem(1000, 1001) draws it.
   */
  private static int getPanelOffset() {
    return measureMenu(100, confirmPending && menuCount >= 0 ? menuItems[menuCount] : 0);
  }

  /**
   * True while the pointer lies on the up scroll arrow, which drawScrollArrows draws with its
   * bottom centre at the top of the list or text box.
   */
  private static boolean isScrollUpHit() {
    int centerX = 120;
    int topY;
    if (soundOn && (vibrationOn || !soundOn)) {
      centerX = transitionType + checkpointY / 2;
      topY = checkpointX;
    } else if (menuSelection == 2) {
      topY = checkpointX;
    } else {
      topY = getPanelOffset();
    }
    int halfWidth = getSpriteWidth(6) >> 1;
    return levelHeight >= centerX - halfWidth && levelHeight < centerX + halfWidth
        && levelNumber >= topY - getSpriteHeight(6) && levelNumber < topY;
  }

  /**
   * True while the pointer lies on the down scroll arrow, drawn with its top centre at the bottom
   * of the list or text box.
   */
  private static boolean isScrollDownHit() {
    int centerX = 120;
    int bottomY;
    if (soundOn && (vibrationOn || !soundOn)) {
      centerX = transitionType + checkpointY / 2;
      bottomY = checkpointX + minX;
    } else if (menuSelection == 2) {
      bottomY = checkpointX + minX;
    } else {
      bottomY = 320 - max(getFontHeight(1024), 36);
    }
    int halfWidth = getSpriteWidth(6) >> 1;
    return levelHeight >= centerX - halfWidth && levelHeight < centerX + halfWidth
        && levelNumber >= bottomY && levelNumber < bottomY + getSpriteHeight(6);
  }

  /**
   * Closes every menu level, so the next pushMenu opens level 0.
   */
  private static void resetMenu() {
    menuCount = -1;
  }

  /**
   * Applies a changed option byte: sound on/off (0) and the volume crossing zero (1) stop the
   * player or set its volume again.
   */
  private static void handleKey2(int option) {
    if (option == 0 || option == 1) {
      if (levelData[0] == 0) {
        stopPlayer();
      } else {
        setVolume(levelData[1]);
      }
    }
  }

  /**
   * Icon sprite for a soft-key label, or -1. The table loaded from offset 3480 holds pairs of
   * label index and sprite id.
   */
  private static int findItemSlot(int label) {
    if (trapX == null) {
      trapX = readIntBlock(0, 3480, 152, (int[]) null);
    }
    for (int i = 0; i + 1 < trapX.length; i += 2) {
      if (trapX[i] == label) {
        return trapX[i + 1];
      }
    }
    return -1;
  }

  /**
   * Draws the menu background and header behind the list or dialog.
   */
  private static void drawMenuBackground() {
    drawItem(1000, 1001, 0, 0, 240, 320);
  }

  /**
   * Leaves the world map (2101) for the start menu: menus close and the root becomes 1000.
   */
  private static void returnToStart() {
    resetMenu();
    loading = true;
    changeScreen(1000, true);
  }

  /**
   * Draws the text box laid out for the mode screen (2160, and the 2161 popup over it) on a panel
   * 9 pixels larger on each side.
   */
  private static void drawOverlay() {
    drawPanel(22, transitionType - 9, checkpointX - 9, checkpointY + 18, minX + 18, true);
    bufferGraphics.setColor(16777215);
    paintLayout(1024, minY, maxX, boardHeight >> 10);
  }

  /**
   * Prepares the 2161 popup: its text restarts at the first row.
   */
  private static void prepareOverlay() {
    friction = 0;
    boardHeight = 0;
  }

  /**
   * Draws the 80-pixel volume gauge with its left edge at x: eight bars of growing height, one
   * per volume step of 8 (0 to 64), lit up to the current volume.
   */
  private static void drawGrid(int x, int y, int height, int volume) {
    for (int step = 0; step < 8; step++) {
      int barHeight = height * (step + 1) >> 3;
      bufferGraphics.setColor(step << 3 < volume ? 16777215 : 5592405);
      bufferGraphics.fillRect(x + step * 10 + 1, y + height - barHeight, 8, barHeight);
    }
  }
}
