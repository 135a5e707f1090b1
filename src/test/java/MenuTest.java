import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a user runs them, in one session: the sound prompt answered no and the splash,
 * the main menu by keys and pointer, the help page, and exit. Main menu rows are 17 pixels high
 * from y 118 (Classic, Quest, Awards, Extras, Options, Help, About, Exit); the soft-key strips
 * are y > 284.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static int row(int i)
    {
        // Middle of main menu row i, e.g. row 2 gives 118 + 34 + 8 = 160.
        return 118 + 17 * i + 8;
    }

    static int top()
    {
        return GameHarness.intField("menuSelectedRow");
    }

    @BeforeClass
    public static void start()
    {
        GameHarness.startAtPrompt();
    }

    @Test
    public void a_noKeepsSoundOffAndSplashEndsByItself()
    {
        // The right soft key answers no. Sound (byte 0) and volume (byte 1) both stay 0.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !((Boolean) GameHarness.field("dialogShown")).booleanValue()));
        byte[] options = (byte[]) GameHarness.field("optionValues");
        assertEquals(0, options[0]);
        assertEquals(0, options[1]);
        assertTrue(GameHarness.waitForScreen(0));
        assertTrue((Boolean) GameHarness.field("splashActive"));
        // The splash runs 6 seconds, then opens the main menu without a key.
        for (int i = 0; i < 90 && GameHarness.intField("menuDepth") != 0; i++)
            GameHarness.sleep(100);
        assertEquals(0, GameHarness.intField("menuDepth"));
        assertFalse((Boolean) GameHarness.field("splashActive"));
    }

    @Test
    public void b_keysWrapSkipDisabledRowsOpenAndGoBack()
    {
        // Up from row 0 wraps to row 7 (Exit), and down from there wraps back to 0.
        assertTrue(GameHarness.keyUntil(GameHarness.UP, () -> top() == 7));
        assertTrue(GameHarness.keyUntil(GameHarness.DOWN, () -> top() == 0));
        assertTrue(GameHarness.toRow(4));
        // menuStack[1] becomes 1 when Options opens. Help gives 5 (see below).
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> ((int[]) GameHarness.field("menuStack"))[1] == 1));
        // Options: Sound, Volume, Cursor box, Colour repeat, Row step, Bonus option (greyed),
        // Reset progress, Back.
        for (int row : new int[]{1, 2, 3, 4, 6})
            assertTrue(GameHarness.keyUntil(GameHarness.DOWN, () -> top() == row));
        assertTrue(GameHarness.keyUntil(GameHarness.UP, () -> top() == 4));
        // A tap on the greyed row selects nothing.
        GameHarness.tap(120, 51 + 17 * 5 + 8);
        assertEquals(4, top());
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> GameHarness.intField("menuDepth") == 0));
        // Going back keeps the main menu's focus on the Options row.
        assertEquals(4, top());
    }

    @Test
    public void c_pointerOpensHelpWhichScrollsByDragAndKeys()
    {
        // A drag over the list is no tap: nothing opens.
        GameHarness.display().pointerPressed(120, row(2));
        // The pointer moves 4 pixels every 30 ms, from 160 to 194.
        for (int y = row(2); y <= row(4); y += 4)
        {
            GameHarness.sleep(30);
            GameHarness.display().pointerDragged(120, y);
        }
        // Once the game has seen the drag, the release is no tap.
        assertTrue(GameHarness.until(() -> !((Boolean) GameHarness.field("pressIsTap")).booleanValue()));
        GameHarness.display().pointerReleased(120, row(4));
        GameHarness.sleep(300);
        assertEquals(0, GameHarness.intField("menuDepth"));
        // Row 5 is Help. A tap opens it, the same as fire.
        assertTrue(GameHarness.tapUntil(120, row(5), () -> ((int[]) GameHarness.field("menuStack"))[1] == 5));
        assertEquals(1, GameHarness.intField("menuKind"));
        // Dragging the page up scrolls it with the finger, and further when the fling on release
        // starts (it takes the last frame's movement, which at this emulator's frame rate is often 0).
        GameHarness.display().pointerPressed(120, 250);
        for (int y = 240; y >= 150; y -= 10)
        {
            GameHarness.sleep(30);
            GameHarness.display().pointerDragged(120, y);
        }
        // 100 << 10 = 102400, which is 100 in units of 1/1024.
        assertTrue(GameHarness.until(() -> GameHarness.intField("listScroll") >= 100 << 10));
        GameHarness.display().pointerReleased(120, 150);
        GameHarness.sleep(100);
        int line = GameHarness.intField("firstVisibleLine");
        // Down scrolls the page by exactly one line.
        assertTrue(GameHarness.keyUntil(GameHarness.DOWN, () -> GameHarness.intField("firstVisibleLine") == line + 1));
        // The right soft-key strip is back.
        assertTrue(GameHarness.tapUntil(220, 300, () -> GameHarness.intField("menuDepth") == 0));
        assertEquals(5, top());
    }

    @Test
    public void d_backAtTopAndExitAskFirstThenEndTheMidlet()
    {
        // Back at the top of the main menu opens the exit dialog instead of leaving.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> (Boolean) GameHarness.field("dialogShown")));
        assertEquals(5, GameHarness.intField("menuIndex"));
        // No closes the dialog, and the game thread keeps running.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !(Boolean) GameHarness.field("dialogShown")));
        assertTrue(GameScreen.gameThread.isAlive());
        assertTrue(GameHarness.tapUntil(120, row(7), () -> (Boolean) GameHarness.field("dialogShown")));
        // A tap on the left strip answers yes. The midlet ends, and the thread and display are
        // both cleared.
        GameHarness.tap(20, 300);
        assertNull(GameScreen.gameThread);
        assertNull(S.display);
    }
}
