/*
 * Static helpers for card data: hex and little- or big-endian integer conversion, Latin-1 string
 * packing, byte-array resizing, and DES or triple-DES ciphers from the JCE. wrapUserKey encrypts a
 * 16-byte key with triple-DES CBC under AppState.sessionKey, using an IV taken from that session
 * key, and appends a 32-bit bitwise signature of the plain key. unwrapUserKey reverses this and
 * checks the signature again. The triple-DES calls pass their keys through toDesEdeKey, so a
 * 16-byte key becomes a three-part key. The CBC ciphers use NoPadding, so their input must be
 * whole 8-byte blocks.
 */
package app.card;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import app.task.AppState;

public class CardCrypto {
    public static byte[] unwrapUserKey(String wrappedKey) throws Exception {
        try {
            // Expects 40 hex digits: 32 for the encrypted key and 8 for the signature. The 20-byte
            // check below rejects any other length.
            byte[] wrappedKeyStore = hexToBytes(wrappedKey);

            if (wrappedKeyStore.length != 20) {
                throw new Exception("Invalid user key length");
            }

            byte[] wrappedKeyData = new byte[16];
            System.arraycopy(wrappedKeyStore, 0, wrappedKeyData, 0, 16);

            // IV from session key
            byte[] iv = new byte[8];

            // The IV is session-key bytes 0-3 followed by bytes 12-15, so AppState.sessionKey
            // needs at least 16 bytes. wrapUserKey builds the same IV, and the round trip depends
            // on that.
            System.arraycopy(AppState.sessionKey, 0, iv, 0, 4);
            System.arraycopy(AppState.sessionKey, 12, iv, 4, 4);

            byte[] userKeyBytes16 = tripleDesCbc(wrappedKeyData, AppState.sessionKey, iv, false);

            // Calculate signature
            int signature = 0;
            int len = userKeyBytes16.length;
            // This is a shift-register checksum over the decrypted key, taking the least
            // significant bit of each byte first. Whenever the low bit of signature XOR data is 1,
            // the right-shifted signature is XORed with 0xA3000000. For a first byte 0x01, the
            // first step turns 0 into 0xA3000000. The shift is arithmetic, so wrapUserKey must
            // compute the signature the same way.
            for (int i = 0; len > 0; len--) {
                int uData = userKeyBytes16[i++];
                for (int j = 0; j < 8; j++, uData >>= 1) {
                    int bit = (signature ^ uData) & 1;
                    signature >>= 1;
                    if (bit != 0) {
                        signature ^= 0xa3000000;
                    }
                }
            }

            // Validate signature
            if (!wrappedKey.substring(32).equalsIgnoreCase(intToHex(signature))) {
                // Reached when the text after the first 32 characters differs, ignoring case, from
                // the eight-digit signature. wrappedKey must therefore be plain hex, with no
                // prefix or separators, for the positions to line up.
                throw new Exception("Invalid user key. singnature is not matching");
            }

            return userKeyBytes16;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public static String wrapUserKey(String userKey) throws Exception {
        try {
            byte[] userKeyBytes16 = hexToBytes(userKey);
            if (userKeyBytes16.length != 16) {
                throw new Exception("User key is not 16 bytes long");
            }

            // IV from session key
            byte[] iv = new byte[8];

            System.arraycopy(AppState.sessionKey, 0, iv, 0, 4);
            System.arraycopy(AppState.sessionKey, 12, iv, 4, 4);

            byte[] encryptedUserKey16 = tripleDesCbc(userKeyBytes16, AppState.sessionKey, iv, true);

            // Calculate signature
            int signature = 0;
            // The signature is taken over the plain key, not the ciphertext, which matches the
            // check unwrapUserKey makes after it decrypts.
            int len = userKeyBytes16.length;
            for (int i = 0; len > 0; len--) {
                int uData = userKeyBytes16[i++];
                for (int j = 0; j < 8; j++, uData >>= 1) {
                    int bit = (signature ^ uData) & 1;
                    signature >>= 1;
                    if (bit != 0) {
                        signature ^= 0xa3000000;
                    }
                }
            }

            StringBuilder wrappedKey = new StringBuilder();

            // Convert byteArray to wrapped key data
            wrappedKey.append(bytesToHex(encryptedUserKey16));

            // The result is 40 uppercase hex digits, 32 for the encrypted key and 8 for the
            // signature, which is the form unwrapUserKey accepts.
            wrappedKey.append(intToHex(signature).toUpperCase());

            return wrappedKey.toString();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Encodes the string as Latin-1 and then truncates or zero-pads it to length. Null or empty
     * input gives length zero bytes. Example: "AB" with length 4 gives 41 42 00 00.
     */
    public static byte[] toBytesPadded(String data, int length) throws Exception {
        try {
            if (data == null || data.isEmpty()) {
                return new byte[length];
            }

            byte[] bytes = data.length() == 0 ? new byte[0] : data.getBytes("ISO-8859-1");
            return resizeBytes(bytes, length);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Decodes the bytes as Latin-1, then drops trailing NULs and surrounding whitespace. Null or
     * empty input gives an empty string.
     */
    public static String bytesToTrimmedString(byte[] bytes) throws Exception {
        try {
            if (bytes == null || bytes.length == 0) {
                return "";
            }

            String result = bytesToLatin1String(bytes, 0, bytes.length);
            return trimTrailingNulls(result);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public static byte[] tripleDesEcb(byte[] keyData, byte[] plainData, boolean encrypt) throws Exception {
        return tripleDesEcbWithPadding(keyData, plainData, encrypt, "NoPadding");
    }

    public static byte[] tripleDesEcbWithPadding(byte[] keyData, byte[] inputData, boolean encrypt,
            String padding) throws Exception {
        try {
            // Convert the key material into a KeySpec
            byte[] iv = new byte[8];
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            DESedeKeySpec desKeySpec = new DESedeKeySpec(toDesEdeKey(keyData));

            // Generate a TripleDES Cipher instance
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey desKey = desFactory.generateSecret(desKeySpec);

            // padding is appended to the transformation name, so it must be a JCE padding name
            // such as NoPadding. With NoPadding the input must be a multiple of 8 bytes.
            Cipher desCipher = Cipher.getInstance("DESede/ECB/" + padding);
            desCipher.init(opmode, desKey);

            return desCipher.doFinal(inputData);
        } catch (Exception e) {
            throw e;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            return bytesToHex(bytes, 0, bytes.length);
        }

        return "";
    }

    /**
     * Converts only the first length bytes, so length must not exceed the array size.
     */
    public static String bytesToHexPrefix(byte[] bytes, int length) {
        if (bytes != null && bytes.length > 0) {
            return bytesToHex(bytes, 0, length);
        }

        return "";
    }

    public static String bytesToHex(byte[] bytes, int start, int length) {
        StringBuilder data = new StringBuilder();

        // Unlike the two overloads above, this one dereferences bytes without a null check. Each
        // byte becomes two uppercase digits, zero-padded, so 0x0A gives 0A.
        if (bytes.length <= 0 || (length <= 0 || start < 0)) {
            return "";
        }

        for (int i = start; i < start + length; i++) {
            String temp = Integer.toHexString((int) bytes[i] & 0xFF);
            temp = temp.toUpperCase();
            if (temp.length() < 2) {
                data.append(0); // Padding zero
            }

            data.append(temp);
        }

        return data.toString();
    }

    public static int readIntLe(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }

        return readIntLe(bytes, 0, bytes.length);
    }

    /**
     * Little-endian: byte i is masked to 0-255, shifted left by 8*i and added. Example: {0x34,
     * 0x12} gives 0x1234.
     */
    public static int readIntLe(byte[] bytes, int offset, int length) {
        try {
            if (bytes == null || bytes.length == 0) {
                return 0;
            }

            int u32Value = 0;
            for (int i = 0; i < length; i++) {
                if (i >= bytes.length) {
                    break;
                }
                u32Value += (bytes[offset + i] & 0xFF) << (i * 8);
            }

            return u32Value;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Null or empty input is returned as the same reference. Any other input yields a new array
     * with the same contents.
     */
    public static byte[] copyBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return bytes;
        }
        byte[] rs = new byte[bytes.length];
        System.arraycopy(bytes, 0, rs, 0, bytes.length);
        return rs;
    }

    // Convert a value given in tenths to double
    public static double tenthsToDouble(int val) {
        // Example: 125 gives 12.5.
        return (double) val / 10;
    }

    /**
     * Index 0 gets the lowest byte. Example: 0x1234 with length 2 gives {0x34, 0x12}, while
     * intToBytesBe gives {0x12, 0x34}.
     */
    public static byte[] intToBytesLe(int val, int length) throws Exception {
        try {
            byte[] output = new byte[length];
            for (int index = output.length - 1; index >= 0; index--) {
                output[index] = (byte) (val >> (8 * index));
            }

            return output;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public static byte[] intToBytesBe(int val, int length) throws Exception {
        try {
            int index = length - 1;
            byte[] output = new byte[length];
            for (int i = 0; i < output.length; i++, index--) {
                output[i] = (byte) (val >> (8 * index));
            }

            return output;
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Return the eight-digit uppercase hex string representation of the integer given
    public static String intToHex(int val) throws Exception {
        // Negative values print as their 32-bit two's complement, so -1 gives FFFFFFFF. This keeps
        // signatures with the top bit set at eight digits.
        try {
            return String.format("%08X", val);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * When one side is null or empty, the other argument itself is returned rather than a copy.
     */
    public static byte[] concatBytes(byte[] arg1, byte[] arg2) {
        // Handling non-existent parameter
        if (arg1 == null || arg1.length == 0) {
            return arg2;
        }

        if (arg2 == null || arg2.length == 0) {
            return arg1;
        }
        byte[] result = Arrays.copyOf(arg1, arg1.length + arg2.length);
        System.arraycopy(arg2, 0, result, arg1.length, arg2.length);
        return result;
    }

    public static byte[] hexToBytes(String hexString) throws Exception {
        try {
            // Every 0x, newline and space is removed before digits are paired, so "0x1A 2b"
            // becomes 1A2b and then {0x1A, 0x2B}. Characters are not checked to be hex; each one
            // is mapped by hexDigitValue.
            hexString = hexString.replace("0x", "");
            hexString = hexString.replace('\n', ' ');
            hexString = hexString.replace(" ", "");

            if (hexString.length() % 2 == 1) {
                throw new Exception(String.format("%1$s %2$d", "wrong hex string length",
                        hexString.length()));
            }

            byte[] out = new byte[hexString.length() / 2];
            for (int i = 0, j = 0; i < out.length; i++) {
                // Update all the characters for hex to byte array
                char h1 = hexString.charAt(j++);
                char h2 = hexString.charAt(j++);
                out[i] = (byte) (hexDigitValue(h1) << 4 | hexDigitValue(h2)); // Pack to a byte
            }

            return out;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Single DES in CBC mode without padding: plainData must be a multiple of 8 bytes, and keyData
     * supplies the 8-byte DES key.
     */
    public static byte[] desCbcNoPadding(byte[] plainData, byte[] keyData, byte[] iv, boolean encrypt)
            throws Exception {
        try {
            // Convert the key material into a KeySpec
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            DESKeySpec desKeySpec = new DESKeySpec(keyData);

            // Generate a Cipher instance
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = desFactory.generateSecret(desKeySpec);
            Cipher desCipher = Cipher.getInstance("DES/CBC/NoPadding");
            desCipher.init(opmode, desKey, ivSpec);

            return desCipher.doFinal(plainData);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * CBC-MAC: the data is encrypted with a zero IV and only the last 8-byte block is kept, since
     * that block depends on every earlier block. data must already be a multiple of 8 bytes.
     */
    public static byte[] computeMac8(byte[] data, byte[] sessionKey) throws Exception {
        try {
            byte[] computedMac = tripleDesCbc(data, sessionKey, new byte[8], true);
            if (computedMac.length > 8) {
                byte[] output = new byte[8];
                System.arraycopy(computedMac, computedMac.length - 8, output, 0, 8);
                return output;
            }

            return computedMac;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * With NoPadding, plainData must be whole 8-byte blocks. keyData is expanded by toDesEdeKey
     * first.
     */
    public static byte[] tripleDesCbc(byte[] plainData, byte[] keyData, byte[] iv, boolean encrypt)
            throws Exception {
        try {
            // Convert the key material into a KeySpec
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            DESedeKeySpec desKeySpec = new DESedeKeySpec(toDesEdeKey(keyData));

            // Generate a TripleDES Cipher instance
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey s = desFactory.generateSecret(desKeySpec);
            Cipher desCipher = Cipher.getInstance("DESede/CBC/NoPadding");
            desCipher.init(opmode, s, ivSpec);

            return desCipher.doFinal(plainData);
        } catch (Exception e) {
            throw e;
        }
    }

    public static byte[] toDesEdeKey(byte[] keyData) {
        if (keyData == null) {
            return null;
        }

        try {
            // Expand shorter key material to a 24-byte key, reusing the first 8 bytes as the third key
            if (keyData.length == 24) {
                return keyData;
            }

            byte[] newKeyData;
            if (keyData.length != 24) {
                // Example: a 16-byte key K1 K2 becomes K1 K2 K1, and an 8-byte key becomes K1,
                // eight zero bytes, K1. A key longer than 24 bytes keeps its first 16 bytes
                // followed by its first 8.
                newKeyData = resizeBytes(keyData, 24);
                System.arraycopy(newKeyData, 0, newKeyData, 16, 8);
            } else {
                newKeyData = keyData;
            }

            return newKeyData;
        } catch (Exception e) {
            throw e;
        }
    }

    // Utils
    public static byte[] resizeBytes(byte[] data, int size) {
        // Copies min(size, data.length) bytes into a new zeroed array of size, so it both
        // truncates and zero-pads. Null or empty data gives all zeros.
        byte[] output = new byte[size];

        if (data != null && data.length != 0) {
            System.arraycopy(data, 0, output, 0, size > data.length ? data.length : size);
        }

        return output;
    }

    /**
     * Returns a new array in reverse order and leaves the input unchanged.
     */
    public static byte[] reverseBytes(byte[] data) {
        byte[] output = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            output[i] = data[data.length - i - 1];
        }

        return output;
    }

    public static byte[] stripTrailingZeros(byte[] data) throws Exception {
        try {
            if (data == null || data.length == 0) {
                return data;
            }

            // Scans back from the end past the zero bytes. Example: {1, 0, 2, 0, 0} gives {1, 0,
            // 2}, and an all-zero array gives an empty one.
            int index = data.length - 1;
            while (index >= 0 && data[index] == 0) {
                index--;
            }

            return resizeBytes(data, index + 1);
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Value of a single hex digit character
    public static int hexDigitValue(char c) {
        // Examples: 'f' maps to 15, 'B' to 11 and '7' to 7. The & 0xF keeps the result in 0-15 for
        // any character.
        if (c >= 'a') {
            return c - 'a' + 10 & 0xF;
        }
        return (c >= 'A' ? c - 'A' + 10 : c - '0') & 0xF;
    }

    public static String bytesToLatin1String(byte[] byteString, int offset, int length)
            throws Exception {
        try {
            if (byteString.length == 0) {
                return "";
            }

            // ISO-8859-1 maps each byte to exactly one char, so length bytes give length
            // characters.
            return new String(byteString, offset, length, "ISO-8859-1");
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Removes the final run of NUL characters, then trim strips leading and trailing whitespace
     * and control characters. Example: "AB\0\0" gives "AB".
     */
    public static String trimTrailingNulls(String strValue) throws Exception {
        try {
            // Trim Null terminations
            return strValue.replaceFirst("\0++$", "").trim();
        } catch (Exception ex) {
            throw ex;
        }
    }
}
