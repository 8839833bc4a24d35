/*
 * JUnit scenarios for PurchaseMenu's paid entries: declining, paying, already-bought notices, a
 * failed send, and the save and load that follow. buy opens one entry in mode 2 and sets
 * purchaseActive, and pay gives the billing canvas's paid answer before handing the display back,
 * so most tests call buy, then pay, then wait for purchaseActive to drop. readShop reloads the
 * stored cooldown record without disturbing the live array. The last two tests save a changed game
 * and load it back, once through the title menu and once through SaveData directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest {
    @Before
    public void onTheFirstMap() throws Exception {
        Harness.newGame();
        PurchaseMenu.cooldowns = new byte[10];
        Controller.refresh();
    }

    /**
     * The running MIDlet's Display, used to hand the screen back from the billing canvas.
     */
    private static Display display() {
        return Display.getDisplay(Midlet.instance);
    }

    /** Opens the purchase of one entry at once (mode 2) over the map, as the shops do. */
    private static void buy(int opcode) throws Exception {
        PurchaseMenu.getInstance().pressKey(new byte[]{(byte) opcode}, 2);
        // This flag is what the tests later wait on to see the menu close.
        Controller.purchaseActive = true;
    }

    /** The paid answer, which only a test gives; the billing screen then hands the display back. */
    private static void pay() throws Exception {
        Harness.showing(Input.getInstance().payCanvas);
        // updateSmsPay(1) reports the payment as made; the display is then set back and checked so
        // later waits run on the game canvas.
        Input.getInstance().updateSmsPay(1);
        display().setCurrent(Input.getInstance());
        Harness.showing(Input.getInstance());
    }

    @Test
    public void unpaidGoesBackToTheGridOrLeavesTheMenu() throws Exception {
        PurchaseMenu menu = PurchaseMenu.getInstance();
        // Mode 0 with cmds opens the whole grid; press 1 moves the cursor to 1.
        menu.pressKey(PurchaseMenu.cmds, 0);
        Controller.purchaseActive = true;
        Harness.press(1);
        assertEquals(1, PurchaseMenu.cursor);
        Harness.press(16);
        Harness.showing(Input.getInstance().payCanvas);
        Harness.declinePayment();
        // Declining returns to the grid at state 0 and leaves entry 6 unbought at 0.
        assertEquals("back to the grid", 0, menu.state);
        assertEquals(0, PurchaseMenu.cooldowns[6]);
        Harness.press(8192);
        Harness.waitFor("walking", () -> !Controller.purchaseActive);
        buy(1);
        Harness.showing(Input.getInstance().payCanvas);
        Harness.declinePayment();
        Harness.waitFor("leaving the menu", () -> !Controller.purchaseActive);
        // A declined single purchase closes the menu and leaves no send running.
        assertFalse(PurchaseMenu.sending);
        // With entry 1 marked bought, buy(1) goes straight to state 2, the already-bought notice,
        // without billing.
        PurchaseMenu.cooldowns[1] = -100;
        buy(1);
        assertEquals("an entry already bought", 2, menu.state);
        Harness.press(16);
        Harness.waitFor("leaving the notice", () -> !Controller.purchaseActive);
    }

    @Test
    public void paidActionsOfEachKindApplyAndSave() throws Exception {
        buy(2);
        pay();
        // Entry 2 adds 50000 gold to the new game's 2000, and the game is saved afterwards.
        assertEquals(2000 + 50000, Player.gold);
        Harness.waitFor("the menu to close", () -> !Controller.purchaseActive);
        assertEquals("saved", 1, SaveData.slotInfo(0)[0]);

        // Kind 7 at hp 0 sets up the revive of entry 3: kind goes back to 0, hp to maxHp, one (3,
        // 19) is given and gameOver stays false.
        Player.inventory.kind = 7;
        Player.inventory.hp = 0;
        buy(3);
        pay();
        assertEquals(0, Player.inventory.kind);
        assertEquals(Player.maxHp(), Player.inventory.hp);
        assertEquals(1, Player.itemCount(3, 19));
        assertFalse(GameData.getInstance().gameOver);
        Harness.waitFor("the menu to close", () -> !Controller.purchaseActive);

        buy(4);
        pay();
        // Entry 4 takes level 1 to 11, sets the first companion's level to 11 too and leaves
        // companions[1][0] at -1.
        assertEquals(11, Player.level);
        assertEquals("the companion too", 11, GameData.companions[0][1]);
        assertEquals(-1, GameData.companions[1][0]);
        Harness.waitFor("the menu to close", () -> !Controller.purchaseActive);

        // Entries 0, 1, 6 and 7 are unlocks, each stored as -100; after all four featureUnlocked
        // is set, and readShop shows entry 7's value reached storage.
        for (int item : new int[]{0, 1, 6, 7}) {
            buy(item);
            pay();
            assertEquals(-100, PurchaseMenu.cooldowns[item]);
            Harness.waitFor("the menu to close", () -> !Controller.purchaseActive);
        }
        assertTrue("all pages open", Controller.featureUnlocked);
        assertEquals(-100, readShop()[7]);

        buy(8);
        pay();
        // Entry 8 asks whether to equip at state 7; confirming puts 3 in equipment[2][1] and moves
        // to the closing notice, state 8.
        assertEquals("the equip prompt", 7, PurchaseMenu.getInstance().state);
        Harness.press(16);
        assertEquals(3, Player.equipment[2][1]);
        assertEquals(8, PurchaseMenu.getInstance().state);
        Harness.press(16);
        Harness.waitFor("the menu to close", () -> !Controller.purchaseActive);

        // At level 11 entry 5 is too low to equip, so its two pieces (1, 2) and (1, 3) go to the
        // bag; buying it again gives another copy with no payment.
        buy(5);
        pay();
        assertEquals("level too low: the set goes to the bag", 8, PurchaseMenu.getInstance().state);
        assertEquals(1, Player.itemCount(1, 2));
        assertEquals(1, Player.itemCount(1, 3));
        Harness.press(16);
        Harness.waitFor("the menu to close", () -> !Controller.purchaseActive);
        buy(5);
        assertEquals("bought sets are given again at once", 8, PurchaseMenu.getInstance().state);
        assertEquals(2, Player.itemCount(1, 2));
    }

    private static byte[] readShop() throws Exception {
        // The live array is set aside and replaced with zeros so any -100 in the result must come
        // from GameData.load; restoring it afterwards leaves the game as it was.
        byte[] saved = PurchaseMenu.cooldowns.clone();
        PurchaseMenu.cooldowns = new byte[10];
        GameData.load();
        byte[] read = PurchaseMenu.cooldowns;
        PurchaseMenu.cooldowns = saved;
        return read;
    }

    @Test
    public void theShopRecordIsReadAtStart() throws Exception {
        buy(6);
        pay();
        Harness.waitFor("the menu to close", () -> !Controller.purchaseActive);
        byte[] read = readShop();
        assertEquals(-100, read[6]);
        // After a paid unlock the stored record matches the array in memory entry for entry.
        assertArrayEquals(PurchaseMenu.cooldowns, read);
    }

    @Test
    public void aFailedSmsSendOffersTheRetry() throws Exception {
        buy(1);
        Harness.showing(Input.getInstance().payCanvas);
        // The display is handed back without paying and state 4 forced; 4096 then starts a send
        // that fails, leaving state 4 with sending cleared, and 8192 leaves.
        display().setCurrent(Input.getInstance());
        Harness.showing(Input.getInstance());
        PurchaseMenu.getInstance().setState(4);
        Harness.press(4096);
        Harness.waitFor("the send to fail", () -> PurchaseMenu.getInstance().state == 4 && !PurchaseMenu.sending);
        Harness.press(8192);
        Harness.waitFor("leaving the menu", () -> !Controller.purchaseActive);
    }

    @Test
    public void aSavedGameLoadsBackFromTheTitleMenu() throws Exception {
        // Passing the door to map 1 and standing at tile (20, 5) gives a save whose map and
        // position differ from a new game's.
        Harness.at(46, 15, 2);
        Harness.press(16);
        Harness.waitFor("the second map", () -> Harness.state() == 1 && GameData.currentMap == 1);
        Harness.at(20, 5, 0);
        Player.getInstance().addEntry(Item.makeEntry(2, 3, 7));
        Player.gold = 4321;
        Player.skillLevels[2] = 4;
        Player.equipped[1] = 2;
        GameData.itemStates[5] = 1;
        // Level 1 + 5 = 6, the level checked after loading.
        GameData.addLevels((byte) 5);
        Harness.openPage(7);
        Harness.press(4);
        Harness.press(16);
        Harness.press(16);
        assertEquals("\u5b58\u6863\u6210\u529f!", Harness.message());
        Harness.press(16);
        Harness.press(8192);
        Harness.press(8192);

        // A fresh empty slot table is filled from storage, so these values show the save reached
        // it.
        GameData.saveSlots = new int[2][3];
        GameData.load();
        assertArrayEquals("the slot list", new int[]{1, 1, 6}, GameData.saveSlots[0]);
        Harness.toTitle();
        // reloadAll resets the player so every value checked below must come from the save.
        Player.getInstance().reloadAll();
        Harness.press(16);
        Harness.press(4);
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        Harness.waitFor("the saved map", () -> Harness.scene() == Controller.getMenu() && Harness.state() == 1);
        assertEquals(1, GameData.currentMap);
        // Positions load as tile centres: 20 * 16 + 8 = 328 and 5 * 16 + 8 = 88.
        assertEquals(20 * 16 + 8, Player.inventory.x);
        assertEquals(5 * 16 + 8, Player.inventory.y);
        assertEquals(6, Player.level);
        assertEquals(4321, Player.gold);
        assertEquals(7, Player.itemCount(2, 3));
        assertEquals(4, Player.skillLevels[2]);
        assertEquals(2, Player.equipped[1]);
        assertEquals(1, GameData.itemStates[5]);
    }

    @Test
    public void aGameSavedInForm3LoadsWithItsForm() throws Exception {
        // The loop is held so no frame changes the player between saving and loading; the finally
        // releases it even when an assertion fails.
        Harness.holdLoop(true);
        try {
            Player.equipped[1] = 3;
            // addLevels(2) from level 1 gives the 3 checked after loading.
            GameData.addLevels((byte) 2);
            Player.gold = 777;
            assertTrue(SaveData.saveGame());
            Player.getInstance().reloadAll();
            assertTrue(SaveData.loadGame(SaveData.slotName(0)));
            assertEquals(3, Player.equipped[1]);
            assertEquals(3, Player.level);
            assertEquals(777, Player.gold);
        } finally {
            Harness.holdLoop(false);
        }
    }
}
