import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause in play (the classic level select, screen 2096): the pause menu, the system's pause, resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    static boolean inPlay()
    {
        return (Boolean) GameHarness.field("vibrationOn");
    }

    static void assertPauseMenu()
    {
        assertFalse(inPlay());
        assertEquals(0, GameHarness.intField("menuCount"));
        assertEquals(2, ((int[]) GameHarness.field("menuItems"))[0]);
    }

    @BeforeClass
    public static void start()
    {
        assertTrue(GameHarness.startAtMainMenu());
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2096));
    }

    @Test
    public void a_rightSoftPausesAndStopsSoundResumeContinues()
    {
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> GameHarness.intField("bossY") > 0));
        int mode = GameHarness.intField("bossY");
        int[] player = GameHarness.fakePlayer(7);
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !inPlay()));
        assertPauseMenu();
        assertEquals(1, player[1]);
        assertEquals(-1, GameHarness.intField("musicIndex"));
        // Resume (the first row) goes back to the same screen as it was.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> inPlay()));
        assertEquals(2096, GameHarness.screen());
        assertEquals(mode, GameHarness.intField("bossY"));
    }

    @Test
    public void b_systemPauseAndResume() throws Exception
    {
        S midlet = (S) GameHarness.field("midlet");
        midlet.pauseApp();
        GameHarness.sleep(300);
        assertPauseMenu();
        assertTrue(GameScreen.suspended);
        // startApp, once its check has passed, shows the screen again and clears the flag.
        S.display.setCurrent((Displayable) GameHarness.staticField(S.class, "screen"));
        GameHarness.sleep(300);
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
}
