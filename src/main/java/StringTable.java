import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the game's text strings.
 */
public class StringTable {
    /** String array */
    public static String[] strings = new String[43];

    /**
     * Reads strings from the given resource: one UTF block with all texts
     * joined, then one UTF block whose characters are the text lengths.
     */
    public static void load(String path) throws IOException {
        DataInputStream input;

        InputStream is = strings.getClass().getResourceAsStream(path);
        if (is == null)
            throw new IOException(path + ": File not found");

        input = new DataInputStream(is);
        String s;
        String lengths;
        try {
            s = input.readUTF();
            lengths = input.readUTF();
        } finally {
            // Closed in finally, so a failed read still releases the stream.
            input.close();
        }
        // The lengths block must hold exactly 43 characters, one per string. A length running past
        // the text makes substring throw.
        int count = lengths.length();
        if (count != 43)
            throw new IOException("Wrong string count: " + count);

        int pos = 0;
        for (int i = 0; i < 43; ++i) {
            // Each char is one 16-bit length: lengths 3 then 5 take s[0,3) and s[3,8).
            int length = lengths.charAt(i) & 0xffff;
            StringTable.strings[i] = s.substring(pos, pos + length);
            pos += length;
        }
    }
}
