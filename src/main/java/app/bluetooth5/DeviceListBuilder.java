/*
 * Turns a map of Bluetooth devices into a list of ScanResult entries with one entry per address,
 * kept in a static list shared by every instance. The constructor replaces that static list with a
 * new empty one, so each new builder starts from nothing. addDevices can be called repeatedly; it
 * appends devices with unseen addresses and, for addresses already listed, only fills in a missing
 * name.
 */
package app.bluetooth5;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Map;

public class DeviceListBuilder {
    public static ArrayList<ScanResult> scanResults;

    public DeviceListBuilder() {
        scanResults = new ArrayList<>();
    }

    public void addDevices(Map<String, BluetoothDevice> map) {
        // Walks a copied array of the keys rather than the live key set; each value is still
        // looked up in the map.
        for (String address : map.keySet().toArray(new String[]{})) {
            BluetoothDevice device = map.get(address);
            if (device != null) {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                ScanResult sr = new ScanResult(deviceName, deviceAddress, device);
                // Devices whose address is null are dropped, even though a ScanResult was already
                // built for them.
                if (deviceAddress != null) {
                    int matchResultIndex = -1;
                    // Linear search, so each added device costs one pass over the current list.
                    for (int i = 0; i < scanResults.size(); i++) {
                        if (scanResults.get(i).deviceAddress.equals(deviceAddress)) {
                            matchResultIndex = i;
                            break;
                        }
                    }
                    // Only the first result seen for an address is kept, and later devices with
                    // that address do not replace it; they only fill in a missing name.
                    if (matchResultIndex < 0) {
                        scanResults.add(sr);
                    } else {
                        ScanResult matchResult = scanResults.get(matchResultIndex);
                        if (deviceName != null && matchResult.deviceName == null) {
                            matchResult.deviceName = deviceName;
                        }
                    }
                }
            }
        }
    }
}
