import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: the image path + ".png" and, in path + ".hy", a frame table (rows {x, y, w, h,
 * hotspot x, hotspot y}) followed by an action table (rows of frame numbers), both in the
 * Assets.readTable format. A frame is drawn with its hotspot on the given point.
 */
public final class ResourceLoader {
    private Image image;
    private short[][] frames;
    private short[][] actions;
    private int action;
    private int step;
    private int posX;
    private int posY;
    private int originX;
    private int originY;
    /** The portrait table id this sheet was loaded for. */
    public short resourceId;
    /** Where a portrait stands: 0 at the left, 1 at the right. */
    public int anchor;

    private ResourceLoader() {
    }

    public static ResourceLoader load(String path) {
        ResourceLoader sheet = new ResourceLoader();
        sheet.image = Assets.loadImage(path);
        // On an IOException the trace is printed and the sheet is still returned, with frames or
        // actions possibly left null.
        DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path + ".hy"));
        try {
            sheet.frames = Assets.readTable(in);
            sheet.actions = Assets.readTable(in);
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sheet;
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        drawTransformed(g, frame, x, y, 0);
    }

    /** transform is a lcdui Sprite transform; the hotspot stays on x, y when mirrored. */
    public final void drawTransformed(Graphics g, int frame, int x, int y, int transform) {
        // The frame number wraps by the table's length, so a large frame number still draws.
        short[] f = frames[frame % frames.length];
        // When mirrored, the hotspot is measured from the other edge. Width 40 with hotspot x 10
        // gives 30.
        int hotX = (transform & 2) != 0 ? f[2] - f[4] : f[4];
        int hotY = (transform & 1) != 0 ? f[3] - f[5] : f[5];
        if (Draw.clipping) {
            // clipRect intersects the region with the current clip instead of replacing it.
            g.clipRect(Draw.clipX, Draw.clipY, Draw.clipW, Draw.clipH);
        }
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x - hotX, y - hotY, Graphics.TOP | Graphics.LEFT);
        if (Draw.clipping) {
            // The clip is reset to the full 640×360 screen, not to whatever clip was set before.
            g.setClip(0, 0, 640, 360);
        }
    }

    /** Draws the current step of an action's animation and moves it on by one. */
    public final void drawAt(Graphics g, int x, int y, int action) {
        short[] seq = actions[action];
        draw(g, seq[step % seq.length], x, y);
        // The step moves on only after drawing, so the first call shows the sequence's first
        // frame.
        step = (step + 1) % seq.length;
    }

    /** The point that setPosition and paint measure from. */
    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setAction(int action) {
        // The action wraps by the table's length. Step restarts so the new action begins at its
        // first frame.
        this.action = action % actions.length;
        step = 0;
    }

    public final void paint(Graphics g) {
        short[] seq = actions[action];
        draw(g, seq[step % seq.length], originX + posX, originY + posY);
    }

    public final void nextFrame() {
        step = (step + 1) % actions[action].length;
    }
}
