import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The options menu (Sound, Volume, Cursor box, Colour repeat, Row step, Bonus option, Reset
 * progress, Back; rows 17 pixels high from y 51) and the options record "ropt".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
    /**
     * The options record as it was at start, before any test here writes it.
     */
    static byte[] stored;

    /**
     * 51 + 17 + 8 = 76, the middle of row 1 (Volume).
     */
    static final int VOLUME_Y = 51 + 17 + 8;

    static int label()
    {
        return ((Integer) GameHarness.call("measureText", 1024, "Volume : ")).intValue();
    }

    /** Left edge of the volume bar: the label and the 80-pixel bar are centred on x 120. */
    static int bar()
    {
        // For example, a label 60 pixels wide gives 120 - 70 + 60 = 110.
        return 120 - (label() + 80 >> 1) + label();
    }

    static byte[] options()
    {
        return (byte[]) GameHarness.field("optionValues");
    }

    @BeforeClass
    public static void start()
    {
        GameHarness.startAtPrompt();
        stored = (byte[]) GameHarness.call("loadRecord", "ropt");
    }

    @Test
    public void a_startReadsTheSavedOptions()
    {
        // The saved volume waits aside until the prompt; yes restores it (64 if it was 0).
        assertEquals(stored[1], GameHarness.intField("savedVolume"));
        // Bytes 3 to 5 (Cursor box, Colour repeat, Row step) are taken straight from the record.
        for (int i = 3; i <= 5; i++)
            assertEquals(stored[i], options()[i]);
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT_SOFT, () -> !((Boolean) GameHarness.field("dialogShown")).booleanValue()));
        assertEquals(stored[1] == 0 ? 64 : stored[1], options()[1]);
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 0 && GameHarness.intField("menuDepth") == 0));
        assertTrue(GameHarness.toRow(4));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> ((int[]) GameHarness.field("menuStack"))[1] == 1));
    }

    @Test
    public void b_sliderAndTogglesChangeAndSaveTheRecord()
    {
        assertTrue(GameHarness.toRow(1));
        // Select toggles between 0 and 64, left and right step by 8.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> options()[1] == 0));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> options()[1] == 64));
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT, () -> options()[1] == 56));
        // A tap on the bar sets it in steps of 8: 25 pixels in is the third step.
        assertTrue(GameHarness.tapUntil(bar() + 25, VOLUME_Y, () -> options()[1] == 24));
        // Sound stays on while the volume is above 0.
        assertEquals(1, options()[0]);
        byte[] before = options().clone();
        for (int i = 3; i <= 5; i++)
        {
            // Option byte i sits on menu row i - 1, so rows 2 to 4 flip bytes 3 to 5 between 0 and
            // 1.
            int row = i - 1, flipped = 1 - before[i];
            assertTrue(GameHarness.toRow(row));
            assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> options()[row + 1] == flipped));
        }
        // Every change is written to "ropt" straight away, so the record equals the live options.
        assertArrayEquals(options(), (byte[]) GameHarness.call("loadRecord", "ropt"));
    }

    @Test
    public void c_volumeWrapsAndSoundFollowsIt()
    {
        // The tap puts the focus on the Volume row. The values are then set directly.
        GameHarness.tap(bar() - 10, VOLUME_Y);
        GameHarness.setField("optionValues", new byte[]{1, 64, 0, 0, 0, 0, 0, 0, 0, 0});
        // Right from 64 wraps the volume to 0, and sound goes off with it. Left from 0 wraps back
        // to 64 and turns sound on.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> options()[1] == 0));
        assertEquals(0, options()[0]);
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT, () -> options()[1] == 64));
        assertEquals(1, options()[0]);
        // The slider arrows, just outside label and bar, step it as the keys do; a tap on the
        // label sets 0.
        int half = label() + 80 + 5 >> 1;
        assertTrue(GameHarness.tapUntil(120 - half - 4, VOLUME_Y, () -> options()[1] == 56));
        assertTrue(GameHarness.tapUntil(120 + half + 4, VOLUME_Y, () -> options()[1] == 64));
        assertTrue(GameHarness.tapUntil(bar() - 10, VOLUME_Y, () -> options()[1] == 0));
        // The Sound row flips byte 0 alone.
        assertTrue(GameHarness.keyUntil(GameHarness.UP, () -> GameHarness.intField("menuSelectedRow") == 0));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> options()[0] == 1));
        // Turning sound on from the Sound row leaves the volume at 0.
        assertEquals(0, options()[1]);
    }
}
