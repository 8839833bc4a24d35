import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. Glyph text (short[] of indices into the 12x12 glyph font /u/font) is tinted
 * with a colour style: -1 keeps the Graphics colour, 0 to 6 pick from styles.
 */
public final class Draw {
    private static final int[] styles = {0xD8C8A0, 0xFFE8B0, 0xFFFFFF, 0xFFFF00, 0x807060, 0xFF0000, 0xC0B090};
    private static final String symbols = "+-/x";
    private static Image glyphFont;
    /**
     * One 12x12 buffer that every drawGlyph call reuses.
     */
    private static final int[] glyphPixels = new int[144];
    /** While true, sprite sheets draw only inside the rectangle that clipRect set. */
    public static boolean clipping = false;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;

    private Draw() {
    }

    private static int color(Graphics g, int style) {
        // A style outside 0 to 6 keeps the current Graphics colour.
        return style < 0 || style >= styles.length ? g.getColor() : styles[style];
    }

    public static void setClipping(boolean on) {
        clipping = on;
    }

    public static void clipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** Nothing is drawn for a missing image. */
    public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor) {
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /** A tile from a tile set; transform is a lcdui Sprite transform (1 flips vertically, 2 mirrors, 3 both). */
    public static void drawTile(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** lcdui text takes no VCENTER, so a centred anchor is turned into TOP at half the height higher. */
    private static void text(Graphics g, String s, int x, int y, int anchor) {
        // Anchor 0 stands for top-left, so drawString always gets a full anchor.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= TextMetrics.height >> 1;
        }
        g.drawString(s, x, y, anchor);
    }

    /** Text in color with a one-pixel border in borderColor. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int borderColor) {
        // The four offset copies go first, so the text in color lies on top of its border.
        g.setColor(borderColor);
        text(g, s, x - 1, y, anchor);
        text(g, s, x + 1, y, anchor);
        text(g, s, x, y - 1, anchor);
        text(g, s, x, y + 1, anchor);
        g.setColor(color);
        text(g, s, x, y, anchor);
    }

    /** Text with a black border. */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int color) {
        drawText(g, s, x, y, anchor, color, 0);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
        g.setColor(color(g, style));
        text(g, String.valueOf(value), x, y, anchor);
    }

    /** Symbol 0 to 3 of "+-/x". */
    public static void drawSymbol(Graphics g, int symbol, int x, int y, int style, int anchor) {
        g.setColor(color(g, style));
        // symbol must be 0 to 3, or substring throws.
        text(g, symbols.substring(symbol, symbol + 1), x, y, anchor);
    }

    /** "value/max", centred on x and y. */
    public static void drawFraction(Graphics g, int value, int max, int x, int y) {
        g.setColor(0xFFFFFF);
        text(g, value + "/" + max, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    public static void drawGlyph(Graphics g, short glyph, int style, int x, int y) {
        if (glyphFont == null) {
            glyphFont = Assets.loadImage("/u/font");
        }
        // With a 120-pixel-wide font, 10 glyphs fit in a row. Glyph 23 is then read from (36, 24).
        // Indices past the last cell wrap around.
        int perRow = glyphFont.getWidth() / 12;
        int index = glyph % (perRow * (glyphFont.getHeight() / 12));
        int rgb = color(g, style) & 0xFFFFFF;
        glyphFont.getRGB(glyphPixels, 0, 12, index % perRow * 12, index / perRow * 12, 12, 12);
        for (int i = 0; i < glyphPixels.length; i++) {
            // Keeps each font pixel's alpha and replaces its colour, so the glyph keeps its shape
            // in the tint.
            glyphPixels[i] = glyphPixels[i] & 0xFF000000 | rgb;
        }
        // Processing alpha keeps the font's transparent pixels transparent.
        g.drawImage(Image.createRGBImage(glyphPixels, 12, 12, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A row of glyphs. Anchor 0 puts its top-left corner at x, y; 1, 2 and 3 centre it on y with
     * x as its left edge, its middle or its right edge.
     */
    public static void drawIcon(Graphics g, short[] glyphs, int style, int x, int y, int anchor) {
        if (anchor != 0) {
            // Anchor 1 shifts nothing, 2 half the width and 3 the whole width: 4 glyphs at anchor
            // 2 move 24 pixels left. Each glyph is 12 pixels high, so y - 6 centres the row.
            x -= glyphs.length * 12 * (anchor - 1) / 2;
            y -= 6;
        }
        for (int i = 0; i < glyphs.length; i++) {
            drawGlyph(g, glyphs[i], style, x + i * 12, y);
        }
    }

    /** A filled panel; raised panels get a light top-left edge. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean raised) {
        g.setColor(0x2A2018);
        g.fillRect(x, y, w, h);
        g.setColor(raised ? 0x8C7050 : 0x140C08);
        // The w - 1 and h - 1 keep the edge lines inside the filled area. A sunken panel swaps the
        // light and dark edges.
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + h - 1);
        g.setColor(raised ? 0x140C08 : 0x8C7050);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    /** A gold frame line around a box, doubled inside when thick. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean thick) {
        g.setColor(0xC8A050);
        // drawRect(w - 1) covers exactly w pixels. The inner line sits 2 pixels in on every side.
        g.drawRect(x, y, w - 1, h - 1);
        if (thick) {
            g.setColor(0x806030);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    /** A triangle pointing left (direction 0) or right (1), in the Graphics colour. */
    public static void drawArrow(Graphics g, int x, int y, int size, int direction) {
        int tip = direction == 0 ? x - size : x + size;
        g.fillTriangle(tip, y, x, y - size, x, y + size);
    }

    /** The yes and no soft-key labels in the bottom corners. */
    public static void drawYesNo(Graphics g) {
        // A TOP anchor at 354 - ascent puts the baseline at 354, 6 pixels above the bottom of the
        // 360-pixel screen.
        drawString(g, "\u662f", 5, 354 - TextMetrics.ascent, Graphics.TOP | Graphics.LEFT, 0x00FF00);
        drawString(g, "\u5426", 635, 354 - TextMetrics.ascent, Graphics.TOP | Graphics.RIGHT, 0x00FF00);
    }
}
