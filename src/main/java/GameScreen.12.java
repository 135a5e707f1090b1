import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {


    /**
     * In the tag word, the low byte is the type and the bits above are the subtype. For types 1, 2
     * and 4, e+3 and e+4 hold the position; for type 3 they hold time and duration.
     */
    private static void drawEntity(int e, int dx, int dy) {
        int px = bulletDirX[e + 3] + dx;
        int py = bulletDirX[e + 4] + dy;
        int type;
        if ((type = bulletDirX[e] & 255) == 1) {
            int img;
            if ((img = bulletDirX[e + 5]) != -1) {
                int tile;
                if ((tile = bulletDirX[e + 6]) == 0) {
                    drawSprite(img, px, py, 20, bulletDirX[e + 7]);
                    return;
                }

                int width = getSpriteWidth(img);
                int height = getSpriteHeight(img);
                // Columns are in the high 16 bits and rows in the low 16; 0x00030002 draws 3
                // across and 2 down, and 0 draws a single sprite.
                int count2 = tile >> 16;
                int i = (short) tile;
                int frame = bulletDirX[e + 7];
                int py2 = py;
                for (int y = 0; y < i; y++) {
                    int px2 = px;
                    for (int x = 0; x < count2; x++) {
                        drawSprite(img, px2, py2, 20, frame);
                        px2 += width;
                    }
                    py2 += height;
                }
            }
        } else if (type == 4) {
            // Width is in the high half and height in the low half; -1 at e+7 draws an outline
            // instead of a fill.
            int width = bulletDirX[e + 5] >> 16;
            int height = (short) bulletDirX[e + 5];
            int color = bulletDirX[e + 6];
            int filled = bulletDirX[e + 7];
            bufferGraphics.setColor(color);
            if (filled != -1)
                bufferGraphics.fillRect(px, py, width, height);
            else bufferGraphics.drawRect(px, py, width, height);
        } else if (type == 2)
            drawItem(2000, bulletDirX[e + 5], px, py, -1, -1);
        else if (type == 3) {
            int t = bulletDirX[e] >> 8;
            int time = bulletDirX[e + 3];
            int duration = bulletDirX[e + 4];
            int spriteId = -1;
            int frame = 0;
            int anchor = 3;
            int x1 = bulletDirX[e + 7];
            int y1 = bulletDirX[e + 8];
            int x2 = bulletDirX[e + 9];
            int y2 = bulletDirX[e + 10];
            int y3 = bulletDirX[e + 11];
            // The board has 8 columns of 28 px by rows of 27 px, and the offsets 14 and 13 reach
            // the cell centre. Cell 10 is column 2, row 1: px 78, py lavaLevel + 40.
            px = 8 + x1 % 8 * 28 + 14;
            py = lavaLevel + x1 / 8 * 27 + 13;
            if (t == 3) {
                if (time >= 0)
                    spriteId = 736 + time / 50 % 5;
            } else if (t == 10) {
                if (time >= 0) {
                    if (time >= y1)
                        spriteId = 736 + (time - y1) / 50 % 5;
                    else spriteId = spellDuration + x2;
                    px += actorIndex;
                    py += actorTimer;
                }
            } else if (t == 7) {
                if (time >= 0)
                    spriteId = 874 + time / 50 % 5;
            } else if (t == 4) {
                // Positions here are 20.12 fixed point; 0x5000 >> 12 is 5 px.
                px = x2 >> 12;
                py = y2 >> 12;
                int i = y3 >> 16;
                int i2 = (short) y3;
                if (time >= 0) {
                    // y3 packs a count i (high) and a row i2 (low). Frames step forward every 50
                    // time units; once time / 50 reaches i they count down. With i = 3, steps 3, 4
                    // and 5 give frames 2, 1 and 0.
                    int max = i * 2 - 1;
                    spriteId = 741 + (i2 * 6 + time / 50 % max);
                    if (time / 50 >= i) {
                        spriteId = spriteId - time / 50 % max + (i - 1) + (i - time / 50);
                    }
                }
            } else if (t == 11) {
                px = x2 >> 12;
                py = y2 >> 12;
                int i = y3 >> 16;
                int i2 = (short) y3;
                if (time >= 0 && time < i) {
                    spriteId = spellDuration + i2;
                    px += actorIndex;
                    py += actorTimer;
                } else if (time >= i) {
                    // The same pattern with a fixed count of 3, starting after a delay of i during
                    // which the still icon is shown.
                    spriteId = 741 + (i2 * 6 + (time - i) / 50 % 5);
                    if ((time - i) / 50 >= 3)
                        spriteId = spriteId - (time - i) / 50 % 5 + 2
                                + (3 - (time - i) / 50);
                }
            } else if (t == 5) {
                px = x2 >> 12;
                py = y2 >> 12;
                if (time >= 0)
                    spriteId = 873;
            } else if (t == 6) {
                px = x2 >> 12;
                py = y2 >> 12;
                int i = y3 >> 16;
                int i2 = (short) y3;
                if (time >= 0) {
                    int res;
                    if (i2 == 0) {
                        res = 785;
                    } else if (i2 == 1) {
                        res = 805;
                    } else {
                        res = 820;
                    }

                    // i must be nonzero, since it is the modulus.
                    spriteId = res + time / 50 % i;
                }
            } else if (t == 9) {
                px = x1 >> 12;
                py = y1 >> 12;
                spriteId = 777;
                if (x2 == 0) {
                    frame = 0;
                } else if (x2 == 1) {
                    frame = 4;
                } else if (x2 == 2) {
                    frame = 1;
                } else if (x2 == 3) {
                    frame = 3;
                }
            } else if (t == 14 || t == 29) {
                px = x1 >> 12;
                py = y1 >> 12;
                int value = (short) x2;
                bufferGraphics.setColor(14191616);
                if (t == 29) {
                    drawText(5, "" + value, px, py - (getFontHeight(5) >> 1), 17);
                } else if (value > 0) {
                    // The first drawText argument steps from 5 to 6 at 50 and to 7 at 1000; a
                    // value of 0 or less draws nothing for type 14.
                    int anchor2 = 5;
                    if (value >= 50)
                        anchor2 = 6;

                    if (value >= 1000)
                        anchor2 = 7;

                    drawText(anchor2, "" + value, px, py, 33);
                }
            } else if (t == 15) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0) {
                    spriteId = 482 + time / 50 % 7;
                    anchor = 33;
                }
            } else if (t == 20) {
                px = staminaTimer + x1 >> 12;
                py = hungerLevel + y1 >> 12;
                if (time >= 0)
                    spriteId = 1026 + time / y2 % 6;
            } else if (t == 28) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 866 + time / 50 % 3;
            } else if (t == 22) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 861;
            } else if (t == 26) {
                if (time >= 0)
                    spriteId = 1116 + time / (duration / 5) % 5;
            } else if (t == 30) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 1116 + time / (duration / 5) % 5;
            } else if (t == 25) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 865 - time / (duration / 4) % 4;
            } else if (t == 23) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = y3;
            } else if (t == 21) {
                px = x1 >> 12;
                py = y1 >> 12;
                drawSprite(y2 + 925, px, py, 3, 0);
            } else if (t == 17) {
                // Shift binds looser than addition, so the whole cell centre is moved into 12-bit
                // fixed point, not just the row or column term.
                int dstX = 8 + y2 % 8 * 28 + 14 << 12;
                int dstY = lavaLevel + y2 / 8 * 27 + 13 << 12;
                int value = getCard(y2);
                if (time >= 0 && time < x2) {
                    if (value < 6) {
                        spriteId = 741 + value * y3 + time / (x2 / y3) % y3;
                        // Moves linearly from (x1, y1) to the destination cell over x2 time units,
                        // then plays 200 units of a four-frame effect there.
                        px = x1 + (dstX - x1) * time / x2 >> 12;
                        py = y1 + (dstY - y1) * time / x2 >> 12;
                    }
                } else if (time >= 0 && time < x2 + 200) {
                    spriteId = 781 + (time - x2) / 50 % 4;
                    px = dstX >> 12;
                    py = dstY >> 12;
                }
            } else if (t == 18) {
                // y1 must be nonzero and duration / y1 at least 1.
                spriteId = 781 + time / (duration / y1) % y1;
            } else if (t == 19 && time <= duration) {
                // Slides between two cells' top-left corners, hence anchor 20 and no centre
                // offsets.
                px = 8 + x1 % 8 * 28 + (y1 % 8 * 28 - x1 % 8 * 28) * time / duration;
                py = lavaLevel + x1 / 8 * 27 + (y1 / 8 * 27 - x1 / 8 * 27) * time / duration;
                // 0–15 and 16–31 pick from two icon sets, 27 and 32 are special cases, and any
                // other value leaves spriteId at -1 so nothing is drawn.
                if (x2 < 16)
                    spriteId = spellY + x2;
                else if (x2 < 32) {
                    if (x2 == 27)
                        spriteId = staminaLevel;
                    else spriteId = spellRadius + (x2 - 16);
                } else if (x2 == 32)
                    spriteId = manaRegen;
                anchor = 20;
            }

            if (spriteId != -1)
                drawSprite(spriteId, px, py, anchor, frame);
        }
    }

    private static void updateEntities(int dt) {
        int nb = bulletDirX.length;
        for (int i = 0; i < nb; i += 12) {
            int type;
            if ((type = bulletDirX[i] & 255) == 3) {
                int duration = bulletDirX[i + 4];
                // Clamping makes the last step land exactly on duration, which the free test at
                // the end of the loop depends on.
                int t = min(bulletDirX[i + 3] + dt, duration);
                bulletDirX[i + 3] = t;
                int id = bulletDirX[i] >> 8;
                int timeDelta = dt;
                int time = t;
                int entityType = id;
                int entityIndex = i;
                int ax = bulletDirX[entityIndex + 7];
                int ay = bulletDirX[entityIndex + 8];
                int cx = bulletDirX[entityIndex + 9];
                int cy = bulletDirX[entityIndex + 10];
                int w = bulletDirX[entityIndex + 11];
                if (entityType == 4 || entityType == 5 || entityType == 6) {
                    int vx = ax;
                    int vy = ay;
                    int sx = cx;
                    int sy = cy;
                    // Velocity is in units per 256 time units. Damping by 242/256 happens once per
                    // call whatever dt is, e.g. vx 256 becomes 242.
                    int x2 = sx + (vx * timeDelta >> 8);
                    int y2 = sy + (vy * timeDelta >> 8);
                    int vx2 = vx * 242 >> 8;
                    int vy2;
                    if (entityType == 6)
                        vy2 = vy + timeDelta * 100;
                    else vy2 = vy * 242 >> 8;

                    bulletDirX[entityIndex + 7] = vx2;
                    bulletDirX[entityIndex + 8] = vy2;
                    bulletDirX[entityIndex + 9] = x2;
                    bulletDirX[entityIndex + 10] = y2;
                }

                // The high half of w is the delay before type 11 moves, matching the draw code,
                // which shows the still icon until then.
                if (entityType == 11 && time > w >> 16) {
                    int vx = ax;
                    int vy = ay;
                    int sx = cx;
                    int sy = cy;
                    int x2 = sx + (vx * timeDelta >> 8);
                    int y2 = sy + (vy * timeDelta >> 8);
                    int vx2 = vx * 242 >> 8;
                    int vy2 = vy * 242 >> 8;
                    bulletDirX[entityIndex + 7] = vx2;
                    bulletDirX[entityIndex + 8] = vy2;
                    bulletDirX[entityIndex + 9] = x2;
                    bulletDirX[entityIndex + 10] = y2;
                }

                if (entityType == 9) {
                    int dir = cx;
                    int vx = ax;
                    int vy = ay;
                    int sy = cy;
                    int w2 = w;
                    if (dir == 0)
                        vx = sy - (time << 12) / duration * 224;
                    else if (dir == 1)
                        vx = sy + (time << 12) / duration * 224;
                    else if (dir == 2)
                        vy = w2 - (time << 12) / duration * 224;
                    else if (dir == 3)
                        vy = w2 + (time << 12) / duration * 224;
                    bulletDirX[entityIndex + 7] = vx;
                    bulletDirX[entityIndex + 8] = vy;
                }

                if (entityType == 14 || entityType == 29) {
                    if (entityType == 14) {
                        int value = (short) cx;
                        int item = cx >> 16;
                        // Value 0 in the low half is replaced by the current tutorialStep once the
                        // bonus timer is 0; the item in the high half is kept.
                        if (value == 0 && bestLapTime == 0 &&
                                tutorialStep > 0) {
                            int valueBak = tutorialStep;
                            bulletDirX[entityIndex + 9] = item << 16 & ~65535
                                    | valueBak & 65535;
                        }
                    }

                    int vx = ax;
                    int vy = ay;
                    int sx = cy;
                    int sy = w;
                    // Each tick adds sx * dt / duration, so the total over the full duration is
                    // about sx, e.g. sx 1000, duration 500, dt 20 adds 40 per tick. Truncation per
                    // step can leave it short.
                    int x2 = vx + (sx * timeDelta / duration);
                    int y2 = vy + (sy * timeDelta / duration);
                    bulletDirX[entityIndex + 7] = x2;
                    bulletDirX[entityIndex + 8] = y2;
                }

                if (entityType == 15) {
                    int vx = ax;
                    int vy = ay;
                    int sx = cy;
                    int sy = w;
                    int x2 = vx + (sx * timeDelta / duration);
                    int y2 = vy + (sy * timeDelta / duration);
                    int id2 = cx;
                    // The threshold is 2 * duration - 800, e.g. duration 600 gives 400. Because
                    // id2 is stored back into the record, cx drops by one on every later tick
                    // until it reaches 1.
                    if (cx > 1 && time >= duration - (800 - duration)) {
                        id2--;
                        trapTimer = 600;
                    }

                    // The award is given once: id2 is set to 0 afterwards, so later ticks fail the
                    // id2 > 0 test.
                    if (time >= duration && id2 > 0) {
                        if (peekScreen() == 2101) {
                            if (getWorld(clipHeight) == 6)
                                animationFrame += 10;
                            else
                                animationFrame += 5;
                        } else {
                            position++;
                            raceTimer = 0;
                        }
                        playSoundEffect(8, 1, 1);
                        id2 = 0;
                    }
                    bulletDirX[entityIndex + 7] = x2;
                    bulletDirX[entityIndex + 8] = y2;
                    bulletDirX[entityIndex + 9] = id2;
                }

                // && binds tighter than ||, so only type 21 waits until time 500; types 20, 28 and
                // 30 move from the start.
                if (entityType == 20 || entityType == 21 && time >= 500
                        || entityType == 28 || entityType == 30) {
                    int vy = ay;
                    int sy = cx;
                    int y2 = vy + (sy * timeDelta / duration);
                    bulletDirX[entityIndex + 8] = y2;
                    if (entityType == 21 && shopOpen) {
                        int vx2 = cx;
                        // The new value is the old one plus cx * dt / 256, so it compounds while
                        // the cutscene runs.
                        bulletDirX[entityIndex + 9] = vx2 + (vx2 * timeDelta
                                >> 8);
                    }
                }

                if (entityType == 22 || entityType == 25) {
                    int vx = ax;
                    int vy = ay;
                    int sx = cx;
                    int sy = cy;
                    int x2 = vx + (sx * timeDelta / duration);
                    int y2 = vy + (sy * timeDelta / duration);
                    bulletDirX[entityIndex + 7] = x2;
                    bulletDirX[entityIndex + 8] = y2;
                }

                if (entityType == 23) {
                    int vx = ax;
                    int vy = ay;
                    int sx = cx;
                    int sy = cy;
                    // Type 23 uses a fixed divisor of 500 rather than its duration.
                    int x2 = vx + (sx * timeDelta / 500);
                    int y2 = vy + (sy * timeDelta / 500);
                    bulletDirX[entityIndex + 7] = x2;
                    bulletDirX[entityIndex + 8] = y2;
                }

                if (peekScreen() == 2002 && entityType == 24) {
                    if (levelSelectOpen) {
                        bulletDirX[entityIndex + 3] -= keyCode;
                    } else {
                        // ax and ay each pack the start in the high half and the end in the low
                        // half; an axis whose two halves are equal keeps its stored value.
                        int sa = (short) ax;
                        int Xa = ax >> 16;
                        int sb = (short) ay;
                        int Xb = ay >> 16;
                        int oX = cx;
                        int oY = cy;
                        if (sa - Xa != 0)
                            oX = Xa + (sa - Xa) * time / duration;

                        if (sb - Xb != 0)
                            oY = (sb - Xb) * time / duration;

                        bulletDirX[entityIndex + 9] = oX;
                        bulletDirX[entityIndex + 10] = oY;
                    }
                }

                // Only records whose tag word is positive are freed at the end; a negative tag
                // keeps the record, held at its final time. The node is unlinked before its 12
                // ints are zeroed, and a zeroed slot has type 0 and is skipped later.
                if (t == duration && bulletDirX[i] > 0) {
                    int e = i;
                    unlinkNode(i);
                    for (int j = 0; j < 12; j++)
                        bulletDirX[e + j] = 0;
                }
            }
        }
    }

    /**
     * Width goes in the high 16 bits and height in the low 16, taken from the override table when
     * the id is listed there.
     */
    private static int packedSize(int resId) {
        int l = bulletOwners.length;
        for (int i = 0; i < l; i += 5)
            if (bulletOwners[i] == resId)
                return bulletOwners[i + 3] << 16 & ~65535
                        | bulletOwners[i + 4] & 65535;

        return getSpriteWidth(resId) << 16 & ~65535
                | getSpriteHeight(resId) & 65535;
    }

    private static void drawAligned(int resId, int x, int y, int anchor, int frame) {
        if (resId >= 0) {
            int l = bulletOwners.length;
            for (int i = 0; i < l; i += 5)
                if (bulletOwners[i] == resId) {
                    int dx = bulletOwners[i + 1];
                    int dy = bulletOwners[i + 2];
                    int width = bulletOwners[i + 3];
                    int height = bulletOwners[i + 4];
                    int px = x + dx;
                    int py = y + dy;
                    // anchor & 13 keeps HCENTER, LEFT and RIGHT, and anchor & 50 keeps VCENTER,
                    // TOP and BOTTOM from Graphics. The top-left corner is worked out from the
                    // override box, so the sprite is drawn with TOP|LEFT.
                    if ((anchor & 13) == 8)
                        px -= width;
                    else if ((anchor & 13) == 1)
                        px -= width >> 1;

                    if ((anchor & 50) == 32)
                        py -= height;
                    else if ((anchor & 50) == 2)
                        py -= height >> 1;

                    drawSprite(resId, px, py, 20, 0);
                    return;
                }

            drawSprite(resId, x, y, anchor, 0);
        }
    }

    /**
     * Nine-slice layout: corners at base, base+6, base+2 and base+8, edges at base+3, base+1,
     * base+7 and base+5, centre at base+4. Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT,
     * BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawPanel(int base, int x, int y, int width, int height, boolean fill) {
        int cornerLeft = getSpriteWidth(base + 1);
        int cornerRight = getSpriteWidth(base + 7);
        int cornerTop = getSpriteHeight(base + 3);
        int cornerBottom = getSpriteHeight(base + 5);
        int horizontal = cornerLeft + cornerRight;
        int vertical = cornerTop + cornerBottom;
        int innerWidth = width - horizontal;
        int innerHeight = height - vertical;
        // A panel smaller than its corners is grown to corner size and kept centred. Width 10 with
        // 8 + 8 corners shifts x by -3 and makes it 16 wide.
        if (innerWidth < 0) {
            x += innerWidth >> 1;
            innerWidth = 0;
            width = horizontal;
        }

        if (innerHeight < 0) {
            y += innerHeight >> 1;
            innerHeight = 0;
            height = vertical;
        }

        drawSprite(base, x, y, 20, 0);
        drawSprite(base + 6, x + width, y, 24, 0);
        drawSprite(base + 2, x, y + height, 36, 0);
        drawSprite(base + 8, x + width, y + height, 40, 0);
        fillTiles(base + 3, x + cornerLeft, y, innerWidth, getSpriteHeight(base + 3));
        fillTiles(base + 1, x, y + cornerTop, getSpriteWidth(base + 1), innerHeight);
        fillTiles(base + 7, x + width - cornerRight, y + cornerTop, getSpriteWidth(base + 7), innerHeight);
        fillTiles(base + 5, x + cornerLeft, y + height - cornerBottom, innerWidth, getSpriteHeight(base + 5));
        fillTiles(base + 4, x + cornerLeft, y + cornerTop, innerWidth, innerHeight);
    }

    private static void fillTilesClipped(int base, int x, int y, int width, int height, int frame) {
        int savedX = screenHeight;
        int savedY = keyState;
        int savedWidth = pressedKeys;
        int savedHeight = releasedKeys;
        setClip(x, y, width, height);
        int tw = getSpriteWidth(base);
        int th = getSpriteHeight(base);
        // The tile size must be positive, or these loops never end. Tiles overshoot the right and
        // bottom edges and the clip cuts them off.
        for (int py = y; py < y + height; py += th)
            for (int px = x; px < x + width; px += tw)
                drawSprite(base, px, py, 20, frame);
        setClip(savedX, savedY, savedWidth, savedHeight);
    }

    private static void drawClipped(int resId, int x, int y, int anchor, int areaX, int areaY, int areaWidth, int areaHeight) {
        int width = getSpriteWidth(resId);
        int height = getSpriteHeight(resId);
        int px = alignX(x, width, 3);
        int py = alignY(y, height, 3);
        int px2 = px + width;
        int py2 = py + height;
        int areaRight = areaX + areaWidth;
        int areaBottom = areaY + areaHeight;
        if (px >= areaRight || px2 <= areaX || py >= areaBottom || py2 <= areaY)
            return;

        // Only a sprite strictly inside the area skips the clipped path. Otherwise the visible
        // part is drawn with a source offset, e.g. px -5, width 20, area from 0: 15 px drawn from
        // source x 5.
        if (px >= areaX && px2 < areaRight && py >= areaY && py2 < areaBottom) {
            drawSprite(resId, px, py, 20, 0);
        } else {
            int dx = max(px, areaX);
            int dy = max(py, areaY);
            drawSpriteClipped(resId, dx, dy, 20, min(px2, areaRight) - dx, min(py2, areaBottom) - dy, dx - px, dy - py);
        }
    }

}
