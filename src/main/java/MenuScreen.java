/*
 * Runs an in-game menu made of a seven-entry side bar (state 0) and the seven pages it opens
 * (states 1 to 7). It also provides a map shop, a destination picker, a scrolling story view, a
 * loading screen and shared box, border and bar painters. The single instance from getInstance
 * holds every cursor field. Each tick, update reads Input and changes state, subState and the
 * cursor fields; draw paints the current state only while the static needsRedraw flag is set, and
 * clears the flag when done. The cursor fields index, column, slot, offset, count, tier, option
 * and itemList mean something different on each page, so setState, resetFields, resetList,
 * initList and loadItems reset or rebuild them whenever a page opens. While
 * Controller.cancelPending is set, most pages react only to key 12304, and several pages hand
 * their keys to PurchaseMenu through a subState that lasts until handleKeys returns false.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * The one shared instance. getInstance creates it on the first call and returns the same
     * object afterwards, so every page, the map shop and the story view share one set of cursor
     * fields.
     */
    private static MenuScreen instance;
    /**
     * Current page: 0 is the side bar and 1 to 7 are the pages it opens, side bar entry n opening
     * page n + 1. setState stores it through a byte cast, and touchToKey switches on it to map
     * touches to keys.
     */
    public int state;
    /**
     * Step within the current page, such as the list, an option box, a quantity dialog or the
     * PurchaseMenu hand-off. setState, resetFields and init put it back to 0, and each page's
     * branch in update reads the value in its own way.
     */
    private int subState;
    private static short[][] dataTable;
    /**
     * Side bar entry, kept in 0..6 with wrap-around. setState does not reset it, so coming back to
     * state 0 shows the last entry again. touchToKey writes it directly before returning a step
     * key.
     */
    public int cursor;
    /**
     * Main cursor, read differently per page: stock or bag tab in the shop, visible recipe row
     * 0..4 when crafting, form 0..3, skill row 0..3, visible list row 0..4, system entry 0..7,
     * position in the destination list, or grid row in the map shop.
     */
    private int index;
    /**
     * Second cursor axis: recipe 0 or 1 within a crafting row, visible grid row 0..3 in the shop,
     * the 0/1 choice in confirm and form boxes, list tab 0/1 on the item list page, first help
     * line shown, or grid column 0..5 in the map shop.
     */
    private int column;
    /**
     * Column 0..5 of the shop grid and quick slot 0..3 on the skill page. Inside updateTrade it
     * holds the chosen quantity 1..100 instead.
     */
    private int slot;
    /**
     * Row of optionMap used for the shop's option box: 1 for stock, 2 to 4 for bag items by
     * category, and 0 after setState (the form page box). Inside updateTrade it holds the total
     * price of the chosen quantity instead.
     */
    private int tier;
    /**
     * Position inside optionMap[tier]. In updateTrade it records the last buy result (1 when gold
     * was short, 2 after a purchase), read when the message is cleared.
     */
    private int option;
    /**
     * Amount and total of the shop's buy and sell dialogs. price is recomputed from quantity after
     * every change, so the two stay in step for the item under the cursor.
     */
    private int quantity;
    private int price;
    /**
     * What clearing the current message leads to: 1 opens PurchaseMenu, 2 (after a shop purchase)
     * returns to the item grid, 0 does nothing more.
     */
    private int pendingAction;
    /**
     * Quick slot 0..3 chosen in the shop's quick-slot box, subState 6.
     */
    private int choice;
    /**
     * Type and id of the item under the shop cursor. draw writes them for the detail panel below
     * the grid. enter and selectItem reuse the pair for two values computed from the chosen
     * destination entry.
     */
    private int selectedId;
    private int selectedLevel;
    /**
     * List for the current page: skills {0, 1, 2, 3} on the skill page, item ids on the list page,
     * the chosen bag entry (type, id, count) in the shop, and destination indices in enter and
     * selectItem.
     */
    private short[] itemList;
    /**
     * Glyph-code sequences that Draw.drawIcon renders, grouped by page and picked by fixed
     * positions in the draw code. Row 8 is also indexed by the codes in optionMap. Entries
     * 1[8..14] and 1[15..23] form the two-part level display picked by (level - 1) / 9 and (level
     * - 1) % 9.
     */
    public static final short[][][] spriteTable;
    /**
     * glyphs, shopGlyphs and uiTiles are loaded in getInstance and indexed by frame number
     * throughout the draw code.
     */
    public static ResourceLoader glyphs;
    private static ResourceLoader shopGlyphs;
    public static ResourceLoader frameTiles;
    public static ResourceLoader uiTiles;
    public static ResourceLoader iconTiles;
    /**
     * Redraw gate. update, setState and several helpers set it; draw returns at once while it is
     * false and clears it after painting, so a still page costs nothing per frame.
     */
    public static boolean needsRedraw;
    /**
     * Number of entries and first visible row of the current list. drawDialog overwrites both
     * while showing story text, so each page rebuilds them on entry, as setState and setMode do.
     */
    private int count = 0;
    private int offset = 0;

    /**
     * Nine (x, y) targets. The status page picks one by the range GameData.selectedItem falls in
     * and writes it to GameData.posX and posY before closing the menu.
     */
    private final int[][] anchors = {{428, 289}, {326, 220}, {328, 129}, {298, 72}, {217, 201}, {362, 108}, {397, 176}, {245, 87}, {259, 188}};

    /**
     * Action codes for each shop option box. Each code is both the label index into spriteTable[8]
     * and the action updateShop runs: 16 calls Player.use, 0 opens the quick-slot box, 2 the sell
     * dialog, 7 the buy dialog, and 11 closes the box.
     */
    private static final byte[][] optionMap;
    /**
     * x position of the timing marker, kept in 260..380 around the centre 320 where the green zone
     * is drawn. It starts at 255, below the range, so the first step flips direction and the clamp
     * sets it to 260.
     */
    private int barPos = 255;
    private int barSpeed = 4; // 进度条的速度
    /**
     * Steps taken by the marker. Every 20th step flips its direction and every 5th re-rolls
     * barSpeed.
     */
    private int barTick;
    private boolean barForward = true; // 进度条的前进方向
    /**
     * Slide offset of the highlighted side bar tile. update adds 11 per tick while it is below 46,
     * so it goes 0, 11, 22, 33, 44, 55 and stops; any cursor move resets it to 0.
     */
    private int scroll;

    /**
     * Twenty help strings. drawLabelList shows five, starting from the line kept in column, and
     * state 7 subState 3 caps that line at length - 5 = 15.
     */
    public final String[] helpLabels = {"<操作", "说明>", "", "方向键", "上下左右", "控制方向", "", "右下大图标", "攻击", "触摸任意区域", "对话",
    "", "右下4小图标", "使用技能", "0变身", "", "左软键", "确定", "右软键", "返回"};

    /**
     * Pulse counter for border styles 0 and 1, cycling 0..6. Each such border drawn advances it,
     * so a frame with two pulsing borders moves it two steps.
     */
    private int flashTick = 0;
    /**
     * Frame counter for the character preview (0..9, shown as frame animTick / 3) and the shop
     * arrows (0..5). setState resets it.
     */
    private int animTick = 0;
    /**
     * Width of the green zone of the timing bar, centred on 320. Its inner 15% is the double-yield
     * zone. Crafting sets it from rank and recipe row, and drawBar forces it to 50.
     */
    private int barWidth = 20;
    /**
     * Six codes passed to Player.inventory.countOf for the 2×3 counter grid on the status page, in
     * row-major order.
     */
    private int[] equipSlots;
    public boolean ready;
    /**
     * Frame counter whose parity picks between two shop glyph frames in state 7 and in drawGrid.
     * Each of those draws adds one.
     */
    private int animFrame;
    private boolean hideLeftButton;
    /**
     * Colour rows for drawColorBox, indexed by style. The rows for styles 15 to 17, 19 and 26 hold
     * another style number at [0] that drawColorBox then draws. The rows for the dialog-box styles
     * are not read.
     */
    private static final int[][] palette;
    /**
     * Loading picture and the bar image revealed over it. getInstance loads both once.
     */
    private Image loadingImage;
    private Image loadingBar;
    /**
     * True from loadScript until clearDialog ends the story view.
     */
    public static boolean loading;
    /**
     * Story text as rows of glyph codes read from a script table. It is null when loadScript had
     * no script or after clearDialog.
     */
    private short[][] scriptLines;
    /**
     * Amount added to scrollPos each normal tick. Holding key 16 adds scrollStep << 2, which is 4.
     */
    private byte scrollStep;
    /**
     * Tick budget of the story view: five per glyph of the script, or 60 without a script.
     * updateDialog ends the view once scrollPos passes it.
     */
    private short scrollLimit;
    private short scrollPos;
    /**
     * Line being typed and the glyph within it. drawDialog shows the current five-line page up to
     * this point.
     */
    private byte lineIndex;
    private byte charIndex;
    /**
     * Optional backdrop drawn centred under the story text.
     */
    private Image bgImage;
    /**
     * Map shop settings from init or reinit. mode 0 buys at 20 times the base price; other modes
     * take no action on confirm. dataIndex is the row of GameData.itemSlots on sale.
     */
    private int mode;
    private int dataIndex;
    /**
     * State of tickTimer: timer counts ticks up to 21, counts holds five counters that each stop
     * at 2, and timerIndex is the counter being filled.
     */
    private int timer;
    private int[] counts;
    private int timerIndex;
    private short[][] slotData;

    static {
        byte[] sequence = {5, 1, 2, 3, 4};
        spriteTable = new short[][][]{
                {{99, 100}, {113, 55, 64, 65}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {110, 111, 103, 67, 25, 26, 112}, {112, 112, 112}},
                {{39, 36}, {96, 38}, {54, 55}, {57, 58}, {179, 18}, {59, 60}, {46, 47}, {214, 54}, {179, 180}, {179, 181},
                        {182, 179, 181}, {179, 6}, {179, 183}, {179, 184}, {179, 185}, {187, 178}, {188, 178}, {189, 178}, {190, 178}, {191, 178},
                        {192, 178}, {193, 178}, {194, 178}, {195, 178}, {186, 164, 181}, {187, 89}, {188, 89}, {189, 89}, {190, 89},
                        {191, 89}, {192, 89}, {193, 89}, {194, 89}, {195, 89}, {219, 40, 39, 36, 220, 221}, {110, 111, 222, 223, 112}, {218}, {14}},
                {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54}, {57, 58}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}},
                {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73}, {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}},
                {{66, 14}, {64, 65}, {215, 216, 4, 5, 217, 41}},
                {{209, 210, 8, 9}, {211, 210, 8, 9}},
                {{104, 105, 12, 13}, {212, 213}},
                {{162, 163, 226, 212}, {227, 6, 155, 61}, {197, 89, 196, 230}, {228, 229, 19, 20}, {99, 100}, {64, 65}, {101, 102}, {103, 67}},
                {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73}, {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {96, 38}},
                {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
                {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
                {{198}, {208}, {199}, {200}, {201}, {202}, {203}, {204}, {205}, {206}, {207}},
                {{197, 89, 196, 164}, {187, 89, 196, 164}, {188, 89, 196, 164}, {189, 89, 196, 164}, {190, 89, 196, 164}, {191, 89, 196, 164}, {192, 89, 196, 164}, {193, 89, 196, 164}, {194, 89, 196, 164}, {195, 89, 196, 164}},
                {{119, 120}},
                {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}},
                {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
                {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
                {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
                {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
                {{}, {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}},
        };
        // Starting with a pending redraw lets the first draw call paint the menu.
        needsRedraw = true;
        optionMap = new byte[][]{{16, 11}, {7, 11}, {16, 0, 2, 11}, {2, 11}, {16, 2, 11}};
        // Worked case for the nested rows: palette[15] starts with 20, so style 15 draws three
        // rings in the colours at [1..3] and then style 20, a dialog box, three pixels inside
        // them. palette[19] nests style 24, whose five entries are drawn as a gradient.
        palette = new int[][]{{6629906, 9000244, 12424296, 14794634, 15914139},
                {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820},
                {6316906, 9339775, 11246738, 13024168}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0},
                {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0},
                {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887},
                {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456},
                {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0},
                {5579535, 7683613, 9129767, 9129767, 9852972}, {20, 0, 7034414, 0}, {20, 0, 7034414, 0},
                {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924}, {24, 0, 0, 0},
                {13277014, 11224610, 8468579, 4926052, 13277014}, {7680013, 9914628, 12083200, 13859584, 15111170},
                {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0}, {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};
        loading = false;
    }

    /**
     * Returns to the side bar with the first row, column and slot selected. Unlike setState, it
     * leaves subState, offset and the animation counters alone and does not request a redraw.
     */
    public final void clearState() {
        state = 0;
        index = 0;
        column = 0;
        slot = 0;
    }

    /**
     * Calls PurchaseMenu.handleKeys once. When that returns false, the menu object from
     * Controller.getMenu is switched to state 1. The redraw flag is set first so the change shows
     * on the next draw.
     */
    public static void returnToMain() {
        needsRedraw = true;
        if (!PurchaseMenu.getInstance().handleKeys()) {
            Controller.getMenu().setState(1);
        }
    }

    public static void renderOverlay(final Graphics graphics) {
        PurchaseMenu.getInstance().render(graphics);
    }

    /**
     * Draws one of three modal boxes chosen by type, with selected (0 or 1) highlighted. Type 0
     * lists the two save slots, type 1 is a two-entry box from spriteTable[9], and type 2 is a
     * titled box with the same two choice labels that the system page's confirm boxes use.
     */
    public final void drawChoiceMenu(final Graphics graphics, final int type, final int selected) {
        switch (type) {
            case 0: {
                graphics.setColor(2237484);
                graphics.fillRect(232, 76, 176, 208);
                Draw.drawFrame(graphics, 232, 76, 176, 208, false);
                this.drawHeaderButton(graphics, 245, 284, 150);
                MenuScreen.uiTiles.draw(graphics, 24, 320, 116);
                Draw.drawIcon(graphics, MenuScreen.spriteTable[7][4], 1, 320, 111, 3);
                for (byte b = 0; b < 2; ++b) {
                    graphics.setColor(2237484);
                    graphics.fillRect(245, 130 + b * 65, 150, 60);
                    Draw.drawFrame(graphics, 245, 130 + b * 65, 150, 60, true);
                    if (b == selected) {
                        this.drawPanelBorder(graphics, 0, 151, 61, 244, 129 + b * 65);
                    }
                    graphics.setColor((selected == b) ? 16705972 : 8164493);
                    // A slot whose first field is 0 is drawn as empty with its number. Otherwise
                    // the slot number, the saved level and the saved map's name are drawn.
                    if (GameData.saveSlots[b][0] == 0) {
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[9][2], -1, 320, 158 + b * 65, 2);
                        Draw.drawNumber(graphics, b + 1, 340, 158 + b * 65, 1, 6);
                    } else {
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[10][1], -1, 250, 143 + b * 65, 0);
                        Draw.drawNumber(graphics, b + 1, 275, 145 + b * 65, 1, 0);
                        // The level is split into two glyphs. Level 20 gives (20 - 1) / 9 = 2,
                        // picking spriteTable[1][10], and (20 - 1) % 9 = 1, picking
                        // spriteTable[1][16]. The map name comes from GameData.mapGlyphs at map *
                        // 2 + 1.
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[1][8 + (GameData.saveSlots[b][2] - 1) / 9], 2, 320, 169 + b * 65, 1);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[1][15 + (GameData.saveSlots[b][2] - 1) % 9], 2, 308, 169 + b * 65, 2);
                        Draw.drawIcon(graphics, GameData.mapGlyphs[(GameData.saveSlots[b][1] << 1) + 1], -1, 295, 143 + b * 65, 0);
                    }
                }
                break;
            }
            case 1: {
                graphics.setColor(2237484);
                graphics.fillRect(270, 138, 100, 96);
                Draw.drawFrame(graphics, 270, 138, 100, 96, false);
                for (byte b2 = 0; b2 < 2; ++b2) {
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[9][b2], (selected == b2) ? 3 : 0, 320, 170 + b2 * 30, 2);
                }
                this.drawPanelBorder(graphics, 2, 60, 14, 290, 162 + selected * 30);
                break;
            }
            case 2: {
                graphics.setColor(2237484);
                graphics.fillRect(270, 138, 100, 96);
                Draw.drawFrame(graphics, 270, 138, 100, 96, false);
                Draw.drawIcon(graphics, MenuScreen.spriteTable[9][3], 0, 320, 159, 2);
                for (byte b3 = 0; b3 < 2; ++b3) {
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[0][b3 + 4], (selected == b3) ? 3 : 0, 320, 180 + b3 * 20, 2);
                }
                this.drawPanelBorder(graphics, 2, 26, 14, 307, 172 + selected * 20);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the defaults that resetFields does not cover: the status counter codes, story scroll
     * step 1, and the five tickTimer counters.
     */
    private MenuScreen() {
        int[][][] touchRegions = {{{43, 180, 72, 25}}, {{54, 204, 24, 28}, {90, 208, 33, 17}},
                {{36, 206, 23, 33}, {73, 205, 23, 33}, {86, 226, 28, 20}}, {{46, 231, 38, 43}, {89, 247, 32, 20}},
                {{38, 271, 74, 19}}};
        equipSlots = new int[]{8, 10, 9, 11, 2, 7};
        ready = false;
        int[][][] panelRegions = {{{15, 60, 87, 88}, {105, 60, 120, 88}, {15, 151, 209, 23}, {15, 177, 209, 116}},
                {{15, 60, 104, 106}, {123, 60, 104, 106}, {15, 172, 209, 59}, {15, 234, 209, 54}},
                {{15, 60, 209, 118}, {15, 184, 209, 106}}, {{15, 60, 209, 129}, {15, 196, 209, 93}},
                {{15, 60, 209, 141}, {15, 209, 209, 80}}, {{15, 60, 209, 149}, {15, 216, 209, 72}}};
        hideLeftButton = false;
        scrollStep = 1;
        scrollLimit = 0;
        scrollPos = 0;
        counts = new int[5];
        slotData = new short[5][4];
        for (int i = 0; i < slotData.length; i++) {
            slotData[i][0] = -1;
        }
    }

    /**
     * Creates the instance on the first call. The table, the three tile and glyph sets, the save
     * manager and GameData.initData are all set up before resetFields, so the first draw finds
     * every resource loaded. Later calls only return the instance.
     */
    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
            instance.loadTable();
            needsRedraw = true;
            uiTiles = ResourceLoader.load("/u/ut");
            glyphs = ResourceLoader.load("/u/p");
            shopGlyphs = ResourceLoader.load("/u/sShop");
            GameData.getSaveManager();
            GameData.initData();
            instance.resetFields();
            if (instance.loadingImage == null) {
                instance.loadingImage = Assets.loadImage("/u/loading1");
                instance.loadingBar = Assets.loadImage("/u/loading2");
            }
        }
        return instance;
    }

    /**
     * Reads the shared table from the class path, returning at once when it is already set. A
     * failed read prints the trace and leaves the table null, so a later call would try again.
     */
    private void loadTable() {
        if (MenuScreen.dataTable != null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/h.hy"));
        try {
            MenuScreen.dataTable = Assets.readTable(dataInputStream);
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One tick of input for the current page. Any nonzero Input.keyState marks a redraw. Each
     * branch returns after acting on the first key it matches, so one key is handled per tick.
     */
    public final void update() {
        if (Input.keyState != 0) {
            MenuScreen.needsRedraw = true;
        }
        switch (state) {
            // Side bar. scroll grows toward 55 to slide the highlighted tile out. While
            // cancelPending is set, only key 12304 is read; it clears the flag and plays the
            // sound.
            case 0: {
                if (this.scroll < 46) {
                    this.scroll += 11;
                    MenuScreen.needsRedraw = true;
                }
                if (Controller.cancelPending) {
                    if (Input.isPressed(12304)) {
                        Controller.cancelPending = false;
                        Controller.playSound();
                    }
                    return;
                }
                // Key 8 decrements and key 4 increments the cursor, wrapping between 0 and 6.
                // Setting scroll to 0 replays the slide on the new row.
                if (Input.isPressed(8)) {
                    --this.cursor;
                    this.cursor = ((this.cursor < 0) ? 6 : this.cursor);
                    this.scroll = 0;
                    Controller.playSound();
                    return;
                }
                if (Input.isPressed(4)) {
                    ++this.cursor;
                    this.cursor = ((this.cursor > 6) ? 0 : this.cursor);
                    this.scroll = 0;
                    Controller.playSound();
                    return;
                }
                // Key 8192 leaves this menu by putting the menu from Controller.getMenu into state
                // 1.
                if (Input.isPressed(8192)) {
                    Controller.getMenu().setState(1);
                    return;
                }
                if (Input.isPressed(4112)) {
                    // Entries 1 and 3, which open pages 2 and 4, stay closed until
                    // Controller.featureUnlocked is set. Every other entry opens page cursor + 1.
                    if ((this.cursor == 3 || this.cursor == 1) && !Controller.featureUnlocked) {
                        DialogueView.getInstance().setText(5, "此功能尚未开启".toCharArray());
                        return;
                    }
                    this.setState(this.cursor + 1);
                    return;
                }
                return;
            }
            // Status page. index 0 is the equipment upgrade row, and index 1 is the row that sets
            // a map position and closes the menu. Key 12 toggles between the two rows.
            case 1: {
                switch (subState) {
                    default: {
                        return;
                    }
                    case 0: {
                        MenuScreen.needsRedraw = true;
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                            }
                            return;
                        }
                        if (Input.isPressed(12)) {
                            this.index = ((this.index == 1) ? 0 : 1);
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            this.setState(0);
                            return;
                        }
                        if (Input.isPressed(4112)) {
                            // The upgrade is refused once the equipment level is above 8, so 9 is
                            // the highest level reached here. The second row needs level 36 or
                            // more and no battle in progress.
                            if (this.index == 0 && Player.equipment[0][3] > 8) {
                                DialogueView.getInstance().setText(5, "玄重尺已达最高级别".toCharArray());
                                return;
                            }
                            if (this.index == 1 && Player.level < 36) {
                                DialogueView.getInstance().setText(5, "实力未达到斗王".toCharArray());
                                return;
                            }
                            if (this.index == 1 && Player.inBattle) {
                                DialogueView.getInstance().setText(5, "此时不能使用".toCharArray());
                                return;
                            }
                            // The anchor follows GameData.selectedItem: 14 or less, or 37, gives
                            // anchors[0]; 15..26 or 48..54 gives [1]; 28..36 or 77 gives [2];
                            // 40..47 gives [3]; 27 or 55 gives [4]; 38, 39, 56 or 57 gives [5];
                            // 78..82 gives [6]; 64..76 or 84 gives [7]; 83 gives [8]. Any other
                            // value, such as 60, leaves posX and posY unchanged. Example: 30 gives
                            // (328, 129).
                            if (this.index == 1) {
                                if (GameData.selectedItem > 14 && GameData.selectedItem != 37) {
                                    if ((GameData.selectedItem >= 15 && GameData.selectedItem <= 26) || GameData.selectedItem >= 48 && GameData.selectedItem <= 54) {
                                        GameData.posX = this.anchors[1][0];
                                        GameData.posY = this.anchors[1][1];
                                    } else if ((GameData.selectedItem >= 28 && GameData.selectedItem <= 36) || GameData.selectedItem == 77) {
                                        GameData.posX = this.anchors[2][0];
                                        GameData.posY = this.anchors[2][1];
                                    } else if (GameData.selectedItem >= 40 && GameData.selectedItem <= 47) {
                                        GameData.posX = this.anchors[3][0];
                                        GameData.posY = this.anchors[3][1];
                                    } else if (GameData.selectedItem != 55 && GameData.selectedItem != 27) {
                                        if (GameData.selectedItem == 38 || GameData.selectedItem == 39 || GameData.selectedItem == 56 || GameData.selectedItem == 57) {
                                            GameData.posX = this.anchors[5][0];
                                            GameData.posY = this.anchors[5][1];
                                        } else if (GameData.selectedItem >= 78 && GameData.selectedItem <= 82) {
                                            GameData.posX = this.anchors[6][0];
                                            GameData.posY = this.anchors[6][1];
                                        } else if ((GameData.selectedItem >= 64 && GameData.selectedItem <= 76) || GameData.selectedItem == 84) {
                                            GameData.posX = this.anchors[7][0];
                                            GameData.posY = this.anchors[7][1];
                                        } else if (GameData.selectedItem == 83) {
                                            GameData.posX = this.anchors[8][0];
                                            GameData.posY = this.anchors[8][1];
                                        }
                                    } else {
                                        GameData.posX = this.anchors[4][0];
                                        GameData.posY = this.anchors[4][1];
                                    }
                                } else {
                                    GameData.posX = this.anchors[0][0];
                                    GameData.posY = this.anchors[0][1];
                                }
                                // Whichever anchor was chosen, selectedItem then becomes 62 and
                                // the outer menu goes to state 0.
                                GameData.selectedItem = 62;
                                Controller.getMenu().setState(0);
                                return;
                            }
                            // Only the upgrade row gets this far, so this always opens the upgrade
                            // box, subState 1.
                            subState = this.index + 1;
                            return;
                        } else {
                            return;
                        }
                    }
                    case 1: {
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                            }
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (Input.isPressed(4112)) {
                            // The upgrade costs level + 1 units of item (4, 0). At equipment level
                            // 2 it checks for and removes 3 units, then the level becomes 3. The
                            // stock is checked before anything is removed, so a short stock
                            // changes nothing.
                            if (Player.getInstance().hasCount(4, 0, Player.equipment[0][3] + 1)) {
                                Player.getInstance().remove(4, 0, Player.equipment[0][3] + 1);
                                Player.equipment[0][3]++;
                                DialogueView.getInstance().setText(5, "强化成功".toCharArray());
                                Player.inventory.refresh();
                                subState = 0;
                            } else {
                                DialogueView.getInstance().setText(5, "炎星石不足".toCharArray());
                            }
                            return;
                        }
                        return;
                    }
                    // The second box closes only on key 8192.
                    case 2: {
                        if (Input.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        return;
                    }
                }
            }
            // Crafting page. It is redrawn every tick because the timing marker keeps moving.
            case 2: {
                MenuScreen.needsRedraw = true;
                switch (subState) {
                    default: {
                        return;
                    }
                    // Timing box. The marker moves every tick the box is open, following the same
                    // rules as drawBar.
                    case 1: {
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                                Controller.playSound();
                                subState = 0;
                            }
                            return;
                        }
                        // Direction flips at either end and on every 20th tick, so the marker can
                        // also turn before it reaches an end.
                        if (this.barPos >= 380 || this.barPos <= 260 || this.barTick % 20 == 0) {
                            this.barForward = !this.barForward;
                        }
                        ++this.barTick;
                        // Every fifth tick the step is re-rolled: as 5 plus Assets.randomInt(0,
                        // 20) while it is below 5, as the starting value 4 is, and as 5 plus
                        // Assets.randomInt(0, 10) otherwise.
                        if (this.barTick % 5 == 0) {
                            if (this.barSpeed < 5) {
                                this.barSpeed = 5 + Assets.randomInt(0, 20);
                            } else {
                                this.barSpeed = 5 + Assets.randomInt(0, 10);
                            }
                        }
                        if (this.barForward) {
                            this.barPos += this.barSpeed;
                        } else {
                            this.barPos -= this.barSpeed;
                        }
                        // Clamping keeps the marker inside 260..380, the same limits the direction
                        // flip checks.
                        if (this.barPos >= 380) {
                            this.barPos = 380;
                        }
                        if (this.barPos <= 260) {
                            this.barPos = 260;
                        }
                        // Key 4112 commits. Every material the recipe lists is removed first,
                        // whatever the marker position, and only then is the result chosen.
                        // craftData[recipe] holds the yield, the material count, and then (id,
                        // amount) pairs at 2 + 2i and 3 + 2i.
                        if (Input.isPressed(4112)) {
                            for (int i = 0; i < Player.craftData[(this.offset + this.index << 1) + this.column][1]; ++i) {
                                Player.getInstance().remove(2, Player.craftData[(this.offset + this.index << 1) + this.column][2 + (i << 1)], Player.craftData[(this.offset + this.index << 1) + this.column][2 + (i << 1) + 1]);
                            }
                            // Base yield is craftData[recipe][0], doubled while
                            // PurchaseMenu.cooldowns[6] is negative.
                            final short n2 = (short) (Player.craftData[(this.offset + this.index << 1) + this.column][0] * ((PurchaseMenu.cooldowns[6] < 0) ? 2 : 1));
                            // Zones around 320: the inner half-width (barWidth / 2) * 15 / 100
                            // doubles the yield, the outer half-width barWidth / 2 gives the base
                            // yield, and anything outside fails. With barWidth 117 that is
                            // 312..328 and 262..378. With 130 the outer zone spans 255..385, the
                            // whole clamped range, so no attempt can fail.
                            if (this.barPos >= 320 - (this.barWidth >> 1) * 15 / 100 && this.barPos <= 320 + (this.barWidth >> 1) * 15 / 100) {
                                Player.getInstance().addEntry(new short[]{3, (short) ((this.offset + this.index << 1) + this.column), (short) (n2 << 1)});
                                // The product is an entry of type 3 whose id is the recipe number.
                                // Experience is 800 for row 0, 0 at rank 9, and otherwise row * 25
                                // + 10, so row 3 gives 85.
                                Player.addExp((this.offset + this.index == 0) ? 800 : ((Player.getRank() == 9) ? 0 : ((this.offset + this.index) * 25 + 10)));
                                DialogueView.getInstance().setDoubleRuby("炼制成功".toCharArray(), "获得".toCharArray(), GameData.recipeGlyphs[(this.offset + this.index << 1) + this.column << 1], MenuScreen.spriteTable[11][0], n2 << 1, new StringBuffer().append("得到").append((this.offset + this.index == 0) ? 800 : ((Player.getRank() == 9) ? 0 : ((this.offset + this.index) * 25 + 10))).append("点炼药经验").toString().toCharArray());
                            } else if (this.barPos >= 320 - (this.barWidth >> 1) && this.barPos <= 320 + (this.barWidth >> 1)) {
                                Player.getInstance().addEntry(new short[]{3, (short) ((this.offset + this.index << 1) + this.column), n2});
                                Player.addExp((this.offset + this.index == 0) ? 800 : ((Player.getRank() == 9) ? 0 : ((this.offset + this.index) * 25 + 10)));
                                DialogueView.getInstance().setDoubleRuby("炼制成功".toCharArray(), "获得".toCharArray(), GameData.recipeGlyphs[(this.offset + this.index << 1) + this.column << 1], MenuScreen.spriteTable[11][0], n2, new StringBuffer().append("得到").append((this.offset + this.index == 0) ? 800 : ((Player.getRank() == 9) ? 0 : ((this.offset + this.index) * 25 + 10))).append("点炼药经验").toString().toCharArray());
                            } else {
                                // A failure grants half the experience with integer division: row
                                // 3 gives 85 / 2 = 42, and row 0 gives 400.
                                Player.addExp(((this.offset + this.index == 0) ? 800 : ((Player.getRank() == 9) ? 0 : ((this.offset + this.index) * 25 + 10))) / 2);
                                DialogueView.getInstance().setText(5, new StringBuffer().append("炼制失败!得到").append(((this.offset + this.index == 0) ? 800 : ((Player.getRank() == 9) ? 0 : ((this.offset + this.index) * 25 + 10))) / 2).append("点炼药经验").toString().toCharArray());
                            }
                            // The game is saved after every attempt, under the save name picked by
                            // GameData.saveSlot. subState stays 1, so the marker keeps moving for
                            // another try.
                            GameData.getSaveManager().saveGame((GameData.saveSlot == 0) ? "dpcq_1" : "dpcq_2");
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        return;
                    }
                    // PurchaseMenu handles the keys until its handleKeys returns false. Then the
                    // sound plays and the recipe list returns.
                    case 2: {
                        if (!PurchaseMenu.getInstance().handleKeys()) {
                            Controller.purchaseActive = false;
                            Controller.playSound();
                            subState = 0;
                            return;
                        }
                        return;
                    }
                    case 0: {
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                                // A cleared message with pendingAction 1, set when row 0's recipe
                                // is locked, opens PurchaseMenu with keySeven and waits in
                                // subState 2.
                                switch (pendingAction) {
                                    case 1: {
                                        PurchaseMenu.getInstance().pressKey(PurchaseMenu.keySeven, 2);
                                        Controller.purchaseActive = true;
                                        subState = 2;
                                        pendingAction = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            this.setState(0);
                            return;
                        }
                        // Key 4 from the last visible row scrolls the list, with offset capped at
                        // 5; index is capped at 4. Five visible rows plus offset 5 reach rows
                        // 0..9, twenty recipes at two per row.
                        if (Input.isPressed(4)) {
                            this.offset = ((this.index == 4 && ++this.offset > 5) ? 5 : this.offset);
                            ++this.index;
                            this.index = ((this.index > 4) ? 4 : this.index);
                            return;
                        }
                        if (Input.isPressed(8)) {
                            this.offset = ((this.index == 0 && --this.offset < 0) ? 0 : this.offset);
                            --this.index;
                            this.index = ((this.index < 0) ? 0 : this.index);
                            return;
                        }
                        // Key 3 toggles between the row's two recipes.
                        if (Input.isPressed(3)) {
                            this.column = ((this.column == 1) ? 0 : 1);
                            return;
                        }
                        // A recipe whose yield entry is -1 is empty and ignores confirm. Row 0
                        // stays locked while PurchaseMenu.cooldowns[7] is 0 or more.
                        if (Input.isPressed(4112) && Player.craftData[(this.offset + this.index << 1) + this.column][0] != -1) {
                            if (PurchaseMenu.cooldowns[7] >= 0 && this.offset + this.index == 0) {
                                DialogueView.getInstance().setText(5, "未获得丹方!".toCharArray());
                                pendingAction = 1;
                                return;
                            }
                            // 检查背包中的材料是否足够
                            final int recipe = (this.offset + this.index << 1) + this.column;
                            // matched holds one bit per required material. A bag entry of type 2
                            // with a matching id sets that bit if it holds at least the needed
                            // amount; a matching entry with less ends the scan as insufficient.
                            // Example: two materials give a full mask of (1 << 2) - 1 = 3. A
                            // recipe needing no materials passes, because its mask is 0.
                            int matched = 0;
                            boolean b = false;
                            int j = 0;
                            scan:
                            while (true) {
                                if (j >= Player.bags[1].length) {
                                    b = matched == (1 << Player.craftData[recipe][1]) - 1;
                                    break;
                                }
                                for (int k = 0; k < Player.craftData[recipe][1]; ++k) {
                                    if (2 == Player.bags[1][j][0] && Player.craftData[recipe][2 + (k << 1)] == Player.bags[1][j][1]) {
                                        if (Player.bags[1][j][2] < Player.craftData[recipe][2 + (k << 1) + 1]) {
                                            break scan;
                                        }
                                        matched |= 1 << k;
                                    }
                                }
                                if (matched == (1 << Player.craftData[recipe][1]) - 1) {
                                    b = true;
                                    break;
                                }
                                ++j;
                            }
                            if (b) {
                                // Zone width follows rank minus row. Row 0 always gets 130; a row
                                // more than 2 above the rank gets 13; more than 2 below gets 117.
                                // Otherwise the width is 130 * (50 + 15 * (rank - row)) / 100:
                                // rank 3 with row 4 gives 130 * 35 / 100 = 45, and equal rank and
                                // row give 65.
                                if (this.offset + this.index == 0) {
                                    this.barWidth = 130;
                                } else if (this.offset + this.index - Player.getRank() > 2) {
                                    this.barWidth = 13;
                                } else if (this.offset + this.index - Player.getRank() < -2) {
                                    this.barWidth = 117;
                                } else {
                                    this.barWidth = 130 * (50 + 15 * (Player.getRank() - this.offset - this.index)) / 100;
                                }
                                subState = 1;
                                return;
                            }
                            DialogueView.getInstance().setText(5, "材料不足!可到宝库里的随身商店购买！".toCharArray());
                            pendingAction = 0;
                            return;
                        } else {
                            return;
                        }
                    }
                }
            }
            // Shop page. updateShop handles every one of its sub-states.
            case 3: {
                MenuScreen.needsRedraw = true;
                updateShop();
                return;
            }
            // Form page. subState 0 picks one of four forms; subState 1 is a two-entry box where
            // column 0 applies the form and column 1 closes the box.
            case 4: {
                MenuScreen.needsRedraw = true;
                switch (subState) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                                column = 0;
                                subState = 0;
                            }
                            return;
                        }
                        if (Input.isPressed(4112)) {
                            if (column == 0) {
                                // Forms 0..2 need Player.unlocked to be at least their index, and
                                // form 3 needs PurchaseMenu.cooldowns[6] below 0. A locked form
                                // returns without any change, and the 'not obtained' message
                                // appears only when that form is not the one worn.
                                if ((Player.unlocked < index && index != 3) || (index == 3 && PurchaseMenu.cooldowns[6] >= 0)) {
                                    if (Player.equipped[1] != index + 1) {
                                        DialogueView.getInstance().setText(5, "未获得".toCharArray());
                                    }
                                    return;
                                }
                                // Applying stores form number index + 1 in Player.equipped[1],
                                // resets icon slot 3 to the default, and loads the active icon set
                                // named "e" plus the number, with form 3 reusing "e1". While the
                                // player is transformed, the inventory is rebuilt at once.
                                // Confirming the form already worn only shows the success message.
                                if (Player.equipped[1] != index + 1) {
                                    Player.equipped[1] = index + 1;
                                    final Inventory inventory = Player.inventory;
                                    ((PlayerInventory) inventory).icons[3] = inventory.defaultIcon;
                                    if (Player.equipped[1] != -1) {
                                        if (Player.equipped[1] == 3) {
                                            inventory.activeIcon = ResourceLoader.load("e1");
                                        } else {
                                            inventory.activeIcon = ResourceLoader.load(new StringBuffer().append("e").append(Player.equipped[1]).toString());
                                        }
                                    }
                                    if (Player.transformed) {
                                        Player.inventory.rebuild();
                                    }
                                }
                                DialogueView.getInstance().setText(5, "使用成功".toCharArray());
                            } else {
                                column = 0;
                                subState = 0;
                            }
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (Input.isPressed(12)) {
                            column = ((column == 0) ? 1 : 0);
                            return;
                        }
                        return;
                    }
                    // Keys 1 and 2 step through the four forms with wrap-around. Confirm opens the
                    // box on column 0.
                    case 0: {
                        if (Input.isPressed(8192)) {
                            this.setState(0);
                            return;
                        }
                        if (Input.isPressed(1)) {
                            ++index;
                            index = ((index > 3) ? 0 : index);
                            return;
                        }
                        if (Input.isPressed(2)) {
                            --index;
                            index = ((index < 0) ? 3 : index);
                            return;
                        }
                        if (Input.isPressed(4112)) {
                            column = 0;
                            subState = 1;
                            return;
                        }
                        return;
                    }
                }
            }
            // Skill page with the four rows from initList. Column 0 upgrades the skill and column
            // 1 binds it to a quick slot.
            case 5: {
                MenuScreen.needsRedraw = true;
                switch (subState) {
                    default: {
                        return;
                    }
                    // Quick-slot picker. Keys 1 and 2 cycle slot 0..3, and confirm binds the skill
                    // as type 8, which drawItemSlot draws as a skill glyph. The box stays open so
                    // several slots can be bound.
                    case 2: {
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                            }
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            subState = 0;
                            return;
                        }
                        if (Input.isPressed(1)) {
                            ++slot;
                            slot = ((slot > 3) ? 0 : slot);
                            return;
                        }
                        if (Input.isPressed(2)) {
                            --slot;
                            slot = ((slot < 0) ? 3 : slot);
                            return;
                        }
                        if (Input.isPressed(4112)) {
                            Player.setQuickSlot(slot, 8, itemList[index]);
                            DialogueView.getInstance().setText(5, "设置成功！".toCharArray());
                            return;
                        }
                        return;
                    }
                    case 0: {
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                            }
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            this.setState(0);
                            return;
                        }
                        if (Input.isPressed(4)) {
                            ++index;
                            index = ((index > 3) ? 0 : index);
                            return;
                        }
                        if (Input.isPressed(8)) {
                            --index;
                            index = ((index < 0) ? 3 : index);
                            return;
                        }
                        if (Input.isPressed(3)) {
                            this.column = ((this.column == 1) ? 0 : 1);
                            return;
                        }
                        // subState first becomes column + 1. Every column-0 case below sets it
                        // back to 0, so only column 1 leaves a box (subState 2) open.
                        if (Input.isPressed(4112)) {
                            slot = 0;
                            this.subState = column + 1;
                            // An upgrade spends one point from skillLevels[4], the point pool
                            // drawn at the bottom of the page. It is refused when the skill is at
                            // level 5 or more, or when no points remain.
                            if (this.column == 0 && Player.skillLevels[itemList[this.index]] >= 5) {
                                DialogueView.getInstance().setText(5, "该技能已满级".toCharArray());
                                this.subState = 0;
                            } else if (this.column == 0 && Player.skillLevels[4] > 0) {
                                Player.skillLevels[4]--;
                                Player.skillLevels[itemList[this.index]]++;
                                Player.inventory.refresh();
                                DialogueView.getInstance().setText(5, "技能升级成功".toCharArray());
                                this.subState = 0;
                            } else if (this.column == 0 && Player.skillLevels[4] <= 0) {
                                DialogueView.getInstance().setText(5, "技能点数不足，请炼制焚血散".toCharArray());
                                this.subState = 0;
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                }
            }
            // Item list page with two tabs, five visible rows and offset scrolling.
            case 6: {
                if (Input.isPressed(8192)) {
                    this.setState(0);
                    return;
                }
                if (Input.isPressed(4)) {
                    // Down scrolls only from the last visible row, with offset reaching count - 5
                    // at most. index then grows unless it is already at count - 1, and is capped
                    // at 4. Example: with count 3, index stops at 2.
                    if (this.index == 4 && this.offset < this.count - 5) {
                        ++this.offset;
                    }
                    this.index = ((this.index < this.count - 1 && ++this.index > 4) ? 4 : this.index);
                    return;
                }
                if (Input.isPressed(8)) {
                    if (this.index == 0 && this.offset > 0) {
                        --this.offset;
                    }
                    --this.index;
                    this.index = ((this.index < 0) ? 0 : this.index);
                    return;
                }
                // Key 3 switches tabs and rebuilds itemList with loadItems for the new tab,
                // starting from the top.
                if (Input.isPressed(3)) {
                    this.column = ((this.column == 1) ? 0 : 1);
                    this.index = 0;
                    this.offset = 0;
                    this.loadItems(this.column);
                    return;
                }
                return;
            }
            // System page. index 0..3 is the icon row and 4..7 the vertical list below it.
            case 7: {
                MenuScreen.needsRedraw = true;
                switch (this.subState) {
                    default: {
                        return;
                    }
                    case 0: {
                        if (Input.isPressed(8192)) {
                            this.setState(0);
                            return;
                        }
                        // Keys 2 and 1 wrap within 0..3 on the icon row. Because the wrap tests
                        // only for passing 3 or going below 0, key 1 from any list entry jumps to
                        // 0, and key 2 from a list entry moves one step toward 3.
                        if (Input.isPressed(2)) {
                            --this.index;
                            this.index = ((this.index < 0) ? 3 : this.index);
                            return;
                        }
                        if (Input.isPressed(1)) {
                            ++this.index;
                            this.index = ((this.index > 3) ? 0 : this.index);
                            return;
                        }
                        // Key 4 enters the list at 4 from the icon row, then steps down it with 7
                        // wrapping to 0. Key 8 steps up the list, and from entry 4 or from the
                        // icon row it goes to 3.
                        if (Input.isPressed(4)) {
                            if (this.index < 4) {
                                this.index = 4;
                                return;
                            }
                            ++this.index;
                            this.index = ((this.index > 7) ? 0 : this.index);
                            return;
                        } else if (Input.isPressed(8)) {
                            if (this.index > 4) {
                                --this.index;
                                this.index = ((this.index < 0) ? 7 : this.index);
                                return;
                            }
                            this.index = 3;
                            return;
                        } else {
                            if (Input.isPressed(4112)) {
                                // Confirm on entry 7 opens the box that returns to the main scene,
                                // 6 the help box, 5 the volume box and 4 the save box. Icon
                                // entries 3, 2, 1 and 0 open PurchaseMenu with keyOne, keySeven,
                                // keySix and keyTwo and wait in subState 5.
                                switch (this.index) {
                                    case 7: {
                                        this.subState = 4;
                                        return;
                                    }
                                    case 6: {
                                        this.subState = 3;
                                        return;
                                    }
                                    case 5: {
                                        this.subState = 2;
                                        return;
                                    }
                                    case 4: {
                                        this.subState = 1;
                                        return;
                                    }
                                    case 3: {
                                        PurchaseMenu.getInstance().pressKey(PurchaseMenu.keyOne, 2);
                                        this.subState = 5;
                                        return;
                                    }
                                    case 2: {
                                        PurchaseMenu.getInstance().pressKey(PurchaseMenu.keySeven, 2);
                                        this.subState = 5;
                                        return;
                                    }
                                    case 1: {
                                        PurchaseMenu.getInstance().pressKey(PurchaseMenu.keySix, 2);
                                        this.subState = 5;
                                        return;
                                    }
                                    case 0: {
                                        PurchaseMenu.getInstance().pressKey(PurchaseMenu.keyTwo, 2);
                                        this.subState = 5;
                                        return;
                                    }
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                    }
                    case 1: {
                        if (Controller.cancelPending) {
                            if (Input.isPressed(12304)) {
                                Controller.cancelPending = false;
                                this.column = 0;
                                this.subState = 0;
                            }
                            return;
                        }
                        if (Input.isPressed(8)) {
                            this.column = 0;
                            return;
                        }
                        if (Input.isPressed(4)) {
                            this.column = 1;
                            return;
                        }
                        if (Input.isPressed(4112)) {
                            switch (this.column) {
                                default: {
                                    return;
                                }
                                case 0: {
                                    // Column 0 saves under the save name picked by
                                    // GameData.saveSlot and reports success or failure. The box
                                    // stays open afterwards.
                                    if (GameData.getSaveManager().saveGame((GameData.saveSlot == 0) ? "dpcq_1" : "dpcq_2")) {
                                        DialogueView.getInstance().setText(5, "存档成功!".toCharArray());
                                        return;
                                    }
                                    DialogueView.getInstance().setText(5, "存档失败!".toCharArray());
                                    return;
                                }
                                case 1: {
                                    this.column = 0;
                                    this.subState = 0;
                                    return;
                                }
                            }
                        } else {
                            if (Input.isPressed(8192)) {
                                this.column = 0;
                                this.subState = 0;
                                return;
                            }
                            return;
                        }
                    }
                    case 2: {
                        // Volume box. adjustVolume reads keys 1 and 2 on every tick until key 8192
                        // closes the box.
                        MenuScreen.adjustVolume();
                        if (Input.isPressed(8192)) {
                            this.subState = 0;
                            return;
                        }
                        return;
                    }
                    case 4: {
                        if (Input.isPressed(8)) {
                            this.column = 0;
                            return;
                        }
                        if (Input.isPressed(4)) {
                            this.column = 1;
                            return;
                        }
                        if (Input.isPressed(4112)) {
                            switch (this.column) {
                                default: {
                                    return;
                                }
                                case 1: {
                                    this.column = 0;
                                    this.subState = 0;
                                    return;
                                }
                                case 0: {
                                    // Column 0 saves the inventory, then switches Input to the
                                    // scene from Strings.getMainScene, then reloads all player
                                    // data, in that order.
                                    Player.inventory.save();
                                    Input.getInstance().setScene(Strings.getMainScene());
                                    Player.getInstance().reloadAll();
                                    return;
                                }
                            }
                        } else {
                            if (Input.isPressed(8192)) {
                                this.column = 0;
                                this.subState = 0;
                                return;
                            }
                            return;
                        }
                    }
                    case 5: {
                        MenuScreen.needsRedraw = true;
                        if (!PurchaseMenu.getInstance().handleKeys()) {
                            Controller.purchaseActive = false;
                            Controller.playSound();
                            this.subState = 0;
                            return;
                        }
                        return;
                    }
                    // Help box. column is the first line shown, from 0 to helpLabels.length - 5 =
                    // 15, so the last page shows the final five strings.
                    case 3: {
                        if (Input.isPressed(8)) {
                            column = ((--column < 0) ? 0 : column);
                            return;
                        }
                        if (Input.isPressed(4)) {
                            column = ((++column >= helpLabels.length - 5) ? (helpLabels.length - 5) : column);
                            return;
                        }
                        if (Input.isPressed(8192)) {
                            column = 0;
                            subState = 0;
                            return;
                        }
                        return;
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Sets count to one past the last bag entry with a nonzero amount, searching from the end;
     * empty entries before it still count. Example: amounts 3, 0, 5, 0 give count 3, and an
     * all-empty bag gives 0.
     */
    private void refreshCount() {
        this.count = 0;
        for (int i = Player.bags[1].length - 1; i >= 0; --i) {
            if (Player.bags[1][i][2] != 0) {
                this.count = i + 1;
                return;
            }
        }
    }

    /**
     * Builds itemList for a list tab from GameData.itemStates. Tab 0 covers ids 1..99, and tab 1
     * covers ids 100 up to the last item name. An id is listed when its state is 1..98 or exactly
     * -1.
     */
    private void loadItems(final int list) {
        this.count = 0;
        for (int i = (list == 0) ? 1 : 100; i < ((list == 0) ? 100 : GameData.itemNames.length); ++i) {
            if ((GameData.itemStates[i] > 0 && GameData.itemStates[i] < 99) || GameData.itemStates[i] == -1) {
                ++this.count;
            }
        }
        this.itemList = new short[this.count];
        int n = 0;
        // Ids in states 1..98 are listed first and ids in state -1 after them, each group in
        // descending id order. Example: id 5 in state 2, id 8 in state -1 and id 12 in state 1
        // give {12, 5, 8}.
        for (int j = (list == 0) ? 99 : (GameData.itemNames.length - 1); j > 0 + list * 99; --j) {
            if (GameData.itemStates[j] > 0 && GameData.itemStates[j] < 99) {
                this.itemList[n] = (short) j;
                ++n;
            }
        }
        for (int k = (list == 0) ? 99 : (GameData.itemNames.length - 1); k > 0 + list * 99; --k) {
            if (GameData.itemStates[k] == -1) {
                this.itemList[n] = (short) k;
                ++n;
            }
        }
    }

    /**
     * Shop stock view: count is the length of row 0 of GameData.itemSlots, and every cursor field
     * starts at the top-left cell.
     */
    private void resetList() {
        this.count = GameData.itemSlots[0].length;
        this.offset = 0;
        this.column = 0;
        this.slot = 0;
        this.selectedId = 0;
        this.selectedLevel = 0;
    }

    /**
     * Shop states: 0 tab bar, 1 item grid, 2 option box, 3 buy quantity, 4 sell quantity, 5
     * PurchaseMenu, 6 quick-slot box. The grid is six wide; an item's position is (column +
     * offset) * 6 + slot, where column is the visible row 0..3 and offset the number of rows
     * scrolled.
     */
    private void updateShop() {
        switch (subState) {
            case 0: {
                if (Controller.cancelPending) {
                    if (Input.isPressed(12304)) {
                        Controller.cancelPending = false;
                    }
                    return;
                }
                if (Input.isPressed(8192)) {
                    this.setState(0);
                    return;
                }
                // Key 3 flips between stock (index 0) and bag (index 1). The bag count comes from
                // refreshCount, and the cursor starts at the first cell.
                if (Input.isPressed(3)) {
                    this.index = ((this.index == 1) ? 0 : 1);
                    if (this.index == 0) {
                        this.resetList();
                        return;
                    }
                    this.refreshCount();
                    this.offset = 0;
                    this.column = 0;
                    this.slot = 0;
                    this.selectedId = 0;
                    this.selectedLevel = 0;
                    return;
                }
                // The grid opens only when the chosen tab has at least one item.
                if (Input.isPressed(4116) && this.count > 0) {
                    this.slot = 0;
                    this.subState = 1;
                    return;
                }
                return;
            }
            case 1: {
                if (Input.isPressed(8192)) {
                    this.subState = 0;
                    return;
                }
                if (Input.isPressed(4)) {
                    // Down scrolls only from visible row 3, and only while rows remain below.
                    // Example: with count 40 the last row is 40 / 6 = 6, so offset stops at 6 - 3
                    // = 3.
                    if (this.column == 3 && this.offset < ((this.count % 6 == 0) ? this.count / 6 - 1 : this.count / 6) - 3) {
                        ++this.offset;
                    }
                    // Moving down never goes past visible row 3, nor past the last row that has
                    // items. After that the slot is pulled back so that (column + offset) * 6 +
                    // slot never points past count - 1.
                    this.column = ++this.column > 3 ? 3 : (
                            (this.column < (this.count % 6 == 0 ? this.count / 6
                                    : this.count / 6 + 1)) ? this.column : (this.column - 1));
                    if ((this.column + this.offset) * 6 + this.slot > this.count - 1) {
                        this.slot = this.count - (this.column + this.offset) * 6 - 1;
                    }
                    return;
                }
                if (Input.isPressed(8)) {
                    // Up from the top row of an unscrolled grid returns to the tab bar. The column
                    // and slot updates below still run.
                    if (this.offset == 0 && this.column == 0) {
                        this.subState = 0;
                    }
                    if (this.column == 0 && this.offset > 0) {
                        --this.offset;
                    }
                    --this.column;
                    this.column = ((this.column < 0) ? 0 : this.column);
                    if ((this.column + this.offset) * 6 + this.slot > this.count - 1) {
                        this.slot = this.count - (this.column + this.offset) * 6 - 1;
                    }
                    return;
                }
                // Keys 1 and 2 move along the row with wrap 0..5, then pull back to the last item.
                // Example: with count 14 on the row starting at position 12, slot 5 is cut back to
                // 14 - 12 - 1 = 1.
                if (Input.isPressed(1)) {
                    ++this.slot;
                    this.slot = ((this.slot > 5) ? 0 : this.slot);
                    if ((this.column + this.offset) * 6 + this.slot > this.count - 1) {
                        this.slot = this.count - (this.column + this.offset) * 6 - 1;
                    }
                    return;
                }
                if (Input.isPressed(2)) {
                    --this.slot;
                    this.slot = ((this.slot < 0) ? 5 : this.slot);
                    if ((this.column + this.offset) * 6 + this.slot > this.count - 1) {
                        this.slot = this.count - (this.column + this.offset) * 6 - 1;
                    }
                    return;
                }
                // tier picks the option row. Stock gives 1. A bag entry whose type is not 3 gives
                // 3. For type 3 the category is itemStats[type][id][6]: category 25, category 22
                // above level 36, and category 24 at level 36 or less or at 63 and up all give 3;
                // of the rest, categories 16 and 21 give 2 and all others give 4.
                if (Input.isPressed(4112)) {
                    this.tier = 1 + this.index;
                    if (this.index == 1) {
                        this.itemList = Player.bags[1][(this.column + this.offset) * 6 + this.slot];
                        if (this.itemList[0] != 3) {
                            this.tier = 3;
                        } else if (Item.itemStats[this.itemList[0]][this.itemList[1]][6] != 25 && (Item.itemStats[this.itemList[0]][this.itemList[1]][6] != 22 || Player.level <= 36) && (Item.itemStats[this.itemList[0]][this.itemList[1]][6] != 24 || Player.level > 36 && Player.level < 63)) {
                            if (Item.itemStats[this.itemList[0]][this.itemList[1]][6] != 16 && Item.itemStats[this.itemList[0]][this.itemList[1]][6] != 21) {
                                this.tier = 4;
                            } else {
                                this.tier = 2;
                            }
                        } else {
                            this.tier = 3;
                        }
                    }
                    this.subState = 2;
                    return;
                }
                return;
            }
            case 2: {
                if (Controller.cancelPending) {
                    if (Input.isPressed(12304)) {
                        Controller.cancelPending = false;
                        // If the bag emptied after the last action, clearing the message returns
                        // to the tab bar instead of the grid.
                        if (this.count <= 0) {
                            this.subState = 0;
                        } else {
                            this.option = 0;
                            this.subState = 1;
                        }
                    }
                    return;
                }
                if (Input.isPressed(8192)) {
                    this.option = 0;
                    this.subState = 1;
                    return;
                }
                if (Input.isPressed(4)) {
                    ++this.option;
                    // Keys 4 and 8 cycle through the row's options with wrap-around, so the number
                    // of options comes from optionMap[tier].
                    this.option = ((this.option >= MenuScreen.optionMap[this.tier].length) ? 0 : this.option);
                    return;
                }
                if (Input.isPressed(8)) {
                    --this.option;
                    this.option = ((this.option < 0) ? (MenuScreen.optionMap[this.tier].length - 1) : this.option);
                    return;
                }
                if (Input.isPressed(4112)) {
                    switch (MenuScreen.optionMap[this.tier][this.option]) {
                        default: {
                            return;
                        }
                        case 16: {
                            // A category 16 item is refused while hp is at or above
                            // inventory.countOf(7), and a category 20 item while effects[23][0] is
                            // positive.
                            if (Item.itemStats[this.itemList[0]][this.itemList[1]][6] == 16 && Player.inventory.hp >= Player.inventory.countOf((byte) 7)) {
                                DialogueView.getInstance().setText(5, "生命值已满！".toCharArray());
                                return;
                            }
                            if (Item.itemStats[this.itemList[0]][this.itemList[1]][6] == 20 && Player.inventory.effects[23][0] > 0) {
                                DialogueView.getInstance().setText(5, "冷却中！".toCharArray());
                                return;
                            }
                            // After use, count is rebuilt. If the cursor now points past the end,
                            // it steps back one cell, moving to slot 5 of the row above when it
                            // leaves its row: count dropping from 7 to 6 at position 6 moves the
                            // cursor to position 5. An empty bag returns to the tab bar.
                            Player.getInstance().use(this.itemList[0], this.itemList[1]);
                            this.refreshCount();
                            if (this.count <= 0) {
                                this.option = 0;
                                this.subState = 0;
                            } else if ((this.column + this.offset) * 6 + this.slot >= this.count) {
                                --this.slot;
                                if (this.slot < 0) {
                                    if (this.offset > 0) {
                                        --this.offset;
                                    } else {
                                        --this.column;
                                    }
                                    this.slot = 5;
                                }
                            }
                            DialogueView.getInstance().setText(5, "物品使用成功！".toCharArray());
                            if (this.index == 1) {
                                this.refreshCount();
                            }
                            return;
                        }
                        case 11: {
                            this.option = 0;
                            this.subState = 1;
                            return;
                        }
                        // Selling starts with the whole stack at the base price each: 4 items of
                        // base 20 give 80.
                        case 2: {
                            this.itemList = Player.bags[1][(this.column + this.offset) * 6 + this.slot];
                            this.quantity = this.itemList[2];
                            this.price = Item.itemStats[this.itemList[0]][this.itemList[1]][2] * this.quantity;
                            this.subState = 4;
                            return;
                        }
                        // Buying starts at one unit for one and a half times the base price, using
                        // integer division: base 15 gives 225 / 10 = 22.
                        case 7: {
                            this.quantity = 1;
                            this.price = Item.itemStats[GameData.itemSlots[0][(this.column + this.offset) * 6 + this.slot][0]][GameData.itemSlots[0][(this.column + this.offset) * 6 + this.slot][1]][2] * 15 / 10;
                            this.subState = 3;
                            return;
                        }
                        case 0: {
                            this.choice = 0;
                            this.subState = 6;
                            return;
                        }
                    }
                } else {
                    return;
                }
            }
            case 3: {
                if (Controller.cancelPending) {
                    if (Input.isPressed(12304)) {
                        Controller.cancelPending = false;
                        // After a shop message: pendingAction 1 (gold was short) opens
                        // PurchaseMenu with keyTwo and waits in subState 5; pendingAction 2
                        // (purchase done) returns to the grid.
                        switch (pendingAction) {
                            case 1: {
                                subState = 2;
                                PurchaseMenu.getInstance().pressKey(PurchaseMenu.keyTwo, 2);
                                Controller.purchaseActive = true;
                                subState = 5;
                                break;
                            }
                            case 2: {
                                this.option = 0;
                                this.subState = 1;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return;
                }
                // Quantity wraps within 1..100. The price is quantity * base * 15 / 10, dividing
                // last, so 3 units of base 7 cost 21 * 15 / 10 = 31.
                if (Input.isPressed(2)) {
                    --this.quantity;
                    this.quantity = ((this.quantity <= 0) ? 100 : this.quantity);
                    this.price = this.quantity * Item.itemStats[GameData.itemSlots[0][(this.offset + this.column) * 6 + this.slot][0]][GameData.itemSlots[0][(this.offset + this.column) * 6 + this.slot][1]][2] * 15 / 10;
                    return;
                }
                if (Input.isPressed(1)) {
                    ++this.quantity;
                    this.quantity = ((this.quantity > 100) ? 1 : this.quantity);
                    this.price = this.quantity * Item.itemStats[GameData.itemSlots[0][(this.offset + this.column) * 6 + this.slot][0]][GameData.itemSlots[0][(this.offset + this.column) * 6 + this.slot][1]][2] * 15 / 10;
                    return;
                }
                if (Input.isPressed(4112)) {
                    // Gold below the price refuses the purchase and sets pendingAction 1.
                    // Otherwise the gold is taken, the entry is added, and pendingAction 2 makes
                    // the next cleared message return to the grid.
                    if (Player.gold < this.price) {
                        DialogueView.getInstance().setText(5, "金钱不足！".toCharArray());
                        pendingAction = 1;
                        return;
                    }
                    DialogueView.getInstance().setText(5, "购买成功！".toCharArray());
                    Player.addGold(-this.price);
                    Player.getInstance().addEntry(Item.makeEntry(GameData.itemSlots[0][(this.offset + this.column) * 6 + this.slot][0], GameData.itemSlots[0][(this.offset + this.column) * 6 + this.slot][1], this.quantity));
                    this.pendingAction = 2;
                    return;
                }
                if (Input.isPressed(8192)) {
                    this.subState = 2;
                    return;
                }
                return;
            }
            // Sell dialog. Clearing its message rebuilds count and returns to the grid, or to the
            // tab bar if the bag is now empty.
            case 4: {
                if (Controller.cancelPending) {
                    if (Input.isPressed(12304)) {
                        Controller.cancelPending = false;
                        this.refreshCount();
                        if (this.count <= 0) {
                            this.option = 0;
                            this.subState = 0;
                        } else {
                            this.option = 0;
                            this.subState = 1;
                        }
                    }
                    return;
                }
                // Quantity wraps between 1 and the stack size itemList[2]. The price is the base
                // price times quantity.
                if (Input.isPressed(2)) {
                    --this.quantity;
                    this.quantity = ((this.quantity <= 0) ? this.itemList[2] : this.quantity);
                    this.price = Item.itemStats[this.itemList[0]][this.itemList[1]][2] * this.quantity;
                    return;
                }
                if (Input.isPressed(1)) {
                    ++this.quantity;
                    this.quantity = ((this.quantity > this.itemList[2]) ? 1 : this.quantity);
                    this.price = Item.itemStats[this.itemList[0]][this.itemList[1]][2] * this.quantity;
                    return;
                }
                // Selling pays the price, removes that many units, and pulls the cursor back the
                // same way as after using an item.
                if (Input.isPressed(4112)) {
                    Player.addGold(this.price);
                    Player.getInstance().remove(this.itemList[0], this.itemList[1], this.quantity);
                    this.refreshCount();
                    if (this.count <= 0) {
                        this.option = 0;
                        this.subState = 0;
                    } else if ((this.column + this.offset) * 6 + this.slot >= this.count) {
                        --this.slot;
                        if (this.slot < 0) {
                            if (this.offset > 0) {
                                --this.offset;
                            } else {
                                --this.column;
                            }
                            this.slot = 5;
                        }
                    }
                    if (this.index == 1) {
                        this.refreshCount();
                    }
                    DialogueView.getInstance().setText(5, "出售成功！".toCharArray());
                    return;
                }
                if (Input.isPressed(8192)) {
                    this.subState = 2;
                    return;
                }
                if (Input.isPressed(4112)) {
                    this.option = 0;
                    this.subState = 1;
                    return;
                }
                return;
            }
            // When PurchaseMenu finishes here, control returns to the option box rather than the
            // grid.
            case 5: {
                if (!PurchaseMenu.getInstance().handleKeys()) {
                    Controller.purchaseActive = false;
                    Controller.playSound();
                    this.subState = 2;
                }
                return;
            }
            // Quick-slot box. Keys 2 and 1 cycle choice 0..3, and confirm binds the bag entry's
            // type and id, leaving the box open.
            case 6: {
                if (Controller.cancelPending) {
                    if (Input.isPressed(12304)) {
                        Controller.cancelPending = false;
                        this.choice = 0;
                        this.subState = 1;
                    }
                    return;
                }
                if (Input.isPressed(2)) {
                    --this.choice;
                    this.choice = ((this.choice < 0) ? 3 : this.choice);
                    return;
                }
                if (Input.isPressed(1)) {
                    ++this.choice;
                    this.choice = ((this.choice > 3) ? 0 : this.choice);
                    return;
                }
                if (Input.isPressed(4112)) {
                    this.itemList = Player.bags[1][(this.column + this.offset) * 6 + this.slot];
                    Player.setQuickSlot(this.choice, this.itemList[0], this.itemList[1]);
                    DialogueView.getInstance().setText(5, "设置成功！".toCharArray());
                    return;
                }
                if (Input.isPressed(8192)) {
                    this.choice = 0;
                    this.subState = 2;
                    return;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Skill page list: itemList is {0, 1, 2, 3}, so the rows show skills 0 to 3 in order.
     */
    private void initList() {
        this.count = 4;
        this.itemList = new short[this.count];
        for (short n = 0; n < this.itemList.length; ++n) {
            this.itemList[n] = n;
        }
        this.selectedId = 0;
        this.selectedLevel = 0;
    }

    /**
     * Rebuilds a page's list without changing state or the cursor: 3 reloads the shop stock, 5 the
     * skill rows, and 6 tab 0 of the item list.
     */
    public final void setMode(final int page) {
        switch (page) {
            case 2: {
                return;
            }
            case 3: {
                this.resetList();
                break;
            }
            case 5: {
                this.initList();
                return;
            }
            case 6: {
                this.loadItems(0);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Volume moves one level per press within 0..8. It is passed to Dispatcher.applyVolume only
     * when it actually changed.
     */
    public static void adjustVolume() {
        if (Input.isPressed(1)) {
            if (Dispatcher.volumeLevel < 8) {
                ++Dispatcher.volumeLevel;
                Dispatcher.applyVolume(Dispatcher.channel);
            }
        } else if (Input.isPressed(2) && Dispatcher.volumeLevel > 0) {
            --Dispatcher.volumeLevel;
            Dispatcher.applyVolume(Dispatcher.channel);
        }
    }

    /**
     * Back to the side bar with every cursor at zero. offset, count and itemList keep their
     * values.
     */
    private void resetFields() {
        this.state = 0;
        this.subState = 0;
        this.scroll = 0;
        this.cursor = 0;
        this.index = 0;
        this.column = 0;
        this.slot = 0;
        this.tier = 0;
        this.option = 0;
    }

    /**
     * Opens a page: every cursor and subState go to 0, the page's own list is then built, and a
     * redraw is requested. Opening state 0 also plays the sound and restarts the slide.
     */
    public final void setState(final int newState) {
        this.state = (byte) newState;
        this.animTick = 0;
        this.subState = 0;
        this.index = 0;
        this.column = 0;
        this.slot = 0;
        this.tier = 0;
        this.option = 0;
        this.offset = 0;
        switch (newState) {
            case 0: {
                Controller.playSound();
                this.scroll = 0;
                break;
            }
            case 3: {
                this.resetList();
                break;
            }
            case 4: {
                // The form page opens on the worn form: index is equipped[1] - 1, or 0 when
                // equipped[1] is negative. offset becomes 1 when form 4 is worn.
                if (Player.equipped[1] == 4) {
                    this.offset = 1;
                }
                this.index = ((Player.equipped[1] < 0) ? 0 : (Player.equipped[1] - 1));
                break;
            }
            case 5: {
                this.initList();
                break;
            }
            case 6: {
                this.loadItems(0);
                break;
            }
            default:
                break;
        }
        MenuScreen.needsRedraw = true;
    }

    /**
     * Paints the current page only while needsRedraw is set. Each page's sub-state box is drawn
     * after the page, so it sits on top.
     */
    public final void draw(final Graphics graphics) {
        if (!MenuScreen.needsRedraw) {
            return;
        }
        switch (state) {
            case 0: {
                // Side bar rows are drawn at y 72 + 43 * n. The selected row gets an extra tile
                // shifted right by scroll and clipped to x 238 and beyond, with its base tile
                // drawn over it, so the extra part appears to slide out.
                int cursor = this.cursor;
                for (int b36 = 0; b36 < 7; ++b36) {
                    if (b36 == cursor) {
                        Draw.setClipping(true);
                        Draw.clipRect(238, 0, 640, 360);
                        MenuScreen.uiTiles.draw(graphics, b36 + 9, 217 + this.scroll, 72 + b36 * 43);
                        Draw.setClipping(false);
                        MenuScreen.uiTiles.draw(graphics, b36 + 2, 217, 72 + b36 * 43);
                    } else {
                        MenuScreen.uiTiles.draw(graphics, b36 + 2, 215, 72 + b36 * 43);
                    }
                }
                break;
            }
            // Status page: two equipment rows with descriptions, level and rank, six counters,
            // four stats, the MP and HP bars, and an animated preview.
            case 1: {
                this.drawTabs(graphics, 0);
                for (int b24 = 0; b24 < 2; ++b24) {
                    MenuScreen.uiTiles.draw(graphics, 36, 320, 178 + b24 * 54);
                    Draw.drawPanel(graphics, 369, 142 + b24 * 54, 53, 23, true);
                    Draw.drawPanel(graphics, 222, 134 + b24 * 54, 38, 38, false);
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[1][b24], (b24 == this.index) ? 1 : 0, 396, 154 + b24 * 54, 2);
                    MenuScreen.glyphs.draw(graphics, 25 - b24, 257, 169 + b24 * 54);
                }
                // Level 28 gives 27 / 9 = 3 and 27 % 9 = 0, which select spriteTable[1][11] and
                // [1][15]. Rank r selects [1][24 + r].
                Draw.drawIcon(graphics, MenuScreen.spriteTable[1][8 + (Player.level - 1) / 9], 2, 306, 75, 1);
                Draw.drawIcon(graphics, MenuScreen.spriteTable[1][15 + (Player.level - 1) % 9], 2, 294, 75, 2);
                Draw.drawIcon(graphics, MenuScreen.spriteTable[1][24], 2, 324, 105, 2);
                Draw.drawIcon(graphics, MenuScreen.spriteTable[1][24 + Player.getRank()], 2, 294, 105, 2);
                this.drawPanelBorder(graphics, 1, 53, 23, 369, 142 + this.index * 54);
                for (int b25 = 0; b25 < 2; ++b25) {
                    for (int b26 = 0; b26 < 3; ++b26) {
                        graphics.setColor(2237484);
                        graphics.fillRoundRect(210 + b26 * 75, 240 + b25 * 36, 70, 23, 23, 23);
                        graphics.setColor(12434894);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[1][2 + b25 * 3 + b26], -1, 232 + b26 * 75, 252 + b25 * 36, 2);
                        // Each counter shows inventory.countOf for the matching equipSlots code,
                        // three per row.
                        Draw.drawNumber(graphics, Player.inventory.countOf((byte) this.equipSlots[b25 * 3 + b26]), 262 + b26 * 75, 252 + b25 * 36, 2, 3);
                    }
                    Draw.drawIcon(graphics, Item.itemIcons[1][b25 << 1], 6, 260, 134 + b25 * 54, 0);
                    for (int b27 = 0; b27 < Item.itemIcons[1][(b25 << 1) + 1].length; ++b27) {
                        Draw.drawGlyph(graphics, Item.itemIcons[1][(b25 << 1) + 1][b27], 6, 260 + b27 % 9 * 12, 147 + b25 * 54 + b27 / 9 * 12);
                    }
                }
                for (int b28 = 0; b28 < 4; ++b28) {
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[1][b28 + 2], 6, 260 + b28 % 2 * 52, 146 + b28 / 2 * 12, 0);
                    // The stats shown are Item.statValue(7), (9), (11) and (13), laid out two by
                    // two.
                    Draw.drawNumber(graphics, Item.statValue(7 + b28 * 2), 285 + b28 % 2 * 52, 149 + b28 / 2 * 12, 2, 0);
                }
                MenuScreen.uiTiles.draw(graphics, 1, 219, 122);
                drawStatBar(graphics, 0, 350, 90);
                drawStatBar(graphics, 1, 350, 120);
                // The preview frame is animTick / 3, so frames 0..3 for ticks 0..9. While
                // inventory.kind is 7, the preview holds frame 0.
                if (Player.inventory != null) {
                    if (Player.inventory.kind == 7) {
                        this.animTick = 0;
                    }
                    Player.inventory.drawStack(graphics, 1, this.animTick / 3, 243 + Controller.offsetX, 120 + Controller.offsetY);
                    ++this.animTick;
                    if (this.animTick > 9) {
                        this.animTick = 0;
                    }
                }
                switch (subState) {
                    // Upgrade preview. Each stat gain is base * (level + 1) * 10 / 100, so base 50
                    // at level 2 gives 15. The numbers shown are level + 1, level + 2, and a cost
                    // of level + 1, the same amount update checks for.
                    case 1: {
                        this.drawDialogBox(graphics, 240, 100, 160, 160, true);
                        Draw.drawIcon(graphics, Item.itemIcons[1][0], 3, 322, 135, 0);
                        Draw.drawPanel(graphics, 285, 109, 38, 38, false);
                        MenuScreen.glyphs.draw(graphics, 25, 320, 144);
                        MenuScreen.glyphs.draw(graphics, 30, 332, 166);
                        for (int b33 = 0; b33 < 4; ++b33) {
                            Draw.drawIcon(graphics, MenuScreen.spriteTable[1][b33 + 2], 3, 255 + b33 % 2 * 65, 172 + b33 / 2 * 15, 0);
                            MenuScreen.glyphs.draw(graphics, 30, 295 + b33 % 2 * 65, 186 + b33 / 2 * 15);
                            Draw.drawNumber(graphics, Item.itemStats[1][0][7 + b33 * 2] * (Player.equipment[0][3] + 1) * 10 / 100, 297 + b33 % 2 * 65, 175 + b33 / 2 * 15, 1, 0);
                        }
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[1][34], 3, 270, 205, 0);
                        graphics.setColor(16711680);
                        Draw.drawNumber(graphics, Player.equipment[0][3] + 1, 292, 154, 7, 0);
                        Draw.drawNumber(graphics, Player.equipment[0][3] + 2, 344, 154, 7, 17);
                        Draw.drawNumber(graphics, Player.equipment[0][3] + 1, 344, 205, 7, 0);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[1][36], 3, 352, 205, 0);
                        Draw.drawIcon(graphics, Item.itemIcons[4][0], 3, 262, 217, 0);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[1][35], 3, 310, 217, 0);
                        for (int b34 = 0; b34 < 2; ++b34) {
                            Draw.drawIcon(graphics, MenuScreen.spriteTable[1][37], 3, 304 + b34 * 48, 154, 0);
                        }
                        break;
                    }
                    case 2: {
                        this.drawDialogBox(graphics, 240, 100, 160, 160, true);
                        break;
                    }
                    default:
                        break;
                }
                drawGold(graphics, 307, 318);
                break;
            }
            // Crafting page: five rows of two recipes each, where recipe number = (offset + row) *
            // 2 + column.
            case 2: {
                this.drawTabs(graphics, 1);
                graphics.setColor(2237484);
                graphics.fillRect(210, 60, 220, 188);
                MenuScreen.drawScrollbar(graphics, 188, this.index + this.offset, 9, 414, 60);
                Draw.drawFrame(graphics, 210, 60, 220, 188, false);
                MenuScreen.uiTiles.draw(graphics, 36, 319, 302);
                for (int b20 = 0; b20 < 5; ++b20) {
                    graphics.setColor(8395583);
                    graphics.drawRect(215, 68 + b20 * 35, 197, 30);
                    graphics.drawLine(270, 68 + b20 * 35, 270, 98 + b20 * 35);
                    for (int b21 = 0; b21 < 2; ++b21) {
                        graphics.setColor(6519725);
                        graphics.drawRect(275 + b21 * 67, 70 + b20 * 35, 25, 25);
                        // Names are recipeGlyphs[recipe * 2] and descriptions recipeGlyphs[recipe
                        // * 2 + 1]. Example: offset 1, row 2, column 1 gives recipe 7 and name
                        // index 14.
                        Draw.drawIcon(graphics, GameData.recipeGlyphs[(this.offset << 1) + b21 + (b20 << 1) << 1], (this.index == b20 && this.column == b21) ? 3 : 0, 303 + b21 * 67, 76 + b20 * 35, 0);
                        if (Player.craftData[(this.offset + b20 << 1) + b21][0] != -1) {
                            drawItemSlot(graphics, 3, (this.offset << 1) + b21 + (b20 << 1), 302 + b21 * 67, 97 + b20 * 35);
                        }
                    }
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[12][this.offset + b20], (this.index == b20) ? 3 : 0, 217, 78 + b20 * 35, 0);
                }
                // Row 0's description and materials are hidden while its recipe is locked, that is
                // while cooldowns[7] is 0 or more.
                if (PurchaseMenu.cooldowns[7] < 0 || this.offset + this.index != 0) {
                    for (int b22 = 0; b22 < GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1].length; ++b22) {
                        Draw.drawGlyph(graphics, GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1][b22], 3, 219 + b22 % 17 * 12, 258 + b22 / 17 * 12);
                    }
                } else {
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[0][7], 3, 219, 258, 0);
                }
                // Materials are drawn below the description, and each 17-glyph line of the
                // description pushes them down 12 pixels. Owned amounts use the current colour;
                // short ones use the colour set just before them.
                for (int b23 = 0; b23 < Player.craftData[(this.offset + this.index << 1) + this.column][1]; ++b23) {
                    if ((PurchaseMenu.cooldowns[7] >= 0 && this.offset + this.index == 0) || Player.craftData[(this.offset + this.index << 1) + this.column][0] == -1) {
                        continue;
                    }
                    if (Player.getInstance().hasCount(2, Player.craftData[(this.offset + this.index << 1) + this.column][2 + (b23 << 1)], Player.craftData[(this.offset + this.index << 1) + this.column][3 + (b23 << 1)])) {
                        Draw.drawIcon(graphics, Item.itemIcons[2][Player.craftData[(this.offset + this.index << 1) + this.column][2 + (b23 << 1)] << 1], 3, 219 + b23 * 62, 180 + GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1].length / 17 * 12 + 78 + 12, 0);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[11][0], 3, 259 + b23 * 62, 258 + GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1].length / 17 * 12 + 12, 0);
                        Draw.drawNumber(graphics, Player.craftData[(this.offset + this.index << 1) + this.column][3 + (b23 << 1)], 267 + b23 * 62, 258 + GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1].length / 17 * 12 + 12, 7, 0);
                    } else {
                        graphics.setColor(16711680);
                        Draw.drawIcon(graphics, Item.itemIcons[2][Player.craftData[(this.offset + this.index << 1) + this.column][2 + (b23 << 1)] << 1], -1, 219 + b23 * 62, 180 + GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1].length / 17 * 12 + 78 + 12, 0);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[11][0], -1, 259 + b23 * 62, 258 + GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1].length / 17 * 12 + 12, 0);
                        Draw.drawNumber(graphics, Player.craftData[(this.offset + this.index << 1) + this.column][3 + (b23 << 1)], 267 + b23 * 62, 258 + GameData.recipeGlyphs[((this.offset << 1) + this.column + (this.index << 1) << 1) + 1].length / 17 * 12 + 12, 7, 0);
                    }
                }
                // The recipe cell gets a pulsing border on the list and a plain one while the
                // timing box is open. The row name always gets a plain border.
                this.drawPanelBorder(graphics, (this.subState == 0) ? 0 : 2, 26, 26, 275 + this.column * 67, 70 + this.index * 35);
                this.drawPanelBorder(graphics, 2, 55, 30, 215, 68 + this.index * 35);
                switch (subState) {
                    // The timing box repeats the zones that update checks: green of barWidth
                    // centred on 320, an inner 15%, and the marker at barPos.
                    case 1: {
                        this.drawDialogBox(graphics, 240, 100, 160, 160, true);
                        graphics.setColor(11346242);
                        graphics.fillRect(255, 210, 130, 8);
                        graphics.setColor(6519725);
                        graphics.drawRect(255, 210, 130, 8);
                        MenuScreen.uiTiles.draw(graphics, 37, 272, 197);
                        graphics.setColor(65280);
                        graphics.fillRect(320 - (this.barWidth >> 1), 211, this.barWidth, 7);
                        graphics.setColor(8855416);
                        graphics.fillRect(320 - (this.barWidth >> 1) * 15 / 100, 211, this.barWidth * 15 / 100, 7);
                        MenuScreen.uiTiles.drawAt(graphics, this.barPos, 220, 0);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Shop page. The stock tab draws every stock item from the grid origin; the bag tab
            // draws only the four bag rows starting at offset.
            case 3: {
                this.drawTabs(graphics, 2);
                graphics.setColor(2237484);
                graphics.fillRect(210, 80, 220, 135);
                graphics.fillRect(210, 217, 220, 70);
                Draw.drawFrame(graphics, 210, 80, 220, 135, false);
                Draw.drawFrame(graphics, 210, 217, 220, 70, true);
                // The scrollbar position is offset + column and its range is count / 5 - 1.
                MenuScreen.drawScrollbar(graphics, 135, this.offset + this.column, this.count / 5 - 1, 414, 80);
                graphics.setColor(2237484);
                graphics.fillRect(212 + this.index * 111, 60, 105, 23);
                MenuScreen.uiTiles.draw(graphics, 34 + this.index, 266, 81);
                MenuScreen.uiTiles.draw(graphics, 35 - this.index, 377, 81);
                for (int n35 = 0; n35 < 4; ++n35) {
                    for (int n36 = 0; n36 < 6; ++n36) {
                        graphics.setColor(8395583);
                        graphics.drawRect(223 + n36 * 30, 87 + n35 * 30, 29, 29);
                        Draw.drawPanel(graphics, 224 + n36 * 30, 88 + n35 * 30, 28, 28, false);
                    }
                }
                for (int n37 = 0; n37 < 2; ++n37) {
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[6][n37], (this.index == n37) ? 2 : 4, 265 + n37 * 111 - ((this.index == n37) ? 0 : 2), 71 + ((this.index == n37) ? 0 : 1), 2);
                }
                if (this.index == 0) {
                    for (byte n38 = 0; n38 < this.count; ++n38) {
                        // Stock cells are laid out by their own position, 6 per row, without
                        // applying offset.
                        drawItemSlot(graphics, GameData.itemSlots[0][n38][0], GameData.itemSlots[0][n38][1], 252 + n38 % 6 * 30, 116 + n38 / 6 * 30);
                    }
                    this.selectedId = GameData.itemSlots[0][this.column * 6 + this.slot][0];
                    this.selectedLevel = GameData.itemSlots[0][this.column * 6 + this.slot][1];
                } else {
                    // The bag tab draws only the 24 cells of rows offset to offset + 3, stopping
                    // at count: offset 1 with count 30 draws positions 6 to 29.
                    int end = this.count;
                    if ((this.offset + 4) * 6 < this.count) {
                        end = (this.offset + 4) * 6;
                    }
                    for (int n39 = this.offset * 6; n39 < end; ++n39) {
                        this.drawItemCard(graphics, Player.bags[1][n39][0], Player.bags[1][n39][1], Player.bags[1][n39][2], 252 + n39 % 6 * 30, 116 + (n39 / 6 - this.offset) * 30);
                    }
                    final short[] entry = Player.bags[1][(this.column + this.offset) * 6 + this.slot];
                    this.selectedId = entry[0];
                    this.selectedLevel = entry[1];
                }
                if (this.count > 0) {
                    MenuScreen.drawTile(graphics, this.selectedId, this.selectedLevel, 225, 225, 0);
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[8][8], 3, 320, 225, 0);
                    // The price shown is base * 15 / 10 for stock and base * 15 / 15 for the bag,
                    // matching the buy and sell prices: base 20 shows 30 and 20.
                    Draw.drawNumber(graphics, Item.itemStats[this.selectedId][this.selectedLevel][2] * 15 / ((this.index == 0) ? 10 : 15), 345, 225, 7, 0);
                    if (this.selectedId != 0) {
                        graphics.setColor(Item.colorOf(this.selectedId, this.selectedLevel));
                        for (int n41 = 0; n41 < Item.itemIcons[this.selectedId][(this.selectedLevel << 1) + 1].length; ++n41) {
                            Draw.drawGlyph(graphics, Item.itemIcons[this.selectedId][(this.selectedLevel << 1) + 1][n41], -1, 219 + n41 % 17 * 12, 240 + n41 / 17 * 12);
                        }
                    }
                }
                drawGold(graphics, 307, 308);
                // animTick cycles 0..5 on this page and drives the arrow nudge below.
                ++this.animTick;
                if (this.animTick > 5) {
                    this.animTick = 0;
                }
                switch (subState) {
                    case 0: {
                        this.drawPanelBorder(graphics, 2, 74, 16, 227 + this.index * 111, 62);
                        break;
                    }
                    case 1: {
                        this.drawPanelBorder(graphics, 1, 27, 27, 224 + this.slot * 30, 88 + this.column * 30);
                        break;
                    }
                    case 2: {
                        this.drawPanelBorder(graphics, 2, 27, 27, 224 + this.slot * 30, 88 + this.column * 30);
                        // The option box is centred on y 180. With four options its top is 180 -
                        // 36 - 20 = 124 and its height 4 * 18 + 34 = 106, with labels at 150, 168,
                        // 186 and 204.
                        this.drawDialogBox(graphics, 290, 180 - MenuScreen.optionMap[this.tier].length * 18 / 2 - 20, 60, MenuScreen.optionMap[this.tier].length * 18 + 34, false);
                        this.drawPanelBorder(graphics, 2, 26, 14, 306, 180 - MenuScreen.optionMap[this.tier].length * 18 / 2 - 2 + this.option * 18);
                        for (int b15 = 0; b15 < MenuScreen.optionMap[this.tier].length; ++b15) {
                            Draw.drawIcon(graphics, MenuScreen.spriteTable[8][MenuScreen.optionMap[this.tier][b15]], (this.option == b15) ? 3 : 0, 320, 180 - MenuScreen.optionMap[this.tier].length * 18 / 2 + 6 + b15 * 18, 2);
                        }
                        break;
                    }
                    case 3: {
                        this.drawPanelBorder(graphics, 2, 27, 27, 224 + this.slot * 30, 88 + this.column * 30);
                        this.drawDialogBox(graphics, 260, 124, 120, 106, true);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[8][7], 0, 320, 144, 2);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[8][3], 0, 290, 163, 2);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[8][4], 0, 290, 181, 2);
                        Draw.drawNumber(graphics, this.quantity, 337, 163, 1, 3);
                        Draw.drawNumber(graphics, this.price, 337, 181, 1, 3);
                        // The arrows show whether quantity can still fall or rise before wrapping.
                        // On every fifth animTick they shift inward by 2 pixels.
                        if (this.quantity > 1) {
                            Draw.drawArrow(graphics, 315 + ((this.animTick % 5 == 0) ? 2 : 0), 158, 5, 0);
                        }
                        if (this.quantity < 100) {
                            Draw.drawArrow(graphics, 357 - ((this.animTick % 5 == 0) ? 2 : 0), 158, 5, 1);
                        }
                        break;
                    }
                    case 4: {
                        this.drawPanelBorder(graphics, 2, 27, 27, 224 + this.slot * 30, 88 + this.column * 30);
                        this.drawDialogBox(graphics, 260, 124, 120, 106, true);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[8][2], 0, 320, 144, 2);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[8][3], 0, 290, 163, 2);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[8][4], 0, 290, 181, 2);
                        Draw.drawNumber(graphics, this.quantity, 337, 163, 1, 3);
                        Draw.drawNumber(graphics, this.price, 337, 181, 1, 3);
                        if (this.quantity > 1) {
                            Draw.drawArrow(graphics, 315 + ((this.animTick % 5 == 0) ? 5 : 0), 158, 5, 0);
                        }
                        if (this.quantity < this.itemList[2]) {
                            Draw.drawArrow(graphics, 357 - ((this.animTick % 5 == 0) ? 5 : 0), 158, 5, 1);
                        }
                        break;
                    }
                    case 6: {
                        this.drawDialogBox(graphics, 253, 125, 135, 62, false);
                        this.drawQuickSlots(graphics, 168, this.choice);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Form page: four form tiles, the chosen form's title and two description blocks from
            // formGlyphs[3 * index] to formGlyphs[3 * index + 2], and the preview over the worn
            // form.
            case 4: {
                this.drawTabs(graphics, 3);
                graphics.setColor(2237484);
                for (int b14 = 0; b14 < 4; ++b14) {
                    graphics.fillRoundRect(210 + b14 * 57, 78, 50, 50, 10, 10);
                    MenuScreen.glyphs.draw(graphics, b14 + 26, 257 + b14 * 57, 127);
                    MenuScreen.uiTiles.draw(graphics, 1, 210 + b14 * 57, 128);
                }
                MenuScreen.uiTiles.draw(graphics, 36, 320, 194);
                graphics.fillRect(210, 210, 220, 85);
                Draw.drawFrame(graphics, 210, 210, 220, 85, true);
                this.drawPanelBorder(graphics, 0, 47, 47, 211 + this.index * 57, 79);
                Draw.drawIcon(graphics, GameData.formGlyphs[3 * this.index], 3, 220, 152, 0);
                for (int b17 = 0; b17 < GameData.formGlyphs[3 * this.index + 1].length; ++b17) {
                    Draw.drawGlyph(graphics, GameData.formGlyphs[3 * this.index + 1][b17], 3, 219 + b17 % 17 * 12, 164 + b17 / 17 * 12);
                }
                for (int b18 = 0; b18 < GameData.formGlyphs[3 * this.index + 2].length; ++b18) {
                    Draw.drawGlyph(graphics, GameData.formGlyphs[3 * this.index + 2][b18], 3, 219 + b18 % 17 * 12, 217 + b18 / 17 * 12);
                }
                if (Player.inventory != null && Player.equipped[1] > 0) {
                    Player.inventory.drawStack(graphics, 1, this.animTick / 3, 232 + (Player.equipped[1] - 1) * 57 + Controller.offsetX, 128 + Controller.offsetY);
                    ++this.animTick;
                    if (this.animTick > 9) {
                        this.animTick = 0;
                    }
                }
                switch (subState) {
                    case 1: {
                        // The use box reuses optionMap[tier] with tier 0 (two entries) and
                        // highlights the entry at column.
                        this.drawDialogBox(graphics, 290, 180 - MenuScreen.optionMap[this.tier].length * 18 / 2 - 20, 60, MenuScreen.optionMap[this.tier].length * 18 + 34, false);
                        this.drawPanelBorder(graphics, 2, 26, 14, 306, 180 - MenuScreen.optionMap[this.tier].length * 18 / 2 - 2 + this.column * 18);
                        for (int b19 = 0; b19 < MenuScreen.optionMap[this.tier].length; ++b19) {
                            Draw.drawIcon(graphics, MenuScreen.spriteTable[8][MenuScreen.optionMap[this.tier][b19]], (this.column == b19) ? 3 : 0, 320, 180 - MenuScreen.optionMap[this.tier].length * 18 / 2 + 6 + b19 * 18, 2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 5: {
                this.drawTabs(graphics, 4);
                for (int b9 = 0; b9 < 4; ++b9) {
                    graphics.setColor(2237484);
                    graphics.fillRect(210, 60 + b9 * 47, 220, 44);
                    Draw.drawFrame(graphics, 210, 60 + b9 * 47, 220, 44, false);
                    Draw.drawPanel(graphics, 378, 66 + b9 * 47, 40, 21, true);
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[4][0], (this.index == b9) ? 3 : 0, 398, 77 + b9 * 47, 2);
                    GameData.uiSprite.draw(graphics, 24, 249, 91 + b9 * 47);
                    graphics.setColor(0);
                    graphics.fillRect(260, 92 + b9 * 47, 140, 6);
                    graphics.setColor(4344419);
                    for (int b10 = 0; b10 < 5; ++b10) {
                        graphics.fillRect(261 + b10 * 28, 93 + b9 * 47, 26, 4);
                    }
                    MenuScreen.glyphs.draw(graphics, b9 + 43, 252, 95 + b9 * 47);
                    GameData.uiSprite.draw(graphics, 23, 252, 94 + b9 * 47);
                }
                Draw.drawIcon(graphics, MenuScreen.spriteTable[4][2], 3, 320, 316, 2);
                Draw.drawNumber(graphics, Player.skillLevels[4], 358, 316, 1, 6);
                for (int b11 = 0; b11 < 4; ++b11) {
                    Draw.setClipping(true);
                    // Skill level bars are clipped to 140 * level / 5 pixels, so level 3 shows 84
                    // of the five 26-pixel segments' 140.
                    Draw.clipRect(260, 92 + b11 * 47, 140 * Player.skillLevels[this.itemList[b11]] / 5, 6);
                    MenuScreen.uiTiles.draw(graphics, 33, 330, 97 + b11 * 47);
                    Draw.setClipping(false);
                }
                MenuScreen.uiTiles.draw(graphics, 36, 320, 302);
                // Skill names are drawn for every entry of itemList, and the description below
                // follows the selected row.
                for (int b12 = 0; b12 < this.count; ++b12) {
                    Draw.drawIcon(graphics, GameData.skillNames[this.itemList[b12]], (this.index == b12) ? 3 : 0, 284, 77 + b12 * 47, 2);
                }
                for (int b13 = 0; b13 < GameData.skillDescriptions[this.itemList[this.index]].length; ++b13) {
                    Draw.drawGlyph(graphics, GameData.skillDescriptions[this.itemList[this.index]][b13], 3, 219 + b13 % 17 * 12, 260 + b13 / 17 * 12);
                }
                this.drawPanelBorder(graphics, (this.subState == 0) ? 1 : 2, 40, 21, 378, 66 + this.index * 47);
                switch (subState) {
                    case 1: {
                        this.drawDialogBox(graphics, 240, 100, 160, 160, true);
                        break;
                    }
                    case 2: {
                        this.drawDialogBox(graphics, 253, 125, 135, 62, false);
                        this.drawQuickSlots(graphics, 168, this.slot);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Item list page: five rows from offset, the selected entry's hint glyphs below, and
            // the tab bar above.
            case 6: {
                this.hideLeftButtonOnce();
                this.drawTabs(graphics, 5);
                graphics.setColor(2237484);
                graphics.fillRect(210, 80, 220, 150);
                graphics.fillRect(210, 232, 220, 70);
                Draw.drawFrame(graphics, 210, 80, 220, 150, false);
                Draw.drawFrame(graphics, 210, 232, 220, 70, true);
                MenuScreen.drawScrollbar(graphics, 150, this.offset + this.index, this.count - 1, 414, 80);
                graphics.setColor(2237484);
                graphics.fillRect(212 + this.column * 111, 60, 105, 23);
                MenuScreen.uiTiles.draw(graphics, 34 + this.column, 266, 81);
                MenuScreen.uiTiles.draw(graphics, 35 - this.column, 377, 81);
                for (int b5 = 0; b5 < 5; ++b5) {
                    graphics.setColor(8395583);
                    graphics.drawRect(217, 86 + b5 * 28, 191, 23);
                }
                for (int b6 = 0; b6 < 2; ++b6) {
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[5][b6], (this.column == b6) ? 2 : 4, 265 + b6 * 111 - ((this.column == b6) ? 0 : 2), 71 + ((this.column == b6) ? 0 : 1), 2);
                }
                graphics.setColor(16777215);
                for (int b7 = 0; b7 < 5; ++b7) {
                    // Ids in state -1 are drawn in a different colour from active ones. Rows past
                    // the end show spriteTable[3][12] instead.
                    if (b7 + this.offset < this.count) {
                        if (GameData.itemStates[this.itemList[b7 + this.offset]] == -1) {
                            graphics.setColor(6519725);
                        } else {
                            graphics.setColor(16777215);
                        }
                        Draw.drawIcon(graphics, GameData.itemNames[this.itemList[b7 + this.offset]], -1, 308, 98 + b7 * 28, 2);
                    } else {
                        graphics.setColor(6519725);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[3][12], -1, 308, 98 + b7 * 28, 2);
                    }
                }
                graphics.setColor(16777215);
                // The hint uses GameData.hintGlyphs for the selected id, wrapped at 17 glyphs per
                // 12-pixel line.
                if (this.index + this.offset < this.count) {
                    for (int b8 = 0; b8 < GameData.hintGlyphs[this.itemList[this.index + this.offset]].length; ++b8) {
                        Draw.drawGlyph(graphics, GameData.hintGlyphs[this.itemList[this.index + this.offset]][b8], -1, 219 + b8 % 17 * 12, 244 + b8 / 17 * 12);
                    }
                } else {
                    graphics.setColor(6519725);
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[3][12], -1, 219, 244, 0);
                }
                this.drawPanelBorder(graphics, 2, 191, 23, 217, 86 + this.index * 28);
                this.drawPanelBorder(graphics, 2, 74, 16, 227 + this.column * 111, 62);
                break;
            }
            // System page: four icon tiles, four list rows, a border on whichever group holds
            // index, and the sub-state box on top.
            case 7: {
                this.drawTabs(graphics, 6);
                for (int i = 0; i < 4; ++i) {
                    graphics.fillRoundRect(210 + i * 57, 78, 50, 50, 10, 10);
                    MenuScreen.shopGlyphs.draw(graphics, i, 235 + i * 57, 127);
                    MenuScreen.shopGlyphs.draw(graphics, ((this.index == i) ? 8 : 4) + i, 235 + i * 57, 145);
                    MenuScreen.uiTiles.draw(graphics, 1, 210 + i * 57, 128);
                }
                for (int j = 0; j < 4; ++j) {
                    MenuScreen.uiTiles.draw(graphics, (j + 4 == this.index) ? 23 : 24, 320, 182 + j * 34);
                }
                if (this.index < 4) {
                    this.drawPanelBorder(graphics, 1, 47, 47, 211 + this.index * 57, 79);
                } else {
                    this.drawPanelBorder(graphics, 2, 74, 18, 283, 25 + this.index * 34);
                }
                for (int k = 0; k < 2; ++k) {
                    // animFrame parity alternates two glyph pairs, 12/13 and 14/15, on every draw.
                    MenuScreen.shopGlyphs.draw(graphics, 12 + k * 2 + this.animFrame % 2, 253 + k * 57, 93);
                }
                ++this.animFrame;
                for (int l = 0; l < 4; ++l) {
                    Draw.drawIcon(graphics, MenuScreen.spriteTable[7][l + 4], (this.index == l + 4) ? 2 : 4, 320, 171 + l * 34, 2);
                }
                switch (subState) {
                    case 1: {
                        this.drawDialogBox(graphics, 258, 138, 124, 96, false);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[0][3], 0, 320, 159, 2);
                        for (byte b4 = 0; b4 < 2; ++b4) {
                            graphics.setColor((column == b4) ? 16705972 : 10385735);
                            Draw.drawIcon(graphics, MenuScreen.spriteTable[0][b4 + 4], -1, 320, 184 + b4 * 22, 2);
                        }
                        this.drawPanelBorder(graphics, 2, 26, 14, 307, 176 + this.column * 22);
                        break;
                    }
                    case 2: {
                        this.drawVolume(graphics);
                        break;
                    }
                    case 3: {
                        this.drawLabelList(graphics, this.column);
                        break;
                    }
                    case 4: {
                        this.drawDialogBox(graphics, 258, 138, 124, 96, false);
                        Draw.drawIcon(graphics, MenuScreen.spriteTable[0][6], 0, 320, 159, 2);
                        for (byte b3 = 0; b3 < 2; ++b3) {
                            graphics.setColor((column == b3) ? 16705972 : 10385735);
                            Draw.drawIcon(graphics, MenuScreen.spriteTable[0][b3 + 4], -1, 320, 184 + b3 * 22, 2);
                        }
                        this.drawPanelBorder(graphics, 2, 26, 14, 307, 176 + this.column * 22);
                        break;
                    }
                    case 5: {
                        PurchaseMenu.getInstance().render(graphics);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Clearing the flag stops repainting until update or setState asks for it again.
        MenuScreen.needsRedraw = false;
    }

    /**
     * Help box. hideLeftButton is set before drawDialogBox so that box's button row leaves out the
     * left button; then five lines are printed starting at top.
     */
    public final void drawLabelList(final Graphics graphics, final int top) {
        this.hideLeftButtonOnce();
        this.drawDialogBox(graphics, 232, 76, 176, 208, true);
        graphics.setColor(3026497);
        graphics.fillRect(237, 112, 150, 140);
        Draw.drawFrame(graphics, 237, 112, 166, 140, false);
        drawScrollbar(graphics, 140, top, helpLabels.length - 5, 387, 112);
        Draw.drawIcon(graphics, MenuScreen.spriteTable[0][2], 1, 307, 91, 0);
        graphics.setColor(5206952);
        for (byte b = 0; b < 5; ++b) {
            if (b + top < helpLabels.length) {
                graphics.drawString(helpLabels[b + top], 320, 128 + b * 25, 17);
            }
        }
    }

    /**
     * Same layout as drawLabelList, but with Strings.helpEntries as the lines and
     * Strings.titles[4] as the title.
     */
    public final void drawHelpList(final Graphics graphics, final int top) {
        this.hideLeftButtonOnce();
        this.drawDialogBox(graphics, 232, 76, 176, 208, true);
        graphics.setColor(3026497);
        graphics.fillRect(237, 112, 150, 140);
        Draw.drawFrame(graphics, 237, 112, 166, 140, false);
        drawScrollbar(graphics, 140, top, Strings.helpEntries.length - 5, 387, 112);
        Draw.drawIcon(graphics, Strings.titles[4], 1, 307, 91, 0);
        graphics.setColor(5206952);
        for (byte b = 0; b < 5; ++b) {
            if (b + top < Strings.helpEntries.length) {
                graphics.drawString(Strings.helpEntries[b + top], 320, 128 + b * 25, 17);
            }
        }
    }

    /**
     * Draws a timing box with a fixed 50-pixel zone and moves the marker one step per call, using
     * the same rules as crafting. The green zone spans 295..345, and the inner zone starts at 317
     * and is 7 pixels wide.
     */
    public final void drawBar(final Graphics graphics) {
        this.barWidth = 50;
        this.drawDialogBox(graphics, 240, 100, 160, 160, true);
        graphics.setColor(11346242);
        graphics.fillRect(255, 210, 130, 8);
        graphics.setColor(6519725);
        graphics.drawRect(255, 210, 130, 8);
        MenuScreen.uiTiles.draw(graphics, 37, 272, 197);
        graphics.setColor(65280);
        graphics.fillRect(320 - (this.barWidth >> 1), 211, this.barWidth, 7);
        graphics.setColor(8855416);
        graphics.fillRect(320 - (this.barWidth >> 1) * 15 / 100, 211, this.barWidth * 15 / 100, 7);
        MenuScreen.uiTiles.drawAt(graphics, this.barPos, 220, 0);
        if (this.barPos >= 380 || this.barPos <= 260 || this.barTick % 20 == 0) {
            this.barForward = !this.barForward;
        }
        ++this.barTick;
        if (this.barTick % 5 == 0) {
            if (this.barSpeed < 5) {
                this.barSpeed = 5 + Assets.randomInt(0, 20);
            } else {
                this.barSpeed = 5 + Assets.randomInt(0, 10);
            }
        }
        if (this.barForward) {
            this.barPos += this.barSpeed;
        } else {
            this.barPos -= this.barSpeed;
        }
        if (this.barPos >= 380) {
            this.barPos = 380;
        }
        if (this.barPos <= 260) {
            this.barPos = 260;
        }
    }

    /**
     * Draws four quick slots 28 pixels apart. Types 0 and 8 go through drawItemSlot; anything else
     * goes through drawItemCard with the amount from Player.itemCount. Then the frame and a border
     * on selected are drawn.
     */
    private void drawQuickSlots(final Graphics graphics, final int y, final int selected) {
        GameData.uiSprite.draw(graphics, 22, 320, 168);
        for (int i = 0; i < 4; ++i) {
            switch (Player.quickSlots[i][0]) {
                case 0:
                case 8: {
                    drawItemSlot(graphics, Player.quickSlots[i][0], Player.quickSlots[i][1], 291 + i * 28, 168);
                    break;
                }
                default: {
                    this.drawItemCard(graphics, Player.quickSlots[i][0], Player.quickSlots[i][1], Player.itemCount(Player.quickSlots[i][0], Player.quickSlots[i][1]), 292 + i * 28, 169);
                    break;
                }
            }
        }
        GameData.uiSprite.draw(graphics, 5, 320, 168);
        this.drawPanelBorder(graphics, 0, 24, 24, 266 + selected * 28, 143);
        GameData.uiSprite.draw(graphics, 6, 320, 168);
    }

    /**
     * x and y are the lower-right reference: the quality square spans from (x - 26, y - 26) to (x
     * - 3, y - 3), and the glyph is drawn at (x, y).
     */
    private static void drawItemSlot(final Graphics graphics, final int type, final int id, final int x, final int y) {
        switch (type) {
            case 0: {
                return;
            }
            case 8: {
                // Type 8 entries draw the skill's glyph. Type 0 draws nothing. Other types
                // draw a square in their quality colour behind the glyph.
                MenuScreen.glyphs.draw(graphics, GameData.skills[id][5], x, y);
                return;
            }
            default: {
                graphics.setColor(TextMetrics.colors[Item.itemStats[type][id][3]]);
                graphics.fillRect(x - 26, y - 26, 24, 24);
                MenuScreen.glyphs.draw(graphics, Item.itemStats[type][id][0], x, y);
                return;
            }
        }
    }

    /**
     * Entries with a count of 0 or less are drawn as type 0, which leaves the cell empty.
     */
    private void drawItemCard(final Graphics graphics, final int type, final int id, final int count, final int x, final int y) {
        if (count > 0) {
            drawItemSlot(graphics, type, id, x, y);
            Draw.drawNumber(graphics, count, x - 6, y - 12, 5, 24);
            return;
        }
        drawItemSlot(graphics, 0, 0, x, y);
    }

    /**
     * Draws the gold icon at x 297 and the amount at x 307, with y given by the caller.
     */
    private static void drawGold(final Graphics graphics, final int x, final int y) {
        MenuScreen.uiTiles.draw(graphics, 48, 297, y + 10);
        Draw.drawNumber(graphics, Player.gold, 307, y, 1, 20);
    }

    /**
     * Bar 0 is MP, bar 1 is HP minus Player.hpOffset, and bar 2 is a second MP layout. The fill
     * width is 138 * current / max, so 30 of 60 fills 69 pixels.
     */
    private static void drawStatBar(final Graphics graphics, final int bar, final int x, final int y) {
        switch (bar) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(281, y - 6, 138, 6);
                Draw.setClipping(true);
                Draw.clipRect(281, y - 6, 138 * Player.mp / Player.maxMp(), 10);
                MenuScreen.uiTiles.draw(graphics, 31, 350, y);
                Draw.setClipping(false);
                Draw.drawFraction(graphics, Player.mp, Player.maxMp(), 350, y);
                return;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(281, y - 6, 138, 6);
                Draw.setClipping(true);
                Draw.clipRect(281, y - 6, 138 * (Player.hp - Player.hpOffset()) / Player.maxHp(), 10);
                MenuScreen.uiTiles.draw(graphics, 32, 350, y);
                Draw.setClipping(false);
                Draw.drawFraction(graphics, Player.hp - Player.hpOffset(), Player.maxHp(), 350, y);
                return;
            }
            case 2: {
                MenuScreen.uiTiles.drawTransformed(graphics, 28, 350, y, 0);
                Draw.drawFraction(graphics, Player.mp, Player.maxMp(), 384, y + 1);
                Draw.setClipping(true);
                Draw.clipRect(350, y + 2, 140 * Player.mp / Player.maxMp(), 10);
                MenuScreen.uiTiles.drawTransformed(graphics, 30, 350, y, 0);
                Draw.setClipping(false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The header button row is drawn 8 pixels inside the bottom edge when buttons is true.
     */
    public final void drawDialogBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean buttons) {
        graphics.setColor(3026497);
        graphics.fillRect(x, y, width, height);
        Draw.drawFrame(graphics, x, y, width, height, true);
        if (buttons) {
            this.drawHeaderButton(graphics, x + 8, y + height - 8, width - 16);
        }
    }

    /**
     * Same as resetFields, plus a redraw request.
     */
    public final void reset() {
        this.resetFields();
        MenuScreen.needsRedraw = true;
    }

    /**
     * Draws a 2×2 grid box where selected = col + 2 * row, with the border at (258 + 75 * col, 103
     * + 75 * row). animFrame parity animates two glyphs, as on the system page.
     */
    public final void drawGrid(final Graphics graphics, final int length, final int selected) {
        this.drawDialogBox(graphics, 232, 76, 176, 208, true);
        for (int b = 0; b < 2; ++b) {
            for (int b2 = 0; b2 < 2; ++b2) {
                graphics.fillRoundRect(257 + b * 75, 102 + b2 * 75, 50, 50, 10, 10);
                MenuScreen.shopGlyphs.draw(graphics, b + (b2 << 1), 282 + b * 75, 151 + b2 * 75);
                MenuScreen.shopGlyphs.draw(graphics, ((selected == b + (b2 << 1)) ? 8 : 4) + b + (b2 << 1), 282 + b * 75, 166 + b2 * 75);
                MenuScreen.uiTiles.draw(graphics, 1, 257 + b * 75, 152 + b2 * 75);
            }
        }
        this.drawPanelBorder(graphics, 1, 47, 47, 258 + selected % 2 * 75, 103 + selected / 2 * 75);
        for (int b3 = 0; b3 < 2; ++b3) {
            MenuScreen.shopGlyphs.draw(graphics, 12 + b3 * 2 + this.animFrame % 2, 298 + b3 * 75, 116);
        }
        ++this.animFrame;
    }

    /**
     * Volume box. hideLeftButton is set before the box so its left button is skipped, and arrows
     * appear only where the level can still move.
     */
    public final void drawVolume(final Graphics graphics) {
        this.hideLeftButtonOnce();
        this.drawDialogBox(graphics, 232, 76, 176, 208, true);
        Draw.drawIcon(graphics, MenuScreen.spriteTable[0][1], 1, 296, 96, 0);
        for (int b = 0; b < 8; ++b) {
            // Eight bars with heights 2, 4, … 16 share a bottom edge at y 182. Bars below
            // volumeLevel take the first colour.
            Draw.fillRect(graphics, (b < Dispatcher.volumeLevel) ? 16776960 : 0, 280 + b * 10 + 4, 166 + (7 - b << 1), 9, b + 1 << 1);
        }
        graphics.setColor(16711680);
        if (Dispatcher.volumeLevel != 0) {
            Draw.drawArrow(graphics, 252, 167, 8, 0);
        }
        if (Dispatcher.volumeLevel != 8) {
            Draw.drawArrow(graphics, 388, 167, 8, 1);
        }
    }

    /**
     * Draws the page frame, tab title tile page + 16, and the two bottom corner buttons.
     */
    private void drawTabs(final Graphics graphics, final int page) {
        MenuScreen.uiTiles.draw(graphics, 0, 320, 180);
        MenuScreen.uiTiles.draw(graphics, page + 16, 320, 56);
        // hideLeftButton is a one-shot flag. hideLeftButtonOnce sets it, and the next tab or header
        // draw skips the left button once and clears the flag.
        if (!this.hideLeftButton) {
            MenuScreen.uiTiles.draw(graphics, 25, 223, 330);
        } else {
            this.hideLeftButton = false;
        }
        MenuScreen.uiTiles.draw(graphics, 26, 414, 330);
    }

    // 下一次绘制时跳过左下角按钮
    private void hideLeftButtonOnce() {
        this.hideLeftButton = true;
    }

    /**
     * Draws the two buttons at y, each 12 pixels in from an end of the given width.
     */
    private void drawHeaderButton(final Graphics graphics, final int x, final int y, final int width) {
        if (!this.hideLeftButton) {
            MenuScreen.uiTiles.draw(graphics, 25, x + 12, y);
        } else {
            this.hideLeftButton = false;
        }
        MenuScreen.uiTiles.draw(graphics, 26, x + width - 12, y);
    }

    /**
     * Selection border styles: 0 and 1 pulse with flashTick, and 1 adds two inner outlines; 2 is a
     * plain rounded outline; any other style draws nothing.
     */
    public final void drawPanelBorder(final Graphics graphics, final int style, final int width, final int height, final int x, final int y) {
        switch (style) {
            case 0: {
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                // On flashTick 0 and 6 the border is drawn tight. On the other ticks it gains a
                // square and an outer rounded outline one pixel larger, which produces the pulse.
                if (this.flashTick % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                ++this.flashTick;
                if (this.flashTick > 6) {
                    this.flashTick = 0;
                    return;
                }
                return;
            }
            case 1: {
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (this.flashTick % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.setColor(16772897);
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                graphics.setColor(12999168);
                graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
                ++this.flashTick;
                if (this.flashTick > 6) {
                    this.flashTick = 0;
                    return;
                }
                return;
            }
            case 2: {
                graphics.setColor(16772897);
                graphics.drawRoundRect(x, y, width, height, 2, 2);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Scrollbar of the given height with caps at both ends. position, from 0 to range, moves the
     * thumb along the track.
     */
    private static void drawScrollbar(final Graphics graphics, final int height, final int position, final int range, final int x, final int y) {
        graphics.setColor(8395583);
        graphics.drawLine(x, y + 5, x, y + height - 5);
        graphics.drawLine(x + 12, y + 5, x + 12, y + height - 5);
        graphics.setColor(13511234);
        graphics.drawRoundRect(x + 5, y + 27, 2, height - 54, 3, 3);
        graphics.setColor(8395583);
        graphics.drawLine(x + 6, y + 28, x + 6, y + height - 28);
        MenuScreen.uiTiles.draw(graphics, 27, x, y);
        MenuScreen.uiTiles.draw(graphics, 47, x, y + height);
        // No thumb is drawn when the range is 1 or less, which also avoids dividing by 0. The
        // thumb sits at 35 + position * (height - 62) / range; with height 140, position 5 and
        // range 15 that is 35 + 26 = 61.
        if (range <= 1) {
            return;
        }
        MenuScreen.uiTiles.draw(graphics, 28, x + 2, y + 35 + position * (height - 62) / range);
    }

    /**
     * Draws a box whose look is taken from palette[style]. Styles 15 to 17, 19 and 26 draw another
     * style inside, and unknown styles draw nothing.
     */
    public final void drawColorBox(final Graphics graphics, final int style, final int x, int y, final int width, int height) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
            case 21:
            case 24: {
                // Gradient: two top lines, then each further colour i fills inward by i - 2 pixels
                // on each side, starting i pixels down. Style 3's four colours give lines at y and
                // y + 1, then fills at (x, y + 2) and (x + 1, y + 3).
                graphics.setColor(MenuScreen.palette[style][0]);
                graphics.fillRect(x, y, width, 1);
                graphics.setColor(MenuScreen.palette[style][1]);
                graphics.fillRect(x, y + 1, width, 1);
                for (int i = 2; i < MenuScreen.palette[style].length; ++i) {
                    graphics.setColor(MenuScreen.palette[style][i]);
                    graphics.fillRect(x + (i - 2), y + i, width - 2 * (i - 2), height - i);
                }
                return;
            }
            case 4:
            case 5:
            case 7:
            case 13:
            case 20:
            case 22:
            case 23:
            case 25: {
                this.drawDialogBox(graphics, x, y, width, height, false);
                return;
            }
            case 6: {
                // Bevelled box from palette[6]: fill, light edge, dark edge, inner fill, top line,
                // then three inner fills, each one pixel tighter.
                graphics.setColor(MenuScreen.palette[style][0]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(MenuScreen.palette[style][1]);
                graphics.fillRect(x + 1, y + 1, width - 2, 1);
                graphics.fillRect(x + 1, y + 1, 1, height - 2);
                graphics.setColor(MenuScreen.palette[style][2]);
                graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
                graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
                graphics.setColor(MenuScreen.palette[style][3]);
                graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                graphics.setColor(MenuScreen.palette[style][4]);
                graphics.fillRect(x + 4, y + 4, width - 8, 1);
                for (int j = 5; j < MenuScreen.palette[style].length; ++j) {
                    graphics.setColor(MenuScreen.palette[style][j]);
                    graphics.fillRect(x + (j - 5) + 3, y + 3 + (j - 5), width - 2 * (j - 5) - 6, height - 6 - (j - 5));
                }
                return;
            }
            case 8:
            case 9: {
                // One horizontal line per colour, so styles 8 and 9 each draw three lines.
                for (int i = 0; i < MenuScreen.palette[style].length; ++i) {
                    graphics.setColor(MenuScreen.palette[style][i]);
                    graphics.fillRect(x, y + i, width, 1);
                }
                return;
            }
            case 10:
            case 11:
            case 12: {
                // Slanted band: line k runs from x + 5 - k to x + 4 - k + width at y + k, so each
                // row shifts left by one pixel. A width of 0 or less draws nothing.
                if (width > 0) {
                    for (int k = 0; k < MenuScreen.palette[style].length; ++k) {
                        graphics.setColor(MenuScreen.palette[style][k]);
                        graphics.drawLine(x + 5 - k, y + k, x - k + 4 + width, y + k);
                    }
                    return;
                }
                break;
            }
            case 15:
            case 16:
            case 17:
            case 19: {
                // Rings start 7 pixels below y with 13 pixels less height. A row of four entries
                // gives three rings in colours [1..3], and the inner style gets a box 3 pixels in
                // from each side.
                y += 7;
                height -= 13;
                for (int l = 0; l < MenuScreen.palette[style].length - 1; ++l) {
                    graphics.setColor(MenuScreen.palette[style][l + 1]);
                    graphics.fillRect(x + l, y + l, width - (l << 1), height - (l << 1));
                }
                // After the border rings, the inner area is drawn again using the style number
                // stored in palette[style][0], shrunk by one pixel per ring on each side.
                this.drawColorBox(graphics, MenuScreen.palette[style][0], x + (MenuScreen.palette[style].length - 1), y + (MenuScreen.palette[style].length - 1), width - 2 * (MenuScreen.palette[style].length - 1), height - 2 * (MenuScreen.palette[style].length - 1));
                return;
            }
            case 26: {
                // Style 26 draws the style stored in palette[26][0], which is 25, a dialog box.
                this.drawColorBox(graphics, MenuScreen.palette[style][0], x, y, width, height);
                return;
            }
            // Styles 100 and 101 draw two nested outlines centred on (x, y) rather than anchored
            // at a corner.
            case 100: {
                graphics.setColor(16777215);
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(15914139);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                return;
            }
            case 101: {
                graphics.setColor(38539);
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(7077876);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws an item's name glyphs, itemIcons[type][id * 2], in the colour from Item.colorOf;
     * itemIcons[type][id * 2 + 1] holds the description. Type 0 draws nothing.
     */
    public static void drawTile(final Graphics graphics, final int type, final int id, final int x, final int y, final int anchor) {
        if (type == 0) {
            return;
        }
        graphics.setColor(Item.colorOf(type, id));
        Draw.drawIcon(graphics, Item.itemIcons[type][id << 1], -1, x, y, anchor);
    }

    /**
     * The count follows the name at x + name length * 12 + 12, 6 pixels below y: a 4-glyph name at
     * x 100 puts it at 160.
     */
    public final void drawTileWithCount(final Graphics graphics, final int type, final int id, final int x, final int y, final int count, final int unused) {
        drawTile(graphics, type, id, x, y, 0);
        int countX = x + Item.itemIcons[type][id << 1].length * 12;
        int countY = y + 6;
        countX += 12;
        Draw.drawSymbol(graphics, 3, countX, countY, 1, 10);
        Draw.drawNumber(graphics, count, countX, countY, 1, 6);
    }

    /**
     * Loading screen: black fill, the centred picture, the bar image revealed from y 104, and then
     * the current tip.
     */
    public final void drawLoadingScreen(final Graphics graphics, final int progress) {
        Draw.fillRect(graphics, 0, 0, 0, 640, 360);
        graphics.drawImage(this.loadingImage, 320, 180, 3);
        // progress runs 0..10. The clip shows progress * 152 / 10 pixels of the bar image, so
        // progress 5 reveals 76 pixels.
        graphics.setClip(0, 104, 640, progress * 152 / 10);
        graphics.drawImage(this.loadingBar, 320, 180, 3);
        graphics.setClip(0, 0, 640, 360);
        graphics.setColor(16777215);
        // Tips wrap at 634 / charWidth glyphs per line. A tip shorter than 634 pixels is centred
        // on 320; a longer one starts at x 3, and the block is raised 8 pixels once it has a full
        // line. Example: charWidth 12 gives 52 per line, and a 30-glyph tip starts at 320 - 180 =
        // 140.
        final byte perLine = (byte) (634 / TextMetrics.charWidth);
        for (byte i = 0; i < Controller.tipLines[Controller.tipIndex].length; ++i) {
            graphics.drawChar(Controller.tipLines[Controller.tipIndex][i], 320 - ((Controller.tipLines[Controller.tipIndex].length * TextMetrics.charWidth < 634) ? (Controller.tipLines[Controller.tipIndex].length * TextMetrics.charWidth / 2) : 317) + TextMetrics.charWidth * (i % perLine), 280 - ((Controller.tipLines[Controller.tipIndex].length / perLine > 0) ? 8 : 0) + TextMetrics.lineHeight * (i / perLine), 20);
        }
    }

    /**
     * Starts the destination picker. It counts the known destinations, finds the one on the
     * current map, fills itemList, and sets selectedId and selectedLevel for entry 0.
     */
    public final void enter() {
        MenuScreen.needsRedraw = true;
        Controller.selecting = true;
        count = 0;
        index = -1;
        for (int i = 0; i < GameData.destinations.length; ++i) {
            if (GameData.destinationKnown[i]) {
                ++count;
                if (GameData.destinations[i][0] == GameData.currentMap) {
                    index = i;
                }
            }
        }
        itemList = new short[count];
        // Position 0 of the list is reserved for the current map's destination, or for destination
        // 0 when none matches. The rest follow in table order.
        if (index == -1) {
            itemList[0] = 0;
        } else {
            itemList[0] = (short) index;
        }
        count = 1;
        for (short j = 0; j < GameData.destinations.length; ++j) {
            if (GameData.destinationKnown[j] && j != itemList[0]) {
                itemList[count] = j;
                ++count;
            }
        }
        index = 0;
        // Both values halve field 0 or 1 of the entry and quarter field 2 or 3. Fields 100, 60,
        // 200, 40 give -320 + 50 + 50 = -220 and -196 + 30 + 10 = -156.
        selectedId = -320 + (GameData.destinations[itemList[index]][0] >> 1) + (GameData.destinations[itemList[index]][2] >> 2);
        selectedLevel = -196 + (GameData.destinations[itemList[index]][1] >> 1) + (GameData.destinations[itemList[index]][3] >> 2);
    }

    /**
     * One tick of the destination picker. It returns the chosen map id on confirm, or -1
     * otherwise. Keys 8 and 4 clamp at the ends rather than wrapping, and keys 4112 and 8192 both
     * clear Controller.selecting.
     */
    public final int selectItem() {
        if (Input.keyState != 0) {
            MenuScreen.needsRedraw = true;
        }
        if (Input.isPressed(8)) {
            --index;
            index = ((index < 0) ? 0 : index);
            selectedId = -320 + (GameData.destinations[itemList[index]][0] >> 1) + (GameData.destinations[itemList[index]][2] >> 2);
            selectedLevel = -196 + (GameData.destinations[itemList[index]][1] >> 1) + (GameData.destinations[itemList[index]][3] >> 2);
        } else if (Input.isPressed(4)) {
            ++index;
            index = ((index >= count) ? (count - 1) : index);
            selectedId = -320 + (GameData.destinations[itemList[index]][0] >> 1) + (GameData.destinations[itemList[index]][2] >> 2);
            selectedLevel = -196 + (GameData.destinations[itemList[index]][1] >> 1) + (GameData.destinations[itemList[index]][3] >> 2);
        } else {
            if (Input.isPressed(4112)) {
                Controller.selecting = false;
                // Choosing the current map's entry returns -1 like a cancel. Any other entry
                // sets the target position and returns its id.
                if (GameData.destinations[itemList[index]][0] != GameData.currentMap) {
                    // posX and posY come from fields 1 and 2 of the entry, and
                    // GameData.selectedItem from field 0, the map id.
                    GameData.posX = GameData.destinations[itemList[index]][1];
                    GameData.posY = GameData.destinations[itemList[index]][2];
                    GameData.selectedItem = GameData.destinations[itemList[index]][0];
                    return GameData.destinations[itemList[index]][0];
                }
                return -1;
            }
            if (Input.isPressed(8192)) {
                Controller.selecting = false;
            }
        }
        return -1;
    }

    /**
     * Opens the story view. A script number of 0 or more loads table "/s/tt<n>.hy", and an image
     * number of 0 or more loads a backdrop. loading stays true until clearDialog.
     */
    public final void loadScript(final byte script, final byte image) {
        MenuScreen.loading = true;
        if (script >= 0) {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/tt").append(script).append(".hy").toString()));
            try {
                scriptLines = Assets.readTable(dataInputStream);
                dataInputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            scrollLimit = 0;
            // The budget is five ticks per glyph, matching one glyph every five ticks at normal
            // speed: lines of 10 and 6 glyphs give 80.
            for (int i = 0; i < scriptLines.length; ++i) {
                scrollLimit += scriptLines[i].length * 5;
            }
            lineIndex = 0;
            charIndex = 0;
        } else {
            // Without a script the view lasts 60 ticks and then waits for confirm.
            scrollLimit = 60;
        }
        scrollPos = 0;
        if (image >= 0) {
            bgImage = Assets.loadImage(new StringBuffer().append("/u/tt").append(image).toString());
        }
    }

    /**
     * Draws the story view: a dimming overlay, the backdrop, the current page of text, and a
     * corner glyph.
     */
    public final void drawDialog(final Graphics graphics) {
        final int[] array = new int[576];
        for (int i = 0; i < array.length; ++i) {
            array[i] = -1879048192;
        }
        // A 24×24 block of one ARGB value, drawn with alpha processing, is tiled 27 × 16 times to
        // cover 648 × 384 pixels.
        for (int j = 0; j < 27; ++j) {
            for (int k = 0; k < 16; ++k) {
                graphics.drawRGB(array, 0, 24, j * 24, k * 24, 24, 24, true);
            }
        }
        if (bgImage != null) {
            Draw.drawImage(graphics, bgImage, 0, 320, 180, 3);
        }
        if (scriptLines != null) {
            count = lineIndex % 5;
            offset = lineIndex / 5 * 5;
            graphics.setColor(0);
            for (int n = 0; n <= count; ++n) {
                if (n == count) {
                    for (int n2 = 0; n2 <= charIndex; ++n2) {
                        graphics.setColor(0);
                        // Each glyph is drawn four times in colour 0, shifted one pixel up, down,
                        // left and right, then once in the second colour on top, which gives an
                        // outline. Lines are centred: a 10-glyph line starts at 320 - 70 = 250
                        // with 14-pixel spacing.
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n2], -1, 320 - scriptLines[offset + n].length * 7 + n2 * 14, 132 + n * 20 - 1);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n2], -1, 320 - scriptLines[offset + n].length * 7 + n2 * 14, 132 + n * 20 + 1);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n2], -1, 320 - scriptLines[offset + n].length * 7 + n2 * 14 - 1, 132 + n * 20);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n2], -1, 320 - scriptLines[offset + n].length * 7 + n2 * 14 + 1, 132 + n * 20);
                        graphics.setColor(16777215);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n2], -1, 320 - scriptLines[offset + n].length * 7 + n2 * 14, 132 + n * 20);
                    }
                } else {
                    for (int n3 = 0; n3 < scriptLines[offset + n].length; ++n3) {
                        graphics.setColor(0);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n3], -1, 320 - scriptLines[offset + n].length * 7 + n3 * 14, 132 + n * 20 - 1);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n3], -1, 320 - scriptLines[offset + n].length * 7 + n3 * 14, 132 + n * 20 + 1);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n3], -1, 320 - scriptLines[offset + n].length * 7 + n3 * 14 - 1, 132 + n * 20);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n3], -1, 320 - scriptLines[offset + n].length * 7 + n3 * 14 + 1, 132 + n * 20);
                        graphics.setColor(16777215);
                        Draw.drawGlyph(graphics, scriptLines[offset + n][n3], -1, 320 - scriptLines[offset + n].length * 7 + n3 * 14, 132 + n * 20);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        Draw.drawIcon(graphics, MenuScreen.spriteTable[13][0], -1, 614, 347, 0);
    }

    /**
     * Advances the story view by one tick. Key 8192 ends it at once. Holding key 16 with a script
     * adds 4 to scrollPos and one glyph per tick; otherwise scrollPos grows by 1 and a glyph
     * appears every fifth tick.
     */
    public final void updateDialog() {
        // Once past the budget, a script view ends by itself, while an image-only view waits for
        // key 4112.
        if (scrollPos > scrollLimit) {
            if (scriptLines != null) {
                clearDialog();
                return;
            }
            if (Input.isPressed(4112)) {
                clearDialog();
            }
        } else {
            if (Input.isPressed(8192)) {
                clearDialog();
            } else if (Input.isKeyHeld(16) && scriptLines != null) {
                scrollPos += scrollStep << 2;
                ++charIndex;
            } else {
                scrollPos += scrollStep;
                if (scrollPos % 5 == 0) {
                    ++charIndex;
                }
            }
            // At the end of a line the next one starts. After every fifth line, or the last one,
            // the thread sleeps one second; after the last line the view is also cleared.
            if (scriptLines != null && charIndex >= scriptLines[lineIndex].length) {
                charIndex = 0;
                ++lineIndex;
                if (lineIndex % 5 == 0 || lineIndex >= scriptLines.length) {
                    if (lineIndex >= scriptLines.length) {
                        clearDialog();
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Ends the story view and drops its text and backdrop.
     */
    private void clearDialog() {
        MenuScreen.loading = false;
        bgImage = null;
        scriptLines = null;
    }

    /**
     * Opens the map shop for GameData.itemSlots[row], with count set to that row's length.
     * Controller.menuActive is set, and updateTrade clears it on key 8192.
     */
    public final void init(final int newMode, final int row) {
        mode = newMode;
        dataIndex = row;
        count = GameData.itemSlots[row].length;
        this.resetFields();
        Controller.menuActive = true;
        this.subState = 0;
    }

    /**
     * Prepares a new run of tickTimer: sets Controller.menuOpen and zeroes the timer and all five
     * counters.
     */
    public final void reinit(final int newMode, final int row) {
        mode = newMode;
        dataIndex = row;
        this.resetFields();
        Controller.menuOpen = true;
        this.timer = 0;
        for (int i = 0; i < counts.length; ++i) {
            counts[i] = 0;
        }
    }

    /**
     * Counts ticks. Every 21 calls, the current counter gains 1; when it would reach 3 it stays at
     * 2 and the next counter starts, so each counter takes 63 calls and all five take 315. Returns
     * false once the last counter is done.
     */
    public final boolean tickTimer() {
        ++this.timer;
        if (this.timer > 20) {
            ++this.counts[this.timerIndex];
            this.timer = 0;
            if (this.counts[this.timerIndex] > 2) {
                this.counts[this.timerIndex] = 2;
                ++this.timerIndex;
            }
        }
        if (this.timerIndex == this.counts.length) {
            return false;
        }
        return true;
    }

    /**
     * Map shop input: 0 item grid, 1 quantity box, 2 PurchaseMenu. An item's position is index * 6
     * + column, where index is the row.
     */
    public final void updateTrade() {
        switch (subState) {
            case 0: {
                if (Input.isPressed(8)) {
                    index = ((--index < 0) ? 0 : index);
                    return;
                }
                if (Input.isPressed(4)) {
                    // Down moves only when an item exists below. Right moves only when a later
                    // item exists, wrapping column 5 to 0 in the same row. Left from column 0
                    // wraps to 5 when that cell holds an item, and otherwise stays at 0.
                    if ((index + 1) * 6 + column < count) {
                        ++index;
                    }
                    return;
                }
                if (Input.isPressed(2)) {
                    column = ((--column < 0) ? ((index * 6 + 5 < count) ? 5 : 0) : column);
                    return;
                }
                if (Input.isPressed(1)) {
                    if (index * 6 + column < count - 1) {
                        column = ((++column > 5) ? 0 : column);
                    }
                    return;
                }
                if (Input.isPressed(4112) && index * 6 + column < count) {
                    subState = 1;
                    slot = 1;
                    // Quantity starts at 1, and tier holds the total: base * 20 in mode 0, base
                    // otherwise. Base 3 gives 60, and 5 units give 300.
                    tier = Item.itemStats[GameData.itemSlots[dataIndex][index * 6 + column][0]][GameData.itemSlots[dataIndex][index * 6 + column][1]][2] * ((mode == 0) ? 20 : 1);
                    return;
                }
                if (Input.isPressed(8192)) {
                    Controller.menuActive = false;
                    return;
                }
                return;
            }
            case 1: {
                if (Controller.cancelPending) {
                    if (Input.isPressed(12304)) {
                        Controller.cancelPending = false;
                        // After a message, option 1 opens PurchaseMenu with keyTwo and waits in
                        // subState 2, and option 2 returns to the grid.
                        switch (option) {
                            case 1: {
                                subState = 0;
                                PurchaseMenu.getInstance().pressKey(PurchaseMenu.keyTwo, 2);
                                Controller.purchaseActive = true;
                                subState = 2;
                                return;
                            }
                            case 2: {
                                subState = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (Input.isPressed(2)) {
                    // Quantity wraps within 1..100, and tier is recomputed from it on every step.
                    slot = ((--slot <= 0) ? 100 : slot);
                    tier = slot * Item.itemStats[GameData.itemSlots[dataIndex][index * 6 + column][0]][GameData.itemSlots[dataIndex][index * 6 + column][1]][2] * ((mode == 0) ? 20 : 1);
                    return;
                }
                if (Input.isPressed(1)) {
                    slot = ((++slot > 100) ? 1 : slot);
                    tier = slot * Item.itemStats[GameData.itemSlots[dataIndex][index * 6 + column][0]][GameData.itemSlots[dataIndex][index * 6 + column][1]][2] * ((mode == 0) ? 20 : 1);
                    return;
                }
                if (Input.isPressed(4112)) {
                    // Only mode 0 buys. Short gold sets option 1; a purchase takes the gold, adds
                    // the units, and sets option 2.
                    switch (mode) {
                        case 0: {
                            if (Player.gold < tier) {
                                DialogueView.getInstance().setText(5, "金钱不足！".toCharArray());
                                option = 1;
                                return;
                            }
                            DialogueView.getInstance().setText(5, "购买成功！".toCharArray());
                            Player.addGold(-tier);
                            Player.getInstance().addEntry(Item.makeEntry(GameData.itemSlots[dataIndex][index * 6 + column][0], GameData.itemSlots[dataIndex][index * 6 + column][1], slot));
                            option = 2;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (Input.isPressed(8192)) {
                    subState = 0;
                    return;
                }
                return;
            }
            case 2: {
                if (!PurchaseMenu.getInstance().handleKeys()) {
                    Controller.purchaseActive = false;
                    Controller.playSound();
                    subState = 0;
                }
                return;
            }
            default:
                break;
        }
    }

    /** The shop of a map, as init and updateTrade run it: the stock, then the quantity and the price. */
    public final void drawTrade(final Graphics graphics) {
        this.drawDialogBox(graphics, 210, 76, 220, 208, true);
        for (int i = 0; i < count; ++i) {
            drawItemSlot(graphics, GameData.itemSlots[dataIndex][i][0], GameData.itemSlots[dataIndex][i][1], 252 + i % 6 * 30, 116 + i / 6 * 30);
        }
        // The border cell at (224 + 30 * column, 88 + 30 * index) surrounds the item drawn at (252
        // + 30 * column, 116 + 30 * row), because drawItemSlot fills up and to the left of its
        // point.
        this.drawPanelBorder(graphics, (subState == 0) ? 1 : 2, 27, 27, 224 + column * 30, 88 + index * 30);
        drawGold(graphics, 307, 250);
        if (subState == 1) {
            this.drawDialogBox(graphics, 260, 124, 120, 106, true);
            Draw.drawIcon(graphics, MenuScreen.spriteTable[8][7], 0, 320, 144, 2);
            Draw.drawIcon(graphics, MenuScreen.spriteTable[8][3], 0, 290, 163, 2);
            Draw.drawIcon(graphics, MenuScreen.spriteTable[8][4], 0, 290, 181, 2);
            Draw.drawNumber(graphics, slot, 337, 163, 1, 3);
            Draw.drawNumber(graphics, tier, 337, 181, 1, 3);
        }
    }

    /** The destination list that enter and selectItem run: the known maps, the chosen one lit. */
    public final void drawDestinations(final Graphics graphics) {
        this.drawDialogBox(graphics, 232, 76, 176, 208, true);
        for (int i = 0; i < count; ++i) {
            // Each row shows the map name glyphs for field 0 of its entry, 25 pixels apart,
            // starting at y 100.
            Draw.drawIcon(graphics, GameData.mapGlyphs[(GameData.destinations[itemList[i]][0] << 1) + 1], (index == i) ? 3 : 0, 320, 100 + i * 25, 2);
        }
        this.drawPanelBorder(graphics, 2, 150, 22, 245, 89 + index * 25);
    }

    // 将触摸坐标转换为对应的按键码
    public final int touchToKey(final int x, final int y) {
        // Side bar: a touch on row (y - 30) / 43 returns 16 when that row is the cursor. Otherwise
        // the cursor is set one above the row and key 4 is returned, so update's increment lands
        // on it. Example: y 120 gives row 2, cursor 1, then 2.
        switch (state) {
            case 0: {
                // The touch area is 110 pixels wide on the current row and 50 elsewhere.
                if (Input.isInsideRect(x, y, 213, 30, (cursor == (y - 30) / 43) ? 110 : 50, 301)) {
                    final int row = (y - 30) / 43;
                    if (cursor == row) {
                        return 16;
                    }
                    cursor = row - 1;
                    return 4;
                }
                break;
            }
            case 4: {
                // Form page: x maps to column (x - 201) / 60, using key 1 as the step onto it.
                // Example: x 330 gives column 2.
                if (Input.isInsideRect(x, y, 200, 73, 240, 74)) {
                    final int col = (x - 201) / 60;
                    if (index == col) {
                        return 16;
                    }
                    index = col - 1;
                    return 1;
                }
                break;
            }
            case 7: {
                // Volume box: the corner area returns 8192, the left half 2 and the right half 1,
                // which are the keys adjustVolume reads.
                if (subState == 2) {
                    if (Input.isInsideRect(x, y, 370, 246, 38, 38)) {
                        return 8192;
                    }
                    if (Input.isInsideRect(x, y, 232, 135, 88, 68)) {
                        return 2;
                    }
                    if (Input.isInsideRect(x, y, 320, 135, 88, 68)) {
                        return 1;
                    }
                }
                if (subState == 0 && Input.isInsideRect(x, y, 200, 73, 240, 74)) {
                    final int col = (x - 201) / 60;
                    if (index == col) {
                        return 16;
                    }
                    index = col - 1;
                    return 1;
                }
                break;
            }
            default:
                break;
        }
        // Any other touch returns 4096 or 8192 for the two bottom corner buttons, unless
        // PurchaseMenu is in state 2 or 3; then only the lower-left area returns 8192.
        if (PurchaseMenu.getInstance().state != 2 && PurchaseMenu.getInstance().state != 3) {
            if (Input.isInsideRect(x, y, 200, 299, 40, 40)) {
                return 4096;
            }
            if (Input.isInsideRect(x, y, 400, 299, 40, 40)) {
                return 8192;
            }
            return 0;
        }
        if (Input.isInsideRect(x, y, 0, 280, 60, 80)) {
            return 8192;
        }
        return 0;
    }
}
