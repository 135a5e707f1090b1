import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Classic play: the mode and level select, the stage intro and the board. */
public class PlayTest
{
    @Test
    public void selectModeAndLevelThenPlayTheBoard()
    {
        GameHarness.start();
        GameHarness.sleep(1000);
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitForScreen(0));
        // Classic opens the select screen on mode 0.
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitForScreen(2096));
        assertEquals(0, ((Integer) GameHarness.field("bossY")).intValue());
        // Right and left choose the mode; the levels shown are one past the last won.
        GameHarness.key(GameHarness.RIGHT);
        assertEquals(1, ((Integer) GameHarness.field("bossY")).intValue());
        GameHarness.key(GameHarness.LEFT);
        assertEquals(0, ((Integer) GameHarness.field("bossY")).intValue());
        assertEquals(1, ((Integer) GameHarness.field("trapDelay")).intValue());
        // Select starts the level: the intro, then (skipped by FIRE) the board.
        GameHarness.key(GameHarness.FIRE);
        assertEquals(2001, GameHarness.screen());
        assertEquals(0, ((Integer) GameHarness.field("bossHealth")).intValue());
        GameHarness.key(GameHarness.FIRE);
        for (int i = 0; i < 20 && GameHarness.screen() != 2002; i++)
            GameHarness.key(GameHarness.RIGHT_SOFT); // award popups close
        assertEquals(2002, GameHarness.screen());
        // Half the board is dealt: 5 rows of 8.
        assertEquals(40, ((Integer) GameHarness.field("pulseTimer")).intValue());
        assertEquals(20, ((Integer) GameHarness.field("boostAmount")).intValue());
    }
}
