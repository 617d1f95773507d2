/*
 * Holds one shared ten-byte array that begins with the character r.
 */
package app.bluetooth5;

public class ProtocolConstants {

    public final static byte[] initBytes = new byte[]{'r', 0, 0, 0, 0, 16, 0, 0, 0, 0};

}
