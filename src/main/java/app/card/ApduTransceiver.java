/*
 * Builds short-form command APDUs from CommandApdu fields and exchanges raw byte frames with a
 * card through the DeviceManager's session. transmit assembles the header, an optional Lc and data
 * field, and an optional Le byte, then passes the frame to transmitFrame. transmitData sends a
 * frame the caller has already built. Each path checks that the reader is connected before it
 * sends.
 */
package app.card;

import app.device.DeviceManager;

public class ApduTransceiver {

	public String className = ApduTransceiver.class.getSimpleName();
	public DeviceManager reader;

	// Constructor, reader must not be null
	public ApduTransceiver(DeviceManager reader) throws Exception {
		if (reader == null) {
			throw new Exception("Reader device object is null");
		}
		this.reader = reader;
	}

	// Constructs the ISO7816-4 formatted APDU and sends the
	// byteArray to card
	public ResponseApdu transmit(CommandApdu cmdApdu) throws Exception {

		try {
			if (reader.isConnected() == false) {
				throw new Exception("Reader not connected");
			}

			byte[] dataBuffer = null;
			// Le is either one byte or absent: a command le of 0 means no Le byte is appended.
			byte le = 1;
			if (cmdApdu.le == 0) {
				le = 0;
			}

			// Lc and data field only when there is command data
			if (cmdApdu.data == null) {
				dataBuffer = new byte[4 + le];
				if (le > 0) {
					dataBuffer[4] = cmdApdu.le;
				}
			} else {
				// The Lc cast below keeps only the low 8 bits of the data length, so this layout
				// carries at most 255 data bytes. Example: 3 data bytes with le 0x10 give a 9-byte
				// frame made of the header, 03, the data and 10.
				dataBuffer = new byte[5 + cmdApdu.data.length + le];
				System.arraycopy(cmdApdu.data, 0, dataBuffer, 5, cmdApdu.data.length);
				dataBuffer[4] = (byte) cmdApdu.data.length;
			}

			dataBuffer[0] = cmdApdu.cla;
			dataBuffer[1] = cmdApdu.ins;
			dataBuffer[2] = cmdApdu.p1;
			dataBuffer[3] = cmdApdu.p2;

			if (le > 0) {
				dataBuffer[dataBuffer.length - 1] = cmdApdu.le;
			}


			return new ResponseApdu(transmitFrame(dataBuffer, dataBuffer.length));

		} catch (Exception ex) {
		throw ex;
	}
	}

	// Sends the user command directly to card
	public byte[] transmitData(byte[] txFrame) throws Exception {
		try {
			if (reader.isConnected() == false) {
				throw new Exception("Reader device not connected");
			}
			// Send over the frame
			return transmitFrame(txFrame, txFrame.length);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public final byte[] transmitFrame(byte[] data, int length) throws Exception {
		try{
		if (reader.isConnected() == false) {
			throw new Exception("Reader device not connected");
		}

		// The receive buffer holds 256 bytes, and only the readLength bytes actually received are
		// copied into rxData.
		byte[] readBuffer = new byte[256];
		int readLength = -1;

		CardCrypto.bytesToHexPrefix(data, length);

		readLength = reader.session.transceive(data, length, readBuffer, 23000);
		if (readLength <= 0) {
			throw new Exception("Error in transmitting the command");
		}

		byte[] rxData = new byte[readLength];
		System.arraycopy(readBuffer, 0, rxData, 0, readLength);

		if (rxData.length > 0) {
			CardCrypto.bytesToHex(rxData, 0, rxData.length);
		}
		return rxData;
		} catch (Exception ex) {
			throw ex;
		}
	}
}
