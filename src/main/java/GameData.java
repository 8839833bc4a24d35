/**
 * The world: maps, their events, shops, rewards, destinations and the glyph texts of the menus,
 * with the progress through it (the item log, known destinations, companions, save slots).
 */
public final class GameData {
    private static GameData instance;
    private static SaveData saveManager;
    public boolean gameOver = false;

    /** Each map's name, and its two tile sets. */
    public static final String[] mapNames = {"\u9752\u77f3\u9547", "\u843d\u65e5\u5ce1\u8c37"};
    /**
     * Map n uses tileSets[n][0] and tileSets[n][1] as TileMap's sets A and B.
     */
    public static final String[][] tileSets = {{"t0", "t1"}, {"28m", "t1"}};
    /**
     * Events of each map. Cell code 2 + k in the map file marks event k: {0 talk, line, portrait
     * group, portrait key}, {1 chest, reward set, item log entry, gold}, {2 door, map, x, y},
     * {3 shop, itemSlots row}.
     */
    public static final short[][][] events = {
            {{0, 0, 1, 0}, {1, 0, 1, 500}, {2, 1, 64, 240}, {3, 1}, {0, 1, 0, 1}, {1, 1, 2, 0}},
            {{2, 0, 688, 240}, {0, 2, 1, 1}, {1, 2, 100, 300}, {1, 3, 101, 0}},
    };
    /** What the talk events say; a backslash and a digit pick a colour (TextMetrics.colors). */
    public static final String[] lines = {
            "\u5c0f\u53cb\uff0c\u6b22\u8fce\u6765\u5230\\4\u9752\u77f3\u9547\\0\u3002\u9547\u5b50\u4e1c\u8fb9\u7684\u95e8\u901a\u5f80\\5\u843d\u65e5\u5ce1\u8c37\\0\uff0c\u90a3\u91cc\u5c71\u8def\u5d0e\u5c96\uff0c\u8def\u4e0a\u5e38\u6709\u9b54\u517d\u51fa\u6ca1\uff0c\u8d70\u4e4b\u524d\u5148\u5230\u5546\u94fa\u4e70\u4e9b\u836f\u6750\u5427\u3002\u836f\u6750\u53ef\u4ee5\u5728\u83dc\u5355\u91cc\u70bc\u6210\u4e39\u836f\uff0c\u4e39\u836f\u80fd\u6062\u590d\u751f\u547d\uff0c\u8fd8\u80fd\u589e\u52a0\u6280\u80fd\u70b9\u6570\u3002"
                    + "\\3\u7bb1\u5b50\u91cc\u7684\u4e1c\u897f\u4e5f\u522b\u5fd8\u4e86\u62ff\uff0c\u91cc\u9762\u6709\u91d1\u5e01\uff0c\u4e5f\u6709\u70bc\u836f\u7528\u7684\u6750\u6599\uff0c\u6512\u591f\u6750\u6599\u5c31\u80fd\u70bc\u51fa\u4e0a\u54c1\u4e39\u836f\uff0c\u5230\u65f6\u5019\u518d\u53bb\u5ce1\u8c37\u4e5f\u4e0d\u8fdf\u3002\\0\u4e00\u8def\u5c0f\u5fc3\u3002",
            "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\u3002",
            "\u5ce1\u8c37\u91cc\u7684\u5b9d\u7bb1\uff0c\u90fd\u662f\u524d\u4eba\u7559\u4e0b\u7684\u3002",
    };
    public static final String[] speakers = {"\u8001\u4eba", "", "\u65c5\u4eba"};
    /** Reward sets {type, id, count}: what chests give, and what setPanel shows when the bag is full. */
    public static final short[][][] rewardIcons = {{{2, 0, 3}}, {{4, 0, 1}}, {{3, 1, 2}}, {{2, 2, 5}}};
    /** Shop stock as {type, id}: row 0 is the menu's shop, row 1 the shop on map 0. */
    public static final short[][][] itemSlots = {
            {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {3, 1}, {3, 2}, {3, 4}, {4, 0}},
            {{2, 0}, {2, 1}, {3, 1}},
    };
    /** Destinations: {map, x, y, 0}. */
    public static final short[][] destinations = {{0, 200, 200, 0}, {1, 100, 240, 0}};
    /** Skills: {MP cost, power, range, cool-down, 0, glyph frame}. */
    public static final short[][] skills = {{10, 30, 2, 20, 0, 48}, {20, 60, 3, 40, 0, 49}, {30, 90, 1, 60, 0, 50}, {60, 200, 4, 90, 0, 51}};
    /** Glyph texts: skill names, skill descriptions, recipe names and descriptions, forms, maps. */
    public static final short[][] skillNames = {Item.glyphRun(100, 2), Item.glyphRun(102, 2), Item.glyphRun(104, 2), Item.glyphRun(106, 3)};
    public static final short[][] skillDescriptions = {Item.glyphRun(110, 20), Item.glyphRun(130, 24), Item.glyphRun(150, 18), Item.glyphRun(170, 30)};
    public static final short[][] recipeGlyphs = new short[40][];
    public static final short[][] formGlyphs = new short[12][];
    public static final short[][] mapGlyphs = {Item.glyphRun(60, 1), Item.glyphRun(61, 3), Item.glyphRun(64, 1), Item.glyphRun(65, 4)};
    /** The item log: names and hints of entries 1 to 99 (list 0) and 100 on (list 1). */
    public static final short[][] itemNames = new short[104][];
    public static final short[][] hintGlyphs = new short[104][];
    public static final ResourceLoader uiSprite = ResourceLoader.load("/u/ui");

    /** Item log states: 0 unseen, 1 to 98 found, -1 heard of. */
    public static byte[] itemStates;
    public static boolean[] destinationKnown;
    /** Companion slots {id, level}; id -1 is an empty slot. */
    public static short[][] companions;
    public static int currentMap;
    public static int selectedItem;
    /** Where the hero appears on entering a map, in pixels. */
    public static int posX;
    public static int posY;
    public static int saveSlot;
    /** Per save slot {used, map, level}. */
    public static int[][] saveSlots = new int[2][3];

    static {
        for (int i = 0; i < recipeGlyphs.length; i++) {
            recipeGlyphs[i] = Item.glyphRun(700 + i * 7, (i & 1) == 0 ? 3 : 22);
        }
        for (int i = 0; i < formGlyphs.length; i++) {
            formGlyphs[i] = Item.glyphRun(1000 + i * 9, i % 3 == 0 ? 3 : 17);
        }
        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i] = Item.glyphRun(1200 + i, 4);
            hintGlyphs[i] = Item.glyphRun(1400 + i, 17);
        }
        // Runs after every table above is filled, because itemStates and destinationKnown are
        // sized from itemNames and destinations.
        initData();
    }

    private GameData() {
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    public static SaveData getSaveManager() {
        if (saveManager == null) {
            saveManager = new SaveData();
        }
        return saveManager;
    }

    /** At start: the shop's purchases, and what the two save slots hold. */
    public static void load() {
        SaveData.loadShop();
        for (int i = 0; i < saveSlots.length; i++) {
            // Filled at start so the save screen can show both slots without loading a game.
            saveSlots[i] = SaveData.slotInfo(i);
        }
    }

    /** The progress of a new game. */
    public static void initData() {
        itemStates = new byte[itemNames.length];
        destinationKnown = new boolean[destinations.length];
        // Slot 0 holds companion 0 at level 1. Slot 1 is empty.
        companions = new short[][]{{0, 1}, {-1, 0}};
        currentMap = 0;
        selectedItem = 0;
        posX = 320;
        posY = 200;
    }

    /** Loads a map into TileMap and makes it a known destination. */
    public static void enterMap(int map) {
        currentMap = map;
        TileMap tiles = TileMap.getInstance();
        // The byte cast limits map numbers to 127.
        tiles.mapId = (byte) map;
        tiles.tileSetNameA = tileSets[map][0];
        tiles.tileSetNameB = tileSets[map][1];
        tiles.load();
        // A destination becomes known on its map's first visit and stays known.
        for (int i = 0; i < destinations.length; i++) {
            if (destinations[i][0] == map) {
                destinationKnown[i] = true;
            }
        }
        // Every map plays track 2, /y/2.wav.
        Dispatcher.switchTo((byte) 2);
    }

    /** Raises the hero's level, up to 63; every 20 levels another form can be chosen. */
    public static void addLevels(byte count) {
        // Level 19 gives 0 forms, 20 gives 1, and 40 to 63 give 2.
        Player.level = Math.min(63, Player.level + count);
        Player.unlocked = Math.min(2, Player.level / 20);
        Player.inventory.refresh();
    }

    /** Wears the item in its equipment slot; what was there goes to the bag. */
    public final void equip(short[] entry) {
        // Index 4 of an item's stats names its equipment slot. Type 0 in a slot means the slot is
        // empty.
        int slot = Item.itemStats[entry[0]][entry[1]][4];
        if (Player.equipment[slot][0] != 0) {
            Player.getInstance().addEntry(Item.makeEntry(Player.equipment[slot][0], Player.equipment[slot][1], 1));
        }
        // {type, id, count 1, 0}; the worn item is always a single piece.
        Player.equipment[slot] = new short[]{entry[0], entry[1], 1, 0};
        Player.inventory.refresh();
    }
}
