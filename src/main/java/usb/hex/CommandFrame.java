/*
 * Builds outgoing device frames: a constant ten-byte init packet, or a 1024-byte frame with the
 * payload after a ten-byte header.
 */
package usb.hex;

public class CommandFrame {
    public static final byte[] initPacket = new byte[]{114, 0, 0, 0, 0, 16, 0, 0, 0, 0};

    public static byte[] buildFrame(byte[] payload, int length) {
        byte[] frame = new byte[1024];
        frame[0] = 111;
        // The length is stored little-endian in bytes 1 and 2, keeping only its low 16 bits: 300
        // gives 0x2C then 0x01.
        frame[1] = (byte)(length >> 0 & 0xFF);
        frame[2] = (byte)(length >> 8 & 0xFF);
        System.arraycopy(payload, 0, frame, 10, length);
        return frame;
    }
}
