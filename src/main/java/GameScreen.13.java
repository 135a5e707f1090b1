import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static byte[] backBuffer2 = new byte[122211];
    private static VolumeControl volumeControl;
    private static int keyState;
    private static int hoveredIndex = -1;
    private static int pressedIndex = -1;
    private static int clipX2;
    private static int clipY3;
    private static int clipWidth2;
    private static int clipHeight;
    private static int clockMillis;
    private static long lastUpdateMillis;
    private static boolean screenReady;
    private static String[] labels = new String[266];
    private static Graphics graphics2;
    private static boolean soundOn;
    private static int lastMenuIndex;
    private static int selectedRow;
    private static int currentPage;
    private static boolean canMoveX;
    private static boolean canAttack;
    private static int menuCount;
    private static int menuOffset;
    private static int menuLength;
    private static int bonusCount;
    private static int scoreValue;
    private static int scoreTarget;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static int animCounter;
    private static int animFrame;
    private static int animDelay;
    private static int fadeLevel;
    private static int fadeTarget;
    private static boolean fadeActive;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static boolean menuOpen;
    private static boolean menuClosing;
    private static boolean confirmPending;
    private static boolean resultShown;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int cursorX;
    private static int cursorY;
    private static int keyRepeat;
    private static int keyDelay;
    private static int keyCode;
    private static short[] levelData = new short[1800];
    private static short[] sinTable;
    private static int[] frameFlags;
    private static int commandSource;
    private static int activePanel;
    private static int boardWidth;
    private static int gameMode;
    private static boolean fitsOnScreen;
    private static int[] captureList;
    private static int[] COLOR_PAIRS;
    private static int[] bitLengths;
    private static int timeTotal;
    private static int flashTimer;
    private static int flashShift;
    private static int flashColorIndex;
    private static int flashType;
    private static int comboCount2;
    private static int clearTimer;
    private static boolean blockLanded;
    private static boolean comboDone;
    private static int chainCount;
    private static boolean isLocked;
    private static int effectTimer;
    private static int accumulatedScroll;
    private static boolean riseActive;
    private static int blinkTimer2;
    private static int blinkOffset;
    private static boolean dropActive;
    private static int dropTimer;
    private static int reviveTimer;
    private static boolean cellFlagged;
    private static int pendingSwap;
    private static int cooldown2;
    private static boolean isFlashing;
    private static int animTimer;
    private static boolean cutscene;
    private static boolean hasBonus;
    private static boolean spritesVisible;
    // offset horizontal x
    private static int offsetX;
    //offset vertical y
    private static int offsetY;
    private static int[] bonusTable;
    private static int animA;
    private static int animB;
    private static int flashTicks;
    private static int glowTicks;
    private static boolean bossAlive;
    private static int baseY;
    private static int[] levelTable;
    private static int currentCell;
    private static int cellOffset;
    private static int[] flagArray;
    private static int elapsed;
    private static boolean flagC;
    private static int mode;
    private static int count;
    private static boolean flagD2;
    private static boolean flagE;
    private static boolean hasResult;
    private static boolean hintsOn;
    private static int iconBase;
    private static int iconAltBase;
    private static int iconSelBase;
    private static int iconSelAltBase;
    private static int iconBase3;
    private static int markerSpriteBase;
    private static int iconBase4;
    private static int iconSelSpecial;
    private static int[] layoutData;
    private static int levelKind;
    private static int elapsed2;
    private static boolean bonusActive;
    private static int replayOffset;
    private static boolean hasPendingBit30;

    private static void drawGameScreen(int state) {
        // Only states 2001 to 2006 and 2150 draw the game screen.
        if ((state < 2001 || state > 2006) && state != 2150) {
            return;
        }

        int boardRow = currentCell;
        if (gameMode == 1) {
            boardRow = 0;
        }
        // COLOR_PAIRS holds two colours per palette, read at 2 * index and 2 * index + 1.
        int pairIndex = mapDirection(boardRow);
        fillGradientRect(
                0, 0,
                240, 320,
                COLOR_PAIRS[pairIndex << 1],
                COLOR_PAIRS[(pairIndex << 1) + 1], 40);

        drawBoard(currentCell);
        // The clip runs from 13 px above the first row to 14 px below the last, leaving room for
        // cells shifted by about half a row.
        setClipRect(0, baseY - 13, 240, 27 * (getRowCount() + 1));
        if (!isLocked) {
            for (int i = 0; i < getCellCount(); ++i) {
                if (getCard(i) > -1) {
                    int refY = 0;
                    // Cells sway only outside cutscenes and panels 2 and 3, and only when enabled
                    // or when the cell in the same column of row 1 holds a card.
                    if (!cutscene && activePanel != 2 && activePanel != 3 && (isEnabled(i) || getCard(8 + i % 8) > -1)) {
                        if (isEnabled(i)) {
                            // Shift binds tighter than &, so the phase is ((12 * t) >> 3) & 511,
                            // wrapping over the first 512 table entries. The i * 50 term puts each
                            // cell out of step with its neighbours. Because the table holds
                            // shorts, >> 11 limits the sway to -16..15 px and >> 12 to -8..7 px.
                            refY = sinTable[12 * (clockMillis + i * 50) >> 3 & 511] >> 11;
                        } else {
                            refY = sinTable[5 * (clockMillis + i * 25) >> 3 & 511] >> 12;
                        }
                    } else if (!cutscene && activePanel == 3 && countEmptyCells(i % 8) < 2) {
                        if (countEmptyCells(i % 8) == 0) {
                            refY = sinTable[12 * (clockMillis + i * 50) >> 3 & 511] >> 11;
                        } else {
                            refY = sinTable[5 * (clockMillis + i * 25) >> 3 & 511] >> 12;
                        }
                    }

                    int refX = isSelected(i) ? reviveTimer : blinkOffset;
                    // Only the column in pendingSwap is lowered, by cooldown2 * 27 / 150, so 150
                    // gives one full row of 27 px and 75 gives 13 px.
                    int refCopy = (pendingSwap == i % 8 ? cooldown2 * 27 / 150 : 0) + refX + offsetY;
                    refY += offsetX;
                    // Clear shifts apply only while clearTimer is strictly between 75 and 150
                    // after a block lands.
                    if (blockLanded && clearTimer > 75 && clearTimer < 150) {
                        refCopy += computeVerticalShift(i);
                        refY += computeHorizontalShift(i);
                    }
                    // Cells lie in 8 columns of 28 px and rows of 27 px, starting at x 8 and y
                    // baseY. Cell 10 is column 2, row 1, at x 64 and y baseY + 27 before shifts.
                    // refY ends up in x and refCopy in y.
                    int x = 8 + i % 8 * 28 + refY;
                    int y = baseY + i / 8 * 27 + refCopy;
                    if (getCard(i) >= 16 && getCard(i) <= 22) {
                        // packs the x shift in the high half and the y shift in the low half
                        bonusTable[getCard(i) - 16] = refY << 16 & 0xFFFF0000 | refCopy & 0x0000FFFF;
                    }
                    // This groups as (face down and (not locked or clearing)) or (combo below 3
                    // and not done) or hints on.
                    if (!isFaceUp(i) && (!isCellLocked(i) || clearTimer != 0) || comboCount2 < 3 && !comboDone || hintsOn) {
                        int actualCellSprite = 0;
                        int card;
                        if ((card = getCard(i)) < 16) {
                            actualCellSprite = iconBase + card;
                        } else if (card < 32) {
                            if (card == 27) {
                                actualCellSprite = iconBase4;
                            } else {
                                actualCellSprite = iconAltBase + (card - 16);
                                if (card == 26)
                                    actualCellSprite += animB / 100;
                            }
                        } else if (card != 32 && card != 64) {
                            if (card == 48) {
                                if (i == glowTicks) {
                                    // glowTicks is compared with the cell index. The glowing cell
                                    // steps one frame from 713 every 50 of flashTicks.
                                    actualCellSprite = 713 + flashTicks / 50;
                                } else {
                                    actualCellSprite = 717;
                                }
                            } else if (isMarked(i, 1)) {
                                actualCellSprite = -1;
                            }
                        } else {
                            actualCellSprite = iconBase3;
                        }
                        // Only positive sprite ids are drawn, so cards left at 0 stay hidden.
                        if (spritesVisible && (!cutscene || hintsOn) && actualCellSprite > 0) {
                            drawSprite(actualCellSprite, x, y, 20, 0);
                        }
                    } else if (clearTimer == 0 && (!(clearTimer > 0) || !isFaceUp(i)) && !cellFlagged && isCellLocked(i) && !cutscene) {
                        int card;
                        int actualCellSprite;
                        if ((card = getCard(i)) < 16) {
                            actualCellSprite = iconSelBase + getCard(i);
                        } else if (card == 32) {
                            actualCellSprite = iconBase3;
                        } else if (isMarked(i, 1)) {
                            actualCellSprite = -1;
                        } else if (card == 27) {
                            actualCellSprite = iconSelSpecial;
                        } else {
                            actualCellSprite = iconSelAltBase + (card - 16);
                            if (card == 26)
                                actualCellSprite += animB / 100;
                        }
                        if (actualCellSprite > -1) {
                            drawSprite(actualCellSprite, x, y, 20, 0);
                        }
                    }
                }
            }

            if (spritesVisible && !cutscene) {
                for (int j = 0; j < getCellCount(); ++j) {
                    int card;
                    if ((card = getCard(j)) >= 16 && card <= 22) {
                        // The cast to short recovers the signed y shift from the low half, and the
                        // arithmetic shift recovers the signed x shift from the high half, so
                        // negative sways survive the packing. These entries are written by the
                        // cell loop above in the same frame, so this loop has to stay after it.
                        int diceIndex = (short) bonusTable[card - 16];
                        int cellRef = bonusTable[card - 16] >> 16;
                        int diceX = 8 + j % 8 * 28 + 14 + cellRef;
                        int diceY = baseY + j / 8 * 27 + 14 + diceIndex;
                        drawSprite(778 + animA / 100, diceX, diceY, 3, 0);
                    }
                }

            }
            if (bonusActive) {
                for (int k = 0; k < getCellCount(); ++k) {
                    if (getMark(k) == 1) {
                        int shiftX = 0;
                        if (!cutscene && activePanel != 2 && activePanel != 3 && (isEnabled(k) || getCard(8 + k % 8) > -1)) {
                            shiftX = sinTable[5 * (clockMillis + k * 25) >> 3 & 511] >> 12;
                        }
                        int baseOffset = isSelected(k) ? reviveTimer : blinkOffset;
                        int shiftY = baseOffset + offsetY;
                        shiftX += offsetX;
                        if (blockLanded && clearTimer > 75 && clearTimer < 150) {
                            shiftY += computeVerticalShift(k);
                            shiftX += computeHorizontalShift(k);
                        }
                        int cellX = 8 + k % 8 * 28 + shiftX;
                        int cellY = baseY + k / 8 * 27 + shiftY;
                        int animX = markerSpriteBase + (elapsed2 / 100) % 8;
                        // The marker sits at the bottom centre of its cell and cycles through 8
                        // frames, one per 100 units of elapsed2.
                        drawSprite(animX, cellX + 14, cellY + 27, 33, 0);
                    }
                }

            }
        }
        // The panels and overlays below draw over the full 240 by 320 screen.
        setClipRect(0, 0, 240, 320);
        if (hasBonus && levelKind == 4 && bonusActive) {
            emitRuns(0, 0);
            drawSelectionBox();
        }
        drawBottomPanel();
        if (activePanel != 2) {
            drawHandCards();
        }
        if (activePanel == 4 || activePanel == 3) {
            drawOpponentCards();
            drawDeclareButtons();
        }
        drawScoreButtons();
        // The bottom bar shows in modes 1 and 2 without flagC. Gauges show only in mode 1 with
        // both flagC and flagD2.
        if (mode != 1 && mode != 2 || flagC) {
            if (mode == 1 && flagC && flagD2) {
                drawBottomBarGauges();
            }
        } else {
            drawBottomBar();
        }
        drawTopIcon();
        if (peekScreen() == 2002) {
            if (hasPendingBit30) {
                drawCenterButton();
            }
            if (activePanel != 2 && (gameMode != 2 || levelKind != 5)) {
                drawFooter(0);
            }
            if (fitsOnScreen) {
                drawMenuFooter(false);
            }
        }
        if (gameMode != 2 || levelKind != 5) {
            drawBanner(state);
        }
        if (hasBonus) {
            renderFrame(state);
        }
        if (commandSource != 3 || !bossAlive) {
            if (hasBonus && levelKind == 4 && bonusActive) {
                emitUnlinked(0, 0);
            } else {
                emitAll(0, 0);
            }
        }
        drawCursor();
        drawPanelFrame();
        if (state == 2002 && !flagE && !isFlashing) {
            drawMessages();
        }
        if (gameMode == 2 && levelKind == 5) {
            drawResultPanel(state);
            drawFlashText();
        } else {
            if (activePanel == 0 || activePanel == 1 || activePanel == 4 || activePanel == 3) {
                drawScoreLine();
            } else if (activePanel == 5) {
                drawTimeLine();
            } else if (activePanel == 6) {
                drawLevelLine();
            }
            if (mode == 0 && elapsed < count) {
                drawBonusLine();
            }
            drawHeader();
        }
        // This runs after the board and panels are drawn, so its output lies over them.
        if (flagE || state != 2002) {
            clearScreen();
        }
        drawDiceRoll();
        if (hasResult) {
            int index1 = 37 + activePanel;
            String s = labels[index1];
            int titleHeight = getTextHeight(1024);
            graphics2.setColor(0xFFFFFF);
            // Drawn at x 120 and centred on y 160, the middle of the 240 by 320 screen.
            drawText(1024, s, 120, 160 - (titleHeight >> 1), 17);
            if (gameMode == 1 && activePanel != 5 && activePanel != 6) {
                s = labels[46];
                // boardWidth is shown counting from 1.
                s = replacePlaceholder(s, "".concat(String.valueOf(boardWidth + 1)), 1);
                graphics2.setColor(0xFFC332);
                drawText(0, s, 120, 160 + titleHeight, 17);
            } else if (gameMode == 1 && (activePanel == 5 || activePanel == 6)) {
                if (levelTable[activePanel] > 0) {
                    s = formatLevelText(levelTable[activePanel]);
                    int textWidth = measureText(0, s);
                    // Subtraction binds before the shift, and the icon plus gap take 29 px. Text
                    // 100 px wide puts the icon at 55 and the text at 84.
                    int textX = 240 - (textWidth + 9 + 20) >> 1;
                    drawSprite(489, textX, 160 + titleHeight + (getTextHeight(0) >> 1), 6, 0);
                    textX += 29;
                    graphics2.setColor(0xFFC332);
                    drawText(0, s, textX, titleHeight + 160, 20);
                }
            } else {
                int cellIndex = rowFirstIndex(currentCell) + cellOffset;
                int card;
                // layoutData holds 11 ints per cell, with the card in slot 2. Cards 15 to 19 get a
                // label chosen by the row's palette.
                if ((card = layoutData[cellIndex * 11 + 2]) >= 15 && card <= 19) {
                    String s1 = labels[48 + mapDirection(rowOf(cellIndex))];
                    graphics2.setColor(0xFFC332);
                    drawText(0, s1, 120, titleHeight + 160, 17);
                }
            }
        }
    }

    private static String formatTime(int val) {
        // The input carries 1024 per unit. The quotient by 60 fills placeholder 1, and the
        // remainder is split into a tens digit and a ones digit: 128000 gives 125, then 2, 0 and
        // 5.
        val >>= 10;
        int hours = val / 60;
        int minutes = val - hours * 60;
        String formatted;
        // Formatting time from integer values
        formatted = replacePlaceholder(labels[202], "".concat(String.valueOf(hours)), 1);
        // hours is reused here for the tens digit of the remainder.
        hours = minutes / 10;
        formatted = replacePlaceholder(formatted, "".concat(String.valueOf(hours)), 2);
        formatted = replacePlaceholder(formatted, "".concat(String.valueOf(minutes - hours * 10)), 3);
        return formatted;
    }

    private static String formatLevelText(int val) {
        // Label level text
        String formatted = replacePlaceholder(labels[200], formatNumber(val, labels[199]), 1);
        return formatted;
    }

    private static void drawBoard(int currentCell) {
        int rowPair = 0;
        int y = baseY - 1;
        int height = 27 * getRowCount() + 2;
        int tileId = 0;
        int yOffset = 0;
        int tileGap = 0;

        // Game mode 1 always uses the row 0 palette, as drawGameScreen does.
        if (gameMode == 1) {
            currentCell = 0;
        }
        rowPair = mapDirection(currentCell);
        // The split point is half or a third of the board height, and only layouts 0 and 4 leave a
        // gap of a third of the tile height. Any other value keeps tile 0 and a split of 0.
        switch (rowPair) {
            case 0:
                tileId = 920;
                yOffset = height >> 1;
                tileGap = getSpriteHeight(920) / 3;
                break;

            case 1:
                tileId = 922;
                yOffset = height >> 1;
                break;

            case 2:
                tileId = 927;
                yOffset = height / 3;
                break;

            case 3:
                tileId = 932;
                yOffset = height / 3;
                break;

            case 4:
                tileId = 936;
                yOffset = height >> 1;
                tileGap = getSpriteHeight(936) / 3;
                break;

            default:
                break;
        }
        // The clip held before this call is put back at the end, so the caller's clip applies
        // again afterwards.
        int oclipX2 = clipX2;
        int oclipY2 = clipY3;
        int oclipWidth = clipWidth2;
        int oclipHeight = clipHeight;
        int drawBonus = 0;
        setClipRect(7, y, 226, height);
        drawBonus = (gameMode != 2 || levelKind != 5) && (riseActive || dropActive) ? 1 : 0;
        if (drawBonus != 0) {
            int pWave = 0;
            if (riseActive) {
                pWave = blinkTimer2;
            } else {
                pWave = dropTimer;
            }
            int hf = 256 * pWave;
            // As pWave counts from 0 toward 150, the weight moves from 256 * (1 + chainCount)
            // toward 256 * chainCount over the divisor. With chainCount 2, pWave 75 and a divisor
            // of 10 it is (768 - 128) / 10 = 64. lookupRowValue(12) must not be zero.
            int percentage = (256 * (1 + chainCount) - hf / 150) / lookupRowValue(12);
            drawBonus = percentage;
        } else if (gameMode == 2 && levelKind == 5) {
            // Starts at half weight, 128, and reaches 0 when replayOffset is 5120.
            drawBonus = 0x80 - replayOffset / 40;
        } else {
            drawBonus = (256 * chainCount) / lookupRowValue(12);
        }

        if (activePanel == 2) {
            // Panel 2 overrides the weight above: full weight at an accumulated scroll of 80.
            drawBonus = (256 * accumulatedScroll) / 80;
        }

        if (gameMode == 1) {
            drawBonus = 0;
        }

        // colours are packed RGB, blended channel-wise with a weight out of 256
        for (int i = 0; i < 2; ++i) {
            int num1 = captureList[(rowPair << 3) + (i << 1) + 0];
            int num2 = captureList[(rowPair << 3) + (i << 1) + 4];
            int num3 = captureList[(rowPair << 3) + (i << 1) + 1];
            int num4 = captureList[(rowPair << 3) + (i << 1) + 5];
            // Red and blue are blended in one multiply through the 0xff00ff mask, and green
            // through 0xff00. Each sum is cut back to its channel bits and shifted down by 8. The
            // weight drawBonus must stay within 0..256, or one channel spills into the next. At
            // 256 the result is num1 and at 0 it is num2.
            int mixR = (((((num2 & 0xff00ff) * (256 - drawBonus)
                    + (num1 & 0xff00ff) * drawBonus) & 0xff00ff00)
                    | (((num2 & 0xff00) * (256 - drawBonus)
                    + (num1 & 0xff00) * drawBonus) & 0xff0000)) >> 8);
            int mixg = (((((num4 & 0xff00ff) * (256 - drawBonus)
                    + (num3 & 0xff00ff) * drawBonus) & 0xff00ff00)
                    | (((num4 & 0xff00) * (256 - drawBonus)
                    + (num3 & 0xff00) * drawBonus) & 0xff0000)) >> 8);
            int gr = 0;
            boolean baseColor = false;

            if (isBonusWindowOpen()) {
                // gr is a triangle wave: absValue(256 - t % 512) runs 256, 0, 256 over 512 units,
                // and t = 128 gives 128.
                gr = absValue(256 - timeTotal % 512);
            } else if (animTimer < (gameMode == 2 && flagArray[3] == 1 ? 15000 : 10000)) {
                gr = 256;
            } else if (isLocked) {
                gr = absValue(175 - effectTimer);
            } else if (flashType > -1 && flashTimer < 512) {
                if (flashType == 0 || flashType == 2 || flashType == 3) {
                    // flashTimer << 2 makes this pulse four times as fast as the raw timer.
                    gr = absValue(256 - (flashTimer << 2) % 512);
                } else if (flashType == 1 || flashType == 6 || flashType == 5) {
                    // flashTimer is below 512 here, so nct is 0 or 1 and only the second half
                    // counts back down. With flashShift 1, lct is 256, and flashTimer 300 gives
                    // 150, turned into 106.
                    int nct = flashTimer / 256;
                    int lct = 512 >> flashShift;
                    gr = (flashTimer >> flashShift) % lct;
                    if (nct % 2 == 1) {
                        gr = lct - gr;
                    }
                }
            }

            // The upper band runs from y down to the split and the lower band from the split down.
            // The pulse and tint effects change the colours that meet at the split line, while the
            // fade at 530 changes the outer edge.
            if (i == 0) {
                boolean drawLinear = false;
                if (!(gameMode == 2 && levelKind == 5) && (activePanel != 2 && activePanel != 5 && activePanel != 6) && chainCount <= 5) {
                    drawLinear = true;
                }

                if (drawLinear) {
                    int effct = absValue(256 - (timeTotal >> 2) % 512);
                    // 0xFF0083 and 0x8900 are the red-blue and green parts of 0xFF8983. The weight
                    // uses timeTotal >> 2, so one pulse takes 2048 units of timeTotal.
                    mixg = ((((mixg & 0xff00ff) * (256 - effct)
                            + effct * 0xFF0083) & 0xff00ff00)
                            | (((mixg & 0xff00) * (256 - effct)
                            + effct * 0x8900) & 0xff0000)) >> 8;
                }

                if (isBonusWindowOpen()) {
                    mixg = ((((mixg & 0xff00ff) * (256 - gr)
                            + gr * 0xCC0000) & 0xff00ff00)
                            | (((mixg & 0xff00) * (256 - gr)
                            + gr * 0x3300) & 0xff0000)) >> 8;
                } else if (animTimer < (gameMode == 2 && flagArray[3] == 1 ? 15000 : 10000)) {
                    int color0 = 0x657F99;
                    // percent = animTimer >> 2 goes 0..255 over the first 1024 units, fading
                    // toward 0x657F99, and the branch below fades back over the last 1024. In
                    // between the colour stays 0x657F99. 0x650099 and 0x7F00 are the red-blue and
                    // green parts of that colour, split in advance for the two multiplies.
                    if (animTimer < 1024) {
                        int percent = (animTimer >> 2);
                        color0 = ((((mixR & 0xff00ff) * (256 - percent)
                                + 0x650099 * percent) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - percent)
                                + 0x7F00 * percent) & 0xff0000)) >> 8;
                    } else if (animTimer > ((gameMode == 2 && flagArray[3] == 1 ? 15000 : 10000) - 1024)) {
                        int percent = ((gameMode == 2 && flagArray[3] == 1 ? 15000 : 10000) - animTimer) >> 2;
                        color0 = ((((mixR & 0xff00ff) * (256 - percent)
                                + 0x650099 * percent) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - percent)
                                + 0x7F00 * percent) & 0xff0000)) >> 8;
                    }
                    fillGradientRect(7, y, 226, yOffset, color0, mixg, 40);
                    baseColor = true;
                } else if (isLocked) {
                    mixg = ((((mixg & 0xff00ff) * (256 - gr)
                            + (bitLengths[9] & 0xff00ff) * gr) & 0xff00ff00)
                            | (((mixg & 0xff00) * (256 - gr)
                            + (bitLengths[9] & 0xff00) * gr) & 0xff0000)) >> 8;
                } else if (flashType > -1 && flashTimer < 512) {
                    mixg = ((((mixg & 0xff00ff) * (256 - gr)
                            + (bitLengths[flashColorIndex] & 0xff00ff) * gr) & 0xff00ff00)
                            | (((mixg & 0xff00) * (256 - gr)
                            + (bitLengths[flashColorIndex] & 0xff00) * gr) & 0xff0000)) >> 8;
                }

                if (!baseColor) {
                    fillGradientRect(7, y, 226, yOffset, mixR, mixg, 40);
                }
            } else {
                boolean drawLinear = false;
                if (!(gameMode == 2 && levelKind == 5) && (activePanel != 2 && activePanel != 5 && activePanel != 6) && chainCount <= 5) {
                    drawLinear = true;
                }

                if (drawLinear) {
                    int effct = absValue(256 - (timeTotal >> 2) % 512);
                    mixR = ((((mixR & 0xff00ff) * (256 - effct)
                            + effct * 0xFF0083) & 0xff00ff00)
                            | (((mixR & 0xff00) * (256 - effct)
                            + effct * 0x8900) & 0xff0000)) >> 8;
                }

                if (isBonusWindowOpen()) {
                    mixR = ((((mixR & 0xff00ff) * (256 - gr)
                            + gr * 0xCC0000) & 0xff00ff00)
                            | (((mixR & 0xff00) * (256 - gr)
                            + gr * 0x3300) & 0xff0000)) >> 8;
                } else {
                    if (animTimer < (gameMode == 2 && flagArray[3] == 1 ? 15000 : 10000)) {
                        int color0 = 0x657F99;
                        if (animTimer < 1024) {
                            int percent = (animTimer >> 2);
                            color0 = ((((mixg & 0xff00ff) * (256 - percent)
                                    + 0x650099 * percent) & 0xff00ff00)
                                    | (((mixg & 0xff00) * (256 - percent)
                                    + 0x7F00 * percent) & 0xff0000)) >> 8;
                        } else if (animTimer > ((gameMode == 2 && flagArray[3] == 1 ? 15000 : 10000) - 1024)) {
                            int percent = ((gameMode == 2 && flagArray[3] == 1 ? 15000 : 10000) - animTimer) >> 2;
                            color0 = ((((mixg & 0xff00ff) * (256 - percent)
                                    + 0x650099 * percent) & 0xff00ff00)
                                    | (((mixg & 0xff00) * (256 - percent)
                                    + 0x7F00 * percent) & 0xff0000)) >> 8;
                        }
                        // The lower band starts tileGap below the split, and its overrun past the
                        // bottom is cut by the clip.
                        fillGradientRect(7, y + yOffset + tileGap, 226, height - yOffset, mixR, color0, 40);
                        baseColor = true;
                    } else if (isLocked) {
                        mixR = ((((mixR & 0xff00ff) * (256 - gr)
                                + (bitLengths[9] & 0xff00ff) * gr) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - gr)
                                + (bitLengths[9] & 0xff00) * gr) & 0xff0000)) >> 8;
                    } else if (flashType > -1 && flashTimer < 512) {
                        mixR = ((((mixR & 0xff00ff) * (256 - gr)
                                + (bitLengths[flashColorIndex] & 0xff00ff) * gr) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - gr)
                                + (bitLengths[flashColorIndex] & 0xff00) * gr) & 0xff0000)) >> 8;
                    }
                }
                if (!baseColor) {
                    fillGradientRect(7, y + yOffset + tileGap, 226, height - yOffset, mixR, mixg, 40);
                }
            }
        }

        // Tiles repeat across the 226 px board along the split line. The loop relies on the tile
        // width being positive.
        for (int i = 7; i < 233; i += getSpriteWidth(tileId)) {
            drawSprite(tileId, i, y + yOffset, 6, 0);
        }

        drawPendingSprites();

        setClipRect(oclipX2, oclipY2, oclipWidth, oclipHeight);
    }

    private static void drawPendingSprites() {
        // entries are 12 ints long; only type 3 with sub-type 24 is drawn here
        for (int i = 0, max = frameFlags.length; i < max; i += 12) {
            int param1 = frameFlags[i + 0] & 0xFF;
            if (param1 == 3) {
                int param2 = frameFlags[i + 0] >> 8;
                if (param2 == 24) {
                    int x1 = frameFlags[i + 9];
                    int y1 = frameFlags[i + 10];
                    int anim_frame = (short) frameFlags[i + 8];
                    // Slot 11 holds a mode in its high half and a signed value in its low half.
                    // Slot 8's low half is also read as signed.
                    int param6 = frameFlags[i + 11] >> 16;
                    int param7 = (short) frameFlags[i + 11];

                    switch (param6) {
                        case 1:
                            drawSprite(914 + param7, x1, y1, 3, 0);
                            break;
                        case 2:
                            drawSprite(928, x1 + ((sinTable[(y1 * 50) >> 3 & 511] * 20) >> 12), anim_frame - y1, 3, 0);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Periods per levelKind are 25000, 15000, 20000 and 10000. Other kinds never open a window,
     * and no kind opens one without hasBonus.
     */
    private static boolean isBonusWindowOpen() {
        int param4 = 0;
        switch (levelKind) {
            case 1:
                param4 = 0x61A8;
                break;

            case 2:
                param4 = 0x3A98;
                break;

            case 3:
                param4 = 0x4E20;
                break;

            case 4:
                param4 = 0x2710;
                break;
        }
        if (param4 == 0) {
            return false;
        } else if (hasBonus) {
            switch (levelKind) {
                case 2:
                    // Level kind 2 has a single window, from 10000 to 15000 exclusive, that does
                    // not repeat.
                    if (elapsed2 > param4 - 0x1388 && elapsed2 < param4) {
                        return true;
                    }
                    break;

                default:
                    // Other kinds open for the last 2500 units of each period. With kind 1 and
                    // elapsed2 at 48000, 48000 % 25000 = 23000 is above 22500, so the window is
                    // open.
                    if (((elapsed2 % param4) > (param4 - 2500)) && (elapsed2 % param4) < param4) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
}
