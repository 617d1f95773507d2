/*
 * Keeps an RSA key pair in the Android Keystore under ALIAS_KEY and decrypts data with its private
 * key. ensureKeyPair must run first, because it loads the static keyStore that decrypt reads, and
 * it creates the pair only when the alias is absent. Checked exceptions from both methods are
 * rethrown unchecked through sneakyThrow.
 */
package app.bluetooth;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {
	public static final String ALIAS_KEY = "com.sccs.smartcard.mykeys";
	public static KeyStore keyStore;

	public static void ensureKeyPair(Context context) {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			// step1 生成密钥
			if (!keyStore.containsAlias(ALIAS_KEY)) {
				// 生成
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// The generated certificate is valid from now for 30 years, with serial number 10
				// and subject CN set to the alias.
				end.add(Calendar.YEAR, 30);
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(
						context).setAlias(ALIAS_KEY)
						.setSubject(new X500Principal("CN=" + ALIAS_KEY))
						.setSerialNumber(BigInteger.TEN).setStartDate(start.getTime())
						.setEndDate(end.getTime()).build();
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA",
						"AndroidKeyStore");
				gen.initialize(spec);
				gen.generateKeyPair();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	public static byte[] decrypt(byte[] data){
		try {
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS_KEY, null);
			Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			input.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
			
			CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(data), input);
			ArrayList<Byte> values = new ArrayList<>();
			int nextByte;
			// Decrypted bytes are read one at a time into a list, then copied into an array of
			// exactly that length.
			while ((nextByte = cipherInputStream.read()) != -1) {
				values.add((byte) nextByte);
			}
			byte[] bytes = new byte[values.size()];
			for(int i = 0; i < bytes.length; i++) {
			    bytes[i] = values.get(i).byteValue();
			}
			return bytes;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased at run time, so the original exception is thrown unchanged.
		// The RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
