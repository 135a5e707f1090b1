import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop (2064) from the quest map's shop node, and the customisation page. */
public class ShopTest
{
    static int coins()
    {
        return ((Integer) GameHarness.field("animationFrame")).intValue();
    }

    static int powerUps()
    {
        return ((Integer) GameHarness.field("gemCount")).intValue();
    }

    /** The page's caption box (the entry's text) takes the first fire while it is open. */
    static void closeCaption()
    {
        if (((int[]) GameHarness.field("enemyX"))[9] != -1)
            GameHarness.key(GameHarness.FIRE);
    }

    @BeforeClass
    public static void toMap()
    {
        assertTrue(GameHarness.startAtMainMenu());
        // Every story event seen but the two unlock messages, so Quest leads straight to the map.
        GameHarness.setField("anchorY", -1 & ~(0x80 | 0x400));
        assertTrue(GameHarness.toRow(1));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2101));
        // World 0 node 4 is the shop.
        GameHarness.setField("totalCoins", 4);
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2064));
    }

    @Test
    public void buyingSpendsCoinsAndIsRefusedWithoutCoinsSlotOrWhenOwned()
    {
        int price = ((int[]) GameHarness.field("ladderPositions"))[0];
        GameHarness.setField("animationFrame", price + 5);
        GameHarness.key(GameHarness.FIRE); // page 1: power-ups
        closeCaption();
        GameHarness.key(GameHarness.FIRE); // buy power-up 0
        assertEquals(5, coins());
        assertEquals(1, powerUps());
        assertEquals(1, ((int[]) GameHarness.field("trapY"))[0]);
        GameHarness.key(GameHarness.LEFT_SOFT); // too few coins: refused
        assertEquals(5, coins());
        assertEquals(1, powerUps());
        GameHarness.setField("gemCount", 4); // every slot taken: refused
        GameHarness.setField("animationFrame", 1000);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1000, coins());
        assertEquals(4, powerUps());
        GameHarness.key(GameHarness.RIGHT_SOFT); // back to the first page, then the upgrades
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(3, ((Integer) GameHarness.field("ladderCount")).intValue());
        closeCaption();
        GameHarness.key(GameHarness.FIRE); // upgrade 0 costs 200
        assertEquals(800, coins());
        assertEquals(1, ((int[]) GameHarness.field("eventTimes"))[0]);
        GameHarness.key(GameHarness.FIRE); // owned: refused
        assertEquals(800, coins());
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.key(GameHarness.UP); // customisation page: fire keeps the choice
        GameHarness.key(GameHarness.FIRE);
        assertEquals(2, ((Integer) GameHarness.field("ladderCount")).intValue());
        // The row's second choice (left/right keys do not reach a focused list yet: see the report).
        GameHarness.call("jumpTo", 4, 1);
        GameHarness.sleep(300);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, ((Integer) GameHarness.field("mode")).intValue());
        assertEquals(0, ((Integer) GameHarness.field("ladderCount")).intValue());
        // Leaving the shop saves: the choice, coins and upgrade are read back from "col".
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(2101));
        GameHarness.call("resetGameData");
        GameHarness.call("loadGameData");
        assertEquals(1, ((Integer) GameHarness.field("mode")).intValue());
        assertEquals(800, coins());
        assertEquals(1, ((int[]) GameHarness.field("eventTimes"))[0]);
    }
}
