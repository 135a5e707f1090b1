import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Classic play: the mode and level select, the board, power-ups, the result and best score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    /**
     * A negative card means an empty cell; only cards 0 to 15 count as plain colours in findGroup.
     */
    static int card(int cell)
    {
        return ((Integer) GameHarness.call("getCard", cell)).intValue();
    }

    /** Size of the one-colour group at cell (8 columns, 10 rows). */
    static int group(int cell, int colour, boolean[] seen)
    {
        // The range check also ends the up and down steps at the top and bottom rows. The seen
        // array is shared across the whole recursion, so each cell counts once and the depth stays
        // under 80.
        if (cell < 0 || cell >= 80 || seen[cell] || card(cell) != colour)
            return 0;
        seen[cell] = true;
        // The column guards stop a left or right step from wrapping onto the next row. For
        // example, cell 8 (row 1, column 0) minus 1 is cell 7, the end of row 0.
        return 1 + (cell % 8 > 0 ? group(cell - 1, colour, seen) : 0) + (cell % 8 < 7 ? group(cell + 1, colour, seen) : 0)
                + group(cell - 8, colour, seen) + group(cell + 8, colour, seen);
    }

    /** A cell whose plain-colour group has a size in [min, max], or -1. */
    static int findGroup(int min, int max)
    {
        // Scans from the bottom-right cell upward, so the lowest matching group wins. Returns -1
        // when no group fits.
        for (int cell = 79; cell >= 0; cell--)
        {
            // Empty cells and special cards (16 and up) give 0, so even a minimum of 1 never picks
            // them.
            int n = card(cell) >= 0 && card(cell) < 16 ? group(cell, card(cell), new boolean[80]) : 0;
            if (n >= min && n <= max)
                return cell;
        }
        return -1;
    }

    static int blocks()
    {
        int n = 0;
        // The board is 8 columns by 10 rows, 80 cells.
        for (int cell = 0; cell < 80; cell++)
            n += card(cell) >= 0 ? 1 : 0;
        return n;
    }

    /** Taps a cell and waits until the move is taken and the board has settled. */
    static void tapCell(int cell)
    {
        // The count is read before the tap, so settle can tell the new move from earlier ones.
        int moves = GameHarness.intField("placementCount");
        // Columns are 28 pixels apart from x 22, and rows 27 apart from boardTopY, with 13 added
        // to hit the row's middle. For example, cell 19 (row 2, column 3) is tapped at x 106, y
        // boardTopY + 67.
        GameHarness.tap(22 + cell % 8 * 28, GameHarness.intField("boardTopY") + cell / 8 * 27 + 13);
        settle(moves);
    }

    /** Waits until a move after the given count of moves is taken and the blocks stop moving. */
    static void settle(int moves)
    {
        // Gives up after 300 × 10 ms = 3 s without failing; the caller's assertions catch a move
        // that never came.
        for (int i = 0; i < 300 && (GameHarness.intField("placementCount") == moves
                || (Boolean) GameHarness.field("moveInProgress") || (Boolean) GameHarness.field("shuffling")); i++)
            GameHarness.sleep(10);
    }

    /** Moves the cursor onto a cell by keys (a key the game counts twice is walked back). */
    static void cursorTo(int cell)
    {
        // Each key is chosen from the cursor's current place, so an overshoot from a doubled key
        // is walked back. The assert below catches a cursor that never arrived.
        for (int i = 0; i < 40 && GameHarness.intField("boardCursorColumn") != cell % 8; i++)
            GameHarness.key(GameHarness.intField("boardCursorColumn") > cell % 8 ? GameHarness.LEFT : GameHarness.RIGHT);
        for (int i = 0; i < 40 && GameHarness.intField("boardCursorRow") != cell / 8; i++)
            GameHarness.key(GameHarness.intField("boardCursorRow") > cell / 8 ? GameHarness.UP : GameHarness.DOWN);
        assertEquals(cell, GameHarness.intField("boardCursorRow") * 8 + GameHarness.intField("boardCursorColumn"));
    }

    /** Starts the selected level and waits for the board (award popups close on the way). */
    static void startLevel()
    {
        // At most three fires, each waiting for the intro (2001) or the board (2002).
        for (int i = 0; i < 3 && GameHarness.screen() != 2001 && GameHarness.screen() != 2002; i++)
        {
            GameHarness.key(GameHarness.FIRE);
            GameHarness.until(() -> GameHarness.screen() == 2001 || GameHarness.screen() == 2002);
        }
        // A fire that the game counts twice has skipped the intro already.
        if (GameHarness.screen() != 2002)
        {
            assertEquals(2001, GameHarness.screen());
            GameHarness.setField("introTime", Integer.valueOf(0)); // the intro runs 3 s: FIRE skips it, not a move
            GameHarness.key(GameHarness.FIRE);
        }
        // Award popups close by FIRE; the board is ready once none has come for half a second.
        for (int quiet = 0, i = 0; quiet < 25 && i < 500; quiet++, i++)
        {
            if (GameHarness.screen() != 2002)
            {
                quiet = 0;
                if (GameHarness.screen() == 2080)
                    GameHarness.key(GameHarness.FIRE);
            }
            GameHarness.sleep(20);
        }
        assertEquals(2002, GameHarness.screen());
        GameHarness.setField("rowRiseTimer", Integer.valueOf(60000)); // no row rises meanwhile
    }

    static void waitForResult(int screen)
    {
        // Polls up to 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && GameHarness.screen() != screen; i++)
            GameHarness.sleep(100);
        assertEquals(screen, GameHarness.screen());
    }

    /** Fire closes the result panel, then leaves the result for the select screen. */
    static void leaveResult()
    {
        // Index 9 is -1 once the panel is closed. The check before each fire keeps an extra fire
        // from reaching the result screen early.
        for (int i = 0; i < 3 && ((int[]) GameHarness.field("captionStateX"))[9] != -1; i++)
        {
            GameHarness.key(GameHarness.FIRE);
            GameHarness.until(() -> ((int[]) GameHarness.field("captionStateX"))[9] == -1);
        }
        assertEquals(-1, ((int[]) GameHarness.field("captionStateX"))[9]);
        for (int i = 0; i < 3 && GameHarness.screen() != 2096; i++)
        {
            GameHarness.key(GameHarness.FIRE);
            GameHarness.until(() -> GameHarness.screen() == 2096);
        }
        assertEquals(2096, GameHarness.screen());
    }

    @BeforeClass
    public static void start()
    {
        assertTrue(GameHarness.startAtMainMenu());
        // From the main menu, FIRE leads to the select screen (2096).
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2096));
    }

    @Test
    public void a_selectModeAndLevelStartsTheBoard()
    {
        assertEquals(0, GameHarness.intField("gameMode"));
        // The first RIGHT must leave mode 0 before the walk to mode 5.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> GameHarness.intField("gameMode") > 0));
        for (int i = 0; i < 40 && GameHarness.intField("gameMode") != 5; i++)
            GameHarness.key(GameHarness.RIGHT);
        assertTrue((Boolean) GameHarness.field("levelListEmpty")); // mode 5 shows locked
        for (int i = 0; i < 40 && GameHarness.intField("gameMode") != 0; i++)
            GameHarness.key(GameHarness.LEFT);
        assertEquals(0, GameHarness.intField("gameMode"));
        assertFalse((Boolean) GameHarness.field("levelListEmpty"));
        assertEquals(1, GameHarness.intField("trapDelay")); // one level open, none won
        startLevel();
        assertEquals(0, GameHarness.intField("roundLevel"));
        // 40 is half of the 80 cells.
        assertEquals(40, blocks()); // half the board dealt
    }

    @Test
    public void b_playRemovesGroupsByPointerAndKeysAndRowsRise()
    {
        // Only a group of 3 or more is removed, and it scores 10 × n². For example, a group of 4
        // adds 160.
        int cell = findGroup(3, 80);
        int n = group(cell, card(cell), new boolean[80]);
        int before = blocks(), score = GameHarness.intField("roundScore");
        tapCell(cell);
        assertEquals(before - n, blocks());
        assertEquals(score + 10 * n * n, GameHarness.intField("roundScore"));
        // By keys: the cursor goes to the group, FIRE removes it.
        cell = findGroup(3, 80);
        n = group(cell, card(cell), new boolean[80]);
        before = blocks();
        cursorTo(cell);
        // Read before FIRE so settle waits for this move.
        int taken = GameHarness.intField("placementCount");
        GameHarness.key(GameHarness.FIRE);
        settle(taken);
        assertEquals(before - n, blocks());
        assertEquals(2002, GameHarness.screen()); // the round goes on
        // On the row timer the next row is dealt cell by cell below the board, then pushed in.
        before = blocks();
        int moves = GameHarness.intField("movesLeft");
        // A short interval and a zero timer start the rise at once. The interval goes back to
        // 60000 as soon as one row is in, so only one row comes.
        GameHarness.setField("rowRiseInterval", Integer.valueOf(30));
        GameHarness.setField("rowRiseTimer", Integer.valueOf(0));
        // Waits up to 200 × 5 ms = 1 s for the move count to drop.
        for (int i = 0; i < 200 && GameHarness.intField("movesLeft") == moves; i++)
            GameHarness.sleep(5);
        GameHarness.setField("rowRiseInterval", Integer.valueOf(60000));
        assertEquals(moves - 1, GameHarness.intField("movesLeft"));
        // One row adds 8 blocks.
        assertEquals(before + 8, blocks());
    }

    @Test
    public void c_powerUpFromLeftSoftKeyClearsAColour()
    {
        // A held power-up of kind 0 (clear colour 0), as the shop or a quest gives it.
        ((int[]) GameHarness.field("heldPowerUps"))[0] = 1;
        GameHarness.setField("powerUpCount", Integer.valueOf(1));
        GameHarness.setField("leftSoftLabel", Integer.valueOf(67));
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT_SOFT, () -> (Boolean) GameHarness.field("pickerOpen"))); // the picker is open
        // Column 0, row 0 is the picker's first slot, holding the kind 0 set above.
        for (int i = 0; i < 40 && GameHarness.intField("pickerColumn") != 0; i++)
            GameHarness.key(GameHarness.LEFT);
        for (int i = 0; i < 40 && GameHarness.intField("pickerRow") != 0; i++)
            GameHarness.key(GameHarness.UP);
        int moves = GameHarness.intField("placementCount");
        GameHarness.key(GameHarness.FIRE);
        settle(moves);
        assertFalse((Boolean) GameHarness.field("pickerOpen"));
        // No cell of colour 0 is left anywhere.
        for (int cell = 0; cell < 80; cell++)
            assertTrue(card(cell) != 0);
        // The used power-up leaves the count.
        assertEquals(0, GameHarness.intField("powerUpCount"));
    }

    @Test
    public void d_smallGroupStaysAndBlocksFallToCloseIn()
    {
        // Works on the board that test c left; the name order keeps c before d. A group of 1 or 2
        // must stay, and the score must not change.
        int cell = findGroup(1, 2);
        int before = blocks(), score = GameHarness.intField("roundScore");
        tapCell(cell);
        assertEquals(before, blocks());
        assertEquals(score, GameHarness.intField("roundScore"));
        // No gap is left under a block: everything fell and closed in.
        for (int c = 0; c < 72; c++)
            assertFalse(card(c) >= 0 && card(c + 8) < 0);
    }

    @Test
    public void e_blockAtTheTopLosesAndTheBestScoreIsKept()
    {
        int score = GameHarness.intField("roundScore");
        // With a 10 ms interval the rows keep rising until a block reaches the top.
        GameHarness.setField("rowRiseInterval", Integer.valueOf(10));
        GameHarness.setField("rowRiseTimer", Integer.valueOf(0));
        waitForResult(2004);
        // The lost round's score is stored in slot 0.
        assertEquals(score, ((int[]) GameHarness.field("bestScores"))[0]);
        leaveResult();
        assertEquals(1, GameHarness.intField("trapDelay")); // a loss opens no level
    }

    @Test
    public void f_winUnlocksTheNextLevel()
    {
        startLevel();
        // The last move used: the next full row ends the round won.
        GameHarness.setField("movesLeft", Integer.valueOf(0));
        // 8 marks the next row as fully dealt, so a zero timer pushes it in at once.
        GameHarness.setField("bottomRowDealt", Integer.valueOf(8));
        GameHarness.setField("rowRiseTimer", Integer.valueOf(0));
        waitForResult(2003);
        leaveResult();
        // The win raises trapDelay from 1 to 2.
        assertEquals(2, GameHarness.intField("trapDelay"));
    }

    @Test
    public void g_finishedRoundShowsItsResults()
    {
        startLevel();
        // One removed group makes successfulMoves 1 and the score positive, as checked below.
        tapCell(findGroup(3, 80));
        GameHarness.setField("rowRiseInterval", Integer.valueOf(10));
        GameHarness.setField("rowRiseTimer", Integer.valueOf(0));
        waitForResult(2004);
        // The result panel is open, laid out with score, accuracy, moves and coins (tags 1, 2, 3, 16).
        assertEquals(0, ((int[]) GameHarness.field("captionStateX"))[9]);
        short[] icons = (short[]) GameHarness.field("layoutIcons");
        // Entries are 4 shorts with the tag first, so 16 means 4 entries and the tags sit at 0, 4,
        // 8 and 12.
        assertEquals(16, GameHarness.intField("layoutIconsEnd"));
        for (int i = 0; i < 4; i++)
            assertEquals(new int[]{1, 2, 3, 16}[i], icons[i * 4]);
        assertTrue(GameHarness.intField("roundScore") > 0 && GameHarness.intField("successfulMoves") == 1);
        leaveResult();
    }

    @Test
    public void h_specialBlocksClearTheirShapeAndMovesCountDown()
    {
        startLevel();
        // Card 16 + k clears colour k; 22 a 5x5 area without corners; 23 a cross; 24 a row.
        int[][] cases = {{16, 8}, {22, 21}, {23, 12}, {24, 8}};
        for (int[] c : cases)
        {
            // The board is rebuilt for each case, so every count starts at 40.
            int[] board = (int[]) GameHarness.field("boardCards");
            for (int cell = 0; cell < 80; cell++)
                board[cell] = cell < 40 ? -1 : (cell % 8 + cell / 8 * 3) % 5; // no group of 3
            board[60] = c[0];
            int score = GameHarness.intField("roundScore");
            tapCell(60);
            assertEquals(40 - c[1], blocks());
            assertEquals(score + 10 * c[1] * c[1], GameHarness.intField("roundScore"));
        }
        // The next row dealt leaves 5 moves: the warning text comes up.
        GameHarness.setField("movesLeft", Integer.valueOf(6));
        GameHarness.setField("bottomRowDealt", Integer.valueOf(8));
        GameHarness.setField("rowRiseTimer", Integer.valueOf(0));
        for (int i = 0; i < 100 && GameHarness.intField("movesLeft") == 6; i++)
            GameHarness.sleep(10);
        assertEquals(5, GameHarness.intField("movesLeft"));
        boolean warned = false;
        // Only the first floatingTextCount entries are live.
        for (int i = 0; i < GameHarness.intField("floatingTextCount"); i++)
            warned |= ((Actor[]) GameHarness.field("floatingTexts"))[i].textId == 244;
        assertTrue(warned);
    }
}
