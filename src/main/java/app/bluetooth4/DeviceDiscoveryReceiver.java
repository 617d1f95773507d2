/*
 * Collects devices found during a Bluetooth scan into the owner's discoveredDevices list, keeping
 * one entry per address. If the owner's list is null, found devices are only logged.
 */
package app.bluetooth4;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Log2;

// 扫描蓝牙设备时接收发现事件
public class DeviceDiscoveryReceiver extends BroadcastReceiver {
    public final BaseDeviceConnector owner;
    public DeviceDiscoveryReceiver(BaseDeviceConnector owner, DiscoveryListener listener) {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Device found
        if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log2.error(owner.tagName, "found Device:" + device.getName());
            if (owner.discoveredDevices != null) {
                for (int i = 0; i < owner.discoveredDevices.size(); i++) {
                    // Addresses are compared without regard to case. An existing entry is replaced
                    // only when its name is null or blank, so a later sighting that carries a name
                    // fills it in. A duplicate that already has a name is dropped.
                    if (owner.discoveredDevices.get(i).getAddress().equalsIgnoreCase(device.getAddress())) {
                        String name = owner.discoveredDevices.get(i).getName();
                        if (name == null || name.trim().length() == 0) {
                            owner.discoveredDevices.set(i, device);
                        }
                        return;
                    }
                }
                owner.discoveredDevices.add(device);
            }
        }
    }
}
