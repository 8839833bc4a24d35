import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Images by path without extension, random numbers and short tables.
 */
public final class Assets {
    private static final Random random = new Random();

    private Assets() {
    }

    /** Loads path + ".png", or returns null when there is no such image. */
    public static Image loadImage(String path) {
        // The leading slash in paths such as "/u/font" makes the lookup start at the root of the
        // jar.
        InputStream in = Assets.class.getResourceAsStream(path + ".png");
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (IOException ex) {
            return null;
        } finally {
            // The stream is closed after both success and failure. An error from close is ignored.
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
    }

    /** A number from min to max, both included. */
    public static int randomInt(int min, int max) {
        // Shifting out the sign bit keeps the value non-negative, so the remainder runs from 0 to
        // max - min. For example, randomInt(0, 2) gives 0, 1 or 2. max must not be below min.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    /** A row count, then each row as its length and that many shorts. */
    public static short[][] readTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }
}
