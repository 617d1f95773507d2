package app.bluetooth4;

/**
 * 记录协议相关的状态
 */
public class ProtocolState {
    /**
     * confirmTransaction resets 66 or 68 to -121 after each exchange.
     */
    public static byte state = 0;
    /** Byte 4 of the command format set after a connect. */
    public static byte formatByte = 0;
}
