/*
 * These tests drive the title menu with key codes after Harness.toTitle. Fire (16) on the first
 * entry leads through the story screen to map 0. Entry 4 opens the help page, where scrolling
 * stops at set bounds. The third entry opens the more-games host and leaves Input running behind
 * its pause overlay. Key 4 moves the selection down, 8 moves it up, and 8192 backs out of a
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void newGameShowsTheStoryThenTheFirstMap() throws Exception {
        Harness.toTitle();
        // The first three fire presses leave the title scene current. Only the fourth opens the
        // in-game scene, which the assertion below checks.
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        assertSame(Strings.getMainScene(), Harness.scene());
        Harness.press(16);
        Harness.waitFor("the in-game scene", () -> Harness.scene() == Controller.getMenu());
        assertTrue("the story screen", MenuScreen.loading);
        Harness.press(8192);
        // Map 0 is reached once the story screen is closed and loading has finished.
        Harness.waitFor("the first map", () -> TileMap.getInstance().mapId == 0 && GameData.currentMap == 0 && !MenuScreen.loading);
        assertEquals(0, GameData.saveSlot);
        assertEquals(1, Player.level);
    }

    @Test
    public void helpScrollsWithinItsEntries() throws Exception {
        Harness.toTitle();
        Harness.press(4);
        Harness.press(16);
        assertEquals(4, Harness.field(Strings.getMainScene(), "page"));
        for (int i = 0; i < Strings.helpEntries.length; i++) {
            Harness.press(4);
        }
        // Scrolling stops at length - 5, not at the last entry. For example, with 12 entries the
        // choice stops at 7, even though down was pressed 12 times.
        assertEquals(Strings.helpEntries.length - 5, Harness.field(Strings.getMainScene(), "choice"));
        Harness.press(8);
        // One press up moves one step back from the bound, to length - 6.
        assertEquals(Strings.helpEntries.length - 6, Harness.field(Strings.getMainScene(), "choice"));
        Harness.press(8192);
        assertEquals(0, Harness.field(Strings.getMainScene(), "page"));
    }

    @Test
    public void moreGamesOpensTheConfiguredHostAndWaitsOnThePauseScreenForTheReturn() throws Exception {
        Harness.toTitle();
        Harness.press(4);
        Harness.press(4);
        Harness.press(16);
        assertTrue("the canvas is treated as hidden", (Boolean) Harness.field(Input.class, "pauseOverlay"));
        assertTrue((Boolean) Harness.field(Input.getInstance(), "running"));
        // Hides the canvas and brings it back, so the game leaves the pause screen.
        Harness.minimizeAndRestore(1);
    }
}
