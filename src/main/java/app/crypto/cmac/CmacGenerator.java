package app.crypto.cmac;

import app.card.CardCrypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static-only class offering helper methods for CMAC generation.
 *
 */
public class CmacGenerator {

	/**
	 * Only these two ciphers are handled; each selects the block size and the reduction constant.
	 */
	public enum CipherType {
		TKTDES, AES;
	}

	/**
	 * Compute the CMAC value for given input according to given encrypted
	 * message, encryption algorithm and key.
	 * 
	 * @param algo
	 *            Encryption algorithm to be used.
	 * @param key
	 *            Encryption key to be used.
	 * @param msg
	 *            Message that will be MACed.
	 * @param iv
	 *            Initialization vector.
	 * 
	 * @return The CMAC-generator MAC.
	 */

	public static byte[] computeCmac(CipherType algo, byte[] key, byte[] msg,
			byte[] iv) {
		int blockSize = -1;
		byte[] l = null;
		int rb = -1;
		switch (algo) {
		case AES: {
			blockSize = 16;
			// 0x87 is the reduction constant for 128-bit blocks, and 0x1B for 64-bit blocks,
			// applied after doubling.
			rb = 0x87;
			byte[] zero = new byte[blockSize];
			// L is the all-zero block enciphered under the key; both subkeys derive from it.
			l = aesCbc(zero, key, zero);
			break;
		}
		case TKTDES: {
			blockSize = 8;
			rb = 0x1B;
			byte[] zero = new byte[blockSize];
			l = tripleDesCbc(zero, key, zero);
			break;
		}
		}

		byte[] constRb = new byte[blockSize];
		constRb[constRb.length - 1] = (byte) rb;
		byte[] k1 = doubleBlock(l);

		// k1 = k1 ^ const_Rb if the most significant bit of l is set (in
		// which case, the bit shift moves a 1 out of k1)
		if ((l[0] & 0x80) != 0) {
			for (int i = 0; i < blockSize; ++i) {
				k1[i] ^= constRb[i];
			}
		}

		constRb = new byte[blockSize];
		constRb[constRb.length - 1] = (byte) rb;
		byte[] k2 = doubleBlock(k1);

		// k2 = k2 ^ const_Rb if the most significant bit of k1 is set
		// (in which case, the bit shift moves a
		// 1 out of k2)
		if ((k1[0] & 0x80) != 0) {
			for (int i = 0; i < blockSize; ++i) {
				k2[i] ^= constRb[i];
			}
		}

		// The subkey choice depends on the length before padding
		final int originalLength = msg.length;

		// An empty message becomes one full block, 0x80 followed by zeros.
		if (msg.length == 0) {
			msg = new byte[blockSize];
			msg[0] = (byte) 0x80;
		}

		// Pads to the next block boundary with 0x80 then zeros, e.g. 20 bytes with a 16-byte block
		// become 32 with 0x80 at index 20.
		if (msg.length % blockSize != 0) {
			int offset = msg.length;
			byte[] newMessage = new byte[msg.length - (msg.length % blockSize)
					+ blockSize];
			System.arraycopy(msg, 0, newMessage, 0, msg.length);
			msg = newMessage;
			msg[offset] = (byte) 0x80;
		}

		// Empty or padded input takes k2; a whole number of blocks takes k1. Only the last block
		// is XORed.
		if (originalLength == 0 || originalLength % blockSize != 0) {
			for (int i = msg.length - blockSize; i < msg.length; ++i) {
				msg[i] ^= k2[i - msg.length + blockSize];
			}
		} else {
			// When no padding was needed, msg is still the caller's array, so the XOR works on a copy.
			msg = msg.clone();
			for (int i = msg.length - blockSize; i < msg.length; ++i) {
				msg[i] ^= k1[i - msg.length + blockSize];
			}
		}

		byte[] ciphered = null;

		switch (algo) {
		case AES:
			ciphered = aesCbc(iv, key, msg);
			break;
		case TKTDES:
			ciphered = tripleDesCbc(iv, key, msg);
			break;
		}

		// The MAC is the last cipher block of the output.
		byte[] hashed = new byte[blockSize];
		System.arraycopy(ciphered, ciphered.length - blockSize, hashed, 0,
				blockSize);
		return hashed;
	}

	/**
	 * Shifts the whole block left by one bit, dropping the top bit and filling the lowest with 0,
	 * e.g. {0x80, 0x01} becomes {0x00, 0x02}.
	 */
	public static byte[] doubleBlock(byte[] block) {
		StringBuilder builder = new StringBuilder();
		for (byte b : block) {
			// 0x100 + b lies in 128..383, so the string has at least 8 digits and the last 8 are
			// b's bits, e.g. b = 1 gives 100000001.
			String bStr = Integer.toBinaryString(0x100 + b);
			builder.append(bStr.subSequence(bStr.length() - 8, bStr.length()));
		}
		String blockStr = builder.toString().substring(1) + "0";
		byte[] newBlock = new byte[blockStr.length() / 8];
		for (int newBlockIdx = 0, blockStrIdx = 0; blockStrIdx < blockStr
				.length(); ++newBlockIdx, blockStrIdx += 8) {
			String charVal = blockStr.substring(blockStrIdx, blockStrIdx + 8);
			newBlock[newBlockIdx] = (byte) Integer.parseInt(charVal, 2);
		}
		return newBlock;
	}
	/** TDES-CBC encryption. */
	private static byte[] tripleDesCbc(byte[] iv, byte[] key, byte[] data) {
		try {
			return CardCrypto.tripleDesCbc(data, key, iv, true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** AES-CBC encryption without padding. */
	private static byte[] aesCbc(byte[] iv, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
