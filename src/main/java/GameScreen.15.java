import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state lives in static fields, so every instance shares one board. Cells are indexed
 * row*8+col (row<<3|col) on an 8-column grid.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

   private static int[] raster;
   private static int rasterWidth;
   private static int rasterHeight;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatChunk = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static int fontHeight;
   private static int offX = 0;
   private static int offY = 0;
   private static int frameCount2;
   private static int frameCount3;
   private static int cooldown;
   private static int cursorX2;
   private static int clockMillis;
   private static boolean hasSave;
   private static int lives;
   private static byte[] saveData;
   private static short[] stateTable;
   private static byte colorType2;
   private static boolean paused3 = false;
   private static boolean blinkPressed;
   private static int stars;
   private static int design;
   private static int effectCol;
   private static int effectY;
   private static int effectSpeed;
   private static int elapsedTime2;
   private static int hintIndex;
   private static int hintCard;
   private static int highScore;
   private static int startBonusDelay;
   private static int accumulatedScroll;
   private static int flingAccumulator;
   private static boolean dirty3;
   private static int cutsceneStep;
   private static int pendingAction;
   private static boolean moveLocked;
   private static int activePanel;
   private static int boardWidth;
   private static int gameMode;
   private static byte[] codeTable;
   private static int[] flags2;
   private static int matchCount;
   private static int cursorCol;
   private static int cursorRow2;
   private static int clearTimer;
   private static boolean blockLanded;
   private static boolean isSweeping;
   private static int fallTimer;
   private static int flashTimer;
   private static int bonusTimer2;
   private static int baseIndex;
   private static int progressValue;
   private static boolean blastActive;
   private static int dropStep;
   private static int chainCount;
   private static int pendingColumn;
   private static boolean isLocked;
   private static int effectTimer;
   private static int debitCount;
   private static boolean finishBlocked;
   private static boolean altFinishBlocked;
   private static boolean cellFlagged;
   private static boolean specialArmed;
   private static boolean buttonDown;
   private static boolean hintVisible;
   private static int bonusValue;
   private static int pendingSwap;
   private static int moveCount;
   private static int rowHeight;
   private static boolean[] usedSlots;
   private static int attempts;
   private static int captureCounter;
   private static int bonusPhase;
   private static int bonusStep;
   private static int animTimer;
   private static int delayTimer;
   private static boolean activeFlag;
   private static int activeCell;
   private static boolean cutscene;
   private static int bonusCount2;
   private static boolean bonusFlag;
   private static boolean refreshPending;
   private static int hoverIndex;
   private static int[] baseTable;
   private static byte[] tileBytes;
   private static int nextLevelDelay;
   private static int nextLevelTimer;
   private static boolean chainActive;
   private static boolean finishDeferred;
   private static int[] boardSnapshot;
   private static int[] colorTable;
   private static boolean isBonusPhase;
   private static boolean specialUsed;
   private static int dropStep2;
   private static int dropRandom;
   private static int armor;
   private static int shield;
   private static boolean levelCleared;
   private static int baseY;
   private static int[] levelLocks;
   private static int[] recentStamps;
   private static int[] colorUse;
   private static int recentCount;
   private static int colorsUsed;
   private static int charClass;
   private static boolean isRecording;
   private static int replayOffset;
   private static int accumulator2;


   /**
    * Applies one settling step after a move. Matched cells are emptied, the two card groups are
    * moved one step toward their edges and toward the middle columns, and the score is banked. If
    * nothing can move any more, the end-of-turn rules run.
    */
   private static void settleBlocks() {
      // Face-up cells are the ones marked by the last match. Emptying them to -1 first gives the
      // moves below gaps to fill.
      for(int var0 = getCellCount() - 1; var0 >= 0; --var0) {
         if(isFaceUp(var0)) {
            flags2[var0] = -1;
         }
      }

      int var0;
      // Walking upward, an empty cell pulls down the non-selected card above it, so a gap climbs
      // the column. The walk stops at 8 because row 0 has nothing above it.
      for(var0 = getCellCount() - 1; var0 >= 8; --var0) {
         if(getCard(var0) == -1 && isNotSelected(var0 - 8)) {
            flags2[var0] = flags2[var0 - 8];
            flags2[var0 - 8] = -1;
         }
      }

      // This mirrors the pass above. Selected cards rise into empty cells, so non-selected cards
      // settle at the bottom row and selected cards settle at row 0.
      for(var0 = 0; var0 < getCellCount() - 8; ++var0) {
         if(getCard(var0) == -1 && isSelected(var0 + 8)) {
            flags2[var0] = flags2[var0 + 8];
            flags2[var0 + 8] = -1;
         }
      }

      int var2;
      boolean var3;
      boolean var4;
      int var5;
      int var6;
      int var7;
      // Columns 3 to 1 pull from their left neighbour and columns 4 to 6 pull from their right, so
      // content closes toward the middle. Columns 0 and 7 only give. Each card moves at most one
      // column per call.
      for(var0 = 3; var0 > 0; --var0) {
         var2 = getCellCount() - 8 + var0;
         var3 = true;

         // The loop stops at the first cell that fails the test, leaving var3 false. So var3 stays
         // true only when the column holds no non-selected card.
         for(var5 = 0; var5 < getRowCount() && (var3 = getCard(var5 << 3 | var0) == -1 || isSelected(var5 << 3 | var0)); ++var5) {
            ;
         }

         if(var3) {
            for(var5 = 0; var5 < getRowCount(); ++var5) {
               var6 = var2 - (var5 << 3);
               if(!isSelected(var6 - 1) && getCard(var6) == -1) {
                  flags2[var6] = flags2[var6 - 1];
                  flags2[var6 - 1] = -1;
               }
            }
         }

         var4 = true;

         // The same emptiness test, this time for the selected group.
         for(var6 = 0; var6 < getRowCount() && (var4 = getCard(var6 << 3 | var0) == -1 || isNotSelected(var6 << 3 | var0)); ++var6) {
            ;
         }

         if(var4) {
            var6 = var0;

            for(var7 = 0; var7 < getRowCount(); ++var7) {
               var5 = var6 + (var7 << 3);
               if(isSelected(var5 - 1) && getCard(var5) == -1) {
                  flags2[var5] = flags2[var5 - 1];
                  flags2[var5 - 1] = -1;
               }
            }
         }
      }

      for(var0 = 4; var0 < 7; ++var0) {
         var2 = getCellCount() - 8 + var0;
         var3 = true;

         for(var5 = 0; var5 < getRowCount() && (var3 = getCard(var5 << 3 | var0) == -1 || isSelected(var5 << 3 | var0)); ++var5) {
            ;
         }

         if(var3) {
            for(var5 = 0; var5 < getRowCount(); ++var5) {
               var6 = var2 - (var5 << 3);
               if(!isSelected(var6 + 1) && getCard(var6) == -1) {
                  flags2[var6] = flags2[var6 + 1];
                  flags2[var6 + 1] = -1;
               }
            }
         }

         var4 = true;

         for(var6 = 0; var6 < getRowCount() && (var4 = getCard(var6 << 3 | var0) == -1 || isNotSelected(var6 << 3 | var0)); ++var6) {
            ;
         }

         if(var4) {
            var6 = var0;

            for(var7 = 0; var7 < getRowCount(); ++var7) {
               var5 = var6 + (var7 << 3);
               if(isSelected(var5 + 1) && getCard(var5) == -1) {
                  flags2[var5] = flags2[var5 + 1];
                  flags2[var5 + 1] = -1;
               }
            }
         }
      }

      updateEnabledMask();

      for(var0 = 0; var0 < getCellCount(); ++var0) {
         clearFaceUp(var0);
         clearLocked(var0);
      }

      // Points gathered by accumulateScore during the move are added once here. bonusTimer2 is
      // then zeroed so the next call cannot count them again.
      baseIndex += bonusTimer2;
      progressValue += bonusTimer2;
      var7 = charClass;
      // In mode 2 with class 5, banked points move replayOffset down while recording and up
      // otherwise.
      if(gameMode == 2 && var7 == 5 && bonusTimer2 > 0) {
         if(isRecording) {
            replayOffset -= bonusTimer2;
         } else {
            replayOffset += bonusTimer2;
         }

         if(gameMode == 2 && var7 == 5) {
            accumulator2 = 0;
         }
      }

      if(bonusTimer2 > 0) {
         bonusValue = bonusTimer2;
      }

      bonusTimer2 = 0;
      flashTimer = 0;
      var0 = 0;
      boolean var8 = false;

      // var8 becomes true if any card can still take one vertical step. The second scan is skipped
      // once the first scan finds one.
      label471: {
         while(var0 < getCellCount() - 8) {
            if(getCard(var0) != -1 && !isSelected(var0) && getCard(var0 + 8) == -1) {
               var8 = true;
               break label471;
            }

            ++var0;
         }

         for(var0 = getCellCount() - 1; var0 >= 8; --var0) {
            if(getCard(var0) != -1 && isSelected(var0) && getCard(var0 - 8) == -1) {
               var8 = true;
               break;
            }
         }
      }

      // While anything can still settle, clearTimer 75 meets the ">= 75" input threshold and the
      // selection preview is refreshed.
      if(var8 || hasPossibleMove()) {
         clearTimer = 75;
         refreshCursorSelection();
      } else {
         cellFlagged = false;
         blastActive = false;
         isSweeping = false;
         blockLanded = false;
         clearTimer = 0;
         refreshCursorSelection();
         if(activePanel == 1 && bonusFlag) {
            bonusFlag = false;
            boolean var9 = true;
            if(chainCount > 1) {
               if(moveCount != 2 && (gameMode != 2 || charClass != 5)) {
                  // While no playable cell exists and chain rows remain, a full row of 8 is dealt.
                  // A failed cascade ends the round as lost, which sets cutscene and stops the
                  // loop.
                  while(!isStuck() && !cutscene && chainCount > 1) {
                     for(var0 = 0; var0 < 8; ++var0) {
                        dealCard(var0, true, false);
                     }

                     if(!processCascade(true)) {
                        var9 = false;
                        finishRound2(false);
                     }
                  }
               } else if(!processCascade(true)) {
                  var9 = false;
                  finishRound2(false);
               } else {
                  for(var0 = 0; var0 < 8; ++var0) {
                     dealCard(var0, true, false);
                  }

                  if(chainCount == 1) {
                     dropStep = 0;
                  }

                  while(!isStuck() && !cutscene) {
                     if(!processCascade(true)) {
                        var9 = false;
                        finishRound2(false);
                     } else if(chainCount > 1) {
                        for(var0 = 0; var0 < 8; ++var0) {
                           dealCard(var0, true, false);
                        }
                     } else {
                        var9 = false;
                        finishRound2(true);
                     }
                  }
               }
            } else {
               var9 = false;
               finishRound2(true);
            }

            // var9 stays true only if no finish was triggered.
            if(var9) {
               refreshCursorSelection();
            }
         } else if(activePanel == 2) {
            // On panel 2, exactly zero remaining debitCount wins. Otherwise the round ends lost
            // once no playable cell is left.
            if(debitCount == 0) {
               finishRound2(true);
            } else if(!isStuck()) {
               finishRound2(false);
            } else {
               refreshCursorSelection();
            }
         }
      }

   }

   /**
    * Input is accepted only in the bonus phase, outside a cutscene, unlocked, and with no landing
    * pending or clearTimer at 75 or more. dropCursorBlock and resetAt use the same guard.
    */
   private static void shiftPiece(int var0, int var1) {
      if(isBonusPhase && !cutscene && (!blockLanded || clearTimer >= 75) && !isLocked) {
         if(cursorRow2 + var1 >= 0 && cursorRow2 + var1 < getRowCount()) {
            moveCursor(var0, var1, moveLocked, true);
            return;
         }

         // Stepping past the bottom row pulls in new rows, unless the move is locked or the game
         // is in mode 2 with class 5. When saveData[5] is 1, moveCursor gets the step instead.
         if(cursorRow2 + var1 >= getRowCount() && !moveLocked && (gameMode != 2 || charClass != 5)) {
            if(saveData[5] != 1) {
               fillRowsUp();
            } else {
               moveCursor(var0, var1, moveLocked, true);
            }
         } else {
            label26: {
               // Stepping above row 0 refills only on panel 3.
               if(activePanel == 3) {
                  if(cursorRow2 + var1 < 0 && !moveLocked) {
                     if(saveData[5] != 1) {
                        fillRowsDown();
                     } else {
                        moveCursor(var0, var1, moveLocked, true);
                     }
                     break label26;
                  }
               }

               if(saveData[5] == 1 && cursorRow2 + var1 < 0 && !moveLocked && activePanel != 3) {
                  moveCursor(var0, var1, moveLocked, true);
               }
            }
         }

      }
   }

   private static void dropCursorBlock() {
      if(isBonusPhase && !cutscene && (!blockLanded || clearTimer >= 75) && !isLocked && pendingSwap == -1) {
         // For example, row 2, column 5 gives index 21.
         int var0 = (cursorRow2 << 3) + cursorCol;
         placeBlock(var0, false);
      }
   }

   private static void placeBlock(int var0, boolean var1) {
      // Empty cells are ignored. On panel 2 no placement is taken while a landing is pending.
      if((activePanel != 2 || !blockLanded) && var0 < getCellCount() && getCard(var0) != -1) {
         chainActive = false;
         // Unless var1 is set, the previous move is settled first, so the new group is measured on
         // the current board.
         if(!var1) {
            settleBlocks();
         }

         // captureCounter counts every placement on a card, while attempts counts only successful
         // ones. getScorePercent compares the two.
         ++captureCounter;

         int var3;
         for(var3 = 0; var3 < getCellCount(); ++var3) {
            clearFaceUp(var3);
         }

         matchCount = 0;
         // This copy is taken before any marking and goes to boardSnapshot only on success.
         if(activePanel == 2) {
            System.arraycopy(flags2, 0, colorTable, 0, getCellCount());
         }

         boolean var4 = false;
         boolean var2 = false;
         int var5;
         // Codes below 16 are colours and are flood-filled. Codes 16–25 and 27 sweep kind code-16,
         // and codes 22–24 and 27 set the flag passed to updateHint. Code 26 only records
         // pendingColumn.
         if((var5 = getCard(var0)) < 16) {
            floodFill(var0, getCard(var0), true);
         } else if(var5 < 25) {
            var2 = var5 >= 22;
            sweepCards(var0, var5 - 16, true);
            var4 = true;
            specialArmed = false;
         } else if(var5 < 26) {
            sweepCards(var0, var5 - 16, true);
            var4 = true;
            specialArmed = false;
         } else if(var5 == 26) {
            pendingColumn = var0;
            effectTimer = 0;
            specialArmed = false;
         } else if(var5 == 27) {
            sweepCards(var0, var5 - 16, true);
            var4 = true;
            specialArmed = false;
            chainActive = true;
            var2 = true;
         }

         // A move succeeds with 3 or more linked cells or any sweep. A failed move clears the
         // marks, sets clearTimer to 150 and draws shield from nextRandom() % 4.
         if(!(blockLanded = matchCount >= 3 || var4)) {
            for(var3 = 0; var3 < getCellCount(); ++var3) {
               clearFaceUp(var3);
            }

            matchCount = 0;
            blockLanded = true;
            clearTimer = 150;
            levelCleared = true;
            armor = 0;
            shield = nextRandom() % 4;
         } else {
            bonusCount2 = matchCount;
            applyCellEffect(var0);
            // This is a ring of the last five times: recentCount keeps growing and the slot is
            // taken modulo 5.
            recentStamps[recentCount % 5] = clockMillis;
            ++recentCount;
            int var6;
            if((var6 = getCard(var0)) < 6) {
               // A colour counts toward colorsUsed the first time it is used. Later uses only
               // refresh its timestamp.
               if(colorUse[var6] == 0) {
                  ++colorsUsed;
               }

               colorUse[var6] = clockMillis;
            }

            ++attempts;
            ++moveCount;
            hintVisible = false;
            if(var4) {
               usedSlots[var5 - 16] = false;
               specialUsed = true;
               dropStep2 = 0;
               dropRandom = nextRandom() % 4;
            }

            if(activePanel == 2) {
               var6 = matchCount;
               System.arraycopy(colorTable, 0, boardSnapshot, 0, getCellCount());
               nextLevelDelay = baseIndex;
               nextLevelTimer = var6;
               buttonDown = true;
            }

            accumulateScore(matchCount);
            debitCount -= matchCount;
            resetTimerFlag();
            // On panel 4, 7 or more cells start bonus mode with a 1000 delay, and 5 or 6 cells set
            // a 3000 delay.
            if(activePanel == 4) {
               if(matchCount >= 7) {
                  startBonusMode();
               } else if(matchCount >= 5) {
                  setDropDelay(true);
               }
            } else if(activePanel == 1) {
               bonusFlag = true;
            }
         }

         updateHint(matchCount, var2, var5);
      }

   }

   /**
    * Spawns sprites, sounds and a moving node for a resolved move. A cell of -1 skips the per-cell
    * effects but still resets the flags.
    */
   private static void applyCellEffect(int var0) {
      clearTimer = 0;
      activeFlag = true;
      activeCell = -1;
      if(var0 > -1) {
         int var1;
         if((var1 = getCard(var0) - 16) >= 0) {
            if(var1 == 8) {
               blastActive = true;
               cellFlagged = true;
               activeCell = var0;
               addRingSprites(var0);
               // A negative clearTimer keeps the ">= 0" test below false, so no unit sprites spawn
               // during a blast. It also stays under the input threshold of 75.
               clearTimer = -225;

               for(var1 = 0; var1 < getCellCount(); ++var1) {
                  clearLocked(var1);
               }

               var1 = 39;
               playSoundEffect(39, 1, 1);
            } else if(var1 == 7) {
               blastActive = true;
               cellFlagged = true;
               activeCell = var0;
               addDoubleRingSprites(var0);
               clearTimer = -225;

               for(var1 = 0; var1 < getCellCount(); ++var1) {
                  clearLocked(var1);
               }

               var1 = 40;
               playSoundEffect(40, 1, 1);
            } else if(var1 == 11) {
               blastActive = true;
               cellFlagged = true;
               activeCell = var0;
               addDoubleRingSprites(var0);
               addIconSprite(var0);
               clearTimer = -225;

               for(var1 = 0; var1 < getCellCount(); ++var1) {
                  clearLocked(var1);
               }

               var1 = 40;
               playSoundEffect(40, 1, 1);
            } else if(var1 != 9 && var1 != 10) {
               addIconSprite(var0);
               if(var1 < 6) {
                  var1 = 42;
                  playSoundEffect(42, 1, 1);
               }

               var1 = 41;
               playSoundEffect(41, 1, 1);
            } else {
               addRouteMarker(var0, activeCell);
               if(var1 == 9) {
                  var1 = 43;
                  playSoundEffect(43, 1, 1);
               } else if(var1 == 10) {
                  var1 = 44;
                  playSoundEffect(44, 1, 1);
               }
            }
         }

         // Positions are fixed point with 12 fractional bits. Since + binds tighter than <<, the
         // whole pixel sum is shifted. For example, column 2 gives 8+56+14=78, the centre of a
         // 28-pixel cell, stored as 78<<12.
         int var2 = 8 + var0 % 8 * 28 + 14 << 12;
         int var3 = baseY + var0 / 8 * 27 << 12;
         // The vertical speed points toward line baseY+fontHeightFor(7). Its sign is kept and its
         // size is capped at 327680.
         int var4 = (baseY + fontHeightFor(7) << 12) - var3;
         addNode(14, 1000, var2, var3, 0, 491520 - var2, signum(var4) * minOf(absOf(var4), 327680));
      }

      for(int var1 = 0; var1 < getCellCount(); ++var1) {
         // The special cell that fired is skipped. Colour cells in the group get effects.
         if((var1 != var0 || getCard(var0) < 16) && isFaceUp(var1)) {
            // Groups of 4–5 get 2 sprites at speed 4, groups of 6–7 get 3 at speed 5, and groups
            // of 8 or more get 4 at speed 6.
            if(matchCount >= 4 && getCard(var1) < 6 && clearTimer >= 0) {
               int var2 = 2;
               int var4 = 4;
               if(matchCount >= 6) {
                  var4 = 5;
                  var2 = 3;
               }

               if(matchCount >= 8) {
                  var4 = 6;
                  var2 = 4;
               }

               for(int var5 = 0; var5 < var2; ++var5) {
                  addUnitSprite(var1, getCard(var1), var4, activeCell);
               }

               for(var4 = 0; var4 < 2; ++var4) {
                  addBeamSprite(var1, 500, activeCell);
                  addFlashSprite(var1, nextRandom() % 3, 3000);
               }
            } else {
               addRouteMarker(var1, activeCell);
               if(chainActive) {
                  for(int var2 = 0; var2 < 2; ++var2) {
                     addBeamSprite(var1, 500, activeCell);
                     addFlashSprite(var1, nextRandom() % 3, 3000);
                  }
               }
            }
         }
      }

   }

   private static void startBonusMode() {
      bonusPhase = 0;
      bonusStep = 0;
      setDropDelay(false);
   }

   private static void setDropDelay(boolean var0) {
      delayTimer = var0?3000:1000;
   }

   private static void markPendingRefresh() {
      refreshPending = true;
      animTimer = 0;
   }

   private static int getScorePercent() {
      // For example, 3 successes in 4 attempts gives 75. The result is 0 before any attempt.
      return captureCounter > 0?100 * attempts / captureCounter:0;
   }

   /**
    * Adds the table score for a group to bonusTimer2. A count of 0 adds nothing. A count of 55
    * gives index 54, which adds baseTable[49] + 4 * 1000.
    */
   private static void accumulateScore(int var0) {
      flashTimer = 0;
      if(--var0 >= 0) {
         if(var0 < 50) {
            bonusTimer2 += baseTable[var0];
         } else {
            bonusTimer2 += baseTable[49] + (var0 - 50) * 1000;
         }

      }
   }

   private static void resetAt(int var0, int var1) {
      if(isBonusPhase && !cutscene && (!blockLanded || clearTimer >= 75) && !isLocked && !isAdjacentFilled(var0, var1)) {
         matchCount = 0;

         for(int var2 = 0; var2 < getCellCount(); ++var2) {
            clearFaceUp(var2);
            clearLocked(var2);
         }

         hoverIndex = -1;
      }
   }

   /**
    * Maps pixels to a cell. For example, x=100, y=baseY+60 gives column 92/28=3 and row 60/27=2.
    */
   private static boolean isAdjacentFilled(int var0, int var1) {
      var0 -= 8;
      var1 -= baseY;
      int var2 = var0 / 28;
      int var3 = var1 / 27;
      // Returns true when the cell or one of its four direct neighbours is locked. The edge checks
      // stop a neighbour from wrapping into the next row.
      if(var2 >= 0 && var2 < 8 && var3 >= 0 && var3 < getRowCount()) {
         int var4;
         if(isCellLocked(var4 = (var3 << 3) + var2)) {
            return true;
         } else if(var2 - 1 >= 0 && isCellLocked(var4 - 1)) {
            return true;
         } else if(var2 + 1 < 8 && isCellLocked(var4 + 1)) {
            return true;
         } else if(var3 - 1 >= 0 && isCellLocked(var4 - 8)) {
            return true;
         } else if(var3 + 1 < getRowCount() && isCellLocked(var4 + 8)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Outside panel 1, this deals cards for the rest of the row from dropStep. On panel 1 it
    * cascades instead, and a chainCount of 0 wins.
    */
   private static void fillRowsUp() {
      if(isBonusPhase) {
         if(activePanel != 1) {
            while(dropStep < 8) {
               if(chainCount > 1) {
                  dealCard(dropStep, true, false);
                  ++dropStep;
               } else {
                  dealCard(dropStep, true, true);
                  ++dropStep;
               }
            }

            fallTimer = rowHeight;
         } else if(chainCount > 0) {
            if(!processCascade(true)) {
               finishRound2(false);
            } else {
               for(int var0 = 0; var0 < 8; ++var0) {
                  dealCard(var0, true, false);
               }
            }
         } else {
            finishRound2(true);
         }
      }

   }

   /**
    * This is the panel-3 counterpart that deals from bonusStep, passing false where fillRowsUp
    * passes true.
    */
   private static void fillRowsDown() {
      if(activePanel == 3) {
         while(bonusStep < 8) {
            if(chainCount > 1) {
               dealCard(bonusStep, false, false);
               ++bonusStep;
            } else {
               dealCard(bonusStep, false, true);
               ++bonusStep;
            }
         }

         bonusPhase = rowHeight;
      }

   }

   /**
    * Returns true as soon as any playable cell exists: a special code (6 or more, except 32) or a
    * group of 3 or more. It returns false when no play is left.
    */
   private static boolean isStuck() {
      matchCount = 0;

      int var0;
      for(var0 = 0; var0 < getCellCount(); ++var0) {
         clearFaceUp(var0);
         clearLocked(var0);
      }

      for(var0 = 0; var0 < getCellCount(); ++var0) {
         if(getCard(var0) >= 6 && getCard(var0) != 32) {
            return true;
         }

         if(getCard(var0) != -1 && getCard(var0) != 32) {
            matchCount = 0;
            floodFill(var0, getCard(var0), false);
            if(matchCount >= 3) {
               matchCount = 0;

               for(int var1 = 0; var1 < getCellCount(); ++var1) {
                  clearFaceUp(var0);
                  clearLocked(var0);
               }

               return true;
            }
         }
      }

      // floodFill leaves marks, so they are cleared before returning.
      matchCount = 0;

      for(var0 = 0; var0 < getCellCount(); ++var0) {
         clearFaceUp(var0);
         clearLocked(var0);
      }

      return false;
   }

   /**
    * Rebuilds the highlight for the cell under the cursor without changing the board.
    */
   private static void refreshCursorSelection() {
      int var0 = (cursorRow2 << 3) + cursorCol;
      if(var0 != -1 && var0 < getCellCount()) {
         if(var0 < getCellCount() && getCard(var0) != -1) {
            for(int var1 = 0; var1 < getCellCount(); ++var1) {
               clearLocked(var1);
            }

            matchCount = 0;
            if(getCard(var0) < 16) {
               floodFill(var0, getCard(var0), false);
               blastActive = false;
            } else {
               sweepCards(var0, getCard(var0) - 16, false);
            }
         } else if(var0 < getCellCount() && getCard(var0) == -1) {
            for(int var2 = 0; var2 < getCellCount(); ++var2) {
               clearLocked(var2);
            }
         }

      } else {
         for(int var3 = 0; var3 < getCellCount(); ++var3) {
            clearLocked(var3);
         }

      }
   }

   /**
    * Uses the same column tests as the compaction in settleBlocks. It returns true if a further
    * call would still slide a bottom-row or top-row card toward the middle.
    */
   private static boolean hasPossibleMove() {
      int var1 = getCellCount() - 8;

      int var4;
      int var5;
      for(var4 = 3; var4 > 0; --var4) {
         boolean var2 = true;

         for(var5 = 0; var5 < getRowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isSelected(var5 << 3 | var4)); ++var5) {
            ;
         }

         if(var2) {
            for(var5 = var4 - 1; var5 >= 0; --var5) {
               if(getCard(var1 + var5) != -1 && isNotSelected(var1 + var5)) {
                  return true;
               }
            }
         }

         for(var5 = 0; var5 < getRowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isNotSelected(var5 << 3 | var4)); ++var5) {
            ;
         }

         if(var2) {
            for(var5 = var4 - 1; var5 >= 0; --var5) {
               if(getCard(var5) != -1 && isSelected(var5)) {
                  return true;
               }
            }
         }
      }

      for(var4 = 4; var4 < 7; ++var4) {
         boolean var2 = true;

         for(var5 = 0; var5 < getRowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isSelected(var5 << 3 | var4)); ++var5) {
            ;
         }

         if(var2) {
            for(var5 = var4 + 1; var5 < 8; ++var5) {
               if(getCard(var1 + var5) != -1 && isNotSelected(var1 + var5)) {
                  return true;
               }
            }
         }

         for(var5 = 0; var5 < getRowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isNotSelected(var5 << 3 | var4)); ++var5) {
            ;
         }

         if(var2) {
            for(var5 = var4 + 1; var5 < 8; ++var5) {
               if(getCard(var5) != -1 && isSelected(var5)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   private static void finishRound2(boolean var0) {
      pendingAction = -1;
      if(activePanel == 2) {
         cutscene = true;
         finishRound(var0);
         if(gameMode == 1 && levelLocks[activePanel] <= boardWidth) {
            levelLocks[activePanel] = boardWidth + 1;
         }
      } else if(blockLanded || finishBlocked || activePanel == 3 && altFinishBlocked) {
         if(var0) {
            finishDeferred = true;
         } else {
            cutscene = true;
            onRoundLost();
         }
      } else {
         cutscene = true;
         if(var0) {
            if(activePanel != 5) {
               chainCount = 0;
            }

            // In mode 1, a win unlocks the next level, except on panels 5 and 6.
            if(gameMode == 1 && activePanel != 5 && activePanel != 6 && levelLocks[activePanel] <= boardWidth) {
               levelLocks[activePanel] = boardWidth + 1;
            }

            if(!advanceStage()) {
               finishRound(var0);
            }
         } else {
            onRoundLost();
         }
      }

      // Every finished round issues command 24 on a win or 23 on a loss.
      if(cutscene) {
         if(var0) {
            resetCommand();
            setCommand(24, 1);
         } else {
            resetCommand();
            setCommand(23, 1);
         }
      }

   }
}
