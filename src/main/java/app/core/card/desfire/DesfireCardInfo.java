package app.core.card.desfire;

/**
 * What GetVersion tells of a card.
 */
public class DesfireCardInfo {
    /** The 7-byte card UID. */
    public byte[] uid;
    /** The raw storage size byte: 2^(n/2) bytes. */
    public int memorySize;
    /** The hardware major version: 0 for D40, 1 for EV1, 0x12 for EV2. */
    public int version;
}
