/*
 * Static helpers that turn bytes into lowercase two-digit hex text, read the three-byte reply
 * length through that text, and round a division up.
 */
package usb.hex;

public class HexUtil {

    /**
     * Rounds the quotient up through double math: 300 and 128 give 3, 256 and 128 give 2, and 0
     * gives 0.
     */
    public static int ceilDiv(int dividend, int divisor) {
        return (int) Math.ceil((double) dividend / divisor);
    }

    /** Reads the 3-byte little-endian length stored at offsets 1..3. */
    public static int parseLength(byte[] data) {
        // Null input or four bytes or fewer yield 0. Bytes 1..3 = 0x2C, 0x01, 0x00 become "00" +
        // "01" + "2c" = "00012c", parsed as 300.
        return (data == null || data.length <= 4) ? 0 : Integer.parseInt(toHexRange(data, 3, 1) + toHexRange(data, 2, 1) + toHexRange(data, 1, 1), 16);
    }

    public static String toHex(byte[] data, int count) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null, not an empty string, for null or empty data or a count of zero or less.
        if (data == null || data.length <= 0 || count <= 0)
            return null;
        for (int b = 0; b < count; b++) {
            String str = Integer.toHexString(data[b] & 0xFF);
            if (str.length() < 2)
                stringBuilder.append(0);
            stringBuilder.append(str);
        }
        return (stringBuilder.toString());
    }

    public static String toHexRange(byte[] data, int offset, int count) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Unlike toHex, this yields an empty string for empty data, a count of zero or less, or a
        // negative offset.
        if (data.length <= 0 || count <= 0 || offset < 0)
            return "";
        for (int b = offset; b < offset + count; b++) {
            String str = Integer.toHexString(data[b] & 0xFF);
            if (str.length() < 2)
                stringBuilder.append(0);
            stringBuilder.append(str);
        }
        return (stringBuilder.toString());
    }
}
