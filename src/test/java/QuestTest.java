import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quest from the main menu: the story events (2149) and the quest map (2101). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest
{
    @BeforeClass
    public static void startAtMainMenu()
    {
        GameHarness.start();
        GameHarness.sleep(1000);
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.sleep(800);
        assertTrue(GameHarness.waitForScreen(0));
    }

    static int intField(String name)
    {
        return ((Integer) GameHarness.field(name)).intValue();
    }

    static int captionState()
    {
        return ((int[]) GameHarness.field("enemyX"))[9];
    }

    @Test
    public void a_storyEventsStepByKeyAndTapAndAreKept()
    {
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        // Entering the quest plays the opening event; its first caption waits for the player.
        assertTrue(GameHarness.waitForScreen(2149));
        assertEquals(0, intField("attackTimer"));
        assertEquals(0, captionState());
        assertEquals(1, intField("slideTimer"));
        GameHarness.key(GameHarness.FIRE);
        assertEquals(2, intField("slideTimer"));
        // A tap in the caption box steps on as fire does: the last caption closes.
        GameHarness.tap(intField("transitionType") + intField("checkpointY") / 2, intField("checkpointX") + intField("minX") / 2);
        assertEquals(-1, captionState());
        assertEquals(3, intField("dashCooldown"));
        assertEquals(1, intField("anchorY") & 1);
        // Event 17 (the upgrade shop) is another's; entering world 0 then fires world event 2.
        GameHarness.setField("anchorY", Integer.valueOf(intField("anchorY") | 1 << 17));
        for (int i = 0; i < 100 && intField("attackTimer") != 2; i++)
            GameHarness.sleep(100);
        assertEquals(2149, GameHarness.screen());
        GameHarness.sleep(300);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitForScreen(2101));
        assertEquals(1 << 2, intField("anchorY") & 1 << 2);
    }

    @Test
    public void b_mapMovesAlongRevealedLinksEntersAndRevealsAfterAWin()
    {
        assertTrue(GameHarness.waitForScreen(2101));
        assertEquals(0, intField("totalCoins"));
        // Node 1 is hidden until node 0's stage is won: the key does not move.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.sleep(500);
        assertEquals(0, intField("totalCoins"));
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitForScreen(2001));
        // The round is won (as finishRound leaves it) and its result leads back to the map.
        GameHarness.setField("explosionTimer", Integer.valueOf(1));
        GameHarness.call("popScreen");
        GameHarness.call("enterScreen", Integer.valueOf(-1));
        assertTrue(GameHarness.waitForScreen(2101));
        assertTrue(((Boolean) GameHarness.call("isNodeUnlocked", 0, 1)).booleanValue());
        GameHarness.sleep(1000);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.sleep(1000);
        assertEquals(1, intField("totalCoins"));
    }

    @Test
    public void c_mapTablesAreReadWhereTheirUsersLookAndALostBossMovesBack()
    {
        // World event 7's one-time message is saved as shown and closes back onto the map.
        GameHarness.setField("anchorY", Integer.valueOf(intField("anchorY") | 0x80));
        assertTrue(GameHarness.waitForScreen(2162));
        assertEquals(1, ((byte[]) GameHarness.field("levelData"))[6]);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitForScreen(2101));
        // The waypoints are 98 links of 4 ints, the background 8x8 sprite ids.
        assertEquals(392, ((int[]) GameHarness.field("npcY")).length);
        assertEquals(64, ((int[]) GameHarness.field("questRewards")).length);
        int[] nodes = (int[]) GameHarness.field("questTargets");
        int first = ((Integer) GameHarness.call("getFirstNode", 1)).intValue();
        int boss = first;
        while (nodes[boss * 11 + 2] < 15)
            boss++;
        GameHarness.setField("collectedGems", Integer.valueOf(1));
        GameHarness.setField("totalCoins", Integer.valueOf(boss - first));
        GameHarness.call("onStageEnd", Boolean.FALSE);
        assertEquals(boss - first - (nodes[boss * 11 + 2] == 16 ? 2 : 1), intField("totalCoins"));
    }
}
