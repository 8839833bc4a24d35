import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM through MicroEmulator's in-process launcher, so the tests see the
 * game's singletons, and drives it as the keys and touches of a player would.
 */
final class Harness {
    private static boolean started;
    private static boolean pastIntro;

    private Harness() {
    }

    /** Starts the game once per JVM and waits until its loop runs. */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            // "--rms memory" keeps records in memory, so every JVM starts with empty save slots.
            Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "Midlet"});
            // Read before waiting, so only a frame after the start counts.
            int frames = Input.frameCount;
            waitFor("the game loop", () -> Input.frameCount > frames);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // A condition that never holds fails after 20 seconds instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Holds the keys until a scene takes them, as a short key press does. */
    static void press(int mask) throws Exception {
        Input.keyState = mask;
        // A key that no scene takes fails here after the timeout.
        waitFor("the keys " + mask + " to be taken", () -> (Input.keyState & mask) == 0);
        Thread.sleep(20);
    }

    /** Holds keys for some frames, as walking does, then lets go. */
    static void hold(int mask, int frames) throws Exception {
        Input.keyState = mask;
        frames(frames);
        Input.keyState = 0;
        frames(2);
    }

    /** A key on the billing stand-in's pay screen, which answers unpaid. */
    static void declinePayment() throws Exception {
        java.lang.reflect.Method key = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        // 53 is the key code of the 5 key.
        key.invoke(Input.getInstance().payCanvas, 53);
        showing(Input.getInstance());
    }

    /** Waits until the display shows the screen; MicroEmulator changes screens on its own thread. */
    static void showing(javax.microedition.lcdui.Displayable screen) throws Exception {
        // For the game canvas, isShown is also checked, since setCurrent takes effect on the
        // emulator's own thread.
        waitFor("the screen " + screen, () -> javax.microedition.lcdui.Display.getDisplay(Midlet.instance).getCurrent() == screen
                && (screen != Input.getInstance() || screen.isShown()));
        Thread.sleep(50);
    }

    /** A playing track; a machine with no sound line can make no real player. */
    private static javax.microedition.media.Player playing() {
        return (javax.microedition.media.Player) java.lang.reflect.Proxy.newProxyInstance(Harness.class.getClassLoader(),
                new Class<?>[]{javax.microedition.media.Player.class}, (proxy, method, args) -> null);
    }

    /**
     * As MicroEmulator's window does it: minimizing calls the MIDlet's pauseApp, restoring its
     * startApp. The pause screen is up with the music stopped and nothing runs until a key, after
     * which the frames go on and the track is started again.
     */
    static void minimizeAndRestore(int track) throws Exception {
        Dispatcher.mode = 2;
        Dispatcher.channel = playing();
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(Midlet.instance);
        host.pauseApp();
        org.junit.Assert.assertTrue("the pause screen", (Boolean) field(Input.class, "pauseOverlay"));
        org.junit.Assert.assertNull("the music stops", Dispatcher.channel);
        Thread.sleep(1000); // minimized for a while: the loop spins on the pause long enough to be compiled
        host.startApp();
        Thread.sleep(100);
        int frames = Input.frameCount;
        Thread.sleep(200);
        org.junit.Assert.assertEquals("nothing runs behind the pause screen", frames, Input.frameCount);
        org.junit.Assert.assertTrue((Boolean) field(Input.class, "pauseOverlay"));
        javax.microedition.media.Player stale = Dispatcher.channel = playing();
        press(4);
        frames(2);
        org.junit.Assert.assertTrue("the frames go on", Input.frameCount > frames);
        org.junit.Assert.assertEquals(track, Dispatcher.current);
        org.junit.Assert.assertNotSame("the track is started again", stale, Dispatcher.channel);
        Dispatcher.mode = 0;
        Dispatcher.stopAll();
    }

    static void touch(int x, int y) throws Exception {
        Input.getInstance().pointerPressed(x, y);
        // The bits this touch set, read before the scene takes them.
        int mask = Input.keyState;
        waitFor("the touch to be taken", () -> (Input.keyState & mask) == 0);
        Input.getInstance().pointerReleased(x, y);
        Thread.sleep(20);
    }

    static void frames(int count) throws Exception {
        // Waits for frameCount to rise by twice count; 3 frames needs a rise of 6.
        int target = Input.frameCount + count * 2;
        waitFor(count + " frames", () -> Input.frameCount >= target);
    }

    static Object scene() throws Exception {
        return field(Input.getInstance(), "currentScene");
    }

    /** A field of an object, or a static field when owner is a Class. */
    private static Field find(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields the class itself declares, not inherited ones.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object field(Object owner, String name) throws Exception {
        return find(owner, name).get(owner instanceof Class ? null : owner);
    }

    /** From the start to the title menu, music off; later calls go back to it from where the game is. */
    static void toTitle() throws Exception {
        start();
        if (!pastIntro) {
            pastIntro = true;
            // Only once per JVM: the first call waits for the music prompt and declines it with
            // 8192.
            waitFor("the music prompt", () -> ((Integer) field(SettingsStore.class, "state")) == 2 && scene() == SettingsStore.getInstance());
            press(8192);
        } else {
            // Later calls switch scenes directly, from wherever the game is.
            Input.getInstance().setScene(Strings.getMainScene());
        }
        waitFor("the title menu", () -> scene() == Strings.getMainScene());
        Thread.sleep(20);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        find(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /** The text of the message box. */
    static String message() throws Exception {
        return new String((char[]) field(DialogueView.getInstance(), "text"));
    }

    /** Opens the in-game menu and page 1 to 7 of its side list. */
    static void openPage(int page) throws Exception {
        press(4096);
        // The side list starts on page 1, so page - 1 presses of 4 reach the page.
        for (int i = 1; i < page; i++) {
            press(4);
        }
        press(16);
        waitFor("page " + page, () -> MenuScreen.getInstance().state == page);
    }

    /** Holds the game loop, so a test can run one update of the menu with set keys. */
    static void holdLoop(boolean hold) throws Exception {
        set(Input.class, "paused", hold);
        Thread.sleep(50);
    }

    /** Draws the in-game scene once, with the loop held, so a fault in drawing throws in the test. */
    static void drawScene() throws Exception {
        holdLoop(true);
        try {
            // Forces a full draw instead of one that may skip unchanged parts.
            MenuScreen.needsRedraw = true;
            Controller.getMenu().draw(javax.microedition.lcdui.Image.createImage(640, 360).getGraphics());
        } finally {
            holdLoop(false);
        }
    }

    /** Puts the hero on a cell of the map, facing 0 down, 1 left, 2 right or 3 up. */
    static void at(int cellX, int cellY, int facing) {
        // Cells are 16 pixels, and the hero stands at the centre: cell 3 gives 56.
        Player.inventory.x = cellX * 16 + 8;
        Player.inventory.y = cellY * 16 + 8;
        Player.inventory.facing = (byte) facing;
    }

    /** The in-game scene's state: 0 destinations, 1 walking, 2 menu, 3 loading, 4 story. */
    static int state() throws Exception {
        return (Integer) field(Controller.getMenu(), "state");
    }

    /** From the title menu into a new game in save slot 0, past the story, on the first map. */
    static void newGame() throws Exception {
        toTitle();
        // Start, new game, slot 0, then confirm; each choice defaults to the first option.
        press(16);
        press(16);
        press(16);
        press(16);
        waitFor("the story", () -> scene() == Controller.getMenu());
        // Skips the story.
        press(8192);
        waitFor("the first map", () -> state() == 1);
    }
}
