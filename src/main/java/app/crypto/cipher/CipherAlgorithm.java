package app.crypto.cipher;

/**
 * Possible algorithms used for ciphering.
 *
 */
public enum CipherAlgorithm {
	/**
	 * Codes 0x0 to 0x4 match each constant's ordinal in declaration order.
	 */
	NONE(0x0), DES(0x1), TDES(0x2), TKTDES(0x3), AES(0x4);

	private CipherAlgorithm(final int code) {

	}
}
