import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // Marks the cursor cell and shades the screen outside a 100x100 window around it.
    private static void drawSelectionBox() {
        if (GameScreen.levelSelectOpen && !GameScreen.shopOpen) {
            // Adding 14 and 13 takes the centre of the 28 x 27 cell.
            int x = 8 + GameScreen.actorIndex + (GameScreen.itemCode + GameScreen.levelCursor * 28) + GameScreen.platformX + 14;
            // When levelData[3] is 1 the blink offset is ignored, so the box does not follow the
            // blink.
            int y = GameScreen.lavaLevel + (GameScreen.levelData[3] == 1 ? 0 : GameScreen.buttonY) + GameScreen.itemTimer + GameScreen.actorTimer + GameScreen.platformY + GameScreen.levelPage * 27 + 13;
            drawSprite(934, x, y, 3, 0);
            // The four fills cover everything outside the 100 x 100 window on the 240 x 320
            // screen: full-height strips to the left and right, then the parts above and below the
            // window.
            x -= 50;
            y -= 50;
            fillTiles(933, 0, 0, x, 320);
            fillTiles(933, x + 100, 0, 240 - (x + 100), 320);
            fillTiles(933, x, 0, 100, y);
            fillTiles(933, x, y + 100, 100, 320 - (y + 100));
        }
    }

    private static int computeVerticalShift(final int pos) {
        int shift = 0;
        int rowsBelow;

        // pos indexes an 8-wide board, so pos / 8 is the row and pos % 8 the column. An unselected
        // cell scans its own column from itself down to the last row, and any empty cell (-1)
        // makes it slide by one row height.
        if ((rowsBelow = rowCount() - pos / 8) > 0 && !isSelected(pos)) {
            for (int idx = 0; idx < rowsBelow; ++idx) {
                if (getCard(pos + (idx << 3)) == -1) {
                    // The offset is one row (27) at lapTime 0 and shrinks linearly to 0 at 75.
                    // Java division truncates toward zero, so lapTime 50 gives 27 * -25 / 75 =
                    // -9.
                    shift = 0 + 27 * (GameScreen.lapTime - 75) / 75;
                    break;
                }
            }
        }

        int rowsAbove;

        // A selected cell scans from itself up to row 0 instead and takes the opposite sign (+9 at
        // lapTime 50). The two branches exclude each other, so the sum never holds both.
        if ((rowsAbove = 1 + pos / 8) > 0 && isSelected(pos)) {
            for (int idx2 = 0; idx2 < rowsAbove; ++idx2) {
                if (getCard(pos - (idx2 << 3)) == -1) {
                    shift = shift + -27 * (GameScreen.lapTime - 75) / 75;
                    break;
                }
            }
        }

        return shift;
    }

    private static int computeHorizontalShift(final int pos) {
        int shift = 0;
        int col;

        // The two middle columns, 3 and 4, never slide sideways.
        if ((col = pos % 8) >= 3 && col <= 4) {
            return shift;
        }

        int empty;
        final int lastRowCell = cellCount() - 8 + col;
        boolean selected;
        // Selected cells probe the first row and unselected ones the last row.
        final int start = (selected = isSelected(pos)) ? col : lastRowCell;
        // Outer columns scan toward the middle: the left side up to column 3, the right side up to
        // column 4. Column 0 checks 0..3 and column 7 checks 7, 6, 5 and 4.
        int distance = col > 4 ? col - 4 : 4 - col;
        int steps = col > 4 ? distance + 1 : distance;
        final int direction = col > 4 ? -1 : 1;

        for (int idx = 0; idx < steps; ++idx) {
            if (getCard(start + direction * idx) == -1) {
                empty = 1;
                // A column found empty in the probe row counts only if every row in it is empty or
                // belongs to the other group. With zero rows it counts as empty.
                for (int row = 0; row < rowCount(); ++row) {
                    if (selected) {
                        empty = getCard((row << 3) + col + direction * idx) != -1 && !isNotSelected((row << 3) + col + direction * idx) ? 0 : 1;
                    } else {
                        empty = getCard((row << 3) + col + direction * idx) != -1 && !isSelected((row << 3) + col + direction * idx) ? 0 : 1;
                    }

                    if (empty == 0) {
                        break;
                    }
                }
                if (empty != 0) {
                    // Slides one column width (28) toward the middle, fading to 0 as lapTime
                    // reaches 75, like the vertical shift.
                    shift = 0 + direction * 28 * (GameScreen.lapTime - 75) / 75;
                    break;
                }
            }
        }

        return shift;
    }

    // Board frame: corners, edge strips and the strips below (and optionally above) the board.
    private static void drawBottomPanel() {
        final int left = 8 + GameScreen.actorIndex;
        final int top = GameScreen.lavaLevel + GameScreen.actorTimer;
        // The board is 8 columns of 28 (224 wide) by getRowCount() rows of 27.
        final int height = rowCount() * 27;
        final int sideWidth = GameScreen.getSpriteWidth(870);
        final int edgeHeight = GameScreen.getSpriteHeight(871);
        GameScreen.drawSprite(869, left, top, 40, 0);
        GameScreen.drawSprite(869, left + 224, top, 36, 4);
        GameScreen.fillTiles(871, left, top - edgeHeight, 224, GameScreen.getSpriteHeight(871));
        GameScreen.drawSprite(869, left, top + height, 24, 5);
        GameScreen.drawSprite(869, left + 224, top + height, 20, 2);
        GameScreen.fillTilesClipped(871, left, top + height, 224, GameScreen.getSpriteHeight(871), 5);
        GameScreen.fillTiles(870, left - sideWidth, top, GameScreen.getSpriteWidth(870), height);
        GameScreen.fillTilesClipped(870, left + 224, top, GameScreen.getSpriteWidth(870), height, 4);
        final int stripX = 8 + GameScreen.actorIndex;
        // The strip below follows spawnBlocked and the one above follows spawning, matching
        // the clips used for the hand and opponent icons.
        GameScreen.fillTiles(918, stripX, GameScreen.lavaLevel + rowCount() * 27 + GameScreen.actorTimer, 224, GameScreen.spawnBlocked ? 13 : 18);
        if (GameScreen.bossY == 3 || GameScreen.bossY == 4) {
            final int stripTop = GameScreen.lavaLevel + GameScreen.actorTimer;
            final int stripHeight = GameScreen.spawning ? 13 : 18;
            GameScreen.fillTiles(918, stripX, stripTop - stripHeight, 224, stripHeight);
        }
    }

    private static void drawTopIcon() {
        // The icon stays hidden while a landed block's clear animation still runs, that is while
        // lapTime is under 75.
        if (GameScreen.levelSelectOpen && !GameScreen.shopOpen && (!GameScreen.raceStarted || GameScreen.lapTime >= 75)) {
            final int cellX = 8 + GameScreen.actorIndex + (GameScreen.itemCode + GameScreen.levelCursor * 28) + GameScreen.platformX;
            final int cellY = GameScreen.lavaLevel + (GameScreen.levelData[3] == 1 ? 0 : GameScreen.buttonY) + GameScreen.itemTimer + GameScreen.actorTimer + GameScreen.platformY + GameScreen.levelPage * 27;
            int sprite = 734;
            if (GameScreen.bossPhase == 2 && GameScreen.minimapX == 5 && GameScreen.pathBlocked) {
                ++sprite;
            }
            // This centres a larger sprite on the 28 x 27 cell. A 36-wide sprite starts 4 pixels
            // left of the cell.
            final int x = cellX - (GameScreen.getSpriteWidth(sprite) - 28 >> 1);
            final int y = cellY - (GameScreen.getSpriteHeight(sprite) - 27 >> 1);
            drawSprite(sprite, x, y, 20, 0);
            if (GameScreen.hintVisible) {
                drawSprite(GameScreen.spellRadius + GameScreen.defense, x, y, 20, 0);
            }
            if (GameScreen.endingActive) {
                int centerX = x + (GameScreen.getSpriteWidth(sprite) >> 1);
                int centerY = y + (GameScreen.getSpriteHeight(sprite) >> 1);
                for (int side = 0; side < 4; ++side) {
                    int arrowX = centerX;
                    int arrowY = centerY;
                    int anchor;
                    // The anchors are sums of Graphics constants: 6 is LEFT|VCENTER, 17
                    // TOP|HCENTER, 10 RIGHT|VCENTER and 33 BOTTOM|HCENTER. Each arrow therefore
                    // sits just outside one edge.
                    if (side == 0) {
                        arrowX = centerX + (GameScreen.getSpriteWidth(sprite) >> 1);
                        anchor = 6;
                    } else if (side == 1) {
                        arrowY = centerY + (GameScreen.getSpriteHeight(sprite) >> 1);
                        anchor = 17;
                    } else if (side == 2) {
                        arrowX = centerX - (GameScreen.getSpriteWidth(sprite) >> 1);
                        anchor = 10;
                    } else {
                        arrowY = centerY - (GameScreen.getSpriteHeight(sprite) >> 1);
                        anchor = 33;
                    }
                    drawSprite(919, arrowX, arrowY, anchor, side);
                }
            }
        }
    }

    private static void drawHandCards() {
        // The hand row is hidden on panel 1 unless boostAmount is 1 or the mode 2, class 5 case
        // applies.
        if (GameScreen.bossY != 1 || GameScreen.boostAmount == 1 || GameScreen.bossPhase == 2 && GameScreen.minimapX == 5) {
            final int y = GameScreen.lavaLevel + rowCount() * 27 + GameScreen.actorTimer;
            // Drawing is clipped to the strip below the board. Afterwards the clip is reset to the
            // full 240 x 320 screen, not to any earlier clip.
            setClip(0, y, 240, GameScreen.spawnBlocked ? 13 : 18);
            for (int i = 0; i < 8; ++i) {
                if (i < GameScreen.boostTimer) {
                    final int x = 8 + i * 28 + GameScreen.actorIndex;
                    int sprite = 0;
                    // Codes below 16 use spellY, 16..31 use spellRadius (except 27, which uses
                    // staminaLevel), 32 uses manaRegen and 48 uses sprite 717. Any other code draws
                    // sprite 0.
                    if (GameScreen.trackAngles[i] < 16) {
                        sprite = GameScreen.spellY + GameScreen.trackAngles[i];
                    } else if (GameScreen.trackAngles[i] < 32) {
                        if (GameScreen.trackAngles[i] == 27) {
                            sprite = GameScreen.staminaLevel;
                        } else {
                            sprite = GameScreen.spellRadius + (GameScreen.trackAngles[i] - 16);
                        }
                    } else if (GameScreen.trackAngles[i] == 32) {
                        sprite = GameScreen.manaRegen;
                    } else if (GameScreen.trackAngles[i] == 48) {
                        sprite = 717;
                    }
                    drawSprite(sprite, x, y, 20, 0);
                }
            }
            setClip(0, 0, 240, 320);
        }
    }

    private static void drawOpponentCards() {
        final int top = GameScreen.lavaLevel + GameScreen.actorTimer;
        final int stripHeight = GameScreen.spawning ? 13 : 18;
        setClip(0, top - stripHeight, 240, stripHeight);
        for (int i = 0; i < 8; ++i) {
            if (i < GameScreen.statKills) {
                final int x = 8 + i * 28 + 1;
                int sprite = 0;
                // Unlike the hand row, every code from 16 up except 27 maps to spellRadius + (code
                // - 16).
                if (GameScreen.trackWidths[i] < 16) {
                    sprite = GameScreen.spellY + GameScreen.trackWidths[i];
                } else if (GameScreen.trackWidths[i] == 27) {
                    sprite = GameScreen.staminaLevel;
                } else {
                    sprite = GameScreen.spellRadius + (GameScreen.trackWidths[i] - 16);
                }
                // Anchor 36 is BOTTOM|LEFT, so the icons sit above the board top, inside the
                // clipped strip.
                drawSprite(sprite, x, top, 36, 0);
            }
        }
        setClip(0, 0, 240, 320);
    }

    private static void drawDeclareButtons() {
        final int boardTop = GameScreen.lavaLevel;
        if (GameScreen.spawning) {
            // The 112-wide middle span starts at 64, so it is centred on x = 120 before actorIndex.
            final int x = 64 + GameScreen.actorIndex;
            final int y = boardTop + GameScreen.actorTimer;
            drawSprite(850, x, y, 40, 0);
            fillTiles(851, x, y - GameScreen.getSpriteHeight(850), 112, GameScreen.getSpriteHeight(850));
            drawSprite(852, x + 112, y, 36, 0);
            return;
        }
        final int x = 64 + GameScreen.actorIndex;
        final int y = boardTop + GameScreen.actorTimer;
        drawSprite(842, x, y, 40, 5);
        fillTilesClipped(844, x, y - GameScreen.getSpriteHeight(842), 112, GameScreen.getSpriteHeight(842), 5);
        drawSprite(845, x + 112, y, 36, 5);
    }

    private static void drawScoreButtons() {
        final int boardBottom = GameScreen.lavaLevel + rowCount() * 27;
        if (GameScreen.spawnBlocked) {
            final int x = 64 + GameScreen.actorIndex;
            final int y = boardBottom + GameScreen.actorTimer;
            drawSprite(847, x, y, 24, 0);
            fillTiles(848, x, y, 112, GameScreen.getSpriteHeight(847));
            drawSprite(849, x + 112, y, 20, 0);
            return;
        }
        final int x = 64 + GameScreen.actorIndex;
        final int y = boardBottom + GameScreen.actorTimer;
        drawSprite(843, x, y, 24, 0);
        fillTiles(844, x, y, 112, GameScreen.getSpriteHeight(842));
        drawSprite(846, x + 112, y, 20, 0);
    }

    private static void drawDiceRoll() {
        if (GameScreen.agility == -1) {
            return;
        }

        final int x = 26 + GameScreen.actorIndex;
        final int y = 60 + (20 + GameScreen.actorTimer);
        int drawX = x;
        int drawY = y;
        int drawW = 188;
        int drawH = 200;
        boolean showCells = true;

        final int animType2 = GameScreen.agility;
        final int stage = GameScreen.skillPoints;
        final int length = GameScreen.strength;
        int t = GameScreen.levelUpTimer;

        if (stage > 0) {
            // Type 1 runs the scale backwards, so the panel shrinks instead of growing.
            if (animType2 == 1) {
                t = length - t;
            }

            // Scale is 10-bit fixed point, with 1024 as full size. t = length / 2 gives 512, so
            // the panel is 94 x 100. strength must not be 0 while skillPoints is above 0.
            final int scale = (t << 10) / length;
            final int cx = x + 94;
            final int cy = y + 100;

            if (stage == 1) {
                drawW = scale * 188 >> 10;
                drawH = scale * 200 >> 10;
                drawX = cx - (drawW >> 1);
                drawY = cy - (drawH >> 1);
            }
            // While any stage runs, the cells stay hidden, but only stage 1 resizes the panel.
            showCells = false;
        } else if (t < 500) {
            // Decaying wobble of the panel size
            final int amplitude = 500 - t >> 5;
            // Amplitude drops from 15 at t = 0 to 0 at t = 500. The index advances 2 entries per t
            // and wraps at 512. The +128 offset is a quarter of that wrap, so the height swings
            // out of phase with the width.
            final int wobbleW = bossPattern[t << 4 >> 3 & 0x1ff] * amplitude >> 12;
            final int wobbleH = bossPattern[(t << 4 >> 3) + 128 & 0x1ff] * amplitude >> 12;

            drawW = wobbleW + 188;
            drawH = wobbleH + 200;
            // Shifting by half the wobble keeps the panel centred on its resting box.
            drawX = x - (wobbleW >> 1);
            drawY = y - (wobbleH >> 1);
        }

        // When this condition holds, four cells are drawn on 52-pixel spacing around the centre.
        // Otherwise a full 3x3 grid on 58-pixel spacing is drawn.
        if (GameScreen.bossPhase != 2 && peekScreen() != 2064 || GameScreen.eventTimes[0] != 1) {
            for (int i = 0; i < GameScreen.nextLevelExperience * 3; ++i) {
                // This passes only odd indices, the edge-middle slots 1, 3, 5 and 7.
                if ((i % 2 != 0 || i == 4) && i != 4) {
                    drawPanel(879, 120 + i % 3 * 52 - 58 + 6 - 29 - 2, y + 94 + i / 3 * 52 - 58 + 6 - 29 - 2, 62, 66, true);
                }
            }

            fillTiles(883, 88, y + 94 + 55 - 58 + 3 - 29 - 3, 61, 61);
        } else {
            drawPanel(879, drawX, drawY, drawW, drawH, true);
        }

        if (showCells) {
            for (int i = 0; i < GameScreen.nextLevelExperience * 3; ++i) {
                int cellX;
                int cellY;
                if ((GameScreen.bossPhase != 2 && peekScreen() != 2064 || GameScreen.eventTimes[0] != 1) && i != 4) {
                    // In the four-cell layout only indices 0..3 and the centre 4 are placed, and
                    // higher ones are skipped.
                    if (i > (GameScreen.bossPhase != 2 && peekScreen() != 2064 || GameScreen.eventTimes[0] != 1 ? 4 : 8)) {
                        continue;
                    }
                    // Index i maps to slot 2i + 1. i = 0 lands on column 1, row 0, at x = 120 + 52
                    // - 58 + 6 = 120 and y + 42.
                    cellX = 120 + ((i << 1) + 1) % 3 * 52 - 58 + 6;
                    cellY = y + 94 + ((i << 1) + 1) / 3 * 52 - 58 + 6;
                } else {
                    // Slot 4 is the centre, at x = 120 in both layouts.
                    cellX = 120 + i % 3 * 58 - 58;
                    cellY = y + 94 + i / 3 * 58 - 58;
                }

                if (i != 4) {
                    drawSprite(888, cellX, cellY, 3, 0);

                    // The centre slot holds no icon, so slots past it read healthHistory one lower
                    // and are shown up to gemCount + 1.
                    if (i < GameScreen.gemCount || i > 4 && i < GameScreen.gemCount + 1) {
                        final int icon = i < 4 ? GameScreen.healthHistory[i] : GameScreen.healthHistory[i - 1];
                        final int sprite;

                        if (GameScreen.bossPhase != 2 && peekScreen() != 2064 || GameScreen.eventTimes[0] != 1) {
                            if (((i << 1) + 1) % 3 == GameScreen.experience && ((i << 1) + 1) / 3 == GameScreen.experienceLevel) {
                                sprite = icon + 897;
                            } else {
                                sprite = icon + 9;
                            }
                        } else if (i % 3 == GameScreen.experience && i / 3 == GameScreen.experienceLevel) {
                            sprite = icon + 897;
                        } else {
                            sprite = icon + 9;
                        }
                        drawSprite(sprite, cellX, cellY, 3, 0);
                    }
                } else {
                    drawSprite(890, cellX, cellY, 3, 0);
                }
            }

            final int cursorX;
            final int cursorY;
            if (GameScreen.bossPhase != 2 && peekScreen() != 2064 || GameScreen.eventTimes[0] != 1) {
                // The cursor uses the spacing of the layout chosen above, so experience and experienceLevel
                // address slots on that grid.
                cursorX = 120 + GameScreen.experience * 52 - 58 + 6;
                cursorY = y + 94 + GameScreen.experienceLevel * 52 - 58 + 6;
            } else {
                cursorX = 120 + GameScreen.experience * 58 - 58;
                cursorY = y + 94 + GameScreen.experienceLevel * 58 - 58;
            }

            drawSprite(889, cursorX, cursorY, 3, 0);
        }
    }

    private static void drawTimer() {
        resetNodes();
        // Twenty bursts start at the same point, and ropeActive selects type 1 instead of 3.
        for (int i = 0; i < 20; ++i) {
            if (ropeActive) {
                spawnBurst(120, liftTarget, 1, 6);
            } else {
                spawnBurst(120, liftTarget, 3, 6);
            }
        }
    }

    // Draws a character made of animated parts; mode 2101 adds per-character offsets
    // and the lift animation.
    private static void drawCharacter(final int id, int x, int y, final int mode, final boolean highlight) {
        if (mode == 2101) {
            // Offsets are stored as x, y pairs, so in mode 2101 id must be at least 1 and (id - 1)
            // * 2 + 1 must lie inside npcX.
            x += GameScreen.npcX[id - 1 << 1];
            y += GameScreen.npcX[(id - 1 << 1) + 1];
        }
        int lift = 0;
        // Only the character matching minimapY rises, and only while markerVisible in mode 2101. lift
        // is subtracted from y.
        if (mode == 2101 && GameScreen.markerVisible && id == GameScreen.minimapY) {
            lift = lerp(0, 320, GameScreen.compassAngle, 2000);
        }
        if (id == 1) {
            // frame steps every 100 of doorY through 0..7, and step runs 0..12 over each 800.
            // bob follows step for frames 0..4 and mirrors it after. doorY 450 gives frame 4,
            // step 7 and bob 7.
            final int frame = GameScreen.doorY / 100 % 8;
            final int step = GameScreen.doorY % 800 >> 6;
            final int bob = frame <= 4 ? step : 12 - step;
            // Sprites 1108 + frame go behind the body and 1100 + frame over it, so draw order sets
            // the layering. Both are left out while lifting.
            if (mode != 2101 || !GameScreen.markerVisible) {
                drawAligned(frame + 1108, x, y, 3, 0);
            }
            drawAligned(1099, x, y - bob - lift, 3, 0);
            if (mode != 2101 || !GameScreen.markerVisible) {
                drawAligned(frame + 1100, x, y, 3, 0);
            }
            if (highlight) {
                drawAligned(921, x, y, 3, 0);
            }
        } else if (id == 2) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 1121;
                // Each part's phase is offset by 32 * part + 16 * (part % 5) table entries, so the
                // parts bob out of step.
                int dy = bossPattern[4 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
                if (mode == 2101 && GameScreen.markerVisible) {
                    // Lower part indices rise further, so the figure pulls apart while lifting.
                    dy = (dy - lift) - lift / (1 + part / 2);
                }
                drawAligned(sprite, x, y + dy, 3, 0);
                if (highlight) {
                    if (part == 7) {
                        drawAligned(923, x, y + dy, 3, 0);
                    } else if (part == 9) {
                        drawAligned(924, x, y + dy, 3, 0);
                    }
                }
            }
        } else if (id == 5) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 1161;
                int dy = bossPattern[4 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
                if (mode == 2101 && GameScreen.markerVisible) {
                    int extra = 0;
                    // The extra lift ranges from a quarter down to a thirty-second of lift per
                    // part, so the parts drift apart as they rise.
                    if (part == 6) {
                        extra = lift >> 2;
                    } else if (part == 2 || part == 4 || part == 7) {
                        extra = lift >> 3;
                    } else if (part == 1 || part == 3 || part == 8) {
                        extra = lift >> 4;
                    } else if (part == 0 || part == 5 || part == 9) {
                        extra = lift >> 5;
                    }
                    dy -= lift + extra;
                }
                drawAligned(sprite, x, y + dy, 3, 0);
            }
        } else if (id == 100) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 957;
                // Shifting by 9 instead of 8 halves this character's bob compared with the others.
                final int dy = bossPattern[4 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 9 >> 11;
                drawAligned(sprite, x, y + dy, 10, 0);
                if (highlight && part == 6) {
                    drawAligned(967, x, y + dy, 10, 0);
                }
            }
        } else if (id == 3) {
            for (int part = 0; part < 20; ++part) {
                final int sprite = part + 1131;
                int dy;
                if (sprite == 1134 || sprite == 1138 || sprite == 1142 || sprite == 1145) {
                    // spawnCount carries 12 fraction bits. The factor over 256 gives each part
                    // group its own amplitude, from 280/256 to 500/256 of the base.
                    dy = 280 * GameScreen.spawnCount >> 8 >> 12;
                    if (mode == 2101 && GameScreen.markerVisible) {
                        dy -= lift + (lift >> 3);
                    }
                } else if (sprite == 1133 || sprite == 1137 || sprite == 1141 || sprite == 1146) {
                    dy = 330 * GameScreen.spawnCount >> 8 >> 12;
                    if (mode == 2101 && GameScreen.markerVisible) {
                        dy -= lift + (lift >> 4);
                    }
                } else if (sprite == 1132 || sprite == 1136 || sprite == 1140 || sprite == 1147 || sprite == 1149 || sprite == 1143) {
                    dy = 410 * GameScreen.spawnCount >> 8 >> 12;
                    if (mode == 2101 && GameScreen.markerVisible) {
                        if (sprite != 1149 && sprite != 1143) {
                            dy -= lift + (lift >> 5);
                        } else {
                            dy -= lift + (lift >> 2);
                        }
                    }
                } else if (sprite == 1131 || sprite == 1135 || sprite == 1139 || sprite == 1148) {
                    dy = 500 * GameScreen.spawnCount >> 8 >> 12;
                    if (mode == 2101 && GameScreen.markerVisible) {
                        dy -= lift + (lift >> 6);
                    }
                } else {
                    dy = GameScreen.spawnCount >> 12;
                    if (mode == 2101 && GameScreen.markerVisible) {
                        dy -= lift + (lift >> 2);
                    }
                }
                drawAligned(sprite, x, y + dy, 3, 0);
            }
            if (highlight) {
                for (int part = 0; part < 3; ++part) {
                    final int sprite = part + 929;
                    final int dy;
                    if (part == 2) {
                        dy = GameScreen.spawnCount >> 12;
                    } else {
                        dy = 410 * GameScreen.spawnCount >> 8 >> 12;
                    }
                    drawAligned(sprite, x, y + dy, 3, 0);
                }
            }
        } else if (id == 4) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 1151;
                // A phase speed of 8 per doorY makes this character bob twice as fast as the
                // others.
                int dy = bossPattern[8 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
                if (mode == 2101 && GameScreen.markerVisible) {
                    int extra = 0;
                    if (part == 4 || part == 6) {
                        extra = lift >> 2;
                    } else if (part == 5 || part == 2 || part == 7) {
                        extra = lift >> 3;
                    } else if (part == 1 || part == 8) {
                        extra = lift >> 4;
                    } else if (part == 0 || part == 9) {
                        extra = lift >> 5;
                    } else if (part == 3) {
                        extra = lift >> 6;
                    }
                    dy -= lift + extra;
                }
                drawAligned(sprite, x, y + dy, 3, 0);
                if (part == 5 && highlight) {
                    drawAligned(935, x, y + dy, 3, 0);
                }
            }
        }
    }

    // Draws the two-part marker; the first part may carry an indicator above it.
    private static void drawMarker(final int x, final int y, final int anchor, final boolean showIndicator) {
        for (int i = 0; i < 2; ++i) {
            // Each part is phased 48 * (i + 1) entries into the 512-entry wrap.
            final int dy = bossPattern[3 * GameScreen.switchCount + (i + 1 << 8) + (i + 1 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
            if (i == 0 && showIndicator) {
                int indicator = -1;
                int raise = 0;
                if (GameScreen.lowHealth) {
                    // The thresholds are 20, 40 and 60 in units of 4096. Past 60 << 12 no
                    // indicator is drawn.
                    if (GameScreen.darknessAlpha < 81920) {
                        indicator = 0;
                    } else if (GameScreen.darknessAlpha < 163840) {
                        indicator = 1;
                    } else if (GameScreen.darknessAlpha < 245760) {
                        indicator = 2;
                    }
                    // This is negated here and subtracted below, so the indicator moves down by
                    // darknessAlpha >> 12.
                    raise = -(GameScreen.darknessAlpha >> 12);
                } else {
                    final int magnitude = abs(dy);
                    // Without the HUD the indicator follows the bob: 2 while dy is negative, 0
                    // otherwise, and 1 near rest where |dy| < 2.
                    indicator = (dy < 0 ? -1 : 1) == -1 ? 2 : 0;
                    if (magnitude < 2) {
                        indicator = 1;
                    }
                }
                if (indicator > -1) {
                    drawSprite(indicator + 1067, x, y + 15 - raise, anchor, 0);
                }
            }
            final int sprite = i == 0 ? 510 : 502;
            drawAligned(sprite, x, y + dy, anchor, 0);
            if (i == 1) {
                // The 518 overlay appears only when mode is 0. The variants at sprite +
                // eventCount or sprite + mode appear only when those are above 0.
                if (GameScreen.mode == 0) {
                    drawAligned(518, x, y + dy, anchor, 0);
                }
                drawAligned(501, x, y + dy, anchor, 0);
            }
            if (i == 0 && GameScreen.eventCount > 0) {
                drawAligned(sprite + GameScreen.eventCount, x, y + dy, anchor, 0);
            } else if (i == 1 && GameScreen.mode > 0) {
                drawAligned(sprite + GameScreen.mode, x, y + dy, anchor, 0);
            }
        }
    }

    // Tiles a sprite over the rectangle x, y, width, height with frame 0; the clip cuts the
    // last row and column of tiles.
    private static void fillTiles(final int id, final int x, final int y, final int width, final int height) {
        fillTilesClipped(id, x, y, width, height, 0);
    }
}
