/**
 * The hero's progress: level, gold, bag, equipment, skills, quick slots, forms, recipes and
 * alchemy. The values are static; reloadAll() sets them to a new game's.
 */
public final class Player {
    private static Player instance;
    /** The hero on the map. */
    public static Inventory inventory;
    public static int level;
    public static int gold;
    public static int hp;
    public static int mp;
    /** bags[1] is the bag: cells {type, id, count}, type 0 for an empty cell. */
    public static short[][][] bags;
    /** Equipment slots {type, id, count, upgrade}; slot 0 is the weapon. */
    public static short[][] equipment;
    /** Levels of the four skills, then the unspent skill points. */
    public static int[] skillLevels;
    /** Quick slots {type, id}: type 8 is a skill, 0 an empty slot. */
    public static short[][] quickSlots;
    /** The HUD's four skill buttons; [2] is 1 while the button's quick slot holds something. */
    public static short[][] skillSlots;
    /** equipped[1] is the chosen form, 1 to 4, or -1 for none. */
    public static int[] equipped;
    /** How many forms past the first can be chosen. */
    public static int unlocked;
    /** True while the hero is transformed into the chosen form (key 0). */
    public static boolean transformed;
    public static boolean inBattle;
    public static boolean actionBlocked;
    public static boolean inputLocked;
    public static int power;
    /** {uses, skill id}; id -1 while no ultimate is learned. */
    public static short[] ultimate;
    /** Recipes: {yield, material count, then (material id, amount) pairs}; yield -1 is an empty row. */
    public static short[][] craftData;
    public static int alchemyExp;
    /**
     * Cumulative thresholds: 300 exp passes the first two and gives rank 2; 4500 or more gives
     * rank 9.
     */
    private static final int[] rankExp = {100, 300, 600, 1000, 1500, 2100, 2800, 3600, 4500};

    private Player() {
    }

    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
            instance.reloadAll();
        }
        return instance;
    }

    /** A new game's hero. */
    public final void reloadAll() {
        level = 1;
        gold = 2000;
        alchemyExp = 0;
        // Every cell starts {0, 0, 0}, which is an empty cell.
        bags = new short[2][30][3];
        equipment = new short[][]{{1, 0, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        // Skill 0 starts at level 1, with two unspent skill points in the last entry.
        skillLevels = new int[]{1, 0, 0, 0, 2};
        quickSlots = new short[4][2];
        skillSlots = new short[4][3];
        equipped = new int[]{0, 1};
        unlocked = 0;
        transformed = false;
        inBattle = false;
        actionBlocked = false;
        inputLocked = false;
        power = 0;
        ultimate = new short[]{0, -1};
        craftData = new short[20][];
        // Row index is the pill id. Row 0 yields 1 pill from material 2 ×1 and material 3 ×1; row
        // 1 yields 2 from material 0 ×2.
        craftData[0] = new short[]{1, 2, 2, 1, 3, 1};
        craftData[1] = new short[]{2, 1, 0, 2};
        craftData[2] = new short[]{2, 1, 1, 2};
        craftData[3] = new short[]{1, 2, 0, 1, 1, 1};
        craftData[4] = new short[]{1, 2, 1, 2, 2, 1};
        craftData[5] = new short[]{1, 1, 2, 2};
        for (int i = 6; i < craftData.length; i++) {
            craftData[i] = new short[]{-1, 0};
        }
        // Built after equipped and transformed are set, because the constructor reads both to
        // choose the body layer.
        inventory = new PlayerInventory();
        // The hero starts full: these are the same values maxHp and maxMp return.
        hp = inventory.countOf((byte) 7);
        mp = inventory.countOf((byte) 2);
        inventory.hp = hp;
    }

    public static int maxHp() {
        return inventory.countOf((byte) 7);
    }

    public static int maxMp() {
        return inventory.countOf((byte) 2);
    }

    /** The part of hp that a shield pill (use kind 20) adds while it lasts. */
    public static int hpOffset() {
        // effects[23] is {time left, shield amount}; the shield counts only while time is left.
        return inventory.effects[23][0] > 0 ? inventory.effects[23][1] : 0;
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    public static void addExp(int amount) {
        alchemyExp += amount;
    }

    /** Alchemy rank 0 to 9. */
    public static int getRank() {
        int rank = 0;
        while (rank < rankExp.length && alchemyExp >= rankExp[rank]) {
            rank++;
        }
        return rank;
    }

    public static int itemCount(int type, int id) {
        int total = 0;
        for (int i = 0; i < bags[1].length; i++) {
            if (bags[1][i][0] == type && bags[1][i][1] == id) {
                total += bags[1][i][2];
            }
        }
        return total;
    }

    public static void setQuickSlot(int slot, int type, int id) {
        quickSlots[slot][0] = (short) type;
        quickSlots[slot][1] = (short) id;
        // Type 0 clears the button's flag, so a button shows content only while its slot holds
        // something.
        skillSlots[slot][2] = (short) (type == 0 ? 0 : 1);
    }

    public final boolean hasCount(int type, int id, int count) {
        return itemCount(type, id) >= count;
    }

    /**
     * Stacks the entry onto a cell of the same item, or puts it into the first empty cell.
     * Returns false, and leaves the bag as it was, when the bag is full.
     */
    public final boolean addEntry(short[] entry) {
        int free = -1;
        for (int i = 0; i < bags[1].length; i++) {
            // A matching cell is stacked first, even if an empty cell came earlier. Stacking adds
            // into a short, so a total past 32767 wraps.
            if (bags[1][i][0] == entry[0] && bags[1][i][1] == entry[1] && bags[1][i][2] > 0) {
                bags[1][i][2] += entry[2];
                return true;
            }
            // A cell with count 0 counts as free, whatever its type and id.
            if (free < 0 && bags[1][i][2] == 0) {
                free = i;
            }
        }
        if (free < 0) {
            return false;
        }
        // A new array, so the bag never shares the caller's entry array.
        bags[1][free] = new short[]{entry[0], entry[1], entry[2]};
        return true;
    }

    /** Takes count of the item from the bag; a cell that runs out becomes empty. */
    public final void remove(int type, int id, int count) {
        // If the bag holds less than count, whatever there is gets taken and nothing else happens.
        for (int i = 0; i < bags[1].length && count > 0; i++) {
            short[] cell = bags[1][i];
            if (cell[0] == type && cell[1] == id && cell[2] > 0) {
                int taken = Math.min(count, cell[2]);
                cell[2] -= taken;
                count -= taken;
                if (cell[2] == 0) {
                    // Type and id are cleared so the cell reads as empty and addEntry can reuse
                    // it.
                    cell[0] = 0;
                    cell[1] = 0;
                }
            }
        }
    }

    /** Uses one of the item, as its use kind says. */
    public final void use(int type, int id) {
        short[] stats = Item.itemStats[type][id];
        switch (stats[6]) {
            case 16:
                inventory.restore(stats[7]);
                break;
            case 21:
                // MP is capped at maxMp; a pill used at full MP is still consumed.
                mp = Math.min(maxMp(), mp + stats[7]);
                break;
            case 20:
                inventory.effects[23][0] = 600;
                inventory.effects[23][1] = stats[7];
                // HP is raised past its normal value; hpOffset reports the shield part of it.
                inventory.hp += stats[7];
                break;
            case 23:
                skillLevels[4] += stats[7];
                break;
            // Use kind 25, or any other kind, returns before remove, so the item is not consumed.
            default:
                return;
        }
        remove(type, id, 1);
        inventory.save();
    }
}
