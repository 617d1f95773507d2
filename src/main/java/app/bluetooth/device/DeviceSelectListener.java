/*
 * Records the tapped row as the dialog's selected device and stops discovery; the connect button
 * later reads that selection.
 */
package app.bluetooth.device;

import android.content.DialogInterface;

public class DeviceSelectListener implements DialogInterface.OnClickListener {
	public final DeviceDialog dialog;

	public DeviceSelectListener(final DeviceDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog2, int whichButton) {
		BluetoothState.cancelDiscovery();
		System.out.println("whichButton:" + whichButton); 
		System.out.println("keys[whichButton]:" + DeviceDialog.deviceList.get(whichButton).name);
		// whichButton is the row index into deviceList, the same list that backs the adapter, so
		// the index and the row line up.
		dialog.selectedDevice = DeviceDialog.deviceList.get(whichButton).device;
		System.out.println("reader" + dialog.selectedDevice);
		
	}
}
