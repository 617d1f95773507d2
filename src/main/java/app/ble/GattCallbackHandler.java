/*
 * Turns Android GATT callbacks for one BleDevice into updates of that object's public fields,
 * which its blocking methods poll. A successful connect starts service discovery. Discovery then
 * selects the read and write characteristics and enables notifications on the read one, through
 * DescriptorWriteThread when the descriptor exists. Write acknowledgements clear writePending, and
 * notifications are stripped of keep-alive frames and reassembled into a reply of the length its
 * 10-byte header announces.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import app.config3.GattUuids;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GattCallbackHandler extends BluetoothGattCallback {
    public final BleDevice owner;

    public GattCallbackHandler(BleDevice bleDevice) {
        this.owner = bleDevice;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // connected is set only after a successful connect.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                owner.gatt.discoverServices();
                owner.connected = true;
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Clearing connecting ends the waits in connectDevice and reconnect with false.
            owner.connecting = false;
            owner.connected = false;
            owner.notificationsEnabled = false;
            owner.gatt.close();
            owner.gatt = null;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService bluetoothGattService : services) {
            // Service and characteristic UUIDs are compared as case-insensitive strings; a later
            // match replaces an earlier one.
            if (bluetoothGattService.getUuid().toString().equalsIgnoreCase(GattUuids.serviceUuidA) || bluetoothGattService.getUuid().toString().equalsIgnoreCase(GattUuids.serviceUuidB)) {
                for (final BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                    if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(GattUuids.readUuid)) {
                        owner.readCharacteristic = bluetoothGattCharacteristic;
                    } else if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(GattUuids.writeUuid)) {
                        owner.writeCharacteristic = bluetoothGattCharacteristic;
                    }
                }
            }
        }
        // Without both characteristics connectFailed is set, which makes connectDevice disconnect.
        if (owner.readCharacteristic == null || owner.writeCharacteristic == null) {
            owner.connectFailed = true;
            return;
        }
        System.out.println("找到的readCharacteristic:" + owner.readCharacteristic.getUuid());
        System.out.println("找到的writeCharacteristic:" + owner.writeCharacteristic.getUuid());

        owner.gatt.setCharacteristicNotification(owner.readCharacteristic, true);
        try {
            BluetoothGattDescriptor descriptor = owner.readCharacteristic.getDescriptor(UUID.fromString(GattUuids.descriptorUuid));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                new DescriptorWriteThread(this, descriptor).start();
            } else {
                // Without the descriptor, notifications count as enabled at once.
                owner.notificationsEnabled = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        owner.writePending = false;
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {

        byte[] data = characteristic.getValue();
        int recLen = data.length;
        // strip leading 10-byte keep-alive frames, each one restarts the response timer
        while ((recLen > 10) && (data[0] == -128) && (data[7] == -128)) {
            owner.sendStartTime = SystemClock.elapsedRealtime();
            // Example: a 30-byte notification that starts with a keep-alive leaves 20 bytes,
            // shifted to the front.
            recLen -= 10;
            System.arraycopy(data, 10, data, 0, recLen);
        }
        // A notification that is only a keep-alive just restarts the timer.
        if ((recLen == 10) && (data[0] == -128) && (data[7] == -128)) {
            owner.sendStartTime = SystemClock.elapsedRealtime();
            return;
        }
        // A 10-byte frame starting with 0x81 is dropped without changing the receive state.
        if ((recLen == 10) && (data[0] == -127)) {
            return;
        }
        // expectedLength 0 marks the first notification of a reply. Its header needs first byte
        // 0x80 and at least 5 bytes; otherwise the length becomes -1.
        if (owner.expectedLength == 0) {
            if (data[0] != -128 || recLen < 5) {
                owner.expectedLength = -1;
            } else {
                // payload length, little-endian in bytes 1..4
                long[] rl = new long[]{0, 0, 0, 0};
                for (int i = 0; i < 4; i++) {
                    int sh = i * 8;
                    byte aData = data[i + 1];
                    long receivedByte = aData & 0xFFL;
                    rl[i] = receivedByte << sh;
                }
                // Example: bytes 1 to 4 of 2C 01 00 00 give 300.
                long receivedLength = rl[0] + rl[1] + rl[2] + rl[3];
                // Lengths above Integer.MAX_VALUE - 10 become -1, which keeps frameLength from
                // overflowing.
                owner.expectedLength = (receivedLength <= Integer.MAX_VALUE - 10) ? (int) receivedLength : -1;
            }
            owner.receiveBuffer = new byte[0];
        }
        int frameLength = owner.expectedLength + 10;
        // A chunk that would run past the announced frame is dropped. With expectedLength -1 the
        // frame length is 9, so a first chunk longer than 9 bytes is dropped.
        if (recLen > frameLength - owner.receivedLength) {
            return;
        }
        if (owner.receivedLength + recLen > owner.receiveBuffer.length) {
            // grow with the data that actually arrives, never beyond the announced frame size
            int grown = (int) Math.min((long) owner.receiveBuffer.length * 2, frameLength);
            // Example: for a 310-byte frame arriving in 20-byte chunks, the buffer grows through
            // 20, 40, 80, 160 and 310.
            owner.receiveBuffer = Arrays.copyOf(owner.receiveBuffer, Math.max(owner.receivedLength + recLen, grown));
        }
        System.arraycopy(data, 0, owner.receiveBuffer, owner.receivedLength, recLen);
        owner.receivedLength += recLen;

        // Complete once the bytes after the header match the announced length; a 0-length reply
        // completes without receivedData.
        if ((owner.receivedLength - 10) == owner.expectedLength) {
            if (owner.expectedLength > 0) {
                owner.receivedData = new byte[owner.expectedLength];
                System.arraycopy(owner.receiveBuffer, 10, owner.receivedData, 0, owner.expectedLength);
            }
            owner.responseComplete = true;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // descriptorWriting is cleared whatever the status, ending DescriptorWriteThread's wait;
        // only success ends its retries.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            owner.notificationsEnabled = true;
        }
        owner.descriptorWriting = false;
    }



}
