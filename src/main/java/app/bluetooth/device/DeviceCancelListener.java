/*
 * Stops any running Bluetooth discovery when the device list dialog is cancelled; the constructor
 * argument is ignored.
 */
package app.bluetooth.device;

import android.content.DialogInterface;

public class DeviceCancelListener implements DialogInterface.OnCancelListener { 
	public DeviceCancelListener(final DeviceDialog dialog) {}

	public void onCancel(DialogInterface dialog) {
		BluetoothState.cancelDiscovery();
	}
	
}
