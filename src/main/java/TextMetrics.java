import javax.microedition.lcdui.Font;

/**
 * The one text font and its measures, and the colour tables that text is drawn in.
 */
public final class TextMetrics {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Every character is measured as wide as one CJK ideograph.
     */
    public static final int charWidth = font.charWidth('\u4e2d');
    public static final int ascent = font.getBaselinePosition();
    public static final int height = font.getHeight();
    public static final int lineHeight = height + 4;
    public static final int centerOffset = height >> 1;
    /** Item quality colours, and the colours of the text escapes \0 to \5. */
    public static final int[] colors = {0xFFFFFF, 0x00FF00, 0x3399FF, 0xCC66FF, 0xFF9900, 0xFF0000};

    private TextMetrics() {
    }

    /** The colour that escape code c selects; any code that is not a colour digit gives def. */
    public static int colorForCode(char c, int def) {
        // Codes '0' to '5' select colors; '3' gives 0xCC66FF.
        if (c >= '0' && c < '0' + colors.length) {
            return colors[c - '0'];
        }
        return def;
    }
}
