import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {

    private static void drawGameScreen(int state) {
        // Only states 2001 to 2006 and 2150 draw the game screen.
        if ((state < 2001 || state > 2006) && state != 2150) {
            return;
        }

        int boardRow = collectedGems;
        if (bossPhase == 1) {
            boardRow = 0;
        }
        // particleY holds two colours per palette, read at 2 * index and 2 * index + 1.
        int pairIndex = menuActionFor(boardRow);
        fillGradientRect(
                0, 0,
                240, 320,
                particleY[pairIndex << 1],
                particleY[(pairIndex << 1) + 1], 40);

        drawBoard(collectedGems);
        // The clip runs from 13 px above the first row to 14 px below the last, leaving room for
        // cells shifted by about half a row.
        setClip(0, lavaLevel - 13, 240, 27 * (rowCount() + 1));
        if (!braking) {
            for (int i = 0; i < cellCount(); ++i) {
                if (getCard(i) > -1) {
                    int refY = 0;
                    // Cells sway only outside cutscenes and panels 2 and 3, and only when enabled
                    // or when the cell in the same column of row 1 holds a card.
                    if (!shopOpen && bossY != 2 && bossY != 3 && (isColumnOccupied(i) || getCard(8 + i % 8) > -1)) {
                        if (isColumnOccupied(i)) {
                            // Shift binds tighter than &, so the phase is ((12 * t) >> 3) & 511,
                            // wrapping over the first 512 table entries. The i * 50 term puts each
                            // cell out of step with its neighbours. Because the table holds
                            // shorts, >> 11 limits the sway to -16..15 px and >> 12 to -8..7 px.
                            refY = bossPattern[12 * (keyTimer + i * 50) >> 3 & 511] >> 11;
                        } else {
                            refY = bossPattern[5 * (keyTimer + i * 25) >> 3 & 511] >> 12;
                        }
                    } else if (!shopOpen && bossY == 3 && countEmptyInColumn(i % 8) < 2) {
                        if (countEmptyInColumn(i % 8) == 0) {
                            refY = bossPattern[12 * (keyTimer + i * 50) >> 3 & 511] >> 11;
                        } else {
                            refY = bossPattern[5 * (keyTimer + i * 25) >> 3 & 511] >> 12;
                        }
                    }

                    int refX = isSelected(i) ? buttonHeight : buttonY;
                    // Only the column in tutorialTimer is lowered, by tutorialPage * 27 / 150, so 150
                    // gives one full row of 27 px and 75 gives 13 px.
                    int refCopy = (tutorialTimer == i % 8 ? tutorialPage * 27 / 150 : 0) + refX + actorTimer;
                    refY += actorIndex;
                    // Clear shifts apply only while lapTime is strictly between 75 and 150
                    // after a block lands.
                    if (raceStarted && lapTime > 75 && lapTime < 150) {
                        refCopy += computeVerticalShift(i);
                        refY += computeHorizontalShift(i);
                    }
                    // Cells lie in 8 columns of 28 px and rows of 27 px, starting at x 8 and y
                    // lavaLevel. Cell 10 is column 2, row 1, at x 64 and y lavaLevel + 27 before shifts.
                    // refY ends up in x and refCopy in y.
                    int x = 8 + i % 8 * 28 + refY;
                    int y = lavaLevel + i / 8 * 27 + refCopy;
                    if (getCard(i) >= 16 && getCard(i) <= 22) {
                        // packs the x shift in the high half and the y shift in the low half
                        targetList[getCard(i) - 16] = refY << 16 & 0xFFFF0000 | refCopy & 0x0000FFFF;
                    }
                    // This groups as (face down and (not locked or clearing)) or (combo below 3
                    // and not done) or hints on.
                    if (!isMarked(i) && (!isPreviewed(i) || lapTime != 0) || trackLength < 3 && !boosting || spellBlocked) {
                        int actualCellSprite = 0;
                        int card;
                        if ((card = getCard(i)) < 16) {
                            actualCellSprite = spellY + card;
                        } else if (card < 32) {
                            if (card == 27) {
                                actualCellSprite = staminaLevel;
                            } else {
                                actualCellSprite = spellRadius + (card - 16);
                                if (card == 26)
                                    actualCellSprite += doorX / 100;
                            }
                        } else if (card != 32 && card != 64) {
                            if (card == 48) {
                                if (i == keyX) {
                                    // keyX is compared with the cell index. The glowing cell
                                    // steps one frame from 713 every 50 of doorY.
                                    actualCellSprite = 713 + doorY / 50;
                                } else {
                                    actualCellSprite = 717;
                                }
                            } else if (isMarkOwned(i, 1)) {
                                actualCellSprite = -1;
                            }
                        } else {
                            actualCellSprite = manaRegen;
                        }
                        // Only positive sprite ids are drawn, so cards left at 0 stay hidden.
                        if (itemAvailable && (!shopOpen || spellBlocked) && actualCellSprite > 0) {
                            drawSprite(actualCellSprite, x, y, 20, 0);
                        }
                    } else if (lapTime == 0 && (!(lapTime > 0) || !isMarked(i)) && !buttonsEnabled && isPreviewed(i) && !shopOpen) {
                        int card;
                        int actualCellSprite;
                        if ((card = getCard(i)) < 16) {
                            actualCellSprite = spellDuration + getCard(i);
                        } else if (card == 32) {
                            actualCellSprite = manaRegen;
                        } else if (isMarkOwned(i, 1)) {
                            actualCellSprite = -1;
                        } else if (card == 27) {
                            actualCellSprite = maxStamina;
                        } else {
                            actualCellSprite = spellPower + (card - 16);
                            if (card == 26)
                                actualCellSprite += doorX / 100;
                        }
                        if (actualCellSprite > -1) {
                            drawSprite(actualCellSprite, x, y, 20, 0);
                        }
                    }
                }
            }

            if (itemAvailable && !shopOpen) {
                for (int j = 0; j < cellCount(); ++j) {
                    int card;
                    if ((card = getCard(j)) >= 16 && card <= 22) {
                        // The cast to short recovers the signed y shift from the low half, and the
                        // arithmetic shift recovers the signed x shift from the high half, so
                        // negative sways survive the packing. These entries are written by the
                        // cell loop above in the same frame, so this loop has to stay after it.
                        int diceIndex = (short) targetList[card - 16];
                        int cellRef = targetList[card - 16] >> 16;
                        int diceX = 8 + j % 8 * 28 + 14 + cellRef;
                        int diceY = lavaLevel + j / 8 * 27 + 14 + diceIndex;
                        drawSprite(778 + spawnCount / 100, diceX, diceY, 3, 0);
                    }
                }

            }
            if (searching) {
                for (int k = 0; k < cellCount(); ++k) {
                    if (getMark(k) == 1) {
                        int shiftX = 0;
                        if (!shopOpen && bossY != 2 && bossY != 3 && (isColumnOccupied(k) || getCard(8 + k % 8) > -1)) {
                            shiftX = bossPattern[5 * (keyTimer + k * 25) >> 3 & 511] >> 12;
                        }
                        int baseOffset = isSelected(k) ? buttonHeight : buttonY;
                        int shiftY = baseOffset + actorTimer;
                        shiftX += actorIndex;
                        if (raceStarted && lapTime > 75 && lapTime < 150) {
                            shiftY += computeVerticalShift(k);
                            shiftX += computeHorizontalShift(k);
                        }
                        int cellX = 8 + k % 8 * 28 + shiftX;
                        int cellY = lavaLevel + k / 8 * 27 + shiftY;
                        int animX = regenTimer + (mapMarker / 100) % 8;
                        // The marker sits at the bottom centre of its cell and cycles through 8
                        // frames, one per 100 units of mapMarker.
                        drawSprite(animX, cellX + 14, cellY + 27, 33, 0);
                    }
                }

            }
        }
        // The panels and overlays below draw over the full 240 by 320 screen.
        setClip(0, 0, 240, 320);
        if (purchaseDone && minimapX == 4 && searching) {
            renderLinkedNodes(0, 0);
            drawSelectionBox();
        }
        drawBottomPanel();
        if (bossY != 2) {
            drawHandCards();
        }
        if (bossY == 4 || bossY == 3) {
            drawOpponentCards();
            drawDeclareButtons();
        }
        drawScoreButtons();
        // The bottom bar shows in modes 1 and 2 without swinging. Gauges show only in mode 1 with
        // both swinging and climbing.
        if (ropeLength != 1 && ropeLength != 2 || swinging) {
            if (ropeLength == 1 && swinging && climbing) {
                drawBarProgress();
            }
        } else {
            drawBarFrame();
        }
        drawTopIcon();
        if (peekScreen() == 2002) {
            if (endingShown) {
                drawBoardBottom();
            }
            if (bossY != 2 && (bossPhase != 2 || minimapX != 5)) {
                drawFooterDivider(0);
            }
            if (bossDefeated) {
                drawSoftKeys(false);
            }
        }
        if (bossPhase != 2 || minimapX != 5) {
            drawGoal(state);
        }
        if (purchaseDone) {
            renderFrame(state);
        }
        if (bossX != 3 || !waterRising) {
            if (purchaseDone && minimapX == 4 && searching) {
                renderUnlinkedNodes(0, 0);
            } else {
                renderAllNodes(0, 0);
            }
        }
        drawBonusIcons();
        drawHighlights();
        if (state == 2002 && !levelUp && !hintVisible) {
            drawFloatingTexts();
        }
        if (bossPhase == 2 && minimapX == 5) {
            drawMeter(state);
            drawGoalFlash();
        } else {
            if (bossY == 0 || bossY == 1 || bossY == 4 || bossY == 3) {
                drawCounter();
            } else if (bossY == 5) {
                drawTime();
            } else if (bossY == 6) {
                drawRemainingCounter();
            }
            if (ropeLength == 0 && anchorOffset < ropeAngle) {
                drawCenteredTimer();
            }
            drawScore();
        }
        // This runs after the board and panels are drawn, so its output lies over them.
        if (levelUp || state != 2002) {
            fillBackground();
        }
        drawDiceRoll();
        if (casting) {
            int index1 = 37 + bossY;
            String s = labels[index1];
            int titleHeight = getFontHeight(1024);
            bufferGraphics.setColor(0xFFFFFF);
            // Drawn at x 120 and centred on y 160, the middle of the 240 by 320 screen.
            drawText(1024, s, 120, 160 - (titleHeight >> 1), 17);
            if (bossPhase == 1 && bossY != 5 && bossY != 6) {
                s = labels[46];
                // bossHealth is shown counting from 1.
                s = replaceParam(s, "".concat(String.valueOf(bossHealth + 1)), 1);
                bufferGraphics.setColor(0xFFC332);
                drawText(0, s, 120, 160 + titleHeight, 17);
            } else if (bossPhase == 1 && (bossY == 5 || bossY == 6)) {
                if (gemStates[bossY] > 0) {
                    s = formatLevelText(gemStates[bossY]);
                    int textWidth = measureText(0, s);
                    // Subtraction binds before the shift, and the icon plus gap take 29 px. Text
                    // 100 px wide puts the icon at 55 and the text at 84.
                    int textX = 240 - (textWidth + 9 + 20) >> 1;
                    drawSprite(489, textX, 160 + titleHeight + (getFontHeight(0) >> 1), 6, 0);
                    textX += 29;
                    bufferGraphics.setColor(0xFFC332);
                    drawText(0, s, textX, titleHeight + 160, 20);
                }
            } else {
                int cellIndex = getFirstNode(collectedGems) + totalCoins;
                int card;
                // questTargets holds 11 ints per cell, with the card in slot 2. Cards 15 to 19 get a
                // label chosen by the row's palette.
                if ((card = questTargets[cellIndex * 11 + 2]) >= 15 && card <= 19) {
                    String s1 = labels[48 + menuActionFor(getWorld(cellIndex))];
                    bufferGraphics.setColor(0xFFC332);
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
        formatted = replaceParam(labels[202], "".concat(String.valueOf(hours)), 1);
        // hours is reused here for the tens digit of the remainder.
        hours = minutes / 10;
        formatted = replaceParam(formatted, "".concat(String.valueOf(hours)), 2);
        formatted = replaceParam(formatted, "".concat(String.valueOf(minutes - hours * 10)), 3);
        return formatted;
    }

    private static String formatLevelText(int val) {
        // Label level text
        String formatted = replaceParam(labels[200], formatNumber(val, labels[199]), 1);
        return formatted;
    }

    private static void drawBoard(int currentCell) {
        int rowPair = 0;
        int y = lavaLevel - 1;
        int height = 27 * rowCount() + 2;
        int tileId = 0;
        int yOffset = 0;
        int tileGap = 0;

        // Game mode 1 always uses the row 0 palette, as drawGameScreen does.
        if (bossPhase == 1) {
            currentCell = 0;
        }
        rowPair = menuActionFor(currentCell);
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
        int oclipX2 = screenHeight;
        int oclipY2 = keyState;
        int oclipWidth = pressedKeys;
        int oclipHeight = releasedKeys;
        int drawBonus = 0;
        setClip(7, y, 226, height);
        drawBonus = (bossPhase != 2 || minimapX != 5) && (pulseActive || buttonPressed) ? 1 : 0;
        if (drawBonus != 0) {
            int pWave = 0;
            if (pulseActive) {
                pWave = buttonX;
            } else {
                pWave = buttonWidth;
            }
            int hf = 256 * pWave;
            // As pWave counts from 0 toward 150, the weight moves from 256 * (1 + boostAmount)
            // toward 256 * boostAmount over the divisor. With boostAmount 2, pWave 75 and a divisor
            // of 10 it is (768 - 128) / 10 = 64. levelParam(12) must not be zero.
            int percentage = (256 * (1 + boostAmount) - hf / 150) / levelParam(12);
            drawBonus = percentage;
        } else if (bossPhase == 2 && minimapX == 5) {
            // Starts at half weight, 128, and reaches 0 when creditsSpeed is 5120.
            drawBonus = 0x80 - creditsSpeed / 40;
        } else {
            drawBonus = (256 * boostAmount) / levelParam(12);
        }

        if (bossY == 2) {
            // Panel 2 overrides the weight above: full weight at an accumulated scroll of 80.
            drawBonus = (256 * pulseTimer) / 80;
        }

        if (bossPhase == 1) {
            drawBonus = 0;
        }

        // colours are packed RGB, blended channel-wise with a weight out of 256
        for (int i = 0; i < 2; ++i) {
            int num1 = particleX[(rowPair << 3) + (i << 1) + 0];
            int num2 = particleX[(rowPair << 3) + (i << 1) + 4];
            int num3 = particleX[(rowPair << 3) + (i << 1) + 1];
            int num4 = particleX[(rowPair << 3) + (i << 1) + 5];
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
                // gr is a triangle wave: abs(256 - t % 512) runs 256, 0, 256 over 512 units,
                // and t = 128 gives 128.
                gr = abs(256 - smokeStrength % 512);
            } else if (statDeaths < (bossPhase == 2 && eventTimes[3] == 1 ? 15000 : 10000)) {
                gr = 256;
            } else if (braking) {
                gr = abs(175 - pulseCount);
            } else if (speed > -1 && windForce < 512) {
                if (speed == 0 || speed == 2 || speed == 3) {
                    // windForce << 2 makes this pulse four times as fast as the raw timer.
                    gr = abs(256 - (windForce << 2) % 512);
                } else if (speed == 1 || speed == 6 || speed == 5) {
                    // windForce is below 512 here, so nct is 0 or 1 and only the second half
                    // counts back down. With gravity 1, lct is 256, and windForce 300 gives
                    // 150, turned into 106.
                    int nct = windForce / 256;
                    int lct = 512 >> gravity;
                    gr = (windForce >> gravity) % lct;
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
                if (!(bossPhase == 2 && minimapX == 5) && (bossY != 2 && bossY != 5 && bossY != 6) && boostAmount <= 5) {
                    drawLinear = true;
                }

                if (drawLinear) {
                    int effct = abs(256 - (smokeStrength >> 2) % 512);
                    // 0xFF0083 and 0x8900 are the red-blue and green parts of 0xFF8983. The weight
                    // uses smokeStrength >> 2, so one pulse takes 2048 units of smokeStrength.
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
                } else if (statDeaths < (bossPhase == 2 && eventTimes[3] == 1 ? 15000 : 10000)) {
                    int color0 = 0x657F99;
                    // percent = statDeaths >> 2 goes 0..255 over the first 1024 units, fading
                    // toward 0x657F99, and the branch below fades back over the last 1024. In
                    // between the colour stays 0x657F99. 0x650099 and 0x7F00 are the red-blue and
                    // green parts of that colour, split in advance for the two multiplies.
                    if (statDeaths < 1024) {
                        int percent = (statDeaths >> 2);
                        color0 = ((((mixR & 0xff00ff) * (256 - percent)
                                + 0x650099 * percent) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - percent)
                                + 0x7F00 * percent) & 0xff0000)) >> 8;
                    } else if (statDeaths > ((bossPhase == 2 && eventTimes[3] == 1 ? 15000 : 10000) - 1024)) {
                        int percent = ((bossPhase == 2 && eventTimes[3] == 1 ? 15000 : 10000) - statDeaths) >> 2;
                        color0 = ((((mixR & 0xff00ff) * (256 - percent)
                                + 0x650099 * percent) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - percent)
                                + 0x7F00 * percent) & 0xff0000)) >> 8;
                    }
                    fillGradientRect(7, y, 226, yOffset, color0, mixg, 40);
                    baseColor = true;
                } else if (braking) {
                    mixg = ((((mixg & 0xff00ff) * (256 - gr)
                            + (particleLife[9] & 0xff00ff) * gr) & 0xff00ff00)
                            | (((mixg & 0xff00) * (256 - gr)
                            + (particleLife[9] & 0xff00) * gr) & 0xff0000)) >> 8;
                } else if (speed > -1 && windForce < 512) {
                    mixg = ((((mixg & 0xff00ff) * (256 - gr)
                            + (particleLife[altitude] & 0xff00ff) * gr) & 0xff00ff00)
                            | (((mixg & 0xff00) * (256 - gr)
                            + (particleLife[altitude] & 0xff00) * gr) & 0xff0000)) >> 8;
                }

                if (!baseColor) {
                    fillGradientRect(7, y, 226, yOffset, mixR, mixg, 40);
                }
            } else {
                boolean drawLinear = false;
                if (!(bossPhase == 2 && minimapX == 5) && (bossY != 2 && bossY != 5 && bossY != 6) && boostAmount <= 5) {
                    drawLinear = true;
                }

                if (drawLinear) {
                    int effct = abs(256 - (smokeStrength >> 2) % 512);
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
                    if (statDeaths < (bossPhase == 2 && eventTimes[3] == 1 ? 15000 : 10000)) {
                        int color0 = 0x657F99;
                        if (statDeaths < 1024) {
                            int percent = (statDeaths >> 2);
                            color0 = ((((mixg & 0xff00ff) * (256 - percent)
                                    + 0x650099 * percent) & 0xff00ff00)
                                    | (((mixg & 0xff00) * (256 - percent)
                                    + 0x7F00 * percent) & 0xff0000)) >> 8;
                        } else if (statDeaths > ((bossPhase == 2 && eventTimes[3] == 1 ? 15000 : 10000) - 1024)) {
                            int percent = ((bossPhase == 2 && eventTimes[3] == 1 ? 15000 : 10000) - statDeaths) >> 2;
                            color0 = ((((mixg & 0xff00ff) * (256 - percent)
                                    + 0x650099 * percent) & 0xff00ff00)
                                    | (((mixg & 0xff00) * (256 - percent)
                                    + 0x7F00 * percent) & 0xff0000)) >> 8;
                        }
                        // The lower band starts tileGap below the split, and its overrun past the
                        // bottom is cut by the clip.
                        fillGradientRect(7, y + yOffset + tileGap, 226, height - yOffset, mixR, color0, 40);
                        baseColor = true;
                    } else if (braking) {
                        mixR = ((((mixR & 0xff00ff) * (256 - gr)
                                + (particleLife[9] & 0xff00ff) * gr) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - gr)
                                + (particleLife[9] & 0xff00) * gr) & 0xff0000)) >> 8;
                    } else if (speed > -1 && windForce < 512) {
                        mixR = ((((mixR & 0xff00ff) * (256 - gr)
                                + (particleLife[altitude] & 0xff00ff) * gr) & 0xff00ff00)
                                | (((mixR & 0xff00) * (256 - gr)
                                + (particleLife[altitude] & 0xff00) * gr) & 0xff0000)) >> 8;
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

        setClip(oclipX2, oclipY2, oclipWidth, oclipHeight);
    }

    private static void drawPendingSprites() {
        // entries are 12 ints long; only type 3 with sub-type 24 is drawn here
        for (int i = 0, max = bulletDirX.length; i < max; i += 12) {
            int param1 = bulletDirX[i + 0] & 0xFF;
            if (param1 == 3) {
                int param2 = bulletDirX[i + 0] >> 8;
                if (param2 == 24) {
                    int x1 = bulletDirX[i + 9];
                    int y1 = bulletDirX[i + 10];
                    int anim_frame = (short) bulletDirX[i + 8];
                    // Slot 11 holds a mode in its high half and a signed value in its low half.
                    // Slot 8's low half is also read as signed.
                    int param6 = bulletDirX[i + 11] >> 16;
                    int param7 = (short) bulletDirX[i + 11];

                    switch (param6) {
                        case 1:
                            drawSprite(914 + param7, x1, y1, 3, 0);
                            break;
                        case 2:
                            drawSprite(928, x1 + ((bossPattern[(y1 * 50) >> 3 & 511] * 20) >> 12), anim_frame - y1, 3, 0);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Periods per minimapX are 25000, 15000, 20000 and 10000. Other kinds never open a window,
     * and no kind opens one without purchaseDone.
     */
    private static boolean isBonusWindowOpen() {
        int param4 = 0;
        switch (minimapX) {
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
        } else if (purchaseDone) {
            switch (minimapX) {
                case 2:
                    // Level kind 2 has a single window, from 10000 to 15000 exclusive, that does
                    // not repeat.
                    if (mapMarker > param4 - 0x1388 && mapMarker < param4) {
                        return true;
                    }
                    break;

                default:
                    // Other kinds open for the last 2500 units of each period. With kind 1 and
                    // mapMarker at 48000, 48000 % 25000 = 23000 is above 22500, so the window is
                    // open.
                    if (((mapMarker % param4) > (param4 - 2500)) && (mapMarker % param4) < param4) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
}
