import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

    private static void refreshLabel()
    {
        // Read before selectedIndex runs, so the value is the one from before that call.
        final int offset = npcState;

        npcIndex = getSelectedIndex( 0 );
        if( npcTimer != npcIndex )
        {
            final int id = npcIndex;

            // A quarter of the width left over from 320: a 240 px canvas gives 20 before
            // scaleValue is added.
            final int logoX = (((320 - npcCount) >> 1) >> 1) + getFontHeight( 1024 );
            // Centres the canvas on y = 120. The +9 and the 18 taken off itemsHeight leave a 9 px
            // margin above and below.
            final int logoY = 120 - (mapY >> 1) + offset + 9;
            final int itemsX = logoX + 54 + 2 * mapX + 4;
            // labels holds 266 entries, so id must stay within 0..160. Concatenation turns a null
            // label into the text null.
            final String shortName = "" + labels[id + 105];
            final int itemsHeight = mapY - 18;
            final int itemsWidth = npcCount - 54 - getFontHeight( 1024 ) - 3 * mapX - 5 - 4;

            showPagedMessage( 0, shortName, logoY, itemsX, itemsHeight, itemsWidth, 9, 4, 0, true );
            // Remembering the item keeps the box from being rebuilt every frame. npcTalking stays
            // false until a later call finds the item unchanged with offset 0.
            npcTimer = npcIndex;
            npcTalking = false;
        }
        else if( offset == 0 )
        {
            setSelectedRow( -1, true );
            npcTalking = true;
        }
    }

    private static void markPending(final int n)
    {
        // Only n == 0 sets the flag; nothing here clears it.
        if( n == 0 )
        {
            npcMoving = true;
        }
    }

    private static void setKeyBit(final int n)
    {
        // Java uses only the low 5 bits of n for the shift, so n = 32 sets bit 0 again.
        collectedCoins |= (1 << n);
    }

    private static int countFlags()
    {
        // Counts flags 0 to 9, bits 0 to 5 of bitmask and then the computed flags 6 to 9, so the
        // result is 0 to 10.
        int iCount = 0;
        for( int i = 0; i < 6; ++i )
        {
            if( (magic & (1 << i)) != 0 )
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
            if( (magic & (1 << n)) != 0 )
            {
                return true;
            }
            return false;
        }

        switch( n )
        {
        case 6:
        {
            // Flags 6 and 9 need bossHealth other than 2 and equal to 2, so they are never both
            // set.
            if( bossHealth != 2 && achievementCount == achievementIndex )
            {
                return true;
            }
            return false;
        }

        case 7:
            return levelIntro;

        case 8:
            return doorLocked;

        case 9:
        {
            if( bossHealth == 2 && achievementCount <= thirstLevel )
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
                if( (magic & (1 << i)) != 0 )
                {
                    ++iCount;
                }
            }
        }
        else
        {
            for( int i = n - 1; i >= 0; --i )
            {
                if( (magic & (1 << i)) != 0 )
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
        // and j == 4 offsets below add that row back, so one mapObjects table serves both column
        // parities.
        if( i % 49 % 2 == 0 )
        {
            i -= 49;
        }
        for( int j = 0; j < mapObjects.length; ++j )
        {
            int target;

            if( i % 49 % 2 == 0 && (j == 1 || j == 4) )
            {
                target = i + mapObjects[j] + 49;
            }
            else
            {
                target = i + mapObjects[j];
            }

            // Targets outside the 49 * 59 grid are skipped. A cell holding -1 or 64 is left as is,
            // and other cells OR in mapFlags[j], so earlier bits survive.
            if( target >= 0 && target < 49 * 59 )
            {
                if( mapTiles[target] == -1 || mapTiles[target] == 64 )
                {
                    continue;
                }

                mapTiles[target] |= mapFlags[j];
            }
        }
    }

    // packs the cell's x into the high 16 bits and its y into the low 16 bits
    private static int cellPosition(final int i)
    {
        final int x = minimapScale;
        final int y = mapZoom;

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
        // Example: cell 50 is column 1, row 1, giving px = minimapScale + 22 and py = mapZoom + 18 + 9.
        return (px << 16) & 0xffff0000 | py & 0x0000ffff;
    }

    private static void resetState3()
    {
        mapMarker = 0;
        markerTimer = 0;

        compassVisible = false;
        autoMove = false;
        moveDelay = 0;

        pathIndex = 480;
        pathTimer = 0;

        pathTarget = 0;
        searchDepth = 0;
        searching = false;
        searchTimer = 0;
        // -1 marks every entries slot as empty. first set to true makes the next updateStage jump
        // to its fade-in.
        fill( searchQueue, -1 );

        answerPending = false;
        menuIndex = 0;
        screenWidth = 0;
        cellCount = 0;
        pageSize = 0;
        doorX = -1;
        keyFound = true;
        doorOpen = false;

        minimapY = -1;
    }

    private static void updateStage(final int frameBase)
    {
        mapMarker += frameBase;
        markerTimer += frameBase;
        if( searching )
        {
            searchTimer += frameBase;
        }

        switch( minimapX )
        {
        case 1:
        case 4:
        {
            int STAGE_1_4_SHOW_TIME = minimapX == 1 ? 1000 * 10 : 1000 * 5;
            int STAGE_1_4_RUN_TIME = minimapX == 1 ? 1000 * 25 : 1000 * 10;
            int STAGE_1_4_TARGET_SIZE = minimapX == 1 ? 125 : 100;

            // The bonus ends after SHOW_TIME. That is 10 s for class 1, which then clears every
            // mark on cells 0 to 79, and 5 s for class 4.
            if( searching && searchTimer > STAGE_1_4_SHOW_TIME )
            {
                if( minimapX == 1 )
                {
                    for( int i = 0; i < 80; ++i )
                    {
                        if( isMarkOwned( i, minimapX ) )
                        {
                            clearMark( i, minimapX );
                            addFlashBurst( i );
                        }
                    }
                }
                else
                {
                    doorOpen = false;
                }

                searching = false;
                playSound( 34 );
            }

            // Fade-in starts 1782 ms before RUN_TIME: 23218 ms for class 1, 8218 ms for class 4.
            int STAGE_1_4_FADE_TIME = STAGE_1_4_RUN_TIME - 1582 - 200;

            if( !compassVisible )
            {
                if( keyFound )
                {
                    // The first cycle jumps straight to the fade-in instead of waiting out a full
                    // run.
                    mapMarker = STAGE_1_4_FADE_TIME;

                    keyFound = false;
                }

                if( mapMarker >= STAGE_1_4_FADE_TIME )
                {
                    compassVisible = true;

                    // Gives 3 to 5 spawns for a non-negative random value, matching the 5 slots
                    // the class-1 loops scan in steps of 3.
                    pathTarget = 3 + ( nextRandom() % 3 );
                }
            }

            else if( mapMarker > STAGE_1_4_RUN_TIME )
            {
                if( mapMarker < STAGE_1_4_RUN_TIME + 1000 * 1 && moveDelay < pathTarget )
                {
                    autoMove = true;
                    if( minimapX == 1 )
                    {
                        doorOpen = true;
                    }
                }
                else
                {
                    // Past the one-second window, any spawns not yet made are added at once, so
                    // the count always reaches pathTarget.
                    if( moveDelay < pathTarget )
                    {
                        final int missing = pathTarget - moveDelay;
                        for( int i = 0; i < missing; ++i )
                        {
                            if( minimapX == 1 )
                            {
                                int sprite = -1;
                                if( (sprite = addRandomTargetSprite( pathIndex, pathTimer + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                                {
                                    // Class 1 stores triples (sprite, spawn time, label step);
                                    // class 4 stores pairs (sprite, spawn time).
                                    searchQueue[searchDepth + 0] = sprite;
                                    searchQueue[searchDepth + 1] = markerTimer;
                                    searchQueue[searchDepth + 2] = 0;
                                    searchDepth += 3;
                                }
                            }
                            else
                            {
                                int sprite = -1;
                                if( (sprite = addTargetSprite( pathIndex, pathTimer + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                                {
                                    searchQueue[searchDepth + 0] = sprite;
                                    searchQueue[searchDepth + 1] = markerTimer;
                                    searchDepth += 2;
                                }
                            }
                        }
                        moveDelay = pathTarget;
                    }
                }

                if( autoMove )
                {
                    // Spawns are spread over the one-second window: pathTarget 3 gives 250 ms
                    // apart, with the last at 750 ms.
                    final int interval = 1000 / (pathTarget + 1);
                    if( mapMarker - STAGE_1_4_RUN_TIME > interval * (moveDelay + 1) && moveDelay < pathTarget )
                    {
                        if( minimapX == 1 )
                        {
                            int sprite = -1;
                            if( (sprite = addRandomTargetSprite( pathIndex, pathTimer + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                            {
                                searchQueue[searchDepth + 0] = sprite;
                                searchQueue[searchDepth + 1] = markerTimer;
                                searchQueue[searchDepth + 2] = 0;
                                searchDepth += 3;
                            }
                        }
                        else
                        {
                            int sprite = -1;
                            if( (sprite = addTargetSprite( pathIndex, pathTimer + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                            {
                                searchQueue[searchDepth + 0] = sprite;
                                searchQueue[searchDepth + 1] = markerTimer;
                                searchDepth += 2;
                            }
                        }
                        ++moveDelay;
                        playSound( 36 );
                    }
                    else
                    {
                        // Between spawns, class 1 bobs 13 px down and back over each interval.
                        final int phase = mapMarker - STAGE_1_4_RUN_TIME - interval * moveDelay;
                        if( minimapX == 1 )
                        {
                            if( phase < interval >> 1 )
                            {
                                pathTimer = lerp( lavaLevel + 135, lavaLevel + 135 + 13, phase, interval >> 1 );
                            }
                            else
                            {
                                pathTimer = lerp( lavaLevel + 135 + 13, lavaLevel + 135, phase - (interval >> 1), interval >> 1 );
                            }
                        }
                    }

                    if( moveDelay >= pathTarget )
                    {
                        autoMove = false;
                        if( minimapX == 1 )
                        {
                            doorOpen = false;
                        }
                    }
                }

                if( !autoMove )
                {
                    // 100 ms after the spawn window the bonus starts once: class 1 marks its
                    // spawned targets that are not face up, class 4 turns on the highlight.
                    if( mapMarker > STAGE_1_4_RUN_TIME + 1000 * 1 + 100 && !searching )
                    {
                        if( minimapX == 1 )
                        {
                            for( int i = 0; i < 5 * 3; i += 3 )
                            {
                                int target = -1;
                                if( (target = searchQueue[i]) > -1 && getCard( target ) > -1 )
                                {
                                    if( !isMarked( target ) )
                                    {
                                        markOwned( target, minimapX );
                                    }
                                }
                            }
                        }
                        else
                        {
                            doorOpen = true;
                        }

                        searchTimer = 0;
                        searching = true;
                    }

                    if( mapMarker < STAGE_1_4_RUN_TIME + 2000 + 582 + 1000 + 400 )
                    {
                        if( mapMarker < STAGE_1_4_RUN_TIME + 1000 * 1 + 100 + 1000 )
                        {
                            final int progress = mapMarker - (STAGE_1_4_RUN_TIME + 1000 * 1 + 100);
                            pathIndex = lerp( 162, 106, progress, 1000 );
                            pathTimer = lerp( lavaLevel + 135, lavaLevel + 135 - 27, progress, 1000 );
                            if( minimapX == 1 )
                            {
                                doorOpen = false;
                            }
                        }

                        else if( mapMarker < STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 * 1 + 200 + 1000 )
                        {
                            final int progress = mapMarker - (STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 + 200);
                            pathIndex = lerp( 106, 8, progress, 1000 );
                            pathTimer = lerp( lavaLevel + 135 - 27, lavaLevel + 135 - 39, progress, 1000 );
                            if( minimapX == 1 )
                            {
                                doorOpen = true;
                            }
                        }

                        else
                        {
                            final int progress = mapMarker - (STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 + 1000 + 200 + 100);
                            pathIndex = lerp( 8, -43, progress, 582 );
                            pathTimer = lerp( lavaLevel + 135 - 39, lavaLevel + 135 - 54, progress, 582 );
                            if( minimapX == 1 )
                            {
                                doorOpen = false;
                            }
                        }
                    }
                    else
                    {
                        compassVisible = false;
                        // Keeps the time past RUN_TIME: for class 4 a cycle ending at 13982
                        // resumes at 3982 and fades in again at 8218.
                        mapMarker -= STAGE_1_4_RUN_TIME;
                        moveDelay = 0;
                        searchDepth = 0;
                        fill( searchQueue, -1 );
                    }
                }

            }

            else
            {
                if( mapMarker < STAGE_1_4_RUN_TIME )
                {
                    if( mapMarker < STAGE_1_4_RUN_TIME - 1100 )
                    {
                        final int progress = mapMarker - STAGE_1_4_FADE_TIME;
                        pathIndex = lerp( 283, 218, progress, 582 );
                        pathTimer = lerp( lavaLevel + 135 - 54, lavaLevel + 135 - 27, progress, 582 );
                        if( minimapX == 1 )
                        {
                            doorOpen = true;
                        }
                    }

                    else
                    {
                        // Measured from RUN_TIME - 1100, the start of this segment: for class 4,
                        // mapMarker 9500 gives 600.
                        final int progress = mapMarker - STAGE_1_4_RUN_TIME + 1000 * 0 + 1000 + 100;
                        pathIndex = lerp( 218, 162, progress, 1000 );
                        pathTimer = lerp( lavaLevel + 135 - 27, lavaLevel + 135, progress, 1000 );
                        if( minimapX == 1 )
                        {
                            doorOpen = false;
                        }
                    }
                }
            }

            if( minimapX == 1 )
            {
                // Each class-1 spawn plays 5 label steps, step s firing once more than s * 50 ms
                // have passed since the spawn. The value passed counts down from 4 to 0.
                for( int i = 0; i < 5 * 3; i += 3 )
                {
                    if( searchQueue[i] > -1 && searchQueue[i + 2] < 5 )
                    {
                        if( markerTimer - searchQueue[i + 1] > searchQueue[i + 2] * 50 )
                        {
                            addLabelSprite(
                                searchQueue[i], 162, lavaLevel + 135 + 62, 4 - searchQueue[i + 2] );
                            searchQueue[i + 2] += 1;
                        }
                    }
                }
            }
        }
        break;

        case 3:
        {
            if( !compassVisible )
            {
                if( keyFound )
                {
                    // Fixed timeline: fade-in from 17629, three spawns 250 ms apart after 20000,
                    // exit done at 23371.
                    mapMarker = 17629;

                    keyFound = false;
                }

                if( mapMarker >= 17629 )
                {
                    compassVisible = true;
                }
            }

            else if( mapMarker > 20000 )
            {
                if( mapMarker < 21000 && moveDelay < 3 )
                {
                    autoMove = true;
                    doorOpen = true;
                }
                else
                {
                    if( moveDelay < 3 )
                    {
                        spawnStarfield( 3 - moveDelay );
                        moveDelay = 3;
                    }
                }

                if( autoMove )
                {
                    if( mapMarker - 20000 > 250 * (moveDelay + 1) )
                    {
                        spawnStarfield( 1 );
                        ++moveDelay;
                        playSound( 36 );
                    }
                    else
                    {
                        final int phase = mapMarker - 20000 - 250 * moveDelay;

                        // Each 250 ms spawn slot bobs 27 px down in its first 125 ms and back in
                        // the second.
                        if( phase < 125 )
                        {
                            pathTimer = lerp( lavaLevel + 135,
                                lavaLevel + 135 + 27, phase, 125 );
                        }
                        else
                        {
                            pathTimer = lerp( lavaLevel + 135 + 27, lavaLevel + 135, phase - 125, 125 );
                        }
                    }
                }

                if( moveDelay >= 3 )
                {
                    autoMove = false;
                    doorOpen = false;
                }

                if( !autoMove )
                {

                    if( mapMarker < 23371 )
                    {
                        if( mapMarker < 21750 )
                        {
                            final int progress = mapMarker - 21000;
                            pathIndex = lerp( 120, 92, easeOffset( progress, 750 ), 750 );
                            pathTimer = lerp( lavaLevel + 135, lavaLevel + 135 - 27, progress, 750 );
                            doorOpen = false;
                        }

                        else if( mapMarker < 22750 )
                        {
                            final int progress = mapMarker - 21750;
                            pathIndex = lerp( 92, 36, easeOffset( progress, 1000 ), 1000 );
                            pathTimer = lerp( lavaLevel + 135 - 27, lavaLevel + 135 - 54, progress, 1000 );
                            doorOpen = true;
                        }

                        else
                        {
                            final int progress = mapMarker - 22750;
                            pathIndex = lerp( 36, -54, easeOffset( progress, 621 ), 621 );
                            pathTimer = lerp( lavaLevel + 135 - 54, lavaLevel + 135 - 81, progress, 621 );
                            doorOpen = false;
                        }
                    }
                    else
                    {
                        compassVisible = false;
                        // Leaves 3371 after a full cycle, so the next fade-in waits until 17629
                        // again.
                        mapMarker -= 20000;
                        moveDelay = 0;
                    }
                }

            }

            else
            {
                if( mapMarker < 20000 )
                {
                    if( mapMarker < 18250 )
                    {
                        doorOpen = false;
                        final int progress = mapMarker - 17629;
                        pathIndex = lerp(
                            294, 204, easeOffset( progress, 621 ), 621 );
                        pathTimer = lerp( lavaLevel + 135 - 81, lavaLevel + 135 - 54,
                            progress, 621 );
                    }

                    else if( mapMarker < 19250 )
                    {
                        doorOpen = true;
                        // This is 0 at 18250, the start of this segment.
                        final int progress = mapMarker - 20000 + 750 + 1000;
                        pathIndex = lerp( 204, 148, easeOffset( progress, 1000 ), 1000 );
                        pathTimer = lerp( lavaLevel + 135 - 54, lavaLevel + 135 - 27, progress, 1000 );
                    }

                    else
                    {
                        doorOpen = false;
                        // This is 0 at 19250, the start of this segment.
                        final int progress = mapMarker - 20000 + 750;
                        pathIndex = lerp( 148, 120, easeOffset( progress, 750 ), 750 );
                        pathTimer = lerp( lavaLevel + 135 - 27, lavaLevel + 135, progress, 1000 );
                    }
                }
            }
        }
        break;

        case 2:
        {
            if( !compassVisible )
            {
                compassVisible = true;

                int best = -1;
                int bestDepth = -1;
                for( int i = 0; i < 8; ++i )
                {
                    int depth = -1;
                    // A larger findFirstFilled result wins while the best is below 7. Otherwise an
                    // equal or larger column replaces it on a coin flip, so ties are picked at
                    // random.
                    if( (depth = firstFilledRow( i )) > bestDepth && bestDepth < 7 )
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

                menuIndex = best;

                // Travel time in ms for the entry path at 28 px per 500 ms, in 12-bit fixed point.
                // A 280 px path gives (280 << 12) / 28 * 500 >> 12 = 5000.
                screenWidth = ((max( 240, 320 ) + 53 - (8 + menuIndex * 28 + 55)) << 12) / 28 * 500 >> 12;
                if( keyFound )
                {
                    // The first run starts right at the entry, skipping the wait before it.
                    mapMarker = 15 * 1000 - screenWidth;
                    keyFound = false;
                }
                // Activation only picks the column; movement starts on the next call.
                break;
            }

            final int STAGE_2_RUN_TIME = 1000 * 15;
            final int STAGE_2_FADE_OUT_TIME = screenWidth;

            final int STAGE_2_TIME = STAGE_2_RUN_TIME - STAGE_2_FADE_OUT_TIME;

            if( mapMarker > STAGE_2_RUN_TIME )
            {
                if( !answerPending )
                {
                    answerPending = true;
                    pageSize = 3 + (nextRandom() % 4);
                    cellCount = pageSize;
                    shiftColumnDown( menuIndex, 1 );
                    --cellCount;
                    pathIndex = 8 + tutorialTimer * 28 + 55;
                    // The cooldown term slides the sprite by up to one 27 px row: tutorialPage 150
                    // adds 27, 75 adds 13, 0 adds nothing.
                    pathTimer = lavaLevel + doorX * 27 + ((tutorialPage * 27) / (30 * 5)) - 40;
                    autoMove = true;
                    doorOpen = true;
                    playSound( 35 );
                }
                else if( !(!answerPending || cellCount <= 0 || tutorialPage > 0) )
                {
                    refreshCursorSelection();
                    shiftColumnDown( tutorialTimer, 1 );
                    tutorialPage = (30 * 5);
                    --cellCount;
                    --doorX;
                    pathTimer = lavaLevel + doorX * 27 + ((tutorialPage * 27) / (30 * 5)) - 40;
                }
                else if( !(!answerPending || cellCount <= 0) )
                {
                    pathTimer = lavaLevel + doorX * 27 + ((tutorialPage * 27) / (30 * 5)) - 40;
                }

                else if( (autoMove && answerPending && cellCount == 0 && tutorialPage <= 0) )
                {
                    tutorialTimer = -1;
                    tutorialPage = (30 * 5);
                    refreshCursorSelection();
                    autoMove = false;
                    doorOpen = false;
                }

                else if( !autoMove )
                {
                    // Exit timing is pushed back by total * 150 to leave room for the drops.
                    final int EXTRA = pageSize * (30 * 5);
                    // Recomputed for the exit path from the column out to x = -53, at the same 28
                    // px per 500 ms rate.
                    screenWidth = ((53 + (8 + menuIndex * 28 + 55)) << 12) / 28 * 500 >> 12;
                    if( mapMarker >= STAGE_2_RUN_TIME + screenWidth + EXTRA )
                    {
                        compassVisible = false;
                        // Subtracting keeps any overshoot, so the next cycle's timing doesn't
                        // drift.
                        mapMarker -= STAGE_2_RUN_TIME;
                        tutorialTimer = -1;
                        answerPending = false;
                        doorX = -1;
                    }

                    else
                    {
                        final int progress = mapMarker - (STAGE_2_RUN_TIME + EXTRA);
                        pathIndex = lerp( 8 + menuIndex * 28 + 55, -53, easeOffset( progress, screenWidth ), screenWidth );
                        pathTimer = lerp( lavaLevel + doorX * 27, -34, progress, screenWidth );
                        doorOpen = false;
                    }
                }
            }

            else
            {
                if( mapMarker < STAGE_2_RUN_TIME )
                {
                    if( mapMarker >= STAGE_2_TIME )
                    {
                        if( doorX < 0 )
                        {
                            doorX = firstFilledRow( menuIndex );
                        }

                        final int progress = mapMarker - STAGE_2_TIME;
                        pathIndex = lerp( max( 240, 320 ) + 53, 8 + menuIndex * 28 + 55, easeOffset( progress, STAGE_2_FADE_OUT_TIME ), STAGE_2_FADE_OUT_TIME );
                        pathTimer = lerp( lavaLevel - 81, lavaLevel + doorX * 27, progress, STAGE_2_FADE_OUT_TIME );
                        doorOpen = false;
                    }
                }
            }
        }
        break;

        case 5:
            updateDuel( frameBase );
            break;

        default:
            break;
        }
    }

    private static void shiftColumnDown(final int col, final int steps)
    {
        for( int iPass = 0; iPass < 1; ++iPass )
        {
            final int card = pickRowColor( col, true );

            boolean b = true;
            for( int i = 0; i < rowCount() - 1; ++i )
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
                trackX[cell] = trackX[cell + 8];
            }
            if( b )
            {
                trackX[cellCount() - 8 + col] = card;
                tutorialTimer = col;
                tutorialPage = (30 * 5);
            }
            else
            {
                finishRound2( false );
            }
        }
    }

    private static void markOwned(final int n, final int mode)
    {
        unmarkPreview( n );
        if( mode == 1 )
        {
            // Bit 0x8000000 is the mark read by getMark and isMarked; other modes only call
            // clearLocked.
            trackX[n] = trackX[n] | 0x8000000;
        }
    }

    private static int getMark(final int n)
    {
        // A negative entry never counts as marked, whatever its bits.
        if( trackX[n] < 0 )
        {
            return -1;
        }

        else
        {
            if( (trackX[n] & 0x8000000) == 0x8000000 )
            {
                return 1;
            }
            return -1;
        }
    }

    private static boolean isMarkOwned(final int n, final int mode)
    {

        if( mode == 1 )
        {

            if( trackX[n] < 0 )
            {
                return false;
            }

            else
            {
                if( (trackX[n] & 0x8000000) == 0x8000000 )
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
        if( mode == 1 && isMarkOwned( n, mode ) )
        {
            // The bit is known to be set here, so subtracting it clears only that bit and never
            // borrows from higher bits.
            trackX[n] = trackX[n] - 0x8000000;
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
        if( compassVisible || autoMove )
        {
            drawCharacter( minimapX, pathIndex, pathTimer, i, doorOpen );
        }
    }
}
