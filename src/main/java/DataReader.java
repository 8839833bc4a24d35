import java.io.DataInputStream;
import java.io.IOException;

/**
 * Byte tables: a row count, then each row as its length and that many bytes.
 */
public final class DataReader {
    private DataReader() {
    }

    public static byte[][] readTable(DataInputStream in) throws IOException {
        // readByte is signed, so the counts run from 0 to 127. A larger stored count reads as
        // negative and the array creation throws.
        byte[][] table = new byte[in.readByte()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[in.readByte()];
            in.readFully(table[i]);
        }
        return table;
    }
}
