/*
 * Records one scanned device in DeviceRegistry, then merges the whole registry map into the static
 * BleDevice.deviceList while holding that list's lock.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import app.bluetooth5.DeviceListBuilder;
import app.bluetooth5.DeviceRegistry;

import java.util.Map;

public class ScanThread extends Thread {
    public final BluetoothDevice device;

    public ScanThread(LeScanListener listener, BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        DeviceRegistry.addDevice(device);
        // The list is read once, so a reset that replaces it in the meantime leaves this thread
        // filling the old one.
        DeviceListBuilder list = BleDevice.deviceList;
        Map<String, BluetoothDevice> devices = DeviceRegistry.deviceMap;
        synchronized (list) {
            list.addDevices(devices);
        }
    }
}
