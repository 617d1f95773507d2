/*
 * Turns the first len bytes into lowercase hex with two digits per byte. Returns null for a null
 * or empty buffer, or for len ≤ 0.
 */
package app.packet;

public class HexUtil {
    public HexUtil() {
    }

    public static String toHex(byte[] buf, int len) {
        StringBuilder out = new StringBuilder("");
        if(buf != null && buf.length > 0 && len > 0) {
            for(int i = 0; i < len; ++i) {
                // Masking maps signed bytes to 0..255, so -1 becomes "ff". A single digit gets a
                // leading zero, so 10 becomes "0a".
                int num = buf[i] & 255;
                String hex = Integer.toHexString(num);
                if(hex.length() < 2) {
                    out.append(0);
                }

                out.append(hex);
            }

            return out.toString();
        } else {
            return null;
        }
    }
}
