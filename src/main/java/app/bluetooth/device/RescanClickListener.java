/*
 * Restarts scanning from scratch: it drops the selection, disconnects, stops discovery, and closes
 * and empties the list before calling startScan.
 */
package app.bluetooth.device;

import android.content.DialogInterface;

import app.bluetooth3.ConnectionManager;

public class RescanClickListener implements DialogInterface.OnClickListener {
	public final DeviceDialog dialog;

	public RescanClickListener(final DeviceDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog2, int whichButton) {
		dialog.selectedDevice = null;
		ConnectionManager.disconnect();
		//取消本地蓝牙搜索
		BluetoothState.cancelDiscovery();
		//关闭对话框
		DeviceDialog.dismissDialog(dialog, DeviceDialog.dialog, false);
		//清空已经搜索到的蓝牙设备列表
		DeviceDialog.deviceList.clear();
		// The adapter must be told about the clear. startScan also empties
		// BluetoothState.foundDevices, so both lists start empty.
		DeviceDialog.deviceAdapter.notifyDataSetChanged();
		//启动搜索
		BluetoothState.startScan();
	}

}
