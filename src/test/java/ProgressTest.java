/*
 * Checks that progress survives a save, a reset and a load, and that the options menu's reset also
 * clears what was saved. setProgress gives every listed field its own value, which
 * assertProgress(true) expects back; assertProgress(false) expects zeros. Both tests hold the game
 * loop through GameScreen.suspended while fields are set and saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved progress: the "col" record is written by saveGameData, read back at start and cleared by reset. */
public class ProgressTest
{
    /**
     * Each int field is set to 3 + i, so "mode", at index 6, gets 9.
     */
    static final String[] INTS = {"currentWorld", "currentNode", "powerUpCount", "coinBalance", "earnedAwards",
            "achievementsLow", "mode", "secondCustomChoice", "eventState", "seenEventBits"};
    /**
     * Only element 1 of each array is set, to 20 + i; element 0 stays as it is because
     * unlockedNodeBits[0] must stay 1.
     */
    static final String[] ARRAYS = {"clearedNodeBits", "unlockedNodeBits", "heldPowerUps", "worldSpecialFound",
            "bestScores", "levelsCleared", "upgradesOwned", "powerUpSlots"};

    @BeforeClass
    public static void start()
    {
        assertTrue(GameHarness.startAtMainMenu());
    }

    static void setProgress()
    {
        for (int i = 0; i < INTS.length; i++)
            GameHarness.setField(INTS[i], 3 + i);
        for (int i = 0; i < ARRAYS.length; i++)
            ((int[]) GameHarness.field(ARRAYS[i]))[1] = 20 + i;
    }

    static void assertProgress(boolean saved)
    {
        for (int i = 0; i < INTS.length; i++)
            assertEquals(INTS[i], saved ? 3 + i : 0, ((Integer) GameHarness.field(INTS[i])).intValue());
        for (int i = 0; i < ARRAYS.length; i++)
            assertEquals(ARRAYS[i], saved ? 20 + i : 0, ((int[]) GameHarness.field(ARRAYS[i]))[1]);
        // The first world's first node is always open.
        assertEquals(1, ((int[]) GameHarness.field("unlockedNodeBits"))[0]);
    }

    @Test
    public void savedFieldsAreReadBackAtTheNextStart()
    {
        // The game loop waits while the test sets and reads the fields.
        GameScreen.suspended = true;
        // The pause gives the running loop time to see the flag before any field changes.
        GameHarness.sleep(200);
        setProgress();
        GameHarness.call("saveGameData");
        // Resetting before loading means the expected values can only come from the saved record.
        GameHarness.call("resetGameData");
        assertProgress(false);
        // loadResources reads the record at start.
        GameHarness.call("loadGameData");
        assertProgress(true);
        GameScreen.suspended = false;
    }

    @Test
    public void resetProgressInOptionsClearsTheSavedRecord()
    {
        GameScreen.suspended = true;
        GameHarness.sleep(200);
        setProgress();
        GameHarness.call("saveGameData");
        // The loop must run again to handle the menu keys.
        GameScreen.suspended = false;
        assertTrue(GameHarness.toRow(4));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.intField("menuDepth") == 1)); // Options
        assertTrue(GameHarness.toRow(6)); // Reset progress
        // It asks first; yes resets.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> ((Boolean) GameHarness.field("dialogShown")).booleanValue()));
        // The left soft key answers yes; currentWorld falls from 3 to 0 once the reset has run.
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT_SOFT, () -> GameHarness.intField("currentWorld") == 0));
        assertProgress(false);
        // Zeros after loading show the saved record itself was cleared, not only the fields.
        GameHarness.call("loadGameData");
        assertProgress(false);
    }
}
