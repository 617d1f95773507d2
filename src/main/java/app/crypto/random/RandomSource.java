/*
 * Holds one SecureRandom, created with the object, in a public field.
 */
package app.crypto.random;

import java.security.SecureRandom;

public class RandomSource {
	public SecureRandom random = new SecureRandom();
}
