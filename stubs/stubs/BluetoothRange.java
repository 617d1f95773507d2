/*
 * add and clear fill and empty three maps keyed by device address, and the shadows read them at
 * each call, so readers can be put in or out of range between calls. Discovery announces every
 * name in NAMES. A GATT connect reaches the peripheral 20 ms later on a daemon thread. A socket
 * connect to a reader that accepts its port starts a daemon thread that serves the socket's
 * streams until close interrupts it.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the radio neighbourhood of the host's Bluetooth: the readers in range answer a
 * discovery (ACTION_FOUND); card readers take RFCOMM connects, as the system reports them (ACL
 * connected and disconnected), and card and fingerprint readers take GATT connections. Its
 * shadows are named in robolectric.properties.
 */
public class BluetoothRange {

    static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    static final Map<String, CardReaderStandIn> READERS = new ConcurrentHashMap<>();
    static final Map<String, GattSerial> PERIPHERALS = new ConcurrentHashMap<>();

    /** Puts a card reader in range of the host. */
    public static void add(CardReaderStandIn reader) {
        NAMES.put(reader.address, reader.name);
        READERS.put(reader.address, reader);
        PERIPHERALS.put(reader.address, reader);
    }

    /** Puts a fingerprint reader in range of the host. */
    public static void add(FingerprintReaderStandIn reader) {
        NAMES.put(reader.address, reader.name);
        PERIPHERALS.put(reader.address, reader);
    }

    public static void clear() {
        NAMES.clear();
        READERS.clear();
        PERIPHERALS.clear();
    }

    /** Runs the radio's answer a little later on its own thread, as a Bluetooth stack does. */
    private static void later(Runnable answer) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        }, "bluetooth stack");
        thread.setDaemon(true);
        thread.start();
    }

    private static void broadcast(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @RealObject
        BluetoothAdapter adapter;

        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            if (started) {
                for (Map.Entry<String, String> peer : NAMES.entrySet()) {
                    BluetoothDevice device = adapter.getRemoteDevice(peer.getKey());
                    shadowOf(device).setName(peer.getValue());
                    broadcast(BluetoothDevice.ACTION_FOUND, device);
                }
            }
            return started;
        }
    }

    /**
     * Gives each secure RFCOMM socket its device, as the framework does (the host shares one), and
     * hands GATT connections to the reader at that address.
     */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
            GattSerial peripheral = PERIPHERALS.get(device.getAddress());
            if (peripheral != null) {
                later(() -> peripheral.connected(gatt));
            }
            return gatt;
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return Shadow.directlyOn(device, BluetoothDevice.class, "createRfcommSocketToServiceRecord",
                    ReflectionHelpers.ClassParameter.from(UUID.class, uuid));
        }
    }

    /** Answers service discovery later, and hands what the central writes to the peripheral. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        BluetoothGatt gatt;

        @Implementation
        @Override
        protected boolean discoverServices() {
            later(() -> super.discoverServices());
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean written = super.writeCharacteristic(characteristic);
            GattSerial peripheral = PERIPHERALS.get(gatt.getDevice().getAddress());
            if (written && peripheral != null) {
                // The peripheral gets the value on the calling thread before this returns, whereas
                // on Android the call only queues the write.
                peripheral.written(characteristic.getValue());
            }
            return written;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        BluetoothSocket socket;
        private Thread link;

        @Implementation
        @Override
        protected void connect() throws IOException {
            BluetoothDevice device = socket.getRemoteDevice();
            CardReaderStandIn reader = READERS.get(device.getAddress());
            int port = ReflectionHelpers.getField(socket, "mPort");
            if (reader == null || !reader.accepts(port)) {
                throw new IOException("Connection refused");
            }
            super.connect();
            link = new Thread(() -> reader.serve(getOutputStreamSink(), getInputStreamFeeder()), reader.name);
            link.setDaemon(true);
            link.start();
            broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            if (link != null) {
                link.interrupt();
                getInputStreamFeeder().close();
                link = null;
                broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, socket.getRemoteDevice());
            }
        }
    }
}
