import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable,
CommandListener {
    private static int[] palette;
    private static int frameCount2;
    private static int frameCount3;
    private static byte[] iendTag = "IEND".getBytes();
    private static int fontHeight;
    private static int lives;
    private static int bitPosition;
    private static int selectedIndex2 = -1;
    private static int clipWidth2;
    private static int activeBlock;
    private static boolean initialized;
    private static String[] labels = new String[266];
    private static Graphics graphics2;
    private static boolean soundOn3;
    private static int animTick2;
    private static int animPhase;
    private static boolean flagA;
    private static boolean canMoveX;
    private static boolean cancelled;
    private static boolean flagD;
    private static int cellSize;
    private static int boardOffsetX;
    private static int clipLeft;
    private static int actionFlagF;
    private static int bonusPoints;
    private static int ammoCount;
    private static String hintText;
    private static short[] levelData = new short[1800];
    private static short[] itemCodes = new short[300];
    private static int bufferPhase;
    private static int iconCount;
    private static int cursorPhase;
    private static int columnCount;
    private static int loadState;
    private static int[] scoreTable;
    private static String titleText;
    private static short[] sinTable;
    private static int[] clipBounds;
    private static int[] entities;
    private static int gameMode;
    private static boolean hasSavedGame;
    private static byte[] tileBytes;
    private static boolean[] usedSlots;
    private static int[] itemCounts;
    private static int[] itemLevels;
    private static int[] levelTable;
    private static int currentCell;
    private static int cellOffset;
    private static int score;
    private static int bossStage;
    private static int bossState;
    private static int lastHover;
    private static boolean ambientActive;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int blinkCount;
    private static int facingIndex;
    private static int anchorX2;
    private static int anchorY;
    private static int offsetX3;
    private static int offsetY2;
    private static int offsetZ;
    private static boolean backPressed;
    private static boolean isFirstTick;
    private static int waveTime;
    private static int energy2;
    private static boolean hideCursor;
    private static int[] iconOffsets;
    private static int[] layoutData;
    private static int[] enemyData;
    private static int[] cellSprites;
    private static int canvasWidth;
    private static int currentItem;
    private static int lastItem;
    private static int offset1;
    private static boolean hasPager;
    private static boolean hasAlternateIcon;
    private static int cellSize2;
    private static int canvasHeight;
    private static int[] cellHp;
    private static int pathStep;
    private static boolean hasEnemies;
    private static int markerFrame;
    private static int[] cellColors;
    private static int lastRow;

    // Camera coordinates are 12-bit fixed point.
    private static void clampCamera() {
        // The limits keep a 240x320 view inside the 1024-pixel grid of 8x8 cells of 128 pixels
        // each. 3211264 >> 12 = 784 = 1024 - 240, and 2883584 >> 12 = 704 = 1024 - 320.
        if (cameraX > 0) {
            cameraX = 0;
        } else if (cameraX < -3211264) {
            cameraX = -3211264;
        }
        if (cameraY > 0) {
            cameraY = 0;
            return;
        }
        if (cameraY < -2883584) {
            cameraY = -2883584;
        }
    }

    private static void centerCamera() {
        int maxLeft = iconOffsets[0];
        int maxRight = iconOffsets[12];
        int maxUp = iconOffsets[3];
        int maxDown = iconOffsets[13];
        if (cameraX > (-maxLeft + 60) << 12) {
            cameraX = (-maxLeft + 60) << 12;
        } else if (cameraX < (-maxRight + 120 + 60) << 12) {
            cameraX = (-maxRight + 120 + 60) << 12;
        }
        // This test passes only when the allowed range is empty or a single point, that is when
        // iconOffsets[12] minus iconOffsets[0] is at most 120. In that case the content is
        // centered instead of clamped. Example: offsets 100 and 180 give (240 - 280) >> 1 = -20
        // pixels.
        if (cameraX >= (-maxLeft + 60) << 12 && cameraX <= (-maxRight + 120 + 60) << 12) {
            cameraX = (-maxLeft - maxRight + 240 >> 1) << 12;
        }
        // Y is clamped but never centered. If the bounds cross, the top bound applies whenever the
        // camera is above it.
        if (cameraY > (-maxUp + 160 - 20) << 12) {
            cameraY = (-maxUp + 160 - 20) << 12;
            return;
        }
        if (cameraY < (-maxDown + 160) << 12) {
            cameraY = (-maxDown + 160) << 12;
        }
    }

    private static void drawScene(int sceneType) {
        if (sceneType != 2096 && sceneType != 2101 && !isMapState(sceneType)) {
            drawScreenLayer(sceneType);
            drawStatePanel();
            return;
        }
        if (sceneType == 2096) {
            graphics2.setColor(16185078);
            graphics2.fillRect(0, 0, 240, 320);
        } else {
            int baseX = cameraX >> 12;
            int baseY = cameraY >> 12;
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
                    // cellColors packs the frame in the low byte, then region x and region y in
                    // the next two bytes.
                    int color = cellColors[i] & 0xFF;
                    int regionX = cellColors[i] >> 8 & 0xFF;
                    int regionY = cellColors[i] >> 16 & 0xFF;
                    // Odd frames fall back to the even one once the region is cleared.
                    if (color % 2 == 1 && isRegionCleared(regionX, regionY)) {
                        color--;
                    }
                    drawSprite(color + 988, cellX, cellY, 3, 0);
                }
            }
            if (hasEnemies) {
                // Marker parts grow with pathStep out of 500. At 250 they are 15 by 9 of the full
                // 30 by 18.
                int fw = 30 * pathStep / 500;
                int fh = 18 * pathStep / 500;
                // Frames come in pairs per markerFrame: the even frame is the fill and the odd one
                // is the base.
                int frameOffset = 988 + markerFrame * 2;
                for (int i = 0; i < 2891; ++i) {
                    int pos = cellPosition(i);
                    int px = baseX + (pos >> 16) - 15;
                    int py = baseY + (short) pos - 9;
                    // Negative values and exactly 64 draw no marker. Zero draws only the base
                    // frame.
                    if (cellHp[i] < 0 || cellHp[i] == 64) continue;
                    int bz = cellHp[i];
                    drawSprite(frameOffset + 1, px, py, 20, 0);
                    if (bz <= 0) continue;
                    // Each bit of the mask reveals one part of the marker.
                    if ((bz & 1) == 1) {
                        drawSpriteRegion(frameOffset, px, py, 20, fw, fh, 0, 0);
                    }
                    if ((bz & 2) == 2) {
                        drawSpriteRegion(frameOffset, px, py, 20, 30, fh, 0, 0);
                    }
                    if ((bz & 4) == 4) {
                        // Right-hand parts take their source from 30 - fw, so the fill grows
                        // inward from the outer edge. The lower row likewise uses 18 - fh.
                        drawSpriteRegion(frameOffset, px + 30, py, 24, fw, fh, 30 - fw, 0);
                    }
                    if ((bz & 8) == 8) {
                        drawSpriteRegion(frameOffset, px, py + 18, 36, fw, fh, 0, 18 - fh);
                    }
                    if ((bz & 0x10) == 16) {
                        drawSpriteRegion(frameOffset, px, py + 18, 36, 30, fh, 0, 18 - fh);
                    }
                    if ((bz & 0x20) == 32) {
                        drawSpriteRegion(frameOffset, px + 30, py + 18, 40, fw, fh, 30 - fw, 18 - fh);
                    }
                }
            }
        }
        drawScreenLayer(sceneType);
        // On the first tick the layers are drawn, but the cursor, the HUD and the title panel are
        // skipped.
        if (isFirstTick) {
            drawBackground(sceneType);
            if (sceneType != 2096) {
                drawTiles();
                drawMapObjects();
            }
            drawGateMarkers();
            drawFrame(sceneType);
            return;
        }
        // While backPressed is set, only sprite 8 is drawn over what was drawn above, and every
        // later layer is skipped.
        if (backPressed) {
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
            if (sceneType == 2101 || isMapState(getGameState())) {
                if (!hideCursor) {
                    drawCursor((cameraX >> 12) + anchorX2 - (cameraTargetX >> 12), (cameraY >> 12) + anchorY - (blinkCount >> 12), 33, true);
                }
                drawMapHud(sceneType);
                if (getGameState() == 2101) {
                    // This is the record index of the selected object. layoutData holds 11 ints
                    // per record, with the type at offset 2.
                    int i = regionStart(currentCell) + cellOffset;
                    int type = layoutData[i * 11 + 2];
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
                    graphics2.setColor(16761650);
                    drawText(0, s, 5, 5, 20);
                    // The icon's x is derived from the score's width, so the icon moves left as
                    // the score grows.
                    drawSprite(500, 240 - textWidth(5, "" + score) - 10, 10, 24, 0);
                    graphics2.setColor(14191616);
                    drawText(5, "" + score, 235, 5, 24);
                }
            }
            return;
        }
        // Only scene 2096 reaches this point. iconOffsets holds x, y pairs, one per facingIndex.
        int iconX = iconOffsets[facingIndex << 1];
        int iconY = iconOffsets[(facingIndex << 1) + 1];
        drawSprite(559, (cameraX >> 12) + iconX - (offsetX3 >> 12), (cameraY >> 12) + iconY - (offsetY2 >> 12) - (offsetZ >> 12), 33, 0);
        int i = facingIndex;
        String title = labels[37 + i];
        int tw = textWidth(1024, title);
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
        int leftW = spriteWidth(boxFrame);
        int stripW = boxW - leftW - spriteWidth(boxFrame + 2);
        int stripH = spriteHeight(boxFrame + 1);
        tileSprite(boxFrame + 1, boxX + leftW, boxY, stripW, stripH);
        graphics2.setColor(16777215);
        drawText(1024, title, 120, 20, 17);
        if (levelTable[facingIndex] > 0) {
            String lvl = formatValue(levelTable[facingIndex]);
            int lw = textWidth(0, lvl);
            // This centers a block lw + 29 wide and starts the text 29 pixels into it. Example: lw
            // 40 gives lx 85, with the text at 114.
            int lx = 240 - (lw + 9 + 20) >> 1;
            drawSprite(489, lx, 73 + (getFontHeight(0) >> 1), 6, 0);
            lx += 29;
            graphics2.setColor(16761650);
            drawText(0, lvl, lx, 73, 20);
        }
    }

    private static void drawTiles() {
        for (int i = 0; i < 372; i += 2) {
            // Entries come in pairs. The first holds x in the high 16 bits and a signed y in the
            // low 16. The second holds the base frame in its low 16 bits, a signed region x in the
            // top byte and a signed region y in bits 16 to 23.
            int packed = enemyData[i];
            int x = (cameraX >> 12) + (packed >> 16);
            int y = (cameraY >> 12) + (short) packed;
            int np = enemyData[i + 1];
            int cj = np & 0xFFFF;
            int dx = np >> 24;
            int dy = np << 8 >> 24;
            // Cleared regions show the previous frame. In the hovered region, a tile returns to
            // its base frame once energy2 passes its delay, so tiles come back one after another.
            // Example: delay 2 needs energy2 above 600.
            if (dy > 0 && isRegionCleared(dx, dy)) {
                cj--;
                if (lastHover > -1 && dx == lastHover >> 16 && dy == (short) lastHover) {
                    int delay = tileDelay(dx, dy, i);
                    if (energy2 > delay * 200 + 200) {
                        cj++;
                    }
                }
            }
            int np2 = tileFrame(dx, cj);
            int pw = spriteWidth(np2);
            int ph = spriteHeight(np2);
            // Culling uses the full sprite size on every side, so it is looser than the sprite's
            // real bounds.
            if (x + pw <= 0 || y + ph <= 0 || x - pw >= 240 || y - ph >= 320) continue;
            // Frame 680 stays hidden while itemCounts[6] is zero.
            boolean draw = !(np2 == 680 && itemCounts[6] == 0);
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
                int py = y + (spriteHeight(np2) >> 1);
                // The index is masked to the 512-entry table, and the sample is scaled by 5/4096.
                int swing = sinTable[waveTime >> 3 & 0x1FF] * 5 >> 12;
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
                int w = spriteWidth(np2);
                int h = spriteHeight(np2);
                int alignedX = alignX(x, w, 3);
                int alignedY = alignY(py, h, 3);
                // First pass draws the lower half, second pass the swaying upper half.
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 0) {
                        int baseY = alignY(py, h, 3);
                        drawSpriteClipped(np2, x, baseY, 3, 0, baseY + 8, 240, 320);
                    } else if (!lefty) {
                        int clipX = alignedX;
                        int drawY = alignedY + (swing >> 1);
                        int clipY = alignedY - h / 2;
                        int half = h + absolute(swing) >> 1;
                        // The upper half is skipped when it cannot reach the 320-pixel screen.
                        if (drawY >= -half && drawY < half + 320) {
                            // The width is cut into |swing| + 1 vertical slices, each shifted one
                            // pixel further against the swing. Dividing what is left by the slices
                            // left makes the slices sum to w exactly: w 22 with swing 3 gives 5,
                            // 5, 6, 6.
                            int steps = absolute(swing) + 1;
                            int remaining = w;
                            int dir = swing < 0 ? 1 : -1;
                            for (int k = 0; k < steps; k++) {
                                int sliceW = remaining / (steps - k);
                                drawSpriteClipped(np2, x, drawY, 3, clipX, clipY, sliceW, h / 2 + 10);
                                clipX += sliceW;
                                drawY += dir;
                                remaining -= sliceW;
                            }
                        }
                    } else {
                        drawSpriteClipped(np2, x, alignedY + absolute(swing >> 1), 3, 0, alignedY - h / 2, 240, h / 2 + 20);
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
                    int py = y + (spriteHeight(np2) >> 1);
                    short sy = (short) packed;
                    int sx = packed >> 16;
                    int w = spriteWidth(np2);
                    int h = spriteHeight(np2);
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
                        drawSpriteRegion(np2, alignedX + (sinTable[waveTime + (rowY - mid) + phase >> 3 & 0x1FF] * amp >> 12), rowY, 20, w, sliceH, 0,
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
            int k = (cameraX >> 12) + layoutData[i];
            int m = (cameraY >> 12) + layoutData[i + 1];
            int n = layoutData[i + 2];
            int j = i / 11;
            int frame = -1;
            // Types 0 to 6 have four frames each, advancing with visited, step 1 and step 2. These
            // sprites are drawn 5 pixels higher.
            if (n < 7) {
                frame = 1002 + n * 4;
                if (isVisited(j)) {
                    frame++;
                    if (isStepDone(j, 1)) {
                        frame++;
                        if (isStepDone(j, 2)) {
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
                    if (isVisited(j) && itemLevels[itemSlot(j)] >= 1) {
                        frame++;
                    }
                } else if (j > 8 && j < 17) {
                    frame = 1074;
                    if (isVisited(j)) {
                        frame++;
                    }
                    if (bossStage == 1) {
                        frame++;
                    }
                } else if (j > 28 && j < 41) {
                    frame = 644;
                    if (isVisited(j)) {
                        frame++;
                    }
                    if (bossState == 1) {
                        frame++;
                    }
                } else if (j > 41 && j < 70) {
                    frame = 660;
                    if (isVisited(j)) {
                        frame++;
                    }
                    // This range reads the item level one slot before itemSlot(j).
                    if (itemLevels[itemSlot(j) - 1] >= 1) {
                        frame++;
                    }
                } else if (j > 70) {
                    frame = 676;
                    if (isVisited(j)) {
                        frame++;
                    }
                    if (itemLevels[itemSlot(j)] >= 1) {
                        frame++;
                    }
                } else {
                    frame = 523;
                    if (isVisited(j) && itemLevels[itemSlot(j)] >= 1) {
                        frame++;
                    }
                }
            } else if (n == 10 || n == 11) {
                frame = 666;
                if (isVisited(j)) {
                    frame++;
                }
            } else if (n == 12) {
                frame = 663;
                if (isVisited(j)) {
                    frame++;
                }
                if (itemLevels[itemSlot(j)] >= 1) {
                    frame++;
                }
            } else if (!ambientActive && n > 14 && n <= 21) {
                drawStageMarker(n - 14, k, m);
            }
            if (frame <= -1) continue;
            int w = spriteWidth(frame);
            int h = spriteHeight(frame);
            if (k + w <= 0 || m + h <= 0 || k - w >= 240 || m - h >= 320) continue;
            drawSprite(frame, k, m, 3, 0);
        }
    }

    private static void drawGateMarkers() {
        if (bossState == 0) {
            drawSprite(44, (cameraX >> 12) + iconOffsets[12] + 3, (cameraY >> 12) + iconOffsets[13] + 18, 33, 0);
        }
        if (bossStage == 0) {
            drawSprite(44, (cameraX >> 12) + iconOffsets[10] + 3, (cameraY >> 12) + iconOffsets[11] + 18, 33, 0);
        }
    }

    /**
     * Marker 1072 takes precedence over the stage icon until lastRow equals sele. The stage
     * checked shifts with sele: 1 and 2 check stage sele - 1, 3 checks stages 2 and 3, 4 checks 4
     * and 5, and 5 checks 6.
     */
    private static void drawStageMarker(int sele, int x1, int y1) {
        int frame = -1;
        if (sele == 1) {
            // Unlike the other cases, sele 1 shows the pending marker even when stage 0 is not
            // open.
            if (hasPendingMarker(sele - 1) && lastRow != sele) {
                frame = 1072;
            } else if (isStageOpen(sele - 1)) {
                drawStageIcon(sele, x1, y1, 2101, false);
            }
        } else if (sele < 3) {
            if (isStageOpen(sele - 1)) {
                if (hasPendingMarker(sele - 1) && lastRow != sele) {
                    frame = 1072;
                } else {
                    drawStageIcon(sele, x1, y1, 2101, false);
                }
            }
        } else if (sele == 3) {
            if (isStageOpen(sele - 1) || isStageOpen(sele)) {
                if (hasPendingMarker(sele) && lastRow != sele) {
                    frame = 1072;
                } else {
                    drawStageIcon(sele, x1, y1, 2101, false);
                }
            }
        } else if (sele == 4) {
            if (isStageOpen(sele) || isStageOpen(sele + 1)) {
                if (hasPendingMarker(sele + 1) && lastRow != sele) {
                    frame = 1072;
                } else {
                    drawStageIcon(sele, x1, y1, 2101, false);
                }
            }
        } else if (sele == 5 && isStageOpen(sele + 1)) {
            if (hasPendingMarker(sele + 1) && lastRow != sele) {
                frame = 1072;
            } else {
                drawStageIcon(sele, x1, y1, 2101, false);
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
        // Only gameMode 2 maps the cell to an action. menuActionFor never returns -1, so the pause
        // path runs only in other modes.
        int menuAction = -1;
        if (gameMode == 2) {
            menuAction = menuActionFor(currentCell);
        }
        if (menuAction == 0) {
            resetCommand();
            setCommand(9, 0);
        } else if (menuAction == 1) {
            resetCommand();
            setCommand(10, 0);
        } else if (menuAction == 2) {
            resetCommand();
            setCommand(11, 0);
        } else if (menuAction == 3) {
            resetCommand();
            setCommand(12, 0);
        } else if (menuAction == 4) {
            resetCommand();
            setCommand(13, 0);
        }
        if (menuAction == -1) {
            hasSavedGame = false;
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
                int x1 = (cameraX >> 12) + (xx << 7);
                int y1 = (cameraY >> 12) + (yy << 7);
                if (x1 <= -128 || y1 <= -128 || x1 >= 240 || y1 >= 320 || cellSprites[ii] <= -1) continue;
                drawSprite(cellSprites[ii], x1, y1, 20, 0);
            }
        } else {
            // Every cell is drawn here, with no check for a negative sprite.
            for (int i = 0; i < 64; ++i) {
                int x1 = (cameraX >> 12) + (i % 8 << 7);
                int y1 = (cameraY >> 12) + (i >> 3 << 7);
                if (x1 <= -128 || y1 <= -128 || x1 >= 240 || y1 >= 320) continue;
                drawSprite(cellSprites[i], x1, y1, 20, 0);
            }
        }
    }

    private static void drawFrame(int screenType) {
        graphics2.setColor(16185078);
        if (screenType == 2096) {
            // The inner rectangle runs from camera x + 298 to + 768 and from camera y to + 352.
            // That lies inside the cells the 2096 background draws (x 256 to 768, y 0 to 384).
            // Everything outside it is filled with the 2096 clear color, then edged with frame
            // 1071 and cornered with 1070.
            int cx1 = (cameraX >> 12) + 256 + 48 - 6;
            int cx2 = (cameraX >> 12) + 768;
            int cy1 = cameraY >> 12;
            int cy2 = (cameraY >> 12) + 384 - 32;
            graphics2.fillRect(0, 0, cx1, 320);
            tileSpriteTransformed(1071, cx1, cy1, 56, 320, 1);
            graphics2.fillRect(cx2, 0, 240 - cx2, 320);
            tileSpriteTransformed(1071, cx2 - 56, cy1, 56, 320, 3);
            graphics2.fillRect(0, 0, 240, cy1);
            tileSpriteTransformed(1071, cx1, cy1, cx2 - cx1, 56, 2);
            graphics2.fillRect(0, cy2, 240, 320 - cy2);
            tileSprite(1071, cx1, cy2 - 56, cx2 - cx1, 56);
            drawSprite(1070, cx1, cy2, 36, 0);
            drawSprite(1070, cx2, cy2, 40, 3);
            drawSprite(1070, cx2, cy1, 36, 2);
            drawSprite(1070, cx1, cy1, 40, 1);
        }
    }

    private static void initScreen() {
        // The result is 320, minus the bottom bar height (the font height, at least 36), minus 8,
        // capped at 267. A font height of 24 gives 267; 60 gives 252.
        canvasWidth = minOf(280, minOf(267, 320 - maxOf(getFontHeight(1024), 36)));
        canvasWidth = minOf(canvasWidth, 320 - maxOf(getFontHeight(1024), 36) - 8);
        cellSize2 = 9;
        currentItem = 0;
        lastItem = -1;
        offset1 = 0;
        reset();
        addSprite(0, 10, true, false, 5, 20, 0, 0, 240, 320 - maxOf(getFontHeight(1024), 36));
        // This is the vertical middle of the area above the bottom bar. The two side sprites sit
        // at x 0 and 240.
        int marginY = 320 - maxOf(getFontHeight(1024), 36) >> 1;
        createSprite(1, null, 5, 6, 0, marginY, 37, 42);
        createSprite(2, null, 5, 10, 240, marginY, 37, 42);
        lowerPriority(1);
        lowerPriority(2);
        hasPager = false;
        hasAlternateIcon = false;
        // Starting at -1 means the first label always sets the value. The result is the widest of
        // labels 95 to 104 plus 18, but at least 192.
        canvasHeight = -1;
        for (int i = 0; i < 10; ++i) {
            int w = textWidth(1024, labels[95 + i]) + 18;
            if (w <= canvasHeight) continue;
            canvasHeight = w;
        }
        canvasHeight = maxOf(192, canvasHeight);
    }
}
