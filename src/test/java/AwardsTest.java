import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Awards gallery (2144), achievement popup (2080), extras cards and the unlock code (2160/2161). */
public class AwardsTest
{
    @BeforeClass
    public static void start()
    {
        // The game starts once for the whole class. Each test then returns to the main menu in
        // backToMainMenu.
        assertTrue(GameHarness.startAtMainMenu());
    }

    @Before
    public void backToMainMenu()
    {
        // Back closes a popup (2080/2161), then pops the screen menu (2144/2160) to the main menu,
        // whose root screen is 0 at start and 1000 after a screen menu. Each back waits for its step.
        for (int i = 0; i < 5 && (GameHarness.screen() > 1000 || GameHarness.intField("menuDepth") > 0); i++)
        {
            int screen = GameHarness.screen(), level = GameHarness.intField("menuDepth");
            GameHarness.key(GameHarness.RIGHT_SOFT);
            // Waits up to five seconds for this back to change the screen or the menu depth.
            for (int w = 0; w < 50 && GameHarness.screen() == screen && GameHarness.intField("menuDepth") == level; w++)
                GameHarness.sleep(100);
        }
        assertEquals(0, GameHarness.intField("menuDepth"));
        assertTrue(GameHarness.screen() <= 1000);
        // The main menu has eight rows, so eight ups reach row 0 from any row. Tests then count
        // downs from there.
        for (int i = 0; i < 8 && GameHarness.intField("menuSelectedRow") != 0; i++)
            GameHarness.key(GameHarness.UP);
    }

    /**
     * True when the card drawn in the middle of the gallery is an unlocked (purple) one, false for
     * a locked (grey) one. The test thread paints beside the game's own paints, so a frame that
     * shows neither is drawn again.
     */
    static boolean middleCardUnlocked()
    {
        for (int attempt = 0; attempt < 20; attempt++)
        {
            // The same 240 by 320 size the emulator is started with, so the middle column is x
            // 120.
            Image img = Image.createImage(240, 320);
            GameHarness.setField("repaintRequested", Boolean.TRUE);
            ((GameScreen) GameHarness.staticField(S.class, "screen")).paint(img.getGraphics());
            int[] column = new int[320];
            // Reads the one-pixel column at x 120, all 320 rows high.
            img.getRGB(column, 0, 1, 120, 0, 1, 320);
            int purple = 0, grey = 0;
            for (int rgb : column)
            {
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                // Purple: strong red and blue with little green.
                if (r > 0x80 && g < 0x50 && b > 0xa0)
                    purple++;
                // Grey: red equals blue, and every channel is within 8 of 0x80.
                if (r == b && Math.abs(r - 0x80) < 8 && Math.abs(g - 0x80) < 8)
                    grey++;
            }
            // A card needs more than 40 of the 320 pixels (one eighth of the column). A frame
            // without that is painted again.
            if (purple > 40 || grey > 40)
                return purple > grey;
            GameHarness.sleep(100);
        }
        throw new AssertionError("no card drawn");
    }

    static void open(int downs, int screen)
    {
        // Main menu rows count from Classic: 2 is Awards (2144) and 3 is Extras (2160).
        assertTrue(GameHarness.toRow(downs));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == screen));
        // The screen's cards and buttons are laid out on the next update (screenChanged cleared).
        for (int w = 0; w < 50 && (Boolean) GameHarness.field("screenChanged"); w++)
            GameHarness.sleep(100);
        GameHarness.sleep(100);
    }

    @Test
    public void galleryShowsEarnedAwardsBrowsedWithLeftRight()
    {
        // Bit n marks award n. With only bit 1 set, card 0 is drawn grey and card 1 purple.
        GameHarness.setField("earnedAwards", 1 << 1); // award 1 earned
        open(2, 2144);
        assertFalse(middleCardUnlocked());
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT, () -> ((Integer) GameHarness.call("getSelectedIndex", 0)).intValue() == 1));
        // The gallery needs time to slide the chosen card to the middle before the column is
        // sampled.
        GameHarness.sleep(1000);
        assertTrue(middleCardUnlocked());
        assertTrue(GameHarness.keyUntil(GameHarness.LEFT, () -> ((Integer) GameHarness.call("getSelectedIndex", 0)).intValue() == 0));
        GameHarness.sleep(1000);
        assertFalse(middleCardUnlocked());
        assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> GameHarness.intField("menuDepth") == 0));
    }

    @Test
    public void achievementPopupShowsOnceAndClosesWithFire()
    {
        open(2, 2144);
        // The first unlock returns true and opens popup 2080. The second call below must return
        // false and open nothing.
        assertTrue((Boolean) GameHarness.call("tryUnlock", 3));
        assertEquals(2080, GameHarness.screen());
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2144));
        assertFalse((Boolean) GameHarness.call("tryUnlock", 3));
        assertEquals(2144, GameHarness.screen());
        // The unlocked achievement's bit stays set in achievementsLow.
        assertEquals(1 << 3, GameHarness.intField("achievementsLow") & 1 << 3);
    }

    @Test
    public void firstRoundBringsTheAwardsItEarnsEachNamedInItsPopup()
    {
        // Classic, its first level; the intro is skipped by fire.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() == 2096));
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() != 2096));
        if (GameHarness.screen() == 2001) // unless a fire that the game counts twice skipped it
            assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() != 2001));
        // Each popup names its award in its box; fire closes one, a tap in the box the next, and the round goes on.
        String[] labels = (String[]) GameHarness.field("labels");
        java.util.List<Integer> awards = new java.util.ArrayList<>();
        // Each popup must come within 1.5 seconds of the last one. The cap of 8 ends the loop if
        // popups keep coming.
        while (GameHarness.within(1500, () -> GameHarness.screen() == 2080) && awards.size() < 8)
        {
            int award = GameHarness.intField("shownAchievement");
            awards.add(award);
            // An award's name is label 105 plus its number.
            assertEquals(labels[105 + award], GameHarness.field("captionText"));
            assertEquals(2, ((int[]) GameHarness.field("captionStateX"))[15]); // drawn in the plain box
            // Popups alternate between closing by fire and by a tap in the middle of the box, so
            // both ways are checked.
            if (awards.size() % 2 == 1)
                assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() != 2080 || GameHarness.intField("shownAchievement") != award));
            else
                assertTrue(GameHarness.tapUntil(GameHarness.intField("textBoxX") + GameHarness.intField("textBoxWidth") / 2,
                        GameHarness.intField("textBoxY") + GameHarness.intField("textBoxHeight") / 2,
                        () -> GameHarness.screen() != 2080 || GameHarness.intField("shownAchievement") != award));
        }
        // Exactly these awards, in this order, come from the first round.
        assertEquals(java.util.Arrays.asList(0, 1, 9, 10), awards);
        assertEquals(2002, GameHarness.screen());
        assertEquals(-1, ((int[]) GameHarness.field("captionStateX"))[9]); // no box left over the board
        // Leave the round and play: Quit on the round, then on the level select.
        for (int i = 0; i < 2; i++)
        {
            // Twice: once on the round (2002), then once on the level select (2096).
            assertTrue(GameHarness.keyUntil(GameHarness.RIGHT_SOFT, () -> !((Boolean) GameHarness.field("inGame"))));
            assertTrue(GameHarness.toRow(3)); // Quit
            int screen = GameHarness.screen();
            assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> GameHarness.screen() != screen));
        }
        // Screen 1000 is the main menu root after leaving play.
        assertTrue(GameHarness.waitForScreen(1000));
    }

    @Test
    public void lockedCardOpensCodePromptAndATypedCodeIsRefused() throws Exception
    {
        open(3, 2160);
        // Card 0 is locked: its unlock button (FIRE, once the cards take keys) opens the prompt.
        assertTrue(GameHarness.keyUntil(GameHarness.FIRE, () -> currentTextBox() != null));
        TextBox box = currentTextBox();
        // Eight characters. Any code shorter than the stored ones must be refused.
        box.setString("QZXW7KPV");
        ((CommandListener) GameHarness.staticField(S.class, "screen"))
                .commandAction((Command) GameHarness.field("promptOkCommand"), box);
        assertTrue(GameHarness.waitForScreen(2161));
        assertFalse((Boolean) GameHarness.field("codeAccepted"));
        // Option byte 8 stays 0 when the code is refused.
        assertEquals(0, ((byte[]) GameHarness.field("optionValues"))[8]);
        // The popup takes keys once its opening has run: FIRE until it closes.
        for (int i = 0; i < 20 && GameHarness.screen() != 2160; i++)
            GameHarness.key(GameHarness.FIRE);
        assertEquals(2160, GameHarness.screen());
        // The unlock check stays in force: no code in the data fits the 12 characters the prompt takes.
        String[] labels = (String[]) GameHarness.field("labels");
        assertTrue(labels[87].length() > 12 && labels[88].length() > 12);
        // Leaves the extras screen, so backToMainMenu has less to undo.
        GameHarness.key(GameHarness.RIGHT_SOFT);
    }

    static TextBox currentTextBox()
    {
        Object current = S.display.getCurrent();
        return current instanceof TextBox ? (TextBox) current : null;
    }
}
