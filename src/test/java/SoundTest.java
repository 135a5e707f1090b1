import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound through the player: on at the prompt, volume and on/off from the options. The emulator
 * here has no audio line, so GameHarness.fakePlayer stands in for a playing player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
    /**
     * Both tests share the game state reached here, and NAME_ASCENDING fixes the order, so b
     * starts from whatever a left.
     */
    @BeforeClass
    public static void start()
    {
        assertTrue(GameHarness.startAtMainMenu());
        assertTrue(GameHarness.toRow(4));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> ((int[]) GameHarness.field("menuStack"))[1] == 1));
    }

    @Test
    public void a_playsAtTheSetVolumeAndNotWhenOff()
    {
        // Sound on: an effect goes to the player, the music loops.
        GameHarness.call("playMusic", 7, 0);
        assertEquals(7, GameHarness.intField("musicIndex"));
        assertEquals(0, GameHarness.intField("soundLoopCount"));
        // The volume slider sets the playing player's level: 0..64 maps to 0..62.
        int[] player = GameHarness.fakePlayer(7);
        assertTrue(GameHarness.toRow(1));
        // Volume starts at 64 so one LEFT gives a known level: a step down to 56 gives 56*62/64 =
        // 54.25, cut to 54.
        GameHarness.setField("optionValues", new byte[]{1, 64, 0, 0, 0, 0, 0, 0, 0, 0});
        GameHarness.key(GameHarness.LEFT);
        assertEquals(54, player[0]);
        // Select sets volume 0, which means sound off: the player stops and nothing plays.
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, player[1]);
        assertEquals(1, player[2]);
        assertNull(GameHarness.field("player"));
        // With sound off, nothing starts, so musicIndex stays at -1.
        GameHarness.call("playSound", 5);
        assertEquals(-1, GameHarness.intField("musicIndex"));
    }

    @Test
    public void b_soundRowStopsThePlayerAndALowerPriorityWaits()
    {
        // Sound off by its row stops the player too.
        assertTrue(GameHarness.keyUntil(GameHarness.UP, () -> GameHarness.intField("menuSelectedRow") == 0));
        // Sound may be off or on after the first test, so FIRE repeats until it is on.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> ((byte[]) GameHarness.field("optionValues"))[0] == 1));
        int[] player = GameHarness.fakePlayer(7);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, player[1]);
        assertEquals(-1, GameHarness.intField("musicIndex"));
        // Sound goes back on so the effects below can play.
        GameHarness.key(GameHarness.FIRE);
        // A sound of higher priority that still plays is not cut by an effect.
        GameHarness.call("playSoundEffect", 5, 2, 0);
        GameHarness.call("playSound", 6);
        // The effect of priority 2 keeps playing, so playSound(6) leaves musicIndex at 5.
        assertEquals(5, GameHarness.intField("musicIndex"));
    }
}
