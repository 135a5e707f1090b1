import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

   private static void drawScreen(int screenId) {
      if (screenId == 0) {
         drawScene(-1);
         // fade in and out over a 3000-tick cycle, in 1/1024 steps
         int fadeIn = (6000 - bossTimer) % 3000;
         int fadeOut = 3000 - (6000 - bossTimer) % 3000;
         if (fadeIn > 1024) {
            fadeIn = 1024;
         }

         if (fadeOut > 1024) {
            fadeOut = 1024;
         }

         int alpha = 1024 - ((1024 - (1024 - fadeIn) * (1024 - fadeIn) >> 10) + ((1024 - fadeOut) * (1024 - fadeOut) >> 10));
         // After 3000 ticks, sprite 467 is drawn and alpha 1024 maps to y 173 instead of 219.
         if (bossTimer > 3000) {
            drawSprite(467, 120, alpha * 173 >> 10, 33, 0);
            return;
         }

         drawSprite(53, 120, alpha * 219 >> 10, 33, 0);
         return;
      }

      if (screenId != 2096 && screenId != 2101 && !needsExtraStep(screenId)) {
         if (screenId != 2080 && screenId != 2162) {
            if (screenId == 2161) {
               // The nested call already paints the canvas, which is why line 245 skips painting
               // for 2161.
               drawScreen(previousScreen());
            } else if (screenId != 2064 && screenId != 2069) {
               if (screenId == 2149) {
                  paintEvent();
               } else {
                  drawGameScreen(screenId);
               }
            } else {
               // Screen 2101 is drawn underneath first and then cleared over, before the menu
               // panels are drawn.
               drawScreen(2101);
               fillBackground();
               if (ladderCount == 0) {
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
                  int panelWidth = max(maxWidth, 150);
                  int panelX = 120 - (panelWidth >> 1);
                  int panelHeight = labelCount * itemHeight + 30;
                  drawPanel(22, panelX, 160 - (panelHeight >> 1), panelWidth, panelHeight, true);
                  // Centres the rows vertically on the 320 pixel screen and lands on the middle of
                  // the first row: 3 rows of 30 give 115 + 15 = 130.
                  int y = (320 - labelCount * itemHeight >> 1) + itemHeight / 2;

                  for (int i = 0; i < 3; ++i) {
                     String label;
                     if ((label = stageLabel(i)) != null) {
                        // facing is compared with the raw index i, so a null label moves the
                        // following rows up without changing their index.
                        drawFramedPanel(120, y, frameWidth, facing == i);
                        // 16777215 is 0xFFFFFF, white.
                        bufferGraphics.setColor(16777215);
                        drawText(1024, label, 120, y - (textHeight >> 1), 17);
                        y += itemHeight;
                     }
                  }
               } else if (ladderCount == 2) {
                  drawPanel(22, 10, 40, 220, 240, true);
                  int listHeight = 225 - getFontHeight(1024);
                  drawPanel(31, 20, 55 + getFontHeight(1024) + 10, 200, listHeight - 25, true);
                  bufferGraphics.setColor(16777215);
                  drawText(1024, labels[63], 120, 55, 17);
               } else {
                  drawPanel(22, 10, 35, 220, 275, true);
                  drawAligned(1032, 54, 23, 3, 0);
                  String scoreText = "" + animationFrame;
                  int scoreWidth = 11 + measureText(5, scoreText) + 10;
                  drawSprite(500, 230 - scoreWidth, 35, 6, 0);
                  drawText(5, scoreText, 230 - scoreWidth + 11 + 5, 35 - (getFontHeight(5) >> 1), 20);
               }

               if (ladderCount == 1) {
                  // Each row holds half the slots, each icon followed by an 11 pixel gap. Starting
                  // at 120 minus (width + 5) centres two icons per row, and the extra shift makes
                  // room for four when there are 8 slots.
                  int x = 120 - (getSpriteWidth(468) + 5);
                  if ((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1) {
                     x -= getSpriteWidth(468) + 11;
                  }

                  int y = 235;
                  int placed = 0;
                  drawPanel(31, 20, 128, 200, 90, true);

                  // There are eight slots only when eventTimes[0] is 1 on board kind 2 or screen
                  // 2064, otherwise four. The same test repeats in every loop below, and all
                  // copies must stay in step.
                  for (int i = 0; i < ((bossPhase != 2 && peekScreen() != 2064 || eventTimes[0] != 1) ? 4 : 8); ++i) {
                     if (i == ((bossPhase != 2 && peekScreen() != 2064 || eventTimes[0] != 1) ? 4 : 8) / 2) {
                        y += 8 + getSpriteHeight(468);
                        x = 120 - (getSpriteWidth(468) + 5);
                        if ((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1) {
                           x -= getSpriteWidth(468) + 11;
                        }
                     }

                     // Backing frames are drawn for every slot, filled or not, with a 6 pixel
                     // margin around each icon.
                     drawPanel(31, x - 6, y - 6, getSpriteWidth(468) + 12, getSpriteHeight(468) + 12, true);
                     x += 11 + getSpriteWidth(468);
                  }

                  x = 120 - (getSpriteWidth(468) + 5);
                  if ((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1) {
                     x -= getSpriteWidth(468) + 11;
                  }

                  y = 235;

                  // Only filled slots are drawn, packed in order by placed, so an empty slot in
                  // the middle of eventTypes leaves no gap; a slot value n draws sprite 467 + n.
                  for (int i = 0; i < ((bossPhase != 2 && peekScreen() != 2064 || eventTimes[0] != 1) ? 4 : 8); ++i) {
                     int spriteIndex;
                     if ((spriteIndex = eventTypes[i] - 1) >= 0) {
                        drawSprite(spriteIndex + 468, x, y, 20, 0);
                        x += 11 + getSpriteWidth(468);
                        ++placed;
                        if (placed == ((bossPhase != 2 && peekScreen() != 2064 || eventTimes[0] != 1) ? 4 : 8) / 2) {
                           y += 8 + getSpriteHeight(468);
                           x = 120 - (getSpriteWidth(468) + 5);
                           if ((bossPhase == 2 || peekScreen() == 2064) && eventTimes[0] == 1) {
                              x -= getSpriteWidth(468) + 11;
                           }
                        }
                     }
                  }
               }

               if (ladderCount == 3) {
                  drawPanel(31, 20, 170, 200, 96, true);
               }
            }
         } else {
            drawScreen(previousScreen());
            fillBackground();
         }
      } else {
         drawScene(screenId);
         if (screenId == 2101) {
            renderAllNodes(0, 0);
         }

         if (needsExtraStep(screenId)) {
            fillBackground();
            if (spellActive) {
               // layout records are 11 ints: x, y, type, ...
               for (int i = 0; i < 979; i += 11) {
                  int x = (staminaTimer >> 12) + questTargets[i];
                  int y = (hungerLevel >> 12) + questTargets[i + 1];
                  int type;
                  if ((type = questTargets[i + 2]) > 14 && type <= 21) {
                     drawStageMarker(type - 14, x, y);
                  }
               }
            }
         }
      }

      if (screenId != 2161) {
         drawSprites();
      }

   }

   private static void drawItem(int kind, int id, int x, int y, int width, int height) {
      if (kind == 1000) {
         if (id == 1001) {
            if (!levelLoaded) {
               bufferGraphics.setColor(6989998);
               bufferGraphics.fillRect(0, 0, 240, 320);
               return;
            }

            drawBackdrop(-1);
            drawTitleBar();
            if (!menuVisible) {
               // Without a game over and a focus, choice is 0 and measureMenu returns 118, which
               // is where sprite 53 is placed.
               int choice = confirmPending && menuCount >= 0 ? menuItems[menuCount] : 0;
               int menuY = measureMenu(100, choice);
               if (choice != 0) {
                  int labelIndex = itemWidth;
                  // Shift binds after subtraction, so this is (menuY - font height) / 2, which
                  // centres the label in a band menuY high.
                  int textY = menuY - getFontHeight(1025) >> 1;
                  if (labelIndex != -1) {
                     bufferGraphics.setColor(12315641);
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
         // levelData, and [3] a label index.
         String text = labels[levelMonsters[2741 + ((id << 2) + 3)]];
         if (levelMonsters[2741 + (id << 2)] == 4) {
            text = replaceParam(labels[197], text, 1);
            // The second placeholder shows labels[9] only when the saved byte is exactly 1, and
            // labels[10] for any other value.
            text = replaceParam(text, levelData[levelMonsters[2741 + ((id << 2) + 1)]] == 1 ? labels[9] : labels[10], 2);
         } else if (levelMonsters[2741 + (id << 2)] == 5) {
            text = replaceParam(labels[197], text, 1);
            text = replaceParam(text, "", 2);
         }

         int frameWidth = measureText(1024, text) + 30;
         int selected = inputHistory[menuTop];
         int itemHeight = getCurrentItemY();
         int textHeight = getFontHeight(1024);
         if (levelMonsters[2741 + (id << 2)] != 5) {
            drawFramedPanel(x, y + (itemHeight >> 1), frameWidth, id == selected);
            bufferGraphics.setColor(16743282);
            drawText(1024, text, x, y + (itemHeight - textHeight >> 1), 17);
            return;
         }

         if (id == selected) {
            // Kind 5 widens the frame by 80 and moves the text 40 to the left, leaving room for
            // the grid drawn from levelData[1].
            drawFramedPanel(x, y + (itemHeight >> 1), frameWidth + 80, true);
         } else {
            drawFramedPanel(x, y + (itemHeight >> 1), frameWidth + 80, false);
         }

         int textX = x - 40;
         bufferGraphics.setColor(16743282);
         drawText(1024, text, textX, y + (itemHeight - textHeight >> 1), 17);
         drawGrid(textX + (measureText(1024, text) >> 1), y + (itemHeight - textHeight >> 1), getFontHeight(1024), levelData[1]);
      } else if (kind != 2000 && kind == 3000) {
         if (id == 2) {
            drawPanel(22, x, y, width, height, true);
            if (peekScreen() == 2080 && moveTimer == 1) {
               drawSprite(499, x + (width >> 1), y + 13, 33, 0);
               return;
            }
         } else if (id == 4) {
            drawPanel(1057, x, y, width, height, true);
            if (attackTimer != 9) {
               drawSprite(1066, x + width * 3 / 5, y + height - 3, 20, 0);
               return;
            }

            // Mirrors the x used above: x + width minus 3/5 of the width sits at 2/5 of the width.
            drawSprite(1066, x + width - width * 3 / 5, y + height - 3, 20, 4);
         } else if (id == 3) {
            int baseWidth = minX;
            int barSize = checkpointX;
            int headerHeight = getFontHeight(1024) + 18;
            drawPanel(22, x, y, width, height, true);
            // The inner panel is inset by baseWidth / 20 on each side, and its bottom margin is at
            // least 10 pixels.
            drawPanel(31, x + baseWidth / 20, y + headerHeight, width - baseWidth / 10, height - max(barSize / 10, 10) - headerHeight, true);
         }
      }

   }

   private static int measureMenu(int type, int value) {
      if (type == 100) {
         if (value == 0) {
            return 118;
         }

         int height;
         if (peekScreen() != 2064 && peekScreen() != 2069) {
            height = getFontHeight(1025) << 1;
         } else {
            height = getFontHeight(1025);
         }

         // Example: a font height of 12 doubles to 24, and 24 + 12 = 36; the added gap never drops
         // under 5.
         return height + max(height >> 1, 5);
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
      loading = true;
      resetMenu();
      unloadModules(-2);
      needsCursor = true;
      setPauseState(true);
   }

   private static void resetState() {
      loading = true;
      resetNodes();
      resetMenu();
      unloadModules(8);

      for (int i = 0; i < 5; ++i) {
         // Addition binds before the shift, so this shifts by i + 23 and covers bits 23 to 27.
         unloadModules(1 << i + 23);
      }

      unloadModules(16);
      popScreen();
      levelMonsters[2827] = 2;
      selectMenuItem();
   }

   private static void applyScreenFlags(int screenId) {
      if (screenId == 2096) {
         loadModules(4);

         for (int bit = 7; bit <= 22; ++bit) {
            if (bit == 7 || bit == 16 || bit == 17 || bit == 8) {
               loadModules(1 << bit);
            }
         }
         return;
      }

      if (screenId == 2101) {
         loadModules(4);
         // These are bits 28 and 29.
         loadModules(268435456);
         loadModules(536870912);
         loadModules(64);

         for (int bit = 7; bit <= 22; ++bit) {
            loadModules(1 << bit);
         }
         return;
      }

      if (screenId == 2001) {
         unloadModules(64);

         for (int bit = 7; bit <= 22; ++bit) {
            unloadModules(1 << bit);
         }

         loadModules(8);

         for (int i = 0; i < 5; ++i) {
            if (bossPhase == 2) {
               // On board kind 2 only the bit for the current cell's direction is set; other
               // boards always get bit 23. A direction outside 0 to 4 sets none.
               if (i == menuActionFor(collectedGems)) {
                  loadModules(1 << i + 23);
               }
            } else if (i == 0) {
               loadModules(1 << i + 23);
            }
         }

         loadModules(16);
      }

   }

   private static void setBoardMode() {
      bossX = 16;
      bossPhase = 2;
      loading = true;
   }

   private static void advanceScreen() {
      bossX = 1;
      if (peekScreen() == 2149) {
         changeScreen(2001, false);
         return;
      }

      pushScreen(2001);
   }

   private static void finishRound(boolean won) {
      if (won) {
         if (bossY != 5 && bossY != 6) {
            if (bossPhase == 1) {
               ropeActive = true;
            } else {
               switch (ropeLength) {
               case 0:
               case 1:
               case 2:
               case 5:
                  if (!swinging) {
                     ropeActive = true;
                  }
                  break;
               default:
                  break;
               }
            }
         } else if (position > 0 && position >= gemStates[bossY]) {
            ropeActive = true;
         } else {
            ropeActive = false;
         }

         for (int i = 0; i < 10; ++i) {
            if (hasFlag(i)) {
               setKeyBit(i);
            }
         }

         if (won && bossPhase == 2) {
            // The bonus grows with the cell: cell 3 gives 5 + 15 = 20, doubled to 40 when ropeActive is
            // set.
            int bonus = 5 + collectedGems * 5;
            if (ropeActive) {
               bonus <<= 1;
            }

            pulseRadius += bonus;
         }

         explosionTimer = 1;
      } else {
         explosionTimer = 2;
      }

      // Runs for wins and losses alike and keeps the highest position per bossY for board kind
      // 1.
      if (bossPhase == 1 && position > gemStates[bossY]) {
         gemStates[bossY] = position;
      }

   }

   private static void setPauseState(boolean pause) {
      if (!pause) {
         stopPlayer();
         exploding = false;
      }

      // exploding makes repeated pauses install command 7 only once; unpausing clears it, so
      // the next pause installs it again.
      if (pause && !exploding) {
         stopPlayer();
         playMusic(7, 0);
         exploding = true;
      }

   }

   private static void resetDefaults() {
      levelData[3] = 1;
      levelData[4] = 0;
      levelData[5] = 0;
      saveOptions();
   }
}
