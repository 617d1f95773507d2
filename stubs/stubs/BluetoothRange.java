package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the radio neighbourhood of the host's Bluetooth: the card readers in range answer
 * a discovery (ACTION_FOUND) and the RFCOMM connects made to them, as the system would report
 * them (ACL connected and disconnected). Its shadows are named in robolectric.properties.
 */
public class BluetoothRange {

    static final Map<String, CardReaderStandIn> READERS = new ConcurrentHashMap<>();

    /** Puts a reader in range of the host. */
    public static void add(CardReaderStandIn reader) {
        READERS.put(reader.address, reader);
    }

    public static void clear() {
        READERS.clear();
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
                for (CardReaderStandIn reader : READERS.values()) {
                    BluetoothDevice device = adapter.getRemoteDevice(reader.address);
                    shadowOf(device).setName(reader.name);
                    broadcast(BluetoothDevice.ACTION_FOUND, device);
                }
            }
            return started;
        }
    }

    /** Gives each secure RFCOMM socket its device, as the framework does (the host shares one). */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return Shadow.directlyOn(device, BluetoothDevice.class, "createRfcommSocketToServiceRecord",
                    ReflectionHelpers.ClassParameter.from(UUID.class, uuid));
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
