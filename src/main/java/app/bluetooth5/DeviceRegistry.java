/*
 * Static, insertion-ordered registry of Bluetooth devices keyed by address; adding a device whose
 * address is already present replaces the stored device but keeps its original position.
 */
package app.bluetooth5;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceRegistry {
    public static Map<String, BluetoothDevice> deviceMap = new LinkedHashMap<String, BluetoothDevice>();

    static {
        BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized static void addDevice(BluetoothDevice device) {
        deviceMap.put(device.getAddress(), device);
    }
}
