package app.core.card.desfire;

import android.util.Log;

import app.card.CardCrypto;
import app.comm.model.CommMode;
import app.core.card.desfire.transport.ApduTransport;
import app.crypto.cipher.CipherAlgorithm;
import app.crypto.random.RandomSource;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESFire EV1 native commands wrapped in ISO 7816 (90 INS 00 00 Lc data 00, status 91 xx, 91 AF
 * for another frame) with the legacy DES/2K3DES secure messaging: data sent to the card is
 * ciphered in send mode (each block deciphered after chaining), data from the card in receive
 * mode (CBC decryption); enciphered data carries a CRC16 and zero padding, under a zero IV.
 */
public class DesfireProtocol {

    public enum Command {
        AUTHENTICATE_DES_2K3DES(0x0A), AUTHENTICATE_3K3DES(0x1A), AUTHENTICATE_AES(0xAA),
        CHANGE_KEY_SETTINGS(0x54), CHANGE_KEY(0xC4), CREATE_APPLICATION(0xCA), SELECT_APPLICATION(0x5A),
        GET_VERSION(0x60), GET_FREE_MEMORY(0x6E), CREATE_STD_DATA_FILE(0xCD), CREATE_VALUE_FILE(0xCC),
        CREATE_LINEAR_RECORD_FILE(0xC1), CREATE_CYCLIC_RECORD_FILE(0xC0), READ_DATA(0xBD),
        WRITE_DATA(0x3D), ADDITIONAL_FRAME(0xAF);

        public final int code;

        Command(int code) {
            this.code = code;
        }
    }

    /** The most command data one frame carries. */
    private static final int MAX_FRAME = 52;
    private static final String TAG = "DesfireProtocol";

    public boolean secure;
    public ApduTransport transport;
    /** SW2 of the last answer: 0x00 success, 0xAF more frames, else an error code. */
    public int statusCode;
    public RandomSource randomSource = new RandomSource();
    public CipherAlgorithm sessionCipher;
    public byte authKeyNo;
    public byte[] iv;
    /** Set by a successful authentication, cleared by a select or a change of that key. */
    public byte[] sessionKey;

    public DesfireProtocol(ApduTransport transport) {
        this.transport = transport;
    }

    public DesfireCardInfo getCardInfo() throws Exception {
        byte[] version = checked(exchange(Command.GET_VERSION, new byte[0]));
        DesfireCardInfo info = new DesfireCardInfo();
        info.version = version[3] & 0xFF;
        info.memorySize = version[5] & 0xFF;
        info.uid = Arrays.copyOfRange(version, 14, 21);
        return info;
    }

    /** The free bytes, 3 bytes little-endian. */
    public byte[] getFreeMemory() throws Exception {
        return checked(exchange(Command.GET_FREE_MEMORY, new byte[0]));
    }

    public boolean selectApplication(byte[] aid) throws Exception {
        exchange(Command.SELECT_APPLICATION, aid);
        sessionKey = null;
        return statusCode == 0;
    }

    public boolean setKeySetting(byte setting) throws Exception {
        return send(Command.CHANGE_KEY_SETTINGS, new byte[0], withCrc(new byte[]{setting}));
    }

    /**
     * Changes key keyNo of the selected application (or the card) to newKey. The key the session
     * was authenticated with is sent whole; another key is sent XORed with its old value.
     */
    public boolean changeKey(byte keyNo, CipherAlgorithm cipher, byte[] newKey, byte[] oldKey) throws Exception {
        byte[] cryptogram;
        if ((keyNo & 0x0F) == authKeyNo) {
            cryptogram = withCrc(newKey);
        } else {
            byte[] xored = new byte[newKey.length];
            for (int i = 0; i < xored.length; i++) {
                xored[i] = (byte) (newKey[i] ^ oldKey[i % oldKey.length]);
            }
            cryptogram = CardCrypto.concatBytes(withCrc(xored), crcBytes(newKey));
        }
        boolean changed = send(Command.CHANGE_KEY, new byte[]{keyNo}, cryptogram);
        if ((keyNo & 0x0F) == authKeyNo) {
            sessionKey = null;
        }
        return changed;
    }

    public boolean createApplication(byte[] aid, byte keySetting, CipherAlgorithm cipher, byte maxKeys) throws Exception {
        int keys = maxKeys | (cipher == CipherAlgorithm.AES ? 0x80 : cipher == CipherAlgorithm.TKTDES ? 0x40 : 0);
        exchange(Command.CREATE_APPLICATION, CardCrypto.concatBytes(aid, new byte[]{keySetting, (byte) keys}));
        return statusCode == 0;
    }

    public boolean createStandardFile(byte fileNo, CommMode mode, int rights, int size) throws Exception {
        byte[] data = CardCrypto.concatBytes(new byte[]{fileNo, (byte) mode.code},
                CardCrypto.concatBytes(CardCrypto.intToBytesLe(rights, 2), CardCrypto.intToBytesLe(size, 3)));
        exchange(Command.CREATE_STD_DATA_FILE, data);
        return statusCode == 0;
    }

    public boolean createValueFile(byte fileNo, CommMode mode, int rights, int lower, int upper, int value,
                                   byte limitedCredit) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(fileNo);
        data.write(mode.code);
        data.write(CardCrypto.intToBytesLe(rights, 2));
        data.write(CardCrypto.intToBytesLe(lower, 4));
        data.write(CardCrypto.intToBytesLe(upper, 4));
        data.write(CardCrypto.intToBytesLe(value, 4));
        data.write(limitedCredit);
        exchange(Command.CREATE_VALUE_FILE, data.toByteArray());
        return statusCode == 0;
    }

    public boolean sendCommand(byte[] data, byte command) throws Exception {
        exchange(command & 0xFF, data);
        return statusCode == 0;
    }

    /**
     * Reads length units of unitSize bytes from offset units on; a length of 0 reads to the end
     * of the file. Throws with the card's status on an error.
     */
    public byte[] readData(byte fileNo, int offset, int length, int unitSize, CommMode mode) throws Exception {
        byte[] header = CardCrypto.concatBytes(new byte[]{fileNo},
                CardCrypto.concatBytes(CardCrypto.intToBytesLe(offset * unitSize, 3), CardCrypto.intToBytesLe(length * unitSize, 3)));
        byte[] data = checked(exchange(Command.READ_DATA, header));
        if (mode != CommMode.ENCIPHERED) {
            return data;
        }
        byte[] plain = decrypt(sessionKey, data, sessionCipher, new byte[8]);
        if (plain == null) {
            throw new Exception("Invalid enciphered data");
        }
        // data, CRC16 of the data, then up to 7 zero bytes of padding; the shortest match wins,
        // since the CRC of data and its CRC is 0, which zero padding would match again
        int last = length > 0 ? length * unitSize : plain.length - 2;
        int first = length > 0 ? last : Math.max(0, plain.length - 9);
        for (int n = first; n <= last; n++) {
            if (crcMatches(plain, n)) {
                return Arrays.copyOf(plain, n);
            }
        }
        throw new Exception("Integrity error");
    }

    public boolean writeData(byte fileNo, int offset, byte[] data, CommMode mode) throws Exception {
        byte[] header = CardCrypto.concatBytes(new byte[]{fileNo},
                CardCrypto.concatBytes(CardCrypto.intToBytesLe(offset, 3), CardCrypto.intToBytesLe(data.length, 3)));
        if (mode == CommMode.ENCIPHERED) {
            return send(Command.WRITE_DATA, header, withCrc(data));
        }
        exchange(Command.WRITE_DATA, CardCrypto.concatBytes(header, data));
        return statusCode == 0;
    }

    public void logExchange(byte[] command, byte[] response) {
        Log.d(TAG, "> " + CardCrypto.bytesToHex(command) + " < " + CardCrypto.bytesToHex(response));
    }

    /** Sends header in plain and the padded, enciphered body under the session key. */
    private boolean send(Command command, byte[] header, byte[] body) throws Exception {
        byte[] padded = Arrays.copyOf(body, (body.length + 7) / 8 * 8);
        exchange(command, CardCrypto.concatBytes(header, encrypt(sessionKey, padded, sessionCipher, new byte[8])));
        return statusCode == 0;
    }

    private byte[] checked(byte[] data) throws Exception {
        if (statusCode != 0) {
            throw new Exception(String.format("91%02X", statusCode));
        }
        return data;
    }

    private byte[] exchange(Command command, byte[] data) throws Exception {
        return exchange(command.code, data);
    }

    /** Sends data in frames and gathers the answer's frames; returns the answer without status. */
    private byte[] exchange(int command, byte[] data) throws Exception {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int sent = 0;
        int ins = command;
        do {
            int n = Math.min(MAX_FRAME, data.length - sent);
            byte[] response = frame(ins, Arrays.copyOfRange(data, sent, sent + n));
            sent += n;
            ins = Command.ADDITIONAL_FRAME.code;
            answer.write(response, 0, response.length - 2);
        } while (sent < data.length && statusCode == Command.ADDITIONAL_FRAME.code);
        while (sent >= data.length && statusCode == Command.ADDITIONAL_FRAME.code) {
            byte[] response = frame(ins, new byte[0]);
            answer.write(response, 0, response.length - 2);
        }
        return answer.toByteArray();
    }

    private byte[] frame(int ins, byte[] data) throws Exception {
        byte[] apdu = data.length == 0 ? new byte[]{(byte) 0x90, (byte) ins, 0, 0, 0}
                : CardCrypto.concatBytes(CardCrypto.concatBytes(new byte[]{(byte) 0x90, (byte) ins, 0, 0, (byte) data.length}, data), new byte[1]);
        byte[] response = transport.transmit(apdu);
        logExchange(apdu, response);
        if (response.length < 2 || response[response.length - 2] != (byte) 0x91) {
            throw new Exception("Invalid card response");
        }
        statusCode = response[response.length - 1] & 0xFF;
        return response;
    }

    public static void validateKey(byte[] key, CipherAlgorithm cipher) {
        int length = cipher == CipherAlgorithm.DES ? 8 : cipher == CipherAlgorithm.TKTDES ? 24 : 16;
        if (key == null || key.length != length) {
            throw new IllegalArgumentException("Invalid " + cipher + " key length");
        }
    }

    /** Stores the key version in the low (parity) bits of the first 8 key bytes. */
    public static void setKeyVersion(byte[] key, int offset, int length, byte version) {
        for (int n = 0; n < 8 && n < length; n++) {
            key[offset + n] = (byte) ((key[offset + n] & 0xFE) | ((version >> (7 - n)) & 1));
        }
    }

    /** Send mode: DES/TDES decipher each block after chaining; AES is plain CBC encryption. */
    public static byte[] encrypt(byte[] key, byte[] data, CipherAlgorithm cipher, byte[] iv) throws Exception {
        int size = iv.length;
        if (data.length % size != 0) {
            return null;
        }
        Cipher block = blockCipher(key, cipher, cipher == CipherAlgorithm.AES ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        byte[] out = new byte[data.length];
        byte[] previous = iv;
        for (int i = 0; i < data.length; i += size) {
            byte[] chained = new byte[size];
            for (int j = 0; j < size; j++) {
                chained[j] = (byte) (data[i + j] ^ previous[j]);
            }
            previous = block.doFinal(chained);
            System.arraycopy(previous, 0, out, i, size);
        }
        return out;
    }

    /** Receive mode: CBC decryption. */
    public static byte[] decrypt(byte[] key, byte[] data, CipherAlgorithm cipher, byte[] iv) throws Exception {
        int size = iv.length;
        if (data.length == 0 || data.length % size != 0) {
            return null;
        }
        Cipher block = blockCipher(key, cipher, Cipher.DECRYPT_MODE);
        byte[] out = new byte[data.length];
        byte[] previous = iv;
        for (int i = 0; i < data.length; i += size) {
            byte[] plain = block.doFinal(data, i, size);
            for (int j = 0; j < size; j++) {
                out[i + j] = (byte) (plain[j] ^ previous[j]);
            }
            previous = Arrays.copyOfRange(data, i, i + size);
        }
        return out;
    }

    private static Cipher blockCipher(byte[] key, CipherAlgorithm cipher, int mode) throws Exception {
        Cipher block;
        if (cipher == CipherAlgorithm.AES) {
            block = Cipher.getInstance("AES/ECB/NoPadding");
            block.init(mode, new SecretKeySpec(key, "AES"));
        } else if (key.length == 8) {
            block = Cipher.getInstance("DES/ECB/NoPadding");
            block.init(mode, new SecretKeySpec(key, "DES"));
        } else {
            block = Cipher.getInstance("DESede/ECB/NoPadding");
            block.init(mode, new SecretKeySpec(CardCrypto.toDesEdeKey(key), "DESede"));
        }
        return block;
    }

    public static byte[] rotateLeft(byte[] data) {
        byte[] out = new byte[data.length];
        System.arraycopy(data, 1, out, 0, data.length - 1);
        out[data.length - 1] = data[0];
        return out;
    }

    /** The session key from the two random numbers: DES A0-3 B0-3, 2K3DES adds A4-7 B4-7. */
    public static byte[] generateSessionKey(byte[] rndA, byte[] rndB, CipherAlgorithm cipher) {
        int[] parts = cipher == CipherAlgorithm.DES ? new int[]{0}
                : cipher == CipherAlgorithm.TDES ? new int[]{0, 4}
                : cipher == CipherAlgorithm.TKTDES ? new int[]{0, 6, 12} : new int[]{0, 12};
        byte[] key = new byte[parts.length * 8];
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(rndA, parts[i], key, i * 8, 4);
            System.arraycopy(rndB, parts[i], key, i * 8 + 4, 4);
        }
        return key;
    }

    /** The ISO 14443-A CRC16 (CRC_A) of the first length bytes. */
    public static int crc16(byte[] data, int length) {
        int crc = 0x6363;
        for (int i = 0; i < length; i++) {
            int b = (data[i] ^ crc) & 0xFF;
            b = (b ^ (b << 4)) & 0xFF;
            crc = (crc >> 8) ^ (b << 8) ^ (b << 3) ^ (b >> 4);
        }
        return crc & 0xFFFF;
    }

    private static byte[] crcBytes(byte[] data) {
        int crc = crc16(data, data.length);
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    private static byte[] withCrc(byte[] data) {
        return CardCrypto.concatBytes(data, crcBytes(data));
    }

    /** Whether plain holds n data bytes, their CRC and nothing but zeros after. */
    private static boolean crcMatches(byte[] plain, int n) {
        if (n + 2 > plain.length) {
            return false;
        }
        for (int i = n + 2; i < plain.length; i++) {
            if (plain[i] != 0) {
                return false;
            }
        }
        int crc = crc16(plain, n);
        return plain[n] == (byte) crc && plain[n + 1] == (byte) (crc >> 8);
    }
}
