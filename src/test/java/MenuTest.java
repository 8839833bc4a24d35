/*
 * JUnit scenarios for the in-game menu pages, each opened by Harness.openPage or key presses,
 * covering locked pages, weapon upgrades, alchemy with a timing bar, shop and bag, forms, skills,
 * the item log and the system page. Before each test the game is restarted and all ten
 * PurchaseMenu cooldowns are zeroed, so bought features start locked; unlock marks one bought with
 * -100, and Controller.refresh follows each change to that array. Tests set bags, levels and flags
 * directly, then drive keys and read notices through Harness.message and fields through
 * Harness.field; dismiss closes a notice and checks it is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void onTheFirstMap() throws Exception {
        Harness.newGame();
        PurchaseMenu.cooldowns = new byte[10];
        Controller.refresh();
    }

    private static void unlock(int item) {
        // -100 is the value PurchaseTest expects after a paid purchase, so this marks an entry
        // bought without going through payment.
        PurchaseMenu.cooldowns[item] = -100;
        Controller.refresh();
    }

    private static void dismiss() throws Exception {
        Harness.press(16);
        assertFalse(Controller.cancelPending);
    }

    @Test
    public void sideListLocksAlchemyAndFormsUntilTheFirstPurchase() throws Exception {
        Harness.press(4096);
        Harness.press(8);
        // Press 8 from the first entry wraps the cursor to 6, the last of seven entries.
        assertEquals("the cursor wraps", 6, MenuScreen.getInstance().cursor);
        Harness.press(4);
        Harness.press(4);
        Harness.press(16);
        // The locked entry shows a notice and leaves the menu at state 0; after unlock(0) the same
        // press enters state 2.
        assertEquals("\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u542f", Harness.message());
        dismiss();
        assertEquals(0, MenuScreen.getInstance().state);
        unlock(0);
        Harness.press(16);
        assertEquals(2, MenuScreen.getInstance().state);
        Harness.press(8192);
        Harness.press(8192);
        assertEquals("back to walking", 1, Harness.state());
    }

    @Test
    public void statusUpgradesTheWeaponWithStonesUpToItsCap() throws Exception {
        Harness.openPage(1);
        // With no stones in the bag the upgrade shows a shortage notice and changes nothing.
        Harness.press(16);
        Harness.press(16);
        assertEquals("\u708e\u661f\u77f3\u4e0d\u8db3", Harness.message());
        dismiss();
        // Three of item (4, 0) are added; one upgrade spends one, leaving 2, raises
        // equipment[0][3] from 0 to 1 and adds 5 to countOf 8.
        Player.getInstance().addEntry(Item.makeEntry(4, 0, 3));
        int attack = Player.inventory.countOf((byte) 8);
        Harness.press(16);
        assertEquals(1, Player.equipment[0][3]);
        assertEquals(2, Player.itemCount(4, 0));
        assertEquals(attack + 5, Player.inventory.countOf((byte) 8));
        dismiss();
        // At level 9 the next upgrade only shows the cap notice.
        Player.equipment[0][3] = 9;
        Harness.press(16);
        assertEquals("\u7384\u91cd\u5c3a\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b", Harness.message());
    }

    /** Runs the timing bar to a point with the loop held, then confirms there. */
    private static void craftAt(int barPos) throws Exception {
        MenuScreen menu = MenuScreen.getInstance();
        Harness.holdLoop(true);
        Harness.set(menu, "barPos", barPos);
        // With speed 0 the bar stays at barPos through the single update, so the outcome depends
        // only on the chosen position.
        Harness.set(menu, "barSpeed", 0);
        Harness.set(menu, "barTick", 1);
        Input.keyState = 16;
        menu.update();
        Harness.holdLoop(false);
    }

    @Test
    public void alchemyChecksMaterialsAndYieldsByTheBar() throws Exception {
        unlock(0);
        Harness.openPage(2);
        // The first recipe is not owned; a second press leads to its purchase, which is declined.
        Harness.press(16);
        assertEquals("\u672a\u83b7\u5f97\u4e39\u65b9!", Harness.message());
        Harness.press(16);
        assertTrue("the locked recipe leads to its purchase", Controller.purchaseActive);
        Harness.declinePayment();
        Harness.waitFor("the recipe list", () -> !Controller.purchaseActive);
        Harness.press(4);
        Harness.press(16);
        assertTrue(Harness.message().startsWith("\u6750\u6599\u4e0d\u8db3"));
        dismiss();
        // Six of material (2, 1) are added; each attempt uses 2, so 6 - 2 = 4 remain after the
        // first.
        Player.getInstance().addEntry(Item.makeEntry(2, 1, 6));
        Harness.press(16);
        // At 320 the bar is in the inner zone, doubling the yield to 4 and giving 35 experience.
        craftAt(320);
        assertEquals("doubled in the inner zone", 4, Player.itemCount(3, 2));
        assertEquals(35, Player.alchemyExp);
        assertEquals(4, Player.itemCount(2, 1));
        assertEquals("saved after the attempt", 1, SaveData.slotInfo(0)[0]);
        dismiss();
        unlock(6);
        Harness.press(16);
        // With item 6 unlocked the inner zone doubles again, 8 more, for 4 + 8 = 12.
        craftAt(320);
        assertEquals("doubled again with item 6", 12, Player.itemCount(3, 2));
        dismiss();
        Harness.press(16);
        // At 200 the bar misses: no yield, 35 / 2 = 17 experience by integer division, and the
        // last 2 materials are still spent, 4 - 2 - 2 = 0.
        craftAt(200);
        assertEquals("a miss gives nothing", 12, Player.itemCount(3, 2));
        assertEquals("and half the experience", 35 + 35 + 17, Player.alchemyExp);
        assertEquals("the materials are used up", 0, Player.itemCount(2, 1));
        dismiss();
        Harness.press(16);
        assertTrue(Harness.message().startsWith("\u6750\u6599\u4e0d\u8db3"));
        dismiss();
        // The last two cells each hold one of (2, 0); the recipe reached by press 1 must still
        // refuse.
        Player.bags[1][28] = new short[]{2, 0, 1};
        Player.bags[1][29] = new short[]{2, 0, 1};
        Harness.press(1);
        Harness.press(16);
        assertTrue("one material in two stacks stands for no other", Controller.cancelPending);
    }

    @Test
    public void shopBuysAtOneAndAHalfTimesAndTheBagSellsUsesAndSetsQuickSlots() throws Exception {
        Harness.openPage(3);
        int gold = Player.gold;
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        // Press 2 wraps the quantity from 1 to 100, a price of 100 * 30, so one unit costs 30.
        Harness.press(2);
        assertEquals("the quantity wraps to 100", 100 * 30, (int) (Integer) Harness.field(MenuScreen.getInstance(), "price"));
        // Two presses of 1 take the quantity from 100 through 1 to 2, so buying costs 2 * 30 = 60.
        Harness.press(1);
        Harness.press(1);
        Harness.press(16);
        assertEquals(gold - 60, Player.gold);
        assertEquals(2, Player.itemCount(2, 0));
        dismiss();
        // Selling one unit returns 20, two thirds of the buying price of 30.
        Harness.press(8192);
        Harness.press(1);
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        assertEquals("selling starts with the stack", 2, (int) (Integer) Harness.field(MenuScreen.getInstance(), "quantity"));
        Harness.press(1);
        assertEquals("and wraps within it", 1, (int) (Integer) Harness.field(MenuScreen.getInstance(), "quantity"));
        Harness.press(16);
        assertEquals(gold - 60 + 20, Player.gold);
        assertEquals(1, Player.itemCount(2, 0));
        dismiss();
        // Cells 0 and 1 get two each of items (3, 1) and (3, 3) for the use and quick slot steps
        // below.
        Player.bags[1][0] = new short[]{3, 1, 2};
        Player.bags[1][1] = new short[]{3, 3, 2};
        Harness.press(16);
        Harness.press(16);
        assertEquals("\u751f\u547d\u503c\u5df2\u6ee1\uff01", Harness.message());
        dismiss();
        // Using (3, 1) at hp 10 adds 200, giving 210 and leaving one.
        Player.inventory.hp = 10;
        Harness.press(16);
        Harness.press(16);
        assertEquals(210, Player.inventory.hp);
        assertEquals(1, Player.itemCount(3, 1));
        dismiss();
        Harness.press(16);
        Harness.press(4);
        Harness.press(16);
        Harness.press(1);
        Harness.press(1);
        Harness.press(16);
        // Quick slot 2 now holds 3 and 1, the two numbers of item (3, 1).
        assertEquals(3, Player.quickSlots[2][0]);
        assertEquals(1, Player.quickSlots[2][1]);
        dismiss();
        Harness.press(1);
        Harness.press(16);
        Harness.press(8);
        Harness.press(16);
        // Item (3, 3) heals 30 and drops to 1; using it again right away is refused by its
        // cooldown and leaves the count at 1.
        assertEquals(210 + 30, Player.inventory.hp);
        dismiss();
        Harness.press(16);
        Harness.press(16);
        assertEquals("\u51b7\u5374\u4e2d\uff01", Harness.message());
        assertEquals(1, Player.itemCount(3, 3));
    }

    @Test
    public void sellingAStackInTheMiddleOfTheBagLeavesAnEmptyCellThatDraws() throws Exception {
        // Selling all of cell 0 must not shift cell 1 down, and drawing the bag with that gap must
        // not throw.
        Player.bags[1][0] = new short[]{2, 0, 2};
        Player.bags[1][1] = new short[]{2, 1, 3};
        Harness.openPage(3);
        Harness.press(1);
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        assertEquals(0, Player.itemCount(2, 0));
        assertEquals("the next stack keeps its cell", 3, Player.bags[1][1][2]);
        dismiss();
        Harness.drawScene();
    }

    @Test
    public void aBagOfFiveRowsScrollsToTheLastCell() throws Exception {
        // 24 one-unit stacks of (2, 0), then one of (2, 1) at index 24; as the fifth row's only
        // cell, the rows hold six cells each.
        for (int i = 0; i < 25; i++) {
            Player.bags[1][i] = new short[]{2, (short) (i < 24 ? 0 : 1), 1};
        }
        Harness.openPage(3);
        Harness.press(1);
        Harness.press(16);
        // Four moves down reach the fifth row, where the cursor must land on its single cell.
        for (int row = 1; row < 5; row++) {
            Harness.press(4);
        }
        Harness.press(1);
        Harness.press(16);
        Harness.press(16);
        Harness.press(16);
        assertEquals("sold the fifth row's one cell", 0, Player.itemCount(2, 1));
        assertEquals(24, Player.itemCount(2, 0));
    }

    @Test
    public void formsNeedUnlockingAndItem6AndChangeTheSprite() throws Exception {
        unlock(0);
        Harness.openPage(4);
        Harness.press(1);
        Harness.press(16);
        Harness.press(16);
        assertEquals("\u672a\u83b7\u5f97", Harness.message());
        dismiss();
        Player.unlocked = 1;
        Player.transformed = true;
        ResourceLoader before = Player.inventory.activeIcon;
        Harness.press(16);
        Harness.press(16);
        assertEquals(2, Player.equipped[1]);
        assertNotSame(before, Player.inventory.activeIcon);
        assertSame(Player.inventory.activeIcon, ((PlayerInventory) Player.inventory).icons[3]);
        dismiss();
        Harness.press(1);
        Harness.press(1);
        Harness.press(16);
        Harness.press(16);
        assertEquals("form 3 needs item 6", "\u672a\u83b7\u5f97", Harness.message());
        dismiss();
        unlock(6);
        Harness.press(16);
        Harness.press(16);
        assertEquals(4, Player.equipped[1]);
    }

    @Test
    public void skillsRiseWithPointsUpToFiveAndGoIntoQuickSlots() throws Exception {
        Harness.openPage(5);
        Harness.press(16);
        assertEquals(2, Player.skillLevels[0]);
        assertEquals(1, Player.skillLevels[4]);
        dismiss();
        Player.skillLevels[0] = 5;
        Harness.press(16);
        assertEquals("\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7", Harness.message());
        assertEquals(1, Player.skillLevels[4]);
        dismiss();
        Player.skillLevels[4] = 0;
        Harness.press(4);
        Harness.press(16);
        assertTrue(Harness.message().startsWith("\u6280\u80fd\u70b9\u6570\u4e0d\u8db3"));
        assertEquals(0, Player.skillLevels[1]);
        dismiss();
        Harness.press(1);
        Harness.press(16);
        Harness.press(1);
        Harness.press(16);
        assertEquals(8, Player.quickSlots[1][0]);
        assertEquals(1, Player.quickSlots[1][1]);
    }

    @Test
    public void itemLogListsFoundThenHeardOfEntriesAndScrolls() throws Exception {
        // Seven found entries, one heard-of entry (state -1) at 9, and entry 100, which lands in
        // the other list.
        for (int i = 1; i <= 7; i++) {
            GameData.itemStates[i] = 1;
        }
        GameData.itemStates[9] = -1;
        GameData.itemStates[100] = 1;
        Harness.openPage(6);
        short[] list = (short[]) Harness.field(MenuScreen.getInstance(), "itemList");
        // The first list holds the eight entries of 1 to 9 that have a state, starting at 7, with
        // the heard-of one last.
        assertEquals(8, list.length);
        assertEquals(7, list[0]);
        assertEquals("heard-of entries come last", 9, list[7]);
        // Eight moves down over eight entries stop at the last: index 4 plus offset 3 makes 7, its
        // position.
        for (int i = 0; i < 8; i++) {
            Harness.press(4);
        }
        assertEquals(4, (int) (Integer) Harness.field(MenuScreen.getInstance(), "index"));
        assertEquals(3, (int) (Integer) Harness.field(MenuScreen.getInstance(), "offset"));
        // Press 1 switches to the next list, which holds only entry 100.
        Harness.press(1);
        list = (short[]) Harness.field(MenuScreen.getInstance(), "itemList");
        assertEquals(1, list.length);
        assertEquals(100, list[0]);
    }

    @Test
    public void systemSavesSetsTheVolumeShowsHelpBuysAndQuits() throws Exception {
        Harness.openPage(7);
        Harness.press(4);
        // Saving shows its success notice and marks slot 0 as used.
        Harness.press(16);
        Harness.press(16);
        assertEquals("\u5b58\u6863\u6210\u529f!", Harness.message());
        assertEquals(1, GameData.saveSlots[0][0]);
        dismiss();
        Harness.press(4);
        Harness.press(16);
        // Starting at 7, two presses of 1 stop at 8, the top, and one press of 2 goes back to 7.
        Dispatcher.volumeLevel = 7;
        Harness.press(1);
        Harness.press(1);
        assertEquals(8, Dispatcher.volumeLevel);
        Harness.press(2);
        assertEquals(7, Dispatcher.volumeLevel);
        Harness.press(8192);
        Harness.press(4);
        Harness.press(16);
        // Thirty moves overshoot; the help column stops at helpLabels.length - 5.
        for (int i = 0; i < 30; i++) {
            Harness.press(4);
        }
        assertEquals(MenuScreen.getInstance().helpLabels.length - 5, (int) (Integer) Harness.field(MenuScreen.getInstance(), "column"));
        Harness.press(8192);
        // Four presses of 8 wrap the cursor onto a purchase entry, opening PurchaseMenu at state
        // 1; declining returns to subState 0.
        Harness.press(8);
        Harness.press(8);
        Harness.press(8);
        Harness.press(8);
        Harness.press(16);
        assertEquals("the purchase entries open the pay screen", 1, PurchaseMenu.getInstance().state);
        Harness.declinePayment();
        Harness.waitFor("the system page", () -> (Integer) Harness.field(MenuScreen.getInstance(), "subState") == 0);
        // Gold is set away from the new-game value so the 2000 after quitting can only come from a
        // fresh hero.
        Player.gold = 12345;
        Harness.press(4);
        Harness.press(4);
        Harness.press(4);
        Harness.press(4);
        Harness.press(16);
        Harness.press(16);
        Harness.waitFor("the title menu", () -> Harness.scene() == Strings.getMainScene());
        assertEquals("a new game's hero", 2000, Player.gold);
    }
}
