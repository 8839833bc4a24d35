/*
 * Runs the in-game scene as a state machine in which update() and draw() both switch on state. A
 * new game runs the story (4) until MenuScreen.loading clears, then every map change goes through
 * the loading screen (3), which loads the map midway and then hands over to walking (1). While
 * walking, at most one of the shop, the purchase menu, a message box or the hero's own movement is
 * handled per tick, chosen by the public static flags that MenuScreen and DialogueView also set.
 * hitTest turns touches into the same key codes that walk() reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game scene: the story screen of a new game, the loading screen of a map change, walking
 * on the map with its events (talk, chest, door, shop), the in-game menu and the destination
 * list. getMenu() returns it; setState(1) goes back to walking, setState(0) opens the
 * destination list.
 */
public final class Controller implements Scene {
    /** A message box is up. */
    public static boolean cancelPending = false;
    /** Item 0 of the purchase shop is bought, so every menu page is open. */
    public static boolean featureUnlocked = false;
    /** A map's shop is open. */
    public static boolean menuActive = false;
    public static boolean menuOpen = false;
    /** The purchase menu is up. */
    public static boolean purchaseActive = false;
    /** The destination list is up. */
    public static boolean selecting = false;
    /** The map's name is shown. */
    public static boolean titleActive = false;
    /** How far the hero is drawn off his place: he shakes when he walks into something. */
    public static int offsetX;
    public static int offsetY;
    /**
     * Loading-screen tips; travel picks tipIndex from 0 to tipLines.length - 1, so rows can be
     * added without other changes.
     */
    public static final char[][] tipLines = {
            "\u70bc\u836f\u65f6\u8fdb\u5ea6\u6761\u505c\u5728\u4e2d\u95f4\u7684\u6d45\u7eff\u533a\u57df\uff0c\u4ea7\u91cf\u7ffb\u500d\u3002".toCharArray(),
            "\u6b66\u5668\u53ef\u4ee5\u7528\u708e\u661f\u77f3\u5f3a\u5316\u3002".toCharArray(),
            "\u6280\u80fd\u70b9\u6570\u53ef\u4ee5\u7528\u6765\u5347\u7ea7\u6280\u80fd\uff0c\u6700\u9ad8\u4e94\u7ea7\u3002".toCharArray(),
    };
    public static int tipIndex;
    private static Controller instance;
    private static javax.microedition.media.Player sound;
    /** 0 destination list, 1 walking, 2 menu, 3 loading, 4 story. */
    private int state;
    /**
     * Loading-screen tick counter, run from 0 up to 11 by update().
     */
    private int step;
    private int nextMap;
    /** The message up is a full bag's panel, which fire or a soft key closes. */
    private boolean panel;
    /**
     * Ticks of shaking left; set to 4 when a step is blocked.
     */
    private int shake;
    /**
     * Counts steps actually taken; drawWorld passes walkFrame >> 1, so the pose changes every
     * second step.
     */
    private int walkFrame;
    /**
     * Top-left of the view in map pixels, clamped by moveCamera.
     */
    private int cameraX;
    private int cameraY;
    /**
     * The story screen covers 648x384 with drawRGB, past the 640x360 screen; MicroEmulator's
     * drawRGB neither clips nor blends, so the screen is drawn into this image first.
     */
    private Image storyImage;

    private Controller() {
    }

    /**
     * Created on first call and kept for the rest of the run.
     */
    public static Controller getMenu() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    /** Starts a game: a new one with its story screen, or a loaded one on its map. */
    public final void begin(boolean newGame) {
        // Clears everything a previous game may have left up, so no message, shop or panel
        // survives into the new one.
        MenuScreen.getInstance().reset();
        cancelPending = false;
        menuActive = false;
        purchaseActive = false;
        titleActive = false;
        panel = false;
        refresh();
        if (newGame) {
            MenuScreen.getInstance().loadScript((byte) 0, (byte) 0);
            state = 4;
        } else {
            // A loaded game skips the story and enters its saved map at GameData.posX and posY.
            travel(GameData.currentMap);
        }
    }

    /** Changes to a map through the loading screen; the hero appears at GameData.posX, posY. */
    private void travel(int map) {
        nextMap = map;
        step = 0;
        // With three tips this is randomInt(0, 2), giving 0, 1 or 2.
        tipIndex = Assets.randomInt(0, tipLines.length - 1);
        state = 3;
    }

    public final void setState(int newState) {
        state = newState;
        // State 0 enters the destination list and 2 restarts the menu at its first page; every
        // other state drops any shop or purchase menu so walking starts with neither up.
        if (newState == 0) {
            MenuScreen.getInstance().enter();
        } else if (newState == 2) {
            MenuScreen.getInstance().setState(0);
        } else {
            menuActive = false;
            purchaseActive = false;
        }
        refresh();
    }

    public static void refresh() {
        MenuScreen.needsRedraw = true;
        featureUnlocked = PurchaseMenu.isFirstPending();
    }

    public static void resume() {
        refresh();
    }

    public static void playSound() {
        if (sound != null) {
            sound.close();
        }
        // Plays /y/0.wav once, and only while music is on; otherwise, or if start fails, sound is
        // null.
        sound = Dispatcher.mode == 2 ? Dispatcher.start("/y/0.wav", 1) : null;
    }

    public final void onEnter() {
        MenuScreen.needsRedraw = true;
    }

    public final void onExit() {
        TileMap.getInstance().releaseBuffers();
    }

    private static int cellAt(int x, int y) {
        // Pixels to 16-pixel cells: (100, 37) is cell (6, 2). Cell 0 is walkable, any other value
        // blocks, and 2 + k marks event k.
        return TileMap.getInstance().getCell(x >> 4, y >> 4);
    }

    public final void update() {
        switch (state) {
            case 4:
                MenuScreen.getInstance().updateDialog();
                if (!MenuScreen.loading) {
                    // Drops the 648x384 buffer once the story ends, before the map is loaded.
                    storyImage = null;
                    travel(GameData.currentMap);
                }
                return;
            case 3:
                // The map is loaded on the sixth tick, when step is 5, so the loading screen is
                // drawn both before and after the load.
                if (step == 5) {
                    Input.getInstance().collectGarbage();
                    GameData.enterMap(nextMap);
                    Player.inventory.x = GameData.posX;
                    Player.inventory.y = GameData.posY;
                }
                // The tick that raises step to 11 switches to walking, which makes 11 loading
                // ticks in all.
                if (++step > 10) {
                    moveCamera();
                    Input.getInstance().startTransition(1);
                    DialogueView.getInstance().setTitle(GameData.mapNames[nextMap], GameData.mapNames[nextMap], 40, 0);
                    state = 1;
                }
                return;
            case 0: {
                int map = MenuScreen.getInstance().selectItem();
                if (map >= 0) {
                    travel(map);
                } else if (!selecting) {
                    setState(1);
                }
                return;
            }
            case 2:
                MenuScreen.getInstance().update();
                return;
            default:
                break;
        }
        // The order sets priority: shop, purchase menu, message box, then walking, so the hero
        // cannot move while any of them is up.
        if (menuActive) {
            MenuScreen.getInstance().updateTrade();
        } else if (purchaseActive) {
            MenuScreen.returnToMain();
        } else if (cancelPending) {
            if (!panel) {
                DialogueView.getInstance().advance();
            } else if (Input.isPressed(12304)) {
                cancelPending = false;
                panel = false;
            }
        } else {
            walk();
        }
        // Runs every walking tick, even while a message or shop is up.
        Input.getInstance().updateKeyHold();
        moveCamera();
    }

    private void walk() {
        Inventory hero = Player.inventory;
        hero.tick();
        int dx = 0;
        int dy = 0;
        // Only the first held direction in the order up, down, left, right counts, so there is no
        // diagonal step; at 4 pixels per tick a 16-pixel cell takes 4 ticks.
        if (Input.isKeyHeld(8)) {
            dy = -4;
            hero.facing = 3;
        } else if (Input.isKeyHeld(4)) {
            dy = 4;
            hero.facing = 0;
        } else if (Input.isKeyHeld(2)) {
            dx = -4;
            hero.facing = 1;
        } else if (Input.isKeyHeld(1)) {
            dx = 4;
            hero.facing = 2;
        }
        hero.kind = dx != 0 || dy != 0 ? 1 : 0;
        if (hero.kind == 1) {
            // Only the single point the hero moves to is tested, not his whole sprite.
            if (cellAt(hero.x + dx, hero.y + dy) == 0) {
                hero.x += dx;
                hero.y += dy;
                walkFrame++;
            } else {
                shake = 4;
            }
        }
        // From shake 4 this gives -2, +2, -2, +2 over four ticks, then 0.
        offsetX = shake > 0 ? (shake-- & 1) * 4 - 2 : 0;
        if (Input.isPressed(16)) {
            // The cell 16 pixels ahead in the facing direction.
            int cell = cellAt(hero.x + (hero.facing == 1 ? -16 : hero.facing == 2 ? 16 : 0),
                    hero.y + (hero.facing == 3 ? -16 : hero.facing == 0 ? 16 : 0));
            if (cell >= 2) {
                runEvent(GameData.events[GameData.currentMap][cell - 2]);
            }
        } else if (Input.isPressed(4096)) {
            setState(2);
        } else if (Input.isPressed(512)) {
            Player.transformed = !Player.transformed;
            hero.rebuild();
        }
    }

    private void runEvent(short[] event) {
        DialogueView dialogue = DialogueView.getInstance();
        switch (event[0]) {
            case 0: {
                int mode = DialogueView.lookupCode((byte) event[2], (byte) event[3], (byte) 0);
                dialogue.setTextWithCaption(mode, GameData.lines[event[1]].toCharArray(), GameData.speakers[event[1]]);
                return;
            }
            case 1: {
                // A non-zero log entry means the chest was already opened, so it shows a fixed
                // message.
                if (GameData.itemStates[event[2]] != 0) {
                    dialogue.setText(5, "\u7bb1\u5b50\u662f\u7a7a\u7684".toCharArray());
                    return;
                }
                // Only the first reward of the set is given.
                short[] item = GameData.rewardIcons[event[1]][0];
                if (!Player.getInstance().addEntry(Item.makeEntry(item[0], item[1], item[2]))) {
                    // With a full bag nothing is marked and no gold is given, so the chest can be
                    // opened again later; panel makes the box wait for fire or a soft key.
                    dialogue.setPanel(event[1]);
                    panel = true;
                    return;
                }
                // Map 0's chest {1, 0, 1, 500} sets log entry 1 to 1, gives reward {2, 0, 3} and
                // adds 500 gold.
                GameData.itemStates[event[2]] = 1;
                Player.addGold(event[3]);
                char[] text = (event[3] > 0 ? "\u83b7\u5f97" + event[3] + "\u91d1\u5e01\u548c" : "\u83b7\u5f97").toCharArray();
                // A single item shows only its icon; any other count adds "x" and the count in
                // yellow, so {2, 0, 3} shows "x3".
                if (item[2] == 1) {
                    dialogue.setRubyText(text, Item.itemIcons[item[0]][item[1] << 1], 0);
                } else {
                    dialogue.setAltRuby(text, Item.itemIcons[item[0]][item[1] << 1], ("x" + item[2]).toCharArray(), 0xFFFF00);
                }
                return;
            }
            case 2:
                // The door's target is stored before travel, so enterMap puts the hero there: {2,
                // 1, 64, 240} leads to map 1 at (64, 240).
                GameData.posX = event[2];
                GameData.posY = event[3];
                travel(event[1]);
                return;
            default:
                MenuScreen.getInstance().init(0, event[1]);
                return;
        }
    }

    private void moveCamera() {
        TileMap tiles = TileMap.getInstance();
        // Centres the hero on the 640x360 screen, clamped to the map. With pixelWidth 1024 and x
        // 900 this is min(580, 384) = 384; on a map narrower than 640, max makes it 0.
        cameraX = Math.max(0, Math.min(Player.inventory.x - 320, tiles.pixelWidth - 640));
        cameraY = Math.max(0, Math.min(Player.inventory.y - 180, tiles.pixelHeight - 360));
        tiles.updateCamera(cameraX, cameraY);
    }

    private void drawWorld(Graphics g) {
        TileMap.getInstance().paint(g, 0, 0);
        Player.inventory.drawStack(g, 0, walkFrame >> 1, Player.inventory.x - cameraX + offsetX, Player.inventory.y - cameraY + offsetY);
        Input.getInstance().drawHud(g);
        Input.getInstance().drawControls(g);
    }

    public final void draw(Graphics g) {
        switch (state) {
            case 4:
                if (storyImage == null) {
                    storyImage = Image.createImage(648, 384);
                }
                MenuScreen.getInstance().drawDialog(storyImage.getGraphics());
                g.drawImage(storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 3:
                MenuScreen.getInstance().drawLoadingScreen(g, step);
                return;
            case 2:
                // The world and the menu are painted only when MenuScreen.needsRedraw is set;
                // otherwise nothing is drawn this frame.
                if (MenuScreen.needsRedraw) {
                    drawWorld(g);
                    MenuScreen.getInstance().draw(g);
                }
                break;
            case 0:
                drawWorld(g);
                MenuScreen.getInstance().drawDestinations(g);
                break;
            default:
                drawWorld(g);
                if (titleActive) {
                    DialogueView.getInstance().renderTitle(g);
                }
                if (purchaseActive) {
                    MenuScreen.renderOverlay(g);
                } else if (menuActive) {
                    MenuScreen.getInstance().drawTrade(g);
                }
                break;
        }
        // The message box goes over states 2, 0 and 1; the story and loading states return before
        // reaching it.
        if (cancelPending) {
            DialogueView.getInstance().render(g);
        }
    }

    /**
     * In the menu, touches go through MenuScreen.touchToKey. On the map the pad at the left gives
     * the directions, the bottom corners the soft keys, and a touch anywhere else is fire.
     */
    public final int hitTest(int x, int y) {
        if (state == 2) {
            return MenuScreen.getInstance().touchToKey(x, y);
        }
        // The corners are checked before the pad, so a touch at (55, 305), inside both the pad
        // circle and the left square, counts as the soft key.
        if (Input.isInsideRect(x, y, 0, 300, 60, 60)) {
            return 4096;
        }
        if (Input.isInsideRect(x, y, 580, 300, 60, 60)) {
            return 8192;
        }
        int dx = x - 100;
        int dy = y - 260;
        // The pad is the circle of radius 80 around (100, 260), compared squared to avoid a root.
        // A touch at (150, 240) gives 2500 + 400 < 6400 and |50| > |20|, so 1, right; when |dx|
        // equals |dy| the vertical code wins.
        if (dx * dx + dy * dy < 80 * 80) {
            if (Math.abs(dx) > Math.abs(dy)) {
                return dx < 0 ? 2 : 1;
            }
            return dy < 0 ? 8 : 4;
        }
        return 16;
    }
}
