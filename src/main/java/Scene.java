import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. Input runs update() twice per frame and draw() once, and calls
 * onExit() on the old scene before onEnter() on the new one.
 */
public interface Scene {
    void onEnter();

    void onExit();

    /**
     * Runs twice for each draw, so anything counted in updates passes twice as fast as drawn
     * frames.
     */
    void update();

    void draw(Graphics g);

    /** Maps a touch point to the keyState bits it stands for, or 0. */
    int hitTest(int x, int y);
}
