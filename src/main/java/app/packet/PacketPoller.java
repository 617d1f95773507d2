/*
 * Takes the next response packet from the channel's static output queue without waiting, skips 50
 * 02 and 50 03 status packets, and copies the packet into dst.
 */
package app.packet;

import app.bluetooth.channel.BluetoothChannel;

public class PacketPoller {
    public static final byte[] HEADER = new byte[]{0x72, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00};
    /**
     * 读取数据包，非阻塞式。
     *
     * @param dst dst，计划返回数据的存储对象
     * @return 当前包的长度，或者负值表示的错误码。
     */
    public static int readPacket(byte[] dst) {
        // -3 is returned when no packet is waiting, and TransactionDevice reads that value as a
        // timeout.
        int rspLength = -3;
        int queSize = BluetoothChannel.outputQueue.size();
        if (queSize > 0) {
            byte[] bt = BluetoothChannel.outputQueue.poll();
            if (bt == null) {
                return rspLength;
            }
            String bytesHexString = HexUtil.toHex(bt, bt.length);

            // a 50 02 or 50 03 status packet is skipped for the packet after it
            if (bytesHexString.equals("5002")) {
                // The status packet is thrown away and the next one is read instead. If the queue
                // is now empty, the result is -3.
                return readPacket(dst);
            }

            if (bytesHexString.equals("5003")) {
                return readPacket(dst);
            }

            rspLength = bt.length;
            // dst must be at least as long as the packet, or the copy throws.
            System.arraycopy(bt, 0, dst, 0, rspLength);
        }
        return rspLength;
    }
}
