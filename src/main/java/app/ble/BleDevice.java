/*
 * Drives one BLE link as a CommandTask. connect opens a GATT connection to a MAC address and waits
 * until GattCallbackHandler has found the read and write characteristics and enabled
 * notifications. transceive then frames a request, writes it in 20-byte chunks and waits while the
 * callback reassembles the reply. The blocking methods here and the callbacks share the public
 * volatile flags and receive fields: the callbacks set them and these methods poll them with short
 * sleeps. Timeouts come from static TimeoutConfig fields, which readResponse and receive overwrite
 * on each call, so every instance shares them.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

import app.callback.CommandTask;
import app.config3.GattUuids;
import app.config3.TimeoutConfig;
import app.bluetooth5.DeviceListBuilder;
import app.bluetooth5.DeviceRegistry;
import app.bluetooth5.HexUtil;
import app.bluetooth5.ProtocolConstants;

public class BleDevice implements CommandTask {
    /**
     * Set before every characteristic write and cleared by onCharacteristicWrite on success;
     * sendPacket waits on it before writing the next chunk.
     */
    public volatile boolean writePending = false;
    /**
     * Set by onCharacteristicChanged once the whole announced payload has arrived, and cleared by
     * sendPacket before each request.
     */
    public volatile boolean responseComplete = false;
    public byte[] receiveBuffer = null;
    /**
     * Bytes of the current reply collected so far, header included; sendPacket resets it to 0.
     */
    public int receivedLength = 0;
    /**
     * Payload length announced by the reply header. It is 0 until the first notification of a
     * reply arrives, -1 when that header is not usable, and otherwise the byte count after the
     * 10-byte header.
     */
    public int expectedLength = 0;
    /**
     * Start of the current timeout window: set when a request is sent and moved forward by every
     * keep-alive frame, so the waits in sendPacket and receive measure from it.
     */
    public volatile long sendStartTime;
    public long receiveTime;
    /**
     * Payload without the header; set only when a reply with a positive length is complete.
     */
    public volatile byte[] receivedData;
    /**
     * True while DescriptorWriteThread waits for onDescriptorWrite.
     */
    public volatile boolean descriptorWriting = false;
    public volatile boolean notificationsEnabled = false;
    public volatile boolean connected = false;
    public volatile boolean connecting = false;
    /**
     * Shared by all instances and replaced on every reset; ScanThread locks on whichever list it
     * reads.
     */
    public static DeviceListBuilder deviceList;
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic readCharacteristic;
    public volatile boolean connectFailed = false;
    public BluetoothAdapter.LeScanCallback scanCallback = new LeScanListener(this);
    public BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

    /**
     * Replaces the static device list, empties the static registry maps and stops any LE scan
     * started with this instance's callback; it always returns true.
     */
    public final synchronized boolean reset() {
        deviceList = new DeviceListBuilder();
        DeviceRegistry.deviceMap.clear();
        DeviceListBuilder.scanResults.clear();
        if (this.adapter != null) {
            this.adapter.stopLeScan(scanCallback);
        }
        return true;
    }


    public BleDevice() {
        reset();

        try {
            // Both service entries get the same value, so onServicesDiscovered matches one
            // service; the values are static and so apply to every instance.
            GattUuids.serviceUuidA = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
            GattUuids.serviceUuidB = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
            GattUuids.readUuid = "49535343-1E4D-4BD9-BA61-23C647249616";
            GattUuids.writeUuid = "49535343-8841-43F4-A8D4-ECBE34729BB3";
            GattUuids.descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object open(Object o, Object[] in) {
        // open only clears scan state and always returns true. The connection is made by connect.
        reset();
        return true;
    }

    @Override
    public boolean connect(Object target) {
        // Only a String target, read as a MAC address, is handled; anything else returns false.
        if (target instanceof String) {
            String mac = (String) target;
            long openTimeout = TimeoutConfig.longTimeout;
            synchronized (this) {
                // A non-positive configured timeout fails at once, without touching the adapter.
                if (openTimeout <= 0L) {
                    return false;
                }
                TimeoutConfig.longTimeout = openTimeout;
                // first attempt is capped at 6 s, the rest of the budget goes to reconnecting
                boolean result = connectDevice(mac, Math.min(openTimeout, 6000L));
                // Example: a longTimeout of 10000 gives connectDevice 6000 ms and, if that fails,
                // gives reconnect the remaining 4000 ms; with 4000 the single attempt gets all
                // 4000 ms and no reconnect follows.
                if (!result && (TimeoutConfig.longTimeout > 6000L)) {
                    result = reconnect(TimeoutConfig.longTimeout - 6000L);
                }
                return result;
            }
        }
        return false;
    }

    @Override
    public boolean cancel() {
        try {
            synchronized (this) {
                byte[] rev;

                // The shared short timeout is zeroed here; readResponse below sets it to 3000
                // again.
                TimeoutConfig.shortTimeout = 0;
                long start = SystemClock.elapsedRealtime();
                // Spins for one second without sleeping, holding this object's lock, before the
                // request goes out.
                while (SystemClock.elapsedRealtime() - start <= 1000) {

                }
                rev = new byte[300];
                // A null request makes sendPacket send ProtocolConstants.initBytes instead of a
                // framed payload.
                int cancelState = readResponse(null, 0, rev, 3000);

                // Success needs exactly 10 reply bytes whose first byte HexUtil renders as 81; any
                // other count or any error code gives false.
                boolean result = (cancelState == 10 && HexUtil.toHexStringPrefix(rev, 1).equals("81"));
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean close() {
        return disconnect();
    }

    @Override
    public int transceive(byte[] txbuf, int txLength, byte[] rxbuf, long timeout) {
        return readResponse(txbuf, txLength, rxbuf, timeout);
    }

    /**
     * Asks the GATT link to drop, then polls connected every 10 ms for up to 8 s;
     * onConnectionStateChange clears it and also closes and nulls gatt. With no gatt and no link
     * it returns true at once.
     */
    public final synchronized boolean disconnect() {
        long startTime;
        if (this.gatt != null) {
            this.gatt.disconnect();
        }
        startTime = SystemClock.elapsedRealtime();
        while ((SystemClock.elapsedRealtime() - startTime) <= 8000) {
            if (!this.connected) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return !this.connected;
    }

    /**
     * Reuses the existing GATT object rather than creating one. It polls every 5 ms until the link
     * is ready, connectFailed is set, connecting is cleared or timeOut ms pass. After a disconnect
     * callback connecting is false, so it returns false on the first check without calling
     * disconnect.
     */
    public final boolean reconnect(float timeOut) {
        long timeStart;
        if (this.gatt != null) {
            this.gatt.connect();
        }
        timeStart = SystemClock.elapsedRealtime();
        while (true) {
            if ((SystemClock.elapsedRealtime() - timeStart) > timeOut) {
                if (connected && notificationsEnabled) {
                    return true;
                }
                break;
            } else {
                if (connected && notificationsEnabled) {
                    return true;
                } else if (this.connecting) {
                    if (this.connectFailed) {
                        break;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
        }

        // Both a timeout and connectFailed end up here and tear the link down.
        System.out.println("连接失败");
        disconnect();
        return false;
    }

    /**
     * Returns true at once when the link is already ready. Otherwise it drops any old GATT object,
     * opens a new one without autoConnect and polls every 5 ms. The wait ends on success, on
     * connectFailed (set by onServicesDiscovered when a characteristic is missing, and followed by
     * a disconnect), or after timeOut ms.
     */
    public final boolean connectDevice(String mac, float timeOut) {
        long timeStart;
        if ((this.adapter == null) || (mac == null)) {

            return false;
        }
        if (connected && notificationsEnabled) {
            return true;
        }
        BluetoothDevice device = this.adapter.getRemoteDevice(mac);
        if (device == null) {

            return false;
        }
        try {
            // Clearing the characteristics and connectFailed leaves the wait below to see only
            // what the new connection's callbacks report.
            this.writeCharacteristic = null;
            this.readCharacteristic = null;
            this.connectFailed = false;
            this.adapter.stopLeScan(this.scanCallback);
            // Set before connectGatt; a disconnect callback clears it, which ends the wait below
            // with false.
            connecting = true;
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            this.gatt = device.connectGatt(null, false, this.gattCallback);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeStart = SystemClock.elapsedRealtime();
            // Starts at 0, so the loop body runs at least once.
            long timeCost = SystemClock.elapsedRealtime() - timeStart;
            while (!(timeCost > timeOut)) {
                if (connected && notificationsEnabled) {
                    return true;
                }
                if (this.connecting) {
                    if (this.connectFailed) {
                        System.out.println("连接失败");
                        disconnect();
                        return false;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timeCost = SystemClock.elapsedRealtime() - timeStart;

                } else {

                    // connecting was cleared by a disconnect callback, which already closed gatt,
                    // so no disconnect is made here.
                    return false;
                }

            }
            if (connected && notificationsEnabled) {

                return true;
            }

            System.out.println("连接失败");
            disconnect();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean sendPacket(byte[] data, int length) {
        byte[] dataBuffer;
        if (this.writeCharacteristic == null) {
            return false;
        }

        // Clearing the previous reply state first makes onCharacteristicChanged treat the next
        // notification as a new header.
        this.sendStartTime = SystemClock.elapsedRealtime();
        this.receiveBuffer = null;
        this.responseComplete = false;
        this.receivedData = null;
        this.receivedLength = 0;
        this.expectedLength = 0;
        if ((data == null) || (data.length == 0)) {
            // Null or empty data sends ProtocolConstants.initBytes unframed, and length is then
            // ignored.
            dataBuffer = ProtocolConstants.initBytes;
        } else {
            // 10-byte frame header followed by the payload
            byte newBuffer[] = new byte[1024];
            // Example: a length of 300 gives the header 6F 2C 01 00 00 10 00 00 00 00 after the
            // loop below, followed by the 300 payload bytes.
            newBuffer[0] = 111;
            newBuffer[1] = ((byte) length);
            newBuffer[2] = ((byte) (length >> 8));
            newBuffer[3] = ((byte) (length >> 16));
            newBuffer[4] = ((byte) (length >> 24));
            // The loop writes indices 3 to 7: index 5 becomes 16 and the others 0, while indices 8
            // and 9 keep their initial 0.
            for (int i = 0; i < 5; i++) {
                if (i == 2) {
                    newBuffer[(i + 3)] = 16;
                } else {
                    newBuffer[(i + 3)] = 0;
                }
            }
            // length must be at most 1014 and at most data.length; otherwise this copy throws out
            // of sendPacket, since it comes before the try, and a call made through readResponse
            // gets -1.
            System.arraycopy(data, 0, newBuffer, 10, length);
            dataBuffer = new byte[length + 10];
            System.arraycopy(newBuffer, 0, dataBuffer, 0, dataBuffer.length);
        }
        int offset = 0;
        int remaining = dataBuffer.length;
        try {
            // write in 20-byte chunks, waiting for each write callback
            while (remaining >= 20) {
                byte[] sendBuffer = new byte[20];
                System.arraycopy(dataBuffer, offset, sendBuffer, 0, 20);
                this.writeCharacteristic.setValue(sendBuffer);
                this.writePending = true;
                this.gatt.writeCharacteristic(this.writeCharacteristic);
                // onCharacteristicWrite clears writePending only when the write status is 0; a
                // write that fails or gets no callback ends with the response timeout.
                while (this.writePending) {
                    // The limit counts from sendStartTime, not from this chunk, so all chunks
                    // share one shortTimeout budget.
                    if (SystemClock.elapsedRealtime() - this.sendStartTime >= TimeoutConfig.shortTimeout) {
                        return false;
                    }
                    Thread.sleep(5);
                }
                offset += 20;
                remaining -= 20;
            }
            // Example: a 45-byte frame goes out as 20, 20 and 5 bytes.
            if (remaining > 0) {
                byte[] sendBuffer = new byte[remaining];
                System.arraycopy(dataBuffer, offset, sendBuffer, 0, remaining);
                this.writeCharacteristic.setValue(sendBuffer);
                this.writePending = true;
                this.gatt.writeCharacteristic(this.writeCharacteristic);
                while (this.writePending) {
                    if (SystemClock.elapsedRealtime() - this.sendStartTime >= TimeoutConfig.shortTimeout) {
                        return false;
                    }
                    Thread.sleep(5);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends input once, then keeps requesting frames and appending them to output until a header
     * status byte ends the reply. Returns the bytes collected, or -4 for a null output or a len
     * outside 0..input.length, -3 when a frame fails or time runs out, -6 or -7 for a rejected
     * status, and -1 on an exception.
     */
    public final synchronized int readResponse(byte[] input, int len, byte[] output, long timeout) {
        byte[] txBuf = input;
        StringBuffer rawBuf = new StringBuffer();
        long timeStart;
        try {
            // Sets the shared short timeout that sendPacket and receive also read.
            TimeoutConfig.shortTimeout = timeout;
            if (output == null || ((input != null) && ((len > input.length) || len < 0))) {
                return -4;
            }
            timeStart = SystemClock.elapsedRealtime();
            // Limits the number of frames by total elapsed time, while each receive call gets the
            // full timeout counted from its own send.
            while ((SystemClock.elapsedRealtime() - timeStart) < TimeoutConfig.shortTimeout) {
                // Each frame goes into output after the frames already collected.
                int offset = rawBuf.length() / 2;
                // Sized to the room left in output, so receive rejects a frame that would not fit.
                byte[] frame = new byte[output.length - offset];
                int rxLength = receive(txBuf, len, frame, TimeoutConfig.shortTimeout);
                if (rxLength > 0) {
                    byte[] tmpBuffer = new byte[rxLength];
                    System.arraycopy(frame, 0, tmpBuffer, 0, rxLength);
                    System.arraycopy(frame, 0, output, offset, rxLength);
                    // byte 9 of the frame header tells whether more frames follow
                    if (receiveBuffer[9] == 0) {
                        rawBuf.append(HexUtil.toHexString(tmpBuffer));
                        // Example: a frame of 100 bytes with status 1, then a frame of 50 with
                        // status 0, returns 150.
                        return rawBuf.toString().length() / 2;
                    } else if ((receiveBuffer[9] == 1) || (receiveBuffer[9] == 3)) {
                        rawBuf.append(HexUtil.toHexString(tmpBuffer));
                    } else if (receiveBuffer[9] == 2) {

                        rawBuf.append(HexUtil.toHexString(tmpBuffer));
                        return rawBuf.toString().length() / 2;
                    } else {
                        // Status 16 gives -6 and any other unknown status gives -7, discarding the
                        // bytes collected so far.
                        if (receiveBuffer[9] == 16) {
                            return -6;
                        }

                        return -7;
                    }
                } else {
                    // Any non-positive receive result becomes -3: not ready (-1), send failure
                    // (-2), timeout (-3), oversize (-4) or an empty payload (0).
                    return -3;
                }
                // Follow-up requests carry no payload, so sendPacket sends initBytes for them.
                txBuf = null;
            }

            return -3;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Needs a ready link, sends data, then polls every 2 ms until the callback has a complete
     * payload; the wait counts from sendStartTime, which keep-alive frames refresh. Returns the
     * payload length copied into respBuffer, or -1 not ready, -2 send failed, -3 timeout, -4
     * length outside 0..respBuffer.length.
     */
    public final synchronized int receive(byte[] data, int len, byte[] respBuffer, long timeout) {
        TimeoutConfig.shortTimeout = timeout;
        if (!(this.connected && notificationsEnabled)) {
            return -1;
        }
        if (!sendPacket(data, len)) {
            return -2;
        }

        // A reply announcing 0 payload bytes sets responseComplete but leaves receivedData null,
        // so this wait runs on until -3.
        while (!this.responseComplete || this.receivedData == null) {
            this.receiveTime = SystemClock.elapsedRealtime();

            if ((this.receiveTime - this.sendStartTime) >= TimeoutConfig.shortTimeout) {

                return -3;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (this.expectedLength < 0 || this.expectedLength > respBuffer.length
                || this.expectedLength > this.receivedData.length) {
            return -4;
        }
        System.arraycopy(this.receivedData, 0, respBuffer, 0, this.expectedLength);

        return this.expectedLength;
    }

}
