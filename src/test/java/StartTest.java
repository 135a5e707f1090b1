import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Behind the security check, S starts the canvas and its thread, and the game reaches its main menu. */
public class StartTest
{
    @Test
    public void reachesMainMenuAfterSoundPromptAndSplash()
    {
        GameHarness.startAtPrompt();
        // No menu is open yet at the sound prompt.
        assertEquals(-1, GameHarness.intField("menuDepth"));
        // The first start asks for sound: yes turns it on at volume 64.
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT_SOFT, () -> !((Boolean) GameHarness.field("dialogShown")).booleanValue()));
        byte[] options = (byte[]) GameHarness.field("optionValues");
        assertEquals(1, options[0]);
        assertEquals(64, options[1]);
        // FIRE skips the splash.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 0 && GameHarness.intField("menuDepth") == 0));
        assertEquals(0, ((int[]) GameHarness.field("menuStack"))[0]);
    }
}
