/*
 * Holds the 12-byte response header: command, sub-command, four little-endian 16-bit fields, then
 * status and checksum. The byte-array constructor and toBytes use the same layout in opposite
 * directions. The checksum covers the first 11 bytes.
 */
package app.fingerprint;

public class ResponseHeader {

	public byte command;
	public byte subCommand;

	public short seq;
	public short extra;
	public short dataLength;
	public short dataLengthHigh;

	public byte status;
	public byte checksum;

	public byte[] toBytes(){

		byte[] result = new byte[12];

		result[0] = this.command;
		result[1] = this.subCommand;

		// Each short is written low byte first, matching how the constructor reassembles it.
		result[2] = (byte) seq;
		result[3] = (byte) (seq >> 8);
		result[4] = (byte) extra;
		result[5] = (byte) (extra >> 8);
		result[6] = (byte) dataLength;
		result[7] = (byte) (dataLength >> 8);
		result[8] = (byte) dataLengthHigh;
		result[9] = (byte) (dataLengthHigh >> 8);

		result[10] = status;
		result[11] = checksum;

		return result; 

	}

	/**
	 * Adds the first n bytes with 8-bit wraparound. For example, 0x80 plus 0x80 gives 0x00. An n
	 * larger than the array throws.
	 */
	public static byte sumBytes(byte[] bytes, int n){

		byte sum = 0;

		for(int i=0; i< n; i++){
			sum = (byte) (sum + bytes[i]);

		}

		return sum;

	}

	public void updateChecksum(){

		// Must be called again after any field changes, because the checksum is computed from the
		// current serialized bytes.
		checksum = ResponseHeader.sumBytes(toBytes(), 11);

	}

	/**
	 * Needs at least 12 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public ResponseHeader(byte[] data){

		command = data[0];
		subCommand = data[1];

		seq = (short) ((data[2] & 0xFF) | (data[3] & 0xFF) << 8);

		extra = (short) ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
		dataLength = (short) ((data[6] & 0xFF) | (data[7] & 0xFF) << 8);

		dataLengthHigh = (short) ((data[8] & 0xFF) | (data[9] & 0xFF) << 8);

		status = data[10];
		checksum = data[11];

	}

	public ResponseHeader(){
		this.command = 0;
		this.subCommand = 0;
		this.seq = 0;
		this.extra = 0;
		this.dataLength = 0;
		this.dataLengthHigh = 0;
		this.status = 0;
		this.checksum = 0;

	}
}
