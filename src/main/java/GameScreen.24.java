import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static String[] labels = new String[266];

    private static int offset1;
    private static int boardOffsetY;

    private static int currentItem;
    private static boolean hasPager;

    private static int canvasWidth;
    private static int canvasHeight;

    private static boolean hasAlternateIcon;

    private static int lastItem;

    private static int flagBits;

    private static int charClass;

    private static boolean flagA3;
    private static boolean flagB2;

    private static int attempts;
    private static int captureCounter;
    private static int limit;

    private static int pendingSwap;

    private static boolean canAttack;
    private static int boardRows;
    private static int animationStep;
    private static boolean allowWrap;
    private static boolean canDrop;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int hoverIndex;
    private static int actionCount;

    private static int actionFlagJ;
    private static int[] columnTable;

    private static int[] palette;

    private static int cursorIndex;
    private static int cursorX;
    private static int cursorY;
    private static int scrollOffset;
    private static int frameCounter;
    private static int baseY;
    private static int bitmask;
    private static byte[] readBuffer = new byte[4096];
    private static DataInputStream resourceStream;
    private static Graphics graphics;
    private static int viewWidth;
    private static int viewHeight;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuSelection;
    private static int menuScroll;
    private static int messageTimer;
    private static int messageId;
    private static int[] huffmanTable;
    private static int[] scoreTable;
    private static int lastRow;
    private static boolean highlight;
    private static int row;
    private static boolean first;
    private static int widthUnit;
    private static int column;
    private static boolean finishing;
    private static int total;
    private static int remaining;

    private static int cellSize2;
    private static int cellTypes[];
    private static int cellOwners[];

    private static int[] flags2;
    private static int cooldown2;
    private static int[] cellHp;
    private static int[] neighbourDx;
    private static int clipX;
    private static int clipY2;

    private static int elapsed2;
    private static int elapsedCopy;
    private static boolean active;
    private static boolean spawning;
    private static int count2;
    private static int drawX;
    private static int drawY;
    private static int spawnLimit;
    private static int entryCount;
    private static boolean bonusActive;
    private static int bonusTime;
    private static int[] entries;

    private static void refreshLabel()
    {
        // Read before selectedIndex runs, so the value is the one from before that call.
        final int offset = offset1;

        currentItem = selectedIndex( 0 );
        if( lastItem != currentItem )
        {
            final int id = currentItem;

            // A quarter of the width left over from 320: a 240 px canvas gives 20 before
            // scaleValue is added.
            final int logoX = (((320 - canvasWidth) >> 1) >> 1) + scaleValue( 1024 );
            // Centres the canvas on y = 120. The +9 and the 18 taken off itemsHeight leave a 9 px
            // margin above and below.
            final int logoY = 120 - (canvasHeight >> 1) + offset + 9;
            final int itemsX = logoX + 54 + 2 * cellSize2 + 4;
            // labels holds 266 entries, so id must stay within 0..160. Concatenation turns a null
            // label into the text null.
            final String shortName = "" + labels[id + 105];
            final int itemsHeight = canvasHeight - 18;
            final int itemsWidth = canvasWidth - 54 - scaleValue( 1024 ) - 3 * cellSize2 - 5 - 4;

            setBox( 0, shortName, logoY, itemsX, itemsHeight, itemsWidth, 9, 4, 0, true );
            // Remembering the item keeps the box from being rebuilt every frame. hasPager stays
            // false until a later call finds the item unchanged with offset 0.
            lastItem = currentItem;
            hasPager = false;
        }
        else if( offset == 0 )
        {
            setSelectedRow( -1, true );
            hasPager = true;
        }
    }

    private static void markPending(final int n)
    {
        // Only n == 0 sets the flag; nothing here clears it.
        if( n == 0 )
        {
            hasAlternateIcon = true;
        }
    }

    private static void setKeyBit(final int n)
    {
        // Java uses only the low 5 bits of n for the shift, so n = 32 sets bit 0 again.
        flagBits |= (1 << n);
    }

    private static int countFlags()
    {
        // Counts flags 0 to 9, bits 0 to 5 of bitmask and then the computed flags 6 to 9, so the
        // result is 0 to 10.
        int iCount = 0;
        for( int i = 0; i < 6; ++i )
        {
            if( (bitmask & (1 << i)) != 0 )
            {
                ++iCount;
            }
        }

        for( int i = 6; i < 10; ++i )
        {
            if( hasFlag( i ) )
            {
                ++iCount;
            }
        }

        return iCount;
    }

    private static boolean hasFlag(final int n)
    {
        if( n < 6 )
        {
            if( (bitmask & (1 << n)) != 0 )
            {
                return true;
            }
            return false;
        }

        switch( n )
        {
        case 6:
        {
            // Flags 6 and 9 need actionFlagJ other than 2 and equal to 2, so they are never both
            // set.
            if( actionFlagJ != 2 && attempts == captureCounter )
            {
                return true;
            }
            return false;
        }

        case 7:
            return flagA3;

        case 8:
            return flagB2;

        case 9:
        {
            if( actionFlagJ == 2 && attempts <= limit )
            {
                return true;
            }

            return false;
        }

        default:
            return false;
        }
    }

    /**
     * b selects indices above n, otherwise below. Bitmask bits 0 to 5 are scanned first, then
     * hasFlag from n + 1 up to 9 or from n - 1 down to 6.
     */
    private static int countFlagsBetween(final int n, final boolean b)
    {
        int iCount = 0;

        if( b )
        {
            for( int i = n + 1; i < 6; ++i )
            {
                if( (bitmask & (1 << i)) != 0 )
                {
                    ++iCount;
                }
            }
        }
        else
        {
            for( int i = n - 1; i >= 0; --i )
            {
                if( (bitmask & (1 << i)) != 0 )
                {
                    ++iCount;
                }
            }
        }

        if( b )
        {
            for( int i = n + 1; i < 10; ++i )
            {
                if( hasFlag( i ) )
                {
                    ++iCount;
                }
            }
        }
        else
        {
            for( int i = n - 1; i >= 6; --i )
            {
                if( hasFlag( i ) )
                {
                    ++iCount;
                }
            }
        }

        return iCount;
    }

    private static void markGridNeighbours(int i)
    {
        // The grid is 49 cells wide. For even columns the base moves up one row, and the j == 1
        // and j == 4 offsets below add that row back, so one neighbourDx table serves both column
        // parities.
        if( i % 49 % 2 == 0 )
        {
            i -= 49;
        }
        for( int j = 0; j < neighbourDx.length; ++j )
        {
            int target;

            if( i % 49 % 2 == 0 && (j == 1 || j == 4) )
            {
                target = i + neighbourDx[j] + 49;
            }
            else
            {
                target = i + neighbourDx[j];
            }

            // Targets outside the 49 * 59 grid are skipped. A cell holding -1 or 64 is left as is,
            // and other cells OR in columnTable[j], so earlier bits survive.
            if( target >= 0 && target < 49 * 59 )
            {
                if( cellHp[target] == -1 || cellHp[target] == 64 )
                {
                    continue;
                }

                cellHp[target] |= columnTable[j];
            }
        }
    }

    // packs the cell's x into the high 16 bits and its y into the low 16 bits
    private static int cellPosition(final int i)
    {
        final int x = clipX;
        final int y = clipY2;

        final int cellCol = i % 49;
        final int cellRow = i / 49;
        int px;
        int py;
        px = x + cellCol * 22;
        py = y + cellRow * 18;
        // Odd columns sit half a row (9 of 18 px) lower, giving the staggered layout that
        // markGridNeighbours allows for.
        if( cellCol % 2 == 1 )
        {
            py = py + 9;
        }

        // py keeps only its low 16 bits, so it reads back as 0..65535 unless sign-extended.
        // Example: cell 50 is column 1, row 1, giving px = clipX + 22 and py = clipY2 + 18 + 9.
        return (px << 16) & 0xffff0000 | py & 0x0000ffff;
    }

    private static void resetState3()
    {
        elapsed2 = 0;
        elapsedCopy = 0;

        active = false;
        spawning = false;
        count2 = 0;

        drawX = 480;
        drawY = 0;

        spawnLimit = 0;
        entryCount = 0;
        bonusActive = false;
        bonusTime = 0;
        // -1 marks every entries slot as empty. first set to true makes the next updateStage jump
        // to its fade-in.
        fill( entries, -1 );

        finishing = false;
        column = 0;
        widthUnit = 0;
        remaining = 0;
        total = 0;
        row = -1;
        first = true;
        highlight = false;

        lastRow = -1;
    }

    private static void updateStage(final int frameBase)
    {
        elapsed2 += frameBase;
        elapsedCopy += frameBase;
        if( bonusActive )
        {
            bonusTime += frameBase;
        }

        switch( charClass )
        {
        case 1:
        case 4:
        {
            int STAGE_1_4_SHOW_TIME = charClass == 1 ? 1000 * 10 : 1000 * 5;
            int STAGE_1_4_RUN_TIME = charClass == 1 ? 1000 * 25 : 1000 * 10;
            int STAGE_1_4_TARGET_SIZE = charClass == 1 ? 125 : 100;

            // The bonus ends after SHOW_TIME. That is 10 s for class 1, which then clears every
            // mark on cells 0 to 79, and 5 s for class 4.
            if( bonusActive && bonusTime > STAGE_1_4_SHOW_TIME )
            {
                if( charClass == 1 )
                {
                    for( int i = 0; i < 80; ++i )
                    {
                        if( isMarked( i, charClass ) )
                        {
                            clearMark( i, charClass );
                            addFlashBurst( i );
                        }
                    }
                }
                else
                {
                    highlight = false;
                }

                bonusActive = false;
                selectCommand( 34 );
            }

            // Fade-in starts 1782 ms before RUN_TIME: 23218 ms for class 1, 8218 ms for class 4.
            int STAGE_1_4_FADE_TIME = STAGE_1_4_RUN_TIME - 1582 - 200;

            if( !active )
            {
                if( first )
                {
                    // The first cycle jumps straight to the fade-in instead of waiting out a full
                    // run.
                    elapsed2 = STAGE_1_4_FADE_TIME;

                    first = false;
                }

                if( elapsed2 >= STAGE_1_4_FADE_TIME )
                {
                    active = true;

                    // Gives 3 to 5 spawns for a non-negative random value, matching the 5 slots
                    // the class-1 loops scan in steps of 3.
                    spawnLimit = 3 + ( nextRandom() % 3 );
                }
            }

            else if( elapsed2 > STAGE_1_4_RUN_TIME )
            {
                if( elapsed2 < STAGE_1_4_RUN_TIME + 1000 * 1 && count2 < spawnLimit )
                {
                    spawning = true;
                    if( charClass == 1 )
                    {
                        highlight = true;
                    }
                }
                else
                {
                    // Past the one-second window, any spawns not yet made are added at once, so
                    // the count always reaches spawnLimit.
                    if( count2 < spawnLimit )
                    {
                        final int missing = spawnLimit - count2;
                        for( int i = 0; i < missing; ++i )
                        {
                            if( charClass == 1 )
                            {
                                int sprite = -1;
                                if( (sprite = addRandomTargetSprite( drawX, drawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                                {
                                    // Class 1 stores triples (sprite, spawn time, label step);
                                    // class 4 stores pairs (sprite, spawn time).
                                    entries[entryCount + 0] = sprite;
                                    entries[entryCount + 1] = elapsedCopy;
                                    entries[entryCount + 2] = 0;
                                    entryCount += 3;
                                }
                            }
                            else
                            {
                                int sprite = -1;
                                if( (sprite = addTargetSprite( drawX, drawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                                {
                                    entries[entryCount + 0] = sprite;
                                    entries[entryCount + 1] = elapsedCopy;
                                    entryCount += 2;
                                }
                            }
                        }
                        count2 = spawnLimit;
                    }
                }

                if( spawning )
                {
                    // Spawns are spread over the one-second window: spawnLimit 3 gives 250 ms
                    // apart, with the last at 750 ms.
                    final int interval = 1000 / (spawnLimit + 1);
                    if( elapsed2 - STAGE_1_4_RUN_TIME > interval * (count2 + 1) && count2 < spawnLimit )
                    {
                        if( charClass == 1 )
                        {
                            int sprite = -1;
                            if( (sprite = addRandomTargetSprite( drawX, drawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                            {
                                entries[entryCount + 0] = sprite;
                                entries[entryCount + 1] = elapsedCopy;
                                entries[entryCount + 2] = 0;
                                entryCount += 3;
                            }
                        }
                        else
                        {
                            int sprite = -1;
                            if( (sprite = addTargetSprite( drawX, drawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                            {
                                entries[entryCount + 0] = sprite;
                                entries[entryCount + 1] = elapsedCopy;
                                entryCount += 2;
                            }
                        }
                        ++count2;
                        selectCommand( 36 );
                    }
                    else
                    {
                        // Between spawns, class 1 bobs 13 px down and back over each interval.
                        final int phase = elapsed2 - STAGE_1_4_RUN_TIME - interval * count2;
                        if( charClass == 1 )
                        {
                            if( phase < interval >> 1 )
                            {
                                drawY = lerp( baseY + 135, baseY + 135 + 13, phase, interval >> 1 );
                            }
                            else
                            {
                                drawY = lerp( baseY + 135 + 13, baseY + 135, phase - (interval >> 1), interval >> 1 );
                            }
                        }
                    }

                    if( count2 >= spawnLimit )
                    {
                        spawning = false;
                        if( charClass == 1 )
                        {
                            highlight = false;
                        }
                    }
                }

                if( !spawning )
                {
                    // 100 ms after the spawn window the bonus starts once: class 1 marks its
                    // spawned targets that are not face up, class 4 turns on the highlight.
                    if( elapsed2 > STAGE_1_4_RUN_TIME + 1000 * 1 + 100 && !bonusActive )
                    {
                        if( charClass == 1 )
                        {
                            for( int i = 0; i < 5 * 3; i += 3 )
                            {
                                int target = -1;
                                if( (target = entries[i]) > -1 && getCard( target ) > -1 )
                                {
                                    if( !isFaceUp( target ) )
                                    {
                                        markOwned( target, charClass );
                                    }
                                }
                            }
                        }
                        else
                        {
                            highlight = true;
                        }

                        bonusTime = 0;
                        bonusActive = true;
                    }

                    if( elapsed2 < STAGE_1_4_RUN_TIME + 2000 + 582 + 1000 + 400 )
                    {
                        if( elapsed2 < STAGE_1_4_RUN_TIME + 1000 * 1 + 100 + 1000 )
                        {
                            final int progress = elapsed2 - (STAGE_1_4_RUN_TIME + 1000 * 1 + 100);
                            drawX = lerp( 162, 106, progress, 1000 );
                            drawY = lerp( baseY + 135, baseY + 135 - 27, progress, 1000 );
                            if( charClass == 1 )
                            {
                                highlight = false;
                            }
                        }

                        else if( elapsed2 < STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 * 1 + 200 + 1000 )
                        {
                            final int progress = elapsed2 - (STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 + 200);
                            drawX = lerp( 106, 8, progress, 1000 );
                            drawY = lerp( baseY + 135 - 27, baseY + 135 - 39, progress, 1000 );
                            if( charClass == 1 )
                            {
                                highlight = true;
                            }
                        }

                        else
                        {
                            final int progress = elapsed2 - (STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 + 1000 + 200 + 100);
                            drawX = lerp( 8, -43, progress, 582 );
                            drawY = lerp( baseY + 135 - 39, baseY + 135 - 54, progress, 582 );
                            if( charClass == 1 )
                            {
                                highlight = false;
                            }
                        }
                    }
                    else
                    {
                        active = false;
                        // Keeps the time past RUN_TIME: for class 4 a cycle ending at 13982
                        // resumes at 3982 and fades in again at 8218.
                        elapsed2 -= STAGE_1_4_RUN_TIME;
                        count2 = 0;
                        entryCount = 0;
                        fill( entries, -1 );
                    }
                }

            }

            else
            {
                if( elapsed2 < STAGE_1_4_RUN_TIME )
                {
                    if( elapsed2 < STAGE_1_4_RUN_TIME - 1100 )
                    {
                        final int progress = elapsed2 - STAGE_1_4_FADE_TIME;
                        drawX = lerp( 283, 218, progress, 582 );
                        drawY = lerp( baseY + 135 - 54, baseY + 135 - 27, progress, 582 );
                        if( charClass == 1 )
                        {
                            highlight = true;
                        }
                    }

                    else
                    {
                        // Measured from RUN_TIME - 1100, the start of this segment: for class 4,
                        // elapsed2 9500 gives 600.
                        final int progress = elapsed2 - STAGE_1_4_RUN_TIME + 1000 * 0 + 1000 + 100;
                        drawX = lerp( 218, 162, progress, 1000 );
                        drawY = lerp( baseY + 135 - 27, baseY + 135, progress, 1000 );
                        if( charClass == 1 )
                        {
                            highlight = false;
                        }
                    }
                }
            }

            if( charClass == 1 )
            {
                // Each class-1 spawn plays 5 label steps, step s firing once more than s * 50 ms
                // have passed since the spawn. The value passed counts down from 4 to 0.
                for( int i = 0; i < 5 * 3; i += 3 )
                {
                    if( entries[i] > -1 && entries[i + 2] < 5 )
                    {
                        if( elapsedCopy - entries[i + 1] > entries[i + 2] * 50 )
                        {
                            addLabelSprite(
                                entries[i], 162, baseY + 135 + 62, 4 - entries[i + 2] );
                            entries[i + 2] += 1;
                        }
                    }
                }
            }
        }
        break;

        case 3:
        {
            if( !active )
            {
                if( first )
                {
                    // Fixed timeline: fade-in from 17629, three spawns 250 ms apart after 20000,
                    // exit done at 23371.
                    elapsed2 = 17629;

                    first = false;
                }

                if( elapsed2 >= 17629 )
                {
                    active = true;
                }
            }

            else if( elapsed2 > 20000 )
            {
                if( elapsed2 < 21000 && count2 < 3 )
                {
                    spawning = true;
                    highlight = true;
                }
                else
                {
                    if( count2 < 3 )
                    {
                        spawnStarfield( 3 - count2 );
                        count2 = 3;
                    }
                }

                if( spawning )
                {
                    if( elapsed2 - 20000 > 250 * (count2 + 1) )
                    {
                        spawnStarfield( 1 );
                        ++count2;
                        selectCommand( 36 );
                    }
                    else
                    {
                        final int phase = elapsed2 - 20000 - 250 * count2;

                        // Each 250 ms spawn slot bobs 27 px down in its first 125 ms and back in
                        // the second.
                        if( phase < 125 )
                        {
                            drawY = lerp( baseY + 135,
                                baseY + 135 + 27, phase, 125 );
                        }
                        else
                        {
                            drawY = lerp( baseY + 135 + 27, baseY + 135, phase - 125, 125 );
                        }
                    }
                }

                if( count2 >= 3 )
                {
                    spawning = false;
                    highlight = false;
                }

                if( !spawning )
                {

                    if( elapsed2 < 23371 )
                    {
                        if( elapsed2 < 21750 )
                        {
                            final int progress = elapsed2 - 21000;
                            drawX = lerp( 120, 92, easeOffset( progress, 750 ), 750 );
                            drawY = lerp( baseY + 135, baseY + 135 - 27, progress, 750 );
                            highlight = false;
                        }

                        else if( elapsed2 < 22750 )
                        {
                            final int progress = elapsed2 - 21750;
                            drawX = lerp( 92, 36, easeOffset( progress, 1000 ), 1000 );
                            drawY = lerp( baseY + 135 - 27, baseY + 135 - 54, progress, 1000 );
                            highlight = true;
                        }

                        else
                        {
                            final int progress = elapsed2 - 22750;
                            drawX = lerp( 36, -54, easeOffset( progress, 621 ), 621 );
                            drawY = lerp( baseY + 135 - 54, baseY + 135 - 81, progress, 621 );
                            highlight = false;
                        }
                    }
                    else
                    {
                        active = false;
                        // Leaves 3371 after a full cycle, so the next fade-in waits until 17629
                        // again.
                        elapsed2 -= 20000;
                        count2 = 0;
                    }
                }

            }

            else
            {
                if( elapsed2 < 20000 )
                {
                    if( elapsed2 < 18250 )
                    {
                        highlight = false;
                        final int progress = elapsed2 - 17629;
                        drawX = lerp(
                            294, 204, easeOffset( progress, 621 ), 621 );
                        drawY = lerp( baseY + 135 - 81, baseY + 135 - 54,
                            progress, 621 );
                    }

                    else if( elapsed2 < 19250 )
                    {
                        highlight = true;
                        // This is 0 at 18250, the start of this segment.
                        final int progress = elapsed2 - 20000 + 750 + 1000;
                        drawX = lerp( 204, 148, easeOffset( progress, 1000 ), 1000 );
                        drawY = lerp( baseY + 135 - 54, baseY + 135 - 27, progress, 1000 );
                    }

                    else
                    {
                        highlight = false;
                        // This is 0 at 19250, the start of this segment.
                        final int progress = elapsed2 - 20000 + 750;
                        drawX = lerp( 148, 120, easeOffset( progress, 750 ), 750 );
                        drawY = lerp( baseY + 135 - 27, baseY + 135, progress, 1000 );
                    }
                }
            }
        }
        break;

        case 2:
        {
            if( !active )
            {
                active = true;

                int best = -1;
                int bestDepth = -1;
                for( int i = 0; i < 8; ++i )
                {
                    int depth = -1;
                    // A larger findFirstFilled result wins while the best is below 7. Otherwise an
                    // equal or larger column replaces it on a coin flip, so ties are picked at
                    // random.
                    if( (depth = findFirstFilled( i )) > bestDepth && bestDepth < 7 )
                    {
                        best = i;
                        bestDepth = depth;
                    }

                    else if( depth >= bestDepth )
                    {
                        if( nextRandom() % 2 == 1 )
                        {
                            best = i;
                            bestDepth = depth;
                        }
                    }
                }

                column = best;

                // Travel time in ms for the entry path at 28 px per 500 ms, in 12-bit fixed point.
                // A 280 px path gives (280 << 12) / 28 * 500 >> 12 = 5000.
                widthUnit = ((maxOf( 240, 320 ) + 53 - (8 + column * 28 + 55)) << 12) / 28 * 500 >> 12;
                if( first )
                {
                    // The first run starts right at the entry, skipping the wait before it.
                    elapsed2 = 15 * 1000 - widthUnit;
                    first = false;
                }
                // Activation only picks the column; movement starts on the next call.
                break;
            }

            final int STAGE_2_RUN_TIME = 1000 * 15;
            final int STAGE_2_FADE_OUT_TIME = widthUnit;

            final int STAGE_2_TIME = STAGE_2_RUN_TIME - STAGE_2_FADE_OUT_TIME;

            if( elapsed2 > STAGE_2_RUN_TIME )
            {
                if( !finishing )
                {
                    finishing = true;
                    total = 3 + (nextRandom() % 4);
                    remaining = total;
                    shiftColumnDown( column, 1 );
                    --remaining;
                    drawX = 8 + pendingSwap * 28 + 55;
                    // The cooldown term slides the sprite by up to one 27 px row: cooldown2 150
                    // adds 27, 75 adds 13, 0 adds nothing.
                    drawY = baseY + row * 27 + ((cooldown2 * 27) / (30 * 5)) - 40;
                    spawning = true;
                    highlight = true;
                    selectCommand( 35 );
                }
                else if( !(!finishing || remaining <= 0 || cooldown2 > 0) )
                {
                    refreshCursorSelection();
                    shiftColumnDown( pendingSwap, 1 );
                    cooldown2 = (30 * 5);
                    --remaining;
                    --row;
                    drawY = baseY + row * 27 + ((cooldown2 * 27) / (30 * 5)) - 40;
                }
                else if( !(!finishing || remaining <= 0) )
                {
                    drawY = baseY + row * 27 + ((cooldown2 * 27) / (30 * 5)) - 40;
                }

                else if( (spawning && finishing && remaining == 0 && cooldown2 <= 0) )
                {
                    pendingSwap = -1;
                    cooldown2 = (30 * 5);
                    refreshCursorSelection();
                    spawning = false;
                    highlight = false;
                }

                else if( !spawning )
                {
                    // Exit timing is pushed back by total * 150 to leave room for the drops.
                    final int EXTRA = total * (30 * 5);
                    // Recomputed for the exit path from the column out to x = -53, at the same 28
                    // px per 500 ms rate.
                    widthUnit = ((53 + (8 + column * 28 + 55)) << 12) / 28 * 500 >> 12;
                    if( elapsed2 >= STAGE_2_RUN_TIME + widthUnit + EXTRA )
                    {
                        active = false;
                        // Subtracting keeps any overshoot, so the next cycle's timing doesn't
                        // drift.
                        elapsed2 -= STAGE_2_RUN_TIME;
                        pendingSwap = -1;
                        finishing = false;
                        row = -1;
                    }

                    else
                    {
                        final int progress = elapsed2 - (STAGE_2_RUN_TIME + EXTRA);
                        drawX = lerp( 8 + column * 28 + 55, -53, easeOffset( progress, widthUnit ), widthUnit );
                        drawY = lerp( baseY + row * 27, -34, progress, widthUnit );
                        highlight = false;
                    }
                }
            }

            else
            {
                if( elapsed2 < STAGE_2_RUN_TIME )
                {
                    if( elapsed2 >= STAGE_2_TIME )
                    {
                        if( row < 0 )
                        {
                            row = findFirstFilled( column );
                        }

                        final int progress = elapsed2 - STAGE_2_TIME;
                        drawX = lerp( maxOf( 240, 320 ) + 53, 8 + column * 28 + 55, easeOffset( progress, STAGE_2_FADE_OUT_TIME ), STAGE_2_FADE_OUT_TIME );
                        drawY = lerp( baseY - 81, baseY + row * 27, progress, STAGE_2_FADE_OUT_TIME );
                        highlight = false;
                    }
                }
            }
        }
        break;

        case 5:
            updateGame( frameBase );
            break;

        default:
            break;
        }
    }

    private static void shiftColumnDown(final int col, final int steps)
    {
        for( int iPass = 0; iPass < 1; ++iPass )
        {
            final int card = pickCardValue( col, true );

            boolean b = true;
            for( int i = 0; i < getRowCount() - 1; ++i )
            {

                // Cells are row * 8 + col. The row-0 check runs before any copy, so an occupied
                // top cell aborts with the column untouched, though pickCardValue has already been
                // called.
                final int cell = (i << 3) + col;
                if( i == 0 && getCard( cell ) != -1 )
                {
                    b = false;
                    break;
                }

                // Each cell takes the value from the next row; the last row then receives the new
                // card.
                flags2[cell] = flags2[cell + 8];
            }
            if( b )
            {
                flags2[getCellCount() - 8 + col] = card;
                pendingSwap = col;
                cooldown2 = (30 * 5);
            }
            else
            {
                finishRound2( false );
            }
        }
    }

    private static void markOwned(final int n, final int mode)
    {
        clearLocked( n );
        if( mode == 1 )
        {
            // Bit 0x8000000 is the mark read by getMark and isMarked; other modes only call
            // clearLocked.
            flags2[n] = flags2[n] | 0x8000000;
        }
    }

    private static int getMark(final int n)
    {
        // A negative entry never counts as marked, whatever its bits.
        if( flags2[n] < 0 )
        {
            return -1;
        }

        else
        {
            if( (flags2[n] & 0x8000000) == 0x8000000 )
            {
                return 1;
            }
            return -1;
        }
    }

    private static boolean isMarked(final int n, final int mode)
    {

        if( mode == 1 )
        {

            if( flags2[n] < 0 )
            {
                return false;
            }

            else
            {
                if( (flags2[n] & 0x8000000) == 0x8000000 )
                {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    private static void clearMark(final int n, final int mode)
    {
        if( mode == 1 && isMarked( n, mode ) )
        {
            // The bit is known to be set here, so subtracting it clears only that bit and never
            // borrows from higher bits.
            flags2[n] = flags2[n] - 0x8000000;
        }
    }

    // eased progress for elapsed time t over the given duration
    private static int easeOffset(final int t, final int duration)
    {
        // Maps t in 0..duration onto 0..duration, fast at first and slowing at the end: t = 0
        // gives 0, t = duration gives duration, and for duration 750, t = 375 gives 625. The curve
        // peaks about 2% past duration near t = 7/8 of it, then settles back. t * t << 2 must fit
        // in an int, so t has to stay below about 23170.
        return (t << 1) - ((t * t << 2) / duration - t) / 3;
    }

    private static void renderFrame(final int i)
    {
        // Drawn while a cycle is active or still spawning.
        if( active || spawning )
        {
            drawSprite( charClass, drawX, drawY, i, highlight );
        }
    }
}
