/*
 * Runs the GATT link to the fingerprint reader as a bound service. connect opens GATT, and the
 * callback discovers the serial service, enables notifications on the read characteristic, keeps
 * the write characteristic and posts MESSAGE_CONNECTED. writeData sends a request in pieces of at
 * most 20 bytes, waiting for each write callback before the next. Notification pieces pile up in
 * one buffer until it holds a whole reply, which is posted as MESSAGE_PACKET. handler and
 * bluetoothAdapter must be set before connect, since the callbacks post to the one and connect
 * uses the other.
 */
package com.sccs.smartcard;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.config3.GattUuids;
import app.fingerprint.ResponseData;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The fingerprint reader's BLE link: connects GATT to the reader, writes request packets in
 * BLE-sized pieces and posts the reassembled replies (12-byte header and its data) to handler.
 */
public class BluetoothLeService extends Service {

    /** Messages to handler: the link is up, the link is down, a reply packet (obj byte[]). */
    public static final int MESSAGE_CONNECTED = 1, MESSAGE_DISCONNECTED = 2, MESSAGE_PACKET = 3;
    /**
     * Bytes per characteristic write; a 45-byte request goes out as 20, 20 and 5 bytes.
     */
    private static final int PIECE = 20;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public Handler handler;

    private BluetoothGatt gatt;
    /**
     * Null until services are discovered and again after a disconnect; writeData checks it to tell
     * whether the link can be used.
     */
    private BluetoothGattCharacteristic writer;
    /**
     * Gathers notification pieces until a whole reply is there. Access is guarded by its own
     * monitor because notifications arrive on a binder thread.
     */
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    /**
     * Released once per write callback and taken once per piece in writeData, so only one piece is
     * in flight at a time.
     */
    private final Semaphore written = new Semaphore(0);

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics can only be looked up once services are discovered, so discovery
                // starts as soon as the link is up.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing writer makes any later writeData throw until the link is back up.
                writer = null;
                handler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(UUID.fromString(GattUuids.serviceUuidA));
            // A device without the serial service is dropped and never reported as connected.
            if (service == null) {
                g.disconnect();
                return;
            }
            BluetoothGattCharacteristic notifier = service.getCharacteristic(UUID.fromString(GattUuids.readUuid));
            g.setCharacteristicNotification(notifier, true);
            BluetoothGattDescriptor descriptor = notifier.getDescriptor(UUID.fromString(GattUuids.descriptorUuid));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Writing the client configuration descriptor makes the reader start notifying.
            // setCharacteristicNotification alone only routes notifications to this callback.
            g.writeDescriptor(descriptor);
            writer = service.getCharacteristic(UUID.fromString(GattUuids.writeUuid));
            handler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            synchronized (reply) {
                byte[] piece = characteristic.getValue();
                reply.write(piece, 0, piece.length);
                byte[] packet = reply.toByteArray();
                // A reply starts with a 12-byte header, so with fewer bytes buffered the method
                // waits for more.
                if (packet.length < 12) {
                    return;
                }
                try {
                    // The header gives the data length. Once ResponseData accepts the buffer, it
                    // is cleared and exactly 12 + length bytes are posted; a length of 500 posts
                    // 512 bytes. Any bytes beyond that are dropped with the reset.
                    int length = new ResponseData(packet).length;
                    reply.reset();
                    handler.obtainMessage(MESSAGE_PACKET, Arrays.copyOf(packet, 12 + length)).sendToTarget();
                } catch (IllegalArgumentException incomplete) {
                    // more pieces to come
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            written.release();
        }
    };

    public void connect(String address) {
        if (gatt != null) {
            // Closing the previous GATT first keeps only one connection reporting into callback.
            gatt.close();
        }
        // autoConnect false makes one direct connection attempt instead of waiting in the
        // background for the device.
        gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, callback);
    }

    /** Writes one request packet in pieces; throws when the reader is not connected. */
    public void writeData(byte[] data) {
        // writer is set only after service discovery, so a write before MESSAGE_CONNECTED or after
        // a disconnect fails here.
        if (writer == null) {
            throw new IllegalStateException(getString(R.string.fpr_not_connected));
        }
        // Each pass sends bytes i to i+19; the last piece is shorter when the length is not a
        // multiple of 20.
        for (int i = 0; i < data.length; i += PIECE) {
            writer.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + PIECE)));
            gatt.writeCharacteristic(writer);
            // tryAcquire waits at most one second and its result is not checked, so a missing
            // write callback only delays the next piece.
            try {
                // the next piece goes after the reader took this one
                written.tryAcquire(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the remaining pieces are not sent.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
