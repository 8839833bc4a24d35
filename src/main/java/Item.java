/**
 * Item tables. An entry (bag cell, equipment slot, shop row) is {type, id, count}. Types: 1
 * equipment, 2 materials, 3 pills (id = the recipe row that makes it), 4 upgrade stones.
 * itemStats[type][id] = {glyph frame, required level, base price, quality, equipment slot, 0,
 * use kind, value}; equipment has no use, and its stats in fields 7, 9, 11 and 13. Use kinds: 16 heals HP by value,
 * 21 restores MP, 20 adds value HP as a shield for a while (effect 23), 23 gives a skill point,
 * 25 cannot be used. Type 0 is no item: the one row of an empty bag cell.
 */
public final class Item {
    /**
     * Type 0's single row lets an empty cell {0, 0, 0} be looked up. It has only 8 fields, so
     * equipment stat fields 9 to 13 must never be read from it.
     */
    public static final short[][][] itemStats = {
            {{0, 0, 0, 0, 0, 0, 25, 0}},
            {{30, 1, 500, 1, 0, 0, 25, 50, 0, 30, 0, 20, 0, 10}, {31, 1, 800, 2, 1, 0, 25, 0, 0, 40, 0, 10, 0, 20},
                    {32, 40, 3000, 4, 1, 0, 25, 0, 0, 120, 0, 60, 0, 60}, {33, 1, 2000, 3, 2, 0, 25, 60, 0, 0, 0, 30, 0, 30},
                    {34, 60, 6000, 5, 3, 0, 25, 200, 0, 80, 0, 80, 0, 80}},
            {{35, 1, 20, 0, 0, 0, 25, 0}, {36, 1, 30, 0, 0, 0, 25, 0}, {37, 1, 60, 1, 0, 0, 25, 0}, {38, 1, 120, 2, 0, 0, 25, 0}},
            {{39, 1, 400, 5, 0, 0, 23, 1}, {40, 1, 40, 0, 0, 0, 16, 200}, {41, 1, 40, 0, 0, 0, 21, 100}, {42, 1, 90, 1, 0, 0, 20, 30},
                    {43, 1, 150, 2, 0, 0, 16, 800}, {44, 1, 200, 2, 0, 0, 23, 1}, {45, 1, 300, 3, 0, 0, 21, 600},
                    {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0},
                    {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0},
                    {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0},
                    {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0}, {40, 1, 40, 0, 0, 0, 25, 0},
                    {46, 1, 500, 4, 0, 0, 16, 30000}},
            {{47, 1, 100, 2, 0, 0, 25, 0}},
    };
    /** itemIcons[type][id << 1] is the name and [(id << 1) + 1] the description, as glyph text. */
    public static final short[][][] itemIcons = new short[itemStats.length][][];
    /** The sets that the shop's equipment entries give, as {type, id} pairs. */
    public static short[][][] equipSets;

    static {
        for (int type = 0; type < itemStats.length; type++) {
            // Two glyph runs per id: the name at id << 1 and the description right after it.
            itemIcons[type] = new short[itemStats[type].length << 1][];
            for (int id = 0; id < itemStats[type].length; id++) {
                // Example: type 3, id 2 gives glyphs 386 to 388 as the name.
                itemIcons[type][id << 1] = glyphRun(300 + type * 40 + id * 2, 3);
                // Example: type 3, id 19 (the last of its 20 rows) gives glyphs 639 to 658 as the
                // description.
                itemIcons[type][(id << 1) + 1] = glyphRun(500 + type * 40 + id, 20);
            }
        }
    }

    private Item() {
    }

    /** Placeholder glyph text: length glyphs from first on. */
    static short[] glyphRun(int first, int length) {
        short[] run = new short[length];
        for (int i = 0; i < length; i++) {
            run[i] = (short) (first + i);
        }
        return run;
    }

    public static void loadEquipSets() {
        // Each inner array lists {type, id} pairs, all of type 1 here; sets 1 and 2 give nothing.
        equipSets = new short[][][]{{{1, 2}, {1, 3}}, {}, {}, {{1, 3}}, {{1, 4}, {1, 2}}};
    }

    public static short[] makeEntry(int type, int id, int count) {
        // Each value is narrowed to a short, so a count above 32767 wraps.
        return new short[]{(short) type, (short) id, (short) count};
    }

    /** The colour of the item's quality. */
    public static int colorOf(int type, int id) {
        // Field 3 is quality. The table keeps it within 0 to 5, the indices of colors.
        return TextMetrics.colors[itemStats[type][id][3]];
    }

    /**
     * The sum of one stat field over the hero's equipment, each piece raised by 10% of its base
     * for every upgrade step.
     */
    public static int statValue(int field) {
        int total = 0;
        for (int i = 0; i < Player.equipment.length; i++) {
            short[] slot = Player.equipment[i];
            // Empty slots are skipped; reading a stat field above 7 from type 0's row would go out
            // of range.
            if (slot[0] != 0) {
                int base = itemStats[slot[0]][slot[1]][field];
                // Integer maths: base 30 at upgrade 2 gives 30 + 6 = 36; base 5 at upgrade 1 gives
                // 5 + 0.
                total += base + base * slot[3] * 10 / 100;
            }
        }
        return total;
    }
}
