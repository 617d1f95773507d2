package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.config3.GattUuids;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The GATT serial service that the BLE readers offer (the stand-ins of this folder): a write
 * characteristic for requests and a notify characteristic for replies, sent in 20-byte pieces.
 */
public abstract class GattSerial {

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifier;

    /** A central connected: offer the service and report the link. */
    void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.serviceUuidA),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.readUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.descriptorUuid),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattUuids.writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    /** One piece written to the write characteristic. */
    abstract void written(byte[] piece);

    /** Sends bytes as notifications of 20 bytes. */
    void notify(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            notifier.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier);
        }
    }
}
