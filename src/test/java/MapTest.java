/*
 * JUnit scenarios that run a fresh game on its first map through Harness key presses, held
 * directions and frame steps, then read game statics and view fields to check walking and camera
 * scrolling, dialogue paging with colour escapes, chests, a door, a shop and travel. Every test
 * starts from Harness.newGame in the @Before method. Tests that overwrite the shared
 * GameData.lines[0] keep the original and put it back in a finally block, so a failed assertion
 * does not leave a changed line for later tests. Waits on view state or Harness.state() let the
 * game loop reach a screen before the next key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MapTest {
    @Before
    public void onTheFirstMap() throws Exception {
        Harness.newGame();
    }

    @Test
    public void walkingScrollsTheMapAndStopsAtWallsAndTheEdge() throws Exception {
        TileMap map = TileMap.getInstance();
        // Cells outside the grid read as -2, both left of column 0 and at (5, 30), while column 0
        // inside holds 1, the wall the walk below runs into.
        assertEquals(-2, map.getCell(-1, 5));
        assertEquals(-2, map.getCell(5, 30));
        assertEquals(1, map.getCell(0, 5));
        // Harness.at puts the player on a tile centre at 16 pixels per tile, so column 2 starts at
        // x = 2*16+8 = 40; holding for 20 frames must walk toward smaller x until the wall in
        // column 0 stops it at x = 16, that wall's far edge.
        Harness.at(2, 10, 2);
        Harness.hold(2, 20);
        assertEquals("stopped by the wall at the map's edge", 16, Player.inventory.x);
        // The camera position is read before walking so the later assertion can only pass if the
        // walk scrolled it.
        int cameraX = (Integer) Harness.field(map, "cameraX");
        Harness.at(25, 25, 2);
        Harness.hold(1, 10);
        // Starting at 25*16+8 = 408, x must grow past it, which shows direction 1 moves toward
        // larger x.
        assertTrue(Player.inventory.x > 25 * 16 + 8);
        assertTrue("the camera follows", (Integer) Harness.field(map, "cameraX") > cameraX);
    }

    /**
     * The talk's own text: 400 glyphs after a colour escape, two pages or more at any font of 4 px
     * or wider; how many follows from the font's width, as DialogueView pages it.
     */
    @Test
    public void talkPagesThroughTheTextWithPortraitCaptionAndColour() throws Exception {
        String line = GameData.lines[0];
        // One glyph, the escape that picks colors[4], then 399 copies of a second glyph: 400 drawn
        // glyphs in a 402-char string; the 4 here is the index checked against TextMetrics.colors
        // below.
        GameData.lines[0] = "\u8001\\4" + new String(new char[399]).replace('\0', '\u4e2d');
        try {
            // Tile (11, 8) facing 1 stands the player where pressing 16 opens the talk whose
            // caption is speakers[0]; cancelPending stays true while the talk is up.
            Harness.at(11, 8, 1);
            Harness.press(16);
            assertTrue(Controller.cancelPending);
            DialogueView view = DialogueView.getInstance();
            assertEquals(0, Input.portrait.resourceId);
            assertEquals(0, Input.portrait.anchor);
            assertEquals(GameData.speakers[0], Harness.field(view, "caption"));
            // Each page takes 610 / charWidth * 2 glyphs with integer division: at charWidth 12
            // that is 50 * 2 = 100, and (400 + 99) / 100 = 4 pages, a rounded-up quotient.
            int pageChars = 610 / TextMetrics.charWidth * 2;
            int pages = (400 + pageChars - 1) / pageChars;
            assertTrue("the font is wide enough for the text to page", pages >= 2);
            // Per page: check the colour carried over, press and wait for state 1 so the page is
            // fully shown, let one frame pass, then press again to turn it.
            for (int page = 0; page < pages; page++) {
                assertTrue("page " + page + " of " + pages, Controller.cancelPending);
                if (page > 0) {
                    assertEquals("the colour goes on over the page break", TextMetrics.colors[4], Harness.field(view, "textColor"));
                }
                Harness.press(16);
                Harness.waitFor("the whole page", () -> (Integer) Harness.field(view, "state") == 1);
                Harness.frames(1);
                Harness.press(16);
            }
            // The second press on the last page closes the talk, so cancelPending drops.
            assertFalse(Controller.cancelPending);
        } finally {
            GameData.lines[0] = line;
        }
    }

    @Test
    public void aTalkThatEndsOnAColourEscapeDrawsAndCloses() throws Exception {
        String line = GameData.lines[0];
        // The text ends right after the escape, leaving nothing for the colour to apply to;
        // drawing that state and closing it must not throw.
        GameData.lines[0] = "\u8001\u4e2d\\4";
        try {
            Harness.at(11, 8, 1);
            Harness.press(16);
            Harness.waitFor("the whole text", () -> (Integer) Harness.field(DialogueView.getInstance(), "state") == 1);
            Harness.drawScene();
            Harness.press(16);
            assertFalse(Controller.cancelPending);
        } finally {
            GameData.lines[0] = line;
        }
    }

    @Test
    public void chestPutsItsItemAndGoldIntoTheBagOnce() throws Exception {
        // Gold is read first because the chest's 500 is checked as a difference.
        int gold = Player.gold;
        // Opening the chest raises bag item (2, 0) to a count of 3 and sets itemStates[1] to 1,
        // the flag that keeps it from giving twice.
        Harness.at(15, 8, 1);
        Harness.press(16);
        assertTrue("the notice", Controller.cancelPending);
        assertEquals(3, Player.itemCount(2, 0));
        assertEquals(gold + 500, Player.gold);
        assertEquals(1, GameData.itemStates[1]);
        Harness.waitFor("the notice shown", () -> (Integer) Harness.field(DialogueView.getInstance(), "state") == 1);
        Harness.press(16);
        assertFalse(Controller.cancelPending);
        // Two more presses at the chest go through it again; the count staying at 3 shows the flag
        // is honoured.
        Harness.press(16);
        Harness.press(16);
        assertEquals("an opened chest is empty", 3, Player.itemCount(2, 0));
    }

    @Test
    public void aFullBagLeavesTheChestAndShowsWhatItCouldNotTake() throws Exception {
        // Every cell of bag 1 gets a stack of item (3, 5), leaving no room for the chest's item.
        for (int i = 0; i < Player.bags[1].length; i++) {
            Player.bags[1][i] = new short[]{3, 5, 1};
        }
        Harness.at(15, 8, 1);
        Harness.press(16);
        assertTrue(Controller.cancelPending);
        // Mode 9 is the notice listing what could not be taken; with nothing added, itemStates[1]
        // stays 0 so the chest can still be opened later.
        assertEquals(9, ((Byte) Harness.field(DialogueView.getInstance(), "mode")).intValue());
        assertEquals(0, Player.itemCount(2, 0));
        assertEquals(0, GameData.itemStates[1]);
        Harness.press(16);
        assertFalse(Controller.cancelPending);
    }

    @Test
    public void doorChangesTheMapThroughTheLoadingScreenWithItsTitle() throws Exception {
        // Tile (46, 15) facing 2 is at the door; state 1 after the loading screen means walking
        // again on the new map.
        Harness.at(46, 15, 2);
        Harness.press(16);
        Harness.waitFor("the next map", () -> Harness.state() == 1);
        assertEquals(1, GameData.currentMap);
        assertEquals(1, TileMap.getInstance().mapId);
        assertEquals("28m", TileMap.getInstance().tileSetNameA);
        // The door's arrival point in map 1 is pixel (64, 240), and arriving records map 1 as a
        // known travel destination.
        assertEquals(64, Player.inventory.x);
        assertEquals(240, Player.inventory.y);
        assertEquals("the map's name", GameData.mapNames[1], Harness.field(DialogueView.getInstance(), "nameTop"));
        assertTrue(GameData.destinationKnown[1]);
    }

    @Test
    public void shopSellsForGoldAndRefusesWhenGoldIsShort() throws Exception {
        Harness.at(24, 11, 3);
        Harness.press(16);
        assertTrue(Controller.menuActive);
        Harness.press(1);
        Harness.press(16);
        Harness.press(2);
        Harness.press(16);
        // 100 units at 30 * 20 each make 60000 gold; the purchase is first refused, then gold is
        // set to exactly that so a successful buy leaves 0.
        int price = 100 * 30 * 20;
        assertTrue("the quantity wraps to 100", Controller.cancelPending);
        Player.gold = price;
        Controller.cancelPending = false;
        Harness.press(16);
        assertEquals(0, Player.gold);
        assertEquals(100, Player.itemCount(2, 1));
        // Buying again with 0 gold must refuse and leave both gold and the 100 bought untouched.
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        assertTrue("not enough gold", Controller.cancelPending);
        assertEquals(0, Player.gold);
        assertEquals(100, Player.itemCount(2, 1));
        // 8192 on the refusal leads to the purchase screen; declining it returns to the shop at
        // subState 0, its stock list.
        Harness.press(8192);
        assertTrue("dismissing it offers the purchase", Controller.purchaseActive);
        Harness.declinePayment();
        Harness.waitFor("the purchase to end", () -> !Controller.purchaseActive);
        assertTrue("the shop stays open", Controller.menuActive);
        assertEquals("its stock again", 0, (int) (Integer) Harness.field(MenuScreen.getInstance(), "subState"));
        // A further 8192 from the stock list closes the shop.
        Harness.press(8192);
        assertFalse("closed by the right soft key", Controller.menuActive);
    }

    @Test
    public void travelNeedsLevel36ThenGoesToAChosenDestination() throws Exception {
        // 4096 opens the menu at state 2; the presses that follow reach travel, which is refused
        // below level 36.
        Harness.press(4096);
        assertEquals(2, Harness.state());
        Harness.press(16);
        Harness.press(4);
        Harness.press(16);
        assertTrue("refused below level 36", Controller.cancelPending);
        Harness.press(16);
        // A new game starts at level 1, so adding 35 gives exactly 36, the lowest level allowed;
        // map 1 is marked known so it can be chosen.
        GameData.addLevels((byte) 35);
        GameData.destinationKnown[1] = true;
        Harness.press(16);
        assertEquals("the destination list", 0, Harness.state());
        assertTrue(Controller.selecting);
        Harness.press(4);
        Harness.press(16);
        // Travel to map 1 lands at (100, 240), not the door's (64, 240), and leaves the map scene
        // current.
        Harness.waitFor("the destination", () -> Harness.state() == 1 && GameData.currentMap == 1);
        assertEquals(100, Player.inventory.x);
        assertEquals(240, Player.inventory.y);
        assertSame(Controller.getMenu(), Harness.scene());
    }
}
