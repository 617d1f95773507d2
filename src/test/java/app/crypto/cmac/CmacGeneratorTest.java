/*
 * Checks CmacGenerator.computeCmac against a known AES example, and that the message array it is
 * given is not changed by the call.
 */
package app.crypto.cmac;

import static org.junit.Assert.assertArrayEquals;

import app.util.hex.ByteDump;

import org.junit.Test;

public class CmacGeneratorTest {

    /** RFC 4493's one-block example; a whole-block message is left as the caller gave it. */
    @Test
    public void aWholeBlockMessageGetsItsMacAndStaysUnchanged() {
        byte[] key = ByteDump.fromHex("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] message = ByteDump.fromHex("6BC1BEE22E409F96E93D7E117393172A");
        byte[] mac = CmacGenerator.computeCmac(CmacGenerator.CipherType.AES, key, message, new byte[16]);
        assertArrayEquals(ByteDump.fromHex("070A16B46B4D4144F79BDD9DD04A287C"), mac);
        // The expected bytes are parsed again here, so any in-place padding or masking of message
        // would make this fail.
        assertArrayEquals(ByteDump.fromHex("6BC1BEE22E409F96E93D7E117393172A"), message);
    }
}
