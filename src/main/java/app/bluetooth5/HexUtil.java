/*
 * Hex formatting helpers that write each byte as two lowercase hex digits.
 */
package app.bluetooth5;

public class HexUtil {

	/**
	 * A null array gives an empty string. For example, {0x0A, (byte) 0xFF} gives "0aff".
	 */
	public static String toHexString(byte[] raw) {
		if (raw == null) {
			return "";
		}
		final StringBuffer hex = new StringBuffer();
		final int length = raw.length;
		for (int i = 0; i < length; i++) {
			if ((raw[i] & 0xFF) < 16) {
				hex.append('0');
			}
			hex.append(Integer.toHexString(raw[i] & 0xFF));
		}
		return hex.toString();

	}
	
	/**
	 * Formats only the first end bytes, so {0x05, 0x10, 0x20} with end 2 gives "0510". Returns
	 * null when the buffer is empty or end is zero or negative. An end past the buffer length
	 * throws.
	 */
	public static String toHexStringPrefix(byte[] buffer, int end) {
		StringBuilder sbf = new StringBuilder("");
		if (buffer.length > 0 && end > 0) {
			for (int i = 0; i < end; i++) {
				String hex = Integer.toHexString(buffer[i] & 0xFF);
				if (hex.length() < 2) {
					sbf.append(0);
				}
				sbf.append(hex);
			}
			return sbf.toString();
		} else {
			return null;
		}
	}
}
