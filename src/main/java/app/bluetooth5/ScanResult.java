/*
 * Pairs a device name and address for display; the device argument is not stored, and toString
 * returns the name, which may be null.
 */
package app.bluetooth5;

import android.bluetooth.BluetoothDevice;

public class ScanResult {

    public String deviceName = "";
    public String deviceAddress = "";


    public ScanResult(String deviceName, String deviceAddress, BluetoothDevice device) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
