/*
 * Passes each LE scan result to a new ScanThread, so the registry work runs off the scan callback;
 * the BleDevice argument is not kept.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class LeScanListener implements BluetoothAdapter.LeScanCallback {
    public LeScanListener(BleDevice bleDevice) {
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        new ScanThread(this, device).start();
    }
}
