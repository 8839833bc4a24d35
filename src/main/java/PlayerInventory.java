import javax.microedition.lcdui.Graphics;

/**
 * The hero. icons are its sprite layers, drawn in order; layer 3 is the body, which shows the
 * chosen form's look while the hero is transformed. Form 3 has no look of its own and wears form 1's,
 * as the forms page gives it.
 */
public final class PlayerInventory extends Inventory {
    public ResourceLoader[] icons = new ResourceLoader[4];

    public PlayerInventory() {
        defaultIcon = ResourceLoader.load("/a/h");
        // Form 3, and a form below 1 such as -1, load sheet e1; the others load their own sheet.
        activeIcon = ResourceLoader.load("e" + (Player.equipped[1] == 3 ? 1 : Math.max(1, Player.equipped[1])));
        refresh();
        rebuild();
    }

    public final void rebuild() {
        // Must run again after transformed changes, or the body layer keeps the old look.
        icons[3] = Player.transformed ? activeIcon : defaultIcon;
    }

    public final void drawStack(Graphics g, int layer, int frame, int x, int y) {
        // Example: layer 0, facing 2, frame 5 gives frame 9. Any other layer gives 16 to 19.
        int f = (layer == 0 ? facing * 4 : 16) + frame % 4;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                icons[i].draw(g, f, x, y);
            }
        }
    }
}
