import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map: position, facing, hit points, stats by kind, timed effects and the sprite
 * sheets it is drawn with.
 */
public abstract class Inventory {
    public int hp;
    public int x;
    public int y;
    /** 0 down, 1 left, 2 right, 3 up. */
    public byte facing;
    /** The current action: 0 standing, 1 walking, 7 fallen. */
    public int kind;
    /** Ticks left in which the actor cannot be hurt. */
    public int guard;
    /** Timed effects {ticks left, value}; effect 23 is the shield pill. */
    public int[][] effects = new int[24][2];
    /** The actor's own look, and the look of its chosen form. */
    public ResourceLoader defaultIcon;
    public ResourceLoader activeIcon;
    protected int[] stats = new int[12];

    /** A stat: 2 max MP, 7 max HP, 8 to 11 the four fighting stats. */
    public final int countOf(byte kind) {
        return stats[kind];
    }

    /** Works the stats out again from the level and the equipment. */
    public void refresh() {
        // At level 10: max MP 150, max HP 600, stat 8 is 50 plus the equipment's bonus.
        stats[2] = 50 + Player.level * 10;
        stats[7] = 200 + Player.level * 40;
        stats[8] = Player.level * 5 + Item.statValue(7);
        stats[10] = Player.level * 3 + Item.statValue(9);
        stats[9] = Player.level * 4 + Item.statValue(11);
        stats[11] = Player.level * 2 + Item.statValue(13);
    }

    /** Puts the sprite layers together again for the current form. */
    public abstract void rebuild();

    /** Writes the live hit points back into the saved progress. */
    public void save() {
        Player.hp = hp;
    }

    /** Stands up again after falling. */
    public final void revive() {
        kind = 0;
        // Revival leaves at least 1 hit point. Any higher value is kept.
        hp = Math.max(hp, 1);
        save();
    }

    /** Sets facing and action in place, and guard ticks of safety. */
    public final void place(byte facing, byte kind, int guard) {
        this.facing = facing;
        this.kind = kind;
        this.guard = guard;
    }

    /** Heals by amount, up to the maximum. */
    public final void restore(int amount) {
        // Healing never raises hp above max HP (stat 7).
        hp = Math.min(countOf((byte) 7), hp + amount);
        save();
    }

    /** Counts the timed effects down; the shield's extra hit points go when it ends. */
    public final void tick() {
        if (guard > 0) {
            guard--;
        }
        for (int i = 0; i < effects.length; i++) {
            // Every running effect counts down each tick. When the shield ends, hp is cut back to
            // max HP, because the shield could lift it above.
            if (effects[i][0] > 0 && --effects[i][0] == 0 && i == 23) {
                hp = Math.min(hp, countOf((byte) 7));
                save();
            }
        }
    }

    /** Draws the actor; layer 0 is the map pose by facing, 1 the menu pose. */
    public abstract void drawStack(Graphics g, int layer, int frame, int x, int y);
}
