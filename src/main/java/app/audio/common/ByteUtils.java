package app.audio.common;

public class ByteUtils {

	/*
	 * CRC-16/CCITT (reflected, initial value 0xFFFF) over all but the last two bytes,
	 * which hold the CRC, low byte first.
	 */
	public static boolean verifyCrc(byte[] readBuffer, int readSize)
	{
		// Rejects a null buffer and any readSize outside 2..length. With a readSize of 2 no data
		// bytes are hashed, so the CRC stays 0xFFFF.
		if( null == readBuffer || 2 > readBuffer.length || 2 > readSize || readSize > readBuffer.length )
		{
			return false;
		}

		char crc16 = 0xFFFF;
	    for (int i = 0; i < readSize-2; i++){  	           
	    	 byte b = readBuffer[i];    
	    	 /* xor with the low 8 bits of the crc */
	    	 b = (byte) (b ^ (byte) (crc16 & 0x00FF));        
	    	 /* xor with itself shifted left by 4, kept as an unsigned 8-bit value */
	    	 char mixed = (char) ((byte) (b ^ (b << 4)) & 0x00FF);
	    	 crc16 = (char) ((crc16 >> 8) ^ (mixed << 8) ^ (mixed << 3) ^ (mixed >> 4));
	     }
	    
	    return ( (byte) (crc16 & 0x00FF) == readBuffer[readSize-2] && (byte) (crc16 >> 8) == readBuffer[readSize-1] ) ? true : false;
	}
	
	/**
	 * Returns null for a null or empty buffer or a size of zero or less. Each byte becomes two
	 * lowercase hex digits, e.g. 0x0A gives "0a".
	 */
	public static String toHex(byte buffer[], int size) {
		StringBuilder sb = new StringBuilder("");
		if (null == buffer || !(0 < buffer.length && 0 < size))
			return null;
		for (int i = 0; i < size; i++) {
			int v = buffer[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString();
	}
	
	/**
	 * Smooths in place over [start, end), and the last sample keeps its value. For example, {2, 4,
	 * 8} becomes {3, 6, 8}, because each step reads a neighbour that has not been updated yet.
	 */
	public static void lowpass(short[] buffer, int start, int end) {
		
		// average each sample with the next one
		while (start < end-1) {
			buffer[start] = (short) ((buffer[start] + buffer[start+1]) >> 1);
			start++;
		}
	}
}
