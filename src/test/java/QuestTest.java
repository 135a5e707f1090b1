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
        assertTrue(GameHarness.startAtMainMenu());
    }

    static int captionState()
    {
        // 0 means a caption is waiting for the player; -1 means none is open.
        return ((int[]) GameHarness.field("captionStateX"))[9];
    }

    @Test
    public void a_storyEventsStepByKeyAndTapAndAreKept()
    {
        assertTrue(GameHarness.toRow(1));
        // Entering the quest plays the opening event; its first caption waits for the player.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2149));
        assertEquals(0, GameHarness.intField("eventId"));
        assertEquals(0, captionState());
        assertEquals(1, GameHarness.intField("eventCaptionIndex"));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.intField("eventCaptionIndex") == 2));
        // A tap in the caption box steps on as fire does: the last caption closes.
        assertTrue(GameHarness.tapUntil(GameHarness.intField("textBoxX") + GameHarness.intField("textBoxWidth") / 2, GameHarness.intField("textBoxY") + GameHarness.intField("textBoxHeight") / 2,
                () -> captionState() == -1));
        assertEquals(3, GameHarness.intField("eventPhase"));
        // Bit 0 marks event 0 as seen and saved.
        assertEquals(1, GameHarness.intField("seenEventBits") & 1);
        // Event 17 leads to the customisation page; its OK keeps the choice and closes it onto
        // the map, where world event 2 follows.
        assertTrue(throughEventsToMap());
        assertEquals(1 << 17 | 1 << 2, GameHarness.intField("seenEventBits") & (1 << 17 | 1 << 2));
    }

    /**
     * Steps the story events on and keeps the choice of event 17's customisation page (2069, over
     * the map) by their OK soft key, until world event 2 has been shown and the map is the only
     * screen and still. (A fire that the game repeats on a slow frame would enter a node once the
     * map is back; the left soft key does nothing there.)
     * True when the page was seen over the map and closed onto it.
     */
    static boolean throughEventsToMap()
    {
        boolean page = false;
        // Up to 60 rounds. The loop stops only when the map is alone on the stack, event 2 has
        // been seen and the camera is still.
        for (int i = 0; i < 60 && !(GameHarness.screen() == 2101 && GameHarness.intField("screenStackSize") == 1
                && (GameHarness.intField("seenEventBits") & 1 << 2) != 0 && mapStill()); i++)
        {
            int[] stack = (int[]) GameHarness.field("screenStack");
            // The page counts only when it is shown with the map beneath it on the stack.
            page |= GameHarness.screen() == 2069 && stack[0] == 2101;
            if (GameHarness.screen() == 2149 || GameHarness.screen() == 2069)
                GameHarness.key(GameHarness.LEFT_SOFT);
            else
                GameHarness.sleep(200);
        }
        // The page's OK must also have set reloadOnLeave.
        return page && GameHarness.screen() == 2101 && (Boolean) GameHarness.field("reloadOnLeave");
    }

    /** From the main menu to the quest map, through the opening event and event 17. */
    static void toMap()
    {
        assertTrue(GameHarness.toRow(1));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2149));
        assertTrue(throughEventsToMap());
    }

    @Test
    public void b_mapMovesAlongRevealedLinksEntersAndRevealsAfterAWin()
    {
        assertTrue(GameHarness.waitForScreen(2101));
        assertEquals(0, GameHarness.intField("currentNode"));
        // Node 1 is hidden until node 0's stage is won: the key does not move.
        assertTrue(GameHarness.until(QuestTest::mapStill));
        GameHarness.key(GameHarness.RIGHT);
        // Half a second gives a key that would move the marker time to do so.
        GameHarness.sleep(500);
        assertEquals(0, GameHarness.intField("currentNode"));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2001));
        // The round is won with its quest reward, and its result leads back to the map, where the
        // reward is added to the coins.
        int coins = GameHarness.intField("coinBalance");
        // The round is won by a direct call instead of play, which also sets stageReward.
        GameHarness.call("finishRound", Boolean.TRUE);
        int reward = GameHarness.intField("stageReward");
        assertTrue(reward >= 5);
        // Pops the round and re-enters the screen below it, the way the result leads back.
        GameHarness.call("popScreen");
        GameHarness.call("enterScreen", Integer.valueOf(-1));
        assertTrue(GameHarness.waitForScreen(2101));
        assertEquals(coins + reward, GameHarness.intField("coinBalance"));
        assertTrue(((Boolean) GameHarness.call("isNodeUnlocked", 0, 1)).booleanValue());
        assertTrue(GameHarness.until(QuestTest::mapStill));
        // Node 1 is open now, so RIGHT moves onto it.
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> GameHarness.intField("currentNode") == 1));
    }

    /** Waits until the map's camera has stopped: keys move nothing before that. */
    static boolean mapStill()
    {
        return GameHarness.intField("markerOffsetX") == 0 && GameHarness.intField("markerOffsetY") == 0 && !((Boolean) GameHarness.field("movingAlongPath")).booleanValue()
                && GameHarness.intField("scrollOffsetX") == 0 && GameHarness.intField("scrollOffsetY") == 0;
    }

    /** Taps node (a global index) where the map shows it once the camera has stopped. */
    static void tapNode(int node)
    {
        assertTrue(GameHarness.until(QuestTest::mapStill));
        int[] nodes = (int[]) GameHarness.field("nodeTable");
        // Each node has 11 ints, with x at +0 and y at +1. The view position has 12 fraction bits,
        // so >> 12 gives pixels.
        GameHarness.tap((GameHarness.intField("mapViewX") >> 12) + nodes[node * 11], (GameHarness.intField("mapViewY") >> 12) + nodes[node * 11 + 1]);
    }

    /** Waits for the world events that a move fires and steps their captions on by OK until the map is back. */
    static void closeEvents()
    {
        assertTrue(GameHarness.waitForScreen(2149));
        // The map must be back and still within 1 s. Each OK steps one caption, for up to 30
        // rounds.
        for (int i = 0; i < 30 && !(GameHarness.screen() == 2101 && GameHarness.within(1000, QuestTest::mapStill)); i++) {
                if (GameHarness.screen() == 2149)
                GameHarness.key(GameHarness.LEFT_SOFT);
        }
        assertEquals(2101, GameHarness.screen());
    }

    @Test
    public void c_dragPansGiftGivesCoinsOnceWarpJumpsAndKeysCrossToTheNextWorld()
    {
        int[] open = (int[]) GameHarness.field("unlockedNodeBits");
        // World 0's gift (node 3) answers a tap once its chain node 2 is open: five coins of 5.
        open[0] |= 1 << 2;
        int coins = GameHarness.intField("coinBalance");
        tapNode(3);
        // Five coins of 5 make 25.
        assertTrue(GameHarness.until(() -> GameHarness.intField("coinBalance") == coins + 25));
        tapNode(3);
        // Two seconds is long enough for a second gift to show; none must come.
        GameHarness.sleep(2000);
        assertEquals(coins + 25, GameHarness.intField("coinBalance"));
        // With world 0 complete (and its closing event 4 shown), right from its last node crosses
        // to world 1's first, left back.
        GameHarness.setField("seenEventBits", Integer.valueOf(GameHarness.intField("seenEventBits") | 1 << 4));
        GameHarness.setField("completedWorlds", Integer.valueOf(GameHarness.intField("completedWorlds") | 1));
        // Node 7 is world 0's last node.
        GameHarness.setField("currentNode", Integer.valueOf(7));
        assertTrue(GameHarness.until(QuestTest::mapStill));
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> GameHarness.intField("currentWorld") == 1 && GameHarness.intField("currentNode") == 0));
        // Entering world 1 fires its world event 5; its captions step on by OK back to the map.
        closeEvents();
        assertEquals(1 << 5, GameHarness.intField("seenEventBits") & 1 << 5);
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT, () -> GameHarness.intField("currentWorld") == 0 && GameHarness.intField("currentNode") == 7));
        // World 1's warp (node 15, above its node 5) is selected by a tap and entered by the next:
        // it jumps to the world's first node.
        GameHarness.setField("currentWorld", Integer.valueOf(1));
        GameHarness.setField("currentNode", Integer.valueOf(5));
        // Bit 5 of world 1 opens node 5.
        open[1] |= 1 << 5;
        tapNode(15);
        // currentNode is local to the world, so global node 15 shows as 7.
        assertTrue(GameHarness.until(() -> GameHarness.intField("currentNode") == 7));
        tapNode(15);
        assertTrue(GameHarness.until(() -> GameHarness.intField("currentNode") == 0));
        // A drag that ends on a node pans the map by its length.
        assertTrue(GameHarness.until(QuestTest::mapStill));
        int x = GameHarness.intField("mapViewX") >> 12, y = GameHarness.intField("mapViewY") >> 12;
        int[] nodes = (int[]) GameHarness.field("nodeTable");
        // nodes[88] and nodes[89] are the x and y of global node 8 (8 × 11 = 88). The press starts
        // 100 and 80 pixels off that node, and the drain after each event lets the game take it
        // before the next.
        GameHarness.display().pointerPressed(x + nodes[88] + 100, y + nodes[89] + 80);
        GameHarness.drained();
        GameHarness.display().pointerDragged(x + nodes[88] + 50, y + nodes[89] + 40);
        GameHarness.drained();
        GameHarness.display().pointerReleased(x + nodes[88], y + nodes[89]);
        // The release on the node pans the view back by the drag's full length, 100 and 80.
        assertTrue(GameHarness.until(() -> GameHarness.intField("mapViewX") >> 12 == x - 100));
        assertEquals(y - 80, GameHarness.intField("mapViewY") >> 12);
    }

    @Test
    public void d_mapTablesAreReadWhereTheirUsersLookAndALostBossMovesBack()
    {
        // World event 7's one-time message is saved as shown and closes back onto the map.
        GameHarness.setField("seenEventBits", Integer.valueOf(GameHarness.intField("seenEventBits") | 0x80));
        assertTrue(GameHarness.waitForScreen(2162));
        // Index 6 keeps the message as shown.
        assertEquals(1, ((byte[]) GameHarness.field("optionValues"))[6]);
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT_SOFT, () -> GameHarness.screen() == 2101));
        // The waypoints are 98 links of 4 ints, the background 8x8 sprite ids.
        assertEquals(392, ((int[]) GameHarness.field("pathWaypoints")).length);
        assertEquals(64, ((int[]) GameHarness.field("backgroundSprites")).length);
        int[] nodes = (int[]) GameHarness.field("nodeTable");
        int first = ((Integer) GameHarness.call("getFirstNode", 1)).intValue();
        int boss = first;
        // Walks from world 1's first node to the first node whose third entry is 15 or more.
        while (nodes[boss * 11 + 2] < 15)
            boss++;
        GameHarness.setField("currentWorld", Integer.valueOf(1));
        // currentNode is local: the global index minus the world's first.
        GameHarness.setField("currentNode", Integer.valueOf(boss - first));
        GameHarness.call("onStageEnd", Boolean.FALSE);
        // A lost stage there moves back 2 nodes when that entry is 16, otherwise 1.
        assertEquals(boss - first - (nodes[boss * 11 + 2] == 16 ? 2 : 1), GameHarness.intField("currentNode"));
    }
}
