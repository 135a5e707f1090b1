import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable,
CommandListener {

    // Camera coordinates are 12-bit fixed point.
    private static void clampCamera() {
        // The limits keep a 240x320 view inside the 1024-pixel grid of 8x8 cells of 128 pixels
        // each. 3211264 >> 12 = 784 = 1024 - 240, and 2883584 >> 12 = 704 = 1024 - 320.
        if (staminaTimer > 0) {
            staminaTimer = 0;
        } else if (staminaTimer < -3211264) {
            staminaTimer = -3211264;
        }
        if (hungerLevel > 0) {
            hungerLevel = 0;
            return;
        }
        if (hungerLevel < -2883584) {
            hungerLevel = -2883584;
        }
    }

    private static void clampCameraToIcons() {
        int maxLeft = questStates[0];
        int maxRight = questStates[12];
        int maxUp = questStates[3];
        int maxDown = questStates[13];
        if (staminaTimer > (-maxLeft + 60) << 12) {
            staminaTimer = (-maxLeft + 60) << 12;
        } else if (staminaTimer < (-maxRight + 120 + 60) << 12) {
            staminaTimer = (-maxRight + 120 + 60) << 12;
        }
        // This test passes only when the allowed range is empty or a single point, that is when
        // questStates[12] minus questStates[0] is at most 120. In that case the content is
        // centered instead of clamped. Example: offsets 100 and 180 give (240 - 280) >> 1 = -20
        // pixels.
        if (staminaTimer >= (-maxLeft + 60) << 12 && staminaTimer <= (-maxRight + 120 + 60) << 12) {
            staminaTimer = (-maxLeft - maxRight + 240 >> 1) << 12;
        }
        // Y is clamped but never centered. If the bounds cross, the top bound applies whenever the
        // camera is above it.
        if (hungerLevel > (-maxUp + 160 - 20) << 12) {
            hungerLevel = (-maxUp + 160 - 20) << 12;
            return;
        }
        if (hungerLevel < (-maxDown + 160) << 12) {
            hungerLevel = (-maxDown + 160) << 12;
        }
    }

    private static void drawScene(int sceneType) {
        if (sceneType != 2096 && sceneType != 2101 && !needsExtraStep(sceneType)) {
            drawBackdrop(sceneType);
            drawTitleBar();
            return;
        }
        if (sceneType == 2096) {
            bufferGraphics.setColor(16185078);
            bufferGraphics.fillRect(0, 0, 240, 320);
        } else {
            int baseX = staminaTimer >> 12;
            int baseY = hungerLevel >> 12;
            // Positions pack x in the high 16 bits and a signed y in the low 16. The 15 and 9
            // margins match the 30 by 18 marker area placed at -15, -9 from the cell below.
            for (int i = 0; i < 2891; ++i) {
                int pos = cellPosition(i);
                int px = baseX + (pos >> 16);
                int py = baseY + (short) pos;
                if (px > -15 && px < 255 && py > -9 && py < 329) {
                    int cellPos = cellPosition(i);
                    int cellX = baseX + (cellPos >> 16);
                    int cellY = baseY + (short) cellPos;
                    // minimapColors packs the frame in the low byte, then region x and region y in
                    // the next two bytes.
                    int color = minimapColors[i] & 0xFF;
                    int regionX = minimapColors[i] >> 8 & 0xFF;
                    int regionY = minimapColors[i] >> 16 & 0xFF;
                    // Odd frames fall back to the even one once the region is cleared.
                    if (color % 2 == 1 && isNodeUnlocked(regionX, regionY)) {
                        color--;
                    }
                    drawSprite(color + 988, cellX, cellY, 3, 0);
                }
            }
            if (mapVisible) {
                // Marker parts grow with mapWidth out of 500. At 250 they are 15 by 9 of the full
                // 30 by 18.
                int fw = 30 * mapWidth / 500;
                int fh = 18 * mapWidth / 500;
                // Frames come in pairs per mapHeight: the even frame is the fill and the odd one
                // is the base.
                int frameOffset = 988 + mapHeight * 2;
                for (int i = 0; i < 2891; ++i) {
                    int pos = cellPosition(i);
                    int px = baseX + (pos >> 16) - 15;
                    int py = baseY + (short) pos - 9;
                    // Negative values and exactly 64 draw no marker. Zero draws only the base
                    // frame.
                    if (mapTiles[i] < 0 || mapTiles[i] == 64) continue;
                    int bz = mapTiles[i];
                    drawSprite(frameOffset + 1, px, py, 20, 0);
                    if (bz <= 0) continue;
                    // Each bit of the mask reveals one part of the marker.
                    if ((bz & 1) == 1) {
                        drawSpriteClipped(frameOffset, px, py, 20, fw, fh, 0, 0);
                    }
                    if ((bz & 2) == 2) {
                        drawSpriteClipped(frameOffset, px, py, 20, 30, fh, 0, 0);
                    }
                    if ((bz & 4) == 4) {
                        // Right-hand parts take their source from 30 - fw, so the fill grows
                        // inward from the outer edge. The lower row likewise uses 18 - fh.
                        drawSpriteClipped(frameOffset, px + 30, py, 24, fw, fh, 30 - fw, 0);
                    }
                    if ((bz & 8) == 8) {
                        drawSpriteClipped(frameOffset, px, py + 18, 36, fw, fh, 0, 18 - fh);
                    }
                    if ((bz & 0x10) == 16) {
                        drawSpriteClipped(frameOffset, px, py + 18, 36, 30, fh, 0, 18 - fh);
                    }
                    if ((bz & 0x20) == 32) {
                        drawSpriteClipped(frameOffset, px + 30, py + 18, 40, fw, fh, 30 - fw, 18 - fh);
                    }
                }
            }
        }
        drawBackdrop(sceneType);
        // On the first tick the layers are drawn, but the cursor, the HUD and the title panel are
        // skipped.
        if (messageSkipped) {
            drawBackground(sceneType);
            if (sceneType != 2096) {
                drawTiles();
                drawMapObjects();
            }
            drawGateMarkers();
            drawFrame(sceneType);
            return;
        }
        // While messageWaiting is set, only sprite 8 is drawn over what was drawn above, and every
        // later layer is skipped.
        if (messageWaiting) {
            drawSprite(8, 120, 0, 17, 0);
            return;
        }
        drawBackground(sceneType);
        if (sceneType != 2096) {
            drawTiles();
            drawMapObjects();
        }
        drawGateMarkers();
        drawFrame(sceneType);
        if (sceneType != 2096) {
            if (sceneType == 2101 || needsExtraStep(peekScreen())) {
                if (!questActive) {
                    drawMarker((staminaTimer >> 12) + drawWidth - (lightLevel >> 12), (hungerLevel >> 12) + drawHeight - (darknessAlpha >> 12), 33, true);
                }
                drawGoal(sceneType);
                if (peekScreen() == 2101) {
                    // This is the record index of the selected object. questTargets holds 11 ints
                    // per record, with the type at offset 2.
                    int i = getFirstNode(collectedGems) + totalCoins;
                    int type = questTargets[i * 11 + 2];
                    String s = "";
                    // Types 0 to 6 share labels 37 to 43 with the panel titles, type 7 uses label
                    // 34, and types 15 to 19 use labels 48 to 52. Any other type shows an empty
                    // string.
                    if (type >= 0 && type < 7) {
                        s = labels[37 + type];
                    } else if (type == 7) {
                        s = labels[34];
                    } else if (type >= 15 && type <= 19) {
                        s = labels[48 + (type - 14 - 1)];
                    }
                    bufferGraphics.setColor(16761650);
                    drawText(0, s, 5, 5, 20);
                    // The icon's x is derived from the score's width, so the icon moves left as
                    // the score grows.
                    drawSprite(500, 240 - measureText(5, "" + animationFrame) - 10, 10, 24, 0);
                    bufferGraphics.setColor(14191616);
                    drawText(5, "" + animationFrame, 235, 5, 24);
                }
            }
            return;
        }
        // Only scene 2096 reaches this point. questStates holds x, y pairs, one per drawX.
        int iconX = questStates[drawX << 1];
        int iconY = questStates[(drawX << 1) + 1];
        drawSprite(559, (staminaTimer >> 12) + iconX - (drawColor >> 12), (hungerLevel >> 12) + iconY - (lastMessage >> 12) - (messageTimer >> 12), 33, 0);
        int i = drawX;
        String title = labels[37 + i];
        int tw = measureText(1024, title);
        // The box is the text width plus 30, centered on x 120. With a font height of 20, th is 30
        // and the box top is 4.
        int th = 20 + (getFontHeight(1024) >> 1);
        int boxW = tw + 30;
        int boxX = 120 - (boxW >> 1);
        int boxY = th - 26;
        // Each index has three frames: left cap, tiled middle and right cap. The middle fills
        // whatever width the caps leave.
        int boxFrame = 560 + i * 3;
        drawSprite(boxFrame, boxX, boxY, 20, 0);
        drawSprite(boxFrame + 2, boxX + boxW, boxY, 24, 0);
        int leftW = getSpriteWidth(boxFrame);
        int stripW = boxW - leftW - getSpriteWidth(boxFrame + 2);
        int stripH = getSpriteHeight(boxFrame + 1);
        fillTiles(boxFrame + 1, boxX + leftW, boxY, stripW, stripH);
        bufferGraphics.setColor(16777215);
        drawText(1024, title, 120, 20, 17);
        if (gemStates[drawX] > 0) {
            String lvl = formatLevelText(gemStates[drawX]);
            int lw = measureText(0, lvl);
            // This centers a block lw + 29 wide and starts the text 29 pixels into it. Example: lw
            // 40 gives lx 85, with the text at 114.
            int lx = 240 - (lw + 9 + 20) >> 1;
            drawSprite(489, lx, 73 + (getFontHeight(0) >> 1), 6, 0);
            lx += 29;
            bufferGraphics.setColor(16761650);
            drawText(0, lvl, lx, 73, 20);
        }
    }

    private static void drawTiles() {
        for (int i = 0; i < 372; i += 2) {
            // Entries come in pairs. The first holds x in the high 16 bits and a signed y in the
            // low 16. The second holds the base frame in its low 16 bits, a signed region x in the
            // top byte and a signed region y in bits 16 to 23.
            int packed = questProgress[i];
            int x = (staminaTimer >> 12) + (packed >> 16);
            int y = (hungerLevel >> 12) + (short) packed;
            int np = questProgress[i + 1];
            int cj = np & 0xFFFF;
            int dx = np >> 24;
            int dy = np << 8 >> 24;
            // Cleared regions show the previous frame. In the hovered region, a tile returns to
            // its base frame once answerIndex passes its delay, so tiles come back one after another.
            // Example: delay 2 needs answerIndex above 600.
            if (dy > 0 && isNodeUnlocked(dx, dy)) {
                cj--;
                if (jumpHeight > -1 && dx == jumpHeight >> 16 && dy == (short) jumpHeight) {
                    int delay = countPaths(dx, dy, i);
                    if (answerIndex > delay * 200 + 200) {
                        cj++;
                    }
                }
            }
            int np2 = getWorldLabel(dx, cj);
            int pw = getSpriteWidth(np2);
            int ph = getSpriteHeight(np2);
            // Culling uses the full sprite size on every side, so it is looser than the sprite's
            // real bounds.
            if (x + pw <= 0 || y + ph <= 0 || x - pw >= 240 || y - ph >= 320) continue;
            // Frame 680 stays hidden while coinY[6] is zero.
            boolean draw = !(np2 == 680 && coinY[6] == 0);
            boolean choke;
            switch (np2) {
                case 535:
                case 536:
                case 537:
                case 538:
                case 693:
                case 695:
                case 1094:
                    choke = true;
                    break;
                default:
                    choke = false;
                    break;
            }
            if (choke) {
                int py = y + (getSpriteHeight(np2) >> 1);
                // The index is masked to the 512-entry table, and the sample is scaled by 5/4096.
                int swing = bossPattern[dialogIndex >> 3 & 0x1FF] * 5 >> 12;
                boolean lefty;
                // Among the swaying frames, only 1094 falls outside this set and takes the sliced
                // path below.
                switch (np2) {
                    case 535:
                    case 536:
                    case 537:
                    case 538:
                    case 693:
                    case 694:
                    case 695:
                    case 696:
                        lefty = true;
                        break;
                    default:
                        lefty = false;
                        break;
                }
                int w = getSpriteWidth(np2);
                int h = getSpriteHeight(np2);
                int alignedX = alignX(x, w, 3);
                int alignedY = alignY(py, h, 3);
                // First pass draws the lower half, second pass the swaying upper half.
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 0) {
                        int baseY = alignY(py, h, 3);
                        drawClipped(np2, x, baseY, 3, 0, baseY + 8, 240, 320);
                    } else if (!lefty) {
                        int clipX = alignedX;
                        int drawY = alignedY + (swing >> 1);
                        int clipY = alignedY - h / 2;
                        int half = h + abs(swing) >> 1;
                        // The upper half is skipped when it cannot reach the 320-pixel screen.
                        if (drawY >= -half && drawY < half + 320) {
                            // The width is cut into |swing| + 1 vertical slices, each shifted one
                            // pixel further against the swing. Dividing what is left by the slices
                            // left makes the slices sum to w exactly: w 22 with swing 3 gives 5,
                            // 5, 6, 6.
                            int steps = abs(swing) + 1;
                            int remaining = w;
                            int dir = swing < 0 ? 1 : -1;
                            for (int k = 0; k < steps; k++) {
                                int sliceW = remaining / (steps - k);
                                drawClipped(np2, x, drawY, 3, clipX, clipY, sliceW, h / 2 + 10);
                                clipX += sliceW;
                                drawY += dir;
                                remaining -= sliceW;
                            }
                        }
                    } else {
                        drawClipped(np2, x, alignedY + abs(swing >> 1), 3, 0, alignedY - h / 2, 240, h / 2 + 20);
                    }
                }
                draw = false;
            } else {
                boolean vert;
                switch (np2) {
                    case 527:
                    case 528:
                    case 619:
                    case 620:
                    case 628:
                    case 629:
                    case 638:
                    case 639:
                    case 1080:
                    case 1081:
                    case 1082:
                    case 1083:
                        vert = true;
                        break;
                    default:
                        vert = false;
                        break;
                }
                if (vert) {
                    int py = y + (getSpriteHeight(np2) >> 1);
                    short sy = (short) packed;
                    int sx = packed >> 16;
                    int w = getSpriteWidth(np2);
                    int h = getSpriteHeight(np2);
                    int alignedX = alignX(x, w, 3);
                    int top = alignY(py, h, 3) - h / 2;
                    int rowY = top;
                    int mid = top + h / 2;
                    // The product of the tile's own coordinates offsets the wave phase, so
                    // neighboring tiles do not move in step.
                    int phase = sx * sy;
                    int remaining = h;
                    // Draw in horizontal slices shifted by a sine wave.
                    for (int k = 0; k < 10; k++) {
                        // This uses the same even split, into 10 slices. amp falls from 5 at the
                        // top slice to 0 at the last one, so the bottom edge stays put.
                        int sliceH = remaining / (10 - k);
                        int amp = (10 - k) / 2;
                        // The sum is shifted before it is masked with 0x1FF, so even a negative
                        // sum stays inside the table.
                        drawSpriteClipped(np2, alignedX + (bossPattern[dialogIndex + (rowY - mid) + phase >> 3 & 0x1FF] * amp >> 12), rowY, 20, w, sliceH, 0,
                                rowY - top);
                        rowY += sliceH;
                        remaining -= sliceH;
                    }
                    draw = false;
                }
            }
            if (draw) {
                drawSprite(np2, x, y, 3, 0);
            }
        }
    }

    private static void drawMapObjects() {
        // There are 89 records of 11 ints each, starting with x, y and type. j is the record
        // number passed to the progress checks.
        for (int i = 0; i < 979; i += 11) {
            int k = (staminaTimer >> 12) + questTargets[i];
            int m = (hungerLevel >> 12) + questTargets[i + 1];
            int n = questTargets[i + 2];
            int j = i / 11;
            int frame = -1;
            // Types 0 to 6 have four frames each, advancing with visited, step 1 and step 2. These
            // sprites are drawn 5 pixels higher.
            if (n < 7) {
                frame = 1002 + n * 4;
                if (hasUnlockedNeighbour(j)) {
                    frame++;
                    if (isNodeCleared(j, 1)) {
                        frame++;
                        if (isNodeCleared(j, 2)) {
                            frame++;
                        }
                    }
                }
                m -= 5;
            } else if (n == 7) {
                frame = 1022;
            } else if (n == 8) {
                // Type 8 picks its art by record number. Records 0 to 8, and exactly 17, 28, 41
                // and 70, fall through to the last branch.
                if (j > 17 && j < 28) {
                    frame = 595;
                    if (hasUnlockedNeighbour(j) && coinStates[getWorld(j)] >= 1) {
                        frame++;
                    }
                } else if (j > 8 && j < 17) {
                    frame = 1074;
                    if (hasUnlockedNeighbour(j)) {
                        frame++;
                    }
                    if (eventIndex == 1) {
                        frame++;
                    }
                } else if (j > 28 && j < 41) {
                    frame = 644;
                    if (hasUnlockedNeighbour(j)) {
                        frame++;
                    }
                    if (eventTimer == 1) {
                        frame++;
                    }
                } else if (j > 41 && j < 70) {
                    frame = 660;
                    if (hasUnlockedNeighbour(j)) {
                        frame++;
                    }
                    // This range reads the item level one slot before itemSlot(j).
                    if (coinStates[getWorld(j) - 1] >= 1) {
                        frame++;
                    }
                } else if (j > 70) {
                    frame = 676;
                    if (hasUnlockedNeighbour(j)) {
                        frame++;
                    }
                    if (coinStates[getWorld(j)] >= 1) {
                        frame++;
                    }
                } else {
                    frame = 523;
                    if (hasUnlockedNeighbour(j) && coinStates[getWorld(j)] >= 1) {
                        frame++;
                    }
                }
            } else if (n == 10 || n == 11) {
                frame = 666;
                if (hasUnlockedNeighbour(j)) {
                    frame++;
                }
            } else if (n == 12) {
                frame = 663;
                if (hasUnlockedNeighbour(j)) {
                    frame++;
                }
                if (coinStates[getWorld(j)] >= 1) {
                    frame++;
                }
            } else if (!healing && n > 14 && n <= 21) {
                drawStageMarker(n - 14, k, m);
            }
            if (frame <= -1) continue;
            int w = getSpriteWidth(frame);
            int h = getSpriteHeight(frame);
            if (k + w <= 0 || m + h <= 0 || k - w >= 240 || m - h >= 320) continue;
            drawSprite(frame, k, m, 3, 0);
        }
    }

    private static void drawGateMarkers() {
        if (eventTimer == 0) {
            drawSprite(44, (staminaTimer >> 12) + questStates[12] + 3, (hungerLevel >> 12) + questStates[13] + 18, 33, 0);
        }
        if (eventIndex == 0) {
            drawSprite(44, (staminaTimer >> 12) + questStates[10] + 3, (hungerLevel >> 12) + questStates[11] + 18, 33, 0);
        }
    }

    /**
     * Marker 1072 takes precedence over the stage icon until minimapY equals sele. The stage
     * checked shifts with sele: 1 and 2 check stage sele - 1, 3 checks stages 2 and 3, 4 checks 4
     * and 5, and 5 checks 6.
     */
    private static void drawStageMarker(int sele, int x1, int y1) {
        int frame = -1;
        if (sele == 1) {
            // Unlike the other cases, sele 1 shows the pending marker even when stage 0 is not
            // open.
            if (isWorldCompleted(sele - 1) && minimapY != sele) {
                frame = 1072;
            } else if (isWorldAvailable(sele - 1)) {
                drawCharacter(sele, x1, y1, 2101, false);
            }
        } else if (sele < 3) {
            if (isWorldAvailable(sele - 1)) {
                if (isWorldCompleted(sele - 1) && minimapY != sele) {
                    frame = 1072;
                } else {
                    drawCharacter(sele, x1, y1, 2101, false);
                }
            }
        } else if (sele == 3) {
            if (isWorldAvailable(sele - 1) || isWorldAvailable(sele)) {
                if (isWorldCompleted(sele) && minimapY != sele) {
                    frame = 1072;
                } else {
                    drawCharacter(sele, x1, y1, 2101, false);
                }
            }
        } else if (sele == 4) {
            if (isWorldAvailable(sele) || isWorldAvailable(sele + 1)) {
                if (isWorldCompleted(sele + 1) && minimapY != sele) {
                    frame = 1072;
                } else {
                    drawCharacter(sele, x1, y1, 2101, false);
                }
            }
        } else if (sele == 5 && isWorldAvailable(sele + 1)) {
            if (isWorldCompleted(sele + 1) && minimapY != sele) {
                frame = 1072;
            } else {
                drawCharacter(sele, x1, y1, 2101, false);
            }
        }
        if (frame > -1) {
            drawSprite(frame, x1, y1, 3, 0);
        }
    }

    /**
     * Cells 0 to 6 map to actions 0 to 4, pairing 2 with 3 and 4 with 5. Anything else maps to
     * action 0.
     */
    private static int menuActionFor(int h) {
        if (h == 0) {
            return 0;
        }
        if (h == 1) {
            return 1;
        }
        if (h == 2 || h == 3) {
            return 2;
        }
        if (h == 4 || h == 5) {
            return 3;
        }
        if (h == 6) {
            return 4;
        }
        return 0;
    }

    private static void selectMenuItem() {
        // Only bossPhase 2 maps the cell to an action. menuActionFor never returns -1, so the pause
        // path runs only in other modes.
        int menuAction = -1;
        if (bossPhase == 2) {
            menuAction = menuActionFor(collectedGems);
        }
        if (menuAction == 0) {
            stopPlayer();
            playMusic(9, 0);
        } else if (menuAction == 1) {
            stopPlayer();
            playMusic(10, 0);
        } else if (menuAction == 2) {
            stopPlayer();
            playMusic(11, 0);
        } else if (menuAction == 3) {
            stopPlayer();
            playMusic(12, 0);
        } else if (menuAction == 4) {
            stopPlayer();
            playMusic(13, 0);
        }
        if (menuAction == -1) {
            exploding = false;
            setPauseState(true);
        }
    }

    private static void drawBackground(int screenType) {
        if (screenType == 2096) {
            // Only columns 2 to 5 and rows 0 to 2 of the 8x8 grid are drawn, and cells with a
            // negative sprite are skipped. A 128-pixel cell is culled once it lies fully off the
            // 240x320 screen.
            for (int ii = 0; ii < 64; ++ii) {
                int xx = ii & 7;
                int yy = ii >> 3;
                if (xx < 2 || xx >= 6 || yy < 0 || yy >= 3) continue;
                int x1 = (staminaTimer >> 12) + (xx << 7);
                int y1 = (hungerLevel >> 12) + (yy << 7);
                if (x1 <= -128 || y1 <= -128 || x1 >= 240 || y1 >= 320 || questRewards[ii] <= -1) continue;
                drawSprite(questRewards[ii], x1, y1, 20, 0);
            }
        } else {
            // Every cell is drawn here, with no check for a negative sprite.
            for (int i = 0; i < 64; ++i) {
                int x1 = (staminaTimer >> 12) + (i % 8 << 7);
                int y1 = (hungerLevel >> 12) + (i >> 3 << 7);
                if (x1 <= -128 || y1 <= -128 || x1 >= 240 || y1 >= 320) continue;
                drawSprite(questRewards[i], x1, y1, 20, 0);
            }
        }
    }

    private static void drawFrame(int screenType) {
        bufferGraphics.setColor(16185078);
        if (screenType == 2096) {
            // The inner rectangle runs from camera x + 298 to + 768 and from camera y to + 352.
            // That lies inside the cells the 2096 background draws (x 256 to 768, y 0 to 384).
            // Everything outside it is filled with the 2096 clear color, then edged with frame
            // 1071 and cornered with 1070.
            int cx1 = (staminaTimer >> 12) + 256 + 48 - 6;
            int cx2 = (staminaTimer >> 12) + 768;
            int cy1 = hungerLevel >> 12;
            int cy2 = (hungerLevel >> 12) + 384 - 32;
            bufferGraphics.fillRect(0, 0, cx1, 320);
            fillTilesClipped(1071, cx1, cy1, 56, 320, 1);
            bufferGraphics.fillRect(cx2, 0, 240 - cx2, 320);
            fillTilesClipped(1071, cx2 - 56, cy1, 56, 320, 3);
            bufferGraphics.fillRect(0, 0, 240, cy1);
            fillTilesClipped(1071, cx1, cy1, cx2 - cx1, 56, 2);
            bufferGraphics.fillRect(0, cy2, 240, 320 - cy2);
            fillTiles(1071, cx1, cy2 - 56, cx2 - cx1, 56);
            drawSprite(1070, cx1, cy2, 36, 0);
            drawSprite(1070, cx2, cy2, 40, 3);
            drawSprite(1070, cx2, cy1, 36, 2);
            drawSprite(1070, cx1, cy1, 40, 1);
        }
    }

    private static void initScreen() {
        // The result is 320, minus the bottom bar height (the font height, at least 36), minus 8,
        // capped at 267. A font height of 24 gives 267; 60 gives 252.
        npcCount = min(280, min(267, 320 - max(getFontHeight(1024), 36)));
        npcCount = min(npcCount, 320 - max(getFontHeight(1024), 36) - 8);
        mapX = 9;
        npcIndex = 0;
        npcTimer = -1;
        npcState = 0;
        reset();
        addList(0, 10, true, false, 5, 20, 0, 0, 240, 320 - max(getFontHeight(1024), 36));
        // This is the vertical middle of the area above the bottom bar. The two side sprites sit
        // at x 0 and 240.
        int marginY = 320 - max(getFontHeight(1024), 36) >> 1;
        addTouchArea(1, null, 5, 6, 0, marginY, 37, 42);
        addTouchArea(2, null, 5, 10, 240, marginY, 37, 42);
        lowerPriority(1);
        lowerPriority(2);
        npcTalking = false;
        npcMoving = false;
        // Starting at -1 means the first label always sets the value. The result is the widest of
        // labels 95 to 104 plus 18, but at least 192.
        mapY = -1;
        for (int i = 0; i < 10; ++i) {
            int w = measureText(1024, labels[95 + i]) + 18;
            if (w <= mapY) continue;
            mapY = w;
        }
        mapY = max(192, mapY);
    }
}
