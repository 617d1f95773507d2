/*
 * transmit unwraps each 90-class APDU and routes it to command, or to more when a 91 AF frame
 * continues an earlier command. pending, stage and the read and write cursors hold that
 * continuation, and any new command drops it. Selecting an application or starting authentication
 * clears authKey. The session key from the last authentication is still used for enciphered data.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a DESFire EV1 8K card: the native commands in ISO 7816 wrapping (status 91 xx,
 * 91 AF for another frame), a card master key and applications of keys and standard data files,
 * legacy DES/2K3DES authentication and enciphered data (CRC16 and zero padding; the card enciphers
 * in CBC, the reader's data is recovered from send mode). It keeps what is written. A new card has
 * an all-zero master key and no applications.
 */
public class DesfireCardStandIn implements CardReaderStandIn.Card {

    private static final int FRAME = 59;
    private static final byte[] PICC = new byte[3];

    static class File {
        final int rights;
        final int commMode;
        final byte[] data;

        File(int commMode, int rights, int size) {
            this.commMode = commMode;
            this.rights = rights;
            this.data = new byte[size];
        }
    }

    static class Application {
        int keySettings;
        final byte[][] keys;
        final Map<Integer, File> files = new HashMap<>();

        Application(int keySettings, int keyCount) {
            this.keySettings = keySettings;
            keys = new byte[keyCount][16];
        }
    }

    public final byte[] uid;
    private final Application picc = new Application(0x0F, 1);
    private final Map<String, Application> applications = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private Application selected = picc;
    private int authKey = -1;
    private byte[] sessionKey;
    /** What a pending 91 AF waits for: "version", "auth", "read", "write". */
    private String pending;
    private int stage;
    private byte[] rndB, lastBlock;
    private ByteArrayOutputStream incoming;
    private byte[] outgoing;
    private int sent;
    private int writeFile, writeOffset, writeLength;

    public DesfireCardStandIn(byte[] uid) {
        this.uid = uid;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 5 || apdu[0] != (byte) 0x90) {
            return new byte[]{0x6E, 0x00};
        }
        int ins = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        try {
            if (ins == 0xAF && pending != null) {
                return more(data);
            }
            pending = null;
            return command(ins, data);
        } catch (GeneralSecurityException | RuntimeException e) {
            pending = null;
            return status(0x9E);
        }
    }

    private byte[] command(int ins, byte[] data) throws GeneralSecurityException {
        switch (ins) {
            case 0x60:
                pending = "version";
                stage = 1;
                return reply(new byte[]{0x04, 0x01, 0x01, 0x01, 0x00, 0x1A, 0x05}, 0xAF);
            case 0x6E:
                return reply(new byte[]{(byte) freeMemory(), (byte) (freeMemory() >> 8), (byte) (freeMemory() >> 16)}, 0);
            case 0x5A:
                Application app = Arrays.equals(data, PICC) ? picc : applications.get(key(data));
                if (app == null) {
                    return status(0xA0);
                }
                selected = app;
                authKey = -1;
                return status(0);
            case 0x0A:
                return authenticate(data[0]);
            // The new settings are taken under the last session key whichever key made it, even
            // after authKey went back to -1, whereas a DESFire card first asks for authentication
            // with the master key.
            case 0x54:
                byte[] setting = received(data, 1);
                if (setting == null) return status(0x1E);
                selected.keySettings = setting[0];
                return status(0);
            case 0xC4:
                return changeKey(data[0] & 0x0F, Arrays.copyOfRange(data, 1, data.length));
            case 0xCA:
                if (selected != picc || applications.containsKey(key(Arrays.copyOf(data, 3)))) {
                    return status(0xDE);
                }
                if ((picc.keySettings & 0x04) == 0 && authKey != 0) return status(0xAE);
                applications.put(key(Arrays.copyOf(data, 3)), new Application(data[3], data[4] & 0x0F));
                return status(0);
            case 0xCD:
                if (selected == picc || selected.files.containsKey((int) data[0])) return status(0xDE);
                if ((selected.keySettings & 0x04) == 0 && authKey != 0) return status(0xAE);
                int size = (data[4] & 0xFF) | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16;
                selected.files.put((int) data[0], new File(data[1], (data[2] & 0xFF) | (data[3] & 0xFF) << 8, size));
                return status(0);
            case 0xBD:
                return read(data);
            case 0x3D:
                File file = selected.files.get((int) data[0]);
                if (file == null) return status(0xF0);
                if (!allowed(file, 12)) return status(0xAE);
                writeFile = data[0];
                writeOffset = int24(data, 1);
                writeLength = int24(data, 4);
                if (writeOffset + writeLength > file.data.length) return status(0xBE);
                incoming = new ByteArrayOutputStream();
                pending = "write";
                return more(Arrays.copyOfRange(data, 7, data.length));
            // ISO and AES authentication (1A, AA) also end here as 91 1C, though an EV1 card
            // supports both.
            default:
                return status(0x1C);
        }
    }

    /** The next frame of a command that goes on over 91 AF. */
    private byte[] more(byte[] data) throws GeneralSecurityException {
        switch (pending) {
            case "version":
                if (stage++ == 1) {
                    return reply(new byte[]{0x04, 0x01, 0x01, 0x01, 0x04, 0x1A, 0x05}, 0xAF);
                }
                pending = null;
                byte[] production = Arrays.copyOf(uid, 14);
                production[12] = 0x30;
                production[13] = 0x19;
                return reply(production, 0);
            case "auth":
                pending = null;
                byte[] plain = receive(sessionCipherKey(), data, lastBlock);
                byte[] rndA = Arrays.copyOf(plain, 8);
                if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(rndB))) {
                    return status(0xAE);
                }
                byte[] answer = send(sessionCipherKey(), rotate(rndA), Arrays.copyOfRange(data, data.length - 8, data.length));
                byte[] key = sessionCipherKey();
                sessionKey = key.length == 8 ? concat(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4))
                        : concat(concat(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4)),
                        concat(Arrays.copyOfRange(rndA, 4, 8), Arrays.copyOfRange(rndB, 4, 8)));
                authKey = stage;
                return reply(answer, 0);
            case "read":
                return nextReadFrame();
            default: // write
                incoming.write(data, 0, data.length);
                // The awaited length is always the enciphered one, so 10 bytes give (10 + 2 + 7) /
                // 8 * 8 = 16. A plain file therefore also waits for 16 bytes, where a card takes
                // the 10 bytes alone.
                int expected = (writeLength + 2 + 7) / 8 * 8;
                if (incoming.size() < expected) {
                    return status(0xAF);
                }
                pending = null;
                File file = selected.files.get(writeFile);
                byte[] body = file.commMode == 3 ? received(incoming.toByteArray(), writeLength) : incoming.toByteArray();
                if (body == null) return status(0x1E);
                System.arraycopy(body, 0, file.data, writeOffset, writeLength);
                return status(0);
        }
    }

    private byte[] authenticate(int keyNo) throws GeneralSecurityException {
        if (keyNo >= selected.keys.length) {
            return status(0x40);
        }
        authKey = -1;
        stage = keyNo;
        rndB = new byte[8];
        random.nextBytes(rndB);
        lastBlock = send(sessionCipherKey(), rndB, new byte[8]);
        pending = "auth";
        return reply(lastBlock, 0xAF);
    }

    /** The DES or 2K3DES key of the key being authenticated (stage). */
    private byte[] sessionCipherKey() {
        byte[] key = selected.keys[stage];
        for (int i = 0; i < 8; i++) {
            // the low bits are parity (key version) bits, which DES ignores
            if ((key[i] & 0xFE) != (key[8 + i] & 0xFE)) {
                return key;
            }
        }
        return Arrays.copyOf(key, 8);
    }

    private byte[] changeKey(int keyNo, byte[] cryptogram) throws GeneralSecurityException {
        // Any authenticated key may change any key here, whereas on a card the change-key nibble
        // of the key settings decides which key may.
        if (authKey < 0 || keyNo >= selected.keys.length) {
            return status(0xAE);
        }
        byte[] plain = receive(sessionKey, cryptogram, new byte[8]);
        byte[] newKey = Arrays.copyOf(plain, 16);
        if (crc(newKey) != (plain[16] & 0xFF | (plain[17] & 0xFF) << 8)) {
            return status(0x1E);
        }
        if (keyNo != authKey) {
            for (int i = 0; i < 16; i++) {
                newKey[i] ^= selected.keys[keyNo][i];
            }
            if (crc(newKey) != (plain[18] & 0xFF | (plain[19] & 0xFF) << 8)) {
                return status(0x1E);
            }
        } else {
            authKey = -1;
        }
        selected.keys[keyNo] = newKey;
        return status(0);
    }

    private byte[] read(byte[] data) throws GeneralSecurityException {
        File file = selected.files.get((int) data[0]);
        if (file == null) return status(0xF0);
        if (!allowed(file, 4)) return status(0xAE);
        int offset = int24(data, 1);
        int length = int24(data, 4);
        if (length == 0) length = file.data.length - offset;
        if (offset + length > file.data.length) return status(0xBE);
        byte[] content = Arrays.copyOfRange(file.data, offset, offset + length);
        // Mode 1 is sent as plain data here, whereas a card appends a 4-byte MAC in that mode.
        if (file.commMode == 3) {
            byte[] plain = Arrays.copyOf(concat(content, crcBytes(content)), (length + 2 + 7) / 8 * 8);
            content = send(sessionKey, plain, new byte[8]);
        }
        outgoing = content;
        sent = 0;
        pending = "read";
        return nextReadFrame();
    }

    private byte[] nextReadFrame() {
        int n = Math.min(FRAME, outgoing.length - sent);
        byte[] frame = Arrays.copyOfRange(outgoing, sent, sent + n);
        sent += n;
        if (sent < outgoing.length) {
            return reply(frame, 0xAF);
        }
        pending = null;
        return reply(frame, 0);
    }

    /** Whether the session's key may use the file: rights nibbles read, write, read-write, change. */
    private boolean allowed(File file, int shift) {
        int access = file.rights >> shift & 0x0F;
        int readWrite = file.rights >> 4 & 0x0F;
        return access == 0x0E || authKey >= 0 && (access == authKey || readWrite == authKey);
    }

    private int freeMemory() {
        int used = 0;
        for (Application app : applications.values()) {
            for (File file : app.files.values()) {
                used += (file.data.length + 31) / 32 * 32;
            }
        }
        return 8192 - used;
    }

    /** Recovers the reader's enciphered data and checks its CRC. */
    private byte[] received(byte[] data, int length) throws GeneralSecurityException {
        byte[] plain = receive(sessionKey, data, new byte[8]);
        byte[] body = Arrays.copyOf(plain, length);
        return crc(body) == (plain[length] & 0xFF | (plain[length + 1] & 0xFF) << 8) ? body : null;
    }

    /** Card to reader: CBC encryption. */
    private static byte[] send(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = cipher(key);
        byte[] out = new byte[data.length];
        byte[] previous = iv;
        for (int i = 0; i < data.length; i += 8) {
            byte[] block = new byte[8];
            for (int j = 0; j < 8; j++) block[j] = (byte) (data[i + j] ^ previous[j]);
            previous = cipher.doFinal(block);
            System.arraycopy(previous, 0, out, i, 8);
        }
        return out;
    }

    /** Reader to card: the reader deciphered each chained block, so the card enciphers it back. */
    private static byte[] receive(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = cipher(key);
        byte[] out = new byte[data.length];
        byte[] previous = iv;
        for (int i = 0; i < data.length; i += 8) {
            byte[] block = cipher.doFinal(data, i, 8);
            for (int j = 0; j < 8; j++) out[i + j] = (byte) (block[j] ^ previous[j]);
            previous = Arrays.copyOfRange(data, i, i + 8);
        }
        return out;
    }

    private static Cipher cipher(byte[] key) throws GeneralSecurityException {
        Cipher cipher;
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else {
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
        }
        return cipher;
    }

    /** ISO 14443-A CRC. */
    private static int crc(byte[] data) {
        int crc = 0x6363;
        for (byte value : data) {
            int b = (value ^ crc) & 0xFF;
            b = (b ^ (b << 4)) & 0xFF;
            crc = (crc >> 8) ^ (b << 8) ^ (b << 3) ^ (b >> 4);
        }
        return crc & 0xFFFF;
    }

    private static byte[] crcBytes(byte[] data) {
        int crc = crc(data);
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    private static byte[] rotate(byte[] data) {
        byte[] out = Arrays.copyOfRange(data, 1, data.length + 1);
        out[data.length - 1] = data[0];
        return out;
    }

    private static int int24(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16;
    }

    private static String key(byte[] aid) {
        return Arrays.toString(aid);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] reply(byte[] data, int status) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x91;
        out[data.length + 1] = (byte) status;
        return out;
    }

    private static byte[] status(int status) {
        return new byte[]{(byte) 0x91, (byte) status};
    }
}
