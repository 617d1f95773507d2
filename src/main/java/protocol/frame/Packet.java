/*
 * Plain holder for one decoded value's bytes, set directly through the public field.
 */
package protocol.frame;

public class Packet {
    public byte[] data;
}
