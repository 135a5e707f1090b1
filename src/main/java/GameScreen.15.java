import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state lives in static fields, so every instance shares one board. Cells are indexed
 * row*8+col (row<<3|col) on an 8-column grid.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {



   /**
    * Applies one settling step after a move. Matched cells are emptied, the two card groups are
    * moved one step toward their edges and toward the middle columns, and the score is banked. If
    * nothing can move any more, the end-of-turn rules run.
    */
   private static void settleBlocks() {
      // Face-up cells are the ones marked by the last match. Emptying them to -1 first gives the
      // moves below gaps to fill.
      for(int var0 = cellCount() - 1; var0 >= 0; --var0) {
         if(isMarked(var0)) {
            trackX[var0] = -1;
         }
      }

      int var0;
      // Walking upward, an empty cell pulls down the non-selected card above it, so a gap climbs
      // the column. The walk stops at 8 because row 0 has nothing above it.
      for(var0 = cellCount() - 1; var0 >= 8; --var0) {
         if(getCard(var0) == -1 && isNotSelected(var0 - 8)) {
            trackX[var0] = trackX[var0 - 8];
            trackX[var0 - 8] = -1;
         }
      }

      // This mirrors the pass above. Selected cards rise into empty cells, so non-selected cards
      // settle at the bottom row and selected cards settle at row 0.
      for(var0 = 0; var0 < cellCount() - 8; ++var0) {
         if(getCard(var0) == -1 && isSelected(var0 + 8)) {
            trackX[var0] = trackX[var0 + 8];
            trackX[var0 + 8] = -1;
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
         var2 = cellCount() - 8 + var0;
         var3 = true;

         // The loop stops at the first cell that fails the test, leaving var3 false. So var3 stays
         // true only when the column holds no non-selected card.
         for(var5 = 0; var5 < rowCount() && (var3 = getCard(var5 << 3 | var0) == -1 || isSelected(var5 << 3 | var0)); ++var5) {
            ;
         }

         if(var3) {
            for(var5 = 0; var5 < rowCount(); ++var5) {
               var6 = var2 - (var5 << 3);
               if(!isSelected(var6 - 1) && getCard(var6) == -1) {
                  trackX[var6] = trackX[var6 - 1];
                  trackX[var6 - 1] = -1;
               }
            }
         }

         var4 = true;

         // The same emptiness test, this time for the selected group.
         for(var6 = 0; var6 < rowCount() && (var4 = getCard(var6 << 3 | var0) == -1 || isNotSelected(var6 << 3 | var0)); ++var6) {
            ;
         }

         if(var4) {
            var6 = var0;

            for(var7 = 0; var7 < rowCount(); ++var7) {
               var5 = var6 + (var7 << 3);
               if(isSelected(var5 - 1) && getCard(var5) == -1) {
                  trackX[var5] = trackX[var5 - 1];
                  trackX[var5 - 1] = -1;
               }
            }
         }
      }

      for(var0 = 4; var0 < 7; ++var0) {
         var2 = cellCount() - 8 + var0;
         var3 = true;

         for(var5 = 0; var5 < rowCount() && (var3 = getCard(var5 << 3 | var0) == -1 || isSelected(var5 << 3 | var0)); ++var5) {
            ;
         }

         if(var3) {
            for(var5 = 0; var5 < rowCount(); ++var5) {
               var6 = var2 - (var5 << 3);
               if(!isSelected(var6 + 1) && getCard(var6) == -1) {
                  trackX[var6] = trackX[var6 + 1];
                  trackX[var6 + 1] = -1;
               }
            }
         }

         var4 = true;

         for(var6 = 0; var6 < rowCount() && (var4 = getCard(var6 << 3 | var0) == -1 || isNotSelected(var6 << 3 | var0)); ++var6) {
            ;
         }

         if(var4) {
            var6 = var0;

            for(var7 = 0; var7 < rowCount(); ++var7) {
               var5 = var6 + (var7 << 3);
               if(isSelected(var5 + 1) && getCard(var5) == -1) {
                  trackX[var5] = trackX[var5 + 1];
                  trackX[var5 + 1] = -1;
               }
            }
         }
      }

      updateColumnMask();

      for(var0 = 0; var0 < cellCount(); ++var0) {
         unmark(var0);
         unmarkPreview(var0);
      }

      // Points gathered by accumulateScore during the move are added once here. bestLapTime is
      // then zeroed so the next call cannot count them again.
      position += bestLapTime;
      opponentCount += bestLapTime;
      var7 = minimapX;
      // In mode 2 with class 5, banked points move creditsSpeed down while recording and up
      // otherwise.
      if(bossPhase == 2 && var7 == 5 && bestLapTime > 0) {
         if(exitShown) {
            creditsSpeed -= bestLapTime;
         } else {
            creditsSpeed += bestLapTime;
         }

         if(bossPhase == 2 && var7 == 5) {
            logoTimer = 0;
         }
      }

      if(bestLapTime > 0) {
         tutorialStep = bestLapTime;
      }

      bestLapTime = 0;
      raceTimer = 0;
      var0 = 0;
      boolean var8 = false;

      // var8 becomes true if any card can still take one vertical step. The second scan is skipped
      // once the first scan finds one.
      label471: {
         while(var0 < cellCount() - 8) {
            if(getCard(var0) != -1 && !isSelected(var0) && getCard(var0 + 8) == -1) {
               var8 = true;
               break label471;
            }

            ++var0;
         }

         for(var0 = cellCount() - 1; var0 >= 8; --var0) {
            if(getCard(var0) != -1 && isSelected(var0) && getCard(var0 - 8) == -1) {
               var8 = true;
               break;
            }
         }
      }

      // While anything can still settle, lapTime 75 meets the ">= 75" input threshold and the
      // selection preview is refreshed.
      if(var8 || hasPossibleMove()) {
         lapTime = 75;
         refreshCursorSelection();
      } else {
         buttonsEnabled = false;
         boosting = false;
         raceFinished = false;
         raceStarted = false;
         lapTime = 0;
         refreshCursorSelection();
         if(bossY == 1 && shopConfirm) {
            shopConfirm = false;
            boolean var9 = true;
            if(boostAmount > 1) {
               if(rewardAmount != 2 && (bossPhase != 2 || minimapX != 5)) {
                  // While no playable cell exists and chain rows remain, a full row of 8 is dealt.
                  // A failed cascade ends the round as lost, which sets cutscene and stops the
                  // loop.
                  while(!isStuck() && !shopOpen && boostAmount > 1) {
                     for(var0 = 0; var0 < 8; ++var0) {
                        generateRowCell(var0, true, false);
                     }

                     if(!pushRow(true)) {
                        var9 = false;
                        finishRound2(false);
                     }
                  }
               } else if(!pushRow(true)) {
                  var9 = false;
                  finishRound2(false);
               } else {
                  for(var0 = 0; var0 < 8; ++var0) {
                     generateRowCell(var0, true, false);
                  }

                  if(boostAmount == 1) {
                     boostTimer = 0;
                  }

                  while(!isStuck() && !shopOpen) {
                     if(!pushRow(true)) {
                        var9 = false;
                        finishRound2(false);
                     } else if(boostAmount > 1) {
                        for(var0 = 0; var0 < 8; ++var0) {
                           generateRowCell(var0, true, false);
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
         } else if(bossY == 2) {
            // On panel 2, exactly zero remaining pulseTimer wins. Otherwise the round ends lost
            // once no playable cell is left.
            if(pulseTimer == 0) {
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
    * pending or lapTime at 75 or more. dropCursorBlock and resetAt use the same guard.
    */
   private static void shiftPiece(int var0, int var1) {
      if(levelSelectOpen && !shopOpen && (!raceStarted || lapTime >= 75) && !braking) {
         if(lapCount + var1 >= 0 && lapCount + var1 < rowCount()) {
            moveCursor(var0, var1, powerUpVisible, true);
            return;
         }

         // Stepping past the bottom row pulls in new rows, unless the move is locked or the game
         // is in mode 2 with class 5. When levelData[5] is 1, moveCursor gets the step instead.
         if(lapCount + var1 >= rowCount() && !powerUpVisible && (bossPhase != 2 || minimapX != 5)) {
            if(levelData[5] != 1) {
               fillRowsUp();
            } else {
               moveCursor(var0, var1, powerUpVisible, true);
            }
         } else {
            label26: {
               // Stepping above row 0 refills only on panel 3.
               if(bossY == 3) {
                  if(lapCount + var1 < 0 && !powerUpVisible) {
                     if(levelData[5] != 1) {
                        fillRowsDown();
                     } else {
                        moveCursor(var0, var1, powerUpVisible, true);
                     }
                     break label26;
                  }
               }

               if(levelData[5] == 1 && lapCount + var1 < 0 && !powerUpVisible && bossY != 3) {
                  moveCursor(var0, var1, powerUpVisible, true);
               }
            }
         }

      }
   }

   private static void dropCursorBlock() {
      if(levelSelectOpen && !shopOpen && (!raceStarted || lapTime >= 75) && !braking && tutorialTimer == -1) {
         // For example, row 2, column 5 gives index 21.
         int var0 = (lapCount << 3) + trackPosition;
         placeBlock(var0, false);
      }
   }

   private static void placeBlock(int var0, boolean var1) {
      // Empty cells are ignored. On panel 2 no placement is taken while a landing is pending.
      if((bossY != 2 || !raceStarted) && var0 < cellCount() && getCard(var0) != -1) {
         itemSelected = false;
         // Unless var1 is set, the previous move is settled first, so the new group is measured on
         // the current board.
         if(!var1) {
            settleBlocks();
         }

         // achievementIndex counts every placement on a card, while attempts counts only successful
         // ones. getScorePercent compares the two.
         ++achievementIndex;

         int var3;
         for(var3 = 0; var3 < cellCount(); ++var3) {
            unmark(var3);
         }

         trackLength = 0;
         // This copy is taken before any marking and goes to itemAmounts only on success.
         if(bossY == 2) {
            System.arraycopy(trackX, 0, levelLocks, 0, cellCount());
         }

         boolean var4 = false;
         boolean var2 = false;
         int var5;
         // Codes below 16 are colours and are flood-filled. Codes 16–25 and 27 sweep kind code-16,
         // and codes 22–24 and 27 set the flag passed to showComboFeedback. Code 26 only records
         // turnRate.
         if((var5 = getCard(var0)) < 16) {
            floodMark(var0, getCard(var0), true);
         } else if(var5 < 25) {
            var2 = var5 >= 22;
            applyItem(var0, var5 - 16, true);
            var4 = true;
            popupVisible = false;
         } else if(var5 < 26) {
            applyItem(var0, var5 - 16, true);
            var4 = true;
            popupVisible = false;
         } else if(var5 == 26) {
            turnRate = var0;
            pulseCount = 0;
            popupVisible = false;
         } else if(var5 == 27) {
            applyItem(var0, var5 - 16, true);
            var4 = true;
            popupVisible = false;
            itemSelected = true;
            var2 = true;
         }

         // A move succeeds with 3 or more linked cells or any sweep. A failed move clears the
         // marks, sets lapTime to 150 and draws shield from nextRandom() % 4.
         if(!(raceStarted = trackLength >= 3 || var4)) {
            for(var3 = 0; var3 < cellCount(); ++var3) {
               unmark(var3);
            }

            trackLength = 0;
            raceStarted = true;
            lapTime = 150;
            doorOpen = true;
            levelMessagePhase = 0;
            nextLevelCountdown = nextRandom() % 4;
         } else {
            shopIndex = trackLength;
            applyCellEffect(var0);
            // This is a ring of the last five times: skillIndex keeps growing and the slot is
            // taken modulo 5.
            skillLevels[skillIndex % 5] = keyTimer;
            ++skillIndex;
            int var6;
            if((var6 = getCard(var0)) < 6) {
               // A colour counts toward skillCount the first time it is used. Later uses only
               // refresh its timestamp.
               if(skillCosts[var6] == 0) {
                  ++skillCount;
               }

               skillCosts[var6] = keyTimer;
            }

            ++achievementCount;
            ++rewardAmount;
            tutorialShown = false;
            if(var4) {
               achievements[var5 - 16] = false;
               levelUnlocked = true;
               currentLevel = 0;
               levelMessageId = nextRandom() % 4;
            }

            if(bossY == 2) {
               var6 = trackLength;
               System.arraycopy(levelLocks, 0, itemAmounts, 0, cellCount());
               itemCode = position;
               itemTimer = var6;
               popupClosing = true;
            }

            accumulateScore(trackLength);
            pulseTimer -= trackLength;
            resetTimerIfIdle();
            // On panel 4, 7 or more cells start bonus mode with a 1000 delay, and 5 or 6 cells set
            // a 3000 delay.
            if(bossY == 4) {
               if(trackLength >= 7) {
                  startBonusMode();
               } else if(trackLength >= 5) {
                  setDropDelay(true);
               }
            } else if(bossY == 1) {
               shopConfirm = true;
            }
         }

         showComboFeedback(trackLength, var2, var5);
      }

   }

   /**
    * Spawns sprites, sounds and a moving node for a resolved move. A cell of -1 skips the per-cell
    * effects but still resets the flags.
    */
   private static void applyCellEffect(int var0) {
      lapTime = 0;
      statsVisible = true;
      statsPage = -1;
      if(var0 > -1) {
         int var1;
         if((var1 = getCard(var0) - 16) >= 0) {
            if(var1 == 8) {
               boosting = true;
               buttonsEnabled = true;
               statsPage = var0;
               addRingSprites(var0);
               // A negative lapTime keeps the ">= 0" test below false, so no unit sprites spawn
               // during a blast. It also stays under the input threshold of 75.
               lapTime = -225;

               for(var1 = 0; var1 < cellCount(); ++var1) {
                  unmarkPreview(var1);
               }

               var1 = 39;
               playSoundEffect(39, 1, 1);
            } else if(var1 == 7) {
               boosting = true;
               buttonsEnabled = true;
               statsPage = var0;
               addDoubleRingSprites(var0);
               lapTime = -225;

               for(var1 = 0; var1 < cellCount(); ++var1) {
                  unmarkPreview(var1);
               }

               var1 = 40;
               playSoundEffect(40, 1, 1);
            } else if(var1 == 11) {
               boosting = true;
               buttonsEnabled = true;
               statsPage = var0;
               addDoubleRingSprites(var0);
               addIconSprite(var0);
               lapTime = -225;

               for(var1 = 0; var1 < cellCount(); ++var1) {
                  unmarkPreview(var1);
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
               addRouteMarker(var0, statsPage);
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
         int var3 = lavaLevel + var0 / 8 * 27 << 12;
         // The vertical speed points toward line lavaLevel+getFontHeight(7). Its sign is kept and its
         // size is capped at 327680.
         int var4 = (lavaLevel + getFontHeight(7) << 12) - var3;
         addNode(14, 1000, var2, var3, 0, 491520 - var2, sign(var4) * minOf(abs(var4), 327680));
      }

      for(int var1 = 0; var1 < cellCount(); ++var1) {
         // The special cell that fired is skipped. Colour cells in the group get effects.
         if((var1 != var0 || getCard(var0) < 16) && isMarked(var1)) {
            // Groups of 4–5 get 2 sprites at speed 4, groups of 6–7 get 3 at speed 5, and groups
            // of 8 or more get 4 at speed 6.
            if(trackLength >= 4 && getCard(var1) < 6 && lapTime >= 0) {
               int var2 = 2;
               int var4 = 4;
               if(trackLength >= 6) {
                  var4 = 5;
                  var2 = 3;
               }

               if(trackLength >= 8) {
                  var4 = 6;
                  var2 = 4;
               }

               for(int var5 = 0; var5 < var2; ++var5) {
                  addUnitSprite(var1, getCard(var1), var4, statsPage);
               }

               for(var4 = 0; var4 < 2; ++var4) {
                  addBeamSprite(var1, 500, statsPage);
                  addFlashSprite(var1, nextRandom() % 3, 3000);
               }
            } else {
               addRouteMarker(var1, statsPage);
               if(itemSelected) {
                  for(int var2 = 0; var2 < 2; ++var2) {
                     addBeamSprite(var1, 500, statsPage);
                     addFlashSprite(var1, nextRandom() % 3, 3000);
                  }
               }
            }
         }
      }

   }

   private static void startBonusMode() {
      achievementTimer = 0;
      statKills = 0;
      setDropDelay(false);
   }

   private static void setDropDelay(boolean var0) {
      statPlayTime = var0?3000:1000;
   }

   private static void markPendingRefresh() {
      purchaseDone = true;
      statDeaths = 0;
   }

   private static int getScorePercent() {
      // For example, 3 successes in 4 attempts gives 75. The result is 0 before any attempt.
      return achievementIndex > 0?100 * achievementCount / achievementIndex:0;
   }

   /**
    * Adds the table score for a group to bestLapTime. A count of 0 adds nothing. A count of 55
    * gives index 54, which adds itemPrices[49] + 4 * 1000.
    */
   private static void accumulateScore(int var0) {
      raceTimer = 0;
      if(--var0 >= 0) {
         if(var0 < 50) {
            bestLapTime += itemPrices[var0];
         } else {
            bestLapTime += itemPrices[49] + (var0 - 50) * 1000;
         }

      }
   }

   private static void resetAt(int var0, int var1) {
      if(levelSelectOpen && !shopOpen && (!raceStarted || lapTime >= 75) && !braking && !isAdjacentFilled(var0, var1)) {
         trackLength = 0;

         for(int var2 = 0; var2 < cellCount(); ++var2) {
            unmark(var2);
            unmarkPreview(var2);
         }

         coins = -1;
      }
   }

   /**
    * Maps pixels to a cell. For example, x=100, y=lavaLevel+60 gives column 92/28=3 and row 60/27=2.
    */
   private static boolean isAdjacentFilled(int var0, int var1) {
      var0 -= 8;
      var1 -= lavaLevel;
      int var2 = var0 / 28;
      int var3 = var1 / 27;
      // Returns true when the cell or one of its four direct neighbours is locked. The edge checks
      // stop a neighbour from wrapping into the next row.
      if(var2 >= 0 && var2 < 8 && var3 >= 0 && var3 < rowCount()) {
         int var4;
         if(isPreviewed(var4 = (var3 << 3) + var2)) {
            return true;
         } else if(var2 - 1 >= 0 && isPreviewed(var4 - 1)) {
            return true;
         } else if(var2 + 1 < 8 && isPreviewed(var4 + 1)) {
            return true;
         } else if(var3 - 1 >= 0 && isPreviewed(var4 - 8)) {
            return true;
         } else if(var3 + 1 < rowCount() && isPreviewed(var4 + 8)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Outside panel 1, this deals cards for the rest of the row from boostTimer. On panel 1 it
    * cascades instead, and a boostAmount of 0 wins.
    */
   private static void fillRowsUp() {
      if(levelSelectOpen) {
         if(bossY != 1) {
            while(boostTimer < 8) {
               if(boostAmount > 1) {
                  generateRowCell(boostTimer, true, false);
                  ++boostTimer;
               } else {
                  generateRowCell(boostTimer, true, true);
                  ++boostTimer;
               }
            }

            countdown = rewardType;
         } else if(boostAmount > 0) {
            if(!pushRow(true)) {
               finishRound2(false);
            } else {
               for(int var0 = 0; var0 < 8; ++var0) {
                  generateRowCell(var0, true, false);
               }
            }
         } else {
            finishRound2(true);
         }
      }

   }

   /**
    * This is the panel-3 counterpart that deals from statKills, passing false where fillRowsUp
    * passes true.
    */
   private static void fillRowsDown() {
      if(bossY == 3) {
         while(statKills < 8) {
            if(boostAmount > 1) {
               generateRowCell(statKills, false, false);
               ++statKills;
            } else {
               generateRowCell(statKills, false, true);
               ++statKills;
            }
         }

         achievementTimer = rewardType;
      }

   }

   /**
    * Returns true as soon as any playable cell exists: a special code (6 or more, except 32) or a
    * group of 3 or more. It returns false when no play is left.
    */
   private static boolean isStuck() {
      trackLength = 0;

      int var0;
      for(var0 = 0; var0 < cellCount(); ++var0) {
         unmark(var0);
         unmarkPreview(var0);
      }

      for(var0 = 0; var0 < cellCount(); ++var0) {
         if(getCard(var0) >= 6 && getCard(var0) != 32) {
            return true;
         }

         if(getCard(var0) != -1 && getCard(var0) != 32) {
            trackLength = 0;
            floodMark(var0, getCard(var0), false);
            if(trackLength >= 3) {
               trackLength = 0;

               for(int var1 = 0; var1 < cellCount(); ++var1) {
                  unmark(var0);
                  unmarkPreview(var0);
               }

               return true;
            }
         }
      }

      // floodMark leaves marks, so they are cleared before returning.
      trackLength = 0;

      for(var0 = 0; var0 < cellCount(); ++var0) {
         unmark(var0);
         unmarkPreview(var0);
      }

      return false;
   }

   /**
    * Rebuilds the highlight for the cell under the cursor without changing the board.
    */
   private static void refreshCursorSelection() {
      int var0 = (lapCount << 3) + trackPosition;
      if(var0 != -1 && var0 < cellCount()) {
         if(var0 < cellCount() && getCard(var0) != -1) {
            for(int var1 = 0; var1 < cellCount(); ++var1) {
               unmarkPreview(var1);
            }

            trackLength = 0;
            if(getCard(var0) < 16) {
               floodMark(var0, getCard(var0), false);
               boosting = false;
            } else {
               applyItem(var0, getCard(var0) - 16, false);
            }
         } else if(var0 < cellCount() && getCard(var0) == -1) {
            for(int var2 = 0; var2 < cellCount(); ++var2) {
               unmarkPreview(var2);
            }
         }

      } else {
         for(int var3 = 0; var3 < cellCount(); ++var3) {
            unmarkPreview(var3);
         }

      }
   }

   /**
    * Uses the same column tests as the compaction in settleBlocks. It returns true if a further
    * call would still slide a bottom-row or top-row card toward the middle.
    */
   private static boolean hasPossibleMove() {
      int var1 = cellCount() - 8;

      int var4;
      int var5;
      for(var4 = 3; var4 > 0; --var4) {
         boolean var2 = true;

         for(var5 = 0; var5 < rowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isSelected(var5 << 3 | var4)); ++var5) {
            ;
         }

         if(var2) {
            for(var5 = var4 - 1; var5 >= 0; --var5) {
               if(getCard(var1 + var5) != -1 && isNotSelected(var1 + var5)) {
                  return true;
               }
            }
         }

         for(var5 = 0; var5 < rowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isNotSelected(var5 << 3 | var4)); ++var5) {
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

         for(var5 = 0; var5 < rowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isSelected(var5 << 3 | var4)); ++var5) {
            ;
         }

         if(var2) {
            for(var5 = var4 + 1; var5 < 8; ++var5) {
               if(getCard(var1 + var5) != -1 && isNotSelected(var1 + var5)) {
                  return true;
               }
            }
         }

         for(var5 = 0; var5 < rowCount() && (var2 = getCard(var5 << 3 | var4) == -1 || isNotSelected(var5 << 3 | var4)); ++var5) {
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
      enemyWave = -1;
      if(bossY == 2) {
         shopOpen = true;
         finishRound(var0);
         if(bossPhase == 1 && modeFlags[bossY] <= bossHealth) {
            modeFlags[bossY] = bossHealth + 1;
         }
      } else if(raceStarted || pulseActive || bossY == 3 && buttonPressed) {
         if(var0) {
            itemEquipped = true;
         } else {
            shopOpen = true;
            pickHighlightCell();
         }
      } else {
         shopOpen = true;
         if(var0) {
            if(bossY != 5) {
               boostAmount = 0;
            }

            // In mode 1, a win unlocks the next level, except on panels 5 and 6.
            if(bossPhase == 1 && bossY != 5 && bossY != 6 && modeFlags[bossY] <= bossHealth) {
               modeFlags[bossY] = bossHealth + 1;
            }

            if(!pickHintCell()) {
               finishRound(var0);
            }
         } else {
            pickHighlightCell();
         }
      }

      // Every finished round issues command 24 on a win or 23 on a loss.
      if(shopOpen) {
         if(var0) {
            stopPlayer();
            playMusic(24, 1);
         } else {
            stopPlayer();
            playMusic(23, 1);
         }
      }

   }
}
