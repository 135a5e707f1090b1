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
  private static int[] dataTable;

  private static int dataOffset;

  private static int dataLength;

  private static int screenState;

  private static DisplayHolder midlet;

  private static int screenId;

  private static short[] stateTable;

  private static boolean isPaused;

  private static boolean soundOn2;

  private static boolean isMuted;

  private static boolean isActive;

  private static int bgIndex;

  private static int bgFrame;

  private static int cursorY;

  private static int cursorY3;

  private static int cursorX;

  /**
   * Index 0 is the sound on/off flag and index 1 is the volume from 0 to 64. Other indices hold
   * toggle states.
   */
  private static byte[] saveData;

  private static int bonus;

  private static int pageIndex;

  private static boolean exitRequested;

  private static boolean gameOver4;

  private static int viewType;

  private static int cursorIndex;

  private static int cursorRow;

  private static int[] hitFlags = new int[4];

  private static int cellWidth;

  private static int gridLeft;

  private static int hoverIndex;

  private static int hoverOffset;

  private static int barWidth;

  private static int boxWidth;

  private static int barBaseWidth;

  private static int activeFlags;

  private static boolean inputLocked;

  private static boolean fastRefresh;

  /**
   * Scroll offset of the list in 1/1024 pixel.
   */
  private static int dropTimer;

  private static int pulseCount;

  private static boolean boardDirty;

  private static int boxX;

  private static int clipX2;

  private static int clipY3;

  private static int clipWidth2;

  private static int clipHeight;

  private static int blinkTimer;

  private static boolean dirty;

  private static boolean initialized;

  private static Image[] frameImages = new Image[1233];

  private static Graphics graphics2;

  private static Sprite2[] sprites;

  private static int anchorX;

  private static boolean isGameOver2;

  private static int gameMode;

  private static boolean isGameOver;

  private static boolean hasPendingCommand;

  private static boolean resumeRequested;

  private static int commandSource;

  private static boolean hasEvent;

  private static int boardRows;

  private static int[] cellOwners;

  private static boolean hasBonus;

  private static int[] scoreTable;

  private static int bitPosition;

  private static int cursorPhase;

  private static byte[] iendTag = "IEND".getBytes();

  private static byte[] idatChunk = "IDAT".getBytes();

  private static byte[] readBuffer = new byte[4096];

  private static byte[] resourceData = new byte[122211];

  private static int animFrame;

  private static int cellSize;

  private static int hoveredIndex = -1;

  private static int selectedIndex2 = -1;

  private static int baseIndex;

  private static byte colorType2;

  private static boolean gameOver;

  private static int availableWidth;

  private static int entryCount;

  private static int lastMenuIndex;

  private static int currentPage;

  private static int[] choiceValues = new int[5];

  private static int[] itemCounts2 = new int[5];

  private static boolean hasSecondary;

  /**
   * Command ids of the listed rows of the current menu, up to 8.
   */
  private static int[] choiceCounts = new int[8];

  private static int curLevel = 0;

  private static int focusIndex;

  private static int reachedLevel = 0;

  private static PlayerListener playerListener = new PlayerEventListener();

  private static Font bodyFont = Font.getFont(64, 1, 16);

  private static Font largeFont = Font.getFont(64, 1, 16);

  private static String[] labels = new String[266];

  private static int frameCount;

  private static void runScriptCommand(int cmd, int arg) {
    // each command entry in the state table holds four shorts: kind, operand, state, label
    short kind = stateTable[2741 + (cmd << 2)];
    short operand = stateTable[2741 + ((cmd << 2) + 1)];
    if (kind == 1 && arg == 1) {
      pushMenu(operand);
    }
    if (kind == 4 && arg == 1) {
      // Toggle entries flip saveData[operand] between 0 and 1. Any other value gives 1 - value.
      saveData[operand] = (byte) (1 - saveData[operand]);
      loadRoptResource();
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
      if (operand == 0 && saveData[operand] == 0) {
        stopPlayer();
      }
      loadRoptResource();
      handleKey2(operand);
    }
    if (kind == 2 && arg == 1 && isCommandEnabled(cmd)) {
      int id = cmd;
      if (cmd == 8) {
        exitRequested = true;
      }
      if (id == 5) {
        DisplayHolder holder = midlet;
        (holder).destroyApp(false);
      }
      if (id == 10) {
        popMenu();
      }
      if (id == 11) {
        if (cursorIndex != -1) {
          // Runs the command under the cursor as if it were selected, then closes the popup. This
          // recursion goes only one level, because only id 11 re-enters with cursorIndex.
          runScriptCommand(cursorIndex, 1);
          hasEvent = false;
          setSelectedRow(lastMenuIndex, false);
        } else {
          hasEvent = false;
        }
      }
      if (id == 12) {
        hasEvent = false;
        if (cursorIndex != -1) {
          setSelectedRow(lastMenuIndex, false);
        }
      }
      if (id == 7) {
        // Restores the volume from colorType2, falling back to full volume 64 when that is zero,
        // and marks sound as on.
        saveData[1] = colorType2;
        if (saveData[1] == 0) {
          saveData[1] = 64;
        }
        saveData[0] = 1;
        setVolume(saveData[1]);
      }
    }
    if (kind == 3 && arg == 1 && isCommandEnabled(cmd)) {
      int id = cmd;
      switch (id) { case 1:
        resetView();
        return;
      case 8:
        exitRequested = true;
        isMuted = true;
        hasPendingCommand = true;
        return;
      case 9:
        if (peekScreen() == 2101) {
          returnToStart();
          return;
        }
        closeTitle();
        if (gameMode == 2) {
          confirmOrRetreat(false);
          return;
        }
        break;
      case 13:
        commandSource = 16;
        gameMode = 1;
        exitRequested = true;
        break;
      case 14:
        resetView();
        return;
      case 21:
        baseIndex = 0;
        if (hasBonus) {
          resetState3();
        }
        pushScreenState(2001, false);
        exitRequested = true;
        return;
      case 22:
        isGameOver = true;
        pushScreenId(2069);
        exitRequested = true;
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
    int index = choiceValues[focusIndex];
    // Each menu's definition at 2649 + kind holds: view type (top bit masked off), hover offset,
    // child count, then the child command ids.
    short kind = (short) stateTable[index + 2726];
    viewType = (short) (stateTable[2649 + kind] & ~0x8000);
    hoverOffset = (short) stateTable[2649 + (kind + 1)];
    gridLeft = 0;
    cellWidth = 0;
    setSelectedRow(0, false);
    int rowH = lineHeight(1024);
    if (viewType == 5) {
      rowH = getCurrentItemY();
    }
    // Visible rows are the height between the top panel and the bottom bar (at least 36 px)
    // divided by the row height. With 20-pixel rows and a 40-pixel panel, (320 - 36 - 40) / 20 =
    // 12.
    hoverIndex = (320 - maxOf(lineHeight(1024), 36) - getPanelOffset()) / rowH;
    pulseCount = 0;
    dropTimer = 0;
    boardDirty = false;
    if (currentPage >= hoverIndex) {
      int rowH2 = lineHeight(1024);
      if (viewType == 5) {
        rowH2 = getCurrentItemY();
      }
      // The scroll offset is kept in 1/1024 pixel. With currentPage 14, 12 visible rows and
      // 20-pixel rows, the list scrolls (14 - 12 + 1) * 20 = 60 px, stored as 61440, so the
      // selected row is the last one visible.
      dropTimer = (currentPage - hoverIndex + 1) * rowH2 << 10;
    }
    // These two loops keep currentPage inside the visible window [cellWidth, cellWidth +
    // hoverIndex).
    while (cellWidth > currentPage) {
      cellWidth--;
    }
    while (cellWidth + hoverIndex <= currentPage) {
      cellWidth++;
    }
    if (viewType == 5) {
      hoverIndex = (320 - maxOf(lineHeight(1024), 36) - getPanelOffset())
          / getCurrentItemY();
    } else {
      hoverIndex = (320 - maxOf(lineHeight(1024), 36) - getPanelOffset())
          / lineHeight(1024);
    }
    if (viewType == 0 || viewType == 5) {
      int firstVisible = -1;
      for (int k = 3; k < stateTable[2649 + (kind + 2)] + 3; k++) {
        short child;
        if ((child = (short) stateTable[2649 + (kind + k)]) != -1
            && stateTable[2741 + ((child << 2) + 2)] != 2) {
          choiceCounts[gridLeft] = child;
          if (firstVisible == -1 && stateTable[2741 + ((child << 2) + 2)] == 0) {
            firstVisible = gridLeft;
          }
          gridLeft++;
        }
      }
      // If the restored selection is not a selectable row (state 0), it moves to the first
      // selectable child. It stays put when no child is selectable.
      if (stateTable[2741 + ((choiceCounts[currentPage] << 2) + 2)] != 0
          && firstVisible > -1) {
        currentPage = firstVisible;
      }
    } else if (viewType == 1) {
      String text = "";
      short textKind = stateTable[2649 + (kind + 2)];
      short textIndex = stateTable[2649 + (kind + 3)];
      switch (textKind) { case 1:
        text = labels[textIndex];
        if (index == 3) {
          text = new StringBuffer().append(text).append("\n\n").append(labels[209]).toString();
        }
        break;
      default:
        break; }
      setBox(1024, text, 7, getPanelOffset(), 226, 320 - maxOf(lineHeight(1024), 36)
          - getPanelOffset(), 0, 0, 15, false);
      setSelectedRow(-1, false);
      boardRows = 0;
      gridLeft++;
    } else if (viewType == 2) {
      int action = index;
      resetMenu();
      switch (action) { case 6:
        int slot = 2144;
        pushScreenState(2144, true);
        break;
      case 12:
        slot = 2160;
        pushScreenState(2160, true);
        break;
      default:
        break; }
    }
    int action = index;
    if (index == 0) {
      if (activeFlags > 0) {
        int slot = 1000;
        pushScreenState(1000, true);
        if (resumeRequested) {
          resumeRequested = false;
        } else {
          resumeScreen(-1);
        }
      }
    } else if (action == 2) {
      reset();
    }
    refreshMetrics();
  }

  private static void pushMenu(int index) {
    if (focusIndex >= 0) {
      // Saves the selected row of the level being left. Nothing is saved while focusIndex is
      // negative.
      itemCounts2[focusIndex] = currentPage;
    }
    focusIndex++;
    // The menu stack has 5 entries, so at most 5 levels can be open.
    choiceValues[focusIndex] = index;
    currentPage = 0;
    rebuildMenu();
  }

  private static void popMenu() {
    focusIndex--;
    // Reopens the parent menu with the row it had selected.
    currentPage = itemCounts2[focusIndex];
    rebuildMenu();
  }

  private static int getRowHeight() {
    if (viewType == 0 || viewType == 5) {
      int rowH = lineHeight(1024);
      if (viewType == 5) {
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
    if (hoverOffset != -1) {
      int index = choiceCounts[currentPage];
      short kind = (short) stateTable[2741 + (index << 2)];
      if (cursorY <= 284 && (kind == 5 || kind == 6)) {
        // Half the width of the label plus its gauge (80 for sliders, 1 otherwise) and 5 pixels of
        // padding. The arrows sit just outside this span.
        int half = measureText(1024, new StringBuffer().append(labels[stateTable[2741 + ((index << 2) + 3)]]).append((kind == 5 ? " : " : "")).toString())
            + (kind == 5 ? 80 : 1) + 2 + 3 >> 1;
        int px;
        hi = (px = cursorX) >= 120 - half && px >= lineHeight(1024) + 1 >> 1
            || px < 120 - half - (lineHeight(1024) + 1 >> 1) ? 0 : 1;
        hi3 = px <= half + 120 && px <= 240 - (lineHeight(1024) + 1 >> 1) || px
            > half + 120 + (lineHeight(1024) + 1 >> 1) ? 0 : 1;
      }
    }
    // Below y 284, touches within half a line of the centre count as the upper (button 2) or lower
    // (button 3) half, split at y 302.
    if (cursorY > 284) {
      if (cursorX > 120 - (lineHeight(1024) >> 1)
          && cursorX < 120 + (lineHeight(1024) >> 1)) {
        if (cursorY < 302) {
          hi2 = 1;
        }
        if (cursorY > 302) {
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
    if (viewType == 0 || viewType == 5) {
      lineHeight(1024);
      if (viewType == 5) {
        getCurrentItemY();
      }
      getPanelOffset();
    }
  }

  private static void drawScrollArrows(boolean showUp, boolean showDown) {
    if (initialized) {
      return;
    }
    int centerX;
    int topY;
    int bottomY;
    if (inputLocked && (fastRefresh || !inputLocked)) {
      centerX = boxX + boxWidth / 2;
      bottomY = (topY = barWidth) + barBaseWidth;
    } else {
      centerX = 120;
      if (viewType == 2) {
        bottomY = (topY = barWidth) + barBaseWidth;
      } else {
        topY = getPanelOffset();
        bottomY = 320 - maxOf(lineHeight(1024), 36);
      }
    }
    if (showUp) {
      drawSprite(6 + (isCursorOnItem() ? 1 : 0), centerX, topY, 33, 1);
    }
    if (showDown) {
      drawSprite(6 + (isTouchOnItem() ? 1 : 0), centerX, bottomY, 17, 3);
    }
  }

  private static void drawSideLabels(int top, int bottom) {
    if (initialized) {
      return;
    }
    // If an icon is drawn for a side, its text label is skipped.
    if (drawHighlightedRow(true, top)) {
      top = -1;
    }
    if (drawHighlightedRow(false, bottom)) {
      bottom = -1;
    }
    bitPosition = 0;
    int leftHi = 0;
    int rightHi = 0;
    // A soft key label is shown in white while the touch point is in the bottom strip within 60 px
    // of its screen edge.
    if (cursorY > 284 && cursorY < 320) {
      if (cursorX < 60) {
        leftHi = 1;
      }
      if (cursorX > 180) {
        rightHi = 1;
      }
    }
    graphics2.setColor(11184810);
    if (leftHi != 0) {
      graphics2.setColor(16777215);
    }
    if (top != -1) {
      drawText(1024, labels[top], 3, 319, 36);
    }
    graphics2.setColor(11184810);
    if (rightHi != 0) {
      graphics2.setColor(16777215);
    }
    if (bottom != -1) {
      drawText(1024, labels[bottom], 237, 319, 40);
    }
  }

  private static void paintScreen() {
    setClipRect(0, 0, 240, 320);
    if (hasEvent) {
      drawPanel();
      int bz1 = bgFrame;
      graphics2.setColor(16743282);
      paintLayout(1024, bgIndex, bz1, bonus >> 10);
      drawScrollArrows(pageIndex > 0 || bonus > 0, pageIndex < cursorPhase - 1);
      drawSideLabels(1, 2);
      return;
    }
    if (gameOver4) {
      updateFrame(cursorY3);
      handleAction();
      drawSideLabels(206, -1);
      return;
    }
    isGameOver2 = true;
    drawPanel();
    int y;
    // Rows start at the panel top, moved up by the whole-pixel part of the scroll offset.
    int row = (y = getPanelOffset()) - (dropTimer >> 10);
    int highlight = -1;
    int hint;
    if (focusIndex > 0) {
      hint = 5;
    } else if (inputLocked) {
      hint = 8;
    } else {
      hint = 7;
    }
    switch (viewType) { case 2:
      int frame = choiceValues[focusIndex];
      updateFrame(cursorY3);
      if ((gameOver && focusIndex >= 0 ? choiceValues[focusIndex] : 0) == frame) {
        handleAction();
      }
      break;
    case 1:
      graphics2.setColor(16743282);
      paintLayout(1024, 7, barWidth, bonus >> 10);
      drawScrollArrows(pageIndex > 0 || bonus > 0, pageIndex < cursorPhase - 1);
      drawSideLabels(-1, hint);
      return;
    case 0:
      int savedX = clipX2;
      int savedY = clipY3;
      int savedW = clipWidth2;
      int savedH = clipHeight;
      // Clips drawing to the list area. The caller's clip is restored after the loop.
      setClipRect(0, getPanelOffset(), 240, 320 - maxOf(lineHeight(1024), 36)
          - getPanelOffset() + 1);
      for (int i4 = 0; i4 < gridLeft; i4++) {
        int i5 = choiceCounts[i4] << 2;
        short s2 = (short) stateTable[i5 + 2741];
        short s3 = (short) stateTable[2741 + (i5 + 1)];
        short s4 = (short) stateTable[2741 + (i5 + 2)];
        short s5 = (short) stateTable[2741 + (i5 + 3)];
        String s6 = labels[s5];
        int i6 = 16743282;
        if (s2 == 4) {
          String s7 = new StringBuffer().append(s6).append(" : ").toString();
          if (saveData[s3] == 1) {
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
            drawGrid(i8, row, lineHeight(1024), saveData[1]);
          } else {
            drawGrid(i8, row, lineHeight(1024), saveData[s3]);
          }
        }
        if (s4 == 1) {
          i6 = 5592405;
        } else if (i4 == currentPage) {
          i6 = 16777215;
          if (s2 == 4) {
            highlight = 6;
          } else if (s2 == 5) {
            if (s3 == 0) {
              highlight = saveData[1] != 0 ? 10 : 9;
            } else {
              highlight = saveData[s3] != 0 ? 10 : 9;
            }
          } else {
            highlight = 4;
          }
        }
        bitPosition = 0;
        graphics2.setColor(i6);
        drawText(1024, s6, i7, row, 17);
        if ((s2 == 5 || s2 == 6) && i4 == currentPage) {
          int a1 = measureText(1024, new StringBuffer().append(labels[stateTable[2741 + ((i5
              >> 2 << 2) + 3)]]).append((s2 == 5 ? " : " : "")).toString());
          int i8 = row;
          int i9 = a1 + (s2 == 5 ? 80 : 1) + 2 + 3;
          int i10 = 1;
          int i11 = 1;
          if (!initialized) {
            int i12 = i8 + (lineHeight(1024) >> 1);
            int i13 = lineHeight(1024) >> 1;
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
            if (i18 == 0 || dirty) {
              graphics2.setColor(isButtonHit(0) ? 16777215 : 16743282);
              fillTriangle(i15 - 1, i12 - i13, i15 - i17, i12, i15 - 1, i12 + i13);
              graphics2.setColor(isButtonHit(1) ? 16777215 : 16743282);
              fillTriangle(i16 + 1, i12 - i13, i16 + i17, i12, i16 + 1, i12 + i13);
            }
          }
        }
        row += lineHeight(1024);
      }
      setClipRect(savedX, savedY, savedW, savedH);
      // The down arrow shows until the scroll reaches (rows - visible rows) * row height.
      drawScrollArrows(dropTimer > 0, dropTimer < ((gridLeft - hoverIndex) * getRowHeight()
          << 10) - 1);
      drawSideLabels(highlight, hint);
      return;
    case 5:
      savedX = clipX2;
      savedY = clipY3;
      savedW = clipWidth2;
      savedH = clipHeight;
      setClipRect(0, getPanelOffset(), 240, 320 - maxOf(lineHeight(1024), 36)
          - getPanelOffset() + 1);
      for (int i4 = 0; i4 < gridLeft; i4++) {
        int i5 = choiceCounts[i4] << 2;
        short s2 = (short) stateTable[i5 + 2741];
        short index1;
        if ((index1 = (short) stateTable[2741 + (i5 + 2)]) != 1 && i4 == currentPage) {
          if (s2 == 4 || s2 == 5) {
            highlight = 6;
          } else {
            highlight = 4;
          }
        }
        drawItem(1100, i5 >> 2, 120, row, 0, 0);
        row += getCurrentItemY();
      }
      setClipRect(savedX, savedY, savedW, savedH);
      drawScrollArrows(dropTimer > 0, dropTimer < ((gridLeft - hoverIndex) * getRowHeight()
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
    if ((slot = soundOn2 && (found = findItemSlot(index)) != -1 ? found : -1) == -1) {
      return false;
    }
    int rowH = large ? 36 : 40;
    int rowCopy = index;
    int idx = index;
    // Loaded once on first use and then reused.
    if (cellOwners == null) {
      cellOwners = loadIntArray(0, 3480, 152, (int[]) null);
    }
    int t22 = findItemSlot(idx);
    // slot + 1 holds the pressed variant. It is used only when hasSecondary is set and the box is
    // touched.
    int altSlot = hasSecondary && t22 != -1 ? t22 + 1 : -1;
    int hit = 0;
    if (isKeyHeld(57)) {
      // The row height doubles as the Graphics anchor: 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
      // This selects which 60x36 corner box at y 284 reacts to touch.
      int flags = rowH;
      int x0 = (flags & 0xd) == 4 ? 0 : 180;
      int y0 = (flags & 0x32) == 16 ? 0 : 284;
      int px = cursorX;
      int py = cursorY;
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
      byte prev = saveData[1];
      // A delta of 100 toggles between silence and full volume 64.
      if (delta == 100) {
        if (saveData[1] > 0) {
          saveData[1] = 0;
        } else {
          saveData[1] = 64;
        }
      } else if (delta > 0) {
        // Volume in saveData[1] moves in steps of 8 between 0 and 64 and wraps: 64 + 8 gives 0 and
        // 0 - 8 gives 64. The byte never has to hold more than 72.
        if ((saveData[1] += 8) > 64) {
          saveData[1] = 0;
        }
      } else if (delta < 0) {
        if ((saveData[1] -= 8) < 0) {
          saveData[1] = 64;
        }
      }
      // saveData[0] mirrors whether the volume is non-zero.
      if (saveData[1] == 0) {
        saveData[0] = 0;
      } else {
        saveData[0] = 1;
      }
      // handleKey2(1) runs only when the volume crosses zero in either direction, not on every
      // step.
      if (saveData[1] == 0 && prev != 0 || (saveData[1] != 0 && prev == 0)) {
        handleKey2(1);
      }
      setVolume(saveData[1]);
    }
  }

  private static void stepSprite(int index) {
    Sprite2 sprite;
    (sprite = sprites[index]).stepped = true;
    int speed;
    if (sprite.attrs[6] != 0) {
      speed = sprite.fastSpeed;
    } else {
      speed = sprite.slowSpeed;
    }
    // Offsets are fixed point with 1/1024 units. Adding 512 before the shift of 10 rounds to the
    // nearest whole cell.
    int start = sprite.attrs[5] + 512;
    int targetCell = computeOffset(index) + 512 >> 10;
    int diff;
    int sign;
    // The extra step points the same way as the movement and shrinks as attrs[13] approaches 512.
    int step = (sign = (diff = computeOffset(index) + 512 - start) >= 0 ? 1 : -1)
        * (512 - sprite.attrs[13]);
    int newPos = computeOffset(index) + 512 - (sprite.attrs[7] * speed >> 10) + step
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
    // The current offset is stored so the next step measures its movement from here. stepped is
    // cleared before setPosition is called.
    sprite.attrs[5] = computeOffset(index);
    sprite.stepped = false;
    setPosition(index, newPos);
  }

}
