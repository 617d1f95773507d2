/*
 * Splits a raw response into its 12-byte header and the payload that follows it, and copies that
 * payload into data.
 */
package app.fingerprint;

public class ResponseData {
	public byte[] data;
	public int length;

	public ResponseData(byte[] response) {
		ResponseHeader header = new ResponseHeader(response);

		// Sub-command 67: the data length is extended by the high 16 bits
		if (header.subCommand == 67)  {
			// Joins the two 16-bit halves. For example, dataLengthHigh 1 and dataLength 0x0010
			// give 0x10010, which is 65552.
			length = ((header.dataLengthHigh & 0xFFFF) << 16) | (header.dataLength & 0xFFFF);

			checkLength(response, length);

			data = new byte[length];

			System.arraycopy(response, 12, data, 0,
					length);

		}else{
			length = header.dataLength & 0xFFFF;

			checkLength(response, length);

			data = new byte[length];

			System.arraycopy(response, 12, data, 0,
					length);
		}
	}

	/**
	 * Rejects a negative length, or a length longer than the bytes left after the 12-byte header,
	 * with IllegalArgumentException.
	 */
	private static void checkLength(byte[] response, int length) {
		if (length < 0 || length > response.length - 12) {
			throw new IllegalArgumentException("Invalid response data length: " + length);
		}
	}

}
