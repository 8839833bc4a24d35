/*
 * Runs a startup sequence as a singleton scene whose stage lives in the static state: -1 shows an
 * intro image, 0 a logo, 1 a background with a cover image, 2 a two-choice prompt and 3 a blinking
 * press-any-key screen. onEnter loads only the images the starting stage and later ones need,
 * update advances the timed stages, draw renders the current stage, and hitTest turns touches into
 * the key codes that update checks. Stages -1 to 1 hand over by incrementing state; stages 2 and 3
 * leave by pointing Input at the main scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsStore implements Scene {
    /**
     * Stage clock for stages -1 to 1, reset to 0 at each hand-over; in stage 3 it becomes a 0 to
     * 31 counter for the blink.
     */
    private int timer;
    private Image introImage;
    private Image logoImage;
    private Image bgImage;
    private Image coverImage;
    /**
     * Public and static, so unlike the four instance images these three are not cleared by onExit.
     */
    public static Image pressKeyImage;
    public static Image menuImage;
    public static Image buttonImage;
    private static SettingsStore instance = null;
    /**
     * Static, so setState must run before onEnter(), which reads it to decide which images to
     * load.
     */
    private static int state = 0;

    private SettingsStore() {
        this.timer = 0;
    }

    /**
     * Created lazily on first call; the one instance, and its timer, lasts across scene changes.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Drops only the per-stage images; pressKeyImage, menuImage and buttonImage stay loaded.
     */
    public final void onExit() {
        this.introImage = null;
        this.logoImage = null;
        this.bgImage = null;
        this.coverImage = null;
    }

    public final void onEnter() {
        // Starting at 0 loads the logo but not the intro; starting at 1 or above loads neither.
        if (state < 0) {
            this.introImage = Assets.loadImage("/l/l0");
        }
        if (state <= 0) {
            this.logoImage = Assets.loadImage("/l/l1");
        }
        this.bgImage = Assets.loadImage("/l/l");
        this.coverImage = Assets.loadImage("/l/c");
        pressKeyImage = Assets.loadImage("/l/cv");
        menuImage = Assets.loadImage("/l/menu");
        buttonImage = Assets.loadImage("/l/bn");
    }

    public static void setState(int newState) {
        state = newState;
    }

    public final void draw(Graphics g) {
        switch (state) {
            case -1: {
                Draw.fillRect(g, 0xFFFFFF, 0, 0, 640, 360);
                Draw.drawImage(g, this.introImage, 0, 320, 180, 3);
                break;
            }
            case 0: {
                Draw.fillRect(g, PurchaseMenu.bgColor, 0, 0, 640, 360);
                Draw.drawImage(g, this.logoImage, 0, 320, 180, 3);
                break;
            }
            case 1: {
                Draw.fillRect(g, 0, 0, 0, 640, 360);
                Draw.drawImage(g, this.bgImage, 0, 320, 180, 3);
                Draw.drawImage(g, this.coverImage, 0, 320, 360, 33);
                break;
            }
            case 2: {
                Draw.fillRect(g, 0, 0, 0, 640, 360);
                Draw.drawString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 320, 180, 65, 0xFADA89);
                Draw.drawYesNo(g);
                // Anchor 17 centres the text horizontally with its top edge at 354 minus the font
                // ascent, placing it in the bottom band.
                g.drawString("\u9ed8\u8ba4\u5426", 320, 354 - TextMetrics.ascent, 17);
                break;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, 640, 390);
                Draw.drawImage(g, pressKeyImage, 0, 320, 180, 3);
                // timer >> 4 is 0 for 0 to 15 and 1 for 16 to 31, so the text shows for 16 updates
                // and hides for 16.
                if ((this.timer >> 4) % 2 == 0) {
                    Draw.drawText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 320, 356, 65, 0xFF0000, 0xFFFFFF);
                    // The second pass is clipped to the bottom band, TextMetrics.height + 4 pixels tall.
                    // The clip is then restored to the full 640x360 screen.
                    g.setClip(0, 360 - TextMetrics.height - 4, 640, TextMetrics.height + 4);
                    Draw.drawString(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 320, 356, 65, 0);
                    g.setClip(0, 0, 640, 360);
                    break;
                }
                break;
            }
        }
    }

    public final void update() {
        switch (state) {
            case -1: {
                // 0x28 is 40 per update, so each timed stage lasts 2000 / 40 = 50 updates.
                this.timer += 0x28;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    // Each stage drops its image once it ends. The image comes back only through
                    // another onEnter() call.
                    this.introImage = null;
                    // -1 becomes 0, so the logo stage runs next without another onEnter call.
                    ++state;
                    break;
                }
                break;
            }
            case 0: {
                this.timer += 0x28;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    this.logoImage = null;
                    ++state;
                    break;
                }
                break;
            }
            case 1: {
                this.timer += 0x28;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    ++state;
                    this.bgImage = null;
                    this.coverImage = null;
                    break;
                }
                break;
            }
            case 2: {
                // 8208 is 8192 | 16, the codes hitTest returns for the right and centre boxes. Both
                // lead to mode 0, and 4096 (the left box) leads to mode 2.
                if (Input.isPressed(4096)) {
                    // Dispatcher.mode is assigned before switchTo runs, and only then is Input
                    // pointed at the main scene.
                    Dispatcher.mode = 2;
                    Dispatcher.switchTo((byte)1);
                    Input.getInstance().setScene(Strings.getMainScene());
                    break;
                }
                if (Input.isPressed(8208)) {
                    Dispatcher.mode = 0;
                    Dispatcher.switchTo((byte)1);
                    Input.getInstance().setScene(Strings.getMainScene());
                    break;
                }
                break;
            }
            case 3: {
                // Counts 0 to 31 and wraps, which drives the blink in draw().
                this.timer = ++this.timer > 31 ? 0 : this.timer;
                // keyState is zeroed before the scene switch so the key that dismissed this screen
                // is not left set.
                if (Input.keyState != 0) {
                    Input.keyState = 0;
                    Input.getInstance().setScene(Strings.getMainScene());
                    break;
                }
                break;
            }
        }
    }

    /**
     * Returns a key code for a touch at (x, y), or 0 when no box is hit. In stage 2 three 50 by 50
     * boxes sit on the band from y 310 to 360: left at x 0, centre at x 295, right at x 590. Stage
     * 3 maps any on-screen touch to 16.
     */
    public final int hitTest(int x, int y) {
        switch (state) {
            case 2: {
                if (Input.isInsideRect(x, y, 0, 310, 50, 50)) {
                    return 4096;
                }
                if (Input.isInsideRect(x, y, 590, 310, 50, 50)) {
                    return 8192;
                }
                if (Input.isInsideRect(x, y, 295, 310, 50, 50)) {
                    return 16;
                }
                break;
            }
            case 3: {
                if (Input.isInsideRect(x, y, 0, 0, 640, 360)) {
                    return 16;
                }
                break;
            }
        }
        return 0;
    }
}
