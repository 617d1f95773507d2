/*
 * Converts between byte arrays and lowercase hex text, two digits per byte.
 */
package app.util.hex;

public class ByteDump {
    /*
     * 将byte数组转换成字符串
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Bytes below 0x10 get a leading zero, so 10 becomes 0a.
            if ((buf[i] & 0xFF) < 0x10) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(buf[i] & 0xFF));
        }
        return buffer.toString();
    }
    /*
     * 将字符串转换成byte数组
     */
    public static byte[] fromHex(String hex) {
        // Null, empty or odd-length input returns null.
        if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) {
            return null;
        }
        byte[] buf = new byte[hex.length() / 2];
        StringBuffer strBuf = new StringBuffer(hex);

        for (int i = 0; i < strBuf.length() - 1; i += 2) {
            // Example: "0aFF" gives {10, -1}; a pair that is not hex makes parseInt throw
            // NumberFormatException.
            buf[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return buf;
    }
}
