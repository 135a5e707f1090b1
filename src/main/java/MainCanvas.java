import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
   private static int[] crcTable;
   private static int crcValue;
   private static int chunkLength;
   private static byte[] iendMarker = "IEND".getBytes();
   private static byte[] pngBuffer = new byte[4096];
   private static int bufferOffset;
   private static int imageCount;
   private static int imageIndex;
   private static int loadingImage = -1;
   private static int loadedBytes;
   private static int totalBytes;
   private static int loadStage;
   private static byte[] saveData;
   private static short[] stateTable;
   private static boolean soundOn2;
   private static boolean contentReady;
   private static int frameCount;
   private static int tickCount;
   private static int keyStates;
   private static String[] labels = new String[266];
   private static int keysPressed;
   private static Graphics backBuffer;
   private static int screenTimer;
   private static boolean exitRequested;
   private static boolean hasEvent;
   private static boolean gameOver;
   private static int menuIndex;
   private static int[] choiceValues = new int[5];
   private static int[] choiceCounts = new int[8];
   private static int focusIndex;
   private static int currentPage;
   private static int scrollOffset;
   private static int scrollTarget;
   private static int hoverOffset;
   private static int titleTimer;
   private static int animFrame;
   private static int animTimer;
   private static boolean paused;
   private static int cursorX;
   private static int cursorY;
   private static int selectedItem;
   private static int itemCount;
   private static int unitCount;
   private static int barWidth;
   private static int barBaseWidth;
   private static boolean initialized;
   private static int[] unitX;
   private static int[] unitY;
   private static int[] unitType;
   private static int[] unitState;
   private static int commandSource;
   private static int modeKind;
   private static int boardKind;
   private static int elapsedTicks;
   private static int transitionState;
   private static boolean hasSavedGame;
   private static int[] unlockFlags;
   private static int baseIndex;
   private static int bestScore;
   private static int[] levelTable;
   private static int currentCell;
   private static int score;
   private static int[] activeSlots;
   private static int[] modeFlags;
   private static boolean flagB;
   private static boolean flagC;
   private static int mode;
   private static int menuChoice;
   private static byte cursorTarget;
   private static int roundKind;
   private static boolean showSlotMarkers;
   private static int savedStateA;
   private static int savedStateB;
   private static int[] layoutData;
   private static int bonusFlag;

   private static void drawScreen(int screenId) {
      if (screenId == 0) {
         scrollX(-1);
         // fade in and out over a 3000-tick cycle, in 1/1024 steps
         int fadeIn = (6000 - elapsedTicks) % 3000;
         int fadeOut = 3000 - (6000 - elapsedTicks) % 3000;
         if (fadeIn > 1024) {
            fadeIn = 1024;
         }

         if (fadeOut > 1024) {
            fadeOut = 1024;
         }

         int alpha = 1024 - ((1024 - (1024 - fadeIn) * (1024 - fadeIn) >> 10) + ((1024 - fadeOut) * (1024 - fadeOut) >> 10));
         // After 3000 ticks, sprite 467 is drawn and alpha 1024 maps to y 173 instead of 219.
         if (elapsedTicks > 3000) {
            drawSprite(467, 120, alpha * 173 >> 10, 33, 0);
            return;
         }

         drawSprite(53, 120, alpha * 219 >> 10, 33, 0);
         return;
      }

      if (screenId != 2096 && screenId != 2101 && !hasFrameFlag(screenId)) {
         if (screenId != 2080 && screenId != 2162) {
            if (screenId == 2161) {
               // The nested call already paints the canvas, which is why line 245 skips painting
               // for 2161.
               drawScreen(peekPreviousScreen());
            } else if (screenId != 2064 && screenId != 2069) {
               if (screenId == 2149) {
                  paintPhase();
               } else {
                  handleOther(screenId);
               }
            } else {
               // Screen 2101 is drawn underneath first and then cleared over, before the menu
               // panels are drawn.
               drawScreen(2101);
               clearScreen();
               if (menuChoice == 0) {
                  int textHeight = getFontHeight(1024);
                  int itemHeight = getCurrentItemY();
                  int maxWidth = 0;
                  int labelCount = 0;

                  // Labels are measured in a first pass because the panel size depends on how many
                  // are non-null and on the widest one.
                  for (int i = 0; i < 3; ++i) {
                     String label;
                     if ((label = stageLabel(i)) != null) {
                        ++labelCount;
                        if (measureText(1024, label) > maxWidth) {
                           maxWidth = measureText(1024, label);
                        }
                     }
                  }

                  int frameWidth = maxWidth + 30;
                  maxWidth += 60;
                  int panelWidth = maxOf(maxWidth, 150);
                  int panelX = 120 - (panelWidth >> 1);
                  int panelHeight = labelCount * itemHeight + 30;
                  drawPanel(22, panelX, 160 - (panelHeight >> 1), panelWidth, panelHeight, true);
                  // Centres the rows vertically on the 320 pixel screen and lands on the middle of
                  // the first row: 3 rows of 30 give 115 + 15 = 130.
                  int y = (320 - labelCount * itemHeight >> 1) + itemHeight / 2;

                  for (int i = 0; i < 3; ++i) {
                     String label;
                     if ((label = stageLabel(i)) != null) {
                        // cursorTarget is compared with the raw index i, so a null label moves the
                        // following rows up without changing their index.
                        drawFramedPanel(120, y, frameWidth, cursorTarget == i);
                        // 16777215 is 0xFFFFFF, white.
                        backBuffer.setColor(16777215);
                        drawText(1024, label, 120, y - (textHeight >> 1), 17);
                        y += itemHeight;
                     }
                  }
               } else if (menuChoice == 2) {
                  drawPanel(22, 10, 40, 220, 240, true);
                  int listHeight = 225 - getFontHeight(1024);
                  drawPanel(31, 20, 55 + getFontHeight(1024) + 10, 200, listHeight - 25, true);
                  backBuffer.setColor(16777215);
                  drawText(1024, labels[63], 120, 55, 17);
               } else {
                  drawPanel(22, 10, 35, 220, 275, true);
                  drawAligned(1032, 54, 23, 3, 0);
                  String scoreText = "" + score;
                  int scoreWidth = 11 + measureText(5, scoreText) + 10;
                  drawSprite(500, 230 - scoreWidth, 35, 6, 0);
                  drawText(5, scoreText, 230 - scoreWidth + 11 + 5, 35 - (getFontHeight(5) >> 1), 20);
               }

               if (menuChoice == 1) {
                  // Each row holds half the slots, each icon followed by an 11 pixel gap. Starting
                  // at 120 minus (width + 5) centres two icons per row, and the extra shift makes
                  // room for four when there are 8 slots.
                  int x = 120 - (getSpriteWidth(468) + 5);
                  if ((boardKind == 2 || currentScreenId() == 2064) && modeFlags[0] == 1) {
                     x -= getSpriteWidth(468) + 11;
                  }

                  int y = 235;
                  int placed = 0;
                  drawPanel(31, 20, 128, 200, 90, true);

                  // There are eight slots only when modeFlags[0] is 1 on board kind 2 or screen
                  // 2064, otherwise four. The same test repeats in every loop below, and all
                  // copies must stay in step.
                  for (int i = 0; i < ((boardKind != 2 && currentScreenId() != 2064 || modeFlags[0] != 1) ? 4 : 8); ++i) {
                     if (i == ((boardKind != 2 && currentScreenId() != 2064 || modeFlags[0] != 1) ? 4 : 8) / 2) {
                        y += 8 + getSpriteHeight(468);
                        x = 120 - (getSpriteWidth(468) + 5);
                        if ((boardKind == 2 || currentScreenId() == 2064) && modeFlags[0] == 1) {
                           x -= getSpriteWidth(468) + 11;
                        }
                     }

                     // Backing frames are drawn for every slot, filled or not, with a 6 pixel
                     // margin around each icon.
                     drawPanel(31, x - 6, y - 6, getSpriteWidth(468) + 12, getSpriteHeight(468) + 12, true);
                     x += 11 + getSpriteWidth(468);
                  }

                  x = 120 - (getSpriteWidth(468) + 5);
                  if ((boardKind == 2 || currentScreenId() == 2064) && modeFlags[0] == 1) {
                     x -= getSpriteWidth(468) + 11;
                  }

                  y = 235;

                  // Only filled slots are drawn, packed in order by placed, so an empty slot in
                  // the middle of activeSlots leaves no gap; a slot value n draws sprite 467 + n.
                  for (int i = 0; i < ((boardKind != 2 && currentScreenId() != 2064 || modeFlags[0] != 1) ? 4 : 8); ++i) {
                     int spriteIndex;
                     if ((spriteIndex = activeSlots[i] - 1) >= 0) {
                        drawSprite(spriteIndex + 468, x, y, 20, 0);
                        x += 11 + getSpriteWidth(468);
                        ++placed;
                        if (placed == ((boardKind != 2 && currentScreenId() != 2064 || modeFlags[0] != 1) ? 4 : 8) / 2) {
                           y += 8 + getSpriteHeight(468);
                           x = 120 - (getSpriteWidth(468) + 5);
                           if ((boardKind == 2 || currentScreenId() == 2064) && modeFlags[0] == 1) {
                              x -= getSpriteWidth(468) + 11;
                           }
                        }
                     }
                  }
               }

               if (menuChoice == 3) {
                  drawPanel(31, 20, 170, 200, 96, true);
               }
            }
         } else {
            drawScreen(peekPreviousScreen());
            clearScreen();
         }
      } else {
         scrollX(screenId);
         if (screenId == 2101) {
            emitAll(0, 0);
         }

         if (hasFrameFlag(screenId)) {
            clearScreen();
            if (showSlotMarkers) {
               // layout records are 11 ints: x, y, type, ...
               for (int i = 0; i < 979; i += 11) {
                  int x = (savedStateA >> 12) + layoutData[i];
                  int y = (savedStateB >> 12) + layoutData[i + 1];
                  int type;
                  if ((type = layoutData[i + 2]) > 14 && type <= 21) {
                     drawSlotHighlight(type - 14, x, y);
                  }
               }
            }
         }
      }

      if (screenId != 2161) {
         paintCanvas();
      }

   }

   private static void drawItem(int kind, int id, int x, int y, int width, int height) {
      if (kind == 1000) {
         if (id == 1001) {
            if (!soundOn2) {
               backBuffer.setColor(6989998);
               backBuffer.fillRect(0, 0, 240, 320);
               return;
            }

            drawTitleBackground(-1);
            drawTitleBar();
            if (!hasEvent) {
               // Without a game over and a focus, choice is 0 and measureMenu returns 118, which
               // is where sprite 53 is placed.
               int choice = gameOver && focusIndex >= 0 ? choiceValues[focusIndex] : 0;
               int menuY = measureMenu(100, choice);
               if (choice != 0) {
                  int labelIndex = hoverOffset;
                  // Shift binds after subtraction, so this is (menuY - font height) / 2, which
                  // centres the label in a band menuY high.
                  int textY = menuY - getFontHeight(1025) >> 1;
                  if (labelIndex != -1) {
                     backBuffer.setColor(12315641);
                     drawText(1025, labels[labelIndex], 120, textY, 17);
                  }
                  return;
               }

               drawSprite(53, 120, menuY, 33, 0);
            }
         } else if (id == 1002) {
            return;
         }
      } else if (kind == 1100) {
         // Each item owns four shorts starting at 2741: [0] is its kind, [1] an index into
         // saveData, and [3] a label index.
         String text = labels[stateTable[2741 + ((id << 2) + 3)]];
         if (stateTable[2741 + (id << 2)] == 4) {
            text = replacePlaceholder(labels[197], text, 1);
            // The second placeholder shows labels[9] only when the saved byte is exactly 1, and
            // labels[10] for any other value.
            text = replacePlaceholder(text, saveData[stateTable[2741 + ((id << 2) + 1)]] == 1 ? labels[9] : labels[10], 2);
         } else if (stateTable[2741 + (id << 2)] == 5) {
            text = replacePlaceholder(labels[197], text, 1);
            text = replacePlaceholder(text, "", 2);
         }

         int frameWidth = measureText(1024, text) + 30;
         int selected = choiceCounts[currentPage];
         int itemHeight = getCurrentItemY();
         int textHeight = getFontHeight(1024);
         if (stateTable[2741 + (id << 2)] != 5) {
            drawFramedPanel(x, y + (itemHeight >> 1), frameWidth, id == selected);
            backBuffer.setColor(16743282);
            drawText(1024, text, x, y + (itemHeight - textHeight >> 1), 17);
            return;
         }

         if (id == selected) {
            // Kind 5 widens the frame by 80 and moves the text 40 to the left, leaving room for
            // the grid drawn from saveData[1].
            drawFramedPanel(x, y + (itemHeight >> 1), frameWidth + 80, true);
         } else {
            drawFramedPanel(x, y + (itemHeight >> 1), frameWidth + 80, false);
         }

         int textX = x - 40;
         backBuffer.setColor(16743282);
         drawText(1024, text, textX, y + (itemHeight - textHeight >> 1), 17);
         drawGrid(textX + (measureText(1024, text) >> 1), y + (itemHeight - textHeight >> 1), getFontHeight(1024), saveData[1]);
      } else if (kind != 2000 && kind == 3000) {
         if (id == 2) {
            drawPanel(22, x, y, width, height, true);
            if (currentScreenId() == 2080 && bonusFlag == 1) {
               drawSprite(499, x + (width >> 1), y + 13, 33, 0);
               return;
            }
         } else if (id == 4) {
            drawPanel(1057, x, y, width, height, true);
            if (roundKind != 9) {
               drawSprite(1066, x + width * 3 / 5, y + height - 3, 20, 0);
               return;
            }

            // Mirrors the x used above: x + width minus 3/5 of the width sits at 2/5 of the width.
            drawSprite(1066, x + width - width * 3 / 5, y + height - 3, 20, 4);
         } else if (id == 3) {
            int baseWidth = barBaseWidth;
            int barSize = barWidth;
            int headerHeight = getFontHeight(1024) + 18;
            drawPanel(22, x, y, width, height, true);
            // The inner panel is inset by baseWidth / 20 on each side, and its bottom margin is at
            // least 10 pixels.
            drawPanel(31, x + baseWidth / 20, y + headerHeight, width - baseWidth / 10, height - maxOf(barSize / 10, 10) - headerHeight, true);
         }
      }

   }

   private static int measureMenu(int type, int value) {
      if (type == 100) {
         if (value == 0) {
            return 118;
         }

         int height;
         if (currentScreenId() != 2064 && currentScreenId() != 2069) {
            height = getFontHeight(1025) << 1;
         } else {
            height = getFontHeight(1025);
         }

         // Example: a font height of 12 doubles to 24, and 24 + 12 = 36; the added gap never drops
         // under 5.
         return height + maxOf(height >> 1, 5);
      }

      if (type == 200) {
         if (value == 2) {
            return 10;
         }

         if (value == 3) {
            return 10;
         }

         if (value == 4) {
            return 10;
         }
      }

      return 0;
   }

   private static void beginPlay() {
      exitRequested = true;
      resetMenu();
      disableModules(-2);
      initialized = true;
      setPauseState(true);
   }

   private static void resetState() {
      exitRequested = true;
      initTables();
      resetMenu();
      disableModules(8);

      for (int i = 0; i < 5; ++i) {
         // Addition binds before the shift, so this shifts by i + 23 and covers bits 23 to 27.
         disableModules(1 << i + 23);
      }

      disableModules(16);
      popScreen();
      stateTable[2827] = 2;
      selectMenuItem();
   }

   private static void applyScreenFlags(int screenId) {
      if (screenId == 2096) {
         enableModules(4);

         for (int bit = 7; bit <= 22; ++bit) {
            if (bit == 7 || bit == 16 || bit == 17 || bit == 8) {
               enableModules(1 << bit);
            }
         }
         return;
      }

      if (screenId == 2101) {
         enableModules(4);
         // These are bits 28 and 29.
         enableModules(268435456);
         enableModules(536870912);
         enableModules(64);

         for (int bit = 7; bit <= 22; ++bit) {
            enableModules(1 << bit);
         }
         return;
      }

      if (screenId == 2001) {
         disableModules(64);

         for (int bit = 7; bit <= 22; ++bit) {
            disableModules(1 << bit);
         }

         enableModules(8);

         for (int i = 0; i < 5; ++i) {
            if (boardKind == 2) {
               // On board kind 2 only the bit for the current cell's direction is set; other
               // boards always get bit 23. A direction outside 0 to 4 sets none.
               if (i == mapDirection(currentCell)) {
                  enableModules(1 << i + 23);
               }
            } else if (i == 0) {
               enableModules(1 << i + 23);
            }
         }

         enableModules(16);
      }

   }

   private static void setBoardMode() {
      commandSource = 16;
      boardKind = 2;
      exitRequested = true;
   }

   private static void advanceScreen() {
      commandSource = 1;
      if (currentScreenId() == 2149) {
         changeScreen(2001, false);
         return;
      }

      pushScreenId(2001);
   }

   private static void finishRound(boolean won) {
      if (won) {
         if (modeKind != 5 && modeKind != 6) {
            if (boardKind == 1) {
               flagB = true;
            } else {
               switch (mode) {
               case 0:
               case 1:
               case 2:
               case 5:
                  if (!flagC) {
                     flagB = true;
                  }
                  break;
               default:
                  break;
               }
            }
         } else if (baseIndex > 0 && baseIndex >= levelTable[modeKind]) {
            flagB = true;
         } else {
            flagB = false;
         }

         for (int i = 0; i < 10; ++i) {
            if (hasFlag(i)) {
               setKeyBit(i);
            }
         }

         if (won && boardKind == 2) {
            // The bonus grows with the cell: cell 3 gives 5 + 15 = 20, doubled to 40 when flagB is
            // set.
            int bonus = 5 + currentCell * 5;
            if (flagB) {
               bonus <<= 1;
            }

            bestScore += bonus;
         }

         transitionState = 1;
      } else {
         transitionState = 2;
      }

      // Runs for wins and losses alike and keeps the highest baseIndex per modeKind for board kind
      // 1.
      if (boardKind == 1 && baseIndex > levelTable[modeKind]) {
         levelTable[modeKind] = baseIndex;
      }

   }

   private static void setPauseState(boolean pause) {
      if (!pause) {
         resetCommand();
         hasSavedGame = false;
      }

      // hasSavedGame makes repeated pauses install command 7 only once; unpausing clears it, so
      // the next pause installs it again.
      if (pause && !hasSavedGame) {
         resetCommand();
         setCommand(7, 0);
         hasSavedGame = true;
      }

   }

   private static void resetDefaults() {
      saveData[3] = 1;
      saveData[4] = 0;
      saveData[5] = 0;
      loadRoptResource();
   }
}
