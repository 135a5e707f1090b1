import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause in play (the classic level select 2096, then a round): the pause menu, the system's pause,
 * resume, the soft keys' labels, customise and quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    static boolean inPlay()
    {
        // inGame is false while the pause menu shows.
        return (Boolean) GameHarness.field("inGame");
    }

    static void assertPauseMenu()
    {
        assertFalse(inPlay());
        assertEquals(0, GameHarness.intField("menuDepth"));
        // Pause menu root is 2 in menuStack[0].
        assertEquals(2, ((int[]) GameHarness.field("menuStack"))[0]);
    }

    @BeforeClass
    public static void start()
    {
        assertTrue(GameHarness.startAtMainMenu());
        // Fire on the first main menu row (Classic) opens the level select 2096.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2096));
    }

    @Test
    public void a_rightSoftPausesAndStopsSoundResumeContinues()
    {
        // The mode is moved off 0 so the resume can be shown to keep it.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> GameHarness.intField("gameMode") > 0));
        int mode = GameHarness.intField("gameMode");
        // Pausing must stop the playing sound once and clear musicIndex to -1.
        int[] player = GameHarness.fakePlayer(7);
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !inPlay()));
        assertPauseMenu();
        assertEquals(1, player[1]);
        assertEquals(-1, GameHarness.intField("musicIndex"));
        // Resume (the first row) goes back to the same screen as it was.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> inPlay()));
        assertEquals(2096, GameHarness.screen());
        assertEquals(mode, GameHarness.intField("gameMode"));
        // The level select is laid out again: left turns back to the first mode.
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT, () -> GameHarness.intField("gameMode") == mode - 1));
    }

    @Test
    public void b_systemPauseAndResume() throws Exception
    {
        S midlet = (S) GameHarness.field("midlet");
        // Called directly, as the system would call it. The game must land on the pause menu and
        // set suspended.
        midlet.pauseApp();
        GameHarness.sleep(300);
        assertPauseMenu();
        assertTrue(GameScreen.suspended);
        // startApp, once its check has passed, shows the screen again and clears the flag.
        S.display.setCurrent((Displayable) GameHarness.staticField(S.class, "screen"));
        GameHarness.sleep(300);
        // Cleared by hand, as startApp does once its check has passed.
        GameScreen.suspended = false;
        // At the pause menu's top the right soft key resumes.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> inPlay()));
        assertEquals(2096, GameHarness.screen());
    }

    @Test
    public void c_everyPauseOpensTheMenuAtItsTop()
    {
        // The menu stack holds 5 levels; pausing again and again must not fill it.
        for (int i = 0; i < 6; i++)
        {
            // Right after a resume the key can come before play takes keys again: press until it pauses.
            for (int k = 0; k < 3 && inPlay(); k++)
            {
                GameHarness.key(GameHarness.RIGHT_SOFT);
                GameHarness.until(() -> !inPlay());
            }
            assertPauseMenu();
            GameHarness.key(GameHarness.RIGHT_SOFT);
            assertTrue(GameHarness.until(() -> inPlay()));
        }
        assertTrue(GameScreen.gameThread.isAlive());
    }

    /** The soft keys' labels: the texts of their commands, null for a side whose key does nothing. */
    static void assertSoftKeys(String left, String right)
    {
        String[] labels = (String[]) GameHarness.field("labels");
        int l = GameHarness.intField("leftSoftLabel"), r = GameHarness.intField("rightSoftLabel");
        // -1 means that soft key has no label.
        assertEquals(left, l == -1 ? null : labels[l]);
        assertEquals(right, r == -1 ? null : labels[r]);
    }

    @Test
    public void d_softKeysNameWhatTheyDoOnTheLevelSelectAndTheBoard()
    {
        assertEquals(2096, GameHarness.screen());
        assertSoftKeys(null, "Pause");
        // Label 20 is the text of the level select's start button.
        assertEquals("Play", ((String[]) GameHarness.field("labels"))[20]); // its button starts the level
        PlayTest.startLevel();
        assertSoftKeys(null, "Pause");
        // Once a game has set its levels, the dialog's Yes is still drawn as text, not as an icon.
        assertEquals(-1, ((Integer) GameHarness.call("findSoftKeyIcon", 1)).intValue());
    }

    @Test
    public void e_customiseFromThePauseMenuClosesOntoTheSameRoundAndKeepsTheChoice()
    {
        // Kept to check that the round after customising is the same board object, not a new one.
        Object board = GameHarness.field("boardCards");
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !inPlay()));
        assertTrue(GameHarness.toRow(1)); // Customise (the hidden restart row is skipped)
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2069));
        assertTrue(GameHarness.until(() -> !((Boolean) GameHarness.field("screenChanged")).booleanValue()));
        // Moves list element 4 to choice 1, which must become mode 1.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> ((Integer) GameHarness.call("getTargetIndex", 4)).intValue() == 1));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() != 2069));
        assertEquals(2002, GameHarness.screen());
        assertEquals(3, GameHarness.intField("screenStackSize")); // [2000, 2096, 2002]
        assertTrue(GameHarness.until(PauseTest::inPlay));
        assertSame(board, GameHarness.field("boardCards"));
        assertEquals(1, GameHarness.intField("mode"));
        // The round goes on: a group is taken.
        int moves = GameHarness.intField("placementCount");
        PlayTest.tapCell(PlayTest.findGroup(3, 80));
        assertEquals(moves + 1, GameHarness.intField("placementCount"));
        // The choice was saved: the next start reads it back from "col".
        GameHarness.call("resetGameData");
        GameHarness.call("loadGameData");
        assertEquals(1, GameHarness.intField("mode"));
    }

    @Test
    public void f_quitLeavesTheRoundThenPlay()
    {
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !inPlay()));
        assertTrue(GameHarness.toRow(3)); // Quit
        // Quit on a round returns to the level select and stays in play.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> inPlay() && GameHarness.screen() == 2096));
        assertEquals(2, GameHarness.intField("screenStackSize")); // [2000, 2096]
        // Quit on the level select ends play: the main menu.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !inPlay()));
        assertTrue(GameHarness.toRow(3));
        // Quit on the level select leaves play for the main menu root, 1000.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 1000 && !inPlay()));
        assertEquals(0, GameHarness.intField("menuDepth"));
    }
}
