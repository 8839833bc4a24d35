/*
 * Runs the title menu as a state machine on page: the list, then new game or load, then the save
 * slot, then a yes/no confirmation, with a separate help page. Each update acts on at most one
 * key, and the 8192 mask steps back one page. hitTest turns touches into the same masks. start()
 * loads or creates the game in the chosen slot and hands control to the Controller scene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title menu scene. Its entries are glyph labels: titles[0] start, [4] help, [1] more games,
 * [2] exit, and titles[3] heads the menu. Start asks new game or load, then a save slot, then
 * for a confirmation, and goes into the in-game scene.
 */
public final class Strings implements Scene {
    public static final short[][] titles = {Item.glyphRun(80, 4), Item.glyphRun(84, 4), Item.glyphRun(88, 4), Item.glyphRun(92, 6), Item.glyphRun(98, 4)};
    /**
     * titles is indexed by label number, while this array sets the on-screen order: start, help,
     * more games, exit.
     */
    private static final int[] entries = {0, 4, 1, 2};
    public static final String[] helpEntries = {"\u65b9\u5411\u952e \u884c\u8d70", "\u786e\u5b9a\u952e \u5bf9\u8bdd/\u5f00\u7bb1", "\u5de6\u8f6f\u952e \u6253\u5f00\u83dc\u5355",
            "\u53f3\u8f6f\u952e \u8fd4\u56de", "0\u952e \u53d8\u8eab", "\u83dc\u5355\u4e2d", "\u72b6\u6001 \u5f3a\u5316\u6b66\u5668",
            "\u70bc\u836f \u70bc\u5236\u4e39\u836f", "\u5546\u5e97 \u4e70\u5356\u7269\u54c1", "\u7cfb\u7edf \u5b58\u6863"};
    private static Strings instance;
    /** 0 the list, 1 new game or load, 2 the slot, 3 the confirmation, 4 help. */
    private int page;
    private int cursor;
    /**
     * Holds the 0/1 answer on pages 1 and 3, and the scroll offset on the help page.
     */
    private int choice;
    private int slot;
    /**
     * True when page 1 ended on choice 1; it decides both the slot check and what start() does.
     */
    private boolean loadGame;

    private Strings() {
    }

    public static Strings getMainScene() {
        if (instance == null) {
            instance = new Strings();
        }
        return instance;
    }

    public final void onEnter() {
        page = 0;
        cursor = 0;
        // Gets MenuScreen's singleton ready before draw uses it for the choice and help boxes.
        MenuScreen.getInstance();
        Dispatcher.switchTo((byte) 1);
    }

    public final void onExit() {
    }

    public final void update() {
        switch (page) {
            case 0:
                if (Input.isPressed(8)) {
                    // Up wraps from the first row to the last, so cursor 0 becomes 3.
                    cursor = cursor == 0 ? entries.length - 1 : cursor - 1;
                } else if (Input.isPressed(4)) {
                    cursor = (cursor + 1) % entries.length;
                } else if (Input.isPressed(4112)) {
                    switch (entries[cursor]) {
                        case 0:
                            choice = 0;
                            page = 1;
                            break;
                        case 4:
                            choice = 0;
                            page = 4;
                            break;
                        case 1:
                            Input.getInstance().openUrl(PurchaseMenu.serverHost);
                            break;
                        default:
                            Input.getInstance().stop();
                            break;
                    }
                }
                break;
            case 1:
                // 12 is 8 + 4, so either the up or the down mask flips the answer between 0 and 1.
                if (Input.isPressed(12)) {
                    choice = 1 - choice;
                } else if (Input.isPressed(4112)) {
                    loadGame = choice == 1;
                    slot = 0;
                    page = 2;
                } else if (Input.isPressed(8192)) {
                    page = 0;
                }
                break;
            case 2:
                if (Input.isPressed(12)) {
                    slot = 1 - slot;
                } else if (Input.isPressed(4112) && (!loadGame || GameData.saveSlots[slot][0] != 0)) {
                    choice = 0;
                    page = 3;
                } else if (Input.isPressed(8192)) {
                    page = 1;
                }
                break;
            case 3:
                if (Input.isPressed(12)) {
                    choice = 1 - choice;
                } else if (Input.isPressed(4112)) {
                    // choice 0 confirms; 1 returns to the slot page.
                    if (choice == 0) {
                        start();
                    } else {
                        page = 2;
                    }
                } else if (Input.isPressed(8192)) {
                    page = 2;
                }
                break;
            default:
                if (Input.isPressed(8)) {
                    choice = Math.max(0, choice - 1);
                } else if (Input.isPressed(4)) {
                    // The scroll is capped at length − 5, so with ten help lines choice runs from
                    // 0 to 5.
                    choice = Math.min(helpEntries.length - 5, choice + 1);
                } else if (Input.isPressed(8192)) {
                    page = 0;
                }
                break;
        }
    }

    /** Plays the chosen slot: a new game there, or the game saved in it. */
    private void start() {
        // Set first so that later saveGame() calls write into this slot.
        GameData.saveSlot = slot;
        // A failed load falls back to a new game in the same slot; begin gets true only for a
        // fresh game.
        if (!loadGame || !SaveData.loadGame(SaveData.slotName(slot))) {
            Player.getInstance().reloadAll();
            GameData.initData();
            Controller.getMenu().begin(true);
        } else {
            Controller.getMenu().begin(false);
        }
        Input.getInstance().setScene(Controller.getMenu());
    }

    public final void draw(Graphics g) {
        Draw.fillRect(g, 0, 0, 0, 640, 360);
        Draw.drawImage(g, SettingsStore.menuImage, 0, 320, 180, 3);
        Draw.drawIcon(g, titles[3], 1, 320, 60, 2);
        for (int i = 0; i < entries.length; i++) {
            Draw.drawImage(g, SettingsStore.buttonImage, 0, 320, 130 + i * 55, 3);
            // Rows are centred at y 130, 185, 240 and 295, and the cursor row passes 3 where the
            // others pass 0.
            Draw.drawIcon(g, titles[entries[i]], cursor == i ? 3 : 0, 320, 130 + i * 55, 2);
        }
        if (page == 4) {
            MenuScreen.getInstance().drawHelpList(g, choice);
        } else if (page > 0) {
            // The box kind is 1 on page 1, 0 on page 2 and 2 on page 3. Page 2 shows slot as its
            // selection, and the others show choice.
            MenuScreen.getInstance().drawChoiceMenu(g, page == 1 ? 1 : page == 2 ? 0 : 2, page == 2 ? slot : choice);
        }
    }

    /** A tap on an entry of the list chooses it; the bottom corners are the soft keys. */
    public final int hitTest(int x, int y) {
        // The band x 220–420, y 105–325 splits into 55-pixel rows: y 200 gives (200 − 105) / 55 =
        // 1, the help row.
        if (page == 0 && x >= 220 && x <= 420 && y >= 105 && y < 105 + entries.length * 55) {
            cursor = (y - 105) / 55;
            return 16;
        }
        if (Input.isInsideRect(x, y, 0, 300, 60, 60)) {
            return 4096;
        }
        if (Input.isInsideRect(x, y, 580, 300, 60, 60)) {
            return 8192;
        }
        return 0;
    }
}
