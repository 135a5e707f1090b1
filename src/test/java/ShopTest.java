import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop (2064) from the quest map's shop node, and the customisation page. */
public class ShopTest
{
    static int coins()
    {
        return GameHarness.intField("coinBalance");
    }

    static int powerUps()
    {
        return GameHarness.intField("powerUpCount");
    }

    /** The shop's page: 0 the first, 1 power-ups, 2 customisation, 3 upgrades. */
    static int page()
    {
        return GameHarness.intField("shopPage");
    }

    /** The page's caption box (the entry's text) takes the first fire while it is open. */
    static void closeCaption()
    {
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> ((int[]) GameHarness.field("captionStateX"))[9] == -1));
    }

    @BeforeClass
    public static void toMap()
    {
        assertTrue(GameHarness.startAtMainMenu());
        QuestTest.toMap();
        // World 0 node 4 is the shop.
        GameHarness.setField("currentNode", 4);
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2064));
    }

    @Test
    public void buyingSpendsCoinsAndIsRefusedWithoutCoinsSlotOrWhenOwned()
    {
        int price = ((int[]) GameHarness.field("shopPrices"))[0];
        // Price plus 5 makes the purchase leave exactly 5 coins.
        GameHarness.setField("coinBalance", price + 5);
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> page() == 1)); // page 1: power-ups
        closeCaption();
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> coins() == 5)); // buy power-up 0
        assertEquals(1, powerUps());
        assertEquals(1, ((int[]) GameHarness.field("heldPowerUps"))[0]);
        GameHarness.key(GameHarness.LEFT_SOFT); // too few coins: refused
        assertEquals(5, coins());
        assertEquals(1, powerUps());
        // 4 power-ups fill every slot.
        GameHarness.setField("powerUpCount", 4); // every slot taken: refused
        GameHarness.setField("coinBalance", 1000);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1000, coins());
        assertEquals(4, powerUps());
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> page() == 0)); // back to the first page, then the upgrades
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> page() == 3));
        closeCaption();
        // 1000 - 200 = 800.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> coins() == 800)); // upgrade 0 costs 200
        assertEquals(1, ((int[]) GameHarness.field("upgradesOwned"))[0]);
        GameHarness.key(GameHarness.FIRE); // owned: refused
        assertEquals(800, coins());
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> page() == 0));
        GameHarness.key(GameHarness.UP); // customisation page: fire keeps the choice
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> page() == 2));
        // Right turns the first row (element 4) to its second choice, a tap on the second row's
        // right arrow (42 pixels square around 230, 200) the second row.
        assertTrue(GameHarness.until(() -> !((Boolean) GameHarness.field("screenChanged")).booleanValue()));
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> ((Integer) GameHarness.call("getTargetIndex", 4)).intValue() == 1));
        assertTrue(GameHarness.tapUntil(230, 200, () -> ((Integer) GameHarness.call("getTargetIndex", 5)).intValue() == 1));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> page() == 0));
        // The first row's choice is stored in mode, the second in secondCustomChoice.
        assertEquals(1, GameHarness.intField("mode"));
        assertEquals(1, GameHarness.intField("secondCustomChoice"));
        // Leaving the shop saves: the choice, coins and upgrade are read back from "col".
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> GameHarness.screen() == 2101));
        // A reset before loading proves the values come from the stored record.
        GameHarness.call("resetGameData");
        GameHarness.call("loadGameData");
        assertEquals(1, GameHarness.intField("mode"));
        assertEquals(800, coins());
        assertEquals(1, ((int[]) GameHarness.field("upgradesOwned"))[0]);
    }
}
